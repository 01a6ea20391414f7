package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the Mobclick analytics library, which no registry serves. It records nothing.
 */
public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
