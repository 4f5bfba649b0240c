/*
 * Checks a PIN typed into six boxes against the stored wallet PIN, reusing the add-PIN layout. The
 * button joins the boxes in order and compares the result with new Wallet().getPin(). A match
 * finishes the host activity with RESULT_OK; otherwise the boxes are emptied, focus returns to the
 * first box and an error toast appears.
 */
package com.belvafen.circle.wallet.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.wallet.data.Wallet;

/**
 * Asks for the wallet PIN (the six boxes AddPinFragment saved it from) and finishes the host
 * activity with RESULT_OK when it matches; a wrong PIN clears the boxes.
 */
public class VerifyPinFragment extends Fragment {

	/**
	 * Digits are joined in this order, so it must match the order the PIN was saved in.
	 */
	private static final int[] BOXES = { R.id.wallet_add_pin_one, R.id.wallet_add_pin_two, R.id.wallet_add_pin_three,
			R.id.wallet_add_pin_four, R.id.wallet_add_pin_five, R.id.wallet_add_pin_six };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.activity_wallet_add_pin, container, false);
		view.findViewById(R.id.wallet_add_pin_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pin = "";
				for (int box : BOXES) {
					// An empty box adds nothing, so with a box left blank a shorter string is
					// compared.
					pin += ((EditText) view.findViewById(box)).getText().toString();
				}
				if (pin.equals(new Wallet().getPin())) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} else {
					for (int box : BOXES) {
						((EditText) view.findViewById(box)).setText("");
					}
					view.findViewById(BOXES[0]).requestFocus();
					Toast.makeText(getActivity(), R.string.card_add_pin_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}
}
