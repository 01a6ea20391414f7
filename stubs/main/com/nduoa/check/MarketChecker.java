package com.nduoa.check;

import android.app.Activity;
import android.widget.Toast;

/**
 * Stand-in for the market's licence check. No licence server can be reached here, so it always
 * refuses: it tells the user this copy is not licensed and finishes the activity.
 */
public class MarketChecker {
    public static void check(Activity activity) {
        Toast.makeText(activity, "This copy is not licensed.", Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
