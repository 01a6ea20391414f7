/*
 * Holds one profile as public fields grouped into ring, display and setting sections.
 * onAddToDatabase copies them into a ContentValues row keyed by column name. getDescription gives
 * a one-word summary of the ring mode, and isValidate rejects a profile still carrying the default
 * name.
 */
package com.galnovio.aring.model;

import android.content.ContentValues;

public class ProfileItem {
    /**
     * Starts at -1 and is not put by onAddToDatabase.
     */
    public int id = -1;
    
    /**
     * The default name, which isValidate treats as not yet named.
     */
    public String name = "New Profile";
    
    /**
     * Section flags are saved as the ringtone, display and wireless_network columns, and each
     * section's fields are saved whatever its flag holds.
     */
    public boolean isSetRingtone = false;
    
    public boolean isSetDisplay = false;
    
    public boolean isSetWireless = false;
    
    public boolean isSetContact = false;
    
    public boolean isSelected = false;
    
    public boolean isCustom=true;
    
//    ring
    public boolean isSilent = false;
    
    /**
     * Phone, alarm and notification ringtone ids each pair with an internal flag saved in its own
     * _internal column. Messaging and email ids have no such flag.
     */
    public int phoneRingtoneId = 0;
    
    public boolean ringtoneIsInternal = true;
    
    public int ringerVolume = 0;
    
    public int mediaVolume = 0;
    
    public boolean isVibrate = false;
    
    public int messagingRingtoneId = 0;
    
    public int emailRingtoneId = 0;
    
    public int alarmRingtoneId = 0;
    
    public boolean alarmIsInternal =true;
    
    public int notificationRingtoneId = 0;
    
    public boolean notificationIsInternal = true;
    
//    display
    public boolean isOrientation = false;
    
    public boolean isAnimation = false;
    
    public int brightness = 0;
    
    /**
     * Saved as a number under screen_timeout, as wifiSleepPolicy_position is under
     * wifi_sleep_policy.
     */
    public int screen_time_position = 0;
    
    
//    setting
    public boolean isEnableNetwork = false;
    
    public boolean isDataRoaming = false;
    
    public boolean isUse2G = false;
    
    public boolean isWifi = false;
    
    public int wifiSleepPolicy_position;
    
    public boolean isUseStaticIp = false;
    
    /**
     * The static IP strings default to null and are put as null values when not set.
     */
    public String ipAddress;
    
    public String netmask;
    
    public String gateway;
    
    public String dns1;
    
    public String dns2;
    
    public boolean isBluetooth = false;
    
    public boolean isBluetoothDiscoverable = false;
    
    /**
     * Writes into the caller's ContentValues, putting booleans as Boolean values and replacing any
     * key already present.
     */
    public void onAddToDatabase(ContentValues cvAddProfile){
        cvAddProfile.put("name", name);
    	cvAddProfile.put("ringtone", isSetRingtone);
    	cvAddProfile.put("silent_mode",isSilent);
        cvAddProfile.put("phone_ringtone", phoneRingtoneId);
        cvAddProfile.put("phone_ringtone_internal",ringtoneIsInternal);
        cvAddProfile.put("ringer_volume", ringerVolume);
        cvAddProfile.put("media_volume", mediaVolume);
        cvAddProfile.put("phone_vibrate", isVibrate);
        cvAddProfile.put("messaging_ringtone", messagingRingtoneId);
        cvAddProfile.put("email_ringtone", emailRingtoneId);
        cvAddProfile.put("alarm_ringtone", alarmRingtoneId);
        cvAddProfile.put("alarm_ringtone_internal", alarmIsInternal);
        cvAddProfile.put("notification_ringtone", notificationRingtoneId);
        cvAddProfile.put("notification_ringtone_internal", notificationIsInternal);
        
        cvAddProfile.put("display", isSetDisplay);
        cvAddProfile.put("orientation", isOrientation);
        cvAddProfile.put("animation", isAnimation);
        cvAddProfile.put("brightness", brightness);
        cvAddProfile.put("screen_timeout", screen_time_position);
        
        cvAddProfile.put("wireless_network", isSetWireless);
        cvAddProfile.put("enable_network",isEnableNetwork);
        cvAddProfile.put("data_roaming", isDataRoaming);
        cvAddProfile.put("use_2g",isUse2G);
        cvAddProfile.put("wifi", isWifi);
        cvAddProfile.put("wifi_sleep_policy", wifiSleepPolicy_position);
        cvAddProfile.put("use_static_ip", isUseStaticIp);
        cvAddProfile.put("ip_address",ipAddress);
        cvAddProfile.put("netmask",netmask);
        cvAddProfile.put("gateway", gateway);
        cvAddProfile.put("dns1", dns1);
        cvAddProfile.put("dns2",dns2);
        cvAddProfile.put("bluetooth", isBluetooth);
        cvAddProfile.put("bluetooth_discoverable", isBluetoothDiscoverable);
        cvAddProfile.put("selected", isSelected);
        cvAddProfile.put("custom", isCustom);
    }
    
    public String getDescription(){
    	String describe = "Ringtone";
    	// Silent outranks vibrate: with both true the result is "Silent", with only isVibrate true
    	// it is "Vibrate", and with neither it is "Ringtone".
    	if(isSilent){
    		describe = "Silent";
    	}else{
    		if(isVibrate){
    			describe = "Vibrate";
    		}
    	}
    	return describe;
    }
    
    public boolean isValidate(){
        // Compared ignoring case, so "new profile" also returns false.
        return !name.equalsIgnoreCase("New Profile");
    }
}
