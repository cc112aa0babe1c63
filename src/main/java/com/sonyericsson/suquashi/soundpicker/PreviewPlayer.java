/*
 * Plays a uri through a MediaPlayer for at most a fixed time, then stops it. init creates the
 * player, registers this object for completion and builds the Handler and the StopTheMusic
 * runnable. start plays and schedules that runnable after the time limit. stop cancels the pending
 * runnable and stops and releases the player. Every end (time limit, natural completion, explicit
 * stop or init failure) passes through setState, which notifies the listener on entering
 * PLAYER_STOPPED. Calls must go init, then start at most once, then stop.
 */
package com.sonyericsson.suquashi.soundpicker;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

/**
 * A convenient interface to play a preview of a song.
 */
public class PreviewPlayer implements MediaPlayer.OnCompletionListener {
    static final String TAG = "PreviewPlayer";

    /**
     * mState starts at 0, which equals PLAYER_STOPPED, so a fresh object already counts as
     * stopped.
     */
    private static final int PLAYER_STOPPED = 0;
    private static final int PLAYER_CREATED = 1;
    private static final int PLAYER_STARTED = 2;

    /**
     * Listener for getting information when the preview has stopped.
     */
    public interface OnStoppedListener {
        void onStopped();
    }

    /** Listener for getting information that a DRM file is missing the rights */
    public interface OnDrmMissingLicenseListener {
        void onDrmMissingLicense();
    }

    private Uri mUri;
    private StopTheMusic mStopper;
    private long mMaxPlayingTimeInMilliSeconds;
    private Handler mHandler;
    private OnStoppedListener mOnStoppedListener = null;
    private Context mContext;
    private MediaPlayer mPlayer;
    private int mState;

    /**
     * Constructor
     * @param context will be used for playing the file.
     * @param uri The file to play
     * @param maxTimeToPlayInSeconds The maximum time to play the file.
     * If the file is shorter nothing will be done.
     */
    public PreviewPlayer(final Context context, final Uri uri, final int maxTimeToPlayInSeconds) {
        mContext = context;
        mUri = uri;
        mMaxPlayingTimeInMilliSeconds = maxTimeToPlayInSeconds * 1000;
    }

    /**
     * Call this prior to any other calls to initiate the system.
     * @return true if the player has been initiated.
     * False if there were any errors.
     */
    public boolean init() {
        try {
            mPlayer = MediaPlayer.create(mContext, mUri);

            if (mPlayer == null) {
                SoundPickerActivity.Debug.e("Failed to initiate player with uri: " + mUri);
                // Because mState is still PLAYER_STOPPED, a failed init does not notify the
                // stopped listener.
                resetStateOnError();
            } else {
                mPlayer.setOnCompletionListener(this);
                // The no-argument Handler binds to the calling thread's Looper, so the time-limit
                // stop later runs on that same thread.
                mHandler = new Handler();
                mStopper = new StopTheMusic();
                setState(PLAYER_CREATED);
            }
        } catch (Exception e) {
            resetStateOnError();
        }

        return mPlayer != null;
    }

    private void resetStateOnError() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mHandler = null;
        mPlayer = null;
        mStopper = null;
        setState(PLAYER_STOPPED);
    }

    /**
     * Start the preview!
     * Can only be called once.
     * @throws IllegalStateException If called more than once.
     */
    public void start() throws IllegalStateException {
        // After stop the state is PLAYER_STOPPED, so a second start throws here. Start also throws
        // if init failed or was never called.
        if (mState != PLAYER_CREATED) {
            throw new IllegalStateException();
        }
        mPlayer.start();
        mHandler.postDelayed(mStopper, mMaxPlayingTimeInMilliSeconds);
        setState(PLAYER_STARTED);
    }

    /**
     * Stop this preview!
     */
    public void stop() {
        if (mHandler != null) {
            if (mStopper != null) {
                // Removing the pending stopper keeps a manual stop from being followed by a late
                // timed stop.
                mHandler.removeCallbacks(mStopper);
            }
            mHandler = null;
        }
        if (mPlayer != null) {
            // Stopping and releasing is best effort, and mPlayer is nulled either way so the
            // player is never reused.
            try {
                mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
                // Ignore any errors when releasing.
            }
            mPlayer = null;
        }
        setState(PLAYER_STOPPED);
    }

    private class StopTheMusic implements Runnable {
        @Override
        public void run() {
            stop();
        }
    }

    /**
     * Set a listener to be notified when the playback is stopped.
     * Note that there is no automatic setting to null so make sure you always set
     * the listener to null when it's inactive.
     * @param onPreviewStoppedListener the listener to notify, or null to remove it.
     */
    public void setOnStoppedListener(final OnStoppedListener onPreviewStoppedListener) {
        mOnStoppedListener = onPreviewStoppedListener;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // A preview shorter than the limit ends here and goes through the same stop path.
        stop();
    }

    private void setState(final int state) {
        // Only a real state change notifies, so repeated stop calls do not produce extra
        // callbacks.
        if (mState != state) {
            mState = state;
            if (mState == PLAYER_STOPPED && mOnStoppedListener != null) {
                mOnStoppedListener.onStopped();
            }
        }
    }
}
