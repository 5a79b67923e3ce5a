package com.zalvitra.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The orders API is played by a server on home_url's port whose answer each test chooses. */
public class SyncTest extends AppTest {
    HttpServer server;
    /**
     * Written on server threads and read by the test thread, hence the thread-safe list and the
     * volatile answer fields.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    volatile String body = "[]";

    @Before
    public void startServer() throws Exception {
        // A fixed port on loopback; backlog 0 leaves the queue size to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        server.createContext("/", ex -> {
            // Each request is recorded as "path token", so tests can check both the endpoint and
            // the header.
            requests.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() { server.stop(0); }

    /** Delivers SyncReceiver's alarm broadcast and waits for its background sync to finish. */
    void syncBroadcast() throws Exception {
        Intent i = new Intent(app, SyncReceiver.class);
        app.sendBroadcast(i);
        // idle runs onReceive, which hands its work to a background thread through a pending
        // result.
        idle();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof SyncReceiver)
                shadowOf(shadowOf(w.broadcastReceiver).getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS);
    }

    @Test
    public void broadcastStoresOrdersKeepsMeNameAndSchedules() throws Exception {
        saveOrders();
        // A1 is mine through the holder flags, while A2 is held by u-zhang; phone is included so
        // the test can show it is not stored.
        body = new JSONArray()
                .put(order("A1", "pending", day(1), "15:00").put("isHolder", true).put("assigneeOpenid", "u-li").put("phone", "138"))
                .put(order("A2", "pending", day(1), "16:00").put("isHolder", false).put("assigneeOpenid", "u-zhang"))
                .toString();
        long before = System.currentTimeMillis();
        syncBroadcast();
        long after = System.currentTimeMillis();

        // Exactly one request to /api/orders, with the stored token as the Authorization value.
        assertEquals(List.of("/api/orders tok-li"), requests);
        JSONObject stored = store.orderById("A1");
        assertTrue(stored.getBoolean("isHolder"));
        // The stored copy keeps the ownership flags but drops phone.
        assertFalse(stored.has("phone"));
        assertEquals(2, store.orders().length());
        assertEquals("李师傅", store.meName());
        assertEquals("tok-li", store.getToken());
        // Only A1 is armed, at 15:00 minus the default three hours.
        long ring = at(day(1), "12:00");
        assertEquals(List.of("A1@" + ring), orderAlarms());
        assertEquals("A1", new JSONArray(store.alarmListJson()).getJSONObject(0).getString("id"));
        // the chain: the next sync is armed 15 minutes ahead
        long next = shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs() - 15 * 60_000L;
        // The broadcast re-arms the next sync alarm 15 minutes after it ran.
        assertTrue(before <= next && next <= after);
    }

    @Test
    public void rejectedTokenClearsTokenOrdersMeNameAndAlarms() throws Exception {
        // Both 401 and 403 sign out. The loop re-saves orders and reschedules each pass, so the
        // second code starts from the same state.
        for (int code : new int[]{401, 403}) {
            saveOrders(order("A1", "pending", day(1), "15:00"));
            AlarmScheduler.rescheduleAll(app);
            assertEquals(1, new JSONArray(store.alarmListJson()).length());
            status = code;
            syncBroadcast();
            assertEquals("", store.getToken());
            assertEquals(0, store.orders().length());
            assertEquals("", store.meName());
            assertEquals("[]", store.alarmListJson());
        }
    }

    @Test
    public void otherFailureKeepsOrdersAndNoTokenSendsNothing() throws Exception {
        saveOrders(order("A1", "pending", day(1), "15:00"));
        status = 500;
        syncBroadcast();
        // A 500 answer keeps the token and the orders.
        assertEquals(1, requests.size());
        assertNotNull(store.orderById("A1"));
        assertEquals("tok-li", store.getToken());

        store.setToken("");
        // With an empty token no request is sent and the stored orders stay.
        syncBroadcast();
        assertEquals(1, requests.size());
        assertNotNull(store.orderById("A1"));
    }

    @Test
    public void workerSyncsOnceThroughWorkManager() throws Exception {
        saveOrders();
        body = new JSONArray().put(order("W1", "pending", day(2), "10:00")).toString();
        OneTimeWorkRequest req = OneTimeWorkRequest.from(SyncWorker.class);
        WorkManager wm = WorkManager.getInstance(app);
        wm.enqueue(req);
        // Waits through the main looper until the one-time request reaches a finished state, then
        // requires SUCCEEDED.
        await(() -> wm.getWorkInfoById(req.getId()).get().getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(req.getId()).get().getState());
        assertEquals(1, requests.size());
        assertNotNull(store.orderById("W1"));
    }
}
