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

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;

import mc.apps.mobiletracker.activities.MainActivity;
import mc.apps.mobiletracker.applications.MobileTrackerApplication;
import mc.apps.mobiletracker.services.UdpListenerService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, not a test: Robolectric stands for the Android host. It does the host's part
 * only: grants the manifest's permissions, creates the app's UdpListenerService and hands it to
 * the app when the app binds it, launches MainActivity (the launcher) through the app's own
 * MobileTrackerApplication, gives it a GPS fix and keeps the main looper running.
 *
 * Arguments: seconds to run, the fix as lat,lng, then preferences as key=value, in place of typing
 * them into the Settings screen (gnatipaddress, gnatport, gnatdeviceport, central_code, tablet_group,
 * tablet_code, imei, login_webservice_address, directions_url; true/false give booleans, such as
 * transmit_position_enabled).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Robolectric loads this class again in its sandbox: the arguments reach it as a property. */
	public static void main(String[] args) {
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Request.method(Start.class, "run"));
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws InterruptedException {
		String[] sArgs = System.getProperty("start.args", "").isEmpty() ? new String[0] : System.getProperty("start.args").split("\n");
		long seconds = sArgs.length > 0 ? Long.parseLong(sArgs[0]) : 60;
		String[] fix = (sArgs.length > 1 ? sArgs[1] : "45.4642,9.1900").split(",");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
				Manifest.permission.WAKE_LOCK);
		SharedPreferences.Editor prefs = app.getSharedPreferences("mobile_tracker_preferences", Context.MODE_PRIVATE).edit();
		for (int i = 2; i < sArgs.length; i++) {
			String[] pair = sArgs[i].split("=", 2);
			if (pair[1].equals("true") || pair[1].equals("false"))
				prefs.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
			else
				prefs.putString(pair[0], pair[1]);
		}
		prefs.commit();

		UdpListenerService service = Robolectric.buildService(UdpListenerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UdpListenerService.class),
				service.onBind(new Intent(app, UdpListenerService.class)));

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println(main.get().getLocalClassName() + " resumed, map3 " + (main.get().findViewById(R.id.map) != null ? "shown" : "missing"));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(fix[0]));
		location.setLongitude(Double.parseDouble(fix[1]));
		location.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);

		String shown = "";
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			String now = describe(main.get());
			if (!now.equals(shown))
				System.out.println(shown = now);
		}
		main.pause().stop().destroy();
		service.onDestroy();
	}

	/** What the map screen shows: the GNAT icon and the markers. */
	private static String describe(MainActivity activity) {
		StringBuilder text = new StringBuilder("GNAT icon: ");
		int icon = shadowOf(((ImageView) activity.findViewById(R.id.imgGnatState)).getDrawable()).getCreatedFromResId();
		text.append(icon == 0 ? "-" : activity.getResources().getResourceEntryName(icon)).append("; markers:");
		for (Marker marker : ((MobileTrackerApplication) activity.getApplication()).getMarkerManager().getMarkerValues())
			text.append(' ').append(marker.getPosition());
		return text.toString();
	}
}
