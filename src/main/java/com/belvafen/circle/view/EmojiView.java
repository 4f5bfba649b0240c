/*
 * The emoji keyboard of the chat's emoji popup: a tab strip with one icon per page and a backspace
 * key on top, and below it a ViewPager with one grid of emoji per page (faces, nature, objects,
 * travel, symbols). The emoji are Unicode characters taken from the Unicode blocks of each page,
 * keeping only those the device font can draw. A tap on one reports it through
 * Listener.onEmojiSelected, the backspace key through Listener.onBackspace.
 */
package com.belvafen.circle.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

import java.util.ArrayList;

/**
 * Builds every page in the constructor and keeps the grids in views for the whole life of the
 * view. The pager only attaches and detaches these same grid instances; it never rebuilds them.
 */
public class EmojiView extends LinearLayout {

	private static final String THIS_FILE = "EmojiView";

	public static interface Listener {
		void onBackspace();
		void onEmojiSelected(String symbol);
	}

	/**
	 * Holds one tab icon per page. Its length sets the page count in init, so ranges needs at
	 * least as many rows. The tab strip reads icons[position] for each page.
	 */
	private static final int[] icons = {
			R.drawable.ic_emoji_smile,
			R.drawable.ic_emoji_flower,
			R.drawable.ic_emoji_bell,
			R.drawable.ic_emoji_car,
			R.drawable.ic_emoji_symbol
	};

	/**
	 * Per page (same order as icons), pairs of first and last code point of the Unicode blocks it
	 * shows.
	 */
	private static final int[][] ranges = {
			{0x1F600, 0x1F64F},
			{0x1F300, 0x1F37F, 0x1F400, 0x1F43F},
			{0x1F380, 0x1F3FF, 0x1F4A0, 0x1F53D},
			{0x1F680, 0x1F6FF},
			{0x2600, 0x27BF}
	};

	/**
	 * The listener is read at tap time rather than captured, so setListener may be called after
	 * construction. While it is null, emoji taps and backspace do nothing.
	 */
	private Listener listener;
	/**
	 * The grids are indexed by page in icons order. EmojiPagesAdapter hands out these instances,
	 * and invalidateViews walks them.
	 */
	private ArrayList<GridView> views = new ArrayList<GridView>();

	public EmojiView(Context context) {
		super(context);
		init();
	}

	/**
	 * The suppression covers setBackgroundDrawable below.
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		// This Paint has the default typeface and is only used for the hasGlyph checks, never for
		// drawing.
		Paint paint = new Paint();
		for (int page = 0; page < icons.length; page++) {
			final ArrayList<String> emoji = new ArrayList<String>();
			// Steps through ranges[page] two entries at a time, as inclusive (first, last) pairs.
			// For example, page 1 walks 0x1F300..0x1F37F and then 0x1F400..0x1F43F, giving 128 +
			// 64 = 192 candidates before the glyph filter.
			for (int r = 0; r < ranges[page].length; r += 2) {
				for (int cp = ranges[page][r]; cp <= ranges[page][r + 1]; cp++) {
					// Code points above 0xFFFF become a surrogate pair, so on the first four pages
					// each symbol is a two-char string. The last page, 0x2600..0x27BF, gives one
					// char per symbol.
					String symbol = new String(Character.toChars(cp));
					// Paint.hasGlyph exists only from API 23. On older devices every code point in
					// the ranges is kept, whether or not the font can draw it.
					if (Build.VERSION.SDK_INT < 23 || paint.hasGlyph(symbol)) {
						emoji.add(symbol);
					}
				}
			}
			Logger.d(THIS_FILE, "Page " + page + " : " + emoji.size() + " emoji");
			GridView gridView = new GridView(getContext());
			// AUTO_FIT makes the grid fit as many columns of this width as its own width allows.
			gridView.setColumnWidth(Utilities.dpf(45));
			gridView.setNumColumns(GridView.AUTO_FIT);
			gridView.setBackgroundResource(R.drawable.background_grid);
			gridView.setAdapter(new EmojiGridAdapter(emoji));
			// The emoji list is the same list the adapter shows, so position indexes the tapped
			// symbol directly.
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (listener != null) {
						listener.onEmojiSelected(emoji.get(position));
					}
				}
			});
			views.add(gridView);
		}

		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff282828, 0xff000000}));
		// The pager gets its adapter before setViewPager, which throws for a pager without one and
		// builds its tabs from that adapter.
		ViewPager pager = new ViewPager(getContext());
		pager.setAdapter(new EmojiPagesAdapter());
		PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(getContext());
		tabs.setViewPager(pager);
		// Called after setViewPager, so the tabs it re-lays out already exist; they share the
		// strip's width equally.
		tabs.setShouldExpand(true);
		tabs.setIndicatorColor(0xFF33B5E5);
		tabs.setIndicatorHeight(Utilities.dpf(2));
		tabs.setUnderlineHeight(Utilities.dpf(2));
		tabs.setUnderlineColor(0x66000000);
		// A resource id of 0 clears each tab's background.
		tabs.setTabBackground(0);
		LinearLayout bottomProvider = new LinearLayout(getContext());
		bottomProvider.setOrientation(LinearLayout.HORIZONTAL);
		// Weight 1 gives the tabs whatever width the fixed-width backspace key leaves in the row.
		bottomProvider.addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		ImageView backspaceButton = new ImageView(getContext());
		backspaceButton.setImageResource(R.drawable.ic_emoji_backspace);
		backspaceButton.setScaleType(ImageView.ScaleType.CENTER);
		backspaceButton.setBackgroundResource(R.drawable.bg_emoji_bs);
		backspaceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackspace();
				}
			}
		});
		bottomProvider.addView(backspaceButton, new LayoutParams(Utilities.dpf(61), LayoutParams.MATCH_PARENT));
		// The header row is added first, so in this vertical layout the tabs and backspace sit
		// above the pager.
		addView(bottomProvider, new LayoutParams(LayoutParams.MATCH_PARENT, Utilities.dpf(48)));
		addView(pager);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// takes the whole size the popup gives it
		super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
	}

	public void setListener(Listener value) {
		listener = value;
	}

	/**
	 * Redraws every grid.
	 */
	public void invalidateViews() {
		// GridView.invalidateViews rebuilds each grid's cells through EmojiGridAdapter.getView,
		// including grids not on screen.
		for (GridView v : views) {
			v.invalidateViews();
		}
	}

	private class EmojiPagesAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
		@Override
		public int getCount() {
			// The page count follows views, which init fills with one grid per icon.
			return views.size();
		}

		@Override
		public int getPageIconResId(int position) {
			// Every entry in icons is a non-zero resource id, so the tab strip always uses it and
			// never builds a server URL from getCpId or getPkgId.
			return icons[position];
		}

		/**
		 * Emoji pages belong to no sticker package.
		 */
		@Override
		public String getCpId(int position) {
			return null;
		}

		@Override
		public String getPkgId(int position) {
			return null;
		}

		/**
		 * Returns the prebuilt grid itself as the page key, and isViewFromObject then matches by
		 * identity. A grid must have no parent when added here, which relies on destroyItem having
		 * removed it.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = views.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	private class EmojiGridAdapter extends BaseAdapter {
		private final ArrayList<String> emoji;

		EmojiGridAdapter(ArrayList<String> emoji) {
			this.emoji = emoji;
		}

		@Override
		public int getCount() {
			return emoji.size();
		}

		@Override
		public Object getItem(int position) {
			return emoji.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is always a TextView this method made earlier, so on reuse only the text
			// changes. Centring, text size 26 (sp by default) and the fixed cell height are set
			// once, when the view is created.
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = new TextView(getContext());
				textView.setGravity(Gravity.CENTER);
				textView.setTextSize(26);
				textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utilities.dpf(45)));
			}
			textView.setText(emoji.get(position));
			return textView;
		}
	}
}
