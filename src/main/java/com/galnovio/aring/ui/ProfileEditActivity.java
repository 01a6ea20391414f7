/*
 * Lets the user edit one profile: a stored profile picked by id, or a new one read from the
 * current system settings. Each profile holds ringtone, volume, display, network and Bluetooth
 * choices. onCreate looks up the views, loads the profile into oldProfile and copies it onto the
 * screen. From then on, every checkbox, seek bar and dialog callback writes straight into that one
 * ProfileItem and mirrors the change in its row. Save validates the object, inserts or updates it
 * through DBUtil, broadcasts BROADCAST_PROFILE_UPDATE and closes. Picks and text entry go through
 * Activity-managed dialogs built by DialogUtil, which call back with the integer dialog id they
 * were created with.
 */
package com.galnovio.aring.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.vellazo.sdk.statistics.Collector;
import com.galnovio.aring.Constant;
import com.galnovio.aring.R;
import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.model.RingtoneItem;
import com.galnovio.aring.util.DBUtil;
import com.galnovio.aring.util.DialogUtil;
import com.galnovio.aring.util.ProfileUtil;
import com.mobclick.android.MobclickAgent;

import java.util.List;
import java.util.Map;

/**
 * Registers itself as the listener for every widget and dialog, so each callback switches on a
 * view id or dialog id to find the field to change.
 */
public class ProfileEditActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		View.OnClickListener, DialogUtil.ListDialogListener,
		DialogUtil.InputDialogListener {

	/**
	 * Upper bounds of the three seek bars; each bar runs from 0 to its max, and a stored value
	 * above the max is clamped when shown.
	 */
	private static final int MAX_BRIGHTNESS = 255;
	private static final int MAX_VOLUME = 7;
	private static final int MAX_MEDIA_VOLUME = 15;
	/**
	 * Dialog ids go both to showDialog and to DialogUtil, which passes them back to onListDialogOK
	 * and onInputDialogOK, so every value must be distinct.
	 */
	private static final int DIALOG_SHOW_PHONE_RINGTONE = 0;
	private static final int DIALOG_SHOW_MESSAGING_RINGTONE = 1;
	private static final int DIALOG_SHOW_EMAIL_RINGTONE = 2;
	private static final int DIALOG_SHOW_ALARM_RINGTONE = 3;
	private static final int DIALOG_SHOW_NOTIFICATION_RINGTONE = 4;
	private static final int DIALOG_SHOW_SCREEN_TIMEOUT = 5;
	private static final int DIALOG_SHOW_WIFI_SLEEP_POLICY = 6;
	private static final int DIALOG_INPUT_IP_ADDRESS = 7;
	private static final int DIALOG_INPUT_NETMASK = 8;
	private static final int DIALOG_INPUT_DNS1 = 9;
	private static final int DIALOG_INPUT_DNS2 = 10;
	private static final int DIALOG_INPUT_NAME = 11;
	private static final int DIALOG_HINT_INPUT_NAME = 12;
	private static final int DIALOG_INPUT_GATEWAY = 13;

	private CheckBox cb_ringtone;

	private SeekBar sbar_ringer_volume;
	private SeekBar sbar_media_volum;
	private LinearLayout ringtone_title_layout;
	private LinearLayout ringtone_content_layout;

	private CheckBox cb_silent_mode;
	private CheckBox cb_phone_vibrate;
	private LinearLayout phone_ringtone_layout;
	private LinearLayout silent_mode_title_layout;
	private LinearLayout silent_mode_content_layout;

	private LinearLayout messaging_ringtone_layout;
	private LinearLayout email_ringtone_layout;
	private LinearLayout alarm_ringtone_layout;
	private LinearLayout notification_ringtone_layout;

	private CheckBox cb_use_static_ip;
	private LinearLayout ip_address_layout;
	private LinearLayout netmask_layout;
	private LinearLayout gateway_layout;
	private LinearLayout dns1_layout;
	private LinearLayout dns2_layout;
	private LinearLayout use_static_title_layout;
	private LinearLayout use_static_content_layout;

	private CheckBox cb_use_2g;
	private CheckBox cb_wireless;
	private CheckBox cb_enable_network;
	private CheckBox cb_data_roaming;
	private CheckBox cb_wifi;
	private CheckBox cb_blutooth;
	private CheckBox cb_blutooth_discoverable;
	private CheckBox cb_contact;

	private CheckBox cb_display;
	private CheckBox cb_orientation;
	private CheckBox cb_animation;
	private SeekBar sbar_brightness;
	private TextView tv_screen_timeout;
	private LinearLayout display_title_layout;
	private LinearLayout display_content_layout;

	private Button btn_back;
	private Button btn_save;
	private TextView tv_top_name;
	private TextView tv_name;
	private TextView tv_phone_ringtone;
	private TextView tv_messaging_ringtone;
	private TextView tv_email_ringtone;
	private TextView tv_alarm_ringtone;
	private TextView tv_notification_ringtone;

	private LinearLayout screen_timeout_layout;
	private LinearLayout wifi_sleep_policy_layout;
	private LinearLayout profile_name_layout;
	private TextView tv_wifi_sleep_policy;

	private TextView tv_ip_address;
	private TextView tv_netmask;
	private TextView tv_gateway;
	private TextView tv_dns1;
	private TextView tv_dns2;

	private LinearLayout wireless_title_layout;
	private LinearLayout wireless_content_layout;
	private LinearLayout enable_network_title_layout;
	private LinearLayout enable_network_content_layout;
	private LinearLayout wifi_title_layout;
	private LinearLayout wifi_content_layout;
	private LinearLayout bluetooth_title_layout;
	private LinearLayout bluetooth_content_layout;
	private LinearLayout contact_content_layout;

	/**
	 * The single working copy of the profile; every listener mutates it in place and onClickSave
	 * persists it, so edits exist only here until saved.
	 */
	private ProfileItem oldProfile;
	/**
	 * Scratch data shared by the ringtone cases of onCreateDialog and onListDialogOK; whichever
	 * dialog built them last owns their contents.
	 */
	private List<RingtoneItem> ringtongList;
	private String[] ringtoneNames;
	private Map<String, Integer> ringtoneMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before initView, because findViewById returns views only from
		// the inflated layout.
		super.onCreate(savedInstanceState);
		Collector.onError(this);
		setContentView(R.layout.activity_profile_edit);
		initView();

		// -1 means no stored profile was requested, which initData treats as "start from the
		// system's current settings".
		int profileId = getIntent().getIntExtra(Constant.EXTRA_PROFILE_ID, -1);
		initData(profileId);

		// Must follow initData: updateViewFromProfile calls setChecked and setProgress, which fire
		// this activity's listeners, and those dereference oldProfile.
		updateViewFromProfile(oldProfile);
	}

	/**
	 * The result is never checked for null, so either source must return a profile or onCreate
	 * fails.
	 */
	private void initData(int profileId) {
		if (profileId != -1) {
			oldProfile = DBUtil.getProfile(this, profileId);
		} else {
			oldProfile = ProfileUtil.getProfileFromSystem(this);
		}

	}

	/**
	 * Copies every editable field of profile onto its widget. Listeners are already attached, so
	 * each setChecked or setProgress that changes a widget's state also writes the same value back
	 * into oldProfile.
	 */
	private void updateViewFromProfile(ProfileItem profile) {
		// One RingtoneItem is reused for the phone, alarm and notification lookups; both id and
		// isInternal are overwritten before each call so no value leaks from the previous lookup.
		RingtoneItem ringtoneItem = new RingtoneItem();
		// Top title
		tv_top_name.setText(profile.name);
		tv_name.setText(profile.name);

		// Profile item
		// -- Ringtone
		cb_ringtone.setChecked(profile.isSetRingtone);
		// Backgrounds and visibility are set here as well as in the listeners. setChecked fires
		// onCheckedChanged only when the state actually changes, so a flag equal to the checkbox's
		// initial state would otherwise keep the layout's default look.
		ringtone_title_layout
				.setBackgroundResource(cb_ringtone.isChecked() ? R.drawable.pro_top_bg
						: R.drawable.pro_single_bg);
		ringtone_content_layout.setVisibility(profile.isSetRingtone ? View.VISIBLE
				: View.GONE);
		// -- Silent mode
		cb_silent_mode.setChecked(profile.isSilent);
		silent_mode_title_layout
				.setBackgroundResource(cb_silent_mode.isChecked() ? R.drawable.pro_bottom_bg
						: R.drawable.pro_middle_bg);
		// Inverted compared with the other sections: when silent mode is on, its content rows are
		// hidden.
		silent_mode_content_layout.setVisibility(profile.isSilent ? View.GONE
				: View.VISIBLE);

		// Ringtones item
		// Phone ringtone
		ringtoneItem.id = profile.phoneRingtoneId;
		// The isInternal flag goes with the id, so the same id can name different ringtones
		// depending on which store it refers to.
		ringtoneItem.isInternal = profile.ringtoneIsInternal;
		tv_phone_ringtone.setText(ProfileUtil.getPhoneRingtoneName(this,
				ringtoneItem));
		// Ringer volume
		sbar_ringer_volume.setProgress(profile.ringerVolume);
		// Media volume
		sbar_media_volum.setProgress(profile.mediaVolume);
		// Vibrate
		cb_phone_vibrate.setChecked(profile.isVibrate);
		// Messaging ringtone
		tv_messaging_ringtone.setText(ProfileUtil.getMessagingRingtoneName(
				this, profile.messagingRingtoneId));
		// Email ringtone
		tv_email_ringtone.setText(ProfileUtil.getEMailRingtoneName(this,
				profile.emailRingtoneId));
		// Alarm
		ringtoneItem.id = profile.alarmRingtoneId;
		// Alarm and notification names are resolved with the same phone-ringtone lookup, only with
		// their own id and isInternal pair.
		ringtoneItem.isInternal = profile.alarmIsInternal;
		tv_alarm_ringtone.setText(ProfileUtil.getPhoneRingtoneName(this,
				ringtoneItem));
		// Notification
		ringtoneItem.id = profile.notificationRingtoneId;
		ringtoneItem.isInternal = profile.notificationIsInternal;
		tv_notification_ringtone.setText(ProfileUtil.getPhoneRingtoneName(this,
				ringtoneItem));

		// Display
		cb_display.setChecked(profile.isSetDisplay);
		display_title_layout
				.setBackgroundResource(cb_display.isChecked() ? R.drawable.pro_top_bg
						: R.drawable.pro_single_bg);
		display_content_layout.setVisibility(profile.isSetDisplay ? View.VISIBLE
				: View.GONE);

		// Auto orientation
		cb_orientation.setChecked(profile.isOrientation);
		// Animation
		cb_animation.setChecked(profile.isAnimation);
		// Brightness
		sbar_brightness.setProgress(profile.brightness);
		// Screen timeout
		tv_screen_timeout.setText(getResources().getStringArray(
				R.array.items_screen_timeout_title)[profile.screen_time_position]);

		// Wireless networks
		cb_wireless.setChecked(profile.isSetWireless);
		wireless_title_layout
				.setBackgroundResource(cb_wireless.isChecked() ? R.drawable.pro_top_bg
						: R.drawable.pro_single_bg);
		wireless_content_layout
				.setVisibility(profile.isSetWireless ? View.VISIBLE
						: View.GONE);

		// Enable network
		cb_enable_network.setChecked(profile.isEnableNetwork);
		// This title uses the middle background when checked and the bottom one when unchecked,
		// matching onEnableNetworkCheckChanged.
		enable_network_title_layout
				.setBackgroundResource(cb_enable_network.isChecked() ? R.drawable.pro_middle_bg
						: R.drawable.pro_bottom_bg);
		enable_network_content_layout
				.setVisibility(profile.isEnableNetwork ? View.VISIBLE
						: View.GONE);

		// Data roaming
		cb_data_roaming.setChecked(profile.isDataRoaming);

		// Use 2G only
		cb_use_2g.setChecked(profile.isUse2G);

		// Wifi network
		cb_wifi.setChecked(profile.isWifi);
		// Wi-Fi only shows or hides its content; its title background is never changed.
		wifi_content_layout.setVisibility(profile.isWifi ? View.VISIBLE
				: View.GONE);

		// Wifi sleep policy
		tv_wifi_sleep_policy.setText(getResources().getStringArray(
				R.array.items_wifi_sleep_policy_title)[profile.wifiSleepPolicy_position]);

		// Use static IP
		cb_use_static_ip.setChecked(profile.isUseStaticIp);
		use_static_content_layout
				.setVisibility(profile.isUseStaticIp ? View.VISIBLE
						: View.GONE);
		// The static-IP texts are filled even while their section is hidden, so turning static IP
		// on shows the stored values at once.
		tv_ip_address.setText(profile.ipAddress);
		tv_netmask.setText(profile.netmask);
		tv_gateway.setText(profile.gateway);
		tv_dns1.setText(profile.dns1);
		tv_dns2.setText(profile.dns2);

		// Bluetooth
		cb_blutooth.setChecked(profile.isBluetooth);
		cb_blutooth_discoverable.setChecked(profile.isBluetoothDiscoverable);
	}

	/**
	 * Looks up every view and attaches listeners. Must run after setContentView and before
	 * updateViewFromProfile, which relies on both the references and the listeners set here.
	 */
	private void initView() {
		profile_name_layout = (LinearLayout) findViewById(R.id.profile_name_layout);
		profile_name_layout.setOnClickListener(this);

		ringtone_title_layout = (LinearLayout) findViewById(R.id.ringtone_title_layout);
		ringtone_content_layout = (LinearLayout) findViewById(R.id.ringtone_content_layout);
		// The silent-mode title is the view with id silent_mode_layout; other title fields follow
		// the same pattern with ids of a different form.
		silent_mode_title_layout = (LinearLayout) findViewById(R.id.silent_mode_layout);
		silent_mode_content_layout = (LinearLayout) findViewById(R.id.silent_mode_content_layout);
		display_title_layout = (LinearLayout) findViewById(R.id.display_title_layout);
		display_content_layout = (LinearLayout) findViewById(R.id.display_content_layout);
		wireless_title_layout = (LinearLayout) findViewById(R.id.wireless_network_title_layout);
		wireless_content_layout = (LinearLayout) findViewById(R.id.wireless_network_content_layout);

		enable_network_title_layout = (LinearLayout) findViewById(R.id.enable_network_layout);
		enable_network_content_layout = (LinearLayout) findViewById(R.id.enable_network_content_layout);

		wifi_title_layout = (LinearLayout) findViewById(R.id.wifi_layout);
		wifi_content_layout = (LinearLayout) findViewById(R.id.wifi_content_layout);
		use_static_title_layout = (LinearLayout) findViewById(R.id.use_static_ip_layout);
		use_static_content_layout = (LinearLayout) findViewById(R.id.use_static_content_layout);

		bluetooth_title_layout = (LinearLayout) findViewById(R.id.bluetooth_layout);
		// bluetooth_content_layout is bound to the discoverable row's container.
		bluetooth_content_layout = (LinearLayout) findViewById(R.id.bluetooth_discoverable_layout);
		contact_content_layout = (LinearLayout) findViewById(R.id.contact_content_layout);

		phone_ringtone_layout = (LinearLayout) findViewById(R.id.phone_ringtone_layout);
		phone_ringtone_layout.setOnClickListener(this);
		messaging_ringtone_layout = (LinearLayout) findViewById(R.id.message_ringtone_layout);
		messaging_ringtone_layout.setOnClickListener(this);

		email_ringtone_layout = (LinearLayout) findViewById(R.id.email_ringtone_layout);
		email_ringtone_layout.setOnClickListener(this);
		alarm_ringtone_layout = (LinearLayout) findViewById(R.id.alarm_ringtone_layout);
		alarm_ringtone_layout.setOnClickListener(this);
		notification_ringtone_layout = (LinearLayout) findViewById(R.id.notification_ringtone_layout);
		notification_ringtone_layout.setOnClickListener(this);

		screen_timeout_layout = (LinearLayout) findViewById(R.id.screen_timeout_layout);
		screen_timeout_layout.setOnClickListener(this);
		wifi_sleep_policy_layout = (LinearLayout) findViewById(R.id.wifi_sleep_layout);
		wifi_sleep_policy_layout.setOnClickListener(this);

		ip_address_layout = (LinearLayout) findViewById(R.id.ip_address_layout);
		ip_address_layout.setOnClickListener(this);
		netmask_layout = (LinearLayout) findViewById(R.id.netmask_layout);
		netmask_layout.setOnClickListener(this);
		gateway_layout = (LinearLayout) findViewById(R.id.gateway_layout);
		gateway_layout.setOnClickListener(this);
		dns1_layout = (LinearLayout) findViewById(R.id.dns1_layout);
		dns1_layout.setOnClickListener(this);
		dns2_layout = (LinearLayout) findViewById(R.id.dns2_layout);
		dns2_layout.setOnClickListener(this);

		// Each checkbox registered here must also have a case in onCheckedChanged, or toggling it
		// changes only its own checked state.
		cb_ringtone = (CheckBox) findViewById(R.id.cb_ringtone);
		cb_ringtone.setOnCheckedChangeListener(this);
		cb_display = (CheckBox) findViewById(R.id.cb_display);
		cb_display.setOnCheckedChangeListener(this);
		cb_wireless = (CheckBox) findViewById(R.id.cb_wireless);
		cb_wireless.setOnCheckedChangeListener(this);
		cb_contact = (CheckBox) findViewById(R.id.cb_contact);
		cb_contact.setOnCheckedChangeListener(this);

		btn_back = (Button) findViewById(R.id.btn_pro_edit_back);
		btn_back.setOnClickListener(this);
		btn_save = (Button) findViewById(R.id.btn_pro_edit_save);
		btn_save.setOnClickListener(this);

		// Two views show the profile name, the top bar and the name row, and each place that
		// changes the name updates both.
		tv_top_name = (TextView) findViewById(R.id.tv_pro_profile_name);
		tv_name = (TextView) findViewById(R.id.tv_pro_edit_name);

		cb_silent_mode = (CheckBox) findViewById(R.id.cb_silent_mode);
		cb_silent_mode.setOnCheckedChangeListener(this);

		tv_phone_ringtone = (TextView) findViewById(R.id.tv_pro_edit_phone_ringtone);
		sbar_ringer_volume = (SeekBar) findViewById(R.id.sbar_ringer_volume);
		// setMax must come before updateViewFromProfile calls setProgress, because setProgress
		// clamps to 0..max. A stored ringerVolume of 10 would show as 7, and onProgressChanged
		// would then write 7 back into oldProfile.
		sbar_ringer_volume.setMax(MAX_VOLUME);
		sbar_ringer_volume.setOnSeekBarChangeListener(this);
		sbar_media_volum = (SeekBar) findViewById(R.id.sbar_media_volume);
		sbar_media_volum.setMax(MAX_MEDIA_VOLUME);
		sbar_media_volum.setOnSeekBarChangeListener(this);
		cb_phone_vibrate = (CheckBox) findViewById(R.id.cb_phone_vibrate);
		cb_phone_vibrate.setOnCheckedChangeListener(this);
		tv_messaging_ringtone = (TextView) findViewById(R.id.tv_pro_edit_messaging_ringtone);
		tv_email_ringtone = (TextView) findViewById(R.id.tv_pro_edit_email_ringtone);
		tv_alarm_ringtone = (TextView) findViewById(R.id.tv_pro_edit_alarm_ringtone);
		tv_notification_ringtone = (TextView) findViewById(R.id.tv_pro_edit_notification_ringtone);

		cb_orientation = (CheckBox) findViewById(R.id.cb_orientation);
		cb_orientation.setOnCheckedChangeListener(this);
		cb_animation = (CheckBox) findViewById(R.id.cb_animation);
		cb_animation.setOnCheckedChangeListener(this);
		sbar_brightness = (SeekBar) findViewById(R.id.sbar_brightness);
		sbar_brightness.setMax(MAX_BRIGHTNESS);
		sbar_brightness.setOnSeekBarChangeListener(this);
		tv_screen_timeout = (TextView) findViewById(R.id.tv_pro_edit_screen_timeout);

		cb_enable_network = (CheckBox) findViewById(R.id.cb_enable_network);
		cb_enable_network.setOnCheckedChangeListener(this);
		cb_data_roaming = (CheckBox) findViewById(R.id.cb_data_roaming);
		cb_data_roaming.setOnCheckedChangeListener(this);
		cb_use_2g = (CheckBox) findViewById(R.id.cb_use_2g);
		cb_use_2g.setOnCheckedChangeListener(this);
		cb_wifi = (CheckBox) findViewById(R.id.cb_wifi);
		cb_wifi.setOnCheckedChangeListener(this);
		tv_wifi_sleep_policy = (TextView) findViewById(R.id.tv_pro_edit_wifi_sleep);
		cb_use_static_ip = (CheckBox) findViewById(R.id.cb_use_static_ip);
		cb_use_static_ip.setOnCheckedChangeListener(this);
		tv_ip_address = (TextView) findViewById(R.id.tv_pro_edit_ip_address);
		tv_netmask = (TextView) findViewById(R.id.tv_pro_edit_netmask);
		tv_gateway = (TextView) findViewById(R.id.tv_pro_edit_gateway);
		tv_dns1 = (TextView) findViewById(R.id.tv_pro_edit_dns1);
		tv_dns2 = (TextView) findViewById(R.id.tv_pro_edit_dns2);

		cb_blutooth = (CheckBox) findViewById(R.id.cb_bluetooth);
		cb_blutooth.setOnCheckedChangeListener(this);
		cb_blutooth_discoverable = (CheckBox) findViewById(R.id.cb_bluetooth_discoverable);
		cb_blutooth_discoverable.setOnCheckedChangeListener(this);
	}

	/**
	 * Routes each checkbox to its handler by view id. An id without a case is ignored, so a new
	 * checkbox needs both a listener in initView and a case here.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_ringtone:
			onRingtongeCheckChanged(isChecked);
			break;
		case R.id.cb_silent_mode:
			onSilentModeCheckChanged(isChecked);
			break;
		case R.id.cb_phone_vibrate:
			onPhoneVibrateCheckChanged(isChecked);
			break;

		case R.id.cb_display:
			onDisplayCheckChanged(isChecked);
			break;
		case R.id.cb_orientation:
			onOrientationCheckChanged(isChecked);
			break;
		case R.id.cb_animation:
			onAnimationCheckChanged(isChecked);
			break;
		case R.id.cb_wireless:
			onWirelessCheckChanged(isChecked);
			break;
		case R.id.cb_enable_network:
			onEnableNetworkCheckChanged(isChecked);
			break;
		case R.id.cb_data_roaming:
			onDataRoamingCheckChanged(isChecked);
			break;
		case R.id.cb_use_2g:
			onUse2gCheckChanged(isChecked);
			break;
		case R.id.cb_wifi:
			onWifiCheckChanged(isChecked);
			break;
		case R.id.cb_use_static_ip:
			onUseStaticIpCheckChanged(isChecked);
			break;
		case R.id.cb_bluetooth:
			onBlutoothCheckChanged(isChecked);
			break;
		case R.id.cb_bluetooth_discoverable:
			onBlutoothDiscoverableCheckChanged(isChecked);
			break;
		case R.id.cb_contact:
			onContactCheckChanged(isChecked);
			break;
		}
	}

	/**
	 * Plain flag handlers copy the new state into oldProfile and change no layout.
	 */
	private void onDataRoamingCheckChanged(boolean isChecked) {
		oldProfile.isDataRoaming = isChecked;
	}

	private void onUse2gCheckChanged(boolean isChecked) {
		oldProfile.isUse2G = isChecked;
	}

	private void onBlutoothDiscoverableCheckChanged(boolean isChecked) {
		oldProfile.isBluetoothDiscoverable = isChecked;
	}

	/**
	 * Keeps the enable-network section in the same look that updateViewFromProfile gives it:
	 * middle background and visible content when checked, bottom background and hidden content
	 * when not.
	 */
	private void onEnableNetworkCheckChanged(boolean isChecked) {
		oldProfile.isEnableNetwork = isChecked;
		if (isChecked) {
			enable_network_title_layout
					.setBackgroundResource(R.drawable.pro_middle_bg);
			enable_network_content_layout.setVisibility(View.VISIBLE);
		} else {
			enable_network_title_layout
					.setBackgroundResource(R.drawable.pro_bottom_bg);
			enable_network_content_layout.setVisibility(View.GONE);
		}
	}

	private void onWifiCheckChanged(boolean isChecked) {
		oldProfile.isWifi = isChecked;
		if (isChecked) {
			wifi_content_layout.setVisibility(View.VISIBLE);
		} else {
			wifi_content_layout.setVisibility(View.GONE);
		}
	}

	private void onUseStaticIpCheckChanged(boolean isChecked) {
		oldProfile.isUseStaticIp = isChecked;
		if (isChecked) {
			use_static_content_layout.setVisibility(View.VISIBLE);
		} else {
			use_static_content_layout.setVisibility(View.GONE);
		}
	}

	private void onBlutoothCheckChanged(boolean isChecked) {
		oldProfile.isBluetooth = isChecked;
	}

	private void onOrientationCheckChanged(boolean isChecked) {
		oldProfile.isOrientation = isChecked;
	}

	private void onAnimationCheckChanged(boolean isChecked) {
		oldProfile.isAnimation = isChecked;
	}

	/**
	 * Same mapping as updateViewFromProfile: checked gives the top background and shows the
	 * content, unchecked gives the single background and hides it.
	 */
	private void onRingtongeCheckChanged(boolean isChecked) {
		oldProfile.isSetRingtone = isChecked;
		if (isChecked) {
			ringtone_title_layout.setBackgroundResource(R.drawable.pro_top_bg);
			ringtone_content_layout.setVisibility(View.VISIBLE);
		} else {
			ringtone_title_layout
					.setBackgroundResource(R.drawable.pro_single_bg);
			ringtone_content_layout.setVisibility(View.GONE);
		}
	}

	private void onDisplayCheckChanged(boolean isChecked) {
		oldProfile.isSetDisplay = isChecked;
		if (isChecked) {
			display_title_layout.setBackgroundResource(R.drawable.pro_top_bg);
			display_content_layout.setVisibility(View.VISIBLE);
		} else {
			display_title_layout
					.setBackgroundResource(R.drawable.pro_single_bg);
			display_content_layout.setVisibility(View.GONE);
		}
	}

	private void onWirelessCheckChanged(boolean isChecked) {
		oldProfile.isSetWireless = isChecked;
		if (isChecked) {
			wireless_title_layout.setBackgroundResource(R.drawable.pro_top_bg);
			wireless_content_layout.setVisibility(View.VISIBLE);
		} else {
			wireless_title_layout
					.setBackgroundResource(R.drawable.pro_single_bg);
			wireless_content_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Changes only the visibility of the contact section; no profile field is read or written for
	 * it, and updateViewFromProfile does not set this checkbox.
	 */
	private void onContactCheckChanged(boolean isChecked) {
		if (isChecked) {
			contact_content_layout.setVisibility(View.VISIBLE);
		} else {
			contact_content_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checked hides the content rows and uses the bottom background, the reverse of the other
	 * section toggles.
	 */
	private void onSilentModeCheckChanged(boolean isChecked) {
		oldProfile.isSilent = isChecked;
		if (isChecked) {
			silent_mode_title_layout
					.setBackgroundResource(R.drawable.pro_bottom_bg);
			silent_mode_content_layout.setVisibility(View.GONE);
		} else {
			silent_mode_title_layout
					.setBackgroundResource(R.drawable.pro_middle_bg);
			silent_mode_content_layout.setVisibility(View.VISIBLE);
		}
	}

	private void onPhoneVibrateCheckChanged(boolean isChecked) {
		oldProfile.isVibrate = isChecked;
	};

	/**
	 * fromUser is ignored, so programmatic setProgress calls in updateViewFromProfile update
	 * oldProfile just as drags do.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.sbar_ringer_volume:
			onRingVolumeProgressChanged(progress);
			break;
		case R.id.sbar_media_volume:
			onMediaVolumeProgressChanged(progress);
			break;

		case R.id.sbar_brightness:
			onBrightnessProgressChanged(progress);
			break;
		}
	}

	/**
	 * The progress is stored as the raw bar value, 0 to MAX_BRIGHTNESS, without conversion.
	 */
	private void onBrightnessProgressChanged(int progress) {
		oldProfile.brightness = progress;
		Log.d("aRing", "Brightness: " + progress);
	}

	private void onRingVolumeProgressChanged(int progress) {
		oldProfile.ringerVolume = progress;
		Log.d("aRing", "Ring volume: " + progress);
	}

	private void onMediaVolumeProgressChanged(int progress) {
		oldProfile.mediaVolume = progress;
		Log.d("aRing", "Media volume: " + progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Dispatches by view id; each row opens its own dialog, and the two buttons save or leave.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pro_edit_back:
			onClickBack();
			break;
		case R.id.btn_pro_edit_save:
			onClickSave();
			break;
		case R.id.profile_name_layout:
			onClickName();
			break;
		case R.id.phone_ringtone_layout:
			onClickPhoneRingtone();
			break;
		case R.id.message_ringtone_layout:
			onClickMessagingRingtone();
			break;
		case R.id.email_ringtone_layout:
			onClickEmailRingtone();
			break;
		case R.id.alarm_ringtone_layout:
			onClickAlarmRingtone();
			break;
		case R.id.notification_ringtone_layout:
			onClickNotificationRingtone();
			break;
		case R.id.screen_timeout_layout:
			onClickScreenTimeout();
			break;
		case R.id.wifi_sleep_layout:
			onClickWifiSleep();
			break;
		case R.id.ip_address_layout:
			onClickIpAddress();
			break;
		case R.id.netmask_layout:
			onClickNetmask();
			break;
		case R.id.gateway_layout:
			onClickGateway();
			break;
		case R.id.dns1_layout:
			onClickDns1();
			break;
		case R.id.dns2_layout:
			onClickDns2();
			break;
		}
	}

	/**
	 * When isValidate fails, nothing is stored and the hint dialog opens instead; its OK handler
	 * calls this method again once a non-empty name is entered.
	 */
	private void onClickSave() {
		if (oldProfile.isValidate()) {
			// An id of -1 marks a profile that is not yet in the database, so it is inserted; any
			// other id updates that row and clears isSelected on it first.
			if (oldProfile.id != -1) {
				oldProfile.isSelected = false;
				DBUtil.updateProfile(this, oldProfile);
			} else {
				DBUtil.insertProfile(this, oldProfile);
			}
			// The broadcast goes out only after a successful write and before finish, so receivers
			// see the stored data.
			Intent intent = new Intent(Constant.BROADCAST_PROFILE_UPDATE);
			sendBroadcast(intent);
			finish();
		} else {
			showDialog(DIALOG_HINT_INPUT_NAME);
		}
	};

	private void onClickName() {
		showDialog(DIALOG_INPUT_NAME);
	}

	private void onClickWifiSleep() {
		showDialog(DIALOG_SHOW_WIFI_SLEEP_POLICY);
	}

	private void onClickIpAddress() {
		showDialog(DIALOG_INPUT_IP_ADDRESS);
	}

	private void onClickNetmask() {
		showDialog(DIALOG_INPUT_NETMASK);
	}

	private void onClickGateway() {
		showDialog(DIALOG_INPUT_GATEWAY);
	}

	private void onClickDns1() {
		showDialog(DIALOG_INPUT_DNS1);
	}

	private void onClickDns2() {
		showDialog(DIALOG_INPUT_DNS2);
	}

	private void onClickScreenTimeout() {
		showDialog(DIALOG_SHOW_SCREEN_TIMEOUT);
	}

	/**
	 * Leaves without saving; changes made to oldProfile are discarded together with the activity.
	 */
	private void onClickBack() {
		finish();
	}

	/**
	 * Each row handler only calls showDialog with its id; onCreateDialog builds the dialog the
	 * first time that id is shown.
	 */
	private void onClickPhoneRingtone() {
		showDialog(DIALOG_SHOW_PHONE_RINGTONE);
	}

	private void onClickMessagingRingtone() {
		showDialog(DIALOG_SHOW_MESSAGING_RINGTONE);
	}

	private void onClickEmailRingtone() {
		showDialog(DIALOG_SHOW_EMAIL_RINGTONE);
	}

	private void onClickAlarmRingtone() {
		showDialog(DIALOG_SHOW_ALARM_RINGTONE);
	}

	private void onClickNotificationRingtone() {
		showDialog(DIALOG_SHOW_NOTIFICATION_RINGTONE);
	}

	/**
	 * Builds the dialog for an id. The Activity calls this only the first time an id is shown and
	 * reuses the dialog afterwards, so the preselected position and prefilled text reflect
	 * oldProfile as it was at that first show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Found by a linear scan that stops at the first entry matching the profile; if nothing
		// matches, the counter ends equal to the list size.
		int currentRingtonePos;
		switch (id) {
		case DIALOG_SHOW_PHONE_RINGTONE:
			ringtongList = ProfileUtil.getPhoneRingtones(this);
			currentRingtonePos = 0;
			// A match needs both id and isInternal, because the same id can appear in both the
			// internal and the external list. For example, with phoneRingtoneId 5 and
			// ringtoneIsInternal true, an external entry with id 5 is skipped and counting
			// continues.
			for (RingtoneItem item : ringtongList) {
				if ((item.id == oldProfile.phoneRingtoneId)
						&& (item.isInternal == oldProfile.ringtoneIsInternal))
					break;
				currentRingtonePos++;
			}
			// The names array is parallel to ringtongList, so index n in the dialog is item n of
			// the list; onListDialogOK relies on that when it maps selectedIndex back to an item.
			ringtoneNames = new String[ringtongList.size()];
			int i = 0;
			for (RingtoneItem item : ringtongList) {
				ringtoneNames[i] = item.name;
				i++;
			}

			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_ringtone),
					ringtoneNames, currentRingtonePos, this);

			break;

		case DIALOG_SHOW_MESSAGING_RINGTONE:
			// The map goes from display name to ringtone id. The position is counted over values()
			// while the names shown come from keySet(), so the preselection is right only while
			// both views iterate the map in the same order.
			ringtoneMap = ProfileUtil.getMessagingRingtoneNames(this);
			currentRingtonePos = 0;
			for (int ringtoneId : ringtoneMap.values()) {
				if (ringtoneId == oldProfile.messagingRingtoneId) {
					break;
				}
				currentRingtonePos++;
			}
			// The names come from the same map instance the position was counted over; the
			// Map<String,Integer> is kept in ringtoneMap for the OK handler to look names up
			// again.
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_notification),
					ringtoneMap.keySet().toArray(new String[ringtoneMap.size()]),
					currentRingtonePos, this);
			break;

		case DIALOG_SHOW_EMAIL_RINGTONE:
			ringtoneMap = ProfileUtil.getEmailRingtoneNames(this);
			currentRingtonePos = 0;
			for (int ringtoneId : ringtoneMap.values()) {
				if (ringtoneId == oldProfile.emailRingtoneId)
					break;
				currentRingtonePos++;
			}
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_notification),
					ringtoneMap.keySet().toArray(new String[ringtoneMap.size()]),
					currentRingtonePos, this);
			break;

		case DIALOG_SHOW_ALARM_RINGTONE:
			// Same steps as the phone case, with the alarm list and the alarm id and internal
			// flag.
			ringtongList = ProfileUtil.getAlarmRingtones(this);
			currentRingtonePos = 0;
			for (RingtoneItem item : ringtongList) {
				if ((item.id == oldProfile.alarmRingtoneId)
						&& (item.isInternal == oldProfile.alarmIsInternal))
					break;
				currentRingtonePos++;
			}
			ringtoneNames = new String[ringtongList.size()];
			int j = 0;
			for (RingtoneItem item : ringtongList) {
				ringtoneNames[j] = item.name;
				j++;
			}
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_alarm),
					ringtoneNames, currentRingtonePos, this);
			break;

		case DIALOG_SHOW_NOTIFICATION_RINGTONE:
			// Same steps as the phone case, with the notification list and its own id and internal
			// flag.
			ringtongList = ProfileUtil.getNotificationRingtones(this);
			currentRingtonePos = 0;
			for (RingtoneItem item : ringtongList) {
				if ((item.id == oldProfile.notificationRingtoneId)
						&& (item.isInternal == oldProfile.notificationIsInternal))
					break;
				currentRingtonePos++;
			}
			ringtoneNames = new String[ringtongList.size()];
			int k = 0;
			for (RingtoneItem item : ringtongList) {
				ringtoneNames[k] = item.name;
				k++;
			}
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_notification),
					ringtoneNames, currentRingtonePos, this);
			break;

		// Screen timeout and Wi-Fi sleep store an index into a fixed string array rather than an
		// id, so the preselected item is the stored position itself.
		case DIALOG_SHOW_SCREEN_TIMEOUT:
			dialog = DialogUtil.createListDialog(this, id,
					getString(R.string.pro_dialog_title_show_screen_timeout),
					getResources()
							.getStringArray(R.array.items_screen_timeout_title),
					oldProfile.screen_time_position, this);
			break;
		case DIALOG_SHOW_WIFI_SLEEP_POLICY:
			dialog = DialogUtil
					.createListDialog(
							this,
							id,
							getString(R.string.pro_dialog_title_show_wifi_sleep_policy),
							getResources()
									.getStringArray(
											R.array.items_wifi_sleep_policy_title),
							oldProfile.wifiSleepPolicy_position, this);
			break;
		case DIALOG_INPUT_IP_ADDRESS:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_ip_address),
					oldProfile.ipAddress, false, this);
			break;
		case DIALOG_INPUT_NETMASK:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_netmask), oldProfile.netmask,
					false, this);
			break;
		case DIALOG_INPUT_DNS1:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_dns1), oldProfile.dns1,
					false, this);
			break;
		case DIALOG_INPUT_DNS2:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_dns2), oldProfile.dns2,
					false, this);
			break;
		case DIALOG_INPUT_NAME:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_profile_input_name),
					oldProfile.name, false, this);
			break;
		// Opened only from onClickSave after validation fails; it edits the same name field as
		// DIALOG_INPUT_NAME but shows a different hint.
		case DIALOG_HINT_INPUT_NAME:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_profile_hint_input_name),
					oldProfile.name, false, this);
			break;

		case DIALOG_INPUT_GATEWAY:
			dialog = DialogUtil.createInputDialog(this, id,
					getString(R.string.hint_input_gateway),
					oldProfile.gateway, false, this);
			break;

		// Any id not handled here is passed to the Activity default.
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void onListDialogCancel(int id, CharSequence[] items) {
	}

	/**
	 * selectedIndex refers to the items array the dialog was built with, so it is used both to
	 * read the display name and to find the chosen entry.
	 */
	@Override
	public void onListDialogOK(int id, CharSequence[] items, int selectedId,
			int selectedIndex) {
		switch (id) {
		case DIALOG_SHOW_PHONE_RINGTONE:
			// selectedIndex indexes the list this dialog's names were built from. Dialogs are
			// reused and another one may have replaced ringtongList, so it is read again.
			ringtongList = ProfileUtil.getPhoneRingtones(this);
			oldProfile.phoneRingtoneId = ringtongList.get(selectedIndex).id;
			oldProfile.ringtoneIsInternal = ringtongList.get(selectedIndex).isInternal;
			tv_phone_ringtone.setText(items[selectedIndex]);
			break;
		// The chosen name is looked up in ringtoneMap to get its id; the result is unboxed into an
		// int field, so the name must be a key of that map.
		case DIALOG_SHOW_MESSAGING_RINGTONE:
			oldProfile.messagingRingtoneId = ringtoneMap
					.get(items[selectedIndex]);
			tv_messaging_ringtone.setText(items[selectedIndex]);
			break;
		case DIALOG_SHOW_EMAIL_RINGTONE:
			oldProfile.emailRingtoneId = ringtoneMap.get(items[selectedIndex]);
			tv_email_ringtone.setText(items[selectedIndex]);
			break;
		case DIALOG_SHOW_ALARM_RINGTONE:
			ringtongList = ProfileUtil.getAlarmRingtones(this);
			oldProfile.alarmRingtoneId = ringtongList.get(selectedIndex).id;
			oldProfile.alarmIsInternal = ringtongList.get(selectedIndex).isInternal;
			tv_alarm_ringtone.setText(items[selectedIndex]);
			break;
		case DIALOG_SHOW_NOTIFICATION_RINGTONE:
			ringtongList = ProfileUtil.getNotificationRingtones(this);
			oldProfile.notificationRingtoneId = ringtongList.get(selectedIndex).id;
			oldProfile.notificationIsInternal = ringtongList.get(selectedIndex).isInternal;
			tv_notification_ringtone.setText(items[selectedIndex]);
			break;

		case DIALOG_SHOW_SCREEN_TIMEOUT:
			// The stored position indexes items_screen_timeout_title, the same array
			// updateViewFromProfile reads, so it must stay below that array's length.
			oldProfile.screen_time_position = selectedIndex;
			tv_screen_timeout.setText(items[selectedIndex]);
			break;
		case DIALOG_SHOW_WIFI_SLEEP_POLICY:
			oldProfile.wifiSleepPolicy_position = selectedIndex;
			tv_wifi_sleep_policy.setText(items[selectedIndex]);
			break;
		}
	}

	@Override
	public void onInputDialogCancel(int id) {
	}

	/**
	 * Every branch stores the entered text in oldProfile and shows it on its row. Only the two
	 * name dialogs look at the value.
	 */
	@Override
	public void onInputDialogOK(int id, String value) {
		switch (id) {
		case DIALOG_INPUT_IP_ADDRESS:
			oldProfile.ipAddress = value;
			tv_ip_address.setText(value);
			break;
		case DIALOG_INPUT_NETMASK:
			oldProfile.netmask = value;
			tv_netmask.setText(value);
			break;
		case DIALOG_INPUT_DNS1:
			oldProfile.dns1 = value;
			tv_dns1.setText(value);
			break;
		case DIALOG_INPUT_DNS2:
			oldProfile.dns2 = value;
			tv_dns2.setText(value);
			break;
		case DIALOG_INPUT_NAME:

			// A non-empty name is shown in both the top bar and the name row.
			if (!TextUtils.isEmpty(value)) {
				oldProfile.name = value;
				tv_top_name.setText(value);
				tv_name.setText(value);
			} else {
				// An empty value is still stored, which clears the name, and the same dialog is
				// shown again until a name is entered or it is cancelled.
				oldProfile.name = value;
				showDialog(DIALOG_INPUT_NAME);
			}
			break;
		case DIALOG_HINT_INPUT_NAME:
			if (!TextUtils.isEmpty(value)) {
				oldProfile.name = value;
				tv_top_name.setText(value);
				tv_name.setText(value);
				// Saving is retried here, so a valid name entered in the hint dialog both updates
				// the views and completes the save the user started.
				onClickSave();
			} else {
				oldProfile.name = value;
				// On empty input the name is cleared and the hint dialog reopens, so the save
				// stays pending until a non-empty name is given.
				showDialog(DIALOG_HINT_INPUT_NAME);
			}
			break;

		case DIALOG_INPUT_GATEWAY:
			oldProfile.gateway = value;
			tv_gateway.setText(value);
			break;
		}
	}

	/**
	 * Analytics hooks are paired by lifecycle stage: pause/resume calls here and in onResume,
	 * session start/end in onStart and onStop.
	 */
	@Override
	protected void onPause() {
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

	/**
	 * The session is opened in onStart and closed in onStop, so it covers the time the activity is
	 * visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
