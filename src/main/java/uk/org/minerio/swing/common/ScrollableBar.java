/*
 * Shows a bar inside a viewport, with arrow buttons at both ends that appear only when the bar is
 * longer than the space it gets. The buttons move the viewport by a fixed step, clamped to the
 * ends of the bar. updateButtons runs whenever the view moves, the holder is resized, the bar is
 * replaced or the orientation changes, so the buttons' visibility and enabled state follow the
 * current fit and position.
 */
package uk.org.minerio.swing.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Holds a bar (such as a tool bar) that may be longer than the space it gets. When it does not
 * fit, arrow buttons at both ends scroll it.
 */
public class ScrollableBar extends JComponent
{
    /**
     * Pixels moved by each arrow click.
     */
    private static final int INCREMENT = 20;

    private final JViewport viewport = new JViewport();
    private final BasicArrowButton back = new BasicArrowButton(SwingConstants.WEST);
    private final BasicArrowButton forward = new BasicArrowButton(SwingConstants.EAST);
    private int orientation = SwingConstants.HORIZONTAL;

    /**
     * The listeners are added before the orientation and component are set, so the first layout
     * already updates the buttons.
     */
    public ScrollableBar(JComponent component)
    {
        setLayout(new BorderLayout());
        add(viewport, BorderLayout.CENTER);
        back.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                scrollBy(-INCREMENT);
            }
        });
        forward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                scrollBy(INCREMENT);
            }
        });
        viewport.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                updateButtons();
            }
        });
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e)
            {
                updateButtons();
            }
        });
        setOrientation(orientation);
        setComponent(component);
    }

    public void setComponent(JComponent component)
    {
        viewport.setView(component);
        revalidate();
        updateButtons();
    }

    public JComponent getComponent()
    {
        return (JComponent) viewport.getView();
    }

    /**
     * SwingConstants.HORIZONTAL or SwingConstants.VERTICAL.
     */
    public void setOrientation(int orientation)
    {
        this.orientation = orientation;
        // The buttons are removed and added again so they move to the ends for the new
        // orientation, left and right or top and bottom.
        remove(back);
        remove(forward);
        if (orientation == SwingConstants.VERTICAL)
        {
            back.setDirection(SwingConstants.NORTH);
            forward.setDirection(SwingConstants.SOUTH);
            add(back, BorderLayout.NORTH);
            add(forward, BorderLayout.SOUTH);
        }
        else
        {
            back.setDirection(SwingConstants.WEST);
            forward.setDirection(SwingConstants.EAST);
            add(back, BorderLayout.WEST);
            add(forward, BorderLayout.EAST);
        }
        revalidate();
        updateButtons();
    }

    public int getOrientation()
    {
        return orientation;
    }

    @Override
    public Dimension getPreferredSize()
    {
        // Asks for the bar's full preferred length, not counting the buttons; with no bar the size
        // is 0 × 0. Returning a new Dimension keeps callers from changing the bar's own object.
        final Dimension size = viewport.getView() == null ? new Dimension() : viewport.getView().getPreferredSize();
        return new Dimension(size);
    }

    private void scrollBy(int delta)
    {
        // With no bar there is nothing to scroll.
        if (viewport.getView() == null)
            return;
        final Dimension view = viewport.getViewSize();
        final Dimension extent = viewport.getExtentSize();
        final Point p = viewport.getViewPosition();
        if (orientation == SwingConstants.VERTICAL)
            p.y = Math.max(0, Math.min(view.height - extent.height, p.y + delta));
        else
            p.x = Math.max(0, Math.min(view.width - extent.width, p.x + delta));
        viewport.setViewPosition(p);
    }

    private void updateButtons()
    {
        if (viewport.getView() == null)
        {
            back.setVisible(false);
            forward.setVisible(false);
            return;
        }
        final Dimension view = viewport.getView().getPreferredSize();
        // Fit is judged by the bar's preferred length against this component's full width or
        // height.
        final boolean fits = orientation == SwingConstants.VERTICAL ? view.height <= getHeight() : view.width <= getWidth();
        final Point p = viewport.getViewPosition();
        final int pos = orientation == SwingConstants.VERTICAL ? p.y : p.x;
        back.setVisible(!fits);
        forward.setVisible(!fits);
        // Back is enabled only when the view has moved past its start; forward is enabled whenever
        // the bar does not fit.
        back.setEnabled(pos > 0);
        forward.setEnabled(!fits);
        // Once the bar fits again, any leftover scroll is undone so it is not left partly hidden
        // with no buttons to bring it back.
        if (fits && pos != 0)
            viewport.setViewPosition(new Point(0, 0));
    }
}
