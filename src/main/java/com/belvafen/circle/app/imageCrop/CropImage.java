/*
 * Runs the crop view as its own activity. ActivityBuilder packs the source Uri, the fixed-ratio
 * flag and the guideline name into the intent. onCreate decodes the source downsampled and builds
 * the crop view with cancel and ok buttons. Ok compresses the cropped bitmap into a cache file,
 * whose Uri goes back as the result extra that getActivityResult unpacks on the caller's side.
 */
package com.belvafen.circle.app.imageCrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The crop screen. Start it with CropImage.activity(uri)...start(context[, fragment]); the result
 * comes back under request code 203, and getActivityResult(data).getUri() is a file Uri of the
 * cropped JPEG in the app's cache.
 */
public class CropImage extends Activity {

	private static final String THIS_FILE = "CropImage";
	/**
	 * Callers compare requestCode against this in onActivityResult; both start methods use it.
	 */
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	private static final String EXTRA_SOURCE = "crop_source";
	private static final String EXTRA_FIX_ASPECT_RATIO = "crop_fix_aspect_ratio";
	private static final String EXTRA_GUIDELINES = "crop_guidelines";
	/**
	 * The only extra in the answer. A cancel answers with no intent, which getActivityResult turns
	 * into null.
	 */
	private static final String EXTRA_RESULT = "crop_result";
	/**
	 * The longest side, in pixels, allowed after decoding.
	 */
	private static final int MAX_SIZE = 2048;

	private CropImageView cropImageView;

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * The result carried by the crop screen's answer; null when there is none (cancelled).
	 */
	public static ActivityResult getActivityResult(Intent data) {
		if (data == null || data.getParcelableExtra(EXTRA_RESULT) == null) {
			return null;
		}
		return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
	}

	public static class ActivityBuilder {
		private final Uri source;
		private boolean fixAspectRatio;
		/**
		 * Stays OFF when setGuidelines is not called.
		 */
		private CropImageView.Guidelines guidelines = CropImageView.Guidelines.OFF;

		private ActivityBuilder(Uri source) {
			this.source = source;
		}

		/** A fixed ratio crops the centred square. */
		public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
			this.fixAspectRatio = fixAspectRatio;
			return this;
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			this.guidelines = guidelines;
			return this;
		}

		private Intent getIntent(Context context) {
			Intent intent = new Intent(context, CropImage.class);
			intent.putExtra(EXTRA_SOURCE, source);
			intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
			// Sent as the enum's name and turned back into the enum with valueOf in onCreate.
			intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
			return intent;
		}

		/** The result goes to the activity's onActivityResult (context must be an Activity). */
		public void start(Context context) {
			// A context that is not an Activity cannot receive a result, so nothing starts and
			// only an error is logged.
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
			} else {
				Logger.e(THIS_FILE, "Crop needs an Activity to answer to");
			}
		}

		/** The result goes to the fragment's onActivityResult. */
		public void start(Context context, Fragment fragment) {
			// The fragment's startActivityForResult sends the answer to that fragment instead of
			// its activity; context is used only to build the intent.
			fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static class ActivityResult {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getParcelableExtra(EXTRA_SOURCE);
		Bitmap bitmap = source != null ? load(source) : null;
		// A missing source or an image that cannot be decoded ends the screen at once as
		// cancelled, after a toast.
		if (bitmap == null) {
			Toast.makeText(this, R.string.upload_image_pickup_error, Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		cropImageView = new CropImageView(this);
		cropImageView.setImageBitmap(bitmap);
		cropImageView.setFixedAspectRatio(getIntent().getBooleanExtra(EXTRA_FIX_ASPECT_RATIO, false));
		cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(getIntent().getStringExtra(EXTRA_GUIDELINES)));
		// Height 0 with weight 1 lets the crop view take all the height the button row leaves.
		root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(LocaleController.getString("cancel", R.string.cancel));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button ok = new Button(this);
		ok.setText(LocaleController.getString("ok", R.string.ok));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * Writes the cropped image as JPEG into the cache and answers with its file Uri.
	 */
	private void saveCrop() {
		// The timestamp in the name gives each crop its own file.
		File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				// Saved as JPEG at quality 90; finally closes the stream even when compress
				// throws.
				cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, Uri.fromFile(out)));
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Cannot save crop: " + e.getMessage());
			// Any failure, from opening the file to closing it, answers as cancelled. finish runs
			// in both cases.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Decodes the image at most MAX_SIZE pixels on its longer side.
	 */
	private Bitmap load(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, not the pixels. The stream is then
			// reopened for the real decode because the first one has been consumed.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. For a 5000x3000 image: 5000 >
			// 2048 gives 2, 2500 > 2048 gives 4, then 1250 fits, so it decodes at about 1250x750.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any open or read error returns null, which onCreate handles as a failed pickup.
			Logger.e(THIS_FILE, "Cannot load " + uri + ": " + e.getMessage());
			return null;
		}
	}
}
