/*
 * A two-valued enumeration, ALLOWED or DISALLOWED, with no fields.
 */
package uk.org.minerio.swingflow;

public enum Rerun {
    
    ALLOWED,
    DISALLOWED
    
}
