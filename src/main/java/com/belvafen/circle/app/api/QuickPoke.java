/*
 * Shows a confirmation dialog for poking one user, built fresh on each show call from a nickname
 * captured when the object is made. The avatar loads asynchronously through AQuery and is cropped
 * to a circle by getRoundedCornerImage, with a bundled default picture when the download yields
 * nothing. The poke text is capped by a length resource and trimmed before sending, and the dialog
 * closes right after the send is started.
 */
package com.belvafen.circle.app.api;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

/**
 * A small dialog to poke the user whose nickname a row shows: the avatar, an optional text and
 * OK / Cancel. OK sends the poke through ActionApi.sendPoke.
 */
public class QuickPoke {

	private static final String THIS_FILE = "Quick Poke";
	private Context context;
	private String nickname;
	private String msisdn;

	/**
	 * nicknameView holds the nickname to poke; msisdn only picks the default avatar.
	 */
	public QuickPoke(Context context, TextView nicknameView, String msisdn) {
		this.context = context;
		// The nickname is read once here, so later changes to the row's text do not affect an
		// existing QuickPoke.
		this.nickname = nicknameView.getText().toString().trim();
		this.msisdn = msisdn;
	}

	public void show() {
		// A nickname that is empty after trimming means there is no one to poke, so no dialog is
		// shown.
		if (nickname.length() == 0) {
			return;
		}
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.quickpokedialog);

		TextView title = (TextView) dialog.findViewById(R.id.poppup_title);
		title.setText(LocaleController.getString("poke", R.string.poke) + " " + General.parseNickname(nickname, true));

		final ImageView icon = (ImageView) dialog.findViewById(R.id.poppup_poke_icon);
		// Resolved before the asynchronous load so the callback can use it without touching
		// msisdn.
		final int fallback = ImageApi.getDefaultUserThumbnail(msisdn, null);
		// The avatar URL is the thumbnail base plus the upper-cased nickname; memory and file
		// caching are on, with no target width and no fallback resource, so a missing image
		// reaches the callback as a null bitmap.
		new AQuery(context).id(icon).image(MainApplication.getWebURLApi().thumb_url + nickname.toUpperCase(),
				true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						if (bm == null) {
							// If the bundled default also fails to decode, the icon is left
							// unchanged.
							bm = BitmapFactory.decodeResource(context.getResources(), fallback);
						}
						if (bm != null) {
							iv.setImageBitmap(getRoundedCornerImage(bm));
						}
					}
				});

		final EditText text = (EditText) dialog.findViewById(R.id.poppup_text);
		// The maximum length comes from an integer resource, so it can differ per configuration
		// without code changes.
		text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				context.getResources().getInteger(R.integer.mlpoke_max_length)) });

		Button ok = (Button) dialog.findViewById(R.id.poppup_button);
		ok.setText(LocaleController.getString("poke", R.string.poke));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d(THIS_FILE, "Poke " + nickname);
				new ActionApi(context).sendPoke(nickname, text.getText().toString().trim());
				dialog.dismiss();
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.poppup_cancel);
		cancel.setText(LocaleController.getString("cancel", R.string.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * A round copy of the bitmap: the largest centred circle, the corners transparent.
	 */
	public static Bitmap getRoundedCornerImage(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so everything outside the oval stays see-through.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		// SRC_IN keeps bitmap pixels only where the oval was already drawn, so the oval must be
		// drawn before this mode is set and the bitmap drawn after.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Centres the square crop: for a 200x120 bitmap, size is 120, left is 40 and top is 0, so
		// the source rectangle is (40,0)-(160,120).
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}
}
