/*
 * Shows the pre-login tutorial menu as a plain text list read from the pre_login_menu string array
 * and opens a fragment for the tapped row in the hosting TutorialActivity. The layout comes from
 * list_menu in onCreateView, and the adapter is attached in onActivityCreated, once the view
 * exists. Rows map by position: 0 opens profile setup, 1 opens the promo list with tag "30", and
 * every other row opens help.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.TutorialActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialMenuFragment extends ListFragment {


    /**
     * The string is parsed only as a check and then discarded; malformed JSON just prints a stack
     * trace.
     */
    public TutorialMenuFragment(String t)
    {
        try {
            new JSONObject(t);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public TutorialMenuFragment()
    {

    }


	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_menu, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        String[] menuArray = getResources().getStringArray(R.array.pre_login_menu);
		
		// Uses the platform's one-line item layout, putting each string in its text1 view.
		ArrayAdapter<String> adapter
        		= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, menuArray);
		
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment newFragment = null;
		// Stays null for every row except the promo list.
		String tagName = null;
		switch (position) {
		case 0:
			newFragment = new WelcomeSetupProfileFragment();
			break;
			
		case 1:
		    tagName = "30";
		    newFragment = new PromoListFragment();		
			break;
		    
		case 2:
            newFragment = new HelpFragment();
        
			break;
		
		// Catches positions past 2 if the string array holds more entries than the cases.
		default:
			newFragment = new HelpFragment();
			break;
		}
		
		
		switchFragment(newFragment, tagName);
	}
	
	
	/**
	 * Silently does nothing when detached or when the host is not a TutorialActivity.
	 */
	private void switchFragment(Fragment fragment, String tagName) {
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof TutorialActivity) {
			TutorialActivity fca = (TutorialActivity) getActivity();
			fca.switchContent(fragment, tagName);
		}
	}
}
