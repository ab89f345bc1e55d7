/*
 * Starts the app once through Host.start() and prints the loaded URL, then the class name of each
 * JavaScript interface or "missing". Nothing is asserted, so the test fails only if start-up
 * itself throws.
 */
package ar.com.prilaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the app in its host, Robolectric, from the manifest's launcher (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        WebView webView = Host.start().getBridge().getWebView();
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"PrilazaNative", "PrilazaDownload"}) {
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("JavaScript interface " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getSimpleName()));
        }
    }
}
