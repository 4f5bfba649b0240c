/*
 * Displays the user's conversation inbox, one row per single or group chat, read from the local
 * database and shown through a list adapter. onCreateView wires the views and binds the adapter to
 * the shared ContactList. Each onResume registers a broadcast receiver and rebuilds that list with
 * loadInbox, and onPause unregisters it, so broadcast-driven reloads happen only while the
 * fragment is resumed. loadInbox turns each inbox cursor row into a map of string keys for the
 * adapter, looking up group names for group rows. The new-chat, new-group and search actions all
 * pass a replacement fragment to the hosting activity through switchFragment.
 */
package com.belvafen.circle.app.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.adapter.KomContactListAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.SmileyParser;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Groups;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KomConversationListFragment extends Fragment{
	private static final String THIS_FILE = "Conversation List";
	
	private ListView ContactListView;
	/**
	 * Backing list shared with mAdapter; loadInbox clears and refills this same instance, so the
	 * adapter keeps its reference and only needs notifyDataSetChanged after each rebuild.
	 */
	private ArrayList<HashMap<String,String>> ContactList;
	private ActionApi actionAPI;
	
	private WebURLApi WebURL;
	private PreferencesWrapper prefs;
	private TextView inviteButton;
	private ImageView kom_new_button;
	private KomContactListAdapter mAdapter;
	private BroadcastReceiver receiver;
	private Dialog alertEnterNickname;
	// for conversation inbox list 
	private TextView kom_inbox_empty;
	private TextView empty_inbox_msg;
	ImageView iv_Empty_view;// for message inbox with no messages 
	/* Group Chat*/
	
	private ImageView kom_new_group_button;
	
	SimpleDateFormat dateFormatterDate = new SimpleDateFormat("M/dd/yy");
	
	public KomConversationListFragment(){
		
	}
	public KomConversationListFragment(String jsonString){
		try {
			new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		Logger.d(THIS_FILE, "Kom Conversation List View Created ");

        View view = inflater.inflate(R.layout.activity_others_contact_list, null,false);
        prefs = new PreferencesWrapper(getActivity());
        
        WebURL = new WebURLApi(getActivity());
        
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // loadInbox reads actionAPI.nickname as the sender name for the user's own group messages,
        // so this instance must exist before onResume first calls loadInbox, which the lifecycle
        // order guarantees.
        actionAPI = new ActionApi(getActivity());
        actionAPI.getUserProfile();
        
        
        getActivity().setTitle(LocaleController.getString("messages", R.string.app_name_robi));
        SmileyParser.init(getActivity());
        

        ContactListView = (ListView)view.findViewById(R.id.others_contact_listview);
        ContactList = new ArrayList<HashMap<String,String>>();
        
        inviteButton = (TextView)view.findViewById(R.id.others_contact_invite);

        inviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Utilities.inviteFriends(getContext());
				// The invite button is removed after one use, fading out before it is hidden.
				hideInviteButton();
				
			}
		});
        
        kom_new_button = (ImageView)view.findViewById(R.id.others_contact_createnewkom_button);

        kom_new_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startNewConversation();
			}
		});
        
        /* Group Chat*/
        
        kom_new_group_button = (ImageView)view.findViewById(R.id.others_contact_createnewkomgoup_button);
        
        kom_new_group_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Group creation is only opened when a connection is available; offline, a toast
				// is shown and the fragment stays.
				if(new ConnectionDetector(getActivity()).isConnectingToInternet()){
				switchFragment(new CreateGroupChatFragment());
				}
				else{
					Toast.makeText(getActivity(),R.string.group_cannot_create,Toast.LENGTH_LONG).show();
				}
			}
		});
        
        
        kom_inbox_empty = (TextView)view.findViewById(R.id.allconversation_nolist);
        // for empty message
        empty_inbox_msg = (TextView)view.findViewById(R.id.empty_inbox_msg);
        iv_Empty_view =(ImageView)view.findViewById(R.id.iv_Empty_view);
        // The adapter starts over an empty list; rows appear only when onResume runs loadInbox.
        mAdapter = new KomContactListAdapter(getActivity(),ContactList);
        ContactListView.setAdapter(mAdapter);
        
        return view;
	}

	
	
	

	private void checkInvite(){
		try {
			if((MainApplication.getPrefs().getInvited() == null || MainApplication.getPrefs().getInvited().toString().equalsIgnoreCase("") || new JSONArray(MainApplication.getPrefs().getInvited()).length() <= 0 )){
				// invite button is currently not shown
			}
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
	}
	
	
	public void showInviteButton(){
		// Setting enabled to true matters because hideInviteButton uses the enabled flag to decide
		// whether a fade-out is needed.
		inviteButton.setVisibility(View.VISIBLE);
		
		Animation fade_in= AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in);
		inviteButton.startAnimation(fade_in);
		inviteButton.setEnabled(true);
	}
	
	private void hideInviteButton(){
		// Once a fade-out has finished, the button is disabled, so later calls do nothing until
		// showInviteButton enables it again.
		if(inviteButton.isEnabled()){
			Animation fade_out= AnimationUtils.loadAnimation(getActivity(),R.anim.fade_out);
			
			fade_out.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The view stays visible while fading and is set to GONE only when the
					// animation ends, so the fade can be seen.
					inviteButton.setEnabled(false);
					inviteButton.setVisibility(View.GONE);
				}
			});
	
			inviteButton.startAnimation(fade_out);
		}
	}
	
	
	/**
	 * Rebuilds ContactList from the inbox cursor, one map per row, and returns true whenever it
	 * completes; an exception thrown while reading propagates, with the cursor still closed by the
	 * finally block.
	 */
	private boolean loadInbox(){
		Cursor readInbox =MainApplication.database.getConversationInbox();
		Logger.e(THIS_FILE, readInbox.toString());
		
		try{
			
			Logger.d("COUNT", String.valueOf(readInbox.getCount()));
			
			// The cursor is positioned on the first row here, and the loop below advances it with
			// moveToNext, counting rows with getCount rather than checking the result of the move.
			readInbox.moveToFirst();
			
			ContactList.clear();
			
			// With no rows, the empty-inbox text, image and message are shown; otherwise they are
			// hidden and the new-chat button is made visible.
			if(readInbox.getCount() == 0){
				kom_inbox_empty.setVisibility(View.VISIBLE);
				iv_Empty_view.setVisibility(View.VISIBLE);
				empty_inbox_msg.setVisibility(View.VISIBLE);
			}else {
				checkInvite();
				kom_inbox_empty.setVisibility(View.INVISIBLE);
				kom_new_button.setVisibility(View.VISIBLE);
				iv_Empty_view.setVisibility(View.INVISIBLE);
				empty_inbox_msg.setVisibility(View.INVISIBLE);
			}
			
			for(int i = 0; i < readInbox.getCount();i++){
				HashMap<String,String> contact = new HashMap<String,String>();
				
				// For single chats this same column's text is also stored as the nickname below,
				// so a row counts as a single chat only when that text yields 0.
				int group_id = General.TryParseInt(readInbox.getString((readInbox.getColumnIndex("message_ordering"))));
				// group id 0 means a single chat
				if(group_id == 0){
					contact.put("groupchat", String.valueOf(group_id));
					Logger.d(THIS_FILE, "Message Ordering " + readInbox.getString((readInbox.getColumnIndex("message_ordering"))));
					contact.put("nickname",readInbox.getString(readInbox.getColumnIndex("message_ordering")));
					contact.put("mlstatus",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_BODY)));
					
				}
				else{
					Logger.d(THIS_FILE, "Group ID "  + readInbox.getString((readInbox.getColumnIndex("message_ordering"))));
					
					/* Group Chat*/
					Cursor readGroupInformation = MainApplication.database.getGroupChat(String.valueOf(group_id));
					try{
						
						contact.put("groupchat",String.valueOf(group_id)); 
						
						readGroupInformation.moveToFirst();
						Logger.d(THIS_FILE, "Group Size " + readGroupInformation.getCount());
						
						// With no local group record, the name comes from the "name" field of the
						// JSON message body; if the body isn't such JSON, the nickname stays
						// unset, the error is only printed, and the body is still used as the
						// status text.
						if(readGroupInformation.getCount() == 0){
							try {
								JSONObject command = new JSONObject(readInbox.getString(readInbox.getColumnIndex(Message.FIELD_BODY)));
								contact.put("nickname", command.getString("name"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							contact.put("mlstatus",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_BODY)));
						}
						else{
						
							contact.put("nickname", readGroupInformation.getString(readGroupInformation.getColumnIndex(Groups.FIELD_NAME)));
							
							String lastSender;
							
							
							
							// The last sender is the user's own nickname when the participant is
							// "SELF" or equals the group id, so for group 42 a participant of "42"
							// shows the user's nickname; any other value is shown as the
							// participant's name.
							if (readInbox.getString(readInbox.getColumnIndex("group_participant")).equalsIgnoreCase("SELF")){
								lastSender = actionAPI.nickname;
								Logger.d(THIS_FILE, "Subscriber name : nick " + lastSender);
							}
							else{
								
								if(readInbox.getString(readInbox.getColumnIndex("group_participant")).equalsIgnoreCase(String.valueOf(group_id))){
									lastSender = actionAPI.nickname;
									Logger.d(THIS_FILE, "Subscriber name : nick " + lastSender);
								}
								else{
									lastSender = readInbox.getString(readInbox.getColumnIndex("group_participant"));
									Logger.d(THIS_FILE, "Subscriber name : group participant" + lastSender);
								}
							}
							
							
							
							
							// The first character is upper-cased and the rest lower-cased, so
							// "aLICE" shows as "Alice"; a null or empty lastSender (for example
							// actionAPI.nickname not yet loaded) shows no sender.
							if (lastSender != null && lastSender.length() > 0) {
								lastSender = lastSender.substring(0, 1).toUpperCase() + lastSender.substring(1).toLowerCase();

								contact.put("groupuser",lastSender);
							}
							contact.put("mlstatus",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_BODY)));	
						}
					}
					finally{
						if(readGroupInformation != null){
							readGroupInformation.close();
						}
					}

	
				}				
				
				// The "id" is the row's position in this pass (0, 1, 2...), not a database key, so
				// it changes when the inbox order changes.
				contact.put("id",String.valueOf(i));
				// These keys are filled for every row, single or group.
				contact.put("timestamp",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_DATE)));
				contact.put("read",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_READ)));
		
				contact.put("type",readInbox.getString(readInbox.getColumnIndex(Message.FIELD_MIME_TYPE)));
				
				ContactList.add(contact);
				readInbox.moveToNext();
			}

			// Notified once after the whole list is rebuilt, so the adapter never draws a
			// half-filled list.
			mAdapter.notifyDataSetChanged();

			return true;
		} finally{
			// Closing in finally releases the inbox cursor even when a column lookup or a group
			// query throws.
			if(readInbox != null){
				readInbox.close();
			}
		}
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Each onResume registers a new receiver instance, and this removes the most recent one,
		// keeping registrations paired one to one.
		if(receiver != null){
			getActivity().unregisterReceiver(receiver);
		}
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The receiver is registered before the inbox is loaded, and both happen on every resume,
		// so the list is rebuilt each time the fragment returns.
		RegisterReceiver();
		
		loadInbox();
		
		/* Group Chat*/
		if(prefs.isGroupSupported() && !prefs.isGroupSynced()){
			GroupApi groupApi = new GroupApi(getActivity());
			groupApi.getChatGroupList();
		}
		
		MainApplication.collapseSearchView(getView());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Menu items left by the host or earlier fragments are dropped before this fragment's
		// search menu is added.
		menu.clear();

		/* Group Chat */
		if(prefs.isGroupSupported()){
			inflater.inflate(R.menu.activity_search, menu);
		}
		else{
			inflater.inflate(R.menu.activity_search, menu);
		}

		
		MainApplication.createSearchView(menu,inflater);		
	}
	
	public void startNewConversation(){
		// Marks the flow as started from the home page and strips groupchat and comment extras
		// from the activity intent, so values left by an earlier group or comment flow aren't
		// carried into the new conversation.
		getActivity().getIntent().putExtra("fromhomepage", true);
		getActivity().getIntent().removeExtra("groupchat");
		getActivity().getIntent().removeExtra("comment");
		switchFragment(new SearchNStartKomFragment());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		// The search item opens a new conversation; the call then still falls through to super.
		case (R.id.menu_search):
			startNewConversation();
			
		}
		
		return super.onOptionsItemSelected(item);
	}
    @Override
    public void onStop(){
    	super.onStop();
    }
    

	
	private void showEnterNickname(){
		alertEnterNickname = new Dialog(getActivity());
		alertEnterNickname.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		alertEnterNickname.setContentView(R.layout.quickpokedialog);
		
		ImageView icon = (ImageView)alertEnterNickname.findViewById(R.id.poppup_poke_icon);
		icon.setVisibility(View.GONE);
		
		TextView title = (TextView)alertEnterNickname.findViewById(R.id.poppup_title);
		title.setText(LocaleController.getString("comment_create_new_message_title", R.string.comment_create_new_message_title));
		
		final EditText content = (EditText)alertEnterNickname.findViewById(R.id.poppup_text);
		content.setHint(LocaleController.getString("comment_to_hint", R.string.comment_to_hint));
		// Input is capped at GlobalVar.nameMaxLength characters.
		content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(GlobalVar.nameMaxLength) } );
		
		Button ok = (Button)alertEnterNickname.findViewById(R.id.poppup_button);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Blank or whitespace-only input is ignored, while other text is passed on
				// untrimmed.
				if(!content.getText().toString().trim().equalsIgnoreCase("")){
				validateAlertNickname(content.getText().toString());
				}
			}
		});
		ok.setText(LocaleController.getString("ok", R.string.ok));
		
		Button cancel = (Button)alertEnterNickname.findViewById(R.id.poppup_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				alertEnterNickname.cancel();
			}
		});
		cancel.setText(LocaleController.getString("cancel", R.string.cancel));
		
		alertEnterNickname.show();
	}
	
	private void validateAlertNickname(String nickname){
		final String validatedNickname = nickname;
		FollowApi follow = new FollowApi(validatedNickname);
		follow.validateUser();
		follow.setListener(new OnUpdateUser() {
			
			@Override
			public void onValidateUser(Boolean isValid) {
				// The nickname is accepted when the server confirms it or when there is no
				// connection, so offline it proceeds without a confirmed check; only an online
				// rejection shows the invalid-nickname toast.
				if(isValid || !new ConnectionDetector(getActivity()).isConnectingToInternet()){
					if(alertEnterNickname != null){
						alertEnterNickname.dismiss();
					}
					if(MainApplication.applicationActivity != null){
						// The chosen nickname travels to CoreCommentReceivedFragment as the
						// "comment" extra on the application activity's intent.
						MainApplication.applicationActivity.getIntent().putExtra("comment",validatedNickname);
					}
					switchFragment(new CoreCommentReceivedFragment());
				}
				
				else{
					Toast.makeText(getActivity(), R.string.invalid_nickname, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onUpdateUserInfo(Boolean completed) {
				
			}

			@Override
			public void onUpdateMLStatus(Boolean completed) {

			}
		});
		
	}
	
	private void RegisterReceiver(){
		receiver  = new BroadcastReceiver()  {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		            // On a comment reload, the notification for the sender is cleared using the
		            // hash code of the "uniqeID" extra as its id, then the inbox is rebuilt from
		            // the database.
		            if ("com.belvafen.circle.app.action.reload.comment".equalsIgnoreCase(intent.getAction())) {
		                    Logger.d(THIS_FILE, "Receive Reload Comment");
		                    
                            if(intent.getStringExtra("uniqeID") != null){
                            	final String who = intent.getStringExtra("uniqeID");
    	            	       	HomeActivity.clearNotification(getActivity(), who.hashCode());
                            }
                            
                			loadInbox();
		            }
		            if("com.belvafen.circle.app.action.reload.emoji".equalsIgnoreCase(intent.getAction())){
		            	// An emoji reload only redraws the visible rows, without rebuilding
		            	// ContactList.
		            	if(ContactListView != null){
		            		ContactListView.invalidateViews();
		            	}
		            }
		    }
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belvafen.circle.app.action.reload.comment");
		intentFilter.addAction("com.belvafen.circle.app.action.reload.emoji");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
		ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}


	private void switchFragment(Fragment fragment) {
		
		// Does nothing when the fragment is detached or when the host is neither activity type;
		// both hosts receive the same "50" tag.
		if(getActivity() == null){return;}
		if (getActivity() instanceof HomeActivity) {
					((HomeActivity) getActivity()).switchContent(fragment,"50");
		}
		else if (getActivity() instanceof HomeActivitywithoutTabLayout) {
		((HomeActivitywithoutTabLayout) getActivity()).switchContent(fragment,"50");
		}
		  
		
	}

	
}
