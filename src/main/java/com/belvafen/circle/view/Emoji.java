package com.belvafen.circle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.belvafen.circle.app.application.MainApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the app's emoji codes as pictures. A code is written "[em_<name>]" and drawn with the
 * drawable "emoji_<name>" (the naming StickerDetailsAdapter uses). A code without such a drawable,
 * and any other text, including Unicode emoji that the system font draws itself, stays as it is.
 */
public class Emoji {

	private static final Pattern CODE = Pattern.compile("\\[em_([A-Za-z0-9_]+)\\]");

	/**
	 * Returns cs with every known code covered by an image size pixels square, centred on the
	 * text of fontMetrics; returns cs itself when no code is known.
	 */
	@SuppressWarnings("deprecation")
	public static CharSequence replaceEmoji(CharSequence cs, Paint.FontMetricsInt fontMetrics, int size) {
		Context context = MainApplication.applicationContext;
		if (cs == null || cs.length() == 0 || context == null) {
			return cs;
		}
		SpannableStringBuilder builder = null;
		Matcher m = CODE.matcher(cs);
		while (m.find()) {
			int resId = context.getResources().getIdentifier("emoji_" + m.group(1), "drawable", context.getPackageName());
			if (resId == 0) {
				continue;
			}
			if (builder == null) {
				builder = new SpannableStringBuilder(cs);
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			builder.setSpan(new EmojiSpan(drawable, fontMetrics, size), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder != null ? builder : cs;
	}

	/**
	 * Keeps the line height of the text font (when fontMetrics is given) and draws the picture
	 * centred on the glyphs.
	 */
	private static class EmojiSpan extends ImageSpan {
		private final Paint.FontMetricsInt fontMetrics;
		private final int size;

		EmojiSpan(Drawable drawable, Paint.FontMetricsInt fontMetrics, int size) {
			super(drawable, ALIGN_BOTTOM);
			this.fontMetrics = fontMetrics;
			this.size = size;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fontMetrics == null) {
				return super.getSize(paint, text, start, end, fm);
			}
			if (fm != null) {
				fm.ascent = fontMetrics.ascent;
				fm.descent = fontMetrics.descent;
				fm.top = fontMetrics.top;
				fm.bottom = fontMetrics.bottom;
			}
			return size;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
			if (fontMetrics == null) {
				super.draw(canvas, text, start, end, x, top, y, bottom, paint);
				return;
			}
			canvas.save();
			canvas.translate(x, y + (fontMetrics.ascent + fontMetrics.descent) / 2 - size / 2);
			getDrawable().draw(canvas);
			canvas.restore();
		}
	}
}
