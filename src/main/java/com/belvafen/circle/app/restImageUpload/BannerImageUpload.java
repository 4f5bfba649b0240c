package com.belvafen.circle.app.restImageUpload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.HttpFileUploader;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;

import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the profile banner (the picture at the top of the user's profile) to
 * &lt;webserver&gt;/appapi/appbanner.php as multipart: fields msisdn, lkey, nickname and the image
 * as "file"; the server answers {rcode, rdesc}. On success the ImageView shows the new banner.
 * May be called from any thread; the upload runs on its own thread.
 */
public class BannerImageUpload {

	private static final String THIS_FILE = "BannerImageUpload";

	public void BannerImageUpload(final String msisdn, final String path, final String nickname, final ImageView banner) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					Account account = new Account();
					account.LoadProfileFromDB(MainApplication.applicationContext);
					Map<String, String> fields = new LinkedHashMap<String, String>();
					fields.put("msisdn", msisdn);
					fields.put("lkey", account.getLKey());
					fields.put("nickname", nickname);
					String answer = HttpFileUploader.post(MainApplication.getPrefs().getWebserver().trim() + "/appapi/appbanner.php",
							fields, "file", "banner.jpg", "image/jpeg", new FileInputStream(path),
							MainApplication.getPrefs().getApiKey());
					Logger.d(THIS_FILE, "Banner answer : " + answer);
					ok = new JSONObject(answer).optInt("rcode", 0) > 0;
				} catch (Exception e) {
					Logger.e(THIS_FILE, "Banner upload failed: " + e.getMessage());
				}
				final boolean uploaded = ok;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (!uploaded) {
							Toast.makeText(MainApplication.applicationContext, R.string.failtouploadphoto, Toast.LENGTH_LONG).show();
							return;
						}
						// decoded at most about 1024 pixels wide, enough for a banner
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						options.inSampleSize = Math.max(1, options.outWidth / 1024);
						options.inJustDecodeBounds = false;
						Bitmap bitmap = BitmapFactory.decodeFile(path, options);
						if (banner != null && bitmap != null) {
							banner.setImageBitmap(bitmap);
						}
					}
				});
			}
		}).start();
	}
}
