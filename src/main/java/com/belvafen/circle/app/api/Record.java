/*
 * Records microphone audio to the path in mFileName and plays a file back from that same field.
 * startRecording creates a timestamped path on first use, while resetPath must be called again to
 * avoid overwriting the previous note. During playback, a main-thread Handler reposts
 * progressUpdater every 200 ms to drive the optional SeekBar and countdown TextView. Starting
 * playback first stops any earlier playback, so one player and one update loop exist at a time.
 */
package com.belvafen.circle.app.api;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belvafen.circle.app.application.MainApplication;
import com.belvafen.circle.app.utils.Logger;

import java.io.File;

/**
 * Voice notes: records 3gp (AMR) from the microphone into mFileName, and plays a file back while
 * moving the given SeekBar and showing the time left in the given TextView.
 */
public class Record {

	private static final String THIS_FILE = "Record";
	private String mFileName;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private TextView audioDuration;
	private SeekBar audioProgress;
	/**
	 * Bound to the main looper so progressUpdater updates views on the UI thread whichever thread
	 * started playback.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// A released player ends the repost loop.
			if (mPlayer == null) {
				return;
			}
			try {
				int position = mPlayer.getCurrentPosition();
				if (audioProgress != null) {
					// The maximum is reset on every tick to the duration in milliseconds, matching
					// the position units.
					audioProgress.setMax(mPlayer.getDuration());
					audioProgress.setProgress(position);
				}
				if (audioDuration != null) {
					// Shows the time left: with a 65000 ms duration at position 5000, 60000 ms
					// remains and is shown as "1:00".
					audioDuration.setText(formatTime(mPlayer.getDuration() - position));
				}
				handler.postDelayed(this, 200);
			} catch (IllegalStateException e) {
				Logger.d(THIS_FILE, "Player no longer active");
			}
		}
	};

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public MediaPlayer getmPlayer() {
		return mPlayer;
	}

	public void setAudioDuration(TextView audioDuration) {
		this.audioDuration = audioDuration;
	}

	public void setAudioProgress(SeekBar audioProgress) {
		this.audioProgress = audioProgress;
	}

	/**
	 * Points mFileName at a new file for the next recording, in the app's "audio" folder.
	 */
	public void resetPath() {
		File dir = new File(MainApplication.getFilesDirFixed(), "audio");
		dir.mkdirs();
		// The millisecond timestamp gives each reset a new file name.
		mFileName = new File(dir, "voice_" + System.currentTimeMillis() + ".3gp").getAbsolutePath();
	}

	public void onRecord(boolean start) {
		if (start) {
			startRecording();
		} else {
			stopRecording();
		}
	}

	public void onPlay(boolean start) {
		if (start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	private void startRecording() {
		if (mFileName == null) {
			resetPath();
		}
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFileName);
			mRecorder.prepare();
			mRecorder.start();
			Logger.d(THIS_FILE, "Recording to " + mFileName);
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Recording failed: " + e.getMessage());
			// Releasing on failure frees the recorder, and the null makes a later stopRecording do
			// nothing.
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void stopRecording() {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop right after start leaves no valid file
			Logger.e(THIS_FILE, "Recording too short: " + e.getMessage());
		}
		// Released even when stop threw, so the microphone is always freed.
		mRecorder.release();
		mRecorder = null;
	}

	private void startPlaying() {
		// Releases any earlier player and cancels its pending tick before a new one is created.
		stopPlaying();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.prepare();
			mPlayer.start();
			handler.post(progressUpdater);
		} catch (Exception e) {
			Logger.e(THIS_FILE, "Playing " + mFileName + " failed: " + e.getMessage());
		}
	}

	private void stopPlaying() {
		// Removes a pending tick first so no update runs against a player that is about to be
		// released.
		handler.removeCallbacks(progressUpdater);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (audioProgress != null) {
			audioProgress.setProgress(0);
		}
	}

	/**
	 * Length of an audio file as "m:ss"; "0:00" when it cannot be read.
	 */
	public String getDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Missing duration metadata counts as zero length.
			return formatTime(ms == null ? 0 : Long.parseLong(ms));
		} catch (Exception e) {
			return formatTime(0);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Logger.d(THIS_FILE, "release: " + e.getMessage());
			}
		}
	}

	private static String formatTime(long ms) {
		// Negative input is clamped to zero; for example, 125400 ms gives 125 s, shown as "2:05".
		long seconds = Math.max(0, ms) / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
