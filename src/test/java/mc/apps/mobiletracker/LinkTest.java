/*
 * Runs the app under Robolectric through AppHost and checks what it does over its links. The GNAT
 * acknowledgement sets the status icon, and position packets arriving by UDP, by an UDP_BROADCAST
 * intent or by SMS move markers and are saved to the database. The tests also cover the locate-me
 * dialog sending the phone's own position, a network-type change restarting UdpListenerService,
 * and timers ending when the activity is destroyed. The helpers build SMS PDUs, send datagrams,
 * and read markers, icons and saved rows.
 */
package mc.apps.mobiletracker;

import static mc.apps.mobiletracker.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import mc.apps.mobiletracker.activities.MainActivity;
import mc.apps.mobiletracker.classes.UtilsClass;
import mc.apps.mobiletracker.services.UdpListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.GnatRelay;

/** Jobs of the app's links: the GNAT over UDP, device positions over UDP and SMS, network changes. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Formatted once in the default time zone; it is used as both the position date and the device
	 * date of a packet.
	 */
	static final String NOW = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date());

	static void gnatSettings(GnatRelay gnat, int devicePort) {
		// The relay's central port becomes the app's GNAT port, while the device port comes from
		// the caller, so the locate-me test can pass a socket of its own.
		settings("gnatipaddress", "127.0.0.1", "gnatport", "" + gnat.centralPort(), "gnatdeviceport", "" + devicePort);
	}

	static void send(String text, int port) throws Exception {
		// The datagram is sent from a free port on loopback, and try-with-resources closes the
		// socket afterwards.
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	static String gnatIcon(MainActivity activity) {
		return iconOf((ImageView) activity.findViewById(R.id.imgGnatState));
	}

	static boolean markerAt(String code, double lat, double lng) {
		Marker marker = app().getMarkerManager().getMarker(code);
		// The tolerance absorbs floating-point rounding in the decoded position.
		return marker != null && Math.abs(marker.getPosition().latitude - lat) < 1e-6
				&& Math.abs(marker.getPosition().longitude - lng) < 1e-6;
	}

	/**
	 * Walks every row and keeps the latitude column of the row whose first column equals id; the
	 * result is null when no row matches.
	 */
	static String savedLatitude(int id) {
		Cursor cursor = app().getDatabase().fetchDevices();
		String latitude = null;
		while (cursor.moveToNext())
			if (cursor.getInt(0) == id) latitude = cursor.getString(cursor.getColumnIndex("latitude"));
		cursor.close();
		return latitude;
	}

	@Test
	public void theGnatAckOfTheRegistrationSetsTheActiveIconAndShowsLocateMe() throws Exception {
		try (GnatRelay gnat = new GnatRelay(0, 0, CENTRAL, 10, List.of(IMEI))) {
			gnatSettings(gnat, gnat.devicePort());
			addDevice("Furgone", "A10001", true);
			MainActivity activity = launchMain().get();
			// The icon changes only after the registration answer arrives, so the test polls
			// instead of asserting at once.
			idleUntil(() -> "ic_stat_gnat_active".equals(gnatIcon(activity)));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLocateMe).getVisibility());
		}
	}

	@Test
	public void eachGnatStatusSetsItsIconAndNoAddressTheNoConfigIcon() throws Exception {
		String[][] cases = { { "654321", IMEI, "10", "ic_stat_gnat_invalidcode" }, { CENTRAL, "999", "10", "ic_stat_gnat_notactive" },
				{ CENTRAL, IMEI, "0", "ic_stat_gnat_outoflimit" }, { CENTRAL, IMEI, "10", "ic_stat_gnat_empty_list" } };
		addDevice("Furgone", "A10001", true);
		for (String[] c : cases) {
			// Empty-list is the last row of cases, so the earlier rows still run with the device
			// active.
			if (c[3].endsWith("empty_list")) app().getDatabase().deActiveAll();
			try (GnatRelay gnat = new GnatRelay(0, 0, c[0], Integer.parseInt(c[2]), List.of(c[1]))) {
				gnatSettings(gnat, gnat.devicePort());
				ActivityController<MainActivity> main = launchMain();
				idleUntil(() -> c[3].equals(gnatIcon(main.get())));
				assertEquals(View.GONE, main.get().findViewById(R.id.imgLocateMe).getVisibility());
				// Each activity is destroyed before the next row launches a fresh one.
				main.pause().stop().destroy();
			}
		}
		// A blank GNAT address should bring up the plain no-configuration icon.
		settings("gnatipaddress", "");
		assertEquals("ic_stat_gnat", gnatIcon(launchMain().get()));
	}

	@Test
	public void aPositionPacketOverUdpMovesTheDeviceSavesItAndLeavesMilestonesOfTheFollowed() throws Exception {
		try (GnatRelay gnat = new GnatRelay(0, 0, CENTRAL, 10, List.of(IMEI))) {
			gnatSettings(gnat, gnat.devicePort());
			int id = addDevice("Furgone", "A10001", true);
			MainActivity activity = launchMain().get();
			fix(45.4642, 9.19);
			app().setFollowed(app().getDeviceManager().deviceById(id));
			idleUntil(() -> "ic_stat_gnat_active".equals(gnatIcon(activity)));
			// The packet goes to the relay's device port, not to the app's own socket.
			send(packet(8, "A10001", 45.4781, 9.226, 40, 90, NOW, NOW, "0001", "0000"), gnat.devicePort());
			idleUntil(() -> markerAt("A10001", 45.4781, 9.226));
			assertEquals("ic_stat_gprs_in_on", iconOf((ImageView) activity.findViewById(R.id.imgGprsIn)));
			// One packet for the followed device should leave exactly one milestone.
			assertEquals(1, app().getMarkerManager().milestoneList().size());
			// Only a prefix is checked, so the stored decimal format is left open.
			idleUntil(() -> savedLatitude(id).startsWith("45.478"));
		}
	}

	/** A GSM SMS-DELIVER PDU carrying the text in the 7-bit alphabet (digits and letters match ASCII). */
	static byte[] smsPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00 });
		// The length byte counts characters (septets), not packed bytes.
		pdu.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			acc |= (c & 0x7f) << bits;
			// Septets are packed low bits first. Example: "AB" gives acc 0x41 after 'A' (7 bits),
			// then 0x2141 after 'B' (14 bits), which writes 0x41 and keeps 0x21 in 6 bits.
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
				pdu.write(acc & 0xff);
		}
		// Flushes the leftover bits: 0x21 in the "AB" example.
		if (bits > 0) pdu.write(acc & 0xff);
		return pdu.toByteArray();
	}

	@Test
	public void aFollowedDeviceMovingBeforeAnyFixIsShown() {
		settings();
		int id = addDevice("Furgone", "A10001", true);
		launchMain();
		app().setFollowed(app().getDeviceManager().deviceById(id));
		// Sends the broadcast UdpListenerService would send, without any datagram and before any
		// GPS fix.
		app().sendBroadcast(new Intent(UdpListenerService.UDP_BROADCAST).putExtra("message", packet(8, "A10001", 45.5, 9.25, 40, 90, NOW, NOW, "0001", "0000")));
		idleUntil(() -> markerAt("A10001", 45.5, 9.25));
	}

	@Test
	public void theScreensTimersEndWhenItIsDestroyed() {
		settings();
		// A snapshot taken before the launch, so that only timer threads started by the activity
		// are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		launchMain().pause().stop().destroy();
		// java.util.Timer names its threads "Timer-N" by default; the test waits until no new
		// thread of that kind is left.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}

	@Test
	public void anSmsCarryingAPacketUpdatesTheActiveDevice() {
		settings();
		int id = addDevice("Furgone", "A10001", true);
		launchMain();
		fix(45.4642, 9.19);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("15 minuti di ritardo"), smsPdu(packet(5, "A10001", 45.5, 9.25, 20, 180, NOW, NOW, "0001", "0000")) })
				.putExtra("format", "3gpp");
		app().sendBroadcast(sms);
		idleUntil(() -> markerAt("A10001", 45.5, 9.25));
		idleUntil(() -> savedLatitude(id).startsWith("45.5"));
	}

	/** What the device marker's image was made from: the map stand-in keeps it in the marker's options. */
	static String markerIcon(String code) {
		Object image = app().getMarkerManager().getMarker(code);
		try {
			// Each field is read from the class of the previous value: marker, then its options,
			// then the icon, then the bitmap; a missing field fails the test.
			for (String name : new String[] { "options", "icon", "bitmap" }) {
				Field field = image.getClass().getDeclaredField(name);
				field.setAccessible(true);
				image = field.get(image);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Robolectric's shadow bitmap description names the resource the image was made from.
		return shadowOf((Bitmap) image).getDescription();
	}

	@Test
	public void aDeviceThatGoesSilentTurnsFromGreenToOrange() {
		settings();
		addDevice("Furgone", "A10001", true);
		launchMain();
		fix(45.4642, 9.19);
		// A position 5 s old once the app adds the Rome offset to the packet's time.
		long now = System.currentTimeMillis();
		String sent = new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date(now - TimeZone.getTimeZone("Europe/Rome").getOffset(now) - 5000));
		app().sendBroadcast(new Intent(UdpListenerService.UDP_BROADCAST).putExtra("message", packet(8, "A10001", 45.5, 9.25, 40, 90, sent, sent, "0001", "0000")));
		idleUntil(() -> markerAt("A10001", 45.5, 9.25));
		// The image must be green right after the update and turn orange later, within idleUntil's
		// 30 s.
		assertTrue(markerIcon("A10001"), markerIcon("A10001").contains("ic_device_green"));
		idleUntil(() -> markerIcon("A10001").contains("ic_device_orange"));
	}

	@Test
	public void theLocateMeDialogTurnsOnSendingTheOwnPositionToTheGnat() throws Exception {
		// The test binds its own loopback socket as the device port, so it receives what the app
		// sends there.
		try (GnatRelay gnat = new GnatRelay(0, 0, CENTRAL, 10, List.of(IMEI)); DatagramSocket devicePort = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			gnatSettings(gnat, devicePort.getLocalPort());
			addDevice("Furgone", "A10001", true);
			MainActivity activity = launchMain().get();
			fix(45.4642, 9.19);
			idleUntil(() -> "ic_stat_gnat_active".equals(gnatIcon(activity)));
			activity.findViewById(R.id.imgLocateMe).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnYes).performClick();
			assertTrue(prefs().getBoolean("transmit_position_enabled", false));
			assertEquals("ic_stat_locate_me_on", iconOf((ImageView) activity.findViewById(R.id.imgSendMyPosition)));
			// The 10 ms timeout keeps each receive inside idleUntil short; a timeout returns false
			// and the looper runs again.
			devicePort.setSoTimeout(10);
			DatagramPacket received = new DatagramPacket(new byte[512], 512);
			idleUntil(() -> {
				try {
					devicePort.receive(received);
					return true;
				} catch (SocketTimeoutException e) {
					return false;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			String message = new String(received.getData(), 0, received.getLength(), StandardCharsets.UTF_8);
			// Protocol 8 header, then the central code, then tablet group T1 and tablet code 0001
			// as preset by settings.
			assertTrue(message, message.startsWith("1R8" + CENTRAL + "T10001"));
			// Characters 34 to 42 match the version-8 latitude field that AppHost.packet writes.
			assertEquals(UtilsClass.LatitudeStr(45.4642), message.substring(34, 42));
		}
	}

	static void network(int type) {
		// Sets the active network type, then broadcasts the change so the app reacts to it.
		shadowOf(app().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
		app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
	}

	@Test
	public void anotherNetworkTypeRestartsTheUdpService() {
		settings();
		launchMain();
		UdpListenerService first = service;
		network(ConnectivityManager.TYPE_WIFI);
		// Counted after the first WIFI change, so that a repeat of the same type can be compared
		// against it.
		int started = shadowOf(app()).getAllStartedServices().size();
		network(ConnectivityManager.TYPE_WIFI);
		assertFalse(shadowOf(first).isStoppedBySelf());
		assertEquals(started, shadowOf(app()).getAllStartedServices().size());
		// A different type should stop the first service and start another one.
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(shadowOf(first).isStoppedBySelf());
		assertTrue(shadowOf(app()).getAllStartedServices().size() > started);
		started = shadowOf(app()).getAllStartedServices().size();
		// Simulates losing the bound connection; the next network change must still start a
		// service.
		shadowOf(app()).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(app(), UdpListenerService.class));
		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(shadowOf(app()).getAllStartedServices().size() > started);
	}

	@Test
	public void pocketModeKeepsListeningWhileThePausedScreen() {
		// The pocket-mode value is the app's own string resource, as Settings would store it.
		settings("pocket_mode", app().getString(R.string.txtPocketModeActive));
		addDevice("Furgone", "A10001", true);
		ActivityController<MainActivity> main = launchMain();
		fix(45.4642, 9.19);
		// The activity is only paused, not stopped, and a packet should still move the marker.
		main.pause();
		app().sendBroadcast(new Intent(UdpListenerService.UDP_BROADCAST)
				.putExtra("message", packet(7, "A10001", 45.5, 9.25, 20, 180, NOW, NOW, "0001", "0000")));
		idleUntil(() -> markerAt("A10001", 45.5, 9.25));
	}
}
