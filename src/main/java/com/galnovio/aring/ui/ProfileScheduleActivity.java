/*
 * Shows the user's saved schedules in a list and, for one selected weekday, a time bar with
 * coloured points. The list is filled from DBUtil.getScheduleList. The time bar is rebuilt from
 * DBUtil.getScheduleListByDay for the current value of day. The left and right buttons step day
 * around a seven-day cycle and flip the two-label title. Tapping a row, or choosing the edit item
 * in its long-press menu, opens AddNewScheduleActivity with the schedule id. Deleting a schedule
 * sends the update broadcast, and the activity's own receiver then reloads both views.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.model.ScheduleItem;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.Util;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileScheduleActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView lv_schedule;

	private Button btn_back;
	private Button btn_add;
	private Button btn_left;
	private Button btn_right;

	private TextView tv_day_1;
	private TextView tv_day_2;

	private TimeBarView timeView;
	private ViewFlipper flipper_title;

	/**
	 * Selected weekday as an index from 0 to 6 into the items_date string array; it starts at
	 * Util.getCurrentDay() and is wrapped by onClickLeft and onClickRight.
	 */
	private int day;

	/**
	 * Set when a row's context menu is built or a row is tapped; the edit and delete handlers run
	 * later, after the menu closes, and read the schedule id from here.
	 */
	private ScheduleItem mTargetItem;

	/**
	 * Every schedule, backing the list adapter; it is reassigned on each refresh rather than
	 * mutated.
	 */
	private List<ScheduleItem> listSchedule;
	/**
	 * Only the schedules for the selected day, reloaded on every updateTimeView call to build the
	 * time bar.
	 */
	private List<ScheduleItem> listCurrentSchedule;

	private static final int CONTEXT_ITEM_EDIT = 0;
	private static final int CONTEXT_ITEM_DELETE = 1;

	/**
	 * Tracks which of the two title TextViews inside the ViewFlipper is showing, so changeDay
	 * writes the new label into the hidden one.
	 */
	private boolean isFirstView=true;
	/**
	 * Reloads both the list and the time bar whenever the schedule-update action arrives,
	 * including the broadcast this activity sends after its own delete.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constant.BROADCAST_PROFILE_SCHEDULE_UPDATE)) {
				updateListView();
				updateTimeView();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Collector.onError(this);
		// day must be set before changeDay and updateTimeView read it, and initView must run after
		// setContentView because it looks up views in that layout.
		initDay();
		initData();
		setContentView(R.layout.activity_profile_schedule);
		initView();
		// false writes the starting day into tv_day_1 without animating the flipper.
		changeDay(false);
		updateTimeView();
	}

	private void initData() {
		listSchedule = DBUtil.getScheduleList(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BROADCAST_PROFILE_SCHEDULE_UPDATE);
		// Paired with unregisterReceiver in onDestroy, so the receiver stays active for the whole
		// life of the activity, including while another screen covers it.
		registerReceiver(mBroadcastReceiver, filter);
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_pro_schedule_back);
		btn_back.setOnClickListener(this);
		btn_add = (Button) findViewById(R.id.btn_pro_schedule_add);
		btn_add.setOnClickListener(this);
		btn_left = (Button) findViewById(R.id.btn_pro_schedule_left);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_pro_schedule_right);
		btn_right.setOnClickListener(this);

		flipper_title = (ViewFlipper) findViewById(R.id.flipper_title);
		flipper_title.setAnimateFirstView(true);
		tv_day_1 = (TextView) findViewById(R.id.tv_pro_schedule_date_1);
		tv_day_2 = (TextView) findViewById(R.id.tv_pro_schedule_date_2);

		lv_schedule = (ListView) findViewById(R.id.lv_schedule);
		// The adapter reads the outer listSchedule field directly, so updateListView refreshes it
		// by reassigning that field and notifying the adapter.
		lv_schedule.setAdapter(new ScehduleAdapter());
		// Registering the activity routes long presses on rows to onCreateContextMenu below.
		lv_schedule.setOnCreateContextMenuListener(this);
		lv_schedule.setOnItemClickListener(this);

		timeView = (TimeBarView) findViewById(R.id.time_view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// acmi.position picks the pressed row, and that schedule is kept in mTargetItem because
		// onContextItemSelected receives only the chosen menu item.
		if (v == lv_schedule) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ScheduleItem item = (ScheduleItem) lv_schedule.getAdapter()
					.getItem(acmi.position);
			mTargetItem = item;
			menu.add(0, CONTEXT_ITEM_EDIT, 0, R.string.edit);
			menu.add(0, CONTEXT_ITEM_DELETE, 0, R.string.delete);
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case CONTEXT_ITEM_EDIT:
			onCotextItemEdit();
			break;
		case CONTEXT_ITEM_DELETE:
			onCotextItemDelete();
			break;
		}
		// Always reports the selection as handled, even for an id that matches neither case.
		return true;
	}

	private void onCotextItemEdit() {
		Intent intent = new Intent(this, AddNewScheduleActivity.class);
		intent.putExtra(Constant.EXTRA_PROFILE_SCHEDULE_ID,
				mTargetItem.id);
		startActivity(intent);
	}

	private void onCotextItemDelete() {
		// The delete is followed by a broadcast rather than a direct refresh; mBroadcastReceiver
		// then calls updateListView and updateTimeView.
		DBUtil.deleteSchedule(this, mTargetItem.id);
		Intent intent = new Intent(Constant.BROADCAST_PROFILE_SCHEDULE_UPDATE);
		sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pro_schedule_back:
			onClickBack();
			break;
		case R.id.btn_pro_schedule_add:
			onClickAdd();
			break;
		case R.id.btn_pro_schedule_left:
			onClickLeft();
			break;
		case R.id.btn_pro_schedule_right:
			onClickRight();
			break;
		}
	}

	private void onClickBack() {
		finish();
	}

	private void onClickAdd() {
		Intent intent = new Intent(this, AddNewScheduleActivity.class);
		startActivity(intent);
	}

	private void onClickLeft() {
		// Advances to the next day with wrap-around: day 6 becomes 0, and 3 becomes 4.
		if ((day > 6) || (day + 1) > 6) {
			day = 0;
		} else
			day++;
		// The label is written into the hidden title view before showNext, so the view that slides
		// in already shows the new day.
		changeDay(true);
		flipper_title.setInAnimation(this, R.anim.push_left_in);
		flipper_title.setOutAnimation(this, R.anim.push_left_out);
		flipper_title.showNext();
		updateTimeView();
	}

	private void onClickRight() {
		// Steps back one day with wrap-around: day 0 becomes 6, and 4 becomes 3.
		if ((day - 1) < 0) {
			day = 6;
		} else
			day--;
		changeDay(true);
		flipper_title.setInAnimation(this, R.anim.push_right_in);
		flipper_title.setOutAnimation(this, R.anim.push_right_out);
		flipper_title.showNext();
		updateTimeView();
	}

	private void updateListView() {
		listSchedule = DBUtil.getScheduleList(this);
		ScehduleAdapter adapter = (ScehduleAdapter) lv_schedule.getAdapter();
		// Invalidates rather than just notifying a change, so the ListView drops its current rows
		// and rebuilds them from the reloaded listSchedule.
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Builds a map from time point to colour for the selected day and passes it to
	 * TimeBarView.updateView.
	 */
	private void updateTimeView() {
		listCurrentSchedule = DBUtil.getScheduleListByDay(this, day);
		Map<Integer, Integer> pointMap = new HashMap<Integer, Integer>();
		for (ScheduleItem item : listCurrentSchedule) {
			// item.times holds either one integer or a comma-separated list. For example, "8,12"
			// with colour C gives {8: C, 12: C}, and "9" gives {9: C}. An entry that is not a
			// number makes parseInt throw NumberFormatException.
			int index = item.times.indexOf(",");
			if (index != -1) {
				String[] mTimes = item.times.split(",");
				int size = mTimes.length;
				for (int i = 0; i < size; i++) {
					// A time shared by two schedules keeps the colour of whichever schedule comes
					// later in listCurrentSchedule, because put replaces the earlier value.
					pointMap.put(Integer.parseInt(mTimes[i]), item.color);
				}
			} else {
				pointMap.put(Integer.parseInt(item.times), item.color);
			}
		}
		timeView.updateView(pointMap);
	}

	/**
	 * Adapter over listSchedule; it reports zero rows while the list is null.
	 */
	private final class ScehduleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listSchedule == null ? 0 : listSchedule.size();
		}

		@Override
		public Object getItem(int position) {
			return listSchedule == null ? null : listSchedule.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position, so the id argument in onItemClick equals
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout scheduleView = null;
			// New rows are built by inflating the item layout into a fresh LinearLayout wrapper;
			// recycled rows are that same wrapper, which is why the cast is valid.
			if (convertView == null) {
				scheduleView = new LinearLayout(ProfileScheduleActivity.this);
				LayoutInflater.from(ProfileScheduleActivity.this).inflate(
						R.layout.list_item_profile_schedule, scheduleView, true);
			} else {
				scheduleView = (LinearLayout) convertView;
			}

			LinearLayout layout = (LinearLayout) scheduleView
					.findViewById(R.id.list_item_profile_schedule_layout);
			// Chooses the rounded background by position in the group. With three rows, 0 gets
			// top, 1 gets middle and 2 gets bottom; a single row gets the single background.
			if (listSchedule.size() > 1) {
				if (position == (listSchedule.size() - 1)) {
					layout.setBackgroundResource(R.drawable.pro_bottom_bg);
				} else if (position == 0)
					layout.setBackgroundResource(R.drawable.pro_top_bg);
				else {
					layout.setBackgroundResource(R.drawable.pro_middle_bg);
				}
			} else
				layout.setBackgroundResource(R.drawable.pro_single_bg);

			ScheduleItem scheduleItem = (ScheduleItem) getItem(position);
			ImageView iv_color = (ImageView) scheduleView
					.findViewById(R.id.iv_pro_schedule_color);
			TextView tv_name = (TextView) scheduleView
					.findViewById(R.id.tv_pro_schedule_name);
			TextView tv_repeat = (TextView) scheduleView
					.findViewById(R.id.tv_pro_schedule_repeat);
			TextView tv_times = (TextView) scheduleView
					.findViewById(R.id.tv_pro_schedule_times);

			iv_color.setBackgroundColor(scheduleItem.color);
			tv_name.setText(scheduleItem.name);
			tv_repeat.setText(scheduleItem.getRepeat());
			tv_times.setText(scheduleItem.getTimes());

			return scheduleView;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initData; without it the receiver would leak after the
		// activity is destroyed.
		unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Starts with the current day of the week.
	 */
	private void initDay() {
		day = Util.getCurrentDay();
	}

	/**
	 * With isNeedFlipper true, the label goes into whichever title view is currently hidden and
	 * isFirstView is toggled. The first flip writes tv_day_2, the next writes tv_day_1, and so on.
	 * With false, only tv_day_1 is set.
	 */
	private void changeDay(boolean isNeedFlipper) {
		if (isNeedFlipper) {
			if (isFirstView) {
				isFirstView = false;
				tv_day_2.setText(getResources().getStringArray(R.array.items_date)[day]);
			} else {
				isFirstView = true;
				tv_day_1.setText(getResources().getStringArray(R.array.items_date)[day]);
			}
		} else {
			tv_day_1.setText(getResources().getStringArray(R.array.items_date)[day]);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Looks up the tapped schedule by position in listSchedule, the same list the adapter
		// shows.
		mTargetItem = listSchedule.get(position);
		Intent intent = new Intent(this, AddNewScheduleActivity.class);
		intent.putExtra(Constant.EXTRA_PROFILE_SCHEDULE_ID,
				mTargetItem.id);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The statistics collector and analytics agent are told of pause and resume in step with
		// the activity lifecycle.
		com.vellazo.sdk.statistics.Collector.onPause(this);
        MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.vellazo.sdk.statistics.Collector.onResume(this);
        MobclickAgent.onResume(this);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened here and closed in onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
