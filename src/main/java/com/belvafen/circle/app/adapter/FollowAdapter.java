/*
 * Binds a list of FollowDetails rows into a ListView and wires each row's taps according to mode
 * flags. getView fills a recycled row with the name, a relative time, a thumbnail, a link-enabled
 * description and status-driven visibility, then attaches click handlers for calling, inviting,
 * multi-select, opening a profile, starting a conversation or reporting a suggestion. Selection
 * and invite state live in static lists shared by every instance, and four of the five
 * constructors clear SelectedNickname. filter rebuilds the displayed list from a snapshot taken at
 * construction. FollowAdapterCallBack and FollowAdapterOnClickListener must be set before rows are
 * drawn or tapped in the modes that use them.
 */
package com.belvafen.circle.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.activity.SearchableActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.MakeCallApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.fragment.CoreCommentReceivedFragment;
import com.belvafen.circle.app.fragment.MLStatusFragmentDialog;
import com.belvafen.circle.app.fragment.SharePointsFragment;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.belvafen.circle.view.TextLinkClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FollowAdapter extends BaseAdapter {
    /**
     * The caller's own list, not a copy, so filter clears and refills the list the caller passed
     * in.
     */
    public ArrayList<FollowDetails> _data;
	private ArrayList<FollowDetails> filterList = new ArrayList<FollowDetails>();
	private AQuery aq;
	Context _c;
	private Activity activity;
	public String requestType;

	/**
	 * When true, getView hides the options bar and shows a checkbox tied to SelectedNickname.
	 */
	private Boolean multipleSelection = false;
	private static String THIS_FILE = "Follow Adapter";
    private Boolean search = false;


    /**
     * When true, row taps go to onClickListener instead of the profile or conversation handlers,
     * and the profile image gets no poke handler.
     */
    private Boolean suggest = false;

	/**
	 * getView calls validateEntry on this directly in multiple-selection mode, so it must be set
	 * before such rows are bound; other uses check for null first.
	 */
	private FollowAdapterCallBack callback;
    /**
     * Overwritten on every getView call, so click handlers that need their own row copy it into a
     * final local first, as contact does.
     */
    private FollowDetails msg;
    private FollowAdapterOnClickListener onClickListener;
    private UserProfile userProfile;
    /**
     * Either OPEN_PROFILE or START_NEW_CONVERSATION; it picks the row tap behaviour when suggest
     * is off. Every constructor starts it at OPEN_PROFILE.
     */
    private int NextAction;
    /**
     * When this or clickToCallback is set, an OPEN_PROFILE row tap opens showCallPopup instead of
     * the profile.
     */
    public Boolean clickToCall = false;
    public Boolean clickToCallback = false;
    /**
     * Snapshot copied at construction; filter always rebuilds _data from this, so rows added to
     * _data afterwards disappear on the next filter.
     */
    public ArrayList<FollowDetails> originalList;

    public Boolean clickImageToPoke = true;
    /**
     * When true, rows show the parsed Kast body instead of the raw description.
     */
    public Boolean discover = false;
    /**
     * Static, so invite mode applies to every adapter at once; in this mode a row's key is its
     * description parsed as a nickname, not its name.
     */
    public static Boolean clickToInvite = false;
    /**
     * Static and shared. In multi-select mode it holds the capitalised display names taken from
     * mlstatus_from, and in invite mode getView looks up the parsed description here to tick the
     * checkbox.
     */
    public static List<String> SelectedNickname = new ArrayList<String>();
    /**
     * Rows whose parsed description appears here are drawn as already invited, with the checkbox
     * hidden and disabled.
     */
    public static List<String> InvitedMsisdn = new ArrayList<String>();
    private ActionApi actionAPI;
    private InputMethodManager imm;
    private PreferencesWrapper prefs;
    public static int OPEN_PROFILE = 1;
    public static int START_NEW_CONVERSATION = 2;
    /**
     * When true, each row adds its name to SelectedNickname as it is bound, so only rows that have
     * been drawn are added.
     */
    public static boolean allSelected=false;

    /**
     * Stores the callback, copies the list into originalList, clears the shared selection and
     * creates actionAPI, which clickToShowProfile later reads for the user's nickname and msisdn.
     */
    public FollowAdapter(FollowAdapterCallBack activityClass, ArrayList<FollowDetails> msg, Context context, Activity activityInstance, Boolean multipleSelection, String requestType) {
        super();
        this._data = msg;
        this.originalList = new ArrayList<FollowDetails>();
        this.originalList.addAll(msg);
        this._c = context;
        this.activity = activityInstance;

        this.userProfile = new UserProfile(activityInstance);

        this.multipleSelection = multipleSelection;
        this.callback = activityClass;
        SelectedNickname.clear();
        this.actionAPI = new ActionApi(_c);
        this.actionAPI.getUserProfile();
        this.imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = new PreferencesWrapper(activityInstance);
        this.NextAction = OPEN_PROFILE;
        this.requestType=requestType;
    }
    /**
     * Takes no callback, so setListener must be called before multiple-selection rows are drawn.
     */
    public FollowAdapter(ArrayList<FollowDetails> msg, Context context, Activity activityInstance, Boolean multipleSelection, Boolean search,String requestType) {
        super();
        this._data = msg;
        this.originalList = new ArrayList<FollowDetails>();
        this.originalList.addAll(msg);
        this._c = context;
        this.activity = activityInstance;

        this.userProfile = new UserProfile(activityInstance);

        this.multipleSelection = multipleSelection;
        this.search = search;
        this.callback = callback;
        SelectedNickname.clear();
        this.actionAPI = new ActionApi(_c);
        this.actionAPI.getUserProfile();
        this.imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = new PreferencesWrapper(activityInstance);
        this.NextAction = OPEN_PROFILE;
    }

    /**
     * Unlike the other constructors, this one leaves SelectedNickname as it is and keeps search
     * and suggest false.
     */
    public FollowAdapter(ArrayList<FollowDetails> msg, Context context, Activity activityInstance, Boolean multipleSelection, String requestType) {
        super();
        this._data = msg;
        this.originalList = new ArrayList<FollowDetails>();
        this.originalList.addAll(msg);
        this._c = context;
        this.activity = activityInstance;

        this.userProfile = new UserProfile(activityInstance);

        this.multipleSelection = multipleSelection;
        this.actionAPI = new ActionApi(_c);
        this.actionAPI.getUserProfile();
        this.imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = new PreferencesWrapper(activityInstance);
        this.NextAction = OPEN_PROFILE;
        this.requestType=requestType;
    }

    /**
     * The full form, taking both the search flag and the callback.
     */
    public FollowAdapter(ArrayList<FollowDetails> msg, Context context, Activity activityInstance, Boolean multipleSelection, Boolean search, FollowAdapterCallBack activityClass,String requestType) {
        super();
        this._data = msg;
        this.originalList = new ArrayList<FollowDetails>();
        this.originalList.addAll(msg);
        this._c = context;
        this.activity = activityInstance;

        this.userProfile = new UserProfile(activityInstance);

        this.multipleSelection = multipleSelection;
        this.search = search;
        this.callback = activityClass;
        SelectedNickname.clear();
        this.actionAPI = new ActionApi(_c);
        this.actionAPI.getUserProfile();
        this.imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = new PreferencesWrapper(activityInstance);
        this.NextAction = OPEN_PROFILE;
        this.requestType=requestType;
    }

    /**
     * Suggestion form; setOnClickListener must be called before a row is tapped, because the
     * suggest handler calls onClickListener without a null check.
     */
    public FollowAdapter(ArrayList<FollowDetails> msg, Context context, Activity activityInstance, Boolean multipleSelection, Boolean search, Boolean suggest,String requestType) {
        super();
        this._data = msg;
        this.originalList = new ArrayList<FollowDetails>();
        this.originalList.addAll(msg);
        this._c = context;
        this.activity = activityInstance;

        this.userProfile = new UserProfile(activityInstance);

        this.multipleSelection = multipleSelection;
        this.search = search;
        this.suggest = suggest;
        this.callback = callback;
        SelectedNickname.clear();
        this.actionAPI = new ActionApi(_c);
        this.actionAPI.getUserProfile();
        this.imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.prefs = new PreferencesWrapper(activityInstance);
        this.NextAction = OPEN_PROFILE;
        this.requestType=requestType;
    }

    public interface FollowAdapterCallBack {
        void closeKeyboard();

        public void validateEntry();
    }

    public interface FollowAdapterOnClickListener {
        /**
         * Receives a one-element array holding the tapped row's parsed nickname.
         */
        public void onClick(String[] nickname);
    }
    public void setListener(FollowAdapterCallBack activityClass) {
        callback = activityClass;
    }
    public void setOnClickListener(FollowAdapterOnClickListener mOnItemClickListener) {
        onClickListener = mOnItemClickListener;
    }

    @Override
    public int getCount() {
        // Reflects _data, which filter rewrites in place.
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids move with the rows after filtering.
        return position;
    }

	/**
	 * Changes only how rows are bound next; rows already on screen keep their look until they are
	 * redrawn.
	 */
	public void setSelected(boolean visibility){
		multipleSelection=visibility;
	}
    @Override
    @SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so a view property set on one branch keeps its old value wherever a
        // later branch does not set it again.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.latest_mlstatus_list_new, null);
        }
        msg = _data.get(position);
        Logger.d(THIS_FILE, "Mlstatus : " + msg.getDesc());
        // An empty Kast when there is no description, so the timestamp and body lookups below
        // return whatever a blank Kast holds.
        Kast kast=new Kast();
        if (msg.getDesc() != null) {
            kast = new Kast(msg.getDesc());
        }

        final RelativeLayout mlstatusTop = (RelativeLayout) convertView.findViewById(R.id.mlstatus_container);
        final TextView mlstatus_from = (TextView) convertView.findViewById(R.id.mlstatus_from);
        final LinkEnabledTextView mlstatus_message = (LinkEnabledTextView) convertView.findViewById(R.id.mlstatus_description);

        final TextView mlstatus_time = (TextView) convertView.findViewById(R.id.mlstatus_time);
        final TextView mlstatus_invited = (TextView) convertView.findViewById(R.id.mlstatus_invited_label);
        final RelativeLayout mlstatusContainerTop = (RelativeLayout) convertView.findViewById(R.id.mlstatus_content_top);
        final LinearLayout optionsView = (LinearLayout) convertView.findViewById(R.id.mlstatus_opt);
        final RelativeLayout likesTemp = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_kom_butt);
        final RelativeLayout statusbutt = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_transfer_butt);

        final RelativeLayout mlstatusbutt = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_mlstatus_butt);
        final ImageView statusid = (ImageView) convertView.findViewById(R.id.mlstatus_statusid);

        final CheckBox mlstatusCheckbox = ((CheckBox) convertView.findViewById(R.id.mlstatus_checkBox));


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        sdf.setLenient(false);
        try {
            if (msg.getTime() != null) {
                String choice = msg.getTime();
                // A display timestamp inside the Kast takes priority over the row's own time.
                if (kast.getDisplayTimeStamp() != null) {
                    choice = kast.getDisplayTimeStamp();
                }
                long time;
                // Text containing a space is parsed with the date pattern in the device time zone;
                // anything else is read as epoch milliseconds. Long.valueOf throws
                // NumberFormatException on other text, and the catch below does not handle that.
                if (choice.contains(" "))
                    time = sdf.parse(choice).getTime();
                else
                    time = Long.valueOf(choice);


                // a timestamp in the future is shown as two seconds ago
                if (time > System.currentTimeMillis()) {
                    // Example: time = now + 5000 gives diff = 5000, so time becomes now, then now
                    // - 2000.
                    long now = System.currentTimeMillis();
                    long diff = time - now;
                    time = time - diff;
                    time = time - 2000;
                } else {
                    long now = System.currentTimeMillis();
                }

                mlstatus_time.setText(DateUtils.getTimeAgo(time, MainApplication.applicationContext));
                mlstatus_time.setVisibility(View.VISIBLE);
            }else {
                mlstatus_time.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        final ImageView profileImageView = (ImageView) convertView.findViewById(R.id.mlstatus_profilepic);

        Intent intent;

        // The type check is made on activity, but the cast is applied to _c, so both must be the
        // same object. Any host other than the first three is cast as a SetupActivity.
        if (activity instanceof HomeActivitywithoutTabLayout) {
            intent = ((HomeActivitywithoutTabLayout)_c).getIntent();
        } else if (activity instanceof HomeActivity) {
            intent = ((HomeActivity)_c).getIntent();
        } else if (activity instanceof SearchableActivity) {
            intent = ((SearchableActivity)_c).getIntent();
        } else{
            intent = ((SetupActivity)_c).getIntent();
        }
		// Clears "message" on every bind, so a message that clickToShowProfile placed on this
		// intent is dropped when rows are redrawn.
		intent.removeExtra("message");

        aq = new AQuery(_c);
        ImageApi api = new ImageApi(activity);
        // Fallback thumbnail seed: the description in invite mode, otherwise sub, otherwise "0".
        // In invite mode with no description, no fallback is set.
        if (clickToInvite) {
            if(msg.getDesc()!= null) {
                api.fallback(ImageApi.getDefaultUserThumbnail(msg.getDesc(), ""));
            }
        } else if (msg.getSub() != null) {
            api.fallback(ImageApi.getDefaultUserThumbnail(msg.getSub(), ""));
        } else {
            api.fallback(ImageApi.getDefaultUserThumbnail("0", ""));
        }

        // Image source by operator: "belvafen" loads from sub, invite mode from the description,
        // and the rest from thumb_url plus the upper-cased name.
        if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("belvafen")) {
            if (msg.getSub() != null) {
                api.url(msg.getSub());
            }
        } else if (clickToInvite) {
            if (msg.getDesc() != null)
                api.url(msg.getDesc());
        } else {
            MainApplication application = ((MainApplication) activity.getApplication());
            api.url(MainApplication.getWebURLApi().thumb_url + msg.getName().toUpperCase());
        }

        if (msg.getIcon() != null) {

            try {
                // parseLong acts only as a check that the icon is numeric; a non-numeric icon
                // skips the bitmap setup without any error.
                long thumbId = Long.parseLong(msg.getIcon());
                api.setView(convertView.findViewById(R.id.mlstatus_profilepic));
                api.setBitmap(msg.getIcon());

            } catch (Exception ignored) {
            }
        }
        aq.id(convertView.findViewById(R.id.mlstatus_profilepic)).image(api.getSmallImage(0));
        // A null status shows the row; status "0" hides the row's top container. Integer.valueOf
        // throws on a non-numeric status.
        if (msg.getStatus_id() == null) {
            statusid.setVisibility(ImageView.GONE);
            mlstatusTop.setVisibility(View.VISIBLE);
        } else {
            if (msg.getStatus_id().equalsIgnoreCase("0")) {
                mlstatusTop.setVisibility(View.GONE);
            } else {
                mlstatusTop.setVisibility(View.VISIBLE);
            }
            statusid.setImageDrawable(userProfile.statusIDImage(Integer.valueOf(msg.getStatus_id())));
            statusid.setVisibility(ImageView.GONE);
            // An offline contact gets a disabled, half-transparent comment button; setAlpha needs
            // API level 11, hence the SDK check.
            if (userProfile.StatusID(Integer.valueOf(msg.getStatus_id()))
                    .equalsIgnoreCase(LocaleController.getString("offline", R.string.offline))) {
                likesTemp.setEnabled(false);
                if (Build.VERSION.SDK_INT > 10) {
                    likesTemp.setAlpha((float) 0.5);
                }
            } else {
                likesTemp.setEnabled(true);
                if (Build.VERSION.SDK_INT > 10) {
                    likesTemp.setAlpha((float) 1);
                }
            }
        }

        if (prefs.getOperator().equalsIgnoreCase("umobile")|prefs.getOperator().equalsIgnoreCase("aircel")|prefs.getOperator().equalsIgnoreCase("robi")|prefs.getOperator().equalsIgnoreCase("belvafen")) {
            statusid.setVisibility(ImageView.GONE);
		}else {
            statusid.setVisibility(ImageView.GONE);
        }

        // Turns a name like "aLICE" into "Alice". An empty name leaves the recycled row's text
        // unchanged.
        if (msg.getName().length() > 0) {
            mlstatus_from.setText(msg.getName().substring(0, 1).toUpperCase() + msg.getName().substring(1).toLowerCase());
        }
        // Tapped links open through ACTION_VIEW from the application-wide activity, not from this
        // adapter's activity.
        mlstatus_message.setOnTextLinkClickListener(new TextLinkClickListener() {
            @Override
            public void onTextLinkClick(View textView, String clickedString) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(clickedString));
                MainApplication.applicationActivity.startActivity(intent);
            }
        });
        mlstatus_message.setSoundEffectsEnabled(false);
        // The message view takes the touch itself, so it fakes a 100 ms pressed state on the row
        // container and then calls performClick. The row's own click handler then runs as if the
        // row had been tapped.
        mlstatus_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mlstatusContainerTop.setPressed(true);
                mlstatusContainerTop.invalidate();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mlstatusContainerTop.setPressed(false);
                        mlstatusContainerTop.invalidate();
                        mlstatusContainerTop.performClick();
                    }
                }, 100);
            }

        });
        // With discover on and no Kast body, the message view keeps the text of the recycled row.
        if (msg.getDesc() != null) {
            if (discover) {
                if (kast.getBody() != null) {
                    mlstatus_message.setText(kast.getBody());
                    mlstatus_message.gatherLinksForText(kast.getBody());
                }
            } else {
                mlstatus_message.setText(msg.getDesc());
                mlstatus_message.gatherLinksForText(msg.getDesc());
            }

            MovementMethod m = mlstatus_message.getMovementMethod();
            if ((m != null) || !(m instanceof LinkMovementMethod)) {
                // A LinkMovementMethod is installed whenever links are clickable, so the links
                // respond to taps.
                if (mlstatus_message.getLinksClickable()) {
                    mlstatus_message.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
            mlstatus_message.setVisibility(View.VISIBLE);
        } else {
            mlstatus_message.setVisibility(View.INVISIBLE);
        }

        // The poke handler is attached only in single-selection, non-suggest mode with
        // clickImageToPoke set. Nothing removes it in the other modes.
        if (!multipleSelection && !suggest && clickImageToPoke)
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuickPoke quickPoke = new QuickPoke(_c, mlstatus_from, "");
                    quickPoke.show();
                }
            });
        String Nick = General.parseNickname(mlstatus_from.getText().toString(), true);
        // Captured after the text is set, so the closures below carry the text this row displays.
        final String message = mlstatus_message.getText().toString();

        mlstatusbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the text to the dialog through the activity's intent rather than through
                // fragment arguments.
                activity.getIntent().putExtra("kastmessage", message);
                MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
                newFragment.show(activity.getFragmentManager(), "MLStatusFragmentDialog");

            }

        });
        likesTemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any group-chat marker so the comment screen opens for this contact alone.
                activity.getIntent().removeExtra("groupchat");
                activity.getIntent().putExtra("comment", mlstatus_from.getText().toString());
                switchFragment(new CoreCommentReceivedFragment());
            }

        });
        // Reset to visible first because rows are recycled. It is hidden for foreign-domain names
        // and for the "umobile" operator.
        statusbutt.setVisibility(View.VISIBLE);
        if (General.isForeignDomain(mlstatus_from.getText().toString()))
            statusbutt.setVisibility(View.GONE);

        if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {
            statusbutt.setVisibility(View.GONE);
        }

        statusbutt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.getIntent().putExtra("nickname", mlstatus_from.getText().toString());
                switchFragment(new SharePointsFragment());
            }
        });

		// Final copy of this row's item, so the call popup uses the tapped row and not the last
		// one bound.
		final FollowDetails contact = msg;
        if (clickToInvite) {
            // Invite state is keyed by the description parsed as a nickname, not by the displayed
            // name.
            if(SelectedNickname.indexOf(General.parseNickname(mlstatus_message.getText().toString(),true))!=-1){
                mlstatusCheckbox.setChecked(true);
            } else {
                mlstatusCheckbox.setChecked(false);
            }
        }

        // Tap priority for OPEN_PROFILE is the call popup first, then the invite checkbox toggle,
        // then the profile. performClick toggles the checkbox and fires its listener only when one
        // was set in multiple-selection mode.
        if (!suggest && NextAction == OPEN_PROFILE) {
            final CheckBox checkbox = mlstatusCheckbox;
            mlstatusContainerTop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickToCall || clickToCallback) {
                        showCallPopup(contact);
                    } else {
                        if (clickToInvite) {
                            if(checkbox.isEnabled()) {

                                checkbox.performClick();
                            }
                        } else {
                            clickToShowProfile(mlstatus_from, message);
                        }
                    }
                }
            });
        } else if (!suggest && NextAction == START_NEW_CONVERSATION) {
            // Writes to the intent of the application-wide activity, not to this adapter's
            // activity, before switching to the comment screen.
            mlstatusContainerTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.applicationActivity != null) {
                        MainApplication.applicationActivity.getIntent().putExtra("fromhomepage", true);
                        MainApplication.applicationActivity.getIntent().putExtra("comment", mlstatus_from.getText().toString());
                        if (callback != null) {
                            callback.closeKeyboard();
                        }
                        switchFragment(new CoreCommentReceivedFragment());
                    }
                }
            });
        }

        if (search) {
			optionsView.setVisibility(View.GONE);
		}

        // Every bound row calls validateEntry, so the callback sees the selection again each time
        // a row is drawn.
        if (multipleSelection) {
			optionsView.setVisibility(View.GONE);
            mlstatusCheckbox.setVisibility(View.VISIBLE);
			final CheckBox checkbox = mlstatusCheckbox;
            mlstatusCheckbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Logger.d("Follow Adapter", "Nickname " + mlstatus_from.getText().toString());
                    clickCheck(checkbox, mlstatus_from, true);

                    Logger.d("FollowList", SelectedNickname.toString());
                }
            });
            // The contains check keeps rebinding from adding a name twice; with three rows drawn,
            // SelectedNickname ends up with three names however often they are redrawn.
            if (allSelected) {
                mlstatusCheckbox.setChecked(true);
                optionsView.setVisibility(View.GONE);
                if (!SelectedNickname.contains(mlstatus_from.getText().toString())) SelectedNickname.add(mlstatus_from.getText().toString());
                callback.validateEntry();
                mlstatusCheckbox.setVisibility(View.VISIBLE);
            } else {
                mlstatusCheckbox.setChecked(SelectedNickname.contains(mlstatus_from.getText().toString()));
                optionsView.setVisibility(View.GONE);
                callback.validateEntry();
                mlstatusCheckbox.setVisibility(View.VISIBLE);
            }
		}

        if (suggest) {
            optionsView.setVisibility(View.GONE);
            // Replaces any container handler set above, so suggest mode reports the tapped
            // nickname instead of opening anything.
            mlstatusContainerTop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Logger.d(THIS_FILE, "nickname = " + msg.getName());
                    String nickname[] = {General.parseNickname(mlstatus_from.getText().toString(), true)};
                    onClickListener.onClick(nickname);
                }

            });
        }
        // Runs after the multiple-selection block, so for invited rows its checkbox visibility and
        // enabled state win.
        if (clickToInvite) {
            if (InvitedMsisdn.indexOf(General.parseNickname(mlstatus_message.getText().toString(), true)) != -1) {
                mlstatus_invited.setVisibility(View.VISIBLE);
                mlstatusCheckbox.setVisibility(View.INVISIBLE);
                mlstatusCheckbox.setEnabled(false);
            } else {
                mlstatus_invited.setVisibility(View.GONE);
                mlstatusCheckbox.setVisibility(View.VISIBLE);
                mlstatusCheckbox.setEnabled(true);
            }
        }
        mlstatusCheckbox.setSoundEffectsEnabled(false);
        return convertView;
    }

    /**
     * Called from the checkbox's click listener after the click has already toggled it, so
     * isChecked gives the new state. Unchecking removes the first matching name; checking adds one
     * without a duplicate check. The TextView argument is mlstatus_from at the call site. With
     * clicked true, setChecked is skipped because the checkbox already shows the right state.
     */
    private void clickCheck(CheckBox checkbox, TextView mlstatus_message, Boolean clicked) {
        if (!checkbox.isChecked()) {
            int indexofmlstatus=SelectedNickname.indexOf(mlstatus_message.getText().toString());
            if (indexofmlstatus != -1) SelectedNickname.remove(indexofmlstatus);
            callback.validateEntry();
            if (!clicked) {
                checkbox.setChecked(false);
            }
        } else {
            SelectedNickname.add(mlstatus_message.getText().toString());
            callback.validateEntry();
            if (!clicked) {
                checkbox.setChecked(true);
            }
        }
    }

	private void showCallPopup(FollowDetails contact) {
		final FollowDetails temp = contact;

		// Built on the application-wide activity so the dialog can show whichever screen hosts the
		// list. The title names the contact and the body shows its sub.
		final AlertDialog alertCall = new AlertDialog.Builder(MainApplication.applicationActivity).create();
		alertCall.setTitle(LocaleController.formatString("call_ask_option", R.string.call_ask_option, contact.getName()));
		alertCall.setMessage(contact.getSub());
		alertCall.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				alertCall.dismiss();
			}
		});
		if (clickToCallback) {
			// Requests a callback through MakeCallApi; success shows a toast and failure does
			// nothing visible.
			alertCall.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("call_callback", R.string.call_callback), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MakeCallApi makeACall = new MakeCallApi(MainApplication.applicationContext, temp);
					makeACall.setCallback(new MakeCallApi.MakeCallApiListener() {

						@Override
						public void callRequestSuccess() {
							Toast.makeText(MainApplication.applicationContext, LocaleController.getString("request_submitted", R.string.request_submitted),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void callRequestFailed() {
						}
					});
					makeACall.requestACallback();
				}
			});
		}
		if (clickToCall) {
			// If both call flags are set, this replaces the callback button, because an
			// AlertDialog keeps one positive button.
			alertCall.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("call", R.string.call), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Keeps digits, '+' and '|' only; for example "+60 (12) 345-678" becomes
					// "tel:+6012345678". ACTION_CALL dials directly and needs the CALL_PHONE
					// permission.
					String callNumStr1 = "tel:" + temp.getSub().replaceAll("[^0-9|\\+]", "");
					Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callNumStr1));

					activity.startActivity(callIntent);

				}
			});
		}

		alertCall.show();
	}

	/**
	 * Puts the profile extras on the host intent first. A nickname equal to "SELF" or to the
	 * user's own nickname, ignoring case, opens UserProfileFragment in place; any other nickname
	 * starts a new HomeActivitywithoutTabLayout with the same extras plus the user's msisdn.
	 */
	private void clickToShowProfile(TextView nickname, String message) {

        activity.getIntent().putExtra("nickname", nickname.getText().toString());
        activity.getIntent().putExtra("message", message);
        activity.getIntent().putExtra("following", true);
        if (nickname.getText().toString().equalsIgnoreCase("SELF") || nickname.getText().toString().equalsIgnoreCase(actionAPI.nickname)) {
            if (callback != null) {
                callback.closeKeyboard();
            }
            switchFragment(new UserProfileFragment());
        } else {
            if (callback != null) {
                callback.closeKeyboard();
            }
            Intent iLogin = new Intent(MainApplication.applicationContext, HomeActivitywithoutTabLayout.class);
            // NEW_TASK is required because the start comes from the application context and not
            // from an activity.
            iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            iLogin.putExtra("nickname", nickname.getText().toString());
            iLogin.putExtra("msisdn", actionAPI.getUserMsisdn());
            iLogin.putExtra("message", message);
            iLogin.putExtra("following", true);
            MainApplication.applicationContext.startActivity(iLogin);
        }
    }
    /**
     * Only the two home activity types can host fragments here; on any other host, or with no
     * activity, the switch is silently skipped.
     */
    private void switchFragment(Fragment fragment) {

        if (activity == null)
            return;

        if (activity instanceof HomeActivitywithoutTabLayout) {
            HomeActivitywithoutTabLayout ra = (HomeActivitywithoutTabLayout) activity;
            ra.switchContent(fragment, "50");
        } else if (activity instanceof HomeActivity) {
            HomeActivity ra = (HomeActivity) activity;
            ra.switchContent(fragment, "50");

        }
    }
    public int getNextAction() {
        return NextAction;
    }
    /**
     * Expects OPEN_PROFILE or START_NEW_CONVERSATION; it affects only rows bound after the call.
     */
    public void setNextAction(int NextAction) {
        this.NextAction = NextAction;
    }
    /**
     * A case-insensitive substring match on the name in the default locale; for example "al" keeps
     * "Alice" and "Sally". An empty string restores every row, and a null string throws.
     * notifyDataSetChanged then redraws the list.
     */
    public void filter(String filterString) {
        filterString = filterString.toLowerCase(Locale.getDefault());
        _data.clear();
        if (filterString.length() == 0) {
            _data.addAll(originalList);
        } else {

            for (FollowDetails msg : originalList) {
                if (msg.getName().toLowerCase(Locale.getDefault()).contains(filterString)) {
                    _data.add(msg);
                }
            }

        }
        notifyDataSetChanged();
    }
}
