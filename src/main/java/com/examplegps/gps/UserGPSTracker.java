package com.examplegps.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Reads the device's position once, on construction: the newest last known location of the
 * enabled providers. Without a location permission, or with no provider enabled or no fix yet,
 * canGetLocation() is false and both coordinates are 0.
 */
public class UserGPSTracker {

	private static final String TAG = UserGPSTracker.class.getName();

	private boolean canGetLocation = false;
	private double latitude = 0;
	private double longitude = 0;

	public UserGPSTracker(Context context) {
		Location location = getLastLocation(context);
		if (location != null) {
			canGetLocation = true;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	private static Location getLastLocation(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "no location permission");
			return null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				// Coarse permission alone does not cover the GPS provider.
				Log.d(TAG, provider + " not readable", e);
				continue;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
