/*
 * Lists the nicknames passed in the hosting activity's intent extra "nearbylist", each with a
 * thumbnail URL made by appending the nickname to WebURL.getOthersThumbUrl. Tapping a row reads
 * the nickname back from the row's text view and starts GetLocationTask, which sends a
 * findUserLocation request with the stored account's lkey and msisdn through AQuery. On HTTP 200
 * the callback pops the back stack; on any other status it shows a toast and hides the loading
 * views. Tapping a row's image opens a follow dialog whose confirm button calls
 * ActionApi.sendFollow.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.MessageDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends Fragment {
	private static String THIS_FILE = "NEARBY Fragment";
	private AQuery aq;
	private ArrayList<MessageDetails> details;
	private CustomAdapter mAdapter;
	private MessageDetails GlobalDetail;
	private ListView nearbylistview;
	private InputMethodManager imm;
	private WebURLApi WebURL;
	ArrayList<String> stringArrayList = new ArrayList<String>();
	private Button kchek_nearby_cancel;
	private TextView loadingtext;
	private ProgressBar loadingbar;
	private ImageView loadingbg;
	/**
	 * Holds the nickname of the last tapped row.
	 */
	private String NicknameSelected = "";
	private BroadcastReceiver verifyreceiver;
	private EditText get_user;
	
	  public NearbyFragment(){
		  
	  }
	  
	  public NearbyFragment(String tags){
			JSONObject inbox = null;
			try {
				inbox = new JSONObject(tags);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		
	  @Override
	 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 			Bundle savedInstanceState) {	
		  this.getActivity().setTitle(LocaleController.getString("nearby",R.string.nearby));		
		  WebURL = new WebURLApi(getActivity());
		  View v = inflater.inflate(R.layout.activity_kcheck_nearbylist, null, false);
		  loadingtext = (TextView) v.findViewById(R.id.loading_map_label);
		  loadingbar = (ProgressBar) v.findViewById(R.id.loading_map_progress);
		  loadingbg = (ImageView) v.findViewById(R.id.loading_map_bg);
		  kchek_nearby_cancel = (Button) v.findViewById(R.id.kchek_nearby_cancel);
		  imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		  
		  details = new ArrayList<MessageDetails>();		        
	      mAdapter = new CustomAdapter(details,getActivity());
	        
	   	  nearbylistview = (ListView) v.findViewById(R.id.nearby_list);
	      details.clear();
	      int i = 0;
	      // getStringArrayExtra returns null when the extra is missing, and the loop reads its
	      // length, so the starting intent must carry "nearbylist".
	      String[] nearby_t = getActivity().getIntent().getStringArrayExtra("nearbylist");	      
		  for (i = 0 ; i < nearby_t.length ; i++) {								
				GlobalDetail = new MessageDetails();					
				GlobalDetail.setName(nearby_t[i].toString());
				// No separator is added: nickname sam gives getOthersThumbUrl followed directly by
				// sam.
				String icon = WebURL.getOthersThumbUrl+nearby_t[i].toString();
				GlobalDetail.setIcon(icon);
				details.add(GlobalDetail);
		      }
	      
	      
	      
	      // Set after the list is filled; the adapter shares details, so the rows are already in
	      // place.
	      nearbylistview.setAdapter(mAdapter);
	      
	      kchek_nearby_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Cancel pops the back stack, returning to the previous screen.
					getActivity().getSupportFragmentManager().popBackStack();
				}
			});
	      	      
	      nearbylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				// The nickname is taken from the row's R.id.from text view, which getView filled
				// from the row's from value.
				TextView t = (TextView) v.findViewById(R.id.from);				
				Logger.d("ListView",t.getText().toString());
				NicknameSelected = t.getText().toString();
				// Every tap starts a separate task, so quick repeated taps send several requests.
				new GetLocationTask().execute(t.getText().toString()); 

								
			}
		});
	      
	    return v;
	    
	  }
	  
	  
		
	/**
	 * Builds an ArrayAdapter that shows each intent nickname in the happening_name view of the
	 * nearby row layout.
	 */
	public ListAdapter buildDummyData() {
		
	  final int SIZE = 20;
	  
	   String[] values = new String[SIZE];
	   
	    for (int i = 0; i < SIZE; i++) values[i] = "Item " + i;
	    
	    String[] nearby = getActivity().getIntent().getStringArrayExtra("nearbylist");
	    Logger.d("Get something", getActivity().getIntent().getStringArrayExtra("nearbylist").toString());
	    
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.activity_kcheck_nearbylist_content, R.id.happening_name, nearby);	    
	    return adapter;
	    
		}
	
	/**
	 * Looks up one user's location. doInBackground only hands the request to AQuery and returns
	 * true at once; the result is handled in the AjaxCallback, so onPostExecute gets no server
	 * outcome.
	 */
	private class GetLocationTask extends AsyncTask<String, Void, Boolean>{
		 JSONArray ja = null;
		 JSONObject jo = null;
		 JSONObject json_data = null;
		 AjaxStatus status = null;
		 
         @Override
         protected void onPreExecute() {
                 // Runs before the request, changing the loading label to the finding-friend text.
                 loadingtext.setText(LocaleController.getString("kchek_finding_friend", R.string.kchek_finding_friend));
         }
		
		@Override
		protected Boolean doInBackground(final String...params) {
			Logger.d("params", params[0].toString());
    			
				aq = new AQuery(getActivity());
				Map<String, String> map = new HashMap<String, String>();				
					Account acc = new Account();
					// The account is reloaded from the database on every lookup to get the current
					// lkey and msisdn.
					acc.LoadProfileFromDB(getActivity()); 
					map.put("op", "findUserLocation");        
	                map.put("lkey", acc.getLKey());
	                map.put("msisdn", acc.msisdn);
                    map.put("nickname", params[0].toString());
				
				// Sends op, lkey, msisdn and nickname to WebURL.webapi and expects a JSON object
				// back.
				aq.ajax(WebURL.webapi, map , JSONObject.class, new AjaxCallback<JSONObject>(){
					
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						// The fragment may have been detached before the response arrives; without
						// this check the calls below would run on a null activity.
						if (getActivity() == null) return;
						if (status.getCode() == 200){																									
								// The back stack is popped on every 200 response, before rdesc is
								// checked.
								getActivity().getSupportFragmentManager().popBackStack();
							  try {
								  // get throws JSONException when rdesc or data is missing; that
								  // is caught and only printed, and the pop has already happened.
								  if (object.get("rdesc").toString().equals("OK"))
								  {
									  JSONObject jo = null;
									  jo = (JSONObject) object.get("data");
									  
									  if (jo != null)
									  {
										 Logger.d("getListNickame Location","success");
									  } 
									 }
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// On any non-200 status the toast is shown and all three loading views
							// are hidden, leaving the list on screen.
							Toast.makeText(getActivity(), R.string.error_internet, Toast.LENGTH_SHORT).show();
							loadingbar.setVisibility(ProgressBar.GONE);
							loadingtext.setVisibility(ProgressBar.GONE);
							loadingbg.setVisibility(ProgressBar.GONE);
						}
					}
		    		
		    	});
		        
			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean checking) {
                super.onPostExecute(checking);
                
                

         }
		
	}
	
	/**
	 * Passes "59" along with the fragment to HomeActivity.switchContent; does nothing when
	 * detached or hosted elsewhere.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;
		
		if (getActivity() instanceof HomeActivity) {
			HomeActivity ha = (HomeActivity) getActivity();
			ha.switchContent(fragment,"59");
		}
		
		
		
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
	
	
	/**
	 * Row adapter for the nearby list; it shares the fragment's details list, and item ids are
	 * positions.
	 */
	public class CustomAdapter extends BaseAdapter{
		
		private AlertDialog alertfollow;
		private ArrayList<MessageDetails> _data;
		private AQuery aq;
		private MessageDetails msg;
		Context _c;
		
		CustomAdapter (ArrayList<MessageDetails> data,Context c){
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_layout_follow, null);
			}
									
			TextView from = (TextView) v.findViewById(R.id.from);
			ImageView icon = (ImageView) v.findViewById(R.id.list_followee_image);			
			// msg and aq are fields overwritten on each row bind, so the click listener captures
			// msg_from below and not msg.
			msg = _data.get(position);
			aq = new AQuery(_c);            	        	        	         
			// Loads the row's thumbnail URL into the image view, caching it in memory but not on
			// disk.
			aq.id(v.findViewById(R.id.list_followee_image)).image(msg.icon, true,
                      false, 0, 0, null, 0);
            
			from.setText(msg.from);
			// Final copy of this row's nickname, so the dialog acts on the tapped row even after
			// later binds change msg.
			final String msg_from = msg.from;
            
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A new dialog is built on each tap and replaces any earlier one held in
					// alertfollow.
					alertfollow  = new AlertDialog.Builder(getActivity()).create();
                	alertfollow.setTitle(LocaleController.getString("follow",R.string.follow));
                  	alertfollow.setMessage(LocaleController.formatString("alert_follow_msg", R.string.alert_follow_msg, msg_from));
                  	// Cancel only closes the dialog, which AlertDialog does on any button press.
                  	alertfollow.setButton(DialogInterface.BUTTON_NEGATIVE,LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    				    return;
                      }	    			     	  
    				});
                  	
                  	alertfollow.setButton(DialogInterface.BUTTON_POSITIVE,LocaleController.getString("follow", R.string.follow), new DialogInterface.OnClickListener() {   		    			
            			@Override  		
            			public void onClick(DialogInterface dialog, int which) {  			
            				ActionApi api = new ActionApi(getActivity());            				
            				// Confirm sends a follow request for this row's nickname through
            				// ActionApi.
            				api.sendFollow(msg_from);
            			}	    			     	  
            			});  
                    alertfollow.show();
				}
			});
			
			
			return v;			
		}
	}
	  

}
