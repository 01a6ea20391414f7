/*
 * Helpers for the music list, the media store and the schedule. Music rows from OperateMusicDB
 * cursors become MusicItem objects, and setToRingtone writes a file's kind back to the media store
 * and the system defaults. findScheduled walks DBUtil's per-day schedules to find the next and the
 * current profile change. Times are minutes since midnight and days run 0 for Monday to 6 for
 * Sunday, shared by getCurrentDay, getTimes and the TimeItem fields.
 */
package com.galnovio.aring.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.galnovio.aring.Constant;
import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.model.TimeItem;
import com.galnovio.aring.sound.OperateMusicDB;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Util {

	/**
	 * Boolean columns read as strings: "1" and "true" are true, anything else false.
	 */
	public static boolean getBoolean(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static List<MusicItem> getAllMusic(Context context, String key) {
		// A null or empty key lists all music; any other key goes to the partial query.
		Cursor cursor = (key == null || key.length() == 0) ? OperateMusicDB.getAllMusic(context)
				: OperateMusicDB.getPartMusic(context, key);
		List<MusicItem> list = new ArrayList<MusicItem>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(toMusicItem(cursor));
			}
			// A null cursor gives an empty list.
			cursor.close();
		}
		return list;
	}

	public static MusicItem getOneMusic(Context context, String path) {
		MusicItem item = null;
		Cursor cursor = OperateMusicDB.getOneMusic(context, path);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				item = toMusicItem(cursor);
			}
			cursor.close();
		}
		// null when no row has this path.
		return item;
	}

	private static MusicItem toMusicItem(Cursor c) {
		MusicItem item = new MusicItem();
		item.title = nonNull(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
		item.artist = nonNull(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
		item.album = nonNull(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
		item.year = nonNull(c.getString(c.getColumnIndex(MediaStore.Audio.Media.YEAR)));
		item.displayName = nonNull(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
		item.duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));
		item.file = new File(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
		item.format = getFileExt(item.file.getName()).toUpperCase();
		// Flags are checked ringtone, notification, alarm in that order, so a file flagged both
		// ringtone and alarm counts as a ringtone; no flag means music.
		if (getBoolean(c.getString(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)))) {
			item.fileKind = Constant.FILE_KIND_RINGTONE;
		} else if (getBoolean(c.getString(c.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)))) {
			item.fileKind = Constant.FILE_KIND_NOTIFICATION;
		} else if (getBoolean(c.getString(c.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)))) {
			item.fileKind = Constant.FILE_KIND_ALARM;
		} else {
			item.fileKind = Constant.FILE_KIND_MUSIC;
		}
		return item;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Fills the name (file name without extension) and the m:ss duration shown in the list.
	 */
	public static void initMusicList(List<MusicItem> list) {
		for (MusicItem item : list) {
			String fileName = item.file.getName();
			int dot = fileName.lastIndexOf('.');
			item.name = dot == -1 ? fileName : fileName.substring(0, dot);
			int seconds = item.duration / 1000;
			// 185000 ms gives 185 s, shown as "3:05".
			item.sDuration = String.format("%d:%02d", seconds / 60, seconds % 60);
		}
	}

	/**
	 * The file path behind a VIEW intent's data: a content URI is looked up in the media store.
	 */
	public static String getOneMusicPath(Context context, String dataString) {
		if (!dataString.startsWith("content://")) {
			return Uri.parse(dataString).getPath();
		}
		String path = null;
		Cursor cursor = OperateMusicDB.getOneMusicPath(context, dataString);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Flags the file in the media store as the item's fileKind, and makes it the system default
	 * for an alarm, notification or ringtone.
	 */
	public static void setToRingtone(Context context, MusicItem item) {
		String path = item.file.getPath();
		ContentValues values = new ContentValues();
		// Exactly one of the four flags is true, so a file given a new kind loses its old flag.
		values.put(MediaStore.Audio.Media.IS_MUSIC, item.fileKind == Constant.FILE_KIND_MUSIC);
		values.put(MediaStore.Audio.Media.IS_ALARM, item.fileKind == Constant.FILE_KIND_ALARM);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, item.fileKind == Constant.FILE_KIND_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, item.fileKind == Constant.FILE_KIND_RINGTONE);
		OperateMusicDB.updateMusic(context, values, path);

		int type;
		switch (item.fileKind) {
		case Constant.FILE_KIND_ALARM:
			type = RingtoneManager.TYPE_ALARM;
			break;
		case Constant.FILE_KIND_NOTIFICATION:
			type = RingtoneManager.TYPE_NOTIFICATION;
			break;
		case Constant.FILE_KIND_RINGTONE:
			type = RingtoneManager.TYPE_RINGTONE;
			break;
		default:
			// Music changes only the flags; no system default is set.
			return;
		}
		// The default is set to the media store URI of the row found by this path.
		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.DATA + "=?",
				new String[] { path }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				RingtoneManager.setActualDefaultRingtoneUri(context, type,
						ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
			}
			cursor.close();
		}
	}

	public static String getFileExt(String fileName) {
		// Without a dot lastIndexOf is -1, so the whole name comes back.
		return fileName.substring(fileName.lastIndexOf('.') + 1);
	}

	/**
	 * Minutes since midnight as HH:mm, e.g. 450 gives "07:30".
	 */
	public static String getTimes(int minutes) {
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	public static void selectSort(int[] a, String order) {
		// "asc" sorts ascending; any other order, null included, sorts descending, in place.
		boolean asc = "asc".equals(order);
		for (int i = 0; i < a.length - 1; i++) {
			int pick = i;
			for (int j = i + 1; j < a.length; j++) {
				if (asc ? a[j] < a[pick] : a[j] > a[pick]) {
					pick = j;
				}
			}
			int t = a[i];
			a[i] = a[pick];
			a[pick] = t;
		}
	}

	public static Calendar getCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Today as 0 for Monday through 6 for Sunday.
	 */
	public static int getCurrentDay() {
		// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday: Monday 2 gives (2 + 5) % 7 = 0 and
		// Sunday 1 gives 6.
		return (getCalendar().get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	private static int getNowMinutes() {
		Calendar c = getCalendar();
		// 13:45 gives 825.
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/**
	 * The nearest scheduled time from now, walking the days forward (after now) or back (at or
	 * before now) for up to a week, so today's other times come back seven days on. Returns
	 * {time, profile id, days from today, weekday}, or null without schedules.
	 */
	private static int[] findScheduled(Context context, boolean forward) {
		int now = getNowMinutes();
		int today = getCurrentDay();
		// Eight days, 0 to 7, so today's weekday is seen twice: today, and a week away.
		for (int date = 0; date <= 7; date++) {
			// The second modulo keeps backward days in range: today 0 and date 1 give (-1 % 7 + 7)
			// % 7 = 6, Sunday.
			int day = ((forward ? today + date : today - date) % 7 + 7) % 7;
			int[] best = null;
			for (ScheduleItem sche : DBUtil.getScheduleListByDay(context, day)) {
				for (int time : sche.getListTime()) {
					boolean later = time > now;
					// Today takes only times after now going forward, or at or before now going
					// back; days 1 to 6 take any time; day 7 takes just the times today excluded.
					boolean inRange = date == 0 ? later == forward : date < 7 || later != forward;
					// Forward keeps the earliest time on the day, backward the latest.
					if (inRange && (best == null || (forward ? time < best[0] : time > best[0]))) {
						best = new int[] { time, sche.profileId, date, day };
					}
				}
			}
			if (best != null) {
				// The first day with any time in range wins, so a nearer day always beats a better
				// time on a farther one.
				return best;
			}
		}
		return null;
	}

	public static void getNextTime(Context context, TimeItem timeItem) {
		int[] next = findScheduled(context, true);
		// Without any schedule the TimeItem keeps its old values.
		if (next != null) {
			timeItem.nextTime = next[0];
			timeItem.nextProfileid = next[1];
			timeItem.nextDate = next[2];
			timeItem.nextDay = next[3];
		}
	}

	/**
	 * The profile of the last scheduled time at or before now is the one in force.
	 */
	public static void getCurrentTime(Context context, TimeItem timeItem) {
		int[] current = findScheduled(context, false);
		if (current != null) {
			timeItem.currentTime = current[0];
			timeItem.currentProfileId = current[1];
			timeItem.currentDate = current[2];
			timeItem.currentDay = current[3];
		}
	}
}
