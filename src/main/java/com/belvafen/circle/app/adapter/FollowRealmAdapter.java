/*
 * Binds FollowDetails rows from a live Realm collection into list items that show a name, a status
 * text, a relative time, a thumbnail, a presence icon and per-row action buttons. getView reads
 * each row, parses its description into a Kast, and uses the public mode flags together with
 * NextAction to decide which controls appear and what a row tap does. Taps pass data to the host
 * activity by writing extras into its Intent, then swap fragments through
 * HomeActivity.switchContent, while dialogs handle calling, SMS, callback requests and unblocking.
 * filter swaps the backing collection for a fresh Realm query and redraws.
 */
package com.belvafen.circle.app.adapter;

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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import com.belvafen.circle.app.api.BlockUsersApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.MakeCallApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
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
import com.belvafen.circle.view.TextLinkClickListener;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * As a RealmBaseAdapter, the rows come from adapterData, and any change to that collection or to
 * its objects shows only after notifyDataSetChanged rebinds the visible rows.
 */
public class FollowRealmAdapter extends RealmBaseAdapter<FollowDetails> implements ListAdapter {
    private static final String THIS_FILE = "Follow Realm Adapter";
    /**
     * Static, so every adapter instance shares this list; the constructor clears it, and in invite
     * mode a row whose parsed description is found here is drawn with its checkbox ticked.
     */
    public static List<String> SelectedNickname = new ArrayList<>();
    /**
     * Also shared across instances; in invite mode a row whose parsed description is listed here
     * gets the invited label and a hidden, disabled checkbox.
     */
    public static List<String> InvitedMsisdn = new ArrayList<>();
    /**
     * The two values NextAction can hold; they pick which listener getView attaches to the top
     * part of a row.
     */
    public static int OPEN_PROFILE = 1;
    public static int START_NEW_CONVERSATION = 2;
    private OrderedRealmCollection<FollowDetails> filterList;
    private Realm realm;
    /**
     * Holds the row most recently bound by getView, so it changes on every call; the checkbox
     * listener therefore fetches its own row again by position instead of reading this field.
     */
    private FollowDetails msg;
    private Activity activity;
    private UserProfile userProfile;
    /**
     * The constructor sets this to true, which makes every row fall back to the shared "0"
     * thumbnail and skips the per-name thumbnail URL.
     */
    private Boolean showOneDefaultImage = false;
    public Boolean multipleSelection = false;
    private Boolean search = false;
    private Boolean suggest = false;
    private Boolean showSync = false;
    /**
     * These public flags are read while a row is bound and when it is tapped, so a change shows on
     * the next getView; clickToCall and clickToCallback route row taps to the call dialog.
     */
    public Boolean clickToUnBlock = false;
    public Boolean clickToSMS = false;
    public Boolean clickToCall = false;
    public Boolean clickToCallback = false;
    public Boolean clickToInvite = false;
    public Boolean clickImageToPoke = true;
    /**
     * Both fields hold the collection given to the constructor; filter replaces adapterData but
     * leaves these two as they were.
     */
    public OrderedRealmCollection<FollowDetails> _data;
    public OrderedRealmCollection<FollowDetails> originalList;
    private FollowAdapterCallBack callback;
    private FollowAdapterListViewChangedListener listChangedListener;
    private FollowAdapterOnClickListener onClickListener;
    private ActionApi actionAPI;
    private InputMethodManager imm;
    private PreferencesWrapper prefs;
    private AQuery aq;
    Context _c;
    /**
     * Starts as OPEN_PROFILE; only OPEN_PROFILE and START_NEW_CONVERSATION attach a row-tap
     * listener in getView.
     */
    private int NextAction = 0;
    public Boolean discover = false;

    /**
     * The Boolean arguments are unboxed in getView, so passing null for multipleSelection or
     * search fails the first time a row is drawn.
     */
    public FollowRealmAdapter(OrderedRealmCollection<FollowDetails> data, Context c,
                              Activity activity, Boolean multipleSelection, Boolean search) {
        super(data);
        _data = data;
        originalList = data;
        this._c = c;
        // This Realm instance is the one the multiple-selection checkbox uses to write a row's
        // selection flag inside a transaction.
        this.realm = Realm.getDefaultInstance();
        this.activity = activity;
        userProfile = new UserProfile(activity);
        this.multipleSelection = multipleSelection;
        this.search = search;
        // showSync is fixed to true here, so the sync label is refreshed on every bind and
        // checkbox taps always write the selection to Realm.
        showSync = true;
        showOneDefaultImage = true;
        this.callback = callback;
        // Clearing the shared static list means that building a new adapter resets the selection
        // state that any earlier instance left behind.
        SelectedNickname.clear();
        actionAPI = new ActionApi(_c);
        // Loads the user's own profile so that clickToShowProfile can compare a tapped name with
        // actionAPI.nickname and open the user's own profile instead of a friend's.
        actionAPI.getUserProfile();
        imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        prefs = new PreferencesWrapper(activity);
        // By default a row tap opens a profile; setNextAction can change this before the rows are
        // bound.
        NextAction = OPEN_PROFILE;

    }

    /**
     * Called after an unblock succeeds, so the host can reload the list.
     */
    public void setListViewChangedListener(FollowAdapterListViewChangedListener listChangedListener) {
        this.listChangedListener = listChangedListener;
    }

    /**
     * The callback's closeKeyboard is called before a fragment switch, if the callback is set.
     */
    public void setListener(FollowAdapterCallBack callback) {
        this.callback = callback;
    }

    /**
     * Required in suggest mode: the suggest row listener calls onClickListener without a null
     * check.
     */
    public void setOnClickListener(FollowAdapterOnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }


    /**
     * Every call rebinds all state on a possibly recycled view: text, visibility, enabled state
     * and listeners. A branch that sets nothing leaves whatever the previous row put there.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        Kast kasted = new Kast();
        // A new row is inflated only when there is no view to recycle; the ViewHolder kept in the
        // tag saves repeating findViewById on later binds.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_layout_followadapter, null);

            viewHolder = new ViewHolder();
            viewHolder.mlstatus_container = (RelativeLayout) convertView.findViewById(R.id.mlstatus_container);
            viewHolder.fromView = (TextView) convertView.findViewById(R.id.mlstatus_from);
            viewHolder.descView = (LinkEnabledTextView) convertView.findViewById(R.id.mlstatus_description);
            viewHolder.date = (TextView) convertView.findViewById(R.id.mlstatus_time);
            viewHolder.invited_sync_label = (TextView) convertView.findViewById(R.id.mlstatus_invited_label);
            viewHolder.invited_label_text = viewHolder.invited_sync_label.getText();
            viewHolder.mlstatus_top = (RelativeLayout) convertView.findViewById(R.id.mlstatus_content_top);
            viewHolder.mlstatus_opt = (LinearLayout) convertView.findViewById(R.id.mlstatus_opt);
            viewHolder.mlstatus_desc_layout = (LinearLayout) convertView.findViewById(R.id.mlstatus_content_layout);
            viewHolder.kom = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_kom_butt);
            viewHolder.transfer = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_transfer_butt);
            viewHolder.rekast = (RelativeLayout) convertView.findViewById(R.id.list_who_opt_mlstatus_butt);
            viewHolder.statusid = (ImageView) convertView.findViewById(R.id.mlstatus_statusid);
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.mlstatus_checkBox);
            viewHolder.thumb_image = (ImageView) convertView.findViewById(R.id.mlstatus_profilepic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // When the Realm collection is no longer valid, the view is returned as it is, without
        // binding any row data.
        if (adapterData.isValid()) {

            msg = adapterData.get(position);
            // A row deleted from Realm after the list last refreshed is skipped in the same way.
            if (!msg.isValid()) {
                return convertView;
            }
            Logger.d(THIS_FILE, "Mlstatus : " + msg.getDesc());
            // The Kast built from the description supplies the display timestamp and body used
            // below; with no description, the empty Kast created above is used.
            if (msg.getDesc() != null) {
                kasted = new Kast(msg.getDesc());

            }
            Long timeMs;
            String time;
            // Strict parsing rejects out-of-range fields, for example "2020-13-01 10:00:00",
            // instead of rolling them into the next year.
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date.setLenient(false);

            try {
                msg.getTime();
                if (msg.getTime() != null) {
                    time = msg.getTime();
                    if (kasted.getDisplayTimeStamp() != null) {
                        time = kasted.getDisplayTimeStamp();
                    }
                    // A value with a space is taken as a date such as "2021-05-04 10:20:30"; any
                    // other value is taken as epoch milliseconds, for example "1620123456789". A
                    // display timestamp from the Kast takes priority over the row's own time.
                    if (time.contains(" ")) {
                        timeMs = date.parse(time).getTime();
                    } else {
                        timeMs = Long.valueOf(time);
                    }
                    // A time in the future is shown as slightly in the past
                    if (timeMs > System.currentTimeMillis()) {
                        // Example: if now is 1,000,000 ms and timeMs is 1,005,000, difference is
                        // 5,000 and timeMs becomes 1,005,000 − 5,000 − 2,000 = 998,000, which is
                        // two seconds before now.
                        Long difference = timeMs - System.currentTimeMillis();
                        timeMs = timeMs - difference - 2000;
                    }
                    viewHolder.date.setText(DateUtils.getTimeAgo(timeMs, MainApplication.applicationContext));
                    viewHolder.date.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.date.setVisibility(View.INVISIBLE);
                }


            } catch (ParseException e) {
                // When strict parsing fails, the date view keeps whatever text and visibility it
                // already had.
                e.printStackTrace();
            }

            // On every bind, the "message" extra is removed from the host Intent;
            // clickToShowProfile writes that extra again when a row is tapped.
            if (activity instanceof HomeActivity) {
                Intent intent = ((HomeActivity) _c).getIntent();
                intent.removeExtra("message");
            } else if (activity instanceof HomeActivitywithoutTabLayout) {
                Intent intent = ((HomeActivitywithoutTabLayout) _c).getIntent();
                intent.removeExtra("message");
            } else if (activity instanceof SearchableActivity) {
                Intent intent = ((SearchableActivity) _c).getIntent();
                intent.removeExtra("message");
            } else {
                Intent intent = ((SetupActivity) _c).getIntent();
                intent.removeExtra("message");
            }

            // The thumbnail is picked in two steps: first a fallback default image (from the
            // description in invite mode, otherwise from sub or "0"), then an optional URL, before
            // AQuery loads the small image into the view.
            aq = new AQuery(_c);
            ImageApi img = new ImageApi(activity);
            // In invite mode, the row's description is what identifies the contact, so both the
            // fallback image and the URL come from it.
            if (clickToInvite) {
                if (msg.getDesc() != null) {
                    img.fallback(ImageApi.getDefaultUserThumbnail(msg.getDesc(), ""));
                }
            } else {
                if (showOneDefaultImage) {
                    img.fallback(ImageApi.getDefaultUserThumbnail("0", ""));
                } else {
                    if (msg.getSub() != null) {
                        img.fallback(ImageApi.getDefaultUserThumbnail(msg.getSub(), ""));
                    } else {
                        img.fallback(ImageApi.getDefaultUserThumbnail("0", ""));
                    }

                }
            }

            // For the "belvafen" operator the thumbnail URL is the row's sub value; for other
            // operators it comes from the description in invite mode, or from the thumbnail API
            // plus the upper-case name.
            if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("belvafen")) {
                if (msg.getSub() != null) {
                    img.url(msg.getSub());
                }
            } else {
                if (clickToInvite) {
                    if (msg.getDesc() != null) {
                        img.url(msg.getDesc());
                    }
                } else {
                    // With showOneDefaultImage set, no URL is given, so only the fallback image is
                    // shown.
                    if (showOneDefaultImage) {

                    } else {
                        MainApplication objApp = (MainApplication) activity.getApplication();
                        img.url((MainApplication.getWebURLApi().thumb_url + msg.getName().toUpperCase()));
                    }
                }
            }

            aq.id(viewHolder.thumb_image).image(img.getSmallImage(0));
            // Rows without a status id hide the presence icon, show the container and leave the
            // comment button as the recycled view had them.
            if (msg.getStatus_id() == null) {
                viewHolder.statusid.setVisibility(View.GONE);
                viewHolder.mlstatus_container.setVisibility(View.VISIBLE);
            } else {

                // Status "0" hides the whole container, while the icon is still set up below.
                if (msg.getStatus_id().equalsIgnoreCase("0")) {
                    viewHolder.mlstatus_container.setVisibility(View.GONE);

                } else {
                    viewHolder.mlstatus_container.setVisibility(View.VISIBLE);
                }
                viewHolder.statusid.setImageDrawable(userProfile.statusIDImage(Integer.valueOf(msg.getStatus_id())));
                viewHolder.statusid.setVisibility(View.VISIBLE);

                // The label for the status id is compared with the localized "offline" text;
                // offline contacts get a disabled, half-transparent comment button.
                if (userProfile.StatusID(Integer.valueOf(msg.getStatus_id())).equalsIgnoreCase(LocaleController.getString("offline", R.string.offline))) {
                    viewHolder.kom.setEnabled(false);
                    // setAlpha exists only from API level 11, hence the SDK check.
                    if (Build.VERSION.SDK_INT > 10) {
                        viewHolder.kom.setAlpha((float) 0.5);
                    }
                } else {
                    viewHolder.kom.setEnabled(true);
                    if (Build.VERSION.SDK_INT > 10) {
                        viewHolder.kom.setAlpha((float) 1);
                    }
                }
            }

            // Hide status id for specified operator.
            if (prefs.getOperator().equalsIgnoreCase("umobile") | prefs.getOperator().equalsIgnoreCase("aircel")
                    | prefs.getOperator().equalsIgnoreCase("robi")
                    | prefs.getOperator().equalsIgnoreCase("belvafen")) {
                // This runs after the status block, so for these operators the icon stays hidden
                // whatever the status; the single | evaluates all four comparisons.
                viewHolder.statusid.setVisibility(View.GONE);
            } else {
                viewHolder.statusid.setVisibility(View.VISIBLE);
            }

            // The name is shown with only its first letter in upper case, for example "aLiCe"
            // becomes "Alice"; an empty name leaves the view's existing text in place.
            if (msg.getName().length() > 0) {
                viewHolder.fromView.setText(msg.getName().substring(0, 1).toUpperCase() + msg.getName().substring(1).toLowerCase());
            }


            //####################################################
            // Clicks on the desc are forwarded to the top layout
            viewHolder.descView.setOnTextLinkClickListener(new TextLinkClickListener() {
                @Override
                public void onTextLinkClick(View v, String url) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    MainApplication.applicationActivity.startActivity(i);
                }
            });
            viewHolder.descView.setSoundEffectsEnabled(false);

            // A final local copy is needed so that the delayed Runnable below can reach the top
            // layout.
            final RelativeLayout topPart = viewHolder.mlstatus_top;

            viewHolder.descView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    topPart.setPressed(true);
                    topPart.invalidate();
                    // The top part is shown as pressed for 100 ms, then released and clicked, so a
                    // tap on the text triggers the row's own listener with visible feedback; link
                    // taps go to the browser through the listener above.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            topPart.setPressed(false);
                            topPart.invalidate();
                            topPart.performClick();
                        }
                    }, 100L);

                }
            });
            //####################################################

            if (msg.getDesc() != null) {

                // In discover mode only the Kast body is shown, and nothing is set when the body
                // is null; otherwise the raw description is shown.
                if (discover) {
                    if (kasted.getBody() != null) {
                        viewHolder.descView.setText(kasted.getBody());
                        viewHolder.descView.gatherLinksForText(kasted.getBody());
                    }
                } else {
                    viewHolder.descView.setText(msg.getDesc());
                    viewHolder.descView.gatherLinksForText(msg.getDesc());
                }

                final MovementMethod movement = viewHolder.descView.getMovementMethod();
                if ((movement != null || !(movement instanceof LinkMovementMethod))) {
                    if (viewHolder.descView.getLinksClickable()) {
                        viewHolder.descView.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                viewHolder.descView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.descView.setVisibility(View.INVISIBLE);
            }


            // The thumbnail poke popup is wired only when the list is neither in
            // multiple-selection nor suggest mode.
            if (multipleSelection || suggest) {
            } else {
                if (clickImageToPoke) {
                    viewHolder.thumb_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Poke dialog popup
                            QuickPoke poke = new QuickPoke(_c, viewHolder.fromView, "");
                            poke.show();
                        }
                    });
                }
            }
            General.parseNickname(viewHolder.fromView.getText().toString(), true);
            final String message = viewHolder.descView.getText().toString();

            //handle click action
            // rekast
            viewHolder.rekast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getIntent().putExtra("kastmessage", message);
                    MLStatusFragmentDialog mlStatus = new MLStatusFragmentDialog();
                    mlStatus.show(activity.getFragmentManager(), "MLStatusFragmentDialog");
                }
            });
            // comment kom
            viewHolder.kom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getIntent().removeExtra("groupchat");
                    activity.getIntent().putExtra("comment", viewHolder.fromView.getText().toString());
                    switchFragment(new CoreCommentReceivedFragment());
                }
            });
            // transfer point
            viewHolder.transfer.setVisibility(View.VISIBLE);
            if (General.isForeignDomain(viewHolder.fromView.getText().toString())) {
                viewHolder.transfer.setVisibility(View.GONE);
            }
            if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {
                viewHolder.transfer.setVisibility(View.GONE);
            }
            viewHolder.transfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getIntent().putExtra("nickname", viewHolder.fromView.getText().toString());
                    switchFragment(new SharePointsFragment());
                }
            });

            // A final copy of the row, because msg changes on every bind and the call dialog needs
            // the row this listener was made for.
            final FollowDetails contact = msg;
            if (clickToInvite) {
                // In invite mode, the checkbox is ticked when the parsed description is in
                // SelectedNickname, for example a row whose parsed description matches an entry
                // added earlier.
                int pos = SelectedNickname.indexOf(General.parseNickname(viewHolder.descView.getText().toString(), true));
                if (pos != -1) {
                    viewHolder.checkbox.setChecked(true);
                } else {
                    viewHolder.checkbox.setChecked(false);
                }
            }
            // With OPEN_PROFILE, a row tap is routed in priority order: call popup, then invite
            // checkbox toggle, then unblock dialog, then profile.
            if (suggest || NextAction != OPEN_PROFILE) {
            } else {
                viewHolder.mlstatus_top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickToCall || clickToCallback) {
                            showCallPopup(contact);
                        } else {
                            if (clickToInvite) {
                                if (viewHolder.checkbox.isEnabled()) {
                                    viewHolder.checkbox.performClick();
                                }
                            } else {
                                if (clickToUnBlock) {
                                    clickToUnBlockUser(viewHolder.fromView, message);
                                } else {
                                    clickToShowProfile(viewHolder.fromView, message);
                                }
                            }
                        }
                    }
                });
            }

            // With START_NEW_CONVERSATION, a tap puts "fromhomepage" and the nickname as "comment"
            // on the application activity's Intent and opens the comment fragment.
            if (suggest || NextAction != START_NEW_CONVERSATION) {
            } else {
                viewHolder.mlstatus_top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (MainApplication.applicationActivity != null) {
                            MainApplication.applicationActivity.getIntent().putExtra("fromhomepage", true);
                            MainApplication.applicationActivity.getIntent().putExtra("comment", viewHolder.fromView.getText().toString());
                            if (callback != null) {
                                callback.closeKeyboard();
                            }
                            switchFragment(new CoreCommentReceivedFragment());
                        }
                    }
                });
            }

            // Search mode only hides the option buttons; the tap behaviour set above stays.
            if (search) {
                // Remove the MLstatus option buttons
                viewHolder.mlstatus_opt.setVisibility(View.GONE);

            }
            if (multipleSelection) {
                // Remove the MLstatus option buttons
                viewHolder.mlstatus_opt.setVisibility(View.GONE);
                //Show the CheckBox
                viewHolder.checkbox.setVisibility(View.VISIBLE);
                // The checkbox mirrors the selection flag stored on the Realm object, not the
                // shared SelectedNickname list.
                if (msg.getSelection())
                    viewHolder.checkbox.setChecked(true);
                else
                    viewHolder.checkbox.setChecked(false);

                viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.d("Follow Adapter", "Nickname " + viewHolder.fromView.getText().toString());
                        if (showSync) {
                            // The row is read again by position because the msg field may by now
                            // point at another row.
                            msg = (FollowDetails) adapterData.get(position);
                            // Realm objects can only be changed inside a transaction; after the
                            // commit, notifyDataSetChanged rebinds the rows so that the checkbox
                            // shows the new flag.
                            realm.beginTransaction();
                            if (msg.getSelection()) {
                                msg.setSelection(false);
                            } else {
                                msg.setSelection(true);
                            }
                            realm.commitTransaction();
                            notifyDataSetChanged();
                        }
                        Logger.d( "FollowList",SelectedNickname.toString());
                    }
                });

            }
            // Suggest mode runs last, so its listener replaces any row-tap listener set above and
            // passes the parsed name to onClickListener as a one-element array.
            if (suggest) {
                // Remove the MLstatus option buttons
                viewHolder.mlstatus_opt.setVisibility(View.GONE);
                viewHolder.mlstatus_top.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // pass the clicked nickname to the listener
                        Logger.d(THIS_FILE, "nickname = " + msg.getName());
                        String nickname = General.parseNickname(viewHolder.fromView.getText().toString(), true);
                        String[] selectedNickname = new String[]{nickname};
                        onClickListener.onClick(selectedNickname);
                    }
                });

            }

            // Already-invited contacts show the label and an invisible, disabled checkbox, which
            // also stops the invite-mode row tap from toggling it.
            boolean invited = false;
            if (clickToInvite) {
                int pos = InvitedMsisdn.indexOf(General.parseNickname(viewHolder.descView.getText().toString(), true));
                if (pos != -1) {
                    invited = true;
                    viewHolder.invited_sync_label.setText(viewHolder.invited_label_text);
                    viewHolder.invited_sync_label.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setVisibility(View.INVISIBLE);
                    viewHolder.checkbox.setEnabled(false);
                } else {
                    viewHolder.invited_sync_label.setVisibility(View.GONE);
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setEnabled(true);
                }
            }
            // This runs after the invite block and showSync is always true, so this block sets the
            // shared label's final text and visibility for every row not shown as invited.
            if (showSync && !invited) {
                if (msg.getSync()) {
                    viewHolder.invited_sync_label.setText(LocaleController.formatString("sync_label", R.string.sync_label));
                    viewHolder.invited_sync_label.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.invited_sync_label.setVisibility(View.GONE);
                }
            }
            viewHolder.checkbox.setSoundEffectsEnabled(false);

        }
        return convertView;
    }

    private void clickCheck(CheckBox checkbox, TextView textview, Boolean onoff) {
        if (checkbox.isChecked()) {
            if (!onoff) {
                checkbox.setChecked(true);
            }
        } else {
            if (!onoff) {
                checkbox.setChecked(false);
            }
        }
    }

    /**
     * The dialog's title holds the contact's name and its message holds sub; which action buttons
     * appear depends on the clickToCall, clickToCallback and clickToSMS flags.
     */
    private void showCallPopup(final FollowDetails msg) {
        final AlertDialog alertCall = new AlertDialog.Builder(MainApplication.applicationActivity).create();
        alertCall.setTitle(LocaleController.formatString("call_ask_option", R.string.call_ask_option, msg.getName()));
        alertCall.setMessage(msg.getSub());
        alertCall.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertCall.dismiss();
            }
        });
        // Both this button and the call button use BUTTON_POSITIVE; when both flags are set, the
        // later setButton call for the call button is the one that stays.
        if (clickToCallback) {
            alertCall.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("call_callback", R.string.call_callback), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The callback request runs through MakeCallApi; a toast confirms success, and
                    // a failure shows nothing.
                    MakeCallApi callApi = new MakeCallApi(MainApplication.applicationContext, msg);
                    callApi.setCallback(new MakeCallApi.MakeCallApiListener() {
                        @Override
                        public void callRequestSuccess() {
                            Toast.makeText(MainApplication.applicationContext, LocaleController.getString("request_submitted", R.string.request_submitted), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void callRequestFailed() {
                        }
                    });
                    callApi.requestACallback();
                }
            });
        }

        if (clickToCall) {
            alertCall.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("call", R.string.call), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Characters other than digits, '+' and '|' are removed, for example "+60
                    // 12-345 678" becomes "+6012345678".
                    String number = msg.getSub().replaceAll("[^0-9|\\+]", "");
                    String url = "tel:" + number;
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    activity.startActivity(intent);
                }
            });

        }

        // SMS takes the neutral slot, so it can appear next to the call or callback button; it
        // opens the messaging app with the number filled in.
        if (clickToSMS) {

            alertCall.setButton(DialogInterface.BUTTON_NEUTRAL, LocaleController.getString("sms", R.string.sms), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String number = msg.getSub().replaceAll("[^0-9|\\+]", "");
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number, null));
                    activity.startActivity(smsIntent);
                }
            });
        }

        alertCall.show();
    }

    /**
     * The nickname, the message and following=true are written to the host Intent before the
     * switch, so the opened profile fragment can read them from there.
     */
    private void clickToShowProfile(TextView nicknameView, String msg) {
        activity.getIntent().putExtra("nickname", nicknameView.getText().toString());
        activity.getIntent().putExtra("message", msg);
        activity.getIntent().putExtra("following", true);
        // "SELF" or the user's own nickname, in any case, opens the user's own profile; every
        // other name opens a friend profile.
        if (nicknameView.getText().toString().equalsIgnoreCase("SELF") || nicknameView.getText().toString().equalsIgnoreCase(actionAPI.nickname)) {
            if (callback != null) {
                callback.closeKeyboard();
            }
            switchFragment(new UserProfileFragment());
        } else {
            if (callback != null) {
                callback.closeKeyboard();
            }
            switchFragment(new FrenProfileFragment());
        }
    }

    /**
     * Asks for confirmation before calling BlockUsersApi; on success the list listener is told to
     * reload, and errors change nothing.
     */
    private void clickToUnBlockUser(TextView nicknameView, String message) {
        final String nickname = nicknameView.getText().toString();


        final AlertDialog unBlockDialog = new AlertDialog.Builder(MainApplication.applicationActivity).create();
        unBlockDialog.setTitle(LocaleController.formatString("unblock_user_msg", R.string.unblock_user_msg, nickname));
        unBlockDialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.formatString("yes", R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BlockUsersApi blockUsersApi = new BlockUsersApi(MainApplication.applicationContext);
                blockUsersApi.unBlockUser(nickname, new BlockUsersApi.OnUnBlockUserResultListener() {
                    @Override
                    public void onSuccessUnBlockUser() {
                        Logger.d(THIS_FILE, "sucess unblock");
                        if (listChangedListener != null) {
                            listChangedListener.updateListView();
                        }
                    }


                    @Override
                    public void onError() {
                    }
                });
            }
        });
        unBlockDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.formatString("no", R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        unBlockDialog.show();
    }


    /**
     * Implemented by the host screen; closeKeyboard is called before this adapter switches
     * fragments.
     */
    public interface FollowAdapterCallBack {
        void closeKeyboard();

        void validateEntry();
    }

    /**
     * Notified after a successful unblock, so the host can query again and refresh the list.
     */
    public interface FollowAdapterListViewChangedListener {
        void updateListView();
    }

    /**
     * Receives the picked nickname in suggest mode, as an array holding one element.
     */
    public interface FollowAdapterOnClickListener {
        void onClick(String[] selectedNickname);
    }

    /**
     * Holds the child views of one inflated row; it is stored in the row's tag so that recycled
     * rows skip the lookups.
     */
    private static class ViewHolder {
        public RelativeLayout mlstatus_container;
        public TextView fromView;
        public LinkEnabledTextView descView;
        public TextView date;
        public TextView invited_sync_label;
        public CharSequence invited_label_text;
        public RelativeLayout mlstatus_top;
        public LinearLayout mlstatus_opt;
        public LinearLayout mlstatus_desc_layout;
        public RelativeLayout kom;
        public RelativeLayout transfer;
        public RelativeLayout rekast;
        public ImageView statusid;
        public CheckBox checkbox;
        public ImageView thumb_image;
    }

    /**
     * Fragments change only when the host is a HomeActivity; any other host ignores the request,
     * although the Intent extras have already been written.
     */
    private void switchFragment(Fragment fragment) {
        if (activity == null) {
            return;
        }
        // Every fragment switch from this adapter uses the tag "50".
        if (activity instanceof HomeActivity) {
            HomeActivity ra = (HomeActivity) activity;
            ra.switchContent(fragment, "50");
        }
    }

    /**
     * Returns OPEN_PROFILE or START_NEW_CONVERSATION, or whatever value setNextAction last stored.
     */
    public int getNextAction() {
        return NextAction;
    }

    /**
     * Only changes the field; rows already shown keep their tap listener until they are bound
     * again.
     */
    public void setNextAction(int action) {
        NextAction = action;
    }

    /**
     * Builds a new Realm query and replaces adapterData with its result; _data and originalList
     * still hold the collection given to the constructor.
     */
    public void filter(String text) {
        text = General.parseNickname(text, true);
        Logger.d(THIS_FILE, "filter : : " + text);
        // An empty query shows every blocked contact in unblock mode, or every unblocked contact
        // otherwise.
        if (text.length() == 0) {
            if (clickToUnBlock) {
                adapterData = realm.where(FollowDetails.class).equalTo("blocked", true).findAll();
            } else {
                adapterData = realm.where(FollowDetails.class).equalTo("blocked", false).findAll();
            }

        } else {
            // In unblock mode, "from" is matched against the trimmed, upper-case text and "sub"
            // against the text as given; otherwise both fields use the text as given, and Realm's
            // contains is case-sensitive by default.
            if (clickToUnBlock) {
                adapterData = realm.where(FollowDetails.class).equalTo("blocked", true).beginGroup()
                        .contains("from", text.trim().toUpperCase()).or()
                        .contains("sub",text).endGroup().findAll();
            } else {
                adapterData = realm.where(FollowDetails.class).equalTo("blocked", false).beginGroup()
                        .contains("from", text).or()
                        .contains("sub",text).endGroup().findAll();
            }
        }
        // Redraws the list from the replaced collection.
        notifyDataSetChanged();
    }


}
