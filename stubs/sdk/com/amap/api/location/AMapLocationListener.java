/* Stands in for the old AMap location SDK (com.amap.api.location): the listener of fixes. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
