// Stand-in for the Play services stats flags (not served): the wake-lock logging mode, off.
package com.google.android.gms.common.stats;

public final class c_2 {
    public static final class b_2 {
        public static final Flag a = new Flag(d_2.b);
    }

    public static final class Flag {
        private final Integer value;

        Flag(Integer value) {
            this.value = value;
        }

        public Integer d() {
            return value;
        }
    }
}
