package uk.org.minerio.control;

/**
 * The default way to parse the text which comes from the sequence combo box.
 * It returns the text unchanged.
 *
 */
public class DefaultSequenceInputParser implements ISequenceUserInputParser {

    /**
     * Both methods return the input as it is, null included, so formatting and parsing are exact
     * inverses.
     */
    @Override
    public String formatToInputString(final String in) {
        return (in);
    }

    @Override
    public String parseInput(final String in) {
        return (in);
    }
}
