// Stand-in for the Play services stats flags (not served): the wake-lock logging mode, off.
package com.google.android.gms.common.stats;

public final class G {
    public static final class wakeLocks {
        public static final Flag level = new Flag(LoggingConstants.LOG_LEVEL_OFF);
    }

    public static final class Flag {
        private final Integer value;

        Flag(Integer value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }
}
