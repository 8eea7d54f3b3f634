/*
 * Starts the real activity under Robolectric and checks three things: its web view is Cordova's
 * system engine view, it loaded the bundled launch page, and the page and cordova.js are packaged
 * as non-empty assets.
 */
package com.bririlin.references;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheLaunchPageFromTheAppsAssets() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(100);

        assertEquals(SystemWebView.class, webView.getClass());
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        for (String asset : new String[] {"www/index.html", "www/cordova.js"}) {
            try (InputStream in = activity.getAssets().open(asset)) {
                // read() returns -1 on an empty stream, so this catches a zero-byte asset; open
                // throws if the asset is missing.
                assertEquals(true, in.read() >= 0);
            }
        }
    }
}
