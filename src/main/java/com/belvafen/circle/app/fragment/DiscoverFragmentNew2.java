/*
 * Shows a list of featured users for a chosen domain, lets the user pick nicknames to follow, and
 * shows a header with the user's status, points and ML status. On resume, Loading fills the list
 * from the local store and asks the server only when the store is empty; swipe-to-refresh and a
 * domain pick always ask the server. GetDiscoverFeaturedList posts an AQuery request. A 200
 * response goes to processLatestBommList, which rewrites the stored discover entries and reloads
 * the list from the store; any other code only stops the spinner after a second. A receiver
 * registered in onResume and dropped in onPause reloads the list from the store when its action
 * arrives. details and domain are static, so every instance shares them.
 */
package com.belvafen.circle.app.fragment;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.DomainAdapter;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragmentNew2 extends Fragment implements FollowAdapter.FollowAdapterCallBack {
    public static final String KEY_NICKNAME    = "nickname";
    public static final String KEY_MLSTATUS    = "mlstatus";
    public static final String KEY_TIMESTAMP    = "timestamp";
    public static final String KEY_ID = "id";

    private static final String THIS_FILE = "Discover Fragment";
    /**
     * Used both as the transaction key in insertAppTx and as the filter passed to
     * getMlStatusList_Discover, so stored discover rows and SMS transactions share this id.
     */
    private static final String FragmentID = String.valueOf(200);
    /**
     * Static and recreated in each onCreateView; loadInbox, Loading and processLatestBommList
     * clear and refill this same list in place, then call notifyDataSetChanged on mAdapter.
     */
    private static ArrayList<FollowDetails> details;
    /**
     * Set from the operator preference when the class loads, replaced when a domain is picked in
     * the spinner, and sent as the "domain" request parameter.
     */
    private static String domain = General.getDomainFromOperator(MainApplication.getPrefs().getOperator());

    private WebURLApi WebURL;
    private ListView actualListView;
    private TextView points;
    private TextView statusId;
    private ImageView statusIdimg;
    private ImageView noNetworkImage;
    private RelativeLayout homepage_happenings_l;
    private TextView mlStatus;
    private LinearLayout mlstatusLayout;
    private FollowAdapter mAdapter;
    private Button cancel_button,buyButton;
    private Button follow_button;
    private TextView noNetworkLabel;
    private ImageView thumb,pointAlert;
    private ActionApi actionAPI;
    private Spinner domainList;
    private DomainAdapter domainAdapter;

    private BroadcastReceiver receiver;
    private UserProfile userprofile;

    private RelativeLayout top_kast_button_layout, top_kom_button_layout,top_poke_button_layout;
    private LinearLayout homepage_points_layout,userImageLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public DiscoverFragmentNew2() {
		
	}

    public DiscoverFragmentNew2(String _id) {
        try {
            JSONObject _json = new JSONObject(_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        // Inflated with no parent, so container is not used when the root view is built.
        View rootView = inflater.inflate(R.layout.activity_discover, null, false);
        WebURL = new WebURLApi(getActivity());
        homepage_happenings_l = (RelativeLayout)rootView.findViewById(R.id.home_page_happenings_layout);
        actionAPI = new ActionApi(getActivity());
        // The header below reads actionAPI.statusid, points and mlstatus after this call, and each
        // falls back to a default when null.
        actionAPI.getUserProfile();
        getActivity().setTitle(LocaleController.getString("discover_title", R.string.app_name_robi));

        cancel_button = (Button)rootView.findViewById(R.id.discover_cancel_button);
        follow_button = (Button)rootView.findViewById(R.id.discover_follow_button);

        follow_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                {
                    // The adapter's shared selection; it is cleared after each fetch completes, so
                    // follows only cover picks made since the last load.
                    List<String> SubmitList = FollowAdapter.SelectedNickname;
                    // Posts the follows a second apart, so the back stack pops at once.
                    SubmitNick2Follow(SubmitList);
                    DiscoverFragmentNew2.this.getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        
        cancel_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DiscoverFragmentNew2.this.getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        top_kast_button_layout = (RelativeLayout)rootView.findViewById(R.id.home_kast_button_layout);
        top_kast_button_layout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Drops any pending "kastmessage" extra from the activity intent before the status
                // dialog opens.
                getActivity().getIntent().removeExtra("kastmessage");
                MLStatusFragmentDialog dialog = new MLStatusFragmentDialog();
                dialog.show(DiscoverFragmentNew2.this.getActivity().getFragmentManager(), "MLStatusFragmentDialog");
            }
        });
        
        top_kom_button_layout = (RelativeLayout)rootView.findViewById(R.id.home_kom_button_layout);
        top_kom_button_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Flags the activity intent so the next fragment can tell it was opened from here.
                getActivity().getIntent().putExtra("fromhomepage",true);
                switchFragment(new CoreCommentFragment());
            }
        });
        
        top_poke_button_layout = (RelativeLayout)rootView.findViewById(R.id.home_poke_button_layout);
        top_poke_button_layout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                getActivity().getIntent().putExtra("fromhomepage",true);
                switchFragment(new CorePokeFragment());
            }
        });

        homepage_points_layout = (LinearLayout)rootView.findViewById(R.id.homepage_points_layout);
        homepage_points_layout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                switchFragment(new BuyPointsFragment());
            }
        });
        buyButton = (Button)rootView.findViewById(R.id.home_buyPoints);
        buyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                switchFragment(new BuyPointsFragment());
            }
        });

        userImageLayout = (LinearLayout)rootView.findViewById(R.id.home_thumbnail_layout);
        userImageLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                switchFragment(new UserProfileFragment());
            }
        });
        
        thumb = (ImageView)rootView.findViewById(R.id.home_thumb);
        statusId = (TextView)rootView.findViewById(R.id.home_statusid);
        statusIdimg = (ImageView)rootView.findViewById(R.id.home_statusid_img);
        pointAlert = (ImageView)rootView.findViewById(R.id.point_alert);

        userprofile = new UserProfile(getActivity());
        // statusid must parse as an integer. The label from StatusID picks the icon by a
        // case-insensitive match on Online, Offline or Exclusive; any other label leaves the icon
        // as the layout set it.
        if(actionAPI.statusid != null){
            statusId.setText(userprofile.StatusID(Integer.valueOf(actionAPI.statusid)));
            statusId.setTextSize(16);
            if(userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Online")){
                statusIdimg.setImageResource(R.drawable.online);
            }
            if(userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Offline")){
                statusIdimg.setImageResource(R.drawable.offline);
            }
            if(userprofile.StatusID(Integer.valueOf(actionAPI.statusid)).equalsIgnoreCase("Exclusive")){
                statusIdimg.setImageResource(R.drawable.exclusive);
            }
        }else{
            statusId.setText("Online"); // default status set as ONLINE
            statusIdimg.setImageResource(R.drawable.online); // default status set as ONLINE
        }

        points = (TextView)rootView.findViewById(R.id.home_points);
        
            if(actionAPI.points != null){

                points.setText(actionAPI.points);
                // points must parse as an integer. For example, "85" shows red with the alert
                // icon, while "100" shows black with no alert.
                if (Integer.valueOf(actionAPI.points) < 100) {
                    pointAlert.setImageResource(R.drawable.alert);
                    points.setTextColor(Color.RED);
                } else {
                    points.setTextColor(Color.BLACK);
                }
            }else{
                // With no points value, "0" is shown in the layout's color with no alert icon.
                points.setText("0");
            }

        mlStatus = (TextView)rootView.findViewById(R.id.home_mlstatus);
        if(actionAPI.mlstatus != null)
            mlStatus.setText(actionAPI.mlstatus);
        else
            mlStatus.setText("");

        mlstatusLayout = (LinearLayout)rootView.findViewById(R.id.home_mlstatus_layout);
        mlstatusLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                MLStatusFragmentDialog dialog = new MLStatusFragmentDialog();
                dialog.show(DiscoverFragmentNew2.this.getActivity().getFragmentManager(), "MLStatusFragmentDialog");
                }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.pull_refresh_list_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    refresh();
                }
            }
        );
        noNetworkImage = (ImageView)rootView.findViewById(R.id.homepage_nonetwork_image);
        noNetworkLabel = (TextView)rootView.findViewById(R.id.homepage_nonetwork_label);
        actualListView = (ListView)rootView.findViewById(R.id.pull_refresh_list);
        registerForContextMenu(actualListView);

        details = new ArrayList<>();
        mAdapter = new FollowAdapter(DiscoverFragmentNew2.this, details, getActivity(),
                getActivity(), false, "DiscoverFragmentNew2");
        mAdapter.discover = true;
        actualListView.setAdapter(mAdapter);

        // Built on the application-wide activity, not on this fragment's host.
        domainAdapter = new DomainAdapter(MainApplication.applicationActivity);
        domainList = (Spinner)rootView.findViewById(R.id.homepage_choose_domain);
        domainList.setAdapter(domainAdapter);
        domainList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Logger.d(THIS_FILE, "item selected");
                // position indexes DomainAdapter.domain, and the value is mapped through
                // General.getDomainFromOperator like the initial value. The spinner is turned on
                // by hand because a programmatic refresh does not show it.
                domain = General.getDomainFromOperator(DomainAdapter.domain[position]);
                mSwipeRefreshLayout.setRefreshing(true);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // For these two operators the picker is hidden, so domain stays the value taken from the
        // operator preference.
        if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("robi") ||
                MainApplication.getPrefs().getOperator().equalsIgnoreCase("banglalink")) {
            domainList.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Always fetches from the server, whatever the store holds.
     */
    private void refresh() {
        homepage_happenings_l.setBackgroundResource(0);
        new GetDiscoverFeaturedList().execute();
    }

    /**
     * Stops any spinner left running, then shows stored rows. Only when the store returns none
     * does it start a server fetch; the list is notified in both cases.
     */
    private void Loading() {

        if(mSwipeRefreshLayout.isEnabled())
        {
            Logger.d(THIS_FILE, "Is activated");
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (! loadInbox()) {
        Logger.d(THIS_FILE, "Load from server");
        details.clear();
                
        new GetDiscoverFeaturedList().execute();
    }
    mAdapter.notifyDataSetChanged();
}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
        
    @Override
    public void onResume() {
        super.onResume();

        // Runs before the receiver is registered, so a broadcast during this load is not received.
        Loading();
        RegisterReceiver();
        MainApplication.collapseSearchView(getView());
    }

    @Override
    public void onPause() {
        super.onPause();

        // receiver is set by RegisterReceiver in onResume, so each pause unregisters the receiver
        // from the latest resume.
        if (receiver != null)
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Posts one follow request per nickname, one second apart, on the UI thread.
     */
    public void SubmitNick2Follow(List<String> _nickitemlist) {

        Logger.d(THIS_FILE, "Submit Nick 2 Follow");

        // One ActionApi instance is shared by every delayed follow.
        final ActionApi followApi = new ActionApi(getActivity());
        // Bound to the calling thread's looper, which is the UI thread when called from the follow
        // button.
        Handler handler = new Handler();
        for (int i=0;i<_nickitemlist.size();i++) {
            // Copied to a final local so each runnable captures its own nickname.
            final String nick = _nickitemlist.get(i).toString();
            // The delay grows by one second per nickname: the first follows at 1 s and the third
            // at 3 s. The posts are never removed, so they still fire after the fragment is
            // popped.
            handler.postDelayed(new Runnable() {
                public void run() {
                    followApi.sendMultipleFollow(nick);
                    Logger.d(THIS_FILE, nick);
                }
            }, (i + 1) * 1000);
        }

    }

    /**
     * Expects the list under data.featured. For a null response it only clears the background and
     * stops the spinner.
     */
    private void processLatestBommList(JSONObject jObj) {
        if (jObj !=null){
            JSONObject jObject = new JSONObject();
            JSONArray jArray = new JSONArray();
            
            try {
                Logger.d(THIS_FILE,"MLSTATUS" + jObj.toString());
                
                // A missing "data" or "featured" key throws here, before anything is deleted, so
                // the stored rows and list stay as they were.
                jArray = jObj.getJSONObject("data").getJSONArray("featured");
                
                MlStatusApi mlStatusApi = new MlStatusApi(getActivity());
                // The old entries are cleared before parsing, so a JSONException mid-loop leaves
                // the store with the entries before it; the list is reloaded from the store either way.
                details.clear();
                mlStatusApi.deleteAllDiscoverMlStatus();
                String rawDatePattern = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(rawDatePattern);
                sdf.setLenient(false);

                for(int i = 0; i < jArray.length(); i++){
                    
                    jObject = jArray.getJSONObject(i);
                    Logger.d("MLSTATUS ITEM",jObject.toString());

                    // An item is skipped unless it has a non-null nickname and mlstatus and the
                    // nickname is not the literal text "null".
                    if (!jObject.isNull(KEY_NICKNAME) && !jObject.isNull(KEY_MLSTATUS)) {
                        if (!jObject.getString(KEY_NICKNAME).equalsIgnoreCase("null")) {
                            if (!jObject.isNull(KEY_MLSTATUS)) {

                                // Each item is saved as a Kast of kind "DISCOVER" with mimetype
                                // "mlstatus/discover"; the timestamp is set only when present.
                                Kast discovery = new Kast(jObject.getString(KEY_NICKNAME),"DISCOVER",jObject.getString(KEY_MLSTATUS),null,null);
                                discovery.setMimetype("mlstatus/discover");
                                if (!jObject.isNull(KEY_TIMESTAMP))
                                discovery.setDisplayTimeStamp(jObject.getString(KEY_TIMESTAMP)); 
                                discovery.insertKasttoDB();

                                // msisdn and timestamp are read with getString, which throws when
                                // a key is absent. Such an item ends the loop after its Kast was
                                // inserted, so later items are not stored. status_id is passed as
                                // null when absent.
                                if (!jObject.isNull("status_id")) {

                                    if (!jObject.isNull(KEY_NICKNAME))
                                        new FollowApi(jObject.getString(KEY_NICKNAME)).updateUser(
                                                jObject.getString(KEY_NICKNAME),
                                                jObject.getString("msisdn"),
                                                jObject.getString(KEY_MLSTATUS), jObject.getString("status_id"),
                                                jObject.getString(KEY_TIMESTAMP));
                                }
                                else
                                    if (!jObject.isNull(KEY_NICKNAME))
                                        new FollowApi(jObject.getString(KEY_NICKNAME)).updateUser(jObject.getString(KEY_NICKNAME),
                                                jObject.getString("msisdn"),
                                                jObject.getString(KEY_MLSTATUS), null, jObject.getString(KEY_TIMESTAMP));

                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reloads from the store whether or not parsing finished, so the list always matches
            // what was written.
            loadInbox();
            mAdapter.notifyDataSetChanged();
        }

        homepage_happenings_l.setBackgroundResource(0);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Sends the request as SMS. The payload is logged in the app
     * transaction table first so its id can travel with the message.
     */
    private void requestLatestBommListViaSMS(Map<String,Object> params) throws JSONException, UnsupportedEncodingException {
        
        // Created lazily, so this works even before onCreateView has set actionAPI.
        if (actionAPI == null) actionAPI = new ActionApi(getActivity());
        JSONObject json;
        JSONObject body = new JSONObject(params);
        json = body;
        Logger.d(THIS_FILE, "SMS JSON : " + json.toString());
        
        AppTxApi appTxApi = new AppTxApi(getActivity());
        // The returned transaction id is added to the payload under "apptx" before sending.
        String apptx = appTxApi.insertAppTx(FragmentID, json.toString());
        json.put("apptx", apptx);
        actionAPI.sendJSONviaSMS(json);
        // The spinner is stopped one second after sending, without waiting for any reply.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                homepage_happenings_l.setBackgroundResource(0);
                mSwipeRefreshLayout.setRefreshing(false);

            }
        }, 1 * 1000); 
    }

    
    /**
     * Replaces details with the stored discover rows and returns true when there is at least one.
     * A null result from the store counts as empty; in that case the background is cleared and the
     * list is made visible.
     */
    private boolean loadInbox(){
           
        MlStatusApi mlStatusApi = new MlStatusApi(getActivity());
        details.clear();
        
        ArrayList<FollowDetails> details1 = mlStatusApi.getMlStatusList_Discover(0,FragmentID);
        if (details1!=null) 
        details.addAll(details1);
        
        if (details.size() > 0) {
            return true;
        }
        homepage_happenings_l.setBackgroundResource(0);
        actualListView.setVisibility(View.VISIBLE);
        return false;
    }
    
    /**
     * Appends the stored rows to details instead of replacing them, so rows already in the list
     * stay.
     */
    private boolean loadMoreInbox(){
        
        MlStatusApi mlStatusApi = new MlStatusApi(getActivity());
        details.addAll(mlStatusApi.getMlStatusList_Discover(0,FragmentID));
        
        if (details.size() > 0) {
            return true;
        }
        homepage_happenings_l.setBackgroundResource(0);
        actualListView.setVisibility(View.VISIBLE);
        return false;
    }

    /**
     * Waits one second off the UI thread, then refreshes the list and stops the spinner on the UI
     * thread. An interrupt only shortens the wait.
     */
    private class CloseAfterLoading extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
            super.onPostExecute(true);
        }
    }

    /**
     * doInBackground only starts the AQuery call, so onPostExecute runs as soon as the request is
     * queued, not when the response arrives.
     */
    private class GetDiscoverFeaturedList extends AsyncTask<Void, Void, Boolean> {

        private AQuery aq;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Hides the no-network indicators before each fetch. Nothing shown here makes them
            // visible again.
            noNetworkImage.setVisibility(View.INVISIBLE);
            noNetworkLabel.setVisibility(View.INVISIBLE);
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            aq = new AQuery(getActivity());

            Map<String,Object> nParams = new HashMap<>();

            Logger.d(THIS_FILE,"Get Discover "+actionAPI.getUserMsisdn());

            nParams.put("op", "getFeaturedUsers");
            // Reads the static domain at send time, so the latest spinner pick is used.
            nParams.put("domain", domain);
            Logger.d(THIS_FILE,nParams.toString());


            aq.ajax(WebURL.webapi, nParams, JSONObject.class, new AjaxCallback<JSONObject>(){

                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {

                    Log.d(THIS_FILE, "Response: " + url + "    " + status.getError()+" StatusCode: "+status.getCode());

                    // Any code other than 200, including failed connections, only closes the
                    // spinner through CloseAfterLoading; the list is left as it was.
                    if (status.getCode() == 200) {
                        processLatestBommList(object);
                    }
                    else {
                        new CloseAfterLoading().execute();
                    }
                }

            }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key",new PreferencesWrapper(getContext()).getApiKey()));

            // The result does not depend on the request, which is still in flight here.
            return true;
        }
        @Override
        protected void onPostExecute(Boolean results) {

            super.onPostExecute(results);
            // Clears the adapter's shared selection once the request is queued, so later follows
            // cover only picks made after this.
            FollowAdapter.SelectedNickname.clear();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items other screens added, so only the search menu remains.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_search, menu);
        MainApplication.createSearchView(menu, inflater);
    }

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {

             return super.onOptionsItemSelected(item);
     }

    /**
     * Does nothing when the fragment is detached or the host is not a HomeActivity; otherwise it
     * hands the fragment over with the tag "50".
     */
    private void switchFragment(Fragment frag) {

        Activity a = getActivity();

        if (a == null) return;

        if (a instanceof HomeActivity) {
            HomeActivity ra = (HomeActivity) a;
            ra.switchContent(frag,"50");
        }
    }

    /**
     * Creates a new receiver on each call and keeps it in receiver for onPause.
     * RECEIVER_NOT_EXPORTED means only broadcasts from this app are delivered.
     */
    private void RegisterReceiver() {
        // register the receiver to listen for featured list updates
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                 if ("com.belvafen.circle.app.fragment.discover.featurelist".equalsIgnoreCase(intent.getAction()))
                 {
                     // Reloads from the store only, with no server call, then updates the list and
                     // stops the spinner.
                     loadInbox();
                     mAdapter.notifyDataSetChanged();
                     homepage_happenings_l.setBackgroundResource(0);
                     mSwipeRefreshLayout.setRefreshing(false);
                 }
                
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belvafen.circle.app.fragment.discover.featurelist");
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void closeKeyboard() {
    }

    /**
     * Called by FollowAdapter. The follow button is enabled only while at least one nickname is
     * selected in the adapter's shared list.
     */
    @Override
    public void validateEntry() {
        if (FollowAdapter.SelectedNickname.size() > 0) {
            follow_button.setEnabled(true);
        }
        else {
            follow_button.setEnabled(false);
        }
    }
}
