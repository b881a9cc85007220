/*
 * Sends all app logging to android.util.Log under TAG. trace and traceValue find their caller from
 * a stack trace that caller builds.
 */
package app.res;

import android.util.Log;

/**
 * Logs under one tag. trace and traceValue name the method that called them, and only when the tag
 * is loggable at VERBOSE, since reading the stack is too slow for list binding.
 */
public class AppLog {
    private static final String TAG = "Seldatra";

    public static void initialize() {
        Log.i(TAG, "Logging started");
    }

    public static void trace() {
        // The check comes before the message is built, so no Throwable or stack trace is created
        // when verbose logging is off.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, caller());
        }
    }

    public static void traceValue(Object value) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, caller() + ": " + value);
        }
    }

    /**
     * Without args the text is logged as it is, so a lone "%" does not throw.
     */
    public static void debug(String format, Object... args) {
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    // Index 0 is this method and 1 the trace method, so 2 is their caller, e.g. "LessonFragment.onPause".
    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        String className = element.getClassName();
        // Keeps only the simple class name after the last dot; a name with no dot gives
        // lastIndexOf -1, so the whole name is kept.
        return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
    }
}
