/*
 * uncaughtException can run on any thread, so finish goes through the activity's runOnUiThread
 * instead of being called directly.
 */
package com.jalronex.webrtc.utils;

import android.app.Activity;
import android.util.Log;

/**
 * Uncaught-exception handler of the call screen: logs the exception and finishes the activity on
 * its UI thread.
 */
public class UnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "UnhandledException";
    private final Activity mActivity;

    public UnhandledExceptionHandler(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), e);
        // runOnUiThread runs at once when already on the UI thread and posts otherwise; the
        // handler itself returns without rethrowing.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }
}
