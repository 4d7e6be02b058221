/* Stand-in for the Google Maps v1 add-on's MyLocationOverlay: keeps the last fix it is told of. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;

public class MyLocationOverlay implements LocationListener {
	private Location lastFix;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null
				: new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
	}

	public Location getLastFix() {
		return lastFix;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
	}

	/**
	 * Draws nothing in this stub, unlike the add-on, which draws the location marker.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	}
}
