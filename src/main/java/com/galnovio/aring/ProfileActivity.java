/*
 * Shows the stored profiles in a list, under a header that names the next scheduled switch and the
 * profile the schedule has made active. The list is read from DBUtil at creation and read again on
 * each profile-update broadcast. An apply-config broadcast only refreshes the header. The manage
 * button flips the shared isEditView flag, which the inner adapter reads in each getView to show
 * rows in select mode or edit/delete mode. Row buttons carry their position as a tag so clicks map
 * back into listProfile, and selecting a profile stores it, refreshes the header, broadcasts an
 * update and then applies the profile.
 */
package com.galnovio.aring;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.TimeItem;
import com.galnovio.aring.ui.ProfileEditActivity;
import com.galnovio.aring.ui.ProfileScheduleActivity;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.PrefUtil;
import com.galnovio.aring.util.ProfileUtil;
import com.galnovio.aring.util.Util;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class ProfileActivity extends Activity implements OnClickListener, ProfileUtil.WifiStateListener {
	/**
	 * Shared by the activity and the adapter. When false, each row shows a select button and
	 * setting icons. When true, each row shows edit (plus delete for custom profiles), and the top
	 * select button is swapped for the schedule edit button.
	 */
	private boolean isEditView = false;
	private ListView lv_profile;
	private Button btn_manage;
	private Button btn_add;
	/**
	 * Replaced as a whole on each profile-update broadcast. The adapter reads this field directly,
	 * and a null list makes getCount return zero.
	 */
	private List<ProfileItem> listProfile;
	private Button btn_top_edit;
	private Button btn_top_select;
	private TextView tv_next;
	private TextView tv_scheduled;

	/**
	 * This activity sends both actions itself, so its own clicks also arrive here. On a profile
	 * update the whole list is read again from the database before the list view is invalidated.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Constant.BROADCAST_PROFILE_UPDATE)) {
				listProfile = DBUtil.getProfileList(ProfileActivity.this);
				updateListView();
			} else if (action.equals(Constant.BROADCAST_APPLY_CONFIG)) {
				updateScheduleView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Collector.onError(this);
		PrefUtil.init(this);
		setContentView(R.layout.activity_profile);
		// initData must run before initView because the adapter set in initView reads listProfile.
		// The receiver registered there is unregistered in onDestroy.
		initData();
		initView();
	}

	private void initView() {
		// profile list.
		lv_profile = (ListView) findViewById(R.id.lv_profile);
		lv_profile.setAdapter(new ProfileAdapter());
		btn_manage = (Button) findViewById(R.id.btn_pro_manage);
		btn_manage.setOnClickListener(this);
		btn_add = (Button) findViewById(R.id.btn_pro_add);
		btn_add.setOnClickListener(this);
		// top view btn.
		btn_top_edit = (Button) findViewById(R.id.btn_pro_top_edit);
		btn_top_edit.setOnClickListener(this);
		btn_top_select = (Button) findViewById(R.id.btn_pro_top_select);
		btn_top_select.setOnClickListener(this);
		tv_next = (TextView) findViewById(R.id.tv_pro_next);
		tv_scheduled = (TextView) findViewById(R.id.tv_pro_scheduled_name);

		// updateTopSelectBtn also sends the recompute-timer broadcast, so opening this screen
		// sends one.
		updateTopSelectBtn();
		updateScheduleView();
	}

	private void initData() {
		listProfile = DBUtil.getProfileList(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BROADCAST_PROFILE_UPDATE);
		filter.addAction(Constant.BROADCAST_APPLY_CONFIG);
		registerReceiver(mBroadcastReceiver, filter);
	}

	/**
	 * The header has two states, set by the config flag from DBUtil.getConfig. When the flag is
	 * off, the scheduled name is cleared and a hint to select the schedule is shown. When it is
	 * on, Util fills a TimeItem with the next switch and the current profile. A value of -1 in
	 * nextTime or nextProfileid means no upcoming switch, and -1 in currentProfileId means no
	 * profile is active.
	 */
	private void updateScheduleView() {
		boolean isSelected = DBUtil.getConfig(this);
		if (isSelected) {
			TimeItem timeItem = new TimeItem();
			Util.getNextTime(this, timeItem);
			Util.getCurrentTime(this, timeItem);
			if (timeItem.nextTime != -1 && timeItem.nextProfileid != -1) {
				ProfileItem item = DBUtil.getProfile(this,
						timeItem.nextProfileid);
				// nextTime is split as minutes into hour and minute, e.g. 545 gives 9:05.
				int hour = timeItem.nextTime / 60;
				int minute = timeItem.nextTime % 60;
				// nextDay indexes the items_day string array, so it must fall inside that array.
				// For example, a profile named Work with nextTime 545 gives "Work at 9:05, "
				// followed by the day entry.
				String str = String
						.format("%s at %d:%02d, %s",
								item.name,
								hour,
								minute,
								getResources().getStringArray(R.array.items_day)[timeItem.nextDay]);
				tv_next.setText(str);
			} else {
				tv_next.setText(R.string.hint_profile_schedule_time);
			}
			if (timeItem.currentProfileId != -1) {
				ProfileItem item = DBUtil.getProfile(this,
						timeItem.currentProfileId);
				tv_scheduled.setText(item.name);
			} else {
				tv_scheduled.setText("");
			}
		} else {
			tv_scheduled.setText("");
			tv_next.setText(R.string.hint_profile_schedule_select);
		}
	}

	/**
	 * Sends the recompute-timer broadcast before reading the config, so every selection or config
	 * change that calls this method asks for the timer to be recomputed. The button then shows
	 * selected in red or select in black.
	 */
	private void updateTopSelectBtn() {
		Intent intent = new Intent(Constant.BROADCAST_RECOMPUTE_TIMER);
		sendBroadcast(intent);
		boolean isSelected = DBUtil.getConfig(this);
		btn_top_select.setText(isSelected ? R.string.pro_selected
				: R.string.pro_select);
		btn_top_select.setTextColor(isSelected ? Color.RED : Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pro_manage:
			onClickManage(v);
			break;
		case R.id.btn_pro_add:
			onClickAdd();
			break;
		case R.id.btn_pro_top_select:
			onClickTopSelect();
			break;
		case R.id.btn_pro_top_edit:
			onClickTopEdit();
			break;
		default:
			break;
		}
	}

	private void onClickTopEdit() {
		Intent intent = new Intent(ProfileActivity.this,
				ProfileScheduleActivity.class);
		startActivity(intent);
	}

	/**
	 * Toggles the schedule config, then refreshes the button and broadcasts an update. This
	 * activity's own receiver picks up the broadcast and reloads the list, and the header is
	 * redrawn last.
	 */
	private void onClickTopSelect() {
		DBUtil.changeConfig(this);
		updateTopSelectBtn();
		Intent intent = new Intent(Constant.BROADCAST_PROFILE_UPDATE);
		sendBroadcast(intent);
		updateScheduleView();
	}

	/**
	 * Changes only view state and loads no data. Invalidating the list makes each row run getView
	 * again against the new flag.
	 */
	private void onClickManage(View v) {
		isEditView = !isEditView;
		btn_manage.setText(isEditView ? R.string.pro_done : R.string.pro_manage);
		btn_top_edit.setVisibility(isEditView ? View.VISIBLE : View.GONE);
		btn_top_select.setVisibility(isEditView ? View.GONE : View.VISIBLE);
		updateListView();
	}

	private void onClickAdd() {
		Intent intent = new Intent(ProfileActivity.this,
				ProfileEditActivity.class);
		startActivity(intent);
	}

	private void updateListView() {
		ProfileAdapter adapter = (ProfileAdapter) lv_profile.getAdapter();
		// Invalidating makes the list rebuild its rows from the current listProfile.
		adapter.notifyDataSetInvalidated();
	}

	// list adapter.
	private final class ProfileAdapter extends BaseAdapter implements
			OnClickListener {
		/**
		 * The row count follows listProfile. Item ids are plain positions, so they change whenever
		 * the list is reloaded.
		 */
		public int getCount() {
			return (listProfile == null ? 0 : listProfile.size());
		}

		public Object getItem(int position) {
			return (listProfile == null ? null : listProfile.get(position));
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout profileView;
			// On first use, a LinearLayout wrapper is created and the row layout is inflated into
			// it. Recycled views are reused as they are, so every child state below is set on each
			// call, not only on creation.
			if (convertView == null) {
				profileView = new LinearLayout(ProfileActivity.this);
				LayoutInflater vi = LayoutInflater
						.from(ProfileActivity.this);
				vi.inflate(R.layout.list_item_profile, profileView, true);
			} else {
				profileView = (LinearLayout) convertView;
			}

			LinearLayout linearLayout = (LinearLayout) profileView
					.findViewById(R.id.list_item_profile_layout);
			// Picks each row's background by position so the rows look grouped. With three rows,
			// position 0 gets the top drawable, 1 the middle and 2 the bottom, and a single row
			// gets the single drawable.
			if (listProfile.size() > 1) {
				if (position == listProfile.size() - 1) {
					linearLayout
							.setBackgroundResource(R.drawable.pro_bottom_bg);
				} else if (position == 0) {
					linearLayout.setBackgroundResource(R.drawable.pro_top_bg);
				} else {
					linearLayout
							.setBackgroundResource(R.drawable.pro_middle_bg);
				}
			} else {
				linearLayout.setBackgroundResource(R.drawable.pro_single_bg);
			}

			ProfileItem profileItem = (ProfileItem) getItem(position);

			TextView tv_profile_name = (TextView) profileView
					.findViewById(R.id.tv_pro_name);
			TextView tv_profile_description = (TextView) profileView
					.findViewById(R.id.tv_pro_description);
			LinearLayout iv_set_layout = (LinearLayout) profileView
					.findViewById(R.id.iv_set_layout);
			ImageView iv_profile_effect = (ImageView) profileView
					.findViewById(R.id.iv_pro_ringtone);
			ImageView iv_profile_screen = (ImageView) profileView
					.findViewById(R.id.iv_pro_display);
			ImageView iv_profile_wireless = (ImageView) profileView
					.findViewById(R.id.iv_pro_wireless);
			Button btn_profile_select = (Button) profileView
					.findViewById(R.id.btn_pro_select);
			// Each of the three buttons gets the row position as its tag and the adapter itself as
			// its click handler. The handlers parse the tag back into an index into listProfile,
			// which is only valid until the list is reloaded.
			btn_profile_select.setOnClickListener(this);
			btn_profile_select.setTag(position);
			Button btn_profile_delete = (Button) profileView
					.findViewById(R.id.btn_pro_delete);
			btn_profile_delete.setOnClickListener(this);
			btn_profile_delete.setTag(position);
			Button btn_profile_edit = (Button) profileView
					.findViewById(R.id.btn_pro_edit);
			btn_profile_edit.setOnClickListener(this);
			btn_profile_edit.setTag(position);

			tv_profile_name.setText(profileItem.name);
			tv_profile_description.setText(profileItem.getDescription());

			// In edit mode only custom profiles can be deleted, so built-in ones show just the
			// edit button. Both branches set every visibility because a recycled row may still
			// carry the other mode's state.
			if (isEditView) {
				btn_profile_delete
						.setVisibility(profileItem.isCustom ? View.VISIBLE
								: View.GONE);
				btn_profile_edit.setVisibility(View.VISIBLE);

				iv_set_layout.setVisibility(View.GONE);
				btn_profile_select.setVisibility(View.GONE);
			} else {
				btn_profile_delete.setVisibility(View.GONE);
				btn_profile_edit.setVisibility(View.GONE);

				iv_set_layout.setVisibility(View.VISIBLE);
				btn_profile_select.setVisibility(View.VISIBLE);
				if (profileItem.isSelected) {
					btn_profile_select.setText(R.string.pro_selected);
					btn_profile_select.setTextColor(Color.RED);
				} else {
					btn_profile_select.setText(R.string.pro_select);
					btn_profile_select.setTextColor(Color.BLACK);
				}
				iv_profile_effect.setImageResource(profileItem.isSetRingtone ? R.drawable.ic_ringtone_true
						: R.drawable.ic_ringtone_false);
				iv_profile_screen.setImageResource(profileItem.isSetDisplay ? R.drawable.ic_display_true
						: R.drawable.ic_display_false);
				iv_profile_wireless
						.setImageResource(profileItem.isSetWireless ? R.drawable.ic_wireless_true
								: R.drawable.ic_wireless_false);
			}
			return profileView;
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_pro_select:
				onClickSelect(v);
				break;
			case R.id.btn_pro_delete:
				onClickDelete(v);
				break;
			case R.id.btn_pro_edit:
				onClickEdit(v);
				break;
			default:
				break;
			}
		}

		/**
		 * Does nothing if the profile is already selected. Otherwise the selection is stored
		 * first, then the button and header are refreshed and the update broadcast makes the
		 * receiver reload the list. Finally ProfileUtil applies the profile, with this activity
		 * passed as the wifi listener.
		 */
		private void onClickSelect(View v) {
			ProfileItem item = listProfile.get(Integer.parseInt(v.getTag()
					.toString()));
			int id = item.id;
			if (!item.isSelected) {
				DBUtil.onClickSelect(ProfileActivity.this, id);
				updateTopSelectBtn();
				updateScheduleView();
				Intent intent = new Intent(Constant.BROADCAST_PROFILE_UPDATE);
				sendBroadcast(intent);
				ProfileUtil.applyProfile(ProfileActivity.this, item,
						ProfileActivity.this);
			}
		}

		/**
		 * Deletes by database id, not by position. The list is refreshed only when the update
		 * broadcast reaches this activity's receiver.
		 */
		private void onClickDelete(View v) {
			ProfileItem item = listProfile.get(Integer.parseInt(v.getTag()
					.toString()));
			int id = item.id;
			DBUtil.deleteProfile(ProfileActivity.this, id);
			Intent intent = new Intent(Constant.BROADCAST_PROFILE_UPDATE);
			sendBroadcast(intent);
		}

		/**
		 * Opens the editor with the profile id as an extra, whereas onClickAdd opens the same
		 * editor with no id.
		 */
		private void onClickEdit(View v) {
			Intent intent = new Intent(ProfileActivity.this,
					ProfileEditActivity.class);
			ProfileItem item = listProfile.get(Integer.parseInt(v.getTag()
					.toString()));
			int id = item.id;
			intent.putExtra(Constant.EXTRA_PROFILE_ID, id);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in initData.
		unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void wifiChangedFailed(int on) {
		System.out.println("wifi turn on false!!");
	}

	@Override
	public void wifiChangedSuccess(int state) {
		System.out.println("wifi turn on true!!");
	}

	/**
	 * Pause and resume are forwarded to two analytics calls, while start and stop open and close
	 * the session of a third.
	 */
	protected void onPause() {
		super.onPause();
		Collector.onPause(this);
		MobclickAgent.onPause(this);
	};

	protected void onResume() {
		super.onResume();
		Collector.onResume(this);
		MobclickAgent.onResume(this);
	};

	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
