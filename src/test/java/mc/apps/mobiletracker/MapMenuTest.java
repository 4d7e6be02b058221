/*
 * Robolectric tests of the main map screen's menu, dialogs and web-service jobs, driven through
 * the app object and the preferences and database that AppHost exposes. Each test first stores
 * settings and devices, then launches MainActivity. It then feeds positions, either as a GPS fix
 * or as a broadcast packet. Local stub servers play the directions and login web services, and
 * try-with-resources closes them after each test. Most results arrive asynchronously, so the tests
 * wait for them with idle or idleUntil before asserting.
 */
package mc.apps.mobiletracker;

import static mc.apps.mobiletracker.AppHost.*;
import static mc.apps.mobiletracker.LinkTest.NOW;
import static mc.apps.mobiletracker.LinkTest.markerAt;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import mc.apps.mobiletracker.activities.LoginActivity;
import mc.apps.mobiletracker.activities.MainActivity;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.services.UdpListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DirectionsService;
import stubs.LoginService;

/** Jobs of the map screen's menu, dialogs and web services: route, map menu, screens, back, session, stale devices. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

	/**
	 * Gestures go to the root view of the fragment with id map, so the map itself receives them as
	 * if a finger touched the screen.
	 */
	static View mapView(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
	}

	/**
	 * Sends a down event at the first point and an up event 100 ms later at the second, both
	 * sharing one down time. Equal points act as a tap and different points act as a drag, as the
	 * map-menu test uses. The closing idle lets the handlers run before the caller asserts.
	 */
	static void touch(View view, float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		idle();
	}

	/**
	 * Broadcasts a version 8 packet for device A10001 in the UDP_BROADCAST intent's "message"
	 * extra, then waits until that device's marker sits at the given position, so callers can rely
	 * on the marker existing.
	 */
	static void devicePacket(double lat, double lng) {
		app().sendBroadcast(new Intent(UdpListenerService.UDP_BROADCAST)
				.putExtra("message", packet(8, "A10001", lat, lng, 40, 90, NOW, NOW, "0001", "0000")));
		idleUntil(() -> markerAt("A10001", lat, lng));
	}

	/**
	 * Builds the route scene: directions URL in settings, an active device, own fix and device
	 * position. It then taps the device marker and checks that the dialog names the device.
	 * Clicking yes starts the route request, and the caller waits for its outcome.
	 */
	static MainActivity routeScreen(String directionsUrl) {
		settings("directions_url", directionsUrl);
		addDevice("Furgone", "A10001", true);
		MainActivity activity = launchMain().get();
		fix(45.4642, 9.19);
		devicePacket(45.4781, 9.226);
		GoogleMap map = MapScreenTest.map(activity);
		// The marker's coordinates are projected with the map's current camera, so the tap lands
		// on the marker wherever the fix and packet framed the view.
		Point p = map.getProjection().toScreenLocation(app().getMarkerManager().getMarker("A10001").getPosition());
		touch(mapView(activity), p.x, p.y, p.x, p.y);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.txtCalculateRouteMessage)).getText().toString().contains("Furgone"));
		dialog.findViewById(R.id.btnYes).performClick();
		return activity;
	}

	@Test
	public void aTapOnADeviceAndYesDrawsTheRouteOfTheDirectionsService() throws Exception {
		// The stub is built with port 0 and the URL uses the port it reports, so tests need no
		// fixed free port.
		try (DirectionsService directions = new DirectionsService(0)) {
			routeScreen("http://127.0.0.1:" + directions.port() + "/maps/api/directions/");
			// The route is drawn asynchronously, so the test waits for the first polyline before
			// reading its points.
			idleUntil(() -> !app().getMarkerManager().polylineList().isEmpty());
			List<LatLng> points = app().getMarkerManager().polylineList().get(0).getPoints();
			// The first point must be the own fix (45.4642, 9.19) and the last latitude the
			// device's 45.4781, within 1e-5 degrees: the route runs from the tablet to the tapped
			// device.
			assertEquals(45.4642, points.get(0).latitude, 1e-5);
			assertEquals(9.19, points.get(0).longitude, 1e-5);
			assertEquals(9.226, points.get(1).longitude, 1e-5);
			assertEquals(45.4781, points.get(points.size() - 1).latitude, 1e-5);
		}
	}

	@Test
	public void aFailedRouteDownloadLeavesTheMapAsItWas() throws Exception {
		// Closing the stub before use leaves its port with no listener, so the directions download
		// fails.
		DirectionsService closed = new DirectionsService(0);
		closed.close();
		routeScreen("http://127.0.0.1:" + closed.port() + "/maps/api/directions/");
		// A failure gives nothing to wait for, so the test keeps the looper busy for one
		// wall-clock second before checking that no polyline appeared.
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end)
			idle();
		assertTrue(app().getMarkerManager().polylineList().isEmpty());
	}

	@Test
	public void theMapMenuSetsTypeTrafficLabelsAndADragStopsAutomaticFraming() {
		settings();
		addDevice("Furgone", "A10001", true);
		MainActivity activity = launchMain().get();
		fix(45.4642, 9.19);
		devicePacket(45.4781, 9.226);
		GoogleMap map = MapScreenTest.map(activity);
		// Each pair is a menu id and the map type it must set; the loop clicks them in order and
		// ends on the normal road map.
		int[][] types = { { R.id.submnuSatellite, GoogleMap.MAP_TYPE_SATELLITE }, { R.id.submnuTerrain, GoogleMap.MAP_TYPE_TERRAIN },
				{ R.id.submnuHybrid, GoogleMap.MAP_TYPE_HYBRID }, { R.id.submnuRoad, GoogleMap.MAP_TYPE_NORMAL } };
		for (int[] type : types) {
			shadowOf(activity).clickMenuItem(type[0]);
			assertEquals(type[1], map.getMapType());
		}
		shadowOf(activity).clickMenuItem(R.id.submnuTraffic);
		assertTrue(map.isTrafficEnabled());
		// Clicking both entries must store "No" for show_all and show_date_time and hide the
		// device's info balloon.
		shadowOf(activity).clickMenuItem(R.id.submnuAll);
		shadowOf(activity).clickMenuItem(R.id.submnuDateAndTime);
		assertEquals("No", prefs().getString("show_all", null));
		assertEquals("No", prefs().getString("show_date_time", null));
		assertFalse(app().getMarkerManager().getMarkerInfo("A10001").isVisible());

		// A drag from (50, 50) to (150, 150) must stop automatic framing. The far fix that follows
		// must then stay out of view until the centre button reframes the map.
		touch(mapView(activity), 50, 50, 150, 150);
		fix(51.5, -0.12);
		LatLng london = new LatLng(51.5, -0.12);
		assertFalse(map.getProjection().getVisibleRegion().latLngBounds.contains(london));
		activity.findViewById(R.id.imgCenter).performClick();
		assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(london));
	}

	/**
	 * Removes the next started intent from the shadow's queue and describes it as short class name
	 * plus the ACTIVETAB extra, or -1 when absent, e.g. ".activities.LoginActivity -1".
	 */
	static String next(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("ACTIVETAB", -1);
	}

	@Test
	public void menuEntriesOpenTheirScreensSettingsBehindTheLockPasswordAndLogoutRemovesImported() {
		settings();
		importedDevice("2026-12-01 10:00:00");
		MainActivity activity = launchMain().get();
		int[] items = { R.id.mnuFrame, R.id.mnuStartFollow, R.id.mnuActiveDevice, R.id.mnuMyDevices, R.id.mnuLogin, R.id.mnuHelp,
				R.id.mnuSettings };
		List<String> opened = new ArrayList<String>();
		for (int item : items) {
			shadowOf(activity).clickMenuItem(item);
			opened.add(next(activity));
		}
		// Frame, follow and active-device entries open the tab screen on tabs 1, 2 and 0. My
		// devices also opens tab 0, and the other entries carry no tab.
		assertEquals(List.of(".activities.UserTabListActivity 1", ".activities.UserTabListActivity 2", ".activities.UserTabListActivity 0",
				".activities.UserTabListActivity 0", ".activities.LoginActivity -1",
				".activities.HelpActivity -1", ".activities.SettingsActivity -1"), opened);

		// With lock mode 1 and a stored password, opening settings first asks for the password. A
		// wrong entry sets settings_pwd_not_equal on the field and starts nothing, while the right
		// one opens settings.
		prefs().edit().putInt("lockmode", 1).putString("password", "1234").commit();
		shadowOf(activity).clickMenuItem(R.id.mnuSettings);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText password = dialog.findViewById(R.id.edtLockPassword);
		password.setText("9999");
		dialog.findViewById(R.id.btnOk).performClick();
		assertEquals(activity.getString(R.string.settings_pwd_not_equal), password.getError().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		password.setText("1234");
		dialog.findViewById(R.id.btnOk).performClick();
		assertEquals(".activities.SettingsActivity -1", next(activity));

		// After the yes click, logout must clear the logged state and delete every imported row.
		// Exactly one receiver for SMS_RECEIVED must remain registered.
		assertTrue(app().isLogged());
		shadowOf(activity).clickMenuItem(R.id.mnuLogout);
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnYes).performClick();
		idle();
		assertFalse(app().isLogged());
		assertEquals(0L, importedRows());
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).size());
	}

	@Test
	public void theBackKeyAsksBeforeClosing() {
		settings();
		MainActivity activity = launchMain().get();
		// Back only opens a confirmation dialog; the activity finishes only after yes.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnYes).performClick();
		assertTrue(activity.isFinishing());
	}

	/** An imported, active device of user mario, id 11 at the web service, last heard at the given time. */
	static void importedDevice(String positionDate) {
		// Writes one imported row with coordinates and id 11 at the web service, then makes it the
		// active device.
		DeviceMetaData device = new DeviceMetaData();
		device.setName("Furgone");
		device.setDeviceCode("A10001");
		device.setLatitude("45.0");
		device.setLongitude("9.0");
		device.setSpeed("0");
		device.setDirection("0");
		// The date given as yyyy-MM-dd HH:mm:ss is reordered into dd/MM/yyyy HH:mm:ss: characters
		// 8–10 give the day, 5–7 the month and 0–4 the year, and substring(10) keeps the space and
		// time.
		device.setPositionDate(positionDate.substring(8, 10) + "/" + positionDate.substring(5, 7) + "/" + positionDate.substring(0, 4)
				+ positionDate.substring(10));
		device.setImportedId("11");
		ArrayList<DeviceMetaData> list = new ArrayList<DeviceMetaData>();
		list.add(device);
		app().getDatabase().insertImportedDeviceList(list);
		activateFirstRow();
	}

	static void activateFirstRow() {
		// Marks the first device row active, taking its id from column 0; callers must have stored
		// at least one device first.
		Cursor cursor = app().getDatabase().fetchDevices();
		cursor.moveToFirst();
		app().getDatabase().activeADevice(cursor.getInt(0));
		cursor.close();
	}

	static long importedRows() {
		// Counts the rows() strings ending in " true", the form the login test in ScreensTest
		// gives imported devices.
		return rows().stream().filter(row -> row.endsWith(" true")).count();
	}

	static LoginService loginService(String user, String password) throws Exception {
		// Starts a login stub on a free port and stores its address and the default account. The
		// caller owns the stub and must close it.
		LoginService login = new LoginService(0, "stubs/login-data.txt");
		settings("login_webservice_address", "127.0.0.1:" + login.port(), "default_account_username", user, "default_account_password", password);
		return login;
	}

	@Test
	public void aRefusedSessionLogsOutWithAToast() throws Exception {
		try (LoginService login = loginService("mario", "wrong")) {
			importedDevice("2026-12-17 10:00:00");
			launchMain();
			// A refused session ends with a msgLoginFailed toast and the imported devices removed.
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(app().getString(R.string.msgLoginFailed), ShadowToast.getTextOfLatestToast());
			assertEquals(0L, importedRows());
		}
	}

	@Test
	public void aStaleDeviceIsReloadedFromTheWebService() throws Exception {
		try (LoginService login = loginService("mario", "segreto")) {
			importedDevice("2026-12-01 10:00:00");
			MainActivity activity = launchMain().get();
			// At launch the reload bubble names the stale device. The marker then moves to the web
			// service's position and the bubble hides. Finally the stored latitude of row 1
			// becomes "45.4781".
			assertEquals("Furgone", ((TextView) activity.findViewById(R.id.reloadingDeviceName)).getText().toString());
			idleUntil(() -> markerAt("A10001", 45.4781, 9.226));
			assertEquals(View.INVISIBLE, activity.findViewById(R.id.bubbleReload).getVisibility());
			idleUntil(() -> LinkTest.savedLatitude(1).equals("45.4781"));
		}
	}

	@Test
	public void aLoginKeepsItsAccountForTheStaleReloadThatFollows() throws Exception {
		try (LoginService login = loginService("", "")) {
			// The main screen is paused while LoginActivity logs in and imports devices. On resume
			// the stale reload must run with the account the login saved: the bubble shows, then
			// hides with no dialog left open and two imported rows.
			ActivityController<MainActivity> main = launchMain();
			main.pause();
			LoginActivity screen = ScreensTest.login(login, "mario", "segreto");
			idleUntil(screen::isFinishing);
			activateFirstRow();
			main.resume();
			assertEquals(View.VISIBLE, main.get().findViewById(R.id.bubbleReload).getVisibility());
			idleUntil(() -> main.get().findViewById(R.id.bubbleReload).getVisibility() == View.INVISIBLE);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(2L, importedRows());
		}
	}

	@Test
	public void aStaleDeviceTheWebServiceRefusesAsksToLogOut() throws Exception {
		try (LoginService login = loginService("anna", "altra")) {
			importedDevice("2026-12-01 10:00:00");
			launchMain();
			// The web service refuses this account's device, so a dialog asks to log out; yes
			// removes every imported row.
			idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
			idle();
			assertEquals(0L, importedRows());
		}
	}
}
