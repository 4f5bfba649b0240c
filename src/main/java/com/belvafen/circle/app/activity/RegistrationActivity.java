/*
 * Hosts sign-up in a single content frame. It starts with MenuPreLoginFragment and swaps in later
 * screens through switchContent, and it sets itself as MainApplication.applicationActivity on
 * create and resume.
 */
package com.belvafen.circle.app.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.MenuPreLoginFragment;

/**
 * Sign-up for a verified number that has no account: the pre-login menu, whose first row opens
 * the nickname registration (WelcomeUserRegistrationFragment).
 */
public class RegistrationActivity extends PermissionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainApplication.applicationActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.responsive_content_frame);
		// Only on a fresh start; after recreation the fragment manager restores the shown fragment
		// itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new MenuPreLoginFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.applicationActivity = this;
	}

	public void switchContent(Fragment fragment, String title) {
		// Each screen goes on the back stack under its title, so back returns to the previous one.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(title).commit();
	}
}
