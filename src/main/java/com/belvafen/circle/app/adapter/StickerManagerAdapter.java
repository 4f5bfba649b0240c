/*
 * Lists sticker packages from a StickerContentDetails list. Each row shows a remote icon, a label
 * and a checkbox that toggles whether the package appears as a pager tab. Rows are recycled
 * through a holder stored as the view tag. Binding reads the current show-at-tab flag through
 * ContentApi.getContentInfo and writes changes back with setContentShowAtPagerTab, while rows with
 * a null cp id are blanked.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ContentApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.db.StickerContentDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;

public class StickerManagerAdapter extends BaseAdapter {
	
	Context _c;
	private ArrayList<StickerContentDetails> _data;
	private StickerContentDetails msg;
	private LayoutInflater inflater = null;
	private static String THIS_FILE = "Sticker Category Adapter";
	private AQuery aq;
	private WebURLApi WebURL;
	
	/**
	 * The inflater is fetched once here and reused for every row; arr must be non-null because its
	 * size is logged.
	 */
	public StickerManagerAdapter(ArrayList<StickerContentDetails> arr, Context c){
		_data = arr;
		_c = c;
		this.aq = new AQuery(_c);
		this.WebURL = new WebURLApi(_c);
		// LayoutInflater
		this.inflater = (LayoutInflater) _c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		Logger.d("Sticker", "Data Size : " + _data.size());
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}
	

	@Override
	public Object getItem(int _pos) {
		return _data.get(_pos);
	}
	
	/**
	 * The position itself serves as the row id.
	 */
	@Override
	public long getItemId(int _id){
		return _id;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		final StickerViewHolderItem holder;
		
		if (view == null)
		{
			view = inflater.inflate(R.layout.list_layout_sticker_manage_listview, null);
			holder = new StickerViewHolderItem();
			holder.category_icon = (ImageView) view.findViewById(R.id.list_sticker_icon);
			holder.category_label = (TextView) view.findViewById(R.id.list_sticker_name);
			holder.cp = (TextView) view.findViewById(R.id.list_sticker_cp);
			holder.show_at_tab = (CheckBox) view.findViewById(R.id.list_sticker_show_at_tab);
			holder.show_at_tab_text = (TextView) view.findViewById(R.id.list_sticker_show_at_tab_text);
			view.setTag(holder);
		} else
		{
			holder = (StickerViewHolderItem) view.getTag();
		}
		
		// A row whose cp id is null is cleared, so a reused view does not keep the previous row's
		// content.
		msg = _data.get(position);
		if (msg.getContent_cp_id()!=null) {
			
			// The icon URL is image_content_small followed by both ids, e.g. cp "c1" and package
			// "p2" append "&cp_id=c1&pkg_id=p2".
			aq.id(holder.category_icon)
				.image(WebURL.image_content_small +"&cp_id="+msg.getContent_cp_id()+"&pkg_id="+msg.get_id());
			holder.category_label.setText(General.parseNickname(msg.get_id(), true));
			
			Logger.d(THIS_FILE,"CP ID " + msg.getContent_cp_id().toString());
			Logger.d(THIS_FILE,"PKG ID " + msg.get_id().toString());
			
			// Read on every bind so the checkbox reflects the stored flag rather than state left
			// on a recycled view.
			PackageDetail pkg_info = new ContentApi(MainApplication.applicationContext).getContentInfo(msg.getContent_cp_id(), msg.get_id());
			
			final String cpId = msg.getContent_cp_id().toString();
			final String pkgId = msg.get_id().toString();
			// The listener is replaced before the setChecked calls below, because setChecked fires
			// it when the state changes; the new listener then writes back this row's ids with the
			// value just read, not a previous row's ids.
			holder.show_at_tab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (buttonView.isChecked()) {
						new ContentApi(MainApplication.applicationContext).setContentShowAtPagerTab(cpId, pkgId, true);
						holder.show_at_tab_text.setText(LocaleController.getString("manage_sticker_show", R.string.manage_sticker_show));
					} else {
						new ContentApi(MainApplication.applicationContext).setContentShowAtPagerTab(cpId.toString(), pkgId, false);
						holder.show_at_tab_text.setText(LocaleController.getString("manage_sticker_hide", R.string.manage_sticker_hide));
					}
				}
				
			});
			if (pkg_info.getShowAtPagerTab()) {
				holder.show_at_tab.setChecked(true);
				holder.show_at_tab_text.setText(LocaleController.getString("manage_sticker_show", R.string.manage_sticker_show));
			} else {
				holder.show_at_tab.setChecked(false);
				holder.show_at_tab_text.setText(LocaleController.getString("manage_sticker_hide", R.string.manage_sticker_hide));
			}
			
		} else {
			// Detaching the listener first keeps setChecked(false) from writing a hidden flag for
			// whichever row last bound this view.
			holder.show_at_tab.setOnCheckedChangeListener(null);
			holder.show_at_tab.setChecked(false);
			aq.id(holder.category_icon).clear();
			holder.category_label.setText("");
			holder.show_at_tab_text.setText("");
		}
		
		return view;
	}

	/**
	 * getView fills only category_icon, category_label, cp, show_at_tab and show_at_tab_text.
	 */
	private static class StickerViewHolderItem {
		ImageView category_icon;
		TextView category_label;
		TextView cp;
		StickerContentDetails msg;
		WebURLApi WebURL;
		CheckBox show_at_tab;
		TextView show_at_tab_text;
	}

}
