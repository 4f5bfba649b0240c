/*
 * A RelativeLayout that, after every layout pass, reports an estimated keyboard height to a
 * delegate and can draw a background image scaled to cover the display. The estimate is the
 * display height minus the status bar height minus the height of the window's visible frame.
 * Nothing is drawn until a background is set, because only setBackgroundImage clears the
 * will-not-draw flag. The delegate is a public field; while it is null no estimate is made.
 */
package com.belvafen.circle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

public class SizeNotifierRelativeLayout extends RelativeLayout {

	/**
	 * Reused on every layout pass to hold the visible frame instead of allocating a new one.
	 */
	private Rect rect = new Rect();
	private Drawable backgroundDrawable;
	/**
	 * Kept to look up the WindowManager in onLayout.
	 */
	private Context context;
	public interface SizeNotifierRelativeLayoutDelegate {
		public abstract void onSizeChanged(int keyboardHeight);
	}

	public SizeNotifierRelativeLayoutDelegate delegate;
	private static String THIS_FILE = "SizeNotifierDelegate";

	public SizeNotifierRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public SizeNotifierRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * A layout skips onDraw while its will-not-draw flag is set, so it is cleared here. A later
	 * image takes effect on the next draw, because no invalidate is requested.
	 */
	public void setBackgroundImage(int resId) {
		backgroundDrawable = getResources().getDrawable(resId);
		setWillNotDraw(false);
	}

	public void setBackgroundImage(Drawable object) {
		backgroundDrawable = object;
		setWillNotDraw(false);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (delegate != null) {
			int height = 0;
			if (Build.VERSION.SDK_INT < 5) {
				height = getRootView().getHeight();
			} else {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				height = size.y;
			}
			
			int statusBarHeight = 0;
			// The status bar height is found by its platform resource name; if the id is 0 nothing
			// is subtracted.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
				height -= statusBarHeight;
			}
			this.getWindowVisibleDisplayFrame(rect);
			// Example: display 1920, status bar 75 gives 1845; a visible frame from 75 to 1100 is
			// 1025 high, so 820 is reported, and with no keyboard the frame spans 75 to 1920 and 0
			// is reported.
			int keyBoardHeight = height - (rect.bottom - rect.top);
			// Runs on every layout even when nothing changed, so the delegate can receive the same
			// value many times.
			delegate.onSizeChanged(keyBoardHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Logger.d(THIS_FILE, "On draw");
		if (backgroundDrawable != null) {
			// scale the background to cover the whole display, centered
			float bitmap_ratio = (float)Utilities.displaySize.x / (float)backgroundDrawable.getIntrinsicWidth();
			float bitmap_ratio_y = (float)Utilities.displaySize.y / (float)backgroundDrawable.getIntrinsicHeight();
			// The larger ratio is taken so both sides cover the display; a 540x540 image on
			// 1080x1920 gives ratios 2.0 and about 3.56, so 3.56 is used.
			float bitmap_ratio_to_be_multiplied = bitmap_ratio > bitmap_ratio_y ? bitmap_ratio : bitmap_ratio_y;
			// Rounding up keeps the scaled size from falling one pixel short; the example gives
			// 1920x1920.
			int bitmap_width = (int)Math.ceil(backgroundDrawable.getIntrinsicWidth() * bitmap_ratio_to_be_multiplied);
			int bitmap_height = (int)Math.ceil(backgroundDrawable.getIntrinsicHeight() * bitmap_ratio_to_be_multiplied);
			// Centring uses the display size, not this view's size; the example gives left -420
			// and top 0, so the sides are cropped equally.
			int left = (Utilities.displaySize.x - bitmap_width) / 2;
			int top = (Utilities.displaySize.y - bitmap_height) / 2;
			backgroundDrawable.setBounds(left, top, left + bitmap_width,  top + bitmap_height);
			backgroundDrawable.draw(canvas);
		}
	}

}
