/*
 * Refreshes the stored order list in the background on a self-renewing 15-minute alarm. Each
 * broadcast books the next alarm, then runs syncOnce on a new thread while goAsync keeps the
 * receiver alive. syncOnce fetches the orders with the saved token, keeps only the fields
 * reminders use, saves them with the existing name and calls AlarmScheduler.rescheduleAll. A
 * rejected token clears the store; other failures leave it untouched until the next run.
 */
package com.zalvitra.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台静默同步订单表：每 15 分钟醒一次，拿 token 拉一遍服务订单写进本地，并重排所有闹钟。
 * 无需任何界面，由 AlarmManager 触发，每次收到广播时先排好下一次。
 */
public class SyncReceiver extends BroadcastReceiver {
    /**
     * 15 × 60 × 1000 = 900000 ms between syncs.
     */
    private static final long INTERVAL = 15 * 60 * 1000L;   // 15 分钟
    private static final int REQ_SYNC = 700010;

    /** 自己排下一次同步（无精确闹钟权限时降级为非精确） */
    public static void scheduleNext(Context ctx) {
        AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, SyncReceiver.class);
        // The fixed request code and identical intent return the same PendingIntent each time, so
        // a new alarm replaces the pending one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQ_SYNC, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = System.currentTimeMillis() + INTERVAL;
        try {
            // On Android 12 and later exact alarms need a permission the user can withdraw;
            // without it an inexact alarm is set, which may fire late.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);   // 无精确权限降级
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception e) {
            // If setting the alarm throws, one inexact attempt follows; if that also fails, the
            // chain stops until scheduleNext is called again.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi); } catch (Exception ignored) {}
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // 先把下一次排上（一次性精确闹钟要接力），再去同步本次的新单
        scheduleNext(ctx);
        final PendingResult pr = goAsync();
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try { syncOnce(app); } catch (Exception ignored) {}
                // Reached even when syncOnce throws, because the exception is caught first;
                // skipping finish would leave the broadcast open.
                pr.finish();
            }
        }).start();
    }

    /** 拉一遍 /api/orders，存本地（保留 meName），并重排闹钟 */
    static void syncOnce(Context ctx) {
        ReminderStore store = new ReminderStore(ctx);
        String token = store.getToken();
        if (token.isEmpty()) return;       // 没传过 token → 静默跳过
        HttpURLConnection conn = null;
        try {
            // For example, a home_url ending in "/web" becomes one ending in "/api/orders"; every
            // occurrence of "/web" is replaced.
            String url = ctx.getString(R.string.home_url).replace("/web", "/api/orders");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", token);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) {   // token 失效
                // 清掉本地 token+老单子，再重排闹钟
                store.save("", "[]", "");
                AlarmScheduler.rescheduleAll(ctx);
                return;
            }
            // Any other non-200 status returns without changing the stored orders or the alarms.
            if (code != 200) return;

            InputStream in = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();

            // 只落"提醒用得到"的字段（id/status/日期时间/客户信息/归属标志）
            // isHolder 等归属标志供 ReminderStore.isMyOrder 判断是不是我的单
            JSONArray src = new JSONArray(sb.toString());
            JSONArray lite = new JSONArray();
            for (int i = 0; i < src.length(); i++) {
                JSONObject o = src.optJSONObject(i);
                if (o == null) continue;
                JSONObject po = new JSONObject();
                po.put("id", o.optString("id"));
                po.put("status", o.optString("status"));
                po.put("date", o.optString("date"));
                po.put("time", o.optString("time"));
                po.put("scheduled", o.optBoolean("scheduled"));
                po.put("cname", o.optString("cname"));
                po.put("type", o.optString("type"));
                po.put("address", o.optString("address"));
                po.put("assignee", o.optString("assignee"));        // 无归属标志时按名字比对兜底
                po.put("assigneeOpenid", o.optString("assigneeOpenid"));  // 判断单子有没有负责人
                po.put("isHolder", o.optBoolean("isHolder"));
                po.put("isBoss", o.optBoolean("isBoss"));           // 我是机构所有者
                po.put("isRawCreator", o.optBoolean("isRawCreator")); // 历史创建者兜底
                lite.put(po);
            }
            // Passing store.meName() back keeps the saved name, since save overwrites all three
            // keys.
            store.save(token, lite.toString(), store.meName());
            AlarmScheduler.rescheduleAll(ctx);   // 新表写入后马上重排
        } catch (Exception ignored) {
            // 这次失败没关系，15 分钟后再来
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
