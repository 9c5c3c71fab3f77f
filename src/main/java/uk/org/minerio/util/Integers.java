/*
 * Parses text into an int wrapped in an Option, giving none instead of throwing on malformed
 * input.
 */
package uk.org.minerio.util;

import fj.F;
import fj.data.Option;

public class Integers {

    public static Option<Integer> parseInt(String s) {
        try {
            return Option.some(Integer.parseInt(s));
        } catch (NumberFormatException e) {
             return Option.none();
        }
    }

    /**
     * The same parse as an F value, for passing to higher-order functions.
     */
    public static final F<String, Option<Integer>> parseInt = new F<String, Option<Integer>>() {
        public Option<Integer> f(String s) {
            return Integers.parseInt(s);
        }
    }; 


}
