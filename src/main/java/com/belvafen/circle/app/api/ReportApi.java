package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Logs;
import com.belvafen.circle.app.utils.Logger;

/**
 * Reports to the server: the stored error logs not yet sent, and the user's last-seen time with
 * the push registration id.
 */
public class ReportApi {

	private static final String THIS_FILE = "Report API";
	private Context context;

	public ReportApi(Context context) {
		this.context = context;
	}

	/**
	 * Sends every log row not yet uploaded (op logAppError) and marks it uploaded.
	 */
	public void updateLogs() {
		Cursor logs = MainApplication.database.getLogs();
		try {
			if (logs.getCount() == 0) {
				return;
			}
			ActionApi actionApi = new ActionApi(context);
			logs.moveToFirst();
			while (!logs.isAfterLast()) {
				String id = logs.getString(logs.getColumnIndex(Logs.FIELD_ID));
				actionApi.sendErrorLog(logs.getString(logs.getColumnIndex(Logs.FIELD_DESC)));
				MainApplication.database.markLogUploaded(id);
				Logger.d(THIS_FILE, "Log sent : " + id);
				logs.moveToNext();
			}
		} finally {
			logs.close();
		}
	}

	/**
	 * op setAppUser with the push registration id; the server stamps the time it is called.
	 */
	public void sendUserTimestampAndGCMID() {
		new ActionApi(context).sendUserTimestampAndGCMID();
	}
}
