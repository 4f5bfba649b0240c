/*
 * Shows a checkable list of people to forward a cached message to, and on confirmation starts one
 * background send per selected nickname. The list is filled from the local follower table on
 * creation and on swipe-refresh; a second path asks the web API for featured users and fills the
 * same list. Tapping a row toggles both that entry's selection flag and the shared static
 * SelectedNickname list, and validateEntry enables the next button only while that list is
 * non-empty. The next button reads the mime type and cached content from the host activity's
 * intent extras, hands each recipient to a task chosen by type, then pops the fragment. Failed
 * uploads broadcast a GLOBAL_TOAST intent carrying a running failure count.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.HttpFileUploader;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.db.MessageDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFrenFragment extends Fragment {

    /**
     * Log tag used by validateEntry and the image upload task.
     */
    private static final String THIS_FILE = "Setup Fren Fragment";
    /**
     * Backing list for the adapter. It is static so the static validateEntry and the row click
     * handlers can reach it. It is assigned once in onCreateView and afterwards only cleared and
     * refilled, so the adapter keeps seeing the same object.
     */
    private static ArrayList<MessageDetails> details;
    /**
     * Static so that validateEntry, which is static, can enable or dim the next button; both refer
     * to the views of the most recently created view.
     */
    private static Button next_button, skip_button;
    private ProgressBar loadingbar;
    private TextView loadingtext;
    private RelativeLayout findfollowerL;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CustomAdapter mAdapter;
    private ListView ProfileList;
    private ProgressDialog dialog;
    private WebURLApi WebURL;
    private AQuery aq;
    private ActionApi actionapi;
    private int CounterI = 0;
    /**
     * Nicknames currently ticked, in tap order. Static and so shared by every instance; it is
     * cleared on each list reload and after a forward is submitted.
     */
    private static List<String> SelectedNickname = new ArrayList<String>();
    /**
     * Scratch reference used while building rows; each loop step creates a new MessageDetails
     * before adding it, so entries already added are not overwritten.
     */
    private MessageDetails GlobalDetail;
    private ImageView noNetworkImage;
    private TextView noNetworkLabel;
    private HomeActivity homeactivity;
    private String PreviousTitle;
    /**
     * Cache file the image task writes the re-encoded JPEG to; SubmitNick2Forward sets it before
     * starting a task.
     */
    private File TempFile;
    /**
     * Wraps the activity captured in onCreateView; the upload tasks broadcast through it from
     * onPostExecute.
     */
    private ContextWrapper cw;
    private boolean Allsuccess = true;
    /**
     * Count of failed uploads for this fragment instance. Shown code only increments it, so it is
     * a running total: with three recipients where the second and third fail, the broadcasts carry
     * 1 and then 2.
     */
    private int FailCounter = 0;

    public SelectFrenFragment() {

    }

    /**
     * Parses the argument as a JSON object; a malformed string only prints a stack trace and
     * leaves the fragment as the no-argument constructor would.
     */
    public SelectFrenFragment(String json){
        try {
            final JSONObject nick = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        cw = new ContextWrapper(getActivity());
        final View view = inflater.inflate(R.layout.activity_find_new_follower_list, null, false);
        WebURL = new WebURLApi(getActivity());
        // The title is read before the bar is hidden, and getTitle must not return null or
        // toString throws. The bar stays hidden while this fragment is shown and is shown again by
        // next, cancel and onStop.
        PreviousTitle = ((AppCompatActivity)getActivity()).getSupportActionBar().getTitle().toString();
        ((AppCompatActivity)getActivity()).getSupportActionBar().hide();

        //Initialize elements from XML
        findfollowerL = (RelativeLayout) view.findViewById(R.id.findfollower_layout);
        next_button = (Button) view.findViewById(R.id.next);
        skip_button = (Button) view.findViewById(R.id.setup_following_skip_button);
        next_button.setText(LocaleController.getString("next", R.string.next));
        skip_button.setText(LocaleController.getString("cancel", R.string.cancel));
        /******************Code for Pull Refresh List View**=========================================================**********************/
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_refresh_list_kwho_layout);            // Get a reference to the list view
        ProfileList = (ListView) view.findViewById(R.id.pull_refresh_list_kwho);
        ProfileList.setItemsCanFocus(false);
        // A pull reloads from the local follower table; the spinner can be stopped right away
        // because LoadFollowingList runs synchronously on the UI thread.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        LoadFollowingList();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
        /******************Code for Pull Refresh List View**========================================================**********************/

        next_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.d("ClickNext", "ClickNext");
                String groupstring ="";
                // The groupchat extra is taken off the intent while forwarding and put back
                // afterwards, or put back as an empty string if it was absent. So a value of "g1"
                // stays "g1", and a missing extra becomes "".
                if(getActivity().getIntent().getStringExtra("groupchat")!=null){
                    groupstring = getActivity().getIntent().getStringExtra("groupchat");
                    getActivity().getIntent().removeExtra("groupchat");
                }
                // Passes the shared static list itself; SubmitNick2Forward clears it once the
                // tasks are started.
                SubmitNick2Forward(SelectedNickname);
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                getActivity().getIntent().putExtra("groupchat",groupstring);
                // The fragment is popped as soon as the sends are started, not when they finish;
                // upload failures arrive later as broadcasts.
                getActivity().getSupportFragmentManager().popBackStack();
            }

        });

        skip_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((AppCompatActivity)getActivity()).getSupportActionBar().show();
                // Cancel sends nothing; it only restores the action bar before popping, and leaves
                // the current selections in place.
                getFragmentManager().popBackStack();
            }

        });

        registerForContextMenu(ProfileList);

        // A fresh shared list is created for this view and the adapter is bound to that same
        // object; later loads clear and refill it instead of replacing it.
        details = new ArrayList<MessageDetails>();
        mAdapter = new CustomAdapter(details, getActivity());

        loadingtext = (TextView) view
                .findViewById(R.id.findfolower_loading_list_label);
        loadingbar = (ProgressBar) view
                .findViewById(R.id.find_follower_loading_list_progress);
        // The loading indicators start visible; LoadFollowingList hides them only when at least
        // one follower row exists.
        loadingbar.setVisibility(View.VISIBLE);
        loadingtext.setVisibility(View.VISIBLE);
        noNetworkImage = (ImageView) view.findViewById(R.id.find_follower_nonetwork_image);
        noNetworkLabel = (TextView) view.findViewById(R.id.find_follower_nonetwork_label);
        // The list is filled before the adapter is attached, so the first layout already has the
        // rows.
        LoadFollowingList();
        ProfileList.setAdapter(mAdapter);
        return view;
    }


    /**
     * For each nickname in list, starts one asynchronous send chosen by the Forward_mimeType
     * intent extra, passing the nickname and the Forward_cached extra. The mime extra must be
     * present, since equalsIgnoreCase is called on it. The tasks run after this method returns, so
     * the loop only queues work: two nicknames with "video/mp4" start two uploadVideoTask
     * instances, each given its own nickname and the same cached path.
     */
    public void SubmitNick2Forward(List list){

        for(int i =0;i<list.size();i++){
            // A new ActionApi is made per recipient and stored in the field that the send tasks
            // read when they run; getUserProfile is called on it before the task is started.
            actionapi = new ActionApi(getActivity());
            actionapi.getUserProfile();
            Logger.d("-1", "AAAAA");
            // Forward_mimeType is read from the activity intent and compared without regard to
            // case. A type outside the listed ones starts no task for that recipient.
            if(getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("text/html")||
                    getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("sticker/png")||
                    getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("text/contact")||
                    getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("map/location")){
                Logger.d("hihi",getActivity().getIntent().getStringExtra("Forward_cached"));
                new ForwardKomTask().execute(list.get(i).toString()
                        ,getActivity().getIntent().getStringExtra("Forward_cached")
                        ,getActivity().getIntent().getStringExtra("Forward_mimeType"));
            }

            else if(getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("image/jpeg")){
                // Image sends re-encode into a fixed cache file named temp.jpg, while the source
                // path from Forward_cached is passed to the task separately.
                TempFile = new File(getActivity().getCacheDir(), "temp.jpg");
                new uploadImageTask().execute(list.get(i).toString()
                        ,getActivity().getIntent().getStringExtra("Forward_cached"));

            }
            else if(getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("sound/3gp")){
                // For audio the cache file object is built from the cached value under the cache
                // directory, while the task itself opens the Forward_cached path as given.
                TempFile = new File(getActivity().getCacheDir(), getActivity().getIntent().getStringExtra("Forward_cached"));
                new uploadAudioTask().execute(list.get(i).toString(),getActivity().getIntent().getStringExtra("Forward_cached"));
            }
            else if(getActivity().getIntent().getStringExtra("Forward_mimeType").equalsIgnoreCase("video/mp4")){
                new uploadVideoTask().execute(list.get(i).toString(),getActivity().getIntent().getStringExtra("Forward_cached"));
            }
            Logger.d("Sending",list.get(i).toString());
        }

        // Runs once after the loop and deletes whichever cache file was set last, if it exists.
        if(TempFile!=null && TempFile.exists()){
            TempFile.delete();
        }
        // Clearing the static list also empties list when it is the same object, as it is when
        // called from the next button.
        SelectedNickname.clear();

    }

    /**
     * Opens the URL's content as a stream and decodes it into a Drawable. Any exception, including
     * a content object that fails the cast to InputStream, yields null; try-with-resources closes
     * the stream either way.
     */
    public static Drawable LoadImageFromWebOperations(String url) {
        try (InputStream is = (InputStream) new URL(url).getContent()) {
            return Drawable.createFromStream(is, "src name");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adapter over the shared list; each row shows the thumbnail, the name and a checkbox that
     * mirrors the entry's selection flag.
     */
    public class CustomAdapter extends BaseAdapter {
        Context _c;

        private ArrayList<MessageDetails> _data;
        private AlertDialog alertfollow;
        private AQuery aq;
        private MessageDetails msg;

        CustomAdapter(ArrayList<MessageDetails> data, Context c) {
            _data = data;
            _c = c;
        }

        @Override
        public int getCount() {
            return _data.size();
        }

        @Override
        public Object getItem(int position) {
            return _data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever the list is reloaded.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound in full below, including the checkbox state, so a reused
            // view does not show another row's tick.
            View v = convertView;

            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.activity_others_select_list_content, null);
            }

            final TextView from = (TextView) v.findViewById(R.id.from), desc = (TextView) v.findViewById(R.id.list_who_desc_text);
            final RelativeLayout r_kom_content = (RelativeLayout) v.findViewById(R.id.r_others_kom_list_content);
            final CheckBox list_follow = (CheckBox) v.findViewById(R.id.follow_new_checkBox);
            // msg holds only the entry of the last bound row; the click handler reads details by
            // the captured position instead.
            msg = _data.get(position);
            list_follow.setChecked(msg.getSelection());

            aq = new AQuery(_c);

            // Loads the entry's icon, which is the thumbnail URL built from the nickname when the
            // row was created.
            aq.id(v.findViewById(R.id.list_who_image)).image(msg.icon,
                    true, false, 0, 0, null,0);
            from.setText(msg.from);
            // The description line is blanked, so the status and time stored on the entry are not
            // shown.
            desc.setText("");

            // Toggle the selection of this nickname for forwarding
            r_kom_content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The tapped nickname is also written to the intent's nickname extra, so the
                    // last tapped row is what remains there.
                    getActivity().getIntent().putExtra("nickname", details.get(position).getName().toString());
                    // The entry's flag decides the direction, not the checkbox, which keeps the
                    // model, the checkbox and SelectedNickname in step.
                    if (details.get(position).getSelection()) {

                        Logger.d("Follow", "Follow request deleted");
                        list_follow.setChecked(false);
                        // Removes the first equal name by its index; the name is present whenever
                        // the flag is set, because both are changed together here and both are
                        // cleared together on reload.
                        SelectedNickname.remove(SelectedNickname.indexOf(details.get(position).getName().toString()));

                        Logger.d("FollowList", SelectedNickname.toString());

                        details.get(position).setSelection(false);

                        // Re-checks the next button after every toggle, so deselecting the last
                        // name disables it.
                        validateEntry();
                    } else {
                        list_follow.setChecked(true);
                        SelectedNickname.add(details.get(position).getName().toString());

                        Logger.d("FollowList", SelectedNickname.toString());

                        Logger.d("Follow", "Follow requested");
                        details.get(position).setSelection(true);
                        validateEntry();

                    }
                }

            });
            return v;
        }

    }

    /**
     * Requests featured users from the web API and rebuilds the shared list from the reply, as an
     * alternative source to the follower table.
     */
    private class GetDataTask extends AsyncTask<Void, Void, Boolean> {
        JSONArray ja = null;
        JSONObject jo = null;
        AjaxStatus status;
        String thumburl;
        @Override
        protected void onPreExecute() {
            noNetworkImage.setVisibility(View.INVISIBLE);
            noNetworkLabel.setVisibility(View.INVISIBLE);
            Logger.d("Test 2", "PreExecute");

        }

        @Override
        protected Boolean doInBackground(Void... backparam) {
            Logger.d("Test 2", "doInBackground");
            aq = new AQuery(getActivity());

            Map<String, Object> params = new HashMap<String, Object>();

            Account account = new Account();
            account.LoadProfileFromDB(getActivity());

            // The request asks for five users and identifies the session with the lkey from the
            // stored account profile.
            params.put("op", "getFeaturedUsers");
            params.put("count", "5");
            params.put("lkey", account.getLKey());
            // The ajax call returns at once and the callback fills the list later, so
            // doInBackground returns true before any data arrives.
            aq.ajax(WebURL.webapi, params , JSONObject.class, new AjaxCallback<JSONObject>() {

                public void callback(String url, JSONObject json, AjaxStatus status) {
                    // Only HTTP 200 with a non-null body whose rdesc is OK rebuilds the list; a
                    // 200 with a null body or another rdesc leaves the list and the indicators
                    // unchanged.
                    if(status.getCode() == 200) {
                        if (json != null){
                            Logger.d("Test 2", "Not null");

                            try {
                                if(json.get("rdesc").toString().equals("OK")){

                                    Logger.d("Test 2", String.valueOf(json).toString());
                                    JSONObject c = json.getJSONObject("data");
                                    ja = c.getJSONArray("featured");
                                    Logger.d("Test 2", ja.toString());
                                    // Existing rows and all selections are dropped before the new
                                    // entries are added.
                                    details.clear();
                                    SelectedNickname.clear();
                                    mSwipeRefreshLayout.refreshDrawableState();

                                    for(int i=0; i<ja.length();i++){
                                        Logger.d("Test 3", ja.getJSONObject(i).toString());
                                        GlobalDetail = new MessageDetails();
                                        // Upper-cases the first letter and lower-cases the rest,
                                        // so "aBCD" is shown as "Abcd"; an empty nickname makes
                                        // substring throw.
                                        GlobalDetail.setName(ja.getJSONObject(i).getString("nickname").substring(0, 1).toUpperCase() + ja.getJSONObject(i).getString("nickname").substring(1).toLowerCase());
                                        // One fixed status string is replaced by the localized
                                        // default_kast text; any other status is shown as
                                        // received.
                                        if(ja.getJSONObject(i).getString("mlstatus").equalsIgnoreCase("telah dijangkiti infeksi Kolony!"))
                                        {
                                            GlobalDetail.setDesc(LocaleController.getString("default_kast",R.string.default_kast));
                                        }
                                        else {
                                            GlobalDetail.setDesc(ja.getJSONObject(i).getString("mlstatus"));
                                        }
                                        GlobalDetail.setTime(ja.getJSONObject(i).getString("timestamp"));
                                        // The thumbnail URL uses the nickname as received, not the
                                        // re-cased display name.
                                        thumburl = WebURL.thumb_url + (ja.getJSONObject(i).getString("nickname"));
                                        GlobalDetail.setIcon(thumburl);
                                        details.add(GlobalDetail);

                                        // The indicators are hidden and the adapter notified
                                        // inside the loop, so an empty featured array leaves the
                                        // loading views as they were.
                                        findfollowerL.setBackgroundResource(0);
                                        loadingtext.setVisibility(View.GONE);
                                        loadingbar.setVisibility(View.GONE);
                                        mAdapter.notifyDataSetChanged();
                                        mSwipeRefreshLayout.setRefreshing(false);

                                    }

                                }
                            } catch (JSONException e) {
                                // A JSON error shows the no-network views and empties both the
                                // rows and the selections.
                                e.printStackTrace();
                                mAdapter.notifyDataSetChanged();
                                Logger.d("Test 2", "Trial Fail");
                                loadingbar.setVisibility(View.INVISIBLE);
                                loadingtext.setVisibility(View.INVISIBLE);
                                noNetworkImage.setVisibility(View.VISIBLE);
                                noNetworkLabel.setVisibility(View.VISIBLE);
                                details.clear();
                                mSwipeRefreshLayout.setRefreshing(false);
                                SelectedNickname.clear();
                            }

                        }

                    } else {
                        // Any status other than 200 shows the no-network views and drops the
                        // selections but keeps the existing rows.
                        Logger.d("Test 2", "Error");
                        SelectedNickname.clear();
                        mAdapter.notifyDataSetChanged();
                        loadingbar.setVisibility(View.INVISIBLE);
                        loadingtext.setVisibility(View.INVISIBLE);
                        noNetworkImage.setVisibility(View.VISIBLE);
                        noNetworkLabel.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayout.refreshDrawableState();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }

            }.header("x-app-key",
                    "YOUR_APP_KEY")
                    .header("x-api-key",
                            new PreferencesWrapper(getContext()).getApiKey()));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }
    }
    /**
     * Rebuilds the shared list from every row of the local follower table. Each row becomes an
     * entry with nickname, status, status time and a thumbnail URL of thumb_url followed by the
     * nickname, and the loading views are then hidden; with no rows the loading views stay visible
     * and the list stays empty. The cursor is closed in finally even if a column read throws.
     */
    private void LoadFollowingList(){

        noNetworkImage.setVisibility(View.INVISIBLE);
        noNetworkLabel.setVisibility(View.INVISIBLE);
        details.clear();
        // Selections are cleared together with the rows, since positions and names may change on
        // reload.
        SelectedNickname.clear();
        Cursor c = MainApplication.database.getAllFollower();
        try {
            Logger.d("Following List", "Count "+ c.getCount());
            if(c.getCount()>0){

                if (c != null) {
                    c.moveToFirst();
                    for (; !c.isAfterLast(); c.moveToNext()) {
                        GlobalDetail = new MessageDetails();
                        GlobalDetail.setName(c.getString(c.getColumnIndex(Follower.USER_NICKNAME)));
                        GlobalDetail.setDesc(c.getString(c.getColumnIndex(Follower.USER_MLSTATUS)));
                        GlobalDetail.setTime(c.getString(c.getColumnIndex(Follower.USER_MLSTATUS_TIME)));
                        String thumburl = WebURL.thumb_url + (c.getString(c.getColumnIndex(Follower.USER_NICKNAME)));
                        GlobalDetail.setIcon(thumburl);
                        details.add(GlobalDetail);
                    }


                }

                findfollowerL.setBackgroundResource(0);
                loadingbar.setVisibility(View.INVISIBLE);
                loadingtext.setVisibility(View.INVISIBLE);

            }
            else{
                loadingbar.setVisibility(View.VISIBLE);
                loadingtext.setVisibility(View.VISIBLE);
            }
            mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        }
        finally {
            if (c != null) c.close();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every item from the menu, so this fragment shows no options menu items.
        menu.clear();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if(item.getItemId() == R.id.menu_search){
            // Opens SearchFragment when the search item is picked; the super call still runs
            // afterwards.
            switchFragment(new SearchFragment());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps in the given fragment only when attached to a SetupActivity; when detached or hosted
     * by any other activity it does nothing.
     */
    private void switchFragment(Fragment fragment)
    {
        if (getActivity() == null)
            return;
        if (getActivity() instanceof SetupActivity)
        {
            SetupActivity homeb = (SetupActivity)getActivity();
            homeb.switchContent(fragment, "44");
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
    }

    /**
     * Also shows the action bar again whenever the fragment stops, covering exits that use neither
     * button.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
    }

    /**
     * Enables next only while at least one nickname is selected; otherwise it disables the button,
     * dims it to 0.6 alpha and sets the disabled background. Alpha is set only above SDK 10
     * because View.setAlpha exists from API 11.
     */
    private static void validateEntry() {
        boolean validEntry = false;
        Logger.d(THIS_FILE, "Details Size : " + String.valueOf(details.size()));
        if(SelectedNickname.size()>0){
            validEntry = true;
        }
        if (validEntry) {
            next_button.setEnabled(true);
            if(Build.VERSION.SDK_INT > 10) {
                next_button.setAlpha(1);
            }
            next_button.setBackgroundResource(R.drawable.round_tuq_bg);

        } else {
            next_button.setEnabled(false);
            if(Build.VERSION.SDK_INT > 10) {
                next_button.setAlpha((float) 0.6);
            }
            next_button.setBackgroundResource(R.drawable.round_disable_bg);
        }
    }

    /**
     * Re-encodes the image at the cached path and uploads it to one recipient; params are [0] the
     * recipient nickname and [1] the source file path. Returns false when the file cannot be
     * decoded or an IO error occurs, otherwise the uploader's result.
     */
    private class uploadImageTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... backparams) {

            try {

                Logger.d("-0.9", "AAAAA");

                Logger.d("-0.8", "AAAAA");

                String recipients = backparams[0];

                Logger.d("-0.7", "AAAAA");

                File file = new File(backparams[1]);

                Logger.d("-0.6", "AAAAA");

                Logger.d(backparams[1], "AAAAA");
                Logger.d(String.valueOf(file.length()), "AAAAA");
                Bitmap bitmap = BitmapFactory.decodeFile(backparams[1]);
                if (bitmap == null) {
                    return false;
                }

                Logger.d("-0.5", "AAAAA");
                // The file is created only when missing; the output stream below truncates an
                // existing file before writing.
                if (!TempFile.exists()) {
                    TempFile.createNewFile();
                }

                Logger.d("-0.4", "AAAAA");
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                // JPEG quality 100 re-encodes the image at maximum quality. decodeFile returns
                // null for an unreadable file, which is reported as a failure above.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                        bytearrayoutputstream);
                byte[] byteArray = bytearrayoutputstream.toByteArray();

                FileOutputStream outputstream = new FileOutputStream(TempFile);
                outputstream.write(byteArray);
                outputstream.flush();
                outputstream.close();

                Logger.d(THIS_FILE, "Photo size : " + TempFile.length());
                Logger.d(THIS_FILE, TempFile.getAbsolutePath());
                // The freshly written cache file is reopened by path and streamed to the uploader.
                File file2 = new File(TempFile.getAbsolutePath());
                Logger.d(THIS_FILE, "Photo size 2 : " + file2.length());
                FileInputStream uploadfIS = new FileInputStream(file2);

                // With a recipient, the uploader is built with that recipient and the mime type,
                // the comment is sent through ActionApi with the source path, and the upload
                // result is returned directly.
                if (recipients != null) {
                    Logger.d("2", "AAAAA");
                    HttpFileUploader hfu = new HttpFileUploader(
                            WebURL.webapi, actionapi.msisdn,
                            actionapi.nickname, actionapi.sessionkey, getActivity(),
                            recipients, "image/jpeg");
                    actionapi.sendComment(recipients, backparams[1], "json",
                            "image/jpeg");
                    Logger.d(backparams[0], "AAAAA");
                    Logger.d("3", "AAAAA");
                    return hfu.doStart(uploadfIS);
                } else {
                    // A null recipient builds an uploader without starting it, so the task ends
                    // with false.
                    HttpFileUploader hfu = new HttpFileUploader(
                            WebURL.webapi, actionapi.msisdn,
                            actionapi.nickname, actionapi.sessionkey, getActivity());
                    Logger.d("No Nickname", "AAAAA");
                }
                uploadfIS.close();

                Logger.d("4", "AAAAA");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A successful upload needs no further action.
            if(result){
                getActivity();
            }

            else{
                // Failures are counted only while the fragment is attached, but the broadcast is
                // sent either way with the current count.
                if(getActivity()!=null){
                    FailCounter +=1;
                    Allsuccess = false;
                }
                Intent jj = new Intent();
                jj.putExtra("Fail_Forward_number", FailCounter);
                jj.setAction("GLOBAL_TOAST");
                cw.sendBroadcast(jj);
            }
        }

    }


    /**
     * Sends non-file content to one recipient; params are [0] the nickname, [1] the cached content
     * and [2] the mime type. It always returns false and onPostExecute ignores the result, so
     * these sends never change FailCounter.
     */
    private class ForwardKomTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... backparams) {

            // Stickers send the cached value as the content, with attributes giving the comment
            // type and the sticker mime type.
            if(backparams[2].equalsIgnoreCase("sticker/png")){

                JSONObject atts = new JSONObject();
                try {
                    atts.put("type", Message.MESSAGE_TYPE_COMMENT);
                    atts.put("mimetype", "sticker/png");
                    JSONObject json = new JSONObject();
                    Logger.d(backparams[1], "qqqq");
                    json.put("oid", backparams[1]);
                    json.put("typ", "sticker/png");
                    actionapi.sendJSON(backparams[0].toString(),  backparams[1].toString(),
                            atts.toString(), "json", "sticker/png");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else if(backparams[2].equalsIgnoreCase("text/contact")){
                // Expects at least two lines of the form "label: value", taking the trimmed text
                // after the first colon. "Name: Home\nPhone: 5550100" gives "Home" and "5550100";
                // a line without a colon is kept whole, since indexOf returns -1 and the substring
                // starts at 0.
                String[] listcontact = backparams[1].split("\n");
                String contactname = listcontact[0].substring(listcontact[0].indexOf(":")+1).trim();
                String contactnumber = listcontact[1].substring(listcontact[1].indexOf(":")+1).trim();

                try {
                    JSONObject json = new JSONObject();
                    JSONObject atts = new JSONObject();
                    atts.put("type", Message.MESSAGE_TYPE_COMMENT);
                    atts.put("mimetype","text/contact");


                    JSONObject content = new JSONObject();
                    content.put("name", contactname);
                    content.put("phone", contactnumber);


                    actionapi.sendJSON(backparams[0],  content.toString(),
                            atts.toString(), "json", "text/contact");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if(backparams[2].equalsIgnoreCase("map/location")){

                // Splits on single spaces into longitude, latitude and place, keeping only the
                // third token: "101.6 3.1 Home" sends longitude "101.6", latitude "3.1" and
                // UserLoc "Home", and a place of several words keeps just its first.
                String[] attributes = backparams[1].split(" ");
                String longitude = attributes[0];
                String latitude = attributes[1];
                String Userloc = attributes[2];
                Logger.d(longitude +" "+latitude, "UUUU");

                JSONObject atts = new JSONObject();
                try {
                    atts.put("type", Message.MESSAGE_TYPE_COMMENT);
                    atts.put("mimetype", "map/location");
                    JSONObject json = new JSONObject();
                    json.put("longitude", longitude);
                    json.put("latitude", latitude);
                    json.put("UserLoc", Userloc);
                    json.put("type", "map/location");
                    actionapi.sendJSON(backparams[0],  json.toString(),
                            atts.toString(), "json", "map/location");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else{
                // Any other type, which from SubmitNick2Forward means text/html, is sent as a
                // plain text comment.
                actionapi.sendComment(backparams[0].toString(), backparams[1].toString(),
                        "text", "text/html");
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }

    }
    /**
     * Uploads the file at the cached path to one recipient as sound/3gp; a missing file raises
     * FileNotFoundException, which is caught and ends the task with false.
     */
    private class uploadAudioTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... backparams) {

            try {

                String recipients = backparams[0];

                File file = new File(backparams[1]);

                FileInputStream uploadfIS = new FileInputStream(file);

                if (recipients != null) {

                    HttpFileUploader hfu = new HttpFileUploader(
                            WebURL.webapi, actionapi.msisdn,
                            actionapi.nickname, actionapi.sessionkey, getActivity(),
                            recipients, "sound/3gp");
                    actionapi.sendComment(recipients, backparams[1], "json",
                            "sound/3gp");
                    // The comment is sent through ActionApi first, then the uploader's result is
                    // returned.
                    return hfu.doStart(uploadfIS);
                }
                uploadfIS.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Reports failure the same way as the image task: counted when attached, broadcast
            // always.
            if(!result){
                if(getActivity()!=null){
                    FailCounter +=1;
                    Allsuccess = false;
                }
                Intent jj = new Intent();
                jj.putExtra("Fail_Forward_number", FailCounter);
                jj.setAction("GLOBAL_TOAST");
                cw.sendBroadcast(jj);
            }

        }

    }
    /**
     * Uploads the file at the cached path to one recipient as video/mp4, sending the comment
     * through ActionApi before the upload starts.
     */
    private class uploadVideoTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... backparams) {

            try {

                String recipients = backparams[0];
                Logger.d(backparams[1],"wwww");
                File file = new File(backparams[1].toString());

                FileInputStream uploadfIS = new FileInputStream(file);

                if (recipients != null) {

                    HttpFileUploader hfu = new HttpFileUploader(
                            WebURL.webapi, actionapi.msisdn,
                            actionapi.nickname, actionapi.sessionkey, homeactivity,
                            recipients, "video/mp4");
                    actionapi.sendComment(recipients, backparams[1], "json",
                            "video/mp4");
                    return hfu.doStart(uploadfIS);
                }
                uploadfIS.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure, unlike the image and audio tasks, the count increases whether or not the
            // fragment is attached, and the broadcast follows.
            if(result){
                getActivity();
            }
            else {
                getActivity();
                FailCounter +=1;
                Intent jj = new Intent();
                jj.putExtra("Fail_Forward_number", FailCounter);
                jj.setAction("GLOBAL_TOAST");
                cw.sendBroadcast(jj);
            }

        }

    }

    /**
     * Builds a final GLOBAL_TOAST message by comparing FailCounter with the recipient total passed
     * as a decimal string in [0]: no failures gives the success text, failures equal to the total
     * give the all-failed text, and anything else names the failure count. With a total of "3" and
     * two failures, the third branch reports 2. It broadcasts through getActivity, so the fragment
     * must be attached.
     */
    private class uploadFailCounterTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... backparams) {
            Intent jj = new Intent();
            if(FailCounter==0){
                jj.putExtra("global_toast", "Forward Successful");
            }
            else if(FailCounter==Integer.valueOf(backparams[0])){
                jj.putExtra("global_toast", "Item forward to all failed");
            }
            else{
                jj.putExtra("global_toast", "Item Forward to "+FailCounter+ " klyqer(s) failed");
            }
            jj.setAction("GLOBAL_TOAST");
            getActivity().sendBroadcast(jj);

            return null;
        }

        public void execute(int i) {

        }
    }
}
