/*
 * Makes a PNG thumbnail of a video on a background thread and hands the file to a callback on the
 * UI thread. doInBackground takes the video path and a file name and stores the result as the name
 * plus .png in the app cache directory. onPostExecute passes that File on when the result is true.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.belvafen.circle.app.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CreateVideoThumbnailTask extends AsyncTask<String, Void, Boolean> {
	private static final String THIS_FILE = "Create Video Thumbnail API";

	private Context mContext;

	private CreateVideoThumbnailTaskCallback createvideocallback;

	private File f;

	public void registerCallback(CreateVideoThumbnailTaskCallback aCreateVideoThumbnailTaskCallback) {

		this.createvideocallback = aCreateVideoThumbnailTaskCallback;
	}

	public interface CreateVideoThumbnailTaskCallback {

		abstract void createVideoThumbnailComplete(File downloadfile);

	}

	public CreateVideoThumbnailTask(Context aContext, CreateVideoThumbnailTaskCallback createvideocallback) {
		this.mContext = aContext;
		this.createvideocallback = createvideocallback;
	}

	public CreateVideoThumbnailTask(Context aContext) {
		this.mContext = aContext;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			Logger.d(THIS_FILE, "start to create video thumbnail");
			String videourl = params[0];
			String filename = params[1];
			f = new File(mContext.getCacheDir(), filename + ".png");
			// getTotalSpace is 0 for a path that does not exist, so a thumbnail already in the
			// cache is reused as is.
			if (f.getTotalSpace() == 0) {
				Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videourl, MediaStore.Video.Thumbnails.MINI_KIND);
				// No frame gives no thumbnail file, but the caller still goes on (UploadApi uploads
				// from the callback).
				if (bMap == null) {
					return true;
				}
				f.createNewFile();
				// write the bytes in file
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bMap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
				byte[] bitmapdata = bos.toByteArray();
				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(bitmapdata);
					fos.flush();
				} finally {
					fos.close();
				}
				bos.close();
			}
			Logger.d(THIS_FILE, "Complete video Thumbnail " + f.getAbsolutePath());
			return true;
		} catch (IOException e) {
			// An I/O failure leads to false, and then no callback is made.
			e.printStackTrace();
		}
		return false;
	}

	// can use UI thread here
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The callback is called without a null check, so it must be set through the constructor
		// or registerCallback before the task finishes.
		if (result)
			createvideocallback.createVideoThumbnailComplete(f);
	}

}
