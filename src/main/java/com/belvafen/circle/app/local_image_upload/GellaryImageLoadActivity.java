package com.belvafen.circle.app.local_image_upload;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image from the gallery and returns its file path in the extra "result".
 * A picked image with no readable file behind it (a document or cloud provider) is first copied
 * into the app's cache. No screen of its own: it only hosts the system picker.
 */
public class GellaryImageLoadActivity extends Activity {

	private static final String THIS_FILE = "Gallery Image";
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			return;
		}
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(pick, PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			try {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			} catch (ActivityNotFoundException e2) {
				Logger.e(THIS_FILE, "No gallery app");
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String path = null;
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			path = toFilePath(data.getData());
		}
		if (path != null) {
			setResult(RESULT_OK, new Intent().putExtra("result", path));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private String toFilePath(Uri uri) {
		String path = General.getRealPathFromURI(this, uri);
		if (path != null && new File(path).canRead()) {
			return path;
		}
		File copy = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
			return copy.getAbsolutePath();
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Cannot read " + uri + ": " + e.getMessage());
			return null;
		}
	}
}
