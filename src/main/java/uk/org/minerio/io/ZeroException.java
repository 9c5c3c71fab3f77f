package uk.org.minerio.io;

/**
 * This class is intended for the exception to be thrown
 * when the passed in value to a method is zero.
 */
public final class ZeroException extends Exception
{
    /**
     * Class constructor.
     */
    public ZeroException(String message)
    {
        // The message is passed to Exception unchanged.
        super(message);
    }
}
