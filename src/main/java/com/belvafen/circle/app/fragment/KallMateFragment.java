/*
 * Searches for one other user and shows either that user's profile or an error message. startMatch
 * hides the error and profile, shows a full-screen loading popup with a sound, and calls
 * Match.findMatch with the stored API key. The fragment is Match's listener, so matchFound,
 * matchNotFound or matchError update the views and call finishMatch. finishMatch fades the popup
 * out after a delay, and only dismisses it and stops the sound when that fade ends. The search
 * button repeats the cycle, and pausing or destroying the fragment also ends the popup.
 */
package com.belvafen.circle.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.CallApi;
import com.belvafen.circle.app.api.ImageApi;
import com.belvafen.circle.app.api.Match;
import com.belvafen.circle.app.api.MatchEventListener;
import com.belvafen.circle.app.api.PlaySoundApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.DateUtils;
import com.belvafen.circle.app.utils.LocaleController;
import com.belvafen.circle.app.utils.Logger;
import com.belvafen.circle.app.utils.PreferencesWrapper;
import com.belvafen.circle.view.LinkEnabledTextView;
import com.nineoldandroids.animation.Animator;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KallMateFragment extends Fragment implements MatchEventListener {

    private static String THIS_FILE = "Kall Mate Fragment";
    private ImageView profile_thumb;
    private TextView profile_name;
    private LinkEnabledTextView profile_kast;
    private TextView profile_timestamp;
    private Button call_button;
    private Button search_button;
    private TextView error_msg;
    private RelativeLayout profile_layout;
    private RelativeLayout error_layout;
    private long shake_timestamp = 0;
    /**
     * Created fresh with each view, and bound to this fragment before the first startMatch.
     */
    private Match match;
    private PreferencesWrapper prefs;

    private View loadingLayout;
    private PopupWindow popupWindow;
    private AVLoadingIndicatorView loadingView;

    /**
     * Non-null while the loading sound plays. It is set when the popup is shown and cleared when
     * the fade-out ends, so showing the popup again before then starts no second sound.
     */
    private PlaySoundApi SoundApi;

    /**
     * Ignores jsonString and builds the same fragment as the no-argument constructor.
     */
    public KallMateFragment(String jsonString) {
    }

    public KallMateFragment(){
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        prefs = new PreferencesWrapper(getActivity());
        View view = inflater.inflate(R.layout.activity_kall_mate, null, false);

        profile_layout = (RelativeLayout) view.findViewById(R.id.kall_mate_profile_layout);
        profile_thumb = (ImageView) view.findViewById(R.id.profile_pic);
        profile_name = (TextView) view.findViewById(R.id.profile_name);
        profile_kast = (LinkEnabledTextView) view.findViewById(R.id.profile_mlstatus);
        profile_timestamp = (TextView) view.findViewById(R.id.profile_timestamp);
        call_button = (Button) view.findViewById(R.id.call_button);
        search_button = (Button) view.findViewById(R.id.kall_mate_search_button);
        error_layout = (RelativeLayout) view.findViewById(R.id.error_layout);
        error_msg = (TextView) view.findViewById(R.id.error_msg);
        match = new Match();
        match.setEventListener(this);

        // The popup content is sized MATCH_PARENT both ways, so it covers the window while a
        // search runs.
        loadingLayout = inflater.inflate(R.layout.popup_kall_loading, null);
        loadingView = (AVLoadingIndicatorView) loadingLayout.findViewById(R.id.avloadingIndicatorView);

        popupWindow = new PopupWindow(
                loadingLayout,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        search_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMatch();
            }
        });
        // Hides profile and error first; then a search starts as soon as the view is created.
        initializeView();
        startMatch();

        return view;
    }

    public void initializeView() {
        profile_layout.setVisibility(View.GONE);
        error_layout.setVisibility(View.GONE);
    }

    public void startMatch() {

        Logger.d(THIS_FILE, "start Match");
        showError(false, false, false);
        showMatchingProgress(true);
        showProfile(false);

        // Results arrive through the MatchEventListener callbacks below, and each of them calls
        // finishMatch.
        match.findMatch(prefs.getApiKey());
    }

    public void finishMatch() {
        Logger.d(THIS_FILE, "finish Match");
        showMatchingProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Here and in onPause, finishMatch starts the delayed fade-out, so the popup and sound are
        // taken down about 1.7 s later.
        finishMatch();
    }

    @Override
    public void onPause() {
        super.onPause();


        finishMatch();
    }

    
    /**
     * Hiding does not dismiss at once. The popup content fades out starting after 1000 ms and
     * lasting 700 ms, and onAnimationEnd then dismisses it and stops the sound, so the popup stays
     * about 1.7 s after a result.
     */
    public void showMatchingProgress(Boolean show) {
        if(show){
            if (popupWindow != null) {
                loadingView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                // An earlier search's fade-out left the content transparent
                loadingLayout.setAlpha(1f);
                popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                if(SoundApi == null) {
                    SoundApi = new PlaySoundApi(MainApplication.applicationContext);
                    SoundApi.play(8);
                }
            }
        } else {
            if (popupWindow != null) {

               YoYo.with(Techniques.FadeOut)
                       .withListener(new Animator.AnimatorListener() {
                           @Override
                           public void onAnimationStart(Animator animation) {
                           }

                           @Override
                           public void onAnimationEnd(Animator animation) {
                               if(popupWindow != null){
                                   popupWindow.dismiss();
                               }

                               // Resetting SoundApi to null lets the next
                               // showMatchingProgress(true) create and play a new sound.
                               if(SoundApi != null) {
                                   SoundApi.stop();
                                   SoundApi = null;
                               }

                           }

                           @Override
                           public void onAnimationCancel(Animator animation) {

                           }

                           @Override
                           public void onAnimationRepeat(Animator animation) {

                           }
                       })
                       .delay(1000)
                       .duration(700)
                       .playOn(popupWindow.getContentView());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    /*  MatchEventListener callbacks
    */

    @Override
    public void matchFound(JSONArray matchList) {
        Logger.d(THIS_FILE, "found match");

        // Only the first entry of a non-empty list is shown. An empty list just ends the search
        // and leaves both profile and error hidden, as startMatch left them.
        if(matchList.length() > 0){
            try{
                if(matchList.getString(0)!=null){
                    // The element is read as text and parsed again as an object. A non-object
                    // entry throws JSONException, which is printed, and the profile stays hidden.
                    JSONObject profile = new JSONObject(matchList.getString(0));
                    showMatchedUser(profile);
                    showProfile(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        finishMatch();
    }

    @Override
    public void matchNotFound() {
        Logger.d(THIS_FILE, "no match found");
        showError(true, true, false);
        finishMatch();
    }

    @Override
    public void matchError() {
        Logger.d(THIS_FILE, "found match error");
        showError(true, false, true);
        finishMatch();
    }

    /**
     * Reads nickname, mlstatus and timestamp, then msisdn, gender and nickname again. A missing
     * key throws at that point, so later steps such as wiring the call button or loading the
     * picture are skipped, while text set earlier stays.
     */
    public void showMatchedUser(final JSONObject profile) {
        try {
            profile_name.setText(profile.getString("nickname"));
            profile_kast.setText(profile.getString("mlstatus"));
            profile_timestamp.setText(getTimeStamp(profile.getString("timestamp")));

            call_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // nickname is read from the captured profile at click time, and a callback
                        // request is made for it.
                        CallApi callApi = new CallApi(MainApplication.applicationContext, profile.getString("nickname"));
                        callApi.requestACallback();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageApi img_api = new ImageApi(MainApplication.applicationContext);
            img_api.fallback(ImageApi.getDefaultUserThumbnail(profile.optString("msisdn"), profile.optString("gender")));
            // The picture URL is the shared image base URL followed by the upper-cased nickname.
            // The fallback is the default thumbnail for the profile's msisdn and gender.
            img_api.url(MainApplication.getWebURLApi().image_url + profile.getString("nickname").toUpperCase());


            Picasso.with(profile_thumb.getContext())
                    .load(img_api.getBigImage(0).getUrl())
                    .into(profile_thumb);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    public String getTimeStamp(String date_time) {
        SimpleDateFormat df;

        try {
            // time stays 0 when date_time has no space, so such a string reaches getTimeAgo as 0.
            // A string with a space that does not match yyyy-MM-dd HH:mm:ss exactly, with lenient
            // parsing off, returns an empty string.
            long time = 0;
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setLenient(false);

            if (date_time.contains(" ")) {
                Date date = df.parse(date_time);
                time = date.getTime();
            }

            // Timestamps in the future are shown as two seconds ago
            if (time > System.currentTimeMillis())
                time = time - (time - System.currentTimeMillis()) - 2000;

            // The future case works out to about now minus 2000 ms. With now = 50,000 and time =
            // 53,000, time becomes 53,000 − 3,000 − 2,000 = 48,000.
            return DateUtils.getTimeAgo(time, MainApplication.applicationContext);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The 1700 ms delay equals the 1000 ms delay plus the 700 ms fade that finishMatch gives the
     * popup, so the profile fades in as the popup goes. Hiding is immediate.
     */
    public void showProfile(boolean is_show) {

        if (is_show) {
            final Handler handler = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    profile_layout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeIn)
                            .duration(700)
                            .playOn(profile_layout);
                }
            };

            handler.postDelayed(r, 1700);
        } else {
            profile_layout.setVisibility(View.GONE);
        }
    }

    /**
     * When is_show is true, the flags pick the message. If both are true, the network text wins
     * because it is set last. If neither is true, the previous text stays.
     */
    public void showError(boolean is_show, boolean is_editText, boolean is_networkError) {
        if (is_show) {
            error_layout.setVisibility(View.VISIBLE);
            if (is_editText) {
                error_msg.setText(LocaleController.getString("kall_mate_not_found", R.string.kall_mate_not_found));
            }
            if (is_networkError) {
                error_msg.setText(LocaleController.getString("error_internet", R.string.error_internet));
            }
        } else {
            error_layout.setVisibility(View.GONE);
        }
    }
}
