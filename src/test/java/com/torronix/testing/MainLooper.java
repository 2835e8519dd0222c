/*
 * MainLooper.waitUntil alternates between idling the paused main looper for the real time elapsed
 * since its previous pass, testing the condition and sleeping 20 ms. The simulated clock therefore
 * keeps pace with the wall clock while background threads run on their own. run is the same loop
 * with a condition that never holds.
 */
package com.torronix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Lets background work (sockets, capturers, timers) go on while the paused main looper runs what
 * it posts: idles the main looper and moves the simulated clock on as much as real time passed.
 */
public final class MainLooper {
    private MainLooper() {
    }

    /** Idles until the condition holds or timeoutMs of real time pass; returns the condition. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            long now = System.currentTimeMillis();
            // The first pass idles for 0 ms and so runs only what is already due; later passes
            // advance by about 20 ms plus the time the idling took.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is tested before the timeout, so one that holds on the final pass
            // still returns true, and a timeout of 0 gives exactly one pass.
            if (now - start >= timeoutMs) {
                return false;
            }
            StandInServer.sleep(20);
        }
    }

    /** Idles for ms of real time. */
    public static void run(long ms) {
        waitUntil(() -> false, ms);
    }
}
