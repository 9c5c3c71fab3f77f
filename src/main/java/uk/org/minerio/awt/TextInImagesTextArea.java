package uk.org.minerio.awt;

import java.awt.TextArea;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.JViewer;

/**
 * A scrollable text area in which text-in-images info is displayed as a series
 * of contiguous numbered lines.  The maximum number of stored
 * lines is set by the user.
 * <p>
 * This bean responds to changes in the <code>Viewer</code> object(s) it is
 * linked to.
 * <p>
 * <i>Note:</i> The user or programmer should ensure that the text arrives from
 * MineRio via a special video format which incorporates the appropriate
 * text-in-images information.
 */
public class TextInImagesTextArea extends TextArea implements CommentListener, MineRioControl, PropertyChangeListener
{
    private ControlSet controlSet = null;

    /**
     * Holds stored lines in ascending line-number order: the element at index 0 has number bottom,
     * and the last has number top.
     */
    private Vector text = new Vector();

    private int maxLines = 200;
    /**
     * Only lines numbered above top are appended, and only lines numbered below bottom are
     * prepended. Numbers in between, and repeats, are dropped.
     */
    private long top = 0;
    private int bottom = 0;
    private boolean waitingForFirstLine = true;

    private JViewer viewer = null;

    /**
     * Creates a new empty <code>TextInImagesTextArea</code> of the specified
     * dimensions, which does not allow user editing.
     *
     * @param cols The number of columns of the <code>TextInImagesTextArea</code>,
     * i.e. its width in characters.
     * @param rows The number of lines of the <code>TextInImagesTextArea</code>,
     * i.e. its height in characters.
     */
    public TextInImagesTextArea(int cols, int rows)
    {
        super();

        // Clears the buffer and sizes it for maxLines plus the one extra line held briefly before
        // trimming.
        setMaximumLines(maxLines);
        setColumns(cols);
        setRows(rows);
        setEditable(false);
    }

    /**
     * Creates a new <code>TextInImagesTextArea</code> of the specified
     * dimensions, which does not allow user editing and displays scrollbars as
     * indicated.
     *
     * @param cols The number of columns of the <code>TextInImagesTextArea</code>,
     * i.e. its width in characters.
     * @param rows The number of lines of the <code>TextInImagesTextArea</code>,
     * i.e. its height in characters.
     * @param scrollBars The type of scrollbars to display with the
     * <code>TextInImagesTextArea</code>; must be one of <code>SCROLLBARS_BOTH</code>,
     * <code>SCROLLBARS_VERTICAL_ONLY</code>, <code>SCROLLBARS_HORIZONTAL_ONLY</code>,
     * or <code>SCROLLBARS_NONE</code>.
     */
    public TextInImagesTextArea(int cols, int rows, int scrollBars)
    {
        super(null, rows, cols, scrollBars);

        setMaximumLines(maxLines);
        setEditable(false);
    }

    public void processCommentEvent(CommentEvent ce)
    {
        String[] lines = ce.getTextInImage();
        int lineNo = 0;
        int start = 0;
        boolean newLines = false;
        StringBuffer displayText = null;

        if (lines != null)
        {
            for (int i=0; i<lines.length;i++)
            {
                String line = lines[i];

                // find the index of the separator after the line numbers
                start = line.indexOf(":");

                // the line numbers are at the beginning, parse them...
                lineNo = Integer.parseInt(line.substring(0,start-1).trim());

                if (waitingForFirstLine)
                {
                        // this is our first line, start display
                        top = lineNo;
                        bottom = lineNo;

                        waitingForFirstLine = false;

                        // add the new line to the text vector
                        line = line.substring(start +1,line.length());
                        text.addElement(line);

                          // are we at max lines?
                        if (text.size() > maxLines)
                        {
                            // flush the first element
                            text.removeElementAt(0);
                        }
                        newLines = true;
                }
                else
                {
                    // is this a line after the current top?
                    if (lineNo > top)
                    {
                        // set the new top
                        top = lineNo;

                        // add the new line to the text vector
                        line = line.substring(start +1,line.length());
                        text.addElement(line);

                          // are we at max lines?
                        if (text.size() > maxLines)
                        {
                            // flush the first element
                            text.removeElementAt(0);
                        }
                        newLines = true;
                    }
                    else
                    {
                        if (lineNo < bottom)
                        {
                            bottom = lineNo;

                            //prepend to vector
                            line = line.substring(start +1,line.length());
                            // Prepending trims the newest line at the end, but top is not lowered
                            // to match the new last line.
                            text.insertElementAt(line,0);

                              //are we at max lines?
                            if (text.size() > maxLines)
                            {
                                // flush the last element
                                text.removeElement(text.lastElement());
                            }
                            newLines = true;
                        }
                    }
                }
            }

            // The whole text is rebuilt only when at least one line was stored, which avoids
            // needless redraws.
            if (newLines)
            {
                // build the display text
                displayText = new StringBuffer(4096);
                for (int i=0;i<text.size();i++)
                {
                    displayText.append(text.elementAt(i) +"\n");
                }

                // modify the text displayed in the text area
                setText(displayText.toString());

                // move caret to end, i.e. scroll down if necessary
                setCaretPosition(Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Sets the maximum number of lines which this Component will
     * hold, and clears the stored text.
     * <p>
     * If an incoming line causes more than <code>i</code> lines to exist, a
     * line will be dropped from the list of text in the Area on the
     * appropriate side.
     *
     * @param i The number of lines
     *
     * @see #getMaximumLines
     */
    public void setMaximumLines(int i)
    {
        maxLines = i;
        text.ensureCapacity(maxLines + 1);
        // flush the vector
        reset();
    }

    /**
     * Returns the maximum number of lines which this Component will
     * hold.
     * <p>
     * If an incoming line causes more than this number of lines to exist, a
     * line will be dropped from the list of text in the Area on the
     * appropriate side.
     *
     * @return The number of lines
     *
     * @see #setMaximumLines
     */
    public int getMaximumLines()
    {
        return maxLines;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Names are compared with ==, so this only matches when the event uses the same interned
        // string literals.
        if (evt.getPropertyName() == "ControlSet.Viewer" ||
            evt.getPropertyName() == "ViewerControl.Host")
        {
            if (viewer != null)
                viewer.removeCommentListener(this);

            // controlSet is assumed to be non-null whenever these events arrive.
            if ((viewer = controlSet.getViewerControl()) != null)
            {
                viewer.addCommentListener(this);
            }

            reset();
        }
        else if (evt.getPropertyName() == "ViewerControl.Camera" ||
            evt.getPropertyName() == "ViewerControl.AlarmEvent" ||
            evt.getPropertyName() == "ViewerControl.State")
            reset();
    }

    /**
     * Returns to the waiting state, so the next line received becomes both top and bottom.
     */
    public void reset()
    {
        top = 0;
        bottom = 0;
        text.removeAllElements();
        setText(null);
        waitingForFirstLine = true;
    }

    /**
     * Moves the comment and property listeners from the old control set to the new one; a null
     * argument just detaches.
     */
    public void setControlSet(final ControlSet newCS)
    {
        ControlSet oldCS = controlSet;

        if (viewer != null)
        {
            viewer.removeCommentListener(this);
            viewer = null;
        }

        controlSet = newCS;

        if (oldCS != null)
            oldCS.removePropertyChangeListener(this);

        if (newCS != null)
        {
            newCS.addPropertyChangeListener(this);

            if ((viewer = newCS.getViewerControl()) != null)
                viewer.addCommentListener(this);
        }
    }

    public ControlSet getControlSet()
    {
        return controlSet;
    }
}
