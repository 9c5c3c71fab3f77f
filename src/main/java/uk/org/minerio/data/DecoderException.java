package uk.org.minerio.data;

// Exception class relating directly to the data-collection side of the library.
public class DecoderException extends java.lang.RuntimeException {

    /**
     * Creates a new instance of library-specific DecoderException object.
     *
     * @param msg  The message to pass back via getMessage() method.
     */
    public DecoderException(String msg) {
        // Unchecked, so decode calls need not declare or catch it.
        super(msg);
    }

}
