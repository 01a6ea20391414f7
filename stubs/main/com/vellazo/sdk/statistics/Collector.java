package com.vellazo.sdk.statistics;

import android.content.Context;

/**
 * Stand-in for the statistics collector SDK, whose other classes are not in this tree. It only
 * counts clicks locally; nothing is sent anywhere.
 */
public class Collector {
    private static final java.util.Map<String, Integer> sClicks = new java.util.HashMap<String, Integer>();

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static synchronized void setAppClickCount(String name) {
        Integer count = sClicks.get(name);
        sClicks.put(name, count == null ? 1 : count + 1);
    }
}
