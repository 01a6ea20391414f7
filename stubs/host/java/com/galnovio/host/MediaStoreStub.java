/*
 * Only the first path segment picks the table, so any URI under external or internal, images or
 * video included, reaches the audio table; Android's media provider keeps those apart. getType
 * returns audio/mpeg for every existing row, where Android returns the row's own MIME type.
 */
package com.galnovio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have:
 * the external and internal audio tables in SQLite, with the MediaStore.Audio columns the app
 * reads and writes. Not part of the app; the host registers it.
 */
public class MediaStoreStub extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[] {"external", "internal"}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                            + " title TEXT, artist TEXT, album TEXT, year TEXT, duration INTEGER, _display_name TEXT,"
                            + " is_music INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                            + " is_notification INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** content://media/{external|internal}/audio/media[/id] */
    private static String table(Uri uri) {
        String volume = uri.getPathSegments().get(0);
        if (!volume.equals("external") && !volume.equals("internal")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return volume;
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    private static String rowSelection(Uri uri, String selection) {
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection,
                isRow(uri) ? rowSelection(uri, selection) : selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values,
                isRow(uri) ? rowSelection(uri, selection) : selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri),
                isRow(uri) ? rowSelection(uri, selection) : selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        if (!isRow(uri)) {
            return "vnd.android.cursor.dir/audio";
        }
        Cursor c = query(uri, new String[] {MediaStore.Audio.Media._ID}, null, null, null);
        try {
            return c.moveToFirst() ? "audio/mpeg" : null;
        } finally {
            c.close();
        }
    }
}
