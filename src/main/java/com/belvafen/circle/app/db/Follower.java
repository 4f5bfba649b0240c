/*
 * Holds one user profile as string fields and converts it to and from rows of the local database.
 * The public static names are the column keys used in both directions. The ContentValues builders
 * write fields under these keys for inserts and updates, and LoadProfileFromDB reads the same
 * columns back from the account cursor of MainApplication.database into this object. Full-row,
 * five-column and single-column builders let callers write all, some or one column. The two
 * selection strings pair with these columns for queries keyed by nickname or type.
 */
package com.belvafen.circle.app.db;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.belvafen.circle.app.application.MainApplication;

public class Follower {

    /**
     * Column names. getDbContentValues and LoadProfileFromDB both key on these, so changing a
     * value here changes the database column that field maps to in both directions.
     */
    public static String USER_MSISDN = "msisdn";
    public static String USER_NAME = "name";
    public static String USER_GENDER = "gender";
    public static String USER_BIRTHDAY = "birthday";
    public static String USER_LOC = "location";
    public static String USER_MLSTATUS = "mlstatus";
    public static String USER_MLSTATUS_TIME = "mlstatustime";
    public static String USER_STATUSID = "statusid";
    public static String USER_POINTS = "points";
    public static String USER_TYPE = "type";
    public static String USER_NICKNAME = "nickname";
    public static String USER_IMAGE = "image";
    public static String USER_THUMB = "thumb";
    public static String USER_FOLLOWING_NO = "following_no";
    public static String USER_FOLLOWER_NO = "follower_no";
    public static String USER_FRIENDS_NO = "friends_no";
    public static String USER_MLSTATUS_NO = "mlstatus_no";
    public static String USER_RANK = "rank";
    public static String USER_RELATION = "relation";
    public static String USER_UPDATES = "updates";
    public static String USER_START_DATE = "start_date";


    public static String ANONYMOUS = "anonymous";
    public static String FOLLOWER = "follower";
    public static String FOLLOWING = "following";

    /**
     * Every field is a String, including counts and dates. Numeric values such as points or
     * follower_no are stored and read back as text with no parsing.
     */
    public String msisdn;
    public String name;
    public String gender;
    public String birthday;
    public String location;
    public String mlstatus;
    public String mlstatustime;
    public String statusid;
    public String points;
    public String nickname;
    public String following_no;
    public String follower_no;
    public String friends_no;
    public String mlstatus_no;
    public String rank;
    public String relation;
    public String type;
    public String updates;
    public String start_date;
    public String thumb;
    public String image;

    /**
     * Selection clause with one ? placeholder, which matches rows whose nickname equals the single
     * selection argument. THREAD_DELETEALL does the same on the type column, so each needs a
     * selection-args array of exactly one element.
     */
    public final static String THREAD_FIRSTROW = "(" + USER_NICKNAME + " =? )";
    public final static String THREAD_DELETEALL = "(" + USER_TYPE + " =? )";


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


    /**
     * The accessor pair for the type field is named UserType, and it maps to the USER_TYPE column.
     */
    public String getUserType() {
        return type;
    }

    public void setUserType(String type) {
        this.type = type;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Upper-cases the value before storing it, so "alpha" is kept as "ALPHA"; a null argument
     * throws NullPointerException. LoadProfileFromDB assigns the field directly and skips this
     * step, so a nickname loaded from the database keeps the case it was stored with.
     */
    public void setNickname(String nickname) {
        nickname = nickname.toUpperCase();
        this.nickname = nickname;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getFollowing_no() {
        return following_no;
    }

    public void setFollowing_no(String following_no) {
        this.following_no = following_no;
    }

    public String getFollower_no() {
        return follower_no;
    }

    public void setFollower_no(String follower_no) {
        this.follower_no = follower_no;
    }

    public String getFriends_no() {
        return friends_no;
    }

    public void setFriends_no(String friends_no) {
        this.friends_no = friends_no;
    }

    public String getMlstatus_no() {
        return mlstatus_no;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getUpdates() {
        return updates;
    }

    public void setUpdates(String updates) {
        this.updates = updates;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }


    /**
     * Builds a row of all 21 profile columns for an insert or a full replace. Null fields are put
     * as SQL NULL, so an update with these values clears every column whose field is unset.
     */
    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_MSISDN, msisdn);
        values.put(USER_NAME, name);
        values.put(USER_GENDER, gender);
        values.put(USER_BIRTHDAY, birthday);
        values.put(USER_LOC, location);
        values.put(USER_MLSTATUS, mlstatus);
        values.put(USER_STATUSID, statusid);
        values.put(USER_POINTS, points);
        values.put(USER_MLSTATUS_TIME, mlstatustime);
        values.put(USER_NICKNAME, nickname);
        values.put(USER_THUMB, thumb);
        values.put(USER_IMAGE, image);
        values.put(USER_FOLLOWING_NO, following_no);
        values.put(USER_FOLLOWER_NO, follower_no);
        values.put(USER_FRIENDS_NO, friends_no);
        values.put(USER_MLSTATUS_NO, mlstatus_no);
        values.put(USER_RANK, rank);
        values.put(USER_TYPE, type);
        values.put(USER_RELATION, relation);
        values.put(USER_UPDATES, updates);
        values.put(USER_START_DATE, start_date);

        return values;

    }

    /**
     * Holds only msisdn, mlstatus, statusid, mlstatustime and nickname, so an update with this set
     * leaves every other column of the row as it was.
     */
    public ContentValues getDbContentValuesGeneral() {
        ContentValues values = new ContentValues();

        values.put(USER_MSISDN, msisdn);
        values.put(USER_MLSTATUS, mlstatus);
        values.put(USER_STATUSID, statusid);
        values.put(USER_MLSTATUS_TIME, mlstatustime);
        values.put(USER_NICKNAME, nickname);

        return values;

    }

    /**
     * Each one-column builder from here down returns a ContentValues with a single key, for
     * updates that change just that column. A null field still sets that column to NULL.
     */
    public ContentValues getGenderKeyContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_GENDER, gender);

        return values;
    }

    public ContentValues getModeKeyContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_STATUSID, statusid);

        return values;
    }


    public ContentValues getBirthdayKeyContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_BIRTHDAY, birthday);

        return values;
    }

    public ContentValues getMlstatusKeyContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_MLSTATUS, mlstatus);

        return values;
    }

    public ContentValues getNameKeyContentValues() {
        ContentValues values = new ContentValues();

        values.put(USER_NAME, name);

        return values;
    }


    /**
     * Copies the first row of the account cursor into this object. On an empty cursor no field is
     * touched, so earlier values survive. The finally block closes the cursor even when a column
     * read throws.
     */
    public void LoadProfileFromDB(Activity context) {
        Cursor cursor = MainApplication.database.getAccount();
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Each column is looked up by name through getColumnIndex, so the column order of
                // the account query does not matter.
                this.name = cursor.getString(cursor.getColumnIndex(Follower.USER_NAME));
                this.msisdn = cursor.getString(cursor.getColumnIndex(Follower.USER_MSISDN));
                this.gender = cursor.getString(cursor.getColumnIndex(Follower.USER_GENDER));
                this.birthday = cursor.getString(cursor.getColumnIndex(Follower.USER_BIRTHDAY));
                this.location = cursor.getString(cursor.getColumnIndex(Follower.USER_LOC));
                this.mlstatus = cursor.getString(cursor.getColumnIndex(Follower.USER_MLSTATUS));
                this.statusid = cursor.getString(cursor.getColumnIndex(Follower.USER_STATUSID));
                this.points = cursor.getString(cursor.getColumnIndex(Follower.USER_POINTS));
                this.mlstatustime = cursor.getString(cursor.getColumnIndex(Follower.USER_MLSTATUS_TIME));
                this.nickname = cursor.getString(cursor.getColumnIndex(Follower.USER_NICKNAME));
                this.following_no = cursor.getString(cursor.getColumnIndex(Follower.USER_FOLLOWING_NO));
                this.follower_no = cursor.getString(cursor.getColumnIndex(Follower.USER_FOLLOWER_NO));
                this.friends_no = cursor.getString(cursor.getColumnIndex(Follower.USER_FRIENDS_NO));
                this.thumb = cursor.getString(cursor.getColumnIndex(Follower.USER_THUMB));
                this.image = cursor.getString(cursor.getColumnIndex(Follower.USER_IMAGE));
                this.type = cursor.getString(cursor.getColumnIndex(Follower.USER_TYPE));
                this.mlstatus_no = cursor.getString(cursor.getColumnIndex(Follower.USER_MLSTATUS_NO));
                this.relation = cursor.getString(cursor.getColumnIndex(Follower.USER_RELATION));
                this.rank = cursor.getString(cursor.getColumnIndex(Follower.USER_RANK));
                this.type = cursor.getString(cursor.getColumnIndex(Follower.USER_TYPE));
                this.updates = cursor.getString(cursor.getColumnIndex(Follower.USER_UPDATES));
                this.start_date = cursor.getString(cursor.getColumnIndex(Follower.USER_START_DATE));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

}
