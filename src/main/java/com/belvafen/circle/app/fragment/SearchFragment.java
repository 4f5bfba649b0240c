/*
 * Provides a nickname search screen. Typing in the text field asks a suggestion service for
 * matches and refills the shared details list behind the follow adapter. A spinner of operators
 * rewrites the domain suffix of the typed nickname and mirrors the result into the action-bar
 * search view. A server search posts a searchNickname request and, on a non-OK HTTP status, sends
 * the same parameters by SMS. The SMS reply arrives as a broadcast, handled by a receiver
 * registered in onResume and unregistered in onPause, and it flows into the same processSearchList
 * used for the HTTP response.
 */
package com.belvafen.circle.app.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.adapter.DomainAdapter;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.AppTxApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.DBAdapter;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

	/**
	 * Fixed identifier string that goes with every SMS request to AppTxApi.insertAppTx.
	 */
	private static final String FragmentID = String.valueOf(219);
	private final static String THIS_FILE = "Search Fragment";
	private ListView who_subscriber_listview;
	private ArrayList<FollowDetails> details;
	private FollowAdapter mAdapter;
	private ProgressBar loadingbar;
	private TextView loadingtext;
	private AQuery aq;
	private FollowDetails GlobalDetail;
	private WebURLApi WebURL;
	private ActionApi actionAPI;
	private Button who_button;
	private Button who_cancel;
	String nickname;
	private LinearLayout who_layout_dim, who_button_layout;
	private ImageView dim;
	private InputMethodManager imm;
	private DomainAdapter domainAdapter;
	private Spinner domainList;
	private EditText get_user;
	private SearchManager searchManager;
	private SearchView searchView;
	private MenuItem searchItem;
	/**
	 * Becomes true once the spinner has been moved to match the domain in the typed nickname, so
	 * later spinner selections no longer resync it from the text.
	 */
	private Boolean firstSearch = false;
	String cx;
	/**
	 * Sent as the "display" parameter of the searchNickname request.
	 */
	String display = "3";
	private DBAdapter database;
	private JSONObject searchJSON;
	private BroadcastReceiver GetWhoReceiver;
	public SearchFragment() {

	}

	/**
	 * If messageData is not valid JSON, the stack trace is printed and searchJSON stays null, so
	 * onCreateView does not prefill the nickname field.
	 */
	public SearchFragment(String messageData) {
		super();
		try {
			searchJSON = new JSONObject(messageData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		getActivity().setTitle(LocaleController.getString("search_title", R.string.search_title));
		this.WebURL = new WebURLApi(getActivity());

		View v = inflater.inflate(R.layout.activity_find_nickname, null, false);

		get_user = (EditText) v.findViewById(R.id.insert_nickname);
		domainList = (Spinner) v.findViewById(R.id.insert_nickname_operator);
		who_button = (Button) v.findViewById(R.id.button_kwho_nick);
		loadingtext = (TextView) v.findViewById(R.id.findfolower_loading_list_label);
		loadingbar = (ProgressBar) v.findViewById(R.id.find_follower_loading_list_progress);
		who_layout_dim = (LinearLayout) v.findViewById(R.id.who_layout_dim);
		who_button_layout = (LinearLayout) v.findViewById(R.id.who_button_layout);
		dim = (ImageView) v.findViewById(R.id.dim);

		who_button_layout.setVisibility(View.GONE);
		dim.setVisibility(View.GONE);

		who_subscriber_listview = (ListView) v.findViewById(R.id.who_nickname_listview);

		details = new ArrayList<FollowDetails>();
		// Every list update elsewhere clears or refills details and then calls
		// notifyDataSetChanged on this adapter.
		mAdapter = new FollowAdapter(details, getActivity(), getActivity(), false, true, "SearchFragment");
		mAdapter.setListener(new FollowAdapter.FollowAdapterCallBack() {
			@Override
			public void closeKeyboard() {
				Utilities.hideKeyboard(get_user);
			}

			@Override
			public void validateEntry() {

			}
		});
		who_subscriber_listview.setAdapter(mAdapter);

		who_button.setClickable(true);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		who_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Utilities.hideKeyboard(get_user);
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

		// Each suggestion result replaces the whole list, and the button is re-enabled even when
		// the result is empty.
		SuggestionApi nickname_suggestion = new SuggestionApi(getActivity());
		nickname_suggestion.setListener(new SuggestionApi.SuggestionListener() {
			@Override
			public void onSuggestionComplete(ArrayList<FollowDetails> suggestionList) {
				details.clear();
				details.addAll(suggestionList);

				mAdapter.notifyDataSetChanged();

				who_button.setEnabled(true);

				// An empty result shows the "no one found" message built from the trimmed field
				// text instead of hiding the label.
				if (details.size() > 0) {
					loadingtext.setVisibility(View.GONE);
				} else {
					loadingtext.setText(LocaleController.formatString("search_noOne_found", R.string.search_noOne_found, get_user.getText().toString().trim()));
					loadingtext.setVisibility(View.VISIBLE);
				}
			}
		});

		get_user.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				// Clearing the field empties the list and disables the button without calling the
				// suggestion API; any non-empty text triggers a new suggest call and updates
				// nickname.
				if (editable.length() < 1) {

					details.clear();
					mAdapter.notifyDataSetChanged();
					who_button.setEnabled(false);
				} else {
					nickname_suggestion.suggest(editable.toString());
					nickname = editable.toString();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}
		});

		// The watcher is already attached, so prefilling from the "nickname" key immediately
		// starts a suggestion request.
		if(searchJSON!=null&&!searchJSON.isNull("nickname")){
			try {
				get_user.setText(searchJSON.getString("nickname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		domainAdapter = new DomainAdapter(MainApplication.applicationActivity);
		domainList.setAdapter(domainAdapter);

		domainList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {

				// Splits the current field text into the nickname part and the domain part using
				// the General helpers.
				String nickname = General.parseNickname(get_user.getText().toString(), false);
				String domainfromNickname = General.getDomainfromNickname(get_user.getText().toString());

				// The spinner is only resynced when the text carries a domain and no resync has
				// happened yet. Dots are stripped, the domain is mapped to an operator, and that
				// operator is looked up in DomainAdapter.domain; for example, a match at index 2
				// moves position and the spinner to 2, while index 0 or -1 leaves the selection
				// unchanged.
				if (!domainfromNickname.equalsIgnoreCase("")) {
					if (!firstSearch) {
						domainfromNickname = domainfromNickname.replace(".", "");
						String operator = General.getOperatorFromDomain(domainfromNickname);
						if (operator != null) {
							// returns index for item list
							int getPositionDomainAdapter = Arrays.asList(
									DomainAdapter.domain).indexOf(operator);
							if (getPositionDomainAdapter > 0) {
								position = getPositionDomainAdapter;
								domainList
										.setSelection(getPositionDomainAdapter);
								firstSearch = true;
							}
						}
					}

				}

				// Rebuilds the field as nickname + "." + the domain of the selected operator;
				// setText triggers the text watcher, so every spinner change also starts a new
				// suggestion request.
				String domainFromOperator = General.getDomainFromOperator(DomainAdapter.domain[position]);

				get_user.setText(nickname + "." + domainFromOperator);
				get_user.setSelection(get_user.length());
				// searchView is only assigned in onCreateOptionsMenu, so this is skipped until the
				// menu exists.
				if (searchView != null) {
					searchView.setQuery(get_user.getText(), false);
					searchView.clearFocus();
				}
				Utilities.hideKeyboard(get_user);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// For this stored operator value the operator spinner is hidden and the domain cannot be
		// chosen from the list.
		if (MainApplication.getPrefs().getOperator().equalsIgnoreCase("robi")) {
			domainList.setVisibility(View.GONE);
		}




		return v;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes any items already in the menu, so only this fragment's search menu is shown.
		menu.clear();
		inflater.inflate(R.menu.activity_search, menu);
		searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);

		searchItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		// A submit copies the query into get_user, which starts a suggestion lookup through the
		// text watcher; onQueryTextChange only returns true, so typing in the search view alone
		// updates nothing.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String arg0) {
				searchView.clearFocus();
				get_user.setText(arg0);
				Log.d("search_text", arg0);
				Utilities.hideKeyboard(get_user);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});

		searchView
				.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

					public boolean onSuggestionSelect(int position) {
						Logger.d(THIS_FILE, "on suggestion select");
						return true;
					}

					// Reads the SUGGEST_COLUMN_TEXT_1 column of the clicked row and submits it,
					// which reaches onQueryTextSubmit above.
					public boolean onSuggestionClick(int position) {
						Logger.d(THIS_FILE, "on suggestion click");

						Cursor c = (Cursor) searchView.getSuggestionsAdapter()
								.getItem(position);
						String query = c.getString(c
								.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
						searchView.setQuery(query, true);
						return true;
					}
				});

		searchItem.setActionView(searchView);

		// When the field already holds text, for example after a prefill, the search item is
		// expanded and shows that text without submitting it.
		if(!get_user.getText().toString().trim().equalsIgnoreCase("")) {
			searchItem.expandActionView();
			searchView.setQuery(get_user.getText().toString(), false);
			searchView.clearFocus();

		}

		Logger.d("Option", "On Create Option at Home Fragment");

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing unless the host activity is a HomeActivity.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof HomeActivity) {
			HomeActivity ra = (HomeActivity) getActivity();
			ra.switchContent(fragment, "59");
		}
	}

	/**
	 * onPreExecute shows the loading views, greys the dim layout and makes the button unclickable.
	 * doInBackground only queues the AQuery request and returns true, so onPostExecute makes the
	 * button clickable again before any response arrives. The response itself is handled in the
	 * ajax callback.
	 */
	private class SearchNickNamefromServer extends
			AsyncTask<String, Void, Boolean> {
		AjaxStatus status;
		JSONArray ja = null;
		JSONObject jo = null;
		JSONObject json_data = null;

		@Override
		protected void onPreExecute() {
			loadingbar.setVisibility(View.VISIBLE);
			loadingtext.setVisibility(View.VISIBLE);
			who_layout_dim.setBackgroundColor(getResources().getColor(R.color.grey));
			who_button.setClickable(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			aq = new AQuery(getActivity());

			final Map<String, Object> POST = new HashMap<String, Object>();

			// The login key sent with the request comes from the account profile stored in the
			// database.
			Account acc = new Account();
			acc.LoadProfileFromDB(getActivity());

			POST.put("op", "searchNickname");
			POST.put("lkey", acc.getLKey());
			POST.put("nickname", params[0]);
			POST.put("display", display);

			// The request carries op, lkey, the nickname from params[0] and display, plus an
			// app-key header and an API-key header read from PreferencesWrapper.
			aq.ajax(WebURL.webapi, POST, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (status.getCode() == HttpURLConnection.HTTP_OK)
						processSearchList(json);
					else {
						// server unreachable: fall back to sending the request by SMS
						try {
							requestSearchListViaSMS(POST);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			}.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			who_button.setClickable(true);
		}
	}

	/**
	 * An rcode above zero means success: data.results is turned into FollowDetails rows, each icon
	 * URL being thumb_url followed by the nickname. Two results give two rows. An rcode of zero or
	 * less shows rdesc in a toast and only hides the loading views.
	 */
	private void processSearchList(JSONObject json){
		try {
			int rcode = Integer.valueOf(json.get("rcode").toString());
			if (rcode > 0) {
				JSONObject data = (JSONObject) json.get("data");
				if (data != null) {
					JSONArray results = data.getJSONArray("results");
					// The list is cleared before the loop, so a missing key in any entry throws
					// and leaves only the entries added so far; the catch below notifies the adapter.
					details.clear();

					for (int i = 0; i < results.length(); i++) {
						JSONObject jsonObject = results.getJSONObject(i);
						GlobalDetail = new FollowDetails();
						GlobalDetail.setName(jsonObject.getString("nickname"));
						GlobalDetail.setDesc(jsonObject.getString("mlstatus"));
						GlobalDetail.setTime(jsonObject.getString("timestamp"));
						GlobalDetail.setSub(jsonObject.getString("msisdn"));
						GlobalDetail.setStatus_id(jsonObject.getString("status_id"));
						String url = WebURL.thumb_url
								+ jsonObject.getString("nickname");

						GlobalDetail.setIcon(url);

						details.add(GlobalDetail);
					}

					mAdapter.notifyDataSetChanged();

					loadingtext.setVisibility(View.GONE);
					loadingbar.setVisibility(View.GONE);

					who_layout_dim.setBackgroundResource(0);
				}

			} else {
				Toast.makeText(getActivity(), json.getString("rdesc"), Toast.LENGTH_SHORT).show();

				loadingtext.setVisibility(View.GONE);
				loadingbar.setVisibility(View.GONE);
				who_layout_dim.setBackgroundResource(0);
				return;
			}
		} catch (JSONException e) {
			// On a parse failure the loading views become INVISIBLE rather than GONE, so they keep
			// their layout space, and the button is made clickable again.
			e.printStackTrace();
			mAdapter.notifyDataSetChanged();
			loadingbar.setVisibility(View.INVISIBLE);
			loadingtext.setVisibility(View.INVISIBLE);
			who_layout_dim.setBackgroundResource(0);
			who_button.setClickable(true);
			return;
		}

	}
	private void requestSearchListViaSMS(Map<String, Object> POST) throws JSONException, UnsupportedEncodingException {
		if(actionAPI == null) {
			actionAPI = new ActionApi(getActivity());
		}
		// Builds the SMS payload from the entries of the POST map.
		JSONObject jo = new JSONObject(POST);
		// log a copy without the login key
		JSONObject loggedJson = new JSONObject(jo.toString());
		loggedJson.remove("lkey");
		Logger.d(THIS_FILE, "SMS JSON : " + loggedJson.toString());
		AppTxApi appTxAPI = new AppTxApi(getActivity());
		// The apptx value comes from recording the request with FragmentID and is added before
		// sending, so the SMS carries it.
		jo.put("apptx", appTxAPI.insertAppTx(FragmentID, jo.toString()));


		actionAPI.sendJSONviaSMS(jo);

		// One second later, if the loading bar is still shown, the loading state is dropped
		// without waiting for the SMS reply, which arrives later through the broadcast receiver.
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

	private BroadcastReceiver receiver;

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
		RegisterReceiver();

		// The root view takes focus so it gets key events. Releasing the back key collapses the
		// search item, and returning false lets normal back handling continue.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							if (searchItem != null) {
								searchItem.collapseActionView();
							}
							break;
					}
				}
				return false;
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();

		// receiver is null until the first onResume; each onResume creates and registers a new
		// one, and this unregisters it.
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}

	}

	@Override
	public void onStop() {
		super.onStop();

	}



	/**
	 * Accepts only the search action, parses the "jo" extra as JSON and passes it to
	 * processSearchList; a malformed extra is only logged. RECEIVER_NOT_EXPORTED limits delivery
	 * to broadcasts from this app.
	 */
	private void RegisterReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.belvafen.circle.app.fragment.findnickname.search".equalsIgnoreCase(intent.getAction())) {
					JSONObject json;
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
		ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}


}
