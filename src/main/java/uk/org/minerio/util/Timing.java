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

        // Calls within the same millisecond get 1, 2 and so on added. Three calls at 1000 return
        // 1000, 1001 and 1002.
        if(millis == lastMillis) {
            ++increment;
            return millis + increment;
        }
        increment = 0;
        lastMillis = millis;

        return millis;
    }
}
