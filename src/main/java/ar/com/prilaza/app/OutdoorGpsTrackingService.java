/*
 * Runs a foreground service that collects fused location fixes, queues the accurate ones as JSON
 * points and sends them in batches over HTTP POST. Fixes arrive on the main thread in
 * handleLocation. That method keeps the idle state and, after a stationary spell, swaps the
 * location request for a low-power one, then restores it on movement. A single queue is shared by
 * three threads: the main thread adds points, the "OutdoorGpsFlush" handler thread takes batches
 * on a size trigger or a 30-second timer, and a single-thread executor posts them and puts failed
 * batches back at the front. The static groupId, memberId, apiBaseUrl and trackingMode are read
 * whenever a request is built or a batch is sent, so they need to be set before the service
 * starts.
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
 * Servicio nativo de tracking GPS para Outdoor.
 *
 * Modos de GPS: standard/precision/ultra_max.
 *
 * Decisiones:
 * - Usa FusedLocationProviderClient directamente.
 * - Cola acotada de 5000 posiciones, flush en un thread dedicado (HandlerThread).
 * - Flush periódico cada 30s, independiente del batching.
 * - Batch de 50 posiciones por petición HTTP.
 * - Sin movimiento significativo durante 60s pasa a modo idle (LOW_POWER, 30s).
 * - Connectivity listener: cuando vuelve la red, se vacía la cola inmediatamente.
 */
public class OutdoorGpsTrackingService extends Service {

    private static final String TAG = "OutdoorGps";
    private static final String CHANNEL_ID = "prilaza_outdoor_gps";
    private static final int NOTIFICATION_ID = 9002;

    /**
     * Base of the endpoint that postBatch appends its path to; it is static, so it is shared by
     * every instance and is read at send time.
     */
    static String apiBaseUrl = "https://api.cumbre.example";
    /**
     * Sent as "reservation_code" in every batch body, next to memberId as "member_id".
     */
    static String groupId;
    static String memberId;
    /**
     * Selects the interval, minimum distance and priority in the three getters below; an unknown
     * value falls to their defaults of 5000 ms, 5 m and balanced priority.
     */
    static String trackingMode = "standard";

    /**
     * Active-mode update interval. applyLocationRequest halves it for the fastest allowed rate:
     * for example "precision" gives 1000 ms with a 500 ms minimum.
     */
    private static long getLocationIntervalMs() {
        switch (trackingMode) {
            case "precision": return 1000;
            case "standard": return 3000;
            case "ultra_max": return 10000;
            default: return 5000;
        }
    }

    private static float getMinDistanceM() {
        switch (trackingMode) {
            case "precision": return 1f;
            case "standard": return 3f;
            case "ultra_max": return 10f;
            default: return 5f;
        }
    }

    /**
     * Only "precision" and "standard" ask for high accuracy; "ultra_max" and any unknown mode get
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
    private static final int BATCH_POST_SIZE = 50;
    private static final long FLUSH_INTERVAL_MS = 30_000L;
    /**
     * Cap on queued points: handleLocation drops the oldest when a new point goes past it, while
     * flushBatch drops the newest after a failed batch is put back.
     */
    private static final int QUEUE_MAX = 5000;
    /**
     * Movement over this distance from the idle anchor counts as significant; 60 s without any
     * such movement starts idle, which then polls at low power every 30 s.
     */
    private static final double IDLE_DISTANCE_THRESHOLD_M = 10.0;
    private static final long IDLE_TIMEOUT_MS = 60_000L;
    private static final long IDLE_INTERVAL_MS = 30_000L;

    /**
     * Invoked on the main thread, because updates are delivered on the main looper, once for each
     * fix that passes the 100 m accuracy filter; the timestamp is the fix time in ISO UTC form.
     */
    public interface PositionCallback {
        void onPosition(double lat, double lon, double accuracy, float speed, double altitude, String timestamp);
    }

    static PositionCallback positionCallback;

    private FusedLocationProviderClient fusedClient;
    private LocationCallback locationCallback;

    /**
     * The queue is touched by the main thread, the flush thread, the HTTP executor and the network
     * callback thread, so every add and remove happens inside synchronized(queue).
     */
    private final LinkedList<JSONObject> queue = new LinkedList<>();
    /**
     * A single worker runs posts one at a time in submission order, so batches taken from the head
     * go out in the order they were queued.
     */
    private final ExecutorService httpExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs flushBatch and the periodic timer off the main thread; it is created in onCreate, which
     * the platform runs before onStartCommand.
     */
    private Handler flushHandler;
    private HandlerThread flushThread;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The pattern writes a literal Z, so the formatter must stay on UTC for timestamps to be
     * correct. The main thread and the threads that log share it, so each use locks it.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * Stays null when external files storage is unavailable, and writeLog then does nothing.
     */
    private File logFile;

    {
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Diagnostic counters that are only logged; the post counters count batches, not points.
     */
    private int positionCount = 0;
    private int postSuccessCount = 0;
    private int postFailCount = 0;

    /**
     * NaN means no accepted fix has arrived yet, and the first one becomes the anchor.
     */
    private double idleAnchorLat = Double.NaN;
    private double idleAnchorLon = Double.NaN;
    private long lastSignificantMovementTime = 0;
    private boolean isIdle = false;

    /**
     * Great-circle distance in metres on a sphere of radius 6,371 km. For example, 0.0001° of
     * latitude gives dLat ≈ 1.745e-6 rad and about 11.1 m, which is just over the 10 m idle
     * threshold.
     */
    private static double haversineM(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Service created");
        File logDir = getExternalFilesDir(null);
        if (logDir != null) {
            logFile = new File(logDir, "outdoor-gps-service.log");
        }
        createNotificationChannel();
        fusedClient = LocationServices.getFusedLocationProviderClient(this);
        flushThread = new HandlerThread("OutdoorGpsFlush");
        flushThread.start();
        flushHandler = new Handler(flushThread.getLooper());
    }

    /**
     * Opens the file in append mode and closes it again on every call; the formatter is locked
     * because the executor and the main thread both log. Write failures are dropped.
     */
    private void writeLog(String msg) {
        if (logFile == null) return;
        try (PrintWriter pw = new PrintWriter(new FileWriter(logFile, true))) {
            synchronized (isoFormat) {
                pw.println(isoFormat.format(new Date()) + " " + msg);
            }
        } catch (IOException e) {
            // best effort
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service starting — groupId=" + groupId + " member=" + memberId
                + " mode=" + trackingMode + " interval=" + getLocationIntervalMs() + "ms");
        writeLog("=== SERVICE START === groupId=" + groupId + " member=" + memberId + " mode=" + trackingMode);
        startForeground(NOTIFICATION_ID, buildNotification());
        startLocationUpdates();
        startFlushTimer();
        registerNetworkCallback();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroying — positions=" + positionCount
                + " posted=" + postSuccessCount + " failed=" + postFailCount
                + " queued=" + queue.size());
        writeLog("=== SERVICE STOP === positions=" + positionCount + " posted=" + postSuccessCount + " failed=" + postFailCount + " queued=" + queue.size());
        stopLocationUpdates();
        stopFlushTimer();
        unregisterNetworkCallback();
        // Network I/O is not allowed on the main thread; run the final flush on the HTTP executor
        httpExecutor.execute(this::flushAll);
        flushThread.quitSafely();
        httpExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startLocationUpdates() {
        applyLocationRequest(false);
    }

    /**
     * Removes the current callback before subscribing, so only one request is active at a time.
     * Idle mode uses a 30 s interval, no minimum distance and low power. For example, "standard"
     * gives a 3000 ms interval, a 1500 ms fastest interval and a 3 m minimum distance.
     */
    private void applyLocationRequest(boolean useIdleMode) {
        if (locationCallback != null && fusedClient != null) {
            try {
                fusedClient.removeLocationUpdates(locationCallback);
            } catch (Exception e) {
            }
        }

        long intervalMs = useIdleMode ? IDLE_INTERVAL_MS : getLocationIntervalMs();
        float minDistanceM = useIdleMode ? 0f : getMinDistanceM();
        int priority = useIdleMode ? Priority.PRIORITY_LOW_POWER : getLocationPriority();
        LocationRequest request = new LocationRequest.Builder(intervalMs)
                .setPriority(priority)
                .setMinUpdateDistanceMeters(minDistanceM)
                .setMinUpdateIntervalMillis(intervalMs / 2)
                .build();

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                if (result != null) {
                    for (Location location : result.getLocations()) {
                        handleLocation(location);
                    }
                }
            }
        };

        try {
            // Without location permission this throws SecurityException, which is only logged: the
            // service stays in the foreground but gets no fixes.
            fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
            String modeLabel = useIdleMode ? "IDLE" : trackingMode;
            writeLog("GPS mode=" + modeLabel + " interval=" + intervalMs + "ms");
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
     * Every fix is counted, and the first three and every twentieth (#1, #2, #3, #20, #40…) are
     * logged. Idle detection then runs, and only fixes within 100 m accuracy are queued and passed
     * to positionCallback.
     */
    private void handleLocation(Location location) {
        positionCount++;

        double lat = location.getLatitude();
        double lon = location.getLongitude();
        double acc = location.getAccuracy();
        float speed = location.getSpeed();
        // Fixes without altitude report 0.
        double altitude = location.hasAltitude() ? location.getAltitude() : 0;
        String ts;
        synchronized (isoFormat) {
            ts = isoFormat.format(new Date(location.getTime()));
        }

        if (positionCount <= 3 || positionCount % 20 == 0) {
            String msg = String.format(Locale.US,
                    "#%d: %.6f,%.6f acc=%.0f q=%d",
                    positionCount, lat, lon, acc, queue.size());
            Log.i(TAG, msg);
            writeLog(msg);
        }

        // Fixes worse than 100 m are still counted and logged. They skip the queue and
        // positionCallback, and idle detection too, except while idle: low-power fixes are often
        // that coarse, and only they can show the movement that ends idle.
        if (acc > 100 && !isIdle) return;

        // The anchor moves only on movement over 10 m, so drift inside that radius cannot reset
        // the clock. For example: anchor at t=0, fixes within 10 m, and the first fix after t=60 s
        // switches to idle. A fix 12 m away re-anchors and, if idle, restores the normal request
        // from inside this callback.
        long now = System.currentTimeMillis();
        if (Double.isNaN(idleAnchorLat)) {
            idleAnchorLat = lat;
            idleAnchorLon = lon;
            lastSignificantMovementTime = now;
        } else {
            double movedM = haversineM(idleAnchorLat, idleAnchorLon, lat, lon);
            if (movedM > IDLE_DISTANCE_THRESHOLD_M) {
                idleAnchorLat = lat;
                idleAnchorLon = lon;
                lastSignificantMovementTime = now;
                if (isIdle) {
                    isIdle = false;
                    writeLog("IDLE END — restoring " + trackingMode + " mode");
                    applyLocationRequest(false);
                }
            } else if (!isIdle && (now - lastSignificantMovementTime) > IDLE_TIMEOUT_MS) {
                isIdle = true;
                writeLog("IDLE START — LOW_POWER 30s interval");
                applyLocationRequest(true);
            }
        }
        // While idle, coarse fixes have already taken part in idle detection above, but they are
        // still kept out of the queue and the callback.
        if (acc > 100) return;

        try {
            JSONObject point = new JSONObject();
            point.put("lat", lat);
            point.put("lon", lon);
            point.put("accuracy", acc);
            point.put("timestamp", ts);

            synchronized (queue) {
                queue.add(point);
                // When the queue is full, the oldest point is dropped: the 5001st add removes the
                // current head.
                while (queue.size() > QUEUE_MAX) {
                    queue.removeFirst();
                }
                // A flush is posted on each add while the queue holds 50 or more points, so a
                // backlog, such as one left by failing posts, triggers a post for every new fix.
                if (queue.size() >= BATCH_POST_SIZE) {
                    flushHandler.post(this::flushBatch);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to queue position", e);
        }

        if (positionCallback != null) {
            positionCallback.onPosition(lat, lon, acc, speed, altitude, ts);
        }
    }

    /**
     * A self-reposting runnable on the flush thread, first run 30 s after start. Each tick sends
     * at most one batch, so 200 queued points need several ticks unless size triggers or a network
     * event drain them sooner.
     */
    private void startFlushTimer() {
        flushHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushBatch();
                flushHandler.postDelayed(this, FLUSH_INTERVAL_MS);
            }
        }, FLUSH_INTERVAL_MS);
    }

    /**
     * Clears every pending message on the flush thread: timer ticks, queued flushBatch posts and
     * network-triggered drains.
     */
    private void stopFlushTimer() {
        flushHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Requests any network with internet capability. The platform also calls onAvailable for a
     * matching network that already exists, so a drain can start right after registration.
     */
    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    int queued;
                    synchronized (queue) {
                        queued = queue.size();
                    }
                    if (queued > 0) {
                        writeLog("NETWORK RESTORED — flushing " + queued + " queued positions");
                        // Hands off to the flush thread, which in turn submits the drain to the
                        // executor, so this callback thread does no network work.
                        flushHandler.post(() -> flushAllAsync());
                    }
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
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
     * Drains the whole queue in batches of up to 50 and stops at the first failure. A failed batch
     * goes back on the front in its original order: for [a,b,c] the backward loop adds c, then b,
     * then a.
     */
    private void flushAllAsync() {
        int queued;
        synchronized (queue) {
            queued = queue.size();
        }
        if (queued == 0) return;

        httpExecutor.execute(() -> {
            int totalSent = 0;
            while (true) {
                List<JSONObject> batch;
                synchronized (queue) {
                    if (queue.isEmpty()) break;
                    int batchSize = Math.min(queue.size(), BATCH_POST_SIZE);
                    batch = new ArrayList<>(batchSize);
                    for (int i = 0; i < batchSize; i++) {
                        batch.add(queue.removeFirst());
                    }
                }
                if (postBatch(batch)) {
                    totalSent += batch.size();
                    postSuccessCount++;
                } else {
                    synchronized (queue) {
                        for (int i = batch.size() - 1; i >= 0; i--) {
                            queue.addFirst(batch.get(i));
                        }
                    }
                    postFailCount++;
                    writeLog("FLUSH FAIL: re-queued " + batch.size() + " — remaining: " + queue.size());
                    break;
                }
            }
            if (totalSent > 0) {
                writeLog("FLUSH ALL DONE: " + totalSent + " positions sent");
            }
        });
    }

    /**
     * Takes up to 50 points from the head now and sends them later on the executor. Points may be
     * added in between, so after a failed batch is put back the queue is trimmed from the tail:
     * with 4990 queued, putting 50 back gives 5040, and the newest 40 are removed.
     */
    private void flushBatch() {
        List<JSONObject> batch;
        synchronized (queue) {
            if (queue.isEmpty()) return;
            int size = Math.min(queue.size(), BATCH_POST_SIZE);
            batch = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                batch.add(queue.removeFirst());
            }
        }

        httpExecutor.execute(() -> {
            if (!postBatch(batch)) {
                synchronized (queue) {
                    for (int i = batch.size() - 1; i >= 0; i--) {
                        queue.addFirst(batch.get(i));
                    }
                    while (queue.size() > QUEUE_MAX) {
                        queue.removeLast();
                    }
                }
                postFailCount++;
                writeLog("POST FAIL: re-queued " + batch.size() + " (queue: " + queue.size() + ")");
            } else {
                postSuccessCount++;
                writeLog("POST OK: " + batch.size() + " sent (total: " + postSuccessCount + ")");
            }
        });
    }

    /**
     * Runs synchronously on the executor during shutdown. A failed batch is not put back, and
     * points still queued exist only in this in-memory list.
     */
    private void flushAll() {
        while (true) {
            List<JSONObject> batch;
            synchronized (queue) {
                if (queue.isEmpty()) return;
                int size = Math.min(queue.size(), BATCH_POST_SIZE);
                batch = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    batch.add(queue.removeFirst());
                }
            }
            if (!postBatch(batch)) {
                Log.w(TAG, "Final flush failed, " + batch.size() + " positions lost");
                return;
            }
        }
    }

    /**
     * Maps queue entries to the API shape ("lon" becomes "lng" and "timestamp" becomes "time") and
     * sends one POST. It returns true for 2xx and 4xx, so callers drop those batches; it returns
     * false for other codes and for any exception, so callers put those batches back.
     */
    private boolean postBatch(List<JSONObject> batch) {
        try {
            JSONArray positionsArray = new JSONArray();
            for (JSONObject point : batch) {
                JSONObject apiPoint = new JSONObject();
                apiPoint.put("lat", point.getDouble("lat"));
                apiPoint.put("lng", point.getDouble("lon"));
                apiPoint.put("accuracy", point.optDouble("accuracy"));
                apiPoint.put("time", point.getString("timestamp"));
                positionsArray.put(apiPoint);
            }

            JSONObject body = new JSONObject();
            body.put("reservation_code", groupId);
            body.put("member_id", memberId);
            body.put("points", positionsArray);

            URL url = new URL(apiBaseUrl + "/api/outdoor/tracking");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // 15 s to connect and 15 s to read; a timeout throws, which lands in the catch and
            // returns false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            byte[] input = body.toString().getBytes(StandardCharsets.UTF_8);
            int code;
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(input);
                    os.flush();
                }
                // Reading the status code completes the exchange; disconnect runs even when
                // writing or reading throws.
                code = conn.getResponseCode();
            } finally {
                conn.disconnect();
            }

            if (code < 200 || code >= 300) {
                writeLog("HTTP " + code + " (batch: " + batch.size() + ")");
            }

            // Client errors are treated as handled so the batch is not retried
            if (code >= 400 && code < 500) {
                return true;
            }
            return code >= 200 && code < 300;
        } catch (Exception e) {
            writeLog("HTTP ERROR: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Channels exist only from API 26; low importance keeps the ongoing notification quiet and
     * without a badge.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Seguimiento Outdoor",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Notificación activa mientras compartís tu ubicación");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Tapping the notification opens MainActivity with single-top, so an existing top instance is
     * reused. FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
     */
    private Notification buildNotification() {
        Intent openApp = new Intent(this, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Cumbre Outdoor — compartiendo ubicación")
                .setContentText("Tu ubicación se comparte con el área natural por seguridad.")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true)
                .build();
    }
}
