package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.SequencerControl.SequencerStatus;
import uk.org.minerio.control.SequencerProperties;
import uk.org.minerio.control.ViewerProperties;

/**
 * JSequenceProgressBar.  Shows the progress of a sequence running on some camera.
 * <p>
 * The component also shows the sequence ID and preset ID in a label on the left of the progress bar, and a start/stop
 * button on the right.
 * <p>
 * This class can be attached to the control set using the setControlSet method and then starting the sequencer on the camera
 * can be done using the startSequence method.
 */
public class JSequenceProgressBar extends JPanel implements ActionListener, MineRioControl, PropertyChangeListener {
    /** Defines a serial version UID for this class.	 */
    private static final long serialVersionUID = 1L;
    // Minimum value of the sequence progress.
    private static final int MIN_SEQ_VALUE = 1;
    /** The resources for class. */
    static private final ResourceBundle resources = ResourceBundle.getBundle( JSequenceProgressBar.class.getName() );

    /** Icon for the play button (in the play state). */
    static private final String START_BTN_ICON_FILE = "play.png";
    /** Icon for the stop button (in the stop state). */
    static private final String STOP_BTN_ICON_FILE = "stop.png";
    /** Icon for the stop button (in the stop state). */
    private final Icon STOP_BTN_ICON   = new ImageIcon( getClass().getResource( STOP_BTN_ICON_FILE ) );
    /** Icon for the play button (in the play state). */
    private final Icon START_BTN_ICON  = new ImageIcon( getClass().getResource( START_BTN_ICON_FILE ) );
    /** String used for the tool tip of the play button. */
    static private final String START_BTN_TOOLTIP_TXT =
	resources.getString("StartTooltip");
    /** String used for the tool tip of the stop button. */
    static private final String STOP_BTN_TOOLTIP_TXT =
	resources.getString("StopTooltip");
    /** Label used to indicate the sequence id. */
    static private final String SEQUENCE_ID_LABEL =
	resources.getString("SequenceIdLabel");

    /** The change support system for this component. */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /** The property firer set for this component. */
    private final PropertyFirer firer = PropertyFirers.getInstance(pcs);
    /** Reference to a ControlSet for this component. */
    private ControlSet _controlSet;

    /** Progress bar. */
    private EDT<JProgressBar> _sequenceIndicator = null;
    /** Control button for starting/stoping the progress of the sequence */
    private JToggleButton _controlBtn  = null;
    /** Sequence/Preset label.*/
    private JLabel _sequencePresetId = null;

    /** How should label look/read. */
    static private final String _sequenceLabel = SEQUENCE_ID_LABEL;

    /** Sequence ID string that is used in the label. */
    private String _sequenceId = "";
    /** Sequence preset ID string that is used in the label. */
    private String _presetId = "";
    /** Defines the minimum value for the sequence. */
    private static final int _minSeq = MIN_SEQ_VALUE;

    /** Constructor. */
    public JSequenceProgressBar() { init();
    }

    /**
     * Sets the control set object to be used by this Control class .  This provides access to some the controls in other
     * classes.
     * @param newCS the control set to use.
     */
    @Override
    public void setControlSet( ControlSet newCS ) {
	// The new set is stored before listeners are moved over. Removing the old set first keeps this
	// panel from receiving events from both sets, and passing null just detaches it.
	final ControlSet oldCS = _controlSet;
	_controlSet = newCS;
	if (oldCS != null) oldCS.removePropertyChangeListener(this);
	if (newCS != null) newCS.addPropertyChangeListener(this);
    }

    /** @return the control set object currently being used by this Control class. */
    @Override
    public ControlSet getControlSet() { return _controlSet; }

    /**
     * Sets the sequence ID used in the label of the sequence progress bar.
     * @param lbl sequence ID to use.
     */
    public void setSeqLabel(String lbl) {
	// Only the stored id changes here. The label shows the new value the next time
	// getSequenceLabel runs, which happens on an id or preset event.
	_sequenceId = lbl;
    }

    /** Will start/run the selected sequence on the camera. */
    public void startSequence() {
	// The button is set unselected first, so doClick toggles it to selected. That fires the START
	// status through actionPerformed.
	setSelectedUI();
	getControlBtn().doClick();
    }

    /**
     * Add new property change listener.
     * @param listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) { if (pcs != null) pcs.addPropertyChangeListener(listener);
    }
    /**
     * Remove a property change listener.
     * @param listener to remove.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) { pcs.removePropertyChangeListener(listener);
    }

    /** Resets the UI of the control button and the progress of the sequence (back to the default look). */
    public void resetUI() {
	getControlBtn().setIcon(START_BTN_ICON);
	getControlBtn().setSelected(false);
	getControlBtn().setToolTipText(START_BTN_TOOLTIP_TXT);
	getSequenceIndicator().get().setValue(MIN_SEQ_VALUE);
	repaint();
    }

    /** Sets the UI of the control button and the progress of the sequence (Stop button). */
    private void setSelectedUI() {
	getControlBtn().setIcon(START_BTN_ICON);
	// Only the tooltip switches to the stop form here; the selected icon shows stop once selected.
	// The button stays unselected so that the doClick in startSequence selects it.
	getControlBtn().setSelected(false);
	getControlBtn().setToolTipText(STOP_BTN_TOOLTIP_TXT);
	getSequenceIndicator().get().setValue(MIN_SEQ_VALUE);
	repaint();
    }

    /** Creates the controller when and if it does not exist and returns the button.
     * @return the button that controls the sequence progress.
     */
    private JToggleButton getControlBtn() {
	// The button is created lazily because init and the other callers can run in any order. Every
	// caller gets this same instance.
	if (_controlBtn == null) {
	    _controlBtn	 = new JToggleButton();
	    _controlBtn.setIcon(START_BTN_ICON);
	    _controlBtn.setSelectedIcon(STOP_BTN_ICON);
	    _controlBtn.setSelected(false);
	    _controlBtn.setHorizontalAlignment(SwingConstants.CENTER);
	    _controlBtn.setVerticalAlignment(SwingConstants.CENTER);
	    // The size is taken from the play icon. The stop icon is assumed to have the same size.
	    _controlBtn.setSize(START_BTN_ICON.getIconWidth(),START_BTN_ICON.getIconHeight());
	    _controlBtn.setContentAreaFilled(false);
	    _controlBtn.setBorderPainted(false);
	    _controlBtn.setMargin(new Insets(0,0,0,0));
	    _controlBtn.setBorder(null);
	    _controlBtn.setText(null);
	    _controlBtn.setToolTipText(START_BTN_TOOLTIP_TXT);
	    _controlBtn.addActionListener(this);
	}
	return _controlBtn;
    }

    /** Creates the UI for this and any fields. */
    private void init() {
	setLayout(new BorderLayout());
	final JPanel btnPanel = new JPanel(new BorderLayout());
	btnPanel.add(getControlBtn(), BorderLayout.CENTER);
	add(getSeqLabel(), BorderLayout.WEST);
	add(getSequenceIndicator().get(), BorderLayout.CENTER);
	add(btnPanel, BorderLayout.EAST);
    }

    /** Gets the labeling build up from properties relating to the sequence. */
    private String getSequenceLabel() {
	final StringBuilder sb = new StringBuilder(_sequenceLabel);
	// The text is inserted just after the first "[" in the localised label. If the label has no
	// "[", indexOf returns -1 and the id is put at the start.
	final int i = sb.indexOf("[");
	// For example, a label "Seq []" with id "3" and preset "P1" gives "Seq [3]P1:".
	sb.insert(i+1, _sequenceId);
	sb.append(getPresetLabel());
	return sb.toString();
    }

    /** Gets the preset part of the label. */
    private String getPresetLabel() {
	final StringBuilder sb = new StringBuilder(_presetId+":");
	return sb.toString();
    }

    /** Creates the progress bar once, on the first call, and returns it. */
    private EDT<JProgressBar> getSequenceIndicator() {
	// The progress bar is created once, with its text shown. It starts at MIN_SEQ_VALUE and reads
	// "0s".
	if (_sequenceIndicator == null) {
	    _sequenceIndicator = EDT.create(new JProgressBar(SwingConstants.HORIZONTAL));
	    _sequenceIndicator.get().setStringPainted(true);
	    _sequenceIndicator.get().setString("0s");
	    _sequenceIndicator.get().setValue(MIN_SEQ_VALUE);
	}
	return _sequenceIndicator;
    }

    private JLabel getSeqLabel() {
	if (_sequencePresetId == null) {
	    _sequencePresetId = new JLabel();
	    _sequencePresetId.setText(getSequenceLabel());
	}
	return _sequencePresetId;
    }

    /**
     * Property change listener.
     * @param ev property change event
     */
    public void propertyChange(PropertyChangeEvent ev) {
	if (SequencerProperties.progress.matches(ev)) {
	    // some() is expected to hold a value for these properties. The value is read here on the
	    // event thread, and only the Swing update is deferred.
	    final Integer i = SequencerProperties.progress.newValue(ev).some();
	    // Progress events may arrive off the event dispatch thread, so updates to the progress bar
	    // are queued with invokeLater.
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    getSequenceIndicator().get().setString(i+"s");
		    getSequenceIndicator().get().setValue(i);
		}
	    });
	} else if (SequencerProperties.id.matches(ev)) {
	    _sequenceId = SequencerProperties.id.newValue(ev).some();
	    // The label is updated directly on the calling thread, unlike the progress bar updates.
	    getSeqLabel().setText(getSequenceLabel());
	} else if (SequencerProperties.presetId.matches(ev)) {
	    _presetId = SequencerProperties.presetId.newValue(ev).some();
	    getSeqLabel().setText(getSequenceLabel());
	} else if (SequencerProperties.min.matches(ev)) {
	    final Integer i = SequencerProperties.min.newValue(ev).some();
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() { getSequenceIndicator().get().setMinimum(i); }
	    });
	} else if (SequencerProperties.max.matches(ev)) {
	    final Integer i = SequencerProperties.max.newValue(ev).some();
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    getSequenceIndicator().get().setMaximum(i);
		}
	    });
	} else if (SequencerProperties.index.matches(ev)) {
	    final Integer i = SequencerProperties.index.newValue(ev).some();
	    // Index and preset changes are passed on to this component's own listeners, with no old
	    // value.
	    SequencerProperties.index.changed(firer, null, i);
	} else if (SequencerProperties.preset.matches(ev)) {
	    final File f = SequencerProperties.preset.newValue(ev).some();
	    SequencerProperties.preset.changed(firer, null, f);
	} else if (SequencerProperties.status.matches(ev)) {
	    final SequencerStatus e = SequencerProperties.status.newValue(ev).some();
	    switch (e) {
		// Only TERMINATE is passed on. Other statuses from the control set are ignored here.
		case TERMINATE: SequencerProperties.status.changed(firer, null, e); break;
		default: break;
		}
	} else if (ViewerProperties.host.matches(ev) && ViewerProperties.host.newValue(ev).isNone()) {
	    // This branch assumes _controlSet is non-null. It holds, because events only arrive while
	    // this panel is registered with a set.
	    final SequencerStatus status = _controlSet.getViewerControl().getSequencer().getStatus();
	    SequencerProperties.status.changed(firer, null, status == SequencerStatus.PAUSE ? SequencerStatus.RUN : SequencerStatus.STOP);
	}
    }

    /** Action listener, we're just listening for the control button. */
    public void actionPerformed(ActionEvent ev) {
	if (ev.getSource() == getControlBtn()) {
	    // The selection state has already toggled when this runs, so selected means the user asked
	    // to start.
	    if (((JToggleButton)ev.getSource()).isSelected()) {
		SequencerProperties.status.changed(firer, null, SequencerStatus.START);
		getControlBtn().setToolTipText(STOP_BTN_TOOLTIP_TXT);
	    } else {
		SequencerProperties.status.changed(firer, null, SequencerStatus.STOP);
		getControlBtn().setToolTipText(START_BTN_TOOLTIP_TXT);
	    }
	}
    }
}
