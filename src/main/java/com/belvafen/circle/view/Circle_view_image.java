package com.belvafen.circle.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The round image of the group screens (group picture, participant rows): drawn clipped to a
 * circle like CircleImageView.
 */
public class Circle_view_image extends CircleImageView {

	public Circle_view_image(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Circle_view_image(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
