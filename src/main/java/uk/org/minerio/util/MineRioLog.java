/*
 * Static helpers that write a message through the log4j logger of the given class, fetched on each
 * call. The forms that take an Object run the message through buildMessage first, which appends
 * that object's text.
 */
package uk.org.minerio.util;

import org.apache.log4j.Logger;

public class MineRioLog {

    private static final String ERROR = "ERROR - ";
    private static final String BRACKET_OPEN = " ( ";
    private static final String BRACKET_CLOSE = " )";
    private static final String COLON = ":";

    public static void logDebug(Class clazz, String message, Object object) {
        Logger log = Logger.getLogger(clazz);
        StringBuilder messageBuilder = new StringBuilder();
        buildMessage(messageBuilder, message, object);
        log.debug(messageBuilder.toString());
    }

    /**
     * Passing the throwable to log4j lets it print the stack trace with the message, where the
     * Object overload only appends toString.
     */
    public static void logError(Class clazz, String message, Throwable throwable) {
        Logger log = Logger.getLogger(clazz);
        log.error(message, throwable);
    }

    public static void logError(Class clazz, String message, Object object) {
        Logger log = Logger.getLogger(clazz);
        StringBuilder messageBuilder = new StringBuilder();
        buildMessage(messageBuilder, message, object);
        log.error(messageBuilder.toString());
    }

    public static void logWarning(Class clazz, String message, Object object) {
        Logger log = Logger.getLogger(clazz);
        StringBuilder messageBuilder = new StringBuilder();
        buildMessage(messageBuilder, message, object);
        log.error(messageBuilder.toString());
    }

    /**
     * Appends the object in spaced brackets only when it is non-null: "Timeout" with 5 gives
     * "Timeout ( 5 )", while with null it stays "Timeout".
     */
    private static void buildMessage(StringBuilder messageBuilder, String message, Object object) {
        messageBuilder.append(message);
        if (object != null) {
            messageBuilder.append(BRACKET_OPEN);
            messageBuilder.append(object.toString());
            messageBuilder.append(BRACKET_CLOSE);
        }
    }
}
