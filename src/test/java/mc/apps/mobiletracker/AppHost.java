package mc.apps.mobiletracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import mc.apps.mobiletracker.activities.MainActivity;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.classes.DeviceProtocolClass;
import mc.apps.mobiletracker.databases.DeviceMetaData;
import mc.apps.mobiletracker.services.UdpListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the Android host's part, as the README's start does it, and position packets. */
public final class AppHost {
	public static final String CENTRAL = "123456";
	public static final String IMEI = "000000000000000";
	public static UdpListenerService service;

	public static MobileTrackerApplication app() {
		return (MobileTrackerApplication) RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("mobile_tracker_preferences", Context.MODE_PRIVATE);
	}

	/** Presets what Settings would write; the lock mode is set so that no first-run screen opens. */
	public static void settings(String... keyValues) {
		SharedPreferences.Editor editor = prefs().edit().putInt("lockmode", 0).putString("central_code", CENTRAL)
				.putString("tablet_group", "T1").putString("tablet_code", "0001");
		for (int i = 0; i < keyValues.length; i += 2)
			editor.putString(keyValues[i], keyValues[i + 1]);
		editor.commit();
	}

	/** Grants the permissions, hands the app its UdpListenerService when it binds, launches MainActivity. */
	public static ActivityController<MainActivity> launchMain() {
		Application app = app();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
		service = Robolectric.buildService(UdpListenerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UdpListenerService.class),
				service.onBind(new Intent(app, UdpListenerService.class)));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	/** A GPS fix, a second after the last one (the app asks for fixes at least 400 ms apart). */
	public static void fix(double lat, double lng) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, in real time too, until the condition holds; fails after 30 s. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	public static String iconOf(ImageView view) {
		int id = shadowOf(view.getDrawable()).getCreatedFromResId();
		return id == 0 ? null : view.getResources().getResourceEntryName(id);
	}

	/** The rows of the DEVICES table, as "name code active framed imported". */
	public static java.util.List<String> rows() {
		java.util.List<String> rows = new java.util.ArrayList<String>();
		android.database.Cursor c = app().getDatabase().fetchDevices();
		while (c.moveToNext())
			rows.add(c.getString(1) + " " + c.getString(2) + " " + c.getString(12) + " " + c.getString(14) + " " + c.getString(13));
		c.close();
		return rows;
	}

	/** Adds a device row (name, code) and returns its id. */
	public static int addDevice(String name, String code, boolean active) {
		DeviceMetaData device = new DeviceMetaData();
		device.setName(name);
		device.setDeviceCode(code);
		device.setPhoneNumber("");
		app().getDatabase().insertADevice(device);
		android.database.Cursor cursor = app().getDatabase().fetchDevices();
		cursor.moveToLast();
		int id = cursor.getInt(0);
		cursor.close();
		if (active) app().getDatabase().activeADevice(id);
		return id;
	}

	/**
	 * A device position packet: protocol 4, 5 or 6 (three-digit version) or 7, 8 (one digit), with
	 * its CRC. Dates are ddMMyyyyHHmmss; the sensor and telecommand words are four hex digits.
	 */
	public static String packet(int version, String code, double lat, double lng, int speed, int direction, String positionDate,
			String deviceDate, String sensor, String teleCmd) {
		boolean old = version < 7;
		char[] p = new char[old ? 129 : 111];
		Arrays.fill(p, '0');
		put(p, 0, old ? "1R00" + version : "1R" + version);
		int h = old ? 5 : 3;
		put(p, h, CENTRAL + code + "001N");
		put(p, old ? 23 : 34, coordinate(lat, 2) + "N");
		put(p, old ? 31 : 42, coordinate(lng, 3) + "E");
		put(p, old ? 40 : 20, positionDate);
		put(p, old ? 54 : 56, String.format("%03d", speed));
		put(p, old ? 57 : 51, "00120");
		put(p, old ? 126 : 59, String.format("%03d", direction));
		put(p, old ? 62 : 64, deviceDate);
		put(p, old ? 76 : 90, sensor);
		put(p, old ? 90 : 96, teleCmd.substring(2) + teleCmd.substring(0, 2));
		String text = new String(p);
		return text + String.format("%04x", new DeviceProtocolClass().CRC(text, 0, text.length()));
	}

	private static String coordinate(double degrees, int digits) {
		int whole = (int) degrees;
		return String.format("%0" + digits + "d%05d", whole, Math.round((degrees - whole) * 60000));
	}

	private static void put(char[] p, int at, String text) {
		text.getChars(0, text.length(), p, at);
	}
}
