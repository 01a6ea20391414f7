/*
 * Exercises ProfileActivity's profile list through its adapter and buttons. It checks the rows
 * shown and the effects a choice has on the audio, Bluetooth, database and alarm services. start
 * builds the activity and caches its list, and row and text then read state back by rebuilding
 * adapter views. custom must be called before start so that its profiles appear. The ids asserted
 * here show the built-ins Normal as 1, Silent as 2 and Meeting as 3.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.ui.ProfileEditActivity;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.PrefUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private Context context;
    private ActivityController<ProfileActivity> controller;
    private ProfileActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        PrefUtil.clear();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs the full create, start and resume sequence, so the list is already populated when
     * findViewById returns it.
     */
    private void start() {
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.lv_profile);
    }

    /**
     * Builds a fresh view for each position, with no recycled view, and returns the first whose
     * name text matches, or null when no profile has that name. Later calls therefore see the
     * adapter's current data, which is what the waits rely on.
     */
    private View row(String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_pro_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Inserts a wireless profile with the network on and Bluetooth set as given, then finds its id
     * by scanning for the name. With duplicate names the first one listed wins, and a missing name
     * fails the test.
     */
    private int custom(String name, boolean bluetooth) {
        ProfileItem item = new ProfileItem();
        item.name = name;
        item.isSetWireless = true;
        item.isEnableNetwork = true;
        item.isBluetooth = bluetooth;
        DBUtil.insertProfile(context, item);
        for (ProfileItem p : DBUtil.getProfileList(context)) {
            if (p.name.equals(name)) {
                return p.id;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void listsTheBuiltInProfilesWithDescriptionAndSectionIcons() {
        start();
        // Only the four built-in profiles are listed when no custom one was inserted.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Ringtone", text(row("Normal"), R.id.tv_pro_description));
        assertEquals("Silent", text(row("Silent"), R.id.tv_pro_description));
        assertEquals("Vibrate", text(row("Meeting"), R.id.tv_pro_description));
        ImageView ringtone = row("Normal").findViewById(R.id.iv_pro_ringtone);
        ImageView display = row("Normal").findViewById(R.id.iv_pro_display);
        assertEquals(R.drawable.ic_ringtone_true, shadowOf(ringtone.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_display_false, shadowOf(display.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void selectingAProfileMarksItAndAppliesItsSettings() {
        // Both custom profiles enable the network, so their Bluetooth flag alone decides the
        // adapter state checked at the end: Car turns it on and Park turns it off.
        custom("Car", true);
        custom("Park", false);
        start();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        row("Outdoor").findViewById(R.id.btn_pro_select).performClick();
        // Selection may finish asynchronously, so the test waits until the row's button shows the
        // selected label before it reads the ringer. Outdoor then gives vibrate mode and a ring
        // volume of 7.
        Waits.until(() -> text(row("Outdoor"), R.id.btn_pro_select).equals(activity.getString(R.string.pro_selected)));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(activity.getString(R.string.pro_selected), text(row("Outdoor"), R.id.btn_pro_select));

        row("Silent").findViewById(R.id.btn_pro_select).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // Choosing Silent sets silent mode and also clears the selected flag stored for profile 4.
        assertFalse(DBUtil.getIsSelect(context, 4));

        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        row("Car").findViewById(R.id.btn_pro_select).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        row("Park").findViewById(R.id.btn_pro_select).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void manageDeletesOnlyCustomProfilesWithTheirSchedulesAndOpensTheEditor() {
        // The schedule points at the new custom profile, so deleting the profile must remove the
        // schedule too. Its times are minutes after midnight, the same form the scheduled-mode
        // test builds.
        int id = custom("Gym", false);
        ScheduleItem schedule = new ScheduleItem();
        schedule.profileId = id;
        schedule.times = "480";
        DBUtil.insertSchedule(context, schedule);
        start();
        // In manage mode the built-in Normal row keeps its delete button hidden, while its edit
        // button starts ProfileEditActivity with id 1.
        activity.findViewById(R.id.btn_pro_manage).performClick();
        assertEquals(View.GONE, row("Normal").findViewById(R.id.btn_pro_delete).getVisibility());
        row("Normal").findViewById(R.id.btn_pro_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra(Constant.EXTRA_PROFILE_ID, -1));

        row("Gym").findViewById(R.id.btn_pro_delete).performClick();
        // row returns null once the deleted profile has left the adapter, which ends the wait.
        Waits.until(() -> row("Gym") == null);
        // The only schedule belonged to Gym, so an empty list shows that deleting the profile
        // removed it too.
        assertTrue(DBUtil.getScheduleList(context).isEmpty());

        activity.findViewById(R.id.btn_pro_add).performClick();
        // Add starts the editor with no profile id, which is the editor's new-profile case.
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Constant.EXTRA_PROFILE_ID));
    }

    @Test
    public void scheduledModeShowsTheNextAndCurrentProfileAndSetsTheTimer() {
        // Builds two all-day schedules around the current time so that one is already active and
        // one comes next. At 14:20, minutes is 860. The Meeting schedule (id 3) gets 15*60+5 =
        // 905, that is 15:05. The Silent one (id 2) gets (860+1439)%1440 = 859, one minute ago.
        // The modulos keep both inside one day: at 23:xx the next hour becomes 0, and at 00:00 the
        // earlier time wraps to 1439.
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        ScheduleItem schedule = new ScheduleItem();
        Arrays.fill(schedule.dateChecked, true);
        schedule.profileId = 3;
        int nextHour = (minutes / 60 + 1) % 24;
        schedule.times = String.valueOf(nextHour * 60 + 5);
        DBUtil.insertSchedule(context, schedule);
        // The same item is reused for the second insert, and only profileId and times change.
        schedule.profileId = 2;
        schedule.times = String.valueOf((minutes + 1439) % 1440);
        DBUtil.insertSchedule(context, schedule);
        start();
        TextView next = activity.findViewById(R.id.tv_pro_next);
        // Before scheduled mode is turned on, the label shows only the hint.
        assertEquals(activity.getString(R.string.hint_profile_schedule_select), next.getText().toString());

        // Turning scheduled mode on is observed through the shadow alarm manager: the wait ends
        // once an alarm has been scheduled.
        activity.findViewById(R.id.btn_pro_top_select).performClick();
        Waits.until(() -> shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm() != null);
        // The hour is not zero-padded while the minutes are, for example "Meeting at 15:05, ". The
        // rest of the text is not checked.
        assertTrue(next.getText().toString().startsWith("Meeting at " + nextHour + ":05, "));
        assertEquals("Silent", text(activity.getWindow().getDecorView(), R.id.tv_pro_scheduled_name));
        // The stored profile id then becomes 3, the next schedule's profile, while the
        // current-profile label shows Silent.
        assertEquals(3, DBUtil.getProfileId(context));

        // A second click turns scheduled mode off. The alarm is cancelled and the button gets its
        // select label back.
        activity.findViewById(R.id.btn_pro_top_select).performClick();
        Waits.until(() -> shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm() == null);
        assertEquals(activity.getString(R.string.pro_select), text(activity.getWindow().getDecorView(), R.id.btn_pro_top_select));
    }
}
