/*
 * Wraps platform constructors and Activity methods from API 26 and 27 so that callers can reach
 * them behind their own SDK_INT checks. These cover notification channels, the channel-bound
 * Notification.Builder, and AlarmActivity's lock-screen and wake flags. Nothing here checks the
 * system version, so each caller must guard the call.
 */
package com.zalvitra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * 较新系统 API 的调用入口：通知渠道、带渠道的 Notification.Builder、
 * 锁屏显示与亮屏。调用方负责判断系统版本。
 */
public final class ApiCompat {

    /** 空操作 */
    public static void prepareChannels() {}

    /** 26+ 创建通知渠道 */
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        // Requires API 26. Callers check SDK_INT >= O before calling.
        return new NotificationChannel(id, name, importance);
    }

    /** 空操作 */
    public static void prepareBuilders() {}

    /** 26+ Notification.Builder(Context, channelId) 构造 */
    public static Notification.Builder createBuilder(Context ctx, String channelId) {
        // Requires API 26. Older versions use the single-argument Builder.
        return new Notification.Builder(ctx, channelId);
    }

    /** 27+ Activity.setShowWhenLocked / setTurnScreenOn */
    public static void setShowWhenLocked(AlarmActivity activity, boolean value) {
        // Requires API 27. AlarmActivity calls these only when SDK_INT >= 27.
        activity.setShowWhenLocked(value);
    }
    /**
     * Needs API 27, like setShowWhenLocked, so it has the same caller-side guard.
     */
    public static void setTurnScreenOn(AlarmActivity activity, boolean value) {
        activity.setTurnScreenOn(value);
    }
}
