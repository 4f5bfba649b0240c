/*
 * Collects a payment card's number, expiry and CVV, either typed into the form or filled from a
 * card.io camera scan that opens as soon as the view is built. A scan that returns a card fills
 * the three fields and then clicks the add button in code, so scanned and typed cards pass the
 * same checks in one click handler. That handler derives the card brand from the number's leading
 * digits, splits the expiry into month and year, adds the details to the fragment's Wallet and
 * pops the fragment off the back stack. The expiry field is shaped by an ExpiryValidator that
 * serves as both text watcher and input filter.
 */
package com.belvafen.circle.wallet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DateKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.wallet.data.BankCardDetails;
import com.belvafen.circle.wallet.data.Wallet;
import com.belvafen.circle.wallet.util.ExpiryValidator;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardFragment extends Fragment implements  TextWatcher {
	private static String THIS_FILE = AddCardFragment.class.getSimpleName();
	private View primaryView;
	/**
	 * Card store that each accepted card is added to; each fragment object creates its own
	 * instance.
	 */
	private Wallet wallet = new Wallet();

	private EditText card_number;
	private EditText expiryEdit;
    private EditText cvv;
	private Button add_card_button;
    private ImageView camera_button;

	/**
	 * Shared between the expiry field, where it filters and watches input, and onActivityResult,
	 * which writes a scanned month and year into it and reads back its formatted value.
	 */
	private ExpiryValidator expiryValidator;

    /**
     * Request code passed to startActivityForResult when the scanner is launched.
     */
    private int MY_SCAN_REQUEST_CODE = 100;

	public AddCardFragment() {
	}

    public AddCardFragment(String response) {

        try {
            new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
		primaryView = inflater.inflate(R.layout.activity_wallet_add_card, null, false);

		card_number = (EditText) primaryView.findViewById(R.id.wallet_add_card_number);
		expiryEdit = (EditText) primaryView.findViewById(R.id.wallet_add_card_expire_month_year);
        cvv = (EditText) primaryView.findViewById(R.id.wallet_add_card_cvv);
		add_card_button = (Button) primaryView.findViewById(R.id.wallet_add_card_button);
        camera_button = (ImageView) primaryView.findViewById(R.id.wallet_add_card_camera);


		// The expiry field asks for a phone keypad and offers Done as its editor action.
		expiryEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		expiryEdit.setInputType(InputType.TYPE_CLASS_PHONE);

		expiryValidator = new ExpiryValidator();

		// Prefills the field only when the validator already holds a complete value.
		if (expiryValidator.hasFullLength()) {
			expiryEdit.setText(expiryValidator.getValue());
		}
		expiryEdit.addTextChangedListener(expiryValidator);
		expiryEdit.addTextChangedListener(this);

		// Both filters apply to each edit in array order, DateKeyListener first and then the
		// validator.
		expiryEdit.setFilters(new InputFilter[] { new DateKeyListener(), expiryValidator });

		add_card_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checks run in the order card number, expiry, CVV, and the first failing one
				// shows its toast and stops; a card number of any nonempty length is accepted.
				if (card_number.getText() != null && card_number.getText().length() >= 1) {
					// Five characters is the minimum because the month and year are read from
					// positions 0-1 and 3-4 below.
					if (expiryEdit.getText() != null && expiryEdit.getText().length() >= 5) {
                        if (cvv.getText() != null && cvv.getText().length() >= 1) {

                            BankCardDetails bankCardDetails = new BankCardDetails();

                            bankCardDetails.setBank_issuer("Maybank");

                            bankCardDetails.setCard_type("Credit Card");

                            // Card brand is derived from the leading digits of the number, padded
                            // with spaces so every prefix test below has enough characters
                            String cardnumber = card_number.getText().toString() + "   ";
                            // Prefixes are tested from the first branch down, so the first match
                            // wins: "5412..." gives Mastercard and "6011..." gives Discover, while
                            // a number matching no branch leaves the card level unset.
                            if (cardnumber.substring(0,1).equalsIgnoreCase("4")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_visa);
                            } else if (cardnumber.substring(0, 2).equalsIgnoreCase("51") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("52") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("53") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("54") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("55")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_mastercard);
                            } else if (cardnumber.substring(0, 2).equalsIgnoreCase("37")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_amex);
                            } else if (cardnumber.substring(0, 3).equalsIgnoreCase("300") ||
                                    cardnumber.substring(0, 3).equalsIgnoreCase("301") ||
                                    cardnumber.substring(0, 3).equalsIgnoreCase("302") ||
                                    cardnumber.substring(0, 3).equalsIgnoreCase("303") ||
                                    cardnumber.substring(0, 3).equalsIgnoreCase("304") ||
                                    cardnumber.substring(0, 3).equalsIgnoreCase("305") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("36") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("38")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_diners);
                            } else if (cardnumber.substring(0, 4).equalsIgnoreCase("6011") ||
                                    cardnumber.substring(0, 2).equalsIgnoreCase("65")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_discover);
                            } else if (cardnumber.substring(0, 2).equalsIgnoreCase("35")) {
                                bankCardDetails.setCard_level(BankCardDetails.level_jcb);
                            }

                            bankCardDetails.setCard_number(card_number.getText().toString());
                            // Takes up to the last four characters: "4111111111111111" gives "1111".
                            bankCardDetails.setLast_four_digit(card_number.getText().toString().substring(Math.max(0, card_number.getText().toString().length()-4)));
                            // For an expiry of "07/27" the month is "07" and the year becomes
                            // "2027"; the character at index 2 is skipped.
                            bankCardDetails.setExpire_date_month(expiryEdit.getText().toString().substring(0, 2));
                            bankCardDetails.setExpire_date_year("20"+expiryEdit.getText().toString().substring(3, 5));
                            wallet.add_card(bankCardDetails);

                            // Popping the back stack leaves this form once the card has been
                            // added.
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else {
                            Toast.makeText(getActivity(), "Please enter card expire", Toast.LENGTH_SHORT).show();
                        }

					} else {
						Toast.makeText(getActivity(), "Please enter card expiry", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(), "Please enter card number", Toast.LENGTH_SHORT).show();
				}
			}
		});

        camera_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onScanPress(camera_button);
            }
        });

        // Starting the scan here opens the camera every time the view is created; the camera
        // button can reopen it later.
        onScanPress(camera_button);

		return primaryView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();

		// Passes the card number field to the keyboard helper on every resume, including the
		// return from the scanner activity.
		Utilities.hideKeyboard(card_number);
    }


    /**
     * Launches the card.io scanner requiring expiry and CVV but no postal code, with its logo
     * hidden and the app's theme kept; the outcome arrives in onActivityResult.
     */
    public void onScanPress(View v) {
        Log.d(THIS_FILE,"on scan press");

        Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.requireExpiry", true);
        scanIntent.putExtra("io.card.payment.requireCVV", true);
        scanIntent.putExtra("io.card.payment.requirePostalCode", false);
        scanIntent.putExtra("io.card.payment.hideLogo", true);
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);
        scanIntent.putExtra("io.card.payment.keepApplicationTheme", true);

        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        String resultStr;
        // With no scan-result extra (the scan was cancelled), the manual form stays open.
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
            resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            // The raw number goes only into the form field, never into resultStr, which is logged.
            card_number.setText(scanResult.cardNumber);

            if (scanResult.isExpiryValid()) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                // The expiry reaches the field through the validator, so the text shown uses its
                // format rather than the raw month and year numbers.
                expiryValidator.month = scanResult.expiryMonth;
                expiryValidator.year = scanResult.expiryYear;
                expiryEdit.setText(expiryValidator.getValue());
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                cvv.setText(scanResult.cvv);
            }

            if (scanResult.postalCode != null) {
                resultStr += "Postal Code: " + scanResult.postalCode + "\n";
            }
            Log.d(THIS_FILE,resultStr);

            // Click sound is turned off so the automatic click below is silent.
            add_card_button.setSoundEffectsEnabled(false);
            // The automatic click runs the same checks as a manual tap; if the scan left the
            // expiry or CVV empty, it stops at a toast and the form stays open for editing.
            add_card_button.performClick();


        }

    }


    @Override
	public void afterTextChanged(Editable editable) {
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

	}


}
