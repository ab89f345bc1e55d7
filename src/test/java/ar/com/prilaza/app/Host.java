/*
 * Boots MainActivity under Robolectric and gives the tests two host events: draining the main
 * looper to read the last script, and telling every network callback that a network appeared. The
 * nested shadow makes ServiceWorkerController.getInstance() answer with an inert controller.
 */
package ar.com.prilaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

/**
 * What Robolectric lacks as an Android host, supplied on the host's side: an installed WebView
 * package for Capacitor's minimum-version check, and a ServiceWorkerController (Robolectric has
 * no WebView provider for it). Then MainActivity starts as Android starts the manifest's launcher.
 */
final class Host {

    private Host() {}

    /**
     * The WebView package must be set before the build, because setup() drives create, start and
     * resume, and the version check runs along the way.
     */
    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page's last script, once what the app posted to the main thread has run. */
    static String lastJavascript(MainActivity activity) {
        // Idling runs what was queued on the main looper, so scripts posted there have reached the
        // WebView before the last one is read.
        shadowOf(activity.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** A network becomes available, as the system tells every registered callback. */
    static void networkAvailable(MainActivity activity) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Idled again so work the callbacks posted, such as a reload, has run before the caller
        // asserts.
        shadowOf(activity.getMainLooper()).idle();
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkerControllerShadow {

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    // It offers no settings object and ignores the client, so the controller only
                    // has to exist.
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
