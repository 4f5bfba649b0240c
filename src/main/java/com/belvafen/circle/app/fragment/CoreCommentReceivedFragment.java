/*
 * Runs one chat screen, either for a single nickname (comment) or for a group (groupChatID). It
 * loads the stored comments from MainApplication.database into a ListView, adding date rows
 * between them. It sends plain text, self-destructing text, held-to-record voice clips, stickers,
 * files and requests. onSizeChanged measures the keyboard height, and the emoji and sticker panels
 * open as popups of that same height. onResume registers a broadcast receiver and onPause
 * unregisters it; most outside events (reload, send sticker or file, show a self-destruct message,
 * network changes) arrive through that receiver and are routed into sendOthers, showSdPopup or
 * destructMessage. Most shared state travels through the host activity's Intent extras ("comment",
 * "groupchat", "input", "msgId", "msgJSON", "appUrl", "content_cp", "content_pkg"). While the
 * recipient row is visible, each send first goes through confirmNickname, which validates the
 * typed nickname.
 */
package com.belvafen.circle.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.activity.HomeActivity;
import com.belvafen.circle.app.activity.HomeActivitywithoutTabLayout;
import com.belvafen.circle.app.activity.PermissionActivity;
import com.belvafen.circle.app.adapter.CommentAdapter;
import com.belvafen.circle.app.adapter.FollowAdapter;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.FollowApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.GroupApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.OnUpdateUser;
import com.belvafen.circle.app.api.PlaySoundApi;
import com.belvafen.circle.app.api.QuickPoke;
import com.belvafen.circle.app.api.Record;
import com.belvafen.circle.app.api.SuggestionApi;
import com.belvafen.circle.app.api.UploadApi;
import com.belvafen.circle.app.api.Uploader;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Comment;
import com.belvafen.circle.app.db.DestructAction;
import com.belvafen.circle.app.db.FollowDetails;
import com.belvafen.circle.app.db.Follower;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.db.MessageDetails;
import com.belvafen.circle.app.utils.ConnectionDetector;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.app.utils.Utilities;
import com.belvafen.circle.view.ActionViewBuilder;
import com.belvafen.circle.view.Emoji;
import com.belvafen.circle.view.EmojiView;
import com.belvafen.circle.view.InterativeKomView;
import com.belvafen.circle.view.SizeNotifierRelativeLayout;
import com.belvafen.circle.view.StickerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives keyboard-height changes from the SizeNotifierRelativeLayout it sets itself as delegate
 * of. onCreateView registers it with whichever home activity is current, through setCallback, so
 * that activity can forward back presses to onBackPressed.
 */
public class CoreCommentReceivedFragment extends Fragment implements
        SizeNotifierRelativeLayout.SizeNotifierRelativeLayoutDelegate,
        HomeActivity.ActivityListener,
        HomeActivitywithoutTabLayout.ActivityListener {

    /**
     * Tag passed to Log and Logger calls throughout the class.
     */
    private static String THIS_FILE = "Comment Received Fragment";
    private static Boolean destructBoxisShown;
    /**
     * Action codes handed to confirmNickname, which compares them in onValidateUser to decide what
     * to do once the nickname is accepted. sendMessage chooses sendMessage(), sendVoice chooses
     * sendVoice(groupChatID, comment), and sendOthers replays a broadcast intent through
     * sendOthers.
     */
    public static int sendMessage = 1;
    public static int sendVoice = 2;
    public static int sendOthers = 3;
    private PreferencesWrapper prefs;
    private ConnectionDetector connectionDetector;
    private LayoutInflater inflate;
    private View mainView;
    private ListView listView;
    private CommentAdapter mAdapter;
    private ArrayList<Comment> commentList;
    private RelativeLayout slidingdebug, comment_received_to;
    private EditText comment_received_to_input,
            comment_received_text;

    private ImageView comment_send_button, comment_received_sticker_file,
            comment_voice_button, comment_receive_display_record,
            emojiButton, stickerButton;
    private InputMethodManager imm;
    private Record record;
    /**
     * Static, so the flag is shared by every instance of this fragment. ACTION_DOWN only starts a
     * recorder when it is false, and the delayed stop runnable clears it 500 ms after release.
     */
    private static Boolean onRecord = false;
    /**
     * Static reference to the self-destruct countdown thread. showSdPopup interrupts the previous
     * one before starting another, so only the newest countdown keeps running.
     */
    private static Thread ticker;
    /**
     * Static Handler that the countdown thread posts its UI updates through.
     */
    private static Handler sdTimer = new Handler();
    /**
     * Countdown seconds elapsed. The ticker thread writes it, and runnables posted to sdTimer read
     * and reset it, so it is volatile so each side sees the other's writes.
     */
    private volatile int tick = 0;

    /**
     * Set true by the timer button just before a send. sendMessage reads it to choose
     * sendDestructMsg and resets it to false after sending.
     */
    private Boolean timerEnable;
    private ImageButton timerButton;

    private BroadcastReceiver receiver;
    private CustomAdapter requestAdapter;
    private Uri fileUri;
    private UploadApi uploadfile;
    private View contentView;
    private SizeNotifierRelativeLayout sizeNotifierRelativeLayout;
    private PopupWindow emojiPopup, stickerPopup, bigStickerPopup, appPoppup,
            SdPopup;
    private View appView, SdView, bigStickerView;
    private WebView appWebView;
    private ImageView bigSticker, bigStickerClose, sdImage;
    private TextView bigStickerCpId, bigStickerPkgId, bigStickerItemId;
    private RelativeLayout bigStickerLayout, sdMessage;
    private Button bigStickerSend, sdClose;
    private TextView sdJSON, sdMsgId, sdName, sdNotice;
    private EmojiView emojiView;
    private StickerView stickerView;
    private ArrayList<MessageDetails> details;
    private MessageDetails GlobalDetail;
    private static Boolean showEmoji = false;
    /**
     * Keyboard heights in pixels for portrait and landscape. They stay 0 until onSizeChanged
     * measures them or a show method loads them from the "emoji" shared preferences, where the
     * default is dp(250).
     */
    private int keyboardHeight = 0;
    private int keyboardHeightLand = 0;
    /**
     * Static paint, created once in onCreateView and shared across instances. Its font metrics
     * size the emoji replaced into the self-destruct message text.
     */
    private static TextPaint textPaint;
    /**
     * True while onSizeChanged last reported a height above 0. The popup code uses it to decide
     * whether the content needs bottom padding in place of the keyboard.
     */
    private boolean keyboardVisible;
    private ActionApi actionapi;
    private ListView who_subscriber_listview;
    private ArrayList<FollowDetails> suggestList;
    private FollowAdapter suggestAdapter;
    private TextView emptyMsg;
    private ImageView iv_Empty_view;

    /**
     * Group chat id, or null for a one-to-one chat. Several branches treat the value "0" as a
     * nickname chat, using comment in place of the group id.
     */
    private String groupChatID = null;
    /**
     * Recipient nickname. Despite the name it is not message text; null means the user still has
     * to type a recipient in the "to" row.
     */
    private String comment = null;
    private Boolean sendByEnter = true;
    private TextView allconversation_nolist;


    public CoreCommentReceivedFragment() {
    }

    /**
     * Builds the fragment from a JSON string with optional "groupId" and "nickname" keys. A key
     * that is missing or JSON null leaves its field null. Malformed JSON is only printed, so both
     * fields stay null and onCreateView falls back to the activity's Intent extras.
     */
    public CoreCommentReceivedFragment(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);

            if (!jsonObject.isNull("groupId"))
                groupChatID = jsonObject.getString("groupId");

            if (!jsonObject.isNull("nickname"))
                comment = jsonObject.getString("nickname");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for the popup builders, which inflate their layouts later through this inflater.
        this.inflate = inflater;

        // Inflated without a parent and returned as the fragment's root view.
        mainView = inflater.inflate(R.layout.activity_comment_receive, null,
                false);

        prefs = new PreferencesWrapper(getActivity());

        connectionDetector = new ConnectionDetector(getActivity());

        // Only the first instance creates the shared paint: black text, a blue link colour and 20
        // dp text.
        if (textPaint == null) {
            textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xff000000);
            textPaint.linkColor = 0xff316f9f;
            textPaint.setTextSize(Utilities.dp(20));
        }

        /*-- Explicit set Group Id and Comment */

        if (groupChatID != null) {
            // Values given to the constructor are written into the activity Intent first, so they
            // replace whatever "groupchat" or "comment" extras were already there.
            getActivity().getIntent().putExtra("groupchat", groupChatID);
        }

        if (comment != null) {
            getActivity().getIntent().putExtra("comment", comment);

        }

        // Reading the extras back means that an instance created with the empty constructor still
        // picks up a recipient that other code put in the Intent.
        if (getActivity().getIntent().getStringExtra("groupchat") != null) {

            groupChatID = getActivity().getIntent().getStringExtra("groupchat")
                    .toString();

        }

        if (getActivity().getIntent().getStringExtra("comment") != null) {

            comment = getActivity().getIntent().getStringExtra("comment")
                    .toString();

        }

        sizeNotifierRelativeLayout = (SizeNotifierRelativeLayout) mainView.findViewById(R.id.chat_layout);
        // Registers for keyboard-height callbacks; onDestroy clears this delegate again.
        sizeNotifierRelativeLayout.delegate = this;
        contentView = sizeNotifierRelativeLayout;

        // Lets the current home activity call back into this fragment, for example for back
        // presses. Any other activity type is simply not registered.
        if (MainApplication.applicationActivity instanceof HomeActivity) {
            ((HomeActivity) MainApplication.applicationActivity)
                    .setCallback(this);
        } else if (MainApplication.applicationActivity instanceof HomeActivitywithoutTabLayout) {
            ((HomeActivitywithoutTabLayout) MainApplication.applicationActivity)
                    .setCallback(this);
        }

        TypedValue tv = new TypedValue();

        // Uses the chat background image only when the current theme defines the BackgroundChat
        // attribute.
        if (MainApplication.applicationActivity.getTheme().resolveAttribute(
                R.attr.BackgroundChat, tv, true)) {
            ((SizeNotifierRelativeLayout) contentView).setBackgroundImage(tv.resourceId);
        }

        commentList = new ArrayList<Comment>();
        mAdapter = new CommentAdapter(getActivity(), commentList);

        listView = (ListView) mainView
                .findViewById(R.id.comment_received_list);
        listView.setAdapter(mAdapter);

        iv_Empty_view = (ImageView) mainView.findViewById(R.id.iv_Empty_view);
        allconversation_nolist = (TextView) mainView.findViewById(R.id.allconversation_nolist);
        emptyMsg = (TextView) mainView.findViewById(R.id.empty_msg);
        allconversation_nolist.setText("You are connected with " + comment);
        Log.d(THIS_FILE, "CommentList " + commentList.size());
        // The list has just been created empty, so at this point the empty-state views are shown.
        // loadInbox hides them once it finds stored rows.
        if (commentList.size() > 0) {
            allconversation_nolist.setVisibility(View.INVISIBLE);
            iv_Empty_view.setVisibility(View.INVISIBLE);
            emptyMsg.setVisibility(View.INVISIBLE);
        } else {
            allconversation_nolist.setVisibility(View.VISIBLE);
            iv_Empty_view.setVisibility(View.VISIBLE);
            emptyMsg.setVisibility(View.VISIBLE);
        }

        who_subscriber_listview = (ListView) mainView.findViewById(R.id.who_nickname_listview);

        suggestList = new ArrayList<FollowDetails>();

        final SuggestionApi nickname_suggestion;

        // Adapter for nickname suggestions shown under the recipient input. Its callbacks are left
        // empty because this screen does not need them.
        suggestAdapter = new FollowAdapter(suggestList, getActivity(), getActivity(), false, false, true, "CoreCommentReceivedFragment");
        suggestAdapter.setListener(new FollowAdapter.FollowAdapterCallBack() {
            @Override
            public void validateEntry() {

            }

            @Override
            public void closeKeyboard() {

            }

        });
        who_subscriber_listview.setAdapter(suggestAdapter);
        nickname_suggestion = new SuggestionApi(getActivity());
        // Each suggestion result replaces the whole list instead of appending, so stale matches
        // from an earlier query disappear.
        nickname_suggestion.setListener(new SuggestionApi.SuggestionListener() {
            @Override
            public void onSuggestionComplete(ArrayList<FollowDetails> objects) {
                suggestList.clear();
                suggestList.addAll(objects);
                suggestAdapter.notifyDataSetChanged();
            }
        });

        comment_received_to = (RelativeLayout) mainView
                .findViewById(R.id.comment_received_to);

        comment_received_to_input = (EditText) mainView
                .findViewById(R.id.comment_received_to_input);

        // Suggestions appear while the recipient input has focus. When focus leaves and the list
        // was still visible, the typed text becomes the recipient nickname.
        comment_received_to_input
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            who_subscriber_listview.setVisibility(View.VISIBLE);
                        } else {
                            if (who_subscriber_listview.isShown()) {
                                who_subscriber_listview.setVisibility(View.GONE);
                                comment = comment_received_to_input.getText()
                                        .toString();
                            }
                        }

                    }
                });

        // Enter in the recipient input moves focus to the message field and is consumed. Every
        // other key returns false so the EditText handles it normally.
        comment_received_to_input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        comment_received_text.requestFocus();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        comment_received_to_input.addTextChangedListener(new TextWatcher() {

            // Each edit of the recipient, while its row is visible, refreshes the suggestions, the
            // button set and the "comment" extra, then invalidates the options menu so it rebuilds
            // for the new recipient.
            public void afterTextChanged(Editable s) {
                if (comment_received_to_input.isShown()) {

                    // A non-empty value queries suggestions with the trimmed text and returns
                    // early, which keeps the list visible. Clearing the text removes the "comment"
                    // extra and falls through to hide the list.
                    if (s.length() > 0) {

                        who_subscriber_listview.setVisibility(View.VISIBLE);
                        nickname_suggestion.suggest(s.toString().trim());

                        if (General.checkInterDomainSupportedFeature(
                                s.toString().trim(), false))
                            showVoiceButton();
                        else
                            showInActiveSendButton();

                        // Only the Intent extra is updated here; the comment field itself changes
                        // on focus loss, on a suggestion click or after confirmNickname succeeds.
                        getActivity().getIntent()
                                .putExtra("comment", s.toString().trim());
                        getActivity().supportInvalidateOptionsMenu();
                        return;
                    } else {
                        getActivity().getIntent().removeExtra("comment");
                        showVoiceButton();
                        getActivity().supportInvalidateOptionsMenu();
                    }

                }

                who_subscriber_listview.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });

        // A picked suggestion sets both the field and the input. setText fires afterTextChanged,
        // which makes the list visible again, so the list is hidden only after that.
        suggestAdapter.setOnClickListener(new FollowAdapter.FollowAdapterOnClickListener() {
            @Override
            public void onClick(String[] text) {
                comment = text[0];
                comment_received_to_input.setText(text[0]);
                who_subscriber_listview.setVisibility(View.GONE);

            }
        });

        // The timer button sends the current text as a self-destructing message. It raises
        // timerEnable and then goes through the normal send path.
        timerButton = (ImageButton) mainView.findViewById(R.id.comment_received_timer);
        // Starts false, so the plain send button sends ordinary text until the timer button is
        // used.
        timerEnable = false;
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timerEnable = true;
                clickToSendMessage();
            }
        });

        comment_send_button = (ImageView) mainView
                .findViewById(R.id.comment_received_send_button);

        comment_send_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickToSendMessage();
            }
        });

        comment_receive_display_record = (ImageView) mainView
                .findViewById(R.id.comment_received_display_record);

        comment_voice_button = (ImageView) mainView
                .findViewById(R.id.comment_received_voice_button);

        comment_received_sticker_file = (ImageView) mainView
                .findViewById(R.id.comment_received_sticker_file);

        imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // Hold-to-record voice button. Every touch event first passes through the runtime
        // permission chain, and the recording logic runs only from the final granted callback.
        comment_voice_button.setOnTouchListener(new View.OnTouchListener() {

            private long startime;
            private long stoptime;

            // On each event a new permission listener is installed, then RECORD_AUDIO is requested
            // with request code 3. Returning true consumes the touch, so the button keeps
            // receiving the ACTION_UP that ends the recording.
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {

                ((PermissionActivity) MainApplication.applicationActivity)
                        .setPermissionListener(new PermissionActivity.PermissionListener() {
                            @Override
                            public void onPermissionGranted(int grantedCode) {

                                if (grantedCode == 3) { // Record audio granted, now ask for storage access.
                                    ((PermissionActivity) MainApplication.applicationActivity)
                                            .checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 9);
                                } else if (grantedCode == 9) {
                                    // Code 9 is the storage request issued once audio was granted;
                                    // only then is the captured view and event handled.
                                    recordVoice(view, motionEvent);
                                }

                            }

                            @Override
                            public void onPermissionDenied(int denyCode) {

                            }

                            @Override
                            public void onPermissionPermanantDenied(int deniedCode) {


                            }
                        });

                // The permission request is only made when the current activity is a
                // PermissionActivity.
                if (MainApplication.applicationActivity instanceof PermissionActivity) {
                    ((PermissionActivity) MainApplication.applicationActivity)
                            .checkPermissions(Manifest.permission.RECORD_AUDIO, 3);
                }


                return true;
            }

            // Starts recording on ACTION_DOWN and stops on ACTION_UP. It closes both panels and
            // focuses the message field first, and does nothing while there is neither a group id
            // nor a recipient.
            public boolean recordVoice(final View view, final MotionEvent motionEvent) {

                hideEmojiPopup();

                hideStickerPopup();

                comment_received_text.requestFocus();

                if (groupChatID != null || comment != null) {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // onRecord blocks a second recorder from starting while one is already
                        // running.
                        if (onRecord == false) {

                            view.setBackgroundResource(R.drawable.button_round_pressed);

                            onRecord = true;

                            showVoiceRecordInProgress();
                            // A new Record is created for each clip, with its path reset before
                            // recording starts. sendVoice later uploads that Record's file name.
                            record = new Record();
                            record.resetPath();
                            record.onRecord(true);
                            startime = System.currentTimeMillis();
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (onRecord) {
                            view.setBackgroundResource(R.drawable.bg_white);

                            comment_receive_display_record.setVisibility(View.GONE);
                            hideVoiceRecordInProgress();

                            stoptime = System.currentTimeMillis();

                            // Hold time in milliseconds. For example, a press lasting 800 ms shows
                            // the "too short" toast and is never sent, while 1500 ms is sent.
                            Long duration = stoptime - startime;

                            Logger.d(THIS_FILE, "Duration : " + duration);

                            if (duration <= 1000) {
                                Toast.makeText(getActivity(),
                                        R.string.comment_voice_tooshort, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            // The recipient is captured now, so a later change to comment or
                            // groupChatID does not redirect this clip.
                            Handler handler = new Handler();

                            final String commentForVoice = comment;

                            final String groupChatIDForVoice = groupChatID;

                            // The recorder is stopped 500 ms after release, and only then is the
                            // clip sent. onRecord is cleared in the same runnable, so a new press
                            // within that window does not start recording.
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    // To signal the record thread
                                    // that recording has stopped
                                    if (record != null) {
                                        record.onRecord(false);
                                    }

                                    onRecord = false;

                                    Long duration = stoptime - startime;

                                    // The same duration is checked again here; clips of 1000 ms or
                                    // less were already rejected with the toast and are dropped.
                                    if (duration > 1000) {
                                        // While the recipient row is still visible, the nickname
                                        // must be confirmed first; confirmNickname then sends the
                                        // clip to the newly accepted nickname.
                                        if (comment_received_to.isShown()) {
                                            confirmNickname(sendVoice, null, null);
                                        } else {
                                            sendVoice(groupChatIDForVoice,
                                                    commentForVoice);
                                        }

                                    }
                                }
                            }, 500);

                        }
                    }
                }


                return true;
            }
        });

        stickerButton = (ImageView) mainView.findViewById(R.id.comment_received_sticker_button);

        comment_received_text = (EditText) mainView
                .findViewById(R.id.comment_received_text);

        comment_received_text.setFocusable(true);

        // Tapping the message field closes an open emoji or sticker panel, so the soft keyboard
        // can take its place.
        comment_received_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (emojiPopup != null && emojiPopup.isShowing())
                    showEmojiPopup(false);
                if (stickerPopup != null && stickerPopup.isShowing())
                    showStickerPopup(false);

            }
        });

        comment_received_text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // With the keyboard hidden and the emoji panel open, Back is consumed for both the
                // down and the up event, and the panel closes on the up event (action 1).
                // Otherwise the key is not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!keyboardVisible) {
                        if (emojiPopup != null && emojiPopup.isShowing()) {
                            if (event.getAction() == 1) {
                                showEmojiPopup(false);
                            }
                            return true;
                        }
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_ENTER && sendByEnter) {
                    event.getAction();
                }
                return false;
            }
        });

        comment_received_text
                .setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {

                        // The IME Send action calls sendMessage directly, without the recipient
                        // confirmation that clickToSendMessage performs.
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            sendMessage();
                            return true;
                        }
                        return false;
                    }
                });

        comment_received_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // The single & evaluates all three checks every time. Voice becomes available only
                // when attachments are supported, the device is online and the recipient passes
                // the feature check.
                if (prefs.isAttachmentSupported()
                        & connectionDetector.isConnectingToInternet()
                        & General.checkInterDomainSupportedFeature(
                        comment, false)) {

                    // An empty field shows the voice button in the attachment-capable case and a
                    // disabled send button otherwise; any text shows the active send button.
                    if (comment_received_text.length() < 1) {
                        showVoiceButton();

                    } else {
                        showActiveSendButton();
                    }

                } else {
                    if (comment_received_text.length() < 1) {
                        showInActiveSendButton();
                    } else {
                        showActiveSendButton();
                    }
                }
            }
        });

        comment_received_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Logger.d("commenting", "request");

                // Recomputes the button set on every edit using the same rules as the focus
                // listener, so the buttons follow the text as it is typed or cleared.
                Boolean attach = prefs.isAttachmentSupported();
                attach &= connectionDetector.isConnectingToInternet();

                if (General.checkInterDomainSupportedFeature(
                        comment, false) & attach) {

                    if (s.length() < 1) {

                        showVoiceButton();

                    } else {
                        showActiveSendButton();
                    }

                } else {
                    if (s.length() < 1) {
                        showInActiveSendButton();
                    } else {
                        showActiveSendButton();
                    }
                }
            }
        });

        // The sticker panel only opens when there is no recipient yet or the recipient passes the
        // feature check called with true.
        stickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (comment != null) {
                    if (!General.checkInterDomainSupportedFeature(
                            comment, true))
                        return;
                }

                // The keyboard is requested first. The panel toggle runs 100 ms later, after
                // closing the emoji panel if it is open, so only one panel shows at a time.
                Utilities.showKeyboard(comment_received_text);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {


                        if (emojiPopup != null && emojiPopup.isShowing())
                            showEmojiPopup(false);

                        if (stickerPopup == null) {
                            showStickerPopup(true);
                        } else {
                            showStickerPopup(!stickerPopup.isShowing());
                        }
                        showEmoji = false;

                    }
                }, 100);
            }
        });

        // A "comment_message" extra prefills the field with the upper-cased recipient, the message
        // and a newline. This branch uses comment, so it expects a recipient to be set.
        if (getActivity().getIntent().hasExtra("comment_message")) {

            if (actionapi == null)
                actionapi = new ActionApi(getActivity());

            actionapi.getUserProfile();

            comment_received_text.setText(comment.toUpperCase() + " "
                    + getActivity().getIntent().getStringExtra("comment_message") + "\n");

            // The extra is removed after use, so the prefill happens only once for this Intent.
            getActivity().getIntent().removeExtra("comment_message");
        }

        // Initial button set: the voice button when attachments are supported and the device is
        // online (for a known recipient, only if it passes the feature check), otherwise a
        // disabled send button.
        if (prefs.isAttachmentSupported()
                && connectionDetector.isConnectingToInternet()) {

            if (comment != null) {
                if (General.checkInterDomainSupportedFeature(comment, false))
                    showVoiceButton();
                else
                    showInActiveSendButton();
            } else {
                showVoiceButton();
            }

        } else {
            showInActiveSendButton();
        }

        slidingdebug = (RelativeLayout) mainView.findViewById(R.id.comment_receive_text_layout);

        // Without a recipient the "to" row is shown and the title is cleared. Otherwise the title
        // is the nickname formatted by General.parseNickname.
        if (comment == null) {

            comment_received_to.setVisibility(View.VISIBLE);
            getActivity().setTitle("");

        } else {

            getActivity().setTitle(General.parseNickname(comment, true));

        }

        emojiButton = (ImageView) mainView.findViewById(R.id.comment_received_plus_button);

        // Toggles the emoji panel with the same keyboard-then-100-ms sequence as the sticker
        // button, closing the sticker panel first.
        emojiButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utilities.showKeyboard(comment_received_text);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (stickerPopup != null && stickerPopup.isShowing())
                            showStickerPopup(false);

                        if (emojiPopup == null) {
                            showEmojiPopup(true);
                        } else {
                            showEmojiPopup(!emojiPopup.isShowing());
                        }
                    }
                }, 100);

            }
        });

        return mainView;
    }

    /**
     * Jumps to the last row 500 ms later, after the adapter's data change has had time to reach
     * the list. For example, 12 adapter rows select position 11.
     */
    private void scrollListToBottom() {
        final ListView _listView = listView;
        _listView.postDelayed(new Runnable() {
            @Override
            public void run() {

                _listView.setSelection(mAdapter.getCount() - 1);

            }
        }, 500);
    }

    /**
     * A missing recipient must be typed in the "to" row. Empty input only shows a toast; otherwise
     * the text is stored as the "comment" extra and confirmed before sending.
     */
    private void clickToSendMessage() {

        if (comment == null) {

            if (comment_received_to_input.getText().toString()
                    .equalsIgnoreCase("")) {

                Toast.makeText(getActivity(),
                        R.string.comment_invalid_nickname, Toast.LENGTH_LONG).show();

            } else {
                getActivity().getIntent().putExtra("comment",comment_received_to_input.getText().toString());
                confirmNickname(sendMessage, null, null);

            }

        } else {

            // A known recipient whose row is still visible is confirmed again. When the row is
            // hidden, the text goes straight to sendMessage.
            if (comment_received_to.isShown()) {

                confirmNickname(sendMessage, null, null);

            } else {
                sendMessage();

            }

        }

    }

    /**
     * Builds the web popup once, lazily, from activity_app_view. It does nothing while there is no
     * application activity, which leaves appPoppup null.
     */
    private void createAppPopup() {

        if (MainApplication.applicationActivity == null)
            return;

        appView = inflate.inflate(R.layout.activity_app_view, null, false);
        appWebView = (WebView) appView.findViewById(R.id.app_webview);
        // CustomWebViewClient returns false from shouldOverrideUrlLoading, so links open inside
        // this WebView instead of an outside browser.
        appWebView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = appWebView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // The application cache lives in the activity's external cache directory.
        webSettings.setAppCachePath(MainApplication.applicationActivity.getExternalCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        String databasePath = "/data/data/org.itri.html5webview/databases/";
        webSettings.setGeolocationDatabasePath(databasePath);
        webSettings.setDomStorageEnabled(true);

        // The popup wraps the inflated view; showAppPopup sets its size each time it is shown.
        appPoppup = new PopupWindow(appView);

    }

    /**
     * Shows the popup over the whole decor view, loading the URL found in the "appUrl" Intent
     * extra; the receiver copies that extra in before calling this. With false it just dismisses
     * the popup, if one exists.
     */
    private void showAppPopup(boolean show) {
        if (show) {
            if (appPoppup == null)
                createAppPopup();

            final WindowManager windowManager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRotation();

            if (keyboardHeight <= 0) {
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3", Utilities.dp(250));
            }

            String content = getActivity().getIntent().getStringExtra("appUrl");

            Logger.d("Show App", content);

            appWebView.loadUrl(content);

            // Width and height are copied from the decor view at show time, so the popup covers
            // the window in the current orientation.
            appPoppup.setHeight(MainApplication.applicationActivity.getWindow().getDecorView().getHeight());
            appPoppup.setWidth(MainApplication.applicationActivity.getWindow().getDecorView().getWidth());


            appPoppup.showAtLocation(MainApplication.applicationActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

        } else {

            if (appPoppup != null)
                appPoppup.dismiss();

        }

    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            return false;
        }
    }

    /**
     * Builds the self-destruct viewer once. The hidden-purpose TextViews sdJSON and sdMsgId carry
     * the shown message's JSON and id from showSdPopup to the close handler.
     */
    private void createSdPopup() {

        if (MainApplication.applicationActivity == null)
            return;

        SdView = inflate.inflate(R.layout.activity_destruct_show, null, false);
        sdMessage = (RelativeLayout) SdView.findViewById(R.id.sd_details_msg);
        sdNotice = (TextView) SdView.findViewById(R.id.sd_details_notice);
        sdClose = (Button) SdView.findViewById(R.id.sd_details_close);
        sdJSON = (TextView) SdView.findViewById(R.id.sd_details_JSON);
        sdMsgId = (TextView) SdView.findViewById(R.id.sd_details_msgId);
        sdImage = (ImageView) SdView.findViewById(R.id.sd_details_pic);
        sdName = (TextView) SdView.findViewById(R.id.sd_details_to);

        sdClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closing the viewer destroys the message, replacing its body with a localized
                // notice that contains the current date and time.
                destructMessage(sdJSON.getText().toString(), sdMsgId.getText().toString(),
                        LocaleController.formatString("comment_sd_msg_destructed",R.string.comment_sd_msg_destructed,General.getDateTime(System.currentTimeMillis())));
            }
        });

        SdPopup = new PopupWindow(SdView);

    }

    /**
     * Overwrites a self-destruct comment in the database, matched by msgId. Its destruct value
     * becomes "0" and the given body replaces the text. It then broadcasts a comment reload, which
     * this fragment's receiver turns into loadInbox, and closes the viewer.
     */
    private void destructMessage(String JSON, String msgId, String body){

            // The Comment is rebuilt from the JSON text, so destruct_action and the form are read
            // as they were when the viewer was opened or last submitted.
            Comment cmt = new Comment(JSON);
            cmt.setDestruct("0");
            cmt.setBody(body);
            cmt.updateCommentintoDB(msgId);

            Intent updateCommentList = new Intent("com.belvafen.circle.app.action.reload.comment");
            MainApplication.applicationContext.sendBroadcast(updateCommentList);

            showSdPopup(false);
        // A destruct action is only carried out when the form was not answered. In that case the
        // "post" object's operation and parameters are sent through ActionApi.sendOp.
        if (cmt.getDestruct_action() != null) {
            try {
                JSONObject destructaction = new JSONObject(cmt.getDestruct_action());


                Logger.d(THIS_FILE,
                        "Destruct Form " + cmt.getForm());

                // Without a form, answered stays false, so the post action runs.
                Boolean answered = false;
                if (cmt.getForm() != null) {

                    answered = new ActionViewBuilder(cmt.getForm()
                            .toString()).getAnswered();

                }

                if (answered) {
                    Logger.d(THIS_FILE,
                            "Destruct Form answered");

                } else {
                    Logger.d(THIS_FILE,
                            "Destruct Form expired");

                    if (!destructaction.isNull("post")) {
                        DestructAction sDAction = new DestructAction(
                                destructaction.getString("post"));

                        if (sDAction.getOperation() != null) {

                            ActionApi actionapi = new ActionApi(
                                    MainApplication.applicationContext);
                            actionapi.sendOp(sDAction.getOperation(),
                                    sDAction.getParam().toString());
                        }

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Displays one self-destruct message from the "msgId" and "msgJSON" extras and starts its
     * countdown. With false it only dismisses the popup.
     */
    private void showSdPopup(boolean show) {
        if (show) {
            if (SdPopup == null)
                createSdPopup();

            final WindowManager windowManager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRotation();

            if (keyboardHeight <= 0) {
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3", Utilities.dp(250));
            }

            String msgId = getActivity().getIntent().getStringExtra("msgId");
            String JSON = getActivity().getIntent().getStringExtra("msgJSON");
            sdMsgId.setText(msgId);
            sdJSON.setText(JSON);
            // The same JSON is parsed into a Comment, and the message area is emptied so content
            // from an earlier message does not stay.
            final Comment cmt = new Comment(JSON);
            sdMessage.removeAllViews();

            // A message with a form is shown as an interactive view; otherwise the body appears as
            // 20 sp black text with emoji images.
            if (cmt.getForm() != null) {
                InterativeKomView ikView = new InterativeKomView(cmt);
                ikView.setPosition(0);
                ikView.setListener(new InterativeKomView.InterativeKomViewListener() {
                    @Override
                    public void onButtonSubmit(InterativeKomView komView) {

                        // On submit the answered body and form are saved, and the updated JSON is
                        // written both to the Intent and to sdJSON. The close click that follows
                        // then destructs using that updated JSON.
                        cmt.setMimetype(null);
                        cmt.setBody(komView.getComment().getBody());
                        cmt.setForm(komView.getComment().getForm());
                        cmt.updateCommentintoDB();

                        Logger.d(THIS_FILE, "Process View 2 " + cmt.getJson().toString());
                        getActivity().getIntent().putExtra("msgJSON", cmt.getJSONString());
                        sdJSON.setText(cmt.getJSONString());
                        if (sdClose != null)
                            sdClose.performClick();

                    }
                });
                sdMessage.addView(ikView.getiCommentView());
            } else {
                TextView tv = new TextView(MainApplication.applicationContext);
                tv.setText(Emoji.replaceEmoji(cmt.getBody(), textPaint.getFontMetricsInt(), Utilities.dp(20)));
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                sdMessage.addView(tv);
            }
            // The sender's name and avatar are filled only when the message has a sender.
            if (cmt.getFrom()!=null){
                final String getFrom = cmt.getFrom();
                sdName.setText(General.parseNickname(cmt.getFrom(),true));
                AQuery aq = MainApplication.getAquery().id(sdImage);
                MainApplication application = (MainApplication) MainApplication.applicationActivity.getApplication();

                // The avatar comes from the thumbnail URL plus the upper-cased sender and is
                // cached for 86,400,000 ms (24 × 60 × 60 × 1000, one day).
                aq.image(MainApplication.getWebURLApi().thumb_url + cmt.getFrom().toUpperCase(),
                        true, true, 0, 0, new BitmapAjaxCallback() {
                            @Override
                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus as) {
                                if(bm != null) {
                                    iv.setImageBitmap(QuickPoke.getRoundedCornerImage(bm));
                                }else{
                                    // When no image loads, a default thumbnail chosen from the
                                    // follower's msisdn and gender is used, or the generic
                                    // default_user drawable when msisdn is null.
                                    FollowApi followApi = new FollowApi(getFrom);
                                    Follower follower = followApi.getUserInfo();
                                    if (follower.msisdn != null) {
                                        Bitmap defaultDisplayImage = BitmapFactory.decodeResource(MainApplication.applicationContext.getResources(),
                                                ImageApi.getDefaultUserThumbnail(follower.msisdn, follower.gender));
                                        iv.setImageBitmap(QuickPoke.getRoundedCornerImage(defaultDisplayImage));
                                    } else{
                                        Bitmap defaultDisplayImage = BitmapFactory.decodeResource(MainApplication.applicationContext.getResources(),
                                                R.drawable.default_user);
                                        iv.setImageBitmap(QuickPoke.getRoundedCornerImage(defaultDisplayImage));
                                    }
                                }
                            }
                }.expire(86400000L));
            }
            // get the size of the screen
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            // The popup fills the whole display size reported by the activity's window manager.
            Point size = new Point();
            display.getSize(size);

            int mWidth = size.x;
            int mHeight = size.y;

            SdPopup.setHeight(mHeight);
            SdPopup.setWidth(mWidth);

            SdPopup.showAtLocation(MainApplication.applicationActivity.getWindow()
                    .getDecorView(), Gravity.CENTER, 0, 0);

            // A destruct value of "0" means no countdown and hides the notice. Any other value
            // must parse as an integer, because Integer.valueOf gives the countdown length in
            // seconds.
            if (cmt.getDestruct().equalsIgnoreCase("0")) {
                sdNotice.setVisibility(View.INVISIBLE);
            } else {
                sdNotice.setVisibility(View.VISIBLE);
                sdNotice.setText(cmt.getDestruct());

                final int dt = Integer.valueOf(cmt.getDestruct());

                // Any running countdown is interrupted first, so only the message now shown can
                // trigger a close.
                if (ticker != null)
                    ticker.interrupt();

                ticker = new Thread(new Runnable() {
                    public void run() {

                        tick = 0;

                        int timerControl = 1;

                        // The loop sleeps 100 ms per pass and increments tick every 10th pass, so
                        // each tick is about one second. For example, dt = 10 shows 9, 8 … 0 and
                        // ends after roughly ten seconds.
                        while (tick < dt && !Thread.currentThread().isInterrupted()) {

                            try {

                                // timerControl counts passes from 1 to 10; reaching 10 counts one
                                // second and starts it over at 1.
                                if (timerControl == 10) {

                                    tick++;
                                    timerControl = 1;

                                    sdTimer.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Seconds left. The notice shows this number, a sound
                                            // plays at 3, 2 and 1, and at 0 the close button's
                                            // click destructs the message.
                                            final int time = dt - tick;

                                            if (sdNotice != null && sdNotice.isShown()) {

                                                sdNotice.setText(String.valueOf(time));

                                                if ((time) == 3 || (time) == 2 || (time) == 1)
                                                    new PlaySoundApi(MainApplication.applicationContext).play(7);
                                            }
                                            if (time == 0 && sdClose.isShown())
                                                sdClose.performClick();
                                        }
                                    });

                                }

                                // Posted on every pass. If the notice is no longer on screen, tick
                                // jumps to dt, which ends the loop without destructing anything.
                                sdTimer.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (!sdNotice.isShown()) {
                                            tick = dt;
                                        }

                                    }
                                });
                                timerControl++;

                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                                // An interrupt during the sleep ends this countdown thread;
                                // showSdPopup relies on this when replacing an old countdown.
                                return;
                            }
                        }

                    }
                });

                ticker.start();
            }

        } else {

            if (SdPopup != null)
                SdPopup.dismiss();

        }

    }

    /**
     * Builds the large sticker preview once. Tapping the background or the close icon dismisses
     * it, and the send button broadcasts the sticker.
     */
    private void createShowStickerPopup() {

        if (MainApplication.applicationActivity == null)
            return;

        bigStickerView = inflate.inflate(R.layout.activity_sticker_show, null,
                false);
        bigSticker = (ImageView) bigStickerView
                .findViewById(R.id.sticker_details_image);
        bigStickerCpId = (TextView) bigStickerView
                .findViewById(R.id.sticker_details_cp);
        bigStickerPkgId = (TextView) bigStickerView
                .findViewById(R.id.sticker_details_pkg);
        bigStickerItemId = (TextView) bigStickerView
                .findViewById(R.id.sticker_details_text);
        bigStickerClose = (ImageView) bigStickerView.findViewById(R.id.sticker_details_close);
        bigStickerSend = (Button) bigStickerView.findViewById(R.id.sticker_details_send);
        bigStickerLayout = (RelativeLayout) bigStickerView.findViewById(R.id.sticker_details_r_layout);

        bigStickerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showShowStickerPopup(false);

            }
        });

        bigStickerClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showShowStickerPopup(false);

            }
        });

        // Send dismisses the preview and rebroadcasts every extra from the activity Intent
        // ("content_cp", "content_pkg", "input") as the sendsticker action. The receiver then
        // routes that to sendOthers.
        bigStickerSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showShowStickerPopup(false);

                Intent stickerIntent = new Intent();
                stickerIntent.putExtras(getActivity().getIntent());
                stickerIntent
                        .setAction("com.belvafen.circle.app.action.reload.comment.sendsticker");
                MainApplication.applicationActivity.sendBroadcast(stickerIntent);

            }
        });

        bigStickerPopup = new PopupWindow(bigStickerView);

    }

    /**
     * Shows a preview of a sticker whose ids the receiver copied into the activity Intent. The ids
     * are also written into the three TextViews.
     */
    private void showShowStickerPopup(boolean show) {
        if (show) {
            if (bigStickerPopup == null)
                createShowStickerPopup();

            final WindowManager windowManager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getRotation();

            if (keyboardHeight <= 0) {
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3", Utilities.dp(250));
            }

            String cpId = getActivity().getIntent().getStringExtra(
                    "content_cp");
            String pkgId = getActivity().getIntent().getStringExtra(
                    "content_pkg");
            String itemId = getActivity().getIntent().getStringExtra("input");

            Logger.d("Sticker", "CP : " + cpId);
            Logger.d("Sticker", "PKG : " + pkgId);
            Logger.d("Sticker", "ITEM : " + itemId);

            // The image is read from app storage under p_<cp>_<pkg>/<item>. For example, cp "a",
            // pkg "b" and item "c.png" give filesDir/p_a_b/c.png.
            Bitmap bigBitmap = BitmapFactory
                    .decodeFile(MainApplication.applicationContext
                            .getFilesDir() + "/p_" + cpId + "_" + pkgId + "/"
                            + itemId);
            bigSticker.setImageBitmap(bigBitmap);
            bigStickerCpId.setText(cpId);
            bigStickerPkgId.setText(pkgId);
            bigStickerItemId.setText(itemId);

            bigStickerPopup.setHeight(View.MeasureSpec.makeMeasureSpec(Utilities.dp(300), View.MeasureSpec.EXACTLY));
            bigStickerPopup.setWidth(View.MeasureSpec.makeMeasureSpec(Utilities.dp(220), View.MeasureSpec.EXACTLY));

            bigStickerPopup.showAtLocation(MainApplication.applicationActivity
                    .getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        } else {

            if (bigStickerPopup != null)
                bigStickerPopup.dismiss();

        }

    }

    /**
     * Creates the sticker panel once. Its backspace callback closes the panel and the keyboard and
     * switches to StickerManagerFragment; selecting a sticker does nothing here.
     */
    private void createStickerPopup() {

        if (MainApplication.applicationActivity == null)
            return;

        stickerView = new StickerView(MainApplication.applicationActivity);
        stickerView.setListener(new StickerView.Listener() {

            @Override
            public void onStickerSelected(String content) {

            }


            @Override
            public void onBackspace() {
                hideStickerPopup();

                Utilities.isKeyboardShowed(comment_received_text);
                Utilities.hideKeyboard(comment_received_text);

                MainApplication.switchFragment(new StickerManagerFragment());
            }
        });

        stickerPopup = new PopupWindow(stickerView);
    }

    /**
     * Shows or hides the sticker panel at the saved keyboard height, aligned to the bottom-left of
     * the window. With false it restores the sticker icon, dismisses the panel and resets the
     * content padding.
     */
    private void showStickerPopup(boolean show) {
        InputMethodManager localInputMethodManager = (InputMethodManager) MainApplication.applicationContext
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (show) {
            if (stickerPopup == null)
                createStickerPopup();

            final WindowManager windowManager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
            final int rotation = windowManager.getDefaultDisplay().getRotation();

            if (keyboardHeight <= 0) {
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3", Utilities.dp(250));
            }
            // Landscape rotations (90 or 270) use the landscape keyboard height, and any other
            // rotation the portrait height.
            final int currentHeight = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) ? keyboardHeightLand : keyboardHeight;
            stickerPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY));
            stickerPopup.setWidth(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY));

            stickerPopup.showAtLocation(
                    MainApplication.applicationActivity.getWindow()
                            .getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

            // With the keyboard hidden, bottom padding equal to the panel height keeps the chat
            // above the panel. With the keyboard up, the keyboard already makes room, so only the
            // icon changes.
            if (!keyboardVisible) {
                contentView.setPadding(0, 0, 0, currentHeight);
                stickerButton.setImageResource(R.drawable.ic_msg_panel_hide);
            } else {
                stickerButton.setImageResource(R.drawable.ic_keyboard);
            }

        } else {

            if (stickerButton != null) {
                stickerButton.setImageResource(R.drawable.ic_sticker);
            }

            if (stickerPopup != null) {
                stickerPopup.dismiss();
            }

            if (contentView != null) {
                // The padding reset is posted to run after the dismiss. The null check inside
                // guards against the view being released before it runs.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView != null) {
                            contentView.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }

        }

    }

    /**
     * Closes the sticker panel only if it exists and is showing, so it is safe to call in any
     * state.
     */
    public void hideStickerPopup() {
        if (stickerPopup != null && stickerPopup.isShowing()) {
            showStickerPopup(false);
        }
    }

    /**
     * Creates the emoji panel once. Backspace sends a DEL key-down to the message field, and
     * selecting an emoji inserts it at the cursor.
     */
    private void createEmojiPopup() {

        if (MainApplication.applicationActivity == null)
            return;

        emojiView = new EmojiView(MainApplication.applicationActivity);
        emojiView.setListener(new EmojiView.Listener() {
            public void onBackspace() {
                comment_received_text.dispatchKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            }

            // The emoji is inserted at the selection end and the cursor moves past it. For
            // example, with the cursor at 5 and a replacement two characters long, the cursor ends
            // at 7.
            public void onEmojiSelected(String symbol) {
                int i = comment_received_text.getSelectionEnd();
                CharSequence localCharSequence = Emoji.replaceEmoji(symbol,
                        comment_received_text.getPaint().getFontMetricsInt(),
                        Utilities.dp(20));
                comment_received_text.setText(comment_received_text.getText().insert(i, localCharSequence));
                int j = i + localCharSequence.length();
                comment_received_text.setSelection(j, j);
                // Clearing focus from the recipient input hides its suggestion list through its
                // focus listener.
                comment_received_to_input.clearFocus();
            }

        });
        emojiPopup = new PopupWindow(emojiView);
    }

    /**
     * Emoji counterpart of showStickerPopup, with the same height rules, padding and posted
     * padding reset, swapping the emoji button's icon.
     */
    private void showEmojiPopup(boolean show) {

        InputMethodManager localInputMethodManager = (InputMethodManager) MainApplication.applicationContext
                .getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (show) {
            if (emojiPopup == null) {

                createEmojiPopup();
            }

            final WindowManager windowManager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
            final int rotation = windowManager.getDefaultDisplay().getRotation();

            if (keyboardHeight <= 0) {
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
                keyboardHeight = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height", Utilities.dp(250));
            }
            if (keyboardHeightLand <= 0) {
                keyboardHeightLand = MainApplication.applicationContext.getSharedPreferences("emoji", 0).getInt("kbd_height_land3", Utilities.dp(250));
            }
            // Chooses the landscape or portrait saved height for the current rotation, as the
            // sticker panel does.
            final int currentHeight = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) ? keyboardHeightLand : keyboardHeight;
            emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY));
            emojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY));

            emojiPopup.showAtLocation(
                    MainApplication.applicationActivity.getWindow()
                            .getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

            if (!keyboardVisible) {
                contentView.setPadding(0, 0, 0, currentHeight);
                emojiButton.setImageResource(R.drawable.ic_msg_panel_hide);
            } else {
                emojiButton.setImageResource(R.drawable.ic_keyboard);
            }

        } else {

            if (emojiButton != null) {
                emojiButton.setImageResource(R.drawable.ic_emoji);
            }
            if (emojiPopup != null) {
                emojiPopup.dismiss();
            }
            if (contentView != null) {
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentView != null) {
                            contentView.setPadding(0, 0, 0, 0);
                        }
                    }
                });
            }
        }

    }

    /**
     * Closes the emoji panel only when it is showing.
     */
    public void hideEmojiPopup() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            showEmojiPopup(false);
        }
    }

    /**
     * Shows the shared recording animation. A missing resource or an OutOfMemoryError is printed
     * and ignored so recording can go on.
     */
    private void showVoiceRecordInProgress() {
        try {
            comment_receive_display_record
                    .setImageDrawable(MainApplication.audio_drawable);
            comment_receive_display_record.setVisibility(View.VISIBLE);

            if (MainApplication.audio_drawable != null) {
                MainApplication.audio_drawable.setVisible(true, true);
            }

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the indicator and stops the shared animation drawable.
     */
    private void hideVoiceRecordInProgress() {
        comment_receive_display_record.setVisibility(View.GONE);
        MainApplication.audio_drawable.setVisible(false, true);

    }

    /**
     * Text is present: the send button becomes visible and enabled at full alpha, and the sticker,
     * voice and file buttons are hidden. The timer button shows only for a known recipient that
     * passes the feature check.
     */
    private void showActiveSendButton() {
        stickerButton.setVisibility(View.GONE);
        comment_send_button.setVisibility(View.VISIBLE);
        comment_send_button.setEnabled(true);

        if (Build.VERSION.SDK_INT > 10)
            comment_send_button.setAlpha((float) 1.0);

        // The timer button, which sends self-destructing text, appears only when a recipient is
        // known and passes the feature check.
        if (comment != null) {
            if (General.checkInterDomainSupportedFeature(comment, false))
                timerButton.setVisibility(View.VISIBLE);
            else
                timerButton.setVisibility(View.GONE);
        } else {
            timerButton.setVisibility(View.GONE);
        }

        comment_voice_button.setVisibility(View.GONE);
        comment_received_sticker_file.setVisibility(View.GONE);
    }

    /**
     * Disabled state: the send button stays visible at half alpha, and the timer, voice and file
     * buttons are hidden. The sticker button's visibility follows the recipient's feature check.
     */
    private void showInActiveSendButton() {

        if (comment != null) {
            if (General.checkInterDomainSupportedFeature(comment, false))
                stickerButton.setVisibility(View.VISIBLE);
            else
                stickerButton.setVisibility(View.GONE);
        } else {

            // When no recipient is set yet, the text typed in the "to" row decides the sticker
            // button's visibility.
            if (comment_received_to.isShown()) {
                if (General.checkInterDomainSupportedFeature(
                        comment_received_to_input.getText().toString(), false))
                    stickerButton.setVisibility(View.VISIBLE);
                else
                    stickerButton.setVisibility(View.GONE);
            } else {
                stickerButton.setVisibility(View.VISIBLE);
            }
        }
        comment_send_button.setVisibility(View.VISIBLE);
        comment_send_button.setEnabled(false);

        if (Build.VERSION.SDK_INT > 10)
            comment_send_button.setAlpha((float) 0.5);

        timerButton.setVisibility(View.GONE);
        comment_voice_button.setVisibility(View.GONE);
        comment_received_sticker_file.setVisibility(View.GONE);
    }

    /**
     * Voice state: the voice and send buttons are shown, and the timer and file buttons hidden.
     * The sticker button follows the recipient input's feature check while that row is visible and
     * is shown otherwise.
     */
    private void showVoiceButton() {

        if (comment_received_to.isShown()) {
            if (General.checkInterDomainSupportedFeature(
                    comment_received_to_input.getText().toString(), false))
                stickerButton.setVisibility(View.VISIBLE);
            else
                stickerButton.setVisibility(View.GONE);
        } else {
            stickerButton.setVisibility(View.VISIBLE);

            timerButton.setVisibility(View.GONE);
        }

        comment_send_button.setVisibility(View.VISIBLE);
        timerButton.setVisibility(View.GONE);
        comment_voice_button.setVisibility(View.VISIBLE);
        comment_received_sticker_file.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration arg0) {

    }

    /**
     * Called by SizeNotifierRelativeLayout with the current keyboard height in pixels. It saves
     * that height, resizes any open panel to match and updates keyboardVisible.
     */
    @Override
    public void onSizeChanged(int height) {

        Rect localRect = new Rect();
        getActivity().getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(localRect);
        Logger.d(THIS_FILE,
                "Size Change : Keyboard height: " + height);

        WindowManager manager = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
        if (manager == null || manager.getDefaultDisplay() == null) {
            return;
        }
        int rotation = manager.getDefaultDisplay().getRotation();

        // Heights of dp(50) or less are not saved as keyboard heights. For example, a 700 px
        // height at rotation 90 is saved as "kbd_height_land3"; at rotation 0 it is saved as
        // "kbd_height".
        int usableViewHeight = Utilities.dp(50);
        if (height > usableViewHeight) {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                keyboardHeightLand = height;
                MainApplication.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height_land3", keyboardHeightLand).commit();
            } else {
                keyboardHeight = height;
                MainApplication.applicationContext.getSharedPreferences("emoji", 0).edit().putInt("kbd_height", keyboardHeight).commit();
            }
        }

        // An open emoji panel is resized in place through WindowManager.updateViewLayout. With the
        // keyboard hidden, the content padding is reapplied so the chat stays above the panel.
        if (emojiPopup != null && emojiPopup.isShowing() && height != 0) {
            try {
                WindowManager wm = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
                final WindowManager.LayoutParams l = (WindowManager.LayoutParams) emojiPopup.getContentView().getLayoutParams();
                l.width = contentView.getWidth();
                l.height = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) ? keyboardHeightLand : keyboardHeight;
                wm.updateViewLayout(emojiPopup.getContentView(), l);
                if (!keyboardVisible) {
                    contentView.post(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setPadding(0, 0, 0, l.height);
                            contentView.requestLayout();
                        }
                    });
                }
                Logger.d(THIS_FILE, "Emoji is showing");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Same resize for an open sticker panel. Failures in either resize are printed and
        // ignored.
        if (stickerPopup != null && stickerPopup.isShowing() && height != 0) {
            try {
                WindowManager wm = (WindowManager) MainApplication.applicationContext.getSystemService(Activity.WINDOW_SERVICE);
                final WindowManager.LayoutParams l = (WindowManager.LayoutParams) stickerPopup.getContentView().getLayoutParams();
                l.width = contentView.getWidth();
                l.height = (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) ? keyboardHeightLand : keyboardHeight;
                wm.updateViewLayout(stickerPopup.getContentView(), l);
                if (!keyboardVisible) {
                    contentView.post(new Runnable() {
                        @Override
                        public void run() {
                            contentView.setPadding(0, 0, 0, l.height);
                            contentView.requestLayout();
                        }
                    });
                }
                Logger.d(THIS_FILE, "Sticker is showing");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The previous value lets the code react only to the moment the keyboard goes away.
        boolean oldValue = keyboardVisible;
        keyboardVisible = height > 0;
        Logger.d(THIS_FILE, "Emoji keyboard : " + keyboardVisible);
        // If the keyboard appears while padding for a panel is in place, the panel closes because
        // the keyboard takes its space. If the keyboard has just gone away, any panel still
        // showing closes too.
        if (keyboardVisible && contentView.getPaddingBottom() > 0) {
            showEmojiPopup(false);
        } else if (!keyboardVisible && keyboardVisible != oldValue) {
            if (emojiPopup != null && emojiPopup.isShowing()) {
                showEmojiPopup(false);
            }
        }

        if (keyboardVisible && contentView.getPaddingBottom() > 0) {
            showStickerPopup(false);
        } else if (!keyboardVisible && keyboardVisible != oldValue) {
            if (stickerPopup != null && stickerPopup.isShowing()) {
                showStickerPopup(false);
            }
        }

    }

    /**
     * Sends the typed text, but only when a recipient nickname is set. The group id takes priority
     * as the target, and timerEnable switches to a self-destructing send.
     */
    private void sendMessage() {

        if (comment != null) {
            ActionApi actionapi = new ActionApi(getActivity());
            if (timerEnable) {
                sendDestructMsg();
            } else {
                if (groupChatID != null) {
                    actionapi.sendComment(groupChatID, comment_received_text
                            .getText().toString(), "text", "text/html");
                } else if (comment != null) {
                    actionapi.sendComment(comment, comment_received_text
                            .getText().toString(), "text", "text/html");
                }
            }
            // The field is cleared and the timer is reset after either kind of send, so the next
            // plain send is not self-destructing.
            comment_received_text.setText("");
            timerEnable = false;
        }

    }

    /**
     * Sends the text as a self-destructing JSON comment built from a Comment object. The
     * notification part carries the comment type and "text" mimetype.
     */
    private void sendDestructMsg() {
        ActionApi actionapi = new ActionApi(MainApplication.applicationActivity);

        try {
            JSONObject destruct_action = new JSONObject();
            destruct_action.put("type", Message.MESSAGE_TYPE_COMMENT);
            destruct_action.put("mimetype", "text");

            if (comment != null) {
                if (comment_received_text != null) {
                    final Comment cmt = new Comment();
                    cmt.setTo(comment);
                    // Destruct "10" is the field showSdPopup parses as the countdown length in
                    // seconds.
                    cmt.setFrom("SELF");
                    cmt.setDestruct("10");
                    cmt.setBody(comment_received_text.getText().toString());

                    // The JSON goes to the group when groupChatID is set, otherwise to the
                    // nickname.
                    if (groupChatID != null) {
                        actionapi.sendJSON(groupChatID, cmt.getJSONString()
                                .toString(), destruct_action.toString(),
                                "json", "text");

                    } else if (comment != null) {
                        actionapi.sendJSON(comment, cmt.getJSONString()
                                        .toString(), destruct_action.toString(), "json",
                                "text");
                    }


                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the last recorded file as "sound/3gp". A group id of "0" means a nickname chat,
     * another group id sends to that group, and a null group id sends to the nickname. Nothing
     * happens when no Record exists.
     */
    private void sendVoice(String groupChatIDForVoice, String commentForVoice) {
        if (record != null) {

            if (groupChatIDForVoice != null) {
                if (groupChatIDForVoice.equalsIgnoreCase("0")) {
                    if (commentForVoice != null) {

                        Uploader uploader = new Uploader(record.getmFileName(), commentForVoice,
                                getActivity(), "sound/3gp");
                        uploader.upload();

                    }
                } else {

                    Uploader uploader = new Uploader(record.getmFileName(), groupChatIDForVoice,
                            getActivity(), "sound/3gp");
                    uploader.upload();


                }
            } else if (commentForVoice != null) {

                Uploader uploader = new Uploader(record.getmFileName(), commentForVoice,
                        getActivity(), "sound/3gp");
                uploader.upload();


            }

        }

    }

    /**
     * Checks the typed nickname and asks the user to confirm it before running the pending action.
     * The context and intent are only used when the action is sendOthers.
     */
    private void confirmNickname(final int action, Context context, Intent intent) {

        // After trimming, any inner space rejects the nickname, so "ab cd" shows the invalid
        // toast.
        if (comment_received_to_input.getText().toString().trim().contains(" ")) {
            Toast.makeText(getActivity(), R.string.invalid_nickname, Toast.LENGTH_LONG).show();
            return;
        }

        // More than 12 characters after trimming also rejects it; for example, 13 characters fail.
        if (comment_received_to_input.getText().toString().trim().length() > 12) {
            Toast.makeText(getActivity(), R.string.invalid_nickname, Toast.LENGTH_LONG).show();
            return;
        }
        // The field is rewritten trimmed, so the dialog title and the later validation use the
        // trimmed nickname.
        comment_received_to_input.setText(comment_received_to_input.getText().toString().trim());
        who_subscriber_listview.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(LocaleController.formatString("comment_alertdialog_title",R.string.comment_alertdialog_title,comment_received_to_input.getText().toString()));
        builder.setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FollowApi followApi;
                                followApi = new FollowApi(
                                        comment_received_to_input.getText()
                                                .toString());
                                // The server check reports back through onValidateUser on the
                                // listener set next.
                                followApi.validateUser();
                                followApi
                                        .setListener(new OnUpdateUser() {

                                            @Override
                                            public void onValidateUser(
                                                    Boolean status) {

                                                ConnectionDetector cd = new ConnectionDetector(
                                                        getActivity());
                                                Boolean isInternetPresent = cd
                                                        .isConnectingToInternet();

                                                // A nickname is refused only when validation failed
                                                // while the device was online. When offline, the
                                                // nickname is accepted and the action still runs.
                                                if (status == false
                                                        && isInternetPresent) {

                                                    Toast.makeText(
                                                            getActivity(),
                                                            R.string.invalid_nickname,
                                                            Toast.LENGTH_SHORT).show();

                                                } else {

                                                    // The confirmed nickname becomes the recipient
                                                    // before the action runs, so sendMessage and
                                                    // sendVoice use it.
                                                    comment = comment_received_to_input.getText().toString();
                                                    if (action == sendMessage) {
                                                        sendMessage();
                                                    }
                                                    if (action == sendVoice) {
                                                        sendVoice(groupChatID,
                                                                comment);
                                                    }
                                                    if (action == sendOthers){
                                                        sendOthers(context, intent);
                                                    }

                                                    getActivity().setTitle(
                                                            comment);

                                                    // Hiding the "to" row means later sends skip
                                                    // confirmation, because every send path checks
                                                    // whether that row is visible.
                                                    comment_received_to.setVisibility(View.GONE);
                                                    getActivity()
                                                            .supportInvalidateOptionsMenu();
                                                }

                                            }

                                            @Override
                                            public void onUpdateUserInfo(
                                                    Boolean status) {


                                            }

                                            @Override
                                            public void onUpdateMLStatus(Boolean status) {

                                            }
                                        });

                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each resume registers a fresh receiver, reloads the conversation and focuses the message
     * field after 400 ms.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.d(THIS_FILE, "On resume");

        contentView.setBackgroundColor(0);

        RegisterReceiver();


        // The nickname takes priority. For a real group, loadInbox reads by groupChatID whatever
        // argument it gets.
        if (comment != null) {
            loadInbox(comment);
        } else if (groupChatID != null) {
            loadInbox(groupChatID);
        }


        if (comment_received_text != null) {
            comment_received_text.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (comment_received_text != null)
                        comment_received_text.requestFocus();

                }
            }, 400);
        }

        if (stickerView != null) {
            // If the number of installed sticker packages differs from what the panel was built
            // with, the panel is dropped and rebuilt by showing it again.
            if (StickerView.getStickerPackageList().size() != stickerView.packageList
                    .size()) {
                stickerPopup = null;
                showStickerPopup(true);
                Logger.d("Sticker", "Hide and Show Change");
            } else {
                Logger.d("Sticker", "No Change");
            }
        }

        MainApplication.collapseSearchView(getView());

    }

    /**
     * Undoes onResume's registration and stops any voice clip playing through the adapter.
     */
    @Override
    public void onPause() {
        super.onPause();

        Logger.d(THIS_FILE, "On Pause");

        // Paired with RegisterReceiver in onResume, so the receiver only runs between resume and
        // pause.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);

        if (CommentAdapter.play) {

            mAdapter.recordPlayer.onPlay(false);
            CommentAdapter.play = false;

        }

        if (MainApplication.audio_drawable != null) {
            MainApplication.audio_drawable.setVisible(false, true);
        }

    }

    /**
     * Clears the layout's delegate, so keyboard callbacks no longer reach this fragment after it
     * is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sizeNotifierRelativeLayout != null) {
            sizeNotifierRelativeLayout.delegate = null;
            sizeNotifierRelativeLayout = null;
        }
    }

    /**
     * Forwards picker and camera results to the UploadApi that sendOthers created, so sendOthers
     * must have run before any result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        uploadfile.onActivityResult(requestCode, resultCode, data);

        // When UploadApi asks for a crop, the flag is reset first so the crop's own result does
        // not start another crop.
        if (uploadfile.crop) {
            uploadfile.crop = false;
            startActivityForResult(uploadfile.cropIntent, UploadApi.PIC_CROP);
        }
    }

    /**
     * Rebuilds the menu from scratch. Group "0" gets no menu, a real group gets the info menu when
     * attachments are supported and the plain group menu otherwise, and every non-group branch
     * inflates activity_default.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();

        if (groupChatID != null) {

            if (!groupChatID.equalsIgnoreCase("0")){
                if (prefs.isAttachmentSupported()) {
                    inflater.inflate(R.menu.activity_group_infoformation, menu);
                } else {
                    inflater.inflate(R.menu.activity_group, menu);
                }
            }

        } else {

            if (prefs.isAttachmentSupported()) {

                if (comment != null) {
                    if (General.checkInterDomainSupportedFeature(
                            comment, false)) {
                        inflater.inflate(R.menu.activity_default, menu);
                    } else {
                        inflater.inflate(R.menu.activity_default, menu);
                    }
                } else {
                    inflater.inflate(R.menu.activity_default, menu);
                }

            } else {

                inflater.inflate(R.menu.activity_default, menu);

            }
        }
    }

    /**
     * Returns false and shows a toast when the device is offline.
     */
    public boolean checkInternetConnection() {

        boolean result = true;

        if (!connectionDetector.isConnectingToInternet()) {

            Toast.makeText(getActivity(), R.string.comment_cannot_send_attachment, Toast.LENGTH_SHORT).show();

            result = false;
        }

        return result;
    }

    /**
     * Hides the keyboard and both panels before handling any item. Group info opens
     * CreateGroupInfoFragment; any other item, when online, starts a gallery pick.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i = new Intent();

        Utilities.hideKeyboard(comment_received_text);

        showStickerPopup(false);
        showEmojiPopup(false);

        switch (item.getItemId()) {

            case R.id.menu_groupinfo:

                MainApplication.switchFragment(new CreateGroupInfoFragment());


                return true;

            default:
                break;

        }

        if (checkInternetConnection()) {

            // With the recipient unconfirmed, the gallery request is stored in the activity Intent
            // and replayed through confirmNickname. Otherwise it is broadcast, and the receiver
            // passes it to sendOthers.
            if (comment_received_to.isShown()) {

                getActivity().getIntent().putExtra("input", "gallery");
                getActivity().getIntent().setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
                confirmNickname(sendOthers, getActivity().getApplicationContext(),getActivity().getIntent());

            } else {

                i.putExtra("input", "gallery");
                i.setAction("com.belvafen.circle.app.action.reload.comment.sendfile");
                getActivity().sendBroadcast(i);

            }

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Rebuilds commentList from the database and returns true when any rows were found. A group id
     * of "0", or no group, reads by nickname; any other group id reads by group and ignores the
     * nickname.
     */
    private boolean loadInbox(String nickname) {

        Cursor commentCursor = null;
        boolean created = false;
        // The list is cleared first so repeated reloads do not duplicate rows.
        commentList.clear();

        if (groupChatID != null) {
            if (groupChatID.equalsIgnoreCase("0")) {
                commentCursor = MainApplication.database
                        .getCommentByNickname(nickname);
            } else {
                commentCursor = MainApplication.database
                        .getCommentByGroupID(groupChatID);

                commentCursor.getCount();

            }

        } else {
            commentCursor = MainApplication.database
                    .getCommentByNickname(nickname);
        }
        try {
            if (commentCursor.getCount() > 0) {

                Logger.d(THIS_FILE,
                        "Get Count : " + commentCursor.getCount());

                allconversation_nolist.setVisibility(View.GONE);
                iv_Empty_view.setVisibility(View.GONE);
                emptyMsg.setVisibility(View.GONE);

                long tempDate = 0, currentDate = 0;
                // The cursor is read from last to first, so the list order is the reverse of the
                // cursor's row order.
                commentCursor.moveToLast();

                while (!commentCursor.isBeforeFirst()) {

                    // FIELD_DATE must parse as a millisecond number; Long.valueOf throws on
                    // anything else.
                    currentDate = Long.valueOf(commentCursor
                            .getString(commentCursor
                                    .getColumnIndex(Message.FIELD_DATE)));

                    // insert a date row when more than five minutes passed since the previous comment
                    if ((currentDate - tempDate) > (5 * 60 * 1000)) {

                        // A separator row of MESSAGE_TYPE_DATE copies the next comment's fields.
                        // Since tempDate starts at 0, the first comment normally gets one; for
                        // example, dates 1,000,000 then 1,200,000 add none, and then 1,600,000
                        // adds one.
                        Comment cmt = new Comment();

                        cmt.setType(String.valueOf(Message.MESSAGE_TYPE_DATE));

                        cmt.setTo(commentCursor.getString(commentCursor.getColumnIndex(Message.FIELD_TO)));

                        cmt.setFrom(commentCursor.getString(commentCursor.getColumnIndex(Message.FIELD_FROM)));

                        cmt.setBody(commentCursor.getString(commentCursor.getColumnIndex(Message.FIELD_BODY)).trim());
                        cmt.setTimestamp(commentCursor
                                .getString(commentCursor
                                        .getColumnIndex(Message.FIELD_DATE)));


                        cmt.setId(commentCursor.getString(commentCursor
                                .getColumnIndex(Message.FIELD_ID)));

                        commentList.add(cmt);
                    }

                    // The gap is measured from the previous comment, not from the last separator.
                    tempDate = Long.valueOf(commentCursor
                            .getString(commentCursor
                                    .getColumnIndex(Message.FIELD_DATE)));

                    // The real comment row copies type, addresses, trimmed body, timestamp,
                    // mimetype, status and id.
                    Comment cmt = new Comment();

                    Logger.d(THIS_FILE,
                            "Tototo : " + commentCursor.getString(commentCursor.getColumnIndex(Message.FIELD_TO)));

                    cmt.setType(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_TYPE)));


                    cmt.setTo(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_TO)));

                    cmt.setFrom(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_FROM)));

                    cmt.setBody(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_BODY)).trim());

                    cmt.setTimestamp(commentCursor
                            .getString(commentCursor
                                    .getColumnIndex(Message.FIELD_DATE)));

                    cmt.setMimetype(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_MIME_TYPE)));

                    cmt.setStatus(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_STATUS)));

                    cmt.setId(commentCursor.getString(commentCursor
                            .getColumnIndex(Message.FIELD_ID)));

                    commentList.add(cmt);

                    commentCursor.moveToPrevious();

                }

                // Rows are marked read by nickname or by group, using the same rule as the query
                // above.
                if (groupChatID != null) {
                    if (groupChatID.equalsIgnoreCase("0"))
                        MainApplication.database.markCommentRead(nickname);
                    else
                        MainApplication.database.markGroupRead(groupChatID);
                } else {
                    MainApplication.database.markCommentRead(nickname);
                }

                mAdapter.notifyDataSetChanged();
                scrollListToBottom();
                created = true;

            } else {

                // The adapter is still notified when nothing was found, so a list cleared above is
                // redrawn empty.
                mAdapter.notifyDataSetChanged();
                scrollListToBottom();

            }
        } finally {

            // The cursor is closed in finally, even when parsing a date throws.
            if (commentCursor != null) {
                commentCursor.close();
            }
        }

        return created;
    }

    /**
     * Creates and registers the receiver for every action added to the filter below. Because
     * actions are checked one after another, one intent can match several blocks.
     */
    private void RegisterReceiver() {

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                if ("com.belvafen.circle.app.action.reload.comment.input"
                        .equalsIgnoreCase(intent.getAction())
                        || "com.belvafen.circle.app.action.reload.comment"
                        .equalsIgnoreCase(intent.getAction())
                        || "com.belvafen.circle.app.action.reload.comment.sendsticker"
                        .equalsIgnoreCase(intent.getAction())
                        || "com.belvafen.circle.app.action.reload.comment.sendfile"
                        .equalsIgnoreCase(intent.getAction())) {

                    // Send-type broadcasts arriving while the recipient is unconfirmed go through
                    // confirmNickname first. A plain reload never needs confirmation.
                    if (comment_received_to.isShown() && !"com.belvafen.circle.app.action.reload.comment".equalsIgnoreCase(intent.getAction())) {

                        confirmNickname(sendOthers, context, intent);

                    } else {

                        sendOthers(context, intent);

                    }

                }

                // Being removed from the group pops this screen off the back stack, when the
                // fragment is still attached.
                if ("com.belvafen.circle.app.action.remove.group"
                        .equalsIgnoreCase(intent.getAction())) {

                    Logger.d(THIS_FILE, "remove from group");
                    if (getActivity() != null) {

                        getActivity().getSupportFragmentManager().popBackStack();

                    }

                }

                // The sticker's ids are copied into the activity Intent, where
                // showShowStickerPopup and the preview's send button read them.
                if ("com.belvafen.circle.app.action.reload.comment.showsticker"
                        .equalsIgnoreCase(intent.getAction())) {
                    MainApplication.applicationActivity.getIntent().putExtras(
                            intent);
                    showShowStickerPopup(true);
                }

                if ("com.belvafen.circle.app.action.reload.show.store"
                        .equalsIgnoreCase(intent.getAction())) {

                    showStickerPopup(false);
                    MainApplication.switchFragment(new BuyStoreFragment());
                }

                // The "appUrl" extra reaches showAppPopup through the activity Intent in the same
                // way.
                if ("com.belvafen.circle.app.action.reload.show.game"
                        .equalsIgnoreCase(intent.getAction())) {
                    MainApplication.applicationActivity.getIntent().putExtras(
                            intent);
                    showAppPopup(true);

                }

                // When data goes away, only the text decides between the active and disabled send
                // buttons. When it comes back, an empty field may show the voice button again,
                // subject to the recipient's feature check.
                if ("com.belvafen.circle.app.action.nodatanetwork"
                        .equalsIgnoreCase(intent.getAction())) {

                    if (comment_received_text.getText().toString().length() > 0) {
                        showActiveSendButton();
                    } else {
                        showInActiveSendButton();
                    }

                } else if ("com.belvafen.circle.app.action.gotdatanetwork"
                        .equalsIgnoreCase(intent.getAction())) {

                    if (comment != null) {
                        if (General.checkInterDomainSupportedFeature(
                                comment, false)) {

                            if (comment_received_text.getText().toString().length() > 0) {
                                showActiveSendButton();
                            } else {
                                showVoiceButton();
                            }

                        } else {

                            if (comment_received_text.getText().toString().length() > 0) {
                                showActiveSendButton();
                            } else {
                                showInActiveSendButton();
                            }
                        }
                    } else {

                        if (comment_received_text.getText().toString().length() > 0) {
                            showActiveSendButton();
                        } else {
                            showVoiceButton();
                        }
                    }

                }

                // Emoji or sticker assets changed, so the list rows and the open panel are
                // redrawn.
                if ("com.belvafen.circle.app.action.reload.emoji"
                        .equalsIgnoreCase(intent.getAction())) {
                    if (listView != null) {
                        listView.invalidateViews();
                    }
                    if (emojiView != null) {
                        emojiView.invalidateViews();
                    }

                }

                if ("com.belvafen.circle.app.action.reload.sticker"
                        .equalsIgnoreCase(intent.getAction())) {
                    if (listView != null) {
                        listView.invalidateViews();
                    }

                    if (stickerView != null) {
                        stickerView.invalidateViews();
                    }

                }

                // Opening a self-destruct message copies its "msgId" and "msgJSON" into the
                // activity Intent and hides the keyboard before the viewer reads them.
                if ("com.belvafen.circle.app.action.reload.comment.showSD"
                        .equalsIgnoreCase(intent.getAction())) {

                    MainApplication.applicationActivity.getIntent().putExtras(intent);
                    Utilities.hideKeyboard(comment_received_text);
                    showSdPopup(true);

                }

                // Destroys the message directly without opening the viewer, using the same
                // localized notice as the close button.
                if ("com.belvafen.circle.app.action.reload.comment.destroyMsg".equalsIgnoreCase(intent.getAction())) {

                    MainApplication.applicationActivity.getIntent().putExtras(intent);
                    Utilities.hideKeyboard(comment_received_text);
                    String msgId = getActivity().getIntent().getStringExtra("msgId");
                    String JSON = getActivity().getIntent().getStringExtra("msgJSON");

                    destructMessage(JSON,
                        msgId,
                        LocaleController.formatString("comment_sd_msg_destructed",R.string.comment_sd_msg_destructed,General.getDateTime(System.currentTimeMillis())));

                }


            }
        };

        IntentFilter f1 = new IntentFilter();
        f1.addAction("com.belvafen.circle.app.action.reload.comment");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.input");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.sendsticker");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.sendfile");
        f1.addAction("com.belvafen.circle.app.action.nodatanetwork");
        f1.addAction("com.belvafen.circle.app.action.gotdatanetwork");
        f1.addAction("com.belvafen.circle.app.action.reload.emoji");
        f1.addAction("com.belvafen.circle.app.action.reload.sticker");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.showsticker");
        f1.addAction("com.belvafen.circle.app.action.reload.show.game");
        f1.addAction("com.belvafen.circle.app.action.reload.show.store");
        f1.addAction("com.belvafen.circle.app.action.remove.group");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.showSD");
        f1.addAction("com.belvafen.circle.app.action.reload.comment.destroyMsg");

        Logger.d("Register Receiver", "Comment Receive");

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), receiver, f1, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Handles the send and reload broadcasts. It first creates the UploadApi for the current
     * target, which onActivityResult later relies on, then branches on the intent's action.
     */
    public void sendOthers(final Context context, final Intent intent) {

        String msgtitle = null;

        // The upload target follows the same rules as sending: group "0" uses the nickname,
        // another group uses its id, and no group uses the nickname or null.
        if (groupChatID != null) {

            if (groupChatID.equalsIgnoreCase("0")) {

                if (comment != null)
                    uploadfile = new UploadApi(getActivity(), comment);

            } else {

                if (groupChatID != null) {

                    uploadfile = new UploadApi(getActivity(), groupChatID);

                }

            }

        } else {

            if (comment != null)
                uploadfile = new UploadApi(getActivity(), comment);
            else
                uploadfile = new UploadApi(getActivity(), null);

        }

        // A reload refreshes the conversation and clears its notification, identified by the hash
        // of a title string built from the name.
        if ("com.belvafen.circle.app.action.reload.comment".equalsIgnoreCase(intent
                .getAction())) {

            if (groupChatID != null) {
                if (groupChatID.equalsIgnoreCase("0")) {
                    if (comment != null) {

                        // The title capitalises the first letter, lower-cases the rest and appends
                        // " 101"; for example "aBC" becomes "Abc 101". An empty nickname would
                        // make substring(0, 1) throw.
                        msgtitle = comment.substring(0, 1).toUpperCase()
                                + comment.substring(1).toLowerCase()
                                + " " + 101;

                        loadInbox(comment);

                    }
                } else {
                    // Group titles are built the same way from the group's name, with " 111"
                    // appended.
                    GroupApi groupapi = new GroupApi(context);
                    groupapi.getGroupInfo(groupChatID);

                    msgtitle = groupapi.groupName.substring(0, 1).toUpperCase()
                            + groupapi.groupName.substring(1).toLowerCase()
                            + " " + 111;

                    // Null is passed because for a real group loadInbox queries and marks by
                    // groupChatID.
                    loadInbox(null);

                }

            } else if (comment != null) {

                msgtitle = comment.substring(0, 1).toUpperCase()
                        + comment.substring(1).toLowerCase()
                        + " " + 101;

                loadInbox(comment);

            }

            if (msgtitle != null) {

                HomeActivity.clearNotification(getActivity(),
                        msgtitle.hashCode());

            }

        } else if ("com.belvafen.circle.app.action.reload.comment.input"
                .equalsIgnoreCase(intent.getAction())) {

            // Text from the "input" extra fills an empty field, or is appended after a space to
            // existing text.
            if (comment_received_text.getText().toString().trim()
                    .equalsIgnoreCase("")) {

                comment_received_text.setText(intent.getStringExtra("input"));

            } else {

                comment_received_text.setText(comment_received_text.getText()
                        .toString()
                        + " "
                        + intent.getStringExtra("input"));

            }

        } else if ("com.belvafen.circle.app.action.reload.comment.sendsticker"
                .equalsIgnoreCase(intent.getAction())) {

            // A sticker broadcast needs a non-empty "input" plus "content_cp" and "content_pkg"
            // extras; a missing extra would fail on trim().
            if (!intent.getStringExtra("input").trim()
                    .equalsIgnoreCase("")) {

                ActionApi actionapi = new ActionApi(getActivity());

                try {
                    JSONObject destruct_action = new JSONObject();
                    JSONObject destruct_notification = new JSONObject();
                    destruct_notification.put("type",
                            Message.MESSAGE_TYPE_COMMENT);
                    destruct_notification.put("mimetype", "sticker/png");

                    JSONObject jsonobj = new JSONObject();

                    jsonobj.put("cp",
                            intent.getStringExtra("content_cp").trim());
                    jsonobj.put("pkg",
                            intent.getStringExtra("content_pkg").trim());
                    // The sticker id is the item name up to its first dot; for example "12.png" is
                    // sent as "12".
                    jsonobj.put("id", intent.getStringExtra("input").trim()
                            .split("\\.")[0]);

                    jsonobj.put("typ", "sticker/png");

                    Logger.d(THIS_FILE,
                            "Sticker JSON : " + jsonobj.toString());

                    // Sent to the group when one is set, otherwise to the nickname.
                    if (groupChatID != null) {
                        actionapi.sendJSON(groupChatID, jsonobj.toString(),
                                destruct_notification.toString(), "json",
                                "sticker/png");
                    } else if (comment != null) {
                        actionapi.sendJSON(comment, jsonobj.toString(),
                                destruct_notification.toString(), "json",
                                "sticker/png");
                    }

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }

        } else {

            if ("com.belvafen.circle.app.action.reload.comment.sendfile"
                    .equalsIgnoreCase(intent.getAction())) {

                // File sends switch on the trimmed "input" extra: camera, gallery, audio, movie,
                // file (video capture), contact, location or request.
                if (!intent.getStringExtra("input").trim()
                        .equalsIgnoreCase("")) {

                    // The camera needs CAMERA permission (request code 2) and then storage (code
                    // 9) before the capture starts.
                    if (intent.getStringExtra("input").trim()
                            .equalsIgnoreCase("camera")) {

                        ((PermissionActivity) MainApplication.applicationActivity)
                                .setPermissionListener(new PermissionActivity.PermissionListener() {
                                    @Override
                                    public void onPermissionGranted(int grantedCode) {
                                        if (grantedCode == 2) {
                                            ((PermissionActivity) MainApplication.applicationActivity)
                                                    .checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, 9);
                                        } else if (grantedCode == 9) {
                                            // The new image is registered in MediaStore titled
                                            // IMG_ plus a yyyyMMdd_HHmmss stamp plus ".jpeg". Its
                                            // URI is given to the camera as output and to
                                            // UploadApi, so the full-size file can be uploaded.
                                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));

                                            ContentValues values = new ContentValues();
                                            values.put(
                                                    MediaStore.Images.Media.TITLE,
                                                    "IMG_" + timeStamp
                                                            + ".jpeg");
                                            Intent intent = new Intent(
                                                    MediaStore.ACTION_IMAGE_CAPTURE);
                                            fileUri = getActivity()
                                                    .getContentResolver()
                                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                            values);

                                            intent.putExtra(
                                                    MediaStore.EXTRA_OUTPUT,
                                                    fileUri);

                                            // fullimage asks UploadApi to handle the full-size
                                            // picture rather than a thumbnail.
                                            uploadfile.fullimage = true;
                                            uploadfile.setFileUri(fileUri);

                                            startActivityForResult(intent, UploadApi.CAMERA_CAPTURE);
                                        }

                                    }

                                    @Override
                                    public void onPermissionDenied(int denyCode) {

                                    }

                                    @Override
                                    public void onPermissionPermanantDenied(int deniedCode) {

                                    }
                                });

                        if (MainApplication.applicationActivity instanceof PermissionActivity) {
                            ((PermissionActivity) MainApplication.applicationActivity)
                                    .checkPermissions(Manifest.permission.CAMERA, 2);
                        }

                    } else if (intent.getStringExtra("input").trim()
                            .equalsIgnoreCase("gallery")) {

                        // The gallery picker returns PICK_IMAGE to onActivityResult, and fullimage
                        // is set for it as for the camera.
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        uploadfile.fullimage = true;

                        startActivityForResult(
                                Intent.createChooser(i, "Select Picture"), UploadApi.PICK_IMAGE);

                    } else if (intent.getStringExtra("input").trim()
                            .equalsIgnoreCase("audio")) {

                        Intent i = new Intent();
                        i.setType("audio/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(i, "Select Audio "), UploadApi.PICK_AUDIO);

                    } else if (intent.getStringExtra("input").trim()
                            .equalsIgnoreCase("movie")) {

                        Intent i = new Intent();
                        i.setType("video/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(
                                Intent.createChooser(i, "Select Video "), UploadApi.PICK_VIDEO);

                    } else if (intent.getStringExtra("input").trim()
                            .equalsIgnoreCase("file")) {

                        // "file" starts video capture and returns VIDEO_CAPTURE to
                        // onActivityResult.
                        Intent i = new Intent(
                                MediaStore.ACTION_VIDEO_CAPTURE);

                        startActivityForResult(i, UploadApi.VIDEO_CAPTURE);

                    } else {
                        if (intent.getStringExtra("input").trim()
                                .equalsIgnoreCase("contact")) {

                            // Contacts are only picked after the user accepts this dialog; the
                            // chosen phone contact returns as PICK_CONTACT.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                            alertDialog.setTitle("Upload Contacts");
                            alertDialog.setMessage("Circle will upload your contacts to the cloud? We don't share data to any 3rd party");
                            alertDialog.setPositiveButton("Grant", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                    Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

                                    startActivityForResult(contactIntent, UploadApi.PICK_CONTACT);

                                }
                            });

                            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();

                                }
                            });

                            alertDialog.show();


                        } else if (intent.getStringExtra("input").trim().equalsIgnoreCase("location")) {
                            // location is not handled here

                        } else if (intent.getStringExtra("input").trim().equalsIgnoreCase("request")) {
                            // A dialog lists four things the other side can be asked for, built as
                            // MessageDetails rows for CustomAdapter.
                            final Dialog requestoption = new Dialog(
                                    getActivity());
                            String[] request = {"camera", "location", "file", "contact"};
                            details = new ArrayList<MessageDetails>();
                            requestAdapter = new CustomAdapter(details, getActivity());
                            details.clear();
                            // The bound of 4 matches the request array's length.
                            for (int count = 0; count < 4; count++) {
                                Logger.d(request[count], "REQUEST");

                                GlobalDetail = new MessageDetails();
                                GlobalDetail.setName(request[count]);
                                details.add(GlobalDetail);
                            }

                            if (comment != null) {
                                requestoption.setTitle("Request " + comment + " for");
                            }

                            requestoption.setContentView(R.layout.activity_kom_request_list);
                            requestoption.setCanceledOnTouchOutside(false);
                            ListView lv = (ListView) requestoption.findViewById(R.id.kom_request_listview);
                            lv.setAdapter(requestAdapter);

                            Button no = (Button) requestoption.findViewById(R.id.kom_request_no);
                            no.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    requestoption.dismiss();

                                }
                            });
                            // Tapping an option sends a "request/rqst" JSON whose "rqst" field is
                            // the row's displayed name, to the group or the nickname, and then
                            // closes the dialog.
                            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int position, long id) {

                                    actionapi = new ActionApi(getActivity());
                                    actionapi.getUserProfile();

                                    JSONObject destruct_action = new JSONObject();
                                    try {
                                        destruct_action.put("type", Message.MESSAGE_TYPE_COMMENT);
                                        destruct_action.put("mimetype", "request/rqst");

                                        JSONObject destruct_notification = new JSONObject();
                                        destruct_notification.put("rqst", ((TextView) view.findViewById(R.id.from)).getText());
                                        destruct_notification.put("type", "request/rqst");

                                        JSONObject jsonobj = new JSONObject();


                                        if (groupChatID != null) {
                                            actionapi.sendJSON(groupChatID, destruct_notification.toString(),
                                                    destruct_action.toString(), "json",
                                                    "request/rqst");
                                        } else if (comment != null) {
                                            actionapi.sendJSON(comment.toString(), destruct_notification.toString(),
                                                    destruct_action.toString(), "json",
                                                    "request/rqst");
                                            Logger.d(destruct_action + " " + destruct_notification, "SENDING");
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    requestoption.dismiss();
                                }
                            });
                            requestoption.show();
                        }
                    }

                }

            }

        }
    }

    /**
     * Closes the top-most overlay in the order sticker panel, emoji panel, app popup, then
     * self-destruct viewer; closing the viewer destroys its message. Returns false when nothing
     * was open so the activity handles Back itself.
     */
    @Override
    public Boolean onBackPressed() {

        if (stickerPopup != null && stickerPopup.isShowing())
            hideStickerPopup();
        else if (emojiPopup != null && emojiPopup.isShowing())
            hideEmojiPopup();
        else if (appPoppup != null && appPoppup.isShowing())
            showAppPopup(false);
        else if (SdPopup != null && SdPopup.isShowing())
            destructMessage(sdJSON.getText().toString(), sdMsgId.getText().toString(),
                    LocaleController.formatString("comment_sd_msg_destructed",R.string.comment_sd_msg_destructed,General.getDateTime(System.currentTimeMillis())));
        else
            return false;

        return true;
    }

    /**
     * Adapter for the request dialog. It shows each option's name with a fixed icon chosen by that
     * name.
     */
    public class CustomAdapter extends BaseAdapter {

        private ArrayList<MessageDetails> _data;
        private MessageDetails msg;
        Context _c;
        private AlertDialog alertfollow;
        private AQuery aq;

        CustomAdapter(ArrayList<MessageDetails> a, Context context) {
            _data = a;
            _c = context;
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

        /**
         * Row views are reused when offered. Names other than the four known ones keep whatever
         * icon the reused view had.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) _c.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_layout_follow, null);
            }

            TextView tv = (TextView) view.findViewById(R.id.from);
            TextView tv2 = (TextView) view.findViewById(R.id.list_who_desc_text);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the name is drawn at 14 sp.
            tv.setTextSize(2, 14);

            ImageView iv = (ImageView) view.findViewById(R.id.list_followee_image);

            msg = _data.get(position);
            aq = new AQuery(_c);

            if (msg.getName().equalsIgnoreCase("camera")) {

                iv.setImageResource(android.R.drawable.ic_menu_camera);

            } else if (msg.getName().equalsIgnoreCase("location")) {

                iv.setImageResource(android.R.drawable.ic_dialog_map);

            } else if (msg.getName().equalsIgnoreCase("file")) {
                iv.setImageResource(R.drawable.voice_call_bt_icon_videocall);
            } else if (msg.getName().equalsIgnoreCase("contact")) {
                iv.setImageResource(R.drawable.icon_list_gray);
            }

            tv.setText(msg.getName());

            return view;
        }
    }
}
