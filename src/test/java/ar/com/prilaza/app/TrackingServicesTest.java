/*
 * Starts GpsTrackingService and OutdoorGpsTrackingService from the Intents MainActivity queues and
 * points their static apiBaseUrl at a TrackingApiServer on a free loopback port. Each test feeds
 * them GPS fixes through the shadow LocationManager. Fixes are given as metres north of a fixed
 * point and seconds after T0, so distances, speeds and gaps can be read straight off the
 * arguments. Posts run on the services' own threads in real time while scheduling follows
 * Robolectric's clock, so tests advance ShadowSystemClock by hand and use await() to poll the
 * server or a service log.
 */
package ar.com.prilaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import tracking.TrackingApiServer;

/** Both services as Android starts them from MainActivity's request, posting to the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingServicesTest {

    private static final double LAT = -34.6037;
    private static final double LON = -58.3816;
    /** Degrees of latitude in one metre on the services' 6371 km sphere. */
    private static final double DEGREES_PER_M = 1 / 111194.93;
    /**
     * The wall-clock base for fix times; each fix also gets an elapsed realtime of its own
     * seconds, so both clocks agree on the spacing.
     */
    private static final long T0 = 1_700_000_000_000L;

    private MainActivity activity;
    private MainActivity.PrilazaNativeInterface nativeBridge;
    private TrackingApiServer server;
    private ShadowLocationManager gps;

    @Before
    public void start() throws IOException {
        activity = Host.start();
        nativeBridge = (MainActivity.PrilazaNativeInterface)
                shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("PrilazaNative");
        // Port 0 lets the system choose a free port. url() reports the bound one, and both static
        // base URLs are set to it before any service starts.
        server = TrackingApiServer.start(0);
        GpsTrackingService.apiBaseUrl = server.url();
        OutdoorGpsTrackingService.apiBaseUrl = server.url();
        // With fine location granted, every startGps call starts its service at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf(activity.getSystemService(LocationManager.class));
    }

    @After
    public void stopServer() {
        // Stopped after every test, since each test starts its own server.
        server.stop();
    }

    @Test
    public void eventServicePostsEachFixWithTokenAndCookiesAndShowsItOnThePage() {
        nativeBridge.startGps("ev-9", "tok-9", "standard");
        // Pops the Intent queued by startGps and runs create and startCommand on the service.
        ServiceController<GpsTrackingService> service = startedService(GpsTrackingService.class);
        // The cookie is set only after the service has started, yet the batch carries it, so
        // cookies are read at posting time.
        CookieManager.getInstance().setCookie(server.url(), "session=abc");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Modo: Estándar (2-6h)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // 100 m north in 20 s with 5 m accuracy: both fixes count.
        feed(fix(0, 5, 0), fix(100, 5, 20));
        assertTrue(Host.lastJavascript(activity).contains("nativeGpsPosition"));
        // The 100 m shows on the page as 0.100000 km, with six decimals.
        assertTrue(Host.lastJavascript(activity).contains("distanceKm:0.100000"));

        // Two positions make less than a full batch and no timer has fired, so destroying the
        // service is what sends them.
        service.destroy();
        await(() -> server.eventBatches("ev-9").size() == 1);
        TrackingApiServer.Batch batch = server.eventBatches("ev-9").get(0);
        assertEquals("Bearer tok-9", batch.authorization());
        assertTrue(batch.cookie().contains("session=abc"));
        List<Map<String, Object>> positions = list(batch.body().get("positions"));
        assertEquals(2, positions.size());
        // The first position is the unmoved start point, with T0 as its timestamp in UTC with
        // milliseconds.
        assertEquals(LAT, (Double) positions.get(0).get("lat"), 1e-9);
        assertEquals(LON, (Double) positions.get(0).get("lon"), 1e-9);
        assertEquals("2023-11-14T22:13:20.000Z", positions.get(0).get("timestamp"));
        // Only the second fix adds distance: 100 m.
        assertEquals(100.0, (Double) batch.body().get("accumulated_distance_m"), 0.01);
    }

    @Test
    public void eventServiceDropsInaccurateFixesAndRejectsJumpsGapsAndSpeeds() {
        nativeBridge.startGps("ev-rules", "tok", "standard");
        ServiceController<GpsTrackingService> service = startedService(GpsTrackingService.class);

        feed(fix(0, 150, 0),       // worse than 100 m: dropped
                fix(10, 5, 10),
                fix(110, 5, 30),   // 100 m in 20 s: counted
                fix(710, 5, 130),  // 600 m in 100 s: a jump
                fix(810, 5, 330),  // 200 s after the last fix: a gap
                fix(1010, 5, 335), // 40 m/s: too fast
                fix(1060, 5, 355)); // 50 m in 20 s: counted

        service.destroy();
        await(() -> server.eventBatches("ev-rules").size() == 1);
        Map<String, Object> body = server.eventBatches("ev-rules").get(0).body();
        // Seven fixes give six positions. Only the fix with 150 m accuracy is missing, so jumps,
        // gaps and too-fast fixes are still posted.
        assertEquals(6, list(body.get("positions")).size());
        // Distance counts only 10→110 m (100 m) and 1010→1060 m (50 m). The second segment starts
        // at the rejected 1010 m fix, so a rejected fix still becomes the point the next one is
        // measured from.
        assertEquals(150.0, (Double) body.get("accumulated_distance_m"), 0.01);
    }

    @Test
    public void eventServicePostsFiftyAtOnceAndTheRestEveryThirtySeconds() {
        nativeBridge.startGps("ev-50", "tok", "standard");
        startedService(GpsTrackingService.class);

        // Fifty fixes 10 m and 3 s apart, about 3.3 m/s, all counted. The await comes with no
        // clock advance, so the fiftieth fix alone triggers the post.
        for (int i = 0; i < 50; i++) feed(fix(10 * i, 5, 3 * i));
        await(() -> server.eventBatches("ev-50").size() == 1);
        assertEquals(50, list(server.eventBatches("ev-50").get(0).body().get("positions")).size());

        // Two more fixes, then 30 s of Robolectric time: the timer sends the partial batch of two.
        feed(fix(500, 5, 150), fix(510, 5, 153));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        await(() -> server.eventBatches("ev-50").size() == 2);
        assertEquals(2, list(server.eventBatches("ev-50").get(1).body().get("positions")).size());
    }

    @Test
    public void failedEventBatchStaysAtTheHeadUntilTheNetworkReturns() throws IOException {
        nativeBridge.startGps("ev-net", "tok", "standard");
        ServiceController<GpsTrackingService> service = startedService(GpsTrackingService.class);
        // Changed after the service started; the failed post shows the base URL is read at each
        // post.
        GpsTrackingService.apiBaseUrl = server.url() + "/down"; // answers 404: not sent

        feed(fix(0, 5, 0), fix(10, 5, 10));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The timed post fails and the service logs that both positions went back into its queue.
        await(() -> log(service.get(), "gps-service.log").contains("POST FAIL: re-queued 2"));
        // A third fix arrives while the two failed ones wait.
        feed(fix(20, 5, 40));

        GpsTrackingService.apiBaseUrl = server.url();
        // With no clock advance, calling the registered network callbacks is what triggers the
        // retry.
        Host.networkAvailable(activity);
        await(() -> server.eventBatches("ev-net").size() == 1);
        List<Map<String, Object>> positions = list(server.eventBatches("ev-net").get(0).body().get("positions"));
        // One batch of three, with the re-queued pair ahead of the new fix; the third latitude is
        // the 20 m fix.
        assertEquals(3, positions.size());
        assertEquals(LAT, (Double) positions.get(0).get("lat"), 1e-9);
        assertEquals(LAT + 20 * DEGREES_PER_M, (Double) positions.get(2).get("lat"), 1e-9);
    }

    @Test
    public void idleForAMinuteSwitchesToLowPowerAndMovementSwitchesBack() {
        nativeBridge.startGps("ev-idle", "tok", "standard");
        // Both services follow the same idle rules. idleAndBack destroys each service, so the last
        // location request always belongs to the service under test.
        idleAndBack(startedService(GpsTrackingService.class));
        nativeBridge.startGpsOutdoor("G-idle", "m-1", "standard");
        idleAndBack(startedService(OutdoorGpsTrackingService.class));
    }

    private void idleAndBack(ServiceController<?> service) {
        // On start the service asks for a fix every 3 s at high accuracy.
        assertRequest(3000, LocationRequest.QUALITY_HIGH_ACCURACY);

        feed(fix(0, 5, 0));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        // A fix only 5 m from one taken 61 s earlier drops the request to every 30 s at low power.
        feed(fix(5, 5, 61));
        assertRequest(30000, LocationRequest.QUALITY_LOW_POWER);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // 20 m from the previous fix. Even with accuracy far past the 100 m limit that keeps fixes
        // out of the event batch, it restores the 3 s high-accuracy request.
        feed(fix(25, 900, 91)); // a low-power fix, worse than 100 m
        assertRequest(3000, LocationRequest.QUALITY_HIGH_ACCURACY);
        service.destroy();
    }

    @Test
    public void outdoorServicePostsItsPointsWhenStopped() {
        nativeBridge.startGpsOutdoor("G-1", "m-1", "standard");
        ServiceController<OutdoorGpsTrackingService> service = startedService(OutdoorGpsTrackingService.class);

        // Two fixes with 8 m and 6 m accuracy; nothing is sent before destroy.
        feed(fix(0, 8, 0), fix(20, 6, 10));
        service.destroy();

        await(() -> server.groupBatches("G-1").size() == 1);
        Map<String, Object> body = server.groupBatches("G-1").get(0).body();
        // The outdoor body uses member_id, points, lng, accuracy and time, where the event batch
        // uses positions, lon and timestamp.
        assertEquals("m-1", body.get("member_id"));
        List<Map<String, Object>> points = list(body.get("points"));
        assertEquals(2, points.size());
        assertEquals(LAT, (Double) points.get(0).get("lat"), 1e-9);
        assertEquals(LON, (Double) points.get(0).get("lng"), 1e-9);
        assertEquals(8.0, (Double) points.get(0).get("accuracy"), 1e-9);
        // The second point's time is T0 + 10 s.
        assertEquals("2023-11-14T22:13:30.000Z", points.get(1).get("time"));
    }

    @Test
    public void outdoorServiceCountsAClientErrorAsHandled() {
        nativeBridge.startGpsOutdoor("G-4xx", "m-1", "standard");
        ServiceController<OutdoorGpsTrackingService> service = startedService(OutdoorGpsTrackingService.class);
        // Changed after start, as in the event test, but here the 404 is treated as delivered.
        OutdoorGpsTrackingService.apiBaseUrl = server.url() + "/gone"; // answers 404

        feed(fix(0, 5, 0), fix(10, 5, 10));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        // The log reports the two points as sent although the server answered 404.
        await(() -> log(service.get(), "outdoor-gps-service.log").contains("POST OK: 2 sent"));

        OutdoorGpsTrackingService.apiBaseUrl = server.url();
        feed(fix(20, 5, 40));
        service.destroy();
        await(() -> server.groupBatches("G-4xx").size() == 1);
        // Only the one new point arrives, so the two from the 404 were dropped, not re-queued as
        // the event service does.
        assertEquals(1, list(server.groupBatches("G-4xx").get(0).body().get("points")).size());
    }

    private <T extends Service> ServiceController<T> startedService(Class<T> type) {
        // Takes the next Intent the application recorded as started, so it must follow the
        // matching start call; startCommand(0, 1) passes flags 0 and start id 1.
        return Robolectric.buildService(type, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** A fix {@code metres} north of the start, {@code seconds} after T0. */
    private static Location fix(double metres, float accuracy, int seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Metres become degrees of latitude while longitude stays fixed, so every distance runs
        // straight north.
        location.setLatitude(LAT + metres * DEGREES_PER_M);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setTime(T0 + seconds * 1000L);
        // Elapsed realtime matches the wall-clock offset, so whichever clock a service reads gives
        // the same spacing between fixes.
        location.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        return location;
    }

    private void feed(Location... fixes) {
        for (Location fix : fixes) gps.simulateLocation(fix);
        // Idling after the fixes runs what the services posted to the main thread before the
        // caller asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    private void assertRequest(long intervalMs, int quality) {
        List<LocationRequest> requests = gps.getLocationRequests(LocationManager.GPS_PROVIDER);
        // Only the latest request on the GPS provider counts, since a mode switch is expected to
        // add a new request.
        LocationRequest last = requests.get(requests.size() - 1);
        assertEquals(intervalMs, last.getIntervalMillis());
        assertEquals(quality, last.getQuality());
    }

    private static String log(Service service, String name) {
        try {
            File file = new File(service.getExternalFilesDir(null), name);
            // A log not yet written reads as empty, so await keeps polling instead of failing.
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits up to 10 s for the services' background threads (the host's clock is Robolectric's). */
    private static void await(BooleanSupplier condition) {
        // 500 tries 20 ms apart give the 10 s limit. Thread.sleep waits in real time, which the
        // background posts need.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        // The server's JSON reader yields plain Lists and Maps, so the cast holds for a parsed
        // array of objects.
        return (List<Map<String, Object>>) value;
    }
}
