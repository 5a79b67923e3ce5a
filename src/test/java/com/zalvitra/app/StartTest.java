/*
 * Checks that the launcher entry is the settings screen and that app start set up both sync paths:
 * a SyncReceiver alarm and a single 15-minute periodic SyncWorker under SYNC_WORK. It also checks
 * that the back button closes the screen.
 */
package com.zalvitra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

public class StartTest extends AppTest {

    @Test
    public void launchOpensSettingsAndStartsBackgroundSync() throws Exception {
        Activity a = Launch.open();
        assertTrue(a instanceof ReminderSettingsActivity);
        assertEquals("订单提醒设置", find(a.getWindow().getDecorView(), "订单提醒设置").getText().toString());

        // With no orders stored, the next armed alarm is the sync chain's.
        ScheduledAlarm sync = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(SyncReceiver.class.getName(), shadowOf(sync.operation).getSavedIntent().getComponent().getClassName());

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReminderApp.SYNC_WORK).get();
        assertEquals(1, work.size());
        // WorkManager tags each request with its worker's class name.
        assertTrue(work.get(0).getTags().contains(SyncWorker.class.getName()));
        assertEquals(15 * 60_000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());

        find(a.getWindow().getDecorView(), "返回").performClick();
        assertTrue(a.isFinishing());
    }
}
