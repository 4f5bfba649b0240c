/*
 * Shows the pre-login menu: labels from the pre_login_menu string array in a stock one-line list,
 * where a tap picks a fragment by row position and hands it to RegistrationActivity.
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
import com.belvafen.circle.app.activity.RegistrationActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuPreLoginFragment extends ListFragment {

	public MenuPreLoginFragment(){
		
	}
	
	public MenuPreLoginFragment(String tags){
		JSONObject inbox = null;
		try {
			inbox = new JSONObject(tags);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; ListFragment looks up the list in it by android.R.id.list.
        return inflater.inflate(R.layout.list_menu, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] data = getResources().getStringArray(R.array.pre_login_menu);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, data));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Fragment newContent = null;
		// Position 0 opens the registration welcome screen; every other position, including any
		// beyond 2, opens HelpFragment.
		if (position == 0) 
			newContent = new WelcomeUserRegistrationFragment();
		else if (position == 1) 
			newContent = new HelpFragment();
		else if (position == 2) 
			newContent = new HelpFragment();
		else 	
			newContent = new HelpFragment();
		
		if (newContent != null)
			switchFragment(newContent, null);
	}
	
	
	/**
	 * Does nothing when detached or hosted by another activity; this class always passes a null
	 * param.
	 */
	private void switchFragment(Fragment fragment,String param) {
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof RegistrationActivity) {
			RegistrationActivity ha = (RegistrationActivity) getActivity();
			ha.switchContent(fragment, param);
		}
	}

}
