/*
 * Lets the user send points to another user by nickname. Typing a recipient swaps the amount card
 * for a suggestion list filled from SuggestionApi. On share, the amount is taken from the radio
 * group (10, 50, 100 or a typed value), the inputs are checked, and actionapi.sharePoints is
 * called. A semicolon-joined payload is then built from the stored account, MCrypt-encrypted,
 * hex-encoded and sent through Retrofit's getTransfer without waiting for the reply. Intent extras
 * "fromhomepage" and "nickname" decide whether the recipient field is pre-filled when the screen
 * opens.
 */
package com.belvafen.circle.app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.belvafen.circle.Encrypt.APIClient;
import com.belvafen.circle.Encrypt.ApiInterface;
import com.belvafen.circle.Encrypt.ApiResponse;
import com.belvafen.circle.Encrypt.MCrypt;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.SuggestionListAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SharePointsFragment extends Fragment{

	 private static String THIS_FILE = "SHARE Fragment";
	 private EditText share_point_others;
     private EditText share_to;
     private ImageView search_share_to;
     private Button share_button, share_cancel;
	 private RadioGroup radiogroup;
     private InputMethodManager imm;
     private TextView share_points_available;
     private ActionApi actionapi;
     private String points;

    private ArrayList<Subscriber> suggestions;
	 private CardView cardPointSelect;
     private SuggestionListAdapter SuggestionListAdapter;
     private ListView suggestionList;
    private SuggestionApi suggestion;
    /**
     * Rebuilt on each share tap. It holds the plain joined fields first, then their encrypted hex
     * form.
     */
    private String transferPayload;

    /**
     * After a share tap, holds the Base64 form of the recipient nickname.
     */
    String receiver;


    /**
     * The argument is parsed as a JSON object and nothing from it is kept. A malformed string only
     * prints a stack trace, and the fragment is the same either way.
     */
    public SharePointsFragment(String task){

         try {
             JSONObject debug = new JSONObject(task);
         } catch (JSONException e) {
             e.printStackTrace();
         }

     }

     public SharePointsFragment(){

     }
     
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

    	 View rootView = inflater.inflate(R.layout.activity_share, null, false);
    	 PreferencesWrapper preference = new PreferencesWrapper(getActivity());
    	 getActivity().setTitle(LocaleController.getString("share", R.string.share));
         // actionapi.points is read at the end of onCreateView, where a null check covers the case
         // that it is not set yet.
         actionapi = new ActionApi(getActivity().getApplicationContext());
         actionapi.getUserProfile();

         share_to = (EditText) rootView.findViewById(R.id.share_to);
         search_share_to = (ImageView) rootView.findViewById(R.id.search_share_to);
         cardPointSelect = (CardView) rootView.findViewById(R.id.cardPointSelect) ;

         suggestionList = (ListView) rootView.findViewById(R.id.share_listview);
         suggestions = new ArrayList<Subscriber>();
         // closeSuggestionList on this subclass hides the list and brings back the amount card.
         SuggestionListAdapter = new SuggestionListAdapter(getActivity(), suggestions, share_to){
             @Override
             public void closeSuggestionList() {

                 suggestionList.setVisibility(View.GONE);
                 cardPointSelect.setVisibility(View.VISIBLE);

             }
         };

         suggestionList.setAdapter(SuggestionListAdapter);
         suggestion = new SuggestionApi(getActivity());

         // Each text change re-queries suggestions for the whole field and swaps the list and the
         // amount card.
         share_to.addTextChangedListener(new TextWatcher(){

             public void afterTextChanged(Editable s) {


             }

             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             public void onTextChanged(CharSequence s, int start, int before, int count) {


                 // The suggestion list is shown while the field holds text and hidden once it is
                 // empty.
                 if(s.length() == 0){
                     suggestionList.setVisibility(View.GONE);
                     cardPointSelect.setVisibility(View.VISIBLE);


                 }else {
                     suggestionList.setVisibility(View.VISIBLE);
                     cardPointSelect.setVisibility(View.GONE);

                 }
                 suggestions.clear();
                 // The list is refilled synchronously from suggest_nickname, then the adapter is
                 // told to redraw.
                 suggestions.addAll(suggestion.suggest_nickname(s.toString()));

                 SuggestionListAdapter.notifyDataSetChanged();


             }
         });


         share_to.setOnTouchListener(new View.OnTouchListener() {

             public boolean onTouch(View v, MotionEvent event) {
                 // Index 2 of getCompoundDrawables is the right-hand drawable. The check needs
                 // such a drawable to be set on share_to.
                 final int DRAWABLE_RIGHT = 2;

                 if (event.getAction() == MotionEvent.ACTION_UP) {
                     // a tap on the right-hand drawable clears the field
                     if (event.getX() >= (share_to.getWidth() - share_to.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                         // Clearing the text fires onTextChanged, which hides the suggestion list.
                         // Returning true consumes the tap.
                         share_to.setText("");

                         return true;
                     }
                     }
                 return false;
                 }

                 });





         imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
         // When opened from the home page, the flag is consumed so a later reopen reads the
         // nickname extra instead. Otherwise a non-empty "nickname" extra, if present, fills
         // the field.
         if(getActivity().getIntent().getBooleanExtra("fromhomepage", false)){
        	 getActivity().getIntent().removeExtra("fromhomepage");
        	
         }else{
        	 // A null or empty "nickname" extra leaves the field blank.
        	 if(getActivity().getIntent().getStringExtra("nickname") == null || getActivity().getIntent().getStringExtra("nickname").equalsIgnoreCase("")){
        		 
        	 }else{

                 // setText fires the text watcher, which shows the suggestion list. The next two
                 // lines hide it again and restore the amount card.
                 share_to.setText(getActivity().getIntent().getStringExtra("nickname"));
                 suggestionList.setVisibility(View.GONE);
                 cardPointSelect.setVisibility(View.VISIBLE);
               
        		 
        	 }
         }
         share_point_others = (EditText) rootView.findViewById(R.id.share_point_others_text);

    	 radiogroup = (RadioGroup) rootView.findViewById(R.id.share_radio_group);
    	 share_button = (Button) rootView.findViewById(R.id.share_button);

         // The search icon hides the keyboard and refreshes suggestions in the same way as the
         // text watcher.
         search_share_to.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 hideKeyboard(rootView);

                 if(share_to.getText().toString().length() == 0){
                     suggestionList.setVisibility(View.GONE);
                     cardPointSelect.setVisibility(View.VISIBLE);

                 }else {
                     suggestionList.setVisibility(View.VISIBLE);
                     cardPointSelect.setVisibility(View.GONE);

                 }
                 suggestions.clear();
                 suggestions.addAll(suggestion.suggest_nickname(share_to.getText().toString()));
                 SuggestionListAdapter.notifyDataSetChanged();


             }
         });



        	// For either of the two operator names matched (ignoring case), the third child of the
        	// radio group is hidden.
        	if(preference.getOperator().equalsIgnoreCase("robi") || preference.getOperator().equalsIgnoreCase("banglalink")){
        		
        		radiogroup.getChildAt(2).setVisibility(View.GONE);
        	}
        
	    	 share_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The checked radio id maps to an amount string. "Others" takes the typed text
					// as it stands, and no selection shows a toast and stops.
					if(
                            radiogroup.getCheckedRadioButtonId() == R.id.share_points_1){
							
						points = "10";
						
					}else if( radiogroup.getCheckedRadioButtonId() == R.id.share_points_2 ){
						
						points = "50";
						
					}else if( radiogroup.getCheckedRadioButtonId() == R.id.share_points_3 ){
						
						points = "100";
						
					}else{
						
						if(radiogroup.getCheckedRadioButtonId() == R.id.share_points_others){
							
							points = share_point_others.getText().toString();
							
						}else{
							
							Toast.makeText(getActivity(),
									LocaleController.getString("share_invalid_amount", R.string.share_invalid_amount),Toast.LENGTH_LONG).show();
							
							return ;
						}
					}
					
				     // With "others" checked and no typed amount, or with an empty recipient, a
				     // toast is shown and nothing is sent.
				     if(  share_point_others.getText().toString().equalsIgnoreCase("")   && radiogroup.getCheckedRadioButtonId() ==  R.id.share_points_others ){
				    	 
				    	 Toast.makeText(getActivity(),
				    			 LocaleController.getString("enter_exact_amount", R.string.enter_exact_amount),Toast.LENGTH_LONG).show();
				    	 return ;
				    	 
				     }else if(share_to.getText().toString().equalsIgnoreCase("")){
				    	 
				    	 Toast.makeText(getActivity(),
				    			 LocaleController.getString("empty_nickname_alert", R.string.empty_nickname_alert),Toast.LENGTH_LONG).show();
				    	 return;
				    	
				     }else{

                         // The share first goes through ActionApi. The encrypted transfer request
                         // below is a second, separate request.
                         actionapi.sharePoints(share_to.getText().toString(), points);

                         Cursor c = null;
                         try{

                          // Reads the stored account row. The finally block closes the cursor on
                          // every path.
                          c = MainApplication.database.getAccount();
                          // An empty account table skips the encrypted request, but the screen
                          // still closes below.
                          if (c.getCount() > 0) {
                              c.moveToFirst();

                              String msisdn = c.getString(c.getColumnIndex(Account.USER_MSISDN));
                              String session_key = c.getString(c.getColumnIndex(Account.SESSION_KEY));

                              final byte[]  mobile = msisdn.getBytes("UTF-8");
                              // With Base64.DEFAULT the encoded text ends with a line break. The
                              // same applies to the receiver below, and both go into the payload
                              // as they are.
                              msisdn = Base64.encodeToString(mobile, Base64.DEFAULT);

                              receiver = share_to.getText().toString();

                              final byte[] receiver_byte =  receiver.getBytes("UTF-8");
                              receiver = Base64.encodeToString(receiver_byte, Base64.DEFAULT);

                              Log.d(THIS_FILE, msisdn + " " + receiver);

                              Account a = new Account();
                              a.LoadProfileFromDB(getActivity());

                              String lkey = a.getLKey();

                              Log.d(THIS_FILE, msisdn + " " + receiver + " " + points);



                              MCrypt mCrypt = new MCrypt();
                              // Field order is lkey, receiver, session key, msisdn, points and the
                              // literal "shareKoin", joined by semicolons. Changing the order
                              // changes the message that gets sent.
                              transferPayload = lkey +
                                      ";" + receiver +
                                      ";" + session_key + ";" +
                                      msisdn + ";" + points + ";shareKoin";

                      try {

                          // Any exception while encrypting or building the call is logged, and no
                          // request is sent.
                          transferPayload = MCrypt.bytesToHex(mCrypt.encrypt(transferPayload));

                          Log.d(THIS_FILE, transferPayload);

                          ApiInterface apiService =
                                  APIClient.getClient().create(ApiInterface.class);

                          Call<ApiResponse> call = apiService.getTransfer(transferPayload);
                          // Retrofit runs the call in the background. The callbacks only log a 200
                          // response and ignore failures.
                          call.enqueue(new Callback<ApiResponse>() {
                              @Override
                              public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                                  if (response.code() == 200 & response.isSuccessful()) {
                                      Log.d(THIS_FILE, response.body().getRdesc() + " " + response.body().getRcode());
                                  }
                              }

                              @Override
                              public void onFailure(Call<ApiResponse> call, Throwable t) {

                              }
                          });
                      } catch (Exception e) {

                          Log.d(THIS_FILE, e.getMessage());

                      }


                          }


                      }catch (Exception e){

                          Log.d(THIS_FILE, e.getMessage());

                      }finally {
                          if (c != null) {
                              c.close();
                          }
                      }

                         // The screen closes right after the request is queued, before any reply.
                         // The callbacks touch no views, so they still run after the fragment is
                         // gone.
                         getActivity().getSupportFragmentManager().popBackStack();

				     }
				
				}
			});
	    	 
	    	 share_point_others.addTextChangedListener( new TextWatcher() {
				 
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					 				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				// Typing an amount checks "others", and clearing it unchecks the whole group with
				// -1. For example, typing "25" selects "others", and the share tap then uses "25".
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0){
						radiogroup.check(R.id.share_points_others);
					}else{
						radiogroup.check(-1);
					}
					
				}
			});
	    	 
	    	 share_cancel  = (Button) rootView.findViewById(R.id.share_cancel_button);
	    	 share_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					 // Cancel leaves the screen without sending anything.
					 getActivity().getSupportFragmentManager().popBackStack();
				
				}
			});
	    	 
	    	 share_points_available = (TextView)rootView.findViewById(R.id.share_points_available);
	    	 // Shows the balance only if ActionApi already has it at this moment.
	    	 if(actionapi.points != null){
	    		 
	    		 share_points_available.setText(actionapi.points);
	    	 }
	    	 
    	return rootView;
    	 }

	/**
	 * imm is set in onCreateView, before any click can reach this method.
	 */
	public void hideKeyboard(View v){
		
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	@Override
	public void onDestroy(){
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		
	}

	@Override
	public void onStop(){
		super.onStop();
		
	}
}
