/* Stand-in for the Google Maps v1 add-on's ItemizedOverlay: a list of items read through
 * createItem at populate(), and a tap on the map that reaches the item under it. */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected static Drawable boundCenter(Drawable marker) {
		int width = marker.getIntrinsicWidth(), height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** A tap at p: the last item whose marker, drawn at its point, covers p gets onTap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
			Rect bounds = defaultMarker.getBounds();
			if (bounds.contains(tap.x - at.x, tap.y - at.y))
				return onTap(i);
		}
		return false;
	}
}
