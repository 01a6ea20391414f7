/*
 * Checks how schedules become alarms and profiles. Tests insert ScheduleItem rows through DBUtil,
 * then either broadcast the recompute and apply actions and inspect the shadowed AlarmManager and
 * ringer, or call Util.getNextTime and getCurrentTime to fill a TimeItem. Times are minutes since
 * midnight, and days are weekday indexes as Util.getCurrentDay gives them. The deleteSchedule
 * calls assume that ids follow insert order from 1.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.model.TimeItem;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.Util;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerReceiverTest {
    private Context context;
    private int now;
    private int today;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        // For example, 14:05 gives 14 * 60 + 5 = 845.
        now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        today = Util.getCurrentDay();
    }

    private void schedule(int profileId, int time, int... days) {
        ScheduleItem item = new ScheduleItem();
        item.profileId = profileId;
        item.times = String.valueOf(time);
        // Only the days passed in stay checked, whatever ScheduleItem starts with.
        Arrays.fill(item.dateChecked, false);
        for (int day : days) {
            item.dateChecked[day] = true;
        }
        DBUtil.insertSchedule(context, item);
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void send(String action) {
        context.sendBroadcast(new Intent(action));
        // Delivery runs on the main looper, so idling it makes the receiver finish before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recomputeSetsTheAlarmForTheNextTimeOnlyInScheduledModeAndApplyUsesItsProfile() {
        // Two minutes ahead keeps the alarm in the future. At 23:59 (1439), next wraps to 1, and
        // date 1 puts the schedule on tomorrow's weekday.
        int next = (now + 2) % 1440;
        int date = next < now ? 1 : 0;
        schedule(2, next, (today + date) % 7);
        send(Constant.BROADCAST_RECOMPUTE_TIMER);
        // The schedule mode starts off, so nothing is set here; each changeConfig call flips it,
        // as the alternating results below show.
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        DBUtil.changeConfig(context);
        send(Constant.BROADCAST_RECOMPUTE_TIMER);
        Calendar at = Calendar.getInstance();
        // getNextScheduledAlarm also removes the alarm from the shadow's list, so the later
        // non-null check shows that apply set a new one.
        at.setTimeInMillis(shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime);
        assertEquals(next, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        assertEquals(2, DBUtil.getProfileId(context));

        // Apply uses the profile id 2 that the recompute stored, and the test expects that profile
        // to silence the ringer.
        send(Constant.BROADCAST_APPLY_CONFIG);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertNotNull(shadowOf(alarms()).getNextScheduledAlarm());

        DBUtil.changeConfig(context);
        send(Constant.BROADCAST_RECOMPUTE_TIMER);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());

        // With the only schedule gone, a recompute cancels the alarm already set.
        DBUtil.changeConfig(context);
        send(Constant.BROADCAST_RECOMPUTE_TIMER);
        // peek keeps the alarm listed, so the null below can only come from the recompute
        // cancelling it.
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        DBUtil.deleteSchedule(context, 1);
        send(Constant.BROADCAST_RECOMPUTE_TIMER);
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void withoutSchedulesThereIsNoNextOrCurrentTime() {
        TimeItem item = new TimeItem();
        Util.getNextTime(context, item);
        Util.getCurrentTime(context, item);
        assertEquals(-1, item.nextTime);
        assertEquals(-1, item.nextProfileid);
        assertEquals(-1, item.currentTime);
        assertEquals(-1, item.currentProfileId);
    }

    @Test
    public void midnightOnTomorrowIsNextAndWasCurrentSixDaysAgo() {
        int tomorrow = (today + 1) % 7;
        schedule(3, 0, tomorrow);
        TimeItem item = new TimeItem();
        Util.getNextTime(context, item);
        Util.getCurrentTime(context, item);
        // Dates count days from today. Tomorrow's 00:00 is 1 day ahead, and that weekly entry last
        // began 6 days ago, so its profile is the one in force now.
        assertEquals(0, item.nextTime);
        assertEquals(1, item.nextDate);
        assertEquals(tomorrow, item.nextDay);
        assertEquals(3, item.nextProfileid);
        assertEquals(6, item.currentDate);
        assertEquals(3, item.currentProfileId);
    }

    @Test
    public void todaysPassedTimeComesBackAWeekOnAndIsInForceNow() {
        // Today's 00:00 has already begun, even at exactly midnight, so it is current with date 0
        // and the next entry is 3 days ahead.
        schedule(4, 0, today);
        schedule(2, 0, (today + 3) % 7);
        TimeItem item = new TimeItem();
        Util.getNextTime(context, item);
        Util.getCurrentTime(context, item);
        assertEquals(3, item.nextDate);
        assertEquals(2, item.nextProfileid);
        assertEquals(0, item.currentDate);
        assertEquals(today, item.currentDay);
        assertEquals(4, item.currentProfileId);
        // Id 2 is the second insert. With only today's entry left, next is its repeat a week on:
        // date 7 rather than 0.
        DBUtil.deleteSchedule(context, 2);
        item = new TimeItem();
        Util.getNextTime(context, item);
        assertEquals(7, item.nextDate);
        assertEquals(4, item.nextProfileid);
    }

    @Test
    public void timesShowAsHoursAndMinutes() {
        ScheduleItem item = new ScheduleItem();
        item.times = "0,450,1439";
        // 450 is 7 h 30 min, and 1439 is 23 h 59 min.
        assertEquals("00:00,07:30,23:59", item.getTimes());
    }
}
