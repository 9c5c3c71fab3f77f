/*
 * Checked exception with no fields or message of its own.
 */
package uk.org.minerio.io;

public class PixMapNullException extends Exception {}
