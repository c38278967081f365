// Stand-in for the Play services stats settings (not served): the stats logging service and the logging-off mode.
package com.google.android.gms.common.stats;

import android.content.ComponentName;

public final class LoggingConstants {
    /** The service that takes logged events; nothing in this app answers it. */
    public static final ComponentName STATS_SERVICE_COMPONENT_NAME = new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.StatsService");
    /** The mode that turns logging off. */
    public static final int LOG_LEVEL_OFF = 0;
}
