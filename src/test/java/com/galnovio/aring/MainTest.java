package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;

    @Before
    public void setUp() throws Exception {
        Device.install();
        Device.putMusic("Music/Song One.mp3", 200);
        Device.putMusic("Music/Other.mp3", 100);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        Waits.until(() -> main.findViewById(R.id.musiclist_content_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void listsTheScannedMusic() {
        ListView list = main.findViewById(R.id.lv_music);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("MP3", ((TextView) row.findViewById(R.id.tv_music_format)).getText().toString());
    }
}
