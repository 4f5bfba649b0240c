/*
 * Callback for a click on a list item, passing the clicked view and its position.
 */
package com.belvafen.circle.view;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View view, int position);
}
