/*
 * Builds a sequence editor: a single-selection table of entries above a titled row of loop, add,
 * delete, edit and test controls, with a save button in a status panel at the bottom. User actions
 * go to separate handler objects, each given this panel, which reach back through the
 * package-visible fields and methods to read the recorded row, toggle controls and swap the bottom
 * area between the status panel and a progress bar. A Sequencer and its progress bar are built
 * lazily; the bar listens to the Sequencer and a status handler listens to the bar. Property
 * change listeners are registered both on the component and on a separate PropertyChangeSupport.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.i18n.Common;

/**
 * Preset Sequencer GUI.
 *
 */
public final class JNewSequencePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final ResourceBundle res = ResourceBundle.getBundle(JNewSequencePanel.class.getName());

    /**
     * These file names are resolved relative to this class's package by Class.getResource in the
     * icon fields below.
     */
    private static final String MOVE_UP_BTN_ICON_UID = "uparrow.png";
    private static final String MOVE_DOWN_BTN_ICON_UID = "downarrow.png";
    private static final String DELETE_BTN_ICON_UID = "delete.png";
    private static final String LOOP_BTN_ICON_UID = "loop.png";
    private static final String SINGLE_BTN_ICON_UID = "play.png";
    private static final String MOVE_UP_BTN_LABEL = res.getString("MoveUpLabel");
    private static final String MOVE_DOWN_BTN_LABEL = res.getString("MoveDownLabel");
    private static final String DELETE_BTN_LABEL = res.getString("DeleteLabel");
    private static final String ADD_BTN_LABEL = res.getString("AddLabel");
    private static final String EDIT_BTN_LABEL = res.getString("EditLabel");
    /**
     * Unlike most labels these are package-visible, so other classes in the package can use them;
     * resetTestUI restores TEST_BTN_LABEL on the test button.
     */
    static final String TEST_BTN_LABEL = res.getString("TestLabel");
    static final String STOP_BTN_LABEL = res.getString("StopTestLabel");
    static final String LOOP_BTN_LABEL = res.getString("LoopLabel");
    static final String SINGLE_BTN_LABEL = res.getString("SingleLabel");
    /**
     * The save label comes from the shared Common strings rather than this panel's bundle.
     */
    private static final String SAVE_BTN_LABEL = Common.SAVE;
    private static final String SEQUENCE_CNTRL_TITLE = res.getString("SequenceCntrlTitle");
    private static final String TEST_SEQ_LABEL = res.getString("TestSeqLabel");
    private static final String EDIT_BTN_TOOLTIP = res.getString("EditToolTip");
    private static final String DELETE_BTN_TOOLTIP = res.getString("DeleteToolTip");
    private static final String ADD_BTN_TOOLTIP = res.getString("AddToolTip");
    static final String TEST_BTN_TOOLTIP = res.getString("TestToolTip");
    private static final String LOOP_BTN_TOOLTIP = res.getString("LoopToolTip");
    private static final String SAVE_BTN_TOOLTIP = res.getString("SaveToolTip");

    static final String MULTI_SELECT_TOOLTIP = res.getString("SelectToolTip");

    /**
     * The class is final, so this.getClass() is always JNewSequencePanel and these icons load the
     * same files as the static LOOP_BTN_ICON, but once per panel instead of once per class.
     */
    private final Icon moveUp = new ImageIcon(this.getClass().getResource(MOVE_UP_BTN_ICON_UID));

    private final Icon moveDown = new ImageIcon(this.getClass().getResource(MOVE_DOWN_BTN_ICON_UID));

    private final Icon delete = new ImageIcon(this.getClass().getResource(DELETE_BTN_ICON_UID));

    /**
     * Static because createLoop is static and runs from a field initialiser.
     */
    static final Icon LOOP_BTN_ICON = new ImageIcon(JNewSequencePanel.class.getResource(LOOP_BTN_ICON_UID));

    final Icon single = new ImageIcon(this.getClass().getResource(SINGLE_BTN_ICON_UID));

    /**
     * Kept apart from the component's own listener list; addPropertyChangeListener and
     * removePropertyChangeListener update both.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * The firer is obtained for pcs, so it is tied to the listeners registered on that support.
     */
    final PropertyFirer firer = PropertyFirers.getInstance(pcs);

    /**
     * Null until getSequencer runs; resetSequencer clears it so the next call builds a new one.
     */
    private Sequencer _sequencer;

    /**
     * Field initialisers run in textual order before the constructor body, so the model must come
     * before the table, the table before the scroll pane, and each button before the panel that
     * holds it; handlers built here receive this while later fields are still null.
     */
    final NewSequenceTableModel newSequenceTableModel = new NewSequenceTableModel();

    final JTable table = createTable(newSequenceTableModel, new SequenceMouseHelper(this), new SequenceSelectionHandler(
            this));

    private final JScrollPane _jsp = new JScrollPane(table);

    final JViewport _jspv = _jsp.getViewport();

    private JSequenceProgressBar _jspb;

    /**
     * One handler serves all three popup menu items.
     */
    private final SequenceTableHandler _sth = new SequenceTableHandler(this);

    /**
     * Also the save button's listener.
     */
    private final DialogStatusHandler _dsh = new DialogStatusHandler(this);

    /**
     * Created checked but disabled; setDefaultControlStates or setSequenceControls enables it.
     */
    final JCheckBox loop = createLoop(new LoopSequenceHandler(this));

    private final JButton addButton = createAddButton(new AddPresetHandler(this));

    private final JButton editButton = createEditButton(new EditSequenceHandler(this));

    private final JButton deleteButton = createDeleteButton(new DeleteSequenceHandler(this));

    final JButton testButton = createTestButton(new TestSequenceHandler(this));

    final JButton saveButton = createSaveButton(_dsh);

    private final JPanel statusPanel = createStatusPanel(saveButton);

    private final JPanel controlPanel = createControlPanel(statusPanel);

    private JMenuItem _upItem;

    private JMenuItem _downItem;

    private JMenuItem _delItem;

    /**
     * Null until getPopup builds it.
     */
    private JPopupMenu _jp;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private File _pDir;

    private boolean _rowSelected;

    /**
     * Starts true and changes only through setSequenceControlStatus.
     */
    private boolean _tableEditable = true;

    /**
     * -1 means no row has been recorded; handlers set it through setRow.
     */
    private int _row = -1;

    /**
     * Constructor.
     */
    public JNewSequencePanel() {
        initComponents();
    }

    /**
     * @param d Directory of presets.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public void setPresetDirectory(final File d) {

        _pDir = d;
    }

    /**
     * @return Directory containing presets.
     */
    public File getPresetDirectory() {
        return _pDir;
    }

    @Override
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        super.addPropertyChangeListener(listener);

        // The null check covers calls that arrive before field initialisers have run, such as from
        // a superclass constructor, when pcs is still null and only the component's own list can
        // take the listener.
        if (pcs != null) {
            pcs.addPropertyChangeListener(listener);
        }
    }

    @Override
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        super.removePropertyChangeListener(listener);
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Clear Sequencer.
     */
    public void clearSequence() {
        // Clears the Sequencer through a static call, not through _sequencer, then empties the
        // table model so the view matches.
        Sequencer.clearSequence();
        newSequenceTableModel.resetModel();
    }

    /**
     * Set default control states.
     */
    public void setDefaultControlStates() {

        // Add, edit and loop start enabled; delete, test and save stay off until handlers enable
        // them.
        addButton.setEnabled(true);
        editButton.setEnabled(true);
        deleteButton.setEnabled(false);
        testButton.setEnabled(false);
        saveButton.setEnabled(false);
        loop.setEnabled(true);
    }

    /**
     * Each menu item is built once and shares _sth as its listener.
     */
    JMenuItem getUpItem() {

        if (_upItem == null) {

            _upItem = new JMenuItem(MOVE_UP_BTN_LABEL, moveUp);
            _upItem.addActionListener(_sth);
        }

        return _upItem;
    }

    JMenuItem getDownItem() {

        if (_downItem == null) {

            _downItem = new JMenuItem(MOVE_DOWN_BTN_LABEL, moveDown);
            _downItem.addActionListener(_sth);
        }

        return _downItem;
    }

    JMenuItem getDeleteItem() {

        if (_delItem == null) {

            _delItem = new JMenuItem(DELETE_BTN_LABEL, delete);
            _delItem.addActionListener(_sth);
        }

        return _delItem;
    }

    /**
     * Built once, holding move up, move down and delete in that order.
     */
    JPopupMenu getPopup() {

        if (_jp == null) {

            _jp = new JPopupMenu();
            _jp.add(getUpItem());
            _jp.add(getDownItem());
            _jp.add(getDeleteItem());
        }

        return _jp;
    }

    /**
     * The button factories are static so they can be used from field initialisers; they differ
     * only in label, tooltip and starting enabled state.
     */
    private static JButton createEditButton(final ActionListener listener) {

        final JButton result = new JButton(EDIT_BTN_LABEL);
        result.setEnabled(true);
        result.setToolTipText(EDIT_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    private static JButton createDeleteButton(final ActionListener listener) {

        final JButton result = new JButton(DELETE_BTN_LABEL);
        result.setEnabled(false);
        result.setToolTipText(DELETE_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    private static JButton createAddButton(final ActionListener listener) {

        final JButton result = new JButton(ADD_BTN_LABEL);
        result.setEnabled(true);
        result.setToolTipText(ADD_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    private static JButton createTestButton(final ActionListener listener) {

        final JButton result = new JButton(TEST_BTN_LABEL);
        result.setEnabled(false);
        result.setToolTipText(TEST_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    private static JButton createSaveButton(final ActionListener listener) {

        final JButton result = new JButton(SAVE_BTN_LABEL);
        result.setEnabled(false);
        result.setToolTipText(SAVE_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    private static JCheckBox createLoop(final ActionListener listener) {

        // The third argument makes the checkbox start selected; it is then disabled until controls
        // are enabled.
        final JCheckBox result = new JCheckBox(LOOP_BTN_LABEL, LOOP_BTN_ICON, true);
        result.setEnabled(false);
        result.setToolTipText(LOOP_BTN_TOOLTIP);
        result.addActionListener(listener);
        return result;
    }

    /**
     * Built once with the test label; a SequenceStatusHandler then receives the bar's property
     * changes.
     */
    private JSequenceProgressBar getJSPB() {

        if (_jspb == null) {

            _jspb = new JSequenceProgressBar();
            _jspb.setSeqLabel(TEST_SEQ_LABEL);
            _jspb.addPropertyChangeListener(new SequenceStatusHandler(this));
        }

        return _jspb;
    }

    int getRow() {
        return _row;
    }

    void setRow(final int r) {
        _row = r;
    }

    boolean isRowSelected() {
        return _rowSelected;
    }

    void setRowSelected(final boolean flag) {
        _rowSelected = flag;
    }

    /**
     * Static so it can run from a field initialiser; the parameter shadows the field of the same
     * name.
     */
    private static JTable createTable(final TableModel newSequenceTableModel, final MouseListener mouseListener,
            final ListSelectionListener listSelectionListener) {

        final JTable result = new JTable(newSequenceTableModel);
        // Single selection means at most one row is selected at a time.
        result.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        result.addMouseListener(mouseListener);
        // getColumn(1) needs the model to have at least two columns, or it throws
        // ArrayIndexOutOfBoundsException.
        result.getColumnModel().getColumn(1).setCellEditor(new SpinnerEditor(10, 3600));
        result.getSelectionModel().addListSelectionListener(listSelectionListener);

        return result;
    }

    private static JPanel createStatusPanel(final JButton saveButton) {

        final JPanel result = new JPanel();
        result.add(saveButton);
        return result;
    }

    private static JPanel createControlPanel(final JPanel statusPanel) {

        final JPanel result = new JPanel(new BorderLayout());
        result.add(statusPanel, BorderLayout.EAST);
        return result;
    }

    private void initComponents() {

        // The centre holds the table and control row; the south region holds controlPanel, which
        // showJSPBarPanel swaps for the progress bar.
        setLayout(new BorderLayout());

        // Container for table and button panel.
        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(_jsp, BorderLayout.CENTER);

        final JPanel pp = new JPanel();
        pp.setLayout(new BoxLayout(pp, BoxLayout.X_AXIS));
        pp.setBorder(new TitledBorder(SEQUENCE_CNTRL_TITLE));
        pp.add(loop);
        // Glue between each control spreads the row across the panel's width.
        pp.add(Box.createHorizontalGlue());
        pp.add(addButton);
        pp.add(Box.createHorizontalGlue());
        pp.add(deleteButton);
        pp.add(Box.createHorizontalGlue());
        pp.add(editButton);
        pp.add(Box.createHorizontalGlue());
        pp.add(testButton);
        mainPanel.add(pp, BorderLayout.SOUTH);

        // Add main panel.
        add(mainPanel, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);
    }

    /**
     * Builds the Sequencer on first use and registers the progress bar as its listener.
     */
    Sequencer getSequencer() {

        if (_sequencer == null) {

            _sequencer = new Sequencer();
            // Looping is set through a static method, and this copies the checkbox state only when
            // a new Sequencer is made.
            Sequencer.setLooping(loop.isSelected());
            _sequencer.addPropertyChangeListener(getJSPB());
        }

        return _sequencer;
    }

    void resetSequencer() {
        _sequencer = null;
    }

    /**
     * Replace dialog status panel with progress bar.
     */
    void showJSPBarPanel() {
        // BorderLayout holds one component per region, so controlPanel is removed before the bar
        // takes the south slot; validate then lays the panel out again.
        remove(controlPanel);
        getJSPB().resetUI();
        add(getJSPB(), BorderLayout.SOUTH);
        repaint();
        validate();
    }

    /**
     * Replace progress bar with dialog status panel.
     */
    void showDialogStatusPanel() {
        // Restores the test button text before controlPanel goes back in the south slot.
        resetTestUI();
        remove(getJSPB());
        add(controlPanel, BorderLayout.SOUTH);
        repaint();
        validate();
    }

    private void resetTestUI() {

        testButton.setText(TEST_BTN_LABEL);
    }

    /**
     * Enable/disable sequence controls.
     *
     * @param status true = enable.
     */
    void setSequenceControlStatus(final boolean status) {

        // Stores the flag, passes it to the table model, then sets every control to the same
        // state.
        _tableEditable = status;
        newSequenceTableModel.setTableEditable(status);
        setSequenceControls(status);
    }

    /**
     * Enable/disable sequence control buttons.
     *
     * @param b true = enable.
     */
    void setSequenceControls(final boolean b) {

        // Unlike setDefaultControlStates, this gives all six controls one state.
        addButton.setEnabled(b);
        deleteButton.setEnabled(b);
        editButton.setEnabled(b);
        testButton.setEnabled(b);
        saveButton.setEnabled(b);
        loop.setEnabled(b);
    }

    /**
     * Changes only the delete button.
     */
    void setSeqControls(final boolean b) {
        deleteButton.setEnabled(b);
    }

    boolean isTableEditable() {
        return _tableEditable;
    }

}
