/*
 * Collects a group name, either for a new group chat or, when editName is set, to rename the group
 * whose id is in the activity intent extra "groupchat". A text watcher enables the next button
 * only while the text has 1 to 10 characters, and the Enter key is routed to the same button. The
 * click handler validates the trimmed name and asks GroupApi whether the name is taken. In rename
 * mode it then sends the new name through ActionApi and pops back; otherwise it stores the name in
 * the intent as "groupname" and moves on to CreateGroupUsersFragment. editName must be set before
 * onCreateView runs.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupChatFragment extends Fragment {

    private static String THIS_FILE = "Group Chat";
    
    /**
     * Bound in this instance's onCreateView; the listeners below reach them through these fields
     * rather than through locals.
     */
    private EditText input_box;
    private Button next_button;

    /**
     * CreateGroupInfoFragment sets this to true to open the screen in rename mode; it switches the
     * title and button text and the branch taken on click.
     */
    public Boolean editName = false;
    
    public CreateGroupChatFragment() {
    		super();
    }
    
    public CreateGroupChatFragment(String jObject_json) {
		try {
			new JSONObject(jObject_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		
    		View content = inflater.inflate(R.layout.activity_group_chat, null, false);
        getActivity().setTitle(LocaleController.getString("group_create_subject_title", R.string.group_create_subject_title));
        
        next_button = (Button) content.findViewById(R.id.group_create_subject_next);
        
        // The rename title replaces the create title set just above, so the order of these two
        // setTitle calls matters.
        if(editName){
        	getActivity().setTitle(LocaleController.getString("group_create_editgroupname_title", R.string.group_create_editgroupname_title));
        	next_button.setText(LocaleController.getString("group_create_editgroupname_button", R.string.group_create_editgroupname_button));
        }
        input_box = (EditText) content.findViewById(R.id.group_create_subject_input);
        
        // Enter on key-down runs the same click handler, so keyboard submission goes through the
        // same validation; returning true consumes the key so it is not also handled as input.
        input_box.setOnKeyListener(new View.OnKeyListener() {

          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
              if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

                next_button.performClick();
                return true;
              }
            }
            return false;
          }
        });
        
        // Drops a name left in the intent by an earlier pass, so the next screen only sees the
        // name stored by this click.
        if(getActivity().getIntent().getStringExtra("groupname") != null){
    			getActivity().getIntent().removeExtra("groupname");
    		}
        
        next_button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          
        	  	// When creating a group, the previous group's id is removed so it does not leak
        	  	// into the new-group flow; in rename mode it is kept because sendSetChatGroupName
        	  	// needs it.
        	  	if(!editName){
        	  		getActivity().getIntent().removeExtra("groupchat");
        	  	}
        	  	

      		       // Validation runs on the trimmed text, so "  team  " passes as "team", while
      		       // "my team" fails because of the inner space.
      		       if(!validateGroupName(input_box.getText().toString().trim())){
      		          Toast.makeText(getActivity(), R.string.group_general_group_name_invalid, Toast.LENGTH_LONG).show();
      		          return;
      		  	}
      		        
        	    if(!input_box.getText().toString().trim().equalsIgnoreCase("")){
        	    		GroupApi groupAPI = new GroupApi(getActivity());
        	    		// The lookup result is read from groupAPI.groupId right after this call
        	    		// returns.
        	    		groupAPI.getGroupInfoByName(input_box.getText().toString().trim());
        	    		
        	        // a group id of "0" means no group uses this name yet
        	        if(groupAPI.groupId.equalsIgnoreCase("0")){
            	        	if(editName){
            	        		ActionApi actionApi = new ActionApi(getActivity());
            	        		// The group to rename comes from the "groupchat" extra, so that
            	        		// extra must be present in rename mode.
            	        		actionApi.sendSetChatGroupName(input_box.getText().toString().trim(),getActivity().getIntent().getStringExtra("groupchat").toString());
            	        		
            	        		((InputMethodManager) getActivity().getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED,
            	
            	                0);
            	        		// Returns to the screen that opened the rename, which is the group
            	        		// info screen.
            	        		getActivity().getSupportFragmentManager().popBackStack();
            	        		
            	        	}else{
            	        		// The trimmed text that was validated and looked up is stored
            	        		// here.
            	        		getActivity().getIntent().putExtra("groupname", input_box.getText().toString().trim());
        	
            	        		switchFragment(new CreateGroupUsersFragment());

            	        		Utilities.hideKeyboard(next_button);
            	        	}
        	        	}else{
        	        		// Any group id other than "0" means the name is already in use.
        	        		Toast.makeText(getActivity(), R.string.group_general_group_name_exist, Toast.LENGTH_LONG).show();
        	        	}
        	    }
          }               
        });
        
        // The watcher counts untrimmed characters: 10 characters enable the button and 11 disable
        // it, while validateGroupName later checks the trimmed text.
        input_box.addTextChangedListener(new TextWatcher() {
  		   @Override
  		   public void afterTextChanged(Editable s) {
  		    // enable the button only for names of 1 to 10 characters
  			  
  			  if(s.length() > 0 && s.length() < 11) {
  		      next_button.setEnabled(true);
  		      next_button.setClickable(true);
  		     }
  		     else {
  		     next_button.setEnabled(false);
  		     next_button.setClickable(false);
  		    }
  		   }
  		 
  		   @Override
  		   public void beforeTextChanged(CharSequence s, int start,
  		     int count, int after) {
  		 
  		   }
  		 
  		   @Override
  		   public void onTextChanged(CharSequence s, int start,
  		     int before, int count) {
  		 
  		   }
  		  });
        
        return content;
    }
    
    /**
     * Returns false for an empty name, for more than 10 characters, or for any space character;
     * for example "abcdefghijk" (11 characters) and "ab cd" both return false. Only the ' '
     * character is checked, not other whitespace.
     */
    public Boolean validateGroupName(String username){
        boolean valid = true;
        
        if (username.length() < 1) {
        	valid = false;
        	return valid;
        	
        }else if(username.length() > 10){
        	valid = false;
        	return valid;
        }
        
        if (username.contains(" ")) {
           valid = false;
        }
    		
        return valid;
  }
  
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    		super.onCreateOptionsMenu(menu, inflater);
    		// Removes any items already in the menu, so this screen shows no options.
    		menu.clear();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem mi)
    {
    		switch (mi.getItemId())
    		{
	    		    case R.id.menu_search :
	    		        switchFragment(new SearchFragment());	    		        
	    		        break;
	    		
	    		    default :
	    		        break;
    		}
    		return super.onOptionsItemSelected(mi);
    }
    
    /**
     * Does nothing when the fragment is detached or the host is not HomeActivity; otherwise
     * HomeActivity replaces the content with the given fragment under the tag "50".
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;
	   
	   if (getActivity() instanceof HomeActivity) {
	   	HomeActivity fca = (HomeActivity) getActivity();
	       fca.switchContent(fragment, "50");
	   } 
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
}
