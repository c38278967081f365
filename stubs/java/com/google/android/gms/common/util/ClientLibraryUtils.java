// Stand-in for a Play services check (not served): whether this process logs stats; it never does.
package com.google.android.gms.common.util;

public final class ClientLibraryUtils {
    public static boolean isPackageSide() {
        return false;
    }
}
