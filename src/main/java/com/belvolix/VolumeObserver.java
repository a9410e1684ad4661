/*
 * Watches a content URI and calls the listener only when the music stream's volume or mute state
 * differs from the last values seen, so it ignores notifications that change neither. onChange
 * runs on the given handler's thread.
 */
package com.belvolix;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeObserver extends ContentObserver {
    public interface VolumeChangeListener {
        void volumeChanged();
    }

    private Context mContext;
    private VolumeChangeListener mListener;

    private int mPrevVolume;
    private boolean mPrevMute;

    public VolumeObserver(Context context, Handler handler, VolumeChangeListener listener) {
        super(handler);
        mContext = context;
        mListener = listener;

        // Records the starting state so the first onChange fires only on a real difference.
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mPrevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPrevMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        final AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        final boolean currentMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);

        // For example, with 5 and unmuted stored, reading 5 and unmuted gives no call, while
        // reading 6 stores 6 and calls the listener once.
        if (mPrevVolume != currentVolume || mPrevMute != currentMute) {
            mPrevVolume = currentVolume;
            mPrevMute = currentMute;
            if (mListener != null) {
                mListener.volumeChanged();
            }
        }
    }
}
