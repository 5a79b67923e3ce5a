/*
 * Shared Robolectric base class. Each test gets the Application started from the manifest, a
 * ReminderStore over it and its AlarmManager, then waits until the startup SyncWorker run has
 * settled. After each test the WorkManager singleton is torn down. Helpers build order JSON in the
 * current default zone, save it as 李师傅's signed-in list, drain the main looper, and read back
 * order alarms and on-screen text.
 */
package com.zalvitra.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Each test runs on the app as Robolectric starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    ReminderStore store;
    AlarmManager am;

    @Before
    public void startApp() throws Exception {
        // Built from the manifest, so ReminderApp.onCreate has already armed the sync alarm and
        // enqueued the periodic work.
        app = RuntimeEnvironment.getApplication();
        store = new ReminderStore(app);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The app's periodic SyncWorker runs its first period at start: let it end before the test.
        await(() -> {
            // Settled once the periodic work is back in ENQUEUED with its next run more than a
            // minute away, meaning its first period has finished. Otherwise it could overwrite
            // orders a test has just saved.
            WorkInfo w = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ReminderApp.SYNC_WORK).get().get(0);
            return w.getState() == WorkInfo.State.ENQUEUED && w.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60_000L;
        });
    }

    /** WorkManager keeps one instance per process; Robolectric starts a new Application per test. */
    @After
    public void closeWorkManager() throws Exception {
        // WorkManager keeps a process-wide instance bound to the previous Application. Closing its
        // database and clearing sDefaultInstance through reflection makes the next test build a
        // fresh one.
        WorkManagerImpl.getInstance().getWorkDatabase().close();
        Field f = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        f.setAccessible(true);
        f.set(null, null);
        WorkManagerImpl.setDelegate(null);
    }

    /** Runs the main looper until the condition holds (background work posts to it). */
    static void await(Callable<Boolean> done) throws Exception {
        // At most 200 rounds of 50 ms, about ten seconds, draining the main looper each time. The
        // final assert fails the test if the condition never held.
        for (int n = 0; n < 200 && !done.call(); n++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String day(int fromToday) {
        // Calendar and SimpleDateFormat both use the current default zone, so dates follow
        // AlarmTest's noon shift.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    static long at(String date, String time) throws Exception {
        // Parsed in the default zone, giving the epoch milliseconds that the scheduler is expected
        // to compute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date + " " + time).getTime();
    }

    static JSONObject order(String id, String status, String date, String time) throws Exception {
        // cname and type make up the alarm message, and address appears on the alarm card.
        return new JSONObject().put("id", id).put("status", status).put("date", date).put("time", time)
                .put("cname", "陈女士").put("type", "甲醛检测").put("address", "滨江路 18 号");
    }

    void saveOrders(JSONObject... orders) {
        JSONArray a = new JSONArray();
        for (JSONObject o : orders) a.put(o);
        // Token tok-li and meName 李师傅 go in with the list, so orders assigned to 李师傅 count as
        // mine.
        store.save("tok-li", a.toString(), "李师傅");
    }

    /** The AlarmReceiver alarms now set, as "orderId@triggerMs". */
    List<String> orderAlarms() {
        List<String> out = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            android.content.Intent i = shadowOf(a.operation).getSavedIntent();
            // Only AlarmReceiver alarms are kept, so SyncReceiver's chained alarm stays out of the
            // list.
            if (AlarmReceiver.class.getName().equals(i.getComponent().getClassName()))
                out.add(i.getStringExtra(AlarmScheduler.EXTRA_ORDER_ID) + "@" + a.getTriggerAtMs());
        }
        return out;
    }

    /** The first view whose text starts with the given text. */
    static TextView find(View root, String text) {
        for (TextView t : Launch.textViews(root, new ArrayList<>()))
            if (t.getText().toString().startsWith(text)) return t;
        return null;
    }

    ScheduledAlarm alarmOf(String orderId) {
        // Returns the first alarm whose saved intent carries this order id, or null when none is
        // armed.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (orderId.equals(shadowOf(a.operation).getSavedIntent().getStringExtra(AlarmScheduler.EXTRA_ORDER_ID))) return a;
        return null;
    }
}
