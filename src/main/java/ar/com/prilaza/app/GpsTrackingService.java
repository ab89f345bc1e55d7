/*
 * Runs as a foreground service that receives location fixes, filters them, keeps a validated
 * running distance and queues each accepted fix as JSON for batched HTTP posts to an event's
 * positions endpoint. Fixes arrive on the main looper in handleLocation, which also switches the
 * location request between the tracking mode's settings and a low-power idle setting. A dedicated
 * handler thread starts flushes every 30 s, when the queue reaches 50, and when a network with
 * internet becomes available, while a single-thread executor performs every HTTP post so posts
 * never overlap. The queue is shared by these threads and every change to it is made while holding
 * its own lock.
 */
package ar.com.prilaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground Service that collects GPS positions via FusedLocationProviderClient
 * and POSTs batches to the server.
 */
public class GpsTrackingService extends Service {

    private static final String TAG = "GpsTracking";
    private static final String CHANNEL_ID = "prilaza_gps_tracking";
    private static final int NOTIFICATION_ID = 9001;
    /**
     * A queue of at least this many positions triggers an immediate flush, and no single post
     * carries more than this many.
     */
    private static final int BATCH_POST_SIZE = 50;
    /**
     * Past this size the oldest positions are dropped when a fix is enqueued, but after a failed
     * flushBatch the newest ones are trimmed instead.
     */
    private static final int QUEUE_MAX = 2000;
    private static final long FLUSH_INTERVAL_MS = 30000;

    // --- Idle detection ---
    private static final double IDLE_DISTANCE_THRESHOLD_M = 10.0;  // < 10m = considered idle
    private static final long IDLE_TIMEOUT_MS = 60000;             // 60s idle before switching
    /**
     * Idle requests also use half of this, 15 s, as their fastest update interval.
     */
    private static final long IDLE_INTERVAL_MS = 30000;            // 30s interval when idle

    /**
     * These static settings are read each time they are used: trackingMode on every request
     * rebuild and notification, the server settings on every post.
     */
    static String eventId;
    /**
     * Also the URL whose WebView cookies are attached to each post.
     */
    static String apiBaseUrl = "https://api.tracker.example";
    static String authToken;
    static String trackingMode = "standard";

    // Callback for position updates
    static PositionCallback positionCallback;

    /**
     * Called on the main thread for every fix that passes the 100 m accuracy filter, with the
     * validated running distance given in kilometres.
     */
    public interface PositionCallback {
        void onPosition(double lat, double lon, double accuracy, float speed, double altitude, String timestamp, double distanceKm);
    }

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;
    /**
     * Oldest position at the head. The main thread adds, while the flush thread and the HTTP
     * executor remove and re-insert.
     */
    private final LinkedList<JSONObject> queue = new LinkedList<>();
    /**
     * Runs the periodic timer and every posted flushBatch and flushAllAsync call on the flush
     * thread.
     */
    private Handler flushHandler;
    private HandlerThread flushThread;
    /**
     * One thread, so batches are posted one at a time and in submission order.
     */
    private final ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
    /**
     * Counts every fix received, including those later dropped by the accuracy filter. The two
     * post counters count batches, not positions.
     */
    private int positionCount = 0;
    private int postSuccessCount = 0;
    private int postFailCount = 0;

    // Server-side accumulated distance tracking
    private double accumulatedDistanceM = 0.0;
    /**
     * Last fix that passed the accuracy filter; NaN until the first one. Updated even when its
     * segment is rejected.
     */
    private double prevLat = Double.NaN;
    private double prevLon = Double.NaN;
    private long prevTimeMs = 0;

    // Idle detection state
    private double idleAnchorLat = Double.NaN;
    /**
     * Point the athlete must move more than 10 m from to count as moving. It is moved only on such
     * movement, not on every fix.
     */
    private double idleAnchorLon = Double.NaN;
    private long lastSignificantMovementTime = 0;
    private boolean isIdle = false;

    // Network connectivity callback
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * SimpleDateFormat is not thread-safe and this one is used from several threads, so each use
     * locks it.
     */
    private final SimpleDateFormat isoFormat;

    // File logger in external files dir
    private File logFile;

    /**
     * Example: mode "ultra" has no case here and falls to the default of 5000 ms, as do unknown
     * modes.
     */
    private static long getLocationIntervalMs() {
        switch (trackingMode) {
            case "precision":
                return 1000;
            case "ultra_max":
                return 10000;
            case "standard":
                return 3000;
            default:
                return 5000;
        }
    }

    /**
     * Fixes closer than this to the last delivered one are not delivered; "ultra" and unknown
     * modes get 5 m.
     */
    private static float getMinDistanceM() {
        switch (trackingMode) {
            case "precision":
                return 1f;
            case "ultra_max":
                return 10f;
            case "standard":
                return 3f;
            default:
                return 5f;
        }
    }

    /**
     * Only "precision" and "standard" get high accuracy; every other mode, "ultra" included, gets
     * balanced power.
     */
    private static int getLocationPriority() {
        switch (trackingMode) {
            case "precision":
            case "standard":
                return Priority.PRIORITY_HIGH_ACCURACY;
            default:
                return Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    /**
     * The literal 'Z' in the pattern is correct only because the zone is set to UTC on the next
     * line.
     */
    public GpsTrackingService() {
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Haversine distance in meters between two lat/lon points. */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius, so results are approximate. Example: a latitude change of 0.0001°
        // gives dLat 1.745e-6 rad, c of about 1.745e-6, and about 11.1 m, just over the idle
        // threshold.
        final double R = 6371000.0; // Earth radius in meters
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        // File logger in external files dir
        File extDir = getExternalFilesDir(null);
        if (extDir != null) {
            logFile = new File(extDir, "gps-service.log");
        }
        createNotificationChannel();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        // The flush thread and its handler must exist before onStartCommand, which posts the timer
        // to it.
        flushThread = new HandlerThread("GpsFlush");
        flushThread.start();
        flushHandler = new Handler(flushThread.getLooper());
    }

    /**
     * Opens the file in append mode for each line and closes it again. Write errors are dropped so
     * logging never disturbs tracking.
     */
    private void writeLog(String msg) {
        if (logFile == null) return;
        try (PrintWriter w = new PrintWriter(new FileWriter(logFile, true))) {
            synchronized (isoFormat) {
                w.println(isoFormat.format(new Date()) + " " + msg);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service starting — eventId=" + eventId + " mode=" + trackingMode + " interval=" + getLocationIntervalMs() + "ms");
        writeLog("=== SERVICE START === eventId=" + eventId + " mode=" + trackingMode + " interval=" + getLocationIntervalMs() + "ms");
        // The service is promoted to the foreground before location updates start, so tracking
        // continues while the app is in the background.
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        startFlushTimer();
        registerNetworkCallback();
        // START_STICKY lets the system recreate the service after killing it. The intent is unused
        // here, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroying — positions=" + positionCount + " posted=" + postSuccessCount + " failed=" + postFailCount + " queued=" + queue.size());
        writeLog("=== SERVICE STOP === positions=" + positionCount + " posted=" + postSuccessCount + " failed=" + postFailCount + " queued=" + queue.size());
        // Fix, timer and network sources are stopped first so nothing new is queued or posted from
        // the flush thread while the final drain runs.
        stopLocationUpdates();
        stopFlushTimer();
        unregisterNetworkCallback();
        // Network I/O is not allowed on the main thread, so the final flush runs on the HTTP
        // executor until the queue is empty or a post fails.
        httpExecutor.execute(this::flushAll);
        // The timer's messages were removed above, so the flush thread only finishes what it is
        // currently running.
        flushThread.quitSafely();
        // shutdown() lets tasks already handed to the executor, the final flush included, finish
        // but takes no new ones.
        httpExecutor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }

    // --- Location ---

    private void startLocationUpdates() {
        applyLocationRequest(false);
    }

    /**
     * Re-registers location updates with either normal or idle interval/priority.
     * Uses LOW_POWER + 30s interval when idle for >60s.
     */
    private void applyLocationRequest(boolean idle) {
        // Remove existing callback first
        if (locationCallback != null && fusedClient != null) {
            // Only one callback may stay registered, so the current one is removed before a new
            // one is made. A failure here is ignored.
            try {
                fusedClient.removeLocationUpdates(locationCallback);
            } catch (Exception ignored) {
                // Already removed
            }
        }

        long interval;
        float minDistance;
        int priority;

        if (idle) {
            interval = IDLE_INTERVAL_MS;
            minDistance = 0f; // send regardless of distance
            priority = Priority.PRIORITY_LOW_POWER;
        } else {
            interval = getLocationIntervalMs();
            minDistance = getMinDistanceM();
            priority = getLocationPriority();
        }

        // The fastest interval is half the requested one: standard 3000 ms gives 1500 ms, and idle
        // 30000 ms gives 15000 ms.
        LocationRequest request = new LocationRequest.Builder(interval)
                .setPriority(priority)
                .setMinUpdateDistanceMeters(minDistance)
                .setMinUpdateIntervalMillis(interval / 2)
                .build();

        // A fresh callback replaces the field, so stopLocationUpdates and the next rebuild always
        // remove the one currently registered. A result holding several fixes feeds them to
        // handleLocation in order.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result == null) return;
                for (Location loc : result.getLocations()) {
                    handleLocation(loc);
                }
            }
        };

        try {
            // Delivery on the main looper means handleLocation, and with it the idle and distance
            // state, only ever runs on the main thread.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            String modeName = idle ? "IDLE" : trackingMode;
            // The label is for logging only: any non-idle priority other than high accuracy is
            // shown as BALANCED.
            String prioName = idle ? "LOW_POWER" :
                    (priority == Priority.PRIORITY_HIGH_ACCURACY ? "HIGH_ACCURACY" : "BALANCED");
            Log.i(TAG, "Location updates: " + interval + "ms / " + minDistance + "m / " + prioName + " (" + modeName + ")");
            writeLog("GPS mode=" + modeName + " interval=" + interval + "ms priority=" + prioName);
        } catch (SecurityException e) {
            Log.e(TAG, "Location permission denied", e);
        }
    }

    private void stopLocationUpdates() {
        if (locationCallback != null && fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Steps: count the fix, apply the accuracy filter, update idle detection, validate and
     * accumulate distance, queue the JSON and notify the listener. An early return skips
     * everything after it.
     */
    private void handleLocation(Location location) {
        positionCount++;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double accuracy = location.getAccuracy();
        float speed = location.getSpeed();
        // A missing altitude is sent as 0, which cannot be told apart from sea level.
        double altitude = location.hasAltitude() ? location.getAltitude() : 0;
        // The timestamp is the fix time from the provider, not the time it was received.
        // The formatter is shared with the threads that log, so each use locks it.
        String timestamp;
        synchronized (isoFormat) {
            timestamp = isoFormat.format(new Date(location.getTime()));
        }

        // Log the first 3 and every 20th position to avoid spam
        if (positionCount <= 3 || positionCount % 20 == 0) {
            // Logs fixes 1, 2, 3, 20, 40 and so on. The count includes fixes that are filtered out
            // below.
            String msg = String.format("#%d: %.6f,%.6f acc=%.0f q=%d dist=%.0fm",
                    positionCount, lat, lon, accuracy, queue.size(), accumulatedDistanceM);
            Log.i(TAG, msg);
            writeLog(msg);
        }

        // Filter out low accuracy, except while idle: low-power fixes are often worse than 100 m,
        // and only they can show the movement that ends idle.
        if (accuracy > 100 && !isIdle) return;

        // --- Idle detection ---
        long now = System.currentTimeMillis();
        // Idle timing uses the receive time, not the fix time. Example: anchor set at t=0 and
        // every later fix within 10 m; the first fix after t=60000 ms turns idle on.
        if (Double.isNaN(idleAnchorLat)) {
            // First fix — set anchor
            idleAnchorLat = lat;
            idleAnchorLon = lon;
            lastSignificantMovementTime = now;
        } else {
            // Distance is measured from the anchor, not the previous fix, so a slow drift of 2 m
            // per fix still ends idle once it totals more than 10 m.
            double distFromAnchor = haversineM(idleAnchorLat, idleAnchorLon, lat, lon);
            if (distFromAnchor > IDLE_DISTANCE_THRESHOLD_M) {
                // Moved enough — update anchor and reset idle timer
                idleAnchorLat = lat;
                idleAnchorLon = lon;
                lastSignificantMovementTime = now;
                // Leaving idle re-registers the mode's normal request. The remaining fixes of the
                // current result are still handled.
                if (isIdle) {
                    isIdle = false;
                    Log.i(TAG, "Athlete moving again — restoring GPS mode");
                    writeLog("IDLE END — restoring " + trackingMode + " mode");
                    applyLocationRequest(false);
                }
            } else if (!isIdle && (now - lastSignificantMovementTime) > IDLE_TIMEOUT_MS) {
                // Idle for >60s — switch to low power
                isIdle = true;
                // isIdle was false on entry, so the low-power request is registered once, not on
                // every later fix.
                Log.i(TAG, "Athlete idle >60s — switching to LOW_POWER 30s interval");
                writeLog("IDLE START — LOW_POWER 30s interval");
                applyLocationRequest(true);
            }
        }
        // While idle, fixes worse than 100 m are used only for idle detection, never for distance,
        // the queue or the listener.
        if (accuracy > 100) return;

        // --- Server-side accumulated distance with validation ---
        long positionTimeMs = location.getTime();
        // A segment must pass every check to count: at most 500 m, at most 120000 ms between fix
        // times, and at most 15 m/s.
        if (!Double.isNaN(prevLat)) {
            double segmentDist = haversineM(prevLat, prevLon, lat, lon);
            long timeDeltaMs = positionTimeMs - prevTimeMs;
            boolean valid = true;

            // Reject impossible jumps: > 500m between positions
            if (segmentDist > 500) {
                valid = false;
            }

            // Reject gaps: > 2 min between positions
            if (timeDeltaMs > 120000) {
                valid = false;
            }

            // Reject impossible speeds: > 15 m/s (54 km/h)
            if (valid && timeDeltaMs > 0) {
                // Example: 400 m in 20000 ms is 20 m/s and is rejected, while 60 m in 10000 ms is
                // 6 m/s and is added. A zero or negative time delta skips the speed check.
                double speedMs = segmentDist / (timeDeltaMs / 1000.0);
                if (speedMs > 15.0) {
                    valid = false;
                }
            }

            if (valid) {
                accumulatedDistanceM += segmentDist;
            }
        }
        // This moves even after a rejected segment, so after a 600 m jump the next segment is
        // measured from the jumped position.
        prevLat = lat;
        prevLon = lon;
        prevTimeMs = positionTimeMs;

        // The key names and the formatted timestamp are the per-position shape the server
        // receives.
        JSONObject pos = new JSONObject();
        try {
            pos.put("lat", lat);
            pos.put("lon", lon);
            pos.put("accuracy", accuracy);
            pos.put("speed", speed);
            pos.put("altitude", altitude);
            pos.put("timestamp", timestamp);

            synchronized (queue) {
                queue.add(pos);
                // Cap queue size to prevent memory issues
                while (queue.size() > QUEUE_MAX) {
                    // Example: adding the 2001st entry removes the head, the oldest unsent
                    // position.
                    queue.removeFirst();
                }
                // Trigger immediate flush if batch is full
                if (queue.size() >= BATCH_POST_SIZE) {
                    // Each new fix while the queue holds 50 or more posts another flushBatch, and
                    // each of those takes at most 50.
                    flushHandler.post(this::flushBatch);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to queue position", e);
        }

        // Notify position listener
        if (positionCallback != null) {
            // Reports the total so far; a rejected segment leaves it unchanged.
            positionCallback.onPosition(lat, lon, accuracy, speed, altitude, timestamp, accumulatedDistanceM / 1000.0);
        }
    }

    // --- Batch flushing ---

    private void startFlushTimer() {
        // The first flush runs 30 s after start and the runnable then re-posts itself. flushBatch
        // only hands the HTTP work to the executor, so the timer stays on schedule.
        flushHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushBatch();
                flushHandler.postDelayed(this, FLUSH_INTERVAL_MS);
            }
        }, FLUSH_INTERVAL_MS);
    }

    private void stopFlushTimer() {
        // Clears the timer and any pending flushBatch or flushAllAsync posts.
        flushHandler.removeCallbacksAndMessages(null);
    }

    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            // Only a newly available network with internet starts a drain, and only if positions
            // are waiting.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    int size;
                    synchronized (queue) {
                        size = queue.size();
                    }
                    if (size > 0) {
                        Log.i(TAG, "Network restored — flushing " + size + " queued positions");
                        writeLog("NETWORK RESTORED — flushing " + size + " queued positions");
                        // Handed to the flush thread so the callback itself does no queue work
                        // beyond reading the size.
                        flushHandler.post(GpsTrackingService.this::flushAllAsync);
                    }
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
            Log.i(TAG, "Network callback registered");
        } catch (SecurityException e) {
            Log.w(TAG, "Could not register network callback: " + e.getMessage());
        }
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering network callback: " + e.getMessage());
            }
        }
    }

    /**
     * Async flush: drains the queue in batches on the http executor, stopping at the first failure.
     * Used by network callback to clear accumulated queue when connectivity returns.
     */
    private void flushAllAsync() {
        // The early size check avoids queuing an empty task. The loop itself rechecks emptiness
        // under the lock for each batch.
        int size;
        synchronized (queue) {
            size = queue.size();
        }
        if (size == 0) return;
        Log.i(TAG, "flushAllAsync: draining " + size + " positions");
        httpExecutor.execute(() -> {
            int total = 0;
            while (true) {
                List<JSONObject> batch;
                synchronized (queue) {
                    if (queue.isEmpty()) break;
                    // Batches are taken under the lock but posted outside it, so new fixes can be
                    // queued during the network call.
                    int count = Math.min(queue.size(), BATCH_POST_SIZE);
                    batch = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        batch.add(queue.removeFirst());
                    }
                }
                if (postBatch(batch)) {
                    total += batch.size();
                    postSuccessCount++;
                    String msg = "FLUSH OK: sent " + batch.size() + " (total sent: " + total + ", remaining: " + queue.size() + ")";
                    Log.i(TAG, msg);
                    writeLog(msg);
                } else {
                    // Inserting from the last element backwards restores the batch at the head in
                    // its original order.
                    synchronized (queue) {
                        for (int i = batch.size() - 1; i >= 0; i--) {
                            queue.addFirst(batch.get(i));
                        }
                    }
                    postFailCount++;
                    String msg = "FLUSH FAIL: re-queued " + batch.size() + " — remaining: " + queue.size() + " fails: " + postFailCount;
                    Log.w(TAG, msg);
                    writeLog(msg);
                    // One failure ends the drain; the rest waits for the timer or the next network
                    // event.
                    break; // Server still unreachable — stop trying
                }
            }
            if (total > 0) {
                String msg = "FLUSH ALL DONE: " + total + " positions sent";
                Log.i(TAG, msg);
                writeLog(msg);
            }
        });
    }

    /**
     * Takes at most one batch on the flush thread and posts it on the executor. Example of a
     * failure: batch [a,b,c] with queue [d] becomes [a,b,c,d], and if that exceeds 2000 the newest
     * entries are removed from the tail.
     */
    private void flushBatch() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            Log.i(TAG, "flushBatch: queue=" + queue.size() + " positions=" + positionCount + " posted=" + postSuccessCount + " failed=" + postFailCount);
            int count = Math.min(queue.size(), BATCH_POST_SIZE);
            batch = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                batch.add(queue.removeFirst());
            }
        }

        httpExecutor.execute(() -> {
            if (!postBatch(batch)) {
                // Re-add failed batch to front of queue, retry later
                synchronized (queue) {
                    for (int i = batch.size() - 1; i >= 0; i--) {
                        queue.addFirst(batch.get(i));
                    }
                    // Cap again in case queue grew
                    while (queue.size() > QUEUE_MAX) {
                        queue.removeLast();
                    }
                }
                postFailCount++;
                String msg = "POST FAIL: re-queued " + batch.size() + " (queue: " + queue.size() + ", fails: " + postFailCount + ")";
                Log.w(TAG, msg);
                writeLog(msg);
            } else {
                postSuccessCount++;
                String msg = "POST OK: " + batch.size() + " sent (total: " + postSuccessCount + ", queue: " + queue.size() + ")";
                Log.i(TAG, msg);
                writeLog(msg);
            }
        });
    }

    /**
     * Runs on the executor during onDestroy. A failed batch is not put back, and the loop stops
     * with any remaining positions still in the queue.
     */
    private void flushAll() {
        // Try to send remaining queue on shutdown
        while (true) {
            List<JSONObject> batch;
            synchronized (queue) {
                if (queue.isEmpty()) break;
                int count = Math.min(queue.size(), BATCH_POST_SIZE);
                batch = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    batch.add(queue.removeFirst());
                }
            }
            if (!postBatch(batch)) {
                Log.w(TAG, "Final flush failed, " + batch.size() + " positions lost");
                break;
            }
        }
    }

    /**
     * Returns true only for a 2xx response. Any exception, whether from JSON, the URL or I/O,
     * returns false so the caller can re-queue the batch.
     */
    private boolean postBatch(List<JSONObject> positions) {
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject pos : positions) {
                arr.put(pos);
            }
            JSONObject body = new JSONObject();
            body.put("positions", arr);
            // The distance sent is the running total when the post is made, which can be ahead of
            // the positions in this batch.
            body.put("accumulated_distance_m", accumulatedDistanceM);

            URL url = new URL(apiBaseUrl + "/api/race-events/" + eventId + "/positions/batch");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");

            // Get session cookies from CookieManager for server auth
            String cookies = null;
            try {
                // Uses the WebView cookie store, so the post carries the same session cookies as
                // web content loaded from apiBaseUrl.
                CookieManager cookieManager = CookieManager.getInstance();
                cookies = cookieManager.getCookie(apiBaseUrl);
            } catch (Exception e) {
                Log.w(TAG, "Could not get cookies: " + e.getMessage());
            }
            if (cookies != null && !cookies.isEmpty()) {
                conn.setRequestProperty("Cookie", cookies);
            }
            // The bearer header is added only for a non-empty token; cookies and token can both be
            // sent.
            if (authToken != null && !authToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
            }

            conn.setDoOutput(true);
            // Each post waits at most 15 s to connect and 15 s for the response, so a batch cannot
            // block the executor indefinitely.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            byte[] output = body.toString().getBytes(StandardCharsets.UTF_8);
            int code;
            // The finally block releases the connection even when writing the body or reading the
            // status throws.
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(output);
                    os.flush();
                }
                code = conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
            // Response logged only on failure
            if (code < 200 || code >= 300) {
                String info = "HTTP " + code + " (cookies: " + (cookies != null ? "yes" : "no") + ", batch: " + positions.size() + ")";
                Log.w(TAG, info);
                writeLog(info);
            }

            return code >= 200 && code < 300;
        } catch (Exception e) {
            String info = "HTTP ERROR: " + e.getClass().getSimpleName() + " " + e.getMessage();
            Log.e(TAG, info);
            writeLog(info);
            return false;
        }
    }

    // --- Notification ---

    private void createNotificationChannel() {
        // Notification channels exist from Android 8.0; on earlier versions the channel id is
        // ignored. Low importance keeps the persistent notification from making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "GPS Tracking",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Notificación activa durante tracking GPS");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        // SINGLE_TOP reuses the activity if it is already on top. FLAG_IMMUTABLE is required for
        // pending intents on Android 12 and later.
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String modeLabel;
        // "ultra" gets its own label here, even though the location settings treat it like an
        // unknown mode.
        switch (trackingMode) {
            case "precision": modeLabel = "Precisión (< 2h)"; break;
            case "ultra": modeLabel = "Ultra (6-12h)"; break;
            case "ultra_max": modeLabel = "Ultra Max (+12h)"; break;
            default: modeLabel = "Estándar (2-6h)"; break;
        }

        // The notification is ongoing so it cannot be swiped away while tracking, and silent so
        // rebuilding it makes no sound.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Trackapp — GPS activo")
                .setContentText("Modo: " + modeLabel)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }
}
