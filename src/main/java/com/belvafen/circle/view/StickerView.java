/*
 * Builds a sticker picker: a vertical layout with a tab strip and a settings icon on top and a
 * ViewPager below, whose first page shows recently used stickers and whose following pages show
 * one grid per shown sticker package, up to five. On construction init reads the shown packages
 * from the database into packageList, registers every item of every package in the shared
 * Sticker.stickerReference table by numeric UID, builds one GridView and StickerGridAdapter per
 * page, and then restores the recents from shared preferences. The recents live in the shared
 * static Sticker.data[0] as UIDs. StickerGridAdapter calls back through addToRecent and
 * onStickerSelected, which reorder and persist that list and send the selection out as a broadcast
 * Intent.
 */
package com.belvafen.circle.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.StickerGridAdapter;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.ContentProvider;
import com.belvafen.circle.app.db.Contents;
import com.belvafen.circle.app.db.DBAdapter;
import com.belvafen.circle.app.db.ItemDetail;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerView extends LinearLayout implements StickerGridAdapter.StickerGridAdapterListener {

	/**
	 * Passed as the item source to every StickerGridAdapter, so all pages share the same sixteen
	 * strings.
	 */
	static final String[] stickers = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};

	private FrameLayout recentsWrap;
	private ViewPager pager;
	/**
	 * adapters and views stay index-aligned with pager pages: index 0 is the recents grid, and
	 * index j + 1 is the grid for packageList.get(j).
	 */
	private ArrayList<StickerGridAdapter> adapters = new ArrayList<StickerGridAdapter>();
	/**
	 * Only the first entry is read, by getPageIconResId for the recents tab; package tabs get 0.
	 */
	private int[] icons = {
			R.drawable.ic_emoji_recent,
			R.drawable.ic_emoji_smile,
			R.drawable.ic_emoji_flower,
			R.drawable.ic_emoji_bell,
			R.drawable.ic_emoji_car,
			R.drawable.ic_emoji_symbol
	};
	private ArrayList<GridView> views = new ArrayList<GridView>();
	/**
	 * Content type handed unchanged to every StickerGridAdapter.
	 */
	private String mContent = "sticker";

	public static interface Listener {
		void onBackspace();
		void onStickerSelected(String stickerId);
	}

	/**
	 * Maps page positions onto the prebuilt grids. Page 0 is recentsWrap, which holds grid 0 plus
	 * the empty-text view, and page n is views.get(n), so getCount equals views.size().
	 */
	private class StickerPagesAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(position == 0 ? recentsWrap : views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public int getPageIconResId(int position) {
			if(position == 0)
				return icons[position];
			else
				return 0;
		}

		@Override
		public String getCpId(int position) {
			// Package pages start at position 1, so position n reads packageList.get(n - 1); this
			// holds only for positions 1 to getCount() - 1.
			return packageList.get(position-1).getCpId();
		}

		@Override
		public String getPkgId(int position) {
			return packageList.get(position-1).getId();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = position == 0 ? recentsWrap : views.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Null observers are dropped here, so the base class never receives one.
			if (observer != null) {
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}
	}

	public StickerView(Context context) {
		super(context);
		init();
	}

	public StickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private Listener listener;
	/**
	 * Items of the package most recently passed to loadSticker; each call replaces the list.
	 */
	private ArrayList<ItemDetail> items;
	/**
	 * Shown packages, filled by loadStickerPackageList; pack page j + 1 belongs to entry j.
	 */
	public ArrayList<PackageDetail> packageList = new ArrayList<PackageDetail>();

	// Turns a value packed as four 16-bit chars into a string, skipping zero chars
	private String convert(long packed){
		String str = "";
		for(int i=0; i<4; i++)
		{
			// Takes the i-th 16-bit group counting from the top. For example, 0x0041004200000043
			// yields 0x41, 0x42, 0 (skipped) and 0x43, giving a three-char string.
			int value = (int)((packed >> (16 * (3 - i))) & (0xFFFF));
			if(value != 0)
				str += (char)(value);
		}
		return str;
	}

	@SuppressWarnings("deprecation")
	public void init() {
		Logger.d("Sticker", "init");

		// A fresh reference table is allocated on every init. loadSticker then stores each item at
		// the index given by its UID, which must lie between 0 and 999.
		Sticker.stickerReference = new ItemDetail[1000];
		// packageList must be filled before the pack pages are built below, because their count
		// and ids come from it.
		loadStickerPackageList();
		loadStickerPackageIntoReference();
		setOrientation(LinearLayout.VERTICAL);

		/**
		 * Add main sticker
		 */
		GridView gridView = new GridView(getContext());
		gridView.setColumnWidth(Utilities.dpf(70));
		gridView.setBackgroundResource(R.drawable.background_grid);
		gridView.setNumColumns(GridView.AUTO_FIT);
		views.add(gridView);
		// The page 0 adapter gets no package ids and is fed the recents UIDs from Sticker.data[0].
		StickerGridAdapter adapter = new StickerGridAdapter(MainApplication.applicationActivity, stickers, mContent, null, null, null);
		adapter.data = Sticker.data[0];
		adapter.setListener(this);
		gridView.setAdapter(adapter);
		adapters.add(adapter);

		// Caps the package pages at five. With 8 packages count is 5, and with 3 it is 3, so the
		// pager has at most six pages.
		int count;
		if(packageList.size() < 5){
			count = packageList.size();
		}
		else
			count = 5;

		/**
		 * Add sticker pack
		 */
		for (int j = 0; j < count; j++) {
			GridView gridView2 = new GridView(getContext()); {
				gridView2.setColumnWidth(Utilities.dpf(70));
				gridView2.setNumColumns(GridView.AUTO_FIT);
				gridView2.setBackgroundResource(R.drawable.background_grid);
				views.add(gridView2);
			}

			PackageDetail packageDetail = packageList.get(j);
			// Each pack adapter is given its package's cp id and id instead of a data array.
			StickerGridAdapter adapter2 = new StickerGridAdapter(MainApplication.applicationActivity, stickers, mContent,
					null, packageDetail.CpId, packageDetail.getId());
			adapter2.setListener(this);
			gridView2.setAdapter(adapter2);
			adapters.add(adapter2);
		}

		setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff282828, 0xff000000}));
		pager = new ViewPager(getContext());
		pager.setAdapter(new StickerPagesAdapter());
		PagerSlidingTabStrip tabs = new PagerSlidingTabStrip(getContext());
		tabs.setViewPager(pager);
		tabs.setShouldExpand(true);
		tabs.setIndicatorColor(0xFF33B5E5);
		tabs.setIndicatorHeight(Utilities.dpf(2));
		tabs.setUnderlineHeight(Utilities.dpf(2));
		tabs.setUnderlineColor(0x66000000);
		tabs.setTabBackground(0);
		LinearLayout bottomProvider = new LinearLayout(getContext());
		bottomProvider.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f
		);
		bottomProvider.addView(tabs, layoutParams);
		ImageView ivSettingEmoji = new ImageView(getContext());
		ivSettingEmoji.setImageResource(R.drawable.sticker_setting);
		ivSettingEmoji.setScaleType(ImageView.ScaleType.CENTER);
		ivSettingEmoji.setBackgroundResource(R.drawable.background_delete_tab);
		// The settings icon beside the tab strip reports through Listener.onBackspace; nothing
		// happens while no listener is set.
		ivSettingEmoji.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackspace();
				}
			}
		});
		bottomProvider.addView(ivSettingEmoji, new LayoutParams(Utilities.dpf(61), LayoutParams.MATCH_PARENT));
		recentsWrap = new FrameLayout(getContext());
		// Grid 0 goes into recentsWrap, so page 0 shows the grid with the NoRecent text stacked on
		// top of it as the FrameLayout's later child.
		recentsWrap.addView(views.get(0));
		TextView textView = new TextView(getContext());
		textView.setText(LocaleController.getString("NoRecent", R.string.NoRecent));
		textView.setTextSize(18);
		textView.setTextColor(0xff888888);
		textView.setBackgroundResource(R.drawable.background_grid);
		textView.setGravity(Gravity.CENTER);
		recentsWrap.addView(textView);
		addView(bottomProvider, new LayoutParams(LayoutParams.MATCH_PARENT, Utilities.dpf(48)));
		addView(pager);

		// Recents are loaded only after adapters.get(0) exists, because loadRecents writes into
		// it.
		loadRecents();

		// The text is grid 0's empty view, so it shows only while the recents adapter is empty.
		// With no stored recents, the pager opens on the first package page.
		views.get(0).setEmptyView(textView);
		if (Sticker.data[0] == null || Sticker.data[0].length == 0) {
			pager.setCurrentItem(1);
		} else {
			adapters.get(0).notifyDataSetChanged();
		}
	}

	/**
	 * Rebuilds packageList from the database. For every cp id row it asks getShowContentsPKGID for
	 * that provider's package ids and adds one PackageDetail per row, in cursor order, with no
	 * items attached. Each cursor is closed in a finally block, and the database handle is closed
	 * at the end.
	 */
	public void loadStickerPackageList() {
		DBAdapter database = new DBAdapter(MainApplication.applicationActivity);
		database.open();

		PackageDetail package_detail;
		packageList = new ArrayList<PackageDetail>();
		Cursor cpid_cursor = database.getContentsCPID();
		try {
			// moveToFirst is paired with a count-bounded loop and moveToNext, so an empty cursor
			// never runs the loop body.
			cpid_cursor.moveToFirst();
			// Loop all cursor
			for (int i0 = 0; i0 < cpid_cursor.getCount(); i0++) {
				ArrayList<ContentProvider> provider_list;
				provider_list = new ArrayList<ContentProvider>();

				Cursor pid_cursor = database.getShowContentsPKGID(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));

				try {
					pid_cursor.moveToFirst();
					for (int j0 = 0; j0 < pid_cursor.getCount(); j0++) {
						package_detail = new PackageDetail();
						Logger.d("Sticker", pid_cursor.getString(pid_cursor.getColumnIndex(Contents.FIELD_PKGID)));
						package_detail.setItem_details(null);
						package_detail.setCpId(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));
						package_detail.setId(pid_cursor.getString(pid_cursor.getColumnIndex(Contents.FIELD_PKGID)));
						packageList.add(package_detail);
						pid_cursor.moveToNext();
					}
				} finally {
					if (pid_cursor != null) {
						pid_cursor.close();
					}
				}
				cpid_cursor.moveToNext();
			}
		} finally {
			if (cpid_cursor != null) {
				cpid_cursor.close();
			}
		}
		database.close();
	}

	/**
	 * Walks providers and packages like loadStickerPackageList, but uses getContentsPKGID instead
	 * of getShowContentsPKGID. For each package it calls loadSticker, which registers the
	 * package's items in Sticker.stickerReference; it keeps no list of its own.
	 */
	public void loadStickerPackageIntoReference() {
		DBAdapter database = new DBAdapter(MainApplication.applicationActivity);
		database.open();

		PackageDetail package_detail;
		Cursor cpid_cursor = database.getContentsCPID();
		try {
			cpid_cursor.moveToFirst();
			// Loop all cursor
			for (int i0 = 0; i0 < cpid_cursor.getCount(); i0++) {
				ArrayList<ContentProvider> provider_list;
				provider_list = new ArrayList<ContentProvider>();

				Cursor pid_cursor = database.getContentsPKGID(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));

				try {
					pid_cursor.moveToFirst();
					for (int j0 = 0; j0 < pid_cursor.getCount(); j0++) {
						package_detail = new PackageDetail();
						Logger.d("Sticker", pid_cursor.getString(pid_cursor.getColumnIndex(Contents.FIELD_PKGID)));
						package_detail.setItem_details(null);
						package_detail.setCpId(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));
						package_detail.setId(pid_cursor.getString(pid_cursor.getColumnIndex(Contents.FIELD_PKGID)));

						loadSticker(package_detail.getCpId(), package_detail.getId());

						pid_cursor.moveToNext();
					}
				} finally {
					if (pid_cursor != null) {
						pid_cursor.close();
					}
				}
				cpid_cursor.moveToNext();
			}
		} finally {
			if (cpid_cursor != null) {
				cpid_cursor.close();
			}
		}
		database.close();
	}

	/**
	 * Static copy of the loadStickerPackageList walk. It returns a new list and leaves every
	 * StickerView's packageList unchanged, so it can be called without a view.
	 */
	public static ArrayList<PackageDetail> getStickerPackageList() {
		DBAdapter database = new DBAdapter(MainApplication.applicationActivity);
		database.open();

		ArrayList<PackageDetail> list;
		PackageDetail package_detail;
		list = new ArrayList<PackageDetail>();
		Cursor cpid_cursor = database.getContentsCPID();
		try {
			cpid_cursor.moveToFirst();
			// Loop all cursor
			for (int i0 = 0; i0 < cpid_cursor.getCount(); i0++) {
				ArrayList<ContentProvider> provider_list;
				provider_list = new ArrayList<ContentProvider>();

				Cursor pid_cursor = database.getShowContentsPKGID(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));

				try {
					pid_cursor.moveToFirst();
					for (int j0 = 0; j0 < pid_cursor.getCount(); j0++) {
						package_detail = new PackageDetail();
						package_detail.setItem_details(null);
						package_detail.setCpId(cpid_cursor.getString(cpid_cursor.getColumnIndex(Contents.FIELD_CPID)));
						package_detail.setId(pid_cursor.getString(pid_cursor.getColumnIndex(Contents.FIELD_PKGID)));
						list.add(package_detail);
						pid_cursor.moveToNext();
					}
				} finally {
					if (pid_cursor != null) {
						pid_cursor.close();
					}
				}
				cpid_cursor.moveToNext();
			}
		} finally {
			if (cpid_cursor != null) {
				cpid_cursor.close();
			}
		}
		database.close();

		return list;
	}

	/**
	 * Reads all item rows for one cp id and package through the shared MainApplication.database,
	 * which this method neither opens nor closes. Each row becomes an ItemDetail stored both in
	 * items and at Sticker.stickerReference[uid]. A UID that is not an integer makes
	 * Integer.valueOf throw NumberFormatException, and one outside 0 to 999 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void loadSticker(String input_cp, String input_pkg) {
		ArrayList<ContentProvider> provider_list;
		ContentProvider provider_detail;
		ArrayList<PackageDetail> pkg_list;
		PackageDetail package_detail;
		provider_list = new ArrayList<ContentProvider>();
		provider_detail = new ContentProvider();
		pkg_list = new ArrayList<PackageDetail>();
		package_detail = new PackageDetail();

		Cursor index_cursor = MainApplication.database.getContents(input_cp, input_pkg);

		try {
			index_cursor.moveToFirst();
			items = new ArrayList<ItemDetail>();
			for (int n0 = 0; n0 < index_cursor.getCount(); n0++) {
				ItemDetail item_detail = new ItemDetail();
				item_detail.setUID(index_cursor.getString(index_cursor.getColumnIndex(Contents.FIELD_ID)));
				item_detail.setId(index_cursor.getString(index_cursor.getColumnIndex(Contents.FIELD_ITEMID)));
				item_detail.setCpId(index_cursor.getString(index_cursor.getColumnIndex(Contents.FIELD_CPID)));
				item_detail.setPkgId(index_cursor.getString(index_cursor.getColumnIndex(Contents.FIELD_PKGID)));

				Sticker.stickerReference[Integer.valueOf(item_detail.getUID())] = item_detail;

				items.add(item_detail);
				index_cursor.moveToNext();
			}
			package_detail.setItem_details(items);
			package_detail.setId(input_pkg);
			pkg_list.add(package_detail);
			provider_detail.setPkg_details(pkg_list);
			provider_detail.setId(input_cp);
			provider_list.add(provider_detail);
		} finally {
			if (index_cursor != null) {
				index_cursor.close();
			}
		}
	}

	/**
	 * Serialises the recents as one comma-joined string under key recents in the sticker
	 * preferences; for example, {5, 7, 3} becomes "5,7,3". commit writes synchronously.
	 */
	private void saveRecents() {
		ArrayList<Long> arr = new ArrayList<Long>();
		for(long k : Sticker.data[0]) {
			arr.add(k);
		}

		SharedPreferences preferences = getContext().getSharedPreferences("sticker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("recents",  TextUtils.join(",", arr)).commit();
	}

	/**
	 * Reverses saveRecents: "5,7,3" splits into three parts, and Sticker.data[0] becomes {5, 7,
	 * 3}. An empty or missing value leaves Sticker.data[0] and the adapter as they were, and a
	 * part that is not a long makes Long.parseLong throw NumberFormatException.
	 */
	public void loadRecents() {
		SharedPreferences preferences = getContext().getSharedPreferences("sticker", Context.MODE_PRIVATE);
		String r = preferences.getString("recents", "");
		Logger.d("Sticker", r.toString());
		String[] rs = null;
		if (r != null && r.length() > 0) {
			rs = r.split(",");
			Sticker.data[0] = new long[rs.length];
		}

		if (rs != null) {
			for (int i0 = 0; i0 < rs.length; i0++) {
				Sticker.data[0][i0] = Long.parseLong(rs[i0]);
			}

			adapters.get(0).data = Sticker.data[0];
			adapters.get(0).notifyDataSetChanged();
		}

		Logger.d("Sticker", "Load recents");
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width  = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setListener(Listener value) {
		listener = value;
	}

	/**
	 * Redraws every grid, skipping null entries.
	 */
	public void invalidateViews() {
		for (GridView v : views) {
			if(v != null){
				v.invalidateViews();
			}
		}
	}

	@Override
	public void onStickerSelected(ItemDetail selectedItem) {
		if(selectedItem == null) {
			Intent intent = new Intent();
			intent.setAction("com.belvafen.circle.app.action.reload.show.store");
			MainApplication.applicationActivity.sendBroadcast(intent);
		}
		else{
			Intent intent = new Intent();
			intent.putExtra("input", selectedItem.getId());
			intent.putExtra("content_pkg", selectedItem.getPkgId());
			intent.putExtra("content_cp", selectedItem.getCpId());
			intent.setAction("com.belvafen.circle.app.action.reload.comment.showsticker");
			MainApplication.applicationActivity.sendBroadcast(intent);
		}
	}

	/**
	 * Moves data to the front of the recents list, or prepends it if absent, and keeps at most 50
	 * entries. It returns early on the recents page, so choosing a sticker there never reorders
	 * that page. Example: with {7, 3, 9}, adding 3 yields {3, 7, 9} and adding 5 yields {5, 7, 3,
	 * 9}; with 50 entries, a new id drops the last one.
	 */
	private void addToRecent2(long data){
		if (pager.getCurrentItem() == 0) {
			return;
		}

		ArrayList<Long> arr = new ArrayList<Long>();
		long[] aar = Sticker.data[0];

		boolean found = false;

		for(long k : aar) {
			if(data == k){
				arr.add(0, data);
				found = true;
			}
			else{
				arr.add(k);
			}
		}

		if(found == false)
			arr.add(0, data);

		// The new array replaces Sticker.data[0] rather than editing it, so the adapter must be
		// handed the new reference before notifyDataSetChanged.
		Sticker.data[0] = new long[Math.min(arr.size(), 50)];
		for(int k = 0; k < Sticker.data[0].length; k++){
			Sticker.data[0][k] = arr.get(k);
		}

		adapters.get(0).data = Sticker.data[0];
		adapters.get(0).notifyDataSetChanged();

		saveRecents();
	}

	@Override
	public void addToRecent(ItemDetail item){
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("cpId", item.getCpId());
			jsonObject.put("pkgId", item.getPkgId());
			jsonObject.put("itemId", item.getId());

			addToRecent2(Long.valueOf(item.getUID()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
