/*
 * Lists the accounts a nickname follows, using the same layout, adapter and flow as the follower
 * list. The nickname still arrives by constructor JSON or the intent extra "nickname_follow". The
 * differences are these: the request is updateFollowing, only the following-side listener
 * callbacks act, JSON is read from the Follower.FOLLOWING array, and own-account rows come from
 * the local following table. Unlike the follower list, nicknames with a blank part before a dot
 * are not filtered out here.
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

public class OthersFollowingListFragment extends Fragment
{
    
    private ListView ProfileList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FollowAdapter mAdapter;
    /**
     * Shared with mAdapter by reference. Each loader clears and refills it, and the adapter is
     * notified afterwards.
     */
    private ArrayList<FollowDetails> details;
    private int offset = 0;
    private int limit = 50;
    /**
     * Receives a fresh FollowDetails for each row built in either loader.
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
    
    public OthersFollowingListFragment()
    {
        
    }
    
    /**
     * Takes only "nickname" from the JSON. On a parse error nickname_follow stays null, and the
     * intent extra decides whether a list is shown at all.
     */
    public OthersFollowingListFragment(String parameters)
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
        // Writing the value into the intent lets the single read below serve both constructors.
        if (nickname_follow != null)
        {
            getActivity().getIntent().putExtra("nickname_follow", nickname_follow);
        }
        
        // Without a nickname there is nothing to list, so the fragment removes itself and returns
        // null instead of a view.
        if (getActivity().getIntent().getStringExtra("nickname_follow") == null)
        {
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        nickname_follow = getActivity().getIntent().getStringExtra("nickname_follow");
        final View v = inflater.inflate(R.layout.activity_find_follower_list, null, false);
        WebURL = new WebURLApi(getActivity());
        // Same layout as the follower list; only the title differs.
        getActivity().setTitle(LocaleController.getString("follow_following", R.string.follow_following));
        
        findfollowerL = (RelativeLayout) v.findViewById(R.id.findfollower_layout);
        follower_list_tutorial_layout = (LinearLayout) v.findViewById(R.id.follower_list_tutorial_layout);
        
        followApi = new FollowApi(nickname_follow);
        // Only the three following-side callbacks act. The follower-side ones stay empty because
        // this fragment only calls updateFollowing.
        followApi.setListener(new OnUpdateFollow()
        {
            
            // Parses the following array from the reply, then refreshes.
            @Override
            public void completeUpdateFollowing(JSONObject json)
            {
                processFollowerList(json);
            }
            
            // On failure, stops the spinner and shows the internet error.
            @Override
            public void failUpdateFollowing()
            {
                mSwipeRefreshLayout.setRefreshing(false);
                loadingtext.setVisibility(View.VISIBLE);
                loadingtext.setText(LocaleController.getString("error_internet", R.string.error_internet));
            }
            
            // Reply without a JSON body: refresh only, which reloads from the database when the
            // nickname is the signed-in user's.
            @Override
            public void completeUpdateFollowing()
            {
                LoadFollowingList();
            }
            
            @Override
            public void completeUpdateFollower(JSONObject json)
            {
                
            }
            
            @Override
            public void completeUpdateFollower()
            {
                
            }
            
            @Override
            public void failUpdateFollower()
            {
                
            }
        });
        
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pull_refresh_list_kwho_refresh_layout);
        TypedValue typedValue = new TypedValue();
        // Looks up the theme's ColorTheme attribute and passes its resource id as the spinner
        // colour.
        this.getActivity().getTheme().resolveAttribute(R.attr.ColorTheme, typedValue, true);
        mSwipeRefreshLayout.setColorSchemeResources(typedValue.resourceId);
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
        
        // The adapter reads the same details list that the loaders rewrite.
        mAdapter = new FollowAdapter(details, getActivity(), getActivity(), false,"OthersFollowingListFragment");
        loadingtext = (TextView) v.findViewById(R.id.findfolower_loading_list_label);
        noNetworkImage = (ImageView) v.findViewById(R.id.find_follower_nonetwork_image);
        noNetworkLabel = (TextView) v.findViewById(R.id.find_follower_nonetwork_label);
        ProfileList.setAdapter(mAdapter);
        
        details.clear();
        // Starts the first request as soon as the view is ready; a pull to refresh repeats it.
        executeUpdateFollow();
        return v;
    }
    
    /**
     * Clears the error label before requesting the following list. The outcome returns through the
     * listener set up in onCreateView.
     */
    private void executeUpdateFollow()
    {
        loadingtext.setVisibility(View.GONE);
        followApi.updateFollowing();
    }
    
    /**
     * Fetches the URL and builds a Drawable from the stream, returning null on any exception. The
     * read blocks the thread that calls it.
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
     * Finishes each successful load. When the nickname equals the account's nickname, compared
     * without case, database rows overwrite the parsed ones. Then the list is redrawn, the
     * no-network views are hidden and the spinner stops.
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
     * Fills details from the local following table. Each nickname's status id is looked up in a
     * second query, and rows without one, or with "0", are dropped.
     */
    private void LoadListfromDB()
    {
        details.clear();
        
        Cursor cursor_following = MainApplication.database.getAllFollowing();
        try
        {
            if (cursor_following.getCount() > 0 && cursor_following != null)
            {
                cursor_following.moveToFirst();
                while (cursor_following.isAfterLast() == false)
                {
                    
                    GlobalDetail = new FollowDetails();
                    GlobalDetail.setName(cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_NICKNAME)));
                    GlobalDetail.setDesc(cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_MLSTATUS)));
                    GlobalDetail.setTime(cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_MLSTATUS_TIME)));
                    GlobalDetail.setSub(cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_MSISDN)));
                    String icon = WebURL.thumb_url + cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_NICKNAME));
                    GlobalDetail.setIcon(icon);
                    // The status cursor is opened once per row and closed in the finally below.
                    Cursor cursor_follow_info = MainApplication.database.getFollowInfo(cursor_following.getString(cursor_following.getColumnIndex(Follower.USER_NICKNAME)));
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
                        
                        // The outer cursor advances on every pass, so rows that are dropped are
                        // still passed.
                        cursor_following.moveToNext();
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
            if (cursor_following != null)
                cursor_following.close();
        }
    }
    
    /**
     * Reads the Follower.FOLLOWING array. A missing array throws before the list is cleared, so
     * the old rows remain and the error label appears.
     */
    private void processFollowerList(JSONObject jsonObj)
    {
        JSONArray followingArray = new JSONArray();
        
        try
        {
            followingArray = jsonObj.getJSONArray(Follower.FOLLOWING);
            details.clear();
            for (int i = 0; i < followingArray.length(); i++)
            {
                if (!followingArray.isNull(i))
                {
                    JSONObject followingJson = followingArray.getJSONObject(i);
                    
                    // Nicknames that are JSON null, the text "null", or empty after
                    // General.parseNickname are skipped.
                    if (followingJson.isNull("nickname"))
                        continue;
                    
                    if (followingJson.getString("nickname").equalsIgnoreCase("null"))
                        continue;
                    
                    if (General.parseNickname(followingJson.getString("nickname"), true).equalsIgnoreCase(""))
                        continue;
                    
                    Logger.d("Follower List ", followingJson.getString("nickname"));
                    // The default status text replaces a null mlstatus and two fixed texts,
                    // compared without case. Other values are shown unchanged.
                    String kast = LocaleController.getString("default_kast", R.string.default_kast);
                    if (!followingJson.isNull("mlstatus"))
                    {
                        if (followingJson.getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!"))
                        {
                            kast = LocaleController.getString("default_kast", R.string.default_kast);
                        }
                        else if (followingJson.getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!!"))
                        {
                            kast = LocaleController.getString("default_kast", R.string.default_kast);
                        }
                        else
                        {
                            kast = followingJson.getString("mlstatus");
                        }
                    }
                    
                    GlobalDetail = new FollowDetails();
                    // Capitalises the first letter and lower-cases the rest, so "bOB" is shown as
                    // "Bob".
                    GlobalDetail.setName(followingJson.getString("nickname").substring(0, 1).toUpperCase() + followingJson.getString("nickname").substring(1).toLowerCase());
                    GlobalDetail.setDesc(kast);
                    if (!followingJson.isNull("timestamp"))
                        GlobalDetail.setTime(followingJson.getString("timestamp"));
                    
                    String icon = WebURL.thumb_url + followingJson.getString("nickname");
                    GlobalDetail.setIcon(icon);
                    if (!followingJson.isNull("status_id"))
                        GlobalDetail.setStatus_id(followingJson.getString("status_id"));
                    else
                        GlobalDetail.setStatus_id(null);
                    
                    // Only a non-null status_id other than "0" puts the entry in the list.
                    if (!followingJson.isNull("status_id") && !followingJson.getString("status_id").toString().equalsIgnoreCase("0"))
                    {
                        details.add(GlobalDetail);
                    }
                }
            }
            
            // Refreshes only after the loop completes, so the list never redraws half-parsed.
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
    
    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater)
    {
        super.onCreateOptionsMenu(paramMenu, paramMenuInflater);
        
        // Clears the menu, inflates this fragment's items and attaches the search view.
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
    
    @Override
    public void onResume()
    {
        // Each return to the foreground collapses the search view found in this fragment's view.
        super.onResume();
        MainApplication.collapseSearchView(getView());
        
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
}
