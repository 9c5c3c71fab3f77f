/*
 * Base class for the small video-control buttons: a lightweight Component that listens to its own
 * mouse events, paints a bevelled face and sends an ACTION_PERFORMED event to its ActionListeners
 * when a press ends over it. Subclasses call paint first, then draw their glyph in the colour it
 * leaves set. They read buttonDown to offset the glyph while the button is held.
 */
package uk.org.minerio.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

class VideoButton extends Component implements MouseListener
{
    private Vector listeners = new Vector();
    /**
     * Stays true from press to release even while the pointer is outside; with mouseOver it
     * decides buttonDown.
     */
    private boolean mouseDown = false;
    private boolean mouseOver = false;
    private boolean latched = false;
    /**
     * True only while a press is active and the pointer is inside, so the face pops back up when
     * the pointer is dragged out and sinks again on re-entry.
     */
    protected boolean buttonDown = false;

    public VideoButton()
    {
        addMouseListener(this);
    }

    public void setLatched(boolean b)
    {
        latched = b;

        repaint();
    }

    public boolean isLatched()
    {
        return latched;
    }

    /**
     * Listeners are held in a Vector, so one added twice is notified twice; removeActionListener
     * removes a single occurrence.
     */
    public final void addActionListener(ActionListener l)
    {
        listeners.addElement(l);
    }

    public final void removeActionListener(ActionListener l)
    {
        listeners.removeElement(l);
    }

    /**
     * Reacts to any mouse button, and is ignored while disabled.
     */
    public void mousePressed(MouseEvent me)
    {
        if (isEnabled())
        {
            mouseDown = true;
            buttonDown = true;

            repaint();
        }
    }

    public void mouseReleased(MouseEvent me)
    {
        // The count and event are prepared before the enabled check, but a release while disabled
        // sends nothing.
        int numberListeners = listeners.size();
        ActionEvent ae = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
        ActionListener listener = null;

        if (isEnabled())
        {
            mouseDown = false;
            buttonDown = false;

            repaint();

            // only notify ActionListeners if the mouse is over us when the
            // button is released
            if (mouseOver)
            {
                // Listeners are called in the order they were added, after the repaint request.
                for (int l = 0; l < numberListeners; l++)
                {
                    listener = (ActionListener)listeners.elementAt(l);

                    listener.actionPerformed(ae);
                }
            }
        }
    }

    public void mouseClicked(MouseEvent me)
    {
    }

    public void mouseEntered(MouseEvent me)
    {
        if (isEnabled())
        {
            mouseOver = true;

            if (mouseDown)
                buttonDown = true;

            repaint();
        }
    }

    public void mouseExited(MouseEvent me)
    {
        if (isEnabled())
        {
            mouseOver = false;

            if (mouseDown)
                buttonDown = false;

            repaint();
        }
    }

    public void paint(Graphics g)
    {
        Dimension size = getSize();
        // draw3DRect draws raised when this is true, so the face looks sunken while latched or
        // held.
        boolean pressed = (!latched && !buttonDown);

        g.setColor(SystemColor.control);
        g.draw3DRect(0, 0, size.width - 1, size.height - 1, pressed);
        g.draw3DRect(1, 1, size.width - 2, size.height - 2, pressed);
        g.fillRect(2, 2, size.width - 4, size.height - 4);

        // The colour left set here is the one subclasses fill their glyphs with; disabled buttons
        // get a darker control grey.
        if (isEnabled())
            g.setColor(SystemColor.controlText);
        else
            g.setColor(SystemColor.control.darker());
    }

    /**
     * A 14x14 size leaves a 2-pixel margin around the subclasses' 9x9 glyphs, with one extra pixel
     * for odd rounding.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension(14, 14);
    }
}
