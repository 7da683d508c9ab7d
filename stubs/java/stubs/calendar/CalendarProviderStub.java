/*
 * Stand-in for the device's calendar provider (CalendarContract, authority com.android.calendar):
 * tables calendars, events and reminders in an in-memory SQLite database, with one local calendar.
 * Not in the app's manifest; registered under Robolectric with
 * Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY).
 */
package stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStub extends ContentProvider {

	/**
	 * Only these three tables are matched here; URIs of the system provider's other tables, such
	 * as attendees or instances, throw IllegalArgumentException in this stub.
	 */
	private static final String[] TABLES = { "calendars", "events", "reminders" };

	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper helper;

	public CalendarProviderStub() {
	}

	@Override
	public boolean onCreate() {
		// Code 2*i is a table, 2*i+1 one of its rows.
		for (int i = 0; i < TABLES.length; i++) {
			matcher.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
			matcher.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
		// A null name keeps the database in memory.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " calendar_displayName TEXT, account_name TEXT, account_type TEXT, ownerAccount TEXT,"
						+ " calendar_access_level INTEGER, visible INTEGER, sync_events INTEGER, isPrimary INTEGER)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
						+ " rrule TEXT, allDay INTEGER, hasAlarm INTEGER)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER)");
				db.execSQL("INSERT INTO calendars VALUES (1, 'Kalender', 'Kalender', 'Kalender', '"
						+ CalendarContract.ACCOUNT_TYPE_LOCAL + "', 'Kalender', 700, 1, 1, 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Any caller may query or change rows here, while the system calendar provider requires
		// the READ_CALENDAR or WRITE_CALENDAR permission.
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = helper.getWritableDatabase().insert(table, null, values);
		if (id == -1)
			return null;
		return ContentUris.withAppendedId(Uri.parse("content://" + CalendarContract.AUTHORITY + "/" + table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(table(uri), where(uri, selection), selectionArgs);
		// An event's reminders go with it.
		db.execSQL("DELETE FROM reminders WHERE event_id NOT IN (SELECT _id FROM events)");
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private String table(Uri uri) {
		int code = matcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return TABLES[code / 2];
	}

	/**
	 * Adds the row id of an item uri to the selection.
	 */
	private String where(Uri uri, String selection) {
		if (matcher.match(uri) % 2 == 0)
			return selection;
		String byId = "_id=" + ContentUris.parseId(uri);
		return selection == null ? byId : byId + " AND (" + selection + ")";
	}
}
