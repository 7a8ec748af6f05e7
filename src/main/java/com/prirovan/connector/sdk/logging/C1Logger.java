/*
 * Forwards each level to android.util.Log under the fixed tag "C1Connector", so all connector
 * output can be filtered by that one tag.
 */
package com.prirovan.connector.sdk.logging;

import android.util.Log;

/**
 * The connector's log, written to {@link Log} under one tag.
 */
public final class C1Logger {

    private static final String TAG = "C1Connector";

    private C1Logger() {
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
