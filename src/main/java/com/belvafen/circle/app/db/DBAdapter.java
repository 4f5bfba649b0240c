/*
 * Stores the app's local data in one SQLite database with seven tables: account, follow, message,
 * groupchat, log, content and apptx. Callers pass model objects or raw ContentValues and get back
 * row ids, affected-row counts, booleans or Cursors. The nested helper builds every table and the
 * message index the first time the database file is created. open() must run before any data
 * method, because each of them goes through the db field that open() fills. Nicknames are mostly
 * upper-cased before binding, so rows are matched on upper-case values. Returned Cursors are not
 * closed here.
 */
package com.belvafen.circle.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

	static String THIS_FILE = "DB Adapter";

	/**
	 * The file name and version are passed to SQLiteOpenHelper together. Keeping version 1 means
	 * onCreate runs only when the file does not yet exist, so a schema change to the CREATE
	 * strings below will not reach a database that is already installed.
	 */
	private static final String DATABASE_NAME = "com.belvafen.db";
	private static final String ACCOUNT_TABLE_NAME = "account";
	private static final String FOLLOW_TABLE_NAME = "follow";
	private static final String MESSAGES_TABLE_NAME = "message";
	private static final String GROUPS_TABLE_NAME = "groupchat";
	private static final String LOG_TABEL_NAME = "log";
	private static final String CONTENT_TABEL_NAME = "content";
	private static final String APPTX_TABEL_NAME = "apptx";
	
	private static final int DATABASE_VERSION = 1;

	/**
	 * Built in the constructor but not opened there; the database file is opened or created only
	 * when open() calls getWritableDatabase.
	 */
	private DatabaseHelper databaseHelper;
	/**
	 * Null until open() runs; every data method dereferences it without a check.
	 */
	private SQLiteDatabase db;

	/**
	 * Tracks whether open() has already fetched the database, so repeated open() calls reuse the
	 * same handle.
	 */
	private boolean opened = false;
	private final Context context;

	/**
	 * Shared by every instance because it is static. The limit string "0, 50" means skip 0 rows
	 * and return at most 50, so the queries that use it return only the first page.
	 */
	private static String query_limit = "0, 50";

	/**
	 * MSISDN is the primary key, so a second insert with the same MSISDN fails and insert()
	 * returns -1 rather than adding a row. Every other column, counts included, is stored as TEXT.
	 */
	private static final String TABLE_ACCOUNT_CREATE = "CREATE TABLE IF NOT EXISTS " + ACCOUNT_TABLE_NAME + " ("
			+ Account.USER_MSISDN + " TEXT PRIMARY KEY," 
			+ Account.USER_NAME + " TEXT,"
			+ Account.USER_GENDER + " TEXT,"
			+ Account.USER_LOC + " TEXT,"
			+ Account.USER_BIRTHDAY + " TEXT,"
			+ Account.USER_MLSTATUS + " TEXT,"
			+ Account.USER_STATUSID + " TEXT,"
			+ Account.USER_POINTS + " TEXT,"
			+ Account.USER_MLSTATUS_TIME + " TEXT," 
			+ Account.USER_NICKNAME + " TEXT," 
			+ Account.USER_THUMB + " TEXT,"
			+ Account.USER_IMAGE + " TEXT,"
			+ Account.USER_FOLLOWING_NO + " TEXT,"
			+ Account.USER_FOLLOWER_NO + " TEXT,"
			+ Account.USER_FRIENDS_NO + " TEXT,"
			+ Account.USER_MLSTATUS_NO + " TEXT," 
			+ Account.USER_RANK + " TEXT," 
			+ Account.SESSION_KEY + " TEXT," 
			+ Account.IMSI + " TEXT" + ");";

	/**
	 * Followers and followings share this table and are told apart by USER_TYPE. There is no key
	 * or unique constraint, so inserting the same nickname twice leaves two rows, and later
	 * updates or deletes by nickname hit both.
	 */
	private static final String TABLE_FOLLOW_CREATE = "CREATE TABLE IF NOT EXISTS " + FOLLOW_TABLE_NAME + " ("
			+ Follower.USER_MSISDN + " TEXT," 
			+ Follower.USER_NAME + " TEXT," 
			+ Follower.USER_GENDER + " TEXT,"
			+ Follower.USER_LOC + " TEXT,"
			+ Follower.USER_BIRTHDAY + " TEXT,"
			+ Follower.USER_MLSTATUS + " TEXT,"
			+ Follower.USER_STATUSID + " TEXT,"
			+ Follower.USER_POINTS + " TEXT,"
			+ Follower.USER_MLSTATUS_TIME + " TEXT," 
			+ Follower.USER_NICKNAME + " TEXT," 
			+ Follower.USER_THUMB + " TEXT,"
			+ Follower.USER_IMAGE + " TEXT,"
			+ Follower.USER_FOLLOWING_NO + " TEXT,"
			+ Follower.USER_FOLLOWER_NO + " TEXT,"
			+ Follower.USER_FRIENDS_NO + " TEXT,"
			+ Follower.USER_MLSTATUS_NO + " TEXT," 
			+ Follower.USER_RANK + " TEXT," 
			+ Follower.USER_TYPE + " TEXT," 
			+ Follower.USER_RELATION + " TEXT," 
			+ Follower.USER_UPDATES + " TEXT," 
			+ Follower.USER_START_DATE + " TEXT" + ");";

	/**
	 * FIELD_ID is INTEGER PRIMARY KEY, which makes it an alias for SQLite's ROWID. For that reason
	 * the "ROWID AS _id" column in the message queries holds the same number as FIELD_ID, and
	 * AUTOINCREMENT keeps deleted ids from being reused.
	 */
	private static final String TABLE_MESSAGES_CREATE = "CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE_NAME + " ("
			+ Message.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ Message.FIELD_FROM + " TEXT,"
			+ Message.FIELD_TO + " TEXT,"
			+ Message.FIELD_CONTACT + " TEXT,"
			+ Message.FIELD_BODY + " TEXT," 
			+ Message.FIELD_MIME_TYPE + " TEXT,"
			+ Message.FIELD_TYPE + " INTEGER,"
			+ Message.FIELD_DATE + " INTEGER," 
			+ Message.FIELD_STATUS + " INTEGER,"
			+ Message.FIELD_READ + " BOOLEAN," 
			+ Message.FIELD_FROM_FULL + " TEXT," 
			+ Message.FIELD_GROUP + " TEXT" + ");";
	
	/**
	 * A single composite index whose leading column is FIELD_FROM. Lookups that filter on sender
	 * can use it; filters that skip the sender column gain little from it.
	 */
	private static final String TABLE_MESSAGES_INDEX_CREATE = "CREATE INDEX IF NOT EXISTS IDX_message ON " + MESSAGES_TABLE_NAME + "("
			+ Message.FIELD_FROM + ","
			+ Message.FIELD_TO + ","
			+ Message.FIELD_TYPE + ","
			+ Message.FIELD_BODY + ","
			+ Message.FIELD_STATUS + ","
			+ Message.FIELD_READ + "," 			
			+ Message.FIELD_GROUP + ");";

	/**
	 * Group membership is stored one row per user and group, so a group with three members takes
	 * three rows sharing the same FIELD_GROUP.
	 */
	private static final String TABLE_GROUP_CREATE = "CREATE TABLE IF NOT EXISTS " + GROUPS_TABLE_NAME + " ("
			+ Groups.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ Groups.FIELD_USER + " TEXT,"
			+ Groups.FIELD_GROUP + " TEXT,"
			+ Groups.FIELD_STATUS + " TEXT,"
			+ Groups.FIELD_JOIN_DATE + " INTEGER," 
			+ Groups.FIELD_LEAVE_DATE + " INTEGER," 
			+ Groups.FIELD_CREATE_DATE + " INTEGER," 
			+ Groups.FIELD_NAME + " TEXT," 
			+ Groups.FIELD_STATUS_ID + " TEXT," 
			+ Groups.fIELD_DOMAIN + " TEXT," 
			+ Groups.FIELD_ADMIN + " BOOLEAN," 
			+ Groups.FIELD_IMAGE + " TEXT" + ");";

	/**
	 * FIELD_UPLOADED is stored as 0 or 1; getLogs reads the rows still at 0, and markLogUploaded
	 * sets them to 1.
	 */
	private static final String TABLE_LOG_CREATE = "CREATE TABLE IF NOT EXISTS " + LOG_TABEL_NAME + " ("
			+ Logs.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ Logs.FIELD_DESC + " TEXT,"
			+ Logs.FIELD_TIMESTAMP + " INTEGER,"
			+ Logs.FIELD_UPLOADED + " BOOLEAN" + ");";
	
	/**
	 * FIELD_EXPIRY is an INTEGER compared against System.currentTimeMillis() in getExpireContents,
	 * so stored expiries must be epoch milliseconds to match.
	 */
	private static final String TABLE_CONTENT_CREATE = "CREATE TABLE IF NOT EXISTS " + CONTENT_TABEL_NAME + " ("
			+ Contents.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ Contents.FIELD_ITEMID + " TEXT,"
			+ Contents.FIELD_CPID + " TEXT,"
			+ Contents.FIELD_PKGID + " TEXT,"
			+ Contents.FIELD_SHOWATPAGERTAB + "\tBOOLEAN,"
			+ Contents.FIELD_EXPIRY + " INTEGER" + ");";
	
	/**
	 * Each row pairs a fragment id with a parameter string. getLatestAppTx relies on the
	 * autoincrement id to find the newest row.
	 */
	private static final String TABLE_APPTX_CREATE = "CREATE TABLE IF NOT EXISTS " + APPTX_TABEL_NAME + " ("
			+ AppTx.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," 
			+ AppTx.FIELD_FRAGMENTID + " TEXT,"
			+ AppTx.FIELD_PARAMS + " TEXT" + ");";
	
	/**
	 * Only the helper is built here; no disk work happens until open() is called.
	 */
	public DBAdapter(Context context) {
		this.context = context;
		databaseHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Manages creating and opening the database file under DATABASE_NAME. It is static, so it
	 * reaches only the static CREATE strings, not the adapter's fields.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_ACCOUNT_CREATE);
			db.execSQL(TABLE_FOLLOW_CREATE);
			db.execSQL(TABLE_MESSAGES_CREATE);
			db.execSQL(TABLE_MESSAGES_INDEX_CREATE);
			db.execSQL(TABLE_GROUP_CREATE);
			db.execSQL(TABLE_LOG_CREATE);
			db.execSQL(TABLE_CONTENT_CREATE);
			db.execSQL(TABLE_APPTX_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
		}
	}

	/**
	 * Returns this so calls can be chained, as in new DBAdapter(ctx).open(). If opening fails, the
	 * SQLException propagates and opened stays false, so a later call tries again.
	 */
	public DBAdapter open() throws SQLException {
		if (!opened) {
			db = databaseHelper.getWritableDatabase();
			opened = true;
		}

		return this;
	}

	/**
	 * Only the flag is reset; db still points at the same SQLiteDatabase, and the next open()
	 * calls getWritableDatabase again.
	 */
	public void close() {
		opened = false;
	}

	public boolean isOpen() {
		return opened;
	}

	/*****************************************************************************************************************
	 * Account Table
	 *****************************************************************************************************************/

	public long insertAccount(Account newEntry) {
		// Uses the content values that include IMSI; the update methods below use value sets
		// chosen by the Account object and never change the MSISDN key unless those values carry
		// it.
		return db.insert(ACCOUNT_TABLE_NAME, null, newEntry.getDbContentValuesWithIMSI());
	}

	/**
	 * The null where clause applies the values to every row in the account table. The result is
	 * the number of rows changed, 0 when the table is empty.
	 */
	public long updateAccount(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getDbContentValues(), null, null);
	}

	/**
	 * Like updateAccount, the null where clause touches every account row; only the columns in the
	 * session-key values change.
	 */
	public long updateAccountSessionKey(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getSessionKeyContentValues(), null, null);
	}

	public long updateAccountGender(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getGenderKeyContentValues(), null, null);
	}

	/**
	 * Changes every account row, writing only the columns that getModeKeyContentValues returns.
	 */
	public long updateAccountMode(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getModeKeyContentValues(), null, null);
	}

	public long updateAccountFollowingNo(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getFollowingNoContentValues(), null, null);
	}

	/**
	 * Applies the follower-count values to all account rows.
	 */
	public long updateAccountFollowersNo(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getFollowersNoContentValues(), null, null);
	}

	public long updateAccountMlstatus(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getMlstatusKeyContentValues(), null, null);
	}

	public long updateAccountBirthday(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getBirthdayKeyContentValues(), null, null);
	}

	public long updateAccountName(Account newEntry) {
		return db.update(ACCOUNT_TABLE_NAME, newEntry.getNameKeyContentValues(), null, null);
	}

	/**
	 * Returns every account row with no filter or order, and includes SESSION_KEY and IMSI in the
	 * projection.
	 */
	public Cursor getAccount() {
		return db.query(ACCOUNT_TABLE_NAME, new String[] {
				Account.USER_MSISDN, Account.IMSI,
				Account.USER_NAME, Account.USER_LOC,
				Account.USER_BIRTHDAY, Account.USER_GENDER,
				Account.USER_MLSTATUS, Account.USER_STATUSID,
				Account.USER_POINTS, Account.USER_MLSTATUS_TIME,
				Account.USER_NICKNAME, Account.USER_THUMB,
				Account.USER_IMAGE, Account.USER_FOLLOWING_NO,
				Account.USER_FOLLOWER_NO, Account.USER_FRIENDS_NO,
				Account.USER_MLSTATUS_NO, Account.USER_RANK,
				Account.SESSION_KEY }, null, null, null, null, null);
	}

	/*****************************************************************************************************************
	 * Follow Table 
	 *****************************************************************************************************************/

	/********************************************************************
	 * Following
	 ********************************************************************/

	public long insertFollowing(Follower following) {

		// getDbContentValues decides the USER_TYPE written, so this method and insertFollower
		// differ only in their names.
		return db.insert(FOLLOW_TABLE_NAME, null,
				following.getDbContentValues());
	}

	/**
	 * Matches rows by nickname with type FOLLOWING. The nickname is taken from the values
	 * themselves, so a missing nickname entry makes get() return null and toString() throw a
	 * NullPointerException. Unlike the lookups, it is bound without upper-casing, so stored and
	 * passed case must already agree.
	 */
	public long updateFollowing(Follower following) {

		ContentValues values = following.getDbContentValues();
		return db.update(FOLLOW_TABLE_NAME, values,
				Follower.USER_NICKNAME + "=? AND " + Follower.USER_TYPE + "=?",
				new String[] { values.get(Follower.USER_NICKNAME).toString(), Follower.FOLLOWING });
	}

	/**
	 * The name is upper-cased before binding, so "alice" finds a row stored as "ALICE" but not one
	 * stored as "Alice". The result is limited to type FOLLOWING.
	 */
	public Cursor getFollowing(String name) {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_TYPE,
				Follower.USER_RELATION, Follower.USER_UPDATES,
				Follower.USER_START_DATE }, Follower.USER_NICKNAME + "=? AND "
				+ Follower.USER_TYPE + " =? ", new String[] {
				name.toUpperCase(), Follower.FOLLOWING }, null, null, null);
	}
	
	/**
	 * Same projection and case rule as getFollowing but with no type filter, so one nickname can
	 * return both a follower row and a following row.
	 */
	public Cursor getFollowInfo(String name) {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_TYPE,
				Follower.USER_RELATION, Follower.USER_UPDATES,
				Follower.USER_START_DATE }, Follower.USER_NICKNAME + "=? ", new String[] {
				name.toUpperCase()}, null, null, null);
	}

	/**
	 * Prefix search: "al" becomes the pattern "AL%", which matches nicknames starting with AL.
	 * SQLite's LIKE ignores ASCII case, so "Alan" also matches. An empty search string gives "%",
	 * which matches every following row.
	 */
	public Cursor getSomefollowing(String searchString) {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_TYPE,
				Follower.USER_RELATION, Follower.USER_UPDATES,
				Follower.USER_START_DATE }, Follower.USER_NICKNAME
				+ " LIKE ? AND " + Follower.USER_TYPE + " =?", new String[] {
				searchString.toUpperCase() + "%", Follower.FOLLOWING }, null,
				null, null);
	}

	/**
	 * Returns all rows of type FOLLOWING with no order. USER_TYPE is left out of the projection,
	 * so callers cannot read that column from this cursor.
	 */
	public Cursor getAllFollowing() {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_RELATION,
				Follower.USER_UPDATES, Follower.USER_START_DATE }, Follower.USER_TYPE
				+ "=?", new String[] { Follower.FOLLOWING }, null, null, null);
	}

	/**
	 * Binds the upper-cased name as the single argument to Follower.THREAD_FIRSTROW and reports
	 * whether at least one row went. The type is not bound here, so which rows qualify depends
	 * only on that clause.
	 */
	public boolean deleteFollowing(String userName) {

		return db.delete(FOLLOW_TABLE_NAME, Follower.THREAD_FIRSTROW,
				new String[] { userName.toUpperCase() }) > 0;
	}
	
	/**
	 * Binds FOLLOWING to Follower.THREAD_DELETEALL; it returns false when no row matched.
	 */
	public boolean deleteAllFollowing() {

		return db.delete(FOLLOW_TABLE_NAME, Follower.THREAD_DELETEALL,
				new String[] { Follower.FOLLOWING }) > 0;
	}

	/********************************************************************
	 * Follower
	 ********************************************************************/

	public long insertFollower(Follower follower) {

		// Inserts a row exactly as insertFollowing does; the type written comes from the Follower
		// object.
		return db.insert(FOLLOW_TABLE_NAME, null,
				follower.getDbContentValues());
	}

	/**
	 * Mirror of updateFollowing restricted to type FOLLOWER, with the same requirement that the
	 * values carry a nickname.
	 */
	public long updateFollower(Follower follower) {

		ContentValues values = follower.getDbContentValues();
		return db.update(FOLLOW_TABLE_NAME, values,
				Follower.USER_NICKNAME + "=? AND " + Follower.USER_TYPE + "=?",
				new String[] { values.get(Follower.USER_NICKNAME).toString(), Follower.FOLLOWER });
	}

	/**
	 * Matches on nickname alone, so one call updates the follower row and the following row for
	 * that nickname together. The nickname is read from the passed values and must be present.
	 */
	public long updateFollow(ContentValues value) {

		return db.update(FOLLOW_TABLE_NAME, value, Follower.USER_NICKNAME + "=?",
				new String[] { value.get(Follower.USER_NICKNAME).toString() });
	}

	/**
	 * Inserts raw values without any check; duplicates are possible because the follow table has
	 * no key.
	 */
	public long insertFollow(ContentValues value) {

		return db.insert(FOLLOW_TABLE_NAME, null, value);
	}

	/**
	 * Same lookup as getFollowing but for type FOLLOWER, again upper-casing the name.
	 */
	public Cursor getFollower(String name) {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_TYPE,
				Follower.USER_RELATION, Follower.USER_UPDATES,
				Follower.USER_START_DATE }, Follower.USER_NICKNAME + "=? AND "
				+ Follower.USER_TYPE + " =? ", new String[] {
				name.toUpperCase(), Follower.FOLLOWER }, null, null, null);
	}

	/**
	 * Prefix search over FOLLOWER rows; "Jo" becomes "JO%".
	 */
	public Cursor getSomefollower(String searchString) {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_TYPE,
				Follower.USER_RELATION, Follower.USER_UPDATES,
				Follower.USER_START_DATE }, Follower.USER_NICKNAME
				+ " LIKE ? AND " + Follower.USER_TYPE + " =?", new String[] {
				searchString.toUpperCase() + "%", Follower.FOLLOWER }, null,
				null, null);
	}

	/**
	 * Returns all FOLLOWER rows, without USER_TYPE in the projection and with no ordering.
	 */
	public Cursor getAllFollower() {

		return db.query(FOLLOW_TABLE_NAME, new String[] {
				Follower.USER_MSISDN, Follower.USER_NAME,
				Follower.USER_LOC, Follower.USER_BIRTHDAY,
				Follower.USER_GENDER, Follower.USER_MLSTATUS,
				Follower.USER_STATUSID, Follower.USER_POINTS,
				Follower.USER_MLSTATUS_TIME, Follower.USER_NICKNAME,
				Follower.USER_THUMB, Follower.USER_IMAGE,
				Follower.USER_FOLLOWING_NO, Follower.USER_FOLLOWER_NO,
				Follower.USER_FRIENDS_NO, Follower.USER_MLSTATUS_NO,
				Follower.USER_RANK, Follower.USER_RELATION,
				Follower.USER_UPDATES, Follower.USER_START_DATE }, Follower.USER_TYPE
				+ "=?", new String[] { Follower.FOLLOWER }, null, null, null);
	}

	/**
	 * Same statement as deleteFollowing: the clause and argument are identical, so the rows
	 * removed do not depend on which of the two methods is called.
	 */
	public boolean deleteFollower(String userName) {

		return db.delete(FOLLOW_TABLE_NAME, Follower.THREAD_FIRSTROW,
				new String[] { userName.toUpperCase() }) > 0;
	}
	
	/**
	 * Binds FOLLOWER to the same bulk-delete clause used by deleteAllFollowing.
	 */
	public boolean deleteAllFollower() {

		return db.delete(FOLLOW_TABLE_NAME, Follower.THREAD_DELETEALL,
				new String[] { Follower.FOLLOWER }) > 0;
	}

	/*****************************************************************************************************************
	 * Messages
	 *****************************************************************************************************************/

	public long insertMessage(Message newMessage) {
		// Trims the inbox before inserting. The inbox rows are counted without a limit and sorted
		// by date descending, so moveToLast lands on the oldest row, and that row is deleted.
		Cursor msgCursor = db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id" },
				Message.FIELD_TYPE + "=? AND " + Message.FIELD_TO + " !=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS),
						"DISCOVER" }, null, null, Message.FIELD_DATE + " DESC");
		try {
			// Worked case: with 2001 matching rows, the oldest is deleted, leaving 2000, and the
			// insert below brings the table back to 2001 when the new row matches too. Only one
			// row is removed per call, so a larger backlog shrinks by at most one per insert.
			int msgCount = msgCursor.getCount();
			if (msgCount > 2000) {
				msgCursor.moveToLast();
				// The id is read through the "_id" alias built from ROWID, so that alias must
				// stay in the projection.
				String msgId = String.valueOf(msgCursor.getInt(msgCursor
						.getColumnIndex("_id")));
				// Within the same call, deleteMessage removes the row whose id was just read;
				// ROWID and FIELD_ID hold the same value here.
				deleteMessage(msgId);
			}
		} finally {
			msgCursor.close();
		}
		// Returns the new row id, or -1 if the insert fails; the trim above is not undone on
		// failure.
		return db.insert(MESSAGES_TABLE_NAME, null, newMessage.getContentValues());
	}

	/**
	 * Returns the first page of up to 50 rows, newest date first, using the shared query_limit.
	 */
	public Cursor getKastInbox() {
		// "ROWID AS _id" gives the cursor an _id column, which callers read. Rows addressed
		// to "DISCOVER" are left out here; getDiscoverInbox reads those.
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_TO, Message.FIELD_CONTACT,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ },
				Message.FIELD_TYPE + "=? AND " + Message.FIELD_TO + " !=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS),
						"DISCOVER" }, null, null, Message.FIELD_DATE + " DESC", query_limit);
	}

	/**
	 * Paged in tens by id: offset 20 gives limit "20, 10", which is rows 21 to 30 from the newest
	 * id down. Unlike the no-argument form, this query applies no filter on recipient, so DISCOVER
	 * rows are included.
	 */
	public Cursor getKastInbox(int offset) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_CONTACT, Message.FIELD_TO,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_TYPE + "=? ",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS) },
				null, null, Message.FIELD_ID+ " DESC", offset + ", 10");
	}

	/**
	 * Returns every DISCOVER row of the MLSTATUS type, read or unread, newest id first and without
	 * a limit.
	 */
	public Cursor getDiscoverInbox() {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_CONTACT,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_TYPE + "=? AND "
						+ Message.FIELD_TO + "=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS),
						"DISCOVER" }, null, null, Message.FIELD_ID + " DESC");
	}

	/**
	 * Unlike the no-argument form, this one keeps only unread rows (read=0). Paging works as in
	 * getKastInbox(int): offset 0 gives "0, 10", the ten newest.
	 */
	public Cursor getDiscoverInbox(int offset) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_CONTACT, Message.FIELD_TO,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_TYPE + "=? AND "
						+ Message.FIELD_READ + "=0 AND " + Message.FIELD_TO
						+ "=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS),
						"DISCOVER" }, null, null, Message.FIELD_ID + " DESC",
						offset + ", 10");
	}

	/**
	 * Deletes by recipient through Message.THREAD_TO bound to "DISCOVER", whatever the message
	 * type.
	 */
	public boolean deleteDiscoverInbox() {
		return db.delete(MESSAGES_TABLE_NAME, Message.THREAD_TO,
				new String[] { "DISCOVER" }) > 0;
	}

	/**
	 * Type may be either MLSTATUS or MLSTATUS_NOT_FOLLOWING; the parentheses keep the OR from
	 * escaping the sender and mime-type conditions. Rows come oldest id first and are capped at
	 * 20, so this gives the earliest 20, not the latest.
	 */
	public Cursor getKastInboxByNickname(String from) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_CONTACT, Message.FIELD_TO,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_FROM
				+ "=? AND (" + Message.FIELD_TYPE + "=? OR " + 
				Message.FIELD_TYPE + " = ?) AND " + Message.FIELD_MIME_TYPE + "=?",
				new String[] { from.toUpperCase(),
						String.valueOf(Message.MESSAGE_TYPE_MLSTATUS), 
						String.valueOf(Message.MESSAGE_TYPE_MLSTATUS_NOT_FOLLOWING), "mlstatus/profile" }, null, null,
				Message.FIELD_ID + " ASC", "0 , 20");
	}

	/**
	 * The sender is matched against the literal "SELF", with no filter on recipient; the cursor
	 * holds the 20 newest by id.
	 */
	public Cursor getOwnKastInbox() {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_CONTACT, Message.FIELD_TO,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_FROM
				+ "=? AND " + Message.FIELD_TYPE + "=?", new String[] {
				"SELF", String.valueOf(Message.MESSAGE_TYPE_MLSTATUS) }, null,
				null, Message.FIELD_ID + " DESC", "0 , 20");
	}
	
	/**
	 * Narrower than getOwnKastInbox: the recipient must be "MANY". It is ordered ascending, so the
	 * cap of 20 keeps the oldest ones.
	 */
	public Cursor getAllOwnKastInbox() {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM,  Message.FIELD_TO,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND "
				+ Message.FIELD_TYPE + "=?", new String[] {
				"SELF", "MANY", String.valueOf(Message.MESSAGE_TYPE_MLSTATUS) }, null,
				null, Message.FIELD_ID + " ASC", "0 , 20");
	}

	/**
	 * The read flag is stored as 1 when markMlstatusRead puts true, so read=0 picks the rows not
	 * yet marked. The type comes from the caller, and the mime type is fixed at "mlstatus/inbox".
	 */
	public Cursor getUnreadMlStatus(int messageType) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_TYPE + "=? AND "
				+ Message.FIELD_READ + "=0 AND " + Message.FIELD_MIME_TYPE + "=?",
				new String[] { String.valueOf(messageType), "mlstatus/inbox" }, null, null,
				Message.FIELD_ID + " DESC");
	}

	/**
	 * Same unread filter keyed on an upper-cased sender, but the mime type is fixed at "sms" and
	 * results run oldest first.
	 */
	public Cursor getUnreadMlStatusByNickname(String fromNickname,
			int messageType) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_READ },
				Message.FIELD_FROM + "=? AND " + Message.FIELD_TYPE + "=? AND "
						+ Message.FIELD_READ + "=0 AND " + Message.FIELD_MIME_TYPE + "=?",
						new String[] { fromNickname.toUpperCase(),
						String.valueOf(messageType), "sms" }, null, null, Message.FIELD_ID + " ASC");
	}

	/**
	 * messageId is bound as text; FIELD_ID is an INTEGER primary key, so SQLite converts a numeric
	 * string such as "42" and the match still works.
	 */
	public Cursor getMessageById(String messageId) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_TO, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_READ },
				Message.FIELD_ID + "=?", new String[] { messageId }, null,
				null, null);
	}

	/**
	 * The nickname is bound as given, without upper-casing, so it must match the stored case.
	 * messageStatus is bound as its decimal string.
	 */
	public Cursor getMessageFromNicknameByStatus(String nickname,
			int messageStatus) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_ID,
				Message.FIELD_BODY, Message.FIELD_DATE,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE,
				Message.FIELD_STATUS, Message.FIELD_FROM_FULL,
				Message.FIELD_READ }, Message.FIELD_FROM + "=? AND "
				+ Message.FIELD_STATUS + "=?", new String[] { nickname,
				String.valueOf(messageStatus) }, null, null, null);
	}

	/**
	 * Like getUnreadMlStatusByNickname but with no mime-type filter, so every unread row of the
	 * given type from that sender is returned.
	 */
	public Cursor getUnreadCommentByNickname(String fromNickname,
			int messageType) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_READ },
				Message.FIELD_FROM + "=? AND " + Message.FIELD_TYPE + "=? AND "
						+ Message.FIELD_READ + "=0",
						new String[] { fromNickname.toUpperCase(), String.valueOf(messageType) },
						null, null, Message.FIELD_ID + " ASC");
	}

	/**
	 * Collects both directions of a one-to-one thread: from the nickname to SELF, and from SELF to
	 * the nickname. Each direction requires group 0, which excludes group rows; the column has
	 * TEXT affinity, so 0 compares equal to a stored '0'. Six arguments bind in placeholder order,
	 * and the shared query_limit caps the result at 50, newest first.
	 */
	public Cursor getCommentByNickname(String fromNickname) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				 Message.FIELD_TO, Message.FIELD_FROM,
				Message.FIELD_ID, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_GROUP, Message.FIELD_READ },
				"(" + Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE  + "=? AND " 
						+ Message.FIELD_GROUP + " =0) OR (" + Message.FIELD_TO + "=? AND " 
						+ Message.FIELD_FROM + "=? AND " + Message.FIELD_TYPE  + "=? AND " 
						+ Message.FIELD_GROUP + "=0)",
								new String[] { fromNickname.toUpperCase(),"SELF",
								String.valueOf(Message.MESSAGE_TYPE_COMMENT ),fromNickname.toUpperCase(),
								"SELF", String.valueOf(Message.MESSAGE_TYPE_COMMENT)}, null, null,
								Message.FIELD_DATE + " DESC", query_limit);
	}
	
	/**
	 * The same two-branch form keyed on group id instead of group 0: incoming rows to SELF and
	 * outgoing rows from SELF in that group, newest 50.
	 */
	public Cursor getCommentByGroupID(String groupID) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				 Message.FIELD_TO, Message.FIELD_FROM,
				Message.FIELD_ID, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_GROUP, Message.FIELD_READ},
				"(" + Message.FIELD_GROUP + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE  + "=?) OR (" 
						+ Message.FIELD_GROUP + "=? AND " + Message.FIELD_FROM + "=? AND " + Message.FIELD_TYPE  + "=?)",
								new String[] { groupID, "SELF",
								String.valueOf(Message.MESSAGE_TYPE_COMMENT),groupID,
								"SELF", String.valueOf(Message.MESSAGE_TYPE_COMMENT)}, null, null,
								Message.FIELD_DATE + " DESC", query_limit);
	}

	/**
	 * Like getCommentByNickname but narrowed to mime type "json" and without a limit, so every
	 * matching row is returned. The eight arguments repeat the four values once per branch.
	 */
	public Cursor getCommentImageByNickname(String fromNickname) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_READ },
				"(" + Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE  + "=? AND " + Message.FIELD_MIME_TYPE + "=? AND " + Message.FIELD_GROUP + "=0 ) OR (" 
						+ Message.FIELD_TO + "=? AND "+ Message.FIELD_FROM + "=? AND " + Message.FIELD_TYPE  + "=? AND " + Message.FIELD_MIME_TYPE + "=? AND " + Message.FIELD_GROUP + "=0 )",
								new String[] { fromNickname.toUpperCase(),"SELF",
						         String.valueOf(Message.MESSAGE_TYPE_COMMENT ), "json",fromNickname.toUpperCase(),
								 "SELF", String.valueOf(Message.MESSAGE_TYPE_COMMENT), "json"}, null, null, Message.FIELD_DATE + " DESC");
	}
	
	/**
	 * Builds a message_ordering column holding the other party (the recipient when the sender is
	 * SELF, otherwise the sender) and groups on it, so each partner appears once. The key is a
	 * prefix: "BO" matches senders or recipients starting with BO. Non-grouped columns such as
	 * body come from one row of each group, which this query does not choose.
	 */
	public Cursor getRecent(String key) {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				"CASE" +
				" WHEN "+ Message.FIELD_FROM  + "='SELF' THEN " +Message.FIELD_TO +
				" WHEN " +Message.FIELD_FROM + "!='SELF' THEN "+Message.FIELD_FROM+ " END AS message_ordering",
				Message.FIELD_BODY,
				Message.FIELD_DATE, Message.FIELD_MIME_TYPE,
				Message.FIELD_TYPE, Message.FIELD_STATUS,
				Message.FIELD_FROM_FULL, Message.FIELD_READ },
				Message.FIELD_FROM + " LIKE ? OR " + Message.FIELD_TO + " LIKE ?",
				new String[] { key + "%",key + "%"}, "message_ordering",
				null, Message.FIELD_ID + " DESC");
	}

	/**
	 * Marks every MLSTATUS row read, whatever its sender; the Boolean true is stored as 1, which
	 * the read=0 filters then skip. Returns the number of rows changed.
	 */
	public int markMlstatusRead() {
		final ContentValues values = new ContentValues();
		values.put(Message.FIELD_READ, true);
		return db.update(MESSAGES_TABLE_NAME, values, Message.FIELD_TYPE + "=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS) });
	}
	
	/**
	 * Both sides are upper-cased before binding, so only rows stored in upper case for that exact
	 * sender and recipient pair are marked.
	 */
	public int markMlstatusRead(String from,  String to) {
		final ContentValues values = new ContentValues();
		values.put(Message.FIELD_READ, true);
		return db.update(MESSAGES_TABLE_NAME, values, Message.FIELD_TYPE + "=? AND "+ Message.FIELD_FROM + "=? AND " + Message.FIELD_TO +"=?"  ,
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS),from.toUpperCase(),to.toUpperCase() });
	}

	/**
	 * Writes the status string into the body column of the row matching both the type and the id;
	 * both are bound as strings. Returns the number of rows changed, 0 when the type does not
	 * match.
	 */
	public long updateMessage(String type, String id, String status) {
		ContentValues values = new ContentValues();
		values.put(Message.FIELD_BODY, status);
		return db.update(MESSAGES_TABLE_NAME, values,
				Message.FIELD_TYPE + "=? AND " + Message.FIELD_ID + "=?", new String[] {
						type, id });
	}
	
	/**
	 * Marks the comment rows sent by that nickname as read; rows SELF sent to it are left alone.
	 */
	public int markCommentRead(String from) {
		final ContentValues values = new ContentValues();
		values.put(Message.FIELD_READ, true);
		return db.update(MESSAGES_TABLE_NAME, values, 
				Message.FIELD_TYPE + "=? AND " + Message.FIELD_FROM + "=?"
				,new String[] {
			String.valueOf(Message.MESSAGE_TYPE_COMMENT), from.toUpperCase() });
	}
	
	/**
	 * The group id is upper-cased before binding, so a group stored in lower case is not matched.
	 */
	public int markGroupRead(String group) {
		final ContentValues values = new ContentValues();
		values.put(Message.FIELD_READ, true);
		return db.update(MESSAGES_TABLE_NAME, values, 
				Message.FIELD_TYPE + "=? AND " + Message.FIELD_GROUP + " =? "
				,new String[] {
			String.valueOf(Message.MESSAGE_TYPE_COMMENT), group.toUpperCase() });
	}
	/**
	 * The new status is stored as an integer; the result is true when at least one row had that
	 * id.
	 */
	public boolean updateMessageStatus(String messageId, int newStatus) {
		ContentValues args = new ContentValues();
		args.put(Message.FIELD_STATUS, newStatus);

		return db.update(MESSAGES_TABLE_NAME, args, Message.FIELD_ID + "=?",
				new String[] { messageId }) > 0;
	}

	/**
	 * Binds the id to Message.THREAD_FIRSTROW; insertMessage relies on this to drop the oldest
	 * inbox row.
	 */
	public boolean deleteMessage(String messageId) {
		return db.delete(MESSAGES_TABLE_NAME, Message.THREAD_FIRSTROW,
				new String[] { messageId }) > 0;
	}

	/**
	 * Runs two deletes, incoming comments first and then outgoing ones. The return value reflects
	 * only the second: when only incoming rows existed, they are removed but the method returns
	 * false.
	 */
	public boolean deleteAllMessage(String from) {
		db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { from.toUpperCase(), "SELF",
				String.valueOf(Message.MESSAGE_TYPE_COMMENT)}) ;
	    return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { "SELF", from.toUpperCase(),
				String.valueOf(Message.MESSAGE_TYPE_COMMENT)}) > 0;
	}
	
	/**
	 * Deletes this sender's MLSTATUS_NOT_FOLLOWING rows, then its MLSTATUS rows, both sent to
	 * SELF. Only the second delete decides the boolean result.
	 */
	public boolean deleteAllMlStatus(String from) {
		db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { from.toUpperCase(), "SELF",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS_NOT_FOLLOWING)});
		
	    return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { from.toUpperCase(), "SELF",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS)}) > 0;
	}
	
	/**
	 * Clears status rows SELF sent to "MANY", the same set that getAllOwnKastInbox reads.
	 */
	public boolean deleteAllMlStatusSelf() {
	    return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { "SELF", "MANY",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS)}) > 0;
	}
	
	/**
	 * The first delete covers every NOT_FOLLOWING row from the sender; the second removes only
	 * MLSTATUS rows with mime type "mlstatus/profile". Only the second count decides the result.
	 */
	public boolean deleteAllProfileMlStatus(String from) {
		db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=?",
				new String[] { from.toUpperCase(), "SELF",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS_NOT_FOLLOWING)});
		
	    return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=? AND " 
	    + Message.FIELD_MIME_TYPE + "=?",
				new String[] { from.toUpperCase(), "SELF",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS), "mlstatus/profile"}) > 0;
	}
	
	/**
	 * Removes the rows SELF sent to "MANY" that carry the profile mime type; other mime types
	 * under that sender and recipient stay.
	 */
	public boolean deleteAllProfileMlStatusSelf() {
		return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_FROM + "=? AND " + Message.FIELD_TO + "=? AND " + Message.FIELD_TYPE + "=? AND " 
	    + Message.FIELD_MIME_TYPE + "=?",
				new String[] {"SELF", "MANY",
				String.valueOf(Message.MESSAGE_TYPE_MLSTATUS), "mlstatus/profile"}) > 0;
	}
	
	/**
	 * Deletes all MLSTATUS rows marked as suggestions, from any sender.
	 */
	public boolean deleteAllSuggestedMlStatus() {
		return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_TYPE + "=? AND " + Message.FIELD_MIME_TYPE + "=?",
				new String[] { String.valueOf(Message.MESSAGE_TYPE_MLSTATUS), "mlstatus/suggestion"}) > 0;
	}

	/**
	 * Binds the id exactly as given, so unlike markGroupRead it is not upper-cased, and it removes
	 * group rows of every type.
	 */
	public boolean deleteGroupMessage(String group) {
		return db.delete(MESSAGES_TABLE_NAME, Message.FIELD_GROUP + "=? ",
				new String[] { group}) > 0;
	}
	
	/**
	 * One row per conversation, keyed by message_ordering: the group id when FIELD_GROUP is not
	 * '0', otherwise the other party. The date column is the latest date in the conversation, and
	 * the read column is the count of unread rows; both reuse the original names, so callers read
	 * them as usual. ORDER BY resolves FIELD_DATE to that MAX alias, so the newest conversation
	 * comes first. The type value is concatenated into the SQL rather than bound, so the selection
	 * arguments are null.
	 */
	public Cursor getConversationInbox() {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
				Message.FIELD_FROM, Message.FIELD_BODY, Message.FIELD_TO,
				"CASE" +
						" WHEN "+ Message.FIELD_GROUP + "!='0' THEN " +Message.FIELD_GROUP +
						" WHEN " +Message.FIELD_FROM  + "='SELF' THEN " +Message.FIELD_TO +
				" WHEN " +Message.FIELD_FROM + "!='SELF' THEN "+Message.FIELD_FROM+ " END AS message_ordering",
				"CASE WHEN "+ Message.FIELD_FROM + "='SELF' THEN "+ Message.FIELD_TO+" WHEN " +  Message.FIELD_FROM+ "!='SELF' THEN " +  Message.FIELD_FROM + " END AS group_participant",
				"MAX(" + Message.FIELD_DATE + ") AS " + Message.FIELD_DATE,
				"COUNT(CASE WHEN " +  Message.FIELD_READ +"=0 THEN 1 ELSE NULL END ) AS " + Message.FIELD_READ,
				Message.FIELD_MIME_TYPE, Message.FIELD_TYPE, Message.FIELD_GROUP, Message.FIELD_STATUS,
		        Message.FIELD_FROM_FULL}, 
				"(" + Message.FIELD_TYPE +"="+ Message.MESSAGE_TYPE_COMMENT + ")",
									null, "message_ordering", null,
								Message.FIELD_DATE + " DESC");
	}
	
	/**
	 * Returns the unread comment rows themselves, not a count; callers count them with getCount().
	 */
	public Cursor getUnreadMsgCount() {
		return db.query(MESSAGES_TABLE_NAME, new String[] { "ROWID AS _id",
					Message.FIELD_FROM, Message.FIELD_BODY, Message.FIELD_TO,
					Message.FIELD_MIME_TYPE, Message.FIELD_TYPE, Message.FIELD_GROUP, Message.FIELD_STATUS,
			        Message.FIELD_FROM_FULL}, 
					Message.FIELD_TYPE+"="+ Message.MESSAGE_TYPE_COMMENT + " AND " + Message.FIELD_READ + "=0",
					null, null, null,
									Message.FIELD_DATE + " DESC");
	}


	/*****************************************************************************************************************
	 * Group Table
	 *****************************************************************************************************************/

	public long insertGroup(Groups groups) {

		// Returns the new row id or -1; nothing stops the same user and group pair from being
		// inserted twice.
		return db.insert(GROUPS_TABLE_NAME, null,
				groups.getContentValues());
	}

	/**
	 * Binds the group id to Groups.THREAD_FIRSTROW; it returns true when any row was removed.
	 */
	public boolean deleteGroup(String groupId) {

		return db.delete(GROUPS_TABLE_NAME, Groups.THREAD_FIRSTROW,
				new String[] { groupId }) > 0;
	}
	
	public boolean deleteGroupParticipants(String groupId, String participant) {

		// Binding order is participant, then group id, matching the placeholders in
		// Groups.THREAD_DELETE_PARTICIPANT.
		return db.delete(GROUPS_TABLE_NAME, Groups.THREAD_DELETE_PARTICIPANT,
				new String[] { participant, groupId }) > 0;
	}

    /**
     * Filters to admin=1 rows of the group; a BOOLEAN column written as true holds 1. The
     * projection lists fIELD_DOMAIN twice, so the cursor has two columns with that name.
     */
    public Cursor getGroupChat(String groupId) {

		return db.query(GROUPS_TABLE_NAME, new String[] { 
				Groups.FIELD_ADMIN, Groups.FIELD_CREATE_DATE,
				Groups.fIELD_DOMAIN, Groups.FIELD_GROUP,
				Groups.FIELD_ID, Groups.FIELD_NAME, 
				Groups.FIELD_IMAGE, Groups.FIELD_JOIN_DATE,
				Groups.FIELD_LEAVE_DATE, Groups.FIELD_STATUS, Groups.FIELD_STATUS_ID,
				Groups.FIELD_USER, Groups.fIELD_DOMAIN},
				Groups.FIELD_GROUP + "=? AND " + Groups.FIELD_ADMIN + " =1", new String[] { groupId },
				null, null, null);
	}
	
	/**
	 * Same projection as getGroupChat but with no admin filter, so every membership row of the
	 * group is returned.
	 */
	public Cursor getGroupChatInfo(String groupId) {

		return db.query(GROUPS_TABLE_NAME, new String[] { 
				Groups.FIELD_ADMIN, Groups.FIELD_CREATE_DATE,
				Groups.fIELD_DOMAIN, Groups.FIELD_GROUP,
				Groups.FIELD_ID, Groups.FIELD_NAME, 
				Groups.FIELD_IMAGE, Groups.FIELD_JOIN_DATE,
				Groups.FIELD_LEAVE_DATE, Groups.FIELD_STATUS, Groups.FIELD_STATUS_ID,
				Groups.FIELD_USER, Groups.fIELD_DOMAIN},
				Groups.FIELD_GROUP + "=?", new String[] { groupId },
				null, null, null);
	}

    /**
     * The group name is bound as given, while the user is upper-cased. Only admin rows match, so a
     * name owned by another user returns nothing.
     */
    public Cursor getGroupChatByName(String groupName, String user) {

		return db.query(GROUPS_TABLE_NAME, new String[] { 
				Groups.FIELD_ADMIN, Groups.FIELD_CREATE_DATE,
				Groups.fIELD_DOMAIN, Groups.FIELD_GROUP,
				Groups.FIELD_ID, Groups.FIELD_NAME, 
				Groups.FIELD_IMAGE, Groups.FIELD_JOIN_DATE,
				Groups.FIELD_LEAVE_DATE, Groups.FIELD_STATUS, Groups.FIELD_STATUS_ID,
				Groups.FIELD_USER, Groups.fIELD_DOMAIN},
				Groups.FIELD_NAME + "=? AND " + Groups.FIELD_ADMIN + " =1 AND " 
				+ Groups.FIELD_USER + "=?", new String[] { groupName, user.toUpperCase() },
				null, null, null);
	}
  

    /**
     * A throwaway Groups object is used only to build the name values. The update goes through
     * Groups.THREAD_FIRSTROW bound to the id and returns whether any row changed.
     */
    public boolean updateGroupName(String groupId, String groupName) {
 	    Groups groups = new Groups();
 	    groups.setName(groupName);	
 		return db.update(GROUPS_TABLE_NAME, 
 				groups.getGroupNameContentValues(), Groups.THREAD_FIRSTROW,
 				new String[] { groupId }) > 0;
 	}    
    
	/*****************************************************************************************************************
	 * Log Table
	 *****************************************************************************************************************/

	public long insertLog(Logs logs) {

		// Logs are inserted with whatever uploaded flag the Logs object carries; getLogs returns
		// those still at 0.
		return db.insert(LOG_TABEL_NAME, null,
				logs.getContentValues());
	}
	
	/**
	 * The clause has no placeholder, so an empty argument array is passed. Newest ids come first.
	 */
	public Cursor getLogs() {

		return db.query(LOG_TABEL_NAME, new String[] { "ROWID AS _id",
				Logs.FIELD_ID, 
				Logs.FIELD_DESC, Logs.FIELD_TIMESTAMP, 
				Logs.FIELD_UPLOADED },
				Logs.FIELD_UPLOADED +"=0", new String[] {},
				null, null, Logs.FIELD_ID  + " DESC");
	}
	
	/**
	 * Sets uploaded to 1 for one id, so getLogs skips that row afterwards.
	 */
	public int markLogUploaded(String id) {
		final ContentValues values = new ContentValues();
		values.put(Logs.FIELD_UPLOADED, true);
		return db.update(LOG_TABEL_NAME, values, Logs.FIELD_ID + "=?",
				new String[] { id });
	}
	
   /*****************************************************************************************************************
	 *  AppTx Table
	 *****************************************************************************************************************/
	public long insertAppTx(AppTx tx) {
		return db.insert(APPTX_TABEL_NAME, null, tx.getContentValues());
	}
	
	/**
	 * Looks up one transaction by its autoincrement id, bound as text.
	 */
	public Cursor getAppTx(String txid) {
		return db.query(APPTX_TABEL_NAME, new String[] { "ROWID AS _id",
				AppTx.FIELD_ID, 
				AppTx.FIELD_FRAGMENTID, AppTx.FIELD_PARAMS },
				AppTx.FIELD_ID +"=?", new String[] {txid },
				null, null, null);
	}
	
	/**
	 * The where clause is null, so the empty argument array binds nothing. Ordering by id
	 * descending with limit "1" gives the most recently inserted row, or an empty cursor when the
	 * table is empty.
	 */
	public Cursor getLatestAppTx() {
		return db.query(APPTX_TABEL_NAME, new String[] { "ROWID AS _id",
				AppTx.FIELD_ID, 
				AppTx.FIELD_FRAGMENTID, AppTx.FIELD_PARAMS },
				null, new String[] {},
				null, null, AppTx.FIELD_ID  + " DESC", "1");
	}
	
	/**
	 * Binds the id to AppTx.THREAD_FIRSTROW and returns whether a row went.
	 */
	public boolean deleteAppTx(String txid) {
		return db.delete(APPTX_TABEL_NAME, AppTx.THREAD_FIRSTROW, 
				new String[] { txid }) > 0;
	}	
	
	/*****************************************************************************************************************
	 *  Content Table
	 *****************************************************************************************************************/

	public long insertContent(Contents contents) {
		return db.insert(CONTENT_TABEL_NAME, null, contents.getContentValues());
	}
	
	/**
	 * Returns every content row, newest id first, with no filter.
	 */
	public Cursor getContents() {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY},
				null, null,
				null, null, Contents.FIELD_ID + " DESC");
	}
	
	/**
	 * Groups by FIELD_CPID, so each provider id appears once; the other columns come from one row
	 * of that group.
	 */
	public Cursor getContentsCPID() {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY},
				null, null,
				Contents.FIELD_CPID, null, Contents.FIELD_ID + " DESC");
	}
	
	/**
	 * One row per package id within the given provider id.
	 */
	public Cursor getContentsPKGID(String cpid) {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY},
				Contents.FIELD_CPID + "=?", new String[] {cpid},
				Contents.FIELD_PKGID, null, Contents.FIELD_ID + " DESC");
	}
	
	/**
	 * Like getContentsPKGID but keeps only rows whose flag is 1, the value a true Boolean is
	 * stored as.
	 */
	public Cursor getShowContentsPKGID(String cpid) {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY},
				"(" + Contents.FIELD_CPID + "=? AND" 
				+ " " + Contents.FIELD_SHOWATPAGERTAB + "=1)", new String[] {cpid},
				Contents.FIELD_PKGID, null, Contents.FIELD_ID + " DESC");
	}
	
	public Cursor getContents(String cpid, String pkgid) {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY},
				Contents.FIELD_CPID + "=? AND" 
				+ " " + Contents.FIELD_PKGID + "=?", new String[] {cpid, pkgid},
				null, null, Contents.FIELD_ID + " DESC");
	}
	
	public Cursor getContentsByUID(String id) {
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_PKGID, 
				Contents.FIELD_SHOWATPAGERTAB, Contents.FIELD_EXPIRY}, 
				Contents.FIELD_ID + "=?", new String[] {id},
				null, null, null);
	}
	
	/**
	 * now is bound as text but compared with an INTEGER-affinity column, so SQLite applies numeric
	 * affinity and compares the numbers. An expiry equal to now already counts as expired.
	 */
	public Cursor getExpireContents() {		
		return db.query(CONTENT_TABEL_NAME, new String[] { "ROWID AS _id",
				Contents.FIELD_ID, Contents.FIELD_ITEMID,
				Contents.FIELD_CPID, Contents.FIELD_SHOWATPAGERTAB, 
				Contents.FIELD_PKGID},
				Contents.FIELD_EXPIRY + "<= ?", new String[]{String.valueOf(System.currentTimeMillis())},
				null, null, Contents.FIELD_ID + " DESC");
	}
	
	/**
	 * Builds values holding only the flag, then binds pkgid before cpid; that order must follow
	 * the placeholders in Contents.THREAD_SECONDROW.
	 */
	public boolean updateContents(String cpid, String pkgid, Boolean showAtPagerTab ) {
		Contents contents = new Contents();
		contents.setShowAtPagerTab(showAtPagerTab);
		return db.update(CONTENT_TABEL_NAME, contents.getShowAtPagerTabContentValues(),
				Contents.THREAD_SECONDROW, new String[] { pkgid, cpid }) > 0;
	}
	
    /**
     * The arguments bind cpid first and pkgid second, which must follow the placeholder order in
     * Contents.THREAD_DELETE_CONTENT, unlike the order in updateContents.
     */
    public boolean deleteContents(String cpid, String pkgid) {
		return db.delete(CONTENT_TABEL_NAME, Contents.THREAD_DELETE_CONTENT,
				new String[] { cpid, pkgid }) > 0;
	}
	
	/*****************************************************************************************************************
	 * Clear Table
	 *****************************************************************************************************************/
	public void deleteAlltables() {
		// Deletes the rows but keeps the tables, so the adapter stays usable without recreating
		// the schema. A DELETE does not reset AUTOINCREMENT counters, so ids in the message,
		// groupchat, log, content and apptx tables carry on above the previous highest.
		db.delete(ACCOUNT_TABLE_NAME, null, null);
		db.delete(FOLLOW_TABLE_NAME, null, null);
		db.delete(MESSAGES_TABLE_NAME, null, null);
		db.delete(GROUPS_TABLE_NAME, null,  null);
		db.delete(LOG_TABEL_NAME, null,  null);
		db.delete(CONTENT_TABEL_NAME, null,  null);
		db.delete(APPTX_TABEL_NAME, null,  null);
		
	}

}
