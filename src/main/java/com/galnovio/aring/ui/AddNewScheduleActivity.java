/*
 * Screen for creating or editing one schedule. It loads the schedule and the profile list, lets
 * the user set name, profile, color, repeat days and a list of activation times through dialogs,
 * and then saves the schedule. Each dialog is opened through showDialog with one of the DIALOG_
 * ids and built in onCreateDialog. It answers through the matching listener callback, which writes
 * into the shared ScheduleItem and its label. Times live in the times list, and every change goes
 * through updateView, which copies them into the item and rebuilds the rows. OK validates the
 * item, updates or inserts it, broadcasts the change and finishes.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.ui.ColorClickWheel.OnColorChangedListener;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.DialogUtil.InputDialogListener;
import com.galnovio.aring.util.DialogUtil.ListCheckboxDialogListener;
import com.galnovio.aring.util.DialogUtil.ListDialogListener;
import com.galnovio.aring.util.DialogUtil.WarningDialogListener;
import com.galnovio.aring.util.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddNewScheduleActivity extends Activity implements
		OnClickListener, ListDialogListener, ListCheckboxDialogListener,
		OnTimeSetListener, InputDialogListener, OnColorChangedListener,
		WarningDialogListener {
	/**
	 * Dialog ids for showDialog. The same id is handed to DialogUtil and comes back in the
	 * listener callbacks, where the switch statements pick the action.
	 */
	private static final int DIALOG_SHOW_PROFILE = 0;
	private static final int DIALOG_SHOW_REPEAT = 1;
	private static final int DIALOG_PICK_TIME = 2;
	private static final int DIALOG_INPUT_NAME = 3;
	private static final int DIALOG_SHOW_COLOR = 4;
	private static final int DIALOG_SHOW_WARNING_INVALIDATE_CONFIG = 5;

	/**
	 * View id given to every generated delete button, so onClick routes them all to onClickDelete;
	 * the button's tag, not its id, tells which time to drop.
	 */
	private static final int BUTTON_ID = 0;

	private ImageView iv_color;
	private Button btn_add_time;
	private Button btn_ok;
	private Button btn_cancel;
	private LinearLayout name_layout;
	private LinearLayout profile_layout;
	private LinearLayout color_layout;
	private LinearLayout repeat_layout;
	private LinearLayout active_time_title_layout;
	private LinearLayout active_time_layout;
	private TextView tv_name;
	private TextView tv_profile;
	private TextView tv_repeat;

	/**
	 * Profile names and ids are parallel lists filled in the same loop, so index n in one matches
	 * index n in the other; the profile dialog shows listName and maps the picked index back
	 * through listId.
	 */
	private List<String> listName = new ArrayList<String>();
	private List<Integer> listId = new ArrayList<Integer>();
	/**
	 * Index into listName/listId of the chosen profile, used to preselect it in the profile
	 * dialog.
	 */
	private int profileSeclectId = 0;
	private ScheduleItem item;

	/**
	 * Activation times as minutes since midnight, one entry per row in active_time_layout.
	 */
	private List<Integer> times = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Collector.onError(this);
		Intent i = getIntent();
		// -1 when the extra is missing, which means a new schedule.
		int id = i.getIntExtra(Constant.EXTRA_PROFILE_SCHEDULE_ID,
				-1);
		// Data is loaded before the views are bound. initView must follow setContentView so
		// findViewById can find the layout's views, and updateViewFirstTime needs both data and
		// views.
		initData(id);
	    setContentView(R.layout.activity_add_new_schedule);
		initView();
		updateViewFirstTime();
	}

	private void initData(int id) {
		if (id == -1) {
			item = new ScheduleItem();
		} else {
			// An existing schedule is read from the database, and its stored times become the
			// editable list.
			item = DBUtil.getSchedule(this, id);
			times = item.getListTime();
		}
		List<ProfileItem> listProfile = DBUtil.getProfileList(this);
		for (ProfileItem pi : listProfile) {
			listName.add(pi.name);
			listId.add(Integer.valueOf(pi.id));
		}
	}

	private void initView() {
		name_layout = (LinearLayout) findViewById(R.id.pro_schedule_name_layout);
		name_layout.setOnClickListener(this);

		profile_layout = (LinearLayout) findViewById(R.id.pro_schedule_profile_layout);
		profile_layout.setOnClickListener(this);

		color_layout = (LinearLayout) findViewById(R.id.pro_schedule_color_layout);
		color_layout.setOnClickListener(this);

		repeat_layout = (LinearLayout) findViewById(R.id.pro_schedule_add_repeat_layout);
		repeat_layout.setOnClickListener(this);

		tv_profile = (TextView) findViewById(R.id.tv_pro_schedule_add_profile_name);
		tv_repeat = (TextView) findViewById(R.id.tv_pro_schedule_add_repeat);

		active_time_layout = (LinearLayout) findViewById(R.id.pro_schedule_add_active_time_layout);
		active_time_title_layout = (LinearLayout) findViewById(R.id.pro_schedule_add_active_time_title_layout);

		btn_cancel = (Button) findViewById(R.id.btn_pro_schedule_add_cancel);
		btn_cancel.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.btn_pro_schedule_add_ok);
		btn_ok.setOnClickListener(this);

		btn_add_time = (Button) findViewById(R.id.btn_pro_schedule_add_time);
		btn_add_time.setOnClickListener(this);

		tv_name = (TextView) findViewById(R.id.tv_pro_schedule_add_name);
		iv_color = (ImageView) findViewById(R.id.iv_pro_schedule_add_color);

	}

	/**
	 * Fills the views from the item. The loop leaves position at the index of the item's profile
	 * id, or at listId.size() when no profile matches; in that case the first profile is chosen
	 * and written back into the item. For example, ids [3,7] and profileId 9 give position 2, so
	 * profile 3 is used.
	 */
	private void updateViewFirstTime() {
		tv_name.setText(item.name);
		int position = 0;
		for (Integer i : listId) {
			if (i == item.profileId) {
				break;
			}
			position++;
		}
		if (position < listId.size()) {
			tv_profile.setText(listName.get(position));
			item.profileId = listId.get(position);
			profileSeclectId = position;
		} else {
			tv_profile.setText(listName.get(0));
			item.profileId = listId.get(0);
			profileSeclectId = 0;
		}
		iv_color.setBackgroundColor(item.color);
		tv_repeat.setText(item.getRepeat());
		updateView();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case BUTTON_ID:
			onClickDelete(v);
			break;
		case R.id.btn_pro_schedule_add_cancel:
			onClickCancel();
			break;
		case R.id.btn_pro_schedule_add_ok:
			onClickOk();
			break;
		case R.id.pro_schedule_name_layout:
			onClickName();
			break;
		case R.id.pro_schedule_profile_layout:
			onClickProfile();
			break;
		case R.id.pro_schedule_color_layout:
			onClickColor();
			break;
		case R.id.pro_schedule_add_repeat_layout:
			onClickRepeat();
			break;
		case R.id.btn_pro_schedule_add_time:
			onClickAddTime();
			break;
		}
	}

	private void onClickName() {
		showDialog(DIALOG_INPUT_NAME);
	}

	private void onClickColor() {
		showDialog(DIALOG_SHOW_COLOR);
	}

	/**
	 * The tag holds the row index set in updateView. parseInt yields an int, so List.remove(int)
	 * drops by position, not by value. Rows are rebuilt afterwards, so the tags stay equal to the
	 * positions.
	 */
	private void onClickDelete(View v) {
		times.remove(Integer.parseInt(v.getTag().toString()));
		updateView();
	}

	private void onClickProfile() {
		showDialog(DIALOG_SHOW_PROFILE);
	}

	private void onClickRepeat() {
		showDialog(DIALOG_SHOW_REPEAT);
	}

	private void onClickCancel() {
		finish();
	}

	/**
	 * Nothing is saved unless the item passes isValidate; otherwise the warning dialog is shown
	 * and the screen stays open. An id other than -1 means an existing row to update. The
	 * broadcast lets other screens reload schedules before this one finishes.
	 */
	private void onClickOk() {
		if (item.isValidate()) {
			if (item.id != -1) {
				DBUtil.updateSchedule(this, item);
			} else {
				DBUtil.insertSchedule(this, item);
			}
			Intent i = new Intent(Constant.BROADCAST_PROFILE_SCHEDULE_UPDATE);
			sendBroadcast(i);
			finish();
		} else {
			showDialog(DIALOG_SHOW_WARNING_INVALIDATE_CONFIG);
		}
	}

	private void onClickAddTime() {
		showDialog(DIALOG_PICK_TIME);
	}

	/**
	 * Copies listName into an array in the same order, so dialog indexes match listId.
	 */
	private String[] getProfileNames() {
		String[] result = new String[listName.size()];
		int i = 0;
		for (String s : listName) {
			result[i] = s;
			i++;
		}
		return result;
	}

	private boolean[] getRepeat() {
		return item.dateChecked;
	}

	/**
	 * Activity creates each managed dialog once per id and reuses it on later showDialog calls.
	 * Values passed here, such as the preselected profile, the current time or the current name,
	 * are therefore those of the first opening.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHOW_PROFILE:
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_profile),
					getProfileNames(), profileSeclectId, this);
			break;
		case DIALOG_SHOW_REPEAT:
			dialog = DialogUtil.createListCheckboxDialog(this, id,
					getString(R.string.pro_dialog_title_show_repeat),
					getResources().getStringArray(R.array.items_date),
					getRepeat(), this);

			break;
		case DIALOG_PICK_TIME:
			final Calendar c = Calendar.getInstance();
			// The picker starts at the current hour and minute, in 12-hour mode.
			c.setTime(new Date(System.currentTimeMillis()));
			dialog = new TimePickerDialog(this, this,
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false);
			break;
		case DIALOG_INPUT_NAME:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_profile_name), item.name,
					false, this);
			break;
		case DIALOG_SHOW_COLOR:
			// The current color serves both as the starting color and as the color restored by the
			// picker's default button.
			dialog = new ColorPickerDialog(this, this, item.color, item.color);
			break;
		case DIALOG_SHOW_WARNING_INVALIDATE_CONFIG:
			dialog = DialogUtil.createOKWarningDialog(this, id,
					getString(R.string.hint_warning_invalidate_schedule), this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void colorChanged(int color) {
		iv_color.setBackgroundColor(color);
		item.color = color;
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedId,
			int selectedIndex) {
		switch (id) {
		case DIALOG_SHOW_PROFILE:
			// selectedIndex indexes both items and listId, since both come from the same profile
			// list.
			profileSeclectId = selectedIndex;
			String profileName = items[selectedIndex].toString();
			item.profileId = listId.get(selectedIndex);
			tv_profile.setText(profileName);
			break;
		}

	}

	@Override
	public void onListCheckboxDialogCancel(int id, CharSequence[] items) {
	}

	@Override
	public void onListCheckboxDialogOK(int id, CharSequence[] items,
			boolean[] checkedItems) {
		switch (id) {
		case DIALOG_SHOW_REPEAT:
			// The checked array, one entry per entry of R.array.items_date, replaces the item's
			// repeat days, and the label is rebuilt from it.
			item.dateChecked = checkedItems;
			tv_repeat.setText(item.getRepeat());
			break;
		}

	}

	@Override
	public void onInputDialogCancel(int id) {
	}

	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_INPUT_NAME:
			item.name = value;
			tv_name.setText(value);
			break;
		}

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Stored as minutes since midnight, e.g. 7:30 becomes 7*60+30 = 450. A time already
		// present is added again as its own row.
		times.add(hourOfDay * 60 + minute);
		updateView();
	}

	@Override
	public void onWarningDialogCancel(int id) {
	}

	/**
	 * Nothing to do after the invalid-settings warning; the user keeps editing the form.
	 */
	@Override
	public void onWarningDialogOK(int id) {
	}

	/**
	 * Syncs the item with times and rebuilds the time rows from scratch.
	 */
	private void updateView() {
		item.setTimes(times);
		// Child 0 is kept and every generated row after it is removed, so repeated calls never
		// duplicate rows.
		active_time_layout.removeViews(1, active_time_layout.getChildCount() - 1);
		// Backgrounds form one grouped block. With times, the title gets the top piece, the rows
		// get middle pieces and the last row the bottom piece; e.g. three times give top, middle,
		// middle, bottom. Without times, the title stands alone.
		if (times.size() > 0) {
			active_time_title_layout.setBackgroundResource(R.drawable.pro_top_bg);
			int index = 0;
			for (int i : times) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				TextView tv = new TextView(this);
				tv.setText(Util.getTimes(i));
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(16);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				Button btn = new Button(this);
				btn.setText(R.string.delete);
				btn.setId(BUTTON_ID);
				// Position of this time in the list, read back by onClickDelete.
				btn.setTag(index);
				btn.setOnClickListener(this);
				btn.setGravity(Gravity.CENTER);
				btn.setBackgroundResource(R.drawable.btn_menu);

				LinearLayout content = new LinearLayout(this);
				content.setOrientation(LinearLayout.HORIZONTAL);
				if (index == times.size() - 1) {
					content.setBackgroundResource(R.drawable.pro_bottom_bg);
				} else {
					content.setBackgroundResource(R.drawable.pro_middle_bg);
				}
				content.setPadding(10, 0, 10, 0);
				content.setGravity(Gravity.CENTER);
				content.addView(tv, params);
				content.addView(btn, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				active_time_layout.addView(content,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				index++;
			}
		} else {
			active_time_title_layout
					.setBackgroundResource(R.drawable.pro_single_bg);
		}
	}
	
	@Override
	protected void onPause() {
		// Pause and resume are forwarded to both analytics libraries.
		super.onPause();
		Collector.onPause(this);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Collector.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		// The Flurry session spans onStart to onStop.
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
