package com.belvafen.circle.app.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.belvafen.circle.app.utils.Logger;

/**
 * The ViewPager of FullImageViewActivity (layout activity_view_pager), paging through its
 * PhotoView pages. A pinch on a zoomable page can hand ViewPager a pointer index it no longer
 * tracks, which makes its touch handling throw; such an event is dropped instead of crashing the
 * screen.
 */
public class FullImageViewDetails extends ViewPager {

	private static final String THIS_FILE = "FullImageViewDetails";

	public FullImageViewDetails(Context context) {
		super(context);
	}

	public FullImageViewDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Logger.d(THIS_FILE, "Touch dropped : " + e.getMessage());
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Logger.d(THIS_FILE, "Touch dropped : " + e.getMessage());
			return false;
		}
	}
}
