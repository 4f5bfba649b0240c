/*
 * Runs the welcome and nickname step of sign-up: a feature pager scrolls by itself while the user
 * types a nickname, which a web API checks before the device is registered. Pressing next starts
 * validateUser, whose callback copies the server's result code into the host activity's intent and
 * either shows an error line or starts SubmitRegTask. SubmitRegTask swaps the form for a progress
 * layout, posts the registration with the stored number and device identifiers, and arms
 * closeHandler as a five-minute timeout that restores the form. The response sends the user to
 * SplashActivity. A receiver registered in onResume puts the form back on a failure broadcast, and
 * onDestroy clears the handlers and the receiver.
 */
package com.belvafen.circle.app.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.LoginActivity;
import com.belvafen.circle.app.activity.RegistrationActivity;
import com.belvafen.circle.app.activity.SetupActivity;
import com.belvafen.circle.app.activity.SplashActivity;
import com.belvafen.circle.app.adapter.FeaturesAdapter;
import com.belvafen.circle.app.api.PingApp;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.utils.EmptyCheck;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.viewpagerindicator.CirclePageIndicator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-step nickname setup. validateUser checks the name, and on acceptance SubmitRegTask registers
 * the device and number. The tasks and the receiver reach the layouts and the error text through
 * these fields.
 */
public class WelcomeUserRegistrationFragment extends Fragment {
    /**
     * Supplies the request URL (webapi) and the image and thumbnail prefixes that savetoDB joins
     * with a nickname.
     */
    private WebURLApi WebURL;
    /**
     * Source of the stored number, OTP, operator and developer flag read by SubmitRegTask, which
     * rebuilds it from the application context if it is null.
     */
    private PreferencesWrapper prefs;
    private EditText get_username;
    private Button next_button;
    private FeaturesAdapter featuresAdapter;
    /**
     * registration_error is the one line of feedback shared by the nickname callback, the register
     * outcomes, the timeout handler and the receiver; each of them sets its text and then makes it
     * visible.
     */
    private TextView registration_error, progressText;
    /**
     * setuplayout and progresslayout are shown one at a time: SubmitRegTask hides the form and
     * shows progress, and every failure, success or timeout path turns them back.
     */
    private LinearLayout setuplayout, progresslayout, setupbuttonlayout;

    private ProgressDialog dialog;

    /**
     * imsi and imei are set by getDeviceImei, either from the telephony service or as random UUID
     * strings; msisdn is set only in SubmitRegTask, from preferences.
     */
    public String imsi, imei, msisdn, oparator;
    private static String THIS_FILE = "WelcomeUser Registration Fragment";
    private TelephonyManager mTelephonyManager;

    private static ProgressBar progressBar;
    /**
     * Stays null until onResume registers it once; onDestroy unregisters it only when it is
     * non-null.
     */
    private BroadcastReceiver regreceiver;
    private TextView register_tnc;
    /**
     * Milliseconds between automatic pager moves, used for the first post and for each repost, so
     * the pages turn every 5 seconds.
     */
    private int delay = 5000;
    private int currentPage;
    /**
     * Point where the pager wraps: with 3, the auto-scroll visits items 0, 1, 2, 0 and so on.
     */
    private int numPages = 3;

    private InputMethodManager imm;
    /**
     * Request code matched in onRequestPermissionsResult to tell this permission request apart
     * from others.
     */
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;
    /**
     * Replaced with a new AQuery before each request.
     */
    private AQuery aq;

    /**
     * Carries only the pager runnable, so onDestroy can clear it with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler;

    /**
     * Builds the screen with a themed inflater, fills in the device identifiers or asks for
     * permission first, wires the nickname field and buttons, starts the pager auto-scroll and
     * raises the keyboard after a short delay.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedStats) {
        WebURL = new WebURLApi(getActivity());
        prefs = new PreferencesWrapper(getActivity());
        // The cloned inflater inflates through the StyledIndicators theme, and the same context
        // later resolves ColorTheme for the indicator fill.
        final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.StyledIndicators);
        final LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        final View rootView = localInflater.inflate(R.layout.activity_welcome_registration, null, false);
        getActivity().setTitle(LocaleController.getString("setup_nickname_title", R.string.setup_nickname_title));
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With permission already granted the identifiers are read at once; otherwise they are
        // read when the permission result arrives, so imsi and imei stay null until then.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            getDeviceImei();
        }


        next_button = rootView.findViewById(R.id.next_button);
        get_username = rootView.findViewById(R.id.preferred_username);
        registration_error = rootView.findViewById(R.id.registration_error1);
        setuplayout = rootView.findViewById(R.id.setup_nickname_layout);
        progresslayout = rootView.findViewById(R.id.setup_nickname_loading_layout);
        setupbuttonlayout = rootView.findViewById(R.id.setup_nickname_button_layout);
        progressBar = rootView.findViewById(R.id.setup_nickname_progress);
        progressText = rootView.findViewById(R.id.setup_nickname_progress_label);
        register_tnc = rootView.findViewById(R.id.register_tnc);
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        register_tnc.setMovementMethod(movementMethod);

        // Opens SetupActivity in a cleared task, passing on the host activity's extras, and
        // finishes the host.
        setupbuttonlayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent startSetupIntent = new Intent(getActivity(), SetupActivity.class);
                startSetupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startSetupIntent.putExtras(getActivity().getIntent());
                startActivity(startSetupIntent);
                getActivity().finish();
            }
        });
        // setOnClickListener makes a view clickable, so this must come after it to keep the layout
        // from reacting to taps.
        setupbuttonlayout.setClickable(false);
        // Hides the keyboard and hands the typed name to validateUser; an empty field only shows a
        // toast.
        next_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (get_username.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), R.string.insert_nickname_request, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    String userName = get_username.getText().toString();
                    InputMethodManager imm1 = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    View focus = getActivity().getCurrentFocus();
                    if (focus != null)
                        imm1.hideSoftInputFromWindow(focus.getWindowToken(), 0);

                    (new validateUser(userName)).execute();

                }
            }
        });
        // Starts disabled for taps; the text watcher below turns clicks on once the name is long
        // enough.
        next_button.setClickable(false);

        // Returning false leaves every key event to the field's default handling.
        get_username.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        get_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Needs at least three characters: "ab" (length 2) keeps next disabled, while
                // "abc" enables it.
                if (s.length() <= 2) {
                    next_button.setClickable(false);
                    next_button.setEnabled(false);
                } else {
                    next_button.setClickable(true);
                    next_button.setEnabled(true);
                }
            }
        });
        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        featuresAdapter = new FeaturesAdapter(getChildFragmentManager(), this.getActivity());
        viewPager.setAdapter(featuresAdapter);
        //Bind the page indicator to the pager
        CirclePageIndicator circleIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        circleIndicator.setViewPager(viewPager);

        // Converts the 5 dp indicator radius to pixels, e.g. density 2.0 gives 10 px.
        final float density = getResources().getDisplayMetrics().density;
        circleIndicator.setRadius(5 * density);


        //After some delay shift viewpager to next page
        mHandler = new Handler();
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                currentPage = viewPager.getCurrentItem();
                // Advances the feature pager one page every delay ms and wraps from the last page
                // (numPages - 1, so index 2) back to 0. It re-posts itself, so it keeps running
                // until mHandler's callbacks are removed.
                if (currentPage == numPages - 1) {
                    currentPage = 0;
                } else {
                    currentPage++;
                }
                viewPager.setCurrentItem(currentPage, true);
                mHandler.postDelayed(this, delay);
            }
        };
        // The first move happens one delay after the view is built, and the runnable reposts
        // itself after that.
        mHandler.postDelayed(runnable, delay);

        TypedValue typedValue1 = new TypedValue();
        // With resolveRefs true, resourceId holds the colour resource that ColorTheme points to,
        // which getColor then loads.
        contextThemeWrapper.getTheme().resolveAttribute(R.attr.ColorTheme, typedValue1, true);


        circleIndicator.setFillColor(getResources().getColor(typedValue1.resourceId));

        // After 400 ms, switches the window to adjust-resize so the form stays above the keyboard,
        // then focuses the name field and shows the keyboard. It returns early if the fragment is
        // no longer attached.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) return;
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                get_username.clearFocus();
                showKeyboard(get_username);
                get_username.requestFocus();
            }
        }, 400);
        return rootView;
    }

    /**
     * Opens LoginActivity in a new, cleared task; SubmitRegTask calls it when no number is stored.
     */
    private void startRegistration() {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The identifiers are filled for this request code whatever the result. If it was denied
        // or cancelled, getDeviceImei falls back to random UUID strings.
        if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE) {
            getDeviceImei();
        }
    }

    /**
     * Reads the subscriber and device ids only when the telephony service exists and the
     * permission is granted, keeping whatever those calls return. If the permission is missing or
     * either call throws, both fields become fresh random UUID strings.
     */
    private void getDeviceImei() {

        mTelephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

        if (mTelephonyManager != null && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                imsi = mTelephonyManager.getSubscriberId();
                imei = mTelephonyManager.getDeviceId();
            } catch (Exception e) {
                e.printStackTrace();
                imsi = UUID.randomUUID().toString();
                imei = UUID.randomUUID().toString();
            }
        } else {
            imsi = UUID.randomUUID().toString();
            imei = UUID.randomUUID().toString();
        }

        Logger.d(THIS_FILE, "identifier: " + imei);
    }

    /**
     * Removes the pending pager moves and the timeout message so neither touches views after
     * destruction, then unregisters the receiver if onResume registered one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (closeHandler.hasMessages(0)) {
            closeHandler.removeMessages(0);
        }
        if (regreceiver != null) {
            getActivity().unregisterReceiver(regreceiver);
        }
    }

    /**
     * Brings the form back with the timeout-exit text, then restarts at SplashActivity in a
     * cleared task with the host's extras and finishes the host.
     */
    private void registerFailed() {
        setuplayout.setVisibility(View.VISIBLE);
        progresslayout.setVisibility(View.GONE);
        Logger.d(THIS_FILE, "Request Timeout");
        registration_error.setText(LocaleController.getString("setup_nickname_timeout", R.string.setup_nickname_timeout_exit));
        registration_error.setVisibility(View.VISIBLE);
        Intent splash = new Intent(getActivity(), SplashActivity.class);
        splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        splash.putExtras(getActivity().getIntent());
        startActivity(splash);
        getActivity().finish();
    }

    /**
     * Same screen reset and restart as registerFailed, plus a toast that asks the user to log in.
     */
    private void registerSuccess() {
        setuplayout.setVisibility(View.VISIBLE);
        progresslayout.setVisibility(View.GONE);
        Logger.d(THIS_FILE, "Register Success");
        registration_error.setText(LocaleController.getString("setup_nickname_timeout", R.string.setup_nickname_timeout));
        registration_error.setVisibility(View.VISIBLE);
        Toast.makeText(getContext(), "Registration Success, Please login", Toast.LENGTH_LONG).show();
        Intent splash = new Intent(getActivity(), SplashActivity.class);
        splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        splash.putExtras(getActivity().getIntent());
        startActivity(splash);
        getActivity().finish();
    }

    /**
     * Hands the fragment to RegistrationActivity.switchContent with the tag "20"; with any other
     * host, or none, nothing is switched.
     */
    private void switchFragment(Fragment wfrag) {

        Logger.d("fragmentswitching", getActivity().toString());

        if (getActivity() == null) {
            Logger.d("fragmentswitching", "return");
            return;
        }
        if (getActivity() instanceof RegistrationActivity) {
            Logger.d("fragmentswitching", "switchprogress");
            RegistrationActivity da = (RegistrationActivity) getActivity();
            da.switchContent(wfrag, "20");
        }
    }

    /**
     * Fetches the user's profile with the msisdn and mkey extras of the given intent and, if the
     * server is reachable, stores it as an Account and restarts at SplashActivity. lkey is mkey
     * followed by msisdn, so mkey "abc" and msisdn "123" give "abc123".
     */
    private void savetoDB(Intent intent, String apiKey) {
        aq = new AQuery(getActivity());
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("op", "getUserInfo");
        params.put("msisdn", intent.getStringExtra("msisdn"));
        params.put("mkey", intent.getStringExtra("mkey"));
        params.put("lkey", intent.getStringExtra("mkey") + intent.getStringExtra("msisdn"));
        Logger.d(THIS_FILE, params.keySet().toString());
        // The global progress dialog shown here is hidden first thing in the callback, before any
        // parsing, so a malformed reply still closes it.
        MainApplication.showProgressDialog(null);
        // The request carries the app key header and the apiKey argument as x-api-key.
        aq.ajax(WebURL.webapi, params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject object, AjaxStatus status) {
                        try {
                            MainApplication.hideProgressDialog();
                            // Needs HTTP 200 and an rdesc of "OK" in any case; anything else shows
                            // the server-offline toast and saves nothing.
                            if (status.getCode() == 200 && object.getString("rdesc").equalsIgnoreCase("OK")) {
                                Logger.d(THIS_FILE, object.toString());
                                JSONObject data = object.getJSONObject("data");
                                Logger.d(THIS_FILE, object.toString());
                                final Account accountToSave = new Account();
                                accountToSave.setMsisdn(data.getString("msisdn"));
                                accountToSave.setNickname(data.getString("nickname"));
                                accountToSave.setName(data.getString("name"));
                                // org.json getString returns the text "null" for a JSON null, so
                                // that text is what gets turned into a real null here.
                                if (data.getString("birthday").equalsIgnoreCase("null")) {
                                    accountToSave.setBirthday(null);
                                } else {
                                    accountToSave.setBirthday(data.getString("birthday"));
                                }
                                accountToSave.setFollowing_no(data.getString("following"));
                                accountToSave.setFollower_no(data.getString("followers"));
                                accountToSave.setGender(data.getString("gender"));
                                accountToSave.setImage(WebURL.image_url + data.getString("nickname"));
                                accountToSave.setMlstatus(data.getString("mlstatus"));
                                if (data.getString("mlstatus_id").equalsIgnoreCase("null")) {
                                    accountToSave.setMlstatus_no(null);
                                } else {
                                    accountToSave.setMlstatus_no(data.getString("mlstatus_id"));
                                }
                                accountToSave.setPoints(data.getString("points"));
                                accountToSave.setStatusid(data.getString("status_id"));
                                accountToSave.setRank(data.getString("rank"));
                                // The stored session key is the encrypted mkey; the ping below
                                // decrypts it again and appends the msisdn to form its key.
                                accountToSave.setSessionKey(MainApplication.encryptText(params.get("mkey").toString()));
                                accountToSave.setThumb(WebURL.thumb_url + data.getString("nickname"));
                                accountToSave.setIMSI(imsi);
                                new PingApp(MainApplication.decryptText(accountToSave.getSessionKey()).trim()
                                        + accountToSave.getMsisdn(), accountToSave.getMsisdn(),
                                        getContext(), getActivity(), new PingApp.PingListener() {
                                    @Override
                                    public void respone(Boolean online) {
                                        // The account is inserted only when the ping reports the
                                        // server online; offline just shows a toast.
                                        if (online) {
                                            MainApplication.database.insertAccount(accountToSave);
                                            // Cancels the pending five-minute timeout before
                                            // leaving, so it cannot fire against this screen.
                                            if (closeHandler.hasMessages(0)) {
                                                closeHandler.removeMessages(0);
                                            }
                                            Intent splash = new Intent(getActivity(), SplashActivity.class);
                                            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            splash.putExtras(getActivity().getIntent());
                                            startActivity(splash);
                                            getActivity().finish();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.server_offline, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }).sendSimplePing();
                            } else {
                                Toast.makeText(getActivity(), R.string.server_offline, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", apiKey));
        // Runs as soon as the request is queued, since AQuery's ajax is asynchronous, and so
        // before the callback has inserted anything.
        Logger.d(THIS_FILE, "Insert subs account into db complete");
    }

    /**
     * Registers a non-exported receiver for four registration actions, but onReceive acts only on
     * the failed one, where it restores the title and form and shows the failure text; the other
     * three are ignored.
     */
    private void RegisterRegReceiver() {

        regreceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if ("com.belvafen.circle.app.action.reg.failed".equalsIgnoreCase(action)) {
                    Logger.d(THIS_FILE, "receive reg failed broadcast");
                    getActivity().setTitle(LocaleController.getString("setup_nickname_title", R.string.setup_nickname_title));
                    setuplayout.setVisibility(View.VISIBLE);
                    progresslayout.setVisibility(View.GONE);
                    Logger.d(THIS_FILE, "Fail to register");
                    registration_error.setText(LocaleController.getString("registering_fail", R.string.registering_fail));
                    registration_error.setVisibility(View.VISIBLE);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvafen.circle.app.action.reg.success");
        intentFilter.addAction("com.belvafen.circle.app.action.reg.failed");
        intentFilter.addAction("com.belvafen.circle.app.action.reg.reactivate");
        intentFilter.addAction("com.belvafen.circle.app.action.registered");
        ContextCompat.registerReceiver(getActivity(), regreceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles the registration timeout: any message dispatched here restores the title and the
     * form and shows the timeout text. SubmitRegTask posts what 0 to it after five minutes, and
     * both savetoDB and onDestroy remove that message.
     */
    private Handler closeHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Overriding dispatchMessage rather than handleMessage makes the reset run for every
            // message, whatever its what value.
            super.dispatchMessage(msg);
            getActivity().setTitle(LocaleController.getString("setup_nickname_title", R.string.setup_nickname_title));
            setuplayout.setVisibility(View.VISIBLE);
            progresslayout.setVisibility(View.GONE);
            Logger.d(THIS_FILE, "Request Timeout");
            registration_error.setText(LocaleController.getString("setup_nickname_timeout", R.string.setup_nickname_timeout));
            registration_error.setVisibility(View.VISIBLE);

        }
    };

    @Override
    public void onPause() {

        super.onPause();

    }

    /**
     * The null check keeps a second resume from registering another receiver; the receiver stays
     * registered through pauses until onDestroy.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (regreceiver == null) {
            RegisterRegReceiver();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

    }


    /**
     * Below Honeycomb the keyboard is toggled on with SHOW_FORCED; later versions ask to show it
     * for the given field with SHOW_IMPLICIT.
     */
    private void showKeyboard(EditText v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        // Both branches hide the keyboard from the focused view's window; the newer one passes
        // HIDE_NOT_ALWAYS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            View focus = getActivity().getWindow().getCurrentFocus();
            if (focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        } else {
            View focus = getActivity().getCurrentFocus();
            if (focus != null)
                imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Registers the device for the validated nickname. onPreExecute swaps in the progress layout
     * and title; doInBackground queues the request and returns true once it is sent, or false when
     * no number is stored; onPostExecute arms the five-minute timeout only on true.
     */
    private class SubmitRegTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            setuplayout.setVisibility(View.GONE);
            progresslayout.setVisibility(View.VISIBLE);

            getActivity().setTitle(LocaleController.getString("setup_nickname_progress_title",
                    R.string.setup_nickname_progress_title));
        }

        @Override
        protected Boolean doInBackground(Void... paramArrayOfParams) {
            // The new intent copies the current extras, so the code, rdesc, nickname and
            // suggestions that validateUser stored carry over under the INTENT_FROM_SUBMIT_REG
            // action.
            Intent number_intent = new Intent();
            number_intent.putExtras(getActivity().getIntent());
            number_intent.setAction("INTENT_FROM_SUBMIT_REG");
            getActivity().setIntent(number_intent);
            aq = new AQuery(getActivity());
            Map<String, Object> params = new HashMap<String, Object>();
            // The msisdn comes only from preferences. When it is empty, the user is sent to
            // LoginActivity and no request is sent.
            if (!EmptyCheck.isEmpty(prefs.getMsisdn())) {
                msisdn = prefs.getMsisdn();
            } else {
                // Toasts must be shown from the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Please use Banglalink number", Toast.LENGTH_LONG).show();
                    }
                });
                startRegistration();
                return false;
            }

            // The hash input is a fixed prefix followed by msisdn and imei.
            String password_hash_ = "GARAM" + msisdn + imei;

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-1");
                md.update(password_hash_.getBytes());

                // Turns the digest into lowercase hex: each byte is masked to 0..255 and 0x100 is
                // added so it always prints three digits, and substring(1) drops the leading 1.
                // For example, 0x0a becomes "10a" and then "0a". SHA-1 gives 20 bytes, so the
                // result has 40 characters.
                byte byteData[] = md.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++) {
                    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                }
                password_hash_ = sb.toString();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
            }
            // Rebuilds prefs from the application context if it was never set, before the OTP and
            // operator are read.
            if (prefs == null) {
                prefs = new PreferencesWrapper(MainApplication.applicationContext);
            }
            params.put("op", "regUser");
            params.put("msisdn", msisdn);
            params.put("otc", prefs.getOtp());
            params.put("imei", imei);
            params.put("nickname", get_username.getText().toString());
            params.put("operator", prefs.getOperator());
            params.put("app_install", true);
            Logger.d(THIS_FILE, password_hash_ + " " + msisdn + " " + imei + " " + get_username.getText().toString() + " " + prefs.getOperator());

            params.put("imsi", imsi);
            // Adds the simulate flag only when the developer preference is set.
            if (prefs.hasSetIsDeveloper()) {
                params.put("simulate", "1");
            }
            Logger.d("Check\u00a0Point", "POST : " + WebURL.webapi + " " + params.keySet());
            aq.ajax(WebURL.webapi, params, JSONObject.class,
                    new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            try {
                                Logger.e("Check\u00a0Point", String.valueOf(object));
                                // HTTP 200 with rcode "1" means success; 200 with another rcode
                                // fails and toasts the server's rdesc; any other status fails
                                // without a message. A JSONException is only printed, which leaves
                                // the progress layout up until the timeout fires.
                                if (status.getCode() == 200) {
                                    Logger.d(THIS_FILE, object.toString());
                                    if (object.getString("rcode").equalsIgnoreCase("1")) {
                                        registerSuccess();
                                    } else {
                                        registerFailed();
                                        Toast.makeText(getActivity(), object.getString("rdesc"), Toast.LENGTH_LONG).show();

                                    }
                                } else {
                                    registerFailed();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }.header("x-app-key", "YOUR_APP_KEY"));
            // True means the request was queued, not that registration worked; the outcome arrives
            // in the callback above.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // 300000 ms is five minutes, after which closeHandler puts the form back unless
                // the message was removed first.
                closeHandler.sendEmptyMessageDelayed(0, 300000);
            }
        }
    }

    /**
     * Checks the nickname with the server while a non-cancellable-by-touch progress dialog is
     * shown. The callback records the result in the host activity's intent and picks the next step
     * from it.
     */
    private class validateUser extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progressDialog;
        String userName1;

        public validateUser(String UserName) {
            this.userName1 = UserName;
        }

        @Override
        protected void onPreExecute() {

            progressDialog = ProgressDialog.show(getActivity(), "",
                    LocaleController.getString("check_nickname", R.string.check_nickname));
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(Void... paramArrayOfParams) {

            aq = new AQuery(getActivity());

            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("op", "validateNickname");
            params.put("nickname", userName1);
            Logger.e("LOOK HERE ->", userName1);
            Logger.d("Check Point" + "params ", params.toString());
            aq.ajax(WebURL.webapi, params, JSONObject.class,
                    new AjaxCallback<JSONObject>() {
                        // Built from scratch for each response and then set as the host activity's
                        // intent, tagged INTENT_FROM_WEL_REG.
                        Intent intent = new Intent();

                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            Toast.makeText(getActivity(), url + "    " + status.getCode(),
                                    Toast.LENGTH_SHORT).show();
                            Logger.e("Check Point", String.valueOf(object));
                            String rdesc = "", code = "";
                            // Dismissed before the status check, so every response closes the
                            // dialog.
                            progressDialog.dismiss();
                            if (status.getCode() == 200) {
                                try {
                                    Logger.d(THIS_FILE, object.toString());
                                    intent.putExtras(getActivity().getIntent());
                                    intent.setAction("INTENT_FROM_WEL_REG");
                                    rdesc = object.get("rdesc").toString();
                                    intent.putExtra("rdesc", rdesc);
                                    // Both the code and rdesc are copied into the intent; the code
                                    // comes from data.code.
                                    code = object.getJSONObject("data").getString("code");
                                    intent.putExtra("code", code);
                                    // For code "0" the first three entries of data.available
                                    // become suggestion0 to suggestion2; fewer than three makes
                                    // getString throw a JSONException, which the catch below
                                    // reports.
                                    if (object.getJSONObject("data").getString("code")
                                            .equalsIgnoreCase("0")) {
                                        intent.putExtra("code", object.getJSONObject("data")
                                                .getString("code"));
                                        JSONArray array = object.getJSONObject("data")
                                                .getJSONArray("available");
                                        intent.putExtra("suggestion0", array.getString(0));
                                        intent.putExtra("suggestion1", array.getString(1));
                                        intent.putExtra("suggestion2", array.getString(2));
                                    }

                                    intent.putExtra("nickname", get_username.getText().toString());

                                    Logger.d("Sent intent", intent.getStringExtra("nickname"));
                                    getActivity().setIntent(intent);

                                    // Branches on the code now stored in the intent: "0" shows the
                                    // taken message with three suggestions, "1" starts
                                    // SubmitRegTask, "-4" shows the numeric error, "-5" shows the
                                    // restricted message with suggestions, and any other code
                                    // shows the general nickname error. For example, data
                                    // {"code":"1"} goes straight to registration.
                                    if (getActivity().getIntent().getStringExtra("code")
                                            .toString().equals("0")) {
                                        JSONArray array = object.getJSONObject("data")
                                                .getJSONArray("available");
                                        registration_error.setText(LocaleController.formatString(
                                                "registration_nickname_taken",
                                                R.string.registration_nickname_taken) + " "
                                                + array.getString(0) + ", " + array.getString(1)
                                                + " or " + array.getString(2));
                                        registration_error.setVisibility(View.VISIBLE);
                                    } else if (getActivity().getIntent()
                                            .getStringExtra("code").toString().equals("1")) {
                                        new SubmitRegTask().execute();
                                    } else if (getActivity().getIntent()
                                            .getStringExtra("code").toString().equals("-4")) {
                                        registration_error.setText(LocaleController.getString(
                                                "setup_nickname_numeric_error",
                                                R.string.setup_nickname_numeric_error));
                                        registration_error.setVisibility(View.VISIBLE);
                                    } else if (getActivity().getIntent()
                                            .getStringExtra("code").toString().equals("-5")) {
                                        JSONArray array = object.getJSONObject("data")
                                                .getJSONArray("available");
                                        registration_error.setText(LocaleController.getString(
                                                "registration_nickname_restricted",
                                                R.string.registration_nickname_restricted) + " "
                                                + array.getString(0) + ", " + array.getString(1)
                                                + " or " + array.getString(2));
                                        registration_error.setVisibility(View.VISIBLE);
                                    } else {
                                        registration_error.setText(LocaleController.getString(
                                                "setup_nickname_nickname_error",
                                                R.string.setup_nickname_nickname_error));
                                        registration_error.setVisibility(View.VISIBLE);
                                    }
                                } catch (JSONException e) {
                                    Logger.d("jdoe", e.getMessage());
                                    e.printStackTrace();
                                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Logger.d(THIS_FILE + "jdoe", url + "   " + status.getCode());
                                Toast.makeText(getActivity(), url + "   " + status.getCode() + "   " + String.valueOf(object), Toast.LENGTH_SHORT).show();
                            }
                        }

                    }.header("x-app-key", "YOUR_APP_KEY"));
            // Returns as soon as the request is queued; every result is handled in the callback,
            // so onPostExecute adds nothing.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

}
