/*
 * Downloads a video object by its oid to external storage and reports the outcome through
 * DownloadVideoTaskCallback. doInBackground only starts the AQuery download and returns at once.
 * The transfer and the callback happen in AQuery's asynchronous callback, and the given
 * ProgressBar shows progress.
 */
package com.belvafen.circle.app.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;

public class DownloadVideoTask extends AsyncTask<String, Void, Boolean> {
	private static final String THIS_FILE = "Download Video API";

	private DownloadVideoTaskCallback downloadvideocallback;

	private AQuery aq;

	private Activity activity;

	private ProgressBar progress;

	private WebURLApi WebURL;

	private Account account;

	private ActionApi actionApi;

	public void registerCallback(DownloadVideoTaskCallback aDownloadVideoTaskCallback) {

		this.downloadvideocallback = aDownloadVideoTaskCallback;
	}

	public interface DownloadVideoTaskCallback {

		abstract void videoDownloadComplete(String path, String oid);

		abstract void videoDownloadFail();

		abstract void videoProgress();
	}

	public DownloadVideoTask(Activity aActivity, ProgressBar progress) {
		activity = aActivity;
		WebURL = new WebURLApi(activity);
		actionApi = new ActionApi(activity);
		actionApi.getUserProfile();
		account = new Account();
		account.LoadProfileFromDB(activity);
		aq = new AQuery(activity);
		this.progress = progress;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		final String transOid = params[0];
		// params[0] is the object id, sent with the account lkey. For example, oid 42 is saved as
		// klyqme/temp/42.mp4 under external storage.
		String videoUrl = WebURL.webapi + "?op=getObject&oid=" + transOid + "&lkey=" + account.getLKey();
		File path = Environment.getExternalStorageDirectory();
		final File target = new File(path, "klyqme/temp/" + transOid + ".mp4");
		Logger.d(THIS_FILE, "prepare download video");
		aq.progress(progress).download(videoUrl, target, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File f, AjaxStatus status) {
				Logger.d(THIS_FILE, "video URL " + url);
				Logger.d(THIS_FILE, "video download status " + status.getMessage().toString());
				// The callback must be registered before the download ends. A null file reports
				// failure, and success reports the target path with the oid.
				if (f != null) {
					downloadvideocallback.videoDownloadComplete(target.getAbsolutePath(), transOid);
					Logger.d(THIS_FILE, "complete download video");
				} else {
					downloadvideocallback.videoDownloadFail();
					Logger.d(THIS_FILE, "fail to download video");
				}
			}
		});
		// The return value carries no result; the outcome reaches callers only through the
		// callback.
		return null;
	}
}
