/*
 * Robolectric tests of MainActivity's start and of the own position: the first run opens the
 * password screen, and a GPS fix places the tablet's marker in view.
 */
package mc.apps.mobiletracker;

import static mc.apps.mobiletracker.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import mc.apps.mobiletracker.activities.MainActivity;
import mc.apps.mobiletracker.activities.PasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs of the map screen: start, own position. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	/**
	 * Reads the GoogleMap straight from the SupportMapFragment with id map, for tests that check
	 * type, traffic or the visible region.
	 */
	static GoogleMap map(MainActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void startShowsTheMapAndOpensThePasswordScreenOnlyOnTheFirstRun() {
		ActivityController<MainActivity> main = launchMain();
		assertNotNull(main.get().findViewById(R.id.imgGnatState));
		assertNotNull(map(main.get()));
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
		// A pause and resume must not start the password screen again, so it opens only on the
		// first run.
		main.pause().resume();
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void aGpsFixPutsTheOwnMarkerWithItsBalloonInView() {
		settings();
		ActivityController<MainActivity> main = launchMain();
		// The fix must put marker T10001 at its exact position, show its balloon, bring it into
		// the visible region and update the app's own device.
		fix(51.5, -0.12);
		Marker me = app().getMarkerManager().getMarker("T10001");
		assertEquals(new LatLng(51.5, -0.12), me.getPosition());
		assertTrue(app().getMarkerManager().getMarkerInfo("T10001").isVisible());
		assertTrue(map(main.get()).getProjection().getVisibleRegion().latLngBounds.contains(me.getPosition()));
		assertEquals(51.5, app().getMe().getLatitude(), 0);
	}
}
