/*
 * Turns user actions such as pokes, comments, status posts, follows, point transfers, profile
 * edits, pings and group-chat operations into requests for a web API, with an SMS data message as
 * the fallback. Each public send or set method packs a JSONObject with a numeric type and hands it
 * to sentMessage. sentMessage maps that type to request params, an SMS text and a toast, and often
 * stores the outgoing row locally first. A transport code then picks mo (SMS), mo_ip_nosms (HTTP
 * only) or mo_ip (HTTP, falling back to SMS). Replies reach ActionApiListener, and msgId, url,
 * mo_message and toast_message are fields shared by a call and its callback.
 */
package com.belvafen.circle.app.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.SplashActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.Groups;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.utils.AppVersionCheck;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds three things: the account row loaded at construction, the listener, and the
 * per-call fields that sentMessage fills and the asynchronous callbacks read later. A second call
 * on the same instance before a reply arrives overwrites those fields, so a callback may show the
 * toast of a later call.
 */
public class ActionApi
{
    private static final String THIS_FILE = "Action API";

    /**
     * Starts as the application-wide listener from MainApplication when the instance is created,
     * and setListener replaces it. Every place that raises a callback checks it for null first, so
     * a null listener just silences the notifications.
     */
    public ActionApiListener actionApiListener = MainApplication.getActionApiListener();

    /**
     * Within this class only the poke, kast and comment callbacks are raised, and their long
     * argument is the local message row id (msgId), not a time. The group, follow, transfer, close
     * and leave callbacks are not raised by any method of this class.
     */
    public interface ActionApiListener
    {
        public void onPokeSentCompleted(long time);

        /**
         * Raised when a poke reply has a non-success rcode; no row id is passed.
         */
        public void onPokeFailed();

        /**
         * Raised after a 200 reply to a poke that was resent with an existing row id.
         */
        public void onPokeRetrySentCompleted();

        /**
         * Raised by mo in data-only MO mode in place of an SMS, with the row id of the poke.
         */
        public void onPokeRetryLater(long time);

        public void onFollowSentCompleted();

        public void onFollowFailed();

        /**
         * Raised when a kast reply has rcode "2", with the row id read back from the request
         * params.
         */
        public void onKastSentCompleted(long time);

        public void onKastFailed(long time);

        /**
         * Raised after a 200 reply to a resent kast.
         */
        public void onKastRetrySentCompleted();

        /**
         * Raised by mo in data-only MO mode, with the row id of the kast that was not sent.
         */
        public void onKastRetryLater(long time);

        /**
         * Raised for rcode "2" on a kom reply and on replies to any op without its own branch in
         * mo_ip, with the row id.
         */
        public void onCommentSentCompleted(long time);

        public void onCommentRetrySentCompleted();

        /**
         * Raised by mo in data-only MO mode for type 2, with the row id.
         */
        public void onCommentRetryLater(long time);

        /**
         * Raised for a non-"2" rcode on a kom reply or on any op without its own branch, with the
         * row id.
         */
        public void onCommentFailed(long time);

        public void onCreateGroup();

        public void onRemoveFromGroup();

        public void onAddParticipant();

        public void onChangeGroupName();

        public void onTransferSentCompleted();

        public void onTransferFailed();

        public void onCloseGroupComplete(String status, String nickname);

        public void onLeaveGroupComplete(String status, String nickname);

        public void onCloseGroupFail(String status, String nickname);

        public void onLeaveGroupFail(String status, String nickname);
    }

    /**
     * Context used for broadcasts, toasts, system services and the helper APIs. The pending
     * intents in mo use the application context instead.
     */
    private Context context;

    /**
     * Profile loaded from the database by the constructor. getLKey reads it, and so do the retry
     * senders (sendPoke(String), sendComment(String), sendJSON(String), sendStatuswithId), which
     * take its msisdn, sessionkey and nickname. Inside sentMessage a local Account with the same
     * name hides this field.
     */
    private Account account = new Account();

    /**
     * SMS text that sentMessage builds for the current action; null means the SMS path has nothing
     * to send.
     */
    private String mo_message;

    /**
     * Toast text for the current action. sentMessage sets or clears it per type, and the mo_ip
     * callback may rewrite it from the reply. It is read again after the network round trip, so it
     * is not local to one call.
     */
    private String toast_message;

    /**
     * AQuery instance, recreated on every HTTP send. updateUserDB reuses the one made by
     * updateUserAccount to fetch the profile images.
     */
    private AQuery aq;

    /**
     * Preferences holding the MO mode, short code, SMS port, operator and API key. They are read
     * on every send, so a change takes effect on the next call.
     */
    private PreferencesWrapper prefs;

    /**
     * Endpoint for the current action. sentMessage sets it to the web API base and clears it for
     * SMS-only types; mo_ip and mo_ip_nosms skip the HTTP request when it is null.
     */
    private String url;

    /**
     * This field and the public profile fields after it are copies of the account row. Only
     * getUserProfile fills them, apart from the setters for name, gender and birthday, and they
     * stay null until one of these runs.
     */
    public String nickname;

    public String msisdn;

    public String sessionkey;

    public String name;

    public String statusid;

    public String location;

    public String mlstatus;

    public String mlstatustime;

    public String points;

    public String gender;

    public String birthday;

    /**
     * Local row id of the message being sent. On a retry it is parsed from the caller's msgId;
     * otherwise it is the id returned by the insert, or 0 if the type writes no row. It is also
     * the request code of the SMS pending intents and the id passed to listener callbacks.
     */
    public long msgId;

    public String image;

    public String thumb;

    public String following_no;

    public String follower_no;

    public String friends_no;

    public String mlstatus_no;

    public String rank;

    /**
     * Loads the profile into the account field before anything else, so getLKey works for every
     * later call. The preferences wrapper is built once here and kept.
     */
    public ActionApi(Context context)
    {
        account.LoadProfileFromDB(context);
        this.context = context;
        prefs = new PreferencesWrapper(context);
    }

    /**
     * Replaces the listener taken from MainApplication; passing null turns off all notifications
     * from this instance.
     */
    public void setListener(ActionApiListener listener)
    {
        actionApiListener = listener;
    }

    /**
     * Central dispatcher. It reads the numeric type and fills params, mo_message and toast_message
     * for it, writing the outgoing row where the type needs one. It then routes by transportType:
     * 15 goes to mo, 16 to mo_ip_nosms, and 17 or anything else to mo_ip. A key that a type needs
     * but the input lacks makes getString throw JSONException before anything is sent, though rows
     * written before the throw stay. It returns true whenever it does not throw.
     */
    private boolean sentMessage(Context context, JSONObject message, Boolean playSound,
            int transportType) throws JSONException, UnsupportedEncodingException
    {

        // Request parameters, sent as the form body over HTTP; mo also reads retry, chat_id and
        // nickname from this map.
        Map<String, Object> params = new HashMap<String, Object>();

        // This fresh Account hides the field of the same name. The kast and mode branches
        // therefore update the database from an object that holds only the value they set.
        Account account = new Account();
        new AppTxApi(context);

        // Every call starts with the web API base; types that must go by SMS only set url back to
        // null below.
        url = MainApplication.getWebURLApi().webapi;

        // A msgId key marks a retry of a row that already exists, so its id is reused and no new
        // row is written. Without the key, msgId starts at 0 and the branches insert a row.
        if (message.isNull("msgId"))
        {
            msgId = 0;
            params.put("retry", false);
        } else
        {
            // The retry senders put the row id as a string, so it is parsed here; a non-numeric
            // value throws NumberFormatException out of this method.
            msgId = Long.parseLong(message.getString("msgId"));
            params.put("retry", true);
        }
        // The type codes below are the ones the public senders put into the JSON; each case sets
        // the SMS text and toast as well as params.
        switch (message.getInt("type"))
        {
        // 1=poke
            case 1:
                // Poke: the receiver nickname is trimmed for the API but is stored and put in the
                // SMS untrimmed.
                params.put("op", "performAction");
                params.put("action", "poke");
                params.put("msisdn", message.getString("sender"));
                params.put("nickname", message.getString("receiver").trim());
                params.put("message", message.getString("message"));
                params.put("lkey", getLKey());


                Logger.d("Poke to: ", message.getString("receiver") + "  params: "
                    + params.toString());

                // Only a first send writes a row; a retry keeps its existing row id.
                if (msgId == 0)
                {
                    msgId =
                            insertMsgIntoDB(new Message("SELF",
                                    message.getString("receiver"),
                                    "",
                                    message.getString("message"),
                                    "sms",
                                    System.currentTimeMillis(),
                                    Message.MESSAGE_TYPE_POKE,
                                    "",
                                    true));
                }
                // SMS form is the keyword, the receiver, then the text; receiver NICK and text hi
                // give ".KAP MO poke NICK hi".
                mo_message =
                        ".KAP MO poke " + message.getString("receiver") + " "
                                + message.getString("message");
                // This toast shows when the SMS path sends; a 200 HTTP reply replaces it with the
                // poke toast or an error toast.
                toast_message = LocaleController.getString("poke_sent", R.string.poke_sent);
                break;
            // 2=kom
            case 2:
                // Comment: a receiver made only of digits is taken as a group chat id, and any
                // other receiver is a nickname. TextUtils.isDigitsOnly returns true for an empty
                // string, so an empty receiver takes the group route.
                params.put("msisdn", message.getString("sender"));
                String receiver = message.getString("receiver");
                String groupId = null;
                if (TextUtils.isDigitsOnly(receiver))
                {
                    groupId = receiver;
                    params.put("groupchatId", groupId);
                }

                if (groupId != null)
                {
                    // Group id "0" gets the same one-to-one kom params as a nickname receiver,
                    // with "0" sent as the nickname.
                    if (!groupId.equalsIgnoreCase("0"))
                    {
                        params.put("op", "sendChatGroup");
                        params.put("chat_id", groupId);
                    } else
                    {
                        params.put("op", "performAction");
                        params.put("action", "kom");
                        params.put("nickname", message.getString("receiver"));
                    }
                } else
                {
                    params.put("op", "performAction");
                    params.put("action", "kom");
                    params.put("nickname", message.getString("receiver"));
                }
                // The message and lkey are common to all three routes.
                params.put("message", message.getString("message"));
                params.put("lkey", getLKey());

                Logger.d(THIS_FILE,
                    "KOM Receiver " + receiver + "  params: " + params.toString());
                // A json filetype is logged as an app transaction and sent as a .K# SMS that
                // carries the whole param map. Because url becomes null there is no HTTP request,
                // and with transport 17 the SMS goes out only when the MO mode is SMS-only, since
                // mo_ip does nothing else for a null url.
                if (message.getString("filetype").equalsIgnoreCase(
                    "json"))
                {
                    url = null;
                    // insertAppTx takes a numeric code and the params text and returns a
                    // transaction value. That value is added to params before the SMS text is
                    // built, so the SMS carries it.
                    String apptx =
                            new AppTxApi(context).insertAppTx(String.valueOf(210),
                                params.toString());
                    params.put("apptx", apptx);
                    mo_message = ".K# " + params.toString();

                    // The stored row body is a small JSON record with from, to, oid (the message
                    // text) and type (the mimetype), not the raw message.
                    JSONObject jsonMsgId = new JSONObject();
                    // The sender nickname comes from the account loaded at construction.
                    jsonMsgId.put("from", this.account.nickname);
                    jsonMsgId.put("to", message.getString("receiver"));
                    jsonMsgId.put("oid", message.getString("message"));
                    jsonMsgId.put("type", message.getString("mimetype"));

                    // Same three-way split as above: a real group id stores the row with the group
                    // id as an extra argument, while group "0" and nicknames store it without one.
                    if (groupId != null)
                    {
                        if (!groupId.equalsIgnoreCase("0"))
                        {
                            if (msgId == 0)
                                msgId =
                                        insertMsgIntoDB(new Message("SELF",
                                                message.getString("receiver"),
                                                "",
                                                jsonMsgId.toString(),
                                                "json",
                                                System.currentTimeMillis(),
                                                Message.MESSAGE_TYPE_COMMENT,
                                                "",
                                                true,
                                                groupId));
                        } else
                        {
                            if (msgId == 0)
                                msgId =
                                        insertMsgIntoDB(new Message("SELF",
                                                message.getString("receiver"),
                                                "",
                                                jsonMsgId.toString(),
                                                "json",
                                                System.currentTimeMillis(),
                                                Message.MESSAGE_TYPE_COMMENT,
                                                "",
                                                true));
                        }
                    } else
                    {
                        if (msgId == 0)
                            msgId =
                                    insertMsgIntoDB(new Message("SELF",
                                            message.getString("receiver"),
                                            "",
                                            jsonMsgId.toString(),
                                            "json",
                                            System.currentTimeMillis(),
                                            Message.MESSAGE_TYPE_COMMENT,
                                            "",
                                            true));
                    }
                } else
                {
                    // Plain-text comment: the SMS defaults to the kom form with receiver and text,
                    // and a real group id replaces it with a .KGROUP form.
                    mo_message =
                            ".KAP MO kom " + message.getString("receiver") + " "
                                    + message.getString("message");

                    if (groupId != null)
                    {
                        if (!groupId.equalsIgnoreCase("0"))
                        {
                            // The group SMS names the chat id: group 57 and text hi give ".KGROUP
                            // __SEND_APP 57 hi". The row stores the group id both as receiver and
                            // as the extra group argument.
                            mo_message =
                                    ".KGROUP __SEND_APP " + groupId + " "
                                            + message.getString("message");
                            if (msgId == 0)
                                msgId =
                                        insertMsgIntoDB(new Message("SELF",
                                                groupId,
                                                "",
                                                message.getString("message"),
                                                "sms",
                                                System.currentTimeMillis(),
                                                Message.MESSAGE_TYPE_COMMENT,
                                                "",
                                                true,
                                                groupId));
                        } else
                        {
                            // One-to-one plain comments are stored through Comment rather than
                            // Message, and its insert returns the row id used as msgId.
                            if (msgId == 0)
                                msgId =
                                        new Comment("SELF",
                                                message.getString("receiver"),
                                                message.getString("message"),
                                                null,
                                                null,
                                                "text").insertCommentintoDB();
                        }
                    } else
                    {
                        if (msgId == 0)
                            msgId =
                                    new Comment("SELF",
                                            message.getString("receiver"),
                                            message.getString("message"),
                                            null,
                                            null,
                                            "text").insertCommentintoDB();
                    }
                }

                // Broadcasts the reload-comment action once the row is written, before any server
                // reply; this happens on every comment route, the json one included.
                Intent upchat = new Intent();
                upchat.setAction("com.belvafen.circle.app.action.reload.comment");
                context.sendBroadcast(upchat);
                // Comments show no toast on send; the mo_ip callback may still set an error toast
                // from the reply.
                toast_message = null;
                break;
            // 3=kast
            case 3:
                // Status post (kast) to all followers; the stored row uses receiver "MANY".
                params.put("op", "performAction");
                params.put("action", "kast");
                params.put("msisdn", message.getString("sender"));
                params.put("message", message.getString("message"));
                params.put("lkey", getLKey());
                mo_message = ".KAP MO kast " + message.getString("message");
                // The new status goes into the local fresh Account, which updateAccountMlstatus
                // stores after the row insert. This also runs on retries, so resending a status
                // rewrites the account status.
                account.setMlstatus(message.getString("message"));

                Kast kast =
                        new Kast("SELF",
                                "MANY",
                                message.getString("message"),
                                null,
                                null);

                // A retry skips the insert but still updates the account status below.
                if (msgId == 0)
                {
                    msgId = kast.insertKasttoDB();
                }

                MainApplication.database.updateAccountMlstatus(account);
                toast_message = LocaleController.getString("mlstatus_sent", R.string.mlstatus_sent);
                break;
            // 4=follow
            case 4:
                // Follow: this branch does not check msgId, so it writes a FOLLOWING row on every
                // call, retries included.
                params.put("op", "sendFren");
                params.put("msisdn", message.getString("sender"));
                params.put("nickname", message.getString("receiver"));
                params.put("lkey", getLKey());
                msgId =
                        insertMsgIntoDB(new Message("SELF",
                                message.getString("receiver"),
                                "",
                                "",
                                "sms",
                                System.currentTimeMillis(),
                                Message.MESSAGE_TYPE_FOLLOWING,
                                "",
                                true));
                mo_message = ".KAP MO follow " + message.getString("receiver");
                toast_message =
                        LocaleController.getString("request_submitted",
                                R.string.request_submitted);
                break;
            // 5=xfollow
            case 5:
                // Unfollow writes the same kind of row as follow. It then deletes the stored
                // status of the receiver by the upper-cased nickname before the server has
                // answered.
                params.put("op", "stopFren");
                params.put("msisdn", message.getString("sender"));
                params.put("nickname", message.getString("receiver"));
                params.put("lkey", getLKey());
                msgId =
                        insertMsgIntoDB(new Message("SELF",
                                message.getString("receiver"),
                                "",
                                "",
                                "sms",
                                System.currentTimeMillis(),
                                Message.MESSAGE_TYPE_FOLLOWING,
                                "",
                                true));
                mo_message = ".KAP MO xfollow " + message.getString("receiver");
                toast_message =
                        LocaleController.getString("request_submitted",
                                R.string.request_submitted);
                // Uses the application context rather than this.context.
                MlStatusApi api = new MlStatusApi(MainApplication.applicationContext);
                api.deleteMlStatusByNickname(message.getString("receiver").toUpperCase());
                break;
            // 6=transfer
            case 6:
                // Point transfer: the amount travels in the message field, and the SMS puts the
                // amount before the receiver, so 50 to NICK gives ".KAP MO transfer 50 NICK".
                params.put("op", "shareKoinz");
                params.put("msisdn", message.getString("sender"));
                params.put("nickname", message.getString("receiver"));
                params.put("amount", message.getString("message"));
                params.put("lkey", getLKey());
                msgId =
                        insertMsgIntoDB(new Message("SELF",
                                message.getString("receiver"),
                                "",
                                "",
                                "sms",
                                System.currentTimeMillis(),
                                Message.MESSAGE_TYPE_SHARE,
                                "",
                                true));
                mo_message =
                        ".KAP MO transfer " + message.getString("message") + " "
                                + message.getString("receiver");
                toast_message =
                        LocaleController.getString("request_submitted",
                                R.string.request_submitted);
                break;
            // 7=ping
            case 7:
                // Ping: merges the map that sendPing stored under pingParams into params, so its
                // keys can overwrite op, msisdn or lkey. sendPing stores that map only when an
                // account row exists; without it, message.get throws JSONException. There is no
                // SMS text, so the SMS fallback sends nothing.
                params.put("op", "pingApp");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.putAll((Map<String, Object>) (message.get("pingParams")));
                Logger.d(THIS_FILE, params.toString());
                toast_message = null;
                mo_message = null;
                break;
            // 8=LOC
            case 8:
                // Location goes by SMS text only, since the null url skips HTTP. The text is .KAP,
                // the localized loc word and the location.
                url = null;
                mo_message = ".KAP " + LocaleController.getString("loc", R.string.loc) + " " + message.getString("message");
                toast_message = null;
                break;

            // 9=mode
            case 9:
                // Mode change: the text is compared, ignoring case, with the localized offline,
                // online and exclusive words. A match stores status id 0, 1 or 7 and picks the SMS
                // keyword. Any other text leaves the account as it is and sends no SMS.
                params.put("op", "setUserMode");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("mode", message.getString("message"));
                Logger.d(THIS_FILE, "Mode : " + message.getString("message"));

                if (message.getString("message").equalsIgnoreCase(LocaleController.getString("offline",
                        R.string.offline)))
                {
                    account.setStatusid("0");
                    MainApplication.database.updateAccountMode(account);
                    mo_message = ".KAP MO off";
                } else if (message.getString("message").equalsIgnoreCase(LocaleController.getString("online",
                        R.string.online)))
                {
                    account.setStatusid("1");
                    MainApplication.database.updateAccountMode(account);
                    mo_message = ".KAP MO on";
                } else if (message.getString("message").equalsIgnoreCase(LocaleController.getString("exclusive",
                        R.string.exclusive)))
                {
                    account.setStatusid("7");
                    MainApplication.database.updateAccountMode(account);
                    mo_message = ".KAP MO ex";
                } else
                {
                    mo_message = null;
                }
                // Closes the shared database after the mode update; this runs for every mode
                // value, matched or not.
                MainApplication.database.close();
                toast_message = null;
                break;
            // 10=point
            case 10:
                // Buying points: the amount travels in message, and the SMS appends the localized
                // points label.
                params.put("op", "buyKoinz");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("amount", message.getString("message"));
                mo_message =
                        ".KAP MO points " + message.getString("message") + " "
                                + LocaleController.getString("point_label", R.string.point_label);
                toast_message = null;
                break;
            // 11=gender
            case 11:
                // Gender update; setGender passes only the first letter, so "Male" arrives here as
                // "M".
                params.put("op", "setUserInfo");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("gender", message.getString("message"));
                mo_message = ".KAP MO set g " + " " + message.getString("message");
                toast_message = null;
                break;
            // 12=birthday
            case 12:
                // Birthday: the API gets the string unchanged. The SMS gets day, month and
                // two-digit year cut from fixed positions, so "1990-05-17" yields "170590". A
                // string shorter than ten characters throws StringIndexOutOfBoundsException.
                params.put("op", "setUserInfo");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("birthday", message.getString("message"));
                mo_message =
                        ".KAP MO set b " + " "
                                + message.getString("message").substring(8, 10)
                                + message.getString("message").substring(5, 7)
                                + message.getString("message").substring(2, 4);
                toast_message = null;
                break;
            // 13=name
            case 13:
                // Name update: HTTP carries the name as given, and the SMS uses the set n keyword.
                params.put("op", "setUserInfo");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("name", message.getString("message"));
                mo_message = ".KAP MO set n " + " " + message.getString("message");
                toast_message = null;
                break;
            // 14=registration
            case 14:
                // Registration goes by SMS only, and sendReg routes it straight to mo.
                // toast_message keeps whatever the last call on this instance set, so mo may show
                // that earlier toast.
                url = null;
                mo_message = ".KAP MO KOLONY " + message.getString("message");
                break;
            // 18=welcome_message_poke
            case 18:
                // Welcome triggers (types 18, 19 and 20) differ only in action and transaction
                // code. Each carries the stored operator and builds a .K# SMS from the full params
                // after apptx is added.
                params.put("op", "triggerMessage");
                params.put("action", "poke");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                // The operator from preferences may be replaced in mo_ip by the network operator
                // name from the telephony manager.
                params.put("operator", prefs.getOperator());
                String apptx_w_p =
                        new AppTxApi(context).insertAppTx(String.valueOf(201),
                            params.toString());
                params.put("apptx", apptx_w_p);
                mo_message = ".K# " + params.toString();
                toast_message = null;
                break;
            // 19=welcome_message_kom
            case 19:
                params.put("op", "triggerMessage");
                params.put("action", "kom");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("operator", prefs.getOperator());
                String apptx_w_k =
                        new AppTxApi(context).insertAppTx(String.valueOf(205),
                            params.toString());
                params.put("apptx", apptx_w_k);
                mo_message = ".K# " + params.toString();
                toast_message = null;
                break;
            // 20=welcome_message_kast
            case 20:
                params.put("op", "triggerMessage");
                params.put("action", "kast");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("operator", prefs.getOperator());
                String apptx_w_a =
                        new AppTxApi(context).insertAppTx(String.valueOf(201),
                            params.toString());
                params.put("apptx", apptx_w_a);
                mo_message = ".K# " + params.toString();
                toast_message = null;
                break;
            // 21=kchek_kast_mobile
            case 21:
                // Check-in: posted as a kast whose text is the localized check-in prefix, a space
                // and the caller's message; the receiver set by sendCheckIn is not read. It always
                // writes a new MLSTATUS row with receiver "MANY".
                params.put("op", "performAction");
                params.put("action", "kast");
                params.put("msisdn", message.getString("sender"));
                params.put("message", LocaleController.getString("kchek_kast",
                    R.string.kchek_kast) +" " + message.getString("message"));
                params.put("lkey", getLKey());
                msgId =
                        insertMsgIntoDB(new Message("SELF",
                                "MANY",
                                "",
                                params.get("message").toString(),
                                "sms",
                                System.currentTimeMillis(),
                                Message.MESSAGE_TYPE_MLSTATUS,
                                "",
                                true));
                // The transaction is logged with params that already hold the check-in text but
                // not apptx itself.
                String apptx = new AppTxApi(context).insertAppTx(String.valueOf(202), params.toString());

                params.put("apptx", apptx);
                mo_message = ".K# " + params.toString();

                // Check-in toast; a successful kast reply in mo_ip extends it with total and info.
                toast_message = LocaleController.getString("kchek_kast_toast1",
                    R.string.kchek_kast_toast1);
                break;

            // 22=sendJsonMessage
            case 22:
                // Structured message: action carries the mimetype. The message text is wrapped
                // into json under a mimetype-specific key for sending, and also parsed into
                // json_log for the stored row, so it must itself be JSON text or this throws.
                JSONObject action_json =
                        new JSONObject(message.getString("action"));
                JSONObject json = new JSONObject();
                JSONObject json_log = new JSONObject(message.getString("message"));

                // An unknown mimetype matches no branch, so json stays empty and params gets no
                // type.
                if (action_json.getString("mimetype").equalsIgnoreCase(
                    "text/contact"))
                {
                    json.put(Message.MSG_CONTACT_KEY, message.getString("message"));
                    Logger.d(THIS_FILE, "JMSG " + json.toString());
                    json_log.put("type", "text/contact");
                    // The type sent to the API comes from action, not from the mimetype.
                    params.put("type", action_json.get("type"));
                } else if (action_json.getString("mimetype").equalsIgnoreCase(
                    "sticker/png"))
                {
                    json.put(Message.MSG_CONTENT_KEY, message.getString("message"));
                    json_log.put("type", "sticker/png");
                    params.put("type", action_json.get("type"));
                } else if (action_json.getString("mimetype").equalsIgnoreCase("text"))
                {
                    json.put(Message.MSG_TEXT_KEY, message.getString("message"));
                    json_log.put("type", "text");
                    params.put("type", action_json.get("type"));
                } else if (action_json.getString("mimetype").equalsIgnoreCase(
                    "map/location"))
                {
                    Logger.d(message.getString("message"), "ooooNotself");
                    json.put(Message.MSG_LOCATION_KEY, message.getString("message"));
                    json_log.put("type", "map/location");
                    params.put("type", action_json.get("type"));
                } else if (action_json.getString("mimetype").equalsIgnoreCase(
                    "request/rqst"))
                {
                    Logger.d(message.getString("message"), "ooooNotself");
                    json.put(Message.MSG_REQUEST_KEY, message.getString("message"));
                    json_log.put("type", "request/rqst");
                    params.put("type", action_json.get("type"));
                }

                // msisdn is a separate key of the input here, because sendJSON puts the nickname
                // in sender and the number in msisdn, unlike the other senders.
                params.put("op", "sendAppMessage");
                params.put("msisdn", message.getString("msisdn"));
                params.put("from", message.getString("sender"));
                // The wrapped json text is what goes to the API; json_log is what is stored.
                params.put("message", json.toString());
                params.put("lkey", getLKey());

                // Digits-only receivers are group ids, as in the kom branch; any other receiver is
                // a nickname sent as to.
                String groupId_1 = message.getString("receiver");

                if (TextUtils.isDigitsOnly(groupId_1))
                {
                    params.put("groupchatId", groupId_1);
                } else
                {
                    groupId_1 = null;
                }

                if (groupId_1 != null)
                {
                    if (!groupId_1.equalsIgnoreCase("0"))
                    {
                        params.put("chat_id", groupId_1);
                        if (msgId == 0)
                            msgId =
                                    insertMsgIntoDB(new Message("SELF",
                                            groupId_1,
                                            "",
                                            json_log.toString(),
                                            "json",
                                            System.currentTimeMillis(),
                                            Message.MESSAGE_TYPE_COMMENT,
                                            "",
                                            true,
                                            groupId_1));
                    } else
                    {
                        params.put("to", message.getString("receiver"));
                        if (msgId == 0)
                            msgId =
                                    insertMsgIntoDB(new Message("SELF",
                                            message.getString("receiver"),
                                            "",
                                            json_log.toString(),
                                            "json",
                                            System.currentTimeMillis(),
                                            Message.MESSAGE_TYPE_COMMENT,
                                            "",
                                            true));
                    }
                } else
                {
                    params.put("to", message.getString("receiver"));
                    if (msgId == 0)
                        msgId =
                                insertMsgIntoDB(new Message("SELF",
                                        message.getString("receiver"),
                                        "",
                                        json_log.toString(),
                                        "json",
                                        System.currentTimeMillis(),
                                        Message.MESSAGE_TYPE_COMMENT,
                                        "",
                                        true));
                }

                Logger.d(THIS_FILE, "Upload audio : " + msgId);

                // Logged after the row insert, with params that already include chat_id or to.
                apptx =
                        new AppTxApi(context).insertAppTx(String.valueOf(210),
                            params.toString());
                params.put("apptx", apptx);
                // Group id "0" is treated as one-to-one here, as in the DB branch above.
                if (groupId_1 != null && !groupId_1.equalsIgnoreCase("0"))
                {
                    mo_message = ".KGROUP __SEND_APP " + groupId_1 + " " + json.toString();
                } else
                {
                    // One-to-one SMS form: with apptx T, sender S and receiver R it reads ".KAP AM
                    // T S R" followed by the json text.
                    mo_message =
                            ".KAP AM " + apptx + " " + message.getString("sender") + " "
                                    + message.getString("receiver") + " " + json.toString();
                }

                Logger.d(THIS_FILE, "MO Message :" + mo_message);

                // Reload broadcast, as in the comment branch.
                Intent upmsgid = new Intent();
                upmsgid.setAction("com.belvafen.circle.app.action.reload.comment");
                context.sendBroadcast(upmsgid);
                toast_message = null;
                break;
            // 23=kchat close
            case 23:
                // Close group: message is the chat id. mo copies chat_id into the sent intent for
                // the close and leave types.
                params.put("op", "closeChatGroup");
                params.put("msisdn", message.getString("sender"));
                params.put("chat_id", message.getString("message"));
                params.put("lkey", getLKey());
                String apptx_close =
                        new AppTxApi(context).insertAppTx(String.valueOf(212),
                            params.toString());
                params.put("apptx", apptx_close);
                mo_message = ".K# " + params.toString();
                toast_message = null;
                break;

            // 24=kchat join
            case 24:
                // Join writes the nickname into the local group table before the server answers.
                params.put("op", "joinChatGroup");
                params.put("msisdn", message.getString("sender"));
                params.put("chat_id", message.getString("message"));
                params.put("nickname", message.getString("receiver"));
                params.put("lkey", getLKey());
                String apptx_join =
                        new AppTxApi(context).insertAppTx(String.valueOf(212),
                            params.toString());
                params.put("apptx", apptx_join);
                mo_message = ".K# " + params.toString();
                GroupApi groupApi_join = new GroupApi(context);
                groupApi_join.insertGroupDB(message.getString("receiver"),
                    message.getString("message"));
                toast_message = null;
                break;

            // 25=kchat leave
            case 25:
                // Leave removes the participant from the local group table right away. mo also
                // passes chat_id and nickname as the chatId and removeNickname extras on the sent
                // intent.
                params.put("op", "leaveChatGroup");
                params.put("msisdn", message.getString("sender"));
                params.put("chat_id", message.getString("message"));
                params.put("nickname", message.getString("receiver"));
                params.put("lkey", getLKey());
                String apptx_leave =
                        new AppTxApi(context).insertAppTx(String.valueOf(212),
                            params.toString());
                params.put("apptx", apptx_leave);
                mo_message = ".K# " + params.toString();
                GroupApi groupApi_leave = new GroupApi(context);
                groupApi_leave.deleteParticipantsGroupDB(message.getString("receiver"),
                    message.getString("message"));
                toast_message = null;
                break;

            // 27=kchat create
            case 27:
                // Create group: receiver holds the ArrayList put there by sendOpenChatGroup, and
                // each member becomes an indexed key such as nickname[0] or nickname[1]. The group
                // rows are written only when the openChatGroup reply succeeds.
                ArrayList<Subscriber> subscriber =
                        (ArrayList<Subscriber>) message.get("receiver");
                for (int i = 0; i < subscriber.size(); i++)
                {
                    params.put("nickname[" + i + "]", subscriber.get(i).getNickname());
                }
                params.put("op", "openChatGroup");
                params.put("msisdn", message.getString("sender"));
                params.put("name", message.getString("message"));
                params.put("lkey", getLKey());
                String apptx_create =
                        new AppTxApi(context).insertAppTx(String.valueOf(211),
                            params.toString());
                params.put("apptx", apptx_create);
                mo_message = ".K# " + params.toString();
                toast_message = null;
                break;

            // 28=kchat change
            case 28:
                // Rename: the chat id is in receiver and the new name in message; the local name
                // changes before the reply.
                params.put("op", "setChatGroupName");
                params.put("msisdn", message.getString("sender"));
                params.put("chat_id", message.getString("receiver"));
                params.put("name", message.getString("message"));
                params.put("lkey", getLKey());
                String apptx_change =
                        new AppTxApi(context).insertAppTx(String.valueOf(212),
                            params.toString());
                params.put("apptx", apptx_change);
                mo_message = ".K# " + params.toString();
                GroupApi change = new GroupApi(context);
                change.editGroupName(message.getString("message"),
                    message.getString("receiver"));
                toast_message = null;
                break;

            // 29=logapperror
            case 29:
                // The error log goes over HTTP only, with no SMS text.
                mo_message = null;
                params.put("op", "logAppError");
                params.put("msisdn", message.getString("sender"));
                params.put("error", message.getString("message"));
                params.put("lkey", getLKey());
                toast_message = null;
                break;

            // 30=sendJsonmessageViaSMS
            case 30:
                url = null;
                // The message is a JSONObject; getString returns its JSON text.
                mo_message = ".K# " + message.getString("message").toString();
                Logger.d(THIS_FILE, "ACTION JSON SMS : " + mo_message);

                // Only warns. The text is still passed on, and mo() defers anything over 130
                // bytes rather than sending it.
                if (mo_message.length() > 160)
                    Toast.makeText(context,
                        "Over 160 Character : " + mo_message, Toast.LENGTH_LONG).show();

                toast_message = null;
                break;
            // 31=appuser
            case 31:
                // Registers the app user; gcm_id is added only when the stored registration id is
                // not blank. toast_message is left unchanged.
                params.put("op", "setAppUser");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                if (!message.getString("regId").trim().equalsIgnoreCase(""))
                    params.put("gcm_id", message.getString("regId"));
                mo_message = null;
                break;
            // Both toast_message and mo_message are reset, so no SMS is sent in fallback.
            case 32:
                params.put("op", "setAppUser");
                params.put("msisdn", message.getString("sender"));
                params.put("lkey", getLKey());
                params.put("mt_type", message.getString("message"));
                toast_message = null;
                mo_message = null;
                break;
            case 33:
                // Generic op: the caller chooses op, msisdn comes from the input's msisdn key, and
                // the operator comes from preferences.
                params.put("op", message.getString("op"));
                params.put("msisdn", message.getString("msisdn"));
                params.put("lkey", getLKey());
                params.put("operator", prefs.getOperator());

                // Every key of the message JSON is copied into params as a string. This runs after
                // op, msisdn, lkey and operator are set, so a key with the same name overrides
                // them.
                JSONObject json_probs = new JSONObject(message.getString("message"));

                @SuppressWarnings("unchecked")
                Iterator<String> iter = json_probs.keys();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    try
                    {
                        params.put(key, json_probs.getString(key));
                    } catch (JSONException e)
                    {
                        // Something went wrong!
                    }
                }
                toast_message = null;
                mo_message = null;
                break;
            // Unknown types send nothing: url and mo_message are null, so both mo_ip and mo stop
            // early.
            default:
                url = null;
                mo_message = null;
                toast_message = null;
                break;
        }


        // Transport codes: 15 sends by SMS only, 16 by HTTP with no fallback, and 17 or any other
        // code by HTTP with SMS fallback. The type is read again from the input for the callbacks.
        switch (transportType)
        {
            case 15:
                mo(mo_message, playSound, msgId, message.getInt("type"), params);
                break;
            case 16:
                mo_ip_nosms(url, params, playSound, mo_message, msgId,
                    message.getInt("type"));
                break;
            case 17:
                mo_ip(url, params, playSound, mo_message, msgId,
                    message.getInt("type"));
                break;
            default:
                mo_ip(url, params, playSound, mo_message, msgId,
                    message.getInt("type"));
                break;
        }


        return true;
    }

    /**
     * Sends the text as a binary SMS data message to the configured short code and port. In
     * data-only mode it only tells the listener to retry a poke, kast or comment later. Otherwise
     * it records the type and builds sent and delivered broadcasts keyed by the row id. It strips
     * mkey from .K# payloads and sends only when the SIM is ready and the body is at most 130
     * bytes. A null text sends nothing; a non-null text shorter than three characters throws from
     * substring.
     */
    private void mo(String message, Boolean playSound, long msgID, int type, Map<String, Object> params)
    {
        if (prefs.getMO_MODE() == GlobalVar.MO_MODE_DATA_ONLY)
        {
            if (actionApiListener != null)
            {

                // Type 2 is a comment, 3 a kast and 1 a poke; other types get no retry notice.
                if (type == 2)
                {
                    actionApiListener.onCommentRetryLater(msgID);
                }

                if (type == 3)
                {
                    actionApiListener.onKastRetryLater(msgID);
                }

                if (type == 1)
                {
                    actionApiListener.onPokeRetryLater(msgID);
                }
            }
            return;
        }

        Log.d(THIS_FILE, params.toString() + " prepare to send MO");
        Logger.d(THIS_FILE, "prepare to send MO");
        Intent sent = new Intent("com.belvafen.circle.app.action.mo.sent");
        // sentMessage always puts retry, so the cast gets a Boolean.
        sent.putExtra("retry", (Boolean) params.get("retry"));
        // Stores the type under a key built from the row id, so a kast in row 42 stores "3" under
        // msg_42. This happens before the SIM and size checks, so the key is written even when
        // nothing is sent.
        prefs.setPreferenceStringValue("msg_" + msgID, String.valueOf(type));
        boolean isLeave = type == 25;
        boolean isClosed = type == 23;
        // Only close (23) and leave (25) carry the chat id, plus the nickname when params has one.
        if ((isLeave | isClosed) && params.get("chat_id") != null)
        {
            sent.putExtra("chatId", params.get("chat_id").toString());
            if (params.get("nickname") != null)
                sent.putExtra("removeNickname", params.get("nickname").toString());
        }
        // The row id doubles as the request code. With FLAG_UPDATE_CURRENT, a later send with the
        // same id and action replaces the extras of the earlier pending intent.
        sent.putExtra("requestCode", (int) msgID);

        PendingIntent sentPI =
                PendingIntent.getBroadcast(MainApplication.applicationContext,
                    (int) msgID, sent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent delivered = new Intent("com.belvafen.circle.app.action.mo.deliver");
        delivered.putExtra("requestCode", (int) msgID);
        PendingIntent deliverPI =
                PendingIntent.getBroadcast(MainApplication.applicationContext,
                    (int) msgID, delivered, PendingIntent.FLAG_UPDATE_CURRENT);

        SmsManager smsManager = SmsManager.getDefault();
        TelephonyManager telp = (TelephonyManager)
        context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a ready SIM it shows only a long toast, and neither pending intent fires.
        if (telp.getSimState() == TelephonyManager.SIM_STATE_READY)
        {
            if (message != null)
            {
                // For .K# payloads it skips the four-character ".K# " prefix, drops the mkey key
                // and rebuilds the text. If the rest is not valid JSON, the message is sent
                // unchanged.
                if ((message.substring(0, 3).equalsIgnoreCase(".K#")))
                {
                    String tmpJ =
                            message.substring(4);
                    try
                    {
                        JSONObject jj = new JSONObject(tmpJ);
                        jj.remove("mkey");
                        message = ".K# " + jj.toString();
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                // The limit is counted in the same bytes that are sent below. Longer bodies are
                // not sent: the sent PendingIntent is fired with RESULT_FIRST_USER so the receiver
                // can treat it as deferred.
                if (message
                        .getBytes().length > 130)
                {
                    Log.d(THIS_FILE, "MO too long, wait to send later when data is available");
                    try
                    {
                        // RESULT_FIRST_USER goes to the sent receiver through the pending intent
                        // to report the deferral.
                        sentPI.send(Activity.RESULT_FIRST_USER);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    Log.d(THIS_FILE, "Short Code : " + prefs.getShortCode());

                    Log.d(THIS_FILE, "Send MO Message : " + message);
                    Log.d(THIS_FILE, "MO Length: " + message.length());
                    Log.d(THIS_FILE, "MO Bytes: " + message.length());


                    // The port preference must parse as a short, or Short.valueOf throws
                    // NumberFormatException.
                    Short port = Short.valueOf(prefs.getSmsPort());
                    Log.d(THIS_FILE, "SMS Port " + port);

                    // A null service-centre address uses the default; the sent and delivered
                    // intents report the result by row id.
                    smsManager.sendDataMessage(prefs.getShortCode(), null, port,
                            message.getBytes(), sentPI, deliverPI);

                    // The send sound and toast follow the hand-off to SmsManager, not a network
                    // result.
                    if (playSound)
                    {
                        PlaySoundApi playSoundApi = new PlaySoundApi(context);
                        playSoundApi.play(1);
                        Logger.d(THIS_FILE, "MO Sent after ip trying");
                    }

                    if (toast_message != null)
                        Toast.makeText(context, toast_message, Toast.LENGTH_SHORT).show();
                }

            } else
            {
                Logger.d(THIS_FILE, "Message is null, no MO sent");
            }
        } else
        {
            Toast.makeText(context,
                R.string.action_error_cannot_send_sms_onsmsmode, Toast.LENGTH_LONG).show();
        }
    }

    private void sendEncryptedMessage(String message, PendingIntent sentPI,
            PendingIntent deliverPI) throws IOException
    {
        byte[] messageBytes = message.getBytes();

        // maximum packet size
        Integer pc = 130;
        SmsManager smsManager = SmsManager.getDefault();

        byte[] headerBytes = new byte[messageBytes.length + 1];
        boolean is130 = true;

        headerBytes[0] = 1;
        System.arraycopy(messageBytes, 0, headerBytes, 1, messageBytes.length);

        if (headerBytes.length > pc)
        {
            Integer max = (int) (headerBytes.length / pc);
            int rrr = headerBytes.length % pc;

            if (rrr == 0)
            {
                headerBytes[0] = max.byteValue();

            } else
            {
                headerBytes[0] = Integer.valueOf(max + 1).byteValue();
                is130 = false;
            }

            for (int i = 0; i < max; i++)
            {
                byte[] temp = Arrays.copyOfRange(messageBytes, (i * 130), (((i + 1) * 130)));

                smsManager.sendDataMessage(prefs.getShortCode(), null, Short.valueOf(prefs.getSmsPort()),
                        temp, sentPI, null);
            }


            if (!is130)
            {
                byte[] temp = Arrays.copyOfRange(messageBytes, (max * 130), headerBytes.length);

                smsManager.sendDataMessage(prefs.getShortCode(), null, Short.valueOf(prefs.getSmsPort()),
                        temp, sentPI, null);
            }

        } else
        {
            smsManager.sendDataMessage(prefs.getShortCode(), null, Short.valueOf(prefs.getSmsPort()),
                    headerBytes, sentPI, null);
        }
    }

    /**
     * Posts params to url with AQuery and handles the JSON reply in a callback. In SMS-only mode
     * it hands straight to mo, and with a null url it does nothing. Before the request it adds
     * gcm, msgId, app_version and, where the telephony manager gives them, imei, imsi and
     * operator. A 200 reply is interpreted by op; any other status falls back to mo with the same
     * text and row id.
     */
    private void mo_ip(String url, Map<String, Object> params, Boolean isPlaySound, String message,
            long msgId, int type)
    {
        if (prefs.getMO_MODE() == GlobalVar.MO_MODE_SMS_ONLY)
        {
            mo(message, isPlaySound, msgId, type, params);
            return;
        }

        Log.d(THIS_FILE, "mo_ip -" + params.toString());
        if (url != null)
        {
            Logger.d(THIS_FILE, "mo_ip -" + url);
            aq = new AQuery(context);
            // GCM
            if (prefs.hasAlreadySetupGCM())
            {
                // Adds gcm=1 only when preferences record that GCM setup has been done.
                params.put("gcm", "1");
            }
            // msgId travels with the request and is read back from params in the callback. The
            // callback therefore reports the id of this request even if the msgId field has
            // changed since.
            params.put("msgId", msgId);
            try
            {
                if (Integer.valueOf(81) == null && Integer.valueOf(81) == 0)
                {
                    int version = AppVersionCheck.getVersion(context);
                    if (Integer.valueOf(version) == 0 && Integer.valueOf(version) == null)
                    {
                        params.put("app_version", 52);
                    } else
                    {
                        params.put("app_version",
                            AppVersionCheck.getVersion(context));
                    }
                } else
                {
                    params.put("app_version", 81);
                }
            } catch (Exception e)
            {
                Log.d(THIS_FILE, e.getMessage());
                params.put("app_version", 52);
            }

            // Device ids are optional: missing values are left out, and any exception, such as a
            // SecurityException without phone-state permission, is ignored so the request still
            // goes out. operator here replaces the value that some types took from preferences.
            try
            {
                TelephonyManager tManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != tManager)
                {
                    if (tManager.getDeviceId() != null)
                    {
                        params.put("imei", tManager.getDeviceId());
                    }
                    if (tManager.getSubscriberId() != null)
                    {
                        params.put("imsi", tManager.getSubscriberId());
                    }
                    if (tManager.getNetworkOperatorName() != null)
                    {
                        params.put("operator", tManager.getNetworkOperatorName());
                    }
                }
            } catch (Exception e)
            {
            }

            Logger.d(THIS_FILE, "Params : mo_ip -" + params.toString());

            AjaxCallback<JSONObject> cb2 = new AjaxCallback<JSONObject>()
            {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status)
                {
                    Logger.e(THIS_FILE, "mo_ip -" + json);
                    // Only HTTP 200 is parsed; any other code, a failed connection included, drops
                    // to the SMS fallback at the end.
                    if (status.getCode() == 200)
                    {
                        Logger.d(THIS_FILE, "mo_ip -JSON Return : " + json.toString());
                        try
                        {
                            // A negative rcode returns at once, so no sound, toast or retry notice
                            // follows, and no listener hears of the result.
                            if (!json.isNull("rcode") && json.getInt("rcode") < 0)
                            {
                                return;
                            } else
                            {
                                // rdesc must be present, or getString throws; that ends the op
                                // handling, but the sound, toast and retry code after the try
                                // still run. An Insufficient points reply refreshes the user info
                                // from the server before the op is handled.
                                if (json.getString("rdesc") != null
                                        && json.getString("rdesc").toString()
                                                .equalsIgnoreCase("Insufficient points"))
                                {
                                    MainApplication.updateUserInfoFromServer();
                                }

                                // Success codes differ by op: performAction and the catch-all
                                // branch treat rcode "2" as success, while openChatGroup and
                                // pingApp use "1".
                                if (params.get("op").toString().equalsIgnoreCase("performAction"))
                                {
                                    if (params.get("action").toString().equalsIgnoreCase("kast"))
                                    {
                                        // Kast success reports the row id and extends the toast
                                        // with data.total and data.info. When no toast was set,
                                        // the localized kast toast is put in front.
                                        if (json.getString("rcode").equalsIgnoreCase("2"))
                                        {
                                            JSONObject data = json.getJSONObject("data");

                                            if (actionApiListener != null)
                                            {
                                                actionApiListener.onKastSentCompleted(Long.valueOf(params.get("msgId").toString()));
                                            }

                                            if (toast_message == null)
                                            {
                                                toast_message =
                                                        LocaleController.getString("action_mlstatus_toast",
                                                                R.string.action_mlstatus_toast)
                                                                + " " + data.getString("total") + " "
                                                                + data.getString("info");
                                            } else
                                            {
                                                toast_message =
                                                        toast_message + " " + data.getString("total")
                                                                + " " + data.getString("info");
                                            }

                                        } else
                                        {
                                            if (actionApiListener != null)
                                            {
                                                actionApiListener.onKastFailed(Long.valueOf(params.get("msgId").toString()));
                                            }
                                            // parseJsonError returns null for an unknown rdesc,
                                            // and that suppresses the toast.
                                            toast_message = parseJsonError(json);
                                        }
                                    } else
                                    {
                                        if (params.get("action").toString()
                                                .equalsIgnoreCase("poke"))
                                        {
                                            if (json.getString("rcode").equalsIgnoreCase("2"))
                                            {
                                                if (actionApiListener != null)
                                                {
                                                    actionApiListener.onPokeSentCompleted(Long.valueOf(params.get("msgId").toString()));
                                                }
                                                // On success this replaces whatever toast
                                                // sentMessage set.
                                                toast_message =
                                                        LocaleController.getString("action_poke_toast",
                                                                R.string.action_poke_toast);
                                            } else
                                            {
                                                // A failed poke raises onPokeFailed. The toast
                                                // carries the error text.
                                                if (actionApiListener != null)
                                                {
                                                    actionApiListener.onPokeFailed();
                                                }
                                                toast_message = parseJsonError(json);
                                            }
                                        } else if (params.get("action").toString()
                                                .equalsIgnoreCase("kom"))
                                        {
                                            // Kom success shows no toast; a failure reports the
                                            // row id and maps rdesc to a toast.
                                            if (json.getString("rcode").equalsIgnoreCase("2"))
                                            {
                                                if (actionApiListener != null)
                                                {
                                                    actionApiListener.onCommentSentCompleted(Long.valueOf(params.get("msgId").toString()));
                                                }
                                            } else
                                            {
                                                if (actionApiListener != null)
                                                {
                                                    actionApiListener.onCommentFailed(Long.valueOf(params.get("msgId").toString()));
                                                }
                                                toast_message = parseJsonError(json);
                                            }
                                        }
                                    }
                                } else
                                {
                                    if (params.get("op").toString()
                                            .equalsIgnoreCase("openChatGroup"))
                                    {
                                        // A new group is stored only on rcode "1". The reply's
                                        // members become Subscribers, and updateGroupDB writes the
                                        // user's own row plus one row per member, with the name
                                        // taken from the request.
                                        if (json.getString("rcode").equalsIgnoreCase("1"))
                                        {
                                            JSONObject data = json.getJSONObject("data");
                                            String groupId = data.getString("chat_id");
                                            JSONArray member = data.getJSONArray("members");
                                            Logger.d(THIS_FILE,
                                                "mo_ip -members : " + member.toString());
                                            ArrayList<Subscriber> subscriber =
                                                    new ArrayList<Subscriber>();

                                            for (int i = 0; i < member.length(); i++)
                                            {
                                                JSONObject nickname = member.getJSONObject(i);
                                                Logger.d(THIS_FILE,
                                                    "mo_ip -member : " + nickname.toString());
                                                // Each member entry needs nickname, msisdn,
                                                // status_id and domain keys, or getString throws and
                                                // no group is stored.
                                                Subscriber sub = new Subscriber(context);
                                                sub.setNickname(nickname.getString("nickname"));
                                                sub.setMsisdn(nickname.getString("msisdn"));
                                                sub.setUsermode(nickname.getString("status_id"));
                                                sub.setDomain(nickname.getString("domain"));
                                                subscriber.add(sub);
                                            }
                                            updateGroupDB(subscriber, groupId,
                                                params.get("name").toString());
                                            // the opening, as the chat's first row: the new group shows in the conversations
                                            new GroupApi(context).openGroup(groupId, nickname);

                                            Intent upchat = new Intent();
                                            upchat.setAction("com.belvafen.circle.app.action.reload.comment");
                                            context.sendBroadcast(upchat);

                                        }
                                    } else if (params.get("op").toString()
                                            .equalsIgnoreCase("closeChatGroup"))
                                    {
                                        // Close succeeds on rcode "2", and then the group rows and
                                        // its messages are deleted.
                                        if (json.getString("rcode").equalsIgnoreCase("2"))
                                        {
                                            deleteGroupDB(params.get("chat_id").toString());
                                        }
                                    } else if (params.get("op").toString()
                                            .equalsIgnoreCase("joinChatGroup"))
                                    {
                                        json.getString("rcode").equalsIgnoreCase("-5");
                                    } else if (params.get("op").toString()
                                            .equalsIgnoreCase("pingApp"))
                                    {
                                        Logger.d(THIS_FILE, "pingApp : " + json.toString());
                                        // rcode "1" carries a new session key in data.mkey.
                                        // data.status is read whatever the rcode, so a reply
                                        // without data throws and skips the status checks.
                                        if (json.getString("rcode").equalsIgnoreCase("1"))
                                        {
                                            JSONObject data = json.getJSONObject("data");
                                            UserApi user = new UserApi();
                                            user.updateSessionKey(data.getString("mkey"));
                                        }

                                        JSONObject dataJSON = json.getJSONObject("data");
                                        String outdateStatus = dataJSON.getString("status");
                                        // Status "2" raises a notification of kind 113. Status "3"
                                        // marks the app unsupported, stores the installed version
                                        // code and restarts SplashActivity.
                                        if (outdateStatus.equalsIgnoreCase("2"))
                                        {
                                            ResponseApi responseApi = new ResponseApi(context);
                                            responseApi.setNotification(
                                                0,
                                                "",
                                                "",
                                                113, null);
                                        } else if (outdateStatus.equalsIgnoreCase("3"))
                                        {
                                            // A local PreferencesWrapper is built here; it hides
                                            // the prefs field.
                                            PreferencesWrapper prefs = new PreferencesWrapper(
                                                    context);
                                            prefs.setAppNotSupported();
                                            prefs.setAppVersion(context.getPackageManager()
                                                    .getPackageInfo(context.getPackageName(), 0).versionCode);

                                            // NEW_TASK lets a non-Activity context start the
                                            // screen, and CLEAR_TASK drops the existing task so
                                            // only the splash screen remains.
                                            Intent i = new Intent(context, SplashActivity.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            context.startActivity(i);
                                        }
                                    } else
                                    {
                                        // Every other op, such as sendFren, stopFren, shareKoinz,
                                        // setUserInfo, sendChatGroup or sendAppMessage, is
                                        // reported as a comment result with the row id.
                                        if (json.getString("rcode").equalsIgnoreCase("2"))
                                        {
                                            if (actionApiListener != null)
                                            {
                                                actionApiListener.onCommentSentCompleted(Long.valueOf(params.get("msgId").toString()));
                                            }
                                        } else
                                        {
                                            if (actionApiListener != null)
                                            {
                                                actionApiListener.onCommentFailed(Long.valueOf(params.get("msgId").toString()));
                                            }
                                            toast_message = parseJsonError(json);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        // The sound and toast run even after a JSON error in the op handling.
                        if (isPlaySound)
                        {
                            PlaySoundApi playSoundApi = new PlaySoundApi(context);
                            playSoundApi.play(1);
                        }

                        if (toast_message != null)
                            Toast.makeText(context, toast_message, Toast.LENGTH_SHORT).show();

                        // sentMessage always adds retry, so this check runs on every 200 reply
                        // that gets past the rcode check. For a resent poke, kast or comment, the
                        // matching retry-sent callback fires.
                        if (params.containsKey("retry"))
                        {
                            if ((Boolean) params.get("retry"))
                            {
                                if (actionApiListener != null)
                                {
                                    if (type == 2)
                                    {
                                        actionApiListener.onCommentRetrySentCompleted();
                                    }

                                    if (type == 3)
                                    {
                                        actionApiListener.onKastRetrySentCompleted();
                                    }

                                    if (type == 1)
                                    {
                                        actionApiListener.onPokeRetrySentCompleted();
                                    }
                                }
                            }
                        }

                    } else
                    {
                        // Fallback: the same SMS text and row id go to mo, which applies its own
                        // mode, SIM and size checks.
                        Logger.d(THIS_FILE, "After IP " + message);
                        mo(message, isPlaySound, Long.valueOf(params.get("msgId").toString()),
                            type, params);
                    }
                }
            };
            // Both request paths send the same two headers; the API key comes from preferences.
            cb2.header("x-app-key", "YOUR_APP_KEY");
            cb2.header("x-api-key", prefs.getApiKey());
            aq.ajax(url, params, JSONObject.class, cb2);
        }
    }

    /**
     * Maps a server rdesc to a localized toast for an unknown, stopped or exclusive nickname and
     * for both wordings of insufficient points. Matching ignores case and surrounding spaces.
     * Anything else returns null, and a reply without rdesc throws JSONException.
     */
    public static String parseJsonError(JSONObject json) throws JSONException
    {
        if (json.getString("rdesc").trim().equalsIgnoreCase("nickname unknown"))
        {
            return LocaleController.getString("action_error_toast1", R.string.action_error_toast1);
        } else if (json.getString("rdesc").trim().equalsIgnoreCase("nickname stopped"))
        {
            return LocaleController.getString("action_error_toast2", R.string.action_error_toast2);
        } else if (json.getString("rdesc").trim().equalsIgnoreCase("nickname exclusive"))
        {
            return LocaleController.getString("action_error_toast3", R.string.action_error_toast3);
        } else if (json.getString("rdesc").trim().equalsIgnoreCase("insufficient points"))
        {
            return LocaleController.getString("action_error_toast4", R.string.action_error_toast4);
        } else if (json.getString("rdesc").trim().equalsIgnoreCase("points insufficient"))
        {
            return LocaleController.getString("action_error_toast4", R.string.action_error_toast4);
        } else
        {
            return null;
        }
    }

    /**
     * HTTP-only send, with none of the extra params or reply handling of mo_ip, no SMS fallback
     * and no MO-mode check. A 200 reply only plays the sound and shows the pending toast; any
     * other reply is dropped.
     */
    private void mo_ip_nosms(String url, Map<String, Object> params, Boolean playSound,
            String message, long msgId, int type)
    {
        if (url != null)
        {
            Logger.d(THIS_FILE, url);
            aq = new AQuery(context);
            AjaxCallback<JSONObject> cb2 = new AjaxCallback<JSONObject>()
            {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status)
                {
                    if (status.getCode() == 200)
                    {
                        if (playSound)
                        {
                            PlaySoundApi playSoundApi = new PlaySoundApi(context);
                            playSoundApi.play(1);
                        }

                        if (toast_message != null)
                            Toast.makeText(context, toast_message, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            cb2.header("x-app-key", "YOUR_APP_KEY");
            cb2.header("x-api-key", prefs.getApiKey());
            aq.ajax(url, params, JSONObject.class, cb2);
        }
    }

    /**
     * Inserts through the shared database and returns the row id that the senders use as msgId;
     * synchronized on this instance only.
     */
    public synchronized long insertMsgIntoDB(Message message)
    {
        Long row_id = MainApplication.database.insertMessage(message);
        Logger.d(THIS_FILE, "Row ID : " + row_id);

        return row_id;
    }

    /**
     * Writes the group as the creator sees it: first the user's own row from the freshly loaded
     * profile, then one row per member. All rows share the group id, the name and the current
     * timestamps.
     */
    public void updateGroupDB(
            ArrayList<Subscriber> message, String groupId, String name)
    {
        // insert admin
        getUserProfile();
        Groups groups =
                new Groups(nickname, groupId, "", System.currentTimeMillis(),
                        System.currentTimeMillis(), System.currentTimeMillis(), name, true,
                        nickname, statusid, "");
        Logger.d(THIS_FILE, "Insert Admin");
        Logger.e("DB Result1", MainApplication.database.insertGroup(groups) + "");
        // insert participants of group
        for (int i = 0; i < message.size(); i++)
        {
            Logger.d(THIS_FILE,
                "Insert Participant , " + message.get(i).getNickname());
            // Member rows use the member's own nickname for both nickname arguments, with its user
            // mode and domain in the last two.
            String nickname = message.get(i).getNickname();
            String usermode = message.get(i).getUsermode();
            String domain = message.get(i).getDomain();
            Groups subGroup =
                    new Groups(nickname, groupId, "", System.currentTimeMillis(),
                            System.currentTimeMillis(), System.currentTimeMillis(), name,
                            false, nickname, usermode, domain);

            Logger.e("DB Result", MainApplication.database.insertGroup(subGroup) + "");
        }
    }

    /**
     * Removes the group rows and then the messages stored for that chat id.
     */
    public void deleteGroupDB(String chat_id)
    {
        MainApplication.database.deleteGroup(chat_id);
        MainApplication.database.deleteGroupMessage(chat_id);
    }

    /**
     * Welcome poke trigger (type 18), over HTTP with SMS fallback. With no account row, sender is
     * missing and sentMessage throws JSONException; the exception is printed and nothing is sent.
     */
    public void sendWelcomePoke()
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("type", 18);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Welcome kom trigger (type 19), with the same shape and failure handling as sendWelcomePoke.
     */
    public void sendWelcomeKom()
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("type", 19);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Welcome kast trigger (type 20), with the same shape and failure handling as sendWelcomePoke.
     */
    public void sendWelcomeKast()
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("type", 20);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * New poke to a nickname: there is no msgId, so sentMessage stores a fresh row. The send sound
     * plays.
     */
    public void sendPoke(String nickname, String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("receiver", nickname);
                obj.put("type", 1);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resends the stored poke with the given row id. The body and receiver come from the row, and
     * the sender and session key from the account loaded at construction. msgId marks it as a
     * retry, so no new row is written, and an unknown id sends nothing.
     */
    public void sendPoke(String msgid)
    {
        Logger.d(THIS_FILE, "send as normal poke");
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getMessageById(msgid);
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender", account.msisdn);
                    obj.put("sessionkey", account.sessionkey);
                    obj.put("message",
                        c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    obj.put("receiver", c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    Logger.d(THIS_FILE, "send Poke msgid to : " + c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    obj.put("type", 1);
                    obj.put("filetype", "text");
                    obj.put("mimetype", "text/html");
                    obj.put("msgId", msgid);
                    Logger.d(THIS_FILE, "JSONMessage : " + obj.toString());
                    sentMessage(context, obj, true, 17);
                }
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resends a stored comment. For a digits-only (group) receiver the stored body is sent as it
     * is; for a nickname the body is parsed by Comment and its text is sent. filetype "text" keeps
     * it on the plain-text path.
     */
    public void sendComment(String msgid)
    {
        Logger.d(THIS_FILE, "send as normal comment");
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getMessageById(msgid);
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender", account.msisdn);
                    obj.put("sessionkey", account.sessionkey);
                    if (TextUtils.isDigitsOnly(c.getString(c.getColumnIndex(Message.FIELD_TO))))
                    {
                        obj.put("message",
                            c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    } else
                    {
                        Comment comment =
                                new Comment(c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                        obj.put("message", comment.getBody());
                    }
                    obj.put("receiver", c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    Logger.d(THIS_FILE, "senComment msgid to : " + c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    obj.put("type", 2);
                    obj.put("filetype", "text");
                    obj.put("mimetype", "text/html");
                    obj.put("msgId", msgid);
                    sentMessage(context, obj, true, 17);
                }
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * New comment; fileType "json" takes the app-transaction SMS path in sentMessage, and anything
     * else takes the plain-text path.
     */
    public void sendComment(String nickname, String message, String fileType, String mimeType)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("receiver", nickname);
                Logger.d(THIS_FILE, "senComment to : " + nickname);
                obj.put("type", 2);
                obj.put("filetype", fileType);
                obj.put("mimetype", mimeType);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resends a stored structured message as type 22. The stored body must be JSON; its type, or
     * "text" when absent, becomes the mimetype, and the whole body is resent as the message.
     */
    public void sendJSON(String msgid)
    {
        Logger.d(THIS_FILE, "send as JSON");
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getMessageById(msgid);
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender", account.nickname);
                    obj.put("msisdn", account.msisdn);
                    obj.put("sessionkey", account.sessionkey);
                    JSONObject action = new JSONObject();
                    action.put("type", Message.MESSAGE_TYPE_COMMENT);
                    JSONObject json =
                            new JSONObject(c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    if (!json.isNull("type"))
                    {
                        obj.put("mimetype", json.getString("type"));
                        action.put("mimetype", json.getString("type"));
                    } else
                    {
                        obj.put("mimetype", "text");
                        action.put("mimetype", "text");
                    }
                    obj.put("message", c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    // action is put as a JSONObject; case 22 reads it back with getString and
                    // parses its text again.
                    obj.put("action", action);
                    obj.put("receiver", c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    Logger.d(THIS_FILE, "senJSON msgid to : " + c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    obj.put("type", 22);
                    obj.put("filetype", "json");
                    obj.put("msgId", msgid);
                    sentMessage(context, obj, true, 17);
                }
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * New structured message: action must be JSON text with mimetype and type keys, and message
     * must be JSON text too. The nickname column fills sender and the number fills msisdn.
     */
    public void sendJSON(String nickname, String message, String action, String fileType,
            String mimetype)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_NICKNAME)));
                    obj.put("msisdn",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("action", action);
                obj.put("receiver", nickname);
                Logger.d(THIS_FILE, "senJSON to : " + nickname);
                obj.put("type", 22);
                obj.put("filetype", fileType);
                obj.put("mimetype", mimetype);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Generic op (type 33): message must be JSON object text whose keys become request params.
     */
    public void sendOp(String op, String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_NICKNAME)));
                    obj.put("msisdn",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("op", op);
                obj.put("message", message);
                obj.put("type", 33);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the object by SMS only (type 30).
     */
    public void sendJSONviaSMS(JSONObject message) throws UnsupportedEncodingException, JSONException
    {
        // No sender or session key is added, because case 30 reads only message and transport 15
        // skips HTTP.
        JSONObject obj = new JSONObject();
        obj.put("type", 30);
        obj.put("message", message);
        sentMessage(context, obj, false, 15);
    }

    /**
     * Posts a status (type 3) as a new row, with sound.
     */
    public void sendStatus(String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("type", 3);
                obj.put("mimetype", "text/html");

                Log.d(THIS_FILE, message + " ");

                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Resends a stored status: a digits-only receiver sends the body as it is, while any other
     * receiver parses the body through Kast and sends its text.
     */
    public void sendStatuswithId(String msgid)
    {
        Logger.d(THIS_FILE, "send as normal status");
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getMessageById(msgid);
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender", account.msisdn);
                    obj.put("sessionkey", account.sessionkey);
                    if (TextUtils.isDigitsOnly(c.getString(c.getColumnIndex(Message.FIELD_TO))))
                    {
                        obj.put("message",
                            c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                    } else
                    {
                        Kast kast =
                                new Kast(
                                        c.getString(c.getColumnIndex(Message.FIELD_BODY)));
                        obj.put("message", kast.getBody());
                    }
                    obj.put("receiver", c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    Logger.d(THIS_FILE, "send Kast msgid to : " + c.getString(c.getColumnIndex(Message.FIELD_TO)));
                    obj.put("type", 3);
                    obj.put("filetype", "text");
                    obj.put("mimetype", "text/html");
                    obj.put("msgId", msgid);
                    sentMessage(context, obj, true, 17);
                }
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sent without sound; setGender has already updated the local profile before calling this.
     */
    public void sendSetGender(String gender)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", gender);
                obj.put("type", 11);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sent without sound; the SMS form in sentMessage needs at least ten characters laid out as
     * year-month-day.
     */
    public void sendSetBirthDay(String birthday)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", birthday);
                obj.put("type", 12);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public void sendSetName(String name)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", name);
                obj.put("type", 13);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Follow request with sound; sendMultipleFollow sends the same request without sound.
     */
    public void sendFollow(String nickname)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("receiver", nickname);
                obj.put("type", 4);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    public void sendMultipleFollow(String nickname)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("receiver", nickname);
                obj.put("type", 4);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Mode change (type 9) without sound; sentMessage matches the mode text against localized
     * words.
     */
    public void sendMode(String mode)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", mode);
                obj.put("type", 9);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registration by SMS only (transport 15), without reading the account; the argument is
     * appended to the SMS as the registration keyword.
     */
    public void sendReg(String type)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("message", type);
            obj.put("type", 14);
            obj.put("mimetype", "text/html");
            sentMessage(context, obj, false, 15);
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Buys points (type 10) with sound; the amount travels as message.
     */
    public void sendBuyPoints(String point)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", point);
                obj.put("type", 10);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Transfers points to a nickname (type 6); this always writes a SHARE row.
     */
    public void sharePoints(String nickname, String point)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", point);
                obj.put("receiver", nickname);
                obj.put("type", 6);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Unfollow (type 5) with sound; sentMessage also deletes the stored status of that nickname.
     */
    public void sendXFollow(String nickname)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("receiver", nickname);
                obj.put("type", 5);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies the first account row into the public fields; with no row the fields keep their
     * previous values. The cursor is closed when the method ends.
     */
    public void getUserProfile()
    {
        Cursor c = MainApplication.database.getAccount();
        try
        {
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                msisdn = c.getString(c.getColumnIndex(Account.USER_MSISDN));
                name = c.getString(c.getColumnIndex(Account.USER_NAME));
                gender = c.getString(c.getColumnIndex(Account.USER_GENDER));
                birthday = c.getString(c.getColumnIndex(Account.USER_BIRTHDAY));
                location = c.getString(c.getColumnIndex(Account.USER_LOC));
                mlstatus = c.getString(c.getColumnIndex(Account.USER_MLSTATUS));
                statusid = c.getString(c.getColumnIndex(Account.USER_STATUSID));
                points = c.getString(c.getColumnIndex(Account.USER_POINTS));
                mlstatustime = c.getString(c.getColumnIndex(Account.USER_MLSTATUS_TIME));
                nickname = c.getString(c.getColumnIndex(Account.USER_NICKNAME));
                thumb = c.getString(c.getColumnIndex(Account.USER_THUMB));
                image = c.getString(c.getColumnIndex(Account.USER_IMAGE));
                following_no =
                        c.getString(c.getColumnIndex(Account.USER_FOLLOWING_NO));
                follower_no = c.getString(c.getColumnIndex(Account.USER_FOLLOWER_NO));
                friends_no = c.getString(c.getColumnIndex(Account.USER_FRIENDS_NO));
                mlstatus_no = c.getString(c.getColumnIndex(Account.USER_MLSTATUS_NO));
                rank = c.getString(c.getColumnIndex(Account.USER_RANK));
                sessionkey = c.getString(c.getColumnIndex(Account.SESSION_KEY));
            }
        } finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    /**
     * Stores the gender locally through a fresh Account that holds only the gender, keeps it in
     * the field, then sends just its first character. An empty string throws from substring.
     */
    public void setGender(String gender)
    {
        Account account = new Account();
        account.setGender(gender);
        MainApplication.database.updateAccountGender(account);
        this.gender = gender;
        sendSetGender(gender.substring(0, 1));
    }

    /**
     * Stores the birthday locally, keeps it in the field and sends it unchanged.
     */
    public void setBirthday(String birthday)
    {
        Account account = new Account();
        account.setBirthday(birthday);
        MainApplication.database.updateAccountBirthday(account);
        this.birthday = birthday;
        sendSetBirthDay(birthday);
    }

    /**
     * Stores the name locally, keeps it in the field and sends it unchanged.
     */
    public void setName(String name)
    {
        Account account = new Account();
        account.setName(name);
        MainApplication.database.updateAccountName(account);
        this.name = name;
        sendSetName(name);
    }

    /**
     * Returns the msisdn loaded by getUserProfile; it is null before that has run.
     */
    public String getUserMsisdn()
    {
        return msisdn;
    }

    /**
     * Ping (type 7) without sound. params is stored as pingParams only when an account row exists,
     * and domain goes into message, which case 7 does not read.
     */
    public void sendPing(String domain, Map<String, Object> params)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Logger.d(THIS_FILE, "Send Ping");
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                    obj.put("pingParams", params);
                }
                obj.put("message", domain);
                obj.put("type", 7);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Registers the app user (type 31) with the stored push registration id from the application
     * preferences.
     */
    public void sendUserTimestampAndGCMID()
    {
        JSONObject obj = new JSONObject();
        try
        {
            Logger.d(THIS_FILE, "Send Subscriber Timestamp");
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                PreferencesWrapper prefs = MainApplication.getPrefs();
                obj.put("regId", prefs.getRegId());
                obj.put("type", 31);
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends an error log (type 29) over HTTP only, without sound.
     */
    public void sendErrorLog(String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Logger.d(THIS_FILE, "Send Logs");
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("type", 29);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Check-in (type 21): domain is put as receiver, but the type-21 branch does not read it.
     */
    public void sendCheckIn(String domain, String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("receiver", domain);
                obj.put("type", 21);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Location (type 8) clears url, so with transport 17 it is sent only when the MO mode routes
     * mo_ip to mo.
     */
    public void sendLoc(String Loc)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", Loc);
                obj.put("type", 8);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a group; the member list is stored as it is under receiver, and case 27 reads it
     * back as an ArrayList.
     */
    public void sendOpenChatGroup(String name, ArrayList<Subscriber> nickname)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", name);
                obj.put("receiver", nickname);
                obj.put("type", 27);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Joins a group: name is sent as the chat id, and only the first subscriber's nickname is
     * used. An empty list throws IndexOutOfBoundsException, which is not caught here.
     */
    public void sendJoinChatGroup(String name, ArrayList<Subscriber> nickname)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", name);
                obj.put("receiver", nickname.get(0).getNickname());
                obj.put("type", 24);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Leaves a group: chatid becomes chat_id and name becomes the nickname removed from the local
     * table.
     */
    public void sendLeaveChatGroup(String chatid, String name)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", chatid);
                obj.put("receiver", name);
                obj.put("type", 25);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes a group; receiver is empty because case 23 reads only the chat id.
     */
    public void sendCloseChatGroup(String chatid)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", chatid);
                obj.put("receiver", "");
                obj.put("type", 23);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Renames a group: name goes as message and chatid as receiver, matching how case 28 reads
     * them.
     */
    public void sendSetChatGroupName(String name, String chatid)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", name);
                obj.put("receiver", chatid);
                obj.put("type", 28);
                sentMessage(context, obj, true, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Type 32: sets mt_type for the app user, with neither toast nor SMS.
     */
    public void sendSetAppUser(String message)
    {
        JSONObject obj = new JSONObject();
        try
        {
            Cursor c = MainApplication.database.getAccount();
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    obj.put("sender",
                        c.getString(c.getColumnIndex(Account.USER_MSISDN)));
                    obj.put("sessionkey",
                        c.getString(c.getColumnIndex(Account.SESSION_KEY)));
                }
                obj.put("message", message);
                obj.put("type", 32);
                obj.put("mimetype", "text/html");
                sentMessage(context, obj, false, 17);
            } finally
            {
                if (c != null)
                    c.close();
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the local profile from the server. It loads the profile to get the msisdn, posts
     * getUserInfo, and on a 200 reply passes the JSON to updateUserDB. A reply without
     * data.birthday throws JSONException in the debug log line; the exception is caught, so
     * nothing is updated.
     */
    public void updateUserAccount()
    {
        getUserProfile();
        aq = new AQuery(context);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("op", "getUserInfo");
        params.put("lkey", getLKey());
        params.put("msisdn", msisdn);


        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>()
        {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status)
            {
                try
                {
                    if (json != null)
                        Log.d("json", json.getJSONObject("data").getString("birthday"));
                    if (status.getCode() == 200)
                    {
                        if (json != null)
                        {
                            new UserProfile(context);
                            updateUserDB(json, getUserMsisdn());
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        };
        cb.header("x-app-key", "YOUR_APP_KEY");
        cb.header("x-api-key", prefs.getApiKey());
        aq.ajax(MainApplication.getWebURLApi().webapi, params, JSONObject.class, cb);
    }

    /**
     * Maps the reply's data fields onto a fresh Account and updates the account row. The birthday
     * keeps only the part before the first space, so "1990-05-17 00:00:00" becomes "1990-05-17".
     * Gender goes through UserProfile.Gender, and the thumb and image URLs are the configured
     * bases plus the upper-cased nickname.
     */
    private void updateUserDB(JSONObject json, String msisdn) throws JSONException
    {
        Log.d("msisdn_action", json.getJSONObject("data").getString("birthday"));
        if (json.getJSONObject("data") != null)
        {
            Logger.d(THIS_FILE, "Update account");
            Account account = new Account();
            String[] date =
                    json.getJSONObject("data").getString("birthday").split(" ");
            UserProfile user_profile = new UserProfile(context);
            account.setBirthday(date[0]);
            account.setGender(user_profile.Gender(json.getJSONObject("data").getString(
                "gender")));
            account.setLocation(null);
            account.setMsisdn(msisdn);
            account.setName(json.getJSONObject("data").getString("name"));
            account.setMlstatus(json.getJSONObject("data").getString("mlstatus"));
            account.setStatusid(json.getJSONObject("data").getString("status_id"));
            account.setPoints(json.getJSONObject("data").getString("points"));
            account.setMlstatustime(json.getJSONObject("data").getString("timestamp"));
            account.setNickname(json.getJSONObject("data").getString("nickname"));
            account.setThumb(MainApplication.getWebURLApi().thumb_url
                    + json.getJSONObject("data").getString("nickname").toUpperCase());
            account.setImage(MainApplication.getWebURLApi().image_url
                    + json.getJSONObject("data").getString("nickname").toUpperCase());
            account.setFollowing_no(json.getJSONObject("data").getString("following"));
            account.setFollower_no(json.getJSONObject("data").getString("followers"));
            account.setFriends_no(json.getJSONObject("data").getString("friends"));
            account.setMlstatus_no(json.getJSONObject("data").getString("updates"));
            account.setRank(json.getJSONObject("data").getString("rank"));

            // getUserProfile runs after the update, so the thumb and image fetched below are the
            // new URLs, fetched with the AQuery made by updateUserAccount.
            long i = MainApplication.database.updateAccount(account);
            getUserProfile();
            Log.d("image_url", String.valueOf(i));
            aq.image(thumb);
            aq.image(image);
        }
    }

    /**
     * Key taken from the account loaded at construction; every request built by sentMessage and
     * updateUserAccount carries it as lkey.
     */
    public String getLKey()
    {
        return account.getLKey();
    }
}
