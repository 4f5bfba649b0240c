/*
 * Feeds a list exactly one row that shows the loading layout. getCount is fixed at 1, getItem and
 * getItemId echo the position, and getView inflates the layout once and reuses it.
 */
package com.belvafen.circle.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;

public class LoadingAdapter extends BaseAdapter {
    /**
     * Per-instance, so each adapter uses the inflater from its own
     * activity.
     */
    private LayoutInflater inflater = null;
    private AppCompatActivity activity;
    private ActionApi actionapi;

    public LoadingAdapter(AppCompatActivity a) {
        activity = a;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Always one row, whatever other data exists.
        return 1;
    }

    public Object getItem(int position) {
        // Only position 0 ever occurs, so the position doubles as item and id.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores position, inflating loading_list only when no recycled view is offered.
     */
    public View getView(int position,View convertView, ViewGroup parent) {

        //Loading layout
        if(convertView == null)convertView = inflater.inflate(R.layout.loading_list, null);

        return convertView;
    }
}
