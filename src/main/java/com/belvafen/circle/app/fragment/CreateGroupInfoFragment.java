/*
 * Shows the group whose id is in the activity intent extra "groupchat": its name, picture,
 * creation time and member list, all read from fields that GroupApi fills. Admins can pick a new
 * picture, which runs through UploadApi and a crop step in onActivityResult. Admins can also open
 * CreateGroupChatFragment in rename mode. Tapping a member opens a dialog to view that member's
 * profile or start a direct chat. The static showExitOption builds a confirmation dialog that lets
 * members leave the group or admins close it, then shows the conversation list. All navigation
 * goes through HomeActivity.switchContent, so these actions only work inside HomeActivity.
 */
package com.belvafen.circle.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.GroupUserAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.local_image_upload.GellaryImageLoadActivity;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.Circle_view_image;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupInfoFragment extends Fragment{

	private static String THIS_FILE = "Group Info Fragment";
	
	private TextView group_name, group_created;
	private Circle_view_image group_thumb; 
	private Button deleteButton;
	private ImageView editGroupNameButton;
	
	
	/**
	 * After getGroupInfo this holds groupName, isGroupAdmin, groupCreateDate and groupUsers, which
	 * the view setup and the listeners below read.
	 */
	private GroupApi groupAPI;
    private ActionApi actionAPI;
    private ListView lv;
    private GroupUserAdapter groupUserAdapter;

    /**
     * Handles the picked and cropped group picture; its thumb is pointed at group_thumb further
     * down.
     */
    private UploadApi uploadfile;
    private PreferencesWrapper prefs;
    private WebURLApi WebURL;
    private AQuery aq;

    public CreateGroupInfoFragment(String jObject_json) {
		try {
			new JSONObject(jObject_json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	public CreateGroupInfoFragment(){
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View content = inflater.inflate(R.layout.activity_group_info, null, false);
        getActivity().setTitle(LocaleController.getString("group_info", R.string.group_info));
        
        WebURL = new WebURLApi(getActivity());
        
        prefs = new PreferencesWrapper(getActivity());
        
        actionAPI = new ActionApi(this.getActivity());
		// Loads the current user's profile so that actionAPI.nickname can be compared with a
		// tapped member in the member dialog.
		this.actionAPI.getUserProfile();
		
		Logger.d(THIS_FILE, "GROUP ID : " + getActivity().getIntent().getStringExtra("groupchat"));
		
		groupAPI = new GroupApi(getActivity());
		// The local group data is refreshed first, then getGroupInfo fills the fields that the
		// rest of onCreateView reads straight away.
		groupAPI.updateChatGroupDB(getActivity().getIntent().getStringExtra("groupchat"));
		
		groupAPI.getGroupInfo(getActivity().getIntent().getStringExtra("groupchat"));
		   
	    // When the refresh reports completion, the info is read again and the member list gets a
	    // new adapter. The callback uses lv, which is assigned only near the end of onCreateView.
	    groupAPI.registerCallback(new GroupApi.GroupApiCallback() {
		         
				@Override
				public void groupChatCallBack(Context context, String[] result) {
				}
				
				@Override
				public void updateGroupInfoComplete() {
					Logger.d(THIS_FILE, "update Group info complete");
					
					groupAPI.getGroupInfo(getActivity().getIntent().getStringExtra("groupchat")); 
					
					Log.d("new_user",String.valueOf(groupAPI.groupUsers.size()));
					
					// Builds a fresh adapter over the re-read groupUsers rather than updating the
					// existing one.
					groupUserAdapter = new GroupUserAdapter(groupAPI.groupUsers, getActivity(), getActivity(), getActivity().getIntent().getStringExtra("groupchat"));
					lv.setAdapter(groupUserAdapter);
					
					
				}
			});
		       
		group_name = (TextView) content.findViewById(R.id.group_info_name);
		group_name.setText(groupAPI.groupName);
		       
		// The group id is given to UploadApi, so the chosen image is handled as this group's
		// picture.
		uploadfile = new UploadApi(this.getActivity(), null,  getActivity().getIntent().getStringExtra("groupchat"));
		group_thumb = (Circle_view_image) content.findViewById(R.id.group_info_image);
		
		aq = new AQuery(this.getActivity());
		ImageApi imageAPI = new ImageApi(this.getActivity());
		// ISGROUP and groupId make ImageApi load a group image, and the URL is the group image
		// base plus the group id.
		imageAPI.ISGROUP = true;
		imageAPI.groupId = getActivity().getIntent().getStringExtra("groupchat");
    		MainApplication mainApp = (MainApplication) getActivity().getApplication();
    		imageAPI.url(MainApplication.getWebURLApi().group_image_url + getActivity().getIntent().getStringExtra("groupchat"));
    		aq.id(group_thumb).image(imageAPI.getSmallImage(0));
    		uploadfile.thumb = group_thumb;
		    		
		// Admin rights are checked at click time. Non-admins get a toast, and admins without a
		// connection get a different toast. Otherwise the image picker opens with request code 1,
		// and its result arrives in onActivityResult.
		group_thumb.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		                // only group admins may pick a new group picture
		            	if(groupAPI.isGroupAdmin){
			        		ConnectionDetector conn = new ConnectionDetector(MainApplication.applicationActivity);
				        	if(conn.isConnectingToInternet()){
					            // the picker answers with the image's path in "result", as UploadApi reads it
					            Intent intent = new Intent(getActivity(), GellaryImageLoadActivity.class);
					            startActivityForResult(intent, UploadApi.PICK_IMAGE);
				            
			        		}else{
			        			Toast.makeText(getActivity(), R.string.group_need_internet_connection, Toast.LENGTH_SHORT).show();
			        		}
			        	}else{
			        		Toast.makeText(getActivity(), R.string.group_no_permission_change_photo, Toast.LENGTH_SHORT).show();
			        	}
		            }
		     });
		
		editGroupNameButton = (ImageView) content.findViewById(R.id.group_info_name_edit);
	    editGroupNameButton.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// The rename screen reads the group id from the same "groupchat" intent extra, so
				// only editName needs setting here.
				CreateGroupChatFragment ccgf = new CreateGroupChatFragment();
				ccgf.editName = true;
				switchFragment(ccgf);
			}    	
		    
	    });	
	    
	    // Only the edit icon is hidden for non-admins; the picture stays clickable and refuses in
	    // its own handler.
	    if(!groupAPI.isGroupAdmin) {
	    		editGroupNameButton.setVisibility(ImageView.GONE);
	    }
       group_created = (TextView) content.findViewById(R.id.group_info_created);
       
       // The pattern gives a 12-hour time with an AM/PM marker, then day/month/year.
       // setLenient(false) only affects parsing, and this formatter is used only to format.
       SimpleDateFormat sdf = new SimpleDateFormat("hh:mma, dd/MM/yyyy");
       sdf.setLenient(false);
       
       if(groupAPI.groupCreateDate != null){
    	   		// groupCreateDate is taken as epoch milliseconds; a non-numeric string makes
    	   		// Long.valueOf throw NumberFormatException.
    	   		Date resultdate = new Date (Long.valueOf(groupAPI.groupCreateDate) );
    	   		// In developer mode the group id is appended in parentheses after the creation
    	   		// time.
    	   		if(prefs.hasSetIsDeveloper()){
	 			  group_created.setText(LocaleController.getString("group_info_created", R.string.group_info_created) + " " + sdf.format(resultdate) + " (" + getActivity().getIntent().getStringExtra("groupchat") + ")");
		  		}else{
		  			 group_created.setText(LocaleController.getString("group_info_created", R.string.group_info_created) + " " + sdf.format(resultdate));
		  		}
       }
       
       deleteButton = (Button) content.findViewById(R.id.group_info_delete);
       
   		lv = (ListView) content.findViewById(R.id.group_info_participant_list);
   		// The first adapter is built from the data loaded above; updateGroupInfoComplete may
   		// replace it later.
   		groupUserAdapter = new GroupUserAdapter(groupAPI.groupUsers, getActivity(), getActivity(), getActivity().getIntent().getStringExtra("groupchat"));
   		lv.setAdapter(this.groupUserAdapter);
   		
    	   	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {
			
               // A new option dialog is built on every tap, with its own list of actions for the
               // tapped member.
               final Dialog dialog = new Dialog(getActivity());
               dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
               dialog.setContentView(R.layout.activity_msg_option);
			
               ListView optionList = (ListView) dialog.findViewById(R.id.listView_option);
			
               // The member at the tapped row of the current adapter; the options below act on
               // this member.
               final Subscriber msg = (Subscriber) groupUserAdapter.getItem(position);
			
               String[] userAction;
			
               if( groupAPI.isGroupAdmin){
				   if(!msg.getAdmin()){
					   // Each label is formatted with the member's nickname as returned by
					   // General.parseNickname.
					   userAction = new String[] {LocaleController.formatString("group_view_profile", R.string.group_view_profile, General.parseNickname(msg.getNickname(),true)), LocaleController.formatString("group_message_user", R.string.group_message_user, General.parseNickname(msg.getNickname(),true)) };
				   }else{
					   userAction = new String[] {LocaleController.formatString("group_view_profile", R.string.group_view_profile, General.parseNickname(msg.getNickname(),true)), LocaleController.formatString("group_message_user", R.string.group_message_user, General.parseNickname(msg.getNickname(),true)) };
				   }
               }else{
            	   userAction = new String[] {LocaleController.formatString("group_view_profile", R.string.group_view_profile, General.parseNickname(msg.getNickname(),true)), LocaleController.formatString("group_message_user", R.string.group_message_user, General.parseNickname(msg.getNickname(),true)) };
               }
			
               ArrayAdapter adapter = new ArrayAdapter(getActivity(),	android.R.layout.simple_list_item_1, userAction);
			
               optionList.setAdapter(adapter);
			
               optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                   @Override
                   public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
                   	
                	   // The index follows the order of userAction: 0 views the profile and 1
                	   // starts a direct message.
                	   switch (index) {

                       case 0:
                           // view profile
                           dialog.dismiss();
                           // Tapping yourself opens your own profile; for anyone else the nickname
                           // is put in the intent for FrenProfileFragment to read.
                           if(msg.getNickname().equalsIgnoreCase(actionAPI.nickname)){
                          	switchFragment(new UserProfileFragment());
                          }else{
                          	getActivity().getIntent().putExtra("nickname", msg.getNickname());
                          	switchFragment(new FrenProfileFragment());
                          }
                           
                           break;

                       case 1:
                           // message this user

                           Intent main = new Intent(getActivity(), HomeActivity.class);
                           // HomeActivity is restarted as a new task with the old task cleared,
                           // carrying the member's nickname and the "fragment" extra 101.
                           main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                           main.putExtra("nickname", General.parseNickname(msg.getNickname(),true));
                           main.putExtra("fragment", 101);
                           startActivity(main);
                           
                           break;
                       }

                   }
                   
               });

               dialog.show();
           }
       });
       	
       	return content;
    }
	
	/**
	 * Static, so any Activity can show it. The group info for groupChatId decides which dialog
	 * appears, but both confirm actions read the id from the activity's "groupchat" extra. Callers
	 * must therefore keep that extra equal to groupChatId.
	 */
	public static void showExitOption(final Activity activity, final String groupChatId) {
		final GroupApi groupAPI = new GroupApi(activity);
		groupAPI.getGroupInfo(groupChatId);
		
		 Logger.d(THIS_FILE, "is group chat : " + groupChatId);
		 
		 Logger.d(THIS_FILE, "is group admin : " + groupAPI.isGroupAdmin);
		 
		 // members leave the group, admins close it
		 if(!groupAPI.isGroupAdmin){
			 // Members get a leave confirmation whose title names the group.
			 final AlertDialog closeDialog = new AlertDialog.Builder(activity).create();
				closeDialog.setTitle(LocaleController.formatString("group_info_exit_confirmation", R.string.group_info_exit_confirmation, groupAPI.groupName));
				
				closeDialog.setButton(DialogInterface.BUTTON_NEGATIVE,LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	closeDialog.dismiss();
			        }
				});
				
				closeDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("yes", R.string.yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	closeDialog.dismiss();
			        	
		            	ActionApi actionApi = new ActionApi(MainApplication.applicationContext);
		            	Account accountInfo = new Account();
		            	// Loads the user's own nickname from the database, which the leave request
		            	// needs.
		            	accountInfo.LoadProfileFromDB(MainApplication.applicationContext);
		            	
		            	actionApi.sendLeaveChatGroup(activity.getIntent().getStringExtra("groupchat"), accountInfo.nickname);

					     // The conversation list is shown only when the host is HomeActivity;
					     // elsewhere the dialog just closes after sending.
					     if(activity instanceof HomeActivity){
					   	  ((HomeActivity)activity).switchContent(new KomConversationListFragment(),"50");
					     }
					         
					     return;
			        }
				});
				
				// Button colours are set in onShow because AlertDialog creates its buttons only
				// when the dialog is shown, so getButton returns null before then.
				closeDialog.setOnShowListener(new DialogInterface.OnShowListener() {	        
			    @Override
			        public void onShow(DialogInterface arg0) {
			            closeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bl));
			            closeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bl));
			        }
			    });
				
				closeDialog.show(); 
		 }else{ 
			 // Admins get a close confirmation instead, and confirming sends a close request for
			 // the group.
			 final AlertDialog closeDialog = new AlertDialog.Builder(activity).create();
				closeDialog.setTitle(LocaleController.formatString("group_info_close_confirmation", R.string.group_info_close_confirmation, groupAPI.groupName));
				closeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	closeDialog.dismiss();
			        }
				});
				
				closeDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("yes", R.string.yes), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	closeDialog.dismiss();
			        	
			        	ActionApi actionApi = new ActionApi(MainApplication.applicationContext);
		            	Account accountInfo = new Account();
		            	accountInfo.LoadProfileFromDB(MainApplication.applicationContext);
		            	
		            	actionApi.sendCloseChatGroup(activity.getIntent().getStringExtra("groupchat"));

					     if(activity instanceof HomeActivity){
					     ((HomeActivity)activity).switchContent(new KomConversationListFragment(),"50");
					     }
					     
					     return;
			        }
				});
				
				closeDialog.setOnShowListener(new DialogInterface.OnShowListener() {	        
			    @Override
			        public void onShow(DialogInterface arg0) {
			            closeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(R.color.bl));
			            closeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(R.color.bl));
			        }
			    });
				
				closeDialog.show();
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
    
    @Override
    public void onPause() {
    	 	super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every result goes to uploadfile first. If that sets crop, the flag is reset and the crop
    	// intent starts with request code 2, whose result comes back here. Because of the reset,
    	// the crop result is not cropped again.
    	uploadfile.onActivityResult(requestCode, resultCode, data);
    	
        // the picked image still has to be cropped
        if ( uploadfile.crop ) {
            uploadfile.crop = false;
            startActivityForResult(uploadfile.cropIntent, UploadApi.PIC_CROP);
            return;
        }
        
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    		super.onCreateOptionsMenu(menu, inflater);
    		// Removes any items already in the menu, so the group info screen shows no options.
    		menu.clear();
    }
    
    /**
     * Does nothing when the fragment is detached or the host is not HomeActivity; otherwise the
     * content is replaced under the tag "50".
     */
    private void switchFragment(Fragment fragment) {
	    if (getActivity() == null)
	        return;
	
	    if (getActivity() instanceof HomeActivity) {
	        HomeActivity fca = (HomeActivity) getActivity();
	        fca.switchContent(fragment, "50");
	    }
	}
	
}
