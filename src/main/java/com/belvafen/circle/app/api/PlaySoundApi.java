/*
 * Plays short or looping sounds from raw resources through a single MediaPlayer field that play,
 * playLong and stop share. Each play or playLong call first releases whatever player is active, so
 * starting any sound cuts off the previous one, including a looping one. stop releases the player
 * without starting a new one.
 */
package com.belvafen.circle.app.api;

import android.content.Context;
import android.media.MediaPlayer;

import com.belvafen.circle.app.R;

public class PlaySoundApi {
    /**
     * Holds the one active player; it is null while nothing plays and after play receives a silent
     * code.
     */
    private MediaPlayer mp = null;
    private Context context;

    public PlaySoundApi(Context context) {
        this.context = context;
    }

    /**
     * Applies the same level to the left and right channels; MediaPlayer volumes run from 0.0 to
     * 1.0, so 0.1 is a tenth of full level. It does nothing when no player exists, so it has to
     * follow creation.
     */
    private void setVolume(float volume) {
        if (mp != null) {
            mp.setVolume(volume, volume);
        }
    }

    /**
     * Codes 1 and 6 play nothing but still release the old player, so play(1) also silences a
     * looping sound. Codes 2 and 4 share the same tone, and any code outside 1 to 9 uses the
     * default sound.
     */
    public void play(int sound) {
        if (mp != null) {
            // When mp already exists it is reset and released, and the field is cleared so a new
            // player is created below.
            mp.reset();
            mp.release();
            mp = null;
        }
        if (mp == null) {
            switch (sound) {
                case 1:
                    return;

                case 2:
                    mp = MediaPlayer.create(context, R.raw.smstone);
                    break;

                case 3:
                    mp = MediaPlayer.create(context, R.raw.aniclose);
                    break;

                case 4:
                    mp = MediaPlayer.create(context, R.raw.smstone);
                    break;

                case 5:
                    mp = MediaPlayer.create(context, R.raw.comment);
                    break;

                case 6:
                    return;

                case 7:
                    mp = MediaPlayer.create(context, R.raw.beep);
                    // The volume is set after create because setVolume ignores a null player, so
                    // the beep plays at 0.1.
                    setVolume(Float.valueOf("0.1"));
                    break;

                case 8:
                    mp = MediaPlayer.create(context, R.raw.ding);
                    break;

                case 9:
                    mp = MediaPlayer.create(context, R.raw.match);
                    break;

                default:
                    mp = MediaPlayer.create(context, R.raw.cartoon130);
            }
        }
        mp.start();
    }

    /**
     * Loops the chosen sound until stop or another play call releases it; codes outside 1 to 3 use
     * the default sound.
     */
    public void playLong(int sound) {
        if (mp != null) {
            mp.reset();
            mp.release();
            mp = null;
        }
        if (mp == null) {
            switch (sound) {
                case 1:
                    mp = MediaPlayer.create(context, R.raw.bloop4);
                    break;

                case 2:
                    mp = MediaPlayer.create(context, R.raw.smstone);
                    break;

                case 3:
                    mp = MediaPlayer.create(context, R.raw.click);
                    break;

                default:
                    mp = MediaPlayer.create(context, R.raw.cartoon130);
            }
        }

        // Looping is set before start, so the sound repeats from its first pass.
        mp.setLooping(true);
        mp.start();
    }

    /**
     * Stops and releases the player; mp is null afterwards, so the next play or playLong call
     * creates a new player.
     */
    public void stop() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }
}
