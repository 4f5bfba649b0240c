/*
 * Runs the home screen: a header with the user's status, point balance and status text, shortcut
 * areas that open other screens or the status dialog, and a pull-to-refresh list of status items.
 * The header reads fields that ActionApi fills in getUserProfile. The list is filled in stages:
 * loadInboxInBackground reads the local store, and if that is empty it starts
 * GetLatestBommListTask. That task posts a request; a 200 response goes to processLatestBommList,
 * which writes the items to the database and reads the store again, while any other status resends
 * the request by SMS. onResume starts the read and registers a broadcast receiver that onPause
 * unregisters. mlstatusList is the adapter's list, changed in place by these steps.
 */
package com.belvafen.circle.app.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.MlStatusAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Log tag passed to Logger and Log throughout the fragment.
     */
    private static final String THIS_FILE = "Home Fragment";
    public static final String ID = "";
    /**
     * Passed as this screen's identifier to getMlStatusList and to insertAppTx, so the store query
     * and the SMS transaction record use the same value.
     */
    private static final String FragmentID = String.valueOf(201);

    private UserProfile userprofile;
    private TextView points, mlStatus, nolist, loadingtext;
    private TextView statusId;
    private Button discoverButton, buyButton;
    private ListView actualListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Row offset for loadMoreInbox. It is static, so every instance of this fragment shares it.
     * refreshContent, onResume and onPause reset it to 0, and loadMoreInbox adds 10 before each
     * read.
     */
    private static int queryno = 0;
    private MlStatusApi mlStatusApi;
    public static final String KEY_ID = "id";

    private BroadcastReceiver receiver;
    private RelativeLayout homepage_happenings_l;
    private RelativeLayout top_kom_button_layout, top_poke_button_layout, top_kast_button_layout;
    private ImageView pointAlert, statusIdimg, noNetworkImage;
    private LinearLayout homepage_points_layout;
    private TextView homepage_new_mlstatus_hint;
    private ProgressBar loadingbar;
    /**
     * Built in onCreateView over mlstatusList; notifyDataChange tells it to redraw after the list
     * changes.
     */
    private MlStatusAdapter mAdapter;
    private LinearLayout userImageLayout, mlstatusLayout;
    private TextView noNetworkLabel;

    /**
     * The same object the adapter holds. It is assigned once in onCreateView and afterwards only
     * cleared or refilled, so the adapter keeps seeing the current contents.
     */
    private ArrayList<FollowDetails> mlstatusList;

    private ActionApi actionAPI;
    private Comment commentAPI;
    private WebURLApi WebURL;
    /**
     * Set true on each resume. The first fetch response after that swaps the progress bar for the
     * loading text, and a successful store read sets it false.
     */
    private Boolean firsttime = Boolean.valueOf(true);
    /**
     * Set by validateUnreadComment from the unread comment count and read when the options menu is
     * rebuilt.
     */
    private Boolean newmsg = Boolean.valueOf(false);

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public HomeFragment() {
    }

    /**
     * The argument is not stored; the fragment ends up in the same state as with the no-argument
     * constructor.
     */
    public HomeFragment(String s) {
    }

    //-----------------------M E T H O D    C A L L E D    O N    C R E A T E    V I E W--------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the view tree, wires the click targets and fills the header from the profile
        // fields loaded below. The list starts empty and is filled later from onResume.
        Logger.d(THIS_FILE, "On Create View");

        // With no parent given, the root's layout parameters are not resolved against a container;
        // the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.activity_home, null, false);

        mSwipeRefreshLayout = rootView.findViewById(R.id.pull_refresh_list_refresh_layout);

        WebURL = new WebURLApi(getActivity());

        homepage_happenings_l = rootView.findViewById(R.id.home_page_happenings_layout);


        // getUserProfile must run before statusid, points and mlstatus are read below, or the
        // header falls back to its defaults.
        actionAPI = new ActionApi(getActivity());
        actionAPI.getUserProfile();

        mlStatusApi = new MlStatusApi(getActivity());
        commentAPI = new Comment();

        // The title comes from LocaleController under this key, with the string resource passed
        // along with it.
        getActivity().setTitle(LocaleController.getString("home_fragment_title", R.string.app_name_robi));

        top_kast_button_layout = rootView.findViewById(R.id.home_kast_button_layout);
        top_kast_button_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears any kastmessage extra left on the activity's shared intent, so a value
                // from an earlier flow is not still there when the dialog opens.
                getActivity().getIntent().removeExtra("kastmessage");
                MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
                // The dialog is shown through the activity's framework FragmentManager, not this
                // fragment's own manager.
                newFragment.show(getActivity().getFragmentManager(), "MLStatusFragmentDialog");
            }
        });

        top_kom_button_layout = rootView.findViewById(R.id.home_kom_button_layout);
        top_kom_button_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These extras go on the activity's intent, where the next screen can read them.
                // The comment and groupchat extras are removed so that only the fromhomepage flag
                // is passed on.
                getActivity().getIntent().putExtra("fromhomepage", true);
                getActivity().getIntent().removeExtra("comment");
                getActivity().getIntent().removeExtra("groupchat");
                MainApplication.switchFragment(new CoreCommentReceivedFragment());
            }
        });

        top_poke_button_layout = rootView.findViewById(R.id.home_poke_button_layout);
        top_poke_button_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getIntent().putExtra("fromhomepage", true);
                MainApplication.switchFragment(new CorePokeFragment());
            }
        });

        // The points area and the buy button below both open BuyPointsFragment.
        homepage_points_layout = rootView.findViewById(R.id.homepage_points_layout);
        homepage_points_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.switchFragment(new BuyPointsFragment());
            }
        });
        buyButton = rootView.findViewById(R.id.home_buyPoints);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.switchFragment(new BuyPointsFragment());
            }
        });

        userImageLayout = rootView.findViewById(R.id.home_thumbnail_layout);
        userImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.switchFragment(new UserProfileFragment());
            }
        });

        homepage_new_mlstatus_hint = rootView.findViewById(R.id.homepage_new_mlstatus_hint);
        // A tap first fades the invite hint out, then opens the invite flow with the fragment's
        // context.
        homepage_new_mlstatus_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNewMLStatus();
                Utilities.inviteFriends(getContext());
            }
        });

        //---------------------------STATUS----------------------------------

        statusId = rootView.findViewById(R.id.home_statusid);
        statusIdimg = rootView.findViewById(R.id.home_statusid_img);
        pointAlert = rootView.findViewById(R.id.point_alert);

        if (savedInstanceState != null)
            Logger.d(THIS_FILE, "On Create View : " + savedInstanceState.getString("starttime"));

        userprofile = new UserProfile(getActivity());
        // statusid is a numeric string. Integer.valueOf throws NumberFormatException on other
        // text, and StatusID is called again for each comparison. A label other than the three
        // checked leaves the layout's default image. With no statusid, the screen shows Online.
        if (actionAPI.statusid != null) {
            statusId.setText(userprofile.StatusID(Integer.valueOf(actionAPI.statusid)));
            statusId.setTextSize(16);
            if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Online"))
                statusIdimg.setImageResource(R.drawable.online);
            if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Offline"))
                statusIdimg.setImageResource(R.drawable.offline);
            if (userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Exclusive"))
                statusIdimg.setImageResource(R.drawable.exclusive);
        } else {
            statusId.setText("Online");
            statusIdimg.setImageResource(R.drawable.online);
        }

        //---------------------------POINTS----------------------------------

        points = rootView.findViewById(R.id.home_points);

        // Points under 100 turn the text red and show the alert icon. For example, "85" gives red
        // and "100" gives black. A non-numeric value throws NumberFormatException. With no value,
        // the text shows 0 and the colour and icon keep their layout defaults.
        if (actionAPI.points != null) {
            points.setText(actionAPI.points);
            if (Integer.valueOf(actionAPI.points) < 100) {
                pointAlert.setImageResource(R.drawable.alert);
                points.setTextColor(Color.RED);
            } else {
                points.setTextColor(Color.BLACK);
            }
        } else {
            points.setText("0");
        }

        //---------------------------BOMM ----------------------------------

        mlStatus = rootView.findViewById(R.id.home_mlstatus);

        // A missing status text shows as empty rather than keeping any layout placeholder.
        if (actionAPI.mlstatus != null) {
            mlStatus.setText(actionAPI.mlstatus);
        } else {
            mlStatus.setText("");
        }

        mlstatusLayout = rootView.findViewById(R.id.home_mlstatus_layout);
        mlstatusLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
                newFragment.show(getActivity().getFragmentManager(), "MLStatusFragmentDialog");
            }
        });

        //---------------------------KAST LIST----------------------------------

        ListView actualListView = rootView.findViewById(R.id.pull_refresh_list);

        // Pull-to-refresh skips the store read and fetches from the network at once. The spinner
        // stops in notifyDataChange or on a failure path.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        // This button is hidden near the end of onCreateView. Its handler matches the kast area
        // above.
        discoverButton = rootView.findViewById(R.id.home_page_discover_button);

        discoverButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().getIntent().removeExtra("kastmessage");
                MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
                newFragment.show(getActivity().getFragmentManager(), "MLStatusFragmentDialog");
            }
        });
//------------------------------LOADING TEXT------------------------------
        nolist = rootView.findViewById(R.id.homepage_nolist_label);
        loadingtext = rootView.findViewById(R.id.homepage_loading_list_label);
        loadingbar = rootView.findViewById(R.id.homepage_loading_list_progress);

        // Both loading views start hidden. loadInboxInBackground shows them only when the store is
        // empty and a fetch is needed.
        loadingbar.setVisibility(View.INVISIBLE);
        loadingtext.setVisibility(View.INVISIBLE);

        noNetworkImage = rootView.findViewById(R.id.homepage_nonetwork_image);
        noNetworkLabel = rootView.findViewById(R.id.homepage_nonetwork_label);

        registerForContextMenu(actualListView);
        mlstatusList = new ArrayList<>();
        // The adapter shares mlstatusList instead of a copy, so every later clear or addAll on the
        // field changes what it shows.
        mAdapter = new MlStatusAdapter(getActivity(), mlstatusList, "HomeFragent");
        // Both flags are set before the adapter is attached, so its first rows already show the
        // kast and kom buttons.
        mAdapter.showKastButton = true;
        mAdapter.showKomButton = true;
        actualListView.setAdapter(mAdapter);

        discoverButton.setVisibility(View.GONE);
        nolist.setVisibility(View.GONE);
        // Resource id 0 removes the background from the happenings area.
        homepage_happenings_l.setBackgroundResource(0);

        // Sets newmsg and asks the activity to rebuild the options menu.
        validateUnreadComment();
        // With this mode, keys typed with nothing focused start a local search in the activity.
        MainApplication.applicationActivity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        return rootView;
    }

    /**
     * Resets the paging offset and fetches straight from the network. The results reach the list
     * through processLatestBommList and the store read it starts.
     */
    private void refreshContent() {

        Logger.d(THIS_FILE, "refresh start here");
        queryno = 0;
        Logger.d(THIS_FILE, "refresh start here 4");
        new GetLatestBommListTask().execute();
    }

    /**
     * Same as loadInbox; onResume goes through this name.
     */
    private void Loading() {
        loadInbox();
    }

    //-----------------------M E T H O D    C A L L E D    O N   D E S T R O Y----------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //-----------------------M E T H O D    C A L L E D    O N    R E S U M E--------------------------
    @Override
    public void onResume() {
        // Each resume marks stored items read, resets firsttime, starts the store read, and
        // registers a new receiver, which onPause unregisters. The invite hint is checked and the
        // search view collapsed last.
        super.onResume();
        mlStatusApi.markAllMlStatusRead();
        firsttime = true;
        Loading();
        queryno = 0;
        RegisterReceiver();

        checkInvite();

        MainApplication.collapseSearchView(getView());
    }


    /**
     * The Invited preference holds a JSON array as text. A non-empty array returns early and
     * leaves the hint as it is. Null, an empty string, "[]" or text that does not parse falls
     * through and shows the hint. For example, ["x"] has length 1 and returns. Only
     * hideNewMLStatus ever hides the hint.
     */
    public void checkInvite() {
        try {
            if (MainApplication.getPrefs().getInvited() != null && !MainApplication.getPrefs().getInvited().toString().equalsIgnoreCase("")) {
                JSONArray userArray = new JSONArray(MainApplication.getPrefs().getInvited());
                if (userArray.length() > 0) {
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showInviteButton();
    }

    public void showInviteButton() {
        // Enabled is the flag hideNewMLStatus checks, so it is set true here so a later tap can
        // fade the hint out.
        homepage_new_mlstatus_hint.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        homepage_new_mlstatus_hint.startAnimation(anim);
        homepage_new_mlstatus_hint.setEnabled(true);
    }


    //-----------------------M E T H O D    C A L L E D    O N    P A U S E--------------------------
    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. The field keeps the old receiver, and the next
        // resume replaces it.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);

        queryno = 0;
    }

    //---------------------------ON CREATE OPTION MENU------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        // Clears any items already in the menu so that inflating again does not add them twice.
        menu.clear();
        if (newmsg) {
            inflater.inflate(R.menu.activity_home_new_home, menu);
            Logger.d("Option", "true");
        } else {
            inflater.inflate(R.menu.activity_home_new_home, menu);
            Logger.d("Option", "false");
        }

        // Adds the app's search view after the home menu items.
        MainApplication.createSearchView(menu, inflater);
        Logger.d("Option", "On Create Option at Home Fragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the kast item is handled here; the call to the parent still runs afterwards and its
        // result is returned.
        switch (item.getItemId()) {

            case R.id.menu_kast:
                if (MainApplication.applicationActivity.getIntent().hasExtra("kastmessage"))
                    MainApplication.applicationActivity.getIntent().removeExtra("kastmessage");
                MLStatusFragmentDialog newFragment = new MLStatusFragmentDialog();
                newFragment.show(getActivity().getFragmentManager(), "MLStatusFragmentDialog");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Reads data.mlstatus_item from the response. Stored suggestions are replaced with those from
     * other users that have a status text, and each item's follow record is updated. The list is
     * then read again from the store. A null response, a missing data object or a JSONException
     * goes straight to that reread.
     */
    private void processLatestBommList(JSONObject bommList) {
        JSONObject data = new JSONObject();
        JSONArray jArray = new JSONArray();

        if (bommList != null) {
            try {
                Logger.d("MLSTATUS_HOME", "" + bommList.toString());
                data = bommList.getJSONObject("data");

                if (!data.isNull("mlstatus_item")) {
                    jArray = data.getJSONArray("mlstatus_item");
                    ArrayList<FollowDetails> mlstatusListTemp = new ArrayList<FollowDetails>();
                    FollowDetails temp = new FollowDetails();
                    if (mlstatusList.size() > 0)
                        temp = mlstatusList.get(0);
                    // Empties the shown list in place. The adapter is told only when the reread at
                    // the end finishes.
                    mlstatusList.clear();

                    MlStatusApi api = new MlStatusApi(getActivity());
                    // Old suggestions are deleted before the new ones are inserted, so the store
                    // holds only this response's suggestions. A JSONException partway through
                    // leaves just the items before it.
                    api.deleteSuggestedMlStatus();

                    for (int m = 0; m < jArray.length(); m++) {
                        JSONObject status = jArray.getJSONObject(m);
                        Logger.d("MLSTATUS ITEM", status.toString());

                        // A JSON null nickname reads as the text null and is skipped,
                        // case-insensitively. A missing nickname key throws and ends the loop.
                        if (!status.getString("nickname").equalsIgnoreCase("null")) {

                            // The user's own item is skipped by comparing nicknames
                            // case-insensitively. Items without a status text add no suggestion,
                            // but their follow record is still updated below.
                            if (!MainApplication.account.nickname.equalsIgnoreCase(status.getString("nickname").toUpperCase()) && !status.isNull("mlstatus")) {
                                Kast kastService = new Kast(status.getString("nickname").toUpperCase(), "SELF", status.getString("mlstatus"), null, null);
                                kastService.setMimetype("mlstatus/suggestion");
                                // Timestamp is optional for the suggestion. The updateUser calls
                                // below read msisdn, mlstatus and timestamp with getString, which
                                // throws when a key is missing, so one incomplete item ends the
                                // loop.
                                if (!status.isNull("timestamp"))
                                    kastService.setDisplayTimeStamp(status.getString("timestamp"));

                                kastService.insertKasttoDB();
                            }
                            // status_id is passed when present and null otherwise; the other
                            // fields are the same in both branches.
                            if (!status.isNull("status_id")) {
                                if (!status.isNull("nickname")) {
                                    FollowApi followapi = new FollowApi(status.getString("nickname"));
                                    followapi.updateUser(status.getString("nickname"), status.getString("msisdn"), status.getString("mlstatus"), status.getString("status_id"), status.getString("timestamp"));
                                }
                            } else {
                                if (!status.isNull("nickname")) {
                                    FollowApi followapi = new FollowApi(status.getString("nickname"));
                                    followapi.updateUser(status.getString("nickname"), status.getString("msisdn"), status.getString("mlstatus"), null, status.getString("timestamp"));
                                }
                            }
                        }
                    }

                    // Only the first response after a resume swaps the progress bar for the
                    // loading text. The reread's onPostExecute then hides both.
                    if (firsttime) {
                        loadingbar.setVisibility(View.GONE);
                        loadingtext.setVisibility(View.VISIBLE);
                        firsttime = false;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This runs even when bommList is null or parsing failed. It is how a fetch hands its
        // results back to the list: the list is always re-read from the database, never filled
        // straight from the response. A store still empty after the fetch is not fetched again.
        loadInboxInBackground reload = new loadInboxInBackground();
        reload.afterFetch = true;
        reload.execute();
    }

    /**
     * Runs the network fetch. doInBackground only queues the AQuery request and returns, so the
     * task finishing does not mean the response has arrived. All results come through the
     * callback.
     */
    private class GetLatestBommListTask extends AsyncTask<Void, Void, Boolean> {
        private AQuery aq;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the no-network image and label before each fetch.
            noNetworkImage.setVisibility(View.INVISIBLE);
            noNetworkLabel.setVisibility(View.INVISIBLE);
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            aq = new AQuery(getActivity());
            final Map<String, Object> POST = new HashMap<String, Object>();
            // The account is loaded from the database on each fetch, so the msisdn and lkey sent
            // are the stored ones.
            Account account = new Account();
            account.LoadProfileFromDB(getActivity());

            POST.put("op", "getLatestBommList");
            POST.put("msisdn", account.getMsisdn());
            POST.put("lkey", account.getLKey());

            Logger.d("MLSTATUS_HOME URL", POST.toString());
            // Posts op, msisdn and lkey to the web API and expects a JSON object. Both headers are
            // attached to this callback before the request is sent.
            aq.ajax(WebURL.webapi, POST, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {

                    Logger.d("MLSTATUS_HOME URL", url + " " + POST.toString());
                    // Only status 200 counts as a response. Any other code sends the same
                    // parameters by SMS instead.
                    if (status.getCode() == 200) {
                        //This will return json object in JsonObject param
                        try {
                            // A negative rcode stops here without calling processLatestBommList.
                            // The list is not reloaded, but the loading views and refresh spinner
                            // are cleared. Any exception while reading rcode is ignored and
                            // the response is processed as normal.
                            if (!object.isNull("rcode") && object.getInt("rcode") < 0) {
                                if (!object.isNull("rdesc")) {
                                }

                                loadingtext.setVisibility(View.GONE);
                                loadingbar.setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                return;

                            }
                        } catch (Exception e) {
                        }
                        // processLatestBommList also takes a null object and still starts the
                        // store read.
                        processLatestBommList(object);
                    } else {
                        try {
                            requestLatestBommListViaSMS(POST);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));
            // The return value is not used; onPostExecute only calls its parent.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean newMessages) {

            super.onPostExecute(newMessages);
        }

    }

    /**
     * Sends the fetch request by SMS instead of HTTP. A transaction record is stored with this
     * screen's id and the request text, and the value it returns is added as apptx before sending.
     * Nothing here reloads the list.
     */
    private void requestLatestBommListViaSMS(Map<String, Object> params) throws JSONException, UnsupportedEncodingException {
        // actionAPI is normally set in onCreateView; this builds one if it is absent.
        if (actionAPI == null)
            actionAPI = new ActionApi(getActivity());

        // The JSON is built from the map's entries.
        JSONObject data = new JSONObject(params);
        Logger.d(THIS_FILE, "SMS JSON : " + data.toString());

        AppTxApi appTxApi = new AppTxApi(getActivity());
        // insertAppTx gets the JSON text before apptx is added, so the stored record holds only
        // op, msisdn and lkey.
        data.put("apptx", appTxApi.insertAppTx(FragmentID, data.toString()));

        actionAPI.sendJSONviaSMS(data);

        // One second after sending, the loading views and refresh spinner are cleared, whether or
        // not a reply has come.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                homepage_happenings_l.setBackgroundResource(0);
                loadingtext.setVisibility(View.GONE);
                loadingbar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Reads the first page of stored items off the UI thread, then in onPostExecute either shows
     * them, clears the list, or starts a fetch. afterFetch is set only by processLatestBommList.
     */
    private class loadInboxInBackground extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<FollowDetails> mlstatusListTemp;
        private boolean afterFetch;

        @Override
        protected void onPreExecute() {
            mlstatusList.size();
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            // Reads from offset 0 whatever queryno holds, so each reload replaces the list with
            // the first page.
            mlstatusListTemp = mlStatusApi.getMlStatusList(0, FragmentID);
            try {
                // On an empty result, get(0) throws and the catch only prints it; the size check
                // below still runs.
                Log.d("mlstatusListTemp", mlstatusListTemp.get(0).getName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty store returns false here, and onPostExecute then starts
            // GetLatestBommListTask, unless this read follows a fetch.
            return (mlstatusListTemp.size() > 0);
        }


        @Override
        protected void onPostExecute(Boolean newMessages) {

            super.onPostExecute(newMessages);
            // Both loading views are hidden first; only the fetch branch shows them again.
            loadingbar.setVisibility(View.GONE);
            loadingtext.setVisibility(View.GONE);
            // With 3 stored items the list is replaced and redrawn. When the store is empty after
            // a fetch, the list is cleared and notifyDataChange stops the spinner. When it is
            // empty on a plain read, a fetch starts, and that fetch's reread carries afterFetch,
            // so an empty store leads to at most one fetch per plain read.
            if (newMessages) {
                Logger.d(THIS_FILE, "load kast from db");
                mlstatusList.clear();
                mlstatusList.addAll(mlstatusListTemp);
                for (int i = 0; i < mlstatusList.size(); i++)
                    Log.d(THIS_FILE, mlstatusList.get(i).getDesc() + " ");
                // Stops the next fetch response from switching the loading views.
                firsttime = false;
                notifyDataChange();
            } else if (afterFetch) {
                mlstatusList.clear();
                notifyDataChange();
            } else {
                Logger.d(THIS_FILE, "load kast from internet");
                loadingbar.setVisibility(View.VISIBLE);
                loadingtext.setVisibility(View.VISIBLE);
                mlstatusList.clear();
                new GetLatestBommListTask().execute();

            }
        }

    }

    /**
     * Waits one second off the UI thread, then redraws the list and stops the refresh spinner.
     */
    private class CloseAfterLoading extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean newMessages) {
            notifyDataChange();
            super.onPostExecute(true);
        }

    }

    /**
     * Posts to the application activity's UI thread, so any thread can call it. It also stops the
     * refresh spinner, which is how the successful paths end a pull-to-refresh.
     */
    private void notifyDataChange() {
        MainApplication.applicationActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * A new task per call, since an AsyncTask instance runs only once.
     */
    private void loadInbox() {
        new loadInboxInBackground().execute();
    }

    /**
     * Adds the next page of ten to the list on the calling thread. The offset grows before the
     * read, so from 0 the first call reads from offset 10. On a null result the loading views are
     * cleared and false is returned, though the offset stays raised. Appended rows are not shown
     * until the caller notifies the adapter.
     */
    private boolean loadMoreInbox() {
        ArrayList<FollowDetails> mlstatusListTemp = new ArrayList<FollowDetails>();
        queryno = queryno + 10;

        mlstatusListTemp = mlStatusApi.getMlStatusList(queryno, FragmentID);
        if (mlstatusListTemp == null) {
            homepage_happenings_l.setBackgroundResource(0);
            loadingtext.setVisibility(View.GONE);
            loadingbar.setVisibility(View.GONE);
            actualListView.setVisibility(View.VISIBLE);
            return false;
        } else {

            mlstatusList.addAll(mlstatusListTemp);
        }
        return true;
    }

    private void RegisterReceiver() {
        // Handles three app actions: reload the status list, reload for the feature list, or
        // recheck unread comments.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if ("com.belvafen.circle.app.action.reload.mlstatus".equalsIgnoreCase(intent.getAction())) {
                    Logger.d(THIS_FILE, "MLStatus Reload Received");

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // The list is read again; a reload without a uniqeID extra cancels no
                    // notification.
                    if (intent.getStringExtra("uniqeID") != null) {
                        String uniqeID = intent.getStringExtra("uniqeID");
                        Logger.d(THIS_FILE, "Unique ID : " + uniqeID);
                        // Cancels the notification whose id is the hash of the uniqeID string.
                        notificationManager.cancel(uniqeID.hashCode());
                    }
                    loadInbox();

                } else if ("com.belvafen.circle.app.fragment.home.featurelist".equalsIgnoreCase(intent.getAction())) {
                    // Redraws with the current list at once; the reload started just before
                    // redraws again when its store read finishes.
                    loadInbox();
                    mAdapter.notifyDataSetChanged();
                    homepage_happenings_l.setBackgroundResource(0);
                    loadingtext.setVisibility(View.GONE);
                    loadingbar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                } else if ("com.belvafen.circle.app.action.reload.comment".equalsIgnoreCase(intent.getAction())) {
                    // Only the options menu changes here; the list is left as it is.
                    validateUnreadComment();
                }
            }
        };

        IntentFilter intent = new IntentFilter();
        intent.addAction("com.belvafen.circle.app.action.reload.mlstatus");
        intent.addAction("com.belvafen.circle.app.fragment.home.featurelist");
        intent.addAction("com.belvafen.circle.app.action.reload.comment");
        // Not exported, so only broadcasts sent from within this app are delivered.
        ContextCompat.registerReceiver(getActivity(), receiver, intent, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Sets newmsg from the unread comment count, then invalidates the menu so onCreateOptionsMenu
     * runs again.
     */
    private void validateUnreadComment() {

        if (commentAPI.getUnReadMsgCount() > 0) {
            Logger.d(THIS_FILE, "validate unread comment");
            newmsg = true;
        } else {
            Logger.d(THIS_FILE, "validate read comment");
            newmsg = false;
        }
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Fades the invite hint out if it is enabled. It is disabled and removed only when the
     * animation ends, so a second tap during the fade passes the check and starts the fade again.
     */
    private void hideNewMLStatus() {
        if (homepage_new_mlstatus_hint.isEnabled()) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    homepage_new_mlstatus_hint.setEnabled(false);
                    homepage_new_mlstatus_hint.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

            });
            homepage_new_mlstatus_hint.startAnimation(anim);
        }
    }
}
