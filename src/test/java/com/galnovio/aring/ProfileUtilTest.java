/*
 * Calls ProfileUtil.applyProfile and its readers directly against shadowed system settings, audio,
 * Wi-Fi and the broadcast record, to pin down how a profile's flags map to system state. Each test
 * sets a starting state, applies a hand-built ProfileItem and reads the services back. The no-op
 * listener lets applyProfile run without anything reacting to Wi-Fi results.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.galnovio.aring.model.ProfileItem;
import com.galnovio.aring.util.ProfileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ProfileUtilTest {
    private Context context;
    /**
     * Both callbacks are empty, so Wi-Fi outcomes are neither checked nor waited for.
     */
    private final ProfileUtil.WifiStateListener ignore = new ProfileUtil.WifiStateListener() {
        public void wifiChangedFailed(int state) {
        }

        public void wifiChangedSuccess(int state) {
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void screenTimeoutIsAPositionAndAnUnknownValueIsTheLast() {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        // 60000 ms maps to list position 2. A value outside the list, such as 12345, maps to 5,
        // the last position.
        assertEquals(2, ProfileUtil.getScreenTimeout(context));
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 12345);
        assertEquals(5, ProfileUtil.getScreenTimeout(context));

        ProfileItem display = new ProfileItem();
        display.isSetDisplay = true;
        display.screen_time_position = 1;
        ProfileUtil.applyProfile(context, display, ignore);
        // With isSetDisplay on, position 1 is written back as 30000 ms.
        assertEquals(30000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        Settings.System.putString(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, "1.0");
        // A transition scale of 1.0 reads as animations on.
        assertTrue(ProfileUtil.getAnimation(context));
    }

    @Test
    public void aSilentProfileLeavesRingtonesAndVolumesAlone() {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        ProfileItem silent = new ProfileItem();
        silent.isSetRingtone = true;
        silent.isSilent = true;
        silent.phoneRingtoneId = 5;
        silent.ringerVolume = 7;
        // Silent takes precedence over the ringtone flag. The ringer goes silent, the ring volume
        // stays 3 despite ringerVolume 7, and the default ringtone URI is unchanged despite
        // phoneRingtoneId 5.
        ProfileUtil.applyProfile(context, silent, ignore);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void wirelessWithTheNetworkOffLeavesWifiAlone() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ProfileItem offline = new ProfileItem();
        offline.isSetWireless = true;
        offline.isEnableNetwork = false;
        offline.isWifi = false;
        // With the network off, Wi-Fi stays enabled even though isWifi is false, and airplane mode
        // is announced as on.
        ProfileUtil.applyProfile(context, offline, ignore);
        assertTrue(wifi.isWifiEnabled());
        assertTrue(airplaneModeAnnounced());

        offline.isEnableNetwork = true;
        // Turning the network back on lets isWifi take effect, so Wi-Fi is disabled and the latest
        // airplane-mode broadcast says off.
        ProfileUtil.applyProfile(context, offline, ignore);
        assertFalse(wifi.isWifiEnabled());
        assertFalse(airplaneModeAnnounced());
    }

    /**
     * Reads the state extra of the most recent airplane-mode broadcast, defaulting to false when
     * the extra is absent. If no such broadcast was sent at all, last stays null and the call
     * fails.
     */
    private boolean airplaneModeAnnounced() {
        Intent last = null;
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction()) ? intent : last;
        }
        return last.getBooleanExtra("state", false);
    }
}
