/*
 * Runs one order sync as a WorkManager task by calling SyncReceiver.syncOnce.
 */
package com.zalvitra.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager 的后台同步任务：调用 SyncReceiver.syncOnce 同步一次订单表。
 */
public class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            SyncReceiver.syncOnce(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            // Reached only when an exception escapes syncOnce; failures it catches itself, such as
            // network errors, still end in success above.
            return Result.retry();   // 稍后重试
        }
    }
}
