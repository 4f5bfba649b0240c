package com.belvafen.circle.app.api;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Keeps the app's one smiley parser. removeSmileySpans gives a text with its smiley images
 * (ImageSpans) taken off, leaving the characters they stood on, e.g. for a notification line.
 */
public class SmileyParser {

	private static SmileyParser sInstance;
	private final Context context;

	private SmileyParser(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	/**
	 * The parser made by init; null before init has run.
	 */
	public static SmileyParser getInstance() {
		return sInstance;
	}

	public CharSequence removeSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (ImageSpan span : builder.getSpans(0, builder.length(), ImageSpan.class)) {
			builder.removeSpan(span);
		}
		return builder;
	}
}
