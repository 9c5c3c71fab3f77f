package uk.org.minerio.control;

/**
 * Converts typed sequence input to the stored string and back for editing.
 */
public interface ISequenceUserInputParser {

   /**
    * Parses the input string returning a valid sequence string
    * @param input
    */
   public String parseInput(String input);

   /**
    * Formats an input sequence string ready for display and editing
    * @param input
    */
   public String formatToInputString(String input);

}
