package com.zkteco.android.biometric.core.utils;

import android.util.Log;

/** Stand-in for the reader SDK (see README): the SDK's own log, filtered by android.util.Log priority. */
public final class LogHelper {
    private static volatile int level = Log.INFO;

    private LogHelper() {}

    public static void setLevel(int level) {
        LogHelper.level = level;
    }

    /** Logs for the stand-in itself, at or above the level set. */
    public static void log(int priority, String message) {
        if (priority >= level) Log.println(priority, "FingerprintSensor", message);
    }
}
