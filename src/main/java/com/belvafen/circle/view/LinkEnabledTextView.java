package com.belvafen.circle.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.belvafen.circle.app.utils.Logger;

import java.util.regex.Matcher;

/**
 * A TextView whose web links are clickable. gatherLinksForText shows a text with every web address
 * in it made a link; a tap on one hands the address to the TextLinkClickListener. Callers open the
 * address with ACTION_VIEW and install LinkMovementMethod themselves.
 */
public class LinkEnabledTextView extends TextView {

	private static final String THIS_FILE = "LinkEnabledTextView";

	private TextLinkClickListener listener;

	public LinkEnabledTextView(Context context) {
		super(context);
	}

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows text with each web address in it as a link. An address written without a scheme
	 * ("www.a.com") is reported with "http://" in front, so it opens as a web page.
	 */
	public void gatherLinksForText(String text) {
		if (text == null) {
			return;
		}
		SpannableString spannable = new SpannableString(text);
		Matcher m = Patterns.WEB_URL.matcher(text);
		while (m.find()) {
			String url = m.group();
			if (!url.contains("://")) {
				url = "http://" + url;
			}
			spannable.setSpan(new LinkSpan(url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(spannable);
	}

	/**
	 * Shows shown as one link to link: a tap anywhere on the text reports link.
	 */
	public void gatherLinksForText(String link, String shown) {
		if (shown == null) {
			return;
		}
		SpannableString spannable = new SpannableString(shown);
		spannable.setSpan(new LinkSpan(link), 0, shown.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(spannable);
	}

	private class LinkSpan extends ClickableSpan {
		private final String link;

		LinkSpan(String link) {
			this.link = link;
		}

		@Override
		public void onClick(View widget) {
			Logger.d(THIS_FILE, "Link clicked : " + link);
			if (listener != null) {
				listener.onTextLinkClick(widget, link);
			}
		}
	}
}
