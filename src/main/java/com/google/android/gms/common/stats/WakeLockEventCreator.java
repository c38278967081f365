/*
 * Serializes and rebuilds WakeLockEvent objects in the SafeParcel format. Each field is written
 * with a header whose low 16 bits carry a numeric field id. The reader loops until the end offset
 * from the object header, assigns each field by its id, and skips ids it does not know. Writer and
 * reader must use the same id for each field; ids 3, 7 and 9 appear on neither side.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public final class WakeLockEventCreator implements Parcelable.Creator {
    static void writeToParcel(WakeLockEvent wakeLockEvent, Parcel parcel) {
        // beginVariableData returns a position that finishVariableData needs later to record the
        // object's total length.
        int header = SafeParcelWriter.beginVariableData(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, wakeLockEvent.versionCode);
        SafeParcelWriter.writeLong(parcel, 2, wakeLockEvent.timeMillis);
        SafeParcelWriter.writeString(parcel, 4, wakeLockEvent.wakeLockName);
        SafeParcelWriter.writeInt(parcel, 5, wakeLockEvent.wakeLockType);
        SafeParcelWriter.writeStringList(parcel, 6, wakeLockEvent.packages);
        SafeParcelWriter.writeLong(parcel, 8, wakeLockEvent.elapsedRealtime);
        SafeParcelWriter.writeString(parcel, 10, wakeLockEvent.secondaryName);
        SafeParcelWriter.writeInt(parcel, 11, wakeLockEvent.eventType);
        SafeParcelWriter.writeString(parcel, 12, wakeLockEvent.eventKey);
        SafeParcelWriter.writeString(parcel, 13, wakeLockEvent.packageName);
        SafeParcelWriter.writeInt(parcel, 14, wakeLockEvent.state);
        SafeParcelWriter.writeFloat(parcel, 15, wakeLockEvent.level);
        SafeParcelWriter.writeLong(parcel, 16, wakeLockEvent.timeout);
        SafeParcelWriter.finishVariableData(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Returns the offset where this object's data ends; the loop below reads fields until it
        // reaches that offset.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults remain for any field the parcel does not contain.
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
            int header = parcel.readInt();
            // Masking keeps the low 16 bits as the field id, so a header whose low half is 5 is
            // read into wakeLockType.
            switch (65535 & header) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    timeMillis = SafeParcelReader.readLong(parcel, header);
                    break;
                case 4:
                    wakeLockName = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    wakeLockType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    packages = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 8:
                    elapsedRealtime = SafeParcelReader.readLong(parcel, header);
                    break;
                case 10:
                    secondaryName = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    eventType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 12:
                    eventKey = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    packageName = SafeParcelReader.createString(parcel, header);
                    break;
                case 14:
                    state = SafeParcelReader.readInt(parcel, header);
                    break;
                case 15:
                    level = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 16:
                    timeout = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Skipping unknown ids lets a parcel that holds extra fields still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Reading must stop exactly at end; going past it throws ParseException instead of
        // returning a partial object.
        if (parcel.dataPosition() == end) {
            // The constructor's argument order differs from the field id order; for example,
            // eventType comes third here but has id 11.
            return new WakeLockEvent(versionCode, timeMillis, eventType, wakeLockName, wakeLockType, packages, eventKey, elapsedRealtime, state, secondaryName, packageName, level, timeout);
        }
        throw new SafeParcelReader.ParseException("Overread allowed size end=" + end, parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new WakeLockEvent[size];
    }
}
