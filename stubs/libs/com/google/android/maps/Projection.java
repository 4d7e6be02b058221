/* Stand-in for the Google Maps v1 add-on: from the world to the MapView's pixels. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
