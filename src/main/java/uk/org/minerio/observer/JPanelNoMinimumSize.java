package uk.org.minerio.observer;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * This class is a panel that reports a zero minimum size, so layout managers
 * never reserve a minimum area for it.
 */
public final class JPanelNoMinimumSize extends JPanel
{

    public JPanelNoMinimumSize(LayoutManager layout)
    {
        super(layout);
    }

    @Override
    public Dimension getMinimumSize()
    {
        // A new instance each call, so callers cannot change the value this panel reports.
        return new Dimension(0,
                             0);
    }
}
