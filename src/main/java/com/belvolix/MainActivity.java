/*
 * Sets up the app's one screen and its links to the native core. A RoonView is the content, and
 * its surface callbacks create and free its drawing surface. A SignalBridge receives connectivity,
 * power, time and screen broadcasts. A media session hands volume to a remote provider, which a
 * VolumeObserver keeps in step with the music stream. onDestroy undoes the receiver, observer and
 * session registrations that onCreate made.
 */
package com.belvolix;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.SurfaceHolder;

/**
 * Starts the app: a RoonView as its content, the bridges that hand system signals and volume to
 * the native core, and the RAAT service.
 */
public class MainActivity extends Activity implements VolumeObserver.VolumeChangeListener {

    RoonView _view;
    SignalBridge _signal_bridge;
    VolumeObserver _volume_observer;
    RoonVolumeProvider _volume_provider;
    MediaSessionCompat _media_session;
    AudioManager _audio_manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SignalBridge and RoonVolumeProvider call into libroon.
        System.loadLibrary("roon");

        _view = new RoonView(this);
        // The surface exists only between surfaceCreated and surfaceDestroyed, so the view makes
        // and frees its surface from these callbacks; size changes are ignored.
        _view.getSurfaceHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                _view.createSurface();
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                _view.destroySurface();
            }
        });
        setContentView(_view);

        _signal_bridge = new SignalBridge(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        filter.addAction("android.intent.action.TIMEZONE_CHANGED");
        filter.addAction("android.intent.action.TIME_SET");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        // The receiver stays registered until onDestroy unregisters it.
        registerReceiver(_signal_bridge, filter);

        _audio_manager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // The provider is seeded with the music stream's maximum and current level, so the
        // session's remote volume starts where the device is.
        _volume_provider = new RoonVolumeProvider(false,
                _audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                _audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC));
        _media_session = new MediaSessionCompat(this, "Roon");
        // While the session is active, volume requests for it go to the provider instead of a
        // local stream.
        _media_session.setPlaybackToRemote(_volume_provider);
        _media_session.setActive(true);

        _volume_observer = new VolumeObserver(this, new Handler(), this);
        // Stream volumes live under system settings, so every change there, sub-URIs included, is
        // observed. volumeChanged re-reads the stream, so an unrelated setting change only
        // re-sends the same level.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, _volume_observer);

        startService(new Intent(this, RAATServerService.class));
    }

    @Override
    public void volumeChanged() {
        // For example, when the music stream is set to 4 and volume_music_speaker is notified,
        // getCurrentVolume becomes 4.
        _volume_provider.setCurrentVolume(_audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(_signal_bridge);
        getContentResolver().unregisterContentObserver(_volume_observer);
        _media_session.release();
        super.onDestroy();
    }
}
