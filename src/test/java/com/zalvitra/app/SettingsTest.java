/*
 * Drives ReminderSettingsActivity through its rows, finding each row by its title text. The checks
 * are that each switch and dialog writes ReminderStore and reschedules, that each button opens the
 * expected picker or system settings screen, and that the status texts refresh on resume. The
 * controller is kept so tests can pause and resume the screen.
 */
package com.zalvitra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class SettingsTest extends AppTest {
    /**
     * Kept so tests can replay pause and resume, which makes the screen refresh.
     */
    ActivityController<ReminderSettingsActivity> screen;
    ReminderSettingsActivity a;

    void open() {
        screen = Robolectric.buildActivity(ReminderSettingsActivity.class).setup();
        a = screen.get();
    }

    TextView view(String text) { return find(a.getWindow().getDecorView(), text); }

    /** The switch on the row titled so. */
    Switch switchOf(String title) {
        // The title sits in a group inside the row, so two parents up is the row, and the switch
        // is the row's last child.
        ViewGroup row = (ViewGroup) view(title).getParent().getParent();
        return (Switch) row.getChildAt(row.getChildCount() - 1);
    }

    /** The value shown on the arrow row titled so. */
    String valueOf(String title) {
        // The title and the value are siblings, and the value is the second child.
        return ((TextView) ((ViewGroup) view(title).getParent()).getChildAt(1)).getText().toString();
    }

    Intent started() { return shadowOf(a).getNextStartedActivity(); }

    @Test
    public void switchesSaveTheirSettingAndReschedule() throws Exception {
        // A1 is mine and Z1 belongs to 张师傅. Master switch off empties the registry, switching it
        // back on restores A1 only, and turning owner-only off adds Z1.
        saveOrders(order("A1", "pending", day(1), "15:00"),
                order("Z1", "pending", day(1), "16:00").put("assignee", "张师傅"));
        open();
        switchOf("总开关").performClick();
        assertFalse(store.enabled());
        assertEquals("[]", store.alarmListJson());
        switchOf("总开关").performClick();
        assertTrue(store.enabled());
        assertEquals(1, new JSONArray(store.alarmListJson()).length());

        switchOf("只提醒我负责的单").performClick();
        assertFalse(store.ownerOnly());
        assertEquals(2, new JSONArray(store.alarmListJson()).length());

        switchOf("震动").performClick();
        assertFalse(store.vibrate());
    }

    @Test
    public void leadTimeDialogSavesHoursRelabelsAndReschedules() throws Exception {
        saveOrders(order("A1", "pending", day(1), "15:00"));
        open();
        assertEquals("上门前 3 小时", valueOf("上门服务提醒"));
        ((View) view("上门服务提醒").getParent()).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Four lead-time choices; item 1 is two hours, so the 15:00 appointment now rings at
        // 13:00.
        assertEquals(4, d.getListView().getAdapter().getCount());
        shadowOf(d).clickOnItem(1);
        assertEquals(2, store.hoursBefore());
        assertEquals("上门前 2 小时", valueOf("上门服务提醒"));
        assertEquals(java.util.List.of("A1@" + at(day(1), "13:00")), orderAlarms());
    }

    @Test
    public void ringtonePickerCarriesCurrentAndSavesPicked() {
        open();
        assertEquals("系统默认闹铃", valueOf("提醒铃声"));
        ((View) view("提醒铃声").getParent()).performClick();
        Intent pick = started();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        // With no stored choice, the picker opens with the default alarm URI marked as current.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                pick.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        Uri picked = Uri.parse("content://media/internal/audio/media/7");
        // The activity reads the picked sound's title, so the shadow player needs media info for
        // that URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, picked), new ShadowMediaPlayer.MediaInfo());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), store.ringtoneUri());
        assertEquals(RingtoneManager.getRingtone(app, picked).getTitle(app), valueOf("提醒铃声"));

        // A result without a picked URI leaves the stored choice unchanged.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals(picked.toString(), store.ringtoneUri());
    }

    @Test
    public void instantTestOpensAlarmScreenAsTest() {
        open();
        view("立即测试提醒").performClick();
        Intent i = started();
        assertEquals(AlarmActivity.class.getName(), i.getComponent().getClassName());
        Activity alarm = Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
        View root = alarm.getWindow().getDecorView();
        assertNotNull(find(root, "测试提醒"));
        assertNotNull(find(root, "这是一条测试提醒"));
        // The test alarm screen has no snooze button.
        assertNull(find(root, "10 分钟后再提醒"));
    }

    @Test
    public void tenSecondTestArmsARealAlarmThatRings() throws Exception {
        open();
        long before = System.currentTimeMillis();
        // Arms a real alarm ten seconds after the click, so the trigger minus ten seconds lies
        // between the clock readings taken around it. A toast confirms it.
        view("10 秒后真实响铃测试").performClick();
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmOf("__test10s__");
        long ring = alarm.getTriggerAtMs() - 10_000L;
        assertTrue(before <= ring && ring <= after);
        assertNotNull(ShadowToast.getLatestToast());

        // Firing it goes through AlarmReceiver, which starts the test-titled screen and posts a
        // full-screen notification under the __test10s__ key.
        shadowOf(am).fireAlarm(alarm);
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("测试提醒 · 订单管家", shown.getStringExtra("title"));
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(("order" + "__test10s__").hashCode()).fullScreenIntent);
    }

    @Test
    public void pendingDrawerListsRegistryByRingTimeAndToggles() throws Exception {
        open();
        // With an empty registry the drawer shows only its empty-state line.
        assertNotNull(view("当前没有待响的上门提醒"));

        // B1 is saved first but rings later, so the rows list A1 (day 1) before B1 (day 3) by ring
        // time.
        saveOrders(order("B1", "pending", day(3), "15:00").put("cname", "周先生"),
                order("A1", "pending", day(1), "15:00").put("cname", "陈女士"));
        AlarmScheduler.rescheduleAll(app);
        // The drawer reads the registry on resume.
        screen.pause().resume();   // refreshed on resume
        TextView head = view("待响的上门提醒（共 2 个）");
        ViewGroup rows = (ViewGroup) ((ViewGroup) head.getParent()).getChildAt(1);
        // The rows start collapsed, and each tap on the header toggles them.
        assertEquals(View.GONE, rows.getVisibility());
        head.performClick();
        assertEquals(View.VISIBLE, rows.getVisibility());
        String first = ((TextView) rows.getChildAt(0)).getText().toString();
        assertTrue(first, first.contains("陈女士") && first.contains("（上门 "));
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().contains("周先生"));
        head.performClick();
        assertEquals(View.GONE, rows.getVisibility());
    }

    @Test
    public void permissionButtonsOpenSettingsAndStatusRefreshesOnResume() {
        open();
        view("通知权限").performClick();
        Intent n = started();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", n.getAction());
        assertEquals(app.getPackageName(), n.getStringExtra("android.provider.extra.APP_PACKAGE"));

        view("闹钟与提醒权限").performClick();
        Intent x = started();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", x.getAction());
        assertEquals("package:" + app.getPackageName(), x.getDataString());

        view("电池优化白名单").performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());

        view("自启动管理").performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
        assertEquals("请在应用信息中开启“自启动/后台运行”", ShadowToast.getTextOfLatestToast());

        // At first the status texts report exact alarms off and no battery-optimization exemption.
        assertTrue(view("闹钟与提醒权限").getText().toString().contains("未开启"));
        assertTrue(view("电池优化白名单").getText().toString().contains("未加入"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // The status texts are re-read on resume after the shadows change.
        screen.pause().resume();
        assertTrue(view("闹钟与提醒权限").getText().toString().contains("已开启"));
        assertTrue(view("电池优化白名单").getText().toString().contains("已加入"));

        view("电池优化白名单").performClick();
        // Once exempt, the battery button only toasts and opens nothing.
        assertNull(started());
        assertEquals("已在电池优化白名单中，无需再设置", ShadowToast.getTextOfLatestToast());
    }
}
