package uk.org.minerio.util;

/**
 * <p>
 * This class is intended to provide a way of guaranteeing a strictly
 * increasing reading for 'timeMillis' (System.currentTimeMillis()
 * is a poor indicator!)
 * </p>
 *
 */
public class Timing {

    static long lastMillis;
    static long increment;
    /**
     * <p>
     * Gets an increasing time in milliseconds.
     * </p>
     *
     * @return Similar to System.currentTimeMillis, but adds some extra
     * so that repeated calls within the same millisecond return different values.
     */
    public static long uniqueTimeMillis() {

        long millis = System.currentTimeMillis();

        // Until the clock passes the last value handed out, calls get 1, 2 and so on added to
        // lastMillis. Three calls at 1000 and one at 1001 return 1000, 1001, 1002 and 1003.
        if(millis <= lastMillis + increment) {
            ++increment;
            return lastMillis + increment;
        }
        increment = 0;
        lastMillis = millis;

        return millis;
    }
}
