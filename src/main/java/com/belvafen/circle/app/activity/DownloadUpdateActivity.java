/*
 * Shows an update dialog over an otherwise empty activity, titled by the "nickname" extra or a
 * default. OK tries to open the app's page in a store app through a market: link. Any dismissal
 * finishes the activity, whether by either button or by back.
 */
package com.belvafen.circle.app.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

/**
 * The update notice: reached from SplashActivity when the server refused this version, and from
 * the update notification (extra "nickname" as the title). OK opens the app's store page.
 */
public class DownloadUpdateActivity extends AppCompatActivity {

	private static final String THIS_FILE = "Download Update Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("nickname");
		// An absent or empty extra falls back to the localized default title.
		if (title == null || title.length() == 0) {
			title = LocaleController.getString("update_avail_tile", R.string.update_avail_tile);
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(LocaleController.getString("update_avail_msg", R.string.update_avail_msg))
				.setPositiveButton(LocaleController.getString("ok", R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The market: scheme resolves only when a store app is installed.
							// Otherwise the ActivityNotFoundException is logged and the dialog
							// simply closes.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
						} catch (ActivityNotFoundException e) {
							Logger.e(THIS_FILE, "No store app: " + e.getMessage());
						}
					}
				})
				.setNegativeButton(LocaleController.getString("cancel", R.string.cancel), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Finishing here means the activity never stays on screen without its
						// dialog.
						finish();
					}
				}).show();
	}
}
