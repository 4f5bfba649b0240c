/*
 * Keeps the local follow table, the account row and stored status posts in step with a web API for
 * the nickname given at construction. Each request is built in an AsyncTask and sent through
 * AQuery with the app and API key headers. Its JSON reply is handled later in a callback, which
 * writes to MainApplication.database and then reports to an OnUpdateUser or OnUpdateFollow
 * listener. A profile fetch for another user stores the relation it reads and starts a status-list
 * fetch that uses it, while a fetch that turns out to be the account's own number updates the
 * account row instead. Follower and following lists arrive in pages whose offsets live in shared
 * fields: the page at offset 0 clears the stored list, and qualifying pages start the next
 * request. Phone numbers written to follow rows are first turned into a salted SHA-256 hex digest.
 */
package com.belvafen.circle.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Subscriber {

	private static final String THIS_FILE = "Subscriber";
	private String nickname;
	private String relation;
	public static final int max_user = 3;
	/**
	 * Supplies the webapi endpoint used by every request here and the thumb_url and image_url
	 * prefixes used by updateSelf.
	 */
	private WebURLApi WebURL;
	private AQuery aq;
    /**
     * Follower paging state. The offset is reset to 0 by updateUserFollow and updateFollower and
     * advanced by saveFollowerIntoDB after a full page. The next UpdateFollower reads it both when
     * building its request and when its reply decides whether to clear the table.
     */
    private int follower_offset = 0;
    private int follower_limit = 50;
    /**
     * No further follower page is requested once the offset reaches this value, so with a limit of
     * 50 the chain fetches at most the pages at offsets 0 and 50.
     */
    private int follower_sync_max_limit = 100;
    /**
     * Following paging state, reset the same way as the follower offset but advanced by
     * saveFollowingIntoDB from the reported total; see the worked example there.
     */
    private int following_offset = 0;
    private int following_limit = 50;
    private int following_sync_max_limit = 100;

    /**
     * The most recent task of each chain; the field is reassigned for every page and is only
     * written, never read, in this class.
     */
    private UpdateFollower updateFollower;
    private UpdateFollowing updateFollowing;

	private Context context;
	private OfficalAccountApi officalAcount;
	/**
	 * Passed to AppTxApi.insertAppTx when a profile request falls back to SMS; it stays null
	 * unless a caller assigns it.
	 */
	public String fragmentID;
	private Account account;
	private OnUpdateUser updateUserListener;
	private OnUpdateFollow updateFollowListener;
	
	/**
	 * There is one overload per listener type, so one Subscriber can hold one of each. Calling
	 * again with the same type replaces the earlier listener.
	 */
	public void setListener(OnUpdateUser listener) {

		this.updateUserListener = listener;
	}
	
	public void setListener(OnUpdateFollow listener) {

		this.updateFollowListener = listener;
	}

	/**
	 * Context, AQuery, account and URL holder are copied from MainApplication's statics at this
	 * moment, so those must already be set; a later reassignment of those statics is not picked up
	 * by this object.
	 */
	public Subscriber(String nickname) {
		this.context = MainApplication.applicationContext;
		aq = MainApplication.getAquery();
		account = MainApplication.account;
		WebURL = MainApplication.getWebURLApi();
		officalAcount = new OfficalAccountApi();
		this.nickname = nickname;
	}
	/**
	 * Leaves every field unset. Methods that make requests or use context, aq, WebURL or
	 * officalAcount will throw unless the nickname constructor is used instead.
	 */
	public Subscriber() {
	}
	/**
	 * Copies the first stored follow row for this nickname into a Follower. With no row it returns
	 * a Follower whose msisdn is "0", which callers can test to tell an unknown user apart; every
	 * other field of that object stays unset.
	 */
	public Follower getUserInfo() {
		Cursor curFollow = MainApplication.database.getFollowInfo(nickname);
		Logger.d(THIS_FILE, "get follow info");
		Follower follow = new Follower();
		Logger.d(THIS_FILE, "Get Subscriber Info from DB : "+nickname+" Count : + "+curFollow.getCount());
		try {
			if (curFollow.getCount() > 0) {
				curFollow.moveToFirst();
					Logger.d(THIS_FILE, "Get Subscriber Info from DB : "+nickname);
					follow.setMsisdn(curFollow.getString(curFollow.getColumnIndex(Follower.USER_MSISDN)));
					follow.setMlstatus(curFollow.getString(curFollow.getColumnIndex(Follower.USER_MLSTATUS)));
					follow.setMlstatustime(curFollow.getString(curFollow.getColumnIndex(Follower.USER_MLSTATUS_TIME)));
					follow.setNickname(curFollow.getString(curFollow.getColumnIndex(Follower.USER_NICKNAME)));
					follow.setStatusid(curFollow.getString(curFollow.getColumnIndex(Follower.USER_STATUSID)));
					follow.setBirthday(curFollow.getString(curFollow.getColumnIndex(Follower.USER_BIRTHDAY)));
					follow.setGender(curFollow.getString(curFollow.getColumnIndex(Follower.USER_GENDER)));
					follow.setLocation(curFollow.getString(curFollow.getColumnIndex(Follower.USER_LOC)));
					follow.setName(curFollow.getString(curFollow.getColumnIndex(Follower.USER_NAME)));
					follow.setPoints(curFollow.getString(curFollow.getColumnIndex(Follower.USER_POINTS)));
					follow.setThumb(curFollow.getString(curFollow.getColumnIndex(Follower.USER_THUMB)));
					follow.setImage(curFollow.getString(curFollow.getColumnIndex(Follower.USER_IMAGE)));
					follow.setFollowing_no(curFollow.getString(curFollow.getColumnIndex(Follower.USER_FOLLOWING_NO)));
					follow.setFollower_no(curFollow.getString(curFollow.getColumnIndex(Follower.USER_FOLLOWER_NO)));
					follow.setFriends_no(curFollow.getString(curFollow.getColumnIndex(Follower.USER_FRIENDS_NO)));
					follow.setMlstatus_no(curFollow.getString(curFollow.getColumnIndex(Follower.USER_MLSTATUS_NO)));
					follow.setRank(curFollow.getString(curFollow.getColumnIndex(Follower.USER_RANK)));
					follow.setRelation(curFollow.getString(curFollow.getColumnIndex(Follower.USER_RELATION)));
					follow.setUserType(curFollow.getString(curFollow.getColumnIndex(Follower.USER_TYPE)));
					follow.setUpdates(curFollow.getString(curFollow.getColumnIndex(Follower.USER_UPDATES)));
					follow.setStart_date(curFollow.getString(curFollow.getColumnIndex(Follower.USER_START_DATE)));
			} else {
				follow = new Follower();
				follow.setMsisdn("0");
			}
		} finally {
			// The cursor is closed on every path, including when reading a column throws.
			if (curFollow != null)
				curFollow.close();
		}

		return follow;
	}

	/**
	 * The answer arrives only through updateUserListener.onValidateUser, which is called without a
	 * null check, so the OnUpdateUser listener must be set before this is called.
	 */
	public void validateUser() {
		new validateUserTask().execute(new String[] { nickname });
	}

	/*
	 * Update user (kast/ML) status using subscriber's nickname.
	 */

	public void updateUser(String nick, String msisdn, String mlstatus,
			String statusid, String mlstatustime) {
		// An existing row is updated with the smaller value set from getDbContentValuesGeneral
		// rather than the full set used for inserts. A missing row is inserted as an anonymous
		// user with empty profile columns. The number is hashed before storing in both cases.
		Cursor curFollower = MainApplication.database.getFollowInfo(nick);
		try {
			if (curFollower.getCount() > 0) {
				Follower follower = new Follower();
				follower.setMsisdn(encryptNumber(msisdn));
				follower.setMlstatus(mlstatus);
				follower.setMlstatustime(mlstatustime);
				follower.setNickname(nick);
				follower.setStatusid(statusid);
				MainApplication.database.updateFollow(follower.getDbContentValuesGeneral());
			} else {
				Follower follower = new Follower();
				follower.setMsisdn(encryptNumber(msisdn));
				follower.setMlstatus(mlstatus);
				follower.setMlstatustime(mlstatustime);
				follower.setNickname(nick);
				follower.setStatusid(statusid);
				follower.setBirthday(null);
				follower.setGender(null);
				follower.setLocation(null);
				follower.setName(null);
				follower.setPoints(null);
				follower.setThumb(null);
				follower.setImage(null);
				follower.setFollowing_no(null);
				follower.setMlstatus_no(null);
				follower.setRank(null);
				follower.setUserType(Follower.ANONYMOUS);
				MainApplication.database.insertFollow(follower.getDbContentValues());
			}

		} finally {
			if (curFollower != null)
				curFollower.close();
		}

	}

	/*
	 * Update user (kast/ML) status using subscriber's nickname.
	 */
	public void updateUser(String nick, String msisdn, String mlstatus,
			String statusid, String mlstatustime, String birthday,
			String gender, String name, String following_no,
			String follower_no, String friends_no, String rank, String relation,
			String image, String thumb, String updates, String start_date) {
		// Location, points and status count are always null here. The type starts as anonymous so
		// that a fresh insert is typed that way.
		Follower follower = new Follower();
		follower.setMsisdn(encryptNumber(msisdn));
		follower.setMlstatus(mlstatus);
		follower.setMlstatustime(mlstatustime);
		follower.setNickname(nick);
		follower.setStatusid(statusid);
		follower.setBirthday(birthday);
		follower.setGender(gender);
		follower.setLocation(null);
		follower.setName(name);
		follower.setPoints(null);
		follower.setThumb(thumb);
		follower.setImage(image);
		follower.setFollowing_no(following_no);
		follower.setFollower_no(follower_no);
		follower.setFriends_no(friends_no);
		follower.setMlstatus_no(null);
		follower.setRank(rank);
		follower.setRelation(relation);
		follower.setUserType(Follower.ANONYMOUS);
		follower.setUpdates(updates);
		follower.setStart_date(start_date);

		// The existence check runs after the Follower is built. Either way every column is written
		// from the arguments, and fields given as null overwrite stored values; only a new row is
		// typed anonymous, stored rows keep their type (follower, following).
		Cursor curFollower = MainApplication.database.getFollowInfo(nick);
		try {
			if(curFollower.getCount()>0){
				ContentValues values = follower.getDbContentValues();
				values.remove(Follower.USER_TYPE);
				MainApplication.database.updateFollow(values);
			}else{
				 MainApplication.database.insertFollow(follower.getDbContentValues());
			}
		} finally {
			if (curFollower != null)
				curFollower.close();
		}

	}

	/**
	 * Writes the own account's profile from the reply's data object, reloads the profile through
	 * ActionApi, tells the listener and asks AQuery for the new image URLs. The msisdn argument is
	 * stored as given, without hashing, unlike follow rows. Any missing key in data makes
	 * getString throw JSONException to the caller before the account is written.
	 */
	public void updateSelf(JSONObject returnObj, String msisdn)
			throws JSONException {
		if (returnObj.getJSONObject("data") != null) {
			Logger.d(THIS_FILE,"Update account");
			Account account = new Account();
			String dbirth = returnObj.getJSONObject("data").getString("birthday");
			// Only the text before the first space is kept, so a value of the form "day time"
			// keeps the day part, and a value with no space is kept whole.
			String[] dobs = dbirth.split(" ");
			UserProfile userprofile = new UserProfile(context);
			account.setBirthday(dobs[0]);
			account.setGender(userprofile
					.Gender(returnObj.getJSONObject("data").getString("gender")));
			account.setLocation(null);
			account.setMsisdn(msisdn);
			account.setName(returnObj.getJSONObject("data").getString("name"));
			account.setMlstatus(returnObj.getJSONObject("data").getString(
					"mlstatus"));
			account.setStatusid(returnObj.getJSONObject("data").getString(
					"status_id"));
			account.setPoints(returnObj.getJSONObject("data").getString(
					"points"));
			account.setMlstatustime(returnObj.getJSONObject("data").getString(
					"timestamp"));
			account.setNickname(returnObj.getJSONObject("data").getString(
					"nickname"));
			// The current time in milliseconds is appended so the thumbnail and image URLs differ
			// on every update, which keeps AQuery from reusing an image cached under an earlier
			// URL.
			account.setThumb(WebURL.thumb_url + returnObj.getJSONObject("data").getString(
					"nickname") + "&time=" + System.currentTimeMillis());
			account.setImage(WebURL.image_url + returnObj.getJSONObject("data").getString(
					"nickname") + "&time=" + System.currentTimeMillis());
					
			account.setFollowing_no(returnObj.getJSONObject("data").getString(
					"following"));
			account.setFollower_no(returnObj.getJSONObject("data").getString(
					"followers"));
			account.setFriends_no(returnObj.getJSONObject("data").getString(
					"friends"));
			account.setMlstatus_no(returnObj.getJSONObject("data").getString(
					"updates"));
			account.setRank(returnObj.getJSONObject("data").getString("rank"));
			MainApplication.database.updateAccount(account);
			ActionApi actionapi = new ActionApi(context);
			actionapi.getUserProfile();
			if (updateUserListener != null) {
				Logger.d(THIS_FILE,"Update UI 1");
				updateUserListener.onUpdateUserInfo(true);
			}
		     aq.image(actionapi.thumb);
		     aq.image(actionapi.image);

		}
	}

	/**
	 * With a null nickname nothing is sent and no listener is called. A non-null intent_action is
	 * broadcast as a bare action once a successful reply has been stored.
	 */
	public void updateUserfromServer(String intent_action) {
		if (nickname != null)
			new updateUserInfo().execute(new String[] { nickname,
					intent_action });
	}

	/**
	 * doInBackground only issues the call and returns true, so its result says nothing about the
	 * request. All reply handling happens in the AQuery callback after the task has finished.
	 */
	private class updateUserInfo extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// params is final because the callback reuses the same map as the SMS fallback payload
			// when the HTTP request fails.
			final Map<String, Object> params = new HashMap<String, Object>();
			// A fresh Account is loaded from the database for the session key and own number,
			// instead of using the account field set in the constructor.
			Account account = new Account();
			account.LoadProfileFromDB(context);

			params.put("op", "getUserInfobyNickname");
			params.put("lkey", account.getLKey());
			params.put("nickname", args[0].toString());
			params.put("source_msisdn", account.msisdn);
			// Captured as final so the callback can still read it after doInBackground has
			// returned.
			final String sendback_intent = args[1] != null ? args[1].toString() : null;

			aq.ajax(WebURL.webapi, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject returnObj,
								AjaxStatus status) {
							// Only HTTP 200 is parsed. Any other status, including a failed
							// connection, reports false to the listener and resends the same
							// request by SMS.
							if (status.getCode() == 200) {
								Logger.d(THIS_FILE,returnObj.toString());
								try {
									// A 200 reply whose rdesc is not "OK" is dropped with no
									// listener call and no broadcast.
									if (returnObj.get("rdesc").toString()
											.equals("OK")) {
										JSONObject info = (JSONObject) returnObj
												.get("data");
										Logger.d(THIS_FILE,info.toString());
										String nickname = null;
										String msisdn = null;
										String mlstatus = null;
										String statusid = null;
										String timestamp = null;
										String birthday = null;
										String gender = null;
										String name = null;
										String following_no = null;
										String follower_no = null;
										String friends_no = null;
										String rank = null;
										String relation = null;
										String image = null;
										String thumbnail = null;
										String updates = null;
										String start_date = null;


										// Each value stays null when its key is absent or JSON
										// null, and updateUser then writes that null over the
										// stored column.
										if (!info.isNull("nickname")) {
											nickname = info
													.getString("nickname");
										}
										if (!info.isNull("msisdn")) {
											msisdn = info
													.getString("msisdn");
										}	 
										if (!info.isNull("mlstatus")) {
											mlstatus = info
													.getString("mlstatus");
										}
										if (!info.isNull("status_id")) {
											statusid = info
													.getString("status_id");
										}

										if (!info.isNull("timestamp")) {
											timestamp = info
													.getString("timestamp");
										}

										if (!info.isNull("birthday")) {
											birthday = info.getString("birthday");
										}

										if (!info.isNull("gender")) {
											gender = info.getString("gender");
										}

										if (!info.isNull("name")) {
											name = info.getString("name");
										}
										
										if (!info.isNull("following")) {
											following_no = info.getString("following");
										}
										
										if (!info.isNull("followers")) {
											follower_no = info.getString("followers");
										}

										if (!info.isNull("friends")) {
											friends_no = info.getString("friends");
										}

										if (!info.isNull("rank")) {
											rank = info.getString("rank");
										}

										if (!info.isNull("relation")) {
											relation = info.getString("relation");
										}

										if (!info.isNull("image")) {
											image = info
													.getString("image");
										}
										if (!info.isNull("thumbnail")) {
											thumbnail = info
													.getString("thumbnail");
										}

										if (!info.isNull("updates")) {
											updates = info.getString("updates");
										}

										if (!info.isNull("start_date")) {
											start_date = info.getString("start_date");
										}
										
										// The reply is treated as the account's own user when its
										// msisdn matches the account's number, ignoring case. In
										// that case the account row is updated instead of a follow
										// row, and no status fetch is started.
										if(info.getString("msisdn").equalsIgnoreCase(MainApplication.getAccount().getMsisdn())){
											updateSelf(returnObj, MainApplication.getAccount().getMsisdn());
										}else{
											updateUser(nickname, msisdn,
													mlstatus, statusid, timestamp, birthday, gender, name, following_no, follower_no, friends_no, rank, relation, image, thumbnail, updates, start_date);
											// The relation is kept in the shared field because
											// updateUserMLStatus reads it only when its own reply
											// arrives. A later profile fetch on this object
											// replaces it.
											Subscriber.this.relation = relation;
											// The hashed number is passed as a second argument,
											// but the status task reads only args[0].
											new updateUserMLStatus().execute(
													new String[] { info.getString("nickname"),
															encryptNumber(info.getString("msisdn"))});
										}
										   
											 // The listener call and the broadcast run after
											 // either branch's stores have been done.
											 if (updateUserListener != null) {
													updateUserListener.onUpdateUserInfo(true);
											}
											if (sendback_intent != null) {
												Intent intent_action = new Intent();
												intent_action.setAction(sendback_intent);
												context.sendBroadcast(intent_action);
											}
											
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								if (updateUserListener != null) {
									updateUserListener.onUpdateUserInfo(false);
								}
								// The fallback sends the same op, session key, nickname and own
								// number that the HTTP request carried.
								try {
									requestFrenProfileViaSMS(params);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
						
							}
						}
					}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key",
					new PreferencesWrapper(context).getApiKey()));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
	}
	
	/**
	 * The apptx value is produced from the JSON text before apptx itself is added and is keyed by
	 * fragmentID. It is then put into the same message that goes out by SMS.
	 */
	private void requestFrenProfileViaSMS(Map<String, Object> params) throws JSONException, UnsupportedEncodingException {
		   ActionApi actionApi = new ActionApi(MainApplication.applicationActivity);
		    // The request map is turned back into JSON by copying its keys and values.
		    JSONObject kastmessage = new JSONObject(params); 
			 Logger.d(THIS_FILE,"SMS JSON : "+kastmessage.toString());
			 AppTxApi appTx = new AppTxApi(MainApplication.applicationActivity);
			  kastmessage.put("apptx", appTx.insertAppTx(this.fragmentID, kastmessage.toString()));
			actionApi.sendJSONviaSMS(kastmessage);
		}

	/**
	 * Replaces the stored status posts of one user with the entries in datas. For the own
	 * nickname, the self posts are deleted first. For others, the nickname's posts are deleted
	 * unless officalAcount reports an official account, in which case new posts are added to those
	 * kept. An empty array therefore only clears posts, except for official accounts.
	 */
	public void updateMlStatus(JSONArray datas, String nick, String relation)
			throws JSONException {
		MlStatusApi mldb = new MlStatusApi(context);
		UserProfile userprofile = new UserProfile();
		ActionApi actionApi = new ActionApi(context);
		// actionApi.nickname is read after getUserProfile and compared with nick, ignoring case,
		// to tell the own user apart.
		actionApi.getUserProfile();
		if (actionApi.nickname.equalsIgnoreCase(nick)) {
			mldb.deleteProfileMlStatusSelf();
		} else if (!officalAcount.isOfficialAccount(nick)) {
			mldb.deleteProfileMlStatusByNickname(nick);
		}
		
		for (int j = 0; j < datas.length(); j++) {
			// Server times are seconds and are turned into milliseconds; ts 1000 gives 1,000,000.
			Long time = datas.getJSONObject(j).getLong("ts")*1000L;
			String content = datas.getJSONObject(j).getString("st");

			// The offset is subtracted only when the result stays above zero. With 1,000,000 and
			// an offset of 5000 the time becomes 995,000; an offset of 2,000,000 leaves it at
			// 1,000,000.
			if((time - GlobalVar.timestampOffset)>0){
				time = time - GlobalVar.timestampOffset;
			}
			
			// A null relation becomes "0" so Integer.valueOf has a number to parse; a non-numeric
			// relation throws NumberFormatException.
			if(relation==null){
				relation = "0";
			}

			if (actionApi.nickname.equalsIgnoreCase(nick)) {
				Logger.d(THIS_FILE,"Status : "+content);
				// Own posts are stored from SELF to MANY with the profile status mimetype.
				Kast mlst = new Kast("SELF", "MANY", content, null, null);
				mlst.setMimetype("mlstatus/profile");
				mlst.setTimestamp(String.valueOf(time));
				mlst.insertKasttoDB();
			} else if (userprofile.isFollowing(Integer.valueOf(relation))) {
				Kast mlst = new Kast(nick.toUpperCase(), "SELF", content, null,
						null);
				mlst.setMimetype("mlstatus/profile");
				mlst.setTimestamp(String.valueOf(time));
				mlst.insertKasttoDB();
			} else  {
				Kast mlst = new Kast(nick.toUpperCase(), "SELF", content, null,
						null);
				mlst.setMimetype("mlstatus/profile");
				mlst.setTimestamp(String.valueOf(time));
				mlst.insertKasttoDB();
			} 
		}
	}

	/**
	 * Checks whether a nickname exists with op getUserbyNickname, using the session key reloaded
	 * from the database.
	 */
	private class validateUserTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			Account account = new Account();
			account.LoadProfileFromDB(context);

			params.put("op", "getUserbyNickname");
			params.put("lkey", account.getLKey());
			params.put("nickname", args[0].toString());
			Log.d("WebURL", WebURL.webapi);

			aq.ajax(WebURL.webapi, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject returnObj,
								AjaxStatus status) {
							if (status.getCode() == 200) {
								Logger.d(THIS_FILE,returnObj.toString());
								try {
									// Returning here skips the false report below, so the listener
									// is told exactly once. It gets true for a positive rcode, and
									// false for a zero or negative rcode, a non-200 status or a
									// reply without an integer rcode.
									if (returnObj.getInt("rcode") > 0) {
										updateUserListener.onValidateUser(true);
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							updateUserListener.onValidateUser(false);

						}

					}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key",
					new PreferencesWrapper(context).getApiKey()));
			return true;
		}

	}
	
	
	/*
	 * Retrieve user MLStatus using subscriber's nickname.
	 */

	private class updateUserMLStatus extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Boolean doInBackground(String... args) {
			// Uses the session key of MainApplication's account directly rather than one reloaded
			// from the database, as the other tasks do.
			Map<String, Object> params = new HashMap<String, Object>();

			params.put("op", "getMLStatusList");
			params.put("lkey", MainApplication.getAccount().getLKey());
			params.put("nickname", args[0].toString());

			// Final so the callback stores the posts under the nickname that was asked for.
			final String nickname = args[0].toString();

			
			aq.ajax(WebURL.webapi, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							if (status.getCode() == 200) {
								try {

									if (json.get("rdesc").toString()
											.equals("OK")) {
										Logger.d(THIS_FILE,
												"MLSTATUS : "
														+ json.get("data")
																.toString());
										JSONArray data = (JSONArray) json
												.get("data");

										// relation is read from the outer field when the reply
										// arrives, not when the task starts. updateUserMlStatus
										// never sets it, so it holds whatever the last profile
										// fetch stored, or null, which updateMlStatus treats as
										// "0".
										updateMlStatus(data, nickname, relation);
										if (updateUserListener != null) {
											updateUserListener
													.onUpdateMLStatus(true);
										}

									} else {
										if (updateUserListener != null) {
											updateUserListener
													.onUpdateMLStatus(false);
										}
									}
								} catch (JSONException e) {
									// A JSON error after an OK reply is only logged; no listener
									// call is made.
									e.printStackTrace();
								}
							} else {
								if (updateUserListener != null) {
									updateUserListener.onUpdateMLStatus(false);
								}
							}
						}
					}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key",
					new PreferencesWrapper(context).getApiKey()));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			
			
		}
	}
	/**
	 * Refreshes only the status posts without fetching the profile; a null nickname does nothing.
	 */
	public void updateUserMlStatus () {
		Log.d("nickname_subs", nickname+" ");
		if(nickname!=null){
			new updateUserMLStatus().execute(new String[] { nickname});
		}
	}

	/*
	 * Update user Follow using current subscriber nickname.
	 */

	public void updateUserFollowOnce() {
		// The preference flag is set right after both tasks are started, not when they finish.
		// Later calls therefore skip the sync even if those requests fail.
		if(!MainApplication.getPrefs().hasAlreadySetupFollow()){
		Logger.d(THIS_FILE, "Update follow table");
		updateUserFollow ();
		MainApplication.getPrefs().setHasAlreadySetupFollow();
		}
	}

	/**
	 * Resets both offsets and starts the follower and following chains side by side. A reset while
	 * a chain of the same kind is still running also changes the offset that chain's next page
	 * reads.
	 */
	public void updateUserFollow () {
		follower_offset = 0;
		following_offset = 0;
		updateFollower = new UpdateFollower ();
		updateFollower.execute();
		updateFollowing = new UpdateFollowing ();
		updateFollowing.execute();
	}

	public void updateFollower () {
		follower_offset = 0;
		updateFollower = new UpdateFollower ();
		updateFollower.execute();
	}

	public void updateFollowing () {
		following_offset = 0;
		updateFollowing = new UpdateFollowing ();
		updateFollowing.execute();
	}
	
	/**
	 * Requests one page of followers of nickname at follower_offset. For the account's own
	 * nickname the page is saved and completeUpdateFollower() is called. For another user the data
	 * object goes to completeUpdateFollower(jresult), nothing is stored, and no further page is
	 * requested.
	 */
	private class UpdateFollower extends AsyncTask<Void, Void, Boolean> {
		private AQuery aq;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			
			// Each page builds its own AQuery from the context instead of using the shared aq.
			aq = new AQuery(context);
			Map<String, Object> params = new HashMap<String, Object>();
			Account account = new Account();
			account.LoadProfileFromDB(context);

			params.put("op", "getFollowerInfoList");
			params.put("msisdn", account.getMsisdn());
			params.put("nickname", nickname);
			params.put("lkey", account.getLKey());
			params.put("offset", follower_offset);
			params.put("limit", follower_limit);


			aq.ajax(WebURL.webapi, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject returnObj,
								AjaxStatus status) {
								try {
									// Success needs HTTP 200 and rcode "1". Any other status or
									// code calls failUpdateFollower, and so does an exception
									// anywhere in the handling, including inside
									// saveFollowerIntoDB.
									if (status.getCode() == 200 && returnObj.getString("rcode").equalsIgnoreCase("1")) {
										JSONObject jresult = new JSONObject();
										if (returnObj != null) {
											jresult = returnObj.getJSONObject("data");
											if (nickname.equalsIgnoreCase(MainApplication.getAccount().getNickname())){
											saveFollowerIntoDB(jresult);
												if (updateFollowListener != null) {
													updateFollowListener.completeUpdateFollower();
												}
											}else{																
												if (updateFollowListener != null) {
													updateFollowListener.completeUpdateFollower(jresult);
												}	
											}
										}
									} 
									else
										{
											if (updateFollowListener != null) {
												updateFollowListener.failUpdateFollower();
										}
									}
								} catch (Exception e) {
									if (updateFollowListener != null) {
										updateFollowListener.failUpdateFollower();
										}
									e.printStackTrace();
								}
						}
					}
							.header("x-app-key", "YOUR_APP_KEY").header(
									"x-api-key",
									new PreferencesWrapper(context)
											.getApiKey()));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
		
		
		/**
		 * Entries that are JSON null, lack a nickname or carry the text "null" as nickname are
		 * skipped. A nickname for which getFollower already returns a row is not inserted again,
		 * so rows from earlier pages are not duplicated by that lookup.
		 */
		private void saveFollowerIntoDB(JSONObject jresult) throws Exception{
			JSONArray followerArray = jresult.getJSONArray(Follower.FOLLOWER);
            // The follower list is cleared only when follower_offset is 0. Later pages, fetched at
            // the end of this method, add to the rows the first page wrote.
            if (follower_offset==0){
			MainApplication.database.deleteAllFollower();
            }
			for (int i = 0; i < followerArray.length(); i++) {

				if (!followerArray.isNull(i)) {
					JSONObject dataInfo = followerArray.getJSONObject(i);
					if (!dataInfo.isNull("nickname")
							&& !dataInfo.getString("nickname")
									.equalsIgnoreCase("null")) {
						Cursor curfollowerdb = MainApplication.database
								.getFollower(dataInfo.getString("nickname"));
						try {
							if (curfollowerdb.getCount() == 0) {
								Follower follower = new Follower();
								follower.setMsisdn(encryptNumber(dataInfo
										.getString("msisdn")));
								follower.setMlstatus(dataInfo.getString("mlstatus"));
								// A status equal to this fixed server text, ignoring case, is
								// replaced by the localized default_kast string; any other status
								// is stored unchanged.
								if (dataInfo.getString("mlstatus")
										.equalsIgnoreCase("telah dijangkiti infeksi Kolony!")) {
							
									follower.setMlstatus(LocaleController
											.getString(
													"default_kast",
													R.string.default_kast));
								} else {
									follower.setMlstatus(dataInfo.getString("mlstatus"));
								}
								follower.setMlstatustime(dataInfo.getString("timestamp"));
								// The nickname is stored with its first letter upper case and the
								// rest lower case, so "aLIce" becomes "Alice".
								String firstletter = dataInfo.getString("nickname").substring(0, 1).toUpperCase();
								String restletter = dataInfo.getString("nickname").substring(1).toLowerCase();
									follower.setNickname(firstletter + restletter);
								if (!dataInfo.isNull("status_id")) {
									follower	.setStatusid(dataInfo.getString("status_id"));
								} else {
									follower.setStatusid(null);
								}
								// Only number, status, time, nickname and status id come from the
								// list; every profile column is left null and the row is typed as
								// a follower.
								follower.setBirthday(null);
								follower.setGender(null);
								follower.setLocation(null);
								follower.setName(null);
								follower.setPoints(null);
								follower.setThumb(null);
								follower.setImage(null);
								follower.setFollowing_no(null);
								follower.setMlstatus_no(null);
								follower.setRank(null);
								follower.setUserType(Follower.FOLLOWER);
								MainApplication.database.insertFollower(follower);
							}
						} finally {
							if (curfollowerdb != null) {
								curfollowerdb.close();
							}
						}
					}

				}

			}

			// Fetch the next page while the last one came back full, up to the sync limit
			if (followerArray.length() >= follower_limit) {
				// Worked through with limit 50 and maximum 100: a full first page moves the offset
				// to 50 and starts a second request. A full second page moves it to 100, which is
				// not below the maximum, so syncing stops. A short page stops at once and leaves
				// the offset unchanged.
				follower_offset = follower_offset + follower_limit;
				if (follower_offset < follower_sync_max_limit) {
					updateFollower = new UpdateFollower();
					updateFollower.execute();
				}
			}

		}
	}
	
	/**
	 * Mirrors UpdateFollower for the users that nickname follows, using op getFollowingInfoList
	 * and the completeUpdateFollowing and failUpdateFollowing callbacks.
	 */
	private class UpdateFollowing extends AsyncTask<Void, Void, Boolean> {
		private AQuery aq;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			aq = new AQuery(context);
			Map<String, Object> params = new HashMap<String, Object>();
			Account account = new Account();
			account.LoadProfileFromDB(context);

			params.put("op", "getFollowingInfoList");
			params.put("msisdn", account.getMsisdn());
			params.put("nickname", nickname);
			params.put("lkey", account.getLKey());
			params.put("offset", following_offset);
			params.put("limit", following_limit);

			aq.ajax(WebURL.webapi, params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject returnObj,
								AjaxStatus status) {
							try {								
									if (status.getCode() == 200 && returnObj.getString("rcode").equalsIgnoreCase("1")) {
										JSONObject jresult = new JSONObject();
										if (returnObj != null) {
											jresult = returnObj.getJSONObject("data");
											Logger.d(THIS_FILE, "nickname : "+nickname);
											Logger.d(THIS_FILE, "nickname account: "+MainApplication.getAccount().getNickname());
											if (nickname.equalsIgnoreCase(MainApplication.getAccount().getNickname())){
												saveFollowingIntoDB(jresult);
												if (updateFollowListener != null) {
													updateFollowListener.completeUpdateFollowing();
												}
											}else{
												if (updateFollowListener != null) {
													updateFollowListener.completeUpdateFollowing(jresult);
												}
											}
										} 
									} else
										{
										 if (updateFollowListener != null) {
										        updateFollowListener.failUpdateFollowing();
									        }
								    	}
							 }catch (Exception e) {
									if (updateFollowListener != null) {
								        updateFollowListener.failUpdateFollowing();
							         }
								e.printStackTrace();
							}
						}
					}
							.header("x-app-key", "YOUR_APP_KEY").header(
									"x-api-key",
									new PreferencesWrapper(context)
											.getApiKey()));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

		}
		
		/**
		 * Clears the following table only for the page fetched at offset 0 and inserts entries
		 * with the same filtering and nickname casing as saveFollowerIntoDB. It also stores each
		 * entry's relation and types the row as following. A missing relation key throws, and the
		 * callback reports that as failUpdateFollowing after the earlier entries of the page have
		 * been written.
		 */
		private void saveFollowingIntoDB(JSONObject jresult) throws Exception{
			JSONArray followingArray = jresult.getJSONArray("following");
			if (following_offset==0){
				MainApplication.database.deleteAllFollowing();
	            }
			for (int i = 0; i < followingArray.length(); i++) {
				
				if (!followingArray.isNull(i)) {
					JSONObject dataInfo = followingArray.getJSONObject(i);
					if (!dataInfo.isNull("nickname")
							&& !dataInfo.getString("nickname")
									.equalsIgnoreCase("null")) {
						Cursor curfollowingdb = MainApplication.database.getFollowing(dataInfo
								.getString("nickname"));
						try {
							if (curfollowingdb.getCount() == 0) {
								Follower following = new Follower();
								following.setMsisdn(encryptNumber(dataInfo
										.getString("msisdn")));
								following.setMlstatus(dataInfo.getString("mlstatus"));
								if (dataInfo.getString("mlstatus")
										.equalsIgnoreCase("telah dijangkiti infeksi Kolony!")) {
								
									following.setMlstatus(LocaleController
											.getString(
													"default_kast",
													R.string.default_kast));
								} else {
									following.setMlstatus(dataInfo
											.getString("mlstatus"));
								}
								following.setMlstatustime(dataInfo
										.getString("timestamp"));
								String firstletter = dataInfo.getString("nickname").substring(0, 1).toUpperCase();
								String restletter = dataInfo.getString("nickname").substring(1).toLowerCase();
								following.setNickname(firstletter + restletter);
								following.setRelation(dataInfo
										.getString("relation"));
								if (!dataInfo.isNull("status_id")) {
									following
											.setStatusid(dataInfo.getString("status_id"));
								} else {
									following.setStatusid(null);
								}
								following.setBirthday(null);
								following.setGender(null);
								following.setLocation(null);
								following.setName(null);
								following.setPoints(null);
								following.setThumb(null);
								following.setImage(null);
								following.setFollowing_no(null);
								following.setMlstatus_no(null);
								following.setRank(null);
								following.setUserType(Follower.FOLLOWING);
								MainApplication.database.insertFollowing(following);
							} 
						} finally {
							if (curfollowingdb != null) {
								curfollowingdb.close();
							}
						}
					}

				}

			}

			// Fetch the next page while more entries remain, up to the sync limit
			if (Integer.valueOf(jresult.getString("total")) > following_offset) {
				// Each step adds limit minus one, driven by the reported total. With total 120 the
				// offsets run 0, 49, 98; after the page at 98 the offset becomes 147, past the
				// maximum of 100, so no more requests go out. With total 30 one more request is
				// sent at 49, after which 30 is not above 49 and the chain ends.
				following_offset = following_offset + following_limit - 1;
				if (following_offset < following_sync_max_limit) {
					updateFollowing = new UpdateFollowing();
					updateFollowing.execute();
				}
			}

		}
	}
	
	// Salted SHA-256 of the number, hex encoded; "0" on failure
	public static String encryptNumber(String msisdn) {
		String s = "0";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The salt is placed before the number; a null msisdn hashes the salt followed by the
			// text "null" rather than failing.
			String strsalt = "YOUR_SALT" + msisdn;
			byte[] byteData = strsalt.getBytes("UTF-8");
			md.update(byteData);
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, with a negative byte shown by its
			// unsigned value (-1 gives "ff"), so a successful result is always 64 characters for
			// the 32-byte digest.
			for (byte b : md.digest()) {
				hex.append(String.format("%02x", b));
			}
			s = hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;

	}

}
