/*
 * Gates Android Log output behind two static flags that enableDebug sets. The first is the
 * "debugLogging" boolean from the default shared preferences, false when absent. The second is
 * AppConfig's allow-debug-logs value. Every overload writes only when both are true.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Debug log class that performs basic logging, only when debug logging is
 * enabled in the preferences and allowed by the app configuration.
 */
public class DebugLog {
    /**
     * Both flags are process-wide snapshots and stay false until enableDebug runs, so earlier
     * calls are dropped.
     */
    private static boolean debugMode;
    private static boolean allowLogs;

    /**
     * config must not be null. Call again after the preference changes, since later edits are not
     * picked up automatically.
     */
    public static void enableDebug(Context context, AppConfig config) {
        debugMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "debugLogging", false);
        allowLogs = config.getAllowDebugLogs();
    }

    public static void d(String tag, String msg) {
        // Logging needs both the user preference and the build configuration. Either one being
        // false silences output.
        if (debugMode && allowLogs) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable t) {
        if (debugMode && allowLogs) {
            Log.d(tag, msg, t);
        }
    }

    public static void w(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable t) {
        if (debugMode && allowLogs) {
            Log.w(tag, msg, t);
        }
    }

    public static void e(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (debugMode && allowLogs) {
            Log.e(tag, msg, t);
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable t) {
        if (debugMode && allowLogs) {
            Log.i(tag, msg, t);
        }
    }

    public static void v(String tag, String msg) {
        if (debugMode && allowLogs) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable t) {
        if (debugMode && allowLogs) {
            Log.v(tag, msg, t);
        }
    }
}
