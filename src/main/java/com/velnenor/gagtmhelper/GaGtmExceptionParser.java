package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.analytics.ExceptionParser;
import com.google.android.gms.analytics.ExceptionReporter;

/**
 * Gives the uncaught exceptions that Google Analytics reports a description that locates them:
 * the exception, its message and the frame that threw it, with the thread's name.
 */
public class GaGtmExceptionParser implements ExceptionParser {

    private GaGtmExceptionParser() {
    }

    /**
     * Takes effect when a tracker reports uncaught exceptions (ga_reportUncaughtExceptions), which
     * installs its ExceptionReporter as the default handler; otherwise nothing is reported and
     * nothing changes.
     */
    public static void enableExceptionParsing(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof ExceptionReporter) {
            ((ExceptionReporter) handler).setExceptionParser(new GaGtmExceptionParser());
        }
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.getClass().getName());
        if (root.getMessage() != null) {
            sb.append(": ").append(root.getMessage());
        }
        StackTraceElement[] trace = root.getStackTrace();
        if (trace.length > 0) {
            sb.append(" at ").append(trace[0]);
        }
        return sb.append(" {").append(threadName).append('}').toString();
    }
}
