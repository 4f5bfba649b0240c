/*
 * Holds the signed-in user's profile as strings and moves it between the app database and memory.
 * Each field has a column-name constant. The getDb*ContentValues methods turn the fields into
 * ContentValues for writes, and LoadProfileFromDB fills the fields from the first row of
 * MainApplication.database.getAccount(). The session key is encrypted through MainApplication on
 * each write that includes it and decrypted once on load. getLKey then decrypts it a second time
 * when it builds the combined key.
 */
package com.belvafen.circle.app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

public class Account {
	/**
	 * Every value, counts included, is kept as the string read from the cursor; no field is parsed
	 * into a number.
	 */
	public String name;
	public String gender;
	public String birthday;
	public String location;
	public String mlstatus;
	public String statusid;
	public String points;
	public String mlstatustime;
	public String nickname;
	public String thumb;
	public String image;
	public String following_no;
	public String follower_no;
	public String friends_no;
	public String mlstatus_no;
	public String rank;
	public String msisdn;
	public String sessionkey;
	public String imsi;
	
	public String getFriends_no() {
		return friends_no;
	}

	public void setFriends_no(String friends_no) {
		this.friends_no = friends_no;
	}

	/**
	 * Column names shared by the ContentValues builders and both LoadProfileFromDB overloads. They
	 * are static but not final, so reassigning one changes the writes and the reads together.
	 */
	public static String USER_NAME = "name";
	public static String USER_MSISDN = "msisdn";
	public static String USER_GENDER = "gender";
	public static String USER_BIRTHDAY = "birthday";
	public static String USER_LOC = "location";
	public static String USER_MLSTATUS = "mlstatus";
	public static String USER_STATUSID = "statusid";
	public static String USER_POINTS = "points";
	public static String USER_MLSTATUS_TIME = "mlstatustime";
	public static String USER_NICKNAME = "nickname";
	public static String USER_THUMB = "thumb";
	public static String USER_IMAGE = "image";
	public static String USER_FOLLOWING_NO = "following_no";
	public static String USER_FOLLOWER_NO = "follower_no";
	public static String USER_FRIENDS_NO = "friends_no";
	public static String USER_MLSTATUS_NO = "mlstatus_no";
	public static String USER_RANK = "rank";
	public static String SESSION_KEY = "sessionkey";
	public static String IMSI = "imsi";
	
	public Account (){
		
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMlstatus() {
		return mlstatus;
	}

	public void setMlstatus(String mlstatus) {
		this.mlstatus = mlstatus;
	}

	public String getStatusid() {
		return statusid;
	}

	public void setStatusid(String statusid) {
		this.statusid = statusid;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getMlstatustime() {
		return mlstatustime;
	}

	public void setMlstatustime(String mlstatustime) {
		this.mlstatustime = mlstatustime;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	

	public String getFollowing_no() {
		return following_no;
	}

	public void setFollowing_no(String following_no) {
		this.following_no = following_no;
	}

	public String getMlstatus_no() {
		return mlstatus_no;
	}


	public void setFollower_no(String follower_no) {
		this.follower_no = follower_no;
	}

	public String getFollower_no() {
		return follower_no;
	}

	public void setMlstatus_no(String mlstatus_no) {
		this.mlstatus_no = mlstatus_no;
	}

	public String getRank() {
		return rank;
	}

	public void setRank(String rank) {
		this.rank = rank;
	}
	
	
	public String getSessionKey() {
		return sessionkey;
	}

	public void setSessionKey(String sessionkey) {
		
		this.sessionkey = sessionkey;
	}
	
	//Returns the decrypted session key followed by the msisdn
	public String getLKey(){
		Logger.d("--------------", "Building key for msisdn");
		// sessionkey has already been decrypted once by LoadProfileFromDB, and this decrypts it
		// again. trim drops leading and trailing whitespace before the msisdn is appended, so
		// decrypted text "k1 " with msisdn "600" gives "k1600".
		return MainApplication.decryptText(sessionkey).trim() + msisdn;
	}

	public String getIMSI() {
		return imsi;
	}

	public void setIMSI(String imsi) {
		this.imsi = imsi;
	}
	/**
	 * Leaves out the session key and IMSI, so a write made with these values does not set those
	 * two columns; getDbContentValuesWithIMSI includes them.
	 */
	public ContentValues getDbContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_NAME, name);
		contentValues.put(USER_MSISDN, msisdn);
		contentValues.put(USER_GENDER, gender);
		contentValues.put(USER_BIRTHDAY, birthday);
		contentValues.put(USER_LOC, location);
		contentValues.put(USER_MLSTATUS, mlstatus);
		contentValues.put(USER_STATUSID, statusid);
		contentValues.put(USER_POINTS, points);
		contentValues.put(USER_MLSTATUS_TIME, mlstatustime);
		contentValues.put(USER_NICKNAME, nickname);
		contentValues.put(USER_THUMB, thumb);
		contentValues.put(USER_IMAGE, image);
		contentValues.put(USER_FOLLOWING_NO, following_no);
		contentValues.put(USER_FOLLOWER_NO, follower_no);
		contentValues.put(USER_FRIENDS_NO, friends_no);
		contentValues.put(USER_MLSTATUS_NO, mlstatus_no);
		contentValues.put(USER_RANK, rank);
		return contentValues;
	}
	/**
	 * Applies the encryption layer that LoadProfileFromDB removes, so sessionkey should hold the
	 * form that setSessionKey received or that a load left in it.
	 */
	public ContentValues getDbContentValuesWithIMSI(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_NAME, name);
		contentValues.put(USER_MSISDN, msisdn);
		contentValues.put(USER_GENDER, gender);
		contentValues.put(USER_BIRTHDAY, birthday);
		contentValues.put(USER_LOC, location);
		contentValues.put(USER_MLSTATUS, mlstatus);
		contentValues.put(USER_STATUSID, statusid);
		contentValues.put(USER_POINTS, points);
		contentValues.put(USER_MLSTATUS_TIME, mlstatustime);
		contentValues.put(USER_NICKNAME, nickname);
		contentValues.put(USER_THUMB, thumb);
		contentValues.put(USER_IMAGE, image);
		contentValues.put(USER_FOLLOWING_NO, following_no);
		contentValues.put(USER_FOLLOWER_NO, follower_no);
		contentValues.put(USER_FRIENDS_NO, friends_no);
		contentValues.put(USER_MLSTATUS_NO, mlstatus_no);
		contentValues.put(USER_RANK, rank);
		// Encrypted on write; LoadProfileFromDB reverses only this one layer.
		contentValues.put(SESSION_KEY, MainApplication.encryptText(sessionkey));
		contentValues.put(IMSI, imsi);
		// Logs the raw IMSI value each time these values are built.
		Logger.d("test5", "IMSI inserted into database : " + imsi);
		return contentValues;
	}
	/**
	 * The single-column builders from here down let one field be written without touching the rest
	 * of the row. This one applies the same encryption as the full builder, so the two forms stay
	 * compatible on load.
	 */
	public ContentValues getSessionKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(SESSION_KEY, MainApplication.encryptText(sessionkey));
		return contentValues;
	}
	public ContentValues getGenderKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_GENDER, gender);
		return contentValues;
	}
	/**
	 * Holds only statusid, stored under the USER_STATUSID key.
	 */
	public ContentValues getModeKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_STATUSID, statusid);
		return contentValues;
	}
	public ContentValues getBirthdayKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_BIRTHDAY, birthday);
		return contentValues;
	}
	public ContentValues getMlstatusKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_MLSTATUS, mlstatus);
		return contentValues;
	}
	public ContentValues getFollowingNoContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_FOLLOWING_NO, following_no);
		return contentValues;
	}
	public ContentValues getFollowersNoContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_FOLLOWER_NO, follower_no);
		return contentValues;
	}
	public ContentValues getFriendsNoContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_FRIENDS_NO, friends_no);
		return contentValues;
	}
	public ContentValues getNameKeyContentValues(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(USER_NAME, name);
		return contentValues;
	}
	
	/**
	 * Reads only the first row. With zero rows every field keeps its current value. Every column
	 * named by the key constants must be in the cursor, because getColumnIndex returns -1 for a
	 * missing column and getString then fails.
	 */
	public void LoadProfileFromDB(Activity activity){
		Cursor cursor = MainApplication.database.getAccount();
		// The finally block closes the cursor even when a column read throws partway, which leaves
		// fields read before the failure already overwritten.
		try{
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex(USER_NAME)); 
				msisdn = cursor.getString(cursor.getColumnIndex(USER_MSISDN));
				gender = cursor.getString(cursor.getColumnIndex(USER_GENDER));            
				birthday = cursor.getString(cursor.getColumnIndex(USER_BIRTHDAY));
				location = cursor.getString(cursor.getColumnIndex(USER_LOC));
				mlstatus = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS));
				statusid = cursor.getString(cursor.getColumnIndex(USER_STATUSID));
				points = cursor.getString(cursor.getColumnIndex(USER_POINTS));
				mlstatustime = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS_TIME));
				nickname = cursor.getString(cursor.getColumnIndex(USER_NICKNAME));
				following_no = cursor.getString(cursor.getColumnIndex(USER_FOLLOWING_NO));
				follower_no = cursor.getString(cursor.getColumnIndex(USER_FOLLOWER_NO));
				friends_no = cursor.getString(cursor.getColumnIndex(USER_FRIENDS_NO));
				mlstatus_no = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS_NO));
				rank = cursor.getString(cursor.getColumnIndex(USER_RANK));
				thumb = cursor.getString(cursor.getColumnIndex(USER_THUMB));
				image = cursor.getString(cursor.getColumnIndex(USER_IMAGE));
				// The column holds the key encrypted twice; one decryption leaves it as
				// setSessionKey was given it, and getLKey decrypts it again.
				sessionkey = MainApplication.decryptText(cursor.getString(cursor.getColumnIndex(SESSION_KEY)));
				imsi = cursor.getString(cursor.getColumnIndex(IMSI));
				Logger.d("Session key 1", "Session key loaded");
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Same row-to-field mapping as the Activity overload, including the single session-key
	 * decryption; only the log tag differs.
	 */
	public void LoadProfileFromDB(Context context){
		Cursor cursor = MainApplication.database.getAccount();
		try{
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndex(USER_NAME)); 
				msisdn = cursor.getString(cursor.getColumnIndex(USER_MSISDN));
				gender = cursor.getString(cursor.getColumnIndex(USER_GENDER));            
				birthday = cursor.getString(cursor.getColumnIndex(USER_BIRTHDAY));
				location = cursor.getString(cursor.getColumnIndex(USER_LOC));
				mlstatus = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS));
				statusid = cursor.getString(cursor.getColumnIndex(USER_STATUSID));
				points = cursor.getString(cursor.getColumnIndex(USER_POINTS));
				mlstatustime = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS_TIME));
				nickname = cursor.getString(cursor.getColumnIndex(USER_NICKNAME));
				following_no = cursor.getString(cursor.getColumnIndex(USER_FOLLOWING_NO));
				follower_no = cursor.getString(cursor.getColumnIndex(USER_FOLLOWER_NO));
				friends_no = cursor.getString(cursor.getColumnIndex(USER_FRIENDS_NO));
				mlstatus_no = cursor.getString(cursor.getColumnIndex(USER_MLSTATUS_NO));
				rank = cursor.getString(cursor.getColumnIndex(USER_RANK));
				thumb = cursor.getString(cursor.getColumnIndex(USER_THUMB));
				image = cursor.getString(cursor.getColumnIndex(USER_IMAGE));
				sessionkey = MainApplication.decryptText(cursor.getString(cursor.getColumnIndex(SESSION_KEY)));
				imsi = cursor.getString(cursor.getColumnIndex(IMSI));
				Logger.d("Session key 2", "Session key loaded");
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}
	
}
