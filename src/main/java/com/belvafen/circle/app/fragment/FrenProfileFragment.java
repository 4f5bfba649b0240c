/*
 * Shows another user's profile: a header with counts, rank, status, birthday, name, gender and
 * avatar, above a list of that user's status posts. The nickname comes from the JSON constructor
 * or from the activity intent, and the intent then carries it and other extras between screens.
 * onCreateView builds the views and starts a FollowApi fetch. Its listener runs updateUI and
 * drawKast, whose AsyncTasks fill the header and the list on the main thread. Every callback first
 * checks that HomeActivity.currentPage still equals FragmentID; onPause clears that page and
 * unregisters the broadcast receiver that onResume registered.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.adapter.MlStatusAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.CallApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.db.UserProfile;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.CircleImageView;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FrenProfileFragment extends Fragment {

	private static final String THIS_FILE = "Fren Profile Fragment";

	/**
	 * Created anew by RegisterReceiver on every onResume and unregistered in onPause, so it is
	 * registered only while the fragment is resumed.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Page id written to HomeActivity.currentPage while this fragment is showing. Each listener,
	 * receiver and AsyncTask result compares against it before touching views, so results that
	 * arrive after onPause has cleared currentPage are dropped.
	 */
	private static final String FragmentID = String.valueOf(204);

	private AlertDialog alertfollow;

	private Button kpopp_butt, kshare_butt, follow_butt;
	private LinearLayout profile_kast;
	private TextView fren_number, kbomm_number, bezfren_number,
			ranktitle_fren, rank_fren_text;
	private TextView nickname_fren, gender_fren, name_fren, birthday_fren,
			profile_relation, statusID;
	private CircleImageView thumbnail_fren;
	private LinearLayout profile_gender_layout, profile_birthday_layout,
			profile_statusid_layout, profile_relation_layout,
			profile_rank_layout;
	private LinearLayout profile_name_layout, following_layout,
			follower_layout, status_icon;
	private RelativeLayout profile_details, profile_info;
	private ImageView statusID_img, rank_fren;
	private ImageButton call_button;
	private AQuery aq;
	private ProgressBar profile_progress;
	private RelativeLayout rank_layout;
	private WebURLApi WebURL;

	/**
	 * Backing list handed to mlstatusAdapter. drawKastinBackground replaces its contents in place
	 * rather than assigning a new list, so the adapter keeps seeing the same instance.
	 */
	private ArrayList<FollowDetails> mList;
	private ListView listView;
	private MlStatusAdapter mlstatusAdapter;
	private View footerView, primaryView, headerView;
	private PreferencesWrapper prefs;

	private ActionApi actionAPI;

	private FollowApi followAPI;

	private JSONObject json_data = null;
	/**
	 * Set only by the JSON constructor. onCreateView copies it into the activity intent, which is
	 * where the rest of the class reads the nickname from.
	 */
	private String nickname;

	/**
	 * Android uses the no-argument constructor when it recreates a fragment, so in that case
	 * nickname stays null and the intent extra is the only source.
	 */
	public FrenProfileFragment() {
	}

	/**
	 * Reads "nickname" from the given JSON. If the JSON does not parse or the key is missing,
	 * getString throws JSONException, which is caught here, leaving nickname null.
	 */
	public FrenProfileFragment(String Json) {
		try {
			JSONObject json = new JSONObject(Json);

			json.isNull("nickname");
			nickname = json.getString("nickname");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Copied into the intent because every listener, task and later screen reads the nickname
		// from there rather than from the field.
		if (nickname != null)
			getActivity().getIntent().putExtra("nickname", nickname);

		// With no nickname from either source, no view is built; onResume then pops the back stack
		// and shows the invalid-nickname toast.
		if (getActivity().getIntent().getStringExtra("nickname") == null) {
			return null;
		}

		// The profile header is inflated separately and attached as a list header further down, so
		// it scrolls together with the status list.
		primaryView = inflater.inflate(R.layout.activity_profle, null, false);
		listView = (ListView) primaryView.findViewById(R.id.profile_listview);

		headerView = inflater.inflate(R.layout.activity_profile_others, null,
				false);

		WebURL = new WebURLApi(getActivity());

		prefs = new PreferencesWrapper(getActivity());

		getActivity().setTitle(LocaleController.getString("profile", R.string.profile));

		fren_number = (TextView) headerView
				.findViewById(R.id.fren_number_fren);
		kbomm_number = (TextView) headerView
				.findViewById(R.id.bomm_number_fren);
		bezfren_number = (TextView) headerView
				.findViewById(R.id.bezfren_number_fren);
		ranktitle_fren = (TextView) headerView
				.findViewById(R.id.ranktitle_fren);
		gender_fren = (TextView) headerView.findViewById(R.id.gender_fren);
		birthday_fren = (TextView) headerView.findViewById(R.id.birthday_fren);
		name_fren = (TextView) headerView.findViewById(R.id.name_fren);
		nickname_fren = (TextView) headerView
				.findViewById(R.id.nickname_fren);
		status_icon = (LinearLayout) headerView
				.findViewById(R.id.status_icon);
		statusID = (TextView) headerView.findViewById(R.id.profile_statusid);
		statusID_img = (ImageView) headerView
				.findViewById(R.id.profile_statusid_icon);
		profile_kast = (LinearLayout) headerView
				.findViewById(R.id.profile_kast);

		profile_relation = (TextView) headerView
				.findViewById(R.id.profile_relation);
		profile_gender_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_gender_layout);
		profile_birthday_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_birthday_layout);
		profile_name_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_name_layout);
		profile_statusid_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_statusid_layout);
		profile_relation_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_relation_layout);
		profile_rank_layout = (LinearLayout) headerView
				.findViewById(R.id.profile_rank_layout);

		following_layout = (LinearLayout) headerView
				.findViewById(R.id.others_profile_following_layout);
		follower_layout = (LinearLayout) headerView
				.findViewById(R.id.others_profile_follower_layout);

		profile_details = (RelativeLayout) headerView
				.findViewById(R.id.profile_details);
		profile_info = (RelativeLayout) headerView
				.findViewById(R.id.profile_info);
		profile_progress = (ProgressBar) headerView
				.findViewById(R.id.profile_progress);

		// The status icon stays hidden for the whole life of this screen; nothing in the class
		// shows it again.
		status_icon.setVisibility(View.GONE);

		thumbnail_fren = (CircleImageView) headerView
				.findViewById(R.id.thumbnail_fren);
		rank_fren = (ImageView) headerView
				.findViewById(R.id.user_profile_rank_image);
		rank_fren_text = (TextView) headerView
				.findViewById(R.id.rank_fren_text);

		call_button = (ImageButton) headerView.findViewById(R.id.call_icon);

		// The nickname shown here is also what the broadcast receiver compares incoming nicknames
		// against, ignoring case.
		nickname_fren.setText(General.parseNickname(getActivity().getIntent().getStringExtra("nickname"), true));
		kpopp_butt = (Button) primaryView.findViewById(R.id.kpopp_fren);
		kshare_butt = (Button) primaryView.findViewById(R.id.kshare_fren);
		follow_butt = (Button) primaryView.findViewById(R.id.kfren_fren);
		rank_layout = (RelativeLayout) headerView.findViewById(R.id.profile_others_rank_layout);

		call_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The nickname is read from the intent at click time, not when the listener is
				// created.
				CallApi callApi = new CallApi(MainApplication.applicationContext, getActivity().getIntent().getStringExtra("nickname").toString());
				callApi.requestACallback();
			}
		});

		// The call button stays visible only when the stored operator matches this value, compared
		// ignoring case.
		if(!MainApplication.getPrefs().getOperator().equalsIgnoreCase("celcom")){
			call_button.setVisibility(View.GONE);
		}

		// This layout opens the ranking screen for any operator, while rank_layout below does so
		// only when the operator matches.
		profile_rank_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchFragment(new RankingFragment());
			}
		});

		rank_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compared with equals, so the case must match exactly, unlike the operator checks
				// elsewhere in this class that ignore case.
				if(prefs.getOperator().equals("celcom")){
					switchFragment(new RankingFragment());
				}
			}
		});
		
		kpopp_butt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears any leftover "groupchat" extra and stores this nickname under "comment"
				// before switching, so the intent extras describe this profile when the next
				// fragment is shown.
				getActivity().getIntent().removeExtra("groupchat");
				getActivity().getIntent().putExtra("comment", getActivity().getIntent().getStringExtra("nickname").toString());

				switchFragment(new CoreCommentReceivedFragment());
			}
		});

		// Sharing is disabled when General.isForeignDomain reports true for the nickname.
		if(General.isForeignDomain(getActivity().getIntent().getStringExtra("nickname")))
			kshare_butt.setEnabled(false);

		kshare_butt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchFragment(new SharePointsFragment());
			}
		});

		aq = new AQuery(getActivity());

		// First avatar load, based on the intent only: the image URL is image_url plus the
		// nickname, with the msisdn thumbnail as fallback, or the default drawable when no msisdn
		// extra exists. updateUIinBackground loads it again with server data.
		ImageApi aImageAPI = new ImageApi(getActivity());
		MainApplication application = (MainApplication) getActivity().getApplication();

		aImageAPI.url(application.getWebURLApi().image_url + getActivity().getIntent().getStringExtra("nickname").toString());

		if (getActivity().getIntent().getStringExtra("msisdn") != null)
			aImageAPI.fallback(ImageApi.getBigThumbnail(getActivity().getIntent().getStringExtra("msisdn"), ""));
		else
			aImageAPI.fallback(R.drawable.default_user);

		Picasso.with(thumbnail_fren.getContext()).load(aImageAPI.getBigImage(0).getUrl())
				.into(thumbnail_fren);

		// Placeholder rank title shown until updateUIinBackground sets the real one.
		ranktitle_fren.setText(LocaleController.getString("kolonewbie", R.string.kolonewbie));

		// Both branches remove "following", so the extra is cleared whatever its value was.
		if (getActivity().getIntent().getBooleanExtra("following", false)) {
			getActivity().getIntent().removeExtra("following");
		} else {
			getActivity().getIntent().removeExtra("following");
		}

		// Details and info stay hidden, with the progress bar showing, until updateUIinBackground
		// reveals them.
		profile_details.setVisibility(View.GONE);
		profile_info.setVisibility(View.GONE);

		Logger.d(THIS_FILE,
				"nickname : "
						+ getActivity().getIntent().getStringExtra("nickname"));
		// Captured once so the listener callbacks refresh the nickname that was current when the
		// view was built.
		String addname = getActivity().getIntent().getStringExtra("nickname");

		followAPI = new FollowApi(getActivity().getIntent().getStringExtra(
				"nickname"));

		followAPI.setListener(new OnUpdateUser() {

			@Override
			public void onValidateUser(Boolean status) {
			}

			@Override
			public void onUpdateUserInfo(Boolean status) {
				// On success only the header is refreshed. On failure the header is refreshed and
				// the status list is drawn as well. In both cases this happens only while this
				// page is current.
				if (status) {

					Logger.d(THIS_FILE, "compete update follow info");
					// Update UI
					if (HomeActivity.currentPage
							.equalsIgnoreCase(FragmentID)) {
						updateUI(addname);
					}

				} else {
					if (HomeActivity.currentPage
							.equalsIgnoreCase(FragmentID)) {
						updateUI(addname);

						drawKast();

					}

				}
			}

			@Override
			public void onUpdateMLStatus(Boolean status) {
				// Update mlstatus

				if (status) {
					Logger.d(THIS_FILE, "complete update follow mlstatus");
					if (HomeActivity.currentPage
							.equalsIgnoreCase(FragmentID)) {

						drawKast();
					}

				} else {
					Logger.d(THIS_FILE, "fail to update follow mlstatus");
					if (HomeActivity.currentPage
							.equalsIgnoreCase(FragmentID)) {
						drawKast();
					}
				}
			}
		});

		// Added before setAdapter, because on older Android releases ListView rejects header views
		// added after an adapter is set.
		listView.addHeaderView(headerView);

		mList = new ArrayList<FollowDetails>();
		mlstatusAdapter = new MlStatusAdapter(getActivity(), mList, "FrenProfileFragment");
		mlstatusAdapter.showKastButton = true;

		listView.setAdapter(mlstatusAdapter);

		if (getActivity().getIntent().getStringExtra("nickname") != null) {
			// fragmentID is set on the FollowApi before the request starts. updateUserfromServer
			// reports back through the listener set above.
			followAPI.fragmentID = FragmentID;
			followAPI.updateUserfromServer(null);
		}

		// Set after the request is issued. The callbacks check it whenever they run, and onPause
		// clears it.
		HomeActivity.currentPage = FragmentID;

		// The share button is hidden for this operator; updateUIinBackground hides it again after
		// each refresh.
		if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")){
			kshare_butt.setVisibility(View.GONE);
		}

		return primaryView;

	}

	/**
	 * Listens for the profile-update action and refreshes only when "other_profile_nickname"
	 * matches the displayed nickname, ignoring case. It re-asserts currentPage first so that
	 * updateUITask's page check passes.
	 */
	private void RegisterReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				if ("com.belvafen.circle.app.fragment.frenprofile.userinfo"
						.equalsIgnoreCase(intent.getAction())) {

					if (intent.getStringExtra("other_profile_nickname") != null
							&& nickname_fren
									.getText()
									.toString()
									.equalsIgnoreCase(
											intent.getStringExtra(
													"other_profile_nickname")
													.toString())) {

						HomeActivity.currentPage = FragmentID;

						updateUI(intent.getStringExtra(
								"other_profile_nickname").toString());
					}
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.belvafen.circle.app.fragment.frenprofile.userinfo");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

	}

	/**
	 * Does nothing when the fragment is detached or the host is neither activity type. Both hosts
	 * receive the same fixed tag.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof HomeActivity) {
			HomeActivity ma = (HomeActivity) getActivity();
			ma.switchContent(fragment, "59");
		} else if (getActivity() instanceof HomeActivitywithoutTabLayout) {
			HomeActivitywithoutTabLayout fca = (HomeActivitywithoutTabLayout) getActivity();
			fca.switchContent(fragment, "59");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles the case where onCreateView returned null. The receiver is still registered
	 * afterwards, so onPause has one to unregister.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (getActivity().getIntent().getStringExtra("nickname") == null) {
			getActivity().getSupportFragmentManager().popBackStack();
			Toast.makeText(getActivity(), R.string.invalid_nickname, Toast.LENGTH_LONG).show();
		}

		RegisterReceiver();
	}

	/**
	 * Clearing currentPage here makes pending callbacks and AsyncTask results ignore this fragment
	 * once it is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		HomeActivity.currentPage = "";

		if (receiver != null)
			getActivity().unregisterReceiver(receiver);

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Each call starts a new task. doInBackground only records the nickname; the view work runs in
	 * onPostExecute on the main thread.
	 */
	private void updateUI(String addname) {

		updateUITask aUpdateUITask = new updateUITask();
		aUpdateUITask.execute(addname);
	}

	private class updateUITask extends AsyncTask<String, Void, Boolean> {

		String nickname;

		@Override
		protected Boolean doInBackground(String... params) {

			if (params[0].toString() != null) {
				nickname = params[0].toString();
			} else {
				return null;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			super.onPostExecute(status);

			// A null result or a page change discards the update.
			if (status == null | !HomeActivity.currentPage.equalsIgnoreCase(FragmentID)) {
				return;
			}

			// Any exception, such as a NumberFormatException from a non-numeric count, is caught
			// here. The refresh stops partway, and views set before the failure keep their new
			// values.
			try {
				updateUIinBackground(nickname);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Despite its name, this runs on the main thread from onPostExecute. It reads the user record
	 * through a new FollowApi for addname. When that record is null, only the operator checks at
	 * the end apply.
	 */
	private void updateUIinBackground(String addname) {

		// Indexed by rank: position 0 is the lowest title and 5 the highest, matching the second
		// rank pass below.
		String[] rankTitle = {
			LocaleController.getString("kolonewbie", R.string.kolonewbie),
			LocaleController.getString("kolonist", R.string.kolonist),
			LocaleController.getString("kolozen", R.string.kolozen),
			LocaleController.getString("kolofreak", R.string.kolofreak),
			LocaleController.getString("kolonator", R.string.kolonator),
			LocaleController.getString("kolomaster", R.string.kolomaster)};
			
		FollowApi aFollowAPI = new FollowApi(addname);

		Follower aFollow = aFollowAPI.getUserInfo();

		if (aFollow != null) {

			if (aFollow.getFollowing_no() != null) {

				fren_number.setText(aFollow.getFollowing_no());
			}

			final String follow_msisdn = aFollow.getMsisdn();
			final String follow_nickname = aFollow.getNickname();

			// Integer.valueOf throws on a non-numeric count. The count screen opens only when the
			// count is above zero, for example "3" but not "0".
			if (aFollow.getFollowing_no() != null
					&& Integer
							.valueOf(aFollow.getFollowing_no()) > 0) {
				fren_number.setEnabled(true);
				following_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Stores the target's msisdn and nickname in the intent before
								// switching, because the list screens take their target from the
								// intent.
								getActivity().getIntent().putExtra(
										"msisdn_follow", follow_msisdn);
								getActivity().getIntent().putExtra(
										"nickname_follow", follow_nickname);
								switchFragment(new OthersFollowingListFragment());
							}
						});
			}

			if (aFollow.getUpdates() != null) {
				// Updates
				kbomm_number.setText(aFollow.getUpdates());
			}

			if (aFollow.getFollower_no() != null) {

				bezfren_number.setText(aFollow.getFollower_no());
			}

			if (aFollow.getFollower_no() != null
					&& Integer
							.valueOf(aFollow.getFollower_no()) > 0) {
				bezfren_number.setEnabled(true);
				follower_layout
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								getActivity().getIntent().putExtra(
										"msisdn_follow", follow_msisdn);
								getActivity().getIntent().putExtra(
										"nickname_follow", follow_nickname);

								switchFragment(new OthersFollowerListFragment());
							}
						});
			}

			if (aFollow.getRank() != null) {

				// The rank string indexes rankTitle directly. Only "0" to "5" are in range; any
				// other value, such as a literal "null", shows no title, as the second pass below
				// does.
				ranktitle_fren.setText(aFollow.getRank().matches("[0-5]") ? rankTitle[Integer.parseInt(aFollow.getRank())] : "");

				profile_rank_layout.setVisibility(View.VISIBLE);
			} else
				// Hide rank if null.
				profile_rank_layout.setVisibility(View.GONE);

			UserProfile aUserProfle = new UserProfile(getActivity());

			// The relation text and layout are shown only when RelationID maps the number to a
			// non-null string. Otherwise the layout is left as it was.
			if (aFollow.getRelation() != null
					&& aUserProfle.RelationID(Integer.valueOf(aFollow
							.getRelation())) != null) {
				profile_relation.setText(aUserProfle.RelationID(Integer
						.valueOf(aFollow.getRelation())));

				profile_relation_layout.setVisibility(View.VISIBLE);
			}

			// Without a status id, the status row is hidden and the comment button is disabled.
			// The three checks below then set the icon and may enable the button again.
			if (aFollow.getStatusid() != null) {
				statusID.setText(aUserProfle.StatusID(Integer
						.valueOf(aFollow.getStatusid())));

				profile_statusid_layout.setVisibility(View.VISIBLE);
			} else {
				profile_statusid_layout.setVisibility(View.GONE);
				kpopp_butt.setEnabled(false);
			}

			if (aFollow.getStatusid() != null
					&& aUserProfle
							.StatusID(Integer.valueOf(aFollow.getStatusid()))
							.equalsIgnoreCase("Online")) {
				statusID_img.setImageResource(R.drawable.online);
				kpopp_butt.setEnabled(true);
			}

			if (aFollow.getStatusid() != null
					&& aUserProfle
							.StatusID(Integer.valueOf(aFollow.getStatusid()))
							.equalsIgnoreCase("Offline")) {
				statusID_img.setImageResource(R.drawable.offline);
			}

			// Example: status Exclusive with relation "3" shows the exclusive icon and enables
			// kpopp_butt. With relation "2" only the icon changes and the button keeps its earlier
			// state.
			if (aFollow.getStatusid() != null
					&& aUserProfle
							.StatusID(Integer.valueOf(aFollow.getStatusid()))
							.equalsIgnoreCase("Exclusive")) {
				statusID_img.setImageResource(R.drawable.exclusive);

				if (aFollow.getRelation() != null
						&& aFollow.getRelation().equalsIgnoreCase("3")) {
					kpopp_butt.setEnabled(true);
				}
			}

			// A literal "null" string hides the row, as a real null does. Otherwise only the part
			// before the first space goes to Birthday, so a value with a time part after a space
			// is passed as its date part alone.
			if (aFollow.getBirthday() != null) {
				profile_birthday_layout.setVisibility(View.VISIBLE);

				if (aFollow.getBirthday().equalsIgnoreCase("null")) {

					birthday_fren.setText("");
					profile_birthday_layout.setVisibility(View.GONE);
				} else {

					String BirthYearOnly[] = aFollow.getBirthday()
							.split(" ");
					UserProfile aUserProfile = new UserProfile();

					birthday_fren.setText(aUserProfile.Birthday(BirthYearOnly[0]));

				}

			} else {
				profile_birthday_layout.setVisibility(View.GONE);
			}

			if (aFollow.getName() != null) {
				profile_name_layout.setVisibility(View.VISIBLE);

				// The server may send the text "null" for an empty name, which is treated like a
				// missing one.
				if (aFollow.getName().equalsIgnoreCase("null")) {
					profile_name_layout.setVisibility(View.GONE);
				} else {
					name_fren.setText(General.parseNickname(aFollow.getName(), true));
				}
			} else
				profile_name_layout.setVisibility(View.GONE);

			// Second avatar load, using the server's nickname, with an msisdn thumbnail fallback
			// that also takes the gender into account.
			ImageApi aImageAPI = new ImageApi(getActivity());

			final MainApplication application = (MainApplication) getActivity().getApplication();

			aImageAPI.url(application.getWebURLApi().image_url + aFollow.getNickname());
			if (aFollow.getMsisdn() != null)
				aImageAPI.fallback(ImageApi.getBigThumbnail(aFollow.getMsisdn(),
						aFollow.gender));
			else
				aImageAPI.fallback(R.drawable.default_user);

			Picasso.with(thumbnail_fren.getContext()).load(aImageAPI.getBigImage(0).getUrl())
					.into(thumbnail_fren);

			// A tap opens QuickPoke for the displayed nickname view and the msisdn from the server
			// record.
			thumbnail_fren.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					QuickPoke quickPoke = new QuickPoke(getActivity(), nickname_fren, follow_msisdn);
						
					quickPoke.show();
				}
			});

			// Only exactly "M" or "F" is shown; any other value, including lower case, hides the
			// gender row.
			if (aFollow.getGender() != null) {
				profile_gender_layout.setVisibility(View.VISIBLE);
				if (aFollow.getGender().equals("M"))
					
					gender_fren.setText(LocaleController.getString("profile_male", R.string.profile_male));
				else if (aFollow.getGender().equals("F"))
					gender_fren.setText(LocaleController.getString("profile_female", R.string.profile_female));
				else
					profile_gender_layout.setVisibility(View.GONE);
			} else {
				profile_gender_layout.setVisibility(View.GONE);
			}

			// Enabled here and disabled again below when no relation is known.
			follow_butt.setEnabled(true);

			if (aFollow.getRelation() != null) {

				Logger.d(THIS_FILE,
						"Relation : " + aFollow.getRelation().toString());
				// Relation "2" or "3" starts the button as unfollow; any other value starts it as
				// follow. After that, both listeners decide from the button's current label, not
				// from the relation, so the dialog matches whatever the last toggle set.
				if (aFollow.getRelation().equalsIgnoreCase("2")
						| aFollow.getRelation().equalsIgnoreCase("3")) {
					
					follow_butt.setText(LocaleController.getString("xfollow", R.string.xfollow));

					follow_butt
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									alertfollow = new AlertDialog.Builder(
											getActivity()).create();
									if (follow_butt.getText().toString()
											.equalsIgnoreCase(LocaleController.getString("xfollow", R.string.xfollow))) {
										alertfollow.setTitle(LocaleController.getString("xfollow", R.string.xfollow));
										alertfollow
												.setMessage(LocaleController.formatString("alert_xfollow_msg", R.string.alert_xfollow_msg, getActivity().getIntent().getStringExtra(
																		"nickname")));
									} else {
										alertfollow.setTitle(LocaleController.getString("follow", R.string.follow));
										alertfollow
												.setMessage(LocaleController.formatString("alert_follow_msg", R.string.alert_follow_msg, getActivity().getIntent().getStringExtra(
																		"nickname")));
									}

									// The cancel button has no action beyond the dialog's own
									// dismissal.
									alertfollow.setButton(
											DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int arg1) {

												}
											});

									String btn_name = "";

									if (follow_butt
											.getText()
											.toString()
											.equalsIgnoreCase(
													LocaleController.getString("xfollow", R.string.xfollow))) {
										btn_name = LocaleController.getString("xfollow", R.string.xfollow);
									} else {
										btn_name = LocaleController.getString("follow", R.string.follow);
									}

									alertfollow.setButton(
											DialogInterface.BUTTON_POSITIVE,
											btn_name,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int arg1) {

													// The label flips before the request is sent, giving
													// immediate feedback. The refresh that follows leads
													// to updateUI, which sets the label again from the
													// server's relation.
													ActionApi actionAPI = new ActionApi(
															getActivity());

													if (follow_butt
															.getText()
															.toString()
															.equalsIgnoreCase(
																	LocaleController.getString("xfollow", R.string.xfollow))) {
														follow_butt
																.setText(LocaleController
																		.getString("follow", R.string.follow));
														actionAPI
																.sendXFollow(getActivity()
																		.getIntent()
																		.getStringExtra(
																				"nickname"));
													} else {

														follow_butt
																.setText(LocaleController
																		.getString("xfollow", R.string.xfollow));
														actionAPI
																.sendFollow(getActivity()
																		.getIntent()
																		.getStringExtra(
																				"nickname"));
													}

													// Refetches through the fragment's shared followAPI,
													// so the result comes back through the listener set
													// up in onCreateView.
													if (getActivity()
															.getIntent()
															.getStringExtra(
																	"nickname") != null)
														followAPI
																.updateUserfromServer(null);

												}
											});

									alertfollow.show();
								}
							});
				} else {
					follow_butt.setText(LocaleController.getString("follow", R.string.follow));

					follow_butt
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Same dialog flow as the unfollow branch. With the label
									// "follow", confirming sends a follow request and flips the
									// label to unfollow.
									alertfollow = new AlertDialog.Builder(
											getActivity()).create();
									if (follow_butt.getText().toString()
											.equalsIgnoreCase(LocaleController.getString("xfollow", R.string.xfollow))) {
										alertfollow.setTitle(LocaleController.getString("xfollow", R.string.xfollow));
										alertfollow
												.setMessage(LocaleController.formatString("alert_xfollow_msg", R.string.alert_xfollow_msg, getActivity().getIntent().getStringExtra(
																		"nickname")));
									} else {
										alertfollow.setTitle(LocaleController.getString("follow", R.string.follow));
										alertfollow
												.setMessage(LocaleController.formatString("alert_follow_msg", R.string.alert_follow_msg, getActivity().getIntent().getStringExtra(
																		"nickname")));
									}

									alertfollow.setButton(
											DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel),
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int arg1) {

												}
											});

									String btn_name = "";

									if (follow_butt
											.getText()
											.toString()
											.equalsIgnoreCase(
													LocaleController.getString("xfollow", R.string.xfollow))) {
										btn_name = LocaleController.getString("xfollow", R.string.xfollow);
									} else {
										btn_name = LocaleController.getString("follow", R.string.follow);
									}

									alertfollow.setButton(
											DialogInterface.BUTTON_POSITIVE,
											btn_name,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int arg1) {

													ActionApi actionAPI = new ActionApi(
															getActivity());

													if (follow_butt
															.getText()
															.toString()
															.equalsIgnoreCase(
																	LocaleController.getString("xfollow", R.string.xfollow))) {
														follow_butt
																.setText(LocaleController
																		.getString("follow", R.string.follow));
														actionAPI
																.sendXFollow(getActivity()
																		.getIntent()
																		.getStringExtra(
																				"nickname"));
													} else {

														follow_butt
																.setText(LocaleController
																		.getString("xfollow", R.string.xfollow));
														actionAPI
																.sendFollow(getActivity()
																		.getIntent()
																		.getStringExtra(
																				"nickname"));
													}

													if (getActivity()
															.getIntent()
															.getStringExtra(
																	"nickname") != null)
														followAPI
																.updateUserfromServer(null);

												}
											});

									alertfollow.show();
								}
							});
				}
			} else {
				follow_butt.setEnabled(false);
			}

			// The info panel appears only when a follower count exists, while the details panel
			// below always appears once a record is loaded.
			if (aFollow.getFollower_no() != null) {
				profile_info.setVisibility(View.VISIBLE);
			}

			profile_details.setVisibility(View.VISIBLE);
			profile_progress.setVisibility(View.GONE);

			// Second pass over rank for the text beside the icon. Like rankTitle above, this maps
			// unknown values to an empty string. A literal "null" string hides the layout.
			if (aFollow.getRank() != null) {
				profile_rank_layout.setVisibility(View.VISIBLE);
				if (aFollow.getRank().equalsIgnoreCase("null")) {
					profile_rank_layout.setVisibility(View.GONE);
				} else if (aFollow.getRank().equalsIgnoreCase("5")) {
					rank_fren_text.setText(LocaleController
							.getString("kolomaster", R.string.kolomaster));
				} else if (aFollow.getRank().equalsIgnoreCase("4")) {
					rank_fren_text.setText(LocaleController
							.getString("kolonator", R.string.kolonator));
				} else if (aFollow.getRank().equalsIgnoreCase("3")) {
					rank_fren_text.setText(LocaleController
							.getString("kolofreak", R.string.kolofreak));
				} else if (aFollow.getRank().equalsIgnoreCase("2")) {
					rank_fren_text.setText(LocaleController
							.getString("kolozen", R.string.kolozen));

				} else if (aFollow.getRank().equalsIgnoreCase("1")) {
					rank_fren_text.setText(LocaleController
							.getString("kolonist", R.string.kolonist));

				} else if (aFollow.getRank().equalsIgnoreCase("0")) {
					rank_fren_text.setText(LocaleController
							.getString("kolonewbie", R.string.kolonewbie));
				} else {
					rank_fren_text.setText("");
				}

			} else {
				profile_rank_layout.setVisibility(View.GONE);
			}

		}

		// Runs even when no record was found. It hides status and rank for any operator other than
		// this one, overriding what was shown above.
		if (!prefs.getOperator().equalsIgnoreCase("celcom")) {
			profile_statusid_layout.setVisibility(View.GONE);
			profile_rank_layout.setVisibility(View.GONE);
		}
		
		if((MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile"))){
			kshare_butt.setVisibility(View.GONE);
		}
	}

	private void drawKast() {
		drawKastTask aDrawKastTask = new drawKastTask();

		aDrawKastTask.execute();
	}

	/**
	 * Loads the status list off the main thread and draws it in onPostExecute, only while this
	 * page is current.
	 */
	private class drawKastTask extends
			AsyncTask<String, Void, ArrayList<FollowDetails>> {

		@Override
		protected ArrayList<FollowDetails> doInBackground(String... params) {

			ArrayList<FollowDetails> list = null;

			MlStatusApi mlstatus = new MlStatusApi(MainApplication.applicationContext);

			try {
				// The nickname is read from MainApplication.applicationActivity's intent instead
				// of getActivity(). With no nickname, list stays null and nothing is drawn.
				if (MainApplication.applicationActivity.getIntent().getStringExtra("nickname") != null) {
					list = mlstatus.getMlStatus(MainApplication.applicationActivity.getIntent().getStringExtra("nickname")); 

					// When the server list is empty, a single entry is built from the status
					// fields in the user record, but only if the status time, nickname and status
					// text are all non-null.
					if (list.size() < 1) {
						Logger.d(THIS_FILE, "MlstatusList Size : " + list.size());
						Follower follow = followAPI.getUserInfo();

						if (follow != null) {
							Logger.d(THIS_FILE, "Follow : mlstatus" + follow.getMlstatus());
							if (follow.getMlstatustime() != null
									&& follow.getNickname() != null
									&& follow.getMlstatus() != null) {

								FollowDetails fd = new FollowDetails();
								fd.setName(follow.getNickname());

								// The entry's description is the JSON of a Kast from the user to
								// "SELF", holding the status text and time.
								Kast kst = new Kast();
								kst.setFrom(follow.getNickname());
								kst.setTo("SELF");
								kst.setBody(follow.getMlstatus());
								kst.setTimestamp(follow.getMlstatustime());

								fd.setDesc(kst.getJson().toString());
								fd.setTime(follow.getMlstatustime());
								fd.setSub(follow.getMsisdn());
								list.add(fd);
							}
						}
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
				// A ParseException returns null, which onPostExecute treats as nothing to draw.
				return null;
			}

			return list;

		}

		@Override
		protected void onPostExecute(ArrayList<FollowDetails> list) {

			try {
				// Both conditions must hold: the page is still current and the list is not null.
				if (HomeActivity.currentPage.equalsIgnoreCase(FragmentID) & list != null) {
					drawKastinBackground(list);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.onPostExecute(null);
		}

	}

	/**
	 * Returns without changes when the nickname extra is gone. Otherwise it clears profile_kast
	 * and replaces the adapter's list contents. An empty list leaves the status list empty.
	 */
	private void drawKastinBackground(ArrayList<FollowDetails>list)
			throws ParseException, JSONException {

		if (MainApplication.applicationActivity.getIntent().getStringExtra("nickname") == null) {
			return;
		}
		profile_kast.removeAllViews();

		Logger.d(THIS_FILE, "MLstatusList : " + list.size());

		for (int i = 0; i < list.size(); i++) {
			FollowDetails follow = list.get(i);
		}

		mList.clear();
		mList.addAll(list);
		// Needed because mList was changed in place; without it the ListView keeps showing the old
		// rows.
		mlstatusAdapter.notifyDataSetChanged();

	
	}

}
