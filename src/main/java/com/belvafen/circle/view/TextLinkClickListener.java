package com.belvafen.circle.view;

import android.view.View;

/**
 * Allow the hooking up of an event listener for link clicks
 */
public interface TextLinkClickListener {
	/**
	 * Implement to be notified of when one of the TextViews with links (LinkEnabledTextView)
	 * is clicked
	 * @param view the view that is responding to the click.
	 * @param text the text that was clicked
	 */
	void onTextLinkClick(View view, String text);
}
