/*
 * Backs a list of subscribers. Each row shows a capitalised nickname and a thumbnail fetched by
 * nickname. Tapping a row stores that nickname and status message on the activity's intent, then
 * asks the host activity to show a profile fragment. getView reuses a recycled row when one is
 * given and rebuilds the image loader and click listener on every call. data_details and imm are
 * shared fields that each bind overwrites, so each listener keeps its own values in final locals.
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
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.fragment.FrenProfileFragment;

import java.util.ArrayList;

public class SubscriberListAdapter extends BaseAdapter {
	

	private Activity activity;
	
	private InputMethodManager imm;
	/**
	 * Per instance, taken from the activity passed to the constructor.
	 */
	private LayoutInflater inflater=null;
	/**
	 * The caller's list is stored as is, so getCount and getView always read its current contents.
	 */
	private ArrayList<Subscriber> data;
	/**
	 * Holds whichever subscriber getView bound last, not the subscriber of any one row.
	 */
	private Subscriber data_details = null;
	private AQuery aq;
	
	private AlertDialog alertfollow;
	
    private LinearLayout home_user_tops_list_layout;

    private WebURLApi WebURL;
	
	/**
	 * a must be non-null, since it is used at once for getSystemService. A null d only fails
	 * later, in getCount.
	 */
	public SubscriberListAdapter(Activity a, ArrayList<Subscriber> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		WebURL = new WebURLApi(activity);
		
    }
	
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position, not the Subscriber. Callers look the item up in the list
     * themselves.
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
        // A new row is inflated only when no recycled view is passed in. A reused row keeps its
        // old listener until setOnClickListener below replaces it.
        if(convertView == null)
            vi = inflater.inflate(R.layout.subscriber_list, null);

        TextView subscriber_description = (TextView)vi.findViewById(R.id.list_subscriber_description); // title
        ImageView subscriber_image=(ImageView)vi.findViewById(R.id.list_subscriber_image); // thumb image
                
        // position must lie within the list. The nickname is shown with its first letter
        // upper-cased and the rest lower-cased, so "aLiCe" becomes "Alice". An empty or null
        // nickname makes this line throw.
        data_details = data.get(position);
        
        // Setting all values in listview
        subscriber_description.setText(data_details.getNickname().substring(0, 1).toUpperCase() + data_details.getNickname().substring(1).toLowerCase());
                
        // A fresh AQuery and ImageApi are built on every bind, including re-binds while scrolling.
        aq = new AQuery(activity);
        ImageApi imageApi = new ImageApi(activity);

        MainApplication mainApplication = (MainApplication)activity.getApplication();

        // The thumbnail URL is thumb_url with the nickname appended in its original case.
        imageApi.url(mainApplication.getWebURLApi().thumb_url+data_details.getNickname());

        // With an msisdn, the fallback thumbnail is derived from it, passed as both arguments.
        // Without one, the fixed small default drawable is used.
        if (data_details.getMsisdn() != null) {
            imageApi.fallback(ImageApi.getDefaultUserThumbnail(data_details.getMsisdn(), data_details.getMsisdn()));
        } else {
            imageApi.fallback(R.drawable.default_user_small);
        }

        aq.id(subscriber_image).image(imageApi.getSmallImage(0));

        // imm is set here, so hideKeyboard only works once at least one row has been bound. That
        // always holds for a tap on a row.
        imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        

        // Copied into finals because data_details will point at another subscriber by the time the
        // row is tapped.
        final String nick = data_details.getNickname();
        final String message = data_details.getMlstatus();
        
        RelativeLayout subscriber_layout = vi.findViewById(R.id.subscriber_layout);

        subscriber_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The extras go onto the activity's existing intent, so they stay there after the
                // switch until the next tap overwrites them.
                activity.getIntent().putExtra("nickname",nick);
                activity.getIntent().putExtra("message",message);
                // Called before the fragment switch. hideKeyboard reads the current focus and does
                // nothing if no view has focus.
                hideKeyboard();
                FrenProfileFragment frendProfileFragment = new FrenProfileFragment();
                switchFragment(frendProfileFragment);
            }
        });
        
        return vi;
    }
    
    /**
     * Below API 11 this toggles the keyboard forcibly. From 11 on it shows the keyboard for the
     * given field.
     */
    private void showKeyboard(EditText editText) {
	      if (Build.VERSION.SDK_INT < 11) {
	    	  imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	      } else {
	          imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	      }	    	  
	  }
    
    /**
     * Versions below 11 take the focus from the window, later ones from the activity; both
     * skip hiding when no view has focus.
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
     * Does nothing when the activity is null or is not a HomeActivity. Otherwise it hands the
     * fragment and the string "50" to switchContent.
     */
    private void switchFragment(Fragment fragment){
		
    	if (activity == null)
    		return;
    	
    	if (activity instanceof HomeActivity) {
    		HomeActivity ra = (HomeActivity) activity;
    		ra.switchContent(fragment,"50");
    	}

	}
}
