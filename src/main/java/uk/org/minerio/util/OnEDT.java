package uk.org.minerio.util;

/**
 * This method or type will only work properly on the EDT, and can only be called from
 * code that will run on the EDT.
 */
public @interface OnEDT {

}
