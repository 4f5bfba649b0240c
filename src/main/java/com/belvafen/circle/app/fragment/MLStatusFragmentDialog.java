/*
 * Provides the same status editor as MLStatusFragment, but as a framework DialogFragment that can
 * either pop up as a dialog or sit embedded in a layout. When shown as a dialog, onCreateView
 * returns the superclass result and onCreateDialog wraps the view from getLayout in an
 * AlertDialog; when embedded, onCreateView returns getLayout's view directly. getLayout reads the
 * starting text only from the intent extra "kastmessage", since mlstatus has no other setter here.
 * It wires send, cancel and the character counter, and both buttons end in CloseFragment, which
 * dismisses the dialog by its tag "MLStatusFragmentDialog".
 */
package com.belvafen.circle.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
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
import android.widget.TextView;
import android.widget.Toast;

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
import com.belvafen.circle.view.CircleImageView;

public class MLStatusFragmentDialog extends DialogFragment {

    private static String THIS_FILE = "MLStatus Fragment";

    private EditText status_text;
    private AQuery aq;
    private WebURLApi WebURL;

    private CircleImageView kast_user_thumb;
    private TextView kast_user_nickname;
    private TextView status_text_count;
    private Button status_button;
    private Button cancel_button;
    private InputMethodManager imm;
    private ActionApi msgapi;
    private String mlstatus;
    private View mainView;
    /**
     * Holds the container last passed to onCreateView. onCreateDialog reuses it as the parent for
     * inflating, and it is null until onCreateView has run.
     */
    private ViewGroup mContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = container;
		// In dialog mode the content view is built by onCreateDialog, so the base Fragment
		// implementation is returned here and getLayout is not called a second time.
		if (getShowsDialog()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		return getLayout(inflater, container);
	}
	
	private View getLayout(LayoutInflater inflater, ViewGroup container){

        if (mlstatus != null) {

            getActivity().getIntent().putExtra("kastmessage", mlstatus);
        }

        if (mlstatus == null) {

            if (getActivity().getIntent().getStringExtra("kastmessage") != null) {

                mlstatus = getActivity().getIntent().getStringExtra("kastmessage");

            }
        }
        // The container is passed only so the root's layout params resolve against it;
        // attachToRoot is false, so the caller or the dialog adds the view.
        mainView = inflater.inflate(R.layout.activity_mlstatus_dialog, container, false);

        WebURL = new WebURLApi(getActivity());

        getActivity().setTitle(LocaleController.getString("mlstatus", R.string.mlstatus));


        // get logged in user nick name
        Account me = new Account();
        me.LoadProfileFromDB(getActivity());

        kast_user_thumb = (CircleImageView) mainView.findViewById(R.id.kast_user_thumb);
        msgapi = new ActionApi(getActivity());
        msgapi.getUserProfile();

        ImageApi ia = new ImageApi(getActivity());
        // Populate proper thumb url with nick name
        ia.url(MainApplication.getWebURLApi().thumb_url + msgapi.nickname.toUpperCase());
        ia.fallback(ImageApi.getDefaultUserThumbnail(msgapi.getUserMsisdn(), msgapi.gender));
        aq = new AQuery(getActivity());
        aq.id(kast_user_thumb).image(ia.getSmallImage(0));

        status_text_count = (TextView) mainView.findViewById(R.id.status_text_count);

        kast_user_nickname = (TextView) mainView.findViewById(R.id.kast_user_nickname);
        kast_user_nickname.setText(General.parseNickname(me.nickname, true));

        status_text = (EditText) mainView.findViewById(R.id.status_text);

        if (mlstatus != null) {


            Kast kast = new Kast(mlstatus);

            if (kast.getBody() == null) {

                status_text.setText(mlstatus + " ");

            } else {

                status_text.setText(kast.getBody() + " ");

            }


        }

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Runs 400 ms after the immediate calls below and repeats them. It also sets adjust-resize
        // on MainApplication.applicationActivity's window, but only when that activity is set.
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

        status_button = (Button) mainView.findViewById(R.id.mlstatus_button);
        status_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // user entered empty message, show error
                if (status_text.getText().toString().equalsIgnoreCase("")) {

                    Toast.makeText(getActivity(), LocaleController.getString("empty_message_alert", R.string.empty_message_alert), Toast.LENGTH_LONG).show();

                } else {

                    msgapi = new ActionApi(getActivity().getApplicationContext());
                    String status = status_text.getText().toString();
                    // Strips the single space appended at prefill. A lone space passes the empty
                    // check above and is sent as "".
                    if (status.endsWith(" ")) {
                        status = status.substring(0, status.length() - 1);
                    }
                    msgapi.sendStatus(status);

                    // When the extra is 101 or 102 the activity is finished. Unlike
                    // MLStatusFragment there is no back-stack pop; CloseFragment runs in every
                    // case.
                    boolean launchHome = ((getActivity().getIntent().getIntExtra("fragment", 0) == 102)
                            | (getActivity().getIntent().getIntExtra("fragment", 0) == 101));

                    if (launchHome) {
                        getActivity().finish();
                    }

                    Utilities.hideKeyboard(status_text);
                    CloseFragment();
                }
            }
        });

        status_text.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

                // A length of one or less disables send, which covers the prefilled lone space.
                // The counter shows the current length over the max from resources.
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

        cancel_button = (Button) mainView.findViewById(R.id.mlstatus_cancel);
        cancel_button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Utilities.hideKeyboard(status_text);
                // Cancel dismisses the dialog without sending.
                CloseFragment();
            }
        });

        // The watcher was attached after the editor's text was set, so it never ran for the
        // prefill. This block sets the same initial button state and count directly.
        if (status_text.length() <= 1) {

            status_button.setEnabled(false);

        } else {

            status_button.setEnabled(true);
        }

        status_text_count.setText(status_text.length() + "/" + Integer.toString(getResources().getInteger(R.integer.mlstatus_max_length)));
		return mainView;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getLayout builds the whole view here, listeners included. The builder adds no buttons of
        // its own, so send and cancel come only from the inflated layout.
        builder.setView(getLayout(LayoutInflater.from(getActivity()), mContainer));
        
        return builder.create();
    }
    
    /**
     * Looks up the fragment through the activity's framework FragmentManager by the tag
     * MLStatusReceivedFragment uses when showing it. If the fragment was added under another tag,
     * prev is null and nothing is dismissed.
     */
    public void CloseFragment(){
		Fragment prev = getActivity().getFragmentManager().findFragmentByTag("MLStatusFragmentDialog");
		if (prev != null) {
		    DialogFragment df = (DialogFragment) prev;
		    df.dismiss();
		}
	}
}
