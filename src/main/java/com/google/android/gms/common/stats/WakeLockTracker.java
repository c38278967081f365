/*
 * Sends wake lock events to a stats service as an Intent extra when logging is enabled. The log
 * level is read once on first use and cached in a static field. A lookup that fails with
 * SecurityException, or a process that is not package side, leaves logging off.
 */
package com.google.android.gms.common.stats;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.util.ClientLibraryUtils;
import com.google.android.gms.common.util.DeviceStateUtils;

import java.util.List;

public final class WakeLockTracker {
    private static String TAG = "WakeLockTracker";
    private static WakeLockTracker instance = new WakeLockTracker();
    private static Integer logLevel = null;

    public static WakeLockTracker getInstance() {
        return instance;
    }

    public static void registerEvent(Context context, String key, int eventType, String wakeLockName, String secondaryName, int wakeLockType, List<String> packages, long timeout) {
        // Computed on the first call and reused by every later call.
        if (logLevel == null) {
            logLevel = getLogLevel();
        }
        // A mode equal to LoggingConstants.LOG_LEVEL_OFF turns logging off entirely.
        if (logLevel.intValue() != LoggingConstants.LOG_LEVEL_OFF) {
            // Events without a key are logged as errors and dropped.
            if (TextUtils.isEmpty(key)) {
                Log.e(TAG, "missing wakeLock key. " + key);
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // Only event types 7, 8, 10 and 11 are sent; any other type is dropped without a
            // message.
            if (7 == eventType || 8 == eventType || 10 == eventType || 11 == eventType) {
                WakeLockEvent wakeLockEvent = new WakeLockEvent(currentTimeMillis, eventType, wakeLockName, wakeLockType, packages, key, SystemClock.elapsedRealtime(), DeviceStateUtils.getDeviceState(context), secondaryName, context.getPackageName(), DeviceStateUtils.getPowerPercentage(context), timeout);
                try {
                    // A failure to start the service is caught and reported with Log.wtf instead
                    // of reaching the caller.
                    context.startService(new Intent().setComponent(LoggingConstants.STATS_SERVICE_COMPONENT_NAME).putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", wakeLockEvent));
                } catch (Exception e) {
                    Log.wtf(TAG, e);
                }
            }
        }
    }

    public static void registerReleaseEvent(Context context, String key, String wakeLockName, String secondaryName, int wakeLockType, List<String> packages) {
        // Release events use event type 8 and a zero timeout.
        registerEvent(context, key, 8, wakeLockName, secondaryName, wakeLockType, packages, 0L);
    }

    private static int getLogLevel() {
        try {
            // Reads the configured level only when running package side; otherwise logging is off.
            return ClientLibraryUtils.isPackageSide() ? G.wakeLocks.level.get().intValue() : LoggingConstants.LOG_LEVEL_OFF;
        } catch (SecurityException e) {
            return LoggingConstants.LOG_LEVEL_OFF;
        }
    }
}
