package com.belvolix;

import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class RAATServerServiceTest {
    private final ServiceController<RAATServerService> controller = Robolectric.buildService(RAATServerService.class);

    /**
     * Keeps the log order, so the positions in subList below follow the order of the calls.
     */
    private List<String> managerCalls(String prefix) {
        List<String> calls = new ArrayList<>();
        for (String call : CoreLog.calls()) {
            if (call.startsWith(prefix)) calls.add(call);
        }
        return calls;
    }

    /** The run loop is on its own thread: waits until it has reached the core the given number of times. */
    private void awaitRuns(int runs) throws InterruptedException {
        // Polls every 10 ms, up to 500 times (about 5 s). On timeout it returns quietly and leaves
        // the failure to the assertions that follow.
        for (int i = 0; i < 500 && managerCalls("raatManagerRun").size() < runs; i++) Thread.sleep(10);
    }

    @Test
    public void lifecycleRunsAndStopsTheCore() throws Exception {
        RAATServerService service = controller.create().get();
        long manager = service._raatmanager_ptr;
        String created = managerCalls("raatManagerNew").get(0);
        // Matches a GUID of 8-4-4-4-12 hex digits. The create call must show the appdata folder,
        // such a GUID, any value, the device name, an Android version, false, and the pointer that
        // the service keeps.
        String guid = "\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}";
        assertTrue(created, created.matches("raatManagerNew\\(\\Q" + service.getFilesDir() + "/appdata\\E, " + guid
                + ", .*, \\Q" + service.getDeviceName() + "\\E, Android \\S+, false\\) = " + manager));

        controller.startCommand(0, 1);
        awaitRuns(1);
        // Unbinding stops the run loop, so _is_running is false right away; rebinding starts it
        // again.
        controller.unbind();
        assertFalse(service._is_running);
        controller.rebind();
        awaitRuns(2);
        controller.destroy();

        String m = "(" + manager + ")";
        // subList(1, 6) skips raatManagerNew at index 0. Each later call carries the same manager
        // pointer, and destroy stops the loop before deleting.
        assertEquals(asList("raatManagerRun" + m, "raatManagerStop" + m, "raatManagerRun" + m, "raatManagerStop" + m,
                "raatManagerDelete" + m), managerCalls("raatManager").subList(1, 6));
    }

    @Test
    public void systemSignalsRefreshDiscovery() {
        RAATServerService service = controller.create().get();
        for (String action : new String[] { "android.net.conn.CONNECTIVITY_CHANGE", Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF }) {
            service.sendBroadcast(new Intent(action));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Five broadcasts give four refreshes, so one of the five actions does not lead to a
        // refresh.
        assertEquals(nCopies(4, "raatManagerRefreshDiscovery(" + service._raatmanager_ptr + ")"),
                managerCalls("raatManagerRefreshDiscovery"));
    }

    private static boolean locksHeld(RAATServerService service) {
        // The Wi-Fi and wake locks must be held or released together, or the test fails here.
        assertEquals(service._wifi_lock.isHeld(), service._wake_lock.isHeld());
        return service._wake_lock.isHeld();
    }

    @Test
    public void pingsHoldTheLocksWhileTheyArrive() {
        RAATServerService service = controller.create().get();
        service.pingWifiLock();
        // Idling lets any work the ping posted to the main looper run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locksHeld(service));

        // A check within 30 s of the last ping keeps them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(locksHeld(service));

        // The service times pings by the wall clock: the last one is made older than 30 s.
        service._last_wifi_lock_time = new Date(System.currentTimeMillis() - 31_000);
        // Another 15 s of looper time runs the check again; it now sees a ping 31 s old and
        // releases both locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(locksHeld(service));

        // A ping after the release takes the locks again.
        service.pingWifiLock();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locksHeld(service));
    }

    /** The device's contacts provider, with a profile whose display name is Ann. */
    public static class Profile extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose display_name is Ann, whatever the uri or
            // projection.
            MatrixCursor cursor = new MatrixCursor(new String[] { "display_name" });
            cursor.addRow(new Object[] { "Ann" });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void deviceNameNamesTheProfileOwner() {
        RAATServerService service = controller.create().get();
        ShadowSystemProperties.override("ro.product.model", "Pixel 9");
        assertEquals("Pixel 9", service.getDeviceName());
        // An empty model falls back to Android Device.
        ShadowSystemProperties.override("ro.product.model", "");
        assertEquals("Android Device", service.getDeviceName());

        // With a profile name under the contacts authority, the service puts the owner before the
        // model, as in Ann's Pixel 9.
        Robolectric.setupContentProvider(Profile.class, ContactsContract.AUTHORITY);
        ShadowSystemProperties.override("ro.product.model", "Pixel 9");
        assertEquals("Ann's Pixel 9", service.getDeviceName());
    }
}
