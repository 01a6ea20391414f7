/*
 * Robolectric tests for ExtraHandleMusic, started with an ACTION_VIEW intent for a music file put
 * on the device. Once its chooser dialog appears, the tests choose editing, setting the file as
 * one of four kinds, or cancelling, and each choice finishes the activity.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.galnovio.aring.ui.AringEditActivity;
import com.galnovio.aring.util.Util;
import com.galnovio.host.Device;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExtraHandleMusicTest {
    private File song;
    private ExtraHandleMusic activity;

    @Before
    public void setUp() throws Exception {
        Device.install();
        song = Device.putMusic("Download/Tune.mp3", 100);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(song));
        activity = Robolectric.buildActivity(ExtraHandleMusic.class, view).setup().get();
    }

    /**
     * Nothing is shown until the activity has handled the file, so this waits for any alert dialog
     * to appear.
     */
    private AlertDialog afterScan() {
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void editOpensTheEditorWithTheFile() {
        AlertDialog dialog = afterScan();
        assertEquals("Edit and Set As", shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AringEditActivity.class.getName(), intent.getComponent().getClassName());
        // The editor receives the file path under the same extra that AringEditActivityTest uses.
        assertEquals(song.getPath(), intent.getStringExtra(Constant.EXTRA_MUSIC_LIST_POSITION));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setAsOffersTheFourKindsAndAppliesOne() {
        shadowOf(afterScan()).clickOnItem(1);
        AlertDialog setAs = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, setAs.getListView().getAdapter().getCount());
        // FILE_KIND_ALARM serves both as the list position clicked and as the kind expected on the
        // stored item, so the list order must match the kind constants.
        shadowOf(setAs).clickOnItem(Constant.FILE_KIND_ALARM);
        assertEquals(Constant.FILE_KIND_ALARM, Util.getOneMusic(activity, song.getPath()).fileKind);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelCloses() {
        afterScan().cancel();
        // The activity finishes only after the cancel has been handled, so the test waits for it.
        Waits.until(activity::isFinishing);
    }
}
