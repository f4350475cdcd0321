/*
 * Runs the link as a started foreground service. A plain start builds an AndroidPlatform and hands
 * it to an engine from Bridge. When the saved node state is not registered for the control URL, it
 * first redeems an access code, then starts polling. connect, release, poll and disconnect all run
 * on the single worker thread. Statuses pass through publish to the main thread, where they update
 * the static last value and the watcher that the launcher sets while it is visible. A STOP intent
 * tears the link down and stops the service; APPLY restarts a running link on freshly loaded
 * settings.
 */
package com.jaldaria.controllerlink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.jaldaria.core.bridge.Bridge;
import com.jaldaria.core.bridge.Engine;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The foreground service that owns the link: an AndroidPlatform, the engine it is handed to, the
 * enrollment around its first start, and the notification with the engine's status. All network
 * work runs on one worker thread; each status goes to the watcher on the main thread.
 */
public final class LinkService extends Service {
    interface Watcher { void onStatus(JSONObject status); }

    static final String STOP = "com.jaldaria.controllerlink.STOP";
    static final String APPLY = "com.jaldaria.controllerlink.APPLY";
    private static final String CHANNEL = "link";
    private static final Handler main = new Handler(Looper.getMainLooper());
    static Watcher watcher;
    private static JSONObject last = new JSONObject();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private AndroidPlatform platform;
    private Engine engine;
    private ScheduledFuture<?> polling;

    /** The newest status; its state is "stopped" or "error" when no link runs. */
    static JSONObject last() { return last; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP also goes through the worker, so teardown runs after any connect or poll already
        // queued there; START_NOT_STICKY keeps the system from recreating the service after it is
        // killed.
        if (intent != null && STOP.equals(intent.getAction())) { worker.execute(() -> disconnect("stopped", "")); return START_NOT_STICKY; }
        // Saved settings reach a running link by starting it again on them.
        if (intent != null && APPLY.equals(intent.getAction())) {
            // With no engine there is no link to restart, so APPLY does nothing. Otherwise the
            // link is released first, because connect returns early while an engine exists.
            worker.execute(() -> { if (engine == null) return; release(); connect(); });
            return START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW));
        // The channel is created just before this call. Every poll reuses id 1, so the status text
        // replaces this notification instead of adding another.
        startForeground(1, notification("正在连接平台"));
        worker.execute(this::connect);
        return START_NOT_STICKY;
    }

    private Notification notification(String text) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_robot_cloud)
                .setContentTitle(getString(R.string.service_channel)).setContentText(text).setOngoing(true).build();
    }

    private void connect() {
        if (engine != null) return;
        ConfigStore store = new ConfigStore(this);
        ConfigStore.Config config = store.load();
        try {
            // The callback reads engine at call time, so a network change before the engine exists
            // or after release is ignored.
            platform = new AndroidPlatform(this, config, () -> { Engine running = engine; if (running != null) running.networkChanged(); });
            platform.start();
            engine = Bridge.newEngine(platform);
            File state = new File(getFilesDir(), "node-state.json");
            String url = config.controlUrl.trim().replaceAll("/+$", "");
            JSONObject start = new JSONObject().put("control_url", url).put("state_file", state.getPath()).put("target_ip", config.targetIp);
            // Only an unregistered node redeems a code and passes the returned key as auth_key. A
            // redeem failure lands in the catch below, with its message as the code.
            if (!EnrollmentIdentity.hasRegisteredNode(state, url)) start.put("auth_key", PlatformEnrollment.redeem(this, store, config));
            engine.start(start.toString());
            // The first poll runs at once; each poll then schedules the next.
            polling = worker.schedule(() -> poll(store, config), 0, TimeUnit.SECONDS);
        } catch (Exception error) {
            // A failure without a message is reported as connection_timeout.
            String code = error.getMessage() == null ? "connection_timeout" : error.getMessage();
            // A rejected code is forgotten, so the next connect asks for a new one.
            if (PlatformEnrollment.invalidKey(code)) store.clearPendingEnrollment();
            disconnect("error", code);
        }
    }

    private void poll(ConfigStore store, ConfigStore.Config config) {
        if (engine == null) return;
        try {
            JSONObject status = new JSONObject(engine.status());
            String nodeKey = status.optString("node_key");
            // Once the engine reports a node key, each poll retries completion until
            // enrollmentPending turns false. A completion failure goes into this status's error
            // field and the link keeps running.
            if (store.enrollmentPending() && !nodeKey.isEmpty()) {
                try { PlatformEnrollment.complete(this, store, config, nodeKey); }
                catch (Exception error) { status.put("error", error.getMessage()); }
            }
            String text = getString(R.string.target_endpoint, status.optString("target_endpoint")) + "  ·  "
                    + getString(R.string.active_connections, status.optInt("active_connections"));
            getSystemService(NotificationManager.class).notify(1, notification(text));
            publish(status);
        } catch (Exception ignored) { }
        // Rescheduling happens even when reading the status throws, so polls repeat every 2
        // seconds until release cancels the queued one or the engine is gone.
        polling = worker.schedule(() -> poll(store, config), 2, TimeUnit.SECONDS);
    }

    /** Ends the engine, its platform and the status polls of this link. */
    private void release() {
        // release runs on the worker, so no poll is mid-run here; cancel only drops the queued
        // one.
        if (polling != null) polling.cancel(false);
        if (engine != null) engine.stop();
        if (platform != null) platform.close();
        polling = null;
        engine = null;
        platform = null;
    }

    private void disconnect(String state, String code) {
        release();
        // A user stop carries an empty error, which the launcher shows as not connected.
        try { publish(new JSONObject().put("state", state).put("error", code)); } catch (Exception ignored) { }
        // This is posted after the final status, so the watcher receives the stopped or error
        // state before the service ends.
        main.post(() -> { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); });
    }

    private static void publish(JSONObject status) {
        // last and the watcher are written only on the main thread, which is where the launcher
        // reads them.
        main.post(() -> { last = status; if (watcher != null) watcher.onStatus(status); });
    }

    /**
     * shutdownNow interrupts the worker and drops any queued polls or connects.
     */
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
}
