package com.belvafen.circle.app.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.AppVersionCheck;
import com.belvafen.circle.app.utils.EmptyCheck;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

/**
 * The launcher, and the restart point after sign-up: sends the user on by the state of the app.
 * A version the server refused (pingApp status 3) gets the update notice; the web flavour
 * (operator belvafen_web) opens WebActivity; no account row means
 * sign-in; an account whose name, gender and birthday are all unset goes to profile setup; any
 * other account opens the home with the background alarms running. The extras are handed on.
 */
public class SplashActivity extends AppCompatActivity {

	private static final String THIS_FILE = "Splash Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		Account account = MainApplication.getAccount();
		Class<?> next;
		if (!prefs.isAppSupported() && prefs.getAppVersion() == AppVersionCheck.getVersion(this)) {
			next = DownloadUpdateActivity.class;
		} else if (GlobalVar.BELVAFEN_WEB.equalsIgnoreCase(prefs.getOperator())) {
			// the web flavour: MainApplication stops early and WebActivity shows the operator's web server
			next = WebActivity.class;
		} else if (EmptyCheck.isEmpty(account.getMsisdn())) {
			next = LoginActivity.class;
		} else if (EmptyCheck.isEmpty(account.getName()) && EmptyCheck.isEmpty(account.getGender())
				&& EmptyCheck.isEmpty(account.getBirthday())) {
			next = SetupActivity.class;
		} else {
			MainApplication.startBackgroundServices();
			next = HomeActivity.class;
		}
		Logger.d(THIS_FILE, "Start " + next.getSimpleName());
		Intent intent = new Intent(this, next);
		intent.putExtras(getIntent());
		startActivity(intent);
		finish();
	}
}
