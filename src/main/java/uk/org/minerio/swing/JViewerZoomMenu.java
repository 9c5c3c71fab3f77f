package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This is a convenience menu that sets the zoom or scale factor of a JViewer
 * instance.
 * 
 * 
 */
public class JViewerZoomMenu extends JMenu {

    /**
     * Resource bundle that houses all localised strings
     */
    private final static ResourceBundle resources;

    /**
     * Localised string for "Set Zoom Level"
     */
    private final static String RESOURCE_SET_ZOOM_LEVEL;

    private final static int SCALE_100_PERCENT = 100;

    private final static int SCALE_200_PERCENT = 200;

    private final static int SCALE_400_PERCENT = 400;

    private final static int SCALE_800_PERCENT = 800;

    static {
        // A missing bundle or key throws during class initialisation, and every later use of the
        // class then fails with NoClassDefFoundError.
        resources = ResourceBundle.getBundle(JViewerZoomMenu.class.getName());
        RESOURCE_SET_ZOOM_LEVEL = resources.getString("SetZoomLevel");
    }

    /**
     * This member will house all jmenuitems that change in unison i.e.
     * only allow one selected item at a time.
     */
    private ButtonGroup _buttonGroup;

    /**
     * The jmenuitem that allows the selection of 100% scale.
     */
    private JMenuItem _oneHundredPercent;

    /**
     * The jmenuitem that allows the selection of 800% scale.
     */
    private JMenuItem _eightHundredPercent;

    /**
     * The jmenuitem that allows the selection of 400% scale.
     */
    private JMenuItem _fourHundredPercent;

    /**
     * The jViewer instance that will have it's scale factor dynamically
     * modified via the manipulation of this menu's jmenuitems.
     */
    private JViewer _jViewer;

    /**
     * The jmenuitem that allows the selection of 200% scale.
     */
    private JMenuItem _twoHundredPercent;

    /**
     * Construct a new JViewerZoomMenu object
     */
    public JViewerZoomMenu(JViewer jViewer) {
        super();
        // This is checked first so that a null viewer fails before any menu item is built.
        setJViewer(jViewer);
        setText(RESOURCE_SET_ZOOM_LEVEL);
        add(getOneHundredPercent());
        add(getTwoHundredPercent());
        add(getFourHundredPercent());
        add(getEightHundredPercent());
        // This only marks the item. setSelected fires no ActionEvent, so the viewer's scale is not
        // changed here.
        getOneHundredPercent().setSelected(true);
    }

    /**
     * This method will assist with the creation of <code>JMenuItem</code>
     * instances. These items are destined to be housed within a
     * <code>ButtonGroup</code> and therefore should all be added to it upon
     * creation. In addition, an <code>ActionListener</code> is added to each
     * instance.
     * 
     * @param label the text of the menu item
     * @param scaleFactor the scale factor applied when the item is chosen
     * @return the new menu item
     */
    private JMenuItem createMenuItem(String label, int scaleFactor) {
        JMenuItem retJMenuItem = new JMenuItem(label);
        // Group membership makes selection exclusive, so choosing one item deselects the others.
        getButtonGroup().add(retJMenuItem);
        retJMenuItem.addActionListener(new ActionHandler(scaleFactor));
        return retJMenuItem;
    }

    private JMenuItem getFourHundredPercent() {
        if (_fourHundredPercent == null) {
            _fourHundredPercent = createMenuItem("400%", SCALE_400_PERCENT);
        }
        return _fourHundredPercent;
    }

    private JMenuItem getEightHundredPercent() {
        if (_eightHundredPercent == null) {
            _eightHundredPercent = createMenuItem("800%", SCALE_800_PERCENT);
        }
        return _eightHundredPercent;
    }

    /**
     * The lazy getters create each item once, so the constructor's second call returns the same
     * item and it is not added to the group twice.
     */
    private JMenuItem getOneHundredPercent() {
        if (_oneHundredPercent == null) {
            _oneHundredPercent = createMenuItem("100%", SCALE_100_PERCENT);
        }
        return _oneHundredPercent;
    }

    private ButtonGroup getButtonGroup() {
        if (_buttonGroup == null) {
            _buttonGroup = new ButtonGroup();
        }
        return _buttonGroup;
    }

    private JViewer getJViewer() {
        return _jViewer;
    }

    private JMenuItem getTwoHundredPercent() {
        if (_twoHundredPercent == null) {
            _twoHundredPercent = createMenuItem("200%", SCALE_200_PERCENT);
        }
        return _twoHundredPercent;
    }

    private void setJViewer(JViewer jViewer) {
        if (jViewer == null) {
            // The viewer is rejected here so that the menu never holds a null viewer for
            // ActionHandler to use.
            throw new NullPointerException("jViewer parameter cannot be null");
        }
        _jViewer = jViewer;
    }

    private class ActionHandler implements ActionListener {

        private int _scaleFactor;

        public ActionHandler(int scaleFactor) {
            super();
            _scaleFactor = scaleFactor;
        }

        /**
         * The factor is a percentage, so 200 means 200%. It is applied to every panel listed for
         * the popup menu, and an empty list changes nothing.
         */
        public final void actionPerformed(ActionEvent e) {
            Iterator<JViewerPanel> panels = getJViewer()
                    .getJViewerPanelForPopupMenu().iterator();
            JViewerPanel panel = null;
            while (panels.hasNext()) {
                panel = panels.next();
                panel.setScaleFactor(_scaleFactor);
                // force a relayout
                if (!getJViewer().isSpotModeActive()) {
                    getJViewer().getLayoutPlugin().refresh();
                }
            }
        }
    }
}
