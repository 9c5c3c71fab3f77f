package uk.org.minerio.util;

import org.apache.log4j.Logger;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;

/**
 * A wrapper to explicitly tell the API user that the integer consumed must be positive.
 */
public class PositiveInt {
    private final int i;

    /**
     *
     * @param i A positive int.
     */
    @Deprecated
    @ReplacedBy("The constructor that takes an int and a String.")
    @DeleteAfter("2013-05-10")
    public PositiveInt(final int i){
        // Non-positive values are only logged, not rejected, so toInt() can return zero or a
        // negative number.
        if(i<=0){
            Logger.getLogger(this.getClass()).error("The argument i must be positive but is " + i);
        }
        this.i = i;
    }

    public PositiveInt(final int i, final String explanationIfNotNegative){
        // The explanation is used only in this log message.
        if(i<=0){
            Logger.getLogger(this.getClass()).error(
                    "Non-positive int argument for PositiveInt (" + i + "): " + explanationIfNotNegative
            );
        }
        this.i = i;
    }


    public int toInt(){
        return this.i;
    }

}
