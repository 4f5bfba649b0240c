/*
 * Shows a grid of store categories: a local points entry, added unless the stored operator matches
 * one value, followed by content packages fetched from the web API. onCreateView fills
 * category_data and binds it to the StoreCategoryAdapter before queryContentList runs, so the
 * async reply only appends to that list and calls notifyDataSetChanged. Tapping the entry whose id
 * is POINTS opens BuyPointsFragment. Any other tap writes the item's cp id and id as extras on the
 * host activity's intent and opens BuyStickerDetailsFragment. Both paths go through
 * switchFragment, which handles two host activity types.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.adapter.StoreCategoryAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.StoreContentDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyStoreFragment extends Fragment  {

    private static String THIS_FILE = "Buy Store Fragment";

    private WebURLApi WebURL;
    private ActionApi actionAPI;
    private PreferencesWrapper prefs;
    private AQuery aq;

    private StoreCategoryAdapter category_adapter;
    /**
     * The list handed to the adapter. The network callback appends to it and then calls
     * notifyDataSetChanged, so both must refer to this same field.
     */
    private ArrayList<StoreContentDetails> category_data = new ArrayList<StoreContentDetails>();
    private GridView category_view;

    /**
     * Id given to the local points entry. onItemClick compares each tapped item's get_id() with
     * it, ignoring case, to choose BuyPointsFragment.
     */
    private static String POINTS = "points";

    public BuyStoreFragment() {

    }

    public BuyStoreFragment(String data){
        try {
            JSONObject json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_buy_categories, null, false);

        WebURL = new WebURLApi(this.getActivity());

        category_view = (GridView)view.findViewById(R.id.buy_category_grid_view);

        prefs = new PreferencesWrapper(inflater.getContext());

        // The fragment instance and this list outlive its view, so onCreateView can run again on
        // the same list. Clearing it first stops the points entry and the fetched packages from
        // being added a second time.
        category_data.clear();

        // The points entry is added before any server item, so it sits at position 0. It is
        // skipped when the stored operator equals this value, ignoring case.
        if(!prefs.getOperator().equalsIgnoreCase("umobile")) {
            category_data.add(new StoreContentDetails(POINTS, LocaleController.getString("buy_point_desc", R.string.buy_point_desc), "help_klyx", LocaleController.getString("buy_point_desc_cp", R.string.buy_point_desc_cp), "1", LocaleController.getString("buy_point_desc_more", R.string.buy_point_desc_more), ""));
        }

        category_adapter = new StoreCategoryAdapter(category_data, this.getActivity());

        category_view.setAdapter(category_adapter);

        category_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StoreContentDetails temp = category_data.get(position);

                if(temp.get_id().equalsIgnoreCase(POINTS)){
                    switchFragment(new BuyPointsFragment());
                }else{
                    // The ids are passed as extras on the host activity's intent, not as fragment
                    // arguments. They stay on that intent after this screen closes.
                    getActivity().getIntent().putExtra("cpId", temp.getContent_cp_id());
                    getActivity().getIntent().putExtra("pkgId", temp.get_id());
                    switchFragment(new BuyStickerDetailsFragment());
                }

            }
        });


        // This is called after the adapter is set, because its callback calls
        // category_adapter.notifyDataSetChanged.
        queryContentList();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends op getAppContentPackageList with the stored profile's lkey and msisdn to
     * WebURL.webapi. It needs WebURL and prefs, which onCreateView assigns, so it must run after
     * them.
     */
    public void queryContentList(){

        aq = new AQuery(this.getActivity());

        Map<String, Object> params = new HashMap<String, Object>();

        Account profile = new Account();
        profile.LoadProfileFromDB(getActivity());

        params.put("op", "getAppContentPackageList");
        params.put("lkey", profile.getLKey());
        params.put("msisdn", profile.msisdn);

        aq.ajax(WebURL.webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Non-200 replies, a null body and a missing "rdesc" or "data" key all leave the
                // grid with only the local entry and show no message.
                if(status.getCode() == 200 && json != null) {
                    try {

                        Logger.d(THIS_FILE, json.toString());

                        JSONObject object = json;

                        // Only an rdesc of OK, in any letter case, adds items. Any other value
                        // leaves the list unchanged.
                        if(object.getString("rdesc").equalsIgnoreCase("OK")){
                            JSONArray array = object.getJSONArray("data");

                            for(int i = 0; i < array.length(); i++){
                                // This uses the six-argument constructor, unlike the
                                // seven-argument one for the points entry, and an item with a
                                // missing field is skipped.
                                try {
                                    JSONObject temp = array.getJSONObject(i);
                                    category_data.add(new StoreContentDetails(temp.getString("name"), temp.getString("pkg_id"), temp.getString("cp_id"), temp.getString("cp_name"), temp.getString("price"), temp.getString("currency")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            category_adapter.notifyDataSetChanged();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.header("x-app-key", "YOUR_APP_KEY")
                .header("x-api-key", prefs.getApiKey()));

    }

    /**
     * Does nothing when the fragment is detached or the host is neither activity type. Both host
     * types get the same tag, "50".
     */
    private void switchFragment(Fragment fragment){
        if(getActivity() == null) {
            return;
        }

        if(getActivity() instanceof HomeActivity){
            HomeActivity fca = (HomeActivity)getActivity();
            fca.switchContent(fragment, "50");
        }else if(getActivity() instanceof HomeActivitywithoutTabLayout){
            HomeActivitywithoutTabLayout fca = (HomeActivitywithoutTabLayout)getActivity();
            fca.switchContent(fragment, "50");
        }
    }

}
