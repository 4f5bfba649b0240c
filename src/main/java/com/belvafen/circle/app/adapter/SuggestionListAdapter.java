/*
 * Backs a suggestion list under an EditText. Each row shows a nickname unchanged and a thumbnail,
 * and tapping a row writes that nickname into the field, then calls closeSuggestionList. The
 * constructor loads the current account once so getView can pick fallback thumbnails. The user's
 * own row uses the account's msisdn and gender, and every other row looks up follower info through
 * FollowApi on each bind. As in the subscriber adapter, getItem returns the position, and row
 * state lives in fields that each bind overwrites.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Subscriber;

import java.util.ArrayList;

public class SuggestionListAdapter extends BaseAdapter {
	

	private Activity activity;
	
	private InputMethodManager imm;
	private LayoutInflater inflater=null;
	private ArrayList<Subscriber> data;
	private Subscriber data_details = null;
	private AQuery aq;
	
	private AlertDialog alertfollow;
	
    private LinearLayout home_user_tops_list_layout;

    /**
     * Loaded once, in the constructor, so later profile changes are not seen by this adapter.
     */
    private Account account;

    /**
     * The field that receives a tapped nickname. It must be non-null, or a tap throws.
     */
    private EditText text;

    private WebURLApi WebURL;
	
	/**
	 * a must be non-null. It is used for the account load and the inflater.
	 */
	public SuggestionListAdapter(Activity a, ArrayList<Subscriber> d, EditText e) {
        activity = a;
        data=d;

        account = new Account();
        account.LoadProfileFromDB(a);

        text = e;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WebURL = new WebURLApi(activity);
		
    }
	
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position, not the Subscriber.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public LinearLayout getTopLinearLayout(){
    	return home_user_tops_list_layout;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A new row is inflated only when no recycled view is given.
        if(convertView == null)
            vi = inflater.inflate(R.layout.subscriber_list, null);

        TextView subscriber_description = (TextView)vi.findViewById(R.id.list_subscriber_description); // title
        ImageView subscriber_image=(ImageView)vi.findViewById(R.id.list_subscriber_image); // thumb image
                
        // position must lie within the list. The nickname is shown exactly as stored.
        data_details = data.get(position);
        
        // Setting all values in listview
        subscriber_description.setText(data_details.getNickname());

        // A fresh AQuery and ImageApi are built on every bind.
        aq = new AQuery(activity);
        ImageApi imageApi = new ImageApi(activity);

        MainApplication mainApplication = (MainApplication)activity.getApplication();

        // The URL uses the upper-cased nickname, so "alice" requests thumb_url + "ALICE".
        imageApi.url(mainApplication.getWebURLApi().thumb_url + data_details.getNickname().toUpperCase());

        // The match ignores case. If account.nickname is null, equalsIgnoreCase returns false and
        // the follower lookup runs.
        if (data_details.getNickname().equalsIgnoreCase(account.nickname)){
            imageApi.fallback(ImageApi.getDefaultUserThumbnail(account.msisdn, account.gender));
        } else {

            // The lookup runs inside getView, once per bind of every row that is not the user's
            // own.
            FollowApi followApi = new FollowApi(data_details.getNickname());
            Follower follower = followApi.getUserInfo();

            // With no follower record, both thumbnail arguments are empty strings.
            if (follower == null) {
                imageApi.fallback(ImageApi.getDefaultUserThumbnail("",""));
            } else {
                imageApi.fallback(ImageApi.getDefaultUserThumbnail(follower.getMsisdn(), follower.getGender()));
            }
            
        }

        aq.id(subscriber_image).image(imageApi.getSmallImage(0));

        // Refreshed on each bind. hideKeyboard depends on it having been set.
        imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        

        // Captured as a final because data_details moves on as other rows bind.
        final String nick = data_details.getNickname();
        final String message = data_details.getMlstatus();
        
        RelativeLayout subscriber_layout = vi.findViewById(R.id.subscriber_layout);

        subscriber_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires any text listeners on the field before closeSuggestionList runs.
                text.setText(nick);
                closeSuggestionList();
            }
        });
        
        return vi;
    }
    
    /**
     * Below API 11 the keyboard is toggled forcibly. From 11 on it is shown for the given field.
     */
    private void showKeyboard(EditText editText) {
	      if (Build.VERSION.SDK_INT < 11) {
	    	  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	      } else {
	          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	      }	    	  
	  }
    
    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        if (Build.VERSION.SDK_INT < 11) {
        	View focus = activity.getWindow().getCurrentFocus();
        	if (focus != null)
        		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else{
        	View focus = activity.getCurrentFocus();
        	if (focus != null)
        		imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    /**
     * No-op for a null or non-HomeActivity host. Otherwise it passes the fragment and "50" to
     * switchContent.
     */
    private void switchFragment(Fragment fragment){
		
    	if (activity == null)
    		return;
    	
    	if (activity instanceof HomeActivity) {
    		HomeActivity ra = (HomeActivity) activity;
    		ra.switchContent(fragment,"50");
    	}

	}

	public void closeSuggestionList() {
	}
}
