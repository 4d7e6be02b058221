/*
 * Tests of the protocol classes, under Robolectric, that the screen tests rely on. DeviceClass
 * must parse the packets AppHost.packet builds and build its own position and telecommand
 * messages. DeviceProtocolClass must read headers and compute the CRC. GnatProtocolClass must
 * write and read its XML, UtilsClass must format values, and DeviceManagerClass must keep its
 * device lists. Messages are checked both by exact text and by round trips through the parser.
 */
package mc.apps.mobiletracker.classes;

import static mc.apps.mobiletracker.AppHost.CENTRAL;
import static mc.apps.mobiletracker.AppHost.packet;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The messages and rules the jobs rest on: packets, header source, CRC, GNAT XML, flags, helpers, device lists. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/**
	 * Every device built here has id 7, the id the listener test expects in its change events.
	 */
	static DeviceClass device(String code, boolean active) {
		DeviceClass device = new DeviceClass();
		device.setId(7);
		device.setCode(code);
		device.setActive(active);
		return device;
	}

	/**
	 * Formats a calendar as ddMMyyyyHHmmss, the 14-digit form the packets carry, so parsed dates
	 * compare as text.
	 */
	static String time(Calendar c) {
		return String.format("%1$td%1$tm%1$tY%1$tH%1$tM%1$tS", c);
	}

	@Test
	public void positionPacketsOfVersions4To8UpdateTheDeviceWithEachValueAndTellItsListener() {
		for (int version = 4; version <= 8; version++) {
			DeviceClass device = device("A10001", true);
			List<Integer> changed = new ArrayList<Integer>();
			device.addDeviceChangeEventListener(e -> changed.add(e.getId()));
			// Each version from 4 to 8 must fire exactly one change event and set every field from
			// the same packet arguments.
			device.NewPosition(packet(version, "A10001", 45.4781, 9.226, 40, 95, "17122026103000", "17122026103512", "0040", "0800"));
			assertEquals("v" + version, List.of(7), changed);
			assertEquals(45.4781, device.getLatitude(), 1e-9);
			assertEquals(9.226, device.getLongitude(), 1e-9);
			assertEquals(40, device.getSpeed());
			assertEquals(95, device.getDirection());
			assertEquals(120, device.getAltitude());
			assertEquals("17122026103000", time(device.getPositionDate()));
			assertEquals("17122026103512", time(device.getDeviceDate()));
			assertEquals("0800", device.getTeleCmd());
			assertEquals("0040", device.getSensor());
		}
		DeviceClass echoed = device("A10001", true);
		// A leading "<ECHO|1>" prefix is skipped before parsing.
		echoed.NewPosition("<ECHO|1>" + packet(8, "A10001", 45.4781, 9.226, 40, 95, "17122026103000", "17122026103512", "0040", "0800"));
		assertEquals(45.4781, echoed.getLatitude(), 1e-9);
	}

	@Test
	public void unknownVersionsOtherCodesAndDeferredPacketsLeaveTheDeviceAlone() {
		String v8 = packet(8, "A10001", 45.4781, 9.226, 40, 95, "17122026103000", "17122026103512", "0040", "0800");
		// Three packets must be ignored: one with "1R9" as its first three characters, one for
		// another device code, and one with "D" at position 18. In each case the latitude stays
		// null.
		String[] ignored = { "1R9" + v8.substring(3), packet(8, "A10002", 45.4781, 9.226, 40, 95, "17122026103000", "17122026103512", "0040", "0800"),
				v8.substring(0, 18) + "D" + v8.substring(19) };
		for (String text : ignored) {
			DeviceClass device = device("A10001", true);
			device.NewPosition(text);
			assertNull(text, device.getLatitude());
		}
	}

	@Test
	public void theHeaderTellsTheMessageSourceByItsResponseLetter() {
		// Letter i of this string, put at position 20 of a version 5 packet, must yield source i;
		// both "S" and "s" give an alarm.
		String letters = "SIHDNs";
		HeaderRecord.MessageSource[] sources = { HeaderRecord.MessageSource.msAlarm, HeaderRecord.MessageSource.msImmediate,
				HeaderRecord.MessageSource.msHistory, HeaderRecord.MessageSource.msDeferred, HeaderRecord.MessageSource.msResponse,
				HeaderRecord.MessageSource.msAlarm };
		for (int i = 0; i < letters.length(); i++) {
			String v5 = packet(5, "A10001", 45, 9, 0, 0, "17122026103000", "17122026103000", "0000", "0000");
			HeaderRecord header = new DeviceProtocolClass().extractHeader(v5.substring(0, 20) + letters.charAt(i) + v5.substring(21));
			assertEquals(sources[i], header.Source());
			assertEquals("A10001", header.getCode());
		}
	}

	@Test
	public void theCrcIsX25AndThePositionMessageCarriesItPaddedAndReadsBack() {
		DeviceProtocolClass protocol = new DeviceProtocolClass();
		// The check input "123456789" must give 0x906E, and an empty range must give 0.
		assertEquals(0x906E, protocol.CRC("123456789", 0, 9));
		assertEquals(0, protocol.CRC("", 0, 0));
		DeviceClass me = device("T10001", false);
		me.setLatitude(45.4642);
		me.setLongitude(9.19);
		me.setSpeed(36);
		me.setDirection(270);
		me.setDeviceDate(Calendar.getInstance());
		String message = me.sendPositionMessage(CENTRAL);
		// The 115 characters are 111 of body plus the CRC of the body, written as 4 lowercase hex
		// digits.
		assertEquals(115, message.length());
		assertTrue(message.startsWith("1R8" + CENTRAL + "T10001001NN"));
		assertEquals(String.format("%04x", protocol.CRC(message.substring(0, 111), 0, 111)), message.substring(111));
		DeviceClass other = device("T10001", true);
		// Parsing the message back must restore the position within 1e-4 degrees and the direction
		// exactly.
		other.NewPosition(message);
		assertEquals(45.4642, other.getLatitude(), 1e-4);
		assertEquals(9.19, other.getLongitude(), 1e-4);
		assertEquals(270, other.getDirection());
		// With latitude -1.0 no message is built and the result is empty.
		me.setLatitude(-1.0);
		assertEquals("", me.sendPositionMessage(CENTRAL));
	}

	@Test
	public void theTelecommandMessageSetsTheBitsMaskAndStateWithItsCrc() {
		DeviceClass device = device("A10001", true);
		String on = device.sendTeleCmdMessage(CENTRAL, "A10001", 9, true);
		// The expected message is built piece by piece with its CRC appended. Switching bit 9 off
		// changes characters 23–27 to "0002", and bit 0 yields "01010000" or "01000000" at 19–27.
		String body = "1P" + CENTRAL + "A10001001SN" + "0000" + "0202" + "00000000" + "000000000000" + "FFFFFFFF";
		assertEquals(body + String.format("%04x", new DeviceProtocolClass().CRC(body, 0, body.length())), on);
		String off = device.sendTeleCmdMessage(CENTRAL, "A10001", 9, false);
		assertEquals("0002", off.substring(23, 27));
		assertEquals("01010000", device.sendTeleCmdMessage(CENTRAL, "A10001", 0, true).substring(19, 27));
		assertEquals("01000000", device.sendTeleCmdMessage(CENTRAL, "A10001", 0, false).substring(19, 27));
	}

	/**
	 * Parses the text as UTF-8 XML so the tests can check elements and attributes instead of raw
	 * strings.
	 */
	static Document xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void gnatXmlListsTheActiveDevicesAndAcksAreReadOnlyFromXml() throws Exception {
		GnatProtocolClass gnat = new GnatProtocolClass("351234567890123", CENTRAL);
		Document guml = xml(gnat.getGuml(List.of(device("A10001", true), device("A10002", true))));
		Element mobile = (Element) guml.getElementsByTagName("mobile").item(0);
		// The mobile element carries the code given to the constructor and the central code, and
		// each device ID is the central code followed by the device code.
		assertEquals("351234567890123 " + CENTRAL, mobile.getAttribute("ID") + " " + mobile.getAttribute("CODE"));
		assertEquals(CENTRAL + "A10002", ((Element) guml.getElementsByTagName("device").item(1)).getAttribute("ID"));
		assertTrue(((Element) guml.getElementsByTagName("packet").item(0)).getAttribute("ID").matches("\\{[-0-9a-f]{36}\\}"));
		Document ping = xml(gnat.getPing());
		assertEquals("351234567890123", ((Element) ping.getElementsByTagName("mobileping").item(0)).getAttribute("ID"));
		assertEquals(0, ping.getElementsByTagName("device").getLength());

		// isAGnatAck keeps the last ack's ID and status in static fields. A non-XML packet returns
		// false and leaves the stored status as it was.
		assertTrue(GnatProtocolClass.isAGnatAck("<?xml version=\"1.0\"?><guml><mess><gnatack ID=\"{1}\" STATUS=\"outoflimit\"/></mess></guml>"));
		assertEquals("{1} outoflimit", GnatProtocolClass.getGnatAckID() + " " + GnatProtocolClass.getGnatAckStatus());
		assertFalse(GnatProtocolClass.isAGnatAck(packet(8, "A10001", 45, 9, 0, 0, "17122026103000", "17122026103000", "0000", "0000")));
		assertEquals("outoflimit", GnatProtocolClass.getGnatAckStatus());
	}

	@Test
	public void telecommandAndSensorFlagsReadTheirBits() {
		// Each case gives telecommand bits, sensor bits and the expected followInAct, gprsOnLine
		// and isOnStop; a fresh device is never on stop.
		String[][] cases = { { "0800", "0040", "true true true" }, { "0000", "0001", "false false false" }, { "0400", "0000", "false false true" } };
		for (String[] c : cases) {
			DeviceClass device = device("A10001", true);
			device.NewPosition(packet(8, "A10001", 45, 9, 0, 0, "17122026103000", "17122026103000", c[1], c[0]));
			assertEquals(c[0] + "/" + c[1], c[2], device.followInAct() + " " + device.gprsOnLine() + " " + device.isOnStop());
		}
		assertFalse(device("A10001", true).isOnStop());
	}

	@Test
	public void utilsFormatCoordinatesDatesAndCodes() throws Exception {
		// -45.25 becomes 45 degrees and 0.25 × 60 = 15.000 minutes with hemisphere S. Longitudes
		// use three degree digits, so 12.5 becomes "01230000E".
		assertEquals("4515000S", UtilsClass.LatitudeStr(-45.25));
		assertEquals("01230000E", UtilsClass.LongitudeStr(12.5));
		assertEquals("00030000W", UtilsClass.LongitudeStr(-0.5));
		// CRC text is padded on the left to 4 characters, and longer text is returned as is.
		assertEquals("0abc", UtilsClass.CRCLeftZeroPadding("abc"));
		assertEquals("12345", UtilsClass.CRCLeftZeroPadding("12345"));
		assertEquals("0000000000001010", UtilsClass.HexToBin("A"));
		assertTrue(UtilsClass.HasCapital("T1"));
		assertFalse(UtilsClass.HasCapital("t1"));
		assertEquals(0.0, UtilsClass.internalParseDouble(null), 0);
		assertEquals(0, UtilsClass.internalParseInteger(null));
		// The formatter turns yyyy-MM-dd into dd/MM/yyyy and null into an empty string. Parsing
		// and formatting back must round-trip.
		assertEquals("17/12/2026 09:30:00", UtilsClass.formatPositionDateUtc("2026-12-17 09:30:00"));
		assertEquals("", UtilsClass.formatPositionDateUtc(null));
		Calendar date = UtilsClass.stringDateToCalendar("17/12/2026 09:30:00");
		assertEquals("17/12/2026 09:30:00", UtilsClass.calendarDateToStringUTC(date));
	}

	@Test
	public void theDeviceManagerKeepsActiveAndImportedListsByTheFlagsAtRegistration() {
		DeviceManagerClass manager = new DeviceManagerClass();
		DeviceClass active = device("A1", true), imported = device("A2", false), plain = device("A3", false);
		imported.setImported(true);
		imported.setId(8);
		plain.setId(9);
		manager.registerDevice(active);
		manager.registerDevice(imported);
		manager.registerDevice(plain);
		// The lists follow the flags at registration. Only the active device is in activeList, and
		// inactiveList holds both inactive devices, imported one included.
		assertEquals(List.of(active), manager.activeList());
		assertEquals(List.of(imported), manager.importedList());
		assertEquals(List.of(imported, plain), manager.inactiveList());
		assertSame(plain, manager.deviceById(9));
		manager.frameAll(true);
		assertTrue(plain.isFrame());
		// clearImported empties the imported list but keeps all three devices registered.
		manager.clearImported();
		assertEquals(3, manager.size());
		assertTrue(manager.importedList().isEmpty());
		manager.removeDevice(active);
		assertTrue(manager.activeList().isEmpty());
		assertNull(manager.deviceById(7));
		DeviceClass added = device("A4", true);
		// addList must not put the device in activeList, yet active() must return it.
		manager.addList(List.of(added));
		assertTrue(manager.activeList().isEmpty());
		assertSame(added, manager.active());
	}
}
