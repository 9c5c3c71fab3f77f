/*
 * Shows site information in a scrollable text pane beside an event viewer panel, inside a
 * horizontal split pane built during construction. setJViewer hands the viewer to the viewer panel
 * and shows it, while removeJViewer drops the reference and hides the panel; both update a showing
 * flag. A component listener checks that flag, so the viewer is resized with this panel only while
 * it is shown. The text pane is exposed through getTextPane, and updateSiteInfo scrolls it back to
 * its top-left corner.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.swing.JEventViewerPanel;
import uk.org.minerio.swing.JViewer;

public final class JObserverSiteInfoPanel extends JPanel implements MineRioControl
{
    private static final long serialVersionUID = 1L;

    /**
     * Initial divider position in pixels, which gives the text side 600 pixels.
     */
    private static final int INFO_PANEL_WIDTH = 600;

    private static final int VIEWER_PANEL_WIDTH = 320;

    /**
     * Preferred viewer panel size is 320 by 256; its minimum is zero, so the divider can squeeze
     * the panel completely.
     */
    private static final int VIEWER_PANEL_HEIGHT = 256;

    private JEventViewerPanel eventViewerPanel;

    private JViewer viewer;

    private ControlSet controlSet;

    private JSplitPane splitPane;

    private JScrollPane scrollPane;

    private JTextPane textPane;

    /**
     * True between showViewer and hideViewer; the resize listener acts only while it is true.
     */
    private boolean _isShowing;

    /**
     * constructor
     */
    public JObserverSiteInfoPanel()
    {
        // The split pane and viewer panel are built now, while controlSet and viewer are still
        // null; later calls to setControlSet update only this class's field.
        jbInit();
    }

    /**
     * Sets the JViewer
     * 
     * @param jv
     */
    public void setJViewer(final JViewer jv)
    {
        // tell the viewer to draw
        viewer = jv;
        // jv must be non-null, because its title settings are read before the viewer panel shows
        // it.
        getEventViewerPanel().setViewerTitlesAreVisibleOnEntry(viewer.getTitleSettings()
            .isTitlesAreVisible());
        showViewer();
    }

    public void removeJViewer()
    {
        viewer = null;
        hideViewer();
    }

    public void updateSiteInfo()
    {
        // Scrolling to the 1 by 1 rectangle at the origin brings the top-left corner of the text
        // into view.
        getTextPane().scrollRectToVisible(new Rectangle(0,
                                                        0,
                                                        1,
                                                        1));
        revalidate();
    }

    public ControlSet getControlSet()
    {
        return controlSet;
    }

    public void setControlSet(final ControlSet newCS)
    {
        controlSet = newCS;
    }

    public JTextPane getTextPane()
    {
        if (textPane == null)
        {
            textPane = new JTextPane();
            textPane.setBackground(Color.white);
        }
        return textPane;
    }

    private void hideViewer()
    {
        getEventViewerPanel().onHide();
        this._isShowing = false;
        revalidate();
    }

    private void showViewer()
    {
        // The viewer panel was created in the constructor while viewer was null, so the viewer has
        // to be passed to it here on each show.
        getEventViewerPanel().setJViewer(viewer);
        getEventViewerPanel().onShow();
        this._isShowing = true;
        revalidate();
    }

    private void resizeViewer()
    {
        getEventViewerPanel().resizeJViewer();
        repaint();
    }

    private JSplitPane getJCSP()
    {
        if (splitPane == null)
        {
            splitPane = new JSplitPane();
            splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            splitPane.setOneTouchExpandable(false);
            splitPane.add(getJSISP(),
                          JSplitPane.LEFT);
            splitPane.add(getEventViewerPanel(),
                          JSplitPane.RIGHT);
            // An absolute pixel position; the viewer side gets whatever width remains.
            splitPane.setDividerLocation(INFO_PANEL_WIDTH);
        }
        return splitPane;
    }

    private JEventViewerPanel getEventViewerPanel()
    {
        if (eventViewerPanel == null)
        {
            eventViewerPanel = new JEventViewerPanel();
            eventViewerPanel.setControlSet(controlSet);
            eventViewerPanel.setJViewer(viewer);
            // A zero minimum lets the split pane shrink the viewer panel to nothing when the
            // divider is dragged right.
            eventViewerPanel.setMinimumSize(new Dimension(0,
                                                          0));
            eventViewerPanel.setPreferredSize(new Dimension(VIEWER_PANEL_WIDTH,
                                                            VIEWER_PANEL_HEIGHT));
        }
        return eventViewerPanel;
    }

    private JScrollPane getJSISP()
    {
        if (scrollPane == null)
        {
            scrollPane = new JScrollPane(getTextPane());
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        return scrollPane;
    }

    private void jbInit()
    {
        setLayout(new BorderLayout());
        showUI();
    }

    private void showUI()
    {
        add(getJCSP(),
            BorderLayout.CENTER);
        addComponentListener(new JObserverSiteInfoPanelHandler());
        revalidate();
    }

    private boolean isComponentVisible()
    {
        return this._isShowing;
    }

    /**
     * Listen for component resizes so we can resize the viewer
     */
    private final class JObserverSiteInfoPanelHandler extends ComponentAdapter
    {
        /**
         * componentResized resizes the viewer while it is showing.
         * 
         * @param ev
         *            a ComponentEvent
         */
        @Override
        public void componentResized(final ComponentEvent ev)
        {
            // Resizes are ignored while the viewer is hidden, which includes the time after
            // removeJViewer has cleared it.
            if (isComponentVisible())
            {
                resizeViewer();
            }
        }
    }

}
