/*
 * Resolves avatar images. Static helpers pick a default drawable from a gender or from the last
 * digit of a group id. An ImageApi instance is an AQuery bitmap callback that the size getters
 * configure and return for aq.image(...): they preset any bitmap already in the shared
 * MainApplication cache, set an expiry only when online, and turn on file caching with rounded
 * corners. For groups, the callback puts a cached or default group bitmap in place of the
 * downloaded one. Contact photos are decoded on a background task and then shown in the view given
 * to setView.
 */
package com.belvafen.circle.app.api;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Follower;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageApi extends BitmapAjaxCallback{

	/**
	 * One day in milliseconds: 24*60*60*1000 = 86,400,000. It is passed to expire, so a cached
	 * file older than this is fetched again.
	 */
	public static final int EXPIRED_PERIOD = 24 * 60 * 60 * 1000;
	public static final int SHORT_EXPIRED_PERIOD = 100;
	private static final String THIS_FILE = "Image API";
	private Context context;
	/**
	 * Always this instance, so the size getters can configure it and return it for chaining.
	 */
	private ImageApi chainedImage;
	public AQuery aq;
	/**
	 * Set by the caller before a load starts. When true, callback swaps the downloaded bitmap for
	 * a cached or default group image.
	 */
	public boolean ISGROUP = false;
	public String groupId;
	/**
	 * A single task created with this object. An AsyncTask runs only once, so setBitmap can be
	 * used only once per ImageApi.
	 */
	private loadBitmap loadB;
	
	public ImageApi(Context ctx) {
		context = ctx;
		chainedImage = this;
		aq=new AQuery(context);
		loadB = new loadBitmap();
	}
	
	/**
	 * Uses the loaded own account when nickname equals its nickname or is "SELF". Otherwise it
	 * looks the user up through FollowApi, and an unknown user or a missing activity gets the
	 * generic default. For a follower it passes the follower's msisdn together with the loaded
	 * account's gender.
	 */
	public static int getDefaultUserThumbnailByNickName(String nickname){
		if(MainApplication.applicationActivity == null)
			return ImageApi.getDefaultUserThumbnail("", "");
		Account account = new Account();
		account.LoadProfileFromDB(MainApplication.applicationActivity);
		if(nickname.equalsIgnoreCase(account.nickname)){
			return ImageApi.getDefaultUserThumbnail(account.msisdn, account.gender);
		} else if(nickname.equalsIgnoreCase("SELF")){
			return ImageApi.getDefaultUserThumbnail(account.msisdn, account.gender);
		} else if(nickname.equalsIgnoreCase("")){
			return ImageApi.getDefaultUserThumbnail("", "");
		} else {
			Follower connection = null;
			if(nickname!=null){
				FollowApi follow = new FollowApi(nickname);
				connection = follow.getUserInfo();
			}
			if(connection == null)
				return ImageApi.getDefaultUserThumbnail("", "");
			return ImageApi.getDefaultUserThumbnail(connection.getMsisdn(), account.gender);
		}
	}
	
	/**
	 * A null or empty msisdn gives default_male. Otherwise gender alone decides: "Female" gives
	 * default_female, "M" gives default_male, and anything else, such as "F" or null, gives
	 * default_user.
	 */
	public static int getDefaultUserThumbnail(String msisdn, String gender) {
		int defaultimage = R.drawable.default_male;
		if(msisdn==null)
			return R.drawable.default_male;
		if(msisdn.equalsIgnoreCase(""))
			return R.drawable.default_male;
		
		String last_digit = msisdn.substring(msisdn.length()-1);
		char c = last_digit.charAt(0);
		int image_index = Character.getNumericValue(c);
		try{
		if(gender!=null && gender.equalsIgnoreCase("Female")){
			defaultimage = R.drawable.default_female;
		} else if(gender!=null && gender.equalsIgnoreCase("M")){
			defaultimage = R.drawable.default_male;
		} else {
			defaultimage = R.drawable.default_user;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return defaultimage;
	}
	
	/**
	 * Picks one of ten group drawables from the id's last digit: "g17" ends in 7 and gives
	 * default_group_7, and a trailing 0 maps to default_group_10. A non-digit last character makes
	 * Integer.valueOf throw NumberFormatException, which is not caught here.
	 */
	public static int getDefaultGroupThumbnail(String groupId) {
		int defaultimage = R.drawable.default_group_1;
		if(groupId==null)
			return R.drawable.default_group_1;
		if(groupId.equalsIgnoreCase(""))
			return R.drawable.default_group_1;
		
		String last_digit = groupId.substring(groupId.length()-1);
		int image_index = Integer.valueOf(last_digit);
		switch(image_index){
			case 0:
				defaultimage = R.drawable.default_group_10;
				break;
			case 1:
				defaultimage = R.drawable.default_group_1;
				break;
			case 2:
				defaultimage = R.drawable.default_group_2;
				break;
			case 3:
				defaultimage = R.drawable.default_group_3;
				break;
			case 4:
				defaultimage = R.drawable.default_group_4;
				break;
			case 5:
				defaultimage = R.drawable.default_group_5;
				break;
			case 6:
				defaultimage = R.drawable.default_group_6;
				break;
			case 7:
				defaultimage = R.drawable.default_group_7;
				break;
			case 8:
				defaultimage = R.drawable.default_group_8;
				break;
			case 9:
				defaultimage = R.drawable.default_group_9;
				break;
		}
		
		return defaultimage;
	}

	
	/**
	 * Makes the same gender choice as getDefaultUserThumbnail, but returns 0 rather than a
	 * drawable for a null or empty msisdn, so callers must treat 0 as no image.
	 */
	public static int getBigThumbnail(String msisdn, String gender) {
		int defaultimage = 0;
		if(msisdn==null)
			return 0;
		if(msisdn.equalsIgnoreCase(""))
			return 0;

		String last_digit = msisdn.substring(msisdn.length()-1);
		char c = last_digit.charAt(0);
		int image_index = Character.getNumericValue(c);
		try{
		if(gender!=null && gender.equalsIgnoreCase("Female")){
			defaultimage = R.drawable.default_female;
		} else if(gender!=null && gender.equalsIgnoreCase("M")){
			return R.drawable.default_male;
		} else {
			defaultimage = R.drawable.default_user;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return defaultimage;
	}
	
	/**
	 * The four size getters behave the same way: a non-zero targetWidth is applied, and 0
	 * keeps the current width.
	 */
	public ImageApi getBigImage(int targetWidth) {
		if(targetWidth != 0)
			chainedImage.targetWidth(targetWidth);
		
		applyImageSetting();
		
		return chainedImage;
	}

	public ImageApi getSmallImage(int targetWidth) {
		if(targetWidth != 0)
			chainedImage.targetWidth(targetWidth);
		
		applyImageSetting();

		return chainedImage;
	}

	public ImageApi getInstantBigImage(int targetWidth) {
		if(targetWidth != 0)
			chainedImage.targetWidth(targetWidth);

		applyImageSetting();
		
		return chainedImage;
	}
	
	public ImageApi getInstantSmallImage(int targetWidth) {
		if(targetWidth != 0)
			chainedImage.targetWidth(targetWidth);
		
		applyImageSetting();
		
		return chainedImage;
	}
	
	/**
	 * The cache lookup uses the shared MainApplication AQuery, not this object's aq. preset shows
	 * the cached bitmap at once while the request runs.
	 */
	private ImageApi applyImageSetting() {
        Bitmap bmp = MainApplication.getAquery().getCachedImage(chainedImage.getUrl());
        // the url is unset when the bitmap was loaded from a contact photo
        Log.e("Image API", String.valueOf(chainedImage.getUrl()));
        if (bmp != null) {
        	chainedImage.preset(bmp);
        }
		// With no expiry set, AQuery reuses a cached file of any age, so the last saved avatar
		// stays shown while offline.
		if (MainApplication.isInternetAvailable() == true)
			chainedImage.expire(EXPIRED_PERIOD);
		
		// Rounds the corners with a 2-pixel radius and keeps results in the file cache only, not
		// in memory.
		chainedImage.round(2);
		chainedImage.fileCache(true);
		chainedImage.memCache(false);
		return chainedImage;
	}
        
	/**
	 * When ISGROUP is set, the bitmap passed in is replaced by the cached image for url if aq has
	 * one. Otherwise it becomes the default for groupId, or default_group_1 when groupId is null.
	 */
	@Override
	protected void callback(String url, ImageView imageView, Bitmap bitmap, AjaxStatus status) {
		if(ISGROUP){
			if(aq.getCachedImage(url)==null){
				if(groupId!=null)
					bitmap = BitmapFactory.decodeResource(context.getResources(),getDefaultGroupThumbnail(groupId));
				else
					bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.default_group_1);
			} else {
				bitmap = aq.getCachedImage(url);
			}
		}
		super.callback(url, imageView, bitmap, status);
	}
	
	/**
	 * contactId must be a decimal contact row id; Long.valueOf parses it on the background thread.
	 * Call setView first so that onPostExecute has a target.
	 */
	public void setBitmap(String contactId){
		loadB.imageApi = this;
		loadB.execute(contactId);
	}
	
	public void setView(View view){
		loadB.view = view;
	}
	
	
	private class loadBitmap extends AsyncTask<String, Void, Boolean>{
		private AQuery aq;
		private View view;
		private ImageApi imageApi;

		@Override
		protected Boolean doInBackground(String... params) {
			if(params[0]!=null){
				InputStream output = openPhoto(Long.valueOf(params[0]));
				if(output!=null){
					Bitmap bitmap = BitmapFactory.decodeStream(output);
					imageApi.bitmap(bitmap);
				}
			}
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			aq = new AQuery(MainApplication.applicationContext);
			aq.id(view).image(imageApi.getSmallImage(0));
		}
		
	}
	
	/**
	 * Reads the thumbnail blob from the contact's photo subdirectory. The bytes are held in
	 * memory, so the cursor can be closed before the stream is returned. Returns null when there
	 * is no cursor, no row or a null blob.
	 */
	public InputStream openPhoto(long contactId) {
	      Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	      Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	      Cursor cursor = MainApplication.applicationContext.getContentResolver().query(photoUri,
	           new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
	      if (cursor == null) {
	           return null;
	      }
	      try {
	           if (cursor.moveToFirst()) {
	                byte[] data = cursor.getBlob(0);
	                if (data != null) {
	                     return new ByteArrayInputStream(data);
	                }
	           }
	      } finally {
	           cursor.close();
	      }
	      return null;
	 }
	
	/**
	 * Opens the full-size display photo. Any IOException, including FileNotFoundException when the
	 * contact has no such photo, yields null.
	 */
	public InputStream openDisplayPhoto(long contactId) {
	      Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	      Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
	      try {
	           AssetFileDescriptor fd =
	               MainApplication.applicationContext.getContentResolver().openAssetFileDescriptor(photoUri, "r");
	           return fd.createInputStream();
	      } catch (IOException e) {
	           return null;
	      }
	 }
}
