/*
 * Shows a full-screen alarm for one reminder, over the lock screen and with the screen turned on.
 * It reads the kind, order id, title and message from the launching intent, which AlarmReceiver
 * fills in. It starts a looping alarm sound and vibration from the current ReminderStore settings
 * before it builds the layout. The layout is built in code: bell, title, an order card and one or
 * two buttons. Every way out, whether a button or onDestroy, stops the sound and cancels the
 * notification whose id is the hash of kind plus order id.
 */
package com.zalvitra.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 闹钟全屏页：锁屏/息屏亮屏显示，循环播放闹钟音 + 震动，
 * 点"知道了"可关闭（停止响铃并从通知栏移除该条提醒）。
 */
public class AlarmActivity extends Activity {

    /**
     * Holds the player while it rings. startSound replaces it on each playback attempt, and
     * stopSound releases it and sets it to null, so calling stopSound twice does nothing.
     */
    private android.media.MediaPlayer mp;  // 循环播放闹钟音
    private android.os.Vibrator vb;
    /**
     * kind and orderId together make the notification key. They must match the values
     * AlarmReceiver used for nm.notify, or cancelNotify removes nothing.
     */
    private String kind = AlarmScheduler.KIND_ORDER;
    private String orderId = "";

    /**
     * Converts dp to pixels using the display density, and the cast truncates the result. For
     * example, 24 at density 2.75 gives 66.0, which becomes 66 px; 24 at density 1.5 gives 36 px.
     */
    public static int dp(Activity activity, int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i,
                activity.getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1) 穿锁屏 + 息屏亮屏 + 保持屏幕常亮
        Window w = getWindow();
        // From O_MR1 on, showing over the lock screen and waking the screen go through ApiCompat.
        // Older versions use the FLAG_SHOW_WHEN_LOCKED and FLAG_TURN_SCREEN_ON window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ApiCompat.setShowWhenLocked(this, true);
            ApiCompat.setTurnScreenOn(this, true);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                     | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Applied on every version, so the screen stays lit while the alarm window is showing.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 1.5) 状态栏 / 导航栏染品牌色
        w.setStatusBarColor(Color.parseColor("#1D2088"));
        w.setNavigationBarColor(Color.parseColor("#1D2088"));

        // Missing extras fall back to KIND_ORDER and an empty id, the same defaults AlarmReceiver
        // uses. This keeps the key in cancelNotify a well-defined string.
        kind = getIntent().getStringExtra(AlarmScheduler.EXTRA_KIND);
        if (kind == null) kind = AlarmScheduler.KIND_ORDER;
        orderId = getIntent().getStringExtra(AlarmScheduler.EXTRA_ORDER_ID);
        if (orderId == null) orderId = "";
        String title   = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("msg");
        if (title == null || title.isEmpty()) title = "订单管家提醒";
        if (message == null || message.isEmpty()) message = "您有新的提醒";

        // 2) 实际拉铃时刻的开关/铃声读最新 prefs
        ReminderStore store = new ReminderStore(this);
        // Sound starts before any view is built, and the settings are read from the store now, not
        // at scheduling time, so a changed ringtone or vibrate switch takes effect.
        startSound(store);

        // 3) 界面：强调订单明细
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#1D2088"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(this, 24), dp(this, 40), dp(this, 24), dp(this, 30));
        // A ScrollView wraps the column, so on short screens or with large fonts the buttons can
        // still be scrolled into view.
        scroll.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // 顶部：白色大铃铛图标
        ImageView bell = new ImageView(this);
        bell.setImageResource(R.drawable.ic_bell_white);
        LinearLayout.LayoutParams bellLp = new LinearLayout.LayoutParams(dp(this, 64), dp(this, 64));
        root.addView(bell, bellLp);

        // 标题：白字大号
        TextView ttl = new TextView(this);
        ttl.setText(title);
        ttl.setTextColor(Color.WHITE);
        ttl.setTextSize(22);
        ttl.setGravity(Gravity.CENTER);
        ttl.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams ttlLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ttlLp.topMargin = dp(this, 14);
        root.addView(ttl, ttlLp);

        // 订单明细白色长卡片
        buildOrderCard(root, store, orderId, message);

        // "知道了"按钮:品牌色字 + 白色填充
        Button ok = new Button(this);
        ok.setText("知道了");
        ok.setTextColor(Color.parseColor("#1D2088"));
        ok.setTextSize(17);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(Color.WHITE);
        btnBg.setCornerRadius(dp(this, 14));
        ok.setBackground(btnBg);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 54));
        btnLp.topMargin = dp(this, 30);
        root.addView(ok, btnLp);
        // Removes the notification first, then finishes. onDestroy stops the sound and repeats the
        // cancel.
        ok.setOnClickListener(v -> { cancelNotify(); finish(); });

        // 4) 推迟 10 分钟再提醒（非测试才显示）
        if (!"__test10s__".equals(orderId)) {
            Button snoozeBtn = new Button(this);
            snoozeBtn.setText("10 分钟后再提醒");
            snoozeBtn.setTextColor(Color.WHITE);
            snoozeBtn.setTextSize(15);
            GradientDrawable sbg = new GradientDrawable();
            sbg.setColor(Color.TRANSPARENT);
            sbg.setCornerRadius(dp(this, 14));
            sbg.setStroke(dp(this, 1), Color.parseColor("#99FFFFFF"));  // 半透明白边
            snoozeBtn.setBackground(sbg);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 50));
            slp.topMargin = dp(this, 12);
            root.addView(snoozeBtn, slp);
            snoozeBtn.setOnClickListener(v -> {
                // Schedules a new alarm about ten minutes later under the order id's hash as
                // request code, then dismisses this one.
                AlarmScheduler.snooze(this, kind, orderId);
                cancelNotify(); finish();
            });
        }

        setContentView(scroll);
    }

    private void stopSound() {
        // Each release runs in its own try, so a failure stopping the player still lets the
        // vibrator be cancelled.
        try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception e) {}
        mp = null;
        try { if (vb != null) vb.cancel(); } catch (Exception e) {}
        vb = null;
    }

    /** 同步移除通知栏里的该条提醒 */
    private void cancelNotify() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is (kind + orderId).hashCode(), the same expression AlarmReceiver passes to
            // nm.notify. For example, kind "order" and id "A1" both hash the string "orderA1".
            if (nm != null) nm.cancel((kind + orderId).hashCode());
        } catch (Exception e) {}
    }

    /**
     * Also covers leaving by Back or the system destroying the activity, so sound never outlives
     * the screen.
     */
    @Override
    protected void onDestroy() { super.onDestroy(); stopSound(); cancelNotify(); }

    // ----------------------------------------------------------------
    // 工具方法
    // ----------------------------------------------------------------

    private TextView lbl(String t, int s, int color, boolean bold, int topDp) {
        // Makes a full-width label. s goes to setTextSize, which takes sp, and topDp becomes the
        // top margin in pixels through dp.
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(s);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(this, topDp);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * White rounded vertical container with an 18 dp gap above it.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(this, 16), dp(this, 14), dp(this, 16), dp(this, 14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(this, 16));
        c.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(this, 18);
        c.setLayoutParams(lp);
        return c;
    }

    /** 订单明细白色卡片；找不到订单时显示传入的提醒文字 */
    private void buildOrderCard(LinearLayout root, ReminderStore store, String orderId, String fallbackMsg) {
        LinearLayout card = card();
        // The order is looked up by id. A null result leads to the fallback branch, which shows
        // only fallbackMsg.
        org.json.JSONObject ord = store.orderById(orderId);
        if (ord != null) {
            String date = ord.optString("date", "");
            String time = ord.optString("time", "");
            // trim removes the stray space when the date or time is missing. If both are empty,
            // the line shows 未填写 instead.
            String apptStr = (date + " " + time).trim();
            String address = ord.optString("address", "");
            String status = ord.optString("status", "");
            // Only the two codes pending and retest get Chinese labels; any other status is shown
            // as stored.
            if ("pending".equals(status)) status = "待服务";
            else if ("retest".equals(status)) status = "复检";

            card.addView(lbl("预约时间：" + (apptStr.isEmpty() ? "未填写" : apptStr), 14, 0xFF4b5563, false, 0));
            // When the order has no address, the address line is left out and the status line
            // follows the time line directly.
            if (!address.isEmpty())
                card.addView(lbl("地址：" + address, 14, 0xFF4b5563, false, 6));
            card.addView(lbl("状态：" + status + "（打开 App 处理）", 13, 0xFF6b7280, false, 10));
        } else {
            card.addView(lbl(fallbackMsg, 16, 0xFF1f2937, false, 0));
        }
        root.addView(card);
    }

    private android.net.Uri resolveRingtone(ReminderStore store) {
        // Tries the stored URI first, then the default alarm sound, then the default notification
        // sound. It can still return null when none of them exists.
        String raw = store.ringtoneUri();
        android.net.Uri uri = null;
        if (raw != null && !raw.isEmpty()) {
            // A stored string that fails to parse is ignored, so the defaults are used.
            try { uri = android.net.Uri.parse(raw); } catch (Exception e) {}
        }
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        return uri;
    }

    private void startSound(ReminderStore store) {
        // 声音用 MediaPlayer + USAGE_ALARM 循环播放
        // A stored sound that was deleted or can't be read fails to load; the default alarm sound
        // is then tried. If both fail the alarm is silent, but vibration still starts.
        for (android.net.Uri uri : new android.net.Uri[] {resolveRingtone(store),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)}) {
            try {
                mp = new android.media.MediaPlayer();
                mp.setDataSource(this, uri);
                mp.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Looping keeps it ringing until stopSound runs.
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                break;
            } catch (Exception e) { if (mp != null) mp.release(); mp = null; }
        }
        // Vibration depends only on the vibrate setting, not on whether any sound could be played.
        if (store.vibrate()) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    android.os.VibratorManager vm = (android.os.VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    vb = vm.getDefaultVibrator();
                } else {
                    vb = (android.os.Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                }
                // The timings are: wait 0 ms, vibrate 800 ms, pause 500 ms, vibrate 800 ms. A
                // repeat index of 0 loops the whole pattern until stopSound cancels it.
                long[] p = {0, 800, 500, 800};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    vb.vibrate(VibrationEffect.createWaveform(p, 0));
                else
                    vb.vibrate(p, 0);
            } catch (Exception ignored) {}
        }
    }
}
