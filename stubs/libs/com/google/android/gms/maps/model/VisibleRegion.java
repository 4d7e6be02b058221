/* Stand-in for Google Maps Android API v2: the part of the world the map's view shows. */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
