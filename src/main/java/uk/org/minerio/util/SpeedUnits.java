package uk.org.minerio.util;

import java.util.ResourceBundle;

/**
 * <p>
 * Contains string constants that represent
 * the different speed units accepted and used by the application.
 * </p>
 *
 */
public class SpeedUnits {

    /**
     * The bundle is named after this class. A missing bundle or key fails on first use of the
     * class, because the strings below are read in static initialisers.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(SpeedUnits.class.getName());

    // Used for speed in knots.
    public static final String KNOTS_SPEED_STRING = RESOURCES.getString("KnotsSpeed");

    // Used for speed in km/h
    public static final String KILOMETRE_SPEED_STRING = RESOURCES.getString("KmPerHourSpeed");

    // Used for speed in mph
    public static final String MILES_SPEED_STRING = RESOURCES.getString("MilesPerHourSpeed");

    // Conversion factor between mph and km/h
    private static final double MPH_TO_KPH_FACTOR = 1.6093;

    // Conversion factor between knots and km/h
    private static final double KNOT_TO_KPH_FACTOR = 1.852;

    // Conversion factor between knots and mph
    private static final double KNOT_TO_MPH_FACTOR = 1.150779;

    /** Prevents instantiation */
    private SpeedUnits() {
    }

    // Converts mph to kph
    public static double mphTokph(double mph) {
        return mph * MPH_TO_KPH_FACTOR;
    }

    // Converts kph to mph
    public static double kphTomph(double kph) {
        // Divides by the same factor that mphTokph multiplies by, so the two round-trip.
        return kph / MPH_TO_KPH_FACTOR;
    }

    public static double knotToKph(double knot) {
        return knot * KNOT_TO_KPH_FACTOR;
    }

    public static double knotToMph(double knot) {
        return knot * KNOT_TO_MPH_FACTOR;
    }
}
