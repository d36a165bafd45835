/*
 * Tests that schedule notifications through AndroidNotificator and check what the alarm and
 * notification managers end up holding. Each test starts the game screen and then reads both
 * managers' shadows. An alarm's PendingIntent is sent by hand to play the part of Android firing
 * it. Host.idle must run after that send, because the notification is posted only once the looper
 * drains.
 */
package com.torbezo.meisyosangokushi;

import static com.torbezo.meisyosangokushi.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.teltanex.unityplugins.AndroidNotificator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * A fixed trigger time in epoch milliseconds, so the alarm's trigger can be compared exactly.
     */
    static final long AT = 1_900_000_000_000L;
    ShadowAlarmManager alarms;
    ShadowNotificationManager shown;

    @Before
    public void startGameScreen() {
        Host.startGameScreen();
        // Both shadows are fetched after the game screen has started.
        alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void scheduledAlarmFiresTheNotificationThatOpensTheAppAndClearRemovesIt() throws Exception {
        // The arguments are app name, title, text, trigger time, repeat mode and id; repeat mode 0
        // gives a one-shot alarm with interval 0, and 7 is the id the notification is later looked
        // up by.
        AndroidNotificator.ShowNotification("名将三国志", "Stamina", "Your stamina is full.", AT, 0, 7);
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AT, alarm.getTriggerAtMs());
        assertEquals(0, alarm.getIntervalMs());
        // The send only queues work, and Host.idle runs it before getNotification(7) is read.
        alarm.operation.send();
        Host.idle();

        Notification notification = shown.getNotification(7);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        // Tapping the notification opens PermissionActivity, the app's entry screen, rather than
        // the game screen directly.
        assertEquals(new ComponentName(app(), PermissionActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());

        AndroidNotificator.ClearNotification();
        assertEquals(0, shown.size());
    }

    @Test
    public void repeatsDailyOrWeeklyRefusesNegativeTimeAndReplacesTheSameId() throws Exception {
        AndroidNotificator.ShowNotification("app", "daily", "text", AT, 1, 1);
        AndroidNotificator.ShowNotification("app", "weekly", "text", AT, 2, 2);
        // Repeat mode 1 gives 86_400_000 ms (24 × 60 × 60 × 1000, one day), and mode 2 gives seven
        // times that, 604_800_000 ms.
        assertEquals(86_400_000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals(604_800_000L, alarms.getScheduledAlarms().get(1).getIntervalMs());
        // A negative trigger time throws before any alarm is added, so the count stays at 2.
        assertThrows(IllegalArgumentException.class, () -> AndroidNotificator.ShowNotification("app", "t", "c", -1, 0, 3));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Reusing id 2 cancels the earlier weekly alarm's PendingIntent, which the loop below
        // skips.
        AndroidNotificator.ShowNotification("app", "again", "text", AT + 1000, 0, 2);
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (!shadowOf(alarm.operation).isCanceled()) alarm.operation.send();
        }
        Host.idle();
        // Only ids 1 and 2 are shown, and id 2 carries the replacement title.
        assertEquals(2, shown.size());
        assertEquals("again", shown.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }
}
