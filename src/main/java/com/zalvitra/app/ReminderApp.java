/*
 * At process start, arms SyncReceiver's next alarm and enqueues SyncWorker as unique periodic work
 * every 15 minutes, so order sync runs on two independent paths.
 */
package com.zalvitra.app;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * 应用入口：进程启动时接上 15 分钟一次的同步闹钟，并登记 WorkManager 的周期同步。
 */
public class ReminderApp extends Application implements Configuration.Provider {
    /**
     * Unique work name that tests also use to look up the periodic request.
     */
    static final String SYNC_WORK = "qgj_sync";

    @Override
    public void onCreate() {
        super.onCreate();
        SyncReceiver.scheduleNext(this);
        // KEEP leaves an already enqueued period untouched, so a process restart does not reset
        // the 15-minute cycle.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES).build());
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Default configuration, handed to WorkManager when it initializes from this Application.
        return new Configuration.Builder().build();
    }
}
