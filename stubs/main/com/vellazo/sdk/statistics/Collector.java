package com.vellazo.sdk.statistics;

import android.content.Context;

/**
 * Stand-in for the statistics collector SDK, whose other classes are not in this tree. It records
 * and sends nothing.
 */
public class Collector {
    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void setAppClickCount(String name) {
    }
}
