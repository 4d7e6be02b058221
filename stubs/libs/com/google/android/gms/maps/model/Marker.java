/* Stand-in for Google Maps Android API v2: a marker on the map; remove() takes it off. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final String id;
	private final MarkerOptions options;
	private final List<Object> shapes;

	/** Made by GoogleMap.addMarker: shapes is the map's list of what it shows. */
	public Marker(String id, MarkerOptions options, List<Object> shapes) {
		this.id = id;
		this.options = options;
		this.shapes = shapes;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getSnippet() {
		return options.snippet;
	}

	public boolean isVisible() {
		return options.visible;
	}

	public void remove() {
		shapes.remove(this);
	}
}
