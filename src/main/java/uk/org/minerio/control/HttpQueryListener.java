package uk.org.minerio.control;

/**
 * Interface for turning the result(s) of an HTTP query into actual information.
 *
 */
public interface HttpQueryListener {

    /**
     * Receives the result values of a query; what they mean is up to the implementation.
     */
    public void processResult(String[] result);
}
