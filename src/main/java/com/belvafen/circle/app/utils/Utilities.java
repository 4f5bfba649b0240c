package com.belvafen.circle.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.intentfilter.GlobalVar;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Random;

/**
 * Static helpers for sizes, the soft keyboard, SMS word lists and JSON arrays.
 */
public class Utilities {
	private static final String THIS_FILE = "Utilities";

	/**
	 * Screen size in pixels, refreshed by checkDisplaySize.
	 */
	public static Point displaySize = new Point();

	private static final Random random = new Random();

	static {
		checkDisplaySize();
	}

	/**
	 * Density-independent pixels to pixels, rounded up.
	 */
	public static int dp(float value) {
		return (int) Math.ceil(density() * value);
	}

	/**
	 * Density-independent pixels to pixels, rounded to the nearest pixel.
	 */
	public static int dpf(float value) {
		return Math.round(density() * value);
	}

	public static void checkDisplaySize() {
		Context context = MainApplication.applicationContext;
		if (context == null) {
			return;
		}
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (manager != null && manager.getDefaultDisplay() != null) {
			manager.getDefaultDisplay().getSize(displaySize);
		}
	}

	public static void showKeyboard(View view) {
		if (view == null) {
			return;
		}
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void hideKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isKeyboardShowed(View view) {
		if (view == null) {
			return false;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isActive(view);
	}

	/**
	 * Joins the words from index from to the end with single spaces ("" when there are none), as
	 * an SMS body split on spaces is put back together.
	 */
	public static String parseString(String[] words, int from) {
		StringBuilder buf = new StringBuilder();
		for (int i = from; words != null && i < words.length; i++) {
			if (i > from) {
				buf.append(' ');
			}
			buf.append(words[i]);
		}
		return buf.toString();
	}

	/**
	 * A copy of the array without the element at position (JSONArray.remove needs API 19).
	 */
	public static JSONArray remove(int position, JSONArray array) {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != position) {
				result.put(array.opt(i));
			}
		}
		return result;
	}

	/**
	 * A random int from min to max, both included.
	 */
	public static int randInt(int min, int max) {
		return random.nextInt(max - min + 1) + min;
	}

	/**
	 * Offers the invite text to any app that shares text, and records the invite in the invited
	 * preference (a JSON array of the times invites were sent).
	 */
	public static void inviteFriends(Context context) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, LocaleController.getString("comment_invite", R.string.comment_invite));
		Intent chooser = Intent.createChooser(share, null);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);

		PreferencesWrapper prefs = new PreferencesWrapper(context);
		JSONArray invited = new JSONArray();
		try {
			if (prefs.getInvited() != null && !prefs.getInvited().isEmpty()) {
				invited = new JSONArray(prefs.getInvited());
			}
		} catch (JSONException e) {
			Logger.e(THIS_FILE, "Invited list unreadable, starting a new one");
		}
		invited.put(System.currentTimeMillis());
		prefs.setPreferenceStringValue(GlobalVar.INVITED_LIST, invited.toString());
	}

	private static float density() {
		Context context = MainApplication.applicationContext;
		Resources resources = context != null ? context.getResources() : Resources.getSystem();
		return resources.getDisplayMetrics().density;
	}
}
