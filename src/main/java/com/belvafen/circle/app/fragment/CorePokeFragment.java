/*
 * Builds the screen for sending a poke with an optional message to a recipient nickname. A
 * recipient field shows matching nickname suggestions, and a message field shows a live length
 * counter. The send button's enabled state is set by whichever of the two fields was edited last.
 * Intent extras choose where the keyboard goes first, and the "fragment" extra decides whether
 * sending finishes the activity or pops the back stack.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.adapter.SuggestionListAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.db.Subscriber;
import com.belvafen.circle.app.intentfilter.GlobalVar;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.Utilities;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CorePokeFragment extends Fragment
{
    private static String THIS_FILE = "Poke Fragment";

    private EditText poke_text;
    private EditText poke_to;
    private ListView suggestionList;
    private Button poke_button, poke_cancel;
    private ActionApi actionapi;
    private TextView status_text_count;

    private InputMethodManager imm;
    private SuggestionApi suggestion;
    private ArrayList<Subscriber> subscriberSuggestions;

    private SuggestionListAdapter SuggestionListAdapter;

    public CorePokeFragment (String nickname_id)
    {
        try {
            new JSONObject (nickname_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment, for example
     * after a configuration change.
     */
    public CorePokeFragment()
    { }

    @Override
    public View onCreateView (
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View packageView = inflater.inflate (R.layout.activity_poke, null, false);

        getActivity().setTitle (LocaleController.getString ("poke", R.string.poke));

        poke_to = (EditText) packageView.findViewById (R.id.share_to);
        suggestionList = (ListView) packageView.findViewById (R.id.poke_listview);

        subscriberSuggestions = new ArrayList<Subscriber>();

        // The adapter shares the subscriberSuggestions list and the recipient field, and this
        // subclass makes closeSuggestionList hide this fragment's list.
        SuggestionListAdapter = new SuggestionListAdapter (getActivity(), subscriberSuggestions, poke_to)
        {
            @Override
            public void closeSuggestionList()
            {
                suggestionList.setVisibility (View.GONE);
            }
        };
        suggestionList.setAdapter (SuggestionListAdapter);
        suggestion = new SuggestionApi (getActivity());

        poke_to.addTextChangedListener (new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Uses the whole text length, so the list stays visible while any text remains and
                // hides only when the field is empty.
                if (s.length() == 0) suggestionList.setVisibility (View.GONE);
                else suggestionList.setVisibility (View.VISIBLE);
                // The list is refilled in place because the adapter holds this same list object.
                subscriberSuggestions.clear();
                subscriberSuggestions.addAll (suggestion.suggest_nickname (s.toString()));
                SuggestionListAdapter.notifyDataSetChanged();
            }
        });

        poke_to.setOnFocusChangeListener (new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange (View v, boolean hasFocus)
            {
                if (hasFocus)
                    suggestionList.setVisibility (View.VISIBLE);
                else
                    suggestionList.setVisibility (View.GONE);
            }
        });

        status_text_count = (TextView) packageView.findViewById (R.id.status_text_count);

        poke_text = (EditText) packageView.findViewById (R.id.poke_text);
        poke_text.setOnKeyListener (new View.OnKeyListener() {

            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                // Enter calls performClick without checking whether the button is enabled, and it
                // is consumed so no newline is inserted.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    poke_button.performClick();
                    return true;
                }
                return false;
            }
        });

        poke_text.addTextChangedListener (new TextWatcher() {

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged (Editable s) {
                // At least 2 message characters enable sending: "hi" enables it, while "h" or an
                // empty field disables it.
                if (s.length() <= 1)
                    poke_button.setEnabled (false);
                else
                    poke_button.setEnabled (true);
                // The counter reads the current length followed by the integer resource
                // GlobalVar.poke_max_length.
                status_text_count.setText (s.length() + "/" + getResources().getInteger(GlobalVar.poke_max_length));
            }
        });

        Logger.d (THIS_FILE, "from home page : " + getActivity().getIntent().getBooleanExtra ("fromhomepage", false));
        if (getActivity().getIntent().getBooleanExtra ("fromhomepage", false))
        {
            // The extra is removed so a later onCreateView for the same intent does not repeat
            // this focus step.
            getActivity().getIntent().removeExtra ("fromhomepage");

            imm = (InputMethodManager) getActivity().getSystemService (getActivity().INPUT_METHOD_SERVICE);
            // The keyboard is shown after a 400 ms delay. The null check skips the work if the
            // fragment was detached before the delay ended.
            new Handler().postDelayed (new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null) return;
                    getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    poke_to.clearFocus();
                    Utilities.showKeyboard (poke_to);
                    poke_to.requestFocus();
                }
            }, 400);
        }
        else
        {
            Logger.d (THIS_FILE, "nickname = " + getActivity().getIntent().getStringExtra ("nickname"));
            // With a non-empty nickname extra, the recipient is prefilled and the keyboard goes to
            // the message field. The second recipient watcher is added only later, so this setText
            // does not change the button state.
            if (getActivity().getIntent().getStringExtra ("nickname") != null && !getActivity().getIntent().getStringExtra ("nickname").equalsIgnoreCase (""))
            {
                poke_to.setText (getActivity().getIntent().getStringExtra ("nickname"));

                imm = (InputMethodManager) getActivity().getSystemService (getActivity().INPUT_METHOD_SERVICE);
                new Handler().postDelayed (new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getActivity() == null) return;
                        getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        poke_text.clearFocus();
                        Utilities.showKeyboard (poke_text);
                        poke_text.requestFocus();
                    }
                }, 400);
            }
        }

        // Assigned here, after the watchers and key listener that use it were registered. Those
        // run only on later edits or key presses, by which time this field is set.
        poke_button = (Button) packageView.findViewById (R.id.poke_button);
        poke_button.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                int popp_option = 0;

                // Only the recipient is checked here, so a poke can be sent with an empty message,
                // for example when Enter calls performClick.
                if (poke_to.getText().toString().equalsIgnoreCase ("")) Toast.makeText (getActivity(), LocaleController.getString ("empty_nickname_alert", R.string.empty_nickname_alert),
                        Toast.LENGTH_SHORT).show();
                else {
                    poke_text.getText().toString().equalsIgnoreCase ("");

                    // ActionApi gets the application context rather than the activity.
                    actionapi = new ActionApi (getActivity().getApplicationContext());
                    actionapi.sendPoke (poke_to.getText().toString(), poke_text.getText().toString());

                    Utilities.hideKeyboard (poke_text);

                    // Opened from another screen (fragment 102 or 101): close the activity instead of popping back
                    popp_option |= (getActivity().getIntent().getIntExtra ("fragment", 0) == 102) ? 1 : 0;
                    popp_option |= (getActivity().getIntent().getIntExtra ("fragment", 0) == 101) ? 1 : 0;

                    // A nonzero popp_option finishes the whole activity; otherwise only this
                    // fragment is popped.
                    if (popp_option != 0) getActivity().finish();
                    else getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        // A second watcher on the recipient field, running on each recipient edit alongside the
        // suggestion watcher. Because each watcher checks only its own field, the field edited
        // last decides: typing "hi" as the message enables sending, then editing the recipient
        // down to "a" disables it.
        poke_to.addTextChangedListener (new TextWatcher() {

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() <= 1)
                    poke_button.setEnabled (false);
                else
                    poke_button.setEnabled (true);
            }
        });

        poke_cancel = (Button) packageView.findViewById (R.id.poke_cancel);
        poke_cancel.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Utilities.hideKeyboard (poke_text);
                // Cancel leaves without sending anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Sets the counter for the initial text, because the watcher only runs on later edits.
        status_text_count.setText (poke_text.length() + "/" + getResources().getInteger(GlobalVar.poke_max_length));

        return packageView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
}
