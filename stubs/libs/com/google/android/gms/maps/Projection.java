/* Stand-in for Google Maps Android API v2: Web Mercator between the camera's view and the world,
 * 256 pixels for the whole world at zoom 0 (the stand-in draws no tiles). */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private double scale() {
		return 256 * Math.pow(2, camera.zoom);
	}

	/**
	 * The camera's bearing and tilt are ignored here and in fromScreenLocation, unlike the
	 * library, whose projection turns and tilts with the camera.
	 */
	public Point toScreenLocation(LatLng location) {
		double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale() + width / 2.0;
		double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale() + height / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale();
		double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale();
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
