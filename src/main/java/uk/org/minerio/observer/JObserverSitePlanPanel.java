/*
 * Shows a site plan image beside an event viewer panel, inside a horizontal split pane built in
 * the constructor. setImage stores the image and passes it to the image component. setJViewer and
 * removeJViewer show and hide the viewer panel and set a showing flag. A component listener reads
 * that flag, so the viewer is resized with this panel only while it is shown. The divider starts
 * at the site plan side's preferred width.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.swing.JEventViewerPanel;
import uk.org.minerio.swing.JImage;
import uk.org.minerio.swing.JViewer;

public final class JObserverSitePlanPanel extends JPanel implements MineRioControl
{
    private static final long serialVersionUID = 1L;

    /**
     * The site plan side prefers 600 by 800 pixels, and its 600-pixel width becomes the initial
     * divider position.
     */
    private static final int SITE_PLAN_PANEL_WIDTH = 600;

    private static final int SITE_PLAN_PANEL_HEIGHT = 800;

    private static final int VIEWER_PANEL_WIDTH = 320;

    private static final int VIEWER_PANEL_HEIGHT = 256;

    private JViewer _jViewer;

    private ControlSet _cs;

    private JSplitPane _jsp;

    private JEventViewerPanel _jvp;

    private JPanel _jsip;

    private JImage _jspim;

    private Image _spImage;

    /**
     * Set by showViewer and cleared by hideViewer; it gates resizing in the component listener.
     */
    private boolean _isShowing;

    /**
     * constructor
     */
    public JObserverSitePlanPanel()
    {
        // Builds the whole layout at once, while _cs, _jViewer and _spImage are still null; they
        // arrive later through their setters.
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
        _jViewer = jv;
        // jv must be non-null, because its title settings are read before the viewer is shown.
        getJVP().setViewerTitlesAreVisibleOnEntry(_jViewer.getTitleSettings()
            .isTitlesAreVisible());
        showViewer();
    }

    public void removeJViewer()
    {
        _jViewer = null;
        hideViewer();
    }

    public void setImage(final Image im)
    {
        // The image is also kept in the field, because getJSPI seeds a newly created JImage from
        // it.
        _spImage = im;
        showSitePlan();
    }

    /**
     * getControlSet
     * 
     * @return ControlSet
     */
    public ControlSet getControlSet()
    {
        return _cs;
    }

    /**
     * setControlSet
     * 
     * @param newCS
     *            ControlSet
     */
    public void setControlSet(final ControlSet newCS)
    {
        _cs = newCS;
    }

    private void showViewer()
    {
        // The panel was built while _jViewer was null, so the viewer is passed to it again on
        // every show.
        getJVP().setJViewer(_jViewer);
        getJVP().onShow();
        this._isShowing = true;
        revalidate();
    }

    private void hideViewer()
    {
        getJVP().onHide();
        this._isShowing = false;
        revalidate();
    }

    private void resizeViewer()
    {
        this.getJVP().resizeJViewer();
        this.repaint();
    }

    private void showSitePlan()
    {
        getJSPI().setImage(_spImage);
    }

    private JSplitPane getJCSP()
    {
        if (_jsp == null)
        {
            _jsp = new JSplitPane();
            _jsp.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            _jsp.setOneTouchExpandable(false);
            _jsp.add(getJSIP(),
                     JSplitPane.LEFT);
            _jsp.add(getJVP(),
                     JSplitPane.RIGHT);
            // Uses the preferred width of the site plan side, so the divider starts at 600 pixels.
            _jsp.setDividerLocation(getJSIP().getPreferredSize().width);
        }
        return _jsp;
    }

    private JEventViewerPanel getJVP()
    {
        if (_jvp == null)
        {
            _jvp = new JEventViewerPanel();
            _jvp.setControlSet(_cs);
            _jvp.setJViewer(_jViewer);
            // A zero minimum lets the divider squeeze the viewer panel completely.
            _jvp.setMinimumSize(new Dimension(0,
                                              0));
            _jvp.setPreferredSize(new Dimension(VIEWER_PANEL_WIDTH,
                                                VIEWER_PANEL_HEIGHT));
        }
        return _jvp;
    }

    private JImage getJSPI()
    {
        if (_jspim == null)
        {
            _jspim = new JImage();
            _jspim.setARKept(true);
            // During construction _spImage is still null; the real image arrives through setImage.
            _jspim.setImage(_spImage);
        }
        return _jspim;
    }

    private JPanel getJSIP()
    {
        if (_jsip == null)
        {
            _jsip = new JPanel(new BorderLayout());
            _jsip.setMinimumSize(new Dimension(0,
                                               0));
            _jsip.setPreferredSize(new Dimension(SITE_PLAN_PANEL_WIDTH,
                                                 SITE_PLAN_PANEL_HEIGHT));
            _jsip.add(getJSPI());
        }

        return _jsip;
    }

    /**
     * Component initialisation.
     */
    private void jbInit()
    {
        setLayout(new BorderLayout());
        showUI();
    }

    private void showUI()
    {
        add(getJCSP(),
            BorderLayout.CENTER);
        addComponentListener(new JObserverSitePlanPanelHandler());
        revalidate();
    }

    private boolean isComponentVisible()
    {
        return this._isShowing;
    }

    /**
     * Listen for component resizes so we can resize the viewer
     */
    private final class JObserverSitePlanPanelHandler extends ComponentAdapter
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
            // Resize events are ignored while hidden, which includes the time after removeJViewer
            // has cleared the viewer.
            if (isComponentVisible())
            {
                resizeViewer();
            }
        }
    }
}
