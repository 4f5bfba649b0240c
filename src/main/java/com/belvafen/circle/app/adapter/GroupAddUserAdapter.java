/*
 * Binds a list of Subscriber records to rows that show each nickname and a small profile
 * thumbnail. getView fills a row from the record at its position. It then loads the thumbnail
 * through AQuery from the web thumbnail base URL joined with the nickname, registering a default
 * drawable as the fallback. The adapter holds the caller's list by reference, so changes to that
 * list appear after a data-set refresh.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Subscriber;

import java.util.ArrayList;

public class GroupAddUserAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * The caller's list itself, not a copy; getCount and getView read it directly.
     */
    private ArrayList<Subscriber> data;
    /**
     * Overwritten on every getView call, so it holds the record of the most recently bound row,
     * not any fixed one.
     */
    private Subscriber data_details;
    /**
     * The inflater is taken from this adapter's activity.
     */
    private LayoutInflater inflater = null;
    private AQuery aq;
    private AlertDialog alertfollow;
    private LinearLayout home_user_tops_list_layout;
    private WebURLApi WebURL;
    private InputMethodManager imm;

    /*
     * Adapter constructor
     */
    public GroupAddUserAdapter(Activity a, ArrayList<Subscriber> user_data) {

        activity = a;
        data = user_data;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        WebURL = new WebURLApi(activity);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public LinearLayout getTopLinearLayout() {
        return home_user_tops_list_layout;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused. Inflating with a null parent means the layout root's own
        // layout parameters are not applied.
        if (view == null) {
            view = inflater.inflate(R.layout.adduser_list, null);
        }

        TextView text = (TextView) view.findViewById(R.id.list_subscriber_description);
        ImageView image = (ImageView) view.findViewById(R.id.list_subscriber_image);
        ImageView delete = (ImageView) view.findViewById(R.id.list_subscriber_delete);

        data_details = data.get(position);
        // An empty nickname clears the text, so a recycled row does not keep the previous row's
        // name. A non-empty nickname is shown with its first letter upper case and the rest lower
        // case, for example "aLIce" becomes "Alice".
        if(data_details.getNickname().length() > 0) {
            text.setText(data_details.getNickname().substring(0, 1).toUpperCase() + data_details.getNickname().substring(1).toLowerCase());
        } else {
            text.setText("");
        }

        // A new AQuery bound to the activity is created for every row that is bound.
        aq = new AQuery(activity);

        ImageApi imageAPI = new ImageApi(activity);

        MainApplication app = (MainApplication) activity.getApplication();
        // The nickname is appended as stored, with its case unchanged, and default_user_small is
        // registered as the fallback image.
        imageAPI.url(MainApplication.getWebURLApi().thumb_url + data_details.getNickname());
        imageAPI.fallback(R.drawable.default_user_small);
        aq.id(image)
                .image(imageAPI.getSmallImage(0));

        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        String nickname = data_details.getNickname();
        String status = data_details.getMlstatus();

        return view;
    }

    /**
     * Replaces the shown content only when the host is a HomeActivity, passing the tag string as
     * given. A null or other activity makes this a no-op.
     */
    private void switchFragment(Fragment fragment) {
        if (activity == null)
            return;
        if (activity instanceof HomeActivity) {
            HomeActivity fca = (HomeActivity) activity;
            fca.switchContent(fragment, "50");
        }

    }

}
