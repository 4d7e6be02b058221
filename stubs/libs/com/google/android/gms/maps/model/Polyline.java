/* Stand-in for Google Maps Android API v2: a line on the map; remove() takes it off. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	private final List<LatLng> points;
	private final List<Object> shapes;

	/** Made by GoogleMap.addPolyline: shapes is the map's list of what it shows. */
	public Polyline(PolylineOptions options, List<Object> shapes) {
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.shapes = shapes;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		shapes.remove(this);
	}
}
