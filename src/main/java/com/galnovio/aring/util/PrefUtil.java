/*
 * Wraps the app's default SharedPreferences in static getters and setters for a profile id, stored
 * login credentials and several boolean flags. init must run first. Until then, or after clear,
 * most accessors log "pref is null!" and return a fixed fallback, and getEditor returns null.
 * Credentials go through encrypt before storage and decrypt after reading, so the stored strings
 * are Base64 text of the Crypter output. Setters write with commit, so each change is saved
 * synchronously before the method returns.
 */
package com.galnovio.aring.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import com.galnovio.aring.Constant;

public class PrefUtil {
    private static Context sContext = null;
    public static SharedPreferences sPref = null;

    /**
     * Only the first call takes effect. Later calls with another Context are ignored until clear
     * resets both fields.
     */
    public static void init(Context context) {
        if (sContext == null) {
            sContext = context;
            sPref = PreferenceManager.getDefaultSharedPreferences(sContext);
        }
    }

    /**
     * Resets both fields so that a later init can bind a new Context.
     */
    public static void clear() {
        sContext = null;
        sPref = null;
    }

    public static SharedPreferences.Editor getEditor() {
        if (sPref == null) {
            return null;
        }
        return sPref.edit();
    }

    public static final String SHARED_ID_KEY = "com.galnovio.aring.profileId";

    /**
     * Returns -1 both when init has not run and when no id has been stored.
     */
    public static int getProfileId() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return -1;
        }
        return sPref.getInt(Constant.EXTRA_PROFILE_ID, -1);
    }

    public static void setProfileId(int id) {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        SharedPreferences.Editor edit = sPref.edit();
        edit.putInt(Constant.EXTRA_PROFILE_ID, id);
        edit.commit();
    }

    /**
     * Wipes every key in the default preferences but keeps the credentials. They are read and
     * decrypted first, then re-encrypted and rewritten after the clear. If no username was stored,
     * getAHomeUsername yields Constant.DEFAULT_USERNAME, so that default is written back as a real
     * entry unless it is empty.
     */
    public static void restoreDefault() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        String username = getAHomeUsername();
        String password = getAHomePassword();
        SharedPreferences.Editor edit = sPref.edit();
        edit.clear();
        edit.commit();

        setAHomeUsernamePassword(username, password);
    }

    /**
     * Reverses encrypt by Base64-decoding the UTF-8 bytes, then running Crypter.decrypt with the
     * same double-MD5 key. Empty input, or a null from either decoding step, yields "" rather than
     * null.
     */
    private static String decrypt(String encValue) {
        if (TextUtils.isEmpty(encValue)) {
            return "";
        }
        byte[] value = Base64.decodeBase64(Utilities.getUTF8Bytes(encValue));
        if (value == null) {
            return "";
        }
        Crypter crypter = new Crypter();
        // The key is the MD5 of the MD5 of the constant's bytes, a 16-byte digest. It must match
        // the key in encrypt, or stored values cannot be read back.
        value = crypter.decrypt(value, DigestUtils.md5(DigestUtils.md5("PLACEHOLDER_KEY".getBytes())));
        if (value == null) {
            return "";
        }
        return Utilities.getUTF8String(value);
    }

    /**
     * Null passes through as null. Otherwise the result is Base64 text, so it can be stored as a
     * preference string.
     */
    private static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        byte[] encValue = Utilities.getUTF8Bytes(value);
        Crypter crypter = new Crypter();
        encValue = crypter.encrypt(encValue, DigestUtils.md5(DigestUtils.md5("PLACEHOLDER_KEY".getBytes())));
        return Utilities.getUTF8String(Base64.encodeBase64(encValue));
    }

    public static final String P_AHOME_USERNAME = "pref.ahome.username";

    /**
     * Falls back to Constant.DEFAULT_USERNAME when prefs are missing or nothing is stored. A
     * stored value that fails to decrypt gives "" instead.
     */
    public static String getAHomeUsername() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return Constant.DEFAULT_USERNAME;
        }
        String value = sPref.getString(P_AHOME_USERNAME, null);
        if (value == null) {
            return Constant.DEFAULT_USERNAME;
        } else {
            return decrypt(value);
        }
    }

    public static final String P_AHOME_PASSWORD = "pref.ahome.password";

    public static String getAHomePassword() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return "";
        }
        String value = sPref.getString(P_AHOME_PASSWORD, null);
        if (value == null) {
            return "";
        } else {
            return decrypt(value);
        }
    }

    /**
     * Empty or null arguments leave the existing entry untouched, so neither value can be cleared
     * through this method.
     */
    public static void setAHomeUsernamePassword(String username, String password) {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        SharedPreferences.Editor edit = sPref.edit();
        if (!TextUtils.isEmpty(username)) {
            edit.putString(P_AHOME_USERNAME, encrypt(username));
        }
        if (!TextUtils.isEmpty(password)) {
            edit.putString(P_AHOME_PASSWORD, encrypt(password));
        }
        edit.commit();
    }

    public static final String P_REMEMBER_PASSWORD = "pref.remember.password";

    public static boolean shouldRememberPassword() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return false;
        }
        return sPref.getBoolean(P_REMEMBER_PASSWORD, false);
    }

    public static void setRememberPassword(boolean enable) {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        SharedPreferences.Editor edit = sPref.edit();
        edit.putBoolean(P_REMEMBER_PASSWORD, enable);
        edit.commit();
    }

    /**
     * Always returns false and reads no preference.
     */
    public static boolean shouldShowExt() {
        return false;
    }

    public static final String P_SHOW_WELCOME = "pref.show.welcome";

    /**
     * Defaults to true, so the welcome shows until setShowWelcome(false) is stored.
     */
    public static boolean shouldShowWelcome() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return true;
        }
        return sPref.getBoolean(P_SHOW_WELCOME, true);
    }

    public static void setShowWelcome(boolean enable) {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        SharedPreferences.Editor edit = sPref.edit();
        edit.putBoolean(P_SHOW_WELCOME, enable);
        edit.commit();
    }
    
    public static final String P_ENABLE_WORLDTOUR = "pref.enable.worldtour";
    
    /**
     * Defaults to false when the flag is unset or init has not run.
     */
    public static boolean shouldEnableWorldTour() {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return false;
        }
        return sPref.getBoolean(P_ENABLE_WORLDTOUR, false);
    }

    public static void setEnableWorldTour(boolean enable) {
        if (sPref == null) {
            Log.e("aRing", "pref is null!");
            return;
        }
        SharedPreferences.Editor edit = sPref.edit();
        edit.putBoolean(P_ENABLE_WORLDTOUR, enable);
        edit.commit();
    }
}
