/*
 * Checks LocalPushMgr's round trip. addNewPush stores a '|'-separated record under
 * "slg_notice"/"slg_content" and schedules an alarm; firing that alarm shows notification 1447 and
 * empties the record. Each test gets a fresh MainAct and the shadow NotificationManager to inspect
 * what was posted. alarmComes is the shared step: it checks the alarm's trigger time against the
 * stored record, then fires it.
 */
package com.tortara.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.tortara.rome.MainAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** Local pushes, as the engine sets them and the alarm brings them back. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushMgrTest {
    private MainAct act;
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainAct.class).setup().get();
        notifications = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Time passes until the alarm, which then sends its broadcast. */
    private void alarmComes() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The fourth field of the stored record is the send time. The test at 117 shows it is
        // rewritten from the 60 given to addNewPush into a digit string.
        String sendTime = MainAct.readXMLData("slg_notice", "slg_content").split("\\|")[3];
        // The alarm must trigger exactly 3000 after that stored send time.
        assertEquals(Long.parseLong(sendTime) + 3000, alarm.triggerAtTime);
        // Advancing the main looper's clock first lets delayed main-thread work queued before the
        // alarm run. Then the PendingIntent is sent, and idle() delivers its broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushIsShownWhenItsAlarmComes() throws Exception {
        LocalPushMgr.addNewPush("7|0|1|60|Come back");
        assertTrue(MainAct.readXMLData("slg_notice", "slg_content").matches("7\\|0\\|1\\|\\d+\\|Come back"));
        alarmComes();
        Notification shown = notifications.getNotification(1447);
        assertEquals("中世纪战争", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shown.number);
        // Showing the push also empties the stored record.
        assertEquals("", MainAct.readXMLData("slg_notice", "slg_content"));
    }

    @Test
    public void pushIsNotShownWhenPushesAreOffOrItsKeyIsMissing() throws Exception {
        // With pushes disabled the alarm is still scheduled, since alarmComes asserts its time,
        // but firing it shows nothing.
        LocalPushMgr.enablePush(false);
        LocalPushMgr.addNewPush("7|0|1|60|Come back");
        alarmComes();
        assertNull(notifications.getNotification(1447));

        LocalPushMgr.enablePush(true);
        // With "3|7" saved under slg_missing, the two pushes added next end with notification 1447
        // carrying "Later" as its expanded text, not "Come back".
        MainAct.saveXMLData("slg_notice", "slg_missing", "3|7");
        LocalPushMgr.addNewPush("8|0|2|60|Later");
        LocalPushMgr.addNewPush("7|0|1|60|Come back");
        alarmComes();
        assertEquals("Later", notifications.getNotification(1447).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void removeAllClearsTheListAndTheNotifications() {
        // YTNotification posts under its own id, 1448. removeAllPush cancels that notification
        // too, which is why size() reaches 0.
        new YTNotification().init(act, "Troops ready");
        assertEquals("Troops ready", notifications.getNotification(1448).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        LocalPushMgr.addNewPush("8|0|1|600|Later");
        LocalPushMgr.removeAllPush();
        assertEquals("", MainAct.readXMLData("slg_notice", "slg_content"));
        assertEquals(0, notifications.size());
    }
}
