/*
 * Lists the wallet's cards through CardAdapter and turns a tap on the item after the last card
 * into an add-card flow. That tap starts VerifyPinActivity for a result under request code 1, and
 * a RESULT_OK reply switches the app to a new AddCardFragment through
 * MainApplication.switchFragment; taps on other positions are only logged.
 */
package com.belvafen.circle.wallet.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.wallet.activity.VerifyPinActivity;
import com.belvafen.circle.wallet.adapter.CardAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CardOverviewFragment extends Fragment {
	private static String THIS_FILE = CardOverviewFragment.class.getSimpleName();
	private View primaryView;

    private ListView cardListView;

    private CardAdapter cardAdapter;
	
	public CardOverviewFragment (String response) {

        try {
            new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
	
	public CardOverviewFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		primaryView = inflater.inflate(R.layout.activity_wallet_card_overview,
                null, false);

        cardListView = (ListView)primaryView.findViewById(R.id.wallet_card_listView);
        // The host activity must be an AppCompatActivity, or this cast throws a
        // ClassCastException.
        cardAdapter = new CardAdapter((AppCompatActivity) getActivity());
        cardListView.setAdapter(cardAdapter);

        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {

                Log.d("Card Overview", "Position" + pos);
                Log.d("Card Overview", "Length" + cardAdapter.wallet.getCredit_card_list().length());

                // The item after the last card opens PIN verification before adding a card
                if (pos == cardAdapter.wallet.getCredit_card_list().length()) {
                    // With three cards in the list, a tap must land at position 3 to get here; the
                    // verification outcome returns through onActivityResult.
                    Intent intent = new Intent(getActivity(), VerifyPinActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });



		return primaryView;
	}


	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result other than RESULT_OK, leaves the list on screen.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
               MainApplication.switchFragment(new AddCardFragment());
            }
        }
    }
	

}
