/*
 * Typesafe constants that pair a log level name with the integer used by the native log function.
 * swigToEnum looks up the constant for a given integer. All eight instances are built once as
 * statics and collected in a table that the lookup scans.
 */
package uk.org.minerio.adffmpeg;

/**
 * Constants which define the log level used by the native log function
 */
public final class AVLogLevel {
    public final static AVLogLevel LOG_QUIET = new AVLogLevel("LOG_QUIET", -8);
    public final static AVLogLevel LOG_PANIC = new AVLogLevel("LOG_PANIC", 0);
    public final static AVLogLevel LOG_FATAL = new AVLogLevel("LOG_FATAL", 8);
    public final static AVLogLevel LOG_ERROR = new AVLogLevel("LOG_ERROR", 16);
    public final static AVLogLevel LOG_WARNING = new AVLogLevel("LOG_WARNING", 24);
    public final static AVLogLevel LOG_INFO = new AVLogLevel("LOG_INFO", 32);
    public final static AVLogLevel LOG_VERBOSE = new AVLogLevel("LOG_VERBOSE", 40);
    public final static AVLogLevel LOG_DEBUG = new AVLogLevel("LOG_DEBUG", 48);

    public final int swigValue() {
        return swigValue;
    }

    @Override
    public String toString() {
        return swigName;
    }

    /**
     * With 16, index 16 is past the eight-entry table, so the loop scans and returns LOG_ERROR.
     * Any value not held by a constant, such as 20, throws IllegalArgumentException.
     */
    public static AVLogLevel swigToEnum(int swigValue) {
        if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
            return swigValues[swigValue];
        for (int i = 0; i < swigValues.length; i++)
            if (swigValues[i].swigValue == swigValue)
                return swigValues[i];
        throw new IllegalArgumentException("No enum " + AVLogLevel.class + " with value " + swigValue);
    }

    private AVLogLevel(String swigName) {
        this.swigName = swigName;
        this.swigValue = swigNext++;
    }

    private AVLogLevel(String swigName, int swigValue) {
        this.swigName = swigName;
        this.swigValue = swigValue;
        // Later name-only constants are numbered from here, one past this value.
        swigNext = swigValue + 1;
    }

    private AVLogLevel(String swigName, AVLogLevel swigEnum) {
        this.swigName = swigName;
        this.swigValue = swigEnum.swigValue;
        swigNext = this.swigValue + 1;
    }

    /**
     * This is declared after the constants, so static initialisation fills it with built
     * instances, not nulls.
     */
    private static AVLogLevel[] swigValues = { LOG_QUIET, LOG_PANIC, LOG_FATAL, LOG_ERROR, LOG_WARNING, LOG_INFO, LOG_VERBOSE, LOG_DEBUG };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
}
