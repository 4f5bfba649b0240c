/*
 * Binds group members to list rows. Two sentinel records, with the nicknames "*Add*" and
 * "*Delete*", draw an add-member row and a leave/delete row in the same list. getView picks one of
 * three row kinds by nickname. The add row opens CreateGroupUsersFragment in add mode. The
 * leave/delete row shows two buttons, and both open the group exit options. A member row shows
 * either an admin label or a remove button, plus a thumbnail, a status line and a picture tap that
 * opens QuickPoke with the member's msisdn. The logged-in account is loaded once in the
 * constructor and picks out the user's own row.
 */
package com.belvafen.circle.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.fragment.CreateGroupInfoFragment;
import com.belvafen.circle.app.fragment.CreateGroupUsersFragment;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.view.Circle_view_image;

import java.util.ArrayList;

public class GroupUserAdapter extends BaseAdapter {
    private static String THIS_FILE = "Group Subscriber Adapter";
    /**
     * The caller's list, held by reference; the remove button deletes from it directly.
     */
    private ArrayList<Subscriber> _data;
    private ImageApi imageAPI;
    private Account account;
    private AQuery aq;

    /**
     * Member rows cast this to HomeActivity, so it must be one, or a ClassCastException is thrown.
     */
    Context _c;
    Activity _a;
    public Subscriber msg;
    private String groupId;

    public GroupUserAdapter(ArrayList<Subscriber> data, Context c, Activity a, String groupId) {
        _data = data;
        _c = c;
        _a = a;

        // Read once here. getView reuses the account's nickname, msisdn and gender for the user's
        // own row.
        account = new Account();
        account.LoadProfileFromDB(_c);

        aq = new AQuery(_c);

        this.groupId = groupId;
    }

    @Override
    public int getCount() {
        return _data.size();
    }

    @Override
    public Object getItem(int position) {
        return _data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // firstly check to see if convertView is already being used or not
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) _c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_layout_groupinfo, null);
        }
        // Declared final so the click listeners below can capture it.
        final Subscriber msg = _data.get(position);
        TextView fromView = (TextView) row.findViewById(R.id.list_title);
        TextView descriptionView = (TextView) row.findViewById(R.id.list_description);
        TextView timeView = (TextView) row.findViewById(R.id.list_time);
        Circle_view_image image = (Circle_view_image) row.findViewById(R.id.list_image_circle);
        Button delete_user_btn = (Button) row.findViewById(R.id.delete_member_btn);

        RelativeLayout allParticipantLayout = (RelativeLayout) row.findViewById(R.id.group_participant_layout);
        LinearLayout exitDeleteLayout = (LinearLayout) row.findViewById(R.id.group_exit_delete_layout);
        Button closeButton = (Button) row.findViewById(R.id.group_leave_button);
        Button exitButton = (Button) row.findViewById(R.id.group_delete_button);

        // carry add user instance
        if (msg.getNickname().equalsIgnoreCase("*Add*")) {

            // Setting the Title (First line) in the view
            fromView.setText(LocaleController.getString("group_info_add_user",
                    R.string.group_info_add_user));

            // Clears the background and the time text, which a recycled member row may have set.
            image.setBackgroundResource(0);
            image.setImageResource(R.drawable.add_group);
            image.setVisibility(View.VISIBLE);

            timeView.setText(null);

            allParticipantLayout.setVisibility(View.VISIBLE);
            exitDeleteLayout.setVisibility(View.GONE);
            // open new fragment for add user
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final CreateGroupUsersFragment groupFragment = new CreateGroupUsersFragment();
                    groupFragment.addUser = true;
                    switchFragment(groupFragment);
                }
            });

            // Returns early, so the thumbnail lookup, intent clean-up and picture handler below
            // run only for member rows.
            return row;
            // carry exit/delete instance
        } else if (msg.getNickname().equalsIgnoreCase("*Delete*")) {
            Logger.d(THIS_FILE, "Group admin : " + msg.getAdmin());
            closeButton.setText(LocaleController.getString("group_info_close_button_2",
                    R.string.leave_group));

            exitButton.setText(LocaleController.getString("group_info_exit_button_2",
                    R.string.delete_group));

            image.setVisibility(View.GONE);

            timeView.setText(null);

            allParticipantLayout.setVisibility(View.GONE);
            exitDeleteLayout.setVisibility(View.VISIBLE);

            // Both handlers take the group id from the activity intent's "groupchat" extra, not
            // from the adapter's groupId field.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // exit group chat
                    CreateGroupInfoFragment.showExitOption(_a, _a.getIntent().getStringExtra(
                            "groupchat"));
                }
            });

            exitButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // show the same exit options
                    CreateGroupInfoFragment.showExitOption(_a, _a.getIntent().getStringExtra(
                            "groupchat"));
                }
            });

            return row;
        } else {
            image.setVisibility(View.VISIBLE);
            // The add row may have left a click listener on this recycled view. Clearing the
            // listener does not undo the clickable flag that setOnClickListener turned on, so
            // setClickable(false) follows.
            row.setOnClickListener(null);
            row.setClickable(false);
            allParticipantLayout.setVisibility(View.VISIBLE);
            exitDeleteLayout.setVisibility(View.GONE);

            // Admins get the localized admin label and no remove button; other members get an
            // empty label and the button.
            if (msg.getAdmin()) {
                timeView.setText(LocaleController.getString("group_info_admin",
                        R.string.group_info_admin));

                delete_user_btn.setVisibility(View.GONE);
            } else {
                timeView.setText(null);

                delete_user_btn.setVisibility(View.VISIBLE);
            }

            // delete participant if any
            delete_user_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // send leave chatgroup status
                    new ActionApi(_a).sendLeaveChatGroup(groupId, msg.getNickname());

                    // remove from adapter
                    _data.remove(position);
                    // notifyDataSetChanged rebinds every row, so each remove button captures its
                    // new position. For example, removing index 2 of five members moves the
                    // members at 3 and 4 to 2 and 3.
                    notifyDataSetChanged();
                }
            });
        }

        ((HomeActivity) _c).getIntent().removeExtra("message");

        // Get/Set user profile image
        imageAPI = new ImageApi(_c);
        MainApplication app = (MainApplication) _c.getApplicationContext();
        // The thumbnail URL uses the nickname upper-cased.
        imageAPI.url(MainApplication.getWebURLApi().thumb_url + msg.getNickname().toUpperCase());

        // Stays empty when the member is neither the logged-in user nor found by FollowApi, and
        // that empty value is what QuickPoke receives.
        String msisdn = "";
        // The user's own row is matched case-insensitively and uses the account's msisdn and
        // gender for the default thumbnail. Any other member is looked up through FollowApi, and a
        // null result gives a default built from an empty msisdn and gender.
        if (msg.getNickname().equalsIgnoreCase(account.nickname)) {
            msisdn = account.msisdn;
            imageAPI.fallback(ImageApi.getDefaultUserThumbnail(account.msisdn, account.gender));
        } else {
            FollowApi FollowAPI = new FollowApi(msg.getNickname());
            Follower follower_data = FollowAPI.getUserInfo();
            if (follower_data == null) {
                imageAPI.fallback(ImageApi.getDefaultUserThumbnail("", ""));
            } else {
                msisdn = follower_data.getMsisdn();
                imageAPI.fallback(ImageApi.getDefaultUserThumbnail(follower_data.getMsisdn(), follower_data.getGender()));
            }
        }

        aq.id(image)
                .image(imageAPI.getSmallImage(0));

        // Setting the Title (First line) in the view
        fromView.setText(General.parseNickname(msg.getNickname(), Boolean.valueOf(true)));
        descriptionView.setText(msg.getMlstatus());

        String nickname = msg.getNickname();
        // Copied into a final local because msisdn is reassigned above, and the anonymous listener
        // can only capture effectively final variables.
        final String finalMsisdn = msisdn;
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new QuickPoke(_c, fromView, finalMsisdn).show();
            }
        });

        // Return the newly constructed view to be displayed
        return row;
    }

    /**
     * Replaces the content only when the activity is a HomeActivity, passing the tag string as
     * given. A null or other activity does nothing.
     */
    private void switchFragment(Fragment fragment) {
        if (_a == null)
            return;
        if (_a instanceof HomeActivity) {
            HomeActivity fca = (HomeActivity) _a;
            fca.switchContent(fragment, "50");
        }

    }

}
