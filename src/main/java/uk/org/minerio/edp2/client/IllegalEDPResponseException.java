package uk.org.minerio.edp2.client;

/**
 * An exception meant to signify that a response from an EDP could not be deemed valid. 
 *
 */
public class IllegalEDPResponseException extends Exception {

    /**
     * Creates a new instance of <code>IllegalEDPResponseException</code> without detail message.
     */
    public IllegalEDPResponseException() {
    }


    /**
     * Constructs an instance of <code>IllegalEDPResponseException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public IllegalEDPResponseException(String msg) {
        // Keeps the supplied message as the detail message.
        super(msg);
    }

    /**
     * Wraps an underlying failure so its stack trace stays attached to the invalid-response
     * report.
     */
    public IllegalEDPResponseException(String msg, Throwable cause) {
        super(msg,cause);
    }

    /**
     * The detail message is taken from the cause.
     */
    public IllegalEDPResponseException(Throwable cause) {
        super(cause);
    }


}
