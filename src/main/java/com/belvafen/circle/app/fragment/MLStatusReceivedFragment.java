/*
 * Shows a status received from another user: the text, the sender's nickname and the sender's
 * thumbnail, all taken from the host activity's intent extras "message" and "nickname". The reply
 * button opens MLStatusFragmentDialog under the tag that dialog later uses to dismiss itself. The
 * close button finishes the activity. The thumbnail, poke and comment buttons each ask
 * HomeActivity to switch its content to another fragment through switchFragment.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.WebURLApi;

import org.json.JSONException;
import org.json.JSONObject;

public class MLStatusReceivedFragment extends Fragment {
    private static String THIS_FILE = "DING Fragment";

    private WebURLApi WebURL;
    private AQuery aq;
    private String mlstatus_from;
    private ActionApi msgapi;
    private TextView mlstatus_received_nickname;
    private ImageView mlstatus_received_user_image;
    private TextView mlstatus_view;
    private String mlstatus_text;
    private ImageButton mlstatus_button;
    private ImageButton mlstatus_close;
    private ImageButton mlstatus_comment;
    private ImageButton mlstatus_poke;



    public MLStatusReceivedFragment(String msg) {
        JSONObject json_data;
        try {
            json_data = new JSONObject(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MLStatusReceivedFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_mlstatus_receive, null, false);

        WebURL = new WebURLApi(getActivity());
        aq = new AQuery(getActivity());


        mlstatus_view = (TextView) view.findViewById(R.id.mlstatusR_text);

        // The "message" extra is shown as-is; if the extra is missing, the text view is left
        // empty.
        mlstatus_from = getActivity().getIntent().getStringExtra("message");
        mlstatus_view.setText(mlstatus_from);

        mlstatus_received_user_image = (ImageView) view.findViewById(R.id.mlstatus_received_user_image);
        // AQuery loads the image with memory and file caching on, target width 0, and default_user
        // as the fallback. Unlike the editor screens, the nickname is appended without
        // upper-casing.
        aq.id(mlstatus_received_user_image).image(WebURL.getOthersThumbUrl + getActivity().getIntent().getStringExtra("nickname"), true, true, 0, R.drawable.default_user);
        mlstatus_received_user_image.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                switchFragment(new FrenProfileFragment());
            }
        });

        mlstatus_received_nickname = (TextView) view.findViewById(R.id.mlstatus_received_nickname);
        mlstatus_received_nickname.setText(getActivity().getIntent().getStringExtra("nickname"));



        mlstatus_button = (ImageButton) view.findViewById(R.id.mlstatusR_button);
        mlstatus_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {


                // Uses the activity's framework FragmentManager, not the support one, because
                // MLStatusFragmentDialog is a framework DialogFragment. The tag must match the one
                // CloseFragment looks up.
                MLStatusFragmentDialog newdialog = new MLStatusFragmentDialog();
                // Show Dialog Fragment
                newdialog.show(getActivity().getFragmentManager(), "MLStatusFragmentDialog");

            }
        });

        mlstatus_close = (ImageButton) view.findViewById(R.id.mlstatusR_close);
        mlstatus_close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                getActivity().finish();

            }
        });

        mlstatus_poke = (ImageButton) view.findViewById(R.id.mlstatusR_poke);
        mlstatus_poke.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switchFragment(new CorePokeFragment());
            }
        });

        mlstatus_comment = (ImageButton) view.findViewById(R.id.mlstatusR_comment);
        mlstatus_comment.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                switchFragment(new CoreCommentFragment());
            }
        });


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
     * Does nothing when the fragment is detached or the host is not a HomeActivity. Otherwise it
     * hands the fragment to switchContent together with the key "50".
     */
    private void switchFragment(Fragment fragment) {

        if (getActivity() == null)
            return;

        if (getActivity() instanceof HomeActivity) {

            HomeActivity homeActivity = (HomeActivity) getActivity();
            homeActivity.switchContent(fragment, "50");

        }
    }
}
