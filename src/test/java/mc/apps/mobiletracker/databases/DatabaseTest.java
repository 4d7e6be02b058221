/*
 * Checks how MobileTrackerDB stores each device's active and framed flags, upgrades a version-3
 * database file, and replaces imported devices. Each test reads cursor rows into "name value
 * value" strings through rows() and compares them with an expected list. So the assertions also
 * fix the raw text SQLite hands back for each flag: a row never touched reads "null" for active
 * and "0" for framed. The upgrade test writes the old table by hand before MobileTrackerDB opens
 * it, so the helper's upgrade path runs.
 */
package mc.apps.mobiletracker.databases;

import static mc.apps.mobiletracker.AppHost.addDevice;
import static mc.apps.mobiletracker.AppHost.app;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database's activate, frame and imported-device rules. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/**
	 * Reads every row and then closes the cursor, so each call needs a fresh cursor from a fetch
	 * method. Column 1 is read by position, and the expected lists show it holds the name; a null
	 * flag concatenates as the text "null".
	 */
	static List<String> rows(Cursor c) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(1) + " " + c.getString(c.getColumnIndex(DeviceMetaData.ACTIVE)) + " " + c.getString(c.getColumnIndex(DeviceMetaData.FRAMED)));
		c.close();
		return rows;
	}

	/**
	 * The code is "B" plus the id, so imported("Three", "3") gives code B3 and imported id 3,
	 * which the last test reads back as "3".
	 */
	static DeviceMetaData imported(String name, String id) {
		DeviceMetaData device = new DeviceMetaData();
		device.setName(name);
		device.setDeviceCode("B" + id);
		device.setImportedId(id);
		return device;
	}

	@Test
	public void activatingAndFramingChangeOnlyTheirRowAndDeactivatingUnframes() {
		MobileTrackerDB db = app().getDatabase();
		int a = addDevice("A", "A10001", false), b = addDevice("B", "A10002", false);
		db.activeADevice(a);
		db.frameADevice(a);
		// A has been activated and framed, so it reads "true true". B was never touched and reads
		// "null 0", which shows the two flag columns start from different raw values.
		assertEquals(List.of("A true true", "B null 0"), rows(db.fetchDevices()));
		assertEquals(List.of("A true true"), rows(db.fetchActiveDevices()));
		db.deActiveADevice(a);
		// Deactivating also clears framed, so A goes from "true true" to "false false".
		assertEquals(List.of("A false false", "B null 0"), rows(db.fetchDevices()));
		db.frameAll();
		// frameAll sets framed on every row whether it is active or not, and leaves active alone:
		// B stays "null".
		assertEquals(List.of("A false true", "B null true"), rows(db.fetchDevices()));
		db.unframeADevice(b);
		db.activeADevice(b);
		// Only B is listed because A was deactivated above. B was unframed before it was
		// activated, and activating it does not set framed again.
		assertEquals(List.of("B true false"), rows(db.fetchActiveDevices()));
		db.unframeAll();
		db.deActiveAll();
		assertEquals(List.of("A false false", "B false false"), rows(db.fetchDevices()));
	}

	@Test
	public void aVersion3DatabaseGetsTheFramedAndImportedIdColumnsOnUpgrade() {
		// The shared database is closed and its file deleted, so the hand-built file below takes
		// its name.
		app().getDatabase().close();
		app().deleteDatabase("mobileTrackerDb");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("mobileTrackerDb"), null);
		old.execSQL("CREATE TABLE DEVICES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, code TEXT NOT NULL, phonenumber TEXT NULL,"
				+ " latitude DOUBLE NULL, longitude DOUBLE NULL, altitude INTEGER NULL, direction INTEGER NULL, speed INTEGER NULL,"
				+ " position_date TEXT NULL, device_date TEXT NULL, content TEXT NULL, active BOOL NULL, imported BOOL DEFAULT false)");
		old.execSQL("INSERT INTO DEVICES (name, code) VALUES ('A', 'A10001')");
		// Version 3 makes the helper see an older schema when MobileTrackerDB opens the file, so
		// its upgrade runs.
		old.setVersion(3);
		old.close();
		MobileTrackerDB db = new MobileTrackerDB(app());
		db.open();
		// Id 1 is the row inserted above. Framing it and reading the framed column only work if
		// the upgrade added that column.
		db.activeADevice(1);
		db.frameADevice(1);
		assertEquals(List.of("A true true"), rows(db.fetchActiveDevices()));
		db.close();
	}

	@Test
	public void importedDevicesReplaceTheImportedOnesAndKeepTheOwn() {
		MobileTrackerDB db = app().getDatabase();
		addDevice("Own", "A10001", false);
		// The second import replaces the first: One and Two are gone afterwards, while the Own
		// device added by hand stays.
		db.insertImportedDeviceList(new ArrayList<DeviceMetaData>(List.of(imported("One", "1"), imported("Two", "2"))));
		db.insertImportedDeviceList(new ArrayList<DeviceMetaData>(List.of(imported("Three", "3"))));
		Cursor c = db.fetchDevices();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(1) + " " + c.getString(c.getColumnIndex(DeviceMetaData.IMPORTED)) + " " + c.getString(c.getColumnIndex(DeviceMetaData.IMPORTED_ID)));
		c.close();
		// The Own row reads "0" for both imported and imported id, while the imported row reads
		// "true" and "3".
		assertEquals(List.of("Own 0 0", "Three true 3"), rows);
		db.deleteImportedDevices();
		// After deleteImportedDevices only Own is left. rows() reads the active and framed columns
		// here, so "null 0" are Own's untouched flags.
		assertEquals(List.of("Own null 0"), rows(db.fetchDevices()));
	}
}
