package com.belvafen.circle.app.api;

import android.app.Activity;
import android.content.Context;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.AsyncTaskResult;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads a file to the server as multipart/form-data, to the url given (the app's appcall.php),
 * with op "uploadFile". Fields: msisdn, lkey, nickname (the sender), mime, and "to" (a nickname)
 * or "chat_id" (a group); with neither the file is the user's own profile photo. The file part is
 * named "file". The server answers {rcode, rdesc, data:{oid}}; rcode above 0 is success.
 * Runs on the calling (background) thread.
 */
public class HttpFileUploader {

	private static final String THIS_FILE = "HttpFileUploader";
	private static final String BOUNDARY = "----CircleUpload" + Long.toHexString(System.nanoTime());

	private String url;
	private String msisdn;
	private String nickname;
	private Activity activity;
	private String to;
	private String chatId;
	private String mime = "image/jpeg";

	/**
	 * The user's own profile photo.
	 */
	public HttpFileUploader(String url, String msisdn, String nickname, String sessionkey, Activity activity) {
		this.url = url;
		this.msisdn = msisdn;
		this.nickname = nickname;
		this.activity = activity;
	}

	/**
	 * A file sent as a kom to the nickname "to".
	 */
	public HttpFileUploader(String url, String msisdn, String nickname, String sessionkey, Activity activity,
			String to, String mime) {
		this(url, msisdn, nickname, sessionkey, activity);
		this.to = to;
		this.mime = mime;
	}

	/**
	 * A file sent to a group chat (to is then null).
	 */
	public HttpFileUploader(String url, String msisdn, String nickname, String sessionkey, Activity activity,
			String to, String chatId, String mime) {
		this(url, msisdn, nickname, sessionkey, activity, to, mime);
		this.chatId = chatId;
	}

	/**
	 * True when the server took the file.
	 */
	public Boolean doStart(InputStream stream) {
		AsyncTaskResult<Boolean> result = doStart2(stream);
		return result.getError() == null && Boolean.TRUE.equals(result.getResult());
	}

	/**
	 * The outcome with the server's JSON answer, or the error that stopped the upload.
	 */
	public AsyncTaskResult<Boolean> doStart2(InputStream stream) {
		try {
			Context context = activity != null ? activity : MainApplication.applicationContext;
			Account account = new Account();
			account.LoadProfileFromDB(context);
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("op", "uploadFile");
			fields.put("msisdn", msisdn);
			fields.put("lkey", account.getLKey());
			fields.put("nickname", nickname);
			fields.put("mime", mime);
			if (to != null) {
				fields.put("to", to);
			}
			if (chatId != null) {
				fields.put("chat_id", chatId);
			}
			String answer = post(url.trim(), fields, "file", "upload" + extension(mime), mime, stream,
					new PreferencesWrapper(context).getApiKey());
			Logger.d(THIS_FILE, "Upload answer : " + answer);
			JSONObject json = new JSONObject(answer);
			boolean ok = json.optInt("rcode", 0) > 0;
			return new AsyncTaskResult<Boolean>(ok, answer);
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Upload failed: " + e.getMessage());
			return new AsyncTaskResult<Boolean>(e);
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				Logger.d(THIS_FILE, "close: " + e.getMessage());
			}
		}
	}

	private static String extension(String mime) {
		if (mime == null) {
			return "";
		}
		int slash = mime.indexOf('/');
		return slash >= 0 ? "." + mime.substring(slash + 1) : "";
	}

	/**
	 * Posts the fields and one file part as multipart/form-data with the app headers and returns
	 * the body of a 200 answer; any other status is an IOException.
	 */
	public static String post(String address, Map<String, String> fields, String fileField, String fileName, String mime,
			InputStream stream, String apiKey) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setChunkedStreamingMode(0);
			conn.setRequestProperty(GlobalVar.X_APP_KEY, GlobalVar.APP_KEY);
			if (apiKey != null) {
				conn.setRequestProperty(GlobalVar.X_API_KEY, apiKey);
			}
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getValue() == null) {
					continue;
				}
				out.writeBytes("--" + BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n");
				out.write(field.getValue().getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName + "\"\r\n");
			out.writeBytes("Content-Type: " + (mime != null ? mime : "application/octet-stream") + "\r\n\r\n");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = stream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.flush();
			out.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
