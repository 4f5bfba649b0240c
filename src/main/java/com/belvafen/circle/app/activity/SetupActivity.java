package com.belvafen.circle.app.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.WelcomeSetupProfileFragment;

/**
 * Profile setup after sign-up: WelcomeSetupProfileFragment, then the friend picker
 * (WelcomeSetupFrenFragment) through switchContent. The fragments ask for permissions through
 * MainApplication.applicationActivity, so it is set here.
 */
public class SetupActivity extends PermissionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainApplication.applicationActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.responsive_content_frame);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WelcomeSetupProfileFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.applicationActivity = this;
	}

	public void switchContent(Fragment fragment, String title) {
		fragment.setHasOptionsMenu(true);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(title).commit();
	}
}
