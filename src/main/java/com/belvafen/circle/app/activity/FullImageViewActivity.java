/*
 * Shows a full-screen, swipeable gallery of chat images, opened either on one image passed as the
 * "image" extra or on every JPEG message found in the local database for a nickname or group.
 * onCreate fills the static ImageList through loadImageDB, then hands it to the nested static
 * pager adapter, which also reads the static progress bar, account, context wrapper and activity
 * set earlier in onCreate. A page-change listener keeps the page counter, arrows, sender avatar
 * and "nickname at time" header in step with the visible page. Slide animations and a two-second
 * timer show and hide the counter and header overlays. An orientation listener turns device tilt
 * into requested screen orientations until onDestroy disables it.
 */
package com.belvafen.circle.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.belvafen.circle.app.R;
import com.belvafen.circle.app.api.ActionApi;
import com.belvafen.circle.app.api.General;
import com.belvafen.circle.app.api.WebURLApi;
import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.db.Account;
import com.belvafen.circle.app.db.Message;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class FullImageViewActivity extends Activity {

    /**
     * Builds one zoomable page per ImageList entry; it reads the outer class's static fields, so
     * it may only be constructed after onCreate has set cw, activity, account, progress and
     * ImageList, as happens just before setAdapter.
     */
    static class SamplePagerAdapter extends PagerAdapter {

        private WebURLApi WebURL;
        private AQuery aq;

        public SamplePagerAdapter() {
            WebURL = new WebURLApi(FullImageViewActivity.cw);
            aq = new AQuery(FullImageViewActivity.cw);
        }

        @Override
        public int getCount() {
            // The page count follows ImageList, which is fully built by loadImageDB before the
            // adapter is attached.
            return FullImageViewActivity.ImageList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each call creates a fresh PhotoView, adds it to the container and returns it as the
            // page key; destroyItem and isViewFromObject both rely on that key being the view
            // itself.
            PhotoView view = new PhotoView(container.getContext());

            FullImageViewActivity.cw.getDir("imageDir", Context.MODE_PRIVATE);

            Logger.d(THIS_FILE, "Image View MLStatus" + FullImageViewActivity.ImageList.get(position).get("mlstatus"));
            Logger.d(THIS_FILE, "Image View NIckname" + FullImageViewActivity.ImageList.get(position).get("nickname"));
            Logger.d(THIS_FILE, FullImageViewActivity.ImageList.toString());
            // Pages from SELF keep either a value containing "http", loaded as a URL, or a local
            // file path; both are decoded at screen width.
            if (FullImageViewActivity.ImageList.get(position).get("nickname").equalsIgnoreCase("SELF")){
                if (FullImageViewActivity.ImageList.get(position).get("mlstatus").indexOf("http")!=-1) {
                    ImageOptions options = new ImageOptions();
                    options.targetWidth = General.getScreenWidth(FullImageViewActivity.activity);
                    aq.id(view).image(FullImageViewActivity.ImageList.get(position).get("mlstatus"),options);
                    // AQuery is not given the progress bar here, so the shared spinner is hidden
                    // as soon as the load starts.
                    FullImageViewActivity.progress.setVisibility(View.GONE);
                } else {
                    File asset = new File(FullImageViewActivity.ImageList.get(position).get("mlstatus"));
                    aq.id(view).image(asset, General.getScreenWidth(FullImageViewActivity.activity));
                    FullImageViewActivity.progress.setVisibility(View.GONE);
                }
            } else {
                // Remote images come from the AQuery file cache when they are there
                String uri = FullImageViewActivity.ImageList.get(position).get("mlstatus").indexOf("http")!=-1?
                ImageList.get(position).get("mlstatus"):
                        WebURL.webapi + "?&lkey=" + FullImageViewActivity.account.getLKey() + "&op=getObject&oid=" + FullImageViewActivity.ImageList.get(position).get("mlstatus");
                // getCachedFile returns null when the image has not been downloaded yet; it is then
                // fetched at screen width, and the spinner hides once it has arrived.
                File file = aq.getCachedFile(uri);
                // For a value without "http" the URI is webapi followed by the lkey, op=getObject
                // and oid query parameters, so the same oid always maps to the same cache entry.
                if (file != null) {
                    aq.id(view).image(file, General.getScreenWidth(FullImageViewActivity.activity));
                    FullImageViewActivity.progress.setVisibility(View.GONE);
                } else {
                    ImageOptions options = new ImageOptions();
                    options.targetWidth = General.getScreenWidth(FullImageViewActivity.activity);
                    // The progress bar is a single static view, so every page that downloads
                    // drives the same spinner.
                    aq.id(view).progress(FullImageViewActivity.progress).image(uri, options);
                }
            }
            // MATCH_PARENT in both directions lets the PhotoView fill the page.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison is enough because instantiateItem uses the view itself as the
            // key object.
            return view == object;
        }
    }

    private static SimpleDateFormat dateFormatterDate = new SimpleDateFormat(
            "M/dd/yy");
    /**
     * Static so the adapter can hide it; assigned in onCreate before the adapter exists.
     */
    private static ProgressBar progress;
    /**
     * Each entry holds the keys id, nickname, timestamp, type and mlstatus; static so the adapter
     * can read it, and recreated in every onCreate.
     */
    private static ArrayList<HashMap<String, String>> ImageList;
    private AQuery aq;
    private String image;
    /**
     * Index in ImageList of the page shown first; 0 unless loadImageDB finds the tapped thumbnail.
     */
    private int CurIndex = 0;
    private static String THIS_FILE = "Full Image View Activity";
    /**
     * Created and started in setupAnimation; the page listener cancels and restarts it on every
     * scroll state change.
     */
    private CountDownTimer overlayHideTimer;
    private Animation animationSlideIn;
    private Animation animationSlideOut;
    private Animation animationSlideInTop;
    private Animation animationSlideOutTop;
    /**
     * Set true when a scroll brings the overlays up; set false only when a slide-out animation
     * ends.
     */
    private boolean overlaysShown = false;
    private TextView fromNickname;
    private ImageView fromDisplay;
    private RelativeLayout vcounter;
    private RelativeLayout vfromNickname;
    /**
     * Loaded from the database in onCreate; the adapter reads its LKey and the header reads its
     * nickname.
     */
    private static Account account;
    private WebURLApi WebURL;
    /**
     * Wraps the application context; used by the adapter and the orientation listener, so it must
     * be set before either is created.
     */
    private static ContextWrapper cw;
    private static Activity activity;
    private static OrientationEventListener myOrientationEventListener;
    /**
     * Recomputed from the timestamp of whichever page becomes current.
     */
    private String relativeDate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_image_pager);

        WebURL = new WebURLApi(this);
        activity = this;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.image_pager_layout);
        vcounter = (RelativeLayout) findViewById(R.id.r_indicator_page);
        vfromNickname = (RelativeLayout) findViewById(R.id.r_from_image_pager);
        fromNickname = (TextView) findViewById(R.id.from_image_pager);
        // The header starts empty and GONE; only the slide-in end listener makes it visible.
        fromNickname.setText("");
        vfromNickname.setVisibility(View.GONE);
        fromDisplay = (ImageView) findViewById(R.id.displaypic_image_pager);
        fromDisplay.setImageBitmap(null);
        final ImageView leftArrow = (ImageView) findViewById(R.id.left_arrow_page);
        final ImageView rightArrow = (ImageView) findViewById(R.id.right_arrow_page);
        final TextView currentPage = (TextView) findViewById(R.id.curr_page);
        TextView totalPage = (TextView) findViewById(R.id.total_page);
        // The spinner is visible from the start and each page hides it once its image is loaded or
        // requested.
        progress = (ProgressBar) findViewById(R.id.image_pager_progressBar);
        final ActionApi actionAPI = new ActionApi(getApplicationContext());
        // actionAPI.thumb is read later as the avatar for SELF pages.
        actionAPI.getUserProfile();
        progress.setVisibility(View.VISIBLE);

        cw = new ContextWrapper(getApplicationContext());

        aq = new AQuery(this);
        // The account must be loaded before the adapter builds remote URIs with its LKey and
        // before the header uses its nickname.
        account = new Account();
        account.LoadProfileFromDB(this);
        ImageList = new ArrayList<HashMap<String, String>>();
        layout.addView(getLayoutInflater().inflate(R.layout.activity_view_pager, null));
        // The inflated layout's view_pager must be a FullImageViewDetails for this cast to
        // succeed.
        final FullImageViewDetails pager = (FullImageViewDetails) layout
                .findViewById(R.id.view_pager);

        // With this extra the screen runs in single-image mode, which also suppresses the overlay
        // animations.
        if (getIntent().getStringExtra("image") != null) {
            image = getIntent().getStringExtra("image");
        }
        // Fills ImageList and CurIndex; the adapter, setCurrentItem and the nickname header below
        // all depend on both being set first. CurIndex stays on the first image when the tapped
        // one is not listed, and with no image listed there is nothing to show.
        loadImageDB();
        if (ImageList.isEmpty()) {
            finish();
            return;
        }
        // Needs vcounter and vfromNickname already bound, since it starts the first slide-in and
        // the hide timer at once.
        setupAnimation();
        pager.setAdapter(new SamplePagerAdapter());
        pager.setCurrentItem(CurIndex);
        // Timestamps are stored as strings and parsed with Long.valueOf; a non-numeric value
        // throws NumberFormatException.
        relativeDate = General.getRelativeDateTime(Long.valueOf(ImageList.get(CurIndex)
                .get("timestamp")));
        // The name is capitalised as first letter upper case and the rest lower case, e.g. "aNNa"
        // becomes "Anna at " plus the relative time; an empty nickname would make substring(0, 1)
        // throw.
        if (ImageList.get(CurIndex).get("nickname")
                .equalsIgnoreCase("SELF")) {
            fromNickname.setText(account.getNickname().substring(0, 1)
                    .toUpperCase()
                    + account.getNickname().substring(1).toLowerCase()
                    + " at " + relativeDate);
        } else {
            fromNickname.setText(ImageList.get(CurIndex).get("nickname")
                    .substring(0, 1).toUpperCase()
                    + ImageList.get(CurIndex).get("nickname").substring(1)
                    .toLowerCase() + " at " + relativeDate);
        }
        // Avatars load with rounded corners, memory and file caching, and the default user
        // drawable when loading fails.
        aq = new AQuery(getApplicationContext());
        ImageOptions options = new ImageOptions();
        options.round = 2;
        options.memCache = true;
        options.fileCache = true;
        options.fallback = R.drawable.default_user_small;

        // SELF pages take the avatar from actionAPI.thumb; others append the nickname to
        // WebURL.thumb_url.
        if (ImageList.get(CurIndex).get("nickname")
                .equalsIgnoreCase("SELF")) {

            aq.id(fromDisplay).image(actionAPI.thumb, options);
            fromNickname.setText(account.getNickname().substring(0, 1)
                    .toUpperCase()
                    + account.getNickname().substring(1).toLowerCase()
                    + " at " + relativeDate);
        } else {
            aq.id(fromDisplay).image(
                    WebURL.thumb_url
                            + ImageList.get(CurIndex).get("nickname")
                            .toString(), options);
            fromNickname.setText(ImageList.get(CurIndex).get("nickname")
                    .substring(0, 1).toUpperCase()
                    + ImageList.get(CurIndex).get("nickname").substring(1)
                    .toLowerCase() + " at " + relativeDate);

        }

        totalPage.setText(String.valueOf(pager.getAdapter().getCount()));
        // Unknown orientation arrives as -1, which falls into the portrait branch; e.g. 100 gives
        // reverse landscape, 270 gives landscape, 30 or 330 give portrait.
        myOrientationEventListener = new OrientationEventListener(cw) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Follow the device tilt; between 160 and 250 the current orientation is kept
                if ((orientation < 320) && (orientation >= 80)) {

                    if ((orientation >= 80) && (orientation < 160)) {

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                    } else if ((orientation >= 250) && (orientation < 320)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            }
        };

        // The listener is only enabled when the device can report orientation, so without a sensor
        // the screen stays as requested by the manifest.
        if (myOrientationEventListener.canDetectOrientation()) {

            myOrientationEventListener.enable();

        }
        // Page numbers are shown 1-based, e.g. CurIndex 0 of 5 reads "1" with the left arrow
        // hidden.
        currentPage.setText(String.valueOf(CurIndex + 1));

        if ((CurIndex + 1) == 1) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if ((CurIndex + 1) == pager.getAdapter().getCount()) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
        // A one-image list hides both arrows, overriding the first-page branch that showed the
        // right arrow.
        if (ImageList.size() <= 1) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        }
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // Every scroll state change restarts the two-second hide timer; the slide-in only
                // plays when the overlays are not already up. overlaysShown is cleared again only when
                // the slide-out ends.
                if (overlaysShown) {
                    overlayHideTimer.cancel();

                    overlaysShown = true;

                    overlayHideTimer.start();
                } else {
                    overlayHideTimer.cancel();

                    overlaysShown = true;
                    // In single-image mode the overlays are never animated, though the timer still
                    // runs.
                    if (image == null) {
                        vcounter.startAnimation(animationSlideIn);
                        vfromNickname.startAnimation(animationSlideInTop);
                    }
                    overlayHideTimer.start();
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // arg0 is the leftmost page currently visible, so during a swipe from page 3 to 4
                // the counter still reads 3 until page 4 is the first visible one.
                currentPage.setText(String.valueOf(arg0 + 1));

                if ((arg0 + 1) == 1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                } else if ((arg0 + 1) == pager.getAdapter().getCount()) {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                }
                if (ImageList.size() <= 1) {
                    leftArrow.setVisibility(View.INVISIBLE);
                    rightArrow.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageSelected(int arg0) {
                // Repeats the onCreate header and avatar logic for the newly selected page, using
                // the same name format and avatar source.
                relativeDate = General.getRelativeDateTime(Long.valueOf(ImageList.get(arg0)
                        .get("timestamp")));
                aq = new AQuery(getApplicationContext());
                ImageOptions options = new ImageOptions();
                options.round = 2;
                options.memCache = true;
                options.fileCache = true;
                options.fallback = R.drawable.default_user_small;
                if (ImageList.get(arg0).get("nickname")
                        .equalsIgnoreCase("SELF")) {
                    aq.id(fromDisplay).image(actionAPI.thumb, options);
                    fromNickname.setText(account.getNickname().substring(0, 1)
                            .toUpperCase()
                            + account.getNickname().substring(1).toLowerCase()
                            + " at " + relativeDate);
                } else {
                    aq.id(fromDisplay).image(
                            WebURL.thumb_url
                                    + ImageList.get(arg0).get("nickname")
                                    .toString(), options);
                    fromNickname.setText(ImageList.get(arg0).get("nickname")
                            .substring(0, 1).toUpperCase()
                            + ImageList.get(arg0).get("nickname")
                            .substring(1).toLowerCase()
                            + " at "
                            + relativeDate);

                }
            }

        });

    }

    /**
     * Always returns true; with the "image" extra it builds a single entry whose nickname is not
     * "SELF", so the adapter takes its remote branch for that image.
     */
    private boolean loadImageDB() {
        if (image != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", "");
            map.put("nickname", "Klyqme");
            map.put("timestamp",
                    String.valueOf(System.currentTimeMillis()));
            map.put("type", "");
            map.put("mlstatus", image);
            CurIndex = 0;
            ImageList.add(map);
            return true;
        }
        Cursor c;
        // A "group_chat" of "0" or no extra at all selects images by the "nickname_image" extra;
        // any other value is taken as a group ID.
        if (getIntent().getStringExtra("group_chat") != null) {
            if (getIntent().getStringExtra("group_chat")
                    .equalsIgnoreCase("0")) {
                c = MainApplication.database
                        .getCommentImageByNickname(getIntent()
                                .getStringExtra("nickname_image"));
            } else {
                c = MainApplication.database
                        .getCommentByGroupID(getIntent().getStringExtra(
                                "group_chat"));
            }
        } else {
            c = MainApplication.database.getCommentImageByNickname(getIntent()
                    .getStringExtra("nickname_image"));
        }
        Logger.d("COUNT", String.valueOf(c.getCount()));
        try {
            c.moveToFirst();
            // The loop visits exactly getCount rows, and moveToNext runs after each, even when a
            // JSONException skips that row.
            for (int j = 0; j < c.getCount(); j++) {
                try {
                    JSONObject jsonObjectRes = null;
                    JSONObject jsonObject = new JSONObject(
                            c.getString(
                                    c.getColumnIndex(Message.FIELD_BODY))
                                    .toString()

                    );
                    // A body without a "type" key throws JSONException and the row is skipped; the
                    // type match ignores case.
                    if (jsonObject.get("type").toString()
                            .equalsIgnoreCase("image/jpeg")) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The id is the cursor row number j, not the list index, so ids can have
                        // gaps when rows are filtered out.
                        map.put("id", String.valueOf(j));
                        map.put("nickname",
                                c.getString(c
                                        .getColumnIndex(Message.FIELD_FROM)));
                        map.put("timestamp",
                                c.getString(c
                                        .getColumnIndex(Message.FIELD_DATE)));
                        map.put("type",
                                c.getString(c
                                        .getColumnIndex(Message.FIELD_MIME_TYPE)));
                        // The body is parsed a second time and its "oid" becomes mlstatus, the
                        // value the adapter turns into an image URI.
                        jsonObjectRes = new JSONObject(
                                c.getString(
                                        c.getColumnIndex(Message.FIELD_BODY))
                                        .toString()

                        );

                        map.put("mlstatus",
                                String.valueOf(jsonObjectRes.getString("oid"))
                                        .toString());

                        // The tapped thumbnail decides which page is shown first
                        if (c.getString(c
                                .getColumnIndex(Message.FIELD_BODY))
                                .replace("\\", "")
                                .toString()
                                .contains(getIntent().getStringExtra("thumb_image_oid").replace("\\","")

                                )) {
                            // The value equals ImageList.size(), the index this map receives when
                            // added below; e.g. with two images already listed CurIndex becomes 2,
                            // and if several rows match, the last one wins. In this path the
                            // "thumb_image_oid" extra must be present, as replace is called on it.
                            CurIndex = ImageList.size() - 1 + 1;
                            Logger.d(CurIndex + " Count", "KLH");
                        }
                        ImageList.add(map);

                        Logger.d(String.valueOf(ImageList.size()), "Cur KLH");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                c.moveToNext();

            }
        } finally {
            // The cursor is closed even when an exception other than JSONException leaves the
            // loop.
            if (c != null) {
                c.close();
            }
        }

        return true;
    }

    /**
     * Slide-ins last 500 ms and slide-outs 1000 ms; the bottom and top animations share one
     * listener per direction, so each end callback sets the visibility of both overlays.
     */
    public void setupAnimation() {
        animationSlideIn = AnimationUtils.loadAnimation(this,
                R.drawable.anim_slide_in);
        animationSlideOut = AnimationUtils.loadAnimation(this,
                R.drawable.anim_slide_out);
        animationSlideIn.setDuration(500);
        animationSlideOut.setDuration(1000);
        animationSlideOut.setAnimationListener(animationSlideOutListener);
        animationSlideIn.setAnimationListener(animationSlideInListener);
        animationSlideInTop = AnimationUtils.loadAnimation(this,
                R.drawable.anim_slide_in_top);
        animationSlideOutTop = AnimationUtils.loadAnimation(this,
                R.drawable.anim_slide_out_top);
        animationSlideInTop.setDuration(500);
        animationSlideOutTop.setDuration(1000);
        animationSlideOutTop.setAnimationListener(animationSlideOutListener);
        animationSlideInTop.setAnimationListener(animationSlideInListener);
        // Hides the overlays again two seconds after they were shown
        overlayHideTimer = new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                if (image == null) {
                    vcounter.startAnimation(animationSlideOut);
                    vfromNickname.startAnimation(animationSlideOutTop);
                }
            }
        }.start();

        // The first slide-in plays only in gallery mode; in single-image mode the header stays
        // GONE.
        if (image == null) {
            vcounter.startAnimation(animationSlideIn);
            vfromNickname.startAnimation(animationSlideInTop);
        }

    }

    /**
     * Both slide-in animations use this listener, so it runs twice per show and leaves both
     * overlays visible.
     */
    Animation.AnimationListener animationSlideInListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            vcounter.setVisibility(View.VISIBLE);
            vfromNickname.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Clearing overlaysShown here lets the next scroll state change play the slide-in again.
     */
    Animation.AnimationListener animationSlideOutListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            vcounter.setVisibility(View.INVISIBLE);
            vfromNickname.setVisibility(View.INVISIBLE);
            overlaysShown = false;

        }
    };

    /**
     * Parses with the default-locale NumberFormat from position 0 and returns true only when the
     * whole string was consumed; e.g. "12a" stops at index 2, so it is false.
     */
    public static boolean isNumeric(String str) {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        return str.length() == pos.getIndex();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The null check covers a run where the listener was never created; disabling it stops
        // sensor callbacks after the activity is gone.
        if (myOrientationEventListener != null) {
            myOrientationEventListener.disable();
        }

    }
}
