/*
 * Robolectric tests of the order alarm path. AlarmScheduler turns stored orders into AlarmManager
 * alarms and a JSON registry. AlarmReceiver turns a fired alarm into AlarmActivity plus a
 * full-screen notification, and the activity rings, vibrates, dismisses or snoozes. Each test
 * saves orders through the inherited helpers, reschedules, then inspects the shadow AlarmManager,
 * the NotificationManager and the started activities. A per-test zone shift makes the current
 * local time about noon, so an alarm due now falls outside the night rule.
 */
package com.zalvitra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.VibratorManager;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmTest extends AppTest {
    /**
     * Saved so that restoreZone can put back the JVM-wide default that noonHere replaces; later
     * tests share it.
     */
    final TimeZone zone = TimeZone.getDefault();
    NotificationManager nm;

    /** A time zone where it is now about noon, so that an alarm due now is outside the night rule. */
    @Before
    public void noonHere() {
        // Whole hours since the epoch, mod 24, give the current UTC hour. For example, at 03:xx
        // UTC utcHour is 3, the zone becomes GMT+9, and local time there is 12:xx.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void restoreZone() { TimeZone.setDefault(zone); }

    /** An order whose appointment is hoursBefore (3) hours and a minute ahead, so its alarm is due now. */
    static JSONObject dueNow(String id, int extraHours) throws Exception {
        // The appointment is (3 + extraHours) hours plus a minute ahead, formatted in the shifted
        // default zone. Truncating to the minute still leaves the three-hour-early ring time just
        // after now. With extraHours 2, the stored order rings two hours later than the alarm
        // already armed.
        String[] when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() + (3 + extraHours) * 3_600_000L + 60_000L)).split(" ");
        return order(id, "pending", when[0], when[1]);
    }

    AlarmActivity alarmScreen(String orderId) {
        // The extras mimic an order alarm, but the activity is started directly, without going
        // through the receiver.
        Intent i = new Intent(app, AlarmActivity.class).putExtra("kind", "order").putExtra("orderId", orderId)
                .putExtra("title", "工单提醒 · 即将上门").putExtra("msg", "陈女士 · 甲醛检测");
        // setup drives the activity through create, start and resume, so the screen is laid out
        // and sound and vibration have started.
        return Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
    }

    @Test
    public void schedulesPendingAndScheduledRetestOrdersHoursAhead() throws Exception {
        // Only A1 (pending, in the future) and R1 (retest with scheduled set) qualify. R2 lacks
        // the flag, D1 is done, P1 lies in the past, and X1's date is not in yyyy-MM-dd form.
        saveOrders(order("A1", "pending", day(1), "15:00"),
                order("R1", "retest", day(2), "18:00").put("scheduled", true),
                order("R2", "retest", day(2), "18:00"),
                order("D1", "done", day(1), "15:00"),
                order("P1", "pending", day(-1), "15:00"),
                order("X1", "pending", "明天", "15:00"));
        AlarmScheduler.rescheduleAll(app);
        // With the default three-hour lead, 15:00 rings at 12:00 and 18:00 rings at 15:00.
        long a1 = at(day(1), "12:00"), r1 = at(day(2), "15:00");
        assertEquals(List.of("A1@" + a1, "R1@" + r1), orderAlarms());
        // The registry in alarmListJson mirrors the armed alarms, carrying each order's id and
        // ring time "at".
        JSONArray reg = new JSONArray(store.alarmListJson());
        assertEquals(2, reg.length());
        assertEquals(a1, reg.getJSONObject(0).getLong("at"));
        assertEquals("R1", reg.getJSONObject(1).getString("id"));
    }

    @Test
    public void nightAlarmsMoveToEightInTheEvening() throws Exception {
        // With a two-hour lead, 08:00 would ring at 06:00 and moves to 20:00 the evening before.
        // 23:30 would ring at 21:30 and moves back to 20:00 the same day. 09:00 rings at 07:00,
        // which is outside the night window.
        store.setHoursBefore(2);
        long now = System.currentTimeMillis();
        assertEquals(at(day(2), "20:00"), AlarmScheduler.expectedAlarmAt(store, order("E", "pending", day(3), "08:00"), now));
        assertEquals(at(day(3), "20:00"), AlarmScheduler.expectedAlarmAt(store, order("L", "pending", day(3), "23:30"), now));
        assertEquals(at(day(3), "07:00"), AlarmScheduler.expectedAlarmAt(store, order("M", "pending", day(3), "09:00"), now));
    }

    @Test
    public void ownerOnlyKeepsMyOrdersByFlagsElseByNames() throws Exception {
        // An empty list, but save still stores meName 李师傅, which the name comparison below relies
        // on.
        saveOrders();   // meName 李师傅
        // When the ownership flags are present they decide: the holder counts, a raw creator with
        // no assignee counts, and an order assigned to someone else does not count, even for a
        // boss. isHolder false with nothing else does not count either.
        JSONObject holder = order("H", "pending", day(1), "15:00").put("isHolder", true).put("assigneeOpenid", "u-li");
        JSONObject creatorUnassigned = order("C", "pending", day(1), "15:00").put("isHolder", false).put("isRawCreator", true);
        JSONObject bossAssigned = order("B", "pending", day(1), "15:00").put("isHolder", false)
                .put("assigneeOpenid", "u-zhang").put("isBoss", true);
        assertTrue(store.isMyOrder(holder));
        assertTrue(store.isMyOrder(creatorUnassigned));
        assertFalse(store.isMyOrder(bossAssigned));
        assertFalse(store.isMyOrder(order("N", "pending", day(1), "15:00").put("isHolder", false)));
        // Without flags, the assignee name is compared with the stored meName.
        assertFalse(store.isMyOrder(order("Z", "pending", day(1), "15:00").put("assignee", "张师傅")));
        assertTrue(store.isMyOrder(order("L", "pending", day(1), "15:00").put("assignee", "李师傅")));

        long now = System.currentTimeMillis();
        // Owner-only is on unless turned off, so another person's order gets -1. Once it is off,
        // the same order gets the usual three-hour-early time.
        assertEquals(-1, AlarmScheduler.expectedAlarmAt(store, bossAssigned, now));
        store.setOwnerOnly(false);
        assertEquals(at(day(1), "12:00"), AlarmScheduler.expectedAlarmAt(store, bossAssigned, now));
    }

    @Test
    public void badgeCountsMyUnscheduledOrdersAndGoesAtZero() throws Exception {
        // Only U1 counts: both U1 and U2 are unscheduled, but U2 belongs to 张师傅. The pending A1
        // does not count toward the badge.
        saveOrders(order("U1", "unsched", "", ""), order("U2", "unsched", "", "").put("assignee", "张师傅"),
                order("A1", "pending", day(1), "15:00"));
        AlarmScheduler.rescheduleAll(app);
        Notification badge = shadowOf(nm).getNotification(900001);
        assertEquals(1, badge.number);
        assertEquals("有 1 单待预约", badge.extras.getString(Notification.EXTRA_TEXT));
        // With no unscheduled orders of mine left, rescheduling cancels the badge notification
        // instead of posting zero.
        saveOrders();
        AlarmScheduler.rescheduleAll(app);
        assertNull(shadowOf(nm).getNotification(900001));
    }

    @Test
    public void unreadableOrderListReadsEmptyAndSchedulesNothing() {
        // Text that is not a JSON array reads as an empty list, so rescheduling clears the
        // registry and every order alarm rather than failing.
        store.save("tok-li", "{not a list", "李师傅");
        assertEquals(0, store.orders().length());
        AlarmScheduler.rescheduleAll(app);
        assertEquals("[]", store.alarmListJson());
        assertTrue(orderAlarms().isEmpty());
    }

    @Test
    public void firedAlarmOpensScreenNotifiesFullScreenAndLeavesRegistry() throws Exception {
        JSONObject a1 = dueNow("A1", 0);
        saveOrders(a1, order("B1", "pending", day(2), "15:00"));
        AlarmScheduler.rescheduleAll(app);
        // Firing the shadow alarm sends AlarmReceiver's PendingIntent, and idle lets the
        // receiver's main-looper work finish.
        shadowOf(am).fireAlarm(alarmOf("A1"));
        idle();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("工单提醒 · 即将上门", shown.getStringExtra("title"));
        // The message is the customer and service type, then the appointment date, time and 上门 on
        // a new line.
        assertEquals("陈女士 · 甲醛检测\n" + a1.getString("date") + " " + a1.getString("time") + " 上门", shown.getStringExtra("msg"));
        // The notification id is the hash of the kind plus the order id, the same key that
        // dismissal cancels.
        Notification n = shadowOf(nm).getNotification(("order" + "A1").hashCode());
        assertNotNull(n.fullScreenIntent);
        // Vibration is on by default, which selects the channel whose id ends in _v.
        assertTrue(n.getChannelId().startsWith("qgj_alarm_") && n.getChannelId().endsWith("_v"));
        assertTrue(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());
        // A fired alarm leaves the registry, so only B1 remains.
        JSONArray reg = new JSONArray(store.alarmListJson());
        assertEquals(1, reg.length());
        assertEquals("B1", reg.getJSONObject(0).getString("id"));
    }

    @Test
    public void staleAlarmsStaySilent() throws Exception {
        saveOrders(dueNow("A1", 0));
        AlarmScheduler.rescheduleAll(app);
        ScheduledAlarm alarm = alarmOf("A1");

        // The same PendingIntent is sent three times while the stored state differs. Each time the
        // receiver rechecks the order against current settings: master switch off, appointment
        // moved so the due time no longer matches, or order deleted. None of these cases may ring.
        store.setEnabled(false);                 // master switch off
        alarm.operation.send();
        idle();
        store.setEnabled(true);
        saveOrders(dueNow("A1", 2));             // moved two hours later
        alarm.operation.send();
        idle();
        saveOrders();                            // deleted
        alarm.operation.send();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void orderCardShowsAppointmentAddressAndStatusInWords() throws Exception {
        saveOrders(order("A1", "pending", day(1), "15:00"), order("R1", "retest", day(2), "09:00"));
        // Card lines come from the stored order found by orderId, and pending and retest are shown
        // in words.
        View card = alarmScreen("A1").getWindow().getDecorView();
        assertNotNull(find(card, "预约时间：" + day(1) + " 15:00"));
        assertNotNull(find(card, "地址：滨江路 18 号"));
        assertNotNull(find(card, "状态：待服务（打开 App 处理）"));
        assertNotNull(find(alarmScreen("R1").getWindow().getDecorView(), "状态：复检"));
        // For an id with no stored order, the intent's own message still shows.
        assertNotNull(find(alarmScreen("gone").getWindow().getDecorView(), "陈女士 · 甲醛检测"));
    }

    @Test
    public void vibrateSettingDrivesScreenAndChannel() {
        android.os.Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
        store.setVibrate(false);
        // The screen reads the vibrate setting: with it off, no pattern starts.
        alarmScreen("__test10s__");
        assertNull(shadowOf(vibrator).getPattern());
        // __test10s__ is the ten-second-test id and works without a stored order. With vibrate
        // off, the receiver posts on a channel without _v that does not vibrate.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("kind", "order").putExtra("orderId", "__test10s__"));
        idle();
        Notification n = shadowOf(nm).getNotification(("order" + "__test10s__").hashCode());
        assertFalse(n.getChannelId().endsWith("_v"));
        assertFalse(nm.getNotificationChannel(n.getChannelId()).shouldVibrate());

        store.setVibrate(true);
        alarmScreen("__test10s__");
        // Pattern of off 0 ms, on 800, off 500, on 800; repeat index 0 loops it from the start.
        assertArrayEquals(new long[]{0, 800, 500, 800}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void screenLoopsStoredRingtoneElseDefaultAlarmSound() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer the screen creates, so each pass can inspect the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        DataSource stored = DataSource.toDataSource(app, picked);
        DataSource fallback = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // Robolectric's MediaPlayer shadow only prepares data sources that have registered media
        // info.
        ShadowMediaPlayer.addMediaInfo(stored, new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(fallback, new ShadowMediaPlayer.MediaInfo());
        store.setRingtoneUri(picked.toString());
        // The first pass plays the stored URI. The IOException then registered for it makes the
        // second pass fall back to the default alarm sound, and both passes must loop.
        for (DataSource expected : new DataSource[]{stored, fallback}) {
            alarmScreen("__test10s__");
            MediaPlayer mp = players.get(players.size() - 1);
            assertEquals(expected, shadowOf(mp).getDataSource());
            assertTrue(mp.isPlaying() && mp.isLooping());
            ShadowMediaPlayer.addException(stored, new IOException("the picked sound was deleted"));
        }
    }

    @Test
    public void dismissClearsNotificationAndSnoozeRingsAgainInTenMinutes() throws Exception {
        saveOrders(order("A1", "pending", day(1), "15:00"));
        // A notification posted under the order's key, so the test can show that dismissal cancels
        // it.
        nm.notify(("order" + "A1").hashCode(), new Notification());
        Activity screen = alarmScreen("A1");
        find(screen.getWindow().getDecorView(), "知道了").performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(nm).getNotification(("order" + "A1").hashCode()));

        screen = alarmScreen("A1");
        long before = System.currentTimeMillis();
        find(screen.getWindow().getDecorView(), "10 分钟后再提醒").performClick();
        long after = System.currentTimeMillis();
        assertTrue(screen.isFinishing());
        // Snooze re-arms A1 ten minutes after the click, so the trigger minus ten minutes lies
        // between the clock readings taken around it.
        long snooze = alarmOf("A1").getTriggerAtMs() - 10 * 60_000L;
        assertTrue(before <= snooze && snooze <= after);
    }
}
