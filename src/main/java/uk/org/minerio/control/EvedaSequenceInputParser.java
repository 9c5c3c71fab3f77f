/*
 * Converts between a user's list of 1-based numbers and ranges and a hex bit mask, where number n
 * maps to bit n-1. Both directions work through the shared _bigInteger field. parseInput resets it
 * to zero and sets bits, and formatToInputString loads it from hex and walks its bits.
 * makeRangeString reports its result through _rangeString.
 */
package uk.org.minerio.control;

import java.math.BigInteger;

import org.apache.log4j.Logger;

/**
 * Parses sequencer input from user into the required format. Also takes the
 * incoming configuration and turns it back into something to display to the
 * user.
 */
public class EvedaSequenceInputParser implements ISequenceUserInputParser {

    private String _rangeString = "";
    private BigInteger _bigInteger = null;

    /**
     * Takes a user string of the following format: "4,6,12-15,17-22".
     * return A Hex String, returns "0" if null is passed.
     */
    public String parseInput(String input) {
       
        String retStr = "0";

        // Worked case: "4,6,12-15" sets bits 3, 5 and 11 to 14, giving hex "7828". Spaces are
        // removed first, and entries that are not numbers are skipped.
        if (input != null) {
            BigInteger bigInt = new BigInteger("0");
            _bigInteger = bigInt;
            input = input.replace(" ", "");
            String[] values = input.split(",");
            if (values != null) {
                for (String s : values) {
                    if (s.contains("-")) {
                        parseRange(s);

                    }
                    else {
                        try{
                        Integer i = Integer.parseInt(s);
                        i--;
                        setBit(i);
                        }catch(NumberFormatException e) {/* invalid entries are ignored */}
                       
                    }
                }
            }
            retStr = _bigInteger.toString(16);
        }

        return retStr;
    }

    /**
     * Takes hex string and outputs a string of the following format: "4,6,12-15,17-22"
     */
    public String formatToInputString(String format) {

        String retStr = "";

        try {
            // Input that is not hex throws NumberFormatException, which the catch below logs, and
            // an empty string is returned.
            BigInteger bigInt = new BigInteger(format, 16);

            _bigInteger = bigInt;

            byte[] b = _bigInteger.toByteArray();

            // The byte array includes a sign bit, so eight bits per byte covers every set bit of
            // the value.
            int bitCount = 0;
            if (b != null) {
                bitCount = (b.length * 8);
            }

            for (int count = 0; count < bitCount; count++) {
                if (_bigInteger.testBit(count)) {
                    if (retStr != "") {
                        retStr += ", ";
                    }

                    // Two or more adjacent set bits go to makeRangeString, which returns the index
                    // of the next clear bit; the loop's increment then moves past it, so bits 0 to
                    // 2 give "1-3".
                    if (count + 1 < bitCount) {
                        if (_bigInteger.testBit(count + 1)) {
                            count = makeRangeString(count);
                            retStr += _rangeString;
                        }
                        else {
                            retStr += (count + 1);
                        }
                    }
                    else {
                        retStr += (count + 1);
                    }
                }
            }
        }
        catch (RuntimeException e) {
            Logger.getLogger(getClass()).error("", e);
        }
        return retStr;

    }

    private void parseRange(String range) {
        if (range != null) {
            String startRange = range.substring(0, range.indexOf("-"));
            String endRange = range.substring(range.indexOf("-") + 1);

            try {
                int start = Integer.parseInt(startRange);
                int end = Integer.parseInt(endRange);

                // The range is inclusive and 1-based: "12-15" sets bits 11 to 14. A start above
                // the end sets nothing, and a missing or non-numeric bound is logged and the entry
                // skipped.
                for (int count = start - 1; count < end; count++) {
                    setBit(count);
                }
            }
            catch (NumberFormatException e) {
                Logger.getLogger(getClass()).error("", e);
            }
        }
    }

    private void setBigInt(BigInteger bi) {
        _bigInteger = bi;
    }

    private BigInteger getBigInt() {
        return _bigInteger;
    }

    private void setBit(int bit) {
        _bigInteger = _bigInteger.setBit(bit);
    }

    /**
     * Counts from the second set bit, count+1, up to the first clear bit. A run of exactly two is
     * written as "1, 2" rather than as a range. The returned end is both the last 1-based number
     * and the index of the clear bit.
     */
    private int makeRangeString(int count) {
        _rangeString = "";
        int start = count + 1;
        int end = count + 1;
        while (_bigInteger.testBit(end)) {
            end++;
        }

        if ((end - start) > 1) {
            _rangeString = start + "-" + end;
        }
        else {
            _rangeString = start + ", " + end;
        }
        return end;
    }
}
