package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.BuyListAdapter;
import com.belvafen.circle.app.utils.LocaleController;

/**
 * The points price table of the user's operator (BuyListAdapter); a row tells how to buy that
 * bundle by SMS.
 */
public class BuyPointsFragment extends ListFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(LocaleController.getString("buy", R.string.buy));
		setListAdapter(new BuyListAdapter((AppCompatActivity) getActivity()));
	}
}
