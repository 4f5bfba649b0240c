/*
 * Runs a shake-to-find-a-user screen. A shake triggers match.findMatch with the stored API key,
 * but after the first shake only one shake per 2 seconds gets through. Match reports back through
 * matchFound, matchNotFound or matchError. A found match puts up a full-screen loading popup and
 * starts a Timer. The timer dismisses random rows from an 11-row placeholder list until one row is
 * left, while the profile panel is filled from the returned JSON. onResume registers the shake
 * listener; onPause deregisters it and cancels the timer, which startAnimation replaces on every
 * run.
 */
package com.belvafen.circle.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.ShakeAdapter;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.Match;
import com.belvafen.circle.app.api.MatchEventListener;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.ShakeEventManager;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeToDiscoverFragment extends Fragment implements ShakeEventManager.ShakeListener, MatchEventListener, 
	OnDismissCallback{

	/**
	 * Delay in milliseconds given to the swing-in animator before list rows start appearing.
	 */
	private static final int INITIAL_DELAY_MILLIS = 300;
	private static String THIS_FILE = "Shake Fragment";
	private RelativeLayout shake_layout;
	private RelativeLayout profile_layout;
	private RelativeLayout list_layout;
	private ListView listView;
	private RelativeLayout profile_view_button;
	private TextView shake_text;
	private ImageView shake_image;
	private TextView profile_name;
	private LinkEnabledTextView profile_kast;
	private ImageView profile_thumb;
	private TextView profile_timestamp;
	private ShakeEventManager shakeEventManager;
	private Match match;
	private ShakeAdapter shakeAdapter;
	private PreferencesWrapper prefs;
	private SwipeDismissAdapter swipeDismissAdapter;
	private PopupWindow popupWindow;
	private View loadingView;
	/**
	 * Number of random dismissals left in the current round. startAnimation sets it and the timer
	 * task counts it down and resets it.
	 */
	private int count;
	/**
	 * Time of the last shake that was acted on. It stays 0 until the first one, which lets onShake
	 * skip the 2-second check for that first shake.
	 */
	private long shake_timestamp = 0;
    private ProgressBar shake_progress;
	
	public ShakeToDiscoverFragment(){
		
	}
	
	/**
	 * The argument is ignored, so this builds the same fragment as the no-argument constructor.
	 */
	public ShakeToDiscoverFragment(String debug){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
		
		View rootView;
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
		
		// prefs supplies the API key that startMatch passes to findMatch.
		prefs = new PreferencesWrapper(ShakeToDiscoverFragment.this.getActivity());
		
		rootView = inflater.inflate(R.layout.activity_shake_discover,null,false);
		
		shake_layout = (RelativeLayout)rootView.findViewById(R.id.shake_discover_layout);
		shake_text = (TextView)rootView.findViewById(R.id.shake_discover_description);
		shake_image = (ImageView)rootView.findViewById(R.id.shake_discover_image);
		shake_progress = (ProgressBar)rootView.findViewById(R.id.shake_progress);
		shake_text.setText(LocaleController.getString("shake_instruction", R.string.shake_instruction));
		
		profile_layout = (RelativeLayout)rootView.findViewById(R.id.mlstatus_container);
		profile_thumb = (ImageView)rootView.findViewById(R.id.mlstatus_profilepic);
		profile_name = (TextView)rootView.findViewById(R.id.mlstatus_from);
		profile_kast = (LinkEnabledTextView)rootView.findViewById(R.id.mlstatus_description);
		profile_timestamp = (TextView)rootView.findViewById(R.id.mlstatus_time);
		profile_view_button = (RelativeLayout)rootView.findViewById(R.id.profile_view_button);
	
		list_layout = (RelativeLayout)rootView.findViewById(R.id.shake_discover_list_layout);
		listView = (ListView)rootView.findViewById(R.id.shake_discover_list_listview);
		
		shakeAdapter = new ShakeAdapter(this.getActivity());
		// Row removal goes through swipeDismissAdapter, which calls back onDismiss to drop rows
		// from shakeAdapter. The swing-in adapter then wraps this one.
		swipeDismissAdapter = new SwipeDismissAdapter(shakeAdapter, this);
		
		
		swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(swipeDismissAdapter);
		swingBottomInAnimationAdapter.setAbsListView(listView);
		
		// Created here so that onPause and stopAnimation have a timer to cancel even if no
		// animation has run.
		timer = new Timer();
		
		swingBottomInAnimationAdapter.getViewAnimator().setInitialDelayMillis(INITIAL_DELAY_MILLIS);
		
		listView.setAdapter(swingBottomInAnimationAdapter);
		
		// Adds eleven placeholder rows holding 0 to 10. The timer task dismisses them until a
		// single row is left.
		for(int i = 0; i < 11; i++){
		
			shakeAdapter.add(i);
		}

		loadingView = inflater.inflate(R.layout.popup_shake_loading, null);
		
		// Popup that fills the screen. startAnimation shows it centred over listView and
		// stopAnimation dismisses it.
		popupWindow = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


		
		shakeEventManager = new ShakeEventManager();
		shakeEventManager.setListener(this);
		shakeEventManager.init(this.getActivity());
		
		match = new Match();
		// Match answers through this fragment's matchFound, matchNotFound and matchError
		// callbacks.
		match.setEventListener(this);
		
		
		initializeView();
		
		return rootView;
	}
	
	public void initializeView(){
		
		shake_layout.setVisibility(View.VISIBLE);
		profile_layout.setVisibility(View.GONE);
		list_layout.setVisibility(View.GONE);
	}

	@Override
	public void onDismiss(ViewGroup listViewGroup, int[] reverseSortedPositions) {
		
		// Each position at or past the adapter's current count is skipped, so a stale position
		// cannot reach remove.
		for(int position : reverseSortedPositions){
			
			if(position < shakeAdapter.getCount()){
				
				shakeAdapter.remove(position);
			}
			
			
		}
	}


	@Override
	public void onShake() {
		
		// The first shake always fetches. A later shake fetches only if more than 2000 ms have
		// passed since the last accepted one: 1500 ms later it is ignored, 2001 ms later it goes
		// through.
		if(shake_timestamp == 0){
			
			getMatch();
			
		}else{
			
			if(System.currentTimeMillis() - shake_timestamp > 2000){
				
				getMatch();
			}
		}
	}
	
	public void getMatch(){
		
		Logger.d(THIS_FILE, "get Match");
		
			showProfile(false);
			startMatch();
			// The gap is measured from the moment the request is sent, not from when a result
			// arrives.
			shake_timestamp = System.currentTimeMillis();
	}
	
	public void startMatch(){
		
		Logger.d(THIS_FILE, "start Match");
		// Only the image is hidden here. finishMatch hides the progress bar but does not bring the
		// image back.
		shake_image.setVisibility(View.GONE);
		match.findMatch(prefs.getApiKey());
		
	}
	
	public void finishMatch(){
		
		Logger.d(THIS_FILE, "finish Match");
		shake_progress.setVisibility(View.GONE);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		shakeEventManager.register();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Cancels the timer and closes the popup so neither outlives the fragment.
		stopAnimation();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		shakeEventManager.deregister();
		timer.cancel();
		stopAnimation();
		
	}
	
	/**
	 * Replaced by startAnimation on each run, because a cancelled Timer cannot take new tasks.
	 */
	private Timer timer;
	
	
	public void startAnimation(){
		
		// count is the number of rows at start. It bounds the random index and the number of
		// dismiss calls per round, and is reset to the rows left when it runs out.
		count = shakeAdapter.getCount();
		popupWindow.showAtLocation(listView, Gravity.CENTER, 0, 0);
		// a cancelled timer cannot be scheduled again
		timer.cancel();
		timer = new Timer();
		// The task repeats with a 10 ms delay, but each run first sleeps 100 ms on the single
		// timer thread. The fixed-delay schedule therefore gives roughly one step every 100 ms.
		timer.schedule(new MyTimerTask(), 0, 10L);
	}
	
	public void stopAnimation(){
		
		timer.cancel();
		popupWindow.dismiss();
		
		
	}
	
	 private class MyTimerTask extends TimerTask{

	        @Override
	        public void run() {

	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	            // After the fragment detaches, getActivity is null and the tick is skipped. The
	            // timer keeps firing until it is cancelled.
	            Activity activity = ShakeToDiscoverFragment.this.getActivity();
	            if (activity == null) {
	            	return;
	            }
	            activity.runOnUiThread(new Runnable() {

	                @Override
	                
	                public void run() {
	              
	                	// Once a single row remains, the animation ends, which also closes the
	                	// popup.
	                	if(shakeAdapter.getCount() == 1){
	                		
	                		stopAnimation();
	                	}else{

	                		if(count > 0){
	                			
	                			// count shrinks each tick and is the upper bound passed with 1 to
	                			// Utilities.randInt. The dismiss then ends in onDismiss, which
	                			// ignores positions beyond the rows left.
	                			int random = Utilities.randInt(1, count);
	                			
	                			swipeDismissAdapter.dismiss(random);
	                			count--;
	                			
		                		Logger.d(THIS_FILE, "Count is "+count);

	                		}else{
	                			
	                			// When a round runs out, this tick only starts the next round. For
	                			// example, with 4 rows left, count becomes 3.
	                			count = shakeAdapter.getCount() - 1;
	                		}
	                	}
	                }
	            });
	        }

	    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

	    // Removes every item from the menu while this fragment builds it.
	    menu.clear();
	}
	
	
	@Override
	public void matchFound(JSONArray jsonArray) {
		
		Logger.d(THIS_FILE,"found match");

		
		// A non-empty array is read at index 1 as the matched user's JSON text. Shorter arrays
		// make getString(1) throw JSONException, which is caught below. An empty array ends the
		// search the same way matchNotFound does.
		if (jsonArray.length() > 0) {
			
			try {
				if (jsonArray.getString(1) != null) {
					// The loading animation starts before the profile fields are filled, so the
					// popup covers the switch to the profile panel.
					startAnimation();
					showMatchedUser(new JSONObject(jsonArray.getString(1)));
					showProfile(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			finishMatch();
		}
		
	}
	
	public void showMatchedUser(JSONObject obj){
		
		try {

			// A missing "nickname" or "mlstatus" throws. The rest, including the click handler and
			// the thumbnail load, is then skipped.
			profile_name.setText(obj.getString("nickname"));
			profile_kast.setText(obj.getString("mlstatus"));
			
			final JSONObject user = obj;
			
	        profile_view_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// The nickname is left as an extra on the main activity's intent before
						// the fragment switch, as the hand-off to the profile screen.
						MainApplication.applicationActivity.getIntent().putExtra("nickname",  user.getString("nickname"));
						MainApplication.switchFragment(new FrenProfileFragment());
					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
	
	        ImageApi imageApi = new ImageApi(MainApplication.applicationContext);
	        // optString does not throw when msisdn or gender is absent, so the fallback thumbnail
	        // is always requested.
	        imageApi.fallback(ImageApi.getDefaultUserThumbnail(obj.optString("msisdn"), obj.optString("gender")));
			// The image URL is the API's image base followed by the upper-cased nickname.
			imageApi.url(MainApplication.getWebURLApi().image_url + obj.getString("nickname").toUpperCase());
			
			// Picasso loads the first big image URL asynchronously into the thumbnail view.
			Picasso.with(profile_thumb.getContext()).load(imageApi.getBigImage(0).getUrl()).into(profile_thumb);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a value containing a space is parsed; otherwise datetime stays 0 when it reaches
	 * getTimeAgo. A future time is pulled back to two seconds before now: with now 10000 and
	 * datetime 15000, diff is 5000, giving 15000 - 5000 - 2000 = 8000. On a parse error the
	 * timestamp stays as initialised.
	 */
	public String getTimeStamp(String lastOnline){
		
		long datetime = 0;
		SimpleDateFormat format;
		Date date;
		
		String timestamp = "";

		try{
			
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over.
			format.setLenient(false);
			
			if(lastOnline.contains(" ")){
				
				date = format.parse(lastOnline);
				
				datetime = date.getTime();
				
			}
			
			if(datetime > System.currentTimeMillis()){
				
				long diff = datetime - System.currentTimeMillis();
				
				datetime = datetime - diff - 2000;
				
			}
			
			timestamp = DateUtils.getTimeAgo(datetime, MainApplication.applicationContext);
			
		}catch(ParseException e){
			
			e.printStackTrace();
		}
		
		return timestamp ;
	}
	
	/**
	 * true leaves only the profile panel visible; false leaves only the shake panel.
	 */
	public void showProfile(boolean show){
		
		if(show){
			
			shake_layout.setVisibility(View.GONE);
			list_layout.setVisibility(View.GONE);
			profile_layout.setVisibility(View.VISIBLE);
		}else{
			shake_layout.setVisibility(View.VISIBLE);
			list_layout.setVisibility(View.GONE);
			profile_layout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * true leaves only the list visible; false hides all three panels.
	 */
	public void showAnimation(boolean show){
		
		if(show){
		
			shake_layout.setVisibility(View.GONE);
			list_layout.setVisibility(View.VISIBLE);
			profile_layout.setVisibility(View.GONE);
		}else{
			
			shake_layout.setVisibility(View.GONE);
			list_layout.setVisibility(View.GONE);
			profile_layout.setVisibility(View.GONE);

		}
	}

	@Override
	public void matchNotFound() {
		
		Logger.d(THIS_FILE, "no match found");
		// Hides only the progress bar, leaving the shake panel as it was.
		finishMatch();
		
	}

	@Override
	public void matchError() {
		
		Logger.d(THIS_FILE, "found match error");
		// Ends the search exactly like matchNotFound.
		finishMatch();
	}
}
