/*
 * Binds Realm-backed top-player records into leaderboard rows and sends row taps to profile
 * screens. getView reuses a ViewHolder per inflated row and reads the record at the position from
 * the live collection. It fills the avatar, the win count, a title/plays/level line and a
 * recapitalised nickname, then wires the click handlers. A tap on the description briefly presses
 * the row's top area and forwards the click to it. That area's handler, installed only while
 * NextAction is OPEN_PROFILE and suggest is false, runs clickToShowProfile, which writes intent
 * extras and swaps in a profile fragment through HomeActivity.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.SearchableActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.TopPlayerDetails;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.fragment.FrenProfileFragment;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.belvafen.circle.view.TextLinkClickListener;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class LeaderBoardRealmAdapter extends RealmBaseAdapter<TopPlayerDetails> implements ListAdapter {

    /**
     * Log tag passed to Logger.d in getView.
     */
    private static String THIS_FILE = "Leader Realm Adapter";
    public static int OPEN_PROFILE = 1;
    public static int START_NEW_CONVERSATION = 2;
    /**
     * Static, so every adapter instance shares one list; each constructor clears it.
     */
    public static List<String> SelectedNickname= new ArrayList<String>();
    public static List<String> InvitedMsisdn = new ArrayList<String>();
    public Boolean multipleSelection = false;
    private Boolean search=false, suggest=false,showSync=false, showOneDefaultImage=false;
    /**
     * originalList and _data both point at the collection given to the constructor, while getView
     * reads the base class's adapterData.
     */
    public OrderedRealmCollection<TopPlayerDetails> originalList;
    private OrderedRealmCollection<TopPlayerDetails> filterList;
    public OrderedRealmCollection<TopPlayerDetails> _data;
    public Boolean clickToUnBlock=false, clickToSMS=false, clickToCall=false, clickToCallback=false, clickToInvite=false, clickImageToPoke=true, discover = false;
    private FollowAdapterListViewChangedListener listChangedListener;
    private FollowAdapterCallBack callback;
    private FollowAdapterOnClickListener onClickListener;
    private Activity activity;
    private Realm realm;
    private UserProfile userProfile;
    Context _c;
    private InputMethodManager imm;
    private ActionApi actionAPI;
    private AQuery aq;
    private PreferencesWrapper prefs;
    /**
     * Overwritten on every getView call, so it holds the last row bound, not a given row's record;
     * click handlers read the row's fromView text instead.
     */
    private TopPlayerDetails msg;
    /**
     * Read on every getView call, so a change applies only to rows bound afterwards.
     */
    private int NextAction;


    public void setListViewChangedListener(FollowAdapterListViewChangedListener listener)
    {
        this.listChangedListener = listener;
    }

    public interface FollowAdapterListViewChangedListener
    {
        void updateListView();
    }

    public interface FollowAdapterCallBack {
        void closeKeyboard();
        void validateEntry();
    }

    public void setListener(FollowAdapterCallBack callback) {
        this.callback = callback;
    }

    public interface FollowAdapterOnClickListener {
        void onClick(String[] details);
    }

    public void setOnClickListener(FollowAdapterOnClickListener listener) {
        this.onClickListener = listener;
    }


    /**
     * Opens the default Realm, builds a UserProfile, and asks ActionApi for the user's profile,
     * whose nickname clickToShowProfile later compares against; it also enables showSync and
     * showOneDefaultImage and starts with NextAction set to OPEN_PROFILE.
     */
    public LeaderBoardRealmAdapter(OrderedRealmCollection<TopPlayerDetails> data, Context c, Activity a, Boolean multipleSelection, Boolean search) {
        super(data);
        _data = data;
        originalList= data;
        _c = c;
        realm = Realm.getDefaultInstance();
        activity = a;
        userProfile = new UserProfile(a);
        this.multipleSelection = multipleSelection;
        this.search = search;
        this.showSync = true;
        this.showOneDefaultImage = true;
        this.callback = callback;
        SelectedNickname.clear();
        actionAPI=new ActionApi(_c);
        actionAPI.getUserProfile();
        imm = (InputMethodManager) _c.getSystemService(Context.INPUT_METHOD_SERVICE);
        prefs=new PreferencesWrapper(a);
        NextAction=OPEN_PROFILE;
    }

    /**
     * Binds one leaderboard row; if the collection or the record is no longer valid, the view is
     * returned without binding.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Kast json = new Kast();
        // Inflates and looks up child views only for a new row and caches them in a ViewHolder
        // stored as the view's tag, so recycled rows skip findViewById.
        if(convertView==null){
            convertView = ((LayoutInflater)this._c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_layout_followadapter, null);
            holder = new ViewHolder();
            holder.mlstatus_container = (RelativeLayout)convertView.findViewById(R.id.mlstatus_container);
            holder.fromView = (TextView)convertView.findViewById(R.id.mlstatus_from);
            holder.descView = (LinkEnabledTextView)convertView.findViewById(R.id.mlstatus_description);
            holder.date = (TextView)convertView.findViewById(R.id.mlstatus_time);
            holder.invited_sync_label = (TextView)convertView.findViewById(R.id.mlstatus_invited_label);
            holder.mlstatus_top = (RelativeLayout)convertView.findViewById(R.id.mlstatus_content_top);
            holder.mlstatus_opt = (LinearLayout)convertView.findViewById(R.id.mlstatus_opt);
            holder.mlstatus_desc_layout = (LinearLayout)convertView.findViewById(R.id.mlstatus_content_layout);
            holder.kom = (RelativeLayout)convertView.findViewById(R.id.list_who_opt_kom_butt);
            holder.transfer = (RelativeLayout)convertView.findViewById(R.id.list_who_opt_transfer_butt);
            holder.rekast = (RelativeLayout)convertView.findViewById(R.id.list_who_opt_mlstatus_butt);
            holder.statusid = (ImageView)convertView.findViewById(R.id.mlstatus_statusid);
            holder.checkbox = (CheckBox)convertView.findViewById(R.id.mlstatus_checkBox);
            holder.thumb_image = (ImageView)convertView.findViewById(R.id.mlstatus_profilepic);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder)convertView.getTag();
        }

        // An invalidated collection, for example after its Realm is closed, can't be read, so the
        // row is returned unbound.
        if(adapterData.isValid())
        {
            msg = (TopPlayerDetails)adapterData.get(position);

            // Reading fields of a deleted or invalid Realm object would fail, so the row is
            // returned as it is.
            if(!msg.isValid()){
                return convertView;
            }

            holder.date.setVisibility(View.GONE);

            // All four fields must be present; otherwise only the option strip is hidden, and the
            // other views keep whatever a recycled row last showed.
            if(msg.getNickname()!=null && msg.getMsisdn()!=null && msg.getWon()!=null && msg.getSub()!=null) {

                // Takes the host activity's intent so its "message" extra can be dropped; the
                // casts use _c, so the context passed in must be that same activity.
                Intent i;
                if (activity instanceof HomeActivity) {
                    i = ((HomeActivity) _c).getIntent();
                }
                else if (activity instanceof SearchableActivity) {
                    i = ((SearchableActivity) _c).getIntent();
                }
                else {
                    i = ((SetupActivity) _c).getIntent();
                }

                i.removeExtra("message");

                aq = new AQuery(_c);
                ImageApi imageAPI = new ImageApi(activity);

                Logger.d(THIS_FILE,"msg nickname"+msg.getNickname());
                // Avatar URL is the thumbnail base plus the upper-cased nickname, so "bob"
                // requests thumb_url + "BOB".
                imageAPI.url(MainApplication.getWebURLApi().thumb_url+msg.getNickname().toUpperCase());

                aq.id(holder.thumb_image).image(imageAPI.getSmallImage(0));

                holder.invited_sync_label.setVisibility(View.VISIBLE);
                holder.invited_sync_label.setText("Won: " + msg.getWon());
                holder.checkbox.setVisibility(View.INVISIBLE);

                // Builds the second line from whichever parts exist: title "Champ", plays 12 and
                // level 3 give "Champ\nPlayed: 12   Level: 3"; with no title it starts at
                // "Played:".
                String description="";
                if(msg.getTitle()!=null)
                    description +=msg.getTitle()+"\n";
                if(msg.getPlays()!=null)
                    description +="Played: "+msg.getPlays();
                if(msg.getLevel()!=null)
                    description +="   Level: "+msg.getLevel();

                holder.descView.setText(description);

                // The status icon is hidden when the stored operator matches one of four names,
                // ignoring case, and shown for any other value.
                if(prefs.getOperator().equalsIgnoreCase("umobile")|prefs.getOperator().equalsIgnoreCase("aircel")|prefs.getOperator().equalsIgnoreCase("robi")|prefs.getOperator().equalsIgnoreCase("belvafen")) holder.statusid.setVisibility(View.GONE);
                else holder.statusid.setVisibility(View.VISIBLE);

                // Shows the nickname with only its first letter upper case, for example "bOB"
                // becomes "Bob". Nicknames of one character or less are shown upper case.
                if ((msg.getNickname()).length()>1)holder.fromView.setText((msg.getNickname().substring(0,1).toUpperCase())+(msg.getNickname().substring(1).toLowerCase()));
                else holder.fromView.setText(msg.getNickname().toUpperCase());

                // A tapped link opens through an ACTION_VIEW intent started from
                // MainApplication.applicationActivity, not from this adapter's activity.
                holder.descView.setOnTextLinkClickListener(new TextLinkClickListener() {
                    @Override
                    public void onTextLinkClick(View view, String text) {
                        {
                            Intent openUrl = new Intent(Intent.ACTION_VIEW);
                            openUrl.setData(Uri.parse(text));
                            MainApplication.applicationActivity.startActivity(openUrl);

                        }

                    }
                });

                holder.descView.setSoundEffectsEnabled(false);
                final RelativeLayout mlstatusTop = holder.mlstatus_top;

                // A description tap marks the top area pressed, then after 100 ms clears it and
                // calls performClick, so the tap shows feedback and reaches the top area's own
                // listener.
                holder.descView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mlstatusTop.setPressed(true);
                        mlstatusTop.invalidate();
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() { // release the pressed state and forward the click to the row
                            @Override
                            public void run() {
                                mlstatusTop.setPressed(false);
                                mlstatusTop.invalidate();
                                mlstatusTop.performClick();
                            }
                        }, 100);
                    }
                });

                holder.transfer.setVisibility(View.GONE);

                    if (!suggest) {
                        if(NextAction==OPEN_PROFILE) {

                            // A final copy for the listener, which reads the shown nickname when
                            // clicked, so the tapped row's own name is used even after msg has
                            // moved on.
                            final ViewHolder viewHolder = holder;
                            holder.mlstatus_top.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    clickToShowProfile(viewHolder.fromView, "");
                                }

                            });

                        }

                    }

                    // The option strip is hidden whichever branch runs.
                    holder.mlstatus_opt.setVisibility(View.GONE);

                    holder.checkbox.setSoundEffectsEnabled(false);
                } else {
                    holder.mlstatus_opt.setVisibility(View.GONE);
                }

            }

        return convertView; }


    /**
     * Puts nickname, message and following=true into the host activity's intent before switching
     * fragments. The shown name is recapitalised, so comparing without case lets "Bob" match a
     * stored "bob" or "SELF". A match opens the user's own profile; any other name opens a
     * friend's profile.
     */
    private void clickToShowProfile(TextView view, String text) {

        activity.getIntent().putExtra("nickname", view.getText().toString());
        activity.getIntent().putExtra("message", text.toString());
        activity.getIntent().putExtra("following", true);

        if(view.getText().toString().equalsIgnoreCase("SELF") || view.getText().toString().equalsIgnoreCase(actionAPI.nickname))
        {
            if(callback!=null)callback.closeKeyboard();
            switchFragment(new UserProfileFragment());
        }
        else {
            if(callback!=null)callback.closeKeyboard();
                switchFragment(new FrenProfileFragment());

        }
    }

    private static class ViewHolder{
        RelativeLayout mlstatus_top, mlstatus_container, kom, transfer, rekast;
        ImageView statusid, thumb_image;
        LinkEnabledTextView descView;
        TextView invited_sync_label, fromView, date;
        CheckBox checkbox;
        LinearLayout mlstatus_opt, mlstatus_desc_layout;
    }

    /**
     * Does nothing when there is no activity or the host isn't HomeActivity, so taps there only
     * set extras and close the keyboard.
     */
    private void switchFragment(Fragment fragment) {
        if (activity == null)
            return;
        if (activity instanceof HomeActivity) {
            HomeActivity ra = (HomeActivity) activity;
            ra.switchContent(fragment, "50");
        }
    }

    /**
     * OPEN_PROFILE is the only value getView acts on.
     */
    public int getNextAction() {
        return NextAction;
    }

    public void setNextAction(int NextAction) {
        this.NextAction = NextAction;

    }


}
