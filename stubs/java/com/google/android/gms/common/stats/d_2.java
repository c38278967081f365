// Stand-in for the Play services stats settings (not served): the stats logging service and the logging-off mode.
package com.google.android.gms.common.stats;

import android.content.ComponentName;

public final class d_2 {
    /** The service that takes logged events; nothing in this app answers it. */
    public static final ComponentName a = new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.StatsService");
    /** The mode that turns logging off. */
    public static final int b = 0;
}
