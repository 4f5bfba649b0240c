/*
 * Reads status posts stored in the app database through MainApplication.database, turns each
 * cursor row into a FollowDetails entry for list screens, and passes delete and mark-read requests
 * on to the same database. The two inbox readers first count the inbox with countAndClose and
 * return null when the requested count is larger. They then walk the data cursor row by row and
 * drop profile-type rows and senders whose status id is "0". getUserMlStatus and getMlStatus do
 * the reverse and keep only profile-type rows, and getMlStatus falls back to FollowApi user info
 * when nothing is stored. The inbox readers reuse list fields, so each call clears what the
 * previous call returned.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.database.Cursor;

import com.androidquery.AQuery;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MlStatusApi {
    private static final String THIS_FILE = "Mlstatus API";
    public static final String KEY_STATUSID = "statusid";
    public static final String KEY_NICKNAME = "nickname";
    public static final String KEY_MSISDN = "msisdn";
    public static final String KEY_MIMETYPE = "json";
    public static final String KEY_MLSTATUS = "mlstatus";
    public static final String KEY_TIMESTAMP = "timestamp";
     public static final String KEY_TO = "to_nickname";

    private Context context;
    /**
     * Reused by getMlStatusList: it is cleared at the start of each call and returned, so a list
     * obtained earlier is emptied and refilled by the next call on the same instance.
     */
    private ArrayList<FollowDetails> mlstatusList = null;
    /**
     * Same reuse as mlstatusList, but for getMlStatus_Discover.
     */
    private ArrayList<FollowDetails> details;
    /**
     * Loaded from the database once in the constructor; getUserMlStatus copies its msisdn into
     * every own profile row.
     */
    private Account account;
    private WebURLApi WebURL;
    private AQuery aq;

    public MlStatusApi(Context context) {
        this.context = context;
        account = new Account();
        account.LoadProfileFromDB(context);
        WebURL = new WebURLApi(context);
    }

    public void deleteAllDiscoverMlStatus() {
        MainApplication.database.deleteDiscoverInbox();
    }

    /**
     * Returns the visible entries of the discover inbox when fragmentId is "200" and of the kast
     * inbox otherwise, or null when sms_inbox_count exceeds the inbox's row count. For example,
     * asking for 20 when the inbox holds 15 returns null, while 0 always passes the check.
     */
    public ArrayList<FollowDetails> getMlStatusList(int sms_inbox_count, String fragmentId) {
        Cursor cursor;
        // A fragmentId of "200" selects the discover inbox; any other value selects the kast inbox.
        if (fragmentId.equalsIgnoreCase(String.valueOf(200))) {

            // The counting cursor only sizes the inbox, and countAndClose closes it before the
            // data cursor is opened.
            if (sms_inbox_count > countAndClose(MainApplication.database.getDiscoverInbox()))
                return null;

            // Here the count is passed to the query, while the kast branch below reads the kast
            // inbox without it.
            cursor = MainApplication.database.getDiscoverInbox(sms_inbox_count);

        } else {

            if (sms_inbox_count > countAndClose(MainApplication.database.getKastInbox()))
                return null;

            cursor = MainApplication.database.getKastInbox();

        }

        try {
            if (mlstatusList == null) {
                mlstatusList = new ArrayList<>();
            }
            mlstatusList.clear();
            if (cursor.getCount() > 0) {
                FollowDetails details = null;
                // The cursor is positioned on the first row here and advanced at the end of each
                // pass, so the loop visits each of the getCount rows once.
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    details = new FollowDetails();
                    details.setName(cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));
                    details.setTo(cursor.getString(cursor.getColumnIndex(Message.FIELD_TO)));
                    details.setDesc(cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
                    details.setTime(cursor.getString(cursor.getColumnIndex(Message.FIELD_DATE)));
                    details.setSub(cursor.getString(cursor.getColumnIndex(Message.FIELD_CONTACT)));
                    details.setMimetype(cursor.getString(cursor.getColumnIndex(Message.FIELD_MIME_TYPE)));
                    // The status id comes from the follow info stored for the sender's nickname; a
                    // null cursor or one with no rows leaves it null.
                    Cursor c1 = MainApplication.database.getFollowInfo(cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));
                    try {
                        if (c1 != null) {
                            if (c1.getCount() != 0) {
                                c1.moveToFirst();
                                details.setStatus_id(c1.getString(c1.getColumnIndex(Follower.USER_STATUSID)));
                            } else {
                                details.setStatus_id(null);
                            }
                        } else {
                            details.setStatus_id(null);
                        }
                        // Own posts are only kept for one day
                        if (details.getName().toString().equalsIgnoreCase("SELF") && !details.getMimetype().toString().equalsIgnoreCase("mlstatus/profile")) {
                            // FIELD_DATE is read as epoch milliseconds, and Long.valueOf throws
                            // NumberFormatException on anything else. With one_day = 86400000 (24
                            // × 60 × 60 × 1000), a post made 3,600,000 ms (one hour) ago is kept,
                            // while one made 90,000,000 ms ago is dropped.
                            Long difference = (System.currentTimeMillis() - Long.valueOf(details.getTime().toString()));
                            Long one_day = 86400000L;
                            if (difference < one_day) {
                                mlstatusList.add(details);
                            }


                        } else if (!details.getMimetype().toString().equalsIgnoreCase("mlstatus/profile")) {
                            if (details.getStatus_id() == null)
                                mlstatusList.add(details);
                            else if (!details.getStatus_id().toString().equalsIgnoreCase("0"))
                                mlstatusList.add(details);
                        }
                        cursor.moveToNext();
                     } finally {
                        // The follow-info cursor is closed for every row, even when reading or
                        // filtering that row throws.
                        if (c1 != null) {
                            c1.close();
                        }
                    }
                }
            }
        } finally {
            // The data cursor is closed even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return mlstatusList;
    }

    /**
     * Works like getMlStatusList but for the discover screen. Each row also gets its status id
     * from FollowApi.getUserInfo and an icon URL made by appending the sender nickname to
     * WebURL.thumb_url. A row is kept only when its sender differs from
     * MainApplication.account.nickname and its status id is present and not "0".
     */
    public ArrayList<FollowDetails> getMlStatusList_Discover(int sms_inbox_count, String fragmentId) {
        Cursor cursor;
        if (fragmentId.equalsIgnoreCase(String.valueOf(200))) {

            if (sms_inbox_count > countAndClose(MainApplication.database.getDiscoverInbox()))
                return null;

            cursor = MainApplication.database.getDiscoverInbox(sms_inbox_count);

        } else {

            if (sms_inbox_count > countAndClose(MainApplication.database.getKastInbox()))
                return null;

            // Unlike getMlStatusList, both branches pass the count to the data query.
            cursor = MainApplication.database.getKastInbox(sms_inbox_count);

        }

        try {
            if (details == null) {
                details = new ArrayList<FollowDetails>();
            }
            details.clear();
            if (cursor.getCount() > 0) {
                // This local shadows the details field: rows are added to the field through
                // this.details, and the field is what the method returns.
                FollowDetails details = null;
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    details = new FollowDetails();
                    Logger.d(THIS_FILE, "Nickname : " + cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));
                    Logger.d(THIS_FILE, "Desc : " + cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
                    Logger.d(THIS_FILE, "Date : " + cursor.getString(cursor.getColumnIndex(Message.FIELD_DATE)));
                    Logger.d(THIS_FILE, "Contact : " + cursor.getString(cursor.getColumnIndex(Message.FIELD_CONTACT)));
                    Logger.d(THIS_FILE, "FIELD_MIME_TYPE : " + cursor.getString(cursor.getColumnIndex(Message.FIELD_MIME_TYPE)));
                    details.setName(cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));
                    details.setDesc(cursor.getString(cursor.getColumnIndex(Message.FIELD_BODY)));
                    details.setTime(cursor.getString(cursor.getColumnIndex(Message.FIELD_DATE)));
                    details.setSub(cursor.getString(cursor.getColumnIndex(Message.FIELD_CONTACT)));
                    details.setMimetype(cursor.getString(cursor.getColumnIndex(Message.FIELD_MIME_TYPE)));

                    FollowApi followApi = new FollowApi(cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));
                    Follower follower = followApi.getUserInfo();

                    // The status id stays unset when getUserInfo returns null or has no statusid,
                    // so the row is dropped by the check below.
                    if (follower != null && follower.statusid != null) {
                        details.setStatus_id(follower.statusid);
                    }
                    details.setIcon(WebURL.thumb_url + cursor.getString(cursor.getColumnIndex(Message.FIELD_FROM)));

                    // The own-nickname comparison ignores case.
                    if (!(MainApplication.account.nickname).equalsIgnoreCase(details.getName())) {
                        if (details.getStatus_id() != null && !details.getStatus_id().equalsIgnoreCase("0")) {
                            this.details.add(details);
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return details;
    }

    /**
     * Returns only the user's own rows whose mime type is mlstatus/profile, with the phone number
     * taken from the loaded account rather than the row. It returns null when the own-kast query
     * has no rows, and an empty list when rows exist but none is a profile row.
     */
    public ArrayList<FollowDetails> getUserMlStatus() throws ParseException {
        ArrayList<FollowDetails> KastInfo = new ArrayList<FollowDetails>();
        Cursor c = MainApplication.database.getAllOwnKastInbox();

        try {
            c.moveToFirst();

            Logger.d(THIS_FILE, "Get Kast Info Count : " + c.getCount());
            if (c.getCount() > 0) {
                FollowDetails detailsOwn;
                for (int i = 0; i < c.getCount(); ++i) {
                    detailsOwn = new FollowDetails();

                    detailsOwn.setName(c.getString(c.getColumnIndex(Message.FIELD_FROM)));
                    detailsOwn.setDesc(c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    detailsOwn.setTime(c.getString(c.getColumnIndex(Message.FIELD_DATE)));
                    detailsOwn.setSub(account.getMsisdn());
                    detailsOwn.setMimetype(c.getString(c.getColumnIndex(Message.FIELD_MIME_TYPE)));

                    if (c.getString(c.getColumnIndex(Message.FIELD_MIME_TYPE)).equalsIgnoreCase("mlstatus/profile"))
                        KastInfo.add(detailsOwn);
                    c.moveToNext();
                }
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return KastInfo;
    }

    /**
     * Returns the profile-type status rows stored for nickname. Only when the query has no rows at
     * all does it build one entry from FollowApi user info, so a nickname with only non-profile
     * rows stored yields an empty list.
     */
    public ArrayList<FollowDetails> getMlStatus(String nickname) throws ParseException {
        ArrayList<FollowDetails> KastInfo = new ArrayList<FollowDetails>();
        Cursor c = MainApplication.database.getKastInboxByNickname(nickname);
        try {
            c.moveToFirst();
            FollowDetails details = null;
            Logger.d(THIS_FILE, "Get Kast Info Count : " + c.getCount());
            if (c.getCount() > 0) {

                for (int i = 0; i < c.getCount(); ++i) {
                    details = new FollowDetails();
                    details.setName(c.getString(c.getColumnIndex(Message.FIELD_FROM)));
                    details.setDesc(c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    details.setTime(c.getString(c.getColumnIndex(Message.FIELD_DATE)));
                    details.setSub(c.getString(c.getColumnIndex(Message.FIELD_CONTACT)));
                    details.setMimetype(c.getString(c.getColumnIndex(Message.FIELD_MIME_TYPE)));
                    if (c.getString(c.getColumnIndex(Message.FIELD_MIME_TYPE)).equalsIgnoreCase("mlstatus/profile")) {
                        KastInfo.add(details);
                        Logger.d(THIS_FILE, c.getString(c.getColumnIndex(Message.FIELD_MIME_TYPE)) + "Kast: " + c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    }
                    c.moveToNext();
                }
            } else {
                // Nothing stored locally, build the status from the user's profile
                FollowApi followApi = new FollowApi(nickname);
                Follower follower = null;
                follower = followApi.getUserInfo();
                if (follower != null) {
                    details = new FollowDetails();
                    Kast kast = null;
                    // SimpleDateFormat parses in the device's default time zone; a value not
                    // matching yyyy-MM-dd HH:mm:ss makes parse throw ParseException, which reaches
                    // the caller.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // An msisdn of "0" produces no entry and leaves the list empty.
                    if (!follower.getMsisdn().equalsIgnoreCase("0")) {
                        details.setName(follower.getNickname());
                        kast = new Kast();
                        kast.setFrom(follower.getNickname());
                        kast.setTo("SELF");
                        kast.setBody(follower.getMlstatus());
                        kast.setTimestamp(String.valueOf(formatter.parse(follower.getMlstatustime()).getTime()));
                        // Desc holds the JSON form of a Kast from the user to "SELF", and the time
                        // holds the parsed epoch milliseconds, matching the numeric FIELD_DATE
                        // strings read elsewhere in this class.
                        details.setDesc(kast.getJson().toString());
                        details.setTime(String.valueOf(formatter.parse(follower.getMlstatustime()).getTime()));
                        details.setSub(follower.getMsisdn());
                        details.setMimetype("mlstatus/profile");
                        KastInfo.add(details);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return KastInfo;
    }

    public void markAllMlStatusRead() {
        MainApplication.database.markMlstatusRead();
    }

    public void deleteMlStatusByNickname(String nickname) {
        MainApplication.database.deleteAllMlStatus(nickname);
    }

    public void deleteMlStatusSelf() {
        MainApplication.database.deleteAllMlStatusSelf();
    }

    public void deleteProfileMlStatusByNickname(String nickname) {
        MainApplication.database.deleteAllProfileMlStatus(nickname);
    }

    /**
     * The numeric id goes to deleteMessage as its decimal string, so 42 becomes "42".
     */
    public void deleteMlStatus(long mlstatusid) {
        MainApplication.database.deleteMessage(String.valueOf(mlstatusid));
    }

    public void deleteProfileMlStatusSelf() {
        MainApplication.database.deleteAllProfileMlStatusSelf();
    }

    public void deleteSuggestedMlStatus() {
        MainApplication.database.deleteAllSuggestedMlStatus();
    }

    /**
     * Returns the row count and closes the cursor in finally, so the cursor is closed even when
     * getCount throws; a null cursor throws NullPointerException.
     */
    private static int countAndClose(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
