/*
 * Application-wide hub that builds process-level singletons when the process starts and exposes
 * them, along with UI, messaging and crypto helpers, through static members. onCreate opens the
 * Realm and SQL stores, loads preferences and the account profile, configures AQuery networking
 * and bitmap caching, and registers a receiver for outgoing-message results. One operator value
 * stops onCreate before that messaging setup. Results reaching the receiver are routed by
 * onMoResult through a fresh ActionApi.ActionApiListener, whose handlers update message rows
 * through MessageApi and broadcast reload actions, or spawn a retry thread. The lazy getters
 * create their instances on first use from applicationContext, so they depend on onCreate having
 * set it, and the search, dialog and fragment helpers act on whatever applicationActivity holds.
 */
package com.belvafen.circle.app.application;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.MessageApi;
import com.belvafen.circle.app.api.MlStatusApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.ResponseApi;
import com.belvafen.circle.app.api.UserApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.DBAdapter;
import com.belvafen.circle.app.fragment.SearchFragment;
import com.belvafen.circle.app.intentfilter.GCMRegisterService;
import com.belvafen.circle.app.intentfilter.GCMRegistra;
import com.belvafen.circle.app.intentfilter.GcmKeepAliveBroadcastReceiver;
import com.belvafen.circle.app.intentfilter.KeepAliveMessageService;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.MySSLSocketFactory;
import com.belvafen.circle.app.utils.NativeLoader;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.scottyab.rootbeer.RootBeer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

public class MainApplication extends MultiDexApplication {
	private static final String THIS_FILE = "Main Application";
	/**
	 * Set from getApplicationContext in onCreate; every static helper that builds an API object,
	 * receiver or alarm reads it, so it is null until onCreate has run.
	 */
	public static volatile Context applicationContext;
	/**
	 * Posts to the main looper regardless of which thread uses it.
	 */
	public static volatile Handler applicationHandler;
    /**
     * Opened in onCreate; getDatabase creates and opens a new adapter only when this is null.
     */
    public static volatile DBAdapter database;
    /**
     * Replaced wholesale by reloadAccount, so readers keep whatever instance they fetched.
     */
    public static volatile Account account;
	/**
	 * This class never assigns it; switchFragment and isInternetAvailable return early when it is
	 * null, while the search and progress-dialog helpers dereference it directly.
	 */
	public static volatile AppCompatActivity applicationActivity;
    public static volatile Intent pIntent;
    public static int GENERAL_TRACKER;
    public static MenuItem searchItem;
    public static SearchView searchView;
    public static SearchManager searchManager;
    /**
     * Decoded from the raw audio_recorder GIF in onCreate; it stays null if decoding fails
     * (OutOfMemoryError included) or when onCreate returned early for the web operator.
     */
    public static volatile GifDrawable audio_drawable;
    public static View audio_drawable2;

    /**
     * The single progress dialog shared by showProgressDialog and hideProgressDialog.
     */
    public static AlertDialog Progress;

    /**
     * Guards postInitApplication so the native libraries are loaded at most once per process.
     */
    private static volatile boolean applicationInited = false;
	private static UserApi userAPI;
    private static WebURLApi webURLApi;
    private static AQuery aq;
    private static PreferencesWrapper prefs;
    private BroadcastReceiver broadcastReceiver;
    private static Realm realm;
    private static RealmConfiguration realmConfig;

    public enum TrackerName {
        APP_TRACKER,
        FRESHREGISTRATION_TRAKER,
        EXISTINGREGISTRATION_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    /**
     * Only logs whether RootBeer reports root, skipping its BusyBox check; a null activity does
     * nothing, any exception is printed and swallowed, and callers get no result back.
     */
    public static void checkIsDeviceRooted(Activity activity){
        try {
            Logger.d(THIS_FILE,"Checking Root");
            if(activity != null) {
                RootBeer rootBeer = new RootBeer(activity);
                Boolean result = rootBeer.isRootedWithoutBusyBoxCheck();
                if (result) {
                    Logger.d(THIS_FILE, "Root detected");
                } else {
                    Logger.d(THIS_FILE, "No Root detected");
                }
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }


    }

    /**
     * The flag is set before NativeLoader runs, so a second call returns immediately even if the
     * first load threw.
     */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }

        applicationInited = true;

        NativeLoader.initNativeLibs(MainApplication.applicationContext);
    }

	/**
	 * Order matters: the context and handler come first because every later step and lazy getter
	 * reads applicationContext, and prefs must exist before the operator check.
	 */
	@Override
	public void onCreate() {
        super.onCreate();

        Log.d("packageName",getPackageName());

		applicationContext = getApplicationContext();
		applicationHandler = new Handler(applicationContext.getMainLooper());

        try {
            MultiDex.install(applicationContext);

            // Realm.init must precede building a RealmConfiguration; deleteRealmIfMigrationNeeded
            // makes a schema change drop the stored Realm data instead of migrating it.
            Realm.init(getApplicationContext());

            realmConfig = new RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build();

            Realm.setDefaultConfiguration(realmConfig);

            database = new DBAdapter(applicationContext);
            // Only SQLException is caught here; it is printed and startup carries on with the next
            // block.
            database.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            prefs = new PreferencesWrapper(applicationContext);
            // A false result from hasAlreadySetup is treated as the first launch, and only then
            // are the default preference values written.
            boolean isfirsttimeOpenApp = prefs.hasAlreadySetup();
            if (!isfirsttimeOpenApp) {
                prefs.resetAllDefaultValues();
            }
        }catch(Exception ee)
        {
            ee.printStackTrace();
        }

		account = new Account();
        // Loads the stored profile now so the account field is populated; getAccount rereads it
        // anyway.
        account.LoadProfileFromDB(applicationContext);

        aq = new AQuery(getApplicationContext());
        webURLApi = new WebURLApi(getApplicationContext());

        // For the belvafen_web operator startup stops here: userAPI, pIntent, the GIF, the AQuery
        // limits and socket factory, the IP properties and the result receiver are all skipped,
        // and the lazy getters create what they can on demand.
        if(prefs.getOperator().equalsIgnoreCase("belvafen_web")) {
            super.onCreate();
            return;
        }

        userAPI = new UserApi();


        pIntent = new Intent();


            try {
                // OutOfMemoryError is caught along with the resource and IO errors so a large GIF
                // cannot abort startup.
                audio_drawable = new GifDrawable(getResources().openRawResource(R.raw.audio_recorder));

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }catch (OutOfMemoryError e)
            {
                e.printStackTrace();
            }


        // AQuery

        AjaxCallback.setNetworkLimit(20);
        // An empty KeyStore of the platform default type is created (load with a null stream) and
        // handed to MySSLSocketFactory for AQuery's connections; on failure the error is printed
        // and setSSF is never called.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            AjaxCallback.setSSF(new MySSLSocketFactory(trustStore));

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // AQuery bitmap caching: 20 icons, 40 images, a pixel limit of 400*400 = 160000 and a max
        // pixel limit of 2000000.
        BitmapAjaxCallback.setIconCacheLimit(20);
        BitmapAjaxCallback.setCacheLimit(40);
        BitmapAjaxCallback.setPixelLimit(400*400);
        BitmapAjaxCallback.setMaxPixelLimit(2000000);

        // These JVM properties steer java.net address handling toward IPv4; they only affect code
        // that reads them after this point.
        System.setProperty("java.net.preferIPv4Stack" , "true");

        System.setProperty("java.net.preferIPv6Addresses", "false");


        // Registered only on the full startup path, so onMoResult never runs for the web operator.
        RegisterBroadcastReceiver();

	}



    /**
     * Drops AQuery's in-memory bitmap cache when the system reports low memory; images are fetched
     * or decoded again on next use.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        BitmapAjaxCallback.clearCache();
    }

    //User Management *********************************

    public static void updateUserInfoFromServer()
    {
        // Uses the shared UserApi, creating it if onCreate skipped that. The listener is attached
        // after the update call and reacts only to onUpdateUserInfo, fetching the profile and
        // toggling the low-points notification on success.
        userAPI = getUser_2();

        userAPI.updateUserInfofromServer();
        userAPI.setListener(new OnUpdateUser() {
            @Override
            public void onUpdateUserInfo(Boolean success) {
                if(success) {
                    ActionApi actionApi =new ActionApi(applicationContext);
                    actionApi.getUserProfile();
                    ResponseApi responseApi = new ResponseApi(applicationContext);
                    // points must be a decimal integer string or Integer.valueOf throws
                    // NumberFormatException. With "50" the buy notification is set; with "51" the
                    // one titled buy_low_points plus " 115" is removed.
                    if(Integer.valueOf(actionApi.points) <= 50)
                    {
                        responseApi.setNotification(R.drawable.ic_launcher, LocaleController.getString("buy", R.string.buy), actionApi.points,115, null);
                    }else{
                        responseApi.removeNotification(LocaleController.getString("buy_low_points", R.string.buy_low_points) + " " + String.valueOf(115));
                    }


                }
            }

            @Override
            public void onUpdateMLStatus(Boolean success) {

            }

            @Override
            public void onValidateUser(Boolean success) {

            }
        });
        // Runs right after the info update is started and does not depend on its result.
        userAPI.updateUserFollowOnce();


    }


    public static void reloadAccount(){
        // loaded first, then shared: another thread's getAccount never sees a half-read account
        Account loaded = new Account();
        loaded.LoadProfileFromDB(applicationContext);
        account = loaded;
    }

    /**
     * Every call rereads the profile from the database through reloadAccount, so each call costs a
     * DB read; the account field gives the last loaded copy without one.
     */
    public static Account getAccount(){
        reloadAccount();
        return account;
    }



    /**
     * The lazy getters below share one rule: create on the first call from applicationContext,
     * then return the same instance.
     */
    public static UserApi getUser_2()
    {
        if(userAPI ==null)
        {
            userAPI = new UserApi();
        }
        return userAPI;
    }

    public static PreferencesWrapper getPrefs(){
        if(prefs== null){
            prefs =new PreferencesWrapper(applicationContext);
        }
        return prefs;
    }

    public static WebURLApi getWebURLApi()
    {
        if(webURLApi == null)
        {
            webURLApi = new WebURLApi(applicationContext);
        }
        return webURLApi;
    }


    // Aquery

    public static AQuery getAquery()
    {
        if(aq==null)
        {
            aq = new AQuery(applicationContext);
        }

        return aq;
    }



    // Database
    public static DBAdapter getDatabase(){
        // Opens the adapter only when creating it; an existing instance is returned as is.
        if(database==null){
            database = new DBAdapter(applicationContext);
            database.open();
        }

        return database;
    }

    // Fragment change
    public static void switchFragment(Fragment newfragment)
    {
        // Only HomeActivity and HomeActivitywithoutTabLayout can swap content; with any other
        // activity, or none, the fragment is dropped silently.
        if (applicationActivity == null) {
            return;
        }
        else {
            if(applicationActivity instanceof HomeActivity) {

                ((HomeActivity) applicationActivity).switchContent(newfragment, "50");
            }
            else if(applicationActivity instanceof HomeActivitywithoutTabLayout) {

                ((HomeActivitywithoutTabLayout) applicationActivity).switchContent(newfragment, "50");
            }
        }

    }

    // Network
    public static boolean isInternetAvailable()
    {
        // Reports false whenever no activity is registered, even with a working network.
        if (applicationActivity == null) {
            return false;
        }
        else {
            ConnectionDetector cd = new ConnectionDetector(applicationActivity);
            return (cd.isConnectingToInternet());
        }

    }

    // Utility

    public static void sendWelcomeMessage() {
        // Delay 30 sec for send KAST message
        Long delaykast=(long)30000,  delaycom= (long)(40000) ,delaypoke=(long)(60000);

        // new Handler() binds to the calling thread's Looper, so this must be called from a looper
        // thread. postDelayed only calls run() on each Thread object, so the three sends run on
        // that looper after 30 s, 40 s and 60 s rather than on new threads.
        new Handler().postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                ActionApi kastapi = new ActionApi(applicationContext);
                kastapi.sendWelcomeKast();
            }
        }), delaykast);

        new Handler().postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                ActionApi comapi = new ActionApi(applicationContext);
                comapi.sendWelcomeKom();
            }
        }), delaycom);



        new Handler().postDelayed(new Thread(new Runnable() {
            @Override
            public void run() {
                ActionApi pokeapi = new ActionApi(applicationContext);
                pokeapi.sendWelcomePoke();
            }
        }), delaypoke);

    }


    /**
     * Returns a new listener on each call that holds no state and uses only applicationContext.
     * Sent handlers write message status 2, the comment failure handler writes 3, and retry-later
     * handlers write 4 through MessageApi. The comment and status handlers also broadcast a reload
     * action so open lists refresh.
     */
    public static ActionApi.ActionApiListener getActionApiListener() {
        ActionApi.ActionApiListener mListener = new ActionApi.ActionApiListener() {
            @Override
            public void onFollowSentCompleted() {

            }

            @Override
            public void onCommentRetrySentCompleted() {
                // ReAttemt to sent Failed Status
                // time delay for resending
                getBackgroundService().start();

            }

            ;

            @Override
            public void onCommentSentCompleted(long id) {
                // mark as sent
                Logger.d("Action Listener", "comment sent completed : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                // Status 2 is written before the broadcast so a receiver reloading the chat sees
                // the new state.
                msgApi.updateMessageStatus(String.valueOf(id), 2);
                Intent chatIntent = new Intent();
                chatIntent.setAction("com.belvafen.circle.app.action.reload.comment");
                applicationContext.sendBroadcast(chatIntent);

            }


            @Override
            public void onTransferSentCompleted() {

            }

            @Override
            public void onCommentFailed(long id) {
                Logger.d("Action Listener", "comment sent failed : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                msgApi.updateMessageStatus(String.valueOf(id), 3);
                Intent chatIntent = new Intent();
                chatIntent.setAction("com.belvafen.circle.app.action.reload.comment");
                applicationContext.sendBroadcast(chatIntent);

            }

            @Override
            public void onPokeSentCompleted(long id) {
                Logger.d("Action Listener", "Poke sent completed : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                // Unlike comments, poke results send no reload broadcast.
                msgApi.updateMessageStatus(String.valueOf(id), 2);




            }

            @Override
            public void onTransferFailed() {

            }

            @Override
            public void onPokeRetrySentCompleted() {
                // ReAttemt to sent Failed Status
                // time delay for resending
                getBackgroundService().start();

            }

            @Override
            public void onPokeFailed() {


            }

            ;

            @Override
            public void onKastRetrySentCompleted() {
                // ReAttemt to sent Failed Status
                // time delay for resending

                getBackgroundService().start();

            }

            @Override
            public void onKastSentCompleted(long id) {
                // mark as sent

                Logger.d("Action Listener", "Status sent completed : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                msgApi.updateMessageStatus(String.valueOf(id), 2);
            }

            @Override
            public void onLeaveGroupComplete(String oldGroupIds, String newGroupIds) {

                // The group row is removed only when newGroupIds is null; otherwise the call does
                // nothing. From onMoResult, newGroupIds is the removeNickname extra.
                if (newGroupIds == null) {
                    GroupApi groupapi = new GroupApi(applicationContext);
                    groupapi.removeGroupFromDB(oldGroupIds);
                }


            }

            @Override
            public void onCreateGroup() {
            }

            @Override
            public void onChangeGroupName() {


            }

            @Override
            public void onAddParticipant() {

            }

            @Override
            public void onRemoveFromGroup() {

            }

            @Override
            public void onCloseGroupComplete(String oldGroupIds, String newGroupIds) {

                // Same rule as leaving: only a null newGroupIds removes the group locally.
                if (newGroupIds == null) {
                    GroupApi groupapi = new GroupApi(applicationContext);
                    groupapi.removeGroupFromDB(oldGroupIds);


                }

            }

            @Override
            public void onCommentRetryLater(long id) {
                Logger.d("Action Listener", "comment retry later : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                msgApi.updateMessageStatus(String.valueOf(id), 4);

                Intent chatIntent = new Intent();
                chatIntent.setAction("com.belvafen.circle.app.action.reload.comment");
                applicationContext.sendBroadcast(chatIntent);

            }

            @Override
            public void onKastRetryLater(long id) {
                MessageApi msgApi = new MessageApi(applicationContext);
                // A kast retry refreshes the status list through reload.mlstatus rather than the
                // chat reload used for comments.
                msgApi.updateMessageStatus(String.valueOf(id), 4);

                Intent mlListIntent = new Intent();
                mlListIntent.setAction("com.belvafen.circle.app.action.reload.mlstatus");
                applicationContext.sendBroadcast(mlListIntent);
            }

            @Override
            public void onCloseGroupFail(String oldGroupIds, String newGroupIds) {

            }

            @Override
            public void onLeaveGroupFail(String oldGroupIds, String newGroupIds) {

            }

            @Override
            public void onPokeRetryLater(long id) {
                Logger.d("Action Listener", "Poke retry later : " + id);
                MessageApi msgApi = new MessageApi(applicationContext);
                msgApi.updateMessageStatus(String.valueOf(id), 4);
            }

            @Override
            public void onKastFailed(long id) {
                // Delete Entry Status from gallery
                MlStatusApi ml = new MlStatusApi(applicationContext);
                // A failed kast deletes its status entry outright rather than marking it, then
                // asks the status list to reload.
                ml.deleteMlStatus(id);

                Intent mlListIntent = new Intent();
                mlListIntent.setAction("com.belvafen.circle.app.action.reload.mlstatus");
                applicationContext.sendBroadcast(mlListIntent);

            }

            @Override
            public void onFollowFailed() {

            }
            ;




        };

        return mListener;

    }

    /**
     * Requires applicationActivity and a menu already inflated with R.id.menu_search whose action
     * view is a SearchView. The item and view are kept in the static search fields so
     * collapseSearchView can collapse them later.
     */
    public static void createSearchView(Menu menu, MenuInflater inflater) {
        // Associate searchable configuration with the SearchView

        searchManager =
                (SearchManager) applicationActivity.getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.menu_search);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);

        // Assumes current activity is the searchable activity

        searchView.setSearchableInfo(searchManager.getSearchableInfo(applicationActivity.getComponentName()));

        // Only submit triggers a search; returning true from onQueryTextChange consumes each
        // keystroke without filtering.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // submit search

                doSearch(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                return true;
            }

        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                Logger.d("Main Application", "on suggestion select");
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Logger.d("Main Application", "on suggestion click");
                // The suggestion text is read from SUGGEST_COLUMN_TEXT_1 of the adapter's cursor
                // row at the clicked position and searched exactly like a typed query.
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                doSearch(query);
                return true;
            }

        });
        searchItem.setActionView(searchView);
    }

    /**
     * Saves the query as a recent suggestion under the provider named by R.string.authority, then
     * opens SearchFragment with a JSON argument: "abc" becomes {"nickname":"abc"}. The fragment
     * only appears if switchFragment finds a supported activity.
     */
    public static void doSearch(String query) {
        try {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(applicationActivity,applicationActivity.getString(R.string.authority),
                    SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(query, null);
            JSONObject json = new JSONObject();
            json.put("nickname", query);
            SearchFragment fragment = new SearchFragment(json.toString());
            switchFragment(fragment);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void collapseSearchView(View rootview) {
        // The root view must be focusable and focused to receive key events, or the back press
        // never reaches this listener.
        rootview.setFocusableInTouchMode(true);
        rootview.requestFocus();
        rootview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Only key-up is handled, so one back press acts once rather than on both down and
                // up.
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }

                if (i == KeyEvent.KEYCODE_BACK) {
                    // Back collapses an expanded search view
                    if(searchItem != null && searchItem.isActionViewExpanded()) {
                        searchItem.collapseActionView();
                        return true;
                    }
                }
                // Returning false lets the activity handle back normally when no search view is
                // expanded.
                return false;
            }
        });

    }

    /**
     * Schedules three inexact repeating wakeup alarms whose first trigger is 1000 ms of elapsed
     * realtime, a time already past, so each fires soon after scheduling and the system may batch
     * or shift later runs.
     */
    public static void startBackgroundServices(){
        try {
            Intent intent = new Intent(applicationContext, GcmKeepAliveBroadcastReceiver.class);
            // The three PendingIntents share request code 0 but target different classes, so they
            // stay distinct; FLAG_CANCEL_CURRENT cancels any earlier one for the same class before
            // a new one is made.
            PendingIntent pendingservice = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //Start service every minute

            AlarmManager mAlarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, 60000, pendingservice);

            Intent intent2 = new Intent(applicationContext, KeepAliveMessageService.class);
            PendingIntent pendingservice2 = PendingIntent.getBroadcast(applicationContext, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT); //Start service every 30 minutes
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, 1800000, pendingservice2);

            Intent intent3 = new Intent(applicationContext, GCMRegisterService.class);
            PendingIntent pendingservice3 = PendingIntent.getBroadcast(applicationContext, 0, intent3, PendingIntent.FLAG_CANCEL_CURRENT); //Start service every 24 hours
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 1000, 86400000, pendingservice3);
        }catch(Exception ee)
        {
            ee.printStackTrace();
        }
    }

    /**
     * Returns an unstarted thread, so the caller must start it. The thread waits 1 s before
     * retrying pending messages, and an interrupt during the wait skips the retry.
     */
    public static Thread getBackgroundService() {

        return new Thread(new Runnable() {

            @Override
            public void run() {


                Logger.d("Main Application", "spawn new thread to retry send pending messages");
                // time delay for resending

                try {
                    Thread.sleep(1 * 1000);
                    MessageApi msgApi = new MessageApi(applicationContext);
                    msgApi.retryPendingMessage(); // Reattempt to send pending messages



                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Returns an unstarted thread that waits 1 s, then constructs a GCMRegistra without keeping
     * it, so all its work lies in that constructor; an interrupt skips it.
     */
    public static Thread getGCMService() {

        return new Thread(new Runnable() {

            @Override
            public void run() {


                Logger.d("Main Application", "spawn new thread to register GCM");

                try {
                    Thread.sleep(1 * 1000);
                    GCMRegistra gcm = new GCMRegistra();


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    private void RegisterBroadcastReceiver() {

        // The receiver object is created once per Application instance, while registration itself
        // repeats on each call.
        if(broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if("com.belvafen.circle.app.action.mo.sent".equalsIgnoreCase(intent.getAction())){
                        // getResultCode is the result set by whoever sent the broadcast. A missing
                        // requestCode extra defaults to 0, which onMoResult then ignores for
                        // message types.
                        onMoResult(intent.getIntExtra("requestCode", 0), getResultCode(), intent);
                    }
                    else if("com.belvafen.circle.app.action.mo.deliver".equalsIgnoreCase(intent.getAction())){
                        // delivery reports are ignored
                    }
                }
            };
        }
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction("com.belvafen.circle.app.action.mo.sent");
        intentToReceiveFilter.addAction("com.belvafen.circle.app.action.mo.deliver");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, so only this app's own
        // broadcasts are delivered.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentToReceiveFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Looks up the message type stored under "msg_<requestCode>" in preferences and forwards the
     * result to the matching listener handler. For requestCode 57 it reads "msg_57"; a stored "3"
     * with RESULT_OK calls onKastSentCompleted(57), and any other result code calls
     * onKastRetryLater(57). Nothing happens when no type is stored.
     */
    protected void onMoResult(int requestCode, int resultCode, Intent data) {
        // Replaces the shared prefs field with a fresh wrapper, which getPrefs then returns as
        // well.
        prefs = new PreferencesWrapper(applicationContext);
        Logger.d("MO", "Receive from SMS listener");
        Logger.d("Comment", "request Code" + requestCode);


        String listKey = "msg_" + String.valueOf(requestCode);

        if (prefs.getPreferenceStringValue(listKey) != null) {
            // The stored value must be a decimal integer string, or Integer.valueOf throws.
            int typeId = Integer.valueOf(prefs.getPreferenceStringValue(listKey));
            Logger.d("MO", "type :" + typeId);

            String msgId;
            switch (typeId) {

                case 1: // poke

                    msgId = String.valueOf(requestCode);

                    if (msgId != null) {

                        Logger.d("MO", "request msgId" + msgId);

                        // A requestCode of 0, the default for a missing extra, never updates a
                        // message.
                        if (!msgId.equalsIgnoreCase("0")) {
                            // update delivery Status
                            if (resultCode != Activity.RESULT_OK) {
                                getActionApiListener().onPokeRetryLater(Long.valueOf(msgId));
                            } else {

                                getActionApiListener().onPokeSentCompleted(Long.valueOf(msgId));

                            }
                        }
                    }


                    break;

                case 3: // kast

                    msgId = String.valueOf(requestCode);

                    if (msgId != null) {

                        Logger.d("MO", "request msgId" + msgId);

                        if (!msgId.equalsIgnoreCase("0")) {
                            // update delivery Status

                            if (resultCode != Activity.RESULT_OK) {
                                getActionApiListener().onKastRetryLater(Long.valueOf(msgId));
                            } else {
                                getActionApiListener().onKastSentCompleted(Long.valueOf(msgId));
                            }
                        }
                    }


                    break;

                // Case order does not matter in a Java switch: default only takes type ids other
                // than 1, 3, 23 and 25, so every unlisted type is handled as a comment.
                default: // comment

                    msgId = String.valueOf(requestCode);

                    if (msgId != null) {

                        Logger.d("MO", "request msgId" + msgId);

                        if (!msgId.equalsIgnoreCase("0")) {
                            // update delivery Status

                            if (resultCode != Activity.RESULT_OK) {
                                getActionApiListener().onCommentRetryLater(Long.valueOf(msgId));
                            } else {

                                getActionApiListener().onCommentSentCompleted(Long.valueOf(msgId));
                            }
                        }
                    }


                    break;

                case 23: // close group
                    // Group results do not use requestCode as the id and read chatId and
                    // removeNickname from the intent extras instead. removeNickname becomes
                    // newGroupIds, so when that extra is missing the completion handler deletes
                    // the group.
                    String chatId = data.getStringExtra("chatId");
                    String removeNickname = data.getStringExtra("removeNickname");

                    if (chatId != null) {

                        if (!chatId.equalsIgnoreCase("0")) {
                            // update delivery Status

                            if (resultCode != Activity.RESULT_OK) {
                                getActionApiListener().onCloseGroupFail(chatId, removeNickname);
                            } else {

                                getActionApiListener().onCloseGroupComplete(chatId, removeNickname);
                            }
                        }
                    }


                    break;

                case 25: // leave group
                    String leaveChatId = data.getStringExtra("chatId");
                    String leaveRemoveNickname = data.getStringExtra("removeNickname");

                    if (leaveChatId != null) {

                        if (!leaveChatId.equalsIgnoreCase("0")) {
                            // update delivery Status

                            if (resultCode != Activity.RESULT_OK) {
                                getActionApiListener().onLeaveGroupFail(leaveChatId, leaveRemoveNickname);
                            } else {

                                getActionApiListener().onLeaveGroupComplete(leaveChatId, leaveRemoveNickname);
                            }
                        }
                    }


                    break;
            }
        }
    }
    /**
     * Tries getFilesDir up to 10 times while it returns null, then builds and creates
     * dataDir/files. If that throws, it returns the conventional /data/data/<package>/files path
     * without creating it.
     */
    public static File getFilesDirFixed() {
        for (int attempt = 0; attempt < 10; attempt++) {
            final File path = applicationContext.getFilesDir();
            if (path != null) {
                return path;
            }
        }
        try {
            final ApplicationInfo info = applicationContext.getApplicationInfo();
            File path = new File(info.dataDir, "files");
            path.mkdirs();
            return path;
        } catch (final Exception e) {
            return new File("/data/data/" + applicationContext.getPackageName() + "/files");
        }
    }

    /**
     * Dismisses and drops any previous dialog first, so at most one is held. It needs
     * applicationActivity, inflates activity_loading_progress and shows the message, or the
     * localized loading text when message is null; touches outside do not cancel it.
     */
    public static void showProgressDialog(String message){

        if(Progress!=null) {
            if(Progress.isShowing()){
                Progress.dismiss();
            }
            Progress = null;
        }

        Progress = new AlertDialog.Builder(applicationActivity).create();

        Progress.setCanceledOnTouchOutside(false);

        LayoutInflater inflater = applicationActivity.getLayoutInflater();

        View dialoglayout = inflater.inflate(R.layout.activity_loading_progress, null);

        TextView progressLabel = (TextView) dialoglayout.findViewById(R.id.ProgressLabel);

        if(message != null) {
            progressLabel.setText(message);
        }
        else
        {
            progressLabel.setText(LocaleController.getString("loading", R.string.loading));
        }

        Progress.setView(dialoglayout);

        Progress.show();

    }

    /**
     * Leaves the field set; the next showProgressDialog replaces it.
     */
    public static void hideProgressDialog()
    {
        if (Progress != null) {
            if (Progress.isShowing()) {
                Progress.dismiss();
            }
        }
    }

    /**
     * Wraps the 16 bytes of the key string as an AES key, which gives AES-128; encryptText and
     * decryptText build the same key inline rather than calling this.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Build the fixed AES key
        final String AES_key = "AES_KEY_16_BYTES";
        SecretKeySpec key = new SecretKeySpec(AES_key.getBytes(), "AES");
        return (SecretKeySpec) key;
    }

    /**
     * The message is Base64-encoded with flag 0 (DEFAULT, which wraps lines and appends a
     * newline), so "hi" becomes "aGk=\n". That text is encrypted with the provider's default mode
     * and padding for a bare "AES", and the ciphertext is Base64-encoded again. Any exception
     * returns "", so callers cannot tell a failure from empty output.
     */
    public static String encryptText(String msg)
    {
        Logger.d("---------","Before encrypt");
        try {
            // getBytes uses the platform default charset, so decryptText must run under the same
            // charset to restore the original text.
            String base = Base64.encodeToString((msg).getBytes(),0);
                // Get the key
            final String AES_key = "AES_KEY_16_BYTES";
            SecretKeySpec key = new SecretKeySpec(AES_key.getBytes(), "AES");

            // Create the cipher
            Cipher cipher = Cipher.getInstance("AES");
            // Set the cipher mode to encryption
            cipher.init(Cipher.ENCRYPT_MODE, key);
            base = Base64.encodeToString(cipher.doFinal(base.getBytes()),0);
            Logger.d("---------","After encrypt : " + base);
            return base;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reverses encryptText: Base64-decode, AES-decrypt, then Base64-decode the inner text. Input
     * that is not valid Base64, or not ciphertext under this key, returns "".
     */
    public static String decryptText(String msg)
    {
        Logger.d("---------","Before decrypt : " + msg);
        try {
            // Get the key
            final String AES_key = "AES_KEY_16_BYTES";
            SecretKeySpec key = new SecretKeySpec(AES_key.getBytes(), "AES");

            // Create the cipher
            Cipher cipher = Cipher.getInstance("AES");

            // Set the cipher mode to decryption
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Return the decrypted text
            byte[] value =  cipher.doFinal(Base64.decode(msg.getBytes(),0));
            // The decrypted bytes are still the Base64 text made in encryptText, so a second
            // decode recovers the original message bytes.
            String decoded = new String(value);
            msg = new String(Base64.decode(decoded, 0));
            Logger.d("---------", "After decrypt");
            return msg;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }


}
