/*
 * Reads and writes the device settings that make up a profile: ringer mode, call, alarm and
 * notification ringtones, volumes, display settings, airplane mode, Wi-Fi with its static IP
 * fields, data roaming and Bluetooth. A ringtone is carried as a MediaStore row id plus an
 * internal/external flag. The setters turn that pair into a content URI under one of two base
 * URIs, and the getters recover it from the system default URI. applyProfile writes a ProfileItem
 * section by section, each section guarded by its isSet flag, and getProfileFromSystem fills a
 * ProfileItem through the matching getters, so the two form a round trip. Wi-Fi changes finish on
 * a background thread that reports through WifiStateListener.
 */
package com.galnovio.aring.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.galnovio.aring.R;
import com.galnovio.aring.bluetooth.LocalBluetoothDevice;
import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.RingtoneItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static and the class keeps no per-call state. Callers pass in the AudioManager
 * or Context each method works on, so the methods can be called in any order.
 */
public class ProfileUtil {
    /**
     * Base content URIs for the external and internal audio tables. A ringtone's row id is
     * appended to one of them, chosen by RingtoneItem.isInternal. The lookups also query these
     * tables directly by _ID or by a ringtone-kind column.
     */
    private static Uri externalUri = Uri.parse("content://media/external/audio/media");
    private static Uri internalUri = Uri.parse("content://media/internal/audio/media");

    /**
     * Switching silence off always sets RINGER_MODE_NORMAL, even if the ringer was in vibrate mode
     * before. applyProfile relies on calling setVibrate afterwards to restore vibrate when the
     * profile wants it.
     */
    public static void setSilentMode(AudioManager audioMa, boolean isSilent) {
        if (isSilent) {
            audioMa.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else {
            audioMa.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Only RINGER_MODE_SILENT gives true, so vibrate mode reads as not silent. Vibrate is read
     * separately by getIsVibrate.
     */
    public static boolean getIsSilent(AudioManager audioMa) {
        boolean isSilent = false;
        int mode = audioMa.getRingerMode();

        switch (mode) {
            case (AudioManager.RINGER_MODE_SILENT):
                isSilent = true;
                break;
            default:
                break;
        }
        return isSilent;
    }

    public static void setPhoneRingtone(Context context, RingtoneItem item) {
        Uri tempUri = Uri.withAppendedPath(item.isInternal ? internalUri : externalUri, String.valueOf(item.id));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, tempUri);
    }

    /**
     * Returns the current default call ringtone as an id and flag pair. The id comes from querying
     * the default URI itself, not from parsing its text. If the URI fails the digit check, or the
     * query returns no row, the id stays -1.
     */
    public static RingtoneItem getDefaultPhoneRingtone(Context context) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        RingtoneItem item = new RingtoneItem();
        int id = -1;
        // Only a URI whose last path segment is a positive number is looked up. For example,
        // .../audio/media/37 and .../audio/media/37?title=Bells give 37. Otherwise the item keeps
        // id -1.
        if (null != uri && String.valueOf(uri.getLastPathSegment()).matches("\\d+")
                && 0 < Integer.parseInt(uri.getLastPathSegment())) {
            // The whole URI string is searched, so any URI containing the word internal anywhere
            // is marked internal. Every other URI is marked external.
            if (uri.toString().indexOf("internal") != -1) {
                item.isInternal = true;
            } else {
                item.isInternal = false;
            }
            // Only _ID is projected. A default URI that points at a row that no longer exists
            // gives an empty cursor, and the id then stays -1 even though isInternal has already
            // been set.
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns._ID}, null,
                    null, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                }
                c.close();
            }
        }
        // The id is written on every path. On the skipped path, isInternal keeps whatever value a
        // new RingtoneItem starts with.
        item.id = id;
        return item;
    }

    /**
     * Looks up the title of one row by _ID in the table that item.isInternal selects. Returns an
     * empty string when the cursor is null or has no row, for example for id -1.
     */
    public static String getPhoneRingtoneName(Context context, RingtoneItem item) {
        String tempName = "";
        Cursor c;
        // The two branches differ only in which base URI they query. The selection argument is the
        // id as text, bound to the _ID=? placeholder.
        if (item.isInternal) {
            c = context.getContentResolver().query(internalUri, new String[]{
                    MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE}, MediaStore.Audio.AudioColumns._ID + "=?",
                    new String[]{String.valueOf(item.id)}, null);
            if (null != c && 0 < c.getCount()) {
                c.moveToFirst();
                tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
            }
            if (null != c) {
                c.close();
            }
        } else {
            c = context.getContentResolver().query(externalUri, new String[]{
                    MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE}, MediaStore.Audio.AudioColumns._ID + "=?",
                    new String[]{String.valueOf(item.id)}, null);
            if (null != c && 0 < c.getCount()) {
                c.moveToFirst();
                tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
            }
            if (null != c) {
                c.close();
            }
        }
        return tempName;
    }

    /**
     * Collects every row flagged IS_RINGTONE=1, with all internal rows first and then all external
     * rows. Each item carries its table flag, so passing it to setPhoneRingtone rebuilds the URI
     * of the right row. A table whose query fails or returns nothing just adds no items.
     */
    public static List<RingtoneItem> getPhoneRingtones(Context context) {
        List<RingtoneItem> list = new ArrayList<RingtoneItem>();
        Cursor c = context.getContentResolver().query(internalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                MediaStore.Audio.AudioColumns.IS_RINGTONE + "=?", new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            // The new cursor sits before the first row, so moveToNext visits every row starting
            // with the first. The getCount guard only skips the loop when there are no rows.
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = true;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        // The same cursor variable is reused for the external query. This is why the internal
        // cursor is closed just above, before it is overwritten.
        c = context.getContentResolver().query(externalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                MediaStore.Audio.AudioColumns.IS_RINGTONE + "=?", new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = false;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        return list;
    }

    /**
     * Reads the current level of the ring stream. The value is on AudioManager's own scale for
     * that stream, and the matching setter writes it back unchanged.
     */
    public static int getRingerVolume(AudioManager audioMa) {
        return audioMa.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * Flags of 0 ask for no volume UI and no sound. The level is passed through with no range
     * check against the stream maximum.
     */
    public static void setRingerVolume(AudioManager audioMa, int volum) {
        audioMa.setStreamVolume(AudioManager.STREAM_RING, volum, 0);
    }

    public static int getMediaVolume(AudioManager audioMa) {
        return audioMa.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static void setMediaVolume(AudioManager audioMa, int volum) {
        audioMa.setStreamVolume(AudioManager.STREAM_MUSIC, volum, 0);
    }

    /**
     * Turning vibrate off also sets RINGER_MODE_NORMAL, which clears silent mode if it was set.
     */
    public static void setVibrate(AudioManager audioMa, boolean isVibrate) {
        if (isVibrate) {
            audioMa.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        } else {
            audioMa.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * True only for RINGER_MODE_VIBRATE. Silent and normal modes both give false.
     */
    public static boolean getIsVibrate(AudioManager audioMa) {
        boolean isVibrate = false;
        int mode = audioMa.getRingerMode();

        switch (mode) {
            case (AudioManager.RINGER_MODE_VIBRATE):
                isVibrate = true;
                break;
            default:
                break;
        }
        return isVibrate;
    }

    /**
     * Queries the internal table first and then the external table for the same id. A match in the
     * external table overwrites any internal title, so if both tables hold id 12, the external
     * title is returned. If neither table has the id, the result is an empty string.
     */
    public static String getMessagingRingtoneName(Context context, int id) {
        String tempName = "";
        Cursor c = context.getContentResolver().query(internalUri, 
                new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE},
                MediaStore.Audio.AudioColumns._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (null != c && 0 < c.getCount()) {
            c.moveToFirst();
            tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri,
                new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE},
                MediaStore.Audio.AudioColumns._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (null != c && 0 < c.getCount()) {
            c.moveToFirst();
            tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        }
        if (null != c) {
            c.close();
        }
        return tempName;
    }

    /**
     * Maps title to id over all rows flagged IS_NOTIFICATION=1 in both tables. The table flag is
     * not kept, so a caller has to resolve an id through getMessagingRingtoneName, which searches
     * both tables.
     */
    public static Map<String, Integer> getMessagingRingtoneNames(Context context) {
        Map<String, Integer> ringtongMap = new HashMap<String, Integer>();
        Cursor c = context.getContentResolver().query(internalUri, 
                new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?", new String[]{String.valueOf(1)},
                null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                // Duplicate titles collapse to one key, and the last put wins. External rows are
                // added after internal ones, so an external sound with the same title as an
                // internal one keeps the external id.
                ringtongMap.put(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
            }
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri,
                new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?", new String[]{String.valueOf(1)},
                null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                ringtongMap.put(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
            }
        }
        if (null != c) {
            c.close();
        }
        return ringtongMap;
    }

    /**
     * Works the same way as getMessagingRingtoneName: internal table first, then external, with an
     * external match taking precedence. Returns an empty string when there is no match.
     */
    public static String getEMailRingtoneName(Context context, int id) {
        String tempName = "";
        Cursor c = context.getContentResolver().query(internalUri,
                new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE},
                MediaStore.Audio.AudioColumns._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (null != c && 0 < c.getCount()) {
            c.moveToFirst();
            tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri,
                new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE},
                MediaStore.Audio.AudioColumns._ID + "=?", new String[]{String.valueOf(id)}, null);
        if (null != c && 0 < c.getCount()) {
            c.moveToFirst();
            tempName = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        }
        if (null != c) {
            c.close();
        }
        return tempName;
    }

    /**
     * Builds the same IS_NOTIFICATION title-to-id map as getMessagingRingtoneNames, with the same
     * last-write-wins rule for duplicate titles.
     */
    public static Map<String, Integer> getEmailRingtoneNames(Context context) {
        Map<String, Integer> ringtongMap = new HashMap<String, Integer>();
        Cursor c = context.getContentResolver().query(internalUri,
                new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?", new String[]{String.valueOf(1)},
                null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                ringtongMap.put(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
            }
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri,
                new String[]{MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?", new String[]{String.valueOf(1)},
                null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                ringtongMap.put(c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                        c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID)));
            }
        }
        if (null != c) {
            c.close();
        }
        return ringtongMap;
    }

    /**
     * Sets the system default alarm sound to the item's row, building the URI the same way
     * setPhoneRingtone does.
     */
    public static void setAlarm(Context context, RingtoneItem item) {
        Uri tempUri = Uri.withAppendedPath(item.isInternal ? internalUri : externalUri, String.valueOf(item.id));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, tempUri);
    }

    /**
     * Reads the default alarm sound as an id and flag pair. The id stays -1 when the default URI
     * is null or its query returns no row.
     */
    public static RingtoneItem getDefaultAlarmRingtone(Context context) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        RingtoneItem item = new RingtoneItem();
        int id = -1;
        // Unlike the call and notification readers, there is no check on the last path segment
        // here. Any non-null default URI is queried as it stands.
        if (null != uri) {
            if (uri.toString().indexOf("internal") != -1) {
                item.isInternal = true;
            } else {
                item.isInternal = false;
            }
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns._ID},
                    null, null, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                }
                c.close();
            }
        }
        item.id = id;
        return item;
    }

    /**
     * Lists every row flagged IS_ALARM=1, internal rows first and then external rows, each tagged
     * with its table.
     */
    public static List<RingtoneItem> getAlarmRingtones(Context context) {
        List<RingtoneItem> list = new ArrayList<RingtoneItem>();
        Cursor c = context.getContentResolver().query(internalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.IS_ALARM}, MediaStore.Audio.AudioColumns.IS_ALARM + "=?",
                new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = true;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.IS_ALARM}, MediaStore.Audio.AudioColumns.IS_ALARM + "=?",
                new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = false;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        return list;
    }

    /**
     * Sets the system default notification sound to the item's row, using the same URI scheme as
     * the other setters.
     */
    public static void setNotification(Context context, RingtoneItem item) {
        Uri tempUri = Uri.withAppendedPath(item.isInternal ? internalUri : externalUri, String.valueOf(item.id));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, tempUri);
    }

    /**
     * Follows the same steps as getDefaultPhoneRingtone, including the check that the last path
     * segment is a positive number, but reads the TYPE_NOTIFICATION default.
     */
    public static RingtoneItem getDefauleNotificationRingtone(Context context) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        RingtoneItem ringtongItem = new RingtoneItem();
        int ringtongId = -1;
        // A default URI with no numeric last segment is never queried. The returned item then has
        // id -1.
        if (null != uri && String.valueOf(uri.getLastPathSegment()).matches("\\d+")
                && 0 < Integer.parseInt(uri.getLastPathSegment())) {
            if (uri.toString().indexOf("internal") != -1) {
                ringtongItem.isInternal = true;
            } else {
                ringtongItem.isInternal = false;
            }
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.AudioColumns._ID},
                    null, null, null);
            if (null != c) {
                if (c.moveToFirst()) {
                    ringtongId = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                }
                c.close();
            }
        }
        ringtongItem.id = ringtongId;
        return ringtongItem;
    }

    /**
     * Lists every row flagged IS_NOTIFICATION=1, internal rows first and then external rows, each
     * tagged with its table.
     */
    public static List<RingtoneItem> getNotificationRingtones(Context context) {
        List<RingtoneItem> list = new ArrayList<RingtoneItem>();
        Cursor c = context.getContentResolver().query(internalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?",
                new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = true;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        c = context.getContentResolver().query(externalUri, new String[]{
                MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns._ID,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, MediaStore.Audio.AudioColumns.IS_NOTIFICATION + "=?",
                new String[]{String.valueOf(1)}, null);
        if (null != c && 0 < c.getCount()) {
            while (c.moveToNext()) {
                RingtoneItem item = new RingtoneItem();
                item.name = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                item.id = c.getInt(c.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                item.isInternal = false;
                list.add(item);
            }
        }
        if (null != c) {
            c.close();
        }
        return list;
    }

    /**
     * Takes the timeout value itself, not an index into the timeout array. Returns true once
     * putInt returns without throwing the caught exception; any other exception propagates to the
     * caller.
     */
    public static boolean setScreenTimeout(Context context, int timeOutValue) {
        boolean value = false;
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeOutValue);
            value = true;
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Returns the position of the current timeout in R.array.items_screen_timeout_value, not the
     * timeout itself. A missing setting leaves the value at -1, which is then treated like any
     * value that is not in the array.
     */
    public static int getScreenTimeout(Context context) {
        int value = -1;
        try {
            value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (SettingNotFoundException e) {
        }
        // With times {15000, 30000, 60000}, a value of 30000 breaks out with i=1. A value of 45000
        // runs past the end with i=3.
        int i = 0;
        int[] times = context.getResources().getIntArray(R.array.items_screen_timeout_value);
        for (int time : times) {
            if (time == value) {
                break;
            }
            i++;
        }
        // An unmatched value is clamped to the last position. In the example above, 3 becomes 2.
        // If the array is empty, this yields -1.
        if (i >= times.length) {
            i = times.length - 1;
        }
        return i;
    }

    /**
     * Writes the raw brightness value with no range check.
     */
    public static void setBrightness(Context context, int brightness) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * Returns -1 when the setting is missing. getProfileFromSystem stores that value as it is.
     */
    public static int getBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /**
     * A missing setting leaves temp at 0, so the result is false. Only a stored 1 gives true.
     */
    public static boolean getOrientationState(Context context) {
        int temp = 0;
        try {
            temp = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (SettingNotFoundException e) {
        }
        return temp == 1;
    }

    /**
     * Writes 1 for true and 0 for false, the same encoding that getOrientationState reads back.
     */
    public static void setOrientationState(Context context, boolean state) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, state ? 1 : 0);
    }

    /**
     * A missing setting prints the stack trace and returns false, not an error.
     */
    public static boolean getAnimation(Context context) {
        boolean isAnim = false;
        try {
            // True only when the stored scale reads as exactly 1, written as 1 or 1.0. Any other
            // value, or a missing setting, gives false.
            isAnim = Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE) == 1;
        } catch (SettingNotFoundException e) {
            e.printStackTrace();
        }
        return isAnim;
    }

    /**
     * Stores an int, 1 or 0. getAnimation reads it back as a float, so a stored 1 compares equal
     * to 1 and reads as on.
     */
    public static void setAnimation(Context context, boolean isAnimation) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, isAnimation ? 1
                : 0);
    }

    public static void setEnableNetwork(Context context, boolean isEnableNetwork) {
        // Enabling the network writes 0 to AIRPLANE_MODE_ON, and disabling it writes 1.
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnableNetwork ? 0 : 1);
        // The broadcast's state extra is the airplane flag, so it is the opposite of
        // isEnableNetwork. Enabling the network sends state=false.
        Intent i = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        i.putExtra("state", !isEnableNetwork);
        context.sendBroadcast(i);
    }

    /**
     * Returns true when AIRPLANE_MODE_ON is not 1, that is when the network is enabled. A failed
     * read gives true.
     */
    public static boolean getEnableNetworkd(Context context) {
        // Starts at 0 so that a failed read falls through to the network-enabled result.
        int temp = 0;
        try {
            temp = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp != 1;
    }

    /**
     * Asks the WifiManager directly instead of reading a settings row. Any exception from the call
     * gives false.
     */
    public static boolean getWiFiState(Context context) {
        WifiManager mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiState = false;
        try {
            wifiState = mWiFiManager.isWifiEnabled();
        } catch (Exception e) {
        }
        return wifiState;
    }

    /**
     * Requests the Wi-Fi change only when it is needed, then starts a thread that waits for the
     * adapter to settle and reports the result through listener. The method returns before the
     * change completes. The listener is called on that new thread, not on the caller's thread, and
     * must not be null whenever the settled state is enabled, disabled or unknown.
     */
    public static void setWiFiState(final Context context, final boolean wifiState, final WifiStateListener listener) {
        WifiManager mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This read decides whether to call setWifiEnabled at all. An adapter already in the
        // requested state is left alone.
        int state = mWiFiManager.getWifiState();
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLED:
                if (wifiState) {
                    mWiFiManager.setWifiEnabled(wifiState);
                }
                break;
            // While the adapter is enabling or disabling, no request is made. The polling thread
            // below waits for that transition to end and then reports the state it settles in.
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                if (!wifiState) {
                    mWiFiManager.setWifiEnabled(wifiState);
                }
                break;
            // When the state is unknown, the requested value is always applied.
            case WifiManager.WIFI_STATE_UNKNOWN:
                mWiFiManager.setWifiEnabled(wifiState);
                break;
            default:
                break;
        }
        // The thread sleeps between reads, so the wait does not block the caller. It polls the
        // adapter state again every 100 ms.
        new Thread() {
            @Override
            public void run() {
                WifiManager mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int state = mWiFiManager.getWifiState();
                // Loops for as long as the adapter is in a transitional state. An interrupted
                // sleep is printed and polling continues. For example, if Wi-Fi is already on and
                // true is requested, nothing is changed, the first read is ENABLED, and
                // wifiChangedSuccess(ENABLED) fires right away.
                while (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    state = mWiFiManager.getWifiState();
                }
                // Success means the settled state matches wifiState, and failure means it does
                // not. An unknown state always counts as a failure. Any other settled state
                // produces no callback.
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        if (wifiState) {
                            listener.wifiChangedSuccess(state);
                        } else {
                            listener.wifiChangedFailed(state);
                        }
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        if (wifiState) {
                            listener.wifiChangedFailed(state);
                        } else {
                            listener.wifiChangedSuccess(state);
                        }
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        listener.wifiChangedFailed(state);
                        break;
                    default:
                        break;
                }
            };
        }.start();
    }

    /**
     * Any nonzero stored value reads as roaming enabled. A missing setting reads as disabled.
     */
    public static boolean getDataRoamingState(Context context) {
        int isDataRoamingValue = 0;
        try {
            isDataRoamingValue = Settings.System.getInt(context.getContentResolver(), Settings.System.DATA_ROAMING);
        } catch (SettingNotFoundException e) {
        }
        return isDataRoamingValue == 0 ? false : true;
    }

    /**
     * Stores 1 or 0, which getDataRoamingState reads back as true or false.
     */
    public static void setDataRoamingState(Context context, boolean isDataRoaming) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.DATA_ROAMING, isDataRoaming ? 1 : 0);
    }

    /**
     * Returns the stored policy number as it is, or 0 when missing. The profile keeps this same
     * number in wifiSleepPolicy_position, and applyProfile writes it back unchanged.
     */
    public static int getWifiSleepPolicy(Context context) {
        int state = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
        return state;
    }

    public static void setWifiSleepPolicy(Context context, int id) {
        Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, id);
    }

    /**
     * Nonzero means static IP is in use. A missing setting reads as not in use.
     */
    public static boolean getWiFiUseStaticIPState(Context context) {
        int state = 0;
        try {
            state = Settings.System.getInt(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP);
        } catch (SettingNotFoundException e) {
        }
        return state == 0 ? false : true;
    }

    /**
     * Returns true once the write returns. Any exception is swallowed and yields false.
     */
    public static boolean setWiFiUseStaticIPState(Context context, boolean state) {
        boolean isSuccess = false;
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP, state ? 1 : 0);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    /**
     * Returns null when the setting is missing or the read throws. The other static-address
     * getters below follow the same rule.
     */
    public static String getWiFiIPAddress(Context context) {
        String state = null;
        try {
            state = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP);
        } catch (Exception e) {
        }
        return state;
    }

    /**
     * Stores the address string as given, with no format check. Returns false only if the write
     * throws. The netmask, gateway and DNS setters behave the same way.
     */
    public static boolean setWiFiIPAddress(Context context, String ipAddress) {
        boolean isSuccess = false;
        try {
            Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_IP, ipAddress);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    public static String getWiFiStaticDns1(Context context) {
        String state = null;
        try {
            state = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS1);
        } catch (Exception e) {
        }
        return state;
    }

    public static boolean setWiFiStaticDns1(Context context, String dns1) {
        boolean isSuccess = false;
        try {
            Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS1, dns1);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    public static String getWiFiStaticDns2(Context context) {
        String state = null;
        try {
            state = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS2);
        } catch (Exception e) {
        }
        return state;
    }

    public static boolean setWiFiStaticDns2(Context context, String dns2) {
        boolean isSuccess = false;
        try {
            Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_DNS2, dns2);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    public static String getWiFiStaticGateway(Context context) {
        String state = null;
        try {
            state = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY);
        } catch (Exception e) {
        }
        return state;
    }

    public static boolean setWiFiStaticGateway(Context context, String geteway) {
        boolean isSuccess = false;
        try {
            Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_GATEWAY, geteway);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    public static String getWiFiStaticNetmask(Context context) {
        String state = null;
        try {
            state = Settings.System.getString(context.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK);
        } catch (Exception e) {
        }
        return state;
    }

    public static boolean setWiFiStaticNetmask(Context context, String netmask) {
        boolean isSuccess = false;
        try {
            Settings.System.putString(context.getContentResolver(), Settings.System.WIFI_STATIC_NETMASK, netmask);
            isSuccess = true;
        } catch (Exception e) {
        }
        return isSuccess;
    }

    /**
     * Reads the BLUETOOTH_ON setting rather than asking the adapter. Nonzero means on, and a
     * missing setting means off.
     */
    public static boolean getBluetooth(Context context) {
        int isBluetoothValue = 0;
        try {
            isBluetoothValue = Settings.System.getInt(context.getContentResolver(), Settings.System.BLUETOOTH_ON);
        } catch (SettingNotFoundException e) {
        }
        return isBluetoothValue == 0 ? false : true;
    }

    /**
     * Toggles the adapter only when its current state differs from the request. Any exception,
     * including one from initialising the device, is printed and swallowed, so the caller gets no
     * failure signal.
     */
    public static void setBluetooth(Context context, boolean isBluetooth) {
        try {
            LocalBluetoothDevice localBluetoothDevice = LocalBluetoothDevice.initLocalDevice(context);
            // The listener is cleared before toggling, so no state callbacks are delivered for
            // this change.
            localBluetoothDevice.setListener(null);
            if (isBluetooth) {
                if (!localBluetoothDevice.isEnabled()) {
                    localBluetoothDevice.setEnabled(true);
                }
            } else {
                if (localBluetoothDevice.isEnabled()) {
                    localBluetoothDevice.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the three sections of a profile in a fixed order: sound, then display, then
     * wireless. Each section is skipped entirely when its isSet flag is false. The listener is
     * only passed on to setWiFiState. The profile's screen_time_position must be a valid index
     * into R.array.items_screen_timeout_value, or the array access throws.
     */
    public static void applyProfile(Context context, ProfileItem item, WifiStateListener listener) {
        if (item.isSetRingtone) {
            AudioManager audioMa = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // When the profile is silent, only the ringer mode is changed. Ringtones, volumes and
            // vibrate are left as they are.
            setSilentMode(audioMa, item.isSilent);
            if (!item.isSilent) {
                RingtoneItem ringtongItem = new RingtoneItem();
                ringtongItem.id = item.phoneRingtoneId;
                ringtongItem.isInternal = item.ringtoneIsInternal;
                setPhoneRingtone(context, ringtongItem);
                setRingerVolume(audioMa, item.ringerVolume);
                setMediaVolume(audioMa, item.mediaVolume);
                // This call runs after the ringer has been set to normal. If isVibrate is false,
                // normal mode is kept; if it is true, the ringer switches to vibrate mode.
                setVibrate(audioMa, item.isVibrate);

                // The same RingtoneItem is reused for the alarm and notification sounds. This
                // works because each setter builds its URI from id and isInternal at the moment it
                // is called.
                ringtongItem.id = item.alarmRingtoneId;
                ringtongItem.isInternal = item.alarmIsInternal;
                setAlarm(context, ringtongItem);

                ringtongItem.id = item.notificationRingtoneId;
                ringtongItem.isInternal = item.notificationIsInternal;
                setNotification(context, ringtongItem);
            }
        }

        if (item.isSetDisplay) {
            setOrientationState(context, item.isOrientation);
            setAnimation(context, item.isAnimation);
            setBrightness(context, item.brightness);
            // The stored position is turned back into a timeout value through the same array that
            // getScreenTimeout searched. For example, with the array {15000, 30000, 60000},
            // position 1 writes 30000.
            setScreenTimeout(context, context.getResources().getIntArray(R.array.items_screen_timeout_value)[item.screen_time_position]);
        }

        // Airplane mode is written first. When the profile disables the network, the Wi-Fi, static
        // IP and Bluetooth settings are not touched.
        if (item.isSetWireless) {
            setEnableNetwork(context, item.isEnableNetwork);
            // The Wi-Fi change is asynchronous, so the settings below are written while the
            // adapter may still be switching. The sleep policy and static IP fields are written
            // only when the profile turns Wi-Fi on, and the address fields only when static IP is
            // used.
            if (item.isEnableNetwork) {
                setWiFiState(context, item.isWifi, listener);
                if (item.isWifi) {
                    setWifiSleepPolicy(context, item.wifiSleepPolicy_position);
                    setWiFiUseStaticIPState(context, item.isUseStaticIp);
                    if (item.isUseStaticIp) {
                        setWiFiIPAddress(context, item.ipAddress);
                        setWiFiStaticNetmask(context, item.netmask);
                        setWiFiStaticGateway(context, item.gateway);
                        setWiFiStaticDns1(context, item.dns1);
                        setWiFiStaticDns2(context, item.dns2);
                    }
                }
                // Bluetooth is switched on or off as the profile has it.
                setBluetooth(context, item.isBluetooth);
            }
        }
    }

    /**
     * Fills every profile field from the current system state, whatever the profile's isSet flags
     * are. The values are kept in the forms applyProfile expects: ringtone id and table pairs, the
     * screen timeout as an array position, and the sleep policy as its stored number. Ringtone ids
     * may be -1 when a default could not be resolved.
     */
    public static ProfileItem getProfileFromSystem(Context context) {
        ProfileItem item = new ProfileItem();
        AudioManager audioMa = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        RingtoneItem ringtongItem;
        item.isSilent = getIsSilent(audioMa);
        ringtongItem = getDefaultPhoneRingtone(context);
        item.phoneRingtoneId = ringtongItem.id;
        item.ringtoneIsInternal = ringtongItem.isInternal;
        item.ringerVolume = getRingerVolume(audioMa);
        item.mediaVolume = getMediaVolume(audioMa);
        item.isVibrate = getIsVibrate(audioMa);
        ringtongItem = getDefaultAlarmRingtone(context);
        item.alarmRingtoneId = ringtongItem.id;
        item.alarmIsInternal = ringtongItem.isInternal;
        ringtongItem = getDefauleNotificationRingtone(context);
        item.notificationRingtoneId = ringtongItem.id;
        item.notificationIsInternal = ringtongItem.isInternal;
        item.isOrientation = getOrientationState(context);
        item.isAnimation = getAnimation(context);
        item.brightness = getBrightness(context);
        // Stores an index, not milliseconds, so that applyProfile can look the value up again in
        // the same resource array.
        item.screen_time_position = getScreenTimeout(context);
        item.isEnableNetwork = getEnableNetworkd(context);
        item.isWifi = getWiFiState(context);
        item.wifiSleepPolicy_position = getWifiSleepPolicy(context);
        item.isUseStaticIp = getWiFiUseStaticIPState(context);
        item.ipAddress = getWiFiIPAddress(context);
        item.netmask = getWiFiStaticNetmask(context);
        item.gateway = getWiFiStaticGateway(context);
        item.dns1 = getWiFiStaticDns1(context);
        item.dns2 = getWiFiStaticDns2(context);
        item.isBluetooth = getBluetooth(context);
        return item;
    }

    /**
     * Receives the settled Wi-Fi state from the thread started by setWiFiState, on that thread.
     * Exactly one of the two methods is called per request, and only when the state settles as
     * enabled, disabled or unknown.
     */
    public static interface WifiStateListener {

        public void wifiChangedFailed(int state);

        public void wifiChangedSuccess(int state);
    }
}
