/* Stand-in for Google Maps Android API v2's map: a renderer, so a plain one. It keeps what the app
 * puts on it (markers, lines, camera, map type, traffic) and draws no tiles; a tap on its view
 * reaches the marker-click listener as the renderer would deliver it. */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
	/** The size, in pixels, of the square where a tap hits a marker, placed by its anchor. */
	private static final int MARKER_SIZE = 48;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final List<Object> shapes = new ArrayList<Object>();
	private final Map<Marker, MarkerOptions> markerOptions = new IdentityHashMap<Marker, MarkerOptions>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean traffic;
	private int nextId;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextId++, options, shapes);
		shapes.add(marker);
		markerOptions.keySet().retainAll(shapes);
		markerOptions.put(marker, options);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, shapes);
		shapes.add(polyline);
		return polyline;
	}

	public void animateCamera(CameraUpdate update) {
		CameraPosition next = update.move.from(camera, view.getWidth(), view.getHeight());
		camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)), next.tilt, next.bearing);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public boolean isTrafficEnabled() {
		return traffic;
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/** A tap at (x, y) of the map's view: the topmost visible marker whose image covers it gets clicked. */
	void onTap(float x, float y) {
		for (int i = shapes.size() - 1; i >= 0; i--) {
			if (!(shapes.get(i) instanceof Marker)) continue;
			Marker marker = (Marker) shapes.get(i);
			Point p = getProjection().toScreenLocation(marker.getPosition());
			float left = p.x - markerOptions.get(marker).getAnchorU() * MARKER_SIZE;
			float top = p.y - markerOptions.get(marker).getAnchorV() * MARKER_SIZE;
			if (marker.isVisible() && x >= left && x <= left + MARKER_SIZE && y >= top && y <= top + MARKER_SIZE) {
				if (markerClickListener != null)
					markerClickListener.onMarkerClick(marker);
				return;
			}
		}
	}
}
