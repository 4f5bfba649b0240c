/*
 * Signs a phone number in. The number and code come either from the preferences or from
 * VerifyPhoneActivity, and are then posted to the web API with op checkAppUser. A rejected code
 * leads back to verification. A registered number has its account row built from the reply and
 * saved once a ping succeeds, and the app restarts at SplashActivity. An unregistered number
 * restarts at RegistrationActivity. Server errors and unreadable replies show a toast and finish.
 */
package com.belvafen.circle.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.Login;
import com.belvafen.circle.app.api.PingApp;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.EmptyCheck;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in. The number is verified by VerifyPhoneActivity (its result: phoneNumber, otp), and both
 * are kept in the preferences; a number verified before on this phone is used again unless the
 * extra "stage" asks for verification (Login.VERIFY_MSISDN). The server then tells whether the
 * number has an account (op checkAppUser): an existing user's account row is written, as at
 * sign-up, once the server answers a ping, and the app restarts at SplashActivity; a new user goes
 * on to RegistrationActivity.
 */
public class LoginActivity extends AppCompatActivity {

	private static final String THIS_FILE = "Login Activity";
	private static final int VERIFY_PHONE = 1;
	private PreferencesWrapper prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MainApplication.applicationActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading_progress);
		prefs = new PreferencesWrapper(this);
		// After recreation nothing is started again, so no second verification screen or request
		// is launched; a pending verification result still arrives through onActivityResult.
		if (savedInstanceState != null) {
			return;
		}
		// Kept credentials are reused only when both number and code are non-empty and the caller
		// did not ask for stage VERIFY_MSISDN. A missing stage counts as JUST_STARTED.
		if (getIntent().getIntExtra("stage", Login.JUST_STARTED) != Login.VERIFY_MSISDN
				&& !EmptyCheck.isEmpty(prefs.getMsisdn()) && !EmptyCheck.isEmpty(prefs.getOtp())) {
			checkAppUser();
		} else {
			verifyPhone();
		}
	}

	private void verifyPhone() {
		startActivityForResult(new Intent(this, VerifyPhoneActivity.class), VERIFY_PHONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != VERIFY_PHONE) {
			return;
		}
		// Cancelling verification, or a result without data, ends sign-in.
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		// These are stored first because checkAppUser reads the number and code back from the
		// preferences.
		prefs.setPreferenceStringValue(GlobalVar.MSISDN, data.getStringExtra("phoneNumber"));
		prefs.setPreferenceStringValue(GlobalVar.OTP, data.getStringExtra("otp"));
		checkAppUser();
	}

	private void checkAppUser() {
		final WebURLApi webURL = new WebURLApi(this);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op", GlobalVar.OP_CHECKAPPUSER);
		params.put("msisdn", prefs.getMsisdn());
		params.put("otc", prefs.getOtp());
		new AQuery(this).ajax(webURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Logger.d(THIS_FILE, "checkAppUser " + status.getCode() + " " + json);
				try {
					// Any status other than 200, or a body that is not JSON, is treated as the
					// server being offline.
					if (status.getCode() != 200 || json == null) {
						Toast.makeText(getApplicationContext(), R.string.server_offline, Toast.LENGTH_LONG).show();
						finish();
					} else if (!json.getString("rcode").equalsIgnoreCase("1")) {
						// the kept code is no longer accepted: verify the number again
						verifyPhone();
					} else {
						JSONObject data = json.getJSONObject(GlobalVar.OP_CHECKAPPUSER_DATA);
						// A "registered" value of "1" means the number already has an account; any
						// other value goes to sign-up.
						if (data.getString("registered").equals("1")) {
							saveAccount(data, webURL);
						} else {
							next(RegistrationActivity.class);
						}
					}
				} catch (JSONException e) {
					// A reply missing rcode, the data object, registered or a field that
					// saveAccount requires ends up here and is handled as offline.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.server_offline, Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}.header("x-app-key", GlobalVar.APP_KEY).header("x-api-key", prefs.getApiKey()));
	}

	/**
	 * Writes the account row as WelcomeUserRegistrationFragment does (session key encrypted), or
	 * rewrites it when the row is already there.
	 */
	private void saveAccount(JSONObject data, WebURLApi webURL) throws JSONException {
		// msisdn, nickname and mkey are required, since getString throws when they are missing.
		// The optString fields may be absent. birthday and mlstatus_id are stored as null when
		// they are absent or JSON null.
		final Account account = new Account();
		account.setMsisdn(data.getString("msisdn"));
		account.setNickname(data.getString("nickname"));
		account.setName(data.optString("name"));
		account.setBirthday(data.isNull("birthday") ? null : data.getString("birthday"));
		account.setGender(data.optString("gender"));
		account.setFollowing_no(data.optString("following"));
		account.setFollower_no(data.optString("followers"));
		account.setMlstatus(data.optString("mlstatus"));
		account.setMlstatus_no(data.isNull("mlstatus_id") ? null : data.getString("mlstatus_id"));
		account.setPoints(data.optString("points"));
		account.setStatusid(data.optString("status_id"));
		account.setRank(data.optString("rank"));
		account.setImage(webURL.image_url + account.getNickname());
		account.setThumb(webURL.thumb_url + account.getNickname());
		// Only the encrypted session key is kept on the account; the plain mkey is used just for
		// the ping below.
		account.setSessionKey(MainApplication.encryptText(data.getString("mkey")));
		// The account is saved only once the ping reports the server online, so an offline server
		// leaves no row written.
		new PingApp(data.getString("mkey") + account.getMsisdn(), account.getMsisdn(), this, this, new PingApp.PingListener() {
			@Override
			public void respone(Boolean online) {
				if (!online) {
					Toast.makeText(getApplicationContext(), R.string.server_offline, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				// A result of -1 from the insert is taken to mean the row already exists, so it is
				// updated in place together with its session key.
				if (MainApplication.database.insertAccount(account) == -1) {
					MainApplication.database.updateAccount(account);
					MainApplication.database.updateAccountSessionKey(account);
				}
				MainApplication.reloadAccount();
				next(SplashActivity.class);
			}
		}).sendSimplePing();
	}

	private void next(Class<?> activity) {
		Intent intent = new Intent(this, activity);
		// NEW_TASK with CLEAR_TASK drops every activity below, so back cannot return to sign-in.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
