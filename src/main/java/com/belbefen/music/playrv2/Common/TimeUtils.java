/*
 * Formats millisecond durations as text in two styles: a worded form showing at most two nonzero
 * units among days, hours, minutes and seconds, and a clock form of hours, minutes and seconds.
 * Both methods take the largest unit by integer division and subtract it before moving to the
 * next, so any remainder below one second is dropped.
 */
package com.belbefen.music.playrv2.Common;

public class TimeUtils {
	
	/**
	 * A static class with helper methods for formatting durations.
	 */


    public static final long ONE_SECOND = 1000;
    public static final long SECONDS = 60;

    public static final long ONE_MINUTE = ONE_SECOND * 60;
    public static final long MINUTES = 60;

    public static final long ONE_HOUR = ONE_MINUTE * 60;
    public static final long HOURS = 24;

    public static final long ONE_DAY = ONE_HOUR * 24;

    private TimeUtils() {
    }
	
	/**
	 * Converts milliseconds to a string of days, hours, minutes and seconds,
	 * showing at most two of these units. Units that are zero are left out.
	 * 
	 * @param ms
	 *            The milliseconds to convert
	 * @return Human readable time String
	 */

    public static String millisToLongDHMS(long ms) {
        StringBuffer text = new StringBuffer("");
        int parts = 0;

        if (ms >= ONE_SECOND) {
            long days = ms / ONE_DAY;
            if (days > 0) {
                parts++;
                ms -= days * ONE_DAY;
                // The comma is added only if at least a minute remains, so exactly one day gives
                // "1 Day".
                text.append(days).append(" Day").append(days > 1 ? "s" : "")
                        .append(ms >= ONE_MINUTE ? ", " : "");
            }

            long hours = ms / ONE_HOUR;
            if (hours > 0) {
                parts++;
                ms -= hours * ONE_HOUR;
                text.append(hours).append(" Hour").append(hours > 1 ? "s" : "")
                        .append(ms >= ONE_MINUTE && parts < 2 ? ", " : "");

            }

            // Two units stop the output here; for 90061000 ms (one day, hour, minute and second)
            // the result is "1 Day, 1 Hour".
            if (parts == 2) {
                return text.toString();
            }

            long minutes = ms / ONE_MINUTE;
            if (minutes > 0) {
                parts++;
                ms -= minutes * ONE_MINUTE;
                text.append(minutes).append(" Minute")
                        .append(minutes > 1 ? "s" : "");
            }

            if (parts == 2) {
                return text.toString();
            }

            // A comma precedes the seconds only when text exists and a whole second remains, e.g.
            // one day and five seconds gives "1 Day, 5 Seconds".
            if (!text.toString().equals("") && ms >= ONE_SECOND) {
                text.append(", ");
            }

            long seconds = ms / ONE_SECOND;
            if (seconds > 0) {
                text.append(seconds).append(" Second")
                        .append(seconds > 1 ? "s" : "");
            }

            return text.toString();
        } else {

            // Any value under one second, negatives included, yields this fixed text.
            return "0 second";

        }
    }

    /**
     * Builds a clock string; the hour field is "00" under one hour but unpadded otherwise, so
     * 3725000 ms gives "1:02:05" and 125000 ms gives "00:02:05".
     */
    public static String millisToNumbersStrung(long ms) {
        StringBuffer string = new StringBuffer();


        if (ms >= ONE_HOUR) {
            long hours = ms / ONE_HOUR;
            if (hours > 0) {
                string.append(hours + ":");
                ms -= hours * ONE_HOUR;
            }
        } else {
            string.append("00:");
        }

        if (ms >= ONE_MINUTE) {
            long minutes = (ms / ONE_MINUTE);
            if (minutes > 0) {
                ms -= minutes * ONE_MINUTE;
                if (minutes < 10) {
                    string.append("0"+minutes + ":");
                } else {
                    string.append(minutes + ":");
                }
            }
        } else {
            string.append("00:");
        }

        long seconds = ms / ONE_SECOND;
        if (seconds > 0) {
            if (seconds < 10) {
                string.append("0"+seconds);
            } else {
                string.append(seconds);
            }

        } else {
            string.append("00");
        }

        return string.toString();

    }
	
}
