/*
 * Lists the six ranks with their localized names and icons, and highlights the row whose rank
 * number matches the account's rank string.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;

/**
 * The rank ladder, highest first, with the rank the signed-in user holds marked (the account's
 * rank, 5 for the first row down to 0, as the profile shows it).
 */
public class RankingFragment extends ListFragment {

	/**
	 * RANKS, NAMES and ICONS are indexed together, highest rank first, so all three must keep the
	 * same order and length.
	 */
	private static final String[] RANKS = { "kolomaster", "kolonator", "kolofreak", "kolozen", "kolonist", "kolonewbie" };
	private static final int[] NAMES = { R.string.kolomaster, R.string.kolonator, R.string.kolofreak, R.string.kolozen,
			R.string.kolonist, R.string.kolonewbie };
	private static final int[] ICONS = { R.drawable.kolomaster_center, R.drawable.kolonator_center, R.drawable.kolofreak_center,
			R.drawable.kolozen_center, R.drawable.kolonist_center, R.drawable.kolonewbie_center };

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final String held = MainApplication.getAccount().getRank();
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.activity_help_list, R.id.label, RANKS) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((ImageView) row.findViewById(R.id.logo)).setImageResource(ICONS[position]);
				((TextView) row.findViewById(R.id.label)).setText(LocaleController.getString(RANKS[position], NAMES[position]));
				// Row position maps to rank number as length-1-position: position 0 is "5" and
				// position 5 is "0". The held rank is compared as text, so "4" marks the second
				// row and any other value marks none. Rows are recycled, which is why the
				// transparent colour is set to clear an old highlight.
				row.setBackgroundColor(String.valueOf(RANKS.length - 1 - position).equals(held) ? 0xff97918b : 0x00000000);
				return row;
			}
		});
	}
}
