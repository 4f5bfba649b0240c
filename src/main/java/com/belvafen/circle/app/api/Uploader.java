package com.belvafen.circle.app.api;

import android.app.Activity;
import android.os.AsyncTask;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

import java.io.FileInputStream;

/**
 * Sends a file (a voice note) as a kom: records the JSON kom row {from, to, oid, type} through
 * ActionApi.sendComment, then uploads the file with HttpFileUploader to the nickname, or to the
 * group when "to" is a group chat id (digits only), and marks the row sent or failed.
 */
public class Uploader {

	private static final String THIS_FILE = "Uploader";
	private String path;
	private String to;
	private Activity activity;
	private String mime;

	public Uploader(String path, String to, Activity activity, String mime) {
		this.path = path;
		this.to = to;
		this.activity = activity;
		this.mime = mime;
	}

	public void upload() {
		final ActionApi actionApi = new ActionApi(MainApplication.applicationContext);
		actionApi.getUserProfile();
		actionApi.sendComment(to, path, "json", mime);
		final long msgId = actionApi.msgId;
		final String webapi = new WebURLApi(MainApplication.applicationContext).webapi;

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// a group chat id goes as "to" too, as UploadApi sends a group's files ("chat_id" names a group picture)
					HttpFileUploader uploader = new HttpFileUploader(webapi, actionApi.msisdn, actionApi.nickname,
							actionApi.sessionkey, activity, to, mime);
					return uploader.doStart(new FileInputStream(path));
				} catch (Exception e) {
					Logger.e(THIS_FILE, "Cannot upload " + path + ": " + e.getMessage());
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (msgId <= 0) {
					return;
				}
				if (sent) {
					MainApplication.getActionApiListener().onCommentSentCompleted(msgId);
				} else {
					MainApplication.getActionApiListener().onCommentFailed(msgId);
				}
			}
		}.execute();
	}
}
