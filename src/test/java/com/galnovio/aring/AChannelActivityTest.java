/*
 * Robolectric tests drive AChannelActivity against a StoreServer on port 80. They cover browsing,
 * paging, load failure and retry, the detail view and playback countdown, sign-in prompts,
 * downloads and the login button. Every test begins with a fresh device, cleared preferences and a
 * destroyed session, then calls start() before any helper that reads the list. Server behaviour is
 * set per test through StoreServer calls such as cutIcon, markPaid, holdDownloads and rename,
 * before or between user actions.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.galnovio.aring.client.SessionManager;
import com.galnovio.aring.ui.AChannelActivity;
import com.galnovio.aring.ui.SignIn;
import com.galnovio.aring.util.PrefUtil;
import com.galnovio.host.Device;
import com.galnovio.host.StoreServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AChannelActivityTest {
    private StoreServer server;
    private ActivityController<AChannelActivity> controller;
    private AChannelActivity activity;
    private ListView list;

    /**
     * The session is destroyed before each test, so a sign-in from an earlier test cannot carry
     * over; theLoginButton test relies on this when it expects "anonymous".
     */
    @Before
    public void setUp() throws Exception {
        Device.install();
        PrefUtil.clear();
        SessionManager.destroy();
        server = new StoreServer(80);
    }

    /**
     * The activity is paused, stopped and destroyed before the server stops. The controller stays
     * null when a test fails before start().
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * setup() runs create, start and resume. The list view is looked up once here and reused by
     * waitForList, row and the tests, so start() must come first.
     */
    private void start() {
        controller = Robolectric.buildActivity(AChannelActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.lv_product);
    }

    /**
     * The adapter count and the ViewAnimator's displayed child must both hold at the same moment;
     * a matching count alone does not end the wait.
     */
    private void waitForList(int count) {
        Waits.until(() -> list.getAdapter().getCount() == count
                && ((ViewAnimator) activity.findViewById(R.id.va_center_area)).getDisplayedChild() == 1);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A fresh row view is built on every call (null convertView), so it shows the adapter's
     * current state. A row fetched earlier does not update.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Registers and signs in through the app's client, as Register and SignIn do. */
    private void signIn() {
        Accounts.register("fan@example.com", "secret1");
        SessionManager.updateCredential("fan@example.com", "secret1");
        SessionManager.login();
        Waits.until(() -> !SessionManager.needLogin());
        SessionManager.redirect(activity);
    }

    @Test
    public void browsesHotThenRingtonesAndLoadsTheNextPageNearTheEnd() {
        start();
        waitForList(7);
        assertEquals("Morning Bell", text(row(0), R.id.tv_name));
        assertEquals("pop", text(row(0), R.id.tv_category));
        assertEquals("Free", text(row(0), R.id.tv_price));
        assertEquals("$1.05", text(row(1), R.id.tv_price));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        waitForList(10);
        // Laying the list out 2000 pixels tall brings its last rows into view. An idle scroll
        // state then loads the next page: the 10 ringtones grow to 18.
        list.layout(0, 0, 320, 2000);
        activity.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitForList(18);
    }

    @Test
    public void aFailedLoadShowsTheHintAndRetryLoadsAgain() {
        // The server is stopped before the activity starts, so the first product load fails and
        // the retry button appears.
        server.stop();
        start();
        Button retry = activity.findViewById(R.id.btn_retry);
        Waits.until(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.warning_get_products_failed), text(activity.getWindow().getDecorView(), R.id.tv_hint));
        // The StoreServer constructor throws a checked exception. This test method declares none,
        // so the exception is wrapped in an AssertionError.
        try {
            server = new StoreServer(80);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        retry.performClick();
        waitForList(7);
    }

    @Test
    public void tappingARingShowsItsDetailAndPlaysItTappingAgainStops() {
        server.cutIcon(1);
        start();
        waitForList(7);
        list.performItemClick(row(0), 0, 0);
        View detail = activity.findViewById(R.id.detail_layout);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("Ada Lane", text(detail, R.id.tv_ring_artist));
        assertEquals("First Light", text(detail, R.id.tv_ring_album));
        assertEquals("2009", text(detail, R.id.tv_ring_year));
        ImageView screenshot = activity.findViewById(R.id.iv_ring_screenshot);
        File cached = new File(activity.getCacheDir(), "screenshot1");
        // The first download of the screenshot broke off; it is fetched again when the row shows.
        Waits.until(() -> row(0) != null && cached.length() == StoreServer.ICON.length
                && shadowOf(screenshot.getDrawable()).getCreatedFromResId() != R.drawable.ringtone);
        // The three-second ring counts down from its first tick.
        Waits.until(() -> row(0).findViewById(R.id.tv_duration).getVisibility() == View.VISIBLE
                && text(row(0), R.id.tv_duration).equals("2"));

        // The four-second ring, while the first one's next tick is pending: one a second still.
        list.performItemClick(row(1), 1, 1);
        Waits.until(() -> text(row(1), R.id.tv_duration).equals("3"));
        // Moving the main looper clock forward by exactly one second gives exactly one tick, 3 to
        // 2. A second tap on the playing row then hides its countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", text(row(1), R.id.tv_duration));
        list.performItemClick(row(1), 1, 1);
        assertEquals(View.GONE, row(1).findViewById(R.id.tv_duration).getVisibility());
    }

    /**
     * Downloads are expected under external storage at aChannel/ringtone/<category>/<name>.mp3,
     * where the category is a value such as "ringtone_pop".
     */
    private File downloaded(String category, String name) {
        return new File(Environment.getExternalStorageDirectory(), "aChannel/ringtone/" + category + "/" + name + ".mp3");
    }

    @Test
    public void getItAsksToSignInWithoutASession() {
        start();
        waitForList(7);
        list.performItemClick(row(0), 0, 0);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.achannel_hint_need_login), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the dialog's positive button, so the
        // SignIn start can be read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignIn.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInAFreeRingDownloadsAChargedOneIsNotPaidAndCancelOrFailureLeaveNoFile() {
        start();
        waitForList(7);
        signIn();
        list.performItemClick(row(0), 0, 0);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        File bell = downloaded("ringtone_pop", "Morning Bell");
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.warning_download_ringtone_successfully)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The expected sizes are products: 3 × 38 × 417 = 47,538 bytes for the three-second ring,
        // and 4 × 38 × 417 = 63,384 for the four-second one.
        assertEquals(3 * 38 * 417, bell.length());
        // Clearing the recorded dialogs means the later getLatestDialog checks see only dialogs
        // opened after this point.
        ShadowDialog.reset();

        list.performItemClick(row(1), 1, 1);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        // The test waits 1.5 seconds of wall time and then expects neither a dialog nor a file: an
        // unpaid charged ring yields nothing until markPaid(2).
        long later = System.currentTimeMillis() + 1500;
        Waits.until(() -> System.currentTimeMillis() > later);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(downloaded("ringtone_rock", "Night Drive").exists());
        server.markPaid(2);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the progress dialog is excluded
        // explicitly to wait for the final message dialog.
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(4 * 38 * 417, downloaded("ringtone_rock", "Night Drive").length());

        bell.delete();
        // Holding downloads keeps a partial file on disk while the progress dialog shows.
        // Cancelling then has to remove that file once downloads are released.
        server.holdDownloads();
        list.performItemClick(row(0), 0, 0);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        Waits.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && bell.exists());
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Because the dialog record is reset after the cancel, the assertNull below proves no
        // dialog followed the cancelled download.
        ShadowDialog.reset();
        server.releaseDownloads();
        Waits.until(() -> !bell.exists());
        assertNull(ShadowDialog.getLatestDialog());

        // With the file gone on the server, the download fails with the failure message, and no
        // partial bell file may remain.
        server.removeFile(1);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.warning_failed_to_download_item)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(bell.exists());
    }

    @Test
    public void aRingWhoseNameLeavesTheDownloadFolderIsNotWritten() {
        server.rename(1, "../../../Escape");
        // The ringtone_pop folder is created ahead of time, so the download folder already exists
        // when the crafted name is tried.
        downloaded("ringtone_pop", "Earlier").getParentFile().mkdirs();
        start();
        waitForList(7);
        signIn();
        list.performItemClick(row(0), 0, 0);
        activity.findViewById(R.id.btn_ring_purchase).performClick();
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.warning_failed_to_download_item)
                        .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // From aChannel/ringtone/ringtone_pop, three "../" steps resolve to the external storage
        // root. That is where Escape.mp3 would land, and it must not exist.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Escape.mp3").exists());
    }

    @Test
    public void theLoginButtonShowsTheUserAndOffersLogout() {
        // The session destroyed in setUp reports the name "anonymous" before any activity starts.
        assertEquals("anonymous", SessionManager.getUsername());
        start();
        Button login = activity.findViewById(R.id.btn_login);
        assertEquals(activity.getString(R.string.login), login.getText().toString());
        waitForList(7);
        signIn();
        // The button's label is checked after a pause and resume, once the sign-in has completed.
        controller.pause().resume();
        assertEquals("fan@example.com", login.getText().toString());
        login.performClick();
        // Confirming the logout dialog and idling the looper must restore the login label and
        // leave the session needing a login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login), login.getText().toString());
        assertTrue(SessionManager.needLogin());
    }
}
