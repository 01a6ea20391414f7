/*
 * Serves four SQLite tables through one content authority. Each table's URI is matched to its
 * index in TABLES, and query, insert, update and delete run on that table and then notify
 * observers of the same URI. The database is built on first open with one config row, one
 * config_id row and four built-in profiles. Only bare table URIs match, so a URI with a row id
 * appended is rejected rather than read as a row.
 */
package com.galnovio.aring.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.galnovio.aring.model.ProfileItem;

/**
 * The profiles, schedules, scheduled-mode flag and the scheduled profile id, one table each.
 * Selections and their arguments are passed to SQLite as the callers give them.
 */
public class ARingProvider extends ContentProvider {
	public static final String AUTHORITY = "com.galnovio.aring.provider";
	/**
	 * The UriMatcher code of each path is its index here, and table() maps a code back by
	 * position, so names and codes must stay paired.
	 */
	private static final String[] TABLES = { "profile", "schedule", "config", "config_id" };

	public static final Uri PROFILE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profile");
	public static final Uri SCHEDULE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/schedule");
	public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config");
	public static final Uri CONFIG_ID_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/config_id");

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		// Registers profile as 0, schedule as 1, config as 2 and config_id as 3.
		for (int i = 0; i < TABLES.length; i++) {
			sMatcher.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private SQLiteOpenHelper mHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// Schema version 1; onUpgrade does nothing, so a raised version would leave the
			// existing tables as they are.
			super(context, "aring.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
					+ " ringtone INTEGER, silent_mode INTEGER, phone_ringtone INTEGER, phone_ringtone_internal INTEGER,"
					+ " ringer_volume INTEGER, media_volume INTEGER, phone_vibrate INTEGER, messaging_ringtone INTEGER,"
					+ " email_ringtone INTEGER, alarm_ringtone INTEGER, alarm_ringtone_internal INTEGER,"
					+ " notification_ringtone INTEGER, notification_ringtone_internal INTEGER, display INTEGER,"
					+ " orientation INTEGER, animation INTEGER, brightness INTEGER, screen_timeout INTEGER,"
					+ " wireless_network INTEGER, enable_network INTEGER, data_roaming INTEGER, use_2g INTEGER,"
					+ " wifi INTEGER, wifi_sleep_policy INTEGER, use_static_ip INTEGER, ip_address TEXT, netmask TEXT,"
					+ " gateway TEXT, dns1 TEXT, dns2 TEXT, bluetooth INTEGER, bluetooth_discoverable INTEGER,"
					+ " selected INTEGER, custom INTEGER)");
			db.execSQL("CREATE TABLE schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, profile_id INTEGER,"
					+ " color INTEGER, monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER,"
					+ " friday INTEGER, saturday INTEGER, sunday INTEGER, active_times TEXT)");
			db.execSQL("CREATE TABLE config (_id INTEGER PRIMARY KEY AUTOINCREMENT, config INTEGER)");
			db.execSQL("CREATE TABLE config_id (_id INTEGER PRIMARY KEY AUTOINCREMENT, config_id INTEGER)");
			// Each of these tables gets one seeded row with _id 1: config starts at 0 and
			// config_id at -1.
			db.execSQL("INSERT INTO config (_id, config) VALUES (1, 0)");
			db.execSQL("INSERT INTO config_id (_id, config_id) VALUES (1, -1)");

			// Four fixed profiles, each given name, silent flag, vibrate flag, ringer volume and
			// media volume in that order.
			insertBuiltIn(db, "Normal", false, false, 5, 10);
			insertBuiltIn(db, "Silent", true, false, 0, 0);
			insertBuiltIn(db, "Meeting", false, true, 0, 5);
			insertBuiltIn(db, "Outdoor", false, true, 7, 15);
		}

		private void insertBuiltIn(SQLiteDatabase db, String name, boolean silent, boolean vibrate,
				int ringerVolume, int mediaVolume) {
			ProfileItem profile = new ProfileItem();
			profile.name = name;
			profile.isCustom = false;
			profile.isSetRingtone = true;
			profile.isSilent = silent;
			profile.isVibrate = vibrate;
			profile.ringerVolume = ringerVolume;
			profile.mediaVolume = mediaVolume;
			ContentValues values = new ContentValues();
			// The profile writes its own column values, so which columns are filled is decided by
			// ProfileItem, not here.
			profile.onAddToDatabase(values);
			db.insert("profile", null, values);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		int match = sMatcher.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
				null, null, sortOrder);
		// Ties the cursor to this URI so the notifyChange calls in insert, update and delete reach
		// its observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// SQLiteDatabase.insert returns -1 when no row is inserted, and that -1 is then the
		// appended id.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Every matched URI names a whole table, so every type is the dir kind.
		return "vnd.android.cursor.dir/vnd.galnovio." + table(uri);
	}
}
