/*
 * Checks the condition before each step and fails with "timed out" once ten seconds pass; a
 * condition already true returns without running any task.
 */
package com.galnovio.aring;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the main looper one task at a time until a condition holds, for work that finishes on
 * other threads.
 */
public final class Waits {
    public static void until(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // With nothing queued, it sleeps 10 ms so other threads can post work, rather than
            // spinning.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
        }
    }
}
