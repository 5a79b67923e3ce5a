/*
 * Handles a fired order alarm. It drops it unless reminders are on and, except for the test id,
 * the order still yields an alarm time near now. It then opens AlarmActivity directly and also
 * posts a high-priority alarm notification whose full-screen intent opens the same activity. The
 * notification id and PendingIntent request code are both (kind + orderId).hashCode(), which
 * AlarmActivity later cancels. Finally it removes the order from the alarm registry that
 * AlarmScheduler.rescheduleAll writes.
 */
package com.zalvitra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * 到点触发：
 * 启动闹钟 Activity（全屏/锁屏）并发出全屏通知，再把提醒记录移出注册表。
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String kind = intent.getStringExtra(AlarmScheduler.EXTRA_KIND);
        String orderId = intent.getStringExtra(AlarmScheduler.EXTRA_ORDER_ID);
        if (orderId == null) orderId = "";

        // Any kind other than order, including a missing one, is ignored.
        if (!AlarmScheduler.KIND_ORDER.equals(kind)) return;

        ReminderStore store = new ReminderStore(context);
        // With reminders switched off, nothing rings and the registry is left as it was.
        if (!store.enabled()) return;

        // 触发前二次校验：订单已删除、状态或派单已变时不再拉铃。
        boolean isTest = "__test10s__".equals(orderId);
        // The test id skips both the order lookup and the time check.
        org.json.JSONObject ord = isTest ? null : store.orderById(orderId);
        if (!isTest) {
            if (ord == null) return;                      // 已无此单 → 不再拉铃
            // Recomputes the alarm time with the current settings and clock. A snoozed alarm
            // passes only while it fires within 30 minutes of that time. For example, if the
            // computed time is 18:00, a snooze firing at 18:10 rings, but one at 18:40 is dropped.
            long expected = AlarmScheduler.expectedAlarmAt(store, ord, System.currentTimeMillis());
            if (expected < 0) return;                     // 订单状态/派单已变
            // 允许 ±30 分钟偏差，超出则视为陈旧闹钟
            if (Math.abs(System.currentTimeMillis() - expected) > 30L * 60_000L) return;
        }

        String title = isTest ? "测试提醒 · 订单管家" : "工单提醒 · 即将上门";
        String msg;
        if (isTest) {
            msg = "这是 10 秒前设定的真实闹钟测试。\n" +
                  "能听到/看到，说明系统会正常叫醒订单管家。";
        } else {
            // Built from the order fields, with 客户 shown when cname is missing.
            msg = ord.optString("cname", "客户") + " · " + ord.optString("type", "") + "\n"
                  + ord.optString("date") + " " + ord.optString("time") + " 上门";
        }

        // 1) 直接拉闹钟界面
        Intent actIntent = new Intent(context, AlarmActivity.class);
        actIntent.putExtra(AlarmScheduler.EXTRA_KIND, kind);
        actIntent.putExtra(AlarmScheduler.EXTRA_ORDER_ID, orderId);
        actIntent.putExtra("title", title);
        actIntent.putExtra("msg", msg);
        actIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Failures of the direct start are swallowed. The full-screen intent below targets the
        // same activity, so the alarm can still appear through the notification.
        try { context.startActivity(actIntent); } catch (Exception ignored) {}

        // The request code equals the notification id. FLAG_UPDATE_CURRENT refreshes the extras
        // when a PendingIntent with that code already exists.
        PendingIntent pi = PendingIntent.getActivity(context,
                (kind + orderId).hashCode(), actIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // 铃声 URI + vibrate 开关组合成渠道 id 后缀，变化时新渠道生效。
        android.net.Uri pickedUri = store.ringtoneUri().isEmpty()
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                : android.net.Uri.parse(store.ringtoneUri());
        boolean vib = store.vibrate();
        // The mask keeps the hash non-negative, so no minus sign appears in the id. The system
        // keeps a channel's sound and vibration fixed once the channel is created, so each sound
        // and vibrate combination gets its own id, for example qgj_alarm_<hash>_v when vibration
        // is on.
        String channelId = "qgj_alarm_" + (pickedUri.toString().hashCode() & 0x7fffffff)
                + (vib ? "_v" : "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = ApiCompat.createChannel(
                    channelId, "工单提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("上门前提醒");
            ch.setVibrationPattern(new long[]{0, 800, 500, 800});   // a pattern turns vibration on,
            ch.enableVibration(vib);                                // so the setting comes after it
            ch.setSound(pickedUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 启用 LED 灯作视觉提醒
            ch.enableLights(true);
            ch.setLightColor(0xFF0000FF);
            nm.createNotificationChannel(ch);
        }

        android.app.Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.createBuilder(context, channelId)
                : new android.app.Notification.Builder(context);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(title)
         .setContentText(msg)
         .setStyle(new android.app.Notification.BigTextStyle().bigText(msg))
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setFullScreenIntent(pi, true)
         .setPriority(android.app.Notification.PRIORITY_MAX)
         .setCategory(Notification.CATEGORY_ALARM);

        // Posting under an existing id replaces that notification rather than adding a second one.
        nm.notify((kind + orderId).hashCode(), b.build());

        // 2) 从闹钟注册表里移除（一次性闹钟已触发）
        if (!"__test10s__".equals(orderId)) {
            try {
                // Rebuilds the list without entries whose id matches this order, and entries that
                // are not objects are dropped. If the stored JSON cannot be parsed, the exception
                // is caught and the registry stays unchanged.
                org.json.JSONArray arr = new org.json.JSONArray(store.alarmListJson());
                org.json.JSONArray kept = new org.json.JSONArray();
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    if (orderId.equals(o.optString("id"))) continue;
                    kept.put(o);
                }
                store.saveAlarmList(kept.toString());
            } catch (Exception ignored) {}
        }
    }
}
