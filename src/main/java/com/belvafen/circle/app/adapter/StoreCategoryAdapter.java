/*
 * Shows store entries from a StoreContentDetails list, using one of two row layouts depending on
 * whether the entry has a cp id. Package rows load a remote icon and show the name, the provider
 * and either a price or a purchased label. Other rows show a bundled drawable icon with the name,
 * price text and provider. A new row is inflated on every call.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ContentApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.StoreContentDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;

public class StoreCategoryAdapter extends BaseAdapter {
	
	Context _c;
	private ArrayList<StoreContentDetails> _data;
	private StoreContentDetails msg;
	/**
	 * Shared across calls and overwritten by each getView; they only hold the views of the row
	 * just built.
	 */
	private ImageView category_icon;
	private TextView category_label, cp, price;
	private static String THIS_FILE = "Store Category Adapter";
	private AQuery aq;
	private WebURLApi WebURL;
	
	public StoreCategoryAdapter(ArrayList<StoreContentDetails> arr, Context c){
		_data = arr;
		_c = c;
		this.aq = new AQuery(_c);
		this.WebURL = new WebURLApi(_c);
	}
	
	@Override
	public int getCount() {
		return _data.size();
	}
	

	@Override
	public Object getItem(int _pos) {
		return _data.get(_pos);
	}
	
	@Override
	public long getItemId(int _id){
		return _id;
	}

	@Override
	public View getView(int _pos, View _snglRow, ViewGroup parent) {
		
		msg = _data.get(_pos);

		LayoutInflater inflater = (LayoutInflater) _c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A non-null cp id selects the package layout, and a null cp id selects the category
		// layout.
		if (msg.getContent_cp_id()!=null) {
			
			_snglRow = inflater.inflate(R.layout.list_layout_sticker_listview, null);
			category_icon = (ImageView) _snglRow.findViewById(R.id.list_sticker_icon);
			category_label = (TextView) _snglRow.findViewById(R.id.list_sticker_name);
			cp = (TextView) _snglRow.findViewById(R.id.list_sticker_cp);
			price = (TextView) _snglRow.findViewById(R.id.list_sticker_price);
			
			Logger.e(THIS_FILE, WebURL.image_content_small +"&cp_id="+msg.getContent_cp_id()+"&pkg_id="+msg.get_id());
			
			aq.id(category_icon)
				.image(WebURL.image_content_small +"&cp_id="+msg.getContent_cp_id()+"&pkg_id="+msg.get_id());
			category_label.setText(msg.getname());
			cp.setText(msg.getContent_cp_name());
			// Downloaded content shows the purchased text in upper case with the label disabled;
			// otherwise a price of exactly "0" shows the free text, and any other value is
			// formatted with its currency.
			if (new ContentApi(MainApplication.applicationContext).checkDownloadedContent(msg.getContent_cp_id(), msg.get_id())) {
				price.setText(LocaleController.getString("buy_purchased", R.string.buy_purchased).toUpperCase());
				price.setEnabled(false);
			}else {
				if (msg.getContent_price().equalsIgnoreCase("0")) {
					price.setText(LocaleController.getString("buy_point_free", R.string.buy_point_free));
				}else {
					price.setText(General.parseCurrency(msg.getContent_price(), msg.getContent_currency(), _c));
				}
			}
		}else{
		
			_snglRow = inflater.inflate(R.layout.list_layout_buy_category_listview, null);
			category_icon = (ImageView) _snglRow.findViewById(R.id.list_buy_category_icon);
			category_label = (TextView) _snglRow.findViewById(R.id.list_buy_category_name);
			price = (TextView) _snglRow.findViewById(R.id.list_buy_category_label);
			cp = (TextView) _snglRow.findViewById(R.id.list_buy_category_cp);
			Logger.d(THIS_FILE, "Icon " + msg.getIcon());
			Logger.d(THIS_FILE, "Label " + msg.getname());
			// The icon is the drawable whose name is msg.getIcon(); getIdentifier returns 0 if
			// none matches.
			category_icon.setImageResource(_c.getResources()
					.getIdentifier(msg.getIcon(), "drawable",MainApplication.applicationContext.getPackageName()));
			category_label.setText(msg.getname());
			price.setText(msg.getContent_price());
			cp.setText(msg.getContent_cp_name());
		}
		
		return _snglRow;
	}
}
