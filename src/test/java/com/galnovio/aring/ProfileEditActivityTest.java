/*
 * Drives ProfileEditActivity in its two modes. Started without a profile id, it builds a new
 * profile from the current system settings and asks for a name on save. Started with an id, it
 * loads that stored profile and writes the edits back. internalSound adds rows whose ids the saved
 * profile must later hold, and broadcastSent checks what the activity announced afterwards.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.ui.ProfileEditActivity;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {
    private Context context;

    @Before
    public void setUp() {
        Device.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Searches every broadcast the application has sent during the test, so it answers whether the
     * action was ever sent, not how often.
     */
    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Adds a row to the internal audio table, flagged as the given kind. */
    private Uri internalSound(String title, String kind) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(kind, 1);
        return context.getContentResolver().insert(Uri.parse("content://media/internal/audio/media"), values);
    }

    private String text(ProfileEditActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewProfileFromTheSystemAsksForANameOnSave() {
        // With airplane mode off, the new profile is expected to show the network as enabled.
        Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        Uri bells = internalSound("Bells", MediaStore.Audio.Media.IS_RINGTONE);
        // The ringtone setting holds the row's URI with a title query appended, and the label must
        // still read Bells.
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, bells + "?title=Bells");
        // The notification sound refers to the ringtone setting's URI rather than to a media row.
        Settings.System.putString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "content://settings/system/ringtone");
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        // There is no profile id extra, so the activity starts a new profile named New Profile.
        assertEquals("New Profile", text(activity, R.id.tv_pro_edit_name));
        assertEquals("Bells", text(activity, R.id.tv_pro_edit_phone_ringtone));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_enable_network)).isChecked());
        // Saving a new profile does not finish at once. It first shows a dialog whose view is the
        // name field.
        activity.findViewById(R.id.btn_pro_edit_save).performClick();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Work");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing follows the positive button, possibly after background work, hence the wait.
        Waits.until(activity::isFinishing);
        ProfileItem saved = null;
        // Finds the saved row by name. If none matched, saved stays null and the next line fails
        // with a NullPointerException.
        for (ProfileItem p : DBUtil.getProfileList(context)) {
            if (p.name.equals("Work")) {
                saved = p;
            }
        }
        assertTrue(saved.isCustom);
        assertTrue(broadcastSent(Constant.BROADCAST_PROFILE_UPDATE));
    }

    @Test
    public void editingAStoredProfileKeepsTheChosenRingtoneAndScreenTimeout() {
        Uri bells = internalSound("Bells", MediaStore.Audio.Media.IS_RINGTONE);
        Uri wake = internalSound("Wake", MediaStore.Audio.Media.IS_ALARM);
        // Profile 1 is the built-in Normal. Setting its discoverable flag first shows that the
        // form is filled from stored values, not from defaults.
        ProfileItem stored = DBUtil.getProfile(context, 1);
        stored.isBluetoothDiscoverable = true;
        DBUtil.updateProfile(context, stored);

        Intent intent = new Intent(context, ProfileEditActivity.class).putExtra(Constant.EXTRA_PROFILE_ID, 1);
        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class, intent).setup().get();
        assertEquals("Normal", text(activity, R.id.tv_pro_profile_name));
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_bluetooth_discoverable)).isChecked());

        // Item 0 of the phone picker resolves to the Bells row.
        activity.findViewById(R.id.phone_ringtone_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Bells", text(activity, R.id.tv_pro_edit_phone_ringtone));
        // The phone list dialog is shown again after the alarm one, and still picks from its own list.
        activity.findViewById(R.id.alarm_ringtone_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        activity.findViewById(R.id.phone_ringtone_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ((CheckBox) activity.findViewById(R.id.cb_display)).setChecked(true);
        // Checking the display box reveals the display settings, including the timeout row clicked
        // next.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.display_content_layout).getVisibility());
        activity.findViewById(R.id.screen_timeout_layout).performClick();
        // Position 2 of the timeout list is "1 minute", and it is stored as the position itself.
        // This is the same index getScreenTimeout returns for 60000 ms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("1 minute", text(activity, R.id.tv_pro_edit_screen_timeout));

        // An existing profile saves and finishes directly, without the naming dialog.
        activity.findViewById(R.id.btn_pro_edit_save).performClick();
        assertTrue(activity.isFinishing());
        ProfileItem saved = DBUtil.getProfile(context, 1);
        // The saved ids are the media rows' own ids parsed from their URIs, and ringtoneIsInternal
        // records that they come from the internal table.
        assertEquals(ContentUris.parseId(bells), saved.phoneRingtoneId);
        assertEquals(ContentUris.parseId(wake), saved.alarmRingtoneId);
        assertTrue(saved.ringtoneIsInternal);
        assertTrue(saved.isSetDisplay);
        assertEquals(2, saved.screen_time_position);
    }
}
