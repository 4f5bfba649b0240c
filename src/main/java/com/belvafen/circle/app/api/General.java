package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the screens: nickname and domain parsing, date formats, message
 * status icons, image paths and sizes, prices.
 */
public class General {

	private static final String THIS_FILE = "General";

	/**
	 * Operators and the nickname domain each one uses, as in GlobalVar. A nickname of another
	 * operator carries that domain after its last dot, e.g. "bob.dg".
	 */
	private static final String[][] OPERATOR_DOMAINS = new String[][] {
			{ GlobalVar.BELVAFEN, GlobalVar.BELVAFEN_DOMAIN },
			{ GlobalVar.BELVAFEN_WEB, GlobalVar.BELVAFEN_WEB_DOMAIN },
			{ GlobalVar.KLYQME, GlobalVar.KLYQME_DOMAIN },
			{ GlobalVar.CELCOM, GlobalVar.CELCOM_DOMAIN },
			{ GlobalVar.UMOBILE, GlobalVar.UMOBILE_DOMAIN },
			{ GlobalVar.MBB, GlobalVar.MBB_DOMAIN },
			{ GlobalVar.BANGLALINK, GlobalVar.BANGLALINK_DOMAIN },
			{ GlobalVar.ROBI, GlobalVar.ROBI_DOMAIN },
			{ GlobalVar.TELKOMSEL, GlobalVar.TELKOMSEL_DOMAIN },
			{ GlobalVar.AIRCEL, GlobalVar.AIRCEL_DOMAIN },
			{ GlobalVar.DIGI, GlobalVar.DIGI_DOMAIN },
			{ GlobalVar.XL, GlobalVar.XL_DOMAIN } };

	/**
	 * display false: the nickname without its domain, e.g. "bob.dg" gives "bob".
	 * display true: the whole name as shown, first letter upper case and the rest lower case,
	 * e.g. "BOB.dg" gives "Bob.dg". Null gives "".
	 */
	public static String parseNickname(String nickname, boolean display) {
		if (nickname == null) {
			return "";
		}
		String nick = nickname.trim();
		if (!display) {
			String domain = getDomainfromNickname(nick);
			if (getOperatorFromDomain(domain) != null) {
				nick = nick.substring(0, nick.length() - domain.length() - 1);
			}
			return nick;
		}
		if (nick.length() == 0) {
			return nick;
		}
		return nick.substring(0, 1).toUpperCase() + nick.substring(1).toLowerCase();
	}

	/**
	 * The text after the last dot of a nickname, without the dot; "" when it has none.
	 */
	public static String getDomainfromNickname(String nickname) {
		if (nickname == null) {
			return "";
		}
		int dot = nickname.trim().lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return nickname.trim().substring(dot + 1);
	}

	/**
	 * The domain of an operator, without a dot; "" for an unknown operator.
	 */
	public static String getDomainFromOperator(String operator) {
		for (String[] od : OPERATOR_DOMAINS) {
			if (od[0].equalsIgnoreCase(operator)) {
				return od[1];
			}
		}
		return "";
	}

	/**
	 * The operator of a domain (dots are ignored); null for an unknown domain. Where operators
	 * share a domain the first one listed wins.
	 */
	public static String getOperatorFromDomain(String domain) {
		if (domain == null) {
			return null;
		}
		String d = domain.replace(".", "").trim();
		for (String[] od : OPERATOR_DOMAINS) {
			if (od[1].equalsIgnoreCase(d)) {
				return od[0];
			}
		}
		return null;
	}

	/**
	 * True when the nickname ends in a known domain other than the one of the user's operator.
	 */
	public static boolean isForeignDomain(String nickname) {
		String operator = getOperatorFromDomain(getDomainfromNickname(nickname));
		if (operator == null) {
			return false;
		}
		String ownDomain = getDomainFromOperator(MainApplication.getPrefs().getOperator());
		return !getDomainFromOperator(operator).equalsIgnoreCase(ownDomain);
	}

	/**
	 * Whether the extra features (voice, stickers, timer, attachments) may be used with this
	 * nickname: always within the own domain, across domains when inter-domain use is on. When
	 * not allowed and showToast is set, the user is told.
	 */
	public static boolean checkInterDomainSupportedFeature(String nickname, boolean showToast) {
		boolean supported = !isForeignDomain(nickname) || GlobalVar.DEFAULT_INTER_DOMAIN;
		if (!supported && showToast) {
			Toast.makeText(MainApplication.applicationContext,
					LocaleController.getString("comment_cannot_send_attachment", R.string.comment_cannot_send_attachment),
					Toast.LENGTH_SHORT).show();
		}
		return supported;
	}

	public static int TryParseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getTimeOnly(long timestamp) {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
	}

	public static String getTimeOnly(String timestamp) {
		try {
			return getTimeOnly(Long.parseLong(timestamp.trim()));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDateTime(long timestamp) {
		return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(timestamp));
	}

	public static String getDateTime(String timestamp) {
		try {
			return getDateTime(Long.parseLong(timestamp.trim()));
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDate(long timestamp) {
		return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(new Date(timestamp));
	}

	/**
	 * For example "5 minutes ago" or "Yesterday".
	 */
	public static String getRelativeDateTime(long timestamp) {
		return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Icon for a message status: 1 sending and 4 waiting to resend, 2 sent, 3 failed; 0 (no icon)
	 * for any other status, such as received messages.
	 */
	public static int getMessageStatusResource(int status) {
		switch (status) {
		case 1:
		case 4:
			return R.drawable.offline;
		case 2:
			return R.drawable.online;
		case 3:
			return R.drawable.alert;
		default:
			return 0;
		}
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The file name of a path without folders and extension: "/a/b/clip.mp4" gives "clip".
	 */
	public static String FilenameWithoutExtensionParser(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * A new object holding the keys of both; on a shared key the second one wins.
	 */
	public static JSONObject MergeJSONObject(JSONObject first, JSONObject second) {
		JSONObject merged = new JSONObject();
		try {
			for (JSONObject source : new JSONObject[] { first, second }) {
				if (source == null) {
					continue;
				}
				Iterator<String> keys = source.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					merged.put(key, source.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return merged;
	}

	/**
	 * The file path behind a Uri: its own path for a file Uri, else the MediaStore DATA column;
	 * null when the provider gives none.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Logger.d(THIS_FILE, "No path for " + uri + " : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Scales the image down by powers of two until both sides are at most 1024 pixels and writes
	 * it as JPEG into the cache folder under the given name. Returns the new path, or the
	 * original one when the image cannot be read or written.
	 */
	public static String resizeAndCompressImage(File file, String name) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		int scale = 1;
		while (bounds.outWidth / scale > 1024 || bounds.outHeight / scale > 1024) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			return file.getAbsolutePath();
		}
		File out = new File(MainApplication.applicationContext.getCacheDir(), name);
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return file.getAbsolutePath();
		}
		Logger.d(THIS_FILE, "Compressed " + file.length() + " to " + out.length());
		return out.getAbsolutePath();
	}

	/**
	 * A price in points ("KX") reads "100 points"; any other currency goes before the amount,
	 * e.g. "RM 1.00", with the app's currency when none is given.
	 */
	public static String parseCurrency(String price, String currency, Context context) {
		if (GlobalVar.GENERIC_POINT.equalsIgnoreCase(currency)) {
			return price + " " + LocaleController.getString("point_label", R.string.point_label);
		}
		if (currency == null || currency.trim().length() == 0 || currency.equalsIgnoreCase("null")) {
			currency = LocaleController.getString("currency", R.string.currency);
		}
		return currency + " " + price;
	}

	/**
	 * Free bytes in the internal data partition.
	 */
	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
