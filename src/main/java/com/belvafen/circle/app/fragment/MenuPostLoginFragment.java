/*
 * Builds the side menu shown after login. onActivityCreated picks a label array from resources and
 * a matching icon-name array based on the developer flag, the stored operator and location
 * support, then pairs them by index into MenuDetails rows shown by CustomAdapter. The adapter
 * highlights the row whose label equals the name of the top back-stack entry, or the home row when
 * the stack is empty, and a back-stack listener redraws the rows so the highlight follows
 * navigation. A tap matches the row's label against menu string resources, sets
 * HomeActivity.whichpage and hands the chosen fragment to HomeActivity.
 */
package com.belvafen.circle.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.wallet.fragment.WalletOverviewFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuPostLoginFragment extends ListFragment {
	/**
	 * Rows in display order; mAdapter holds this same list instance, so whatever is added here is
	 * what the list shows.
	 */
	private ArrayList<MenuDetails> details;
	private CustomAdapter mAdapter;
	private PreferencesWrapper prefs;
	private FragmentManager.OnBackStackChangedListener backStackListener;
	/**
	 * Drawable names chosen in onActivityCreated; entry x names the icon for label x, so it needs
	 * at least as many entries as the chosen label array.
	 */
	private String menu_icon[];
	/**
	 * Names of menu string resources that onListItemClick resolves by index through getIdentifier,
	 * so the order here is fixed: index 0 is also used by the fallback branch, and index 9 only
	 * updates whichpage.
	 */
	final String  transName[] = {
			"menu_home",
			"menu_discover",
			"menu_match",
			"menu_kall_match",
			"menu_my_profile",
			"menu_messages",
			"menu_store",
			"menu_game",
			"menu_help",
			"menu_kchek",
			"menu_settings",
			"menu_promo",
			"menu_contacts"
	};
	
	public MenuPostLoginFragment(){
	}		
	
	public MenuPostLoginFragment(String tags){
		JSONObject inbox = null;
		try {
			inbox = new JSONObject(tags);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Per-operator icon sets; each is paired position by position with a label array from
	 * resources, so reordering one without the other shows wrong icons.
	 */
	final String[] menu_icon_banglalink = {
        "home_white",
        "discover_white",
        "match_white",
        "you_white",
        "kominbox_white",
        "store_white",
        "contacts_white",
        "setting_white",
        "promo_white"
	};
	final String[] menu_icon_robi = {
        "home_white",
        "discover_white",
        "match_white",
        "you_white",
        "kominbox_white",
        "store_white",
        "game_white",
        "contacts_white",
        "setting_white",
        "promo_white"          
	};
	final String[] menu_icon_umobile = {
        "home_white",
        "discover_white",
        "match_white",
        "you_white",
        "kominbox_white",
        "store_white",
        "game_white",
        "contacts_white",        
        "setting_white"
	};
	final String[] menu_icon_nolocation = {
        "home_white",
        "discover_white",
        "match_white",
        "kallmate_white",
        "you_white",
        "kominbox_white",
        "store_white",
        "game_white",
        "help_white",
        "setting_white",
        "promo_white",
        "wallet_balance"
	};

	/**
	 * Used whenever location is supported, for developer builds, the first operator branch and the
	 * generic menu.
	 */
	final String[] menu_icon_withlocation = {
        "home_white",
        "discover_white",
        "match_white",
        "kallmate_white",
        "you_white",
        "kominbox_white",
        "store_white",
        "game_white",
        "help_white",
        "location_white",
        "setting_white",
        "promo_white"    		
		
	};
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container. ListFragment needs this layout to contain a
        // ListView with the id android.R.id.list.
        return inflater.inflate(R.layout.list_menu, null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String menu_name[];
		// Preferences are read only here, so a change of operator or flags shows up only when the
		// view is created again.
		prefs = new PreferencesWrapper(getActivity());
		// The developer flag is checked before the operator, so it overrides any operator.
		// Example: developer set and location unsupported gives the developer_nolocation labels
		// with the no-location icons, whatever the operator is.
		if(prefs.hasSetIsDeveloper()){
			if(prefs.isLocationSupported()){
				menu_name = getResources().getStringArray(R.array.post_login_menu_developer);
				menu_icon = menu_icon_withlocation;
			}
			else{
				menu_name = getResources().getStringArray(R.array.post_login_menu_developer_nolocation);
				menu_icon = menu_icon_nolocation;
			}
		}
		else{
			if(prefs.getOperator().equalsIgnoreCase("celcom")){
				if(prefs.isLocationSupported()){
					menu_name = getResources().getStringArray(R.array.post_login_menu_celcom);
					menu_icon = menu_icon_withlocation;
				}else{
					menu_name = getResources().getStringArray(R.array.post_login_menunolocation);
					menu_icon = menu_icon_nolocation;
				}
			}
			else if(prefs.getOperator().equalsIgnoreCase("belvafen")){
				// This branch ignores location support and always uses the no-location icons.
				menu_name = getResources().getStringArray(R.array.post_login_menu_belvafen);
				menu_icon = menu_icon_nolocation;
		}
			else if(prefs.getOperator().equalsIgnoreCase("robi")){
				menu_name = getResources().getStringArray(R.array.post_login_menu_robi);
				menu_icon = menu_icon_robi;
		}		else if(prefs.getOperator().equalsIgnoreCase("banglalink")){
				menu_name = getResources().getStringArray(R.array.post_login_menu_banglalink);
				menu_icon = menu_icon_banglalink;
		}
			else if(prefs.getOperator().equalsIgnoreCase("umobile")){
				menu_name = getResources().getStringArray(R.array.post_login_menu_umobile);
				menu_icon = menu_icon_umobile;
		}
		else{			
            if(prefs.isLocationSupported()){
                    menu_name = getResources().getStringArray(R.array.post_login_menu);
                    menu_icon = menu_icon_withlocation;
            }
            else{
                    menu_name = getResources().getStringArray(R.array.post_login_menunolocation);
                    menu_icon = menu_icon_nolocation;					
            }
		}
	}
		
		// The adapter is built over the empty list before the loop runs; because it shares the
		// list, the rows added below still appear.
		details = new ArrayList<MenuDetails>();
		mAdapter = new CustomAdapter(details,getActivity());
		// The label count sets the number of rows; the icon name comes from the same index.
		for (int x = 0;x < menu_name.length;x++){
			MenuDetails m = new MenuDetails();
			// getIdentifier returns 0 when no drawable has that name, and the row then carries
			// icon id 0.
			int drawableId = getResources().getIdentifier(menu_icon[x], "drawable", getActivity().getPackageName());
			m.setIcon(drawableId);			
			m.setName(menu_name[x]);
			Logger.d("Menu","set name : "+menu_name[x]);
			Logger.d("Menu","set icon : "+menu_icon[x]);
			details.add(m);
		}
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		setListAdapter(mAdapter);		
		// Each back-stack change triggers getView again, so the highlighted row moves to match the
		// fragment now on top.
		backStackListener = new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				mAdapter.notifyDataSetChanged();
			}
		};
		// Registered on the activity's manager, which outlives this view; onDestroyView removes it
		// so the adapter is not refreshed after the list is gone.
		getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
		
	}

	@Override
	public void onDestroyView() {
		// getActivity() is null once the fragment is detached; the field is cleared so a second
		// call skips the removal.
		if (backStackListener != null && getActivity() != null) {
			getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
			backStackListener = null;
		}
		super.onDestroyView();
	}

	/**
	 * Adapter over the shared details list; item ids are list positions.
	 */
	public class CustomAdapter extends BaseAdapter{
		
		private ArrayList<MenuDetails> _data;
		Context _c;
		
		
		CustomAdapter (ArrayList<MenuDetails> data,Context c){
			_data = data;
			_c = c;			
		}

		@Override
		public int getCount() {
			return _data.size();
		}


		@Override
		public Object getItem(int position) {
			return  _data.get(position);
		}


		@Override
		public long getItemId(int position) {			
			return position;
		}
		
		@Override
		public View getView(int position , View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused and only its text, icon and background are reset below, so
			// every branch must set the background.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_menu_content, null);
			}
			TextView title = (TextView) v.findViewById(R.id.list_menu_text);
			ImageView icon = (ImageView) v.findViewById(R.id.list_menu_icon);

			title.setText(_data.get(position).getName().toString());
			icon.setImageResource(_data.get(position).getIcon());
			
			String title_s = _data.get(position).getName().toString();
			Logger.d("Menu",title_s);
			
			// Index of the top back-stack entry, or -1 when the stack is empty. Example: 3 entries
			// gives 2, and entry 2's name is compared with this row's label.
			int mCount = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
			String selected = new String();
			if (mCount > -1)
			{
				selected = getActivity().getSupportFragmentManager().getBackStackEntryAt(mCount).getName();
			    // String.valueOf turns a null entry name into "null", so the comparison never
			    // throws and simply fails.
			    if (title_s.equalsIgnoreCase(String.valueOf(selected).toString())) {					
					// The 0xff alpha byte makes this colour opaque.
					v.setBackgroundColor(0xff97918b);// selected					
				} else {
					// The alpha byte is 0, so the row background is fully transparent; this resets
					// recycled rows that were highlighted before.
					v.setBackgroundColor(0x97918b); 
				}
			}
			else
			{
				// With nothing on the back stack, the home row counts as selected.
				if (title_s.equalsIgnoreCase(getString(R.string.menu_home))) {
					v.setBackgroundColor(0xff97918b);// selected		
				}else{
					v.setBackgroundColor(0x97918b);
				}
			}
			
			return v;			
		}
	}
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Hides the soft keyboard of whichever view has focus before the content is switched.
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		String earlyparam = null;
		Fragment newContent = null;
		// Rows are matched by label text, not position, because each operator's label array puts
		// the same entry at a different index.
		if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_home)))
		{
			// whichpage comes from LocaleController, keyed by the literal text "transName[0]",
			// with the string id resolved from the resource name at transName[0].
			newContent = new HomeFragment(); HomeActivity.whichpage = LocaleController.getString("transName[0]",MainApplication.applicationContext.getResources().getIdentifier(transName[0], "string", getActivity().getPackageName()));  
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_discover))) {
			 HomeActivity.whichpage = LocaleController.getString("transName[1]",getResources().getIdentifier(transName[1], "string", getActivity().getPackageName()));
			newContent = new DiscoverFragmentNew2(); 
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_match))) {
			newContent = new MatchMateFragment(); HomeActivity.whichpage = LocaleController.getString("transName[2]",getResources().getIdentifier(transName[2], "string", getActivity().getPackageName()));  
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_kall_match))) {
			newContent = new KallMateFragment(); HomeActivity.whichpage = LocaleController.getString("transName[3]",getResources().getIdentifier(transName[3], "string", getActivity().getPackageName())); 
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_my_profile))) { 
			newContent= new UserProfileFragment(); HomeActivity.whichpage = LocaleController.getString("transName[4]",getResources().getIdentifier(transName[4], "string", getActivity().getPackageName())); 
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_messages))) {
			newContent = new KomConversationListFragment(); HomeActivity.whichpage = LocaleController.getString("transName[5]",getResources().getIdentifier(transName[5], "string", getActivity().getPackageName()));
			// The extra parameter is passed unchanged to switchContentWithNewWindow together with
			// the fragment.
			earlyparam = "820";
		}
	
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_store)))
		{
			newContent = new BuyStoreFragment();		
			HomeActivity.whichpage = LocaleController.getString("transName[6]",getResources().getIdentifier(transName[6], "string", getActivity().getPackageName())); 
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_game))) {
			
			// Builds {"cpid":"1","gameid":"1"} for the game fragment; if building fails, the
			// no-argument constructor is used instead.
			JSONObject gametype = new JSONObject();
            try {
				gametype.put("cpid", "1");
				gametype.put("gameid", "1");
				newContent = new ColorGameDetailsFragment(gametype.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				newContent = new ColorGameDetailsFragment();
			}
			HomeActivity.whichpage = LocaleController.getString("transName[7]",getResources().getIdentifier(transName[7], "string", getActivity().getPackageName())); 
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_help)))
		{
			newContent = new FeaturesFragment();
			HomeActivity.whichpage = LocaleController.getString("transName[8]",getResources().getIdentifier(transName[8], "string", getActivity().getPackageName())); 
		}		
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_kchek))) {
			HomeActivity.whichpage = LocaleController.getString("transName[9]",getResources().getIdentifier(transName[9], "string", getActivity().getPackageName())); 
			earlyparam = "810";
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_settings))) {
			newContent = new SettingsFragment(); HomeActivity.whichpage = LocaleController.getString("transName[10]",getResources().getIdentifier(transName[10], "string", getActivity().getPackageName()));
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_promo)))
		{
			newContent= new PromoListFragment(); HomeActivity.whichpage = LocaleController.getString("transName[11]",getResources().getIdentifier(transName[11], "string", getActivity().getPackageName()));
		}
		else if (details.get(position).getName().equalsIgnoreCase(getString(R.string.menu_wallet))) {
			newContent = new WalletOverviewFragment(); HomeActivity.whichpage = LocaleController.getString("menu_wallet", R.string.menu_wallet);
		}
		else 	{	
			newContent = new HomeFragment();  HomeActivity.whichpage = LocaleController.getString("transName[0]",getResources().getIdentifier(transName[0], "string", getActivity().getPackageName())); 
		}
		if (newContent != null)
			switchFragment(newContent, earlyparam);
	}
	
	/**
	 * Does nothing if the fragment is detached or the host is not a HomeActivity.
	 */
	private void switchFragment(Fragment fragment,String param) {
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof HomeActivity) {
			HomeActivity ha = (HomeActivity) getActivity();
			ha.switchContentWithNewWindow(fragment, param);
		} 
		
	}
	
	 
	/**
	 * One menu row: icon holds a drawable resource id, which is 0 when the lookup in
	 * onActivityCreated failed.
	 */
	public class MenuDetails {
		int icon;
		String title;
		
		public String getName() {
		return title;
		}
		public void setName(String title) {
		this.title = title;
		}
		
		public int getIcon() {
			return icon;
			}
		public void setIcon(int icon) {
			this.icon = icon;
		}
		
	}
	
	

}
