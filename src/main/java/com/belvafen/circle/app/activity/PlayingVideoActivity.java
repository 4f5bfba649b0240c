/*
 * Plays one video full screen, taking its location from the "video_path" extra of the starting
 * Intent. onCreate chooses between a URI source and a file path source, attaches the standard
 * playback controls and starts playback at once, while onConfigurationChanged applies the full
 * screen flag again.
 */
package com.belvafen.circle.app.activity;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvafen.circle.app.R;
import com.belvafen.circle.app.utils.Logger;

public class PlayingVideoActivity extends AppCompatActivity {

    /**
     * Tag passed to Logger by this activity.
     */
    private static String THIS_FILE = "Play Video Activity";

    /**
     * Raw value of the "video_path" extra; it stays null when the extra is missing.
     */
    private String videoPath;
    private VideoView video;
    /**
     * Set only for values that contain "http"; null means the value is played as a file path.
     */
    private Uri uri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the layout is shown with the status bar hidden from the
        // first frame.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_playing_video);

        video = (VideoView) findViewById(R.id.activity_playing_video);

        // Without the extra, no source is set and nothing plays; the activity only shows its empty
        // layout.
        if(getIntent().getStringExtra("video_path") != null)
        {
            videoPath = getIntent().getStringExtra("video_path") ;
            // The extra is removed right after it is read, so later reads of this Intent within
            // the activity find no path.
            getIntent().removeExtra("video_path") ;

            Logger.d(THIS_FILE, "video play : " + videoPath);

            // The check matches "http" anywhere in the string, not only at the start. An https
            // address becomes a URI, and so does a local path whose folder name contains "http"; a
            // plain path such as /sdcard/a.mp4 does not.
            if(videoPath.indexOf("http") != -1) {
                uri = Uri.parse(videoPath);
            }

            // Anchoring the controller to the VideoView places the play, pause and seek bar over
            // the video.
            MediaController mc = new MediaController(this);
            mc.setAnchorView(video);
            video.setMediaController(mc);

            // Either branch hands the source to VideoView, which prepares it asynchronously.
            if(uri != null) {
                video.setVideoURI(uri);
            }
            else {
                video.setVideoPath(videoPath);
            }

            // Focus lets key events reach the video and its controller.
            video.requestFocus();
            // Playback is requested right away; VideoView begins once the source is prepared.
            video.start();

        }
    }

    /**
     * Runs only when a configuration change is delivered to the running activity instead of
     * recreating it; the full screen flag is set again so the status bar stays hidden.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Returning true with no items added means the activity shows no options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}
