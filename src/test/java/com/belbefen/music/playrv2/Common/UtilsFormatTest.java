/*
 * Pins exact outputs of the Utils time, counter and capitalizing formatters at their boundary
 * values.
 */
package com.belbefen.music.playrv2.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * The text rules of Common.Utils that the lists and the player show.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsFormatTest {

    @Test
    public void timeIsMinutesAndSecondsUntilAnHour() {
        // 999 ms shows as zero seconds, so partial seconds are dropped rather than rounded up.
        assertEquals("0:00", Utils.FormatTimeFromMs(999));
        assertEquals("59:59", Utils.FormatTimeFromMs(3599999));
        // 3600000 ms is exactly one hour, the first value that gains an hours field.
        assertEquals("1:00:00", Utils.FormatTimeFromMs(3600000));
    }

    @Test
    public void countersShortenToOneDecimalCutDown() {
        assertEquals("999", Utils.formatStringNumber(999));
        // A whole thousand drops the ".0" decimal.
        assertEquals("1K", Utils.formatStringNumber(1000));
        // 999999 is 999.999K cut down to one decimal, so it stays 999.9K rather than rounding to
        // 1000K or 1M.
        assertEquals("999.9K", Utils.formatStringNumber(999999));
        assertEquals("1.2M", Utils.formatStringNumber(1250000));
        // A null count formats as zero.
        assertEquals("0", Utils.formatStringNumber((Long) null));
    }

    @Test
    public void countersUnderAnArabicLocaleComeBackInLatinDigits() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            // Only the combined result of formatting and then converting is pinned to Latin
            // digits.
            assertEquals("1.5K", Utils.ArabicToRegularNumbersString(Utils.formatStringNumber(1500)));
        } finally {
            // Restoring the default keeps later tests from running under Arabic.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void everyWordIsCapitalized() {
        // The double space is kept, and a hyphen does not start a new capitalized word.
        assertEquals("Hello  World-mix", Utils.CapitalizeString("hello  world-mix"));
        assertEquals("", Utils.CapitalizeString(null));
    }
}
