/*
 * Offers the app's volume to the media session as a remote volume control and forwards every user
 * change to native code.
 */
package com.belvolix;

import android.util.Log;

import androidx.media.VolumeProviderCompat;

public class RoonVolumeProvider extends VolumeProviderCompat {
    private static String TAG = "RoonVolumeProvider";
    public RoonVolumeProvider(boolean fixedVolume, int maxVolume, int currentVolume)
    {
        // Fixed volume lets the system show the level but not change it, while absolute allows
        // levels from 0 to maxVolume.
        super(fixedVolume ? VolumeProviderCompat.VOLUME_CONTROL_FIXED : VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE,
                maxVolume, // with this many volume steps
                currentVolume);


    }

    @Override
    public void onAdjustVolume(int direction)
    {
        Log.d(TAG, "onAdjustVolume: " + direction);
        // The direction is -1 to lower, 1 to raise or 0 to keep the level.
        volumeProviderAdjustVolume(direction);
    }

    @Override
    public void onSetVolumeTo(int volume)
    {
        Log.d(TAG, "onSetVolumeTo: " + volume);
        volumeProviderSetVolume(volume);
    }
    private static native void volumeProviderAdjustVolume(int direction);
    private static native void volumeProviderSetVolume(int volume);

}
