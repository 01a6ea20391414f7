/*
 * Covers the schedule screens: ProfileScheduleActivity's day view with its TimeBarView, and
 * AddNewScheduleActivity's form, which builds and saves a ScheduleItem. schedule builds items for
 * profile 2 on chosen days. lineColor reads back the colour the bar paints at a given x by
 * intercepting drawLine, and touch feeds single pointer events to a view. Times are kept as
 * strings of minutes after midnight, so "60" is 01:00.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.ui.AddNewScheduleActivity;
import com.galnovio.aring.ui.ColorClickWheel;
import com.galnovio.aring.ui.ProfileScheduleActivity;
import com.galnovio.aring.ui.TimeBarView;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.Util;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private static ScheduleItem schedule(String name, int color, String times, int... days) {
        ScheduleItem item = new ScheduleItem();
        item.name = name;
        item.profileId = 2;
        item.color = color;
        item.times = times;
        // Clears every day first so that only the listed days end up set. A day outside the
        // array's range throws ArrayIndexOutOfBoundsException.
        Arrays.fill(item.dateChecked, false);
        for (int day : days) {
            item.dateChecked[day] = true;
        }
        return item;
    }

    /** The colour the bar draws its line at x with. */
    private static int lineColor(TimeBarView bar, int x) {
        // There is one slot per pixel column, and each drawn line overwrites the colour at its
        // integer start x, so the last line drawn at a column wins. A line starting at x 200 or
        // beyond would index past the array.
        int[] colors = new int[200];
        // The anonymous Canvas subclass captures the paint colour of every line the bar draws,
        // without rendering anything.
        bar.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                colors[(int) startX] = paint.getColor();
            }
        });
        return colors[x];
    }

    @Test
    public void dayViewShowsTheDaysSchedulesAndEditsOrDeletesThem() {
        // Today's schedule is red and tomorrow's is blue, both at 60 minutes, so the same column
        // shows which day the bar is drawing. The modulo wraps the last day back to 0.
        int today = Util.getCurrentDay();
        int tomorrow = (today + 1) % 7;
        DBUtil.insertSchedule(context, schedule("Today", Color.RED, "60", today));
        DBUtil.insertSchedule(context, schedule("Tomorrow", Color.BLUE, "60", tomorrow));
        ProfileScheduleActivity activity = Robolectric.buildActivity(ProfileScheduleActivity.class).setup().get();
        String[] days = context.getResources().getStringArray(R.array.items_date);
        assertEquals(days[today], ((TextView) activity.findViewById(R.id.tv_pro_schedule_date_1)).getText().toString());
        TimeBarView bar = activity.findViewById(R.id.time_view);
        assertEquals(Color.RED, lineColor(bar, 100));
        // The left button moves the view one day forward: date_2 then shows tomorrow and the bar
        // turns blue.
        activity.findViewById(R.id.btn_pro_schedule_left).performClick();
        assertEquals(days[tomorrow], ((TextView) activity.findViewById(R.id.tv_pro_schedule_date_2)).getText().toString());
        assertEquals(Color.BLUE, lineColor(bar, 100));

        ListView list = activity.findViewById(R.id.lv_schedule);
        // The list holds both schedules, not only those of the day shown.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 opens AddNewScheduleActivity with that row's schedule id, which is
        // the editor's edit case.
        list.performItemClick(null, 1, 1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNewScheduleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(((ScheduleItem) list.getAdapter().getItem(1)).id, edit.getIntExtra(Constant.EXTRA_PROFILE_SCHEDULE_ID, -1));

        // The context menu is built and chosen by hand on position 0. Its item 1 deletes that row,
        // Today, which leaves only Tomorrow in the database.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        activity.onContextItemSelected(menu.getItem(1));
        Waits.until(() -> list.getAdapter().getCount() == 1);
        assertEquals("Tomorrow", DBUtil.getScheduleList(context).get(0).name);

        // The add button opens the editor without a schedule id.
        activity.findViewById(R.id.btn_pro_schedule_add).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra(Constant.EXTRA_PROFILE_SCHEDULE_ID));
    }

    @Test
    public void theTimeBarColoursEachStretchFromItsTimeInTimeOrder() {
        ProfileScheduleActivity activity = Robolectric.buildActivity(ProfileScheduleActivity.class).setup().get();
        TimeBarView bar = activity.findViewById(R.id.time_view);
        java.util.Map<Integer, Integer> points = new java.util.HashMap<>();
        // The entries go in out of time order, and HashMap iteration gives no time order either.
        // The expected colours therefore show the bar sorts them: grey before 60, red from 60
        // until 900, blue after that.
        points.put(900, Color.BLUE);
        points.put(60, Color.RED);
        bar.updateView(points);
        assertEquals(Color.LTGRAY, lineColor(bar, 5));
        assertEquals(Color.RED, lineColor(bar, 50));
        assertEquals(Color.BLUE, lineColor(bar, 150));
        // A bar built in code with either constructor, and given no points, draws light grey at x
        // 100.
        assertEquals(Color.LTGRAY, lineColor(new TimeBarView(activity), 100));
        assertEquals(Color.LTGRAY, lineColor(new TimeBarView(activity, null, 0), 100));
    }

    /**
     * Sends one event with a single pointer at (x, y). Down and up are separate calls, with no
     * move in between.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aNewScheduleIsSavedWithItsNameProfileColourDaysAndTimes() {
        AddNewScheduleActivity activity = Robolectric.buildActivity(AddNewScheduleActivity.class).setup().get();
        // Confirming an empty form shows the invalid-schedule warning and keeps the activity open.
        activity.findViewById(R.id.btn_pro_schedule_add_ok).performClick();
        assertEquals(context.getString(R.string.hint_warning_invalidate_schedule),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.pro_schedule_name_layout).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("Evenings");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.pro_schedule_profile_layout).performClick();
        // Item 2 of the profile list is Meeting, which is saved below as profile id 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Meeting", ((TextView) activity.findViewById(R.id.tv_pro_schedule_add_profile_name)).getText().toString());

        activity.findViewById(R.id.pro_schedule_color_layout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorClickWheel wheel = picker.findViewById(R.id.ccw_color);
        // The wheel is laid out by hand at 200 by 200 so that the touch coordinates below land on
        // its ring and its centre.
        wheel.layout(0, 0, 200, 200);
        ((SeekBar) picker.findViewById(R.id.sb_transparence)).setProgress(55);
        // Moving the transparence slider to 55 updates its label immediately.
        assertEquals("Transparence: 55", ((TextView) picker.findViewById(R.id.tv_transparence)).getText().toString());
        touch(wheel, MotionEvent.ACTION_DOWN, 100, 180); // bottom of the ring: hue 270
        touch(wheel, MotionEvent.ACTION_UP, 100, 100); // centre
        // The expected colour keeps the hue's RGB and replaces the alpha with 0xC8, which is 200,
        // that is 255 minus the slider's 55. The same value must reach both the preview's
        // background and the saved item.
        int color = (Color.HSVToColor(new float[] {270, 1, 1}) & 0xFFFFFF) | 0xC8000000;
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.iv_pro_schedule_add_color).getBackground()).getColor());
        // Releasing at the centre confirms the colour and closes the picker.
        assertFalse(picker.isShowing());

        activity.findViewById(R.id.pro_schedule_add_repeat_layout).performClick();
        AlertDialog repeat = ShadowAlertDialog.getLatestAlertDialog();
        // Toggling item 5 and confirming leaves Monday to Saturday checked. Idling lets the label
        // update posted to the main looper run before the label is read.
        shadowOf(repeat).clickOnItem(5);
        repeat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mon,Tue,Wed,Thu,Fri,Sat", ((TextView) activity.findViewById(R.id.tv_pro_schedule_add_repeat)).getText().toString());

        // Two times are added through the time picker, 08:30 and then 18:30.
        for (int hour : new int[] {8, 18}) {
            activity.findViewById(R.id.btn_pro_schedule_add_time).performClick();
            TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
            time.updateTime(hour, 30);
            time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        }
        ViewGroup times = activity.findViewById(R.id.pro_schedule_add_active_time_layout);
        // With two times added the layout holds three children. Clicking the second view inside
        // child 1 brings it down to two, and the saved item keeps only 18:30, so child 1 was the
        // 08:30 row.
        assertEquals(3, times.getChildCount());
        ((ViewGroup) times.getChildAt(1)).getChildAt(1).performClick();
        assertEquals(2, times.getChildCount());

        // With name, profile, colour, days and a time set, confirming now finishes the activity
        // and saves exactly one schedule.
        activity.findViewById(R.id.btn_pro_schedule_add_ok).performClick();
        assertTrue(activity.isFinishing());
        List<ScheduleItem> saved = DBUtil.getScheduleList(context);
        assertEquals(1, saved.size());
        ScheduleItem item = saved.get(0);
        assertEquals("Evenings", item.name);
        assertEquals(3, item.profileId);
        assertEquals(color, item.color);
        assertEquals("18:30", item.getTimes());
        // dateChecked runs Monday first, so index 6 is Sunday, matching the label's order.
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, false}, item.dateChecked);
    }
}
