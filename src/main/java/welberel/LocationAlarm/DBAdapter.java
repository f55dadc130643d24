/*
 * Stores location alarms in one SQLite table and exposes it as a content provider whose single
 * URI, matched as code 1, supports query, insert, update and delete with change notifications. The
 * static write helpers turn AlarmData fields into ContentValues and send them through the
 * ContentResolver, so they reach this provider's insert, update and delete and notify observers of
 * the table URI. The reading helpers and updateLocation use the database directly through getDb
 * and send no notification. Every database path relies on onCreate having assigned the static
 * dbHelper first. The nested helper creates the schema at version 7 and upgrades older databases
 * step by step.
 */
package welberel.LocationAlarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class DBAdapter extends ContentProvider {

    /**
     * The one path registered with uriMatcher; every static write helper targets it, so their
     * changes notify observers of this URI.
     */
    final static Uri contentUri = Uri.parse("content://welberel.LocationAlarm.DBAdapter/t_alarm");
    /**
     * Used only as the base to which insert appends the new row id when it builds the URI it
     * returns.
     */
    final static Uri contentUriSlash = Uri.parse("content://welberel.LocationAlarm.DBAdapter/t_alarm/");

    /**
     * Lists every table column; the same names make up projectionMap, so a new column has to be
     * added here, in projectionMap, in the create statement and in a new upgrade step.
     */
    public final static String[] allColumns = new String[]{DatabaseHelper.KEY_ROWID, DatabaseHelper.KEY_TITLE,
            DatabaseHelper.KEY_COMMENT, DatabaseHelper.KEY_ENABLED, DatabaseHelper.KEY_ENABLED_DAYS,
            DatabaseHelper.KEY_ENABLED_TIMESLOT_START, DatabaseHelper.KEY_ENABLED_TIMESLOT_END, DatabaseHelper.KEY_CHECK_RANGE,
            DatabaseHelper.KEY_GEOPOINT_LATITUDE,
            DatabaseHelper.KEY_GEOPOINT_LONGITUDE, DatabaseHelper.KEY_LAST_STOP_DATE,
            DatabaseHelper.KEY_EXIT_TRIGGER,
            DatabaseHelper.KEY_SMS_ENABLED, DatabaseHelper.KEY_SMS_NUMBER, DatabaseHelper.KEY_SMS_TEXT};
    /**
     * Static so the static helpers can reach the database without a provider instance; it stays
     * null until the system calls onCreate, and getDb fails with a NullPointerException before
     * that.
     */
    private static DatabaseHelper dbHelper;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Maps each column to itself; set on the query builder so a caller's projection can only name
     * these columns, and a null projection selects all of them.
     */
    private final HashMap<String, String> projectionMap;

    public DBAdapter() {
        // Only the bare table path is registered; any URI that does not match it yields NO_MATCH,
        // and every provider method then throws IllegalArgumentException.
        uriMatcher.addURI("welberel.LocationAlarm.DBAdapter", "t_alarm",
                1);

        projectionMap = new HashMap<>();
        projectionMap.put(DatabaseHelper.KEY_ROWID, DatabaseHelper.KEY_ROWID);
        projectionMap.put(DatabaseHelper.KEY_TITLE, DatabaseHelper.KEY_TITLE);
        projectionMap.put(DatabaseHelper.KEY_COMMENT, DatabaseHelper.KEY_COMMENT);
        projectionMap.put(DatabaseHelper.KEY_ENABLED, DatabaseHelper.KEY_ENABLED);
        projectionMap.put(DatabaseHelper.KEY_ENABLED_DAYS, DatabaseHelper.KEY_ENABLED_DAYS);
        projectionMap.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_START, DatabaseHelper.KEY_ENABLED_TIMESLOT_START);
        projectionMap.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_END, DatabaseHelper.KEY_ENABLED_TIMESLOT_END);
        projectionMap.put(DatabaseHelper.KEY_CHECK_RANGE, DatabaseHelper.KEY_CHECK_RANGE);
        projectionMap.put(DatabaseHelper.KEY_GEOPOINT_LATITUDE, DatabaseHelper.KEY_GEOPOINT_LATITUDE);
        projectionMap.put(DatabaseHelper.KEY_GEOPOINT_LONGITUDE, DatabaseHelper.KEY_GEOPOINT_LONGITUDE);
        projectionMap.put(DatabaseHelper.KEY_LAST_STOP_DATE, DatabaseHelper.KEY_LAST_STOP_DATE);
        projectionMap.put(DatabaseHelper.KEY_EXIT_TRIGGER, DatabaseHelper.KEY_EXIT_TRIGGER);
        projectionMap.put(DatabaseHelper.KEY_SMS_ENABLED, DatabaseHelper.KEY_SMS_ENABLED);
        projectionMap.put(DatabaseHelper.KEY_SMS_NUMBER, DatabaseHelper.KEY_SMS_NUMBER);
        projectionMap.put(DatabaseHelper.KEY_SMS_TEXT, DatabaseHelper.KEY_SMS_TEXT);
    }

    /**
     * Changes only lastStopDate on the row whose _id equals rowId and returns the number of rows
     * changed, which is 0 when no row has that id.
     */
    static int updateLastStopDate(Context context, long rowId, long stopDate) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(DatabaseHelper.KEY_LAST_STOP_DATE, stopDate);
        // The id is a long concatenated into the where clause, so no selection arguments are
        // passed.
        String strWhere = DatabaseHelper.KEY_ROWID + "=" + rowId;
        return context.getContentResolver().update(contentUri, cvUpdate, strWhere, null);
    }

    /**
     * Copies every AlarmData field into the row, lastStopDate included, storing each boolean as 1
     * or 0; returns the count of rows updated.
     */
    static int updateAlarm(Context context, long rowId, AlarmData alarmData) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(DatabaseHelper.KEY_TITLE, alarmData.title);
        cvUpdate.put(DatabaseHelper.KEY_COMMENT, alarmData.comment);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED, alarmData.enabled ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_DAYS, alarmData.enabledDays);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_START, alarmData.enabledTimeStart);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_END, alarmData.enabledTimeEnd);
        cvUpdate.put(DatabaseHelper.KEY_CHECK_RANGE, alarmData.checkRange);
        cvUpdate.put(DatabaseHelper.KEY_GEOPOINT_LATITUDE, alarmData.geoLatitude);
        cvUpdate.put(DatabaseHelper.KEY_GEOPOINT_LONGITUDE, alarmData.geoLongitude);
        cvUpdate.put(DatabaseHelper.KEY_LAST_STOP_DATE, alarmData.lastStopDate);
        cvUpdate.put(DatabaseHelper.KEY_EXIT_TRIGGER, alarmData.exitTrigger ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_SMS_ENABLED, alarmData.smsEnabled ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_SMS_NUMBER, alarmData.smsNumber);
        cvUpdate.put(DatabaseHelper.KEY_SMS_TEXT, alarmData.smsText);

        String strWhere = DatabaseHelper.KEY_ROWID + "=" + rowId;
        return context.getContentResolver().update(contentUri, cvUpdate, strWhere, null);
    }

    /**
     * Turning an alarm on or off also resets its lastStopDate to 0, in either direction.
     */
    static int updateEnabled(Context context, long rowId, boolean enabled) {
        int enabledNum = enabled ? 1 : 0;
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(DatabaseHelper.KEY_ENABLED, enabledNum);
        cvUpdate.put(DatabaseHelper.KEY_LAST_STOP_DATE, 0);
        String strWhere = DatabaseHelper.KEY_ROWID + "=" + rowId;
        return context.getContentResolver().update(contentUri, cvUpdate, strWhere, null);
    }

    /**
     * Reads the row straight from the database, bypassing the provider; if the id is absent,
     * moveToFirst leaves the cursor with no current row. The caller owns the cursor and must close
     * it.
     */
    static Cursor queryAlarm(long rowId) {
        Cursor rc = getDb().query(true, DatabaseHelper.TABLE_NAME, null, DatabaseHelper.KEY_ROWID + "=" + rowId,
                null, null, null, null, null);
        if (rc != null) {
            rc.moveToFirst();
        }
        return rc;
    }

    static SQLiteDatabase getDb() {
        return dbHelper.getReadableDatabase();
    }

    /**
     * Same mapping as updateAlarm but without lastStopDate, so a new row gets the column default
     * of 0; returns the URI built by insert with the new id appended.
     */
    static Uri insertAlarm(Context context, AlarmData alarmData) {
        ContentValues cvUpdate = new ContentValues();
        cvUpdate.put(DatabaseHelper.KEY_TITLE, alarmData.title);
        cvUpdate.put(DatabaseHelper.KEY_COMMENT, alarmData.comment);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED, alarmData.enabled ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_DAYS, alarmData.enabledDays);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_START, alarmData.enabledTimeStart);
        cvUpdate.put(DatabaseHelper.KEY_ENABLED_TIMESLOT_END, alarmData.enabledTimeEnd);
        cvUpdate.put(DatabaseHelper.KEY_CHECK_RANGE, alarmData.checkRange);
        cvUpdate.put(DatabaseHelper.KEY_GEOPOINT_LATITUDE, alarmData.geoLatitude);
        cvUpdate.put(DatabaseHelper.KEY_GEOPOINT_LONGITUDE, alarmData.geoLongitude);
        cvUpdate.put(DatabaseHelper.KEY_EXIT_TRIGGER, alarmData.exitTrigger ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_SMS_ENABLED, alarmData.smsEnabled ? 1 : 0);
        cvUpdate.put(DatabaseHelper.KEY_SMS_NUMBER, alarmData.smsNumber);
        cvUpdate.put(DatabaseHelper.KEY_SMS_TEXT, alarmData.smsText);
        return context.getContentResolver().insert(contentUri, cvUpdate);
    }

    /**
     * Coordinates are stored as degrees scaled by 1E6, as LocationCheckService reads them back,
     * e.g. 52.52 degrees is 52520000. This raw SQL write sends no change notification, so cursors
     * registered by query are not told about it.
     */
    static void updateLocation(long rowId, int lat, int lng) {
        getDb().execSQL(
                "update t_alarm SET geoPointLatitude=" + lat + ", geoPointLongitude=" + lng + " where _id=" + rowId);
    }

    /**
     * Goes through the resolver so observers of contentUri are notified; the number of deleted
     * rows is discarded.
     */
    static void deleteAlarm(Context context, long rowId) {
        String strWhere = DatabaseHelper.KEY_ROWID + "=" + rowId;
        context.getContentResolver().delete(contentUri, strWhere, null);
    }

    /**
     * Returns all rows with enabled=1, positioned on the first; with none, the cursor is after its
     * last row at once, which makes the loop in LocationCheckService.startLocationCheck run zero
     * times.
     */
    static Cursor queryEnabledAlarms() {
        Cursor c = getDb().rawQuery("select * from t_alarm where enabled=1;", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    static int countEnabledAlarms() {
        // A count query without grouping always yields exactly one row, so moveToFirst needs no
        // check; the cursor is closed before the value is returned.
        Cursor c = getDb().rawQuery("select count(_id) as Num from t_alarm where enabled=1;", null);
        c.moveToFirst();
        int res = c.getInt(c.getColumnIndex("Num"));
        c.close();
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        // The caller's selection decides which rows go, and a null selection deletes every row;
        // the notification goes to the same URI that was passed in.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.delete(DatabaseHelper.TABLE_NAME, selection, selectionArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns one directory MIME type, since only the table URI is registered.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/welberel.LocationAlarm";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        long rowID;

        // The values are copied, so the caller's ContentValues is never changed by the provider.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                rowID = db.insert(DatabaseHelper.TABLE_NAME, null, values);

                // SQLiteDatabase.insert returns -1 on failure, so any id not above 0 becomes an
                // SQLException; on success the notification names the new row's URI rather than
                // the table URI.
                if (rowID > 0) {
                    Uri ret = ContentUris.withAppendedId(contentUriSlash, rowID);
                    if (getContext() != null) {
                        getContext().getContentResolver().notifyChange(ret, null);
                    }
                    return ret;
                }
                throw new SQLException("Failed to insert row into " + uri);

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // Only assigns the static helper; SQLiteOpenHelper opens, creates or upgrades the database
        // file on the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext(), "locationAlarm_db");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor ret;

        switch (uriMatcher.match(uri)) {
            case 1:
                queryBuilder.setTables(DatabaseHelper.TABLE_NAME);
                queryBuilder.setProjectionMap(projectionMap);

                String orderBy;
                // With no sort order, rows with enabled=1 come before disabled ones, so a list
                // shows active alarms at the top.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "enabled COLLATE LOCALIZED DESC";
                } else {
                    orderBy = sortOrder;
                }

                ret = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
                if (ret != null) {
                    ret.moveToFirst();
                    try {
                        // Registering the URI lets the cursor's observers react to the
                        // notifyChange calls made by insert, update and delete; a failure here is
                        // only logged and the cursor is still returned.
                        if (getContext() != null) {
                            ret.setNotificationUri(getContext().getContentResolver(), uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return ret;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 1:
                // As in delete, the caller's selection picks the rows and a notification on the
                // passed URI follows; the result is the number of rows changed.
                count = db.update(DatabaseHelper.TABLE_NAME, values, selection, selectionArgs);
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    /**
     * Holds the column and table names, creates the current schema for a new database and upgrades
     * older ones; KEY_ROWID and TABLE_NAME are private yet still readable by the enclosing
     * provider.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        static final String KEY_TITLE = "title";
        static final String KEY_COMMENT = "comment";
        static final String KEY_ENABLED = "enabled";
        static final String KEY_ENABLED_DAYS = "enabledDays";
        static final String KEY_ENABLED_TIMESLOT_START = "enabledTimeSlotStart";
        static final String KEY_ENABLED_TIMESLOT_END = "enabledTimeSlotEnd";
        static final String KEY_CHECK_RANGE = "checkRange";
        static final String KEY_GEOPOINT_LATITUDE = "geoPointLatitude";
        static final String KEY_GEOPOINT_LONGITUDE = "geoPointLongitude";
        static final String KEY_LAST_STOP_DATE = "lastStopDate";
        static final String KEY_EXIT_TRIGGER = "exit";
        static final String KEY_SMS_ENABLED = "smsEnabled";
        static final String KEY_SMS_NUMBER = "smsNumber";
        static final String KEY_SMS_TEXT = "smsText";

        private static final String KEY_ROWID = "_id";
        private static final String TABLE_NAME = "t_alarm";
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old number on
         * the next open, so every new column needs both an onCreate entry and a new upgrade step.
         */
        private static final int DATABASE_VERSION = 7;

        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // A new database gets the full current schema in one statement and onUpgrade never
            // runs for it. Defaults: disabled, enabledDays 127, time slot 0 to 240000, checkRange
            // 500, coordinates and lastStopDate 0, exit and SMS off with empty number and text.
            db.execSQL("create table " + TABLE_NAME + " (" +
                    KEY_ROWID + " integer primary key autoincrement, " +
                    KEY_TITLE + " text not null default ' ', " +
                    KEY_COMMENT + " text not null default ' ', " +
                    KEY_ENABLED + " integer not null default 0, " +
                    KEY_ENABLED_DAYS + " integer not null default 127, " +
                    KEY_ENABLED_TIMESLOT_START + " integer not null default 0, " +
                    KEY_ENABLED_TIMESLOT_END + " integer not null default 240000, " +
                    KEY_CHECK_RANGE + " integer not null default 500, " +
                    KEY_GEOPOINT_LATITUDE + " integer not null default 0, " +
                    KEY_GEOPOINT_LONGITUDE + " integer not null default 0, " +
                    KEY_LAST_STOP_DATE + " integer not null default 0, " +
                    KEY_EXIT_TRIGGER + " integer not null default 0, " +
                    KEY_SMS_ENABLED + " integer not null default 0, " +
                    KEY_SMS_NUMBER + " text not null default '', " +
                    KEY_SMS_TEXT + " text not null default ''" +
                    ");");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The conditions use <= and are not exclusive, so an old database runs every later
            // step in turn, e.g. from version 3 the steps for 3, 4, 5 and 6 add lastStopDate, both
            // time slot columns, checkRange with the three SMS columns, and finally exit.
            if (oldVersion <= 1)
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_COMMENT + " text default ' ' ");
            if (oldVersion <= 2)
                db.execSQL(
                        "alter table " + TABLE_NAME + " add " + KEY_ENABLED_DAYS + " integer not null default 127 ");
            if (oldVersion <= 3)
                db.execSQL(
                        "alter table " + TABLE_NAME + " add " + KEY_LAST_STOP_DATE + " integer not null default 0 ");
            if (oldVersion <= 4) {
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_ENABLED_TIMESLOT_START
                        + " integer not null default 0 ");
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_ENABLED_TIMESLOT_END
                        + " integer not null default 240000 ");
            }
            if (oldVersion <= 5) {
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_CHECK_RANGE + " int default 500 ");
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_SMS_ENABLED + " integer not null default 0 ");
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_SMS_NUMBER + " text not null default '' ");
                db.execSQL("alter table " + TABLE_NAME + " add " + KEY_SMS_TEXT + " text not null default '' ");
            }
            if (oldVersion <= 6) {
                db.execSQL(
                        "alter table " + TABLE_NAME + " add " + KEY_EXIT_TRIGGER + " integer not null default 0 ");
            }
        }
    }
}
