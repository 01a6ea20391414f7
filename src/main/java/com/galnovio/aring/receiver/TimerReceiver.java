/*
 * Handles the two broadcasts that drive timed profile switching. On recompute it asks Util for the
 * next switch time and profile, stores that profile id through DBUtil, and sets an RTC_WAKEUP
 * alarm that fires the apply broadcast, or cancels the alarm. On apply it first re-sends recompute
 * so the following alarm gets scheduled. It then loads the stored profile and hands it to
 * ProfileUtil. The wifi result callbacks do nothing.
 */
package com.galnovio.aring.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galnovio.aring.Constant;
import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.TimeItem;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.ProfileUtil;
import com.galnovio.aring.util.Util;

import java.util.Calendar;

/**
 * 定时重计算组件
 */
public class TimerReceiver extends BroadcastReceiver implements ProfileUtil.WifiStateListener {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		System.out.println(action);
		//重新计算
		if(action.equals(Constant.BROADCAST_RECOMPUTE_TIMER)) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			TimeItem timeItem = new TimeItem();
			Util.getNextTime(context, timeItem);
			Util.getCurrentTime(context, timeItem);
			//如果情景模式被去激活
			// With no next time the alarm already set is cancelled; extras play no part in matching.
			if(timeItem.nextTime == -1 || timeItem.nextProfileid == -1) {
				am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(Constant.BROADCAST_APPLY_CONFIG), 0));
				return;
			}
			
			// The stored config flag decides whether the computed alarm is armed or cancelled; the
			// profile id is still recorded either way.
			boolean isApply = DBUtil.getConfig(context);
			Intent mIntent = new Intent(Constant.BROADCAST_APPLY_CONFIG);
			mIntent.putExtra(Constant.EXTRA_PROFILE_ID, timeItem.nextProfileid);
			// This uses the same action and request code 0 as the cancel above, so both calls
			// refer to one alarm slot.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, mIntent, 0);
			
			//记录当前的委托id
			DBUtil.setProfileId(context, timeItem.nextProfileid);
			Calendar c = Util.getCalendar();
			
			// nextTime counts minutes after midnight and nextDate counts days ahead; for example,
			// 450 and 2 give 07:30, two days (172,800,000 ms) later.
			int hour = timeItem.nextTime / 60;
			int minute = timeItem.nextTime % 60;
			int date = timeItem.nextDate;
			// Only hour and minute are overwritten, so the seconds and milliseconds stay as
			// Util.getCalendar returned them.
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			c.setTimeInMillis(c.getTimeInMillis() + date * 24 * 60 * 60 * 1000);
			System.out.println(c.getTime().toGMTString());
			
			if(isApply) {
				am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
			} else {
				am.cancel(pi);
			}

		} else if(action.equals(Constant.BROADCAST_APPLY_CONFIG)) {
			// Recompute is requested before applying, so every fired alarm schedules the next one.
			Intent i = new Intent(Constant.BROADCAST_RECOMPUTE_TIMER);
			context.sendBroadcast(i);

			int profileId = intent.getIntExtra(Constant.EXTRA_PROFILE_ID, -1);
			// The id actually used is the one DBUtil stored during recompute, not the intent
			// extra.
			profileId = DBUtil.getProfileId(context);
			ProfileItem item = DBUtil.getProfile(context, profileId);
			
			ProfileUtil.applyProfile(context, item, this);		
		}
	}
	@Override
	public void wifiChangedFailed(int profileid) {
	}
	@Override
	public void wifiChangedSuccess(int profileid) {
	}
}
