/*
 * Hosts a Capacitor web app in a WebView and adds two native bridges to it: one for GPS tracking
 * and one for saving images. If the main page fails to load, the client retries once from cache
 * and then shows a bundled offline page. A network callback reloads the remote app when internet
 * access returns while that page is up. GPS parameters reach the tracking services through their
 * static fields. When neither location permission is held, the arguments wait in pending fields
 * until onRequestPermissionsResult resumes the launch. Event-tracking results travel back to the
 * page as DOM CustomEvents run through evaluateJavascript.
 */
package ar.com.prilaza.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.OutputStream;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "PrilazaMain";
    /**
     * Request code for the event-tracking permission prompt. onRequestPermissionsResult tells it
     * apart from the outdoor code 1002 and ignores any other code.
     */
    private static final int REQ_LOCATION_PERMS = 1001;

    /**
     * Holds the startGps arguments between the permission request and its result. They are cleared
     * afterwards whether the request was granted or not.
     */
    private String  pendingEventId;
    private String  pendingToken;
    private String  pendingMode;
    /**
     * Set true only after the event service starts without a SecurityException, and false on
     * stopGps or on that exception. The outdoor methods never change it, and isTracking reports it
     * to the page.
     */
    private boolean tracking           = false;
    /**
     * Set when the offline page is loaded. The network callback reads it to decide whether a
     * reload is needed.
     */
    private boolean isShowingOffline   = false;
    /**
     * Limits the cache retry to one per failure cycle. On the first main-frame error the flag is
     * false, so it becomes true and a cache-only load follows. If that load also fails, the
     * offline page is shown and the flag returns to false.
     */
    private boolean retriedWithCache   = false;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = getBridge().getWebView();

        // ── Custom WebViewClient: offline fallback ──────────────────────
        // Extends Capacitor's default client and delegates to it.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures trigger the fallback. Failed subresources such as
                // images or scripts go to the default handling, so one missing asset does not
                // replace the whole page.
                if (request.isForMainFrame()) {
                    Log.w(TAG, "Main frame load error: " + error.getDescription());
                    if (!retriedWithCache) {
                        // Strategy 1: retry with cache-only
                        retriedWithCache = true;
                        Log.i(TAG, "Retrying with LOAD_CACHE_ONLY...");
                        view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
                        view.loadUrl("https://webapp.example");
                    } else {
                        // Strategy 2: cache miss — show offline fallback page
                        Log.w(TAG, "Cache miss — showing offline.html");
                        retriedWithCache = false;
                        // Restores normal caching before the offline page, so later loads are not
                        // stuck in cache-only mode.
                        view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        isShowingOffline = true;
                        view.loadUrl("file:///android_asset/public/offline.html");
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reset cache mode after any page load other than the offline page
                if (!url.contains("offline.html")) {
                    retriedWithCache = false;
                    isShowingOffline = false;
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
            }
        });

        // ── Network monitor: reload when connectivity returns ───────────
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only networks that advertise internet capability fire the callback.
        NetworkRequest req = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Reloads only while the offline page is showing, so ordinary network switches
                // during normal use do nothing. onAvailable runs off the UI thread, which is why
                // the WebView calls go through runOnUiThread.
                if (isShowingOffline) {
                    Log.i(TAG, "Network restored — reloading app");
                    isShowingOffline = false;
                    retriedWithCache = false;
                    runOnUiThread(() -> {
                        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        webView.loadUrl("https://webapp.example");
                    });
                }
            }
        };
        cm.registerNetworkCallback(req, networkCallback);

        // ── Register JS interfaces ──────────────────────────────────────
        webView.addJavascriptInterface(new PrilazaNativeInterface(),   "PrilazaNative");
        webView.addJavascriptInterface(new PrilazaDownloadInterface(), "PrilazaDownload");
        Log.i(TAG, "PrilazaNative + PrilazaDownload interfaces registered on WebView");
    }

    @Override
    public void onDestroy() {
        // Each new activity registers its own callback, so this one's goes with it.
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────────────
    // JavaScript Interface class
    // ─────────────────────────────────────────────────────────────────────
    public class PrilazaNativeInterface {

        @JavascriptInterface
        public String startGps(String eventId, String token, String mode) {
            // A null or empty mode falls back to "standard".
            if (mode == null || mode.isEmpty()) mode = "standard";
            Log.i(TAG, "startGps called — eventId=" + eventId + " mode=" + mode);

            boolean fineGranted   = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)   == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Either the fine or the coarse permission is enough; the prompt appears only when
            // both are missing. In that case the call returns "pending_permission" right away, and
            // the outcome reaches the page later as a nativeGpsStarted or nativeGpsError event. A
            // second call made before the result arrives overwrites the pending arguments.
            if (!fineGranted && !coarseGranted) {
                Log.w(TAG, "Location permission not granted — requesting before starting GPS service");
                pendingEventId = eventId;
                pendingToken   = token;
                pendingMode    = mode;

                runOnUiThread(() -> {
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQ_LOCATION_PERMS
                    );
                });
                return "pending_permission";
            }

            launchGpsService(eventId, token, mode);
            return "started";
        }

        @JavascriptInterface
        public void stopGps() {
            Log.i(TAG, "stopGps called");
            stopService(new Intent(MainActivity.this, GpsTrackingService.class));
            // Clearing the callback stops any further position events from being pushed into the
            // WebView.
            GpsTrackingService.positionCallback = null;
            tracking = false;
            Log.i(TAG, "GpsTrackingService stopped");
        }

        @JavascriptInterface
        public String startGpsOutdoor(String groupId, String memberId, String mode) {
            if (mode == null || mode.isEmpty()) mode = "standard";
            Log.i(TAG, "startGpsOutdoor — group=" + groupId + " member=" + memberId + " mode=" + mode);

            boolean fineGranted   = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)   == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            if (!fineGranted && !coarseGranted) {
                // These fields are separate from the event-tracking ones, so an outdoor request
                // and an event request can both be pending without overwriting each other.
                pendingOutdoorGroupId  = groupId;
                pendingOutdoorMemberId = memberId;
                pendingOutdoorMode     = mode;
                // Use a separate request code (1002) but same permissions
                runOnUiThread(() -> {
                    ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                        REQ_OUTDOOR_PERMS
                    );
                });
                return "pending_permission";
            }

            // Unlike startGps, no nativeGpsStarted event follows, so the returned string is the
            // only confirmation.
            launchOutdoorGpsService(groupId, memberId, mode);
            return "started";
        }

        @JavascriptInterface
        public void stopGpsOutdoor() {
            Log.i(TAG, "stopGpsOutdoor called");
            stopService(new Intent(MainActivity.this, OutdoorGpsTrackingService.class));
            OutdoorGpsTrackingService.positionCallback = null;
        }

        @JavascriptInterface
        public boolean isTracking() {
            return tracking;
        }

        @JavascriptInterface
        public boolean isAvailable() {
            // Always returns true. The call can only succeed where this object has been injected.
            return true;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Outdoor GPS service launcher
    // ─────────────────────────────────────────────────────────────────────

    private String pendingOutdoorGroupId  = null;
    private String pendingOutdoorMemberId = null;
    private String pendingOutdoorMode     = null;
    private static final int REQ_OUTDOOR_PERMS = 1002;

    /**
     * The parameters reach the service only through its static fields. They are set before the
     * start intent, which carries no extras.
     */
    private void launchOutdoorGpsService(String groupId, String memberId, String mode) {
        OutdoorGpsTrackingService.groupId    = groupId;
        OutdoorGpsTrackingService.memberId   = memberId;
        OutdoorGpsTrackingService.trackingMode = mode;
        OutdoorGpsTrackingService.positionCallback = null; // No WebView callback for outdoor tracking
        try {
            Intent svc = new Intent(MainActivity.this, OutdoorGpsTrackingService.class);
            // Only a SecurityException is caught here. It is logged without notifying the page.
            startForegroundService(svc);
            Log.i(TAG, "OutdoorGpsTrackingService started");
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to start OutdoorGpsTrackingService", e);
        }
    }

    private void launchGpsService(String eventId, String token, String mode) {
        GpsTrackingService.eventId      = eventId;
        GpsTrackingService.authToken    = token;
        GpsTrackingService.trackingMode = mode;

        // Locale.US makes %f use a dot as the decimal separator. In a comma locale the number
        // would break the JS object literal. For example, lat -34.6 is written as -34.600000,
        // since %f gives six decimals. gpsTime is inserted inside single quotes as a JS string.
        GpsTrackingService.positionCallback = (lat, lon, acc, spd, alt, gpsTime, distKm) -> {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                String js = String.format(
                    Locale.US,
                    "window.dispatchEvent(new CustomEvent('nativeGpsPosition'," +
                    "{detail:{lat:%f,lon:%f,accuracy:%f,speed:%f,altitude:%f," +
                    "gpsTime:'%s',distanceKm:%f}}))",
                    lat, lon, acc, spd, alt, gpsTime, distKm
                );
                // evaluateJavascript must run on the WebView's thread, and this callback is
                // invoked from the service side, so the call is posted.
                wv.post(() -> wv.evaluateJavascript(js, null));
            }
        };

        try {
            Intent svc = new Intent(MainActivity.this, GpsTrackingService.class);
            startForegroundService(svc);
            // Set only after startForegroundService returns without throwing.
            tracking = true;
            Log.i(TAG, "GpsTrackingService started");
            notifyJsStarted();
        } catch (SecurityException e) {
            Log.e(TAG, "Failed to start GpsTrackingService — permission denied", e);
            tracking = false;
            notifyJsError("Permiso de ubicación denegado por el sistema.");
        }
    }

    private void notifyJsStarted() {
        WebView wv = getBridge().getWebView();
        if (wv != null) {
            wv.post(() -> wv.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('nativeGpsStarted'))", null));
        }
    }

    private void notifyJsError(String msg) {
        WebView wv = getBridge().getWebView();
        if (wv != null) {
            String js = "window.dispatchEvent(new CustomEvent('nativeGpsError'," +
                        "{detail:{message:'" + msg.replace("'", "\\'") + "'}}))";
            wv.post(() -> wv.evaluateJavascript(js, null));
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Permission results callback
    // ─────────────────────────────────────────────────────────────────────
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Calling super first lets the Capacitor bridge still see results for its own permission
        // requests.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQ_OUTDOOR_PERMS) {
            boolean granted = false;
            // Any single grant counts: with coarse granted and fine denied, granted is true. An
            // empty grantResults array, as when the dialog is cancelled, leaves it false, and an
            // error event is sent.
            for (int r : grantResults) if (r == PackageManager.PERMISSION_GRANTED) { granted = true; break; }
            // The null check skips the launch when no outdoor request was stored.
            if (granted && pendingOutdoorGroupId != null) {
                launchOutdoorGpsService(pendingOutdoorGroupId, pendingOutdoorMemberId, pendingOutdoorMode);
            } else {
                notifyJsError("Permiso de ubicación denegado. Activalo en Ajustes.");
            }
            // The chained assignment clears all three pending values whatever the outcome.
            pendingOutdoorGroupId = pendingOutdoorMemberId = pendingOutdoorMode = null;
            return;
        }

        // Request codes belonging to neither tracking mode stop here.
        if (requestCode != REQ_LOCATION_PERMS) return;

        boolean granted = false;
        for (int r : grantResults) if (r == PackageManager.PERMISSION_GRANTED) { granted = true; break; }

        if (granted && pendingEventId != null) {
            Log.i(TAG, "Location permission granted — launching GPS service");
            launchGpsService(pendingEventId, pendingToken, pendingMode);
        } else {
            Log.w(TAG, "Location permission denied by user");
            notifyJsError("Permiso de ubicación denegado. Activá la ubicación en Ajustes.");
        }

        pendingEventId = null;
        pendingToken   = null;
        pendingMode    = null;
    }

    // ─────────────────────────────────────────────────────────────────────
    // Download interface — save base64 PNG image to Pictures/Prilaza
    // ─────────────────────────────────────────────────────────────────────
    public class PrilazaDownloadInterface {

        @JavascriptInterface
        public String saveImage(String base64, String filename) {
            try {
                // Base64.DEFAULT decoding throws on malformed input, and the catch below turns
                // that into an "error:" result.
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // RELATIVE_PATH exists only from Android 10 (API 29). On older versions the image
                // goes to the default images location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH,
                               Environment.DIRECTORY_PICTURES + "/Prilaza");
                }
                // A null Uri means the MediaStore row could not be created, so nothing is written.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) return "error:uri null";
                // try-with-resources closes the stream even on the early return or when the write
                // throws.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    if (out == null) return "error:stream null";
                    out.write(data);
                }
                // The Toast is posted to the UI thread because this method runs on the bridge
                // thread.
                runOnUiThread(() ->
                    Toast.makeText(MainActivity.this, "Imagen guardada en Descargas", Toast.LENGTH_SHORT).show()
                );
                Log.i(TAG, "Image saved: " + filename);
                // Results use a plain string protocol: "ok" on success, or "error:" followed by
                // detail.
                return "ok";
            } catch (Exception e) {
                Log.e(TAG, "saveImage failed", e);
                return "error:" + e.getMessage();
            }
        }

        @JavascriptInterface
        public boolean isAvailable() { return true; }
    }
}
