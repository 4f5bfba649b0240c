/*
 * Shows one sticker package's details from the server and lets the user buy it, download it again
 * or remove it. onCreateView resolves the provider and package ids, requests the details and sets
 * up the button, whose current label decides what a click does. A purchase goes to the web API; on
 * success a download broadcast is sent, which this fragment's own receiver picks up and passes to
 * ContentApi, and completion comes back through the ContentApiListener callbacks. The fileSize
 * field is a shared stage marker: the purchase and download steps write fixed values into it, and
 * a worker thread started by ShowProgress turns them into progress percentages until a value of
 * 1000000 or more ends the dialog.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ContentApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Contents;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.ZipManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ContentApi listener, so the ContentApi created in onCreateView reports download
 * completion and package removal back to this fragment.
 */
public class BuyStickerDetailsFragment extends Fragment implements ContentApi.ContentApiListener {

    // Debugging
    private static String THIS_FILE = "Buy_Sticker Details Fragment";

    /**
     * The text views are bound only when both ids are known. The price text also serves as state:
     * the click handler reads it to detect an already purchased package.
     */
    private TextView name;
    private TextView cp_name;
    private TextView validity;
    private TextView price;
    private TextView desc;
    private TextView copyright;

    /**
     * Both images are filled asynchronously by AQuery in queryStickerDetails, using URLs built
     * from the package ids.
     */
    private ImageView BigImage, Icon;
    private Button BuyButton;

    /**
     * Each request replaces this with a new AQuery, and the details callback loads its images
     * through whichever instance is current at that moment.
     */
    private AQuery aq;
    private WebURLApi WebURL;
    /**
     * Both ids stay null until the JSON constructor or the activity's intent extras supply them,
     * and both are required before any view is bound.
     */
    private String cpId = null;
    private String pkgId = null;
    private Account account;
    private ActionApi actionAPI;
    private ContentApi contentAPI;
    private BroadcastReceiver receiver;
    /**
     * Holds the raw price string from the details response, or "0" for a free package.
     */
    private String charging_price;
    private ProgressDialog progressBar;
    /**
     * A percentage from 0 to 100, written by the progress worker thread and read inside the
     * runnables it posts to the main thread.
     */
    private int progressBarStatus = 0;
    private Handler progressBarHandler = new Handler();
    /**
     * Holds a stage code, not a byte count. For example, 300000 is shown as 30 percent, 800000 as
     * 80 percent, and any value of 1000000 or more as 100 percent, which finishes the dialog.
     */
    private long fileSize = 0;
    /**
     * Timeout in milliseconds. The worker adds 1000 on each pass while its counter is at most
     * 60000, so the counter reaches 61000 after 61 passes and the timeout branch runs from the
     * 62nd pass on.
     */
    private int buy_timeout =60000;
    /**
     * Once the worker times out this becomes true and the receiver ignores further download
     * broadcasts. No code here sets it back to false.
     */
    private Boolean isTimeOut = false;

    /**
     * Default constructor.
     */
    public BuyStickerDetailsFragment() {
    }

    /**
     * Constructor taking a JSON string with the "cpid" and "pkgid" of the package.
     */
    public BuyStickerDetailsFragment(String param) {
        // A key that is missing or JSON null leaves its id field null. Malformed JSON only prints
        // a stack trace, which leaves both ids null, so onCreateView then pops the fragment.
        try {
            JSONObject jsonObject = new JSONObject(param);
            if (!jsonObject.isNull("cpid")) {
                cpId = jsonObject.getString("cpid");
            }
            if (!jsonObject.isNull("pkgid")) {
                pkgId = jsonObject.getString("pkgid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view. This
     * is optional, and non-graphical fragments can return null (which is the default
     * implementation).  This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     *
     * @param inflater           : The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          : If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState : If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null root means the layout params on the layout's root element are not
        // applied. The view is returned to the framework rather than attached here.
        View mView = inflater.inflate(R.layout.activity_buy_sticker_details, null, false);

        //init WebUrl
        WebURL = new WebURLApi(getActivity());

        //query profile from server
        actionAPI = new ActionApi(getActivity());
        // The profile request runs without blocking. The account loaded below is read from the
        // local database as it is stored at this moment.
        actionAPI.getUserProfile();

        //load account info
        account = new Account();
        // The account supplies the lkey and msisdn values sent with every request below, so it has
        // to be loaded before queryStickerDetails runs.
        account.LoadProfileFromDB(getActivity());

        //init content api
        contentAPI = new ContentApi(this, getActivity());

        //set Actionbar
        getActivity().setTitle(LocaleController.getString("buy_sticker_details_title", R.string.buy_sticker_details_title));

        // get parameter from intent
        String _cpid = getActivity().getIntent().getStringExtra("cpId");
        // Intent extras override the ids from the constructor only when they are present, so a
        // missing extra keeps the value parsed from the JSON.
        if (_cpid != null)
            this.cpId = getActivity().getIntent().getStringExtra("cpId");
        String _pkgid = getActivity().getIntent().getStringExtra("pkgId");
        if (_pkgid != null)
            this.pkgId = getActivity().getIntent().getStringExtra("pkgId");

        // Both ids are needed for every server call. If either is missing, the fragment pops
        // itself and shows an error toast.
        if (cpId != null && pkgId != null) {
            // query package details from server
            queryStickerDetails(cpId, pkgId);

            //link variable with layout objects
            BuyButton = (Button) mView.findViewById(R.id.buy_sticker_details_buy);
            // The details request above is already in flight, but AQuery delivers its callback on
            // the main thread. These views are therefore assigned in this same main-thread pass
            // before the callback can read them.
            BigImage = (ImageView) mView.findViewById(R.id.buy_sticker_details_sticker_overview);
            Icon = (ImageView) mView.findViewById(R.id.buy_sticker_details_icon);
            name = (TextView) mView.findViewById(R.id.buy_sticker_details_item_name);
            cp_name = (TextView) mView.findViewById(R.id.buy_sticker_details_cp_name);
            validity = (TextView) mView.findViewById(R.id.buy_sticker_details_expiry);
            price = (TextView) mView.findViewById(R.id.buy_sticker_details_item_price);
            copyright = (TextView) mView.findViewById(R.id.buy_sticker_details_sticker_copyright);
            desc = (TextView) mView.findViewById(R.id.buy_sticker_details_sticker_desc);

            // Clears any placeholder content from the layout, so the screen stays blank until the
            // details response fills it in.
            BigImage.setImageBitmap(null);
            Icon.setImageBitmap(null);
            name.setText("");
            cp_name.setText("");
            validity.setText("");
            price.setText("");
            copyright.setText("");
            desc.setText("");

            //set Onclick to Buy Button
            BuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The button label drives this choice. "Remove" deletes the package.
                    // "Download" combined with a purchased price removes any leftover copy and
                    // downloads it again. Every other label, such as the free or purchase labels
                    // from queryStickerDetails, starts a purchase. The price is stored in upper
                    // case, which is why the comparison ignores case.
                    if (BuyButton.getText().toString().equalsIgnoreCase(LocaleController.getString("buy_remove", R.string.buy_remove))) {
                        if (contentAPI!=null)
                            contentAPI.RemovePackage(cpId, pkgId);
                    } else if (BuyButton.getText().toString().equalsIgnoreCase(LocaleController.getString("buy_download", R.string.buy_download)) &&
                            price.getText().toString().equalsIgnoreCase(LocaleController.getString("buy_purchased", R.string.buy_purchased))) {
                        //remove if exist
                        if (contentAPI!=null)
                            contentAPI.RemovePackage(cpId, pkgId);
                        //download Package
                        DownloadSticker();
                    } else {
                        // Free packages also go through the purchase request, and the server's
                        // reply decides whether a download follows.
                        BuySticker(cpId, pkgId, "sticker");
                    }
                }
            });

        } else {
            // The toast is built from getActivity() right after the pop, which works because
            // popBackStack is asynchronous and does not detach this fragment at once.
            popBackFragment();
            Toast.makeText(getActivity(), R.string.buy_sticker_details_invalid, Toast.LENGTH_LONG).show();
        }

        return mView;
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after onStop() and before onDetach().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to Activity.onResume of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        // A new receiver is registered on every resume and unregistered in onPause, so download
        // broadcasts are handled only while the fragment is resumed.
        super.onResume();
        //register receiver
        RegisterReceiver();
    }

    /**
     * Called when the fragment is no longer started.  This is generally
     * tied to Activity.onStop of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the Fragment is no longer resumed.  This is generally
     * tied to Activity.onPause of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The receiver field is not cleared, so the
        // reference stays non-null after the first resume.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    /**
     * download Package from server
     */
    public void DownloadSticker() {
        // ShowProgress must run first because it resets fileSize to 0. Setting 100000 afterwards
        // lets the worker, which may already be spinning on 0, report 10 percent. The broadcast
        // carries cp and pkg with no evt, so the receiver's no-event branch starts the download.
        ShowProgress();
        fileSize = 100000;
        Intent intentClient = new Intent();
        intentClient.setAction("com.belvafen.circle.app.action.download.content");
        intentClient.putExtra("cp", cpId);
        intentClient.putExtra("pkg", pkgId);
        getActivity().sendBroadcast(intentClient);
    }

    /**
     * Buy sticker from server
     */
    public void BuySticker(String cp_id, String pkg_id, String sType) {
        // Opens the progress dialog and resets the stage before the request, so the worker follows
        // this purchase from 0.
        ShowProgress();
        //create aquery object to communicate with server
        aq = new AQuery(getActivity());

        //create parameters
        Map<String, String> params = new HashMap<String, String>();
        params.put("op", "buyAppContentPackage");
        params.put("cp_id", cp_id);
        params.put("pkg_id", pkg_id);
        // The login key and msisdn come from the account loaded in onCreateView.
        params.put("lkey", account.getLKey());
        params.put("msisdn", account.msisdn);

        //send purchase request to server
        fileSize = 100000;
        // The response is parsed as a JSONObject, and the callback runs once the server answers.
        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // A 200 status moves the stage to 20 percent. Any other status, or a null body,
                // does not advance the stage any further here.
                if (status.getCode() == 200) {
                    fileSize = 200000;
                    if (json != null) {

                        try {
                            Logger.d(THIS_FILE, "Download Stickerjson : " + json.toString());

                            // The "Insufficient points" text is checked before rcode. This branch
                            // closes the progress dialog at once and offers a top-up, and the end
                            // stage value lets the worker loop finish as well.
                            if (json.getString("rdesc").equalsIgnoreCase("Insufficient points")) {
                                fileSize = 1000000;
                                progressBar.dismiss();
                                showTopupDialog();
                            } else if (json.getInt("rcode") < 0) {
                                fileSize = 1000000;
                                Toast.makeText(getActivity(), json.getString("rdesc"), Toast.LENGTH_LONG).show();
                            } else if (json.getInt("rcode") == 2) {
                                // For rcode 2 only the message is shown, and the stage stays at 20
                                // percent.
                                Toast.makeText(getActivity(), json.getString("rdesc"), Toast.LENGTH_LONG).show();
                            } else if (json.getInt("rcode") == 1) {
                                //prepare download
                                JSONObject jsonData = json.getJSONObject("data");
                                //send request to download package
                                Intent intentClient = new Intent();
                                // A successful purchase broadcasts the ids returned in the
                                // response's data object. While resumed, this fragment's receiver
                                // turns that broadcast into a download.
                                intentClient.setAction("com.belvafen.circle.app.action.download.content");
                                intentClient.putExtra("cp", jsonData.getString("cp_id"));
                                intentClient.putExtra("pkg", jsonData.getString("pkg_id"));
                                getActivity().sendBroadcast(intentClient);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));
    }

    /**
     * Non-cancelable top-up prompt. "Yes" replaces this fragment with BuyPointsFragment through
     * the host activity, and "No" just cancels the dialog.
     */
    public void showTopupDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(LocaleController.getString("buy_insuffecient_balance_buy_sticker_title", R.string.buy_insuffecient_balance_buy_sticker_title));
        builder.setMessage(LocaleController.formatString("buy_insuffecient_balance_buy_sticker", R.string.buy_insuffecient_balance_buy_sticker, LocaleController.getString("point_label", R.string.point_label)));
        builder.setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //call buy point fragment
                        switchFragment(new BuyPointsFragment());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();

        // The Handler is bound to the calling thread's looper, so the dialog is built now but
        // shown 200 ms later, after this method has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                alertDialog.show();
            }
        }, 200);


    }

    /**
     * Each call builds a new dialog in progressBar and starts a new worker thread. The worker
     * checks the stage about once a second, posts the percentage to the UI, and dismisses the
     * dialog once the stage reaches 100.
     */
    public void ShowProgress() {

        progressBar = new ProgressDialog(getActivity());
        progressBar.setCancelable(false);
        progressBar.setMessage("Sticker downloading ...");
        // Cancel only dismisses the dialog. The worker thread keeps running until the stage
        // reaches 100.
        progressBar.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.dismiss();
            }
        });

        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.show();

        //reset progress bar status
        Drawable progressDrawable = getResources().getDrawable(R.drawable.custom_progressbar);
        progressBar.setProgressDrawable(progressDrawable);
        // Both values are reset so the worker loop starts below 100 and checkBuyProgress waits for
        // the next stage that gets written.
        progressBarStatus = 0;
        fileSize = 0;

        // The worker copies the ids when it starts, so its timeout check always asks about the
        // package shown when the dialog opened.
        new Thread(new Runnable() {
            int time = 0;
            final String cp_id = cpId;
            final String pkg_id = pkgId;
            @Override
            public void run() {
                while (progressBarStatus < 100) {
                    // process some tasks
                    progressBarStatus = checkBuyProgress();
                    try {
                        // The counter stops growing once it passes buy_timeout, so every later
                        // pass enters the timeout branch and sends a new server check.
                        if(time <= buy_timeout){
                            time = time + 1000;
                        }else{
                            // timed out: ask the server whether the package was purchased
                            isTimeOut = true;
                            // A separate ContentApi bound to the application's activity is used
                            // here, so its result reaches only this anonymous listener, not this
                            // fragment's own callbacks.
                            ContentApi api = new ContentApi(MainApplication.applicationActivity);
                            api.setCallback(new ContentApi.ContentApiListener() {
                                @Override
                                public void removePackageCompleted() {
                                    //nothing to do
                                }
                                @Override
                                public void setHasAlreadySyncStickers() {
                                    // nothing to do
                                }

                                @Override
                                public void downloadComplete(String downloadedCpId, String downloadedPkgId) {
                                    // Forcing 100 makes the loop exit at its next condition check,
                                    // whatever stage fileSize is at.
                                    progressBarStatus = 100;
                                    // Checks the fragment's current ids, not the ids passed to the
                                    // callback, and switches the button only if local content rows
                                    // exist.
                                    if (checkDownloadedContent(BuyStickerDetailsFragment.this.cpId, BuyStickerDetailsFragment.this.pkgId)){
                                        setContentPurchased();
                                    }
                                }
                            });
                            // Asks the server whether the purchase went through. The answer
                            // arrives through downloadComplete above.
                            api.checkPurchasedContentfromServer(cp_id,pkg_id);
                        }
                        // Paces the loop at roughly one check per second, which is the step the
                        // timeout counter assumes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Update the progress bar
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressBarStatus);
                            // Change the message following the number each state
                            switch (progressBarStatus) {
                                case 10: {
                                    progressBar.setMessage("");
                                    break;
                                }
                                case 20: {
                                    progressBar.setMessage(LocaleController.getString("buy_sticker_progress_request_to_download", R.string.buy_sticker_progress_request_to_download));
                                    break;
                                }
                                case 30: {
                                    break;
                                }
                                case 40: {
                                    progressBar.setMessage(LocaleController.getString("buy_sticker_progress_request_to_access_granted", R.string.buy_sticker_progress_request_to_access_granted));
                                    break;
                                }
                                case 50: {
                                    break;
                                }
                                case 60: {
                                    progressBar.setMessage(LocaleController.getString("buy_sticker_progress_request_to_download_inprogress", R.string.buy_sticker_progress_request_to_download_inprogress));
                                    break;
                                }
                                case 70: {
                                    break;
                                }
                                case 80: {
                                    progressBar.setMessage(LocaleController.getString("buy_sticker_progress_request_to_download_complete", R.string.buy_sticker_progress_request_to_download_complete));
                                    break;
                                }
                                case 90: {
                                    break;
                                }
                                case 100: {
                                    break;
                                }
                            }
                        }
                    });
                }
                // The loop ends only when the status is 100 or more, so this block runs every time
                // the loop finishes. It holds the full bar for two seconds and then closes the
                // dialog.
                if (progressBarStatus >= 100) {
                    // sleep 2 seconds, so that you can see the 100%
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // close the progress bar dialog
                    progressBar.dismiss();


                }
            }
        }).start();
    }

    /**
     * Maps the current fileSize stage to a progress percentage, waiting until
     * fileSize holds one of the known stage values.
     */
    public int checkBuyProgress() {
        // Worked values: 300000 gives 30, 900000 ends the loop and gives 90, and 1500000 gives
        // 100. Any other value, such as the 0 set by ShowProgress, is read again at once until
        // another thread writes a known stage.
        long size;
        do {
            size = fileSize;
            if (size >= 1000000) return 100;
            else if (size == 100000) return 10;
            else if (size == 200000) return 20;
            else if (size == 300000) return 30;
            else if (size == 400000) return 40;
            else if (size == 500000) return 50;
            else if (size == 600000) return 60;
            else if (size == 700000) return 70;
            else if (size == 800000) return 80;
        } while (size != 900000);

        return 90;
    }

    /**
     * create Broadcast receiver
     */
    private void RegisterReceiver() {

        // Any matching broadcast first moves the stage to 30 percent, before its extras are read.
        // An evt of "1", or no evt at all, starts the download through ContentApi when both ids
        // are present. An evt of "2", "3" or any other value shows an error and ends the stage.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(THIS_FILE, "receive broadcast");
                // Once the worker has timed out, broadcasts are ignored, and only the server check
                // in ShowProgress can finish the flow.
                if ("com.belvafen.circle.app.action.download.content".equalsIgnoreCase(intent.getAction()) && !isTimeOut) {

                    Logger.d(THIS_FILE, "Authorise to download content");
                    fileSize = 300000;

                    //get event from intent
                    if (intent.getStringExtra("evt") != null) {

                        if (intent.getStringExtra("evt").equalsIgnoreCase("1")) {

                            // Both id extras must be non-null before a download starts. Otherwise
                            // the stage stays at 30 percent.
                            if ((intent.getStringExtra("cp") != null) & (intent.getStringExtra("pkg") != null)) {
                                String _cpId = intent.getStringExtra("cp");
                                String _pkgId = intent.getStringExtra("pkg");
                                contentAPI.DownloadPackage(_cpId, _pkgId, "sticker");
                            }
                        } else if (intent.getStringExtra("evt").equalsIgnoreCase("2")) {
                            fileSize = 1000000;
                            Toast.makeText(getActivity(), R.string.buy_sticker_error_insuffecient_balance, Toast.LENGTH_LONG).show();
                        } else if (intent.getStringExtra("evt").equalsIgnoreCase("3")) {
                            fileSize = 1000000;
                            Toast.makeText(getActivity(), R.string.buy_sticker_error_unable_to_charge, Toast.LENGTH_LONG).show();
                        } else {
                            fileSize = 1000000;
                            Toast.makeText(getActivity(), R.string.buy_sticker_error_unable_to_charge, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //prepare download file to process
                        if ((intent.getStringExtra("cp") != null) & (intent.getStringExtra("pkg") != null)) {
                            String _cpId = intent.getStringExtra("cp");
                            String _pkgId = intent.getStringExtra("pkg");
                            contentAPI.DownloadPackage(_cpId, _pkgId, "sticker");

                        }
                    }
                }
            }

        };

        // registering our receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvafen.circle.app.action.download.content");
        // Registered as not exported, so only broadcasts sent by this app reach the receiver,
        // including the ones DownloadSticker and BuySticker send.
        ContextCompat.registerReceiver(getActivity(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Download package from server
     *
     * @param cp_id  content provider id
     * @param pkg_id package id
     * @param type   content type
     */
    public void DownloadPackage(final String cp_id, final String pkg_id, String type) {
        //create aquery object to communicate with server
        aq = new AQuery(getActivity());

        //create parameters
        Map<String, String> params = new HashMap<String, String>();
        // Requests the package archive itself. The same lkey and ids used for the purchase
        // identify it to the server.
        params.put("op", "getAppContentPackage");
        params.put("lkey", account.getLKey());
        params.put("cp_id", cp_id);
        params.put("pkg_id", pkg_id);
        params.put("type", type);

        //download package from server
        fileSize = 400000;
        // The response is delivered as a File, and the stage is already at 40 percent when the
        // request goes out.
        aq.ajax(WebURL.webapi, params, File.class, new AjaxCallback<File>() {

            @Override
            public void callback(String url, File file, AjaxStatus status) {

                // A null file means the download failed, so an error is shown and the stage ends.
                if (file != null) {
                    fileSize = 500000;
                    // put it into private folder and process it
                    File baseDirectory = getActivity().getFilesDir();
                    // The folder name comes straight from the ids, and the check below rejects
                    // names that resolve outside the files directory. For example, pkg_id
                    // "b/../../x" with cp_id "a" gives "p_a_b/../../x", which resolves above the
                    // base folder and is refused.
                    File directory = new File(baseDirectory, "p_" + cp_id + "_" + pkg_id);
                    if (!isInsideDirectory(baseDirectory, directory)) {
                        fileSize = 1000000;
                        Toast.makeText(getActivity(), R.string.buy_download_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Logger.d(THIS_FILE, "process download package : " + directory.getAbsolutePath());
                    ZipManager zipManager = new ZipManager();
                    try {
                        // The stage is 60 percent while unzipping and 80 percent after it, and 70
                        // percent is never written. An IOException shows an error and ends the
                        // stage.
                        fileSize = 600000;
                        ZipManager.commons_unzip(file, directory);
                        fileSize = 800000;
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileSize = 1000000;
                        Toast.makeText(getActivity(), R.string.buy_download_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //loop folder to get all the file let and store it into db
                    try {
                        String _content = directory.getAbsolutePath();
                        Logger.d(THIS_FILE, "Path: " + _content);
                        File f = new File(_content);
                        // The unzipped folder's entries are listed, and each entry becomes one
                        // content row below.
                        File[] files = f.listFiles();
                        Logger.d(THIS_FILE, "Size: " + files.length);

                        //check if records exists
                        if (!checkDownloadedContent(cp_id, pkg_id)) {
                            for (int i = 0; i < files.length; i++) {
                                Logger.d(THIS_FILE, "FileName:" + files[i].getName());
                                Logger.d(THIS_FILE, "FilePath:" + files[i].getAbsolutePath());
                                //insert it into DB
                                Contents contents = new Contents(files[i].getName(), cp_id, pkg_id, 214565676, false);
                                // Each file name is stored as a content row linked to this
                                // provider and package.
                                MainApplication.database.insertContent(contents);
                            }
                        }

                        //Show notification
                        Toast.makeText(getActivity(), R.string.buy_download_complete, Toast.LENGTH_SHORT).show();

                        //change button display
                        if (checkDownloadedContent(cp_id, pkg_id)) {
                            // The button switches to "remove" only if the rows are now present in
                            // the database.
                            setContentPurchased();
                        }
                        // The end stage is set only after the rows and the button are updated. The
                        // worker then holds 100 percent for two seconds before it closes the
                        // dialog.
                        fileSize = 1000000;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    fileSize = 1000000;
                    Toast.makeText(getActivity(), R.string.buy_download_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * keeps a sibling such as "files2" from matching the base "files", and it also rejects a
     * target equal to the base itself. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Marks the package as owned and installed. The button now removes the package, and the price
     * shows the purchased label in upper case, which the click handler matches ignoring case.
     */
    public void setContentPurchased() {
        BuyButton.setText(LocaleController.getString("buy_remove", R.string.buy_remove));
        price.setText(LocaleController.getString("buy_purchased", R.string.buy_purchased).toUpperCase());
        //package "dandy" of provider "1" cannot be removed
        if (cpId.equalsIgnoreCase("1") && pkgId.equalsIgnoreCase("dandy")) {
            // The check relies on cpId and pkgId being non-null, which holds whenever the views
            // have been bound.
            BuyButton.setEnabled(false);
        }
    }

    /**
     * Purchased on the server but missing locally. The "download" label together with the
     * purchased price sends the next click to the re-download branch.
     */
    public void setAvailForDownload() {
        BuyButton.setText(LocaleController.getString("buy_download", R.string.buy_download));
        price.setText(LocaleController.getString("buy_purchased", R.string.buy_purchased).toUpperCase());
    }

    /**
     * query sticker details from server
     */
    public void queryStickerDetails(String cp_id, String pkg_id) {

        //create aquery object to communicate with server
        aq = new AQuery(getActivity());

        //create parameters
        final Map<String, String> params = new HashMap<String, String>();
        // The params map is final so the callback can read the ids from it again when it builds
        // image URLs and checks local content.
        params.put("op", "getAppContentPackageInfo");
        params.put("cp_id", cp_id);
        params.put("pkg_id", pkg_id);
        params.put("msisdn", account.getMsisdn());
        params.put("lkey", account.getLKey());

        //query sticker details from server
        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                // Only a 200 status with a body is handled, and only an "OK" rdesc fills the
                // views. Any other response leaves the fields blank.
                if ((status.getCode() == 200) && (json != null)) {

                    Logger.d(THIS_FILE, "JSON : " + json.toString());
                    try {
                        if (json.getString("rdesc").equalsIgnoreCase("OK")) {
                            JSONObject data = json.getJSONObject("data");

                            //cover image
                            aq.id(BigImage).image(WebURL.image_content_big + "&pkg_id=" + params.get("pkg_id").toString() + "&cp_id=" + params.get("cp_id").toString());
                            //icon
                            aq.id(Icon).image(WebURL.image_content_small + "&pkg_id=" + params.get("pkg_id").toString() + "&cp_id=" + params.get("cp_id").toString());

                            // A missing key in data throws JSONException, which is caught below,
                            // so the fields after that point stay unset.
                            name.setText(data.getString("name"));

                            //check if use expiry date
                            if (data.getString("expiry").equalsIgnoreCase("null")) {
                                validity.setText(LocaleController.getString("buy_sticker_details_no_expiry_date", R.string.buy_sticker_details_no_expiry_date));
                            } else {
                                // Only the part of the expiry before the first space is shown,
                                // which drops a trailing time part.
                                validity.setText(LocaleController.getString("buy_sticker_details_valid_till", R.string.buy_sticker_details_valid_till) + " " + data.getString("expiry").split(" ")[0]);
                            }

                            //check package price
                            if (data.getString("price").equalsIgnoreCase("0")) {
                                price.setText(LocaleController.getString("buy_sticker_details_free", R.string.buy_sticker_details_free));
                                charging_price = "0";
                                //check if already purchased
                                if (checkDownloadedContent(params.get("cp_id").toString(), params.get("pkg_id").toString())) {
                                    setContentPurchased();
                                } else if (data.getString("purchase_status").equalsIgnoreCase("1")) {
                                    setAvailForDownload();
                                } else {
                                    BuyButton.setText(LocaleController.getString("buy_sticker_details_download", R.string.buy_sticker_details_download));
                                }
                            } else {
                                // The price is formatted together with the response's currency
                                // through General.parseCurrency before it is displayed.
                                price.setText(General.parseCurrency(data.getString("price"), data.getString("currency"), getActivity()));
                                charging_price = data.getString("price");
                                //check if already purchased
                                if (checkDownloadedContent(params.get("cp_id").toString(), params.get("pkg_id").toString())) {
                                    // Same order as in the free branch, except that a package not
                                    // yet bought shows the purchase label.
                                    setContentPurchased();
                                } else if (data.getString("purchase_status").equalsIgnoreCase("1")) {
                                    setAvailForDownload();
                                } else {
                                    BuyButton.setText(LocaleController.getString("buy_sticker_details_purchase", R.string.buy_sticker_details_purchase));
                                }
                            }

                            desc.setText(data.getString("description"));
                            cp_name.setText(data.getString("cp_name"));
                            //set copyright information
                            copyright.setText(LocaleController.getString("buy_sticker_details_copyright", R.string.buy_sticker_details_copyright) + " " + data.getString("cp_name"));

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.header("x-app-key", "YOUR_APP_KEY").header("x-api-key", new PreferencesWrapper(getContext()).getApiKey()));
    }

    /**
     * Returns true when the local database has at least one content row for the pair. If either id
     * is null, it returns false without running a query.
     */
    private Boolean checkDownloadedContent(String _cp_id, String _pkg_id) {
        Boolean hasRecords = false;
        if ((_cp_id != null) && (_pkg_id != null)) {
            Cursor row_cursor = MainApplication.database.getContents(_cp_id, _pkg_id);
            try {
                if (row_cursor.getCount() > 0)
                    hasRecords = true;
            } finally {
                // The cursor is closed in finally so it is released even when getCount throws.
                if (row_cursor != null) row_cursor.close();
            }
        }
        return hasRecords;
    }

    /**
     * The replacement goes through whichever of the two home activities hosts this fragment, with
     * tag "50". Any other host, or no host at all, leaves the screen unchanged.
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null) {
            return;
        }

        //call setting fragment
        if (this.getActivity() instanceof HomeActivity) {
            HomeActivity hostActivity = (HomeActivity) getActivity();
            hostActivity.switchContent(fragment, "50");
        } else if (this.getActivity() instanceof HomeActivitywithoutTabLayout) {
            HomeActivitywithoutTabLayout hostActivity = (HomeActivitywithoutTabLayout) getActivity();
            hostActivity.switchContent(fragment, "50");
        }
    }

    private void popBackFragment() {
        // Pops whatever is on top of the host activity's back stack, which is expected to be this
        // fragment.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void downloadComplete(String cpId, String pkgId) {
        // Called by the ContentApi created in onCreateView. The button changes only if content
        // rows exist for the reported ids.
        if (checkDownloadedContent(cpId, pkgId)) {
            setContentPurchased();
        }
        // The stage always ends here, even if no rows were found, so the progress worker can
        // finish and close the dialog.
        fileSize = 1000000;
    }

    @Override
    public void removePackageCompleted() {
        // The price keeps its purchased label, so after a removal the "download" label sends the
        // next click to the re-download branch. The toast appears only when the label actually
        // changes.
        if (!BuyButton.getText().toString().equalsIgnoreCase(LocaleController.getString("buy_download", R.string.buy_download))) {
            BuyButton.setText(LocaleController.getString("buy_download", R.string.buy_download));
            Toast.makeText(getActivity(), LocaleController.getString("buy_remove_notification", R.string.buy_remove_notification), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setHasAlreadySyncStickers() {
        //nothing to do
    }
}
