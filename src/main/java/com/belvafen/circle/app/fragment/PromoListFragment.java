/*
 * Requests the content package list from the web API with the account's lkey and msisdn, keeps the
 * zero-price entries and lists their names. names and packages grow in step, so a row's position
 * finds its cp_id and pkg_id pair. A click writes that pair onto the activity's intent before
 * switching to the package details.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's current promotions: the content packages offered free (price "0" in
 * getAppContentPackageList). A row opens the package as the store does (extras cpId, pkgId).
 */
public class PromoListFragment extends ListFragment {

	private static final String THIS_FILE = "Promo List Fragment";
	/**
	 * Parallel to packages: index i of each list describes the same package, and onListItemClick
	 * relies on this.
	 */
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String[]> packages = new ArrayList<String[]>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(LocaleController.getString("menu_promo", R.string.menu_promo));
		// The adapter displays names itself, so adding to names and calling notifyDataSetChanged
		// is enough to refresh the rows.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names);
		setListAdapter(adapter);

		Account account = MainApplication.getAccount();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("op", "getAppContentPackageList");
		params.put("lkey", account.getLKey());
		params.put("msisdn", account.getMsisdn());
		new AQuery(getActivity()).ajax(new WebURLApi(getActivity()).webapi, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Logger.d(THIS_FILE, "getAppContentPackageList " + status.getCode());
				// adapter is nulled in onDestroyView, so an answer that arrives after the view is
				// gone is dropped. A non-200 code or a missing JSON body also leaves the list
				// empty.
				if (status.getCode() != 200 || json == null || adapter == null) {
					return;
				}
				try {
					JSONArray data = json.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						// A per-item catch skips one entry that lacks a field while the rest still
						// load; the outer catch covers a reply with no data array.
						try {
							JSONObject item = data.getJSONObject(i);
							// Price is compared as text, so only the exact string "0" counts as
							// free.
							if (item.getString("price").equals("0")) {
								String[] pkg = { item.getString("cp_id"), item.getString("pkg_id") };
								names.add(item.getString("name"));
								packages.add(pkg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.header("x-app-key", GlobalVar.APP_KEY).header("x-api-key", new PreferencesWrapper(getActivity()).getApiKey()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		getActivity().getIntent().putExtra("cpId", packages.get(position)[0]);
		getActivity().getIntent().putExtra("pkgId", packages.get(position)[1]);
		MainApplication.switchFragment(new BuyStickerDetailsFragment());
	}

	@Override
	public void onDestroyView() {
		// Tells a callback still pending that the view is gone.
		adapter = null;
		super.onDestroyView();
	}
}
