/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package uk.org.minerio.alarms;

class UDPTransceiver$1 {
}
