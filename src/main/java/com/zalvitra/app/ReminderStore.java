/*
 * Keeps the login token, a trimmed copy of the synced order list as a JSON string, the user's name
 * and the reminder settings in one private SharedPreferences file, with defaults supplied on read.
 * Writers use apply, so a change is visible in memory at once and reaches disk later. isMyOrder
 * decides ownership from server flags when they are present and otherwise compares names.
 */
package com.zalvitra.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地保存「手机登录 token」+「同步来的服务订单列表」+ 提醒设置。
 */
public class ReminderStore {
    private static final String SP = "qgj_reminder";
    private final SharedPreferences prefs;

    public ReminderStore(Context ctx) {
        prefs = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    public String getToken() { return prefs.getString("token", ""); }

    public void setToken(String token) {
        // A null token is stored as an empty string, so getToken never returns null and callers
        // test for emptiness instead.
        prefs.edit().putString("token", token == null ? "" : token).apply();
    }

    /** 把同步得到的订单 JSON、以及“我是谁”一并保存 */
    public void save(String token, String ordersJson) { save(token, ordersJson, null); }

    /**
     * All three values go in one edit, so a new token is never committed without its order list;
     * null orders become "[]" so orders() still parses.
     */
    public void save(String token, String ordersJson, String meName) {
        prefs.edit()
                .putString("token", token == null ? "" : token)
                .putString("orders", ordersJson == null ? "[]" : ordersJson)
                .putString("meName", meName == null ? "" : meName)
                .apply();
    }

    public String meName() { return prefs.getString("meName", ""); }

    /**
     * 这张单是不是"我自己的单"。
     * 有 isHolder 字段时按服务端的归属标志判断；
     * 否则退回本机记录的“我是谁”比对 assignee，任一为空时算我的。
     * o 为 null 按"算我的"。
     */
    public boolean isMyOrder(JSONObject o) {
        if (o == null) return true;
        // 算我的：①我是负责人 isHolder
        // ②无负责人时，我是创建者 isRawCreator
        // ③无负责人时，我是机构所有者 isBoss
        if (o.has("isHolder")) {
            // True when the order has no assignee, and only then do the creator and owner flags
            // count. Example: isHolder false, assigneeOpenid empty and isBoss true gives mine; the
            // same order with assigneeOpenid set is not mine.
            boolean anyHolder = o.optString("assigneeOpenid", "").isEmpty();
            return o.optBoolean("isHolder")
                   || (anyHolder && o.optBoolean("isRawCreator"))
                   || (anyHolder && o.optBoolean("isBoss"));
        }
        // 旧服务端兜底：按名字比对
        String me = meName();
        String assignee = o.optString("assignee", "");
        // If either name is unknown the order counts as mine, so nothing is filtered out before a
        // name has been saved.
        if (me.isEmpty() || assignee.isEmpty()) return true;
        return assignee.equals(me);
    }

    /** 本地保存的订单数组，解析失败返回空数组 */
    public JSONArray orders() {
        try {
            return new JSONArray(prefs.getString("orders", "[]"));
        } catch (Exception e) {
            // Any parse failure yields an empty array, so callers loop over nothing instead of
            // handling an error.
            return new JSONArray();
        }
    }

    /** 根据订单 id 取出该订单（找不到返回 null） */
    public JSONObject orderById(String id) {
        // Reparses the whole stored list on each call and returns the first match; id must be
        // non-null because equals is called on it.
        JSONArray arr = orders();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && id.equals(o.optString("id"))) return o;
        }
        return null;
    }

    // ---- 提醒设置 ----
    public boolean enabled() { return prefs.getBoolean("enabled", true); }
    public int hoursBefore() { return prefs.getInt("hoursBefore", 3); }
    /** 系统通知铃声：空字符串=默认 */
    public String ringtoneUri() { return prefs.getString("ringtone", ""); }
    public boolean vibrate() { return prefs.getBoolean("vibrate", true); }

    public void setEnabled(boolean v) { prefs.edit().putBoolean("enabled", v).apply(); }
    public void setHoursBefore(int v) { prefs.edit().putInt("hoursBefore", v).apply(); }
    public void setRingtoneUri(String v) { prefs.edit().putString("ringtone", v == null ? "" : v).apply(); }
    public void setVibrate(boolean v) { prefs.edit().putBoolean("vibrate", v).apply(); }

    /** 是否只响自己的单（默认开） */
    public boolean ownerOnly() { return prefs.getBoolean("ownerOnly", true); }
    public void setOwnerOnly(boolean v) { prefs.edit().putBoolean("ownerOnly", v).apply(); }

    // ---- 自定义闹钟列表（JSON 数组） ----
    public String alarmListJson() { return prefs.getString("alarmList", "[]"); }
    public void saveAlarmList(String json) {
        prefs.edit().putString("alarmList", json == null ? "[]" : json).apply();
    }
}
