/*
 * Hosts the app's single content frame: onCreate starts shared application services, loads a start
 * fragment by reflection into R.id.content_frame, and turns a plain-text share intent into extras.
 * onResume then reads the "fragment" int extra once and routes to a matching fragment or dialog
 * through the switchContent helpers. The static AppStatus is set true in onCreate and onResume and
 * false in onPause and onDestroy, and the static whichpage is read by the switch helpers as a
 * back-stack tag. A network receiver, registered on each resume and unregistered on pause,
 * recomputes the "sms mode" preference. Back presses can be intercepted by a listener given to
 * setCallback.
 */
package com.belvafen.circle.app.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ReportApi;
import com.belvafen.circle.app.api.SyncApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.fragment.BuyPointsFragment;
import com.belvafen.circle.app.fragment.CoreCommentReceivedFragment;
import com.belvafen.circle.app.fragment.DiscoverFragmentNew2;
import com.belvafen.circle.app.fragment.FrenProfileFragment;
import com.belvafen.circle.app.fragment.KomConversationListFragment;
import com.belvafen.circle.app.fragment.MLStatusFragmentDialog;
import com.belvafen.circle.app.fragment.NearbyFragment;
import com.belvafen.circle.app.fragment.UserProfileFragment;
import com.belvafen.circle.app.utils.AutoUpdateApk;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.ExceptionHandler;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.ThemeManager;
import com.belvafen.circle.app.utils.Utilities;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

public class WebActivity extends PermissionActivity  {

	private static final String THIS_FILE = "Launcher Activity";
	private Fragment mContent;
	AtomicInteger msgId = new AtomicInteger();
	AsyncTask<Void, Void, Void> mRegisterTask;
	TextView mDisplay;
	private BroadcastReceiver networkReceiver;
	private BroadcastReceiver gtoastReceiver;
	private SyncApi syncApi;
	private ReportApi reportApi;
	private PreferencesWrapper prefs;
	private AutoUpdateApk aua;
	Context context;
	private InputMethodManager imm;
	public static String whichpage, currentPage;
	/**
	 * Stays null until the first onCreate.
	 */
	public static Boolean AppStatus;
	private WebURLApi WebURL;
	private static Toast m_currentToast;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// onResume assigns this again each time the activity returns to the foreground.
		MainApplication.applicationActivity = this;
		MainApplication.postInitApplication();
		WebURL = new WebURLApi(this);


		prefs = new PreferencesWrapper(getApplicationContext());
		new ThemeManager(false, true);

		super.onCreate(savedInstanceState);

		MainApplication.reloadAccount();

		// Replaces the process-wide default handler, so an uncaught exception on any thread
		// without its own handler goes to ExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));


		context = getApplicationContext();

		MainApplication.startBackgroundServices();
		reportApi = new ReportApi(context);
		reportApi.updateLogs();

		setContentView(R.layout.responsive_content_frame);
		aua = new AutoUpdateApk(getApplicationContext());
		aua.runSchedular();

		AppStatus = true;
		// The start fragment is loaded by class name
		if (mContent == null)
			try {
				// Looks up a public constructor that takes one String and passes "hey" to it; each
				// checked failure below is only printed and not rethrown.
				mContent = (Fragment) Class.forName("com.belvafen.circle.app.fragment.WebFragment").getConstructor(String.class).newInstance("hey");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

		// Set it back on menu options
		mContent.setHasOptionsMenu(true);

		// Committed without addToBackStack, so the start fragment is the base of the stack and a
		// back press with nothing stacked above it falls to the default handling.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		Intent intent = this.getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Only ACTION_SEND with a non-null MIME type is handled. For text/plain with EXTRA_TEXT
		// present, the text goes under "kastmessage" and "fragment" is set to
		// mlstatus_kast_fragment, so the onResume that follows onCreate opens
		// MLStatusFragmentDialog.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (sharedText != null) {
					getIntent().putExtra("fragment", GlobalVar.mlstatus_kast_fragment);
					getIntent().putExtra("kastmessage", sharedText);
				}
			} else if (type.startsWith("image/")) {

			}
		}

		// checkSMSMode still sets an icon on this hidden bar when there is no data connection.
		getSupportActionBar().hide();


	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utilities.checkDisplaySize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.applicationActivity = this;
		MainApplication.checkIsDeviceRooted(this);

		Logger.d(THIS_FILE, "Subscriber Online");

		// Rebuilt on every resume from the application context captured in onCreate.
		reportApi = new ReportApi(context);
		reportApi.sendUserTimestampAndGCMID();

		// Created lazily once and kept across resumes.
		if (syncApi == null)
			syncApi = new SyncApi(this);

		// Cancelling notifications
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

		// Initiate network receiver
		RegisterNetworkReceiver();

		// Read with a default of 0 and then removed, so a later onResume on the same intent gets 0
		// and does not route again.
		int fragmentID = this.getIntent().getIntExtra("fragment", 0);
		Logger.d(THIS_FILE, "Fragment ID : " + fragmentID);
		getIntent().removeExtra("fragment");
		AppStatus = true;
		// Each case either marks items read, shows a dialog, or calls switchContent, which adds a
		// back-stack entry. follower_profile_fragment1 to 6 all open FrenProfileFragment, and 115,
		// 116 and 117 all open BuyPointsFragment.
		switch (fragmentID) {
		case GlobalVar.mlstatus_fragment:
			markMlStatusRead();
			break;
		case GlobalVar.mlstatus_kast_fragment:
			// Shown through the framework getFragmentManager, not the support manager that holds
			// the content fragments.
			new MLStatusFragmentDialog().show(getFragmentManager(), "MLStatusFragmentDialog");
			break;

		case GlobalVar.follower_profile_fragment1:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.follower_profile_fragment2:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.follower_profile_fragment3:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.follower_profile_fragment4:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.follower_profile_fragment5:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.follower_profile_fragment6:
			this.switchContent(new FrenProfileFragment(), "50");
			break;
		case GlobalVar.discover_fragment:
			this.switchContent(new DiscoverFragmentNew2(), "50");
			break;
		case 114:
			this.switchContent(new UserProfileFragment(), "50");
			break;
		case GlobalVar.comment_group_fragment:
			// putting extras for group chat fragment
			getIntent().putExtra("comment", this.getIntent().getStringExtra("groupname"));
			getIntent().putExtra("groupchat", getIntent().getStringExtra("nickname"));
			getIntent().removeExtra("groupname");
			getIntent().removeExtra("nickname");
			this.switchContent(new CoreCommentReceivedFragment(), "50");
			break;
		case 115:
			this.switchContent(new BuyPointsFragment(), "50");
			break;
		case 116:
			this.switchContent(new BuyPointsFragment(), "50");
			break;
		case 117:
			this.switchContent(new BuyPointsFragment(), "50");
			break;
		case GlobalVar.comment_inbox:
			this.switchContent(new KomConversationListFragment(), "50");
			break;
		case GlobalVar.comment_fragment:
			// Takes nickname before it is removed at the line further down; a missing extra passes
			// null.
			markCommentRead(this.getIntent().getStringExtra("nickname"));
			// putting extras for group chat fragment
			getIntent().putExtra("comment", this.getIntent().getStringExtra("nickname"));
			getIntent().removeExtra("nickname");
			this.switchContent(new CoreCommentReceivedFragment(), "50");
			break;
		case GlobalVar.kchek_fragment_list_fren:
			this.switchContent(new NearbyFragment(), "811");
			break;
		}

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs after the receiver registration, so the preference matches the current connection
		// even if no broadcast arrives.
		checkSMSMode();
	}

	/**
	 * Delegates to the shared application database.
	 */
	private void markCommentRead(String commentName) {
		MainApplication.database.markCommentRead(commentName);

	}

	private void markMlStatusRead() {
		MainApplication.database.markMlstatusRead();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			Logger.d(THIS_FILE, "Click Home");

			break;

		}

		// Home is only logged; every item still goes to super for default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so this activity adds no items to the menu.
		return true;
	}

	private ActivityListener activityListener ;

	/**
	 * Return true to consume the press, or false to let the default back handling run.
	 */
	public static interface ActivityListener {
		Boolean onBackPressed();
	}

	/**
	 * Holds one listener; a new call replaces the previous one, and null restores the default back
	 * behaviour.
	 */
	public void setCallback(ActivityListener listener) {
		activityListener = listener;
	}

	@Override
	public void onBackPressed() {
		if (null != activityListener) {
			if(activityListener.onBackPressed() == false) super.onBackPressed();
		}
		else super.onBackPressed();
	}

	/**
	 * Picks the back-stack name from whichpage. If it is null, or a fragment already carries that
	 * tag, the entry is unnamed; otherwise it is named whichpage. For example, whichpage "chat"
	 * with no fragment tagged "chat" gives addToBackStack("chat"). The replace here sets no tag,
	 * so the lookup only matches fragments tagged elsewhere. The title argument is not read.
	 */
	public void switchContent(Fragment fragment, final String title) {
		mContent = fragment;
		mContent.setHasOptionsMenu(true);

		if (whichpage == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();

		} else if (getSupportFragmentManager().findFragmentByTag(whichpage) != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();

		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(whichpage).commit();

		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 50);
	}

	/**
	 * popBackStack with null and POP_BACK_STACK_INCLUSIVE pops every entry. It is queued before
	 * the commit below, so it runs first, and the new fragment ends up with one entry above the
	 * base start fragment. The tag rule is the same as in switchContent.
	 */
	public void switchContentWithNewWindow(Fragment fragment, final String title) {
		mContent = fragment;
		mContent.setHasOptionsMenu(true);

		// Clear the whole back stack before showing the new fragment
		getSupportFragmentManager().popBackStack(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);

		if (whichpage == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();

		} else if (getSupportFragmentManager().findFragmentByTag(whichpage) != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(null).commit();

		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).addToBackStack(whichpage).commit();

		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 50);
	}

	/**
	 * Committed without a back-stack entry, so back does not return to the replaced fragment; it
	 * goes to whatever entry was below.
	 */
	public void switchContentWithoutBack(Fragment fragment, final String title) {
		mContent = fragment;

		mContent.setHasOptionsMenu(true);

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 50);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver field is kept, so onResume registers the same instance again.
		AppStatus = false;
		if (null != networkReceiver) {
			unregisterReceiver(networkReceiver);
		}

	}

	private void GlobalToastReceiver() {
		if (gtoastReceiver != null) {
			unregisterReceiver(gtoastReceiver);
		}
		gtoastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("GLOBAL_TOAST".equalsIgnoreCase(action)) {

					Logger.d(getIntent().getStringExtra("Fail_Forward_number"), "YERE");

					if (m_currentToast != null) {
						m_currentToast.cancel();
					}
					m_currentToast = Toast.makeText(getApplicationContext(), "Fail to forward item(s)", Toast.LENGTH_LONG);
					m_currentToast.show();
				}
			}
		};
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("GLOBAL_TOAST");
		ContextCompat.registerReceiver(this, gtoastReceiver, intentToReceiveFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * A data-only MO mode always forces "sms mode" to false. In any other mode it is true only
	 * when ConnectionDetector reports no internet, and in that case the action bar icon switches
	 * to home_button_sms.
	 */
	private void checkSMSMode() {
		if (prefs == null) {
			prefs = new PreferencesWrapper(getApplicationContext());
		}
		ConnectionDetector cd = new ConnectionDetector(getApplicationContext());

		if (prefs.getMO_MODE() == GlobalVar.MO_MODE_DATA_ONLY) {
			prefs.setPreferenceBooleanValue("sms mode", false);
		} else {
			if (cd.isConnectingToInternet()) {
				prefs.setPreferenceBooleanValue("sms mode", false);

			} else {

				prefs.setPreferenceBooleanValue("sms mode", true);

				getSupportActionBar().setIcon(R.drawable.home_button_sms);
			}
		}
	}

	/**
	 * The receiver is built once and then registered on every resume for the two app actions.
	 * RECEIVER_NOT_EXPORTED keeps other apps from delivering to it, and each broadcast reruns
	 * checkSMSMode.
	 */
	private void RegisterNetworkReceiver() {
		if (networkReceiver == null) {
			networkReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Falls back to the receiver's context if prefs was never set.
					if (prefs == null) {
						prefs = new PreferencesWrapper(context);
					}
					checkSMSMode();

				}
			};
		}
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction("com.belvafen.circle.app.action.nodatanetwork");
		theFilter.addAction("com.belvafen.circle.app.action.gotdatanetwork");
		ContextCompat.registerReceiver(this, networkReceiver, theFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppStatus = false;
	}

	/**
	 * Cancels one notification by id, unlike onResume, which cancels all of them.
	 */
	public static void clearNotification(Activity activity, int id) {
		NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(id);
	}

}
