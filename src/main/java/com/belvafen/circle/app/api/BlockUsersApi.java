/*
 * Syncs the user's block list with the web API and mirrors it in Realm as FollowDetails records
 * marked blocked. Each request shows a loading dialog and posts an op with msisdn and lkey to
 * webURL.webapi through the shared AQuery, with app and API key headers. Each callback hides the
 * dialog and reports to a listener that may be null. updateBlockList replaces all blocked entries
 * in an async transaction, while blockUser and unBlockUser change single entries synchronously on
 * the Realm opened in the constructor. Success needs HTTP 200, a JSON body and rcode above 0;
 * anything else ends in the listener's error method.
 */
package com.belvafen.circle.app.api;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockUsersApi {
    private static final String THIS_FILE = "Block Users API";
    private Context context;
    private AlertDialog progress;
    /**
     * Opened in the constructor and used by the block and unblock callbacks. A Realm instance may
     * only be used on the thread that opened it.
     */
    private Realm realm;
    private Account account;

    private WebURLApi webURL;
    private AQuery aq;

    /**
     * account, webURL and aq are read from MainApplication once, so later account changes are not
     * picked up by this object.
     */
    public BlockUsersApi(Context context) {

        this.context = context;
        this.realm = Realm.getDefaultInstance();
        this.account = MainApplication.getAccount();
        this.webURL = MainApplication.getWebURLApi();
        this.aq = MainApplication.getAquery();

        Button dummyButton= new Button(MainApplication.applicationContext);
        dummyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }


    /**
     * Needs MainApplication.applicationActivity to be a live activity. Any earlier dialog is
     * dismissed before the new one replaces the field.
     */
    private void showProgressDialog() {
        if (progress != null)
            progress.dismiss();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainApplication.applicationActivity);
        progress = dialogBuilder.create();
        LayoutInflater inflater = MainApplication.applicationActivity.getLayoutInflater();

        View progressView = inflater.inflate(R.layout.activity_loading_progress, null);
        progress.setView(progressView);

        progress.show();
    }

    /**
     * Dismisses only the most recent dialog. Overlapping requests replace the field after
     * dismissing the earlier dialog.
     */
    private void hideProgressDialog()
    {
        if(progress!=null)
            progress.dismiss();
    }

    /**
     * Replaces the local blocked set with the server's list. The listener gets onListChanged after
     * the Realm write commits, or networkError on any failure.
     */
    public void updateBlockList(final OnListChangedListener onListChangedListener) {

        Map<String, Object> params = new HashMap<String, Object>();

        showProgressDialog();

        params.put("op", "getBlockedUserInfoList");
        params.put("msisdn", account.getMsisdn());
        params.put("lkey", account.getLKey());

        String urlString = webURL.webapi;

        Log.d(THIS_FILE, params.toString());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideProgressDialog();

                // Only HTTP 200 with a parsed body goes on. Every other path falls through to
                // networkError at the end.
                if (status.getCode() == 200 && object != null) {
                    Log.d(THIS_FILE, object.toString());
                    try {
                        // A missing rcode, data or total makes getInt or getJSONObject throw
                        // JSONException. That exception is caught below and reported as
                        // networkError.
                        JSONObject jObj = new JSONObject(object.toString());

                        if (jObj.getInt("rcode") > 0 && !jObj.isNull("data")) {
                            // Proceeds when total is 0 or a list is present. For example, total 3
                            // with a null list falls through to networkError, while total 0 with a
                            // null list uses an empty array.
                            JSONObject jObjData = jObj.getJSONObject("data");
                            // A total of 0 is an empty block list on the server, which clears
                            // the local entries.
                            if (jObjData.getInt("total") == 0 || !jObjData.isNull("list")) {
                                // Made final so the transaction can read it. The transaction body
                                // uses its own Realm parameter, not the field.
                                final JSONArray blockList = jObjData.isNull("list") ? new JSONArray() : jObjData.getJSONArray("list");

                                // The body runs on a background thread. onSuccess or onError is
                                // then delivered back to the calling thread.
                                realm.executeTransactionAsync(new Realm.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {

                                        try {
                                            // All blocked records are deleted first, then rebuilt
                                            // from the list, so after a commit local entries match
                                            // the server. If the transaction fails it rolls back
                                            // and the old entries stay.
                                            RealmResults<FollowDetails> followingList = realm.where(FollowDetails.class).equalTo("blocked", true).findAll();
                                            followingList.deleteAllFromRealm();
                                            for (int i = 0; i < blockList.length(); i++) {
                                                JSONObject jObjListItem = blockList.getJSONObject(i);
                                                FollowDetails followDetails = realm.createObject(FollowDetails.class);
                                                Log.d(THIS_FILE, "block "+jObjListItem.getString("nickname"));
                                                // Names are trimmed and upper-cased, so " bob " is
                                                // stored as "BOB".
                                                followDetails.setName(jObjListItem.getString("nickname").trim().toUpperCase());
                                                followDetails.setSelection(false);
                                                followDetails.setBlocked(true);
                                                followDetails.setSync(false);
                                                // The icon URL uses the nickname exactly as
                                                // received, not the normalised form.
                                                followDetails.setIcon(webURL.thumb_url + jObjListItem.getString("nickname"));
                                            }
                                        } catch (JSONException e) {
                                            // A bad item cancels the whole transaction, and
                                            // onError fires.
                                            e.printStackTrace();
                                            throw new RuntimeException(e);
                                        }
                                    }
                                }, new Realm.Transaction.OnSuccess() {
                                    @Override
                                    public void onSuccess() {
                                        if (onListChangedListener != null) {
                                            onListChangedListener.onListChanged();
                                        }
                                    }
                                }, new Realm.Transaction.OnError() {
                                    @Override
                                    public void onError(Throwable error) {
                                        if (onListChangedListener != null) {
                                            onListChangedListener.networkError();
                                        }
                                    }
                                });

                                // Returns so the networkError below is skipped. The transaction
                                // callbacks report the result instead.
                                return;

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on a non-200 status, a null body, rcode of 0 or less, missing data, an
                // unusable list, or a JSON error.
                if (onListChangedListener != null) {
                    onListChangedListener.networkError();
                }
            }
        };
        // Both headers go on every request. The API key is read from preferences on each call.
        cb.header("x-app-key", "YOUR_APP_KEY");
        cb.header("x-api-key", (new PreferencesWrapper(context)).getApiKey());

        // AQuery sends the params map as a POST form.
        aq.ajax(urlString, params, JSONObject.class, cb);
    }

    /**
     * Blocks one user on the server. On rcode above 0 it adds a local blocked record and calls
     * onSuccessBlockUser; every other outcome calls onError.
     */
    public void blockUser(final String nickname, final OnBlockUserResultListener onBlockUserResultListener)
    {
        Map<String, Object> params = new HashMap<String, Object>();

        showProgressDialog();

        params.put("op", "blockUser");
        params.put("nickname", nickname);
        params.put("msisdn", account.getMsisdn());
        params.put("lkey", account.getLKey());

        String urlString = webURL.webapi;

        Logger.e(THIS_FILE, params.toString());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideProgressDialog();

                if (status.getCode() == 200 && object != null) {
                    Log.d(THIS_FILE, object.toString());
                    try {
                        JSONObject jObj = new JSONObject(object.toString());

                        if (jObj.getInt("rcode") > 0) {
                            // A synchronous write on the constructor's Realm. No existing record
                            // is checked for, so blocking the same name twice adds two records.
                            realm.beginTransaction();
                            FollowDetails followDetails = realm.createObject(FollowDetails.class);
                            // Stored trimmed and upper-cased, matching updateBlockList. No icon is
                            // set here.
                            followDetails.setName(nickname.trim().toUpperCase());
                            followDetails.setBlocked(true);
                            followDetails.setSelection(false);
                            followDetails.setSync(false);

                            realm.commitTransaction();

                            if (onBlockUserResultListener != null) {
                                onBlockUserResultListener.onSuccessBlockUser();
                            }
                            return;
                        } else {
                            // When rcode is 0 or less, the server's rdesc is shown as a long toast
                            // if present, and onError follows.
                            if (!jObj.isNull("rdesc")) {
                                Toast.makeText(MainApplication.applicationContext, jObj.getString("rdesc"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (onBlockUserResultListener != null) {
                    onBlockUserResultListener.onError();
                }
            }
        };
        cb.header("x-app-key", "YOUR_APP_KEY");
        cb.header("x-api-key", (new PreferencesWrapper(context)).getApiKey());

        aq.ajax(urlString, params, JSONObject.class, cb);
    }

    /**
     * Unblocks one user on the server. On success it deletes the matching local records and calls
     * onSuccessUnBlockUser; every other outcome calls onError.
     */
    public void unBlockUser(final String nickname, final OnUnBlockUserResultListener onRemoveBlockUserResultListener)
    {
        Map<String, Object> params = new HashMap<String, Object>();

        showProgressDialog();

        params.put("op", "unblockUser");
        params.put("nickname", nickname);
        params.put("msisdn", account.getMsisdn());
        params.put("lkey", account.getLKey());

        String urlString = webURL.webapi;

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                hideProgressDialog();

                if (status.getCode() == 200 && object != null) {
                    Log.d(THIS_FILE, "unblock user "+object.toString());
                    try {
                        JSONObject jObj = new JSONObject(object.toString());

                        if (jObj.getInt("rcode") > 0) {

                            realm.beginTransaction();
                            // Matches blocked records whose from field equals the trimmed,
                            // upper-cased nickname. Zero matches still counts as success.
                            RealmResults<FollowDetails> followDetails = realm.where(FollowDetails.class)
                                    .equalTo("from", nickname.trim().toUpperCase())
                                    .equalTo("blocked", true)
                                    .findAll();
                            // deleteAllFromRealm returns true only if something was deleted. The
                            // result is only logged.
                            Log.d(THIS_FILE, "unblock delete user is : "+followDetails.deleteAllFromRealm());
                            realm.commitTransaction();

                            if (onRemoveBlockUserResultListener != null) {
                                onRemoveBlockUserResultListener.onSuccessUnBlockUser();
                            }
                            return;

                        } else {
                            // A server-side refusal shows rdesc if present, then falls through to
                            // onError.
                            if (!jObj.isNull("rdesc")) {
                                Toast.makeText(MainApplication.applicationContext, jObj.getString("rdesc"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (onRemoveBlockUserResultListener != null) {
                    onRemoveBlockUserResultListener.onError();
                }
            }
        };
        cb.header("x-app-key", "YOUR_APP_KEY");
        cb.header("x-api-key", (new PreferencesWrapper(context)).getApiKey());

        aq.ajax(urlString, params, JSONObject.class, cb);
    }

    /**
     * networkError covers every failure of updateBlockList, including server refusals, JSON errors
     * and failed transactions.
     */
    public interface OnListChangedListener {
        void onListChanged();
        void networkError();
    }

    public interface OnBlockUserResultListener {
        void onSuccessBlockUser();
        void onError();
    }

    public interface OnUnBlockUserResultListener {
        void onSuccessUnBlockUser();
        void onError();
    }

}
