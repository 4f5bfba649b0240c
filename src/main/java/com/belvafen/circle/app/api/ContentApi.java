/*
 * Keeps the device's sticker packages in step with the server and manages them on the device.
 * SyncPackages fetches the purchase list into the static queue packageList. checkDownloadProgress
 * takes the head of that queue. DownloadPackage fetches and unzips the package, writes key_
 * preview images and content rows, drops the head and calls checkDownloadProgress again, so
 * packages download one after another. The content table in MainApplication.database records what
 * is installed, and RemovePackage undoes a package's rows, recents and files. A
 * ContentApiListener, when set, hears of each finished download, each removal and an empty queue.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Contents;
import com.belvafen.circle.app.db.ItemDetail;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.app.utils.ZipManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentApi {

	private static final String THIS_FILE = "Content_API";

	private Context context;

	private AQuery aq;

	private Account account;

	private WebURLApi WebURL;

	private ContentApiListener contentApiCallback;

	/**
	 * Static, so every ContentApi instance shares one queue. It is null until the first successful
	 * purchase-list reply replaces it with the server's data array.
	 */
	private static JSONArray packageList;
	
	private PreferencesWrapper prefs;

	public void setCallback(ContentApiListener contentApiCallback) {
		this.contentApiCallback = contentApiCallback;
	}

	/**
	 * Loads the account profile from the database up front, since its lkey and msisdn go out with
	 * the server requests.
	 */
	public ContentApi(ContentApiListener contentApiCallback, Context context) {
		this.context = context;
		this.contentApiCallback = contentApiCallback;
		account = new Account();
		account.LoadProfileFromDB(context);
		WebURL = new WebURLApi(context);
		prefs = new PreferencesWrapper(context);
	}

	/**
	 * Leaves the listener null. Every callback site checks for null, and setCallback can attach a
	 * listener later.
	 */
	public ContentApi(Context context) {
		this.context = context;
		account = new Account();
		account.LoadProfileFromDB(context);
		WebURL = new WebURLApi(context);
		prefs = new PreferencesWrapper(context);
	}

	public interface ContentApiListener {

		/**
		 * Fired at the end of every DownloadPackage reply, whether the download and unzip
		 * succeeded or not.
		 */
		abstract void downloadComplete(String cpId, String pkgId);

		abstract void removePackageCompleted();

		abstract void setHasAlreadySyncStickers();

	}

	/**
	 * Only starts the chain. The work happens in the asynchronous callback of
	 * getAppContentPurchaseList.
	 */
	public void SyncPackages() {
		Logger.d(THIS_FILE, "Start to sync Packages");
		getAppContentPurchaseList();
		
	}

	/**
	 * Walks the shared queue: an empty queue reports that stickers are synced, otherwise the first
	 * entry not yet in the content table is downloaded and the walk stops there. A head entry that
	 * is already in the content table is dropped from the queue and the walk starts again.
	 */
	public void checkDownloadProgress() throws JSONException {
		if (packageList != null) {
			if (packageList.length() == 0) {
				Logger.d(THIS_FILE, "Set Preferences that sticker is downloaded");
				if (this.contentApiCallback != null) {
					this.contentApiCallback.setHasAlreadySyncStickers();
				}
			} else {
				Logger.d(THIS_FILE, "Package Length : " + packageList.length());
				// Each path through the loop body ends in break, so one call looks only at index
				// 0. Later entries are reached by the recursive call, or when DownloadPackage's
				// callback calls back in.
				for (int i = 0; i < packageList.length(); i++) {
					JSONObject j = packageList.getJSONObject(0);
					Logger.d(THIS_FILE, "Checking for Content : " + j.getString("pkg_id"));
					Boolean t = checkDownloadedContent(j.getString("cp_id"), j.getString("pkg_id"));
					if (!t) {
						Logger.d(THIS_FILE, "Downloading Content : " + j.getString("pkg_id"));
						// The head stays queued here, and DownloadPackage drops it once that
						// package is installed.
						DownloadPackage(j.getString("cp_id"), j.getString("pkg_id"), "sticker");
						break;
					}
					packageList = Utilities.remove(0, packageList);
					checkDownloadProgress();
					break;
				}
			}
		}
	}

	/**
	 * Reads the first row for the cp/pkg pair without checking the count, so a matching row must
	 * exist. showAtPagerTab is true only when the stored value is "1", with case ignored.
	 */
	public PackageDetail getContentInfo(String cpid, String pkgId) {
		PackageDetail pd = new PackageDetail();
		Cursor cursor = MainApplication.database.getContents(cpid, pkgId);
		try {
			cursor.moveToFirst();
			pd.setCpId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_CPID)));
			pd.setId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_PKGID)));
			if (cursor.getString(cursor.getColumnIndex(Contents.FIELD_SHOWATPAGERTAB)).equalsIgnoreCase("1")) {
				pd.setShowAtPagerTab(true);
			} else {
				pd.setShowAtPagerTab(false);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pd;
	}

	public void setContentShowAtPagerTab(String cpid, String pkgId,Boolean showAtPagerTab){
		MainApplication.database.updateContents(cpid, pkgId, showAtPagerTab);
	}
	/**
	 * Builds one entry per package id under each distinct cp id.
	 */
	public ArrayList<PackageDetail> getAppContentDownloadList() {
		ArrayList<PackageDetail> pd_list = new ArrayList<PackageDetail>();
		Cursor cursor = MainApplication.database.getContentsCPID();
		try {
			cursor.moveToFirst();
			for (int A = 0; A < cursor.getCount(); A++) {
				ArrayList<ItemDetail> pd_item_list = new ArrayList<ItemDetail>();
				// Runs one inner query per distinct cp id. The inner cursor is closed on each
				// pass, and the outer one in finally.
				Cursor cursor2 = MainApplication.database.getContentsPKGID(cursor.getString(cursor.getColumnIndex(Contents.FIELD_CPID)));
				cursor2.moveToFirst();
				for (int B = 0; B < cursor2.getCount(); B++) {
					PackageDetail pd = new PackageDetail();
					pd.setItem_details(null);
					pd.setCpId(cursor.getString(cursor.getColumnIndex(Contents.FIELD_CPID)));
					pd.setId(cursor2.getString(cursor2.getColumnIndex(Contents.FIELD_PKGID)));

					pd_list.add(pd);
					cursor2.moveToNext();

				}
				cursor2.close();
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return pd_list;
	}

	/**
	 * Replies other than HTTP 200 with rcode "1" leave the queue as it was and start nothing.
	 */
	public void getAppContentPurchaseList() {
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op", "getAppContentPurchaseList");
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (status.getCode() == 200 && json != null) {
						Logger.d(THIS_FILE, json.toString());
						if (json.getString("rcode").equalsIgnoreCase("1")) {
							packageList = json.getJSONArray("data");
							int dataLength = packageList.length();
							// Runs once per entry of the original array, and each pass drops the
							// head. When the head is pkg_id "dandy" with cp_id "1", it is first
							// copied to the end and index 1 is also dropped. With [A, dandy, B], A
							// goes first. Then dandy is copied behind B and that copy is dropped.
							// Then B goes, which leaves the queue empty.
							for(int i=0;i<dataLength;i++){
								if(packageList.getJSONObject(0).getString("pkg_id").equalsIgnoreCase("dandy") && packageList.getJSONObject(0).getString("cp_id").equalsIgnoreCase("1")){
									packageList.put(packageList.get(0));
									packageList = Utilities.remove(0, packageList);
									if(packageList.length()>1)
										packageList = Utilities.remove(1, packageList);
								}
								else
								{
									packageList = Utilities.remove(0, packageList);
								}
							}
							// An empty queue leads to buying the cp "1" "dandy" package, whose
							// reply starts the download. Otherwise the download walk begins.
							if(packageList.length() < 1)
							{
								BuyContentPackage("1","dandy","sticker");
							}
							else
							{
								checkDownloadProgress();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	public void DownloadPackage(final String cpId, final String pkgId, String type) {

		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op", "getAppContentPackage");
		params.put("lkey", account.getLKey());
		params.put("cp_id", cpId);
		params.put("pkg_id", pkgId);
		params.put("type", type);
		Logger.d(THIS_FILE, params.toString());
		aq.ajax(WebURL.webapi, params, File.class, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				Logger.d(THIS_FILE, "Download conformation: " + url + " Status: " + status.getMessage() + "File: " + (file != null ? file.getAbsolutePath() : null));
				if (file != null) {
					// Each package gets its own folder under the app files directory. For example,
					// cp "1" and pkg "dandy" give p_1_dandy, the same path RemovePackage deletes.
					File newdir = new File(context.getFilesDir(), "p_" + cpId + "_" + pkgId);
					ZipManager zipmanager = null;
					Logger.d(THIS_FILE, "process download package : " + newdir.getAbsolutePath());
					zipmanager = new ZipManager();
					boolean unzipped = true;
					try {
						zipmanager.commons_unzip(file, newdir);

					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(context, R.string.buy_download_error, Toast.LENGTH_SHORT).show();
						unzipped = false;
					}
					// After a failed unzip, nothing is installed, the head is not dropped and
					// checkDownloadProgress is not called, so the walk halts here.
					if (unzipped) try {
						// get file base path
						String filebasepath = newdir.getAbsolutePath();
						File directory = new File(filebasepath);
						// The folder is listed once, before any key_ files are written, so the
						// loop visits only the extracted files.
						File[] files = directory.listFiles();
						Logger.d(THIS_FILE, "Size: " + files.length);

						// Writes no keys or rows when the pair already has content rows, so
						// downloading the same package again adds no duplicates.
						if (!checkDownloadedContent(cpId, pkgId)) {
							for (int i = 0; i < files.length; i++) {
								Logger.d(THIS_FILE, "FileName:" + files[i].getName());
								Logger.d(THIS_FILE, "FilePath:" + files[i].getAbsolutePath());
								Logger.d(THIS_FILE, "FileBasePath:" + filebasepath);
								// The last listed file also becomes the package's key_default
								// image, written before its own key_ file.
								if (i == files.length - 1) {
									createStickerKeyHolder(filebasepath, files[i].getAbsolutePath(), files[i].getName());
								}
								// A row is stored only for files that decode as bitmaps and whose
								// key image was written. Other extracted files get no row.
								if (createStickerKey(filebasepath, files[i].getAbsolutePath(), files[i].getName())) {
									MainApplication.database.insertContent(new Contents(files[i].getName(), cpId, pkgId, 214565676L, true));
								}
							}
						}
						// The head is dropped only when it is the package just installed. A
						// download for any other pair leaves the queue as it is before the walk
						// resumes.
						if (packageList != null && packageList.length() > 0
								&& packageList.getJSONObject(0).getString("cp_id").equals(cpId)
								&& packageList.getJSONObject(0).getString("pkg_id").equals(pkgId)) {
							packageList = Utilities.remove(0, packageList);
						}
						checkDownloadProgress();
					} catch (Exception e) {

						e.printStackTrace();
						Logger.d("errorContentApi", e.getMessage());
					}
				} else {
					Toast.makeText(context, R.string.buy_download_error, Toast.LENGTH_SHORT).show();
				}
				// When file is null, getAbsolutePath throws here and the catch absorbs it.
				try {
					Logger.d(THIS_FILE, "Download conformation: " + url + " Status: " + status.getMessage() + file.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reported after failures too, and possibly after checkDownloadProgress has
				// already started the next download.
				if (ContentApi.this.contentApiCallback != null) {
					ContentApi.this.contentApiCallback.downloadComplete(cpId, pkgId);
				}
			}
		});

	}

	/**
	 * Does nothing unless content rows exist. Recents are cleaned before deleteContents because
	 * removeFromRecents reads the ids from those rows.
	 */
	public void RemovePackage(final String cpId, String pkgId) {
		if (checkDownloadedContent(cpId, pkgId)) {
			Cursor cursor = MainApplication.database.getContents(cpId, pkgId);
			removeFromRecents(cursor);
			cursor.close();
			MainApplication.database.deleteContents(cpId, pkgId);
			delete(new File(context.getFilesDir(), "p_" + cpId + "_" + pkgId));
			if (ContentApi.this.contentApiCallback != null) {
				ContentApi.this.contentApiCallback.removePackageCompleted();
			}
		}
	}

	/**
	 * The cursor must hold the package's content rows. Each row's id is taken out of the recents
	 * list, and the result is committed.
	 */
	public void removeFromRecents(Cursor cursor) {
		cursor.moveToFirst();
		SharedPreferences recents = MainApplication.applicationContext.getSharedPreferences("sticker", 0);
		// Recents are a comma-separated id list, and wrapping it in commas lets each id match as
		// ",id," even at either end. For example, "3,7,9" with id 7 becomes ",3,7,9," and then
		// ",3,9,". Stripping the edge commas then gives "3,9".
		String sticker_recents = "," + recents.getString("recents", "") + ",";
		if (sticker_recents != null && sticker_recents.length() > 0) {

			for (int A = 0; A < cursor.getCount(); A++) {
				String newrecents = cursor.getString(cursor.getColumnIndex(Contents.FIELD_ID)).toString();
				sticker_recents = sticker_recents.replaceAll("," + newrecents + ",", ",");
				cursor.moveToNext();
			}
			if (sticker_recents.substring(0, 1).equalsIgnoreCase(",")) {
				sticker_recents = sticker_recents.substring(1);
			}
			Logger.d(THIS_FILE, sticker_recents);
			try {
				// If every id was removed, as with "7" and id 7, the string is already empty here.
				// The substring is then out of range, and the catch keeps the empty string.
				if (sticker_recents.substring(sticker_recents.length() - 1, sticker_recents.length()).equalsIgnoreCase(",")) {
					sticker_recents = sticker_recents.substring(0, sticker_recents.length() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			MainApplication.applicationContext.getSharedPreferences("sticker", 0).edit().putString("recents", sticker_recents).commit();
		}

	}

	public Boolean getContentUID(String uid) {
		Boolean b = false;
		Cursor cursor = MainApplication.database.getContentsByUID(uid);
		try {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				b = true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return b;
	}

	/**
	 * Null ids give false without a query. Otherwise the result is true when any content row
	 * exists for the pair, which is the test this class uses for an installed package.
	 */
	public Boolean checkDownloadedContent(String cpId, String pkgId) {
		Boolean b = false;
		if (cpId != null && pkgId != null) {
			Cursor cursor = MainApplication.database.getContents(cpId, pkgId);
			try {
				if (cursor.getCount() > 0) {
					b = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return b;

	}

	public void checkPurchasedContentfromServer(String cpId, String pkgId) {
		if (!checkDownloadedContent(cpId, pkgId)) {
			Logger.d(THIS_FILE, "Downloading Content : " + pkgId);
			DownloadPackage(cpId, pkgId, "sticker");
		}
	}

	/**
	 * Returns false when the file does not decode as an image or writing fails, and
	 * DownloadPackage then stores no content row.
	 */
	private boolean createStickerKey(final String targetpath, String targetresource, final String filename) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Resources res = context.getResources();
			// Decoding with inDensity set to this value and inTargetDensity 1 shrinks the image by
			// that factor. Density 2.0 gives 2 and half-size keys, 3.0 gives 1 and full size, and
			// 1.5 truncates 2.5 to 2.
			int scaling = (int) (4 - res.getSystem().getDisplayMetrics().density);
			Logger.d(THIS_FILE, "Density " + scaling);
			options.inDensity = scaling;
			options.inTargetDensity = 1;
			Bitmap bit = BitmapFactory.decodeFile(targetresource, options);
			if (bit == null) {
				return false;
			}
			// Density 0 marks the bitmap as having no density, so it is not rescaled when drawn.
			bit.setDensity(0);
			File sd = new File(targetpath, "key_" + filename);

			FileOutputStream out = new FileOutputStream(sd);
			try {
				bit.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the same decode and scaling as createStickerKey, but always writes key_default,
	 * replacing any earlier one. Failures are only logged.
	 */
	private void createStickerKeyHolder(final String targetpath, String targetresource, final String filename) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Resources res = context.getResources();
			int scaling = (int) (4 - res.getSystem().getDisplayMetrics().density);
			Logger.d(THIS_FILE, "Density " + scaling);
			options.inDensity = scaling;
			options.inTargetDensity = 1;
			Bitmap bit = BitmapFactory.decodeFile(targetresource, options);
			if (bit == null) {
				return;
			}
			bit.setDensity(0);
			File sd = new File(targetpath, "key_default");

			FileOutputStream out = new FileOutputStream(sd);
			try {
				bit.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new ARGB_8888 bitmap of the same size, drawn through a zero-saturation matrix. The
	 * input bitmap is left unchanged.
	 */
	public Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bitmap;
	}

	/**
	 * Loads a fresh account instead of using the field. Only rcode 1 starts a download, and that
	 * download uses the cp_id and pkg_id from the reply's data object, not the arguments.
	 */
	public void BuyContentPackage(String cpId, String pgkId, String type) {
		aq = new AQuery(context);
		Map<String, Object> params = new HashMap<String, Object>();
		Account account = new Account();
		account.LoadProfileFromDB(context);
		params.put("op", "buyAppContentPackage");
		params.put("cp_id", cpId);
		params.put("pkg_id", pgkId);
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.msisdn);
		aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

				if (status.getCode() == 200 && json != null) {
					try {
						Logger.d(THIS_FILE, "json : " + json.toString());
						if (json.getInt("rcode") >= 0) {
							if (json.getInt("rcode") == 1) {
								JSONObject data = json.getJSONObject("data");
								DownloadPackage(data.getString("cp_id"), data.getString("pkg_id"), "sticker");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", prefs.getApiKey()));
	}

	/**
	 * Deletes the app files directory with everything in it, every package folder included. If the
	 * directory is missing, System.exit(0) ends the process.
	 */
	public void DeleteAllFolder() {
		File dir = context.getFilesDir();

		if (!dir.exists()) {
			System.out.println("Directory does not exist.");
			System.exit(0);
		} else {
			delete(dir);
		}
		System.out.println("Done");
	}

	/**
	 * Works depth-first: children go first, and a directory is deleted only if it is empty
	 * afterwards. One undeletable child therefore keeps all its ancestors in place.
	 */
	public void delete(File f) {
		if (f.isDirectory()) {
			if (f.list().length == 0) {

				f.delete();
				System.out.println("Directory is deleted : " + f.getAbsolutePath());

			} else {

				String files[] = f.list();

				for (String temp : files) {
					// construct the file structure
					File fileDelete = new File(f, temp);

					// recursive delete
					delete(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (f.list().length == 0) {
					f.delete();
					System.out.println("Directory is deleted : " + f.getAbsolutePath());
				}
			}

		} else {
			f.delete();
			System.out.println("File is deleted : " + f.getAbsolutePath());
		}
	}
}
