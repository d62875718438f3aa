package common;

/**
 * The event's scheduled moments, in epoch milliseconds, ascending: the 2028 US presidential
 * election, from the first polls opening to the last closing.
 */
public class EventDates {

    public static final long[] TIMES = {
            1857207600000L, // 2028-11-07 11:00 UTC
            1857268800000L  // 2028-11-08 04:00 UTC
    };
}
