/* Stand-in for Google Maps Android API v2: a move of the camera, worked out against the map's view. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	interface Move {
		CameraPosition from(CameraPosition current, int width, int height);
	}

	final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}
}
