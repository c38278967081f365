package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.a_2;
import com.google.android.gms.common.internal.safeparcel.b_2;

import java.util.ArrayList;

/**
 * Parcelable creator for WakeLockEvent; writing and reading must use the same field ids, or fields
 * are dropped or misread.
 */
public final class h implements Parcelable.Creator {
    static void a(WakeLockEvent wakeLockEvent, Parcel parcel) {
        // Opens a length-prefixed object header; the matching close at the end fills in the size,
        // so every field write must sit between the two calls.
        int header = b_2.a(parcel, 20293);
        // Field ids are not in order and 3, 7 and 9 are unused; each id must match its case in
        // createFromParcel.
        b_2.b(parcel, 1, wakeLockEvent.a);
        b_2.a(parcel, 2, wakeLockEvent.b);
        b_2.a(parcel, 4, wakeLockEvent.d);
        b_2.b(parcel, 5, wakeLockEvent.e);
        b_2.a(parcel, 6, wakeLockEvent.f);
        b_2.a(parcel, 8, wakeLockEvent.h_3);
        b_2.a(parcel, 10, wakeLockEvent.j);
        b_2.b(parcel, 11, wakeLockEvent.c);
        b_2.a(parcel, 12, wakeLockEvent.g);
        b_2.a(parcel, 13, wakeLockEvent.k);
        b_2.b(parcel, 14, wakeLockEvent.i);
        b_2.a(parcel, 15, wakeLockEvent.l);
        b_2.a(parcel, 16, wakeLockEvent.m);
        b_2.b(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Gets the end offset of this object so the loop stops at its own data and not at data
        // that follows.
        int end = a_2.a(parcel);
        int versionCode = 0;
        long timeMillis = 0;
        int eventType = 0;
        String wakeLockName = null;
        int wakeLockType = 0;
        ArrayList<String> packages = null;
        String eventKey = null;
        long elapsedRealtime = 0;
        int state = 0;
        String secondaryName = null;
        String packageName = null;
        float level = 0.0f;
        long timeout = 0;
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // The low 16 bits of each header are the field id; the rest of the header is handed
            // back to the typed readers.
            switch (65535 & readInt) {
                case 1:
                    versionCode = a_2.d(parcel, readInt);
                    break;
                case 2:
                    timeMillis = a_2.e(parcel, readInt);
                    break;
                case 4:
                    wakeLockName = a_2.h(parcel, readInt);
                    break;
                case 5:
                    wakeLockType = a_2.d(parcel, readInt);
                    break;
                case 6:
                    packages = a_2.k(parcel, readInt);
                    break;
                case 8:
                    elapsedRealtime = a_2.e(parcel, readInt);
                    break;
                case 10:
                    secondaryName = a_2.h(parcel, readInt);
                    break;
                case 11:
                    eventType = a_2.d(parcel, readInt);
                    break;
                case 12:
                    eventKey = a_2.h(parcel, readInt);
                    break;
                case 13:
                    packageName = a_2.h(parcel, readInt);
                    break;
                case 14:
                    state = a_2.d(parcel, readInt);
                    break;
                case 15:
                    level = a_2.g(parcel, readInt);
                    break;
                case 16:
                    timeout = a_2.e(parcel, readInt);
                    break;
                default:
                    // Unknown ids are skipped rather than failing, so a payload with extra fields
                    // still reads.
                    a_2.b(parcel, readInt);
                    break;
            }
        }
        // Reading past the declared end means a corrupt or mismatched payload, so it throws
        // instead of returning a partial event.
        if (parcel.dataPosition() == end) {
            return new WakeLockEvent(versionCode, timeMillis, eventType, wakeLockName, wakeLockType, packages, eventKey, elapsedRealtime, state, secondaryName, packageName, level, timeout);
        }
        throw new a_2.a_3("Overread allowed size end=" + end, parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WakeLockEvent[size];
    }
}
