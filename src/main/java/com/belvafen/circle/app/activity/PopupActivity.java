/*
 * Shows the "message" extra in a dialog titled with the app name, and finishes when the dialog is
 * dismissed, whether by OK or by back.
 */
package com.belvafen.circle.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.LocaleController;

/**
 * Shows the extra "message" (ResponseApi.displayDialog) in a dialog; closing it closes the
 * activity.
 */
public class PopupActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(LocaleController.getString("app_name", R.string.app_name))
				.setMessage(getIntent().getStringExtra("message"))
				.setPositiveButton(LocaleController.getString("ok", R.string.ok), null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Without this, the empty activity would remain after the dialog closed.
						finish();
					}
				}).show();
	}
}
