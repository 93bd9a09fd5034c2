/* Stands in for the old AMap location SDK (com.amap.api.location): one fix from the setting chekoo.location ("lat,lng"). */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	/** The point the app's own code uses when it has no fix (latitude, longitude). */
	private static final String DEFAULT_LOCATION = "23.112829,113.232233";

	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	/** Delivers one fix to the listener on the main looper. */
	public void requestLocationUpdates(String provider, long minTime,
			float minDistance, final AMapLocationListener listener) {
		String[] latLng = System.getProperty("chekoo.location",
				DEFAULT_LOCATION).split(",");
		final AMapLocation location = new AMapLocation(provider);
		location.setLatitude(Double.parseDouble(latLng[0].trim()));
		location.setLongitude(Double.parseDouble(latLng[1].trim()));
		location.setTime(System.currentTimeMillis());
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				listener.onLocationChanged(location);
			}
		}, listener, android.os.SystemClock.uptimeMillis());
	}

	public void removeUpdates(AMapLocationListener listener) {
		handler.removeCallbacksAndMessages(listener);
	}

	public void destory() {
		handler.removeCallbacksAndMessages(null);
	}
}
