/*
 * Builds the screen for sending a comment to a recipient nickname. One field takes the recipient
 * and shows matching nickname suggestions in a list below it, and another takes the comment text
 * with a live length counter. Each edit stores that field's length in a shared field and calls
 * validateEntry, which enables or disables the send button. Extras on the host activity's intent
 * decide which field gets the keyboard first, and the "fragment" extra decides whether sending
 * finishes the activity or pops the back stack.
 */
package com.belvafen.circle.app.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.belvafen.circle.app.utils.Utilities;

import java.util.ArrayList;

public class CoreCommentFragment extends Fragment
{
    private static String THIS_FILE = "POPP Fragment";
    private static final String TELEPHON_NUMBER_FIELD_NAME = "address";
    private static final String MESSAGE_BODY_FIELD_NAME = "body";
    private static final Uri SENT_MSGS_CONTET_PROVIDER = Uri.parse("content://sms/sent");

    private EditText comment_text;
    private EditText comment_to;
    private ListView suggestionList;
    private Button comment_button, comment_cancel;
    private TextView status_text_count;
    private ActionApi msgapi;
    private String poppbyme ;
    private InputMethodManager imm;
    private SuggestionApi suggestion;
    private ArrayList<Subscriber> subscriberSuggestions;

    private SuggestionListAdapter SuggestionListAdapter;

    /**
     * Character counts of the recipient and comment fields, kept up to date by their
     * afterTextChanged watchers so validateEntry can decide without reading the views. Both start
     * at 0, so sending stays disabled until both fields have been edited.
     */
    private int comment_to_size = 0;
    private int comment_text_size = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent and not attached, because the fragment manager attaches the
        // returned view itself.
        View packageView = inflater.inflate (R.layout.activity_comment, null, false);

        getActivity().setTitle (LocaleController.getString ("comment", R.string.comment));

        comment_to = (EditText) packageView.findViewById (R.id.comment_to);
        suggestionList = (ListView) packageView.findViewById (R.id.comment_listview);

        subscriberSuggestions = new ArrayList<Subscriber>();

        // The adapter shares the subscriberSuggestions list and the recipient field, and this
        // subclass makes closeSuggestionList hide this fragment's list.
        SuggestionListAdapter = new SuggestionListAdapter (getActivity(), subscriberSuggestions, comment_to)
        {
            @Override
            public void closeSuggestionList()
            {
                suggestionList.setVisibility (View.GONE);
            }
        };
        suggestionList.setAdapter (SuggestionListAdapter);
        suggestion = new SuggestionApi (getActivity());

        comment_button = (Button) packageView.findViewById (R.id.comment_button);

        comment_to.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
                // count is the number of characters just inserted, so any deletion gives 0 and
                // hides the list even when text remains; typing one character gives 1 and shows
                // it.
                if (count == 0) suggestionList.setVisibility (View.GONE);
                else suggestionList.setVisibility (View.VISIBLE);
                // The list is cleared and refilled in place rather than replaced, because the
                // adapter holds this same list object; notifyDataSetChanged then redraws it.
                subscriberSuggestions.clear();
                subscriberSuggestions.addAll (suggestion.suggest_nickname (s.toString()));
                SuggestionListAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            { }

            @Override
            public void afterTextChanged (Editable s)
            {
                comment_to_size = s.length();
                validateEntry();
            }
        });

        // The suggestion list is visible only while the recipient field has focus.
        comment_to.setOnFocusChangeListener (new View.OnFocusChangeListener()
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

        if (getActivity().getIntent().getBooleanExtra ("fromhomepage", false))
        {
            // The extra is removed so a later onCreateView for the same activity intent does not
            // focus the recipient field again.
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
                    comment_to.clearFocus();
                    Utilities.showKeyboard (comment_to);
                    comment_to.requestFocus();
                }
            }, 400);
        }
        else if (getActivity().getIntent().getStringExtra ("nickname") != null && !getActivity().getIntent().getStringExtra ("nickname").equalsIgnoreCase (""))
        {
            comment_to.setText (getActivity().getIntent().getStringExtra ("nickname"));

            imm = (InputMethodManager) getActivity().getSystemService (getActivity().INPUT_METHOD_SERVICE);
            new Handler().postDelayed (new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null) return;
                    getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    comment_text.clearFocus();
                    Utilities.showKeyboard (comment_text);
                    comment_text.requestFocus();
                }
            }, 400);
        }

        status_text_count = (TextView) packageView.findViewById (R.id.status_text_count);

        comment_text = (EditText) packageView.findViewById (R.id.comment_text);
        comment_text.setOnKeyListener (new View.OnKeyListener()
        {
            @Override
            public boolean onKey (View v, int keyCode, KeyEvent event)
            {
                // Enter on key down is always consumed, so no newline is inserted; it sends only
                // when validateEntry has enabled the button.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    if (comment_button.isEnabled()) comment_button.performClick();
                    return true;
                }
                return false;
            }
        });

        comment_text.addTextChangedListener (new TextWatcher()
        {
            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) { }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged (Editable s)
            {
                comment_text_size = s.length();
                validateEntry();
                // With 12 characters entered the counter reads "12/" followed by the integer
                // resource GlobalVar.comment_max_length.
                status_text_count.setText (s.length() + "/" + getResources().getInteger(GlobalVar.comment_max_length));
            }
        });

        comment_button.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                int popp_option = 0;

                // The empty recipient is checked before the empty text, so only the first problem
                // is toasted and the screen stays open.
                if (comment_to.getText().toString().equalsIgnoreCase ("")) Toast.makeText (getActivity(), LocaleController.getString ("empty_nickname_alert", R.string.empty_nickname_alert),
                        Toast.LENGTH_SHORT).show();
                else if (comment_text.getText().toString().equalsIgnoreCase ("")) Toast.makeText (getActivity(), LocaleController.getString ("empty_message_alert", R.string.empty_message_alert),
                        Toast.LENGTH_SHORT).show();
                else
                {
                    getActivity().getIntent().removeExtra ("groupchat");

                    msgapi = new ActionApi (getActivity());
                    msgapi.sendComment (comment_to.getText().toString(), comment_text.getText().toString(), "text", "text/html");

                    Utilities.hideKeyboard (comment_text);

                    // Opened from another screen (fragment 102 or 101): close the activity instead of popping back
                    popp_option |= (getActivity().getIntent().getIntExtra ("fragment", 0) == 102) ? 1 : 0;
                    popp_option |= (getActivity().getIntent().getIntExtra ("fragment", 0) == 101) ? 1 : 0;

                    // A nonzero popp_option finishes the whole activity; otherwise only this
                    // fragment is popped, returning to the previous one.
                    if (popp_option != 0) getActivity().finish();
                    else getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        comment_cancel = (Button) packageView.findViewById (R.id.comment_cancel_button);
        comment_cancel.setOnClickListener (new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Utilities.hideKeyboard (comment_text);
                // Cancel leaves without sending anything and keeps the intent extras unchanged.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Sets the counter for the initial, usually empty, text, because the watcher only runs on
        // later edits.
        status_text_count.setText (comment_text.length() + "/" + getResources().getInteger(GlobalVar.comment_max_length));

        return packageView;
    }


    public void validateEntry()
    {
        // Needs more than 2 recipient characters and at least 1 comment character: "abc" with "x"
        // enables, while "ab" with any text disables.
        if ((comment_to_size > 2)&(comment_text_size > 0)) comment_button.setEnabled (true);
        else comment_button.setEnabled (false);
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

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu (menu, inflater);
        // Clearing the menu removes every item added before this call, so the screen shows no
        // option items.
        menu.clear();
    }

    private void addMessageToSent (String recipient, String message)
    {
        ContentValues sentSms = new ContentValues();
        sentSms.put (TELEPHON_NUMBER_FIELD_NAME, recipient);
        sentSms.put (MESSAGE_BODY_FIELD_NAME, message);

        ContentResolver contentResolver = getActivity().getApplicationContext().getContentResolver();
        contentResolver.insert (SENT_MSGS_CONTET_PROVIDER, sentSms);
    }
}
