package com.belvolix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private void surface(boolean created) {
        // setContentView made RoonView the only child of the content frame.
        RoonView view = (RoonView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Runs every registered callback, as the system does when the surface appears or goes
        // away.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) callback.surfaceCreated(holder); else callback.surfaceDestroyed(holder);
        }
    }

    private static boolean glErrorLogged() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Roon")) {
            // Any error-level line under the Roon tag counts as a failed GL step.
            if (item.type == Log.ERROR) return true;
        }
        return false;
    }

    private void send(String action) {
        activity.sendBroadcast(new Intent(action));
        // Broadcasts are delivered on the main looper, so idling it runs SignalBridge before the
        // log is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        surface(true);

        assertNotEquals(EGL10.EGL_NO_SURFACE, egl.eglGetCurrentSurface(EGL10.EGL_DRAW));
        assertNotEquals(EGL10.EGL_NO_CONTEXT, egl.eglGetCurrentContext());
        assertFalse(glErrorLogged());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(RAATServerService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void secondContextNeedsALiveSurface() {
        surface(true);
        RoonView view = activity._view;

        // With a live surface the second context can be made current. After unsetting it no
        // context is current, and a later swap logs no error.
        assertTrue(view.setSecondContext());
        view.unsetSecondContext();
        assertEquals(EGL10.EGL_NO_CONTEXT, egl.eglGetCurrentContext());
        view.swap();
        assertFalse(glErrorLogged());

        surface(false);
        assertFalse(view.setSecondContext());
        assertTrue(glErrorLogged());
    }

    @Test
    public void systemSignalsReachTheCore() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Drops what onCreate already sent, so only the broadcasts below are compared.
        ShadowLog.clear();

        // In the expected list, Wi-Fi shows as 1, mobile as 2 and no active network as 0.
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            send("android.net.conn.CONNECTIVITY_CHANGE");
        }
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("android.net.conn.CONNECTIVITY_CHANGE");
        send(Intent.ACTION_POWER_CONNECTED);
        send(Intent.ACTION_POWER_DISCONNECTED);
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_SCREEN_OFF);
        // ACTION_TIME_CHANGED is the TIME_SET action the activity filters for. Power connected
        // gives 1 and disconnected 0; screen on gives sleep 0 and screen off gives sleep 1.
        send(Intent.ACTION_TIME_CHANGED);

        assertEquals(asList("broadcastNetworkUpdate(1)", "broadcastNetworkUpdate(2)", "broadcastNetworkUpdate(0)",
                "broadcastPowerUpdate(1)", "broadcastPowerUpdate(0)", "broadcastSleepUpdate(0)",
                "broadcastSleepUpdate(1)", "broadcastTimeUpdate()"), CoreLog.calls());
    }

    @Test
    public void volumeReachesTheProviderAndTheCore() {
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // The observer watches all of Settings.System, so notifying one volume key makes
        // volumeChanged re-read the level 4.
        activity.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, activity._volume_provider.getCurrentVolume());

        ShadowLog.clear();
        // These calls stand in for what the system sends on volume keys; each reaches the core
        // with its argument unchanged.
        activity._volume_provider.onSetVolumeTo(9);
        activity._volume_provider.onAdjustVolume(-1);
        assertEquals(asList("volumeProviderSetVolume(9)", "volumeProviderAdjustVolume(-1)"), CoreLog.calls());
    }
}
