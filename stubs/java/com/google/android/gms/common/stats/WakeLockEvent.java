// Stand-in for the Play services wake-lock stats event (not served): the event that WakeLockTracker sends and WakeLockEventCreator parcels.
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class WakeLockEvent implements Parcelable {
    public static final Parcelable.Creator<WakeLockEvent> CREATOR = new WakeLockEventCreator();

    final int versionCode;
    final long timeMillis;
    final int eventType;
    final String wakeLockName;
    final int wakeLockType;
    final List<String> packages;
    final String eventKey;
    final long elapsedRealtime;
    final int state;
    final String secondaryName;
    final String packageName;
    final float level;
    final long timeout;

    WakeLockEvent(int versionCode, long timeMillis, int eventType, String wakeLockName, int wakeLockType, List<String> packages, String eventKey, long elapsedRealtime, int state, String secondaryName, String packageName, float level, long timeout) {
        this.versionCode = versionCode;
        this.timeMillis = timeMillis;
        this.eventType = eventType;
        this.wakeLockName = wakeLockName;
        this.wakeLockType = wakeLockType;
        this.packages = packages;
        this.eventKey = eventKey;
        this.elapsedRealtime = elapsedRealtime;
        this.state = state;
        this.secondaryName = secondaryName;
        this.packageName = packageName;
        this.level = level;
        this.timeout = timeout;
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
        WakeLockEventCreator.writeToParcel(this, parcel);
    }
}
