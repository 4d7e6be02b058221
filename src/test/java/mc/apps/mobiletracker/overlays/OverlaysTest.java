/*
 * Drives the app's ItemizedOverlay and MobileTrackerOverlay on a MapView laid out at 480x800. The
 * first test adds two items, finds them by id, draws them, then taps. A tap on an item's point
 * opens one balloon child view on the map showing the item's title and snippet, and removing or
 * clearing items takes that balloon away again. The second test feeds a Location to the
 * own-position overlay and checks the event its listener receives and the label drawn with the
 * arrow.
 */
package mc.apps.mobiletracker.overlays;

import static mc.apps.mobiletracker.AppHost.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import mc.apps.mobiletracker.R;
import mc.apps.mobiletracker.events.MyLocationChangeEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Maps v1 overlays: device items found by id with their balloon, the own position arrow, label and events. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

	/**
	 * Degrees become microdegrees by multiplying by 1E6 and truncating, so 45.4781 gives about
	 * 45478100, the point the tap below uses. Every item gets the same snippet, "40 km/h", which
	 * the balloon shows in its date field.
	 */
	static MobileTrackerOverlayItem item(int id, String title, double lat, double lng, float angle) {
		MobileTrackerOverlayItem item = new MobileTrackerOverlayItem(new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6)), title, "40 km/h");
		item.setId(id);
		item.setAngle(angle);
		return item;
	}

	@Test
	public void deviceItemsAreFoundByIdDrawnRotatedAndShowTheirBalloonWhenTapped() {
		MapView mapView = new MapView(app(), "key");
		// Without a layout the view's width and height stay 0, so drawing and the pixel projection
		// used by taps would have no area.
		mapView.layout(0, 0, 480, 800);
		Drawable marker = app().getResources().getDrawable(R.drawable.ic_device_green);
		ItemizedOverlay overlay = new ItemizedOverlay(marker, mapView);
		overlay.addOverlay(item(11, "Furgone", 45.4781, 9.226, 90));
		overlay.addOverlay(item(12, "Auto", 10.0, 40.0, -1));
		// The lookup gives the item's index in the order the items were added, here 1 for the
		// second one, and -1 for an id no item has.
		assertEquals(1, overlay.getOverlayById(12));
		assertEquals(-1, overlay.getOverlayById(13));
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Drawing is checked only in that it runs without throwing; nothing below asserts on the
		// bitmap.
		overlay.draw(canvas, mapView, false);

		// A tap on the first item's point returns true and adds its balloon as the map's only
		// child view.
		assertTrue(overlay.onTap(new GeoPoint(45478100, 9226000), mapView));
		assertEquals(1, mapView.getChildCount());
		assertEquals("Furgone", ((TextView) mapView.getChildAt(0).findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals("40 km/h", ((TextView) mapView.getChildAt(0).findViewById(R.id.balloon_item_date)).getText().toString());
		// A tap far from both items returns false.
		assertFalse(overlay.onTap(new GeoPoint(0, 0), mapView));
		// Removing index 0 drops the open balloon and shifts Auto down to index 0, as the next
		// asserts show.
		overlay.removeItem(0);
		assertEquals(0, mapView.getChildCount());
		assertEquals(0, overlay.getOverlayById(12));
		// Opening Auto's balloon first lets the next assert show that clear() removes an open
		// balloon too. Once cleared, a tap on the same point hits nothing.
		overlay.onTap(new GeoPoint(10000000, 40000000), mapView);
		overlay.clear();
		assertEquals(0, mapView.getChildCount());
		assertFalse(overlay.onTap(new GeoPoint(10000000, 40000000), mapView));
	}

	@Test
	public void theOwnPositionTellsItsListenersAndDrawsTheArrowWithItsLabel() {
		MapView mapView = new MapView(app(), "key");
		mapView.layout(0, 0, 480, 800);
		MobileTrackerOverlay overlay = new MobileTrackerOverlay(app(), mapView);
		List<MyLocationChangeEvent> events = new ArrayList<MyLocationChangeEvent>();
		overlay.addMyLocationChangeEventListener(events::add);
		Location first = new Location("gps");
		first.setLatitude(45.5);
		first.setLongitude(9.25);
		first.setBearing(30);
		// The listener is called once. The event carries the latitude in microdegrees (45.5 gives
		// 45500000) and the bearing unchanged (30).
		overlay.onLocationChanged(first);
		assertEquals(1, events.size());
		assertEquals(45500000, events.get(0).getLatitude());
		assertEquals(30, events.get(0).getBearing(), 0);

		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		overlay.drawMyLocation(canvas, mapView, first, overlay.getMyLocation(), 0);
		// The Robolectric shadow records text drawn on the canvas, so the first text drawn, the
		// label, is checked without reading pixels.
		assertEquals("INSEGUITORE", shadowOf(canvas).getDrawnTextEvent(0).text);
	}
}
