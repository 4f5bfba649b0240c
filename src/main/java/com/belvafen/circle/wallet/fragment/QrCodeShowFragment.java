/*
 * Shows the signed-in account's nickname as a QR code. ZXing encodes the raw nickname into a
 * square BitMatrix, which is copied cell by cell into an RGB_565 bitmap. The text below shows the
 * nickname as formatted by General.parseNickname. The layout's scan button is hidden, because this
 * screen only shows a code.
 */
package com.belvafen.circle.wallet.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Pay: shows the signed-in user's nickname as a QR code for the other party to read
 * (QrCodeReadFragment).
 */
public class QrCodeShowFragment extends Fragment {

	private static final String THIS_FILE = "QrCode Show Fragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_qr_code, container, false);
		view.findViewById(R.id.qr_code_button).setVisibility(View.GONE);
		String nickname = MainApplication.getAccount().getNickname();
		((TextView) view.findViewById(R.id.qr_code_text)).setText(General.parseNickname(nickname, true));
		// Used as both the requested matrix size and the bitmap size, so the loops below cover the
		// matrix one cell per pixel.
		int size = Utilities.dp(240);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(nickname, BarcodeFormat.QR_CODE, size, size);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Row-major indexing, y*size + x, which is the layout Bitmap.createBitmap
					// expects for a width of size; set cells are black, unset ones white.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			((ImageView) view.findViewById(R.id.qr_code_image)).setImageBitmap(
					Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565));
		} catch (WriterException e) {
			Logger.e(THIS_FILE, "QR code not made", e);
		}
		return view;
	}
}
