/*
 * Checks that a wake-lock event written to an Android Parcel and read back through its CREATOR
 * keeps every field, and that reading uses up exactly the bytes that were written.
 */
package com.google.android.gms.common.stats;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WakeLockEventTest {
    @Test
    public void parcelRoundTripKeepsFields() {
        WakeLockEvent event = new WakeLockEvent(1000L, 8, "lock", 1, Arrays.asList("a.b", "c.d"), "key", 55L, 3, null, "pkg", 0.5f, 30L);
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is reset to 0 to let the creator read from
        // the first header.
        parcel.setDataPosition(0);

        WakeLockEvent read = WakeLockEvent.CREATOR.createFromParcel(parcel);

        // When the position equals the size, the reader has used every byte, neither skipping past
        // the end nor stopping short.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        // The test never passes this value; the public constructor fills in 1.
        assertEquals(1, read.versionCode);
        assertEquals(1000L, read.timeMillis);
        assertEquals(8, read.eventType);
        assertEquals("lock", read.wakeLockName);
        assertEquals(1, read.wakeLockType);
        assertEquals(Arrays.asList("a.b", "c.d"), read.packages);
        assertEquals("key", read.eventKey);
        assertEquals(55L, read.elapsedRealtime);
        assertEquals(3, read.state);
        assertEquals(null, read.secondaryName);
        assertEquals("pkg", read.packageName);
        assertEquals(0.5f, read.level, 0f);
        assertEquals(30L, read.timeout);
        parcel.recycle();
    }
}
