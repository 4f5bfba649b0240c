package com.belvafen.circle.app.utils;

import android.content.Context;

/**
 * Relative time labels ("5 minutes ago", "yesterday", or the date for older times) in the
 * device's language.
 */
public class DateUtils {

	public static String getTimeAgo(long timeMillis, Context context) {
		long now = System.currentTimeMillis();
		if (timeMillis > now - android.text.format.DateUtils.WEEK_IN_MILLIS) {
			return android.text.format.DateUtils.getRelativeTimeSpanString(timeMillis, now,
					android.text.format.DateUtils.SECOND_IN_MILLIS).toString();
		}
		return android.text.format.DateUtils.formatDateTime(context, timeMillis,
				android.text.format.DateUtils.FORMAT_SHOW_DATE);
	}
}
