/*
 * Lists the followers of one nickname in a pull-to-refresh ListView. The nickname comes from a
 * JSON string given to the constructor or from the activity intent extra "nickname_follow".
 * onCreateView copies the constructor value into that extra and reads it back, so an instance made
 * with the no-argument constructor still finds it. A FollowApi bound to the nickname reports
 * through an OnUpdateFollow listener. A JSON reply is filtered into details by
 * processFollowerList, then LoadFollowingList redraws the list and stops the spinner; a failure
 * shows an error label. For the signed-in account's own nickname the rows come from the local
 * database instead.
 */
package com.belvafen.circle.app.fragment;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.OnUpdateFollow;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OthersFollowerListFragment extends Fragment
{
    
    private ListView ProfileList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FollowAdapter mAdapter;
    /**
     * Backing list handed to mAdapter. Both loaders clear and refill this same instance and then
     * notify the adapter, so it must be changed in place and never replaced.
     */
    private ArrayList<FollowDetails> details;
    private int offset = 0;
    private int limit = 50;
    /**
     * Holds the entry being built for the current row. A new FollowDetails is created for every
     * row, so list items never share one object.
     */
    private FollowDetails GlobalDetail;
    private RelativeLayout findfollowerL;
    private LinearLayout follower_list_tutorial_layout;
    private TextView loadingtext;
    private String nickname_follow;
    private WebURLApi WebURL;
    private ImageView noNetworkImage;
    private TextView noNetworkLabel;
    private FollowApi followApi;
    
    public OthersFollowerListFragment()
    {
        
    }
    
    /**
     * Reads only the optional "nickname" key. Malformed JSON is printed and leaves nickname_follow
     * null, and onCreateView then relies on the intent extra alone.
     */
    public OthersFollowerListFragment(String parameters)
    {
        try
        {
            JSONObject json = new JSONObject(parameters);
            
            if (!json.isNull("nickname"))
                this.nickname_follow = json.getString("nickname");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Stores the constructor value in the intent, so the lookup below has a single source
        // whichever constructor made this instance.
        if (nickname_follow != null)
        {
            getActivity().getIntent().putExtra("nickname_follow", nickname_follow);
        }
        
        // With no nickname from either source, the fragment pops itself off the back stack and
        // returns no view.
        if (getActivity().getIntent().getStringExtra("nickname_follow") == null)
        {
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        nickname_follow = getActivity().getIntent().getStringExtra("nickname_follow");
        final View v = inflater.inflate(R.layout.activity_find_follower_list, null, false);
        WebURL = new WebURLApi(getActivity());
        getActivity().setTitle(LocaleController.getString("follow_follower", R.string.follow_follower));
        
        findfollowerL = (RelativeLayout) v.findViewById(R.id.findfollower_layout);
        follower_list_tutorial_layout = (LinearLayout) v.findViewById(R.id.follower_list_tutorial_layout);
        
        // The API object is tied to this nickname, and its listener is the only way results reach
        // the list.
        followApi = new FollowApi(nickname_follow);
        followApi.setListener(new OnUpdateFollow()
        {
            
            // Success with a JSON body: parse it, then refresh.
            @Override
            public void completeUpdateFollower(JSONObject json)
            {
                processFollowerList(json);
            }

            // Success without a body: skip parsing and only refresh. The refresh reloads from the
            // database only when the nickname is the signed-in account's own.
            @Override
            public void completeUpdateFollower()
            {
                LoadFollowingList();
                
            }

            // Stops the spinner and shows the internet error in the loading label, which
            // executeUpdateFollow hid before the request.
            @Override
            public void failUpdateFollower()
            {
                mSwipeRefreshLayout.setRefreshing(false);
                loadingtext.setVisibility(View.VISIBLE);
                loadingtext.setText(LocaleController.getString("error_internet", R.string.error_internet));
            }

            // Following-side callbacks do nothing here, since executeUpdateFollow only ever calls
            // updateFollower.
            @Override
            public void completeUpdateFollowing(JSONObject json)
            {
                
            }

            @Override
            public void completeUpdateFollowing()
            {
                
            }

            @Override
            public void failUpdateFollowing()
            {
                
            }
        
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pull_refresh_list_kwho_refresh_layout);
        // Resolves the theme attribute ColorTheme to a resource id, following references because
        // the third argument is true, so the refresh spinner uses the theme's colour.
        TypedValue typedValue = new TypedValue();
        this.getActivity().getTheme().resolveAttribute(R.attr.ColorTheme, typedValue, true);
        mSwipeRefreshLayout.setColorSchemeResources(typedValue.resourceId);
        // A swipe starts the same request as the initial load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                executeUpdateFollow();
            }
            
        });
        
        ProfileList = (ListView) v.findViewById(R.id.pull_refresh_list_kwho);
        
        registerForContextMenu(ProfileList);
        
        details = new ArrayList<FollowDetails>();
        
        // The adapter gets the details list itself, so later changes to it show after
        // notifyDataSetChanged.
        mAdapter = new FollowAdapter(details, getActivity(), getActivity(), false,"OthersFollowerListFragment");
        loadingtext = (TextView) v.findViewById(R.id.findfolower_loading_list_label);
        noNetworkImage = (ImageView)v.findViewById(R.id.find_follower_nonetwork_image);
        noNetworkLabel = (TextView) v.findViewById(R.id.find_follower_nonetwork_label);
        ProfileList.setAdapter(mAdapter);
        
        details.clear();
        
        executeUpdateFollow();
        return v;
    }

    /**
     * Hides any earlier error text, then asks for followers. The result arrives later through the
     * listener set in onCreateView, so followApi and loadingtext must already exist.
     */
    private void executeUpdateFollow()
    {
        
        loadingtext.setVisibility(View.GONE);
        followApi.updateFollower();
    }
    
    /**
     * Opens the URL and decodes the stream into a Drawable. Any exception, such as a malformed URL
     * or an unreadable stream, returns null. It performs network I/O on the calling thread, and
     * Android rejects that on the main thread.
     */
    public static Drawable LoadImageFromWebOperations(String url)
    {
        try (InputStream is = (InputStream) new URL(url).getContent())
        {
            return Drawable.createFromStream(is, "src name");
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Last step of each successful load. For the account's own nickname, the rows just parsed are
     * discarded and replaced with database rows; for anyone else the parsed rows stay. Then the
     * no-network views are hidden, the list is redrawn and the spinner stops.
     */
    private void LoadFollowingList()
    {
        if (nickname_follow.equalsIgnoreCase(MainApplication.getAccount().getNickname()))
            LoadListfromDB();
        
        noNetworkImage.setVisibility(View.INVISIBLE);
        noNetworkLabel.setVisibility(View.INVISIBLE);
        mAdapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }
    
    /**
     * Rebuilds details from the local follower table. For each row a second query fetches that
     * nickname's status id, and only rows whose status id exists and is not "0" are kept.
     */
    private void LoadListfromDB()
    {
        details.clear();
        
        Cursor cursor_follower = MainApplication.database.getAllFollower();
        try
        {
            if (cursor_follower.getCount() > 0 && cursor_follower != null)
            {
                cursor_follower.moveToFirst();
                while (cursor_follower.isAfterLast() == false)
                {
                    GlobalDetail = new FollowDetails();
                    GlobalDetail.setName(cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_NICKNAME)));
                    GlobalDetail.setDesc(cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_MLSTATUS)));
                    GlobalDetail.setTime(cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_MLSTATUS_TIME)));
                    GlobalDetail.setSub(cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_MSISDN)));
                    // The avatar URL is thumb_url followed directly by the raw nickname.
                    String icon = WebURL.thumb_url + cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_NICKNAME));
                    GlobalDetail.setIcon(icon);
                    
                    // This per-row cursor is closed in the inner finally even if reading it
                    // throws.
                    Cursor cursor_follow_info = MainApplication.database.getFollowInfo(cursor_follower.getString(cursor_follower.getColumnIndex(Follower.USER_NICKNAME)));
                    try
                    {
                        if (cursor_follow_info != null && cursor_follow_info.getCount() != 0)
                        {
                            cursor_follow_info.moveToFirst();
                            GlobalDetail.setStatus_id(cursor_follow_info.getString(cursor_follow_info.getColumnIndex(Follower.USER_STATUSID)));
                        }
                        else
                        {
                            GlobalDetail.setStatus_id(null);
                        }
                        
                        if (GlobalDetail.getStatus_id() != null && !GlobalDetail.getStatus_id().equalsIgnoreCase("0"))
                        {
                            details.add(GlobalDetail);
                        }
                        
                        // The outer cursor moves on whether or not the row was kept, so filtered
                        // rows cannot stall the loop.
                        cursor_follower.moveToNext();
                    }
                    finally
                    {
                        if (cursor_follow_info != null)
                            cursor_follow_info.close();
                    }
                }
            }
        }
        finally
        {
            if (cursor_follower != null)
                cursor_follower.close();
        }
    }
    
    /**
     * Converts the "follower" array into details. If the array is missing, the exception is raised
     * before details.clear(), so the previous rows stay on screen and the error label is shown. A
     * bad entry partway through leaves the entries added so far.
     */
    private void processFollowerList(JSONObject jsonObj)
    {
        JSONArray followerArray = new JSONArray();
        
        try
        {
            followerArray = jsonObj.getJSONArray(Follower.FOLLOWER);
            
            details.clear();
            for (int i = 0; i < followerArray.length(); i++)
            {
                if (!followerArray.isNull(i))
                {
                    JSONObject followerJson = followerArray.getJSONObject(i);
                    
                    // Entries are skipped when the nickname is JSON null, the literal text "null",
                    // or reduced to an empty string by General.parseNickname.
                    if (followerJson.isNull("nickname"))
                        continue;
                    
                    if (followerJson.getString("nickname").equalsIgnoreCase("null"))
                        continue;
                    
                    if (General.parseNickname(followerJson.getString("nickname"), true).equalsIgnoreCase(""))
                        continue;
                    
                    boolean isNormal = true;
                    
                    // A nickname with a blank part before its first dot is logged and dropped. For
                    // example ".abc" splits into ["", "abc"] and is dropped, while "a.b" and
                    // "abc." (which splits to ["abc"]) are kept.
                    if (followerJson.getString("nickname").contains("."))
                    {
                        String[] splits = followerJson.getString("nickname").split("\\.");
                        if (splits.length > 1 && (splits[0].trim().equalsIgnoreCase("")))
                        {
                            isNormal = false;
                            Logger.d("Not Normal", followerJson.getString("nickname"));
                        }
                    }
                    
                    if (isNormal)
                    {
                        Logger.d("Follower List ", followerJson.getString("nickname"));
                        // Falls back to the default status text when mlstatus is null or equals
                        // either of the two fixed texts, compared without case. Any other mlstatus
                        // is shown as sent.
                        String kast = LocaleController.getString("default_kast", R.string.default_kast);
                        if (!followerJson.isNull("mlstatus"))
                        {
                            
                            if (followerJson.getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!"))
                            {
                                kast = LocaleController.getString("default_kast", R.string.default_kast);
                            }
                            else if (followerJson.getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!!"))
                            {
                                kast = LocaleController.getString("default_kast", R.string.default_kast);
                            }
                            else
                            {
                                kast = followerJson.getString("mlstatus");
                            }
                        }
                        
                        GlobalDetail = new FollowDetails();
                        // Display name is the first character upper-cased and the rest
                        // lower-cased, so "aLICE" becomes "Alice". A one-character nickname gives
                        // an empty second part.
                        GlobalDetail.setName(followerJson.getString("nickname").substring(0, 1).toUpperCase() + followerJson.getString("nickname").substring(1).toLowerCase());
                        GlobalDetail.setDesc(kast);
                        if (!followerJson.isNull("timestamp"))
                            GlobalDetail.setTime(followerJson.getString("timestamp"));
                        
                        String icon = WebURL.thumb_url + followerJson.getString("nickname");
                        GlobalDetail.setIcon(icon);
                        if (!followerJson.isNull("status_id"))
                            GlobalDetail.setStatus_id(followerJson.getString("status_id"));
                        else
                            GlobalDetail.setStatus_id(null);
                        
                        // Only entries with a status_id other than "0" are listed. The id is still
                        // set on entries that are dropped.
                        if (!followerJson.isNull("status_id") && !followerJson.getString("status_id").toString().equalsIgnoreCase("0"))
                        {
                            details.add(GlobalDetail);
                        }
                    }
                }
            }
            
            // Runs only after the whole array is parsed. For the account's own nickname it
            // replaces these rows with database rows.
            LoadFollowingList();
        }
        catch (JSONException e)
        {
            
            e.printStackTrace();
            mSwipeRefreshLayout.setRefreshing(false);
            loadingtext.setVisibility(View.VISIBLE);
            loadingtext.setText(LocaleController.getString("error_internet", R.string.error_internet));
        }
        
    }
    
    /**
     * Clears the menu before inflating, so items already in it are not kept alongside this
     * fragment's items; the shared search view is then attached.
     */
    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
    {
        super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
        
        paramMenu.clear();
        
        paramMenuInflater.inflate(R.menu.activity_following, paramMenu);
        
        MainApplication.createSearchView(paramMenu, paramMenuInflater);
    }   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    /**
     * Collapses the shared search view inside this fragment's view each time it returns to the
     * foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        MainApplication.collapseSearchView(getView());
        
    }   
    
    @Override
    public void onStop()
    {
        super.onStop();
    }   
    
}
