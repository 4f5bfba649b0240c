/*
 * Collects the app-wide constants that other classes read by name: key strings for stored settings
 * and flags, numeric mode codes, per-operator profile values (name, shortcode, domain and
 * sometimes locale, region, server or SMS port), keyword tokens for outgoing and incoming SMS
 * text, numeric fragment and action codes, and action strings matched by their exact text. A few
 * fields are plain mutable statics (DeveloperSettings, ImageUpload, nicknameMaxLength,
 * nameMaxLength, timestampOffset) that every caller in the process shares, so a write in one place
 * changes what every later reader gets. Several values are built from earlier ones, so changing a
 * base constant such as MT_MODE_SMS_ONLY or DEFAULT_INTER_DOMAIN moves every value derived from
 * it.
 */
package com.belvafen.circle.app.intentfilter;

import com.belvafen.circle.app.R;

/**
 * Every member is static, so the class is used only through its name; the single getter and setter
 * pair wraps DeveloperSettings, and everything else is read as a field directly.
 */
public class GlobalVar {

    /**
     * Mutable process-wide flag, false until something changes it; being public, it can also be
     * assigned directly without the setter. As a boxed Boolean it can hold null, and code that
     * unboxes it in a condition would then throw NullPointerException.
     */
    public static Boolean DeveloperSettings = false;

    /**
     * Reads the field on every call rather than caching it, and returns whatever is stored,
     * including null.
     */
    public static Boolean getDeveloperSettings() {

        return DeveloperSettings;
    }

    /**
     * Replaces the shared flag for every later reader; there is no check, so passing null stores
     * null.
     */
    public static void setDeveloperSettings(Boolean developerSettings) {

        DeveloperSettings = developerSettings;
    }


    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String API_KEY = "api_key";
    public static final String X_APP_KEY = "x-app-key";
    public static final String X_API_KEY = "x-api-key";

    /**
     * Mutable shared string: whatever one caller writes here is what the next reader gets, so a
     * caller that sets it and later reads it back relies on nothing else writing in between.
     */
    public static String ImageUpload = "";


    /**
     * The strings below are the actual key text, not just labels: anything stored or looked up
     * under one of them depends on the exact characters, so editing a value, unlike renaming the
     * constant, breaks the link to data saved under the old text.
     */
    public static final String HAS_ALREADY_SETUP = "already_setup";
    public static final String HAS_ALREADY_SETUP_FOLLOW = "already_setup_follow";
    public static final String HAS_ALREADY_SETUP_WELCOME_MSG = "already_setup_welcome_msg";
    public static final String HAS_ALREADY_SETUP_GCM = "already_setup_gcm";
    public static final String HAS_ALREADY_SYNC_STICKERS = "already_sync_stickers";


    /**
     * Feature-flag key names; IS_APP_SUPPORTED breaks the is_..._supported pattern of the others
     * and is simply "is_supported".
     */
    public static final String IS_LOCATION_SUPPORTED = "is_location_supported";
    public static final String IS_ATTACHMENT_SUPPORTED = "is_attachment_supported";
    public static final String IS_SMSMODE_SUPPORTED = "is_smsmode_supported";
    public static final String IS_GROUP_SUPPORTED = "is_group_supported";
    public static final String IS_APP_SUPPORTED = "is_supported";


    public static final String IS_DOMAIN_SUPPORTED = "is_domain_supported";
    /**
     * Root of a chain: DEFAULT_GROUP_FEATURE, DEFAULT_SMS_MODE_FEATURE and
     * DEFAULT_LOCATION_MODE_FEATURE each copy the one before, so all three are true and follow any
     * change made here.
     */
    public static final Boolean DEFAULT_INTER_DOMAIN = true;


    public static final String IS_DEVELOPER = "is_developer";


    public static final String INVITED_LIST = "invited_list";


    public static final String MSISDN = "msisdn";
    public static final String OTP = "otp";

    public static final String APP_MODE = "app_mode";
    /**
     * App mode codes are 0, 1 and 2, with 0 as the default; SMS-only is 2 here but 0 in the MO and
     * MT groups, so a value from one group must not be compared against constants of another.
     */
    public static final int APP_MODE_DATA_SMS = 0;
    public static final int APP_MODE_DATA_ONLY = 1;
    public static final int APP_MODE_SMS_ONLY = 2;
    public static final int DEFAULT_APP_MODE = APP_MODE_DATA_SMS;


    public static final String SUBSCRIBER_ID = "subscriber_id";


    /*Momde*/

    public static final String MO_MODE = "mo_mode";
    /**
     * MO mode codes: 0 SMS only, 1 data only, 2 hybrid; the same numbers mean different things in
     * the APP_MODE group.
     */
    public static final int MO_MODE_SMS_ONLY = 0;
    public static final int MO_MODE_DATA_ONLY = 1;
    public static final int MO_MODE_HYBRID_ONLY = 2;
    /**
     * Defaults to hybrid (2), whereas MT mode defaults to SMS only (0).
     */
    public static final int DEFAULT_MO_MODE = MO_MODE_HYBRID_ONLY;


    /* Modes */

    public static final String MT_MODE = "mt_mode";
    /**
     * MT mode has only two codes, 0 and 1; MT_MODE_SMS_ONLY is also added into the fragment
     * identifiers further down, so changing it moves all of them.
     */
    public static final int MT_MODE_SMS_ONLY = 0;
    public static final int MT_MODE_DATA_ONLY = 1;
    public static final int DEFAULT_MT_MODE = MT_MODE_SMS_ONLY;


    /*Mode*/
    public static final int selectionMode = 0x0010 + 1;
    /**
     * With 0x0010 equal to 16, dataMode is 16, smsMode 15 and hybridMode 17; selectionMode,
     * computed as 0x0010 + 1, is also 17, so an int holding 17 compares equal to both
     * selectionMode and hybridMode.
     */
    public static final int dataMode = 0x0010;
    public static final int smsMode = 0x0010 - 0x0001;
    public static final int hybridMode = 0x0010 + 0x0001;

    /* Comment Setting */

    public static final Integer poke_max_length = R.integer.mlpoke_max_length;
    /**
     * These Integer fields hold R.integer resource identifiers, not the lengths themselves; the
     * limit has to be read through Resources.getInteger with the identifier, since using the field
     * as a length would give the identifier's number.
     */
    public static final Integer comment_max_length = R.integer.mlcom_max_length;
    public static final Integer mlstatus_max_length = R.integer.mlstatus_max_length;


    /*user profile setting*/
    public static int nicknameMaxLength = 12;
    /**
     * Unlike the resource-backed limits above, these two are plain mutable ints (12 for nicknames,
     * 30 for names), so any code may change the limit for every later reader.
     */
    public static int nameMaxLength = 30;

    /*Gcm Timing*/
    public static final int MSGKeepAliveInterval = 30 * 60 * 1000;
    /**
     * Each interval is a product of factors: 30 * 60 * 1000 above gives 1,800,000 and 60 * 1000
     * here gives 60,000, which read as milliseconds are 30 minutes and one minute.
     */
    public static final int GCMKeepAliveInterval = 60 * 1000;
    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000, well under Integer.MAX_VALUE (2,147,483,647); the
     * arithmetic is int, so a longer period such as 30 days (2,592,000,000) would overflow and
     * wrap to a negative number unless written with a long literal.
     */
    public static final int GCMRegisterInterval = 24 * 60 * 60 * 1000;

    /**
     * Evaluates to 1; the factors of 1 change nothing.
     */
    public static final int timeout_getfeaturedList = 1 * 1 * 1;

    /*time offset*/
    public static int timestampOffset = 600000;


    /**
     * Key names for the kinds of value each operator block below defines.
     */
    public static final String OPERATOR = "operator";
    public static final String SHORTCODE = "shortcode";
    public static final String WEBSERVER = "webserver";

    public static final String SMS_PORT = "sms_port";



    //SMS MODE
    public static final String SMS_MODE = "sms mode";
    /**
     * Unlike most keys in this class these contain spaces and mixed case, so they must be matched
     * exactly as written.
     */
    public static final String SMS_CAPTURE_ALL = "capture all sms";
    public static final String ALWAYS_SEND_ACTION_AS_SMS = "always send as SMS";


    //BELVAFEN
    public static final String BELVAFEN = "belvafen";
    /**
     * Each operator block pairs a name string with a shortcode and a domain, and some add a
     * locale, region, server or SMS port; blocks omit members freely, so no uniform set exists for
     * every operator, and several blocks share the same shortcode, so a shortcode alone does not
     * identify one.
     */
    public static final String BELVAFEN_SHORTCODE = "25333";
    public static final String BELVAFEN_DOMAIN = "kcs";
    public static final String BELVAFEN_LOCALE = "en";
    public static final String BELVAFEN_REGION = "UK";
    public static final String BELVAFEN_SERVER = "";



    //BELVAFEN_WEB
    public static final String BELVAFEN_WEB = "belvafen_web";
    /**
     * Repeats the shortcode and domain of the block above, so only the name string tells the two
     * apart.
     */
    public static final String BELVAFEN_WEB_SHORTCODE = "25333";
    public static final String BELVAFEN_WEB_DOMAIN = "kcs";
    public static final String BELVAFEN_WEB_SERVER = "";




    //KLYQME
    public static final String KLYQME = "klyqme";
    public static final String KLYQME_SHORTCODE = "25333";
    public static final String KLYQME_DOMAIN = "me";
    public static final String KLYQME_LOCALE = "en";
    public static final String KLYQME_REGION = "SG";
    public static final String KLYQME_SERVER = "";



    //CELCOM
    public static final String CELCOM = "celcom";
    public static final String CELCOM_SHORTCODE = "25333";
    public static final String CELCOM_DOMAIN = "cel";
    public static final String CELCOM_LOCALE = "en";
    public static final String CELCOM_REGION = "MY";

    public static final String CELCOM_SERVER = "";

    /**
     * Only two operator blocks define an SMS port, and both use the same value.
     */
    public static final String CELCOM_SMS_PORT = "8091";


    //MBB
    public static final String MBB = "maybank";
    public static final String MBB_SHORTCODE = "28333";
    /**
     * The domain "um" is shared with the next block, as "kcs" is shared by the first two, so
     * domain values are not unique per operator.
     */
    public static final String MBB_DOMAIN = "um";

    public static final String MBB_SERVER= "";



    //UMOBILE
    public static final String UMOBILE = "umobile";
    public static final String UMOBILE_SHORTCODE = "28333";
    public static final String UMOBILE_DOMAIN = "um";
    public static final String UMOBILE_LOCALE = "en";
    public static final String UMOBILE_REGION = "UK";
    public static final String UMOBILE_SERVER= "";



    //BANGLALINK
    public static final String BANGLALINK = "banglalink";
    public static final String BANGLALINK_SHORTCODE = "28880";
    public static final String BANGLALINK_DOMAIN = "bl";
    public static final String BANGLALINK_SERVER= "https://server-a.example/mylife";



    //ROBI
    public static final String ROBI = "robi";
    public static final String ROBI_SHORTCODE = "28880";
    public static final String ROBI_SMS_PORT = "8091";
    public static final String ROBI_DOMAIN = "robi";
    public static final String ROBI_LOCALE = "en";
    public static final String ROBI_REGION = "BD";
    public static final String ROBI_SERVER= "https://server-b.example/mylife";



    //TELKOMSEL
    public static final String TELKOMSEL = "telkomsel";
    public static final String TELKOMSEL_SHORTCODE = "6233";
    public static final String TELKOMSEL_DOMAIN = "tsel";

    public static final String TELKOMSEL_SERVER= "";



    //AIRCEL
    public static final String AIRCEL = "aircel";
    public static final String AIRCEL_SHORTCODE = "52333";
    public static final String AIRCEL_DOMAIN = "ac";
    public static final String AIRCEL_LOCALE = "en";
    public static final String AIRCEL_REGION = "IN";
    public static final String AIRCEL_SERVER= "";



    //DIGI
    public static final String DIGI = "digi";
    public static final String DIGI_SHORTCODE = "25333";
    public static final String DIGI_DOMAIN = "dg";
    public static final String DIGI_SERVER= "";



    //XL
    public static final String XL = "xl";
    public static final String XL_SHORTCODE = "5233";
    public static final String XL_DOMAIN = "xl";
    public static final String XL_SERVER= "";



    public static final String THEME = "theme";
    /**
     * One theme key per themed operator; six themes exist for twelve operator blocks, so not every
     * block has a matching theme constant.
     */
    public static final String THEME_BELVAFEN = "theme_belvafen";
    public static final String THEME_CELCOM = "theme_celcom";
    public static final String THEME_KLYQME = "theme_klyqme";
    public static final String THEME_UMOBILE = "theme_umobile";
    public static final String THEME_BANGLALINK = "theme_banglalink";
    public static final String THEME_ROBI = "theme_robi";

    /**
     * Holds a drawable resource identifier, used like any other R.drawable value.
     */
    public static final int DEFAULT_SMALL_LOGO = R.drawable.ic_notification_small;

    public static final String USER_AGENT = "user agent";
    public static final String VERSION = "version";
    /**
     * A static final primitive is a compile-time constant, so other classes get the value inlined
     * and only see a change once they are recompiled; the same holds for the static final String
     * constants here.
     */
    public static final int VERSION_CODE = 52;
    public static final String REG_ID = "regId";
    public static final String IS_GROUP_SYNC = "is_group_sync";

    /**
     * Permission names come from android.Manifest.permission, so they are the platform's own
     * strings rather than app-defined text.
     */
    public static final String PERMISSIONS_REQUEST_CONTACTS = android.Manifest.permission.READ_CONTACTS;
    public static final String PERMISSIONS_REQUEST_CAMERA = android.Manifest.permission.CAMERA;
    public static final String PERMISSIONS_REQUEST_MICROPHONE = android.Manifest.permission.RECORD_AUDIO;
    public static final String PERMISSIONS_REQUEST_PHONE = android.Manifest.permission.CALL_PHONE;
    public static final String PERMISSIONS_REQUEST_CALENDAR = android.Manifest.permission.READ_CALENDAR;
    public static final String PERMISSIONS_REQUEST_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    public static final String PERMISSIONS_REQUEST_SENSORS = android.Manifest.permission.BODY_SENSORS;
    public static final String PERMISSIONS_REQUEST_STORAGE = android.Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSIONS_REQUEST_SMS= android.Manifest.permission.READ_SMS;
    public static final String PERMISSIONS_READ_PHONE_STATE= android.Manifest.permission.READ_PHONE_STATE;

    /**
     * Request codes 1 to 10, one per permission above and each distinct; they pair by name, not
     * position, since the SMS and storage codes (8 and 9) are declared in the opposite order from
     * their permission strings.
     */
    public static final int PERMISSIONS_REQUEST_CODE_CONTACTS = 1;
    public static final int PERMISSIONS_REQUEST_CODE_CAMERA = 2;
    public static final int PERMISSIONS_REQUEST_CODE_MICROPHONE = 3;
    public static final int PERMISSIONS_REQUEST_CODE_PHONE = 4;
    public static final int PERMISSIONS_REQUEST_CODE_CALENDAR = 5;
    public static final int PERMISSIONS_REQUEST_CODE_LOCATION = 6;
    public static final int PERMISSIONS_REQUEST_CODE_SENSORS = 7;
    public static final int PERMISSIONS_REQUEST_CODE_SMS= 8;
    public static final int PERMISSIONS_REQUEST_CODE_STORAGE = 9;
    public static final int PERMISSIONS_REQUEST_CODE_READ_PHONE_STATE_CODE= 10;


    public static final String MyProfile = "MyProfile";


    public static final String STOP_THE_APP = "stop the app";

    //MO
    public static final String MO_KEYWORD = ".KAP";
    /**
     * Built by concatenation, so the value is ".KAP MO"; MO_ACTION_SENDAPPMESSAGE below is
     * likewise ".KAP AM", and both follow any change to MO_KEYWORD.
     */
    public static final String MO_KEYWORD_NORMAL = MO_KEYWORD + " MO";
    public static final String MO_ACTION_LOGIN = "LOGIN";
    public static final String MO_ACTION_PING = "PING";
    public static final String MO_ACTION_REG = "KOLONY";
    public static final String MO_ACTION_JSON = ".K#";
    public static final String MO_ACTION_POKE = "poke";
    public static final String MO_ACTION_COMMENT = "kom";
    public static final String MO_ACTION_MLSTATUS = "kast";
    public static final String MO_ACTION_COMMENT_GROUP = ".KGROUP __SEND_APP";
    public static final String MO_ACTION_FOLLOW = "follow";
    public static final String MO_ACTION_MODE_OFF = "off";
    public static final String MO_ACTION_MODE_ON = "on";
    public static final String MO_ACTION_MODE_EX = "ex";
    public static final String MO_ACTION_SHARE = "transfer";
    public static final String MO_ACTION_XFOLLOW = "xfollow";
    public static final String MO_ACTION_BUY = "points";
    /**
     * The set actions end in a space, so a value can be appended directly; trimming these strings
     * would run the action word and the value together.
     */
    public static final String MO_ACTION_SET_GENDER = "set g ";
    public static final String MO_ACTION_SET_BIRTHDAY= "set b ";
    public static final String MO_ACTION_SET_NAME = "set n ";
    public static final String MO_ACTION_SENDAPPMESSAGE = MO_KEYWORD + " AM";

    //points
    public static final String GENERIC_POINT = "KX";
    public static final int LOW_POINT_THRESHOLD = 50;

    //MT
    public static final String MT_KEYWORD_LOGIN = MO_ACTION_LOGIN;
    /**
     * Login and ping reuse the MO strings, so the same word serves both directions and changing
     * the MO value changes the MT keyword too.
     */
    public static final String MT_KEYWORD_PING = MO_ACTION_PING;
    public static final String MT_KEYWORD_REG = "REG";
    /**
     * Many MT keywords are prefixes of others in their family (REG of REG1 to REG4, DING of DING:
     * and DING!, POPP of POPP: and POPP!, JSON of JSON_SMS, SHARE of SHARE7 and SHARE8, KOINZ of
     * KOINZ1 to KOINZ3, FREN of FREN1 to FREN6, KCHEK of KCHEK2 to KCHEK6), so any startsWith test
     * must try the longer keyword first or the shorter one matches instead.
     */
    public static final String MT_KEYWORD_REG_SUCCESSFULL = "REG1";
    public static final String MT_KEYWORD_POKE = "DING:";
    public static final String MT_KEYWORD_POKE_BANG = "DING!";
    public static final String MT_KEYWORD_POKE_KEYWORD = "DING";

    public static final String MT_KEYWORD_COMMENT = "POPP:";
    public static final String MT_KEYWORD_COMMENT_BANG = "POPP!";
    public static final String MT_KEYWORD_COMMENT_KEYWORD = "POPP";
    public static final String MT_KEYWORD_REG_REACTIVATE = "REG2";
    public static final String MT_KEYWORD_REG_STOP= "REG3";
    public static final String MT_KEYWORD_REG_ERROR = "REG4";
    public static final String MT_KEYWORD_VERIFY_SUCCESSFULL = "*klyqme*";
    public static final String MT_KEYWORD_MLSTATUS = "BOMM";
    public static final String MT_KEYWORD_JSON = "JSON";
    public static final String MT_KEYWORD_JSON_SMS = "JSON_SMS";
    public static final String MT_KEYWORD_SHARE = "SHARE";
    public static final String MT_KEYWORD_KOINZ = "KOINZ";
    public static final String MT_KEYWORD_KOINZ_SUCCESS= "KOINZ1";
    public static final String MT_KEYWORD_KOINZ_FAIL= "KOINZ2";
    public static final String MT_KEYWORD_KOINZ_NO_BALANCE= "KOINZ3";

    public static final String MT_KEYWORD_SHARE_RECEIPT= "SHARE8";
    public static final String MT_KEYWORD_SHARE_PAYMENT_ACCEPT = "SHARE7";

    public static final String MT_KEYWORD_FREN = "FREN";
    public static final String MT_KEYWORD_FREN1 = "FREN1";
    public static final String MT_KEYWORD_FREN2 = "FREN2";
    public static final String MT_KEYWORD_FREN3 = "FREN3";
    public static final String MT_KEYWORD_FREN4 = "FREN4";
    public static final String MT_KEYWORD_FREN5 = "FREN5";
    public static final String MT_KEYWORD_FREN6 = "FREN6";


    public static final String MT_KEYWORD_LOC = "LOC";
    public static final String MT_KCHEK = "KCHEK";
    public static final String MT_KCHEK_FIND_FREN = "KCHEK2";
    public static final String MT_KCHEK_LATLONG = "KCHEK4";
    public static final String MT_KCHEK_NEARBY = "KCHEK3";
    public static final String MT_KCHEK_FREN_NOT_FOUND = "KCHEK6";


    /**
     * The three prefixes differ only in the number of spaces before the newline (one, two, three),
     * and none is a prefix of another: in " \n" the second character is already the newline, so a
     * startsWith test on one never matches the others.
     */
    public static final String MT_PREFIX = " \n";
    public static final String MT_PREFIX_MLSTATUS = "  \n";
    public static final String MT_PREFIX_SPECIAL = "   \n";



    /**
     * Stored as lowercase text, so String comparisons against it are case-sensitive.
     */
    public static final String MT_COMPRESSION_KEY = "1f8b";
    public static final String APPTX_PULL = "pull";


    /**
     * A different string from MT_KCHEK_LATLONG ("KCHEK4") despite the similar name; the two are
     * not interchangeable.
     */
    public static final String KCHEK_LATLONG = "KCHEK_LATLONG";


    //Follower Layout
    public static final int fragment_my_profile = 11112222;
    /**
     * MT_MODE_SMS_ONLY is 0, so MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + n reduces to 100 + n:
     * this id is 100, comment_fragment 101, and the list runs to fragment_invite at 121.
     */
    public static final int poke_fragment = MT_MODE_SMS_ONLY + 100;
    public static final int comment_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 1;
    public static final int mlstatus_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 2;
    public static final int dialog_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 3;

    public static final int follower_profile_fragment1 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 4;
    public static final int follower_profile_fragment2 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 5;
    public static final int follower_profile_fragment3 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 6;
    public static final int follower_profile_fragment4 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 7;
    public static final int follower_profile_fragment5 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 8;
    public static final int follower_profile_fragment6 = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 9;
    public static final int discover_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 10;
    public static final int comment_group_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 11;
    public static final int comment_inbox = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 12;

    public static final int googleplay_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 13;
    public static final int share_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 14;



    /**
     * The buy-point ids are 115 to 117 and 119, with mlstatus_kast_fragment taking 118 between
     * them; values follow n, not the names.
     */
    public static final int buy_point_fragment_low_balance = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 15;
    public static final int buy_point_fragment_purchase_successfull = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 16;
    public static final int buy_point_fragment_purchase_fail = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 17;
    public static final int mlstatus_kast_fragment = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 18;
    public static final int buy_point_fragment_no_balance = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 19;
    public static final int fragment_addressbook = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 20;
    public static final int fragment_invite = MT_MODE_SMS_ONLY + 100 + MT_MODE_SMS_ONLY + 21;





    /**
     * Fixed literals 810 to 812, outside the computed 100 to 121 range above.
     */
    public static final int kchek_fragment = 810;
    public static final int kchek_fragment_list_fren = 811;
    public static final int kchek_fragment_fren = 812;










    //        DOMAIN

    public static final int fragmentId_home= 201;
    /**
     * Consecutive ids from 201 (home, just above) to 223 (blockList), each one more than the last.
     */
    public static final int fragmentId_location= 201+1;
    public static final int fragmentId_user_profile= 201+2;
    public static final int fragmentId_others_profile= 201+3;
    public static final int fragmentId_messages_inbox= 201+4;
    public static final int fragmentId_store_overview= 201+5;
    public static final int fragmentId_help= 201+6;
    public static final int fragmentId_following= 201+7;
    public static final int fragmentId_follower= 201+8;
    public static final int fragmentId_message_details= 201+9;
    public static final int fragmentId_create_group = 201+10;
    public static final int fragmentId_group_info= 201+11;
    public static final int fragmentId_msisdn_verification= 201+12;
    public static final int fragmentId_signup= 201+13;
    public static final int fragmentId_tutorial= 201+14;
    public static final int fragmentId_setup_profle= 201+15;
    public static final int fragmentId_setup_following= 201+16;
    public static final int fragmentId_error= 201+17;
    public static final int fragmentId_search= 201+18;
    public static final int fragmentId_groupAPI= 201+19;
    public static final int fragmentId_userAPI= 201+20;
    public static final int fragmentId_addressBook= 201+21;
    public static final int fragmentId_blockList= 201+22;


    public static final int fragmentId_about= 1111;
    public static final int fragmentId_UnSubscribe= 1112;

    /**
     * Across all fragment ids in this class (100 to 121, 200, 201 to 223, 810 to 812, 1111, 1112
     * and 11112222) no value repeats, so each can identify a screen alone; a new id should avoid
     * these values.
     */
    public static final int fragmentId_discover= 200;


    /**
     * Each string equals the name of its constant.
     */
    public static final String INTENT_KCHEK_SMS = "INTENT_KCHEK_SMS";
    public static final String INTENT_KCHEK_NEARBYLIST = "INTENT_KCHEK_NEARBYLIST";

    public static final String INTENT_FROM_SUBMIT_REG = "INTENT_FROM_SUBMIT_REG";
    public static final String INTENT_FROM_WEL_REG = "INTENT_FROM_WEL_REG";

    public static final String INTENT_FROM_SETUP_PROFILE = "INTENT_FROM_SETUP_PROFILE";

    /**
     * These Booleans are objects, not compile-time constants, so they are set in textual order
     * when the class initializes; the qualified GlobalVar reference would still compile if the
     * lines moved above DEFAULT_INTER_DOMAIN, but the copied value would then be null, so each
     * must stay below the field it copies.
     */
    public static final Boolean DEFAULT_GROUP_FEATURE = GlobalVar.DEFAULT_INTER_DOMAIN;

    public static final Boolean DEFAULT_SMS_MODE_FEATURE = GlobalVar.DEFAULT_GROUP_FEATURE;

    public static final Boolean DEFAULT_LOCATION_MODE_FEATURE =  GlobalVar.DEFAULT_SMS_MODE_FEATURE;






    /**
     * Ends in a space, so a value can follow it directly.
     */
    public static final String POINTS = "CPOINTS ";
    /**
     * Each code is the previous one plus 1, so POKE is 1, COMMENT 2, on to REG at 14; inserting or
     * removing a line in the chain renumbers every code after it.
     */
    public static final int ACTION_POKE = 1;
    public static final int ACTION_COMMENT = ACTION_POKE + 1;
    public static final int ACTION_STATUS = ACTION_COMMENT + 1;
    public static final int ACTION_FOLLOW = ACTION_STATUS + 1;
    public static final int ACTION_XFOLLOW = ACTION_FOLLOW + 1;
    public static final int ACTION_SHARE = ACTION_XFOLLOW + 1;
    public static final int ACTION_PING = ACTION_SHARE + 1;
    public static final int ACTION_LOC = ACTION_PING + 1;
    public static final int ACTION_SETMODE = ACTION_LOC + 1;
    public static final int ACTION_BUYPOINTS = ACTION_SETMODE + 1;
    public static final int ACTION_SETGENDER = ACTION_BUYPOINTS + 1;
    public static final int ACTION_SETBIRTHDAY = ACTION_SETGENDER + 1;
    public static final int ACTION_SETNAME = ACTION_SETBIRTHDAY + 1;
    public static final int ACTION_REG = ACTION_SETNAME + 1;
    /**
     * Adds 4 instead of 1, so this is 18 and 15 to 17 go unused; the welcome codes are 18 to 20
     * and CHECKIN is 21.
     */
    public static final int ACTION_WELCOME_POKE = ACTION_REG + 4;
    public static final int ACTION_WELCOME_KOM = ACTION_WELCOME_POKE + 1;
    public static final int ACTION_WELCOME_KAST = ACTION_WELCOME_KOM + 1;
    public static final int ACTION_CHECKIN = ACTION_WELCOME_KAST + 1;
    public static final int ACTION_JSON = ACTION_CHECKIN + 1;
    public static final int ACTION_CLOSE_CHATGROUP = ACTION_JSON + 1;
    public static final int ACTION_JOIN_CHATGROUP = ACTION_CLOSE_CHATGROUP + 1;
    public static final int ACTION_LEAVE_CHATGROUP = ACTION_JOIN_CHATGROUP + 1;
    public static final int ACTION_SEND_CHATGROUP = ACTION_LEAVE_CHATGROUP + 1;
    public static final int ACTION_OPEN_CHATGROUP = ACTION_SEND_CHATGROUP + 1;
    public static final int ACTION_SETCHATGROUPNAME = ACTION_OPEN_CHATGROUP + 1;
    public static final int ACTION_ERROR_LOG = ACTION_SETCHATGROUPNAME + 1;

    public static final int ACTION_JSON_SMS = ACTION_ERROR_LOG + 1;
    public static final int ACTION_UPDATE_TIMESTAMP_GCMID = ACTION_JSON_SMS + 1;
    public static final int ACTION_SETAPPUSER = ACTION_UPDATE_TIMESTAMP_GCMID + 1;

    /**
     * Ends the chain at 33: JSON is 22, the chat group codes 23 to 28, ERROR_LOG 29, JSON_SMS 30,
     * UPDATE_TIMESTAMP_GCMID 31 and SETAPPUSER 32.
     */
    public static final int ACTION_OP = ACTION_SETAPPUSER + 1;



    /**
     * From here the ACTION_ prefix names String constants rather than the int codes above, so a
     * constant's type, not its prefix, tells which set it belongs to; these first ones are plain
     * words, not package-qualified.
     */
    public static final String ACTION_GETUSERINFO_DONE = "ACTION_GETUSERINFO_DONE";

    public static final String ACTION_GETMSISDN_DONE = "ACTION_GETMSISDN_DONE";
    public static final String ACTION_GETPROFILE_DONE = "ACTION_GETPROFILE_DONE";
    public static final String ACTION_GETPROFILE_RANDOM_DONE = "ACTION_GETPROFILE_RANDOM_DONE";
    public static final String ACTION_GETMSISDN_KWHONICK_DONE = "ACTION_GETMSISDN_KWHONICK_DONE";
    public static final String ACTION_GETBOMM_DONE = "ACTION_GETBOMM_DONE";
    public static final String ACTION_GETRANDOMUSERS_DONE = "ACTION_GETRANDOMUSERS_DONE";

    /**
     * Matching is on the whole text, so the exact spelling, including mixed case such as
     * destroyMsg and showSD below, must agree wherever the same action is used.
     */
    public static final String ACTION_MO_DELIVER = "com.belvafen.circle.app.action.mo.deliver";
    public static final String ACTION_MO_SENT = "com.belvafen.circle.app.action.mo.sent";

    public static final String ACTION_RELOAD_DESTRUCT_MSG = "com.belvafen.circle.app.action.reload.comment.destroyMsg";
    /**
     * This string is a prefix of every reload.comment.* action around it (destroyMsg, input,
     * sendsticker, sendfile, showsticker, showSD), so only exact equality tells them apart.
     */
    public static final String ACTION_RELOAD_COMMENT = "com.belvafen.circle.app.action.reload.comment";
    public static final String ACTION_RELOAD_INPUT = "com.belvafen.circle.app.action.reload.comment.input";
    public static final String ACTION_RELOAD_CONTACTS = "com.belvafen.circle.app.action.reload.contacts";
    public static final String ACTION_RELOAD_GROUPINFO = "com.belvafen.circle.app.action.reload.group.info";
    public static final String ACTION_REMOVE_FROM_GROUP = "com.belvafen.circle.app.action.remove.group";
    public static final String ACTION_RELOAD_STICKER = "com.belvafen.circle.app.action.reload.sticker";

    public static final String ACTION_SHARE_RECEIPT = "com.belvafen.circle.app.action.share.receipt";

    public static final String ACTION_RELOAD_SENDSTICKER = "com.belvafen.circle.app.action.reload.comment.sendsticker";
    public static final String ACTION_RELOAD_SENDFILE= "com.belvafen.circle.app.action.reload.comment.sendfile";
    public static final String ACTION_RELOAD_SHOW_STICKER = "com.belvafen.circle.app.action.reload.comment.showsticker";
    public static final String ACTION_RELOAD_SHOW_SD = "com.belvafen.circle.app.action.reload.comment.showSD";
    public static final String ACTION_RELOAD_EMOJI = "com.belvafen.circle.app.action.reload.emoji";
    public static final String ACTION_RELOAD_MLSTATUS = "com.belvafen.circle.app.action.reload.mlstatus";

    /**
     * These four use a .fragment. path rather than .action., and ACTION_RELOAD_SHOW_APP below ends
     * in game rather than app, so the text cannot be rebuilt from the constant names.
     */
    public static final String ACTION_RELOAD_OTHERS_PROFILE = "com.belvafen.circle.app.fragment.frenprofile.userinfo";
    public static final String ACTION_RELOAD_SEARCH_LIST = "com.belvafen.circle.app.fragment.findnickname.search";
    public static final String ACTION_RELOAD_HOME_FEATURED_LIST = "com.belvafen.circle.app.fragment.home.featurelist";
    public static final String ACTION_RELOAD_DISCOVER_FEATURED_LIST = "com.belvafen.circle.app.fragment.discover.featurelist";
    public static final String ACTION_RELOAD_SHOW_STORE = "com.belvafen.circle.app.action.reload.show.store";
    public static final String ACTION_RELOAD_SHOW_APP = "com.belvafen.circle.app.action.reload.show.game";


    /**
     * Operation names each paired with a second key string; five of the six keys are the same text
     * "data", with only the featured-users one using "featured", so a key alone does not tell the
     * operations apart, and setusermode is all lowercase unlike the others.
     */
    public static final String OP_CHECKAPPUSER = "checkAppUser";
    public static final String OP_CHECKAPPUSER_DATA = "data";
    public static final String OP_SEARCHNICKNAME = "searchNickname";
    public static final String OP_SEARCHNICKNAME_DATA = "data";
    public static final String OP_GETUSERINFOBYNICKNAME = "getUserInfobyNickname";
    public static final String OP_GETUSERINFOBYNICKNAME_DATA = "data";
    public static final String OP_GETFEATUREDUSERS = "getFeaturedUsers";
    public static final String OP_GETFEATUREDUSERS_FEATURED = "featured";
    public static final String OP_GETCHATGROUP = "getChatGroup";
    public static final String OP_GETCHATGROUP_DATA = "data";
    public static final String OP_SETUSERMODE = "setusermode";
    public static final String OP_SETUSERMODE_DATA = "data";


    public static final String ACTION_DOWNLOAD_CONTENT = "com.belvafen.circle.app.action.download.content";


    public static final String ACTION_GOT_DATA_NETWORK = "com.belvafen.circle.app.action.gotdatanetwork";
    public static final String ACTION_NO_DATA_NETWORK = "com.belvafen.circle.app.action.nodatanetwork";

    /**
     * The mkey variant extends this string with ".mkey", so a startsWith test on
     * ACTION_MSISDN_VERIFIED also matches it; only equals keeps the two apart.
     */
    public static final String ACTION_MSISDN_VERIFIED = "com.belvafen.circle.app.action.verify";
    public static final String ACTION_MSISDN_VERIFIED_MKEY = "com.belvafen.circle.app.action.verify.mkey";
    public static final String ACTION_MSISDN_APP_REGISTERED = "com.belvafen.circle.app.action.registered";

    /**
     * Four registration outcome actions sharing the action.reg. path, each ending in a different
     * word.
     */
    public static final String ACTION_REG_SUCCESSFULL = "com.belvafen.circle.app.action.reg.success";
    public static final String ACTION_REG_FAILED= "com.belvafen.circle.app.action.reg.failed";
    public static final String ACTION_REG_STOP = "com.belvafen.circle.app.action.reg.stop";
    public static final String ACTION_REG_REACTIVATE= "com.belvafen.circle.app.action.reg.reactivate";

}
