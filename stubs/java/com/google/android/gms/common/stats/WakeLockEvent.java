// Stand-in for the Play services wake-lock stats event (not served): the event that stats.i sends and stats.h parcels.
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class WakeLockEvent implements Parcelable {
    public static final Parcelable.Creator<WakeLockEvent> CREATOR = new h();

    final int a;
    final long b;
    final int c;
    final String d;
    final int e;
    final List<String> f;
    final String g;
    final long h_3;
    final int i;
    final String j;
    final String k;
    final float l;
    final long m;

    WakeLockEvent(int versionCode, long timeMillis, int eventType, String wakeLockName, int wakeLockType, List<String> packages, String eventKey, long elapsedRealtime, int state, String secondaryName, String packageName, float level, long timeout) {
        this.a = versionCode;
        this.b = timeMillis;
        this.c = eventType;
        this.d = wakeLockName;
        this.e = wakeLockType;
        this.f = packages;
        this.g = eventKey;
        this.h_3 = elapsedRealtime;
        this.i = state;
        this.j = secondaryName;
        this.k = packageName;
        this.l = level;
        this.m = timeout;
    }

    public WakeLockEvent(long timeMillis, int eventType, String wakeLockName, int wakeLockType, List<String> packages, String eventKey, long elapsedRealtime, int state, String secondaryName, String packageName, float level, long timeout) {
        this(1, timeMillis, eventType, wakeLockName, wakeLockType, packages, eventKey, elapsedRealtime, state, secondaryName, packageName, level, timeout);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        h.a(this, parcel);
    }
}
