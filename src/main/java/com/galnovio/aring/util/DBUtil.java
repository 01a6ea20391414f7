/*
 * Wraps the app's content provider so callers can save, load and delete schedule and profile rows
 * and read or change a few settings rows, all through the Context's ContentResolver. Writes let
 * the model objects fill ContentValues themselves via onAddToDatabase, while reads map cursor
 * columns back onto ScheduleItem and ProfileItem fields by hand, turning string flag columns into
 * booleans with Util.getBoolean. Every query closes its cursor and falls back to an empty list, a
 * newly constructed item, false or -1 when the cursor is null or has no rows. Profile selection
 * and the config flag are linked: changeConfig and onClickSelect both clear selection, and
 * onClickSelect also clears config.
 */
package com.galnovio.aring.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.provider.ARingProvider;

import java.util.ArrayList;
import java.util.List;

public class DBUtil {
	
	/**
	 * Column values come entirely from sche.onAddToDatabase; the Uri returned by insert is not
	 * read, so sche.id is left as it was.
	 */
	public static void insertSchedule(Context context, ScheduleItem sche) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		sche.onAddToDatabase(values);
		provider.insert(ARingProvider.SCHEDULE_CONTENT_URI, values);
	}
	
	/**
	 * Removes the schedule row whose _id equals id; an id with no row changes nothing.
	 */
	public static void deleteSchedule(Context context, int id){
		ContentResolver provider = context.getContentResolver();
		provider.delete(ARingProvider.SCHEDULE_CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Overwrites the row matching sche.id with every value onAddToDatabase puts, so the item must
	 * carry the id of an existing row or no row is changed.
	 */
	public static void updateSchedule(Context context, ScheduleItem sche) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		sche.onAddToDatabase(values);
		provider.update(ARingProvider.SCHEDULE_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(sche.id)});
	}
	
	/**
	 * Reads every schedule row in provider order; the getCount check and moveToFirst guard the
	 * do-while so an empty cursor yields an empty list instead of a read at an invalid position.
	 */
	public static List<ScheduleItem> getScheduleList(Context context) {
		List<ScheduleItem> listSchedule = new ArrayList<ScheduleItem>();
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.SCHEDULE_CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				do {
					ScheduleItem sche = new ScheduleItem();
					sche.id = cursor.getInt(cursor.getColumnIndex("_id"));
					sche.name = cursor.getString(cursor.getColumnIndex("name"));
					sche.profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
					sche.color = cursor.getInt(cursor.getColumnIndex("color"));
					// dateChecked is indexed Monday first: slot 0 is the monday column through
					// slot 6 for sunday, the same order getScheduleListByDay uses for its day
					// argument.
					sche.dateChecked[0] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("monday")));
					sche.dateChecked[1] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("tuesday")));
					sche.dateChecked[2] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wednesday")));
					sche.dateChecked[3] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("thursday")));
					sche.dateChecked[4] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("friday")));
					sche.dateChecked[5] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("saturday")));
					sche.dateChecked[6] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("sunday")));
					// active_times is kept as the raw stored string and is not parsed here.
					sche.times = cursor.getString(cursor.getColumnIndex("active_times"));
					listSchedule.add(sche);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return listSchedule;
	}
	
	/**
	 * Returns the schedules whose column for the given weekday equals 1, with day 0 for Monday up
	 * to 6 for Sunday, built with the same column mapping as getScheduleList.
	 */
	public static List<ScheduleItem> getScheduleListByDay(Context context, int day) {
		List<ScheduleItem> listSchedule = new ArrayList<ScheduleItem>();
		ContentResolver provider = context.getContentResolver();
		String selectCol;
		
		switch (day) {
		case 0:
			selectCol = "monday";
			break;
		case 1:
			selectCol = "tuesday";
			break;
		case 2:
			selectCol = "wednesday";
			break;
		case 3:
			selectCol = "thursday";
			break;
		case 4:
			selectCol = "friday";
			break;
		case 5:
			selectCol = "saturday";
			break;
		case 6:
			selectCol = "sunday";
			break;
		// Any day outside 0 to 6, such as -1 or 7, falls back to Monday instead of failing.
		default:
			selectCol = "monday";
			break;
		}
		
		// The selection is built from one of the fixed column names above and only the value 1 is
		// passed as an argument; for day 4 this queries friday=? with "1".
		Cursor cursor = provider.query(ARingProvider.SCHEDULE_CONTENT_URI, null,  selectCol+"=?", new String[]{String.valueOf(1)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				do {
					ScheduleItem sche = new ScheduleItem();
					sche.id = cursor.getInt(cursor.getColumnIndex("_id"));
					sche.name = cursor.getString(cursor.getColumnIndex("name"));
					sche.profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
					sche.color = cursor.getInt(cursor.getColumnIndex("color"));
					sche.dateChecked[0] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("monday")));
					sche.dateChecked[1] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("tuesday")));
					sche.dateChecked[2] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wednesday")));
					sche.dateChecked[3] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("thursday")));
					sche.dateChecked[4] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("friday")));
					sche.dateChecked[5] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("saturday")));
					sche.dateChecked[6] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("sunday")));
					sche.times = cursor.getString(cursor.getColumnIndex("active_times"));
					listSchedule.add(sche);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return listSchedule;
	}
	
	/**
	 * Never returns null: when no row has this id the caller gets a new ScheduleItem with its
	 * default field values, so a lookup miss looks like an unsaved item.
	 */
	public static ScheduleItem getSchedule(Context context, int id) {
		ScheduleItem sche = new ScheduleItem();
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.SCHEDULE_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				sche.id = cursor.getInt(cursor.getColumnIndex("_id"));
				sche.name = cursor.getString(cursor.getColumnIndex("name"));
				sche.profileId = cursor.getInt(cursor.getColumnIndex("profile_id"));
				sche.color = cursor.getInt(cursor.getColumnIndex("color"));
				sche.dateChecked[0] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("monday")));
				sche.dateChecked[1] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("tuesday")));
				sche.dateChecked[2] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wednesday")));
				sche.dateChecked[3] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("thursday")));
				sche.dateChecked[4] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("friday")));
				sche.dateChecked[5] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("saturday")));
				sche.dateChecked[6] = Util.getBoolean(cursor.getString(cursor.getColumnIndex("sunday")));
				sche.times = cursor.getString(cursor.getColumnIndex("active_times"));
			}
			cursor.close();
		}
		return sche;
	}
	
	/**
	 * Like insertSchedule, the profile's own onAddToDatabase decides the columns, and the new
	 * row's id is not copied back onto profile.
	 */
	public static void insertProfile(Context context, ProfileItem profile) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		profile.onAddToDatabase(values);
		provider.insert(ARingProvider.PROFILE_CONTENT_URI, values);
	}
	
	/**
	 * Deletes a profile together with every schedule whose profile_id points to it, schedules
	 * first and the profile row last.
	 */
	public static void deleteProfile(Context context, int id) {
		ContentResolver provider = context.getContentResolver();
		
		Cursor cursor = provider.query(ARingProvider.SCHEDULE_CONTENT_URI, null, "profile_id=?", new String[]{String.valueOf(id)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0){
				// The matching schedule ids are copied into an array and deleted only after the
				// walk, so no delete runs while the cursor is still being read.
				int[] ids = new int[cursor.getCount()];
				int i=0;
				if(cursor.moveToFirst()){
					do {
						ids[i++]=cursor.getInt(cursor.getColumnIndex("_id"));
					} while (cursor.moveToNext());
				}
				for(int sche_id : ids){
					provider.delete(ARingProvider.SCHEDULE_CONTENT_URI, "_id=?", new String[]{String.valueOf(sche_id)});
				}
			}
			cursor.close();
		}
		// Runs even when the schedule query returns null, so the profile row is removed either
		// way.
		provider.delete(ARingProvider.PROFILE_CONTENT_URI, "_id=?", new String[]{String.valueOf(id)});
	}
	
	/**
	 * Matches on profile.id and writes every column that onAddToDatabase fills.
	 */
	public static void updateProfile(Context context, ProfileItem profile) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		profile.onAddToDatabase(values);
		provider.update(ARingProvider.PROFILE_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(profile.id)});
	}
	
	/**
	 * Same null-free rule as getSchedule: a missing id yields a default ProfileItem. Column names
	 * differ from field names in places, e.g. screen_timeout fills screen_time_position and
	 * wifi_sleep_policy fills wifiSleepPolicy_position.
	 */
	public static ProfileItem getProfile(Context context, int id) {
		ProfileItem profile = new ProfileItem();
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.PROFILE_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				profile.id = cursor.getInt(cursor.getColumnIndex("_id"));
				profile.name = cursor.getString(cursor.getColumnIndex("name"));
				// Flag columns are read as strings and converted by Util.getBoolean, while
				// volumes, ringtone ids, brightness and list positions are read as ints.
				profile.isSetRingtone = Util.getBoolean(cursor.getString(cursor.getColumnIndex("ringtone")));
				profile.isSilent = Util.getBoolean(cursor.getString(cursor.getColumnIndex("silent_mode")));
				profile.phoneRingtoneId = cursor.getInt(cursor.getColumnIndex("phone_ringtone"));
				profile.ringtoneIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("phone_ringtone_internal")));
				profile.ringerVolume = cursor.getInt(cursor.getColumnIndex("ringer_volume"));
				profile.mediaVolume = cursor.getInt(cursor.getColumnIndex("media_volume"));
				profile.isVibrate = Util.getBoolean(cursor.getString(cursor.getColumnIndex("phone_vibrate")));
				profile.messagingRingtoneId = cursor.getInt(cursor.getColumnIndex("messaging_ringtone"));
				profile.emailRingtoneId = cursor.getInt(cursor.getColumnIndex("email_ringtone"));
				profile.alarmRingtoneId = cursor.getInt(cursor.getColumnIndex("alarm_ringtone"));
				profile.alarmIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("alarm_ringtone_internal")));
				profile.notificationRingtoneId = cursor.getInt(cursor.getColumnIndex("notification_ringtone"));
				profile.notificationIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("notification_ringtone_internal")));
				profile.isSetDisplay = Util.getBoolean(cursor.getString(cursor.getColumnIndex("display")));
				profile.isOrientation = Util.getBoolean(cursor.getString(cursor.getColumnIndex("orientation")));
				profile.isAnimation = Util.getBoolean(cursor.getString(cursor.getColumnIndex("animation")));
				profile.brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
				profile.screen_time_position = cursor.getInt(cursor.getColumnIndex("screen_timeout"));
				profile.isSetWireless = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wireless_network")));
				profile.isEnableNetwork = Util.getBoolean(cursor.getString(cursor.getColumnIndex("enable_network")));
				profile.isDataRoaming = Util.getBoolean(cursor.getString(cursor.getColumnIndex("data_roaming")));
				profile.isUse2G = Util.getBoolean(cursor.getString(cursor.getColumnIndex("use_2g")));
				profile.isWifi = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wifi")));
				profile.wifiSleepPolicy_position = cursor.getInt(cursor.getColumnIndex("wifi_sleep_policy"));
				profile.isUseStaticIp = Util.getBoolean(cursor.getString(cursor.getColumnIndex("use_static_ip")));
				// Network address fields stay as the stored strings.
				profile.ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
				profile.netmask = cursor.getString(cursor.getColumnIndex("netmask"));
				profile.gateway = cursor.getString(cursor.getColumnIndex("gateway"));
				profile.dns1 = cursor.getString(cursor.getColumnIndex("dns1"));
				profile.dns2 = cursor.getString(cursor.getColumnIndex("dns2"));
				profile.isBluetooth = Util.getBoolean(cursor.getString(cursor.getColumnIndex("bluetooth")));
				profile.isBluetoothDiscoverable = Util.getBoolean(cursor.getString(cursor.getColumnIndex("bluetooth_discoverable")));
				profile.isSelected = Util.getBoolean(cursor.getString(cursor.getColumnIndex("selected")));
				profile.isCustom = Util.getBoolean(cursor.getString(cursor.getColumnIndex("custom")));
			}
			cursor.close();
		}
		return profile;
	}
	
	/**
	 * Builds one ProfileItem per row with the same column mapping as getProfile; the two must be
	 * kept in step when a column is added.
	 */
	public static List<ProfileItem> getProfileList(Context context) {
		List<ProfileItem> listProfile = new ArrayList<ProfileItem>();
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.PROFILE_CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				do {
					ProfileItem profile = new ProfileItem();
					profile.id = cursor.getInt(cursor.getColumnIndex("_id"));
					profile.name = cursor.getString(cursor.getColumnIndex("name"));
					profile.isSetRingtone = Util.getBoolean(cursor.getString(cursor.getColumnIndex("ringtone")));
					profile.isSilent = Util.getBoolean(cursor.getString(cursor.getColumnIndex("silent_mode")));
					profile.phoneRingtoneId = cursor.getInt(cursor.getColumnIndex("phone_ringtone"));
					profile.ringtoneIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("phone_ringtone_internal")));
					profile.ringerVolume = cursor.getInt(cursor.getColumnIndex("ringer_volume"));
					profile.mediaVolume = cursor.getInt(cursor.getColumnIndex("media_volume"));
					profile.isVibrate = Util.getBoolean(cursor.getString(cursor.getColumnIndex("phone_vibrate")));
					profile.messagingRingtoneId = cursor.getInt(cursor.getColumnIndex("messaging_ringtone"));
					profile.emailRingtoneId = cursor.getInt(cursor.getColumnIndex("email_ringtone"));
					profile.alarmRingtoneId = cursor.getInt(cursor.getColumnIndex("alarm_ringtone"));
					profile.alarmIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("alarm_ringtone_internal")));
					profile.notificationRingtoneId = cursor.getInt(cursor.getColumnIndex("notification_ringtone"));
					profile.notificationIsInternal = Util.getBoolean(cursor.getString(cursor.getColumnIndex("notification_ringtone_internal")));
					profile.isSetDisplay = Util.getBoolean(cursor.getString(cursor.getColumnIndex("display")));
					profile.isOrientation = Util.getBoolean(cursor.getString(cursor.getColumnIndex("orientation")));
					profile.isAnimation = Util.getBoolean(cursor.getString(cursor.getColumnIndex("animation")));
					profile.brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
					profile.screen_time_position = cursor.getInt(cursor.getColumnIndex("screen_timeout"));
					profile.isSetWireless = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wireless_network")));
					profile.isEnableNetwork = Util.getBoolean(cursor.getString(cursor.getColumnIndex("enable_network")));
					profile.isDataRoaming = Util.getBoolean(cursor.getString(cursor.getColumnIndex("data_roaming")));
					profile.isUse2G = Util.getBoolean(cursor.getString(cursor.getColumnIndex("use_2g")));
					profile.isWifi = Util.getBoolean(cursor.getString(cursor.getColumnIndex("wifi")));
					profile.wifiSleepPolicy_position = cursor.getInt(cursor.getColumnIndex("wifi_sleep_policy"));
					profile.isUseStaticIp = Util.getBoolean(cursor.getString(cursor.getColumnIndex("use_static_ip")));
					profile.ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
					profile.netmask = cursor.getString(cursor.getColumnIndex("netmask"));
					profile.gateway = cursor.getString(cursor.getColumnIndex("gateway"));
					profile.dns1 = cursor.getString(cursor.getColumnIndex("dns1"));
					profile.dns2 = cursor.getString(cursor.getColumnIndex("dns2"));
					profile.isBluetooth = Util.getBoolean(cursor.getString(cursor.getColumnIndex("bluetooth")));
					profile.isBluetoothDiscoverable = Util.getBoolean(cursor.getString(cursor.getColumnIndex("bluetooth_discoverable")));
					profile.isSelected = Util.getBoolean(cursor.getString(cursor.getColumnIndex("selected")));
					profile.isCustom = Util.getBoolean(cursor.getString(cursor.getColumnIndex("custom")));
					listProfile.add(profile);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return listProfile;
	}
	
	/**
	 * The config flag lives in the row with _id 1 of the config table; a missing row or null
	 * cursor reads as false.
	 */
	public static boolean getConfig(Context context) {
		boolean config = false;
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.CONFIG_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(1)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				config = Util.getBoolean(cursor.getString(cursor.getColumnIndex("config")));
			}
			cursor.close();
		}
		return config;
	}
	
	/**
	 * Toggles the config flag: every profile is first marked unselected, then the current value is
	 * read and its inverse written to row 1, so true becomes false and false becomes true. The
	 * read and the write are two separate provider calls.
	 */
	public static void changeConfig(Context context) {
		setSelectFalse(context);
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("config", !DBUtil.getConfig(context));
		provider.update(ARingProvider.CONFIG_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(1)});
	}
	
	/**
	 * Forces config to false in row 1 without touching profile selection.
	 */
	public static void setConfigFalse(Context context) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("config", false);
		provider.update(ARingProvider.CONFIG_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(1)});
	}
	
	/**
	 * Makes the given profile the selected one: config is cleared, every profile's selected flag
	 * is cleared, then only the row with this id is set, so this call leaves at most that one
	 * profile selected.
	 */
	public static void onClickSelect(Context context, int id) {
		setConfigFalse(context);
		setSelectFalse(context);
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("selected", true);
		provider.update(ARingProvider.PROFILE_CONTENT_URI, values, "_id=?", new String[]{String.valueOf(id)});
	}
	
	public static void setSelectFalse(Context context) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("selected", false);
		// A null selection makes the update apply to every profile row.
		provider.update(ARingProvider.PROFILE_CONTENT_URI, values, null, null);
	}
	
	/**
	 * Returns false when the profile does not exist, the same as for an unselected one.
	 */
	public static boolean getIsSelect(Context context, int id) {
		boolean select = false;
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.PROFILE_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(id)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				select = Util.getBoolean(cursor.getString(cursor.getColumnIndex("selected")));
			}
			cursor.close();
		}
		return select;
	}
	
	/**
	 * The update has no selection, so config_id is written to every row of the config_id table,
	 * while getProfileId reads only the row with _id 1.
	 */
	public static void setProfileId(Context context, int id) {
		ContentResolver provider = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("config_id", id);
		provider.update(ARingProvider.CONFIG_ID_CONTENT_URI, values, null, null);
	}
	
	/**
	 * Returns -1 as the not-found value when the row with _id 1 is missing or the cursor is null.
	 */
	public static int getProfileId(Context context) {
		int id = -1;
		ContentResolver provider = context.getContentResolver();
		Cursor cursor = provider.query(ARingProvider.CONFIG_ID_CONTENT_URI, null, "_id=?", new String[]{String.valueOf(1)}, null);
		if (cursor != null) {
			if(cursor.getCount()>0 && cursor.moveToFirst()){
				id = cursor.getInt(cursor.getColumnIndex("config_id"));
			}
			cursor.close();
		}
		return id;
	}
}
