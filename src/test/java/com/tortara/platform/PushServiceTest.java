/*
 * Exercises remote push delivery. A broadcast goes to the app, the receiver starts PushService,
 * and handle() runs onHandleIntent on that intent as a real start would. Pushes arrive either as
 * AVOS broadcasts with JSON in "com.avos.avoscloud.Data" or as GCM broadcasts with fields as
 * extras. Type "1000" shows or cancels notification 1447, and "9998" uploads the engine log. The
 * receiver takes a wake lock that the service releases after handling.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tortara.LogServer;
import com.tortara.billing.util.HttpUrl;
import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Remote pushes, as Android delivers them to AVOSReceiver and PushService. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private Application app;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainAct.class).setup().get().getApplication();
    }

    /** The service that the receiver started for the broadcast, or null. */
    private Intent deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // The receiver runs on the main looper, so idling it is needed before checking for a
        // started service. getNextStartedService gives null when none was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private static Intent avos(String json) {
        return new Intent("com.avos.RECEIVE").putExtra("com.avos.avoscloud.Data", json);
    }

    private static void handle(Intent started) {
        // Building through Robolectric attaches a context to the service before onHandleIntent is
        // called directly.
        Robolectric.buildIntentService(PushService.class, started).create().get().onHandleIntent(started);
    }

    private String shownText() {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1447);
        return shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void remotePushShowsOrCancelsItsNotification() {
        Intent started = deliver(avos("{\"type\":\"1000\",\"alert\":\"hi\"}"));
        // The lock is held between receipt and handling, and handling releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        handle(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("hi", shownText());

        // A "canel" key set to "1" removes the notification instead of showing it.
        handle(deliver(avos("{\"type\":\"1000\",\"alert\":\"hi\",\"canel\":\"1\"}")));
        assertNull(shownText());

        // In the GCM form the type is an extra and the text comes from gcm.notification.body.
        handle(deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "1000")
                .putExtra("gcm.notification.body", "gcm hi")));
        assertEquals("gcm hi", shownText());

        // An unknown type shows nothing but still releases the wake lock.
        handle(deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "x")));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void logPushUploadsTheEngineLogEvenWhenPushesAreOff() throws Exception {
        MainAct.saveXMLData("slg_notice", "slg_sign", "1");
        // With "1" saved under slg_sign, a type 1000 push starts no service at all. The type 9998
        // pushes below still run.
        assertNull(deliver(avos("{\"type\":\"1000\",\"alert\":\"hi\"}")));
        File log = new File(HttpUrl.getLogsPath("stdout/engine.txt"));
        log.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(log);
        out.write("engine log".getBytes());
        out.close();
        // A file one level above the files folder, which the push below names through "../".
        File outside = new File(app.getFilesDir().getParentFile(), "outside.txt");
        new FileOutputStream(outside).close();
        try (LogServer server = new LogServer()) {
            handle(deliver(avos("{\"type\":\"9998\",\"alert\":\"" + server.url + "|../outside.txt\"}")));
            // An alert with a url and a path containing ".." posts nothing, so next(0) returns
            // null.
            assertNull(server.next(0));
            // With no alert, stdout/engine.txt from the logs folder is posted under the name
            // gcm_engine.txt.
            handle(deliver(avos("{\"type\":\"9998\"}")));
            String request = server.next(5);
            assertTrue(request, request.contains("name=\"gcm_engine.txt\""));
            assertTrue(request, request.contains("engine log"));
        }
    }

    @Test
    public void connectivityRestartsTheAvosPushService() {
        // A connectivity change makes the receiver start the AVOS SDK's PushService, not the
        // game's own.
        Intent started = deliver(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(com.avos.avoscloud.PushService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startWithoutActionKeepsTheAppLog() throws Exception {
        // An intent with no action makes the service write the app log to crash_app.txt. Here the
        // file holds a single line: the info entry tagged MainAct with text "logcat -d".
        handle(new Intent(app, PushService.class));
        String log = new String(HttpUrl.readAll(new FileInputStream(HttpUrl.getLogsPath("crash_app.txt"))));
        assertEquals("I/MainAct: logcat -d\n", log);
    }
}
