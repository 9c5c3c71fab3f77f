package uk.org.minerio.io.file;

/**
 * A simple exception class thrown when a file is corrupt.
 */
public class FileCorruptException extends Exception
{
  /**
   * Constructor for a new exception object, containing the specified message
   *
   * @param message Description of the fault
   */
  public FileCorruptException(String message)
  {
    // Carries only a message, with no cause attached.
    super(message);
  }
}
