/* Stand-in for Google Maps Android API v2: the points of a new line. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions addAll(Iterable<LatLng> newPoints) {
		for (LatLng point : newPoints)
			points.add(point);
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
