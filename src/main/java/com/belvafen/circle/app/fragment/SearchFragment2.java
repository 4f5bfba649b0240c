/*
 * Lets the user look up other subscribers by nickname and shows the matches in a list. Each edit
 * of the text field refills the shared details list from local suggestions. The search button or
 * the Enter key starts SearchNickNamefromServer, which posts a searchNickname request with the
 * stored session key to the web API through AQuery. An HTTP 200 reply goes straight into
 * processSearchList. Any other status sends the same payload as JSON by SMS, and the reply comes
 * back later as a broadcast that the receiver registered in onResume passes to processSearchList.
 * The loading bar, label and grey dim are shown before a search and cleared on results, on errors,
 * or one second after an SMS is sent.
 */
package com.belvafen.circle.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.DBAdapter;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FollowAdapter.FollowAdapterCallBack so the adapter can ask this fragment to close the
 * keyboard.
 */
public class SearchFragment2 extends Fragment implements FollowAdapter.FollowAdapterCallBack {
    private static final String THIS_FILE 		= "Search Fragment";
    /**
     * Passed to AppTxApi.insertAppTx as the id of the screen that made the SMS request.
     */
    private static final String FragmentID 		= String.valueOf(219);

    private WebURLApi 				WebURL;
    private AQuery 			aq;

    private EditText 				get_user;
    private Button 					who_button;
    private Button 					who_cancel;
    private ProgressBar				loadingbar;
    private TextView				loadingtext;
    private LinearLayout 			who_layout_dim;
    private ListView 				who_subscriber_listview;
    /**
     * The one list backing mAdapter; suggestions and server results both clear and refill it in
     * place, then call notifyDataSetChanged so the ListView redraws.
     */
    private ArrayList<FollowDetails> details;
    private FollowAdapter 		mAdapter;
    private BroadcastReceiver 		receiver;
    private BroadcastReceiver		GetWhoReceiver;
    /**
     * Holds only the row being built in a loop; a new FollowDetails is made for each entry, so
     * rows already added are never overwritten.
     */
    private FollowDetails 			GlobalDetail;
    private ActionApi				actionAPI;
    private DBAdapter   			database;


    // Only checks that the argument parses as JSON
    public SearchFragment2(String sResponse) {
        JSONObject joResponse = null;
        try {
            joResponse = new JSONObject(sResponse);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A public no-argument constructor lets the framework recreate the fragment after process
     * death or a configuration change.
     */
    public SearchFragment2() {

    }

    /**
     * Set in onCreateView; showKeyboard and hideKeyboard both rely on it, so neither may run
     * before the view is created.
     */
    private InputMethodManager imm;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        getActivity().setTitle(LocaleController.getString("search_title", R.string.search_title));
        WebURL = new WebURLApi(getActivity());

        // Inflated with a null parent, so the root's layout params are not taken from the
        // container.
        view = inflater.inflate(R.layout.activity_find_nickname,null,false);
        get_user = (EditText)view.findViewById(R.id.insert_nickname);
        who_button = (Button)view.findViewById(R.id.button_kwho_nick);
        loadingtext = (TextView)view.findViewById(R.id.findfolower_loading_list_label);
        loadingbar = (ProgressBar)view.findViewById(R.id.find_follower_loading_list_progress);
        who_layout_dim = (LinearLayout)view.findViewById(R.id.who_layout_dim);
        who_subscriber_listview = (ListView) view.findViewById(R.id.who_nickname_listview);
        details = new ArrayList<FollowDetails>();
        // Binds the adapter to the same details instance; replacing the list object instead of
        // mutating it would disconnect the adapter.
        mAdapter = new FollowAdapter(details, getActivity(), getActivity(), false, true, this,"SearchFragment2");
        who_subscriber_listview.setAdapter(mAdapter);
        who_button.setClickable(true);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);


        who_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the search starts so the loading overlay and results
                // are not covered.
                hideKeyboard();
                if (new SearchNickNamefromServer().getStatus() == AsyncTask.Status.FINISHED || new SearchNickNamefromServer().getStatus() == AsyncTask.Status.PENDING) {
                    // checked if the insert nickname is empty or not
                    if (!get_user.getText().toString().equals("")) {
                        // The trimmed-free raw text is sent, so leading or trailing spaces become
                        // part of the nickname searched.
                        new SearchNickNamefromServer().execute(get_user.getText().toString());
                    } else if (get_user.getText().toString().equals("")) {
                        Toast.makeText(getActivity(),
                                R.string.insert_nickname_request, Toast.LENGTH_LONG)
                                .show();
                    }

                } // end if
            } // end onclick
        });

        // Cancel leaves the screen by popping the fragment back stack, which returns to whatever
        // was shown before.
        who_cancel = (Button) view.findViewById(R.id.who_cancel);

        who_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        get_user.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //action when enter button is clicked
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Enter starts a search directly when the field is not empty, without the toast
                    // that the button shows.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                        if (!get_user.getText().toString().equals("")) {
                            new SearchNickNamefromServer().execute(get_user.getText().toString());
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BACK)
                        hideKeyboard();
                }
                // Returning false lets the EditText still handle the key itself, so Enter and Back
                // keep their normal effect as well.
                return false;
            }
        });

        // suggestion for Nickname search
        final SuggestionApi nickname_suggestion = new SuggestionApi(getActivity());
        // Suggestions are rebuilt on every edit, for example typing "ab" replaces the list with
        // whatever suggest_nickname("ab") returns from the local source.
        get_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // if the text is still less than 1 character, then it's
                // always empty
                if (s.length() < 1) {
                    // An empty field clears the list and disables the search button, so a blank
                    // search can only start from Enter, which checks for empty text itself.
                    details.clear(); mAdapter.notifyDataSetChanged();
                    who_button.setEnabled(false);
                } else {
                    details.clear();
                    ArrayList<Subscriber> suggestions = nickname_suggestion.suggest_nickname(s.toString());
                    for(int x=0;x<suggestions.size();x++){
                        Subscriber sub =  suggestions.get(x);
                        GlobalDetail = new FollowDetails();
                        GlobalDetail.setName(sub.getNickname());
                        GlobalDetail.setDesc(sub.getMlstatus());
                        GlobalDetail.setTime(sub.getMltimestamp());
                        GlobalDetail.setSub(sub.getMsisdn());
                        GlobalDetail.setStatus_id(sub.getStatus_id());
                        // Suggestions use the thumbnail stored with the subscriber, while server
                        // results build the icon URL from the nickname.
                        GlobalDetail.setIcon(sub.getThumb());
                        details.add(GlobalDetail);
                    }
                    // The button is enabled again as soon as there is text, whether or not any
                    // suggestion matched.
                    mAdapter.notifyDataSetChanged(); who_button.setEnabled(true);
                }
            }
        });

        // Click function to display the keyboard again
        get_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change the soft input mode on FINDnickname activity
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // Clearing focus first and then requesting it again makes the field regain focus
                // even when it already had it, so the keyboard is shown for it.
                get_user.clearFocus();
                showKeyboard(get_user);
                get_user.requestFocus();
            }
        });

        // Shows the keyboard again 400 ms later, after the view is attached; the null check skips
        // this if the fragment has been detached in the meantime.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                // change the soft input mode on FINDnickname activity
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                get_user.clearFocus();
                showKeyboard(get_user);
                get_user.requestFocus();
            }
        }, 400);

        // change the soft input mode on FINDnickname activity
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        get_user.clearFocus();
        showKeyboard(get_user);
        return view;
    }

    /**
     * Only acts when the host is HomeActivity; with any other host or no activity it does nothing.
     */
    private void switchFragment(Fragment targetFragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof HomeActivity) {
            HomeActivity hia = (HomeActivity) getActivity();
            hia.switchContent(targetFragment, "59");
        }
    }

    private void showKeyboard(EditText input) {
        // Below API 11 the keyboard is toggled with a forced show; newer versions ask for an
        // implicit show tied to the given field.
        if (Build.VERSION.SDK_INT < 11) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * A window token is needed to hide the keyboard, so with no focused view the method returns
     * without doing anything.
     */
    private void hideKeyboard() {
        View focus = getActivity().getCurrentFocus();
        if (focus == null)
            return;
        if (Build.VERSION.SDK_INT < 11) {
            // Uses the window token of the view that currently holds focus.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Used for both the HTTP reply and the SMS broadcast reply, so both paths fill the list and
     * clear the loading state the same way.
     */
    private void processSearchList(JSONObject jo){
        try {
            int rcode = Integer.valueOf(jo.get("rcode").toString());
            // An rcode above zero means results are present; zero or a negative value shows the
            // server's rdesc text in a toast and only clears the loading state.
            if(rcode > 0) {
                JSONObject json_data = (JSONObject) jo.get("data");
                Logger.d(THIS_FILE, "Process Search List JSON Data : " + json_data.toString());
                if (json_data != null) {
                    JSONArray ja = json_data.getJSONArray("results");
                    // Server results replace the whole list, including any suggestions shown while
                    // typing.
                    details.clear();
                    for(int x=0;x<ja.length();x++){
                        JSONObject jo_inside_other = ja.getJSONObject(x);

                        // insert data from the server to the list
                        GlobalDetail = new FollowDetails();
                        GlobalDetail.setName(jo_inside_other.getString("nickname"));
                        GlobalDetail.setDesc(jo_inside_other.getString("mlstatus"));
                        GlobalDetail.setTime(jo_inside_other.getString("timestamp"));
                        GlobalDetail.setSub(jo_inside_other.getString("msisdn"));
                        GlobalDetail.setStatus_id(jo_inside_other.getString("status_id"));

                        // The icon URL is the thumbnail base plus the nickname, so a base of
                        // thumb_url and the nickname "ab" gives thumb_url followed by "ab".
                        String url_thumb = WebURL.thumb_url + jo_inside_other.getString("nickname");
                        GlobalDetail.setIcon(url_thumb);
                        details.add(GlobalDetail);                      // add to global array list
                    }
                    mAdapter.notifyDataSetChanged();
                    // turn-off loading dialog
                    loadingtext.setVisibility(View.GONE);
                    loadingbar.setVisibility(View.GONE);
                    who_layout_dim.setBackgroundResource(0);
                }
            }else{
                Toast.makeText(getActivity(),jo.getString("rdesc"),Toast.LENGTH_SHORT).show();
                loadingtext.setVisibility(View.GONE);
                loadingbar.setVisibility(View.GONE);
                who_layout_dim.setBackgroundResource(0);
            }
        } catch (JSONException e) {
            // A missing key or wrong type in the reply lands here; the overlay is hidden and the
            // button made clickable so the user can try again.
            e.printStackTrace();
            loadingbar.setVisibility(View.INVISIBLE);
            loadingtext.setVisibility(View.INVISIBLE);
            who_layout_dim.setBackgroundResource(0);
            who_button.setClickable(true);
        }
    }

    /**
     * The session key and other fields of the HTTP payload are reused unchanged for the SMS
     * request, so both channels send the same request.
     */
    private void requestSearchListViaSMS(Map<String, Object> payload) throws JSONException, UnsupportedEncodingException{
        if(actionAPI == null){
            actionAPI = new ActionApi(getActivity());
        }
        // The map entries are copied directly into the JSON object.
        JSONObject jsonsms = new JSONObject(payload);
        // the payload carries the session key, so only the operation is logged
        Logger.d(THIS_FILE, "SMS JSON op : " + jsonsms.optString("op"));
        AppTxApi appTX = new AppTxApi(getActivity());
        // insertAppTx receives the JSON before the apptx field exists, and its return value is
        // then added as that field, so the record and the sent message differ by that key.
        jsonsms.put("apptx", appTX.insertAppTx(FragmentID, jsonsms.toString()));
        actionAPI.sendJSONviaSMS(jsonsms);
        // The SMS reply is not awaited; after one second the overlay is cleared if it is still
        // showing, and results appear later when the broadcast arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(loadingbar.isShown()){
                    loadingbar.setVisibility(View.GONE);
                    loadingtext.setVisibility(View.GONE);
                    who_layout_dim.setBackgroundResource(0);
                    who_button.setClickable(true);
                }
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is built and registered on every resume, which pairs with the unregister
        // in onPause so at most one is registered at a time.
        RegisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
     */
    private void RegisterReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.belvafen.circle.app.fragment.findnickname.search".equalsIgnoreCase(intent.getAction())) {
                    try {
                        // The extra "jo" must hold the reply as JSON text; text that does not
                        // parse is printed and dropped, leaving the loading state to the
                        // one-second timer.
                        processSearchList(new JSONObject(intent.getStringExtra("jo")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.belvafen.circle.app.fragment.findnickname.search");
        ContextCompat.registerReceiver(getActivity(), receiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void closeKeyboard() {
        hideKeyboard();
    }

    @Override
    public void validateEntry() {
    }

    /**
     *
     * Search feature to find nickname
     *
     */
    private class SearchNickNamefromServer extends AsyncTask<String, Void, Boolean> {
        JSONArray ja = null;
        JSONObject jo = null;
        JSONObject json_data = null;
        AjaxStatus status;

        @Override
        protected void onPreExecute() {
            // turn-on loading dialog
            loadingbar.setVisibility(View.VISIBLE);
            loadingtext.setVisibility(View.VISIBLE);
            // Greys the results area while a search is in progress; processSearchList resets it
            // with setBackgroundResource(0).
            who_layout_dim.setBackgroundColor(getResources().getColor(R.color.grey));
            // Blocks repeated taps until the task finishes or a reply or error clears the loading
            // state.
            who_button.setClickable(false);
        }

        @Override
        protected Boolean doInBackground(String... param) {
            // AQuery is replaced on every search, bound to the current activity.
            aq = new AQuery(getActivity());
            final Map<String, Object> payload = new HashMap<String, Object>();
            // The session key comes from the profile stored in the local database and is sent as
            // mkey.
            Account acc = new Account(); acc.LoadProfileFromDB(getActivity());
            payload.put("op", "searchNickname");
            payload.put("mkey", acc.getSessionKey());
            payload.put("nickname", param[0]);
            payload.put("display", "3");
            aq.ajax(WebURL.webapi, payload, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject jo, AjaxStatus status) {
                    // Any status other than 200, including failures reported by AQuery for network
                    // errors, makes the request go out by SMS instead.
                    if (status.getCode() == HttpURLConnection.HTTP_OK) {
                        processSearchList(jo);
                    } else {
                        try {
                            // The final payload map built in doInBackground is captured here, so
                            // the SMS request carries exactly the fields sent over HTTP.
                            requestSearchListViaSMS(payload);
                        } catch (UnsupportedEncodingException | JSONException e) {
                            e.printStackTrace();
                            loadingbar.setVisibility(View.GONE);
                            loadingtext.setVisibility(View.GONE);
                            who_layout_dim.setBackgroundResource(0);
                            who_button.setClickable(true);
                        }
                    }
                }
            }.header("x-app-key", "YOUR_APP_KEY")
                    .header("x-api-key",
                            new PreferencesWrapper(getContext()).getApiKey()));

            // The result is always true and only reaches onPostExecute, which does not read it.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs right after the request is queued, so the button becomes clickable again before
            // the reply has arrived.
            who_button.setClickable(true);
        }
    }

}
