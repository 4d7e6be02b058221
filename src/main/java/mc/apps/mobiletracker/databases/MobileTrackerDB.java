/*
 * Keeps one SQLite table of tracked devices behind an SQLiteOpenHelper. The constructor only
 * defines how the schema is created or migrated, and open() obtains the writable database that
 * every other method works on, so open() must run before any insert, update, delete or fetch.
 * Every write statement runs inside its own transaction, which commits only when
 * setTransactionSuccessful is reached, so a statement that throws is rolled back. The flags
 * active, framed and imported are written and matched as the text "true" and "false". Fetch
 * methods return raw cursors over the column list from DeviceMetaData.
 */
package mc.apps.mobiletracker.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class MobileTrackerDB {

    /**
     * Schema version stored in the database file; SQLiteOpenHelper calls onUpgrade when the file
     * holds a lower number. Raising it needs a matching case in onUpgrade's switch and the same
     * change in onCreate, because a fresh install runs only onCreate.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "mobileTrackerDb";

    Context mContext;
    SQLiteOpenHelper mDBHelper;
    /**
     * Null until open() assigns it, and every data method dereferences it directly.
     */
    SQLiteDatabase mDb;

    public MobileTrackerDB(Context ctx) {

        // Context context, String name,
        // CursorFactory factory, int version
        mContext = ctx;
        // Building the helper does no database I/O; onCreate or onUpgrade runs only when open()
        // first asks for the writable database.
        mDBHelper = new SQLiteOpenHelper(ctx, DB_NAME, null, DB_VERSION) {

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion,
                    int newVersion) {

                // Each version after oldVersion applies its own case in turn, so going from 3 to
                // 5 runs case 4 and then case 5.
                if (oldVersion < DB_VERSION) {
                    String alter_table;

                    // Starting at oldVersion + 1 means the step for the version already on disk
                    // never reruns. From version 1, cases 2, 3, 4 and 5 all run in order, which
                    // matters because cases 3 to 5 alter the table that case 2 rebuilds.
                    for (int version = oldVersion + 1; version <= DB_VERSION; version++)
                    switch (version) {
                    case 2:
                        // BackUp Devices From Devices Table
                        alter_table = "ALTER TABLE DEVICES RENAME TO DEVICES_BCK";
                        db.execSQL(alter_table);
                        StringBuilder createQuery1 = new StringBuilder();
                        createQuery1
                                .append("CREATE TABLE IF NOT EXISTS \"DEVICES\" (");
                        createQuery1.append(" \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                        createQuery1.append(" \"name\" TEXT NOT NULL, ");
                        createQuery1.append(" \"code\" TEXT NOT NULL, ");
                        createQuery1.append(" \"phonenumber\" TEXT NULL, ");
                        createQuery1.append(" \"latitude\" DOUBLE NULL, ");
                        createQuery1.append(" \"longitude\" DOUBLE NULL, ");
                        createQuery1.append(" \"altitude\" INTEGER NULL, ");
                        createQuery1.append(" \"direction\" INTEGER NULL, ");
                        createQuery1.append(" \"speed\" INTEGER NULL, ");
                        createQuery1.append(" \"position_date\" TEXT NULL, ");
                        createQuery1.append(" \"device_date\" TEXT NULL, ");
                        createQuery1.append(" \"content\" TEXT NULL, ");
                        createQuery1.append(" \"active\" BOOL NULL");
                        createQuery1.append(")");

                        db.execSQL(createQuery1.toString());
                        // Only name, phone number and the old devicecode column, copied into code,
                        // carry over. Position, date, content and active start as NULL, and
                        // AUTOINCREMENT assigns new _id values because _id is not copied.
                        String migrate_table = "INSERT INTO DEVICES (name, code, phonenumber) SELECT name, devicecode, phonenumber FROM DEVICES_BCK";
                        db.execSQL(migrate_table);
                        break;
                    case 3:
                        // ALTER TABLE appends columns at the end, so after cases 3, 4 and 5 the
                        // upgraded table ends with imported, framed and imported_id, the same tail
                        // that onCreate writes.
                        alter_table = "ALTER TABLE DEVICES ADD imported BOOL DEFAULT false";
                        db.execSQL(alter_table);
                        break;
                    case 4:
                        alter_table = "ALTER TABLE DEVICES ADD framed BOOL DEFAULT false";
                        db.execSQL(alter_table);
                        break;
                    case 5:
                        alter_table = "ALTER TABLE DEVICES ADD imported_id INTEGER default 0";
                        db.execSQL(alter_table);
                        break;
                    }
                }

            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Builds the full current schema in one statement, already including the imported,
                // framed and imported_id columns that upgrades add one at a time, so a fresh
                // database needs no onUpgrade pass.
                StringBuilder createQuery = new StringBuilder();
                createQuery.append("CREATE TABLE IF NOT EXISTS \"DEVICES\" (");
                createQuery.append(" \"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                createQuery.append(" \"name\" TEXT NOT NULL, ");
                createQuery.append(" \"code\" TEXT NOT NULL, ");
                createQuery.append(" \"phonenumber\" TEXT NULL, ");
                createQuery.append(" \"latitude\" TEXT NULL, ");
                createQuery.append(" \"longitude\" TEXT NULL, ");
                createQuery.append(" \"altitude\" TEXT NULL, ");
                createQuery.append(" \"direction\" TEXT NULL, ");
                createQuery.append(" \"speed\" TEXT NULL, ");
                createQuery.append(" \"position_date\" TEXT NULL, ");
                createQuery.append(" \"device_date\" TEXT NULL, ");
                createQuery.append(" \"content\" TEXT NULL, ");
                createQuery.append(" \"active\" TEXT NULL, ");
                createQuery.append(" \"imported\" BOOL NULL DEFAULT false, ");
                createQuery.append(" \"framed\" BOOL NULL DEFAULT false,");
                createQuery.append(" \"imported_id\" INTEGER NULL DEFAULT 0");
                createQuery.append(")");
                db.execSQL(createQuery.toString());
            }
        };
    }

    /**
     * Stores only name, code and phone number; the other columns take their defaults or NULL. A
     * SQLiteException thrown inside is caught without being reported, and because
     * setTransactionSuccessful is then skipped, endTransaction rolls the insert back.
     */
    public void insertADevice(DeviceMetaData device) {
        mDb.beginTransaction();
        try {

            ContentValues cv = new ContentValues();

            cv.put(DeviceMetaData.NAME, device.getName());
            cv.put(DeviceMetaData.DEVICECODE, device.getDeviceCode());
            cv.put(DeviceMetaData.PHONENUMBER, device.getPhoneNumber());

            mDb.insert(DeviceMetaData.TABLE_NAME, null, cv);
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {

        } finally {
            mDb.endTransaction();
        }

    }

    /**
     * Rewrites the descriptive and position columns of the row whose _id equals device.getID().
     * Active, framed, imported and imported_id are not among the values, so they keep what they
     * had.
     */
    public void updateADevice(DeviceMetaData device) {
        mDb.beginTransaction();
        try {

            ContentValues cv = new ContentValues();

            cv.put(DeviceMetaData.NAME, device.getName());
            cv.put(DeviceMetaData.DEVICECODE, device.getDeviceCode());
            cv.put(DeviceMetaData.PHONENUMBER, device.getPhoneNumber());
            cv.put(DeviceMetaData.LATITUDE, device.getLatitude());
            cv.put(DeviceMetaData.LONGITUDE, device.getLongitude());
            cv.put(DeviceMetaData.ALTITUDE, device.getAltitude());
            cv.put(DeviceMetaData.DIRECTION, device.getDirection());
            cv.put(DeviceMetaData.SPEED, device.getSpeed());
            cv.put(DeviceMetaData.POSITION_DATE, device.getPositionDate());
            cv.put(DeviceMetaData.DEVICE_DATE, device.getDeviceDate());
            cv.put(DeviceMetaData.CONTENT, device.getContent());

            try {
                // If the update throws, the stack trace is printed and setTransactionSuccessful is
                // skipped, so the finally block rolls back and the caller sees no exception. An id
                // that matches no row updates nothing and is not reported.
                mDb.update(DeviceMetaData.TABLE_NAME, cv, "_id=?",
                        new String[] { device.getID() });

                mDb.setTransactionSuccessful();
            } catch (SQLiteException ex) {
                ex.printStackTrace();
            }

        } finally {
            mDb.endTransaction();
        }

    }

    public void activeADevice(int deviceid) {
        mDb.beginTransaction();
        try {

            // The int id is concatenated into the WHERE clause instead of being bound; for
            // deviceid 7 the filter is _id=7.
            String strFilter = "_id=" + Integer.toString(deviceid);
            ContentValues cv = new ContentValues();
            // Stored as the text "true", which is the value fetchActiveDevices matches through
            // Boolean.toString(true).
            cv.put(DeviceMetaData.ACTIVE, "true");

            mDb.update(DeviceMetaData.TABLE_NAME, cv, strFilter, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

    }

    public void deActiveADevice(int deviceid) {
        mDb.beginTransaction();
        try {
            String strFilter = "_id=" + Integer.toString(deviceid);
            ContentValues cv = new ContentValues();
            // Deactivating also clears framed, so this path never leaves an inactive device
            // framed. deActiveAll below clears only active.
            cv.put(DeviceMetaData.ACTIVE, "false");
            cv.put(DeviceMetaData.FRAMED, "false");

            mDb.update(DeviceMetaData.TABLE_NAME, cv, strFilter, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

    }

    public void frameADevice(int deviceid) {
        mDb.beginTransaction();
        try {
            String strFilter = "_id=" + Integer.toString(deviceid);
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.FRAMED, "true");

            mDb.update(DeviceMetaData.TABLE_NAME, cv, strFilter, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

    }

    public void unframeADevice(int deviceid) {
        mDb.beginTransaction();
        try {
            String strFilter = "_id=" + Integer.toString(deviceid);
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.FRAMED, "false");

            mDb.update(DeviceMetaData.TABLE_NAME, cv, strFilter, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }

    }

    public void unframeAll() {
        mDb.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.FRAMED, "false");
            // A null WHERE clause applies the update to every row, imported rows included.
            mDb.update(DeviceMetaData.TABLE_NAME, cv, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void frameAll() {
        mDb.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.FRAMED, "true");
            // Sets framed on every row whatever its active value, so inactive devices are framed
            // as well.
            mDb.update(DeviceMetaData.TABLE_NAME, cv, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deActiveAll() {
        mDb.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.ACTIVE, "false");
            // Unlike deActiveADevice, this leaves framed as it was.
            mDb.update(DeviceMetaData.TABLE_NAME, cv, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteADevice(String id) {
        mDb.beginTransaction();
        try {
            // The id is bound as a string argument; an id that matches no row deletes nothing and
            // raises no error.
            mDb.delete(DeviceMetaData.TABLE_NAME, "_id=?", new String[] { id });
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // TODO: handle exception
        } finally {
            mDb.endTransaction();
        }

    }

    public void deleteAllDevice() {
        mDb.beginTransaction();
        try {
            // Empties DEVICES but keeps the table. Catching SQLException also covers
            // SQLiteException, its subclass.
            mDb.delete(DeviceMetaData.TABLE_NAME, null, null);
            mDb.setTransactionSuccessful();
        } catch (SQLException e) {
            // TODO: handle exception
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Replaces the imported set: every row flagged imported is deleted first, then each list entry
     * is inserted in its own transaction. Rows from insertADevice never set imported to "true", so
     * the delete keeps them. Because each insert commits separately, a failure partway through
     * leaves the earlier entries stored. An empty list only clears the imported rows.
     */
    public void insertImportedDeviceList(ArrayList<DeviceMetaData> list) {

        deleteImportedDevices();

        for (int i = 0; i < list.size(); i++) {

            DeviceMetaData _device = list.get(i);
            insertAnImportedDevice(_device);

        }
    }

    public void deleteImportedDevices() {
        mDb.beginTransaction();
        try {
            // Matches the text "true" that insertAnImportedDevice writes, and nothing else.
            mDb.delete(
                    DeviceMetaData.TABLE_NAME,
                    "imported=?",
                    new String[] { Boolean
                            .toString(true) });
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // TODO: handle exception
        } finally {
            mDb.endTransaction();
        }
    }

    private void insertAnImportedDevice(DeviceMetaData device) {
        mDb.beginTransaction();
        try {

            ContentValues cv = new ContentValues();
            cv.put(DeviceMetaData.NAME, device.getName());
            cv.put(DeviceMetaData.DEVICECODE, device.getDeviceCode());
            cv.put(DeviceMetaData.PHONENUMBER, device.getPhoneNumber());
            cv.put(DeviceMetaData.LATITUDE, device.getLatitude());
            cv.put(DeviceMetaData.LONGITUDE, device.getLongitude());
            cv.put(DeviceMetaData.POSITION_DATE, device.getPositionDate());
            cv.put(DeviceMetaData.SPEED, device.getSpeed());
            cv.put(DeviceMetaData.DIRECTION, device.getDirection());
            cv.put(DeviceMetaData.IMPORTED,
                    Boolean.toString(true));
            // Each row is tagged with imported as "true", which is how deleteImportedDevices finds
            // it on the next import, and it keeps the source's imported_id. Altitude, device date,
            // content, active and framed are not set here.
            cv.put(DeviceMetaData.IMPORTED_ID, device.getImportedId());

            mDb.insert(DeviceMetaData.TABLE_NAME, null, cv);
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // TODO: handle exception
        }

        finally {
            mDb.endTransaction();
        }

    }

    public Cursor fetchDevices() {

        Cursor cursor = null;
        try {
            // Returns a cursor over all rows, or null if the query throws, after logging the
            // message. Callers must check for null and close the cursor.
            cursor = mDb.query(DeviceMetaData.TABLE_NAME,
                    DeviceMetaData.COLUMNS, null, null, null, null, null);

        } catch (SQLiteException e) {
            Log.d("ERROR", e.getMessage());
        }

        return cursor;

    }

    /**
     * The row with the given _id; the caller owns the cursor and must close it.
     */
    public Cursor fetchDevice(String id) {
        // Unlike the other fetch methods, a SQLiteException here is not caught and reaches the
        // caller.
        return mDb.query(DeviceMetaData.TABLE_NAME,
                DeviceMetaData.COLUMNS, "_id=?", new String[] { id }, null, null, null);
    }

    public Cursor fetchActiveDevices() {

        Cursor cursor = null;
        try {
            // Matches only rows whose active text equals "true", as set by activeADevice. Rows
            // never activated hold NULL and are excluded.
            cursor = mDb.query(DeviceMetaData.TABLE_NAME,
                    DeviceMetaData.COLUMNS, "active=?",
                    new String[] { Boolean.toString(true) }, null, null, null);

        } catch (SQLiteException e) {
            Log.d("ERROR", e.getMessage());
        }

        return cursor;
    }

    public Cursor fetchGnats() {
        return null;
    }

    public void open() {
        // The first call runs onCreate or onUpgrade as needed, and it throws if the database
        // cannot be opened for writing.
        mDb = mDBHelper.getWritableDatabase();
    }

    public void close() {
        // mDb still refers to the closed database afterwards, so further data calls need open() to
        // assign a fresh one.
        mDb.close();
    }

}
