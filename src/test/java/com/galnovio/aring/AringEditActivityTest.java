/*
 * Robolectric tests for AringEditActivity. Each opens the editor on a music file put on the device
 * in setUp, passing the file's path in the intent. They cover cutting a time span into a saved
 * ringtone, refusals for an empty span, a duplicate name and unreadable files, and the static
 * readFrames parser fed with hand-built MPEG data.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnovio.aring.model.MusicItem;
import com.galnovio.aring.sound.MP3Parser;
import com.galnovio.aring.ui.AringEditActivity;
import com.galnovio.aring.util.Util;
import com.galnovio.host.Device;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AringEditActivityTest {
    private File song;

    @Before
    public void setUp() throws Exception {
        Device.install();
        song = Device.putMusic("Music/Song.mp3", 200);
    }

    private AringEditActivity open(File file) {
        // The extra is named EXTRA_MUSIC_LIST_POSITION, but what it carries is the file path
        // string.
        Intent intent = new Intent().putExtra(Constant.EXTRA_MUSIC_LIST_POSITION, file.getPath());
        return Robolectric.buildActivity(AringEditActivity.class, intent).setup().get();
    }

    /**
     * Fills in the start and end seconds, taps save to open the name dialog, then taps that
     * dialog's save. The dialog is returned so callers can check whether it stayed open.
     */
    private Dialog cut(AringEditActivity editor, String start, String end, String name) {
        ((EditText) editor.findViewById(R.id.starttext)).setText(start);
        ((EditText) editor.findViewById(R.id.endtext)).setText(end);
        editor.findViewById(R.id.save).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.findViewById(R.id.save).performClick();
        return dialog;
    }

    @Test
    public void savesTheWholeFramesOfThePartAsARingtoneThatMainLists() throws Exception {
        AringEditActivity editor = open(song);
        assertEquals("0", ((TextView) editor.findViewById(R.id.starttext)).getText().toString());
        assertEquals("5.22", ((TextView) editor.findViewById(R.id.endtext)).getText().toString());
        editor.findViewById(R.id.play).performClick();
        editor.findViewById(R.id.play).performClick();
        cut(editor, "1", "3", "Cut");
        assertTrue(editor.isFinishing());
        File saved = new File(Environment.getExternalStorageDirectory(), "aRing/ringtones/Cut.mp3");
        // frames 39..113 lie wholly within 1 s .. 3 s (26.12 ms each)
        assertEquals(75, AringEditActivity.readFrames(saved).frames.size());
        // Frame 39 starts at 39 × 26.12 = 1018.68 ms, and frame 113 ends at 114 × 26.12 = 2977.68
        // ms. The saved file is exactly 75 × 417 = 31,275 bytes, so it holds those frames and
        // nothing else.
        assertEquals(75 * 417, saved.length());
        // Reading the saved file back through Util.getOneMusic must classify it as a ringtone.
        MusicItem item = Util.getOneMusic(editor, saved.getPath());
        assertEquals(Constant.FILE_KIND_RINGTONE, item.fileKind);
    }

    @Test
    public void anEmptyPartOrATakenNameIsRefused() {
        AringEditActivity editor = open(song);
        // A span from 2 to 2.01 s lasts 10 ms, shorter than one 26.12 ms frame. No whole frame
        // fits, so the too-small toast appears and the name dialog stays open.
        Dialog dialog = cut(editor, "2", "2.01", "Empty");
        assertEquals(editor.getString(R.string.too_small_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        cut(editor, "0", "1", "Once");
        // A second editor on the same song reuses the name "Once", which is already taken. That
        // cut is refused and the editor stays open.
        editor = open(song);
        cut(editor, "0", "1", "Once");
        assertEquals(editor.getString(R.string.no_unique_filename), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void filesItCannotCutAreRefused() throws Exception {
        // An empty .ogg file is refused by type. A .mp3 file of 1000 zero bytes is refused as
        // unreadable, and the parser returns null for a file that does not exist.
        File ogg = new File(song.getParentFile(), "Song.ogg");
        new FileOutputStream(ogg).close();
        assertTrue(open(ogg).isFinishing());
        assertEquals("This file type cannot be edited.",
                ShadowToast.getTextOfLatestToast());
        File notMp3 = new File(song.getParentFile(), "Noise.mp3");
        try (FileOutputStream out = new FileOutputStream(notMp3)) {
            out.write(new byte[1000]);
        }
        assertTrue(open(notMp3).isFinishing());
        assertEquals("The file could not be read.", ShadowToast.getTextOfLatestToast());
        assertNull(new MP3Parser().parser(new File(song.getParentFile(), "Gone.mp3")));
    }

    @Test
    public void framesAfterAnId3TagAndOfMpeg2AreRead() throws Exception {
        File file = new File(song.getParentFile(), "Tagged.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The last four bytes of the ID3v2 header form a syncsafe size of 20. The tag
            // therefore takes 10 + 20 = 30 bytes, which is why the first frame's offset is 30.
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
            out.write(new byte[20]);
            // MPEG 2, layer III, 64 kbit/s, 22.05 kHz: 72 * 64000 / 22050 = 208 bytes, 576 samples
            for (int i = 0; i < 3; i++) {
                byte[] frame = new byte[208];
                frame[0] = (byte) 0xFF;
                // In the header bytes FF F3 80, F3 gives MPEG 2, layer III and no CRC. In 80,
                // bitrate index 8 means 64 kbit/s, sample-rate index 0 means 22.05 kHz, and the
                // padding bit is clear, so every frame is exactly 208 bytes.
                frame[1] = (byte) 0xF3;
                frame[2] = (byte) 0x80;
                out.write(frame);
            }
        }
        AringEditActivity.Frames frames = AringEditActivity.readFrames(file);
        assertEquals(3, frames.frames.size());
        assertEquals(30, frames.frames.get(0)[0]);
        // 576 / 22050 ≈ 26.12 ms per frame at this sample rate.
        assertEquals(576.0 / 22050, frames.secondsPerFrame, 1e-9);
    }
}
