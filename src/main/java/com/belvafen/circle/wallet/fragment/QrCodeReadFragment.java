/*
 * Reads a QR code from a camera photo and shows the decoded text. The button asks the host
 * activity for the camera permission, with this fragment as listener. A grant for
 * CAMERA_PERMISSION starts the camera app for a result under TAKE_PICTURE, and onActivityResult
 * decodes the returned bitmap with ZXing into the text view. A denial does nothing here.
 */
package com.belvafen.circle.wallet.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.PermissionActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

/**
 * Receive: reads the other party's QR code (QrCodeShowFragment) from a camera picture and shows
 * what it holds.
 */
public class QrCodeReadFragment extends Fragment implements PermissionActivity.PermissionListener {

	private static final String THIS_FILE = "QrCode Read Fragment";
	/**
	 * The permission request and the camera result each use their own request code.
	 */
	private static final int CAMERA_PERMISSION = 2;
	private static final int TAKE_PICTURE = 1;
	private ImageView picture;
	private TextView result;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
		picture = (ImageView) view.findViewById(R.id.qr_code_image);
		result = (TextView) view.findViewById(R.id.qr_code_text);
		view.findViewById(R.id.qr_code_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Casts the app-wide current activity, so it must be a PermissionActivity when the
				// button is tapped. This fragment becomes the host's listener, replacing any
				// listener set before.
				PermissionActivity host = (PermissionActivity) MainApplication.applicationActivity;
				host.setPermissionListener(QrCodeReadFragment.this);
				host.checkPermissions(Manifest.permission.CAMERA, CAMERA_PERMISSION);
			}
		});
		return view;
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		if (requestCode == CAMERA_PERMISSION) {
			// The intent carries no output URI, so the camera app returns only a small thumbnail
			// in the "data" extra, which is what onActivityResult reads.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
		}
	}

	// A refusal is explained by PermissionActivity's own dialogs; there is nothing to read then.
	@Override
	public void onPermissionDenied(int requestCode) {
	}

	@Override
	public void onPermissionPermanantDenied(int requestCode) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request, a cancel, or a result without extras returns here and leaves the
		// picture and text as they were.
		if (requestCode != TAKE_PICTURE || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		if (bitmap == null) {
			return;
		}
		picture.setImageBitmap(bitmap);
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// Packed ARGB ints with row stride width, the form RGBLuminanceSource takes.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// decodeMultiple can return several codes; only the first one's text is shown. When no
			// code is found it throws a ReaderException.
			result.setText(new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))))[0].getText());
		} catch (ReaderException e) {
			// On failure the previous result is cleared and a toast is shown.
			Logger.d(THIS_FILE, "No QR code read: " + e);
			result.setText("");
			Toast.makeText(getActivity(), R.string.upload_image_pickup_error, Toast.LENGTH_SHORT).show();
		}
	}
}
