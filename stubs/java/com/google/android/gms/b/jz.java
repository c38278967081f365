// Stand-in for a Play services check (not served): whether this process logs stats; it never does.
package com.google.android.gms.b;

public final class jz {
    public static boolean a() {
        return false;
    }
}
