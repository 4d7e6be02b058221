/* Stand-in for Google Maps Android API v2: the camera moves the app asks for. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate((current, width, height) -> position);
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate((c, width, height) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate((c, width, height) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
	}

	/** The widest zoom at which the bounds fit in the view less the padding on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate((c, width, height) -> {
			// The library throws this too before the map view is laid out; this stub also throws
			// when the view is no larger than twice the padding.
			if (width <= 2 * padding || height <= 2 * padding)
				throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
			double dx = Projection.worldX(bounds.northeast.longitude) - Projection.worldX(bounds.southwest.longitude);
			double dy = Projection.worldY(bounds.southwest.latitude) - Projection.worldY(bounds.northeast.latitude);
			double zoom = Math.min(log2((width - 2 * padding) / (256 * dx)), log2((height - 2 * padding) / (256 * dy)));
			return new CameraPosition(bounds.getCenter(), (float) zoom, 0, 0);
		});
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
