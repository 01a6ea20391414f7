/*
 * Checks PrefUtil's stored credentials against the default shared preferences: the defaults, what
 * restoreDefault keeps and resets, and how a stored password it cannot read comes back.
 */
package com.galnovio.aring;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.galnovio.aring.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest {
    private Context context;

    @Before
    public void setUp() {
        // Clearing before init drops any state an earlier test left, so the default username is
        // seen fresh.
        PrefUtil.clear();
        context = RuntimeEnvironment.getApplication();
        PrefUtil.init(context);
    }

    @Test
    public void credentialsSurviveRestoreDefaultAndABadStoredValueReadsEmpty() {
        assertEquals("anonymous", PrefUtil.getAHomeUsername());
        PrefUtil.setAHomeUsernamePassword("fan@example.com", "secret1");
        PrefUtil.setRememberPassword(true);
        // restoreDefault keeps the username and password but turns remember-password back off.
        PrefUtil.restoreDefault();
        assertEquals("fan@example.com", PrefUtil.getAHomeUsername());
        assertEquals("secret1", PrefUtil.getAHomePassword());
        assertFalse(PrefUtil.shouldRememberPassword());

        // commit writes synchronously, so the very next read sees this value. getAHomePassword
        // cannot turn it back into a password and returns it as empty.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PrefUtil.P_AHOME_PASSWORD, "bm26WUNcN0T5qWHhGVJqeFShhFhtOpC6QSxdfwqoCG4agSyq").commit();
        assertEquals("", PrefUtil.getAHomePassword());
    }
}
