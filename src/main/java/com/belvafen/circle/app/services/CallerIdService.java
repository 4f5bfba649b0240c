/*
 * Builds a text banner from the nickname in the start intent and adds it as an overlay window
 * pinned to the top of the screen, or falls back to a toast on Android 6.0 and later when overlay
 * drawing is not granted. Each start first removes any banner from an earlier start, and
 * destroying the service removes the current one. The windowManager and callerView fields are
 * shared between onStartCommand and removeCallerView.
 */
package com.belvafen.circle.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

/**
 * Caller id: while the phone rings, shows the caller's Circle nickname (extra "nickname", found
 * by PhoneReceiver through op getUserbyNumber) in a banner over the call screen; stopping the
 * service removes it. Without the overlay permission the name is shown as a toast.
 */
public class CallerIdService extends Service {

	private static final String THIS_FILE = "CallerIdService";
	private WindowManager windowManager;
	private TextView callerView;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing extra stops the service at once with nothing shown.
		String nickname = intent != null ? intent.getStringExtra("nickname") : null;
		if (nickname == null) {
			stopSelf();
			// START_NOT_STICKY keeps the system from restarting the service with a null intent
			// after it is killed.
			return START_NOT_STICKY;
		}
		String text = LocaleController.getString("app_name", R.string.app_name) + ": "
				+ General.parseNickname(nickname, true);
		Logger.d(THIS_FILE, "Caller " + nickname);
		// Removing first keeps a repeated start from stacking a second banner over the first.
		removeCallerView();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return START_NOT_STICKY;
		}
		callerView = new TextView(this);
		callerView.setText(text);
		callerView.setTextColor(Color.WHITE);
		callerView.setBackgroundColor(0xcc000000);
		callerView.setTextSize(18);
		callerView.setGravity(Gravity.CENTER);
		callerView.setPadding(Utilities.dp(16), Utilities.dp(12), Utilities.dp(16), Utilities.dp(12));
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP;
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(callerView, params);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		removeCallerView();
		super.onDestroy();
	}

	private void removeCallerView() {
		// windowManager is set only once a banner has been added, so the toast path leaves it
		// null; clearing callerView makes a second call do nothing.
		if (callerView != null && windowManager != null) {
			windowManager.removeView(callerView);
		}
		callerView = null;
	}
}
