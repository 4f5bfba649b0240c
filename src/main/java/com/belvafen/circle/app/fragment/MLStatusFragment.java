/*
 * Builds a screen where the logged-in user edits and sends a status message. The starting text
 * comes from the constructor's JSON "mlstatus" key or, failing that, from the host activity's
 * intent extra "kastmessage", and onCreateView writes that extra back so the two sources stay in
 * step. onCreateView inflates the layout, shows the user's thumbnail and nickname, prefills the
 * editor, raises the keyboard at once and again 400 ms later, and wires a send button, a cancel
 * button and a live character counter. Sending calls ActionApi.sendStatus, then either finishes
 * the activity or pops the fragment back stack, depending on the intent's "fragment" extra.
 */
package com.belvafen.circle.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Kast;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class MLStatusFragment extends Fragment {

    private static String THIS_FILE = "MLStatus Fragment";

    private EditText status_text;
    private AQuery aq;
    private WebURLApi WebURL;

    private ImageView kast_user_thumb;
    private TextView kast_user_nickname;
    private TextView status_text_count;
    private Button status_button;
    private Button cancel_button;
    private InputMethodManager imm;
    private ActionApi msgapi;
    /**
     * Raw status string, which may be a Kast-encoded message; it stays null when neither the
     * constructor nor the intent supplies one.
     */
    private String mlstatus;

    /**
     * Keeps the "mlstatus" value from the JSON in msg. A missing key or a JSON null leaves
     * mlstatus null, and malformed JSON is only printed, so the fragment still builds, just with
     * an empty editor.
     */
    public MLStatusFragment(String msg) {

        JSONObject json_data;

        try {
            json_data = new JSONObject(msg);
            if (!json_data.isNull("mlstatus")) {
                mlstatus = json_data.getString("mlstatus");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Leaves mlstatus null, so onCreateView takes the status from the intent extra, if there is
     * one.
     */
    public MLStatusFragment() {


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keep the status in the intent so it survives recreation
        if (mlstatus != null) {

            getActivity().getIntent().putExtra("kastmessage", mlstatus);
        }

        // The intent extra is read only when the constructor gave nothing, so a constructor value
        // always wins over one stored earlier in the intent.
        if (mlstatus == null) {

            if (getActivity().getIntent().getStringExtra("kastmessage") != null) {

                mlstatus = getActivity().getIntent().getStringExtra("kastmessage");

            }
        }

        View view = inflater.inflate(R.layout.activity_mlstatus, null, false);

        WebURL = new WebURLApi(getActivity());

        getActivity().setTitle(LocaleController.getString("mlstatus", R.string.mlstatus));


        // get logged in user nick name
        Account me = new Account();
        me.LoadProfileFromDB(getActivity());

        kast_user_thumb = (ImageView) view.findViewById(R.id.kast_user_thumb);
        msgapi = new ActionApi(getActivity());
        // getUserProfile is called before msgapi.nickname and gender are read. The thumbnail URL
        // appends the upper-cased nickname, so "anna" gives thumb_url + "ANNA". The fallback image
        // is chosen from msisdn and gender.
        msgapi.getUserProfile();

        ImageApi ia = new ImageApi(getActivity());
        // Populate proper thumb url with nick name
        ia.url(MainApplication.getWebURLApi().thumb_url + msgapi.nickname.toUpperCase());
        ia.fallback(ImageApi.getDefaultUserThumbnail(msgapi.getUserMsisdn(), msgapi.gender));
        aq = new AQuery(getActivity());
        aq.id(kast_user_thumb).image(ia.getSmallImage(0));

        status_text_count = (TextView) view.findViewById(R.id.status_text_count);

        kast_user_nickname = (TextView) view.findViewById(R.id.kast_user_nickname);
        kast_user_nickname.setText(General.parseNickname(me.nickname, true));

        status_text = (EditText) view.findViewById(R.id.status_text);

        if (mlstatus != null) {


            // When the string parses to a Kast with a body, only the body is shown; otherwise the
            // raw string is. Both cases append one space, which the send handler strips again.
            Kast kast = new Kast(mlstatus);

            if (kast.getBody() == null) {

                status_text.setText(mlstatus + " ");

            } else {

                status_text.setText(kast.getBody() + " ");

            }


        }

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Repeats the same focus-and-keyboard steps 400 ms later, and also switches the window to
        // adjust-resize so the layout shrinks above the keyboard. This runs only while
        // MainApplication.applicationActivity is set.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (MainApplication.applicationActivity != null) {
                    MainApplication.applicationActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    status_text.clearFocus();
                    Utilities.showKeyboard(status_text);
                    status_text.requestFocus();
                }
            }
        }, 400);

        status_text.clearFocus();
        Utilities.showKeyboard(status_text);
        status_text.requestFocus();

        status_button = (Button) view.findViewById(R.id.mlstatus_button);
        status_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // user entered empty message, show error
                if (status_text.getText().toString().equalsIgnoreCase("")) {

                    Toast.makeText(getActivity(), LocaleController.getString("empty_message_alert", R.string.empty_message_alert), Toast.LENGTH_LONG).show();

                } else {

                    msgapi = new ActionApi(getActivity().getApplicationContext());
                    String status = status_text.getText().toString();
                    // Removes only one trailing space, the one added at prefill, so "hi  " is sent
                    // as "hi ".
                    if (status.endsWith(" ")) {
                        status = status.substring(0, status.length() - 1);
                    }
                    msgapi.sendStatus(status);

                    // The single | evaluates both comparisons. The result is true when the extra
                    // is 101 or 102. A missing extra defaults to 0, which leads to the back-stack
                    // pop instead.
                    boolean launchHome = ((getActivity().getIntent().getIntExtra("fragment", 0) == 102)
                            | (getActivity().getIntent().getIntExtra("fragment", 0) == 101));

                    if (launchHome) {
                        getActivity().finish();
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }

                    Utilities.hideKeyboard(status_text);
                }
            }
        });

        status_text.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // One character or less disables sending, so the prefilled lone space or a single
                // typed letter cannot be sent, while "ab" can. The counter shows, for example,
                // "12/" followed by the max from resources; the limit itself is not enforced here.
                if (s.length() <= 1) {

                    status_button.setEnabled(false);

                } else {

                    status_button.setEnabled(true);
                }

                status_text_count.setText(s.length() + "/" + Integer.toString(getResources().getInteger(R.integer.mlstatus_max_length)));

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        cancel_button = (Button) view.findViewById(R.id.mlstatus_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utilities.hideKeyboard(status_text);
                // Cancel never sends and always pops the back stack, even when the intent's extra
                // is 101 or 102.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The editor's text was set before the watcher was attached, so the watcher never ran for
        // it. This block sets the same initial button state and count the watcher would have.
        if (status_text.length() <= 1) {

            status_button.setEnabled(false);

        } else {

            status_button.setEnabled(true);
        }

        status_text_count.setText(status_text.length() + "/" + Integer.toString(getResources().getInteger(R.integer.mlstatus_max_length)));

        return view;
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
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

}
