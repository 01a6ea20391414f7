/*
 * install() must run before putMusic, since it clears the lengths putMusic records. Any source
 * putMusic did not write, such as a copied file, reports 1000 ms, unlike a real MediaPlayer, which
 * reads the length from the file.
 */
package com.galnovio.host;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.galnovio.aring.ui.AringEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the parts of a device that Robolectric lacks: a mounted SD card, the media store
 * and media scanner, and media files whose length the player knows. Not part of the app.
 */
public class Device {
    /** The length the player reports for each file put on the card, by path and by file URI. */
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> MEDIA = new HashMap<>();

    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new MediaScannerStub(), filter);
        MEDIA.clear();
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> MEDIA.getOrDefault(dataSource, new ShadowMediaPlayer.MediaInfo(1000, 0)));
    }

    /** An MPEG-1 layer III file of silent 128 kbit/s, 44.1 kHz frames (26.1 ms each). */
    public static byte[] mp3(int frames) {
        byte[] data = new byte[frames * 417];
        for (int i = 0; i < frames; i++) {
            data[i * 417] = (byte) 0xFF;
            data[i * 417 + 1] = (byte) 0xFB;
            data[i * 417 + 2] = (byte) 0x90;
            data[i * 417 + 3] = (byte) 0x44;
        }
        return data;
    }

    /** Writes an MP3 of the given frames under external storage. */
    public static File putMusic(String relativePath, int frames) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp3(frames));
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
                (int) (AringEditActivity.readFrames(file).getSeconds() * 1000), 0);
        MEDIA.put(DataSource.toDataSource(file.getPath()), info);
        MEDIA.put(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file)), info);
        return file;
    }
}
