package com.belvafen.circle.app.api;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The signed-in user's own profile: refreshes the account row from the server (op getUserInfo)
 * and keeps the session key. Subscriber does the same for other users and gives the follow sync
 * (updateUserFollowOnce) for this user's nickname.
 */
public class UserApi extends Subscriber {

	private static final String THIS_FILE = "User API";
	private Context context;
	private OnUpdateUser listener;

	public UserApi() {
		super(MainApplication.getAccount().getNickname());
		this.context = MainApplication.applicationContext;
	}

	@Override
	public void setListener(OnUpdateUser listener) {
		super.setListener(listener);
		this.listener = listener;
	}

	/**
	 * Reads the account from the server and writes it into the account row; the listener hears
	 * onUpdateUserInfo(true) from Subscriber.updateSelf, or false when the request fails.
	 */
	public void updateUserInfofromServer() {
		final Account account = MainApplication.getAccount();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op", "getUserInfo");
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());

		new AQuery(context).ajax(MainApplication.getWebURLApi().webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Logger.d(THIS_FILE, "getUserInfo " + status.getCode() + " " + json);
				try {
					if (status.getCode() == 200 && json != null && json.getString("rcode").equalsIgnoreCase("1")) {
						updateSelf(json, account.getMsisdn());
						MainApplication.reloadAccount();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onUpdateUserInfo(false);
				}
			}
		}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(context).getApiKey()));
	}

	/**
	 * The first sync of the user's follower and following lists. MainApplication keeps one
	 * UserApi from the app's start, which may be before sign-up, so the sync takes the nickname
	 * the account has now.
	 */
	@Override
	public void updateUserFollowOnce() {
		new FollowApi(MainApplication.getAccount().getNickname()).updateUserFollowOnce();
	}

	/**
	 * Stores a new session key (mkey) from the server, kept as the account row keeps it (see
	 * WelcomeUserRegistrationFragment), and reloads the account.
	 */
	public void updateSessionKey(String mkey) {
		Account account = MainApplication.getAccount();
		account.setSessionKey(MainApplication.encryptText(mkey));
		MainApplication.database.updateAccountSessionKey(account);
		MainApplication.reloadAccount();
		Logger.d(THIS_FILE, "Session key updated");
	}
}
