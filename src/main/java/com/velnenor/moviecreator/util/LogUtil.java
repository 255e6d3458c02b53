package com.velnenor.moviecreator.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. It holds no state, so it is safe to call from static
 * initialisers.
 */
public class LogUtil {

    private LogUtil() {
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void printStackTrace(Throwable tr) {
        Log.w("MovieCreator", Log.getStackTraceString(tr));
    }
}
