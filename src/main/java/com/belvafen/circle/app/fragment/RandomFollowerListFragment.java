/*
 * Shows a list of randomly chosen users fetched from the web API, and lets the user open one
 * user's profile or go to search. onCreateView wires the views and an adapter bound to the shared
 * details list. onResume and a swipe refresh each start GetDataTask, which posts a
 * getRandomUsersInfo request with the stored session key. The reply callback rebuilds details from
 * the response's data array and toggles the loading and no-network views. Tapping a row passes the
 * name through the host activity's intent and swaps in the profile fragment through HomeActivity.
 */
package com.belvafen.circle.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomFollowerListFragment extends Fragment{

    private AQuery aq;
    /**
     * Holder for the row being built in the reply loop; a fresh instance is made for each row, so
     * every entry added to details is a distinct object.
     */
    private FollowDetails GlobalDetail;
    private FollowAdapter mAdapter;
    /**
     * The same list object the adapter reads. It is filled in place and followed by
     * notifyDataSetChanged, so it must not be reassigned after onCreateView.
     */
    private ArrayList<FollowDetails> details;
    private ListView ProfileList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebURLApi WebURL;
    private TextView loadingtext,noNetworkLabel;
    private ImageView noNetworkImage;
    private RelativeLayout findfollowerL;
    private ProgressBar loadingbar;

    /**
     * Parses jsonString into a JSONObject. A parse error is printed and otherwise ignored, and
     * nothing from the string is stored on the fragment.
     */
    public RandomFollowerListFragment(String jsonString){

        try {
            new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public RandomFollowerListFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.activity_find_follower_list,null,false);
        WebURL =new WebURLApi(getActivity());
        getActivity().setTitle(LocaleController.getString("find_follower",R.string.find_follower));
        findfollowerL=(RelativeLayout) v.findViewById(R.id.findfollower_layout);
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pull_refresh_list_kwho_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the background before reloading; the reply callback ends the refresh
                // spinner in both the success and the failure branch.
                findfollowerL.setBackgroundResource(0);
                new GetDataTask().execute();
            }
        });



        ProfileList=(ListView) v.findViewById(R.id.pull_refresh_list_kwho);

        // The stored nickname is the case-adjusted display name, e.g. "Alice", not the raw server
        // value.
        ProfileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list carries no header row, so the click position indexes details directly.
                getActivity().getIntent().putExtra("nickname", details.get(position).getName().toString());
                switchFragment(new FrenProfileFragment());


            }
        });


        this.registerForContextMenu(ProfileList);
        details        = new ArrayList<FollowDetails>();
        mAdapter       = new FollowAdapter(details, this.getActivity(), getActivity(), false,"RandomFollowerListFragment");
        loadingtext=(TextView)v.findViewById(R.id.findfolower_loading_list_label);
        loadingbar=(ProgressBar)v.findViewById(R.id.find_follower_loading_list_progress);
        // Loading views start visible and stay so until the first reply hides them.
        loadingbar.setVisibility(View.VISIBLE);
        loadingtext.setVisibility(View.VISIBLE);
        noNetworkImage=(ImageView)v.findViewById(R.id.find_follower_nonetwork_image);
        noNetworkLabel=(TextView)v.findViewById(R.id.find_follower_nonetwork_label);
        ProfileList.setAdapter(mAdapter);

        return v;
    }

    private class GetDataTask extends AsyncTask<Void, Void, Boolean> {


        /**
         * Per-task fields written from inside the reply callback rather than in doInBackground
         * itself.
         */
        JSONArray ja = null;

        String thumburl;

        @Override
        protected void onPreExecute() {
            // Hides the no-network views before each attempt; only the failure branch of the
            // callback shows them again.
            noNetworkImage.setVisibility(View.INVISIBLE);
            noNetworkLabel.setVisibility(View.INVISIBLE);
        }
        @Override
        protected Boolean doInBackground(Void... params) {


            // aq is replaced on every load, so overlapping refreshes share and overwrite the same
            // instance.
            aq      = new AQuery(getActivity());
            Map<String, Object> mrequestParams = new HashMap<String, Object>();
            // The session key comes from the locally stored account profile and is sent as mkey.
            Account dbAccount = new Account(); dbAccount.LoadProfileFromDB(getActivity());
            mrequestParams.put("op", "getRandomUsersInfo");
            mrequestParams.put("mkey",dbAccount.getSessionKey());


            // ajax queues the request and returns, so doInBackground returns true at once and
            // onPostExecute runs before any reply arrives. All list and view updates therefore
            // happen in this callback.
            aq.ajax(WebURL.webapi, mrequestParams, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {

                    // Only HTTP 200 counts as a reply; any other status code takes the else branch
                    // and is treated as no network.
                    if (status.getCode() == 200) {


                        try {

                            if (object != null) {

                                // When object is null or rdesc is not "OK", details keeps its
                                // previous rows, yet the loading views are still hidden below.
                                if (object.get("rdesc").toString().equals("OK")) {

                                    ja = object.getJSONArray("data");
                                    Logger.d("Test 2", ja.toString());
                                    details.clear();

                                    for (int i = 0; i < ja.length(); i++) {
                                        Logger.d("Test 3", ja.getJSONObject(i).toString());


                                        GlobalDetail = new FollowDetails();


                                        // Capitalises the first letter and lower-cases the rest,
                                        // e.g. "aLiCe" becomes "A" + "lice" = "Alice".
                                        GlobalDetail.setName(ja.getJSONObject(i).getString("nickname").substring(0, 1).toUpperCase() + ja.getJSONObject(i).getString("nickname").substring(1).toLowerCase());

                                        // The server's default status text is shown as the localized default
                                        if (ja.getJSONObject(i).getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!")) {
                                            GlobalDetail.setDesc(LocaleController.formatString("default_kast", R.string.default_kast));
                                        } else {

                                            GlobalDetail.setDesc(ja.getJSONObject(i).getString("mlstatus"));
                                        }

                                        GlobalDetail.setTime(ja.getJSONObject(i).getString("timestamp"));

                                        // The thumbnail URL uses the raw nickname, e.g. thumb_url
                                        // followed by "aLiCe", not the display form set above.
                                        thumburl = WebURL.thumb_url + ja.getJSONObject(i).getString("nickname");

                                        GlobalDetail.setIcon(thumburl);


                                        details.add(GlobalDetail);
                                    }

                                }
                            }

                        } catch (JSONException e) {
                            // A missing or malformed field stops the loop; rows added before it
                            // stay in details and are still shown.
                            e.printStackTrace();
                        }

                        findfollowerL.setBackgroundResource(0);
                        loadingtext.setVisibility(View.GONE);
                        loadingbar.setVisibility(View.GONE);


                        mAdapter.notifyDataSetChanged();

                        mSwipeRefreshLayout.setRefreshing(false);
                    }else
                    {

                        details.clear();
                        mAdapter.notifyDataSetChanged();
                        loadingbar.setVisibility(View.INVISIBLE);
                        loadingtext.setVisibility(View.INVISIBLE);
                        // The no-network views are made visible only on this path.
                        noNetworkImage.setVisibility(View.VISIBLE);
                        noNetworkLabel.setVisibility(View.VISIBLE);
                        // details is cleared before notifyDataSetChanged, so the adapter drops
                        // the old rows at once.
                        mSwipeRefreshLayout.setRefreshing(false);
                        findfollowerL.setBackgroundColor(0x00000000);



                    }
                }
            });

            return true;

        }


        @Override
        protected void onPostExecute(Boolean result) {

            super.onPostExecute(result);


        }
    }

    /**
     * Fetches and decodes an image with a blocking network read, so it has to be called off the
     * main thread. Any failure, such as a bad URL, an I/O error or undecodable data, yields null.
     * The stream is closed by try-with-resources.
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

        // Clearing first leaves only this fragment's menu items in the bar.
        menu.clear();

        inflater.inflate(R.menu.activity_following, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.menu_search:
                switchFragment(new SearchFragment());
                break;
        }
        // The search case still falls through to super, whose return value is passed back.
        return super.onOptionsItemSelected(item);
    }



    /**
     * Does nothing when the fragment is detached or the host is not a HomeActivity. "59" is passed
     * unchanged as switchContent's second argument.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof HomeActivity) {
            HomeActivity ra = (HomeActivity) getActivity();
            ra.switchContent(fragment, "59");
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

        // Reloads on every resume, including the first display after onCreateView, so returning
        // from a profile fetches a new random set.
        new GetDataTask().execute();

    }

    @Override
    public void onStop() {

        super.onStop();


    }
}
