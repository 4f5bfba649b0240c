/*
 * Draws a horizontally scrolling row of tabs for a ViewPager and keeps it in step with the pager.
 * setViewPager needs a pager that already has its adapter: it registers a page-change listener and
 * builds one tab per page from that adapter. The listener stores the page and scroll fraction,
 * which onDraw uses to slide the indicator between neighbouring tabs, and scrolls the strip so the
 * current tab stays in view. Indicator and underline setters store a value and redraw; expand and
 * background setters also restyle tabs already built.
 */
package com.belvafen.circle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.utils.Utilities;

/**
 * A scrollable row of tabs over a ViewPager: one tab per page, a tap selects the page, and a coloured
 * indicator under the tabs follows the pager as it scrolls, above a thin underline across the strip.
 * With an IconTabProvider adapter a tab shows the page's icon, or, for a page without one, the icon of
 * its sticker package from the server; other adapters get their page titles.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Adapters implementing this get image tabs. A non-zero resource id gives a local icon; 0
	 * makes the strip load a picture from the server, addressed by getCpId and getPkgId for that
	 * page.
	 */
	public interface IconTabProvider {
		int getPageIconResId(int position);

		String getCpId(int position);

		String getPkgId(int position);
	}

	/**
	 * Child i is the tab of page i; scrolling and the indicator both index the container by page
	 * position.
	 */
	private final LinearLayout tabsContainer;
	private final Paint rectPaint = new Paint();
	private ViewPager pager;
	/**
	 * currentPosition and currentPositionOffset are the last page and fraction (0 to 1) reported
	 * while scrolling, and are what onDraw reads.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	private boolean shouldExpand = false;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int indicatorHeight = Utilities.dpf(8);
	private int underlineHeight = Utilities.dpf(2);
	/**
	 * Used as each tab's left and right padding, and, doubled, as the lead kept to the left of the
	 * current tab when scrolling.
	 */
	private int tabPadding = Utilities.dpf(24);
	private int tabBackgroundResId = 0;

	public PagerSlidingTabStrip(Context context) {
		super(context);
		// setFillViewport stretches the container to the strip's width when the tabs are narrower,
		// so weighted tabs can share the full width. setWillNotDraw(false) is needed because a
		// ViewGroup otherwise skips onDraw, where the indicator is painted.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				// Guards getChildAt against a page position that has no tab.
				if (position < tabsContainer.getChildCount()) {
					scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
				}
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Once a swipe settles, snaps the strip to the current tab with no offset.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					scrollToChild(PagerSlidingTabStrip.this.pager.getCurrentItem(), 0);
				}
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	private void notifyDataSetChanged() {
		// Rebuilding drops the old tabs together with their click listeners.
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Created lazily, at most once per rebuild, and only if some page has no icon.
		WebURLApi webURL = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab;
			if (adapter instanceof IconTabProvider) {
				IconTabProvider provider = (IconTabProvider) adapter;
				ImageView icon = new ImageView(getContext());
				icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				int resId = provider.getPageIconResId(i);
				if (resId != 0) {
					icon.setImageResource(resId);
				} else {
					if (webURL == null) {
						webURL = new WebURLApi(getContext());
					}
					// AQuery loads the picture into the ImageView asynchronously, so the tab shows
					// empty until the image arrives.
					new AQuery(getContext()).id(icon).image(webURL.image_content_small
							+ "&cp_id=" + provider.getCpId(i) + "&pkg_id=" + provider.getPkgId(i));
				}
				tab = icon;
			} else {
				TextView text = new TextView(getContext());
				text.setText(adapter.getPageTitle(i));
				text.setGravity(Gravity.CENTER);
				text.setSingleLine();
				tab = text;
			}
			// A final copy per iteration, so each click listener selects its own page.
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Padding and background are read at build time, so later setTabBackground calls
			// restyle the existing tabs themselves.
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setBackgroundResource(tabBackgroundResId);
			tabsContainer.addView(tab, tabLayoutParams());
		}
		// Puts the indicator under the pager's current page, at rest.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		invalidate();
	}

	private LinearLayout.LayoutParams tabLayoutParams() {
		// When expanding, width 0 with weight 1 splits the container's width equally between the
		// tabs; otherwise each tab takes its own width.
		return shouldExpand
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Scrolls so that the left edge of tab position, plus offset, lands 2×tabPadding from the
	 * strip's left. For example, a tab at left 300 px with tabPadding 48 px scrolls to 204. Only
	 * page 0 at rest gets no lead, so it rests at the start.
	 */
	private void scrollToChild(int position, int offset) {
		// With no tabs yet, getChildAt would return null.
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			// keep the previous tab partly in view
			newScrollX -= tabPadding * 2;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Skipped in the layout editor preview and before any tab exists.
		if (isInEditMode() || tabsContainer.getChildCount() == 0) {
			return;
		}
		int height = getHeight();

		// the indicator runs from the current tab towards the next one as the pager scrolls
		View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, tabsContainer.getChildCount() - 1));
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Needs both a positive offset and a next tab; on the last page the indicator stays under
		// that tab.
		if (currentPositionOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			// Linear interpolation between the two tabs. For example, offset 0.25 from a tab
			// spanning 0–100 towards one spanning 100–200 gives 25–125.
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		rectPaint.setColor(underlineColor);
		// The underline spans the whole container width, not just the visible part. It is drawn
		// after the indicator, so where the two overlap at the bottom, the underline paints over
		// it.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		// Restyles tabs already built; tabs built later read shouldExpand through tabLayoutParams.
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setLayoutParams(tabLayoutParams());
		}
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setTabBackground(int resId) {
		this.tabBackgroundResId = resId;
		// A resource id of 0 clears each tab's background.
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			tabsContainer.getChildAt(i).setBackgroundResource(resId);
		}
	}
}
