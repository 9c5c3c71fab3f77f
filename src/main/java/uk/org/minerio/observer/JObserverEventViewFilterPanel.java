/*
 * Hosts three filter panels (an event viewer, an event filter and an active region panel) as cards
 * in a card layout, with a row of toggle buttons above them, one button per panel. The constructor
 * stores the viewer, control set and event table, and the panel getters build each panel on first
 * use; jbInit then adds a button and a card for each panel and gives all buttons the same size.
 * Each panel's text serves as its button label, its action command and its card name, and every
 * lookup depends on those three matching. A button group with a private change listener switches
 * cards, calling onHide on the old panel and onShow on the new one. draw, clear and getCurrentView
 * work from the selected button and fall back to the stored default view name when none is
 * selected.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.swing.JAbstractFilterPanel;
import uk.org.minerio.swing.JActiveRegionPanel;
import uk.org.minerio.swing.JButtonGroup;
import uk.org.minerio.swing.JEventDBTable;
import uk.org.minerio.swing.JEventFilterPanel;
import uk.org.minerio.swing.JEventViewerPanel;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.Strings;

/**
 * This class is a container that holds a JEventViewerPanel, a JEventFilterPanel and a JActiveRegionPanel,
 * switching between them with a row of toggle buttons.
 */
public final class JObserverEventViewFilterPanel extends JPanel
{
    /**
     * Logged when jbInit throws; the constructor catches the exception, so the object still exists
     * but its layout may be incomplete.
     */
    private static final String ERROR_UNABLE_TO_INSTANTIATE_CLASS =
        "Unable to instantiate JObserverEventViewFilterPanel class";

    /**
     * Holds every toggle button added by addPanel; created on first use by getButtonGroup, which
     * also attaches the listener that switches cards.
     */
    private JButtonGroup _filterButtonGroup;

    /**
     * Maps each toggle button to the panel it shows; draw, clear, getCurrentView and the listener
     * all look up the selected button here, so a button that is not a key counts as no selection.
     */
    private HashMap<JToggleButton,JAbstractFilterPanel> _buttonPanelMap;

    private JPanel _buttonPanel;

    private JPanel _mainPanel;

    private JViewer _jViewer;

    private ControlSet _controlSet;

    private CardLayout _cardLayout;

    private JEventDBTable _eventDBTable;

    /**
     * Largest preferred button width found so far by checkSize; starts at zero and only grows.
     */
    private int _maxButtonW;

    private int _maxButtonH;

    /**
     * Name of the panel to select when none is selected; set through setCurrentView and compared
     * with button text, ignoring case, in draw.
     */
    private String _defaultView;

    private JEventViewerPanel _jEventViewerPanel;

    private JEventFilterPanel _jEventFilterPanel;

    private JActiveRegionPanel _jActiveRegionPanel;

    // **************************************************************************************************************************
    /**
     * Creates the panel for the given viewer, control set and event db table.
     */
    public JObserverEventViewFilterPanel(final JViewer jv,
                                         final ControlSet cs,
                                         final JEventDBTable table)
    {
        // The viewer must be stored before setEventDBTable, because that call creates the filter
        // and active region panels, whose getters read _jViewer's title settings.
        _jViewer = jv;
        // The panel map is still empty here, so setControlSet only stores the field; the panel
        // getters then pass it to each new panel, so it must be set before setEventDBTable creates
        // two of them.
        setControlSet(cs);
        setEventDBTable(table);
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            // Any failure during layout is logged and not rethrown, so construction always
            // returns.
            MineRioLog.logError(JObserverEventViewFilterPanel.class,
                              ERROR_UNABLE_TO_INSTANTIATE_CLASS,
                              ex);
        }
    }

    private CardLayout getCardLayout()
    {
        if (_cardLayout == null)
        {
            _cardLayout = new CardLayout();
        }
        return _cardLayout;
    }

    // **************************************************************************************************************************

    /**
     * Sets the event db table to use.
     * 
     * @param t
     *            the event db table to use
     */
    public void setEventDBTable(final JEventDBTable t)
    {
        // Assigned before the listener registrations below, because the panel getters they call
        // read this field to fetch the table's control support objects.
        _eventDBTable = t;
        _eventDBTable.addPropertyChangeListener(getJEventFilterPanel());
        _eventDBTable.addPropertyChangeListener(getJActiveRegionPanel());
    }

    // **************************************************************************************************************************
    /**
     * Sets the control set to be used.
     * 
     * @param cs
     *            The control set
     */
    public void setControlSet(final ControlSet cs)
    {
        _controlSet = cs;
        // Pushes the new control set to every panel already in the map; panels created later
        // receive _controlSet in their getters.
        for (JAbstractFilterPanel panel : getPanelMap().values())
        {
            panel.setControlSet(cs);
        }
    }

    // **************************************************************************************************************************
    /**
     * Sets the viewer to be used.
     * 
     * @param jv
     *            The viewer to be used
     */
    public void setJViewer(final JViewer jv)
    {
        _jViewer = jv;
    }

    // **************************************************************************************************************************
    private JPanel getButtonPanel()
    {
        if (_buttonPanel == null)
        {
            _buttonPanel = new JPanel();
            _buttonPanel.setBackground(Color.WHITE);
            _buttonPanel.setOpaque(true);
        }
        return _buttonPanel;
    }

    private JPanel getMainPanel()
    {
        if (_mainPanel == null)
        {
            // The same CardLayout instance is returned by getCardLayout, so show calls elsewhere
            // can address this panel's cards by name.
            _mainPanel = new JPanel(getCardLayout());
        }
        return _mainPanel;
    }

    /**
     * Component initialisation.
     */
    private void jbInit() throws Exception
    {
        final JPanel mainNorthPanel = new JPanel();
        setLayout(new BorderLayout());
        mainNorthPanel.setLayout(new BorderLayout());
        mainNorthPanel.setBorder(BorderFactory.createEtchedBorder());
        mainNorthPanel.setBackground(Color.WHITE);
        mainNorthPanel.setOpaque(true);
        this.add(getMainPanel(), BorderLayout.CENTER);
        this.add(mainNorthPanel, BorderLayout.NORTH);

        mainNorthPanel.add(getButtonPanel(), BorderLayout.WEST);

        // Panels must be added before normaliseButtons, which sizes only the buttons already in
        // the map.
        addPanels();
        normaliseButtons();
    }

    private void normaliseButtons()
    {
        // normalise the size of the buttons

        Iterator<JToggleButton> i = getPanelMap().keySet().iterator();
        // First pass: place the text centred below the icon, then record the largest preferred
        // width and height; the text positions are set first because they change each button's
        // preferred size.
        JToggleButton tb;
        while (i.hasNext())
        {
            tb = i.next();
            tb.setHorizontalTextPosition(SwingConstants.CENTER);
            tb.setVerticalAlignment(SwingConstants.CENTER);
            tb.setVerticalTextPosition(SwingConstants.BOTTOM);
            checkSize(tb);
        }

        // Second pass: fix every button to the same size. For example, buttons with preferred
        // sizes 80x24, 95x26 and 70x24 all become 95x26. The map's iteration order does not matter
        // because only the maxima are used.
        i = getPanelMap().keySet().iterator();
        final Dimension size = new Dimension(_maxButtonW, _maxButtonH);

        while (i.hasNext())
        {
            tb = i.next();
            tb.setPreferredSize(size);
            tb.setMaximumSize(size);
            tb.setMinimumSize(size);
        }
    }

    // **************************************************************************************************************************
    /**
     * Adds panels to the user interface.
     */
    private void addPanels()
    {
        // Cards are added in this order, and a CardLayout shows its first card, the viewer panel,
        // until another is chosen.
        addPanel(getJEventViewerPanel());
        addPanel(getJEventFilterPanel());
        addPanel(getJActiveRegionPanel());
    }

    // **************************************************************************************************************************
    private JEventViewerPanel getJEventViewerPanel()
    {
        if (_jEventViewerPanel == null)
        {
            _jEventViewerPanel = new JEventViewerPanel();
            _jEventViewerPanel.setControlSet(_controlSet);
            _jEventViewerPanel.setJViewer(_jViewer);
            // Initial title visibility comes from the viewer's current title settings, so _jViewer
            // must be non-null before the first call.
            _jEventViewerPanel.setViewerTitlesAreVisibleOnEntry(_jViewer.getTitleSettings()
                .isTitlesAreVisible());
        }

        return _jEventViewerPanel;

    }

    // **************************************************************************************************************************
    private JActiveRegionPanel getJActiveRegionPanel()
    {
        if (_jActiveRegionPanel == null)
        {
            _jActiveRegionPanel = new JActiveRegionPanel();
            _jActiveRegionPanel.setControlSet(_controlSet);
            _jActiveRegionPanel.setJViewer(_jViewer);
            _jActiveRegionPanel.setViewerTitlesAreVisibleOnEntry(_jViewer.getTitleSettings()
                .isTitlesAreVisible());
            // Reads the table's activity control support, so _eventDBTable must be set before this
            // getter first runs.
            _jActiveRegionPanel.setActivityDBControlSupport(_eventDBTable.getActivityDBControlSupport());
        }
        return _jActiveRegionPanel;

    }

    // **************************************************************************************************************************
    /**
     * The event filter panel.
     */
    public JEventFilterPanel getJEventFilterPanel()
    {
        if (_jEventFilterPanel == null)
        {
            _jEventFilterPanel = new JEventFilterPanel();
            _jEventFilterPanel.setControlSet(_controlSet);
            _jEventFilterPanel.setJViewer(_jViewer);
            _jEventFilterPanel.setViewerTitlesAreVisibleOnEntry(_jViewer.getTitleSettings()
                .isTitlesAreVisible());
            _jEventFilterPanel.setEventDBControlSupport(_eventDBTable.getEventDBControlSupport());
        }

        return _jEventFilterPanel;
    }

    // **************************************************************************************************************************
    /**
     * Shows the selected panel, or selects the default view if no panel is selected.
     */
    public void draw()
    {
        // If no button is selected, or the selected button is not in the map, get returns null and
        // the default branch runs.
        final JToggleButton selected = (JToggleButton) getButtonGroup().getSelected();
        final JAbstractFilterPanel currentPanel = getPanelMap().get(selected);

        if (currentPanel != null)
        {
            currentPanel.onShow();
        }
        else
        {
            // get the default panel specified
            final Set<JToggleButton> keys = getPanelMap().keySet();
            if (keys != null)
            {
                for (JToggleButton tb : keys)
                {
                    // Every button whose text matches _defaultView, ignoring case, is selected; if
                    // none match, nothing is selected and no panel is shown.
                    if (Strings.equalsIgnoreCase(tb.getText(), _defaultView))
                    {
                        getButtonGroup().setSelected(tb,
                                                     true);
                    }
                }
            }
        }
    }

    // **************************************************************************************************************************
    /**
     * Hides the currently selected panel.
     */
    public void clear()
    {
        // Only hides the panel; the selection stays, so a later draw calls onShow on the same
        // panel again.
        final JToggleButton selected = (JToggleButton) getButtonGroup().getSelected();
        final JAbstractFilterPanel currentPanel = getPanelMap().get(selected);
        if (currentPanel != null)
        {
            currentPanel.onHide();
        }
    }

    // **************************************************************************************************************************
    public String getCurrentView()
    {
        // Fallback order is the selected panel's text, then the stored default, then the first
        // button's action command. For example, with nothing selected and no default set, the
        // result is the viewer panel's text, because its button is added first.
        String retStr = _defaultView;

        final JToggleButton selected = (JToggleButton) getButtonGroup().getSelected();
        final JAbstractFilterPanel currentPanel = getPanelMap().get(selected);
        if (currentPanel != null)
        {
            retStr = currentPanel.getText();
        }
        else if (retStr == null)
        {
            // default to the first panel

            retStr = ((AbstractButton) getButtonPanel().getComponent(0)).getActionCommand();
        }

        return retStr;
    }

    // **************************************************************************************************************************
    public void setSelectedPanel(final String name)
    {

        // Matches the name against action commands exactly and case-sensitively, unlike draw,
        // which ignores case.
        final Enumeration<AbstractButton> buttons = getButtonGroup().getElements();
        while (buttons.hasMoreElements())
        {
            final JToggleButton button = (JToggleButton) buttons.nextElement();
            if (button.getActionCommand().equals(name))
            {
                button.setSelected(true);

                final JAbstractFilterPanel p = getPanelMap().get(button);
                // Cards are named by panel text, which addPanel also uses as button text, so
                // showing by button text reaches the matching card.
                getCardLayout().show(getMainPanel(),
                                     button.getText());
                if (p != null)
                {
                    // Passes the current viewer to the panel before onShow; this is the only place
                    // in the class that hands a viewer set later through setJViewer to an existing
                    // panel.
                    p.setJViewer(_jViewer);
                    p.onShow();
                }
                break;
            }
        }
    }

    // **************************************************************************************************************************
    public void setCurrentView(final String view)
    {
        // Only records the name; it takes effect at the next draw with nothing selected, or in
        // getCurrentView.
        _defaultView = view;
    }

    // **************************************************************************************************************************
    private HashMap<JToggleButton,JAbstractFilterPanel> getPanelMap()
    {
        if (_buttonPanelMap == null)
        {
            // An initial capacity of 3 with a load factor of 1 rounds up to a 4-slot table with a
            // resize threshold of 4, so the three panels fit without rehashing.
            _buttonPanelMap = new HashMap<JToggleButton,JAbstractFilterPanel>(3,
                                                                              1f);
        }
        return _buttonPanelMap;
    }

    private JButtonGroup getButtonGroup()
    {
        if (_filterButtonGroup == null)
        {
            _filterButtonGroup = new JButtonGroup();
            _filterButtonGroup.addChangeListener(new ButtonChangeListener());
        }
        return _filterButtonGroup;
    }

    // **************************************************************************************************************************
    private final class ButtonChangeListener implements ChangeListener
    {
        /**
         * Last button and panel shown by this listener; both are null until the first switch.
         */
        AbstractButton lastSelectedButton;

        JAbstractFilterPanel lastSelectedPanel;

        @Override
        public void stateChanged(final ChangeEvent e)
        {
            if (e != null)
            {
                // The cast relies on the group holding only toggle buttons, which is all that
                // addPanel adds.
                final JToggleButton source = (JToggleButton) e.getSource();
                // only switch panels when a different button has been selected
                if ((source != null) && (source != lastSelectedButton))
                {
                    // Hide the previously shown panel before switching; on the first switch there
                    // is none to hide.
                    if (lastSelectedPanel != null)
                    {
                        lastSelectedPanel.onHide();
                    }

                    final JAbstractFilterPanel p = getPanelMap().get(source);
                    // The card name is the button text, which addPanel set equal to the panel
                    // text.
                    getCardLayout().show(getMainPanel(),
                                         source.getText());
                    p.onShow();
                    lastSelectedPanel = p;
                    // Remembering the source makes further events from the same button do nothing,
                    // so onHide and onShow are not repeated for an unchanged selection.
                    lastSelectedButton = source;
                }
            }
        }

    }

    // **************************************************************************************************************************
    private void checkSize(JToggleButton tb)
    {
        // Keeps running maxima across calls; with preferred widths of 80, then 95, then 70,
        // _maxButtonW ends at 95.
        if (tb.getPreferredSize().width > _maxButtonW)
        {
            _maxButtonW = tb.getPreferredSize().width;
        }

        if (tb.getPreferredSize().height > _maxButtonH)
        {
            _maxButtonH = tb.getPreferredSize().height;
        }
    }

    // **************************************************************************************************************************
    private void addPanel(final JAbstractFilterPanel p)
    {
        // The panel's text becomes the button label, the action command and the card name.
        // Changing one without the others breaks the lookups in setSelectedPanel and the change
        // listener.
        final JToggleButton tb = new JToggleButton(p.getText());

        tb.setFocusable(false);
        tb.setActionCommand(p.getText());
        getButtonGroup().add(tb);
        getPanelMap().put(tb,
                          p);
        getButtonPanel().add(tb);
        getMainPanel().add(p,
                           p.getText());
    }

}
