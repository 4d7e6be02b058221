/* Stand-in for the Google Maps v1 add-on's MapView: a renderer, so a plain view that draws no
 * tiles. It shows the world in Web Mercator at zoom 1 (512 pixels), centred on 0,0. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private static final double WORLD = 512;

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				double sin = Math.sin(Math.toRadians(in.getLatitudeE6() / 1E6));
				out.x = (int) Math.round(in.getLongitudeE6() / 1E6 / 360 * WORLD + getWidth() / 2.0);
				out.y = (int) Math.round(-Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) * WORLD + getHeight() / 2.0);
				return out;
			}
		};
	}
}
