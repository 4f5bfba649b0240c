/*
 * Hosts the tutorial menu fragment in its content frame, plus a button that opens HomeActivity as
 * a fresh task. It sets itself as MainApplication.applicationActivity on create and resume, and
 * switchContent stacks further screens so that back returns through them.
 */
package com.belvafen.circle.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.TutorialMenuFragment;

/**
 * Shown once setup is done: the tutorial menu (profile, promo, help) and a button on to the home.
 */
public class TutorialActivity extends PermissionActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This is set before super.onCreate, so anything that reads the shared reference during
		// creation already gets this activity.
		MainApplication.applicationActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TutorialMenuFragment()).commit();
		}
		findViewById(R.id.tutorial_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent home = new Intent(TutorialActivity.this, HomeActivity.class);
				// Clearing the task removes every activity in it, so back from the home cannot
				// return to the tutorial.
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(home);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.applicationActivity = this;
	}

	public void switchContent(Fragment fragment, String title) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(title).commit();
	}
}
