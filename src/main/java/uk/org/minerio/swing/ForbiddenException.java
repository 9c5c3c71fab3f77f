/*
 * Checked exception that carries only a message, with no cause.
 */
package uk.org.minerio.swing;

public class ForbiddenException extends Exception {

  public ForbiddenException(String message) {
    super(message);
  }
  
}
