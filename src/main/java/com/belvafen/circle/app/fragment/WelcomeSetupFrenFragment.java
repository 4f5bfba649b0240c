/*
 * A setup screen loads a short list of featured users from the web API, shows them in a
 * pull-to-refresh list where the user picks whom to follow, and then opens the tutorial. Each
 * resume and each pull starts GetDataTask, whose AQuery callback rebuilds the static details list,
 * clears the adapter's static FollowAdapter.SelectedNickname selection and toggles the loader and
 * no-network views. The adapter reports selection changes through validateEntry, which enables
 * Next only while at least one nickname is selected. Next queues one delayed follow request per
 * selected nickname and then replaces the task with TutorialActivity; Skip does the same switch
 * without sending anything.
 */
package com.belvafen.circle.app.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.activity.TutorialActivity;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeSetupFrenFragment extends Fragment implements FollowAdapter.FollowAdapterCallBack {

    private static String THIS_FILE = "Setup Fren Fragment";
    /**
     * Replaced with a new AQuery bound to the current activity at the start of every fetch.
     */
    private AQuery aq;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProgressDialog dialog;

    private ImageView noNetworkImage;
    private TextView noNetworkLabel;

    private FollowAdapter mAdapter;
    /**
     * Static, so it is shared by every instance of this fragment; onCreateView swaps in a fresh
     * list and passes it to the adapter, and the fetch callback clears and refills it in place
     * before notifying that adapter.
     */
    private static ArrayList<FollowDetails> details;
    /**
     * Scratch holder reassigned once per featured entry while the list is rebuilt; after the loop
     * it points at the last row added.
     */
    private FollowDetails GlobalDetail;

    private ListView ProfileList;

    private int CounterI = 0;

    private TextView loadingtext;
    private RelativeLayout findfollowerL;
    private ProgressBar loadingbar;
    private Button next_button;
    private Button skip_button;

    /**
     * Supplies the webapi endpoint for the fetch and the thumb_url prefix for row icons.
     */
    private WebURLApi WebURL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the container.
        final View rootView = inflater.inflate(R.layout.activity_find_new_follower_list, null, false);
        WebURL = new WebURLApi(getActivity());
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(LocaleController.getString("setup_following_title", R.string.setup_following_title));
        //Initiate
        findfollowerL = (RelativeLayout)rootView.findViewById(R.id.findfollower_layout);
        next_button = (Button)rootView.findViewById(R.id.next);
        skip_button = (Button)rootView.findViewById(R.id.setup_following_skip_button);
        mSwipeRefreshLayout = ( SwipeRefreshLayout)rootView.findViewById(R.id.pull_refresh_list_kwho_layout);
        ProfileList = (ListView)rootView.findViewById(R.id.pull_refresh_list_kwho);
        ProfileList.setItemsCanFocus(false);

        //Listener
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                      @Override
                                                      public void onRefresh() {
                                                          // Drops the layout's background before reloading;
                                                          // the success path clears it the same way.
                                                          findfollowerL.setBackgroundResource(0);
                                                          // Clears the selection before the refetch so no
                                                          // nickname picked from the old rows can be submitted
                                                          // by Next while the new list loads.
                                                          FollowAdapter.SelectedNickname.clear();
                                                          new GetDataTask().execute();
                                                      }
                                                  }
        );

        // The follow requests are only queued on a Handler before the activity finishes, so they
        // fire after this screen is gone, through the ActionApi built when Next was clicked.
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("ClickNext" , "ClickNext");
                // follow the selected users
                SubmitNick2Follow(FollowAdapter.SelectedNickname);
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                // NEW_TASK plus CLEAR_TASK empties the current task, so Back from the tutorial
                // cannot return to this setup screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Carries the host activity's intent extras on to the tutorial.
                intent.putExtras(getActivity().getIntent());
                startActivity(intent);
                getActivity().finish();
            }
        });

        // Same navigation as Next, but it ignores the selection and sends no follow requests.
        skip_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TutorialActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtras(getActivity().getIntent());
                startActivity(intent);
                getActivity().finish();

            }
        });

        registerForContextMenu(ProfileList);

        details = new ArrayList<FollowDetails>();
        // The fragment itself is the adapter's callback, receiving validateEntry and closeKeyboard
        // calls.
        mAdapter = new FollowAdapter(this, details, getActivity(), getActivity(), true, "WelcomeSetupFrenFragment");

        loadingtext = (TextView)rootView.findViewById(R.id.findfolower_loading_list_label);
        loadingbar = (ProgressBar)rootView.findViewById(R.id.find_follower_loading_list_progress);
        // The loader stays visible until the first fetch finishes; later refreshes rely on the
        // swipe spinner instead, since onPreExecute does not show these again.
        loadingbar.setVisibility(View.VISIBLE);
        loadingtext.setVisibility(View.VISIBLE);
        noNetworkImage = (ImageView)rootView.findViewById(R.id.find_follower_nonetwork_image);
        noNetworkLabel = (TextView)rootView.findViewById(R.id.find_follower_nonetwork_label);
        ProfileList.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Sends one follow request per nickname, one second apart on the main thread's queue; an empty
     * list sends nothing.
     */
    public void SubmitNick2Follow(List<String> listnick2follow){

        // One ActionApi is shared by every queued request.
        final ActionApi actionApi = new ActionApi(getActivity());
        // A Handler made without a Looper uses the calling thread's looper; from the click
        // listener that is the main thread, so each send runs on it.
        Handler handler = new Handler();
        for (int i=0 ;i<listnick2follow.size();i++){
            // Each nickname is copied into a final local now, so clearing or changing the list
            // afterwards does not alter requests already queued.
            final String nick = listnick2follow.get(i).toString();
            handler.postDelayed(new Runnable() {
                public void run() {
                    actionApi.sendMultipleFollow(nick);
                    Logger.d("Sending", nick);
                }
            }, (i + 1) * 1000);
        }
    }

    /**
     * Opens the URL's content as a stream and decodes it into a Drawable; try-with-resources
     * closes the stream. Any exception, including Android rejecting network access on the main
     * thread, yields null, so call it from a background thread.
     */
    public static Drawable LoadImageFromWebOperations(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            return Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item already in the menu at this point, including any the host activity
        // added.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search opens only through switchFragment, and the item is still passed on to the
        // superclass.
        if(item.getItemId() == R.id.menu_search) {
            switchFragment(new SearchFragment());
        }
        return super.onOptionsItemSelected(item);
    }

    private void switchFragment(Fragment fragment) {
        // A detached fragment has no host to switch, so the request is dropped.
        if (getActivity() == null)
            return;


        // Only a SetupActivity host can swap content; any other host leaves the screen unchanged.
        if(getActivity() instanceof SetupActivity) {
            ((SetupActivity)getActivity()).switchContent(fragment, "44");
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
        // Runs on every resume, so returning to this screen reloads the list and, on success,
        // empties the selection.
        new GetDataTask().execute();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void validateEntry() {
        // Next's state before the adapter first calls this comes from the layout; after that it is
        // enabled only with one or more nicknames selected.
        if(FollowAdapter.SelectedNickname.size() > 0) {
            next_button.setEnabled(true);
        } else {
            next_button.setEnabled(false);
        }
    }

    @Override
    public void closeKeyboard() {

    }

    /**
     * doInBackground only queues an AQuery request and returns at once, and AQuery delivers its
     * callback on the UI thread, so all list and view updates happen in that callback rather than
     * in onPostExecute.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Boolean> {

        AjaxStatus status;
        JSONArray ja = null;
        JSONObject jo = null;
        /**
         * Rebuilt for each entry from the thumb prefix and that entry's nickname.
         */
        String thumburl;


        @Override
        protected void onPreExecute() {
            // Hides any earlier no-network state before each fetch.
            noNetworkImage.setVisibility(View.INVISIBLE);
            noNetworkLabel.setVisibility(View.INVISIBLE);
            Logger.d("Test 2", "PreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... urls) {
            Logger.d("Test 2" , "doInBackground");
            boolean result = true;
            aq = new AQuery(getActivity());
            Map<String, Object> params = new HashMap<String,Object>();

            Account acct = new Account();
            // The account is reloaded from the database on every fetch, so its msisdn and lkey
            // reflect whatever is stored now.
            acct.LoadProfileFromDB(getActivity());

            params.put("op" , "getFeaturedUsers");
            params.put("msisdn" , acct.getMsisdn());
            // Asks the server for five featured users, sent as a string.
            params.put("count" , "5");
            params.put("lkey" , acct.getLKey());

            // Posts the params map to the API endpoint and parses the reply as a JSONObject; the
            // two headers chained onto the callback are sent with the request.
            aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {

                    // A non-200 status, a null body or an rdesc other than "OK" shows the
                    // no-network state and stops the loading indicator.
                    if (status.getCode()==200 && object != null && "OK".equals(object.optString("rdesc"))){
                        if (object != null) {
                            Logger.d("Test 2" , "Not null");

                            try {
                                if(object.get("rdesc").toString().equals("OK")){
                                    Logger.d("Test 2" , String.valueOf(object).toString());

                                    JSONObject dataobj = object.getJSONObject("data");
                                    ja = dataobj.getJSONArray("featured");
                                    Logger.d("Test 2" , ja.toString());

                                    // The list and selection are cleared before the rebuild, so
                                    // repeated refreshes never stack duplicate rows or keep picks
                                    // from replaced rows.
                                    details.clear();
                                    FollowAdapter.SelectedNickname.clear();
                                    mSwipeRefreshLayout.refreshDrawableState();
                                    for (int i = 0 ; i < ja.length() ; i++){
                                        Logger.d("Test 3" , ja.getJSONObject(i).toString());
                                        GlobalDetail = new FollowDetails();
                                        // Capitalises only the first letter and lowercases the
                                        // rest, e.g. "aLICE" becomes "Alice".
                                        GlobalDetail.setName(ja.getJSONObject(i).getString("nickname").substring(0, 1).toUpperCase() + ja.getJSONObject(i).getString("nickname").substring(1).toLowerCase());
                                        // Replace the server's default status text with the localized one
                                        if (ja.getJSONObject(i).getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!")){
                                            GlobalDetail.setDesc(LocaleController.getString("default_kast" , R.string.default_kast));
                                        }else{
                                            GlobalDetail.setDesc(ja.getJSONObject(i).getString("mlstatus"));
                                        }
                                        // The timestamp is stored as the raw string from the
                                        // reply.
                                        GlobalDetail.setTime(ja.getJSONObject(i).getString("timestamp"));
                                        // Uses the nickname as received, not the recased display
                                        // name, so "aLICE" gives thumb_url + "aLICE".
                                        thumburl = WebURL.thumb_url + ja.getJSONObject(i).getString("nickname");
                                        GlobalDetail.setIcon(thumburl);
                                        details.add(GlobalDetail);
                                    }

                                    // Runs after the loop, so an empty featured array also
                                    // hides the loading text and bar and the refresh spinner.
                                    findfollowerL.setBackgroundResource(0);
                                    loadingtext.setVisibility(View.GONE);
                                    loadingbar.setVisibility(View.GONE);

                                    // Notify the adapter and stop the refresh indicator
                                    mAdapter.notifyDataSetChanged();
                                    // Stops the pull-to-refresh spinner when this fetch came from
                                    // a pull.
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            } catch (JSONException e) {
                                // A missing field hides the loader and shows the no-network state.
                                // Rows added before the failing entry are cleared before the
                                // adapter is notified, so the list shows none of them.
                                e.printStackTrace();
                                details.clear();
                                mAdapter.notifyDataSetChanged();
                                Logger.d("Test 2" , "Trial Fail");
                                loadingbar.setVisibility(View.INVISIBLE);
                                loadingtext.setVisibility(View.INVISIBLE);
                                noNetworkImage.setVisibility(View.VISIBLE);
                                noNetworkLabel.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                FollowAdapter.SelectedNickname.clear();
                            }
                        }
                    }else{
                        // This path does not clear details, so rows from an earlier successful
                        // load stay in the list behind the no-network views while their selection
                        // is cleared.
                        Logger.d("Test 2" , "Error");
                        FollowAdapter.SelectedNickname.clear();
                        // Redraws the rows so none still shows as selected.
                        mAdapter.notifyDataSetChanged();
                        loadingbar.setVisibility(View.INVISIBLE);
                        loadingtext.setVisibility(View.INVISIBLE);
                        noNetworkImage.setVisibility(View.VISIBLE);
                        noNetworkLabel.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.refreshDrawableState();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }.header("x-app-key", "YOUR_APP_KEY")
                    .header("x-api-key" , new PreferencesWrapper(getContext()).getApiKey())
            );
            // Always true, since it is set before the request is queued and never changed; the
            // outcome is handled only by the callback.
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // Does no work, so the task's completion carries no UI update of its own.
            super.onPostExecute(result);
        }
    }
}
