/*
 * Lists the user's downloaded sticker packages in a grid and removes one when it is long-pressed
 * and the removal is confirmed. onCreateView builds the views and an adapter over category_data,
 * then queryStickerList fills that list from ContentApi's download list and refreshes the grid.
 * The confirm dialog asks contentApi to remove the package, and the removePackageCompleted
 * callback clears the list and queries it again. The store menu item swaps in BuyStoreFragment
 * through whichever home activity hosts this fragment.
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.adapter.StickerManagerAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.ContentApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.PackageDetail;
import com.belvafen.circle.app.db.StickerContentDetails;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerManagerFragment extends Fragment implements ContentApi.ContentApiListener {

    private ContentApi contentApi;
    private WebURLApi WebURL;
    private PreferencesWrapper prefs;

    private GridView manage_sticker_view;
    /**
     * Handed to the adapter when it is built and only ever cleared and refilled in place, with
     * notifyDataSetChanged called afterwards.
     */
    private ArrayList<StickerContentDetails> category_data = new ArrayList<StickerContentDetails>();
    private StickerManagerAdapter category_adapter;
    private TextView no_sticker ;

    private static String THIS_FILE = "Buy Store Fragment";
    private AQuery aq;
    private ActionApi actionAPI;
    private static String POINTS = "points";

    public StickerManagerFragment()
    {

    }

    /**
     * The string is parsed only as a check and the result is discarded, so no state comes from t;
     * malformed JSON just prints a stack trace.
     */
    public StickerManagerFragment(String t)
    {
        try {
            new JSONObject(t);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_manage_sticker, null, false);
        getActivity().setTitle(LocaleController.getString("manage_sticker_title", R.string.manage_sticker_title));
        WebURL = new WebURLApi(getActivity());
        // Registers this fragment as the listener, so removePackageCompleted and downloadComplete
        // are called back here.
        contentApi = new ContentApi(this,MainApplication.applicationContext);
        manage_sticker_view = (GridView) v.findViewById(R.id.manage_sticker_grid_view);
        no_sticker = (TextView) v.findViewById(R.id.manage_no_sticker);
        prefs = new PreferencesWrapper(inflater.getContext());
        // The list is a fragment field and outlives the view, so without this a recreated view
        // would show every package twice.
        category_data.clear();
        Logger.d("Sticker","Sticker Manager ");
        category_adapter = new StickerManagerAdapter(category_data,getActivity());
        manage_sticker_view.setAdapter(category_adapter);
        manage_sticker_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View v,
                                           int position, long id) {

                // position indexes category_data directly, the same list given to the adapter.
                StickerContentDetails temp_package = category_data.get(position);
                showRemoveAlertDialog(temp_package.getContent_cp_id(), temp_package.get_id());

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        queryStickerList();

        return v;
    }

    /**
     * cpId and pkgId come from the pressed item; pkgId also goes through General.parseNickname to
     * build the dialog title.
     */
    private void showRemoveAlertDialog(final String cpId, final String pkgId){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(LocaleController.formatString("manage_sticker_remove_title", R.string.manage_sticker_remove_title, General.parseNickname(pkgId, true)));
        alertDialogBuilder.setMessage(LocaleController.getString("manage_sticker_remove_msg", R.string.manage_sticker_remove_msg));
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(LocaleController.getString("yes", R.string.yes),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // A package id of "dandy", compared ignoring case, is refused with a toast
                        // and is never sent for removal.
                        if(pkgId.equalsIgnoreCase("dandy"))
                        Toast.makeText(MainApplication.applicationContext, R.string.manage_default_sticker_cannot_remove, Toast.LENGTH_SHORT).show();
                        else{
                            // The result arrives through removePackageCompleted, which reloads the
                            // grid.
                            contentApi.RemovePackage(cpId, pkgId);
                        }
                    }
                })
                .setNegativeButton(LocaleController.getString("cancel", R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void onDestroy(){
        super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}

	public void onStop(){
	    super.onStop();
    }

    @Override
    public void downloadComplete(String cpId, String filename) {

    }

    public void queryStickerList(){
        // A separate ContentApi built with the activity and no listener, used only to read the
        // list; the contentApi field keeps handling removals.
        ContentApi contentApi = new ContentApi(getActivity());
        ArrayList<PackageDetail> packageDetailList = contentApi.getAppContentDownloadList();
        // Appends one StickerContentDetails built from each PackageDetail's id and cpId, without
        // clearing first, so callers must clear category_data beforehand.
        for(int i=0;i<packageDetailList.size();i++){
            PackageDetail packageDetail =packageDetailList.get(i);
            StickerContentDetails stickerContent = new StickerContentDetails(packageDetail.getId(),packageDetail.getCpId());
            category_data.add(stickerContent);
        }
        // An empty download list shows the no_sticker label in place of the grid content.
        if(category_data.size()==0){
            no_sticker.setVisibility(View.VISIBLE);
        }
        category_adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing once the fragment is detached, or when the host is neither home activity; both
     * hosts receive the tag "50".
     */
    private void switchFragment(Fragment fragment) {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof HomeActivity) {
            HomeActivity fca = (HomeActivity) getActivity();
            fca.switchContent(fragment, "50");
        }else if(getActivity() instanceof HomeActivitywithoutTabLayout){
            HomeActivitywithoutTabLayout fca = (HomeActivitywithoutTabLayout) getActivity();
            fca.switchContent(fragment, "50");
        }
    }

    @Override
    public void setHasAlreadySyncStickers() {
        return;
    }

    @Override
    public void removePackageCompleted() {
        // Cleared first because queryStickerList only appends; otherwise the surviving packages
        // would be listed twice.
        category_data.clear();
        queryStickerList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops any items already in the menu so only this fragment's menu shows.
        menu.clear();
        inflater.inflate(R.menu.activity_sticker_manager, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Opening the store still falls through to the superclass call, whose result is returned.
        if(item.getItemId() == R.id.menu_sticker_store){
            switchFragment(new BuyStoreFragment());
        }
        return super.onOptionsItemSelected(item);
    }
}
