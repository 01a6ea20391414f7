package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library, which no registry serves. It records and sends
 * nothing.
 */
public class FlurryAgent {
    /**
     * Ignores apiKey; Flurry starts a session here.
     */
    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
