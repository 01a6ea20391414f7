/*
 * Any -Dactivity value other than ProfileActivity or AChannelActivity starts Main. The activity
 * gets a fixed three seconds of main-looper work, then is paused, stopped and destroyed. print
 * builds every adapter row through getView, so rows that a screen would keep scrolled out of sight
 * are printed too. Files given with -Dmusic are copied without putMusic, so the player reports
 * 1000 ms for them.
 */
package com.galnovio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galnovio.aring.Main;
import com.galnovio.aring.ProfileActivity;
import com.galnovio.aring.ui.AChannelActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stand-in for the device's launcher: with the media store, scanner and store server stand-ins in
 * place, it starts one launcher activity (-Dactivity=Main, ProfileActivity or AChannelActivity)
 * through its lifecycle, lets it settle and prints the texts its window shows. -Dmusic takes
 * audio files to put on the SD card, comma separated; without it two sample MP3s are made.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.install();
        StoreServer server = new StoreServer(80);
        try {
            String music = System.getProperty("music", "");
            if (music.isEmpty()) {
                Device.putMusic("Music/Sample One.mp3", 200);
                Device.putMusic("Music/Sample Two.mp3", 400);
            }
            for (String path : music.split(",")) {
                if (!path.isEmpty()) {
                    File dst = new File(Environment.getExternalStorageDirectory(), "Music/" + new File(path).getName());
                    dst.getParentFile().mkdirs();
                    Files.copy(new File(path).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            String name = System.getProperty("activity", "Main");
            Class<? extends Activity> type = name.equals("ProfileActivity") ? ProfileActivity.class
                    : name.equals("AChannelActivity") ? AChannelActivity.class : Main.class;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            Activity activity = controller.get();
            System.out.println("=== " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : "") + " ===");
            print(activity.getWindow().getDecorView(), "");
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getAdapter().getView(i, null, list), texts);
                System.out.println(indent + "- " + String.join(" | ", texts));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
