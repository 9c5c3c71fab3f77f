package uk.org.minerio.util;

/**
 * This method or type will do its work off the EDT, and is safe to call from
 * code that will run off the EDT.
 */
public @interface OffEdt {

}
