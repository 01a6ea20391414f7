/*
 * Unlike Android's scanner, which reads titles from tags and sets the ringtone, alarm and
 * notification flags by folder, this one titles each file by its name without the extension and
 * flags every audio file as music only.
 */
package com.galnovio.host;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.galnovio.aring.ui.AringEditActivity;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's media scanner: on MEDIA_MOUNTED it adds the audio files under external
 * storage that the media store does not have yet, then broadcasts MEDIA_SCANNER_FINISHED as a
 * device does. Not part of the app; the host registers it.
 */
public class MediaScannerStub extends BroadcastReceiver {
    private static final String[] AUDIO = {".mp3", ".ogg", ".wav", ".m4a", ".aac", ".amr", ".mid"};

    @Override
    public void onReceive(Context context, Intent intent) {
        File root = Environment.getExternalStorageDirectory();
        scan(context, root);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file://" + root)));
    }

    private void scan(Context context, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(context, file);
            } else if (isAudio(file.getName()) && !isKnown(context, file)) {
                String name = file.getName();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                try {
                    values.put(MediaStore.Audio.Media.DURATION,
                            (int) (AringEditActivity.readFrames(file).getSeconds() * 1000));
                } catch (IOException e) {
                    values.put(MediaStore.Audio.Media.DURATION, 0);
                }
                context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
    }

    private static boolean isAudio(String name) {
        for (String ext : AUDIO) {
            if (name.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKnown(Context context, File file) {
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[] {file.getAbsolutePath()}, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
