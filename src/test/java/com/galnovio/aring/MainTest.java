/*
 * Robolectric tests for the Main music list, built over two MP3 files put on the device before
 * each test. They cover list rows, search filtering, tap-to-play with the play control bar, the
 * editor and set-as actions, and the warning without external storage. They also check the
 * licence-refusal toast and the fallback ad view. Rows are found by name because the tests do not
 * rely on scan order.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.aring.ui.AringEditActivity;
import com.galnovio.host.Device;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private ActivityController<Main> controller;
    private Main main;
    private ListView list;
    private File song;

    @Before
    public void setUp() throws Exception {
        Device.install();
        song = Device.putMusic("Music/Song One.mp3", 200);
        Device.putMusic("Music/Other.mp3", 100);
    }

    /**
     * Returns only once the list content layout is visible, so every test that calls start() sees
     * a loaded list.
     */
    private void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        list = main.findViewById(R.id.lv_music);
        Waits.until(() -> main.findViewById(R.id.musiclist_content_layout).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 when no row shows that name.
     */
    private int positionOf(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(i, R.id.tv_music_name).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(String name) {
        int position = positionOf(name);
        list.performItemClick(row(position), position, position);
    }

    @Test
    public void listsEachScannedFileWithTypeTitleFormatAndDuration() {
        start();
        assertEquals(2, list.getAdapter().getCount());
        int position = positionOf("Song One");
        assertEquals("MP3", rowText(position, R.id.tv_music_format));
        // The file name appears without its extension, the format in upper case, and the duration
        // as minutes:seconds.
        assertEquals("0:05", rowText(position, R.id.tv_music_duration));
        assertEquals(R.drawable.type_music,
                shadowOf(((android.widget.ImageView) row(position).findViewById(R.id.iv_cover)).getDrawable())
                        .getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameAndClosingShowsAllAgain() {
        start();
        main.findViewById(R.id.ibtn_search_expand).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_bar_layout).getVisibility());
        ((EditText) main.findViewById(R.id.et_search)).setText("Oth");
        // Filtering completes only after the text change, so the test waits for "Oth" to leave one
        // row.
        Waits.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Other", rowText(0, R.id.tv_music_name));
        // Tapping the search button again closes the bar and brings back both rows.
        main.findViewById(R.id.ibtn_search_expand).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.search_bar_layout).getVisibility());
        Waits.until(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void tappingARowPlaysItThePlayButtonStopsItAndBackHidesTheBar() {
        start();
        tapRow("Song One");
        View bar = main.findViewById(R.id.play_control_bottom);
        assertEquals(View.VISIBLE, bar.getVisibility());
        int position = positionOf("Song One");
        assertEquals(View.VISIBLE, row(position).findViewById(R.id.iv_music_state).getVisibility());
        main.findViewById(R.id.btn_play_control_play).performClick();
        // The play button stops playback, and the row's state icon turns INVISIBLE rather than
        // GONE. The back key afterwards hides the play bar.
        assertEquals(View.INVISIBLE, row(position).findViewById(R.id.iv_music_state).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, bar.getVisibility());

        File other = new File(Environment.getExternalStorageDirectory(), "Music/Other.mp3");
        // Making the media player throw IOException for Other's path means tapping Other leaves
        // its state icon invisible.
        ShadowMediaPlayer.addException(DataSource.toDataSource(other.getPath()), new IOException("unsupported"));
        tapRow("Other");
        assertEquals(View.INVISIBLE, row(positionOf("Other")).findViewById(R.id.iv_music_state).getVisibility());
    }

    @Test
    public void editOpensTheEditorForThatFile() {
        start();
        tapRow("Song One");
        main.findViewById(R.id.btn_play_control_edit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AringEditActivity.class.getName(), intent.getComponent().getClassName());
        // An editor is built from the very intent Main started, and its title shows the file name
        // with its extension.
        AringEditActivity editor = Robolectric.buildActivity(AringEditActivity.class, intent).setup().get();
        assertEquals("Song One.mp3",
                ((TextView) editor.findViewById(R.id.tv_music_editor_title)).getText().toString());
    }

    @Test
    public void setAsRingtoneFlagsTheFileMakesItTheDefaultAndReloadsTheList() {
        start();
        tapRow("Song One");
        main.findViewById(R.id.btn_play_control_set_as).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        // The fourth entry is chosen. The wait checks each row's cover icon until Song One shows
        // the ringtone drawable, and the default ringtone then points into the media store.
        shadowOf(dialog).clickOnItem(3);
        Waits.until(() -> rowKind("Song One") == R.drawable.type_ringtone);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE).toString()
                .startsWith("content://media/external/audio/media/"));
    }

    private int rowKind(String name) {
        int position = positionOf(name);
        return shadowOf(((android.widget.ImageView) row(position).findViewById(R.id.iv_cover)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void withoutAnSdCardItWarnsAndOkClosesMain() {
        // External storage is marked removed before Main is created, so the warning appears during
        // setup. Confirming it closes the dialog and finishes Main.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.hint_no_sdcard), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theRefusingLicenceCheckTellsTheUserAndFinishesMain() {
        start();
        assertEquals("This copy is not licensed.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutAnAdTheDefaultAdShowsAndOpensTheAdLink() {
        start();
        // Advancing the main looper by 1600 ms lets the default ad view appear. Clicking it starts
        // an ACTION_VIEW intent for the ad link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        View defaultAd = main.findViewById(R.id.default_adview);
        assertEquals(View.VISIBLE, defaultAd.getVisibility());
        defaultAd.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://ads.example/AD.aspx?ID=233", intent.getDataString());
    }
}
