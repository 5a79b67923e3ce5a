/*
 * Builds a scrolling settings screen for order reminders entirely in code. Each choice is read
 * from and written to a ReminderStore, and AlarmScheduler is asked to reschedule when a choice
 * affects which alarms fire. onCreate assembles cards from small row and button builders, some of
 * which hand views back through fields (arrowRowValue and the btn*Perm fields) that must be read
 * right after the builder call. onResume rereads system permission states and the pending-alarm
 * list, so the labels update when the user comes back from system settings. The ringtone choice
 * goes out to the system picker and returns through onActivityResult, while each permission button
 * tries a specific settings screen and falls back to the app details page.
 */
package com.zalvitra.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class ReminderSettingsActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the ringtone picker's result;
     * results with any other code are ignored there.
     */
    private static final int REQ_RINGTONE = 2001;
    private ReminderStore store;
    private TextView tvHours, tvRingtone;

    /**
     * Converts density-independent pixels to raw pixels for this screen: at density 2.0, dp(c,16)
     * gives 32, and any fractional result is truncated by the int cast.
     */
    public static int dp(Context c, int d) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d, c.getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // The store must exist before any row is built, because the rows take their initial values
        // from it.
        store = new ReminderStore(this);
        getWindow().setStatusBarColor(Color.parseColor("#F4F6FB"));
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#F4F6FB"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(this,16), dp(this,10), dp(this,16), dp(this,30));
        // The root column is the ScrollView's single child, so the whole form scrolls as one unit.
        sv.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));

        // 顶栏：返回 + 居中标题
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = new TextView(this);
        back.setText("返回"); back.setTextSize(14); back.setTextColor(Color.parseColor("#002FA7"));
        back.setGravity(Gravity.CENTER); back.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable backBg = new GradientDrawable(); backBg.setColor(Color.WHITE);
        backBg.setCornerRadius(dp(this,8)); backBg.setStroke(1, Color.parseColor("#E4E8F1"));
        back.setBackground(backBg);
        top.addView(back, new LinearLayout.LayoutParams(dp(this,72), dp(this,34)));
        back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); }});
        TextView title = new TextView(this);
        title.setText("订单提醒设置"); title.setTextSize(18); title.setTextColor(Color.parseColor("#1f2937"));
        title.setTypeface(Typeface.DEFAULT_BOLD); title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(this,48), 1));
        top.addView(new TextView(this), new LinearLayout.LayoutParams(dp(this,44), dp(this,48)));  // 右侧占位使标题绝对居中
        root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(this,48)));

        // 主设置卡
        LinearLayout c1 = card();
        addSwitchRow(c1, "总开关", "关闭后不再接收任何提醒", store.enabled(), new OnToggle(){
            // The flag is persisted before rescheduleAll runs, so the rescheduling reads the new
            // value.
            public void onChange(boolean v){ store.setEnabled(v); AlarmScheduler.rescheduleAll(ReminderSettingsActivity.this); }});
        addDivider(c1);
        LinearLayout rowH = addArrowRow(c1, "上门服务提醒", "");
        // arrowRowValue always points at the value view of the most recently built arrow row, so
        // it must be read right after addArrowRow and before any other arrow row is added.
        tvHours = arrowRowValue;
        // Fills the hours text only now, since tvHours has just been bound.
        refreshHours();
        rowH.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ pickHours(); }});
        addDivider(c1);
        // Like the master switch, this persists and then reschedules every alarm; the vibrate
        // switch below only persists.
        addSwitchRow(c1, "只提醒我负责的单", "上门提醒只对我负责的单响；创建人不会因别人的单被吵", store.ownerOnly(),
                new OnToggle(){ public void onChange(boolean v){ store.setOwnerOnly(v); AlarmScheduler.rescheduleAll(ReminderSettingsActivity.this); }});
        root.addView(c1);

        // 提示音设置卡（手机自带音列表，非自定义录音）
        LinearLayout c2 = card();
        LinearLayout rowR = addArrowRow(c2, "提醒铃声", "");
        // This reuses arrowRowValue, which addArrowRow has just reassigned to this row's value
        // view. Moving this read after another addArrowRow call would bind tvRingtone to the wrong
        // row.
        tvRingtone = arrowRowValue;
        refreshRingtone();
        rowR.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ pickRingtone(); }});
        addDivider(c2);
        // Vibrate is saved without any rescheduling call.
        addSwitchRow(c2, "震动", "提醒时同时震动", store.vibrate(),
                new OnToggle(){ public void onChange(boolean v){ store.setVibrate(v); }});
        root.addView(c2);

        // 测试按钮：立即打开提醒页
        Button test = bigButton("立即测试提醒");
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(this,50));
        tp.topMargin = dp(this,18);
        root.addView(test, tp);
        test.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            Intent i = new Intent(ReminderSettingsActivity.this, AlarmActivity.class);
            i.putExtra(AlarmScheduler.EXTRA_KIND, AlarmScheduler.KIND_ORDER); i.putExtra(AlarmScheduler.EXTRA_ORDER_ID, "__test10s__");
            i.putExtra("title", "测试提醒"); i.putExtra("msg", "这是一条测试提醒，铃声和震动按当前设置生效。");
            startActivity(i);
        }});

        // 真实10秒后响铃测试
        Button test10 = bigButton("10 秒后真实响铃测试", "#16a34a");
        LinearLayout.LayoutParams p10 = new LinearLayout.LayoutParams(MATCH_PARENT, dp(this,50));
        p10.topMargin = dp(this,10); root.addView(test10, p10);
        test10.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            // Unlike the button above, this goes through AlarmScheduler.scheduleTest rather than
            // starting the alarm screen directly.
            AlarmScheduler.scheduleTest(ReminderSettingsActivity.this);
            Toast.makeText(ReminderSettingsActivity.this,
                "已设定：10 秒后响铃。现在锁屏或回桌面等着，能响说明系统通道正常。",
                Toast.LENGTH_LONG).show();
        }});

        // 待响提醒列表
        nextAlarmBox = new LinearLayout(this); nextAlarmBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams nap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        nap.topMargin = dp(this,12); root.addView(nextAlarmBox, nap);
        refreshNextAlarm();

        // 权限引导卡
        LinearLayout c3 = card();
        TextView t3 = new TextView(this);
        t3.setText("权限引导（建议全部开启，否则提醒可能不响）"); t3.setTextSize(14);
        t3.setTextColor(Color.parseColor("#1f2937")); t3.setTypeface(Typeface.DEFAULT_BOLD);
        c3.addView(t3);
        addPermButton(c3, "通知权限", new View.OnClickListener(){ public void onClick(View v){
            // If the notification settings screen cannot be started, the app details page is
            // opened instead.
            try { Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                  i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                  startActivity(i);
            } catch (Exception e) { openAppDetails(); }
        }});
        addPermButton(c3, "闹钟与提醒权限", new View.OnClickListener(){ public void onClick(View v){
            // The exact-alarm request screen is used only from Android S; older versions just get
            // a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try { startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        android.net.Uri.parse("package:" + getPackageName())));
                } catch (Exception e) { openAppDetails(); }
            } else { Toast.makeText(ReminderSettingsActivity.this, "当前系统无需此权限", Toast.LENGTH_SHORT).show(); }
        }});
        addPermButton(c3, "电池优化白名单", new View.OnClickListener(){ public void onClick(View v){
            // 先查实际状态，已加入则直接提示
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(ReminderSettingsActivity.this, "已在电池优化白名单中，无需再设置", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception ignore) {}
            // 没加入白名单：优先尝试官方直弹（Intent.resolveActivity 验证可用）
            boolean gotoBattery = false;
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        android.net.Uri.parse("package:" + getPackageName()));
                // A null resolveActivity means nothing handles the request, so the code skips to
                // the battery-optimization list instead of starting an unhandled intent.
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(i); gotoBattery = true;
                }
            } catch (Exception ignore) {}
            // 兜底：跳电池优化列表，让用户手动选「订单管家」设为不优化
            if (!gotoBattery) {
                try {
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    Toast.makeText(ReminderSettingsActivity.this, "请在列表中找到「订单管家」设为不优化", Toast.LENGTH_LONG).show();
                } catch (Exception e) { openAppDetails(); }
            }
        }});
        addPermButton(c3, "自启动管理", new View.OnClickListener(){ public void onClick(View v){ openAutoStart(); }});
        // The auto-start label is set once here with granted=true (grey subtext) because no state
        // check is made for it; btnAutoPerm was assigned inside addPermButton from its label
        // prefix.
        setPermText(btnAutoPerm, "自启动管理", "系统不开放检测，点我跳转手动确认", true);
        root.addView(c3);

        // The view tree is attached only after every card has been added to root.
        setContentView(sv);
    }

    private LinearLayout nextAlarmBox;
    /**
     * These fields are filled by addPermButton by matching the button text prefix; renaming a
     * label in onCreate without changing those prefixes leaves its field null, and the refresh
     * methods then skip that button silently.
     */
    private Button btnNotifyPerm, btnExactPerm, btnBatteryPerm, btnAutoPerm;

    /**
     * Each call returns a new white rounded card that already carries layout params with a 14dp
     * top margin, so root.addView(c) without params keeps the spacing.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(this,16), dp(this,6), dp(this,16), dp(this,10));
        GradientDrawable g = new GradientDrawable(); g.setColor(Color.WHITE);
        g.setCornerRadius(dp(this,14)); c.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.topMargin = dp(this,14);
        c.setLayoutParams(lp);
        return c;
    }
    private void addDivider(LinearLayout c) {
        View v = new View(this); v.setBackgroundColor(Color.parseColor("#EEF1F6"));
        c.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, 1));
    }
    /**
     * Builds a title/subtitle row with a tinted switch on the right; the subtitle line is left out
     * when sub is null or empty.
     */
    private void addSwitchRow(LinearLayout c, String title, String sub, boolean on, final OnToggle cb) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(this,10), 0, dp(this,10));
        LinearLayout txt = new LinearLayout(this); txt.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(this); t.setText(title); t.setTextSize(15); t.setTextColor(Color.parseColor("#1f2937"));
        txt.addView(t);
        if (sub != null && !sub.isEmpty()) {
            TextView s = new TextView(this); s.setText(sub); s.setTextSize(12); s.setTextColor(Color.parseColor("#9ca3af"));
            txt.addView(s);
        }
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Switch sw = new Switch(this); sw.setChecked(on);
        // 着色让开关对比清晰（开=蓝底白圆点，关=灰底白圆点）
        android.content.res.ColorStateList thumb = android.content.res.ColorStateList.valueOf(Color.WHITE);
        int[][] states = new int[][]{ new int[]{android.R.attr.state_checked}, new int[]{} };
        android.content.res.ColorStateList track = new android.content.res.ColorStateList(states, new int[]{
            Color.parseColor("#002FA7"), Color.parseColor("#D3D9E3")});
        sw.setThumbTintList(thumb); sw.setTrackTintList(track);
        // The listener is attached after setChecked(on), so setting the initial state does not
        // fire cb and does not write back to the store or reschedule.
        sw.setOnCheckedChangeListener((b, v) -> cb.onChange(v));
        row.addView(sw); c.addView(row);
    }
    interface OnToggle { void onChange(boolean v); }
    /**
     * Hand-off field that addArrowRow overwrites on every call with the value view of the row it
     * just built.
     */
    private TextView arrowRowValue;
    private LinearLayout addArrowRow(LinearLayout c, String title, String value) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0, dp(this,12), 0, dp(this,12));
        TextView t = new TextView(this); t.setText(title); t.setTextSize(15); t.setTextColor(Color.parseColor("#1f2937"));
        row.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        arrowRowValue = new TextView(this); arrowRowValue.setText(value); arrowRowValue.setTextSize(14); arrowRowValue.setTextColor(Color.parseColor("#6b7280"));
        row.addView(arrowRowValue);
        TextView ar = new TextView(this); ar.setText(" ›"); ar.setTextSize(18); ar.setTextColor(Color.parseColor("#c4c9d4"));
        row.addView(ar); c.addView(row); return row;
    }
    private Button bigButton(String txt) { return bigButton(txt, "#002FA7"); }
    private Button bigButton(String txt, String colorHex) {
        // Clearing the state list animator removes the Button's default press elevation animation,
        // leaving only the flat rounded drawable.
        Button b = new Button(this); b.setText(txt); b.setTextColor(Color.WHITE); b.setTextSize(16); b.setStateListAnimator(null);
        GradientDrawable g = new GradientDrawable(); g.setColor(Color.parseColor(colorHex)); g.setCornerRadius(dp(this,12));
        b.setBackground(g); return b;
    }
    private void addPermButton(LinearLayout c, String txt, View.OnClickListener l) {
        Button b = new Button(this); b.setText(txt); b.setTextSize(14); b.setTextColor(Color.parseColor("#002FA7")); b.setStateListAnimator(null);
        GradientDrawable g = new GradientDrawable(); g.setColor(Color.parseColor("#EEF1F6")); g.setCornerRadius(dp(this,10));
        b.setBackground(g);
        // 紧凑尺寸：去掉Button默认的大minHeight/大padding
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(this,10), dp(this,9), dp(this,10), dp(this,9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = dp(this,10);
        c.addView(b, lp); b.setOnClickListener(l);
        if (txt.startsWith("通知权限")) btnNotifyPerm = b;
        if (txt.startsWith("闹钟与提醒")) btnExactPerm = b;
        if (txt.startsWith("电池优化")) btnBatteryPerm = b;
        if (txt.startsWith("自启动管理")) btnAutoPerm = b;
    }
    /** 按钮文字：第一行标题正常大小，第二行状态缩小，便于一眼区分 */
    private void setPermText(Button b, String title, String sub, boolean granted) {
        // A null button is ignored silently. The subtext span starts at title.length()+1 to skip
        // the newline: with a 4-character title it covers index 5 to the end, at 0.78 size, grey
        // when granted and red otherwise.
        if (b == null) return;
        String full = title + "\n" + sub;
        SpannableString sp = new SpannableString(full);
        int start = title.length() + 1;
        sp.setSpan(new RelativeSizeSpan(0.78f), start, full.length(), 0);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor(granted ? "#6b7280" : "#ef4444")), start, full.length(), 0);
        b.setText(sp);
        b.setTextColor(Color.parseColor("#002FA7"));
    }
    /** 通知权限单独检测（NotificationManager.areNotificationsEnabled） */
    private void refreshNotifyPermLabel() {
        // areNotificationsEnabled is only queried on N and later; below N, or when the call
        // throws, the label reports the permission as enabled.
        if (btnNotifyPerm == null) return;
        boolean ok = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                ok = nm != null && nm.areNotificationsEnabled();
            }
        } catch (Exception ignore) { ok = true; }
        setPermText(btnNotifyPerm, "通知权限", ok ? "已开启" : "未开启！点我去开，否则提醒不响", ok);
    }
    /** 动态刷新权限正常/异常标签 */
    private void refreshPermLabels() {
        // For exact alarms, versions below S and any exception both count as granted.
        if (btnExactPerm != null) {
            boolean ok = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
                    ok = am != null && am.canScheduleExactAlarms();
                } catch (Exception ignore) { ok = true; }
            }
            setPermText(btnExactPerm, "闹钟与提醒权限", ok ? "已开启" : "未开启！点我去开，否则可能不准时", ok);
        }
        if (btnBatteryPerm != null) {
            // The battery check defaults the other way: any failure counts as not whitelisted and
            // shows the red hint.
            boolean ok = false;
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                ok = pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
            } catch (Exception ignore) { ok = false; }
            setPermText(btnBatteryPerm, "电池优化白名单", ok ? "已加入" : "未加入！点我设置，否则休眠后可能不响", ok);
        }
    }

    /** 待响的上门提醒列表 */
    private void refreshNextAlarm() {
        // removeAllViews lets repeated calls (once in onCreate, then on each onResume) replace the
        // list instead of appending to it.
        if (nextAlarmBox == null) return;
        nextAlarmBox.removeAllViews();

        // —— 可展开抽屉：默认收起，显示「共 N 个」+ 箭头；点头行展开后逐条显示 ——
        java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
        try {
            // If the JSON fails to parse, the list stays empty and the "no reminders" header is
            // shown; entries that are not objects are skipped.
            org.json.JSONArray arr = new org.json.JSONArray(store.alarmListJson());
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(o);
            }
        } catch (Exception ignore) {}

        final TextView head = new TextView(this);
        head.setTextSize(13); head.setTextColor(Color.parseColor("#6b7280")); head.setGravity(Gravity.CENTER);
        nextAlarmBox.addView(head);
        final LinearLayout rowsBox = new LinearLayout(this);
        rowsBox.setOrientation(LinearLayout.VERTICAL);
        nextAlarmBox.addView(rowsBox);

        if (list.isEmpty()) {
            head.setText("当前没有待响的上门提醒");
            rowsBox.setVisibility(View.GONE);
        } else {
            final int total = list.size();
            // A one-element array lets the anonymous listener flip state captured from this
            // method; toggle.run sets both the header text and the rows' visibility, and the first
            // call shows the collapsed state.
            final boolean[] expanded = {false}; // 默认收起
            final Runnable toggle = new Runnable() { public void run() {
                head.setText("待响的上门提醒（共 " + total + " 个） " + (expanded[0] ? "收起 ▴" : "展开 ▾"));
                rowsBox.setVisibility(expanded[0] ? View.VISIBLE : View.GONE);
            }};
            toggle.run();
            head.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                expanded[0] = !expanded[0]; toggle.run();
            }});
        }
        // —— 展开态逐条详情 ——
        java.util.Collections.sort(list, new java.util.Comparator<org.json.JSONObject>() {
            public int compare(org.json.JSONObject a, org.json.JSONObject b) {
                return Long.compare(a.optLong("at"), b.optLong("at"));
            }
        });
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("M月d日 HH:mm", java.util.Locale.US);
        for (org.json.JSONObject o : list) {
            // "at" is treated as epoch milliseconds; a failure leaves the time text empty.
            String when = ""; try { when = fmt.format(new java.util.Date(o.optLong("at"))); } catch (Exception ignore) {}
            String appt = "";
            // The "appt" string is parsed as yyyy-MM-dd HH:mm and reshown in the short format; if
            // it is missing or unparseable, appt stays empty and the appointment suffix is
            // dropped. A missing cname falls back to the default label.
            try {
                java.util.Date ad = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                        .parse(o.optString("appt", ""));
                if (ad != null) appt = fmt.format(ad);
            } catch (Exception ignore) {}
            TextView row = new TextView(this);
            row.setTextSize(13); row.setTextColor(Color.parseColor("#4b5563")); row.setGravity(Gravity.CENTER);
            row.setText("🔔 " + when + " 响 · " + o.optString("cname", "客户")
                    + (appt.isEmpty() ? "" : "（上门 " + appt + "）"));
            row.setPadding(0, dp(this,4), 0, 0);
            rowsBox.addView(row);
        }
    }

    /**
     * Runs each time the screen returns to the foreground, so changes made in settings pages
     * opened from the buttons show up on return. This is the only place where the notification,
     * exact-alarm and battery labels are filled.
     */
    @Override protected void onResume() {
        super.onResume();
        refreshNotifyPermLabel();
        refreshPermLabels();
        refreshNextAlarm();
    }

    private void refreshHours() { tvHours.setText("上门前 " + store.hoursBefore() + " 小时"); }

    /**
     * A missing or empty stored string falls back to the system default alarm sound URI.
     */
    private Uri currentRingtone() {
        String s = store.ringtoneUri();
        Uri u = (s == null || s.isEmpty()) ? null : Uri.parse(s);
        return u == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : u;
    }
    private void refreshRingtone() {
        Uri u = currentRingtone();
        String name = "系统默认闹铃";
        // The label keeps the default name when no Ringtone is returned or the title lookup
        // throws.
        try { Ringtone r = RingtoneManager.getRingtone(this, u); if (r != null) name = r.getTitle(this); } catch (Exception ignore) {}
        tvRingtone.setText(name);
    }
    private void pickHours() {
        // The dialog index w is 0-based and stored as w+1: picking the third item (w=2) stores 3
        // hours, then the label is refreshed and all alarms are rescheduled.
        final String[] items = {"上门前 1 小时","上门前 2 小时","上门前 3 小时","上门前 4 小时"};
        new AlertDialog.Builder(this).setTitle("上门服务提醒时间")
            .setItems(items, (d,w)->{ store.setHoursBefore(w+1); refreshHours(); AlarmScheduler.rescheduleAll(this); })
            .show();
    }
    // 用系统自带铃声选择器，列表来自手机本身（不是自定义录音）
    private void pickRingtone() {
        try {
            Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "选择提醒铃声");
            // Passing the current URI makes the picker preselect it.
            i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone());
            startActivityForResult(i, REQ_RINGTONE);
        } catch (Exception e) { Toast.makeText(this, "无法打开铃声选择：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only a successful result with data is used; a null picked URI leaves the stored ringtone
        // unchanged.
        if (req == REQ_RINGTONE && res == RESULT_OK && data != null) {
            Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (u != null) { store.setRingtoneUri(u.toString()); refreshRingtone(); }
        }
    }
    /**
     * Last-resort target for the permission buttons; its own failure is swallowed, so callers
     * never see an exception from it.
     */
    private void openAppDetails() {
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignore) {}
    }
    /** 主动跳到自启动管理页（各品牌包名不同，有匹配就直跳；否则开应用详情再手动找） */
    private void openAutoStart() {
        // The manufacturer string is lowercased and matched by substring against a short list of
        // vendor names, each mapped to an explicit component; on an unmatched device i stays null.
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        Intent i = null;
        try {
            if (brand.contains("xiaomi") || brand.contains("redmi")) {
                i = new Intent().setComponent(new ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if (brand.contains("huawei") || brand.contains("honor")) {
                i = new Intent().setComponent(new ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
            } else if (brand.contains("oppo")) {
                i = new Intent().setComponent(new ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if (brand.contains("vivo")) {
                i = new Intent().setComponent(new ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if (brand.contains("samsung")) {
                i = new Intent().setComponent(new ComponentName(
                        "com.samsung.android.lool",
                        "com.samsung.android.sm.ui.battery.BatteryActivity"));
            }
        } catch (Exception ignore) { i = null; }
        // startActivity throws when the component is not installed on the device; that case falls
        // through to the app details page and the toast, which appear only on this fallback
        // because success returns early.
        try {
            if (i != null) { startActivity(i); return; }
        } catch (Exception ignore) {}
        openAppDetails();
        Toast.makeText(this, "请在应用信息中开启“自启动/后台运行”", Toast.LENGTH_LONG).show();
    }
}
