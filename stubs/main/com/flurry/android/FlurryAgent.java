package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library, which no registry serves. Sessions are only counted
 * here; nothing is sent anywhere.
 */
public class FlurryAgent {
    private static int sessions;

    public static void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static void onEndSession(Context context) {
        sessions--;
    }
}
