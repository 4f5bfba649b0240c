/*
 * Lets the user search nicknames on the server and start a new conversation from a result. A
 * search first goes to the web API over AQuery. If the server can't be reached, the same request
 * is sent by SMS instead, and the reply comes back through a broadcast. Both paths end in
 * processSearchList, which refills the shared details list behind the adapter and hides the
 * loading indicators. While the user types, SuggestionApi fills the same list.
 */
package com.belvafen.circle.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.DBAdapter;
import com.belvafen.circle.app.db.FollowDetails;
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

public class SearchNStartKomFragment extends Fragment {
	private static final String THIS_FILE = "Search Fragment";
	/**
	 * Identifier passed to AppTxApi.insertAppTx when the SMS fallback records its transaction.
	 */
	private static final String FragmentID = String.valueOf(219);
	private AQuery aq;
	private EditText get_user;
	private Spinner domain_list;
	private Button who_button, who_cancel;
	private LinearLayout who_layout_dim, who_button_layout;
	private TextView loadingtext;
	private ImageView dim;
	private ProgressBar loadingbar;

	private BroadcastReceiver receiver, GetWhoReceiver;
	private WebURLApi WebURL;
	private DBAdapter database;
	private ActionApi actionAPI;

	private ArrayList<FollowDetails> details;
	private FollowAdapter mAdapter;
	private FollowDetails GlobalDetail;
	private ListView who_subscriber_listview;
	/**
	 * Holds the most recent search task, so the Next button can check whether a search is still
	 * running before it starts another.
	 */
	private SearchNickNamefromServer SearchingNick;
	private InputMethodManager imm;

	public SearchNStartKomFragment(String title) {
		try {
			JSONObject json_data = new JSONObject(title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public SearchNStartKomFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getActivity().setTitle(LocaleController.getString("comment_create_new_message_title", R.string.comment_create_new_message_title));
		WebURL = new WebURLApi(getActivity());
		View v = inflater.inflate(R.layout.activity_find_nickname, null, false);
		get_user = (EditText) v.findViewById(R.id.insert_nickname);
		domain_list = (Spinner) v.findViewById(R.id.insert_nickname_operator);
		get_user.setVisibility(View.VISIBLE);
		domain_list.setVisibility(View.GONE);
		who_button = (Button) v.findViewById(R.id.button_kwho_nick);
		loadingtext = (TextView) v
				.findViewById(R.id.findfolower_loading_list_label);
		loadingbar = (ProgressBar) v
				.findViewById(R.id.find_follower_loading_list_progress);
		who_layout_dim = (LinearLayout) v.findViewById(R.id.who_layout_dim);
		who_button_layout = (LinearLayout) v
				.findViewById(R.id.who_button_layout);
		dim = (ImageView) v.findViewById(R.id.dim);
		who_button_layout.setVisibility(View.GONE);
		dim.setVisibility(View.GONE);
		who_subscriber_listview = (ListView) v
				.findViewById(R.id.who_nickname_listview);
		// Created but not executed, so the first click sees status PENDING and is allowed to run a
		// search.
		SearchingNick = new SearchNickNamefromServer();

		details = new ArrayList<FollowDetails>();

		mAdapter = new FollowAdapter(details, getActivity(), getActivity(),
				false, true, "SearchNStartKomFragment");
		// Makes a tap on a result start a conversation rather than perform another follow action.
		mAdapter.setNextAction(FollowAdapter.START_NEW_CONVERSATION);
		mAdapter.setListener(new FollowAdapter.FollowAdapterCallBack() {

			@Override
			public void validateEntry() {
			}

			@Override
			public void closeKeyboard() {

				Utilities.hideKeyboard(get_user);
			}

		});
		who_subscriber_listview.setAdapter(mAdapter);

		who_button.setText(LocaleController.getString("next_button", R.string.next_button));
		who_button.setClickable(true);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		who_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utilities.hideKeyboard(get_user);

				// A new search starts only when no task is RUNNING, which stops repeated taps from
				// sending duplicate requests. An AsyncTask instance can execute only once, so each
				// search gets a new object.
				if (SearchingNick.getStatus() == AsyncTask.Status.FINISHED
						|| SearchingNick.getStatus() == AsyncTask.Status.PENDING) {

					if (!get_user.getText().toString().equals("")) {
						SearchingNick = new SearchNickNamefromServer();
						SearchingNick.execute(get_user
								.getText().toString());
					} else if (get_user.getText().toString().equals("")) {

						Toast.makeText(getActivity(),
								R.string.insert_nickname_request,
								Toast.LENGTH_LONG).show();

					}

				}

			}
		});

		who_cancel = (Button) v.findViewById(R.id.who_cancel);

		who_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Utilities.hideKeyboard(get_user);
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		final SuggestionApi nickname_suggestion = new SuggestionApi(getActivity());
		// Suggestions replace the list contents rather than append to them, and re-enable Next,
		// which the text watcher turns off when the field becomes empty.
		nickname_suggestion.setListener(new SuggestionApi.SuggestionListener() {
			@Override
			public void onSuggestionComplete(ArrayList<FollowDetails> follow) {
				details.clear();
				details.addAll(follow);
				mAdapter.notifyDataSetChanged();
				who_button.setEnabled(true);
			}
		});

		get_user.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field to zero characters empties the list and disables Next. Any
				// other text, even one character, asks SuggestionApi for matches.
				if (s.length() < 1) {
					details.clear();
					mAdapter.notifyDataSetChanged();
					who_button.setEnabled(false);
				}else {
					nickname_suggestion.suggest(s.toString());
				}
			}
		});

		get_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				get_user.clearFocus();
				Utilities.showKeyboard(get_user);
				get_user.requestFocus();
			}
		});

		// Asks for the keyboard again after 400 ms, once the view is likely attached and can take
		// focus. The getActivity check avoids a crash if the fragment was detached in the
		// meantime.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					get_user.clearFocus();
					Utilities.showKeyboard(get_user);
					get_user.requestFocus();
				}
			}
		}, 400);
		// The keyboard is also requested right away. The delayed call above covers the case where
		// this first request comes too early to take effect.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		get_user.clearFocus();
		Utilities.showKeyboard(get_user);
		return v;
	}

	/**
	 * Shows the loading state, then sends the searchNickname request. All reply handling happens
	 * in the AQuery callback, not in onPostExecute.
	 */
	private class SearchNickNamefromServer extends AsyncTask<String, Void, Boolean> {

		JSONArray ja = null;
		JSONObject jo = null;
		JSONObject json_data = null;

		AjaxStatus status;

		/**
		 * Greys the overlay and makes Next unclickable until a reply, a failure or the SMS timeout
		 * restores them.
		 */
		protected void onPreExecute() {

			loadingbar.setVisibility(View.VISIBLE);
			loadingtext.setVisibility(View.VISIBLE);
			who_layout_dim.setBackgroundColor(getResources().getColor(R.color.grey));
			who_button.setClickable(false);
		}

		@Override
		protected Boolean doInBackground(String... str_get_user) {

			// Loads the account profile from the database to get the lkey sent with every search.
			aq = new AQuery(getActivity());
			Map<String, Object> params = new HashMap<String, Object>();

			Account account = new Account();
			account.LoadProfileFromDB(getActivity());

			// options
			params.put("op", "searchNickname");
			params.put("lkey", account.getLKey());
			params.put("nickname", str_get_user[0]);
			// For input "ana", the server receives op=searchNickname, lkey=<stored key>,
			// nickname=ana and display=3.
			params.put("display", "3");

			aq.ajax(WebURL.webapi, params, JSONObject.class,

					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {

							// fall back to SMS when the server can't be reached
							if (status.getCode() == 200) {
								// Any status other than 200, including a network failure, takes
								// the SMS path below with the same params map.
								processSearchList(json);
							} else {
								try {

								requestSearchListViaSMS(params);
								} catch (UnsupportedEncodingException | JSONException e) {
									e.printStackTrace();
									// If the SMS request can't be built, the loading state is
									// undone here, because no broadcast reply will ever arrive to
									// do it.
									loadingbar.setVisibility(View.GONE);
									loadingtext.setVisibility(View.GONE);
									who_layout_dim.setBackgroundResource(0);
									who_button.setClickable(true);
								}
							}

						}
					}.header("x-app-key", "YOUR_APP_KEY").
							header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));

			return true;
		}

		/**
		 * Only makes Next clickable again. Hiding the spinner is left to processSearchList or the
		 * SMS timeout.
		 */
		protected void onPostExecute(Boolean bool) {
			super.onPostExecute(bool);

			who_button.setClickable(true);

		}

	}


	/**
	 * Turns a server or SMS reply into list rows and ends the loading state. It is shared by the
	 * HTTP callback and the broadcast receiver.
	 */
	private void processSearchList(JSONObject json) {
		try {
			// rcode is read as text and parsed, so "1" means success. A value of "0" or below
			// shows rdesc as a toast instead, and a non-numeric rcode throws
			// NumberFormatException, which the catch below does not handle.
			if (Integer.valueOf(json.get("rcode").toString()) > 0) {
				JSONObject jo_array = (JSONObject) json.get("data");

				Logger.d(THIS_FILE, "Process Search List JSON Data : "+jo_array.toString());

				if (null != jo_array) {

					JSONArray ja = jo_array.getJSONArray("results");

					// Earlier results are dropped before the new ones are added, so the list shows
					// only the latest search.
					details.clear();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject json_data = ja.getJSONObject(i);
						GlobalDetail = new FollowDetails();
						GlobalDetail.setName(json_data.getString("nickname"));
						GlobalDetail.setDesc(json_data.getString("mlstatus"));
						GlobalDetail.setTime(json_data.getString("timestamp"));
						GlobalDetail.setSub(json_data.getString("msisdn"));
						GlobalDetail.setStatus_id(json_data.getString("status_id"));

						// The thumbnail URL is the nickname appended to the base, for example
						// thumb_url followed by "ana".
						String thumburl = WebURL.thumb_url
								+ json_data.getString("nickname");
						GlobalDetail.setIcon(thumburl);
						details.add(GlobalDetail);

					}
					mAdapter.notifyDataSetChanged();
					loadingtext.setVisibility(View.GONE);
					loadingbar.setVisibility(View.GONE);
					who_layout_dim.setBackgroundResource(0);
				}
			} else {
				Toast.makeText(getActivity(), json.getString("rdesc"),
						Toast.LENGTH_SHORT).show();
				loadingtext.setVisibility(View.GONE);
				loadingbar.setVisibility(View.GONE);
				who_layout_dim.setBackgroundResource(0);
			}
		} catch (JSONException e) {
			// A reply missing any expected key lands here, leaving whatever rows were added before
			// the failing key and restoring the button.
			e.printStackTrace();
			loadingbar.setVisibility(View.INVISIBLE);
			loadingtext.setVisibility(View.INVISIBLE);
			who_layout_dim.setBackgroundResource(0);
			who_button.setClickable(true);
		}
	}

	/**
	 * Sends the search params as one JSON object by SMS, tagged with the id that insertAppTx
	 * returns. The reply is delivered through the broadcast registered in RegisterReceiver.
	 */
	private void requestSearchListViaSMS(Map<String, Object> params) throws JSONException, UnsupportedEncodingException {
		if (actionAPI == null) {
			actionAPI = new ActionApi(getActivity());
		}

		// The JSON is built from the same params map used for HTTP, so both paths carry identical
		// fields.
		JSONObject json = new JSONObject(params);
Logger.d(THIS_FILE, "SMS JSON : "+json.toString());
		AppTxApi appTxApi = new AppTxApi(getActivity());

		// The transaction is recorded before "apptx" is added, so the stored payload does not
		// include its own id.
		String apptx = appTxApi.insertAppTx(FragmentID, json.toString());
		json.put("apptx", apptx);
		actionAPI.sendJSONviaSMS(json);

		// After one second the UI is unlocked if the spinner is still showing, even though the SMS
		// reply may arrive much later and refill the list at that point.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadingbar.isShown()) {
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

		// The receiver exists only between onResume and onPause, so an SMS reply that arrives
		// while the fragment is paused is not processed here.
		RegisterReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Guards against onPause running before any receiver has been created.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Creates a new receiver object on each resume, and onPause unregisters that same instance.
	 */
	private void RegisterReceiver() {

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// The reply JSON travels as a string extra named "jo". If it fails to parse, the
				// exception is only logged, and the loading state is left to the one-second
				// timeout.
				if ("com.belvafen.circle.app.fragment.findnickname.search".equalsIgnoreCase(intent.getAction())) {
					JSONObject json = null;
					try {
						json = new JSONObject(intent.getStringExtra("jo"));
						processSearchList(json);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belvafen.circle.app.fragment.findnickname.search");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(getActivity(), receiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);

	}

}
