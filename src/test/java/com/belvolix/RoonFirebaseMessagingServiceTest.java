/*
 * Robolectric tests of RoonFirebaseMessagingService, fed intents as the messaging SDK delivers
 * them. A new token reaches the core. A message posts a notification while the app is started, and
 * opens its clickUrl when the app is in the background. A clickUrl with no scheme gets https, and
 * a file url under the app's files folder is opened through the app's FileProvider with read
 * permission.
 */
package com.belvolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RoonFirebaseMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the intent to the service as the messaging SDK's receiver does. */
    private static void deliver(Intent intent) {
        // Each intent goes to a fresh service instance; idling the main looper lets posted work
        // finish before the assertions.
        Robolectric.setupService(RoonFirebaseMessagingService.class).handleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come as key, value pairs.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void tokenReachesTheCore() {
        Robolectric.buildActivity(MainActivity.class).setup(); // the app has loaded libroon
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t0k3n"));
        assertTrue(CoreLog.calls().contains("returnFCMToken(t0k3n)"));
    }

    @Test
    public void startedAppPostsANotification() {
        // The initializer lets ProcessLifecycleOwner track whether an activity is started, which
        // this test needs.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();

        // The gcm.n keys carry the notification part: the title and body become the notification's
        // title and text.
        deliver(message("gcm.n.e", "1", "gcm.n.title", "Kitchen", "gcm.n.body", "Playback paused",
                "clickUrl", "example.com/zones"));

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("RoonNotificationChannel", notification.getChannelId());
        assertEquals("Kitchen", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Playback paused", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.notification_icon, notification.getSmallIcon().getResId());
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        // example.com/zones had no scheme, so https was added.
        assertEquals(Uri.parse("https://example.com/zones"), click.getData());

        // A data-only message is posted too, in place of the last one.
        deliver(message("clickUrl", "example.com/queue"));
        posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        click = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The remaining notification's click now opens the second message's url.
        assertEquals(Uri.parse("https://example.com/queue"), click.getData());

        // The app goes to the background, as the other tests expect.
        launcher.pause().stop().destroy();
        // One second of looper time lets ProcessLifecycleOwner's delayed stop dispatch run, so the
        // process counts as backgrounded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void backgroundAppOpensTheClickUrl() {
        // With no started activity, the url is opened at once as an ACTION_VIEW intent.
        deliver(message("clickUrl", "example.com/zones"));
        Intent view = opened();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/zones"), view.getData());

        File report = new File(app.getFilesDir(), "logs/report.zip");
        deliver(message("clickUrl", "file://" + report));
        view = opened();
        // The file path becomes a content uri of the app's FileProvider, with files standing for
        // the files folder, and the opener is granted read access.
        assertEquals("content://com.belvolix.mobile.fileprovider/files/logs/report.zip", view.getData().toString());
        assertNotEquals(0, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        deliver(message());
        // A message with no clickUrl opens MainActivity.
        assertEquals(MainActivity.class.getName(), opened().getComponent().getClassName());
    }
}
