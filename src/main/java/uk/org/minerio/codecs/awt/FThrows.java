package uk.org.minerio.codecs.awt;

/**
 * Represents a function (referred to as 'f') from values of type A to values
 * of type B that may throw an exception of type C.<br>
 * It can be used to abstract away a call which may throw a checked exception,
 * so that it can be replaced by a dummy one for testing.
 *
 */
public interface FThrows<A, B, C extends Throwable> {
    /**
     * Execute the function on the supplied value.
     *
     * @param a
     * @return The result.
     * @throws C The checked exception.
     */
    public B f(final A a) throws C;
}
