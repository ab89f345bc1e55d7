/*
 * Drives MainActivity through its WebView client, its network callback, its permission results and
 * its two JavaScript interfaces. Each test checks what the shadows record: the last loaded URL,
 * the cache mode, started and stopped service intents, requested permissions, content-resolver
 * inserts and toasts. Every test starts from a fresh activity built by Host.start() in start() and
 * looks the interfaces up on the shadow WebView by name. The request() and error() helpers build
 * the callback arguments by hand, so a test can report a main-frame or subframe failure straight
 * to the client.
 */
package ar.com.prilaza.app;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the tests expect at start and on every retry or reconnect.
     */
    private static final String APP_URL = "https://webapp.example";
    /**
     * The page the client falls back to once a cache-only retry has also failed; it is an asset
     * inside the APK.
     */
    private static final String OFFLINE_URL = "file:///android_asset/public/offline.html";

    /**
     * Fine before coarse, the order assertArrayEquals compares against; grant results passed with
     * it follow the same order.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    @Before
    public void start() {
        // Each test gets its own activity. The WebView and its shadow are kept because almost
        // every assertion reads them.
        activity = Host.start();
        webView = activity.getBridge().getWebView();
        shadowWebView = shadowOf(webView);
    }

    @Test
    public void startLoadsTheWebAppAndRegistersBothInterfaces() {
        assertEquals(APP_URL, shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getJavascriptInterface("PrilazaNative") instanceof MainActivity.PrilazaNativeInterface);
        assertTrue(shadowWebView.getJavascriptInterface("PrilazaDownload") instanceof MainActivity.PrilazaDownloadInterface);
    }

    @Test
    public void mainFrameErrorsRetryFromCacheThenShowOfflinePageUntilAPageFinishes() {
        WebViewClient client = shadowWebView.getWebViewClient();

        // First main-frame failure: the client reloads APP_URL in LOAD_CACHE_ONLY mode instead of
        // showing the offline page.
        client.onReceivedError(webView, request(true), error());
        assertEquals(APP_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());

        // A finished page resets the cache mode and the retry, so the next failure retries again.
        client.onPageFinished(webView, APP_URL);
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        client.onReceivedError(webView, request(true), error());
        assertEquals(WebSettings.LOAD_CACHE_ONLY, webView.getSettings().getCacheMode());

        // A second failure with no finished page in between gives up on the cache: the offline
        // page loads and the cache mode returns to LOAD_DEFAULT.
        client.onReceivedError(webView, request(true), error());
        assertEquals(OFFLINE_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        // Loading about:blank first makes any load caused by the subframe error visible; the URL
        // staying the same shows subframe failures are ignored.
        webView.loadUrl("about:blank");
        client.onReceivedError(webView, request(false), error());
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void networkBackReloadsTheWebAppOnlyWhileTheOfflinePageShows() {
        // While any page other than the offline one shows, a returning network must not trigger a
        // reload.
        webView.loadUrl("about:blank");
        Host.networkAvailable(activity);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        WebViewClient client = shadowWebView.getWebViewClient();
        // Two main-frame failures in a row reach the offline page, as in the previous test.
        client.onReceivedError(webView, request(true), error());
        client.onReceivedError(webView, request(true), error());
        assertEquals(OFFLINE_URL, shadowWebView.getLastLoadedUrl());
        client.onPageFinished(webView, OFFLINE_URL);

        Host.networkAvailable(activity);
        // Reconnecting now reloads APP_URL with the normal cache mode, not the cache-only mode of
        // a retry.
        assertEquals(APP_URL, shadowWebView.getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());

        // A recreated activity leaves no callback behind for the one it replaces.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // A second activity is built, which registers one callback, and is then recreated, which
        // must drop that callback and register one for the new instance. The count therefore grows
        // by exactly one, and the first activity's callback is still counted.
        int callbacks = shadowOf(cm).getNetworkCallbacks().size();
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        assertEquals(callbacks + 1, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void startGpsWithPermissionStartsTheEventServiceAndTellsThePage() {
        // Granting first lets startGps skip the permission request and start the service at once.
        grantLocation();
        assertEquals("started", nativeBridge().startGps("ev-1", "tok", ""));

        // The Intent comes from the application's queue of started services; the static fields
        // show what the call passed on.
        assertService(GpsTrackingService.class, shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("ev-1", GpsTrackingService.eventId);
        assertEquals("tok", GpsTrackingService.authToken);
        // The empty third argument to startGps ends up as "standard".
        assertEquals("standard", GpsTrackingService.trackingMode);
        assertTrue(nativeBridge().isTracking());
        // lastJavascript idles the main looper first, so the notice posted by startGps has reached
        // the WebView.
        assertTrue(Host.lastJavascript(activity).contains("nativeGpsStarted"));
    }

    @Test
    public void startGpsWithoutPermissionAsksThenLaunchesOnGrantOrReportsDenial() {
        // Without the permission the call answers "pending_permission" and waits; request code
        // 1001 belongs to the event service.
        assertEquals("pending_permission", nativeBridge().startGps("ev-2", "tok", "precision"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Fine denied but coarse granted is enough: one granted entry starts the waiting call with
        // its own arguments, here the "precision" mode.
        activity.onRequestPermissionsResult(1001, LOCATION, new int[] {PERMISSION_DENIED, PERMISSION_GRANTED});
        assertService(GpsTrackingService.class, shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("precision", GpsTrackingService.trackingMode);
        assertTrue(nativeBridge().isTracking());

        // A result with no pending call, or a denial, only reports the error to the page.
        activity.onRequestPermissionsResult(1001, LOCATION, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        // The first result used up the waiting call, so this all-granted result has nothing to
        // start.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        // This call is pending again, because results passed to onRequestPermissionsResult grant
        // nothing in the shadow application.
        nativeBridge().startGps("ev-3", "tok", "standard");
        activity.onRequestPermissionsResult(1001, LOCATION, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(Host.lastJavascript(activity).contains("nativeGpsError"));
    }

    @Test
    public void stopGpsStopsTheServiceAndTheLivePositions() {
        grantLocation();
        nativeBridge().startGps("ev-1", "tok", "standard");
        // stopGps must clear this static callback as well as stopping the service.
        assertNotNull(GpsTrackingService.positionCallback);

        nativeBridge().stopGps();
        // Read from the queue of stopped services, not started ones.
        assertService(GpsTrackingService.class, shadowOf(activity.getApplication()).getNextStoppedService());
        assertNull(GpsTrackingService.positionCallback);
        assertFalse(nativeBridge().isTracking());
    }

    @Test
    public void outdoorTrackingStartsAndStopsItsServiceByTheSameRules() {
        // Outdoor tracking asks with code 1002, apart from the event service's 1001, and a null
        // mode ends up as "standard".
        assertEquals("pending_permission", nativeBridge().startGpsOutdoor("G-1", "m-1", null));
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Fine granted with coarse denied also counts as granted.
        activity.onRequestPermissionsResult(1002, LOCATION, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
        assertService(OutdoorGpsTrackingService.class, shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals("G-1", OutdoorGpsTrackingService.groupId);
        assertEquals("m-1", OutdoorGpsTrackingService.memberId);
        assertEquals("standard", OutdoorGpsTrackingService.trackingMode);
        // isTracking stays false while only the outdoor service runs, so it reports the event
        // service alone.
        assertFalse(nativeBridge().isTracking());

        nativeBridge().startGpsOutdoor("G-2", "m-2", "ultra_max");
        activity.onRequestPermissionsResult(1002, LOCATION, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(Host.lastJavascript(activity).contains("nativeGpsError"));

        grantLocation();
        // With the permission in place, the call starts the service at once and answers "started".
        assertEquals("started", nativeBridge().startGpsOutdoor("G-3", "m-3", "precision"));
        assertService(OutdoorGpsTrackingService.class, shadowOf(activity.getApplication()).getNextStartedService());
        nativeBridge().stopGpsOutdoor();
        assertService(OutdoorGpsTrackingService.class, shadowOf(activity.getApplication()).getNextStoppedService());
    }

    @Test
    public void bothInterfacesAnswerThatTheyAreAvailable() {
        assertTrue(nativeBridge().isAvailable());
        assertTrue(downloadBridge().isAvailable());
        assertFalse(nativeBridge().isTracking());
    }

    @Test
    public void saveImageWritesThePngToPicturesPrilazaOrAnswersTheError() {
        // Arbitrary bytes that begin like a PNG; the test checks only their round trip through
        // Base64 and the content resolver.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the first insert to yield id 1, so the stream registered for that URI
        // receives what saveImage writes.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        shadowOf(activity.getContentResolver()).registerOutputStream(image, written);

        assertEquals("ok", downloadBridge().saveImage(Base64.encodeToString(png, Base64.DEFAULT), "race.png"));
        // Idled before the stream and the toast are read, so anything the save posted to the main
        // thread has run.
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(png, written.toByteArray());
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("race.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Prilaza", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("Imagen guardada en Descargas", ShadowToast.getTextOfLatestToast());

        // "*" and "!" are outside the Base64 alphabet, so decoding fails, and the failure comes
        // back as a string starting "error:" rather than as an exception.
        assertTrue(downloadBridge().saveImage("not*base64!", "bad.png").startsWith("error:"));
    }

    private MainActivity.PrilazaNativeInterface nativeBridge() {
        return (MainActivity.PrilazaNativeInterface) shadowWebView.getJavascriptInterface("PrilazaNative");
    }

    private MainActivity.PrilazaDownloadInterface downloadBridge() {
        return (MainActivity.PrilazaDownloadInterface) shadowWebView.getJavascriptInterface("PrilazaDownload");
    }

    /**
     * Only fine location is granted, and the start paths above accept that without coarse.
     */
    private void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void assertService(Class<?> service, Intent intent) {
        // Only the Intent's target class is compared; what the call passed is checked through the
        // services' static fields instead.
        assertEquals(service.getName(), intent.getComponent().getClassName());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // Only isForMainFrame varies; the URL is always APP_URL and the rest describe a plain GET.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(APP_URL); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // Every failure is the same host-lookup error, so the tests differ only in main frame
            // versus subframe.
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
