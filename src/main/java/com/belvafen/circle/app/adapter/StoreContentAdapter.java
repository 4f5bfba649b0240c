/*
 * Supplies rows of the sticker layout for a StoreContentDetails list, one row per entry.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.db.StoreContentDetails;

import java.util.ArrayList;

public class StoreContentAdapter extends BaseAdapter {
	
	Context _c;
	private ArrayList<StoreContentDetails> _data;
	private StoreContentDetails msg;
	private AQuery aq;
	
	public StoreContentAdapter(ArrayList<StoreContentDetails> arr, Context c){
		_data = arr;
		_c = c;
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
		
		// A row is inflated only when no recycled view is passed in; a recycled view is returned
		// unchanged.
		_snglRow = (_snglRow == null) ? _snglRow = ((LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_layout_sticker, null) : _snglRow;
		msg = _data.get(_pos);
		
		return _snglRow;
	}
}
