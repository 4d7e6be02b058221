/* Stand-in for Google Maps Android API v2: what a new marker looks like. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String snippet;
	BitmapDescriptor icon;
	float anchorU = 0.5f, anchorV = 1f;
	boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
