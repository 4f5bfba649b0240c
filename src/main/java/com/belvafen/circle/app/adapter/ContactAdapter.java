/*
 * Binds each FollowDetails entry to a contact row showing an avatar, a capitalised name, a status
 * icon, a description, a relative time and buttons to comment, share points or open a status
 * dialog. The constructor flags choose the mode. Multiple selection shows checkboxes backed by the
 * static SelectedNickname list and reports each change through
 * FollowAdapterCallBack.validateEntry. Search hides the option buttons. Suggest hides them too and
 * hands the tapped nickname to FollowAdapterOnClickListener. Otherwise a tap on the row opens a
 * profile or a conversation, depending on NextAction. Screens exchange data through extras on the
 * host activity's intent, and switchFragment navigates only when the activity is a HomeActivity.
 */
package com.belvafen.circle.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.fragment.CoreCommentReceivedFragment;
import com.belvafen.circle.app.fragment.FrenProfileFragment;
import com.belvafen.circle.app.fragment.MLStatusFragmentDialog;
import com.belvafen.circle.app.fragment.SharePointsFragment;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.LinkEnabledTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private static String THIS_FILE = "Follow Adapter";
	/**
	 * Held by reference, and getCount and getItem read it directly.
	 */
	private ArrayList<FollowDetails> _data;
    Context _c;
    private Activity activity;
    private Boolean multipleSelection = false;
    private Boolean search = false;
    private Boolean suggest = false;

	/**
	 * Static, so one selection is shared by every instance; every constructor except the
	 * four-argument one clears it.
	 */
	public static List<String> SelectedNickname = new ArrayList<String>();
	private FollowAdapterCallBack callback;

	private AQuery aq;
	private ActionApi actionAPI;
	private UserProfile userProfile;
	
	/**
	 * Overwritten by each getView call, so code that reads it later, such as the suggest tap
	 * handler's log line, sees whichever row was bound last.
	 */
	private FollowDetails msg;
	private InputMethodManager imm;

    /**
     * These two values are the ones NextAction is compared against; with any other value, and
     * suggest off, the row top gets no tap handler.
     */
    public static int OPEN_PROFILE=1;
    public static int START_NEW_CONVERSATION=2;
    private int NextAction;
    private PreferencesWrapper prefs;

	private FollowAdapterOnClickListener onClickListener;
	/**
	 * Each constructor calls getUserProfile on a fresh ActionApi whose nickname field the profile
	 * tap handler later compares with the tapped name.
	 */
	public ContactAdapter(FollowAdapterCallBack listener, ArrayList<FollowDetails> d, Context c, Activity activity, Boolean mS) {
    	_data = d;
    	_c = c;
        this.activity = activity;
        this.userProfile = new UserProfile(activity);
        this.multipleSelection = mS;
        this.callback = listener;
        SelectedNickname.clear();
        
        actionAPI = new ActionApi(_c);
        actionAPI.getUserProfile();
        
        imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        prefs=new PreferencesWrapper(activity);
        NextAction = OPEN_PROFILE;
	}

	/**
	 * Leaves callback null until setListener is called, which checkbox clicks in
	 * multiple-selection mode need, and keeps any earlier selection in SelectedNickname.
	 */
	public ContactAdapter(ArrayList<FollowDetails> d, Context c, Activity activity, Boolean mS) {
		_data = d;
		_c = c;
		this.activity = activity;
		this.userProfile = new UserProfile(activity);
		this.multipleSelection = mS;
		
		actionAPI = new ActionApi(_c);
		actionAPI.getUserProfile();
		
		imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs=new PreferencesWrapper(activity);
		NextAction = OPEN_PROFILE;
	}
	
	public ContactAdapter(ArrayList<FollowDetails> d, Context c, Activity activity, Boolean mS, Boolean s) {
		_data = d;
		_c = c;
		this.activity = activity;
		this.userProfile = new UserProfile(activity);
		this.multipleSelection = mS;
		this.search = s;
		// Assigns the field to itself, so callback stays null here until setListener is called.
		this.callback = callback;
		SelectedNickname.clear();
		
		actionAPI = new ActionApi(_c);
		actionAPI.getUserProfile();
		
		imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs=new PreferencesWrapper(activity);
		NextAction = OPEN_PROFILE;
	}
	
	public ContactAdapter(ArrayList<FollowDetails> d, Context c, Activity activity, Boolean mS, Boolean s, FollowAdapterCallBack callback) {
		_data = d;
		_c = c;
		this.activity = activity;
		this.userProfile = new UserProfile(activity);
		this.multipleSelection = mS;
		this.search = s;
		this.callback = callback;
		SelectedNickname.clear();
		
		actionAPI = new ActionApi(_c);
		actionAPI.getUserProfile();
		
		imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs=new PreferencesWrapper(activity);
		NextAction = OPEN_PROFILE;
	}
	
	/**
	 * In suggest mode, setOnClickListener must be called before a row is tapped, because the tap
	 * handler calls onClickListener without a null check.
	 */
	public ContactAdapter(ArrayList<FollowDetails> d, Context c, Activity activity, Boolean mS, Boolean s, Boolean suggest) {
		_data = d;
		_c = c;
		this.activity = activity;
		this.userProfile = new UserProfile(activity);
		this.multipleSelection = mS;
		this.search = s;
		this.suggest = suggest;
		this.callback = callback;
		SelectedNickname.clear();
		
		actionAPI = new ActionApi(_c);
		actionAPI.getUserProfile();
		
		imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
		prefs=new PreferencesWrapper(activity);
		NextAction = OPEN_PROFILE;
	}
    public void setListener(FollowAdapterCallBack listener) {
    	callback = listener;
    }
    
    public void setOnClickListener(FollowAdapterOnClickListener listener) {
    	onClickListener = listener;
    }

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int i) {
		return _data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View vi=view;
		LayoutInflater inflater = (LayoutInflater)_c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		vi = inflater.inflate(R.layout.latest_mlstatus_list_new, null);
		msg=_data.get(i);
		
		RelativeLayout container = (RelativeLayout)vi.findViewById(R.id.mlstatus_container);
		final TextView fromView = (TextView)vi.findViewById(R.id.mlstatus_from);
		LinkEnabledTextView description = (LinkEnabledTextView)vi.findViewById(R.id.mlstatus_description);
		TextView time = (TextView)vi.findViewById(R.id.mlstatus_time);
		RelativeLayout topLayout = (RelativeLayout)vi.findViewById(R.id.mlstatus_content_top);
		LinearLayout optionsLayout = (LinearLayout)vi.findViewById(R.id.mlstatus_opt);
		RelativeLayout kommentButton = (RelativeLayout)vi.findViewById(R.id.list_who_opt_kom_butt);
		RelativeLayout transferButton = (RelativeLayout)vi.findViewById(R.id.list_who_opt_transfer_butt);
		RelativeLayout mlstatusButton = (RelativeLayout)vi.findViewById(R.id.list_who_opt_mlstatus_butt);
		ImageView statusID = (ImageView)vi.findViewById(R.id.mlstatus_statusid);
		final CheckBox checkbox = (CheckBox)vi.findViewById(R.id.mlstatus_checkBox);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Strict parsing makes out-of-range fields, such as month 13, throw ParseException rather
		// than roll over.
		formatter.setLenient(false);

		try {
			if(msg.getTime() != null) {
				long m;
				// A time containing a space is parsed as a date-time, and anything else as epoch
				// milliseconds; a non-numeric value throws NumberFormatException, which this catch
				// does not handle.
				if (msg.getTime().contains(" ")){
					m = formatter.parse(msg.getTime()).getTime();
				} else {
					m = Long.valueOf(msg.getTime()).longValue();
				}
					
				if ( m > System.currentTimeMillis() ) {
					long mB = System.currentTimeMillis();
					// This clamps a future timestamp to about two seconds before now, e.g. m = now
					// + 60000 gives now + 60000 - 60000 - 2000 = now - 2000.
					m = m - (m-System.currentTimeMillis()) - 2*1000;
				} else {
					long mA = System.currentTimeMillis();
				}

				time.setText( DateUtils.getTimeAgo(m, MainApplication.applicationContext));
			}else {
				time.setVisibility(View.INVISIBLE);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		
        ImageView profilePic = (ImageView) vi.findViewById(R.id.mlstatus_profilepic);
        Intent intent;
        // _c is cast to the same class that activity was tested for, so both must refer to the
        // same kind of activity, or the cast throws ClassCastException.
        if (this.activity instanceof HomeActivity){
        	intent = ((HomeActivity) this._c).getIntent();
        } else {
        	intent = ((SetupActivity) this._c).getIntent();
        }
        intent.removeExtra("message");
		aq = new AQuery(_c);
 		ImageApi imgApi = new ImageApi(activity);

        if (msg.getSub() != null) {
        	// The default thumbnail is used until the server image at thumb_url plus the
        	// upper-cased name loads; getName must not be null.
        	imgApi.fallback(ImageApi.getDefaultUserThumbnail(msg.getSub(), ""));
        } else {
        	imgApi.fallback(ImageApi.getDefaultUserThumbnail("", ""));
        }
        MainApplication mA = (MainApplication)activity.getApplication();
        imgApi.url(mA.getWebURLApi().thumb_url + msg.getName().toUpperCase());
        
        aq.id(vi.findViewById(R.id.mlstatus_profilepic)).image(imgApi.getSmallImage(0));

		if(msg.getStatus_id() == null)
			statusID.setVisibility(View.GONE);
		else {
            // Status "0" hides the whole row. The value must be numeric, or Integer.valueOf throws
            // NumberFormatException.
            if(msg.getStatus_id().equalsIgnoreCase("0"))
                container.setVisibility(View.GONE);
            else
                container.setVisibility(View.VISIBLE);
			statusID.setImageDrawable(userProfile.statusIDImage(Integer.valueOf(msg.getStatus_id())));
			statusID.setVisibility(View.VISIBLE);
			
			// Offline is detected by comparing localized text. setAlpha exists only from API 11,
			// hence the SDK check before dimming the disabled button.
			if(userProfile.StatusID(Integer.valueOf(msg.getStatus_id())).equalsIgnoreCase(LocaleController.getString("offline", R.string.offline))){
				kommentButton.setEnabled(false);
			
				if(android.os.Build.VERSION.SDK_INT > 10)
					kommentButton.setAlpha((float) 0.5);
			} else {
				kommentButton.setEnabled(true);
				
				if(android.os.Build.VERSION.SDK_INT > 10)
					kommentButton.setAlpha((float) 1);
			}
		}
		// Runs after the status block, so it decides the icon's visibility for every row, even one
		// whose status was null. The non-short-circuit | evaluates all three calls but gives the
		// same result as ||.
		if((prefs.getOperator().equalsIgnoreCase("umobile")) | (prefs.getOperator().equalsIgnoreCase("aircel")) | (prefs.getOperator().equalsIgnoreCase("robi"))) {
			statusID.setVisibility(View.GONE);
		} else {
			statusID.setVisibility(View.VISIBLE);
		}

		// Capitalises the name, e.g. "aLICE" becomes "Alice"; an empty name throws
		// StringIndexOutOfBoundsException.
		fromView.setText(msg.getName().substring(0, 1).toUpperCase() + msg.getName().substring(1).toLowerCase());
		if(msg.getDesc() != null) {
			description.setText(msg.getDesc());
		} else {
			description.setVisibility(View.INVISIBLE);
		}

		// Without braces, the condition covers only this listener, so the avatar starts a quick
		// poke only in plain mode.
		if (multipleSelection == false && suggest == false)
		profilePic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new QuickPoke(_c, fromView, "").show();
			}
		});
		
		String parsedNickname = General.parseNickname(fromView.getText().toString(), true);
		// Captured once at bind time, so the tap handlers below pass on the text shown when the
		// row was built.
		final String message = description.getText().toString();
		
		mlstatusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.getIntent().putExtra("kastmessage", message);
				new MLStatusFragmentDialog().show(activity.getFragmentManager(), "MLStatusFragmentDialog");
			}
		});
		
		kommentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.getIntent().removeExtra("groupchat");
				activity.getIntent().putExtra("comment", fromView.getText().toString());
				switchFragment(new CoreCommentReceivedFragment());
			}
		});
		
		// Points transfer is hidden for foreign-domain names and for the umobile operator. The
		// listener below is still attached, but a GONE view receives no taps.
		if (General.isForeignDomain(fromView.getText().toString())) {
			transferButton.setVisibility(View.GONE);
		}

        if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {
            transferButton.setVisibility(View.GONE);
        }
		
		transferButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.getIntent().putExtra("nickname", fromView.getText().toString());
				switchFragment(new SharePointsFragment());
			}
		});
		
		if(suggest==false && NextAction==OPEN_PROFILE)
        {
            topLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.getIntent().putExtra("nickname", fromView.getText().toString());
                    activity.getIntent().putExtra("message", message);
                    activity.getIntent().putExtra("following", true);
                    // The comparison ignores case because fromView holds the re-cased name, not
                    // the raw one.
                    if (fromView.getText().toString().equalsIgnoreCase("SELF")||fromView.getText().toString().equalsIgnoreCase(actionAPI.nickname)) {
                        if (callback!=null) {
                            callback.closeKeyboard();
                        }
                        switchFragment(new UserProfileFragment());
                    } else {
                        if (callback!=null) {
                            callback.closeKeyboard();
                        }
                        switchFragment(new FrenProfileFragment());
                    }
                }
            });
        }
        else if(suggest==false && NextAction==START_NEW_CONVERSATION)
        {
            topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This path writes to the application-wide activity's intent rather than
                    // activity's, and does nothing while that reference is null.
                    if(MainApplication.applicationActivity!=null)
                    {
                        MainApplication.applicationActivity.getIntent().putExtra("fromhomepage",true);
                        MainApplication.applicationActivity.getIntent().putExtra("comment", fromView.getText().toString());
                        if (callback != null) {
                            callback.closeKeyboard();
                        }
                        switchFragment(new CoreCommentReceivedFragment());
                    }
                }
            });
        }
		
		if(search == true) {
			optionsLayout.setVisibility(View.GONE);
		}
		
		if( multipleSelection == true ) {
			optionsLayout.setVisibility(View.GONE);
			checkbox.setVisibility(View.VISIBLE);
			// Because rows are rebuilt on every bind, the tick is restored from SelectedNickname
			// here.
			checkbox.setChecked(SelectedNickname.contains(fromView.getText().toString()));
			
			checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					Logger.d(THIS_FILE, "Nickname " + fromView.getText().toString());
					
					// isChecked already reflects the new state here. Removal relies on the name
					// being in the list, because indexOf returns -1 otherwise and remove(-1)
					// throws.
					if(!checkbox.isChecked()){
						SelectedNickname.remove(SelectedNickname.indexOf(fromView.getText().toString()));
						callback.validateEntry();
					} else {
						SelectedNickname.add(fromView.getText().toString());
						callback.validateEntry();
					}
					
					Logger.d("FollowList", SelectedNickname.toString());
				}
			});
		}
		
		if (suggest == true) {
			optionsLayout.setVisibility(View.GONE);
			
			// Replaces any profile handler for this row and sends a one-element array holding the
			// parsed nickname.
			topLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Logger.d(THIS_FILE, "nickname = " + msg.getName());
					String[] nicknames = new String[1];
					nicknames[0] = General.parseNickname(fromView.getText().toString(), true);
					onClickListener.onClick(nicknames);
				}
			});
		}
	
		return vi;
	}
	
	public interface FollowAdapterCallBack {
		public void validateEntry();
		public void closeKeyboard();
	}
	
	public interface FollowAdapterOnClickListener {
		public void onClick(String[] nicknames);
	}
	
	/**
	 * Navigation happens only inside HomeActivity, with the tag "50"; any other host makes every
	 * button that uses this method do nothing.
	 */
	private void switchFragment(Fragment fragment) {

        if (activity == null) return;

        if (activity instanceof HomeActivity) {
            HomeActivity mainAct = (HomeActivity) activity;
            mainAct.switchContent(fragment,"50");
        }
    }
	public int getNextAction() {
		return NextAction;
	}
	/**
	 * Rows already shown keep their handlers; the new action applies to rows bound by later
	 * getView calls.
	 */
	public void setNextAction(int nextAction) {
		NextAction = nextAction;
	}
}
