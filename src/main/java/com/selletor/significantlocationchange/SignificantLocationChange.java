/*
 * Bridges JavaScript calls from a Cordova app to Android location updates. The "initialize" action
 * stores a callback context, and every later event is pushed through it as a kept result, so one
 * JavaScript callback receives many results. "startMonitoring" registers this object as listener
 * on the provider that best matches the low-power criteria built in initialize(). Location fixes
 * and provider on/off events then reach JavaScript as JSON objects tagged with a callbackType. The
 * location manager is fetched on the first execute call, but events are only delivered once
 * "initialize" has run.
 */
package com.selletor.significantlocationchange;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignificantLocationChange extends CordovaPlugin implements
		LocationListener {
	static final String TAG = SignificantLocationChange.class.getSimpleName();

	private LocationManager locationManager;
	/**
	 * Set by the "initialize" action and reused for every later event; a repeated "initialize"
	 * replaces it, so only the newest caller gets events.
	 */
	private CallbackContext recurringCallbackContext;

	/**
	 * Both limits go to requestLocationUpdates: a fix comes no more often than every 60000 ms and
	 * only after moving at least 500 m.
	 */
	final int MIN_TIME = 60000; // ms
	final float MIN_DISTANCE = 500; // m

	private Criteria locationChangeCriteria;

	public SignificantLocationChange() {}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.d(TAG, "cordova initialize");
		super.initialize(cordova, webView);

		// Built once here so that startMonitoring can choose a provider; it asks for low power and
		// low accuracy, with no altitude, bearing, speed or cost.
		locationChangeCriteria = new Criteria();
		locationChangeCriteria.setPowerRequirement(Criteria.POWER_LOW);
		locationChangeCriteria.setAccuracy(Criteria.ACCURACY_LOW);
		locationChangeCriteria.setAltitudeRequired(false);
		locationChangeCriteria.setBearingRequired(false);
		locationChangeCriteria.setCostAllowed(false);
		locationChangeCriteria.setSpeedRequired(false);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, String.format("location changed to: %s", location.toString()));

		// Without a registered callback, the fix is only logged.
		if (recurringCallbackContext != null) {
			try {
				JSONObject returnData = new JSONObject();
				// app is in foreground if cordova activity has focus
				returnData.put("appIsActive", isAppInForeground());
				returnData.put("callbackType", "locationChange");

				addLocation(location, returnData);

				sendRecurringCallbackPluginResult(returnData);
			} catch (JSONException e) {
				recurringCallbackContext.error("could not create location data");
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "onProviderDisabled " + provider);
		onProviderEnabledOrDisabled(false);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "onProviderEnabled " + provider);
		onProviderEnabledOrDisabled(true);
	}

	private void onProviderEnabledOrDisabled(boolean enabled) {
		// Provider changes that arrive before "initialize" has registered a callback are dropped.
		if (recurringCallbackContext == null) {
			return;
		}
		try {
			JSONObject returnData = new JSONObject();
			// "enabled" checks GPS or network now, while authorizationState comes from which
			// callback fired; with GPS turned off and network on, this gives enabled true and
			// "denied".
			returnData.put("enabled", isEnabled());
			returnData.put("authorizationState", enabled ? "authorized" : "denied");
			returnData.put("callbackType", "authorizationStatusChange");

			sendRecurringCallbackPluginResult(returnData);
		} catch (JSONException e) {
			recurringCallbackContext.error("could not create location data");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, String.format("status changed for %s to: %d", provider, status));
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		// lazy initialization of the location manager
		if (locationManager == null) {
			locationManager = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
		}

		if (action.equals("initialize")) {
			Log.d(TAG, "initialize");
			// Stored before the first send, so this context is the target of the init result and
			// of all later events.
			recurringCallbackContext = callbackContext;
			JSONObject returnData = new JSONObject();

			boolean enabled = isEnabled();
			returnData.put("available", enabled);
			returnData.put("enabled", enabled);
			// When no provider is on, this reports "notDetermined", not the "denied" that the
			// provider-disabled callback sends.
			returnData.put("authorizationState", enabled ? "authorized" : "notDetermined");
			returnData.put("callbackType", "init");
			sendRecurringCallbackPluginResult(returnData);

			return true;

		} else if (action.equals("startMonitoring")) {
			Log.d(TAG, "startMonitoring");
			// Passing false lets getBestProvider return a provider even if it is currently
			// disabled.
			String provider = locationManager.getBestProvider(locationChangeCriteria, false);
			locationManager.requestLocationUpdates(
				provider, MIN_TIME, MIN_DISTANCE, this);

			callbackContext.success();
			return true;

		} else if (action.equals("stopMonitoring")) {
			Log.d(TAG, "stopMonitoring");
			locationManager.removeUpdates(this);
			callbackContext.success();
			return true;

		} else if (action.equals("getAvailability")) {
			Log.d(TAG, "getAvailability");
			JSONObject returnData = new JSONObject();

			boolean enabled = isEnabled();
			returnData.put("enabled", enabled);
			returnData.put("authorizationState", enabled ? "authorized" : "notDetermined");
			// Answered once on the caller's own context, not kept like the recurring results.
			callbackContext.success(returnData);
			return true;

		} else {
			// Returning false also tells Cordova that the action was not handled.
			callbackContext.error("unknown action " + action);
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// The activity is going away, so its listener no longer gets location updates.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	private void sendRecurringCallbackPluginResult(JSONObject data) {
		// setKeepCallback(true) keeps the JavaScript callback open for further results on the same
		// context; without it, the first result would close it.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
		pluginResult.setKeepCallback(true);
		recurringCallbackContext.sendPluginResult(pluginResult);
	}

	/**
	 * Verify that a location provider is enabled
	 */
	private boolean isEnabled() {
		// True if either provider is on; for example, GPS off and network on gives true.
		return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
				locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private boolean isAppInForeground() {
		// Window focus of the Cordova activity serves as the foreground test.
		boolean hasWindowFocus = cordova.getActivity().hasWindowFocus();
		Log.d(TAG, "activity hasWindowFocus = " + hasWindowFocus);
		return hasWindowFocus;
	}


	private void addLocation(Location location, JSONObject object) throws JSONException {
		// getTime() is milliseconds since the epoch, speed is metres per second, bearing is
		// degrees and accuracy is metres; both accuracy keys take getAccuracy().
		object.put("timestamp", location.getTime());
		object.put("speed", location.getSpeed());
		object.put("course", location.getBearing());
		object.put("verticalAccuracy", location.getAccuracy());
		object.put("horizontalAccuracy", location.getAccuracy());
		object.put("altitude", location.getAltitude());
		object.put("latitude", location.getLatitude());
		object.put("longitude", location.getLongitude());
	}
	
}
