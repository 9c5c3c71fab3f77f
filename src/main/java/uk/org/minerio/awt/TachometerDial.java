package uk.org.minerio.awt;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;

/**
 * An <code>InstrumentDial</code> which displays the current engine speed,
 * in 1000s of revolutions per minute (rpm).  The value displayed is updated
 * according to the value which arrives in incoming Comment Lines.
 * <p>
 * A different engine speed qualifier can be set if necessary.
 *
 * @see InstrumentDial
 */
public class TachometerDial extends InstrumentDial implements CommentListener
{
    private static final String RPM = "RPM";
    private static final String MULTIPLIER = "(x1000)";

    private String commentTag = "RPM: ";

    public TachometerDial()
    {
        super(RPM, MULTIPLIER);

        // we set these four initial values as our defaults for this special
        // kind of dial
        setMaximumOutputValue(7000);
        // With these defaults, 7000 rpm maps to full scale and the legend reads 0 to 7 in steps of
        // 1.
        setMaximumInputValue(7000);
        setStepValue(1000);
        setLegendScaleFactor(0.001);
    }

    /**
     * Sets a comment qualifier (text string) to look for in any incoming
     * Comment Lines.  The tag is trimmed and followed by ": " if it does not
     * already end with a colon, or by " " if it does.
     *
     * @param tag A text string which identifies a particular piece of
     * information within incoming Comment Lines, with or without a trailing
     * colon
     */
    public void setCommentTag(String tag)
    {
        // A null tag throws NullPointerException.
        commentTag = tag.trim();

        if (!commentTag.endsWith(":"))
            commentTag += ": ";
        else
            commentTag += " ";
    }

    /**
     * Returns the text being searched for in incoming Comment Lines.
     *
     * @return A text string, ending with a colon and a space, which
     * identifies a particular piece of information within incoming Comment Lines
     */
    public String getCommentTag()
    {
        return commentTag;
    }

    public void processCommentEvent(CommentEvent ce)
    {
        String revs;

        // The value must be an integer string; for example, "3500.5" throws NumberFormatException.
        if ((revs = ce.getData(commentTag)) != null)
            setOutputValue(scaleValue(Integer.parseInt(revs)));
        else
            setOutputValue(0);
    }
}
