/*
 * Static helpers over the MediaStore audio table on external storage. They can list every track,
 * the tracks whose display name starts with a prefix, or one track by file path. They can also
 * read just the path column from an arbitrary content URI, and delete or update rows matched by
 * their DATA path. Queries return the provider's cursor as is; the caller must close it, and
 * ContentResolver.query may return null. The three track queries share one eleven-column
 * projection, so column indexes mean the same across them.
 */
package com.galnovio.aring.sound;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class OperateMusicDB {
	public static Cursor getOneMusicPath(Context context, String father) {
		Cursor musicListCursor = null;	
		ContentResolver contentResolver = context.getContentResolver();  
		// The caller supplies the whole content URI as a string; only the file-path column is
		// requested.
		Uri uri = Uri.parse(father);  
		String[] projection = new String[] {MediaStore.Audio.Media.DATA,}; 
		musicListCursor = contentResolver.query(uri, projection, null, null, null);
		Log.i("getOneMusicPath","ok");
		return musicListCursor;
	}
	
	/**
	 * 获得SDCard下面的所有音乐
	 */
	public static Cursor getAllMusic(Context context) { 
		Cursor musicListCursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] {
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.DURATION, 
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_RINGTONE,
				};
		musicListCursor = contentResolver.query(uri, projection, null, null, null);
		return musicListCursor;
	}
	public static Cursor getPartMusic(Context context,String name) {
		// Turns the name into a LIKE prefix pattern: "song" becomes "song%" and matches
		// "song1.mp3". Any % or _ already in the name also acts as a wildcard.
		name += "%";
		Cursor musicListCursor = null;		
		ContentResolver contentResolver = context.getContentResolver();  
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] {
				MediaStore.Audio.Media.ALBUM, 
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.DURATION, 
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_RINGTONE,};  
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + " LIKE ?";
		// Passed as a selection argument, so quotes in the name cannot change the SQL.
		String[] selectionArgs = new String[] {name};
		musicListCursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		return musicListCursor;
	}
	
	public static Cursor getOneMusic(Context context,String pathname) {
		Cursor musicListCursor = null;		
		ContentResolver contentResolver = context.getContentResolver();  
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] {
				MediaStore.Audio.Media.ALBUM, 
				MediaStore.Audio.Media.TITLE, 
				MediaStore.Audio.Media.ARTIST, 
				MediaStore.Audio.Media.DURATION, 
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.IS_MUSIC,
				MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_RINGTONE,};  
		// Exact match on the full stored file path.
		String selection = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] {pathname};
		musicListCursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
		return musicListCursor;
	}
	
	public static void deleteMusic(Context context,String pathname) {
		ContentResolver contentResolver = context.getContentResolver();  
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String where = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] {pathname};
		// The number of deleted rows is not checked, so the log below is written even when nothing
		// matched.
		contentResolver.delete(uri, where, selectionArgs);
		Log.i("deleteMusic successful","ok");
	}
	
	public static void updateMusic(Context context,ContentValues values,String pathname) {
			ContentResolver contentResolver = context.getContentResolver();  
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			//update
			String where = MediaStore.Audio.Media.DATA+ "=?";
			String[] selectionArgs = new String[] {pathname};
			// Every row with that path gets the given column values; the row count is discarded as
			// in deleteMusic.
			contentResolver.update(uri,values,where,selectionArgs);
			Log.i("renameMusic successful","ok");
	}
}
