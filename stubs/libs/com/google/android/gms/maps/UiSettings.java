/* Stand-in for Google Maps Android API v2: the map's gesture and control switches. */
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean rotateGestures = true, compass = true, mapToolbar = true;

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
