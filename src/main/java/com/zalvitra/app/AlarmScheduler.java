/*
 * Turns stored orders into AlarmManager alarms that deliver broadcasts to AlarmReceiver.
 * expectedAlarmAt decides whether an order gets an alarm and when; the receiver calls it again at
 * fire time to reject stale alarms. rescheduleAll sets an alarm for each qualifying order,
 * rewrites the alarm registry and refreshes a silent count notification for unscheduled orders.
 * snooze and scheduleTest go through the same private schedule method, which uses an exact alarm
 * when it may and an inexact one otherwise.
 */
package com.zalvitra.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 真闹钟调度器：为生效订单设置 AlarmManager 闹钟，并同步待约角标。
 * 启用仅本人订单时，只处理本人的订单。
 */
public class AlarmScheduler {

    /**
     * These extra keys and the kind value are shared by AlarmReceiver and AlarmActivity, which
     * read the same names.
     */
    public static final String KIND_ORDER = "order";

    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_ORDER_ID = "orderId";

    private static final String BADGE_CHANNEL = "qgj_badge";
    /**
     * A fixed id, so each badge update replaces the single notification, and a count of zero can
     * cancel it.
     */
    private static final int BADGE_NOTIFY_ID = 900001;

    /** 按提醒偏好和订单内容，算出该叫醒用户的时刻（<0=不提醒） */
    public static long expectedAlarmAt(ReminderStore store, org.json.JSONObject o, long now) {
        if (o == null) return -1;
        String st = o.optString("status");
        // pending always qualifies, but retest qualifies only when scheduled is true. Any other
        // status returns -1.
        if (!"pending".equals(st) && !("retest".equals(st) && o.optBoolean("scheduled"))) return -1;
        if (store.ownerOnly() && !store.isMyOrder(o)) return -1;
        long apptMs;
        try {
            // The date and time are parsed in the device's default time zone. A missing time
            // leaves a trailing space, the parse fails and the method returns -1.
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
            java.util.Date d = f.parse(o.optString("date") + " " + o.optString("time"));
            if (d == null) return -1;
            apptMs = d.getTime();
        } catch (Exception e) { return -1; }
        if (apptMs <= now) return -1;
        // hoursBefore is in hours. For example, an appointment at 10:00 with 2 hours before gives
        // 08:00, which needs no night shift.
        long alarmMs = apptMs - store.hoursBefore() * 3600_000L;
        // 夜间（20:00 至次日 07:00）的提醒提前到当晚 20:00。
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(alarmMs);
        int hr = c.get(java.util.Calendar.HOUR_OF_DAY);
        // For example, a computed 06:00 has hour 6 and below 7, so it moves back one day and
        // becomes 20:00 the evening before. A computed 22:30 becomes 20:00 the same day. Either
        // shift can land earlier than now.
        if (hr >= 20 || hr < 7) {
            if (hr < 7) c.add(java.util.Calendar.DAY_OF_YEAR, -1);
            c.set(java.util.Calendar.HOUR_OF_DAY, 20);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            alarmMs = c.getTimeInMillis();
        }
        return alarmMs;
    }

    /** 全量重排：为有效订单设闹钟并记入注册表；同步待约角标 */
    public static synchronized void rescheduleAll(Context ctx) {
        // The class-level lock stops two runs from interleaving alarm setup and registry writes.
        ReminderStore store = new ReminderStore(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        org.json.JSONArray list = store.orders();
        long now = System.currentTimeMillis();
        org.json.JSONArray reg = new org.json.JSONArray();
        // When reminders are off, no alarms are set and an empty registry is saved. Alarms set
        // earlier are not cancelled here; AlarmReceiver checks the enabled switch when they fire.
        if (store.enabled()) {
            for (int i = 0; i < list.length(); i++) {
                org.json.JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                long alarmMs = expectedAlarmAt(store, o, now);
                // This drops times that the night shift moved into the past. For example, an
                // appointment at 08:00 tomorrow with 2 hours before becomes 20:00 today, which is
                // skipped when it is already 21:00.
                if (alarmMs < 0 || alarmMs < now) continue;
                // The request code is the id's hash, so scheduling the same order again, or
                // snoozing it, replaces its pending alarm instead of adding another.
                schedule(ctx, am, alarmMs, KIND_ORDER, o.optString("id"), o.optString("id").hashCode());
                try {
                    org.json.JSONObject r = new org.json.JSONObject();
                    r.put("at", alarmMs); r.put("id", o.optString("id"));
                    r.put("cname", o.optString("cname", "客户"));
                    r.put("type", o.optString("type", ""));
                    r.put("appt", o.optString("date") + " " + o.optString("time"));
                    r.put("status", o.optString("status"));
                    reg.put(r);
                } catch (Exception ignored) {}
            }
        }
        // 注册表只记真实排进系统闹钟的订单
        store.saveAlarmList(reg.toString());

        // 待约数量角标
        int unsched = 0;
        // Counts orders with status unsched, using the same own-orders filter as the alarms.
        for (int i = 0; i < list.length(); i++) {
            org.json.JSONObject o = list.optJSONObject(i);
            if (o != null && "unsched".equals(o.optString("status"))) {
                if (store.ownerOnly() && !store.isMyOrder(o)) continue;
                unsched++;
            }
        }
        updateBadgeNotification(ctx, unsched);
    }

    /** 待约提醒：无声，靠数量角标感知 */
    private static void updateBadgeNotification(Context ctx, int count) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // A count of zero or less removes the badge notification instead of posting it.
            if (count <= 0) { nm.cancel(BADGE_NOTIFY_ID); return; }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ApiCompat.prepareChannels();
                NotificationChannel ch = ApiCompat.createChannel(
                        BADGE_CHANNEL, "待办角标", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setShowBadge(true);
                ch.setSound(null, null); ch.enableVibration(false);
                nm.createNotificationChannel(ch);
            }
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.Intent li = pm.getLaunchIntentForPackage(ctx.getPackageName());
            // The launch intent may be null, and then the notification is posted without a tap
            // action.
            android.app.PendingIntent pi = li != null ? android.app.PendingIntent.getActivity(ctx, 0, li, android.app.PendingIntent.FLAG_IMMUTABLE) : null;

            android.app.Notification.Builder b = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                    ? ApiCompat.createBuilder(ctx, BADGE_CHANNEL) : new android.app.Notification.Builder(ctx);
            // setNumber carries the count for launcher badges. setOnlyAlertOnce keeps later
            // updates of the same notification from alerting again.
            b.setSmallIcon(android.R.drawable.ic_dialog_info)
             .setContentTitle("订单管家")
             .setContentText("有 " + count + " 单待预约")
             .setNumber(count).setOnlyAlertOnce(true).setAutoCancel(true);
            if (pi != null) b.setContentIntent(pi);
            nm.notify(BADGE_NOTIFY_ID, b.build());
        } catch (Exception ignored) {}
    }

    /** 10 秒后触发一次测试闹钟 */
    public static void scheduleTest(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // A fixed request code, so tapping the test again replaces the pending test alarm.
        schedule(ctx, am, System.currentTimeMillis() + 10_000L, KIND_ORDER,
                "__test10s__", 999001);
    }

    private static final long SNOOZE_MS = 10 * 60_000L;   // 「10 分钟后再提醒」

    /** 「10 分钟后再提醒」：真闹钟稍后再响一次 */
    public static void snooze(Context ctx, String kind, String orderId) {
        // Empty ids and the test id are ignored, so the test alarm can never be snoozed.
        if (orderId == null || orderId.isEmpty() || "__test10s__".equals(orderId)) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long at = System.currentTimeMillis() + SNOOZE_MS;
        schedule(ctx, am, at, kind, orderId, orderId.hashCode());
    }

    private static void schedule(Context ctx, AlarmManager am, long triggerAtMs,
                                 String kind, String orderId, int reqCode) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.putExtra(EXTRA_KIND, kind);
        i.putExtra(EXTRA_ORDER_ID, orderId);
        // The same request code with FLAG_UPDATE_CURRENT updates the extras of an existing
        // PendingIntent. Setting it again on AlarmManager replaces that alarm's time.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // From S on, without exact-alarm permission, the alarm is inexact and may fire late. A
            // SecurityException from the exact call falls back to the same inexact call, and if
            // that fails too, no alarm is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // 无精确闹钟权限：退化为非精确闹钟
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            } else {
                // 精确闹钟：到点唤醒、doze 下可触发
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            }
        } catch (SecurityException ignored) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi); } catch (Exception e) {}
        }
    }
}
