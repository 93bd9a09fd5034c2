/* Stands in for the old AMap location SDK (com.amap.api.location): a fix is a plain Location. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	public AMapLocation(String provider) {
		super(provider);
	}
}
