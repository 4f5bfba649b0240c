package com.belvafen.circle.app.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.FrenProfileFragment;

/**
 * A second, lighter host opened in its own task with the extras nickname, msisdn, message and
 * following: it shows that user's profile (FrenProfileFragment reads them from this intent) and
 * hosts the screens reached from it.
 */
public class HomeActivitywithoutTabLayout extends PermissionActivity {

	private ActivityListener activityListener;

	public static interface ActivityListener {
		Boolean onBackPressed();
	}

	public void setCallback(ActivityListener listener) {
		activityListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainApplication.applicationActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.responsive_content_frame);
		if (savedInstanceState == null) {
			Fragment profile = new FrenProfileFragment();
			profile.setHasOptionsMenu(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, profile).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.applicationActivity = this;
	}

	public void switchContent(Fragment fragment, String title) {
		fragment.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
	}

	/**
	 * A registered listener (the open chat) gets the back press first; false lets the default run.
	 */
	@Override
	public void onBackPressed() {
		if (activityListener == null || !activityListener.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
