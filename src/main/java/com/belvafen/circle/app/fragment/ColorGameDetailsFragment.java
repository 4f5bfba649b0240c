/*
 * Shows one game's details and leaderboard, and starts the game from its button. The cp and game
 * ids come first from the constructor's JSON, then from saved state, then from the host intent's
 * extras. If either id is still null, the fragment pops itself and shows a toast. Otherwise
 * queryGameDetails fills the text views and sets the button label, and queryLeaderBoard replaces
 * the stored TopPlayerDetails rows in Realm, which the list adapter reads through a sorted query.
 * The button starts the game only when its label is the play text, which the details reply sets
 * for a price of "0". startGame then sets a comment extra and switches to
 * CoreCommentReceivedFragment through MainApplication.
 */
package com.belvafen.circle.app.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.LeaderBoardRealmAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.TopPlayerDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColorGameDetailsFragment extends Fragment {

    private Button BuyButton;
    private ImageView Icon;
    private TextView name, cp_name, validity, price, copyright, desc;

    private Realm realm;
    private RealmResults<TopPlayerDetails> list;
    private ListView leaderBoardListView;
    private LeaderBoardRealmAdapter leaderBoardRealmAdapter;
    private ScrollView scrollView;

    private AQuery aq;

    private static String THIS_FILE = "Game Details Fragment";

    private Account account;

    private BroadcastReceiver receiver;

    private WebURLApi WebURL;
    private ActionApi actionAPI;
    private String cpId = null;
    private String gameId = null;

    public ColorGameDetailsFragment() {

    }

    /**
     * isNull is also true for a missing key, so an absent or null cpid or gameid leaves that field
     * null. Malformed JSON leaves both fields null. In either case onCreateView can still fill
     * them from saved state or intent extras.
     */
    public ColorGameDetailsFragment(String data){
        try {
            JSONObject json = new JSONObject(data);
            if(!json.isNull("cpid")){
                this.cpId = json.getString("cpid");
            }
            if(!json.isNull("gameid")){
                this.gameId = json.getString("gameid");
            }
            Logger.d(THIS_FILE, "gameid " + this.gameId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_game_details, null, false);

        WebURL = new WebURLApi(this.getActivity());

        actionAPI = new ActionApi(getActivity());

        actionAPI.getUserProfile();

        account = new Account();

        // Loads the stored profile. Its msisdn and lkey are sent with each of the three requests
        // below.
        this.account.LoadProfileFromDB(getActivity());

        this.getActivity().setTitle(LocaleController.getString("game_details_title", R.string.game_details_title));

        // Ids saved before the fragment was recreated come back first. Intent extras win over
        // constructor data, so stale extras left by an earlier screen can replace them.
        if (savedInstanceState != null) {
            this.cpId = savedInstanceState.getString("cpId");
            this.gameId = savedInstanceState.getString("gameId");
        }
        if(this.getActivity().getIntent().getStringExtra("cpId") != null){
            this.cpId = this.getActivity().getIntent().getStringExtra("cpId");
        }
        if(this.getActivity().getIntent().getStringExtra("gameId") != null){
            this.gameId = this.getActivity().getIntent().getStringExtra("gameId");
        }

        // When an id is missing, no request is sent and no view field is looked up. popBackStack
        // is asynchronous, so the returned view is still shown briefly before the pop takes
        // effect.
        if(this.cpId == null || this.gameId == null){
            popBackFragment();
            Toast.makeText(this.getActivity(), R.string.games_details_invalid, Toast.LENGTH_LONG).show();
        }else {
            // Both requests start before the views and the adapter below are assigned. This works
            // because AQuery delivers callbacks later on the main thread, after onCreateView has
            // returned.
            queryGameDetails(this.cpId, this.gameId);

            queryLeaderBoard(this.cpId, this.gameId);

            this.scrollView = (ScrollView) view.findViewById(R.id.game_details_scrollview);

            BuyButton = (Button) view.findViewById(R.id.buy_sticker_details_buy);
            Icon = (ImageView) view.findViewById(R.id.buy_sticker_details_icon);
            name = (TextView) view.findViewById(R.id.buy_sticker_details_item_name);
            cp_name = (TextView) view.findViewById(R.id.buy_sticker_details_cp_name);
            validity = (TextView) view.findViewById(R.id.buy_sticker_details_expiry);
            price = (TextView) view.findViewById(R.id.buy_sticker_details_item_price);
            copyright = (TextView) view.findViewById(R.id.buy_sticker_details_sticker_copyright);
            desc = (TextView) view.findViewById(R.id.buy_sticker_details_sticker_desc);
            leaderBoardListView = (ListView)view.findViewById(R.id.game_detail_leaderboard);

            // Opens the Realm instance used by the query below and by queryLeaderBoard's
            // transaction. onStart and onResume store a fresh default instance in this same field,
            // and onStop closes whichever one it holds.
            realm = Realm.getDefaultInstance();

            // This query reads all stored TopPlayerDetails rows, which hold the last board loaded,
            // sorted by "won" with the highest first.
            list = realm.where(TopPlayerDetails.class).findAllSorted("won", Sort.DESCENDING);

            leaderBoardRealmAdapter = new LeaderBoardRealmAdapter(list, this.getActivity(), getActivity(), false, true);

            leaderBoardListView.setAdapter(leaderBoardRealmAdapter);

            // Every field starts empty and is filled only when the details reply arrives with
            // rdesc OK.
            Icon.setImageBitmap(null);
            name.setText("");
            cp_name.setText("");
            validity.setText("");
            price.setText("");
            copyright.setText("");
            desc.setText("");

            BuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label is compared with the localized play text. The purchase label, or
                    // any label present before the reply arrives, makes a tap do nothing.
                    if (BuyButton.getText().toString().equalsIgnoreCase(LocaleController.getString("game_details_play", R.string.game_details_play))) {
                        startGame(cpId, gameId);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both ids are saved so that a fragment recreated through the no-argument constructor can
        // read them back in onCreateView.
        outState.putString("cpId", cpId);
        outState.putString("gameId", gameId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        realm = Realm.getDefaultInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        realm.close();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void queryGameDetails(String cp_id, String game_id){
        aq = new AQuery(this.getActivity());

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("op", "getColourGameInfo");
        params.put("cp_id", cp_id);
        params.put("game_id", game_id);
        params.put("msisdn", this.account.getMsisdn());
        params.put("lkey", this.account.getLKey());

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(status.getCode() == 200 && json != null) {
                    try {

                        Logger.d(THIS_FILE, "JSON : "+json.toString());

                        JSONObject object = json;

                        if(object.getString("rdesc").equalsIgnoreCase("OK")){
                            JSONObject temp = object.getJSONObject("data");

                            // The icon URL appends game_id and cp_id, read back from params. These
                            // are the same values this method was called with.
                            aq.id(Icon).image(WebURL.image_content_small+"&game_id="+params.get("game_id").toString()+"&cp_id="+params.get("cp_id").toString());
                            name.setText(temp.getString("name"));
                            // A price of exactly "0" as text marks the game as free: the price
                            // view shows the free text and the button gets the play label that
                            // onClick checks. Any other price, for example "1", is formatted with
                            // the currency, and the button gets the purchase label.
                            if(temp.getString("price").equalsIgnoreCase("0")) {
                                price.setText(LocaleController.getString("games_details_free", R.string.games_details_free));
                                BuyButton.setText(LocaleController.getString("game_details_play", R.string.game_details_play));
                            }else {
                                price.setText(General.parseCurrency(temp.getString("price"), temp.getString("currency"), getActivity()));
                                BuyButton.setText(LocaleController.getString("buy_sticker_details_purchase", R.string.buy_sticker_details_purchase));
                            }
                            desc.setText(temp.getString("description"));
                            // Any server-sent cp_name is overwritten before display, so the
                            // provider name shown is always "BelvaFen".
                            temp.put("cp_name", "BelvaFen");
                            cp_name.setText(temp.getString("cp_name") );
                            copyright.setText(LocaleController.getString("buy_sticker_details_copyright", R.string.buy_sticker_details_copyright)+" "+temp.getString("cp_name"));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends getColourGameTopPlayers. On rdesc OK, the data array is written to Realm in a
     * background transaction. The success callback then refreshes the leaderboard adapter, and the
     * error callback only logs the failure.
     */
    public void queryLeaderBoard(String cp_id, String game_id){
        aq = new AQuery(this.getActivity());

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("op", "getColourGameTopPlayers");
        params.put("cp_id", cp_id);
        params.put("game_id", game_id);
        params.put("msisdn", this.account.getMsisdn());
        params.put("lkey", this.account.getLKey());

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(status.getCode() == 200 && json != null) {
                    try {

                        Logger.d(THIS_FILE, "JSON : "+json.toString());

                        JSONObject object = json;

                        if(object.getString("rdesc").equalsIgnoreCase("OK")){

                            // Declared final so the anonymous transaction below can read it.
                            final JSONArray jData = object.getJSONArray("data");

                            realm.executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The stored rows are replaced by this game's reply, so
                                    // players from another game's board do not stay in the list.
                                    realm.where(TopPlayerDetails.class).findAll().deleteAllFromRealm();
                                    realm.createOrUpdateAllFromJson(TopPlayerDetails.class, jData);
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    Logger.d(THIS_FILE, "update top player details successfull");
                                    leaderBoardRealmAdapter.notifyDataSetChanged();
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable error) {
                                    Logger.d(THIS_FILE, "update top player details error");
                                    error.printStackTrace();
                                }
                            });

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // This runs for every reply, including failures and non-OK results, and scrolls
                // the page back to its top 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }
                }, 500);
            }
        });
    }

    /**
     * Sends playColourGame. On rdesc OK, it puts one of two comment values on the intent, chosen
     * by whether the stored operator matches one value, and opens CoreCommentReceivedFragment
     * through MainApplication rather than through this fragment's host.
     */
    public void startGame(String cp_id, String game_id){
        aq = new AQuery(this.getActivity());

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("op", "playColourGame");
        params.put("cp_id", cp_id);
        params.put("game_id", game_id);
        params.put("msisdn", this.account.getMsisdn());
        params.put("lkey", this.account.getLKey());

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(status.getCode() == 200 && json != null) {
                    try {

                        Logger.d(THIS_FILE, "JSON : "+json.toString());

                        JSONObject object = json;

                        if(object.getString("rdesc").equalsIgnoreCase("OK")){

                            if(MainApplication.getPrefs().getOperator().equalsIgnoreCase("umobile")) {
                                getActivity().getIntent().putExtra("comment", "Klyqme");
                            }else{
                                getActivity().getIntent().putExtra("comment", "Circle");
                            }
                            MainApplication.switchFragment(new CoreCommentReceivedFragment());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void popBackFragment(){
        // popBackStack only queues the pop, so this fragment is removed after the current call,
        // such as onCreateView, has returned.
        getActivity().getSupportFragmentManager().popBackStack();
    }

}
