/*
 * A fragment that looks for a matched user when the search button is tapped or the phone is
 * shaken, then shows that user's profile or an error. startMatch hides the shake hint and any
 * earlier result, shows a full-screen loading popup with a GIF and a sound, and calls findMatch
 * with the stored API key. Each of the three MatchEventListener callbacks ends with finishMatch,
 * which fades out and dismisses the popup. The profile view fills in the name, status, relative
 * time and thumbnail, and wires buttons to open the user's page, poke them, or follow them after a
 * confirmation. Shake listening is registered in onResume and removed in onPause and onDestroy.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.Match;
import com.belvafen.circle.app.api.MatchEventListener;
import com.belvafen.circle.app.api.PlaySoundApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.ShakeEventManager;
import com.belvafen.circle.view.CircleImageView;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchMateFragment extends Fragment implements ShakeEventManager.ShakeListener, MatchEventListener {

	private static String THIS_FILE = "Kall Mate Fragment";
	private RelativeLayout profile_layout, error_layout, shake_desc_layout;
	private CircleImageView profile_thumb;
	private TextView profile_name, profile_timestamp, view_button, poke_button, joinButton, error_msg;
	private LinkEnabledTextView profile_kast;
	private View loadingLayout;
	private ImageView loadingView;
	private ShakeEventManager shakeEventManager;
	/**
	 * Zero means no shake has started a search yet; otherwise it holds the time of the last shake
	 * that did, which is used to ignore shakes that come too soon after it.
	 */
	private long shake_timestamp = 0;
	private PopupWindow popupWindow;
	private Button search_button;
	private PreferencesWrapper prefs;
	/**
	 * Non-null while the loading sound is playing. It is created in showMatchingProgress(true) and
	 * cleared when the fade-out ends.
	 */
	private PlaySoundApi SoundApi;
	private Match match;

	public MatchMateFragment(){
		//required empty constructor
	}

	public MatchMateFragment(String arg){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		prefs = new PreferencesWrapper(getActivity());

		// Inflated with no parent and not attached; the fragment framework attaches the returned
		// view.
		View v = inflater.inflate(R.layout.activity_match_mate, null, false);

		profile_layout = v.findViewById(R.id.kall_mate_profile_layout);
		profile_thumb = v.findViewById(R.id.profile_pic);
		profile_name = v.findViewById(R.id.profile_name);
		profile_kast = v.findViewById(R.id.profile_mlstatus);
		profile_timestamp = v.findViewById(R.id.profile_timestamp);
		view_button = v.findViewById(R.id.view_button);
		poke_button = v.findViewById(R.id.poke_button);
		joinButton =  v.findViewById(R.id.join_button);
		search_button = v.findViewById(R.id.kall_mate_search_button);
		error_layout = v.findViewById(R.id.error_layout);
		error_msg = v.findViewById(R.id.error_msg);
		shake_desc_layout = v.findViewById(R.id.shake_desc_layout);

		// The fragment registers itself as the listener, so search results arrive in matchFound,
		// matchNotFound or matchError below.
		match = new Match();
		match.setEventListener(this);

		profile_thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A thumbnail tap passes the name TextView and an empty string, where the poke
				// button later passes the matched user's msisdn.
				new QuickPoke(MainApplication.applicationActivity, profile_name, "").show();
			}
		});

		// The popup is built once at full width and height and reused for every search;
		// showMatchingProgress shows and dismisses it.
		loadingLayout = inflater.inflate(R.layout.popup_shake_loading, null);
        popupWindow = new PopupWindow(loadingLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		loadingView = loadingLayout.findViewById(R.id.IndicatorView);

		// One particular operator value in preferences selects R.raw.loading; any other value
		// selects R.raw.circle_loading.
		Glide.with(this)
				.asGif()
				.load(prefs.getOperator().equals("banglalink") ? R.raw.loading : R.raw.circle_loading)
				.into(loadingView);

		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startMatch();
			}
		});

		initializeView();

		// The shake listener is only set up here; it is registered later in onResume, so no shakes
		// are delivered before the fragment resumes.
		shakeEventManager = new ShakeEventManager();
        shakeEventManager.setListener(this);
        shakeEventManager.init(getActivity());

		return v;
	}

	/**
	 * Initial state: only the shake hint is visible, with no profile and no error.
	 */
	public void initializeView(){
		shake_desc_layout.setVisibility(View.VISIBLE);
		profile_layout.setVisibility(View.GONE);
		error_layout.setVisibility(View.GONE);
	}

	/**
	 * Earlier results and errors are hidden before the popup appears. findMatch runs last, so any
	 * callback finds the popup already showing.
	 */
	public void startMatch(){
		Logger.d(THIS_FILE, "start Match");
		shake_desc_layout.setVisibility(View.GONE);
		showError(false, false, false);
		showMatchingProgress(true);
		showProfile(false);
		match.findMatch(prefs.getApiKey());
	}

	public void finishMatch(){
		Logger.d(THIS_FILE, "finish Match");
		showMatchingProgress(false);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    shakeEventManager.register();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finishMatch();
		shakeEventManager.deregister();
	}

	@Override
	public void onPause() {
	    super.onPause();
	    finishMatch();
	    shakeEventManager.deregister();
	}

	/**
	 * True shows the popup centred over the fragment's view. False waits 1000 ms, fades the popup
	 * content over 700 ms, and only then dismisses it and stops the sound. Hiding therefore takes
	 * about 1.7 s.
	 */
	public void showMatchingProgress(Boolean status){
		if(status){
			if(popupWindow!=null) {
				loadingView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);

				// display the popupWindow
				popupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
				// The sound starts only when none is playing, so starting a new search during one
				// that is still running does not start a second sound.
				if(SoundApi == null){
					SoundApi = new PlaySoundApi(MainApplication.applicationContext);
					SoundApi.play(9);
				}
			}
		}else {
			if (popupWindow != null) {
				YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Checked again because the fade ends after a delay.
						if (popupWindow != null) {
							popupWindow.dismiss();
						}
						if(SoundApi != null){
							SoundApi.stop();
							SoundApi = null;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}

				}).delay(1000).duration(700).playOn(popupWindow.getContentView());
			}
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes any menu items already added, so the fragment shows no options.
		menu.clear();
	}

	@Override
	public void matchFound(JSONArray result) {
		Logger.d(THIS_FILE, "found match");
		// Only the first array element is used; it is read as a JSON string and parsed. For an
		// empty array, or when parsing fails, no profile and no error is shown, but the popup is
		// still dismissed.
		if(result.length() > 0){
			try {
				if (result.getString(0) != null) {
					showMatchedUser(new JSONObject(result.getString(0)));
					showProfile(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		finishMatch();
	}

	@Override
	public void matchNotFound() {
		Logger.d(THIS_FILE, "no match found");
		// The first flag shows the error layout; the second selects the "not found" message.
		showError(true, true, false);
		finishMatch();
	}

	@Override
	public void matchError() {
		Logger.d(THIS_FILE, "found match error");
		showError(true, false, true);
		finishMatch();
	}

	/**
	 * A missing nickname, mlstatus or timestamp throws at that point. The fields and buttons after
	 * it keep whatever they last held.
	 */
	public void showMatchedUser(final JSONObject user){
		try {
			Log.d("JSONObject", "" + user.toString());
			final String finalUserName = user.getString("nickname");
			profile_name.setText(finalUserName);
			profile_kast.setText(user.getString("mlstatus"));
			profile_timestamp.setText(getTimeStamp(user.getString("timestamp")));

			view_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The nickname is put both on the current activity's intent and on the new
						// intent.
						MainApplication.applicationActivity.getIntent().putExtra("nickname",user.getString("nickname"));
						Intent i = new Intent(MainApplication.applicationContext, HomeActivitywithoutTabLayout.class);
						// NEW_TASK is required because the activity is started from an application
						// context rather than an activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						i.putExtra("nickname",user.getString("nickname"));
						i.putExtra("msisdn", "");
						i.putExtra("message", "");
						i.putExtra("following", true);
						MainApplication.applicationContext.startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			poke_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// A throwaway TextView is built only to carry the nickname into QuickPoke.
						TextView textView = new TextView(getActivity());
						textView.setText(user.getString("nickname"));
						new QuickPoke(getActivity(), textView, user.getString("msisdn")).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			joinButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
					dialog.setTitle(LocaleController.getString("follow", R.string.follow));
					dialog.setMessage(LocaleController.formatString("alert_follow_msg", R.string.alert_follow_msg, finalUserName));
					dialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocaleController.getString("cancel", R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, LocaleController.getString("xfollow", R.string.follow), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActionApi actionApi = new ActionApi(getActivity());
							try {
								Log.d("nickname", user.getString("nickname"));

								// The follow call uses the nickname captured when the profile was
								// shown; the getString above is only used for logging.
								actionApi.sendFollow(finalUserName);
							} catch (JSONException e) {
								e.printStackTrace(); 
							}
						}
					});
					dialog.show();
					// getButton returns buttons only after show(), so the colours are set
					// afterwards.
					dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl));
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.blink));
				}
			});

			ImageApi thumb_api = new ImageApi(MainApplication.applicationContext);
			thumb_api.fallback(ImageApi.getDefaultUserThumbnail(user.optString("msisdn"), user.optString("gender")));
			// The image URL uses the upper-cased nickname. The fallback comes from msisdn and
			// gender, which read as empty when absent so the thumbnail still loads.
			thumb_api.url(MainApplication.getWebURLApi().image_url + user.getString("nickname").toUpperCase());

			Picasso.with(profile_thumb.getContext())
					.load(thumb_api.getBigImage(0).getUrl())
					.into(profile_thumb);

		} catch (JSONException e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Parsing is strict and uses the device's default time zone. A string without a space is not
	 * parsed and leaves oldTime at 0. A string with a space that fails to parse returns an empty
	 * string.
	 */
	public String getTimeStamp(String timeString){
		DateFormat formatter;
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formatter.setLenient(false);
		long oldTime = 0;
		try {
			if (timeString.contains(" ")) {
				Date oldDate = formatter.parse(timeString);
				oldTime = oldDate.getTime();
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}

		// A future time is clamped to two seconds ago. For example, with now = 10,000 and oldTime
		// = 15,000, the result is 15,000 − 5,000 − 2,000 = 8,000.
		if(oldTime > System.currentTimeMillis()){
			oldTime = oldTime - (oldTime - System.currentTimeMillis()) - 2000;
		}

		return DateUtils.getTimeAgo(oldTime, MainApplication.applicationContext);
	}

	/**
	 * The profile appears after 1700 ms, which matches the popup's 1000 ms delay plus its 700 ms
	 * fade, and then fades in over 700 ms. Hiding takes effect at once.
	 */
	public void showProfile(final boolean status){
		if(status) {

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					profile_layout.setVisibility(View.VISIBLE);
					YoYo.with(Techniques.FadeIn).duration(700).playOn(profile_layout);
				}
			}, 1700);

		}else{
			profile_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * If both flags are true, the internet error is shown, because its text is set last.
	 */
	public void showError(final boolean status, boolean error_status, boolean mail_error_status){
		if(status) {
			error_layout.setVisibility(View.VISIBLE);
			if(error_status) {
				error_msg.setText(LocaleController.getString("kall_mate_not_found", R.string.kall_mate_not_found));
			}
			if(mail_error_status) {
				error_msg.setText(LocaleController.getString("error_internet", R.string.error_internet));
			}
		}else{
			error_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onShake() {
		// Shakes are throttled. A shake at t = 5000 starts a search, one at 6500 is ignored (1500
		// ms later), and one at 7100 starts another (2100 ms later). A gap of exactly 2000 ms is
		// also ignored.
		if(shake_timestamp == 0){
			shake_timestamp = System.currentTimeMillis();
			startMatch();
		}else{
			if((System.currentTimeMillis() - shake_timestamp) > 2000){
				shake_timestamp = System.currentTimeMillis();
				startMatch();
			}
		}
	}
}
