package com.belvafen.circle.wallet.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;

/**
 * A card expiry field in the form "MM/YY". As a filter it keeps the text in that form while the
 * user types (digits only, "/" added after a valid month, a first digit above 1 read as "0d");
 * as a watcher it keeps month and year in step with the text.
 */
public class ExpiryValidator implements TextWatcher, InputFilter {

	/** 1 to 12, 0 when not yet given. */
	public int month;
	/** Four digits (2029) or two (29), 0 when not yet given. */
	public int year;

	public boolean hasFullLength() {
		return month > 0 && year > 0;
	}

	/**
	 * For example month 7 and year 2029 give "07/29".
	 */
	public String getValue() {
		return String.format("%02d/%02d", month, year % 100);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		month = text.length() >= 2 ? parse(text.substring(0, 2)) : 0;
		year = text.length() == 5 ? 2000 + parse(text.substring(3, 5)) : 0;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// the text is read once it has changed
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// the text is read once it has changed
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		if (start == end) {
			// a deletion
			return null;
		}
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		String digits = result.replaceAll("[^0-9]", "");
		if (digits.length() > 0 && digits.charAt(0) > '1') {
			digits = "0" + digits;
		}
		if (digits.length() > 4) {
			return "";
		}
		if (digits.length() >= 2) {
			int m = parse(digits.substring(0, 2));
			if (m < 1 || m > 12) {
				return "";
			}
		}
		String formatted = digits.length() >= 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
		if (dstart == 0 && dend == dest.length()) {
			return formatted;
		}
		if (dstart == dest.length()) {
			return formatted.startsWith(dest.toString()) ? formatted.substring(dest.length()) : "";
		}
		// typing inside the text: only digits
		return source.subSequence(start, end).toString().replaceAll("[^0-9]", "");
	}

	private static int parse(String number) {
		try {
			return Integer.parseInt(number);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
