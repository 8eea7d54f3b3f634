/*
 * Drives the SignificantLocationChange plugin end to end, calling it the way cordova.js would.
 * Each test boots the real activity, performs Cordova's bridge handshake to get the secret, and
 * then calls plugin actions through the exposed JavaScript interface. Synchronous replies come
 * straight back from exec. Location and provider events are queued and read with later(), after
 * the main looper has run. The location providers are Robolectric shadows, so the tests switch GPS
 * and network on and off and inject fixes themselves. Events only arrive after initialize, which
 * holds the callback they are sent on.
 */
package com.selletor.significantlocationchange;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.bririlin.references.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/** Calls the plugin as the launch page's cordova.js does, through the app's own bridge. */
@RunWith(RobolectricTestRunner.class)
public class SignificantLocationChangeTest {
    private ExposedJsApi bridge;
    /**
     * This is the secret handed out by the gap_init prompt, and every bridge call must present it.
     */
    private int secret;
    private ShadowLocationManager providers;

    @Before
    public void openBridge() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .setup().windowFocusChanged(true).get();
        WebView webView = activity.findViewById(100);
        JsPromptResult answer = new JsPromptResult(result -> {});
        // Cordova's bridge answers the gap_init prompt with the secret that later exec and
        // retrieveJsMessages calls must pass.
        webView.getWebChromeClient().onJsPrompt(
                webView, "file:///android_asset/www/index.html", "", "gap_init:0", answer);
        secret = Integer.parseInt(answer.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        providers = shadowOf(activity.getSystemService(LocationManager.class));
        // The baseline is GPS on and network off, and tests toggle each provider to show that
        // either one alone counts as available.
        providers.setProviderEnabled(GPS_PROVIDER, true);
        providers.setProviderEnabled(NETWORK_PROVIDER, false);
    }

    private String exec(String action) throws Exception {
        // The callback id is SLC plus the action name, so each expected reply names the call it
        // answers. The empty JSON array means no arguments.
        return bridge.exec(secret, "SignificantLocationChange", action, "SLC" + action, "[]");
    }

    /**
     * Runs everything posted to the main looper, then drains the queued plugin messages. A null
     * result means nothing was sent.
     */
    private String later() throws Exception {
        ShadowLooper.idleMainLooper();
        return bridge.retrieveJsMessages(secret, false);
    }

    /** Frames a message as the bridge hands it to cordova.js. */
    private static String framed(String message) {
        // Prefixes the length in characters: "S01 SLCstartMonitoring sOK" is 26 characters long,
        // so it becomes "26 S01 SLCstartMonitoring sOK".
        return message.length() + " " + message;
    }

    /**
     * The values of this fix reappear in the expected JSON: accuracy 12 shows up as both vertical
     * and horizontal accuracy, and bearing 90 shows up as course.
     */
    private static Location location() {
        Location location = new Location(GPS_PROVIDER);
        location.setTime(1700000000000L);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        location.setAltitude(35);
        location.setAccuracy(12);
        location.setSpeed(2);
        location.setBearing(90);
        return location;
    }

    @Test
    public void initializeAnswersOnTheKeptCallback() throws Exception {
        // The second character here is 1, not the 0 of S01 replies, marking this callback as kept
        // open; later events are delivered on it.
        assertEquals(framed("S11 SLCinitialize {\"available\":true,\"enabled\":true,"
                + "\"authorizationState\":\"authorized\",\"callbackType\":\"init\"}"), exec("initialize"));
    }

    @Test
    public void getAvailabilityIsAuthorizedWhenGpsOrNetworkIsOn() throws Exception {
        String authorized = "S01 SLCgetAvailability {\"enabled\":true,\"authorizationState\":\"authorized\"}";
        assertEquals(framed(authorized), exec("getAvailability"));
        providers.setProviderEnabled(GPS_PROVIDER, false);
        providers.setProviderEnabled(NETWORK_PROVIDER, true);
        assertEquals(framed(authorized), exec("getAvailability"));
        providers.setProviderEnabled(NETWORK_PROVIDER, false);
        // With both providers off, getAvailability reports notDetermined, whereas a
        // provider-change event in the same state reports denied.
        assertEquals(framed("S01 SLCgetAvailability {\"enabled\":false,"
                + "\"authorizationState\":\"notDetermined\"}"), exec("getAvailability"));
    }

    @Test
    public void startMonitoringSendsEachLocationToTheKeptCallback() throws Exception {
        exec("initialize");
        assertEquals(framed("S01 SLCstartMonitoring sOK"), exec("startMonitoring"));
        providers.simulateLocation(location());
        // The location arrives on the initialize callback, not on startMonitoring's, which was
        // already answered with a 0 in its keep flag.
        assertEquals(framed("S11 SLCinitialize {\"appIsActive\":true,\"callbackType\":\"locationChange\","
                + "\"timestamp\":1700000000000,\"speed\":2,\"course\":90,\"verticalAccuracy\":12,"
                + "\"horizontalAccuracy\":12,\"altitude\":35,\"latitude\":52.5,\"longitude\":13.4}"), later());
    }

    @Test
    public void providerChangesReachTheKeptCallback() throws Exception {
        exec("initialize");
        exec("startMonitoring");
        // Network is already off, so turning GPS off leaves no provider and yields enabled false
        // with denied.
        providers.setProviderEnabled(GPS_PROVIDER, false);
        assertEquals(framed("S11 SLCinitialize {\"enabled\":false,\"authorizationState\":\"denied\","
                + "\"callbackType\":\"authorizationStatusChange\"}"), later());
        providers.setProviderEnabled(GPS_PROVIDER, true);
        assertEquals(framed("S11 SLCinitialize {\"enabled\":true,\"authorizationState\":\"authorized\","
                + "\"callbackType\":\"authorizationStatusChange\"}"), later());
    }

    @Test
    public void stopMonitoringEndsTheUpdates() throws Exception {
        exec("initialize");
        exec("startMonitoring");
        assertEquals(framed("S01 SLCstopMonitoring sOK"), exec("stopMonitoring"));
        providers.simulateLocation(location());
        assertNull(later());
    }

    @Test
    public void anUnknownActionIsAnError() throws Exception {
        // F marks a failure, and the reply is still a string message naming the unknown action.
        assertEquals(framed("F09 SLCwatch sunknown action watch"), exec("watch"));
    }

    @Test
    public void eventsBeforeInitializeAreDropped() throws Exception {
        // Without initialize there is no kept callback, so neither a location nor a provider
        // change produces a message, even though startMonitoring was called.
        exec("startMonitoring");
        providers.simulateLocation(location());
        assertNull(later());
        providers.setProviderEnabled(GPS_PROVIDER, false);
        assertNull(later());
    }
}
