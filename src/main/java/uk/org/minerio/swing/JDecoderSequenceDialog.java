package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;

/**
 * This class is used to set the cameras and sequence time on a decoding display (4 or 9 quad)
 */
public class JDecoderSequenceDialog extends CloseableDialog { 
	
	/** The set of strings for language specific names */
	private static final ResourceBundle resources = ResourceBundle.getBundle(JDecoderSequenceDialog.class.getName());

	/** The title for the configurable sequence dialog */
	private static final String TITLE= resources.getString("Title");
	/** Ok button label */
	private static final String OK_LABEL = resources.getString("Ok");
	/** Cancel button label */
	private static final String CANCEL_LABEL = resources.getString("Cancel");
	/** Dwell time label string */
	private static final String DWELL_LABEL = resources.getString("DwellTime");
	
	/** Number of cameras that fit into the scroll list area of the dialog */
	private static final int JLIST_VISIBLE_CAMERAS = 4;

	/** Default dwell time value */
	private static final int DEFAULT_DWELL_TIME = 5;
	/** Minimum dwell time value */
	private static final int DWELL_MIN = 5;
	/** Maximum dwell time value */
	private static final int DWELL_MAX = 100;
	/** Increment dwell time value */
	private static final int DWELL_STEP = 1;
	
	/**
	 * Single version; change if the serialized form of the fields changes.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The camera check box list for display cameras*/
	private EDT<JCameraCheckboxList> cameraList = EDT.create((JCameraCheckboxList)null);
	/** The camera sequence time dwell spinner box (5 to 100)*/
	private JSpinner dwellTimeSpinner;
	/** The ok button*/
	private JButton okBtn;
	/** The cancel button*/
	private JButton cancelBtn;
	/** label for dwell time entry field. */
	private final JLabel dwellLabel = new JLabel(DWELL_LABEL);
	/** The controlset being used for the configuration */
	private ControlSet cs;
	/** The bit mask holding the new sequence of cameras required. */
	private BitMask cammask = new BitMask(64);	

	/** Set if Ok button is pressed. */
	private boolean isOk;
	/**
	 * Not read or written anywhere in this class.
	 */
	private boolean first;
	/** The dwell time between sequence shots. */
	private int dwellTime;

	/**
	 * Creates a camera select dialog
	 * @param parent the owning frame
	 */
	public JDecoderSequenceDialog(JFrame parent) {
		// Modal, so the caller blocks until OK or Cancel disposes the dialog, then reads isOk.
		super(parent, true);
		createUI(false);
	}

	public void setControlSet(ControlSet cs) {
		this.cs = cs;
		// Also builds the camera list if it does not exist yet.
		getCameraCheckboxList().setControlSet(cs);
	}

	public ControlSet getControlSet() {
		return cs;
	}

	/**
	 * This method is used to retrieve the bitmask.
	 * @return String representation of the sequence of cameras set
	 */
	public String getCameraMask() {
		// The mask is changed live as boxes are ticked, so Cancel does not undo those changes.
		return cammask.toHex();
	}
	
	/**
	 * This method is used to return the sequence dwell value.
	 * @return The time the sequence dwells on a picture before changing to another.
	 */
	public int getDwellTime() {
		// The model holds Integer values, so the cast succeeds; the catch returns 5 as a fallback.
		try {
			return (Integer) getDwellTimeSpinner().getValue();
		}
		catch(NumberFormatException ex) {
			return DEFAULT_DWELL_TIME;
		}
	}

	/**
	 * This method is used to indicate whether the ok button was pressed.
	 * @return boolean value indicating whether the ok button was pressed (true) or not (false).
	 */
	public boolean isOk() {
		return isOk;
	}

	/**
	 * Set whether the ok button was pressed.
	 * @param ok - boolean flag
	 */
	private void setOk(boolean ok) {
		this.isOk = ok;
	}
	
	/**
	 * This creates the actual UI.
	 * @param initialised whether the UI has already been built
	 */
	@SuppressWarnings("deprecation")
	private void createUI(boolean initialised) {
		if (!initialised) {

			// createUI is only called with false, so this always runs once, from the constructor.
			setTitle(TITLE);

			Container cp = getContentPane();
			JPanel mainPanel = new JPanel ( new BorderLayout() );

			JPanel mainCenter = new JPanel ( new BorderLayout() );
			mainCenter.add (createDecoderSequencePanel(), BorderLayout.CENTER);
			mainPanel.add (mainCenter, BorderLayout.CENTER);
			
			mainPanel.add (getControlsPanel(), BorderLayout.SOUTH );
			cp.add(mainPanel);

			// Sizes the dialog to the preferred sizes of the panels built above.
			pack();
		}
	}

	/**
	 * create the central panel for configuring the decoder sequence.
	 * Contains dwell time and cameras boxes.
	 * @return The decoder multi-quad sequence panel
	 */
	@SuppressWarnings("deprecation")
	private JPanel createDecoderSequencePanel() {
		JPanel sequencePanel = new JPanel(new GridBagLayout());
		// The dwell row stretches only horizontally; the camera list below takes all extra
		// vertical space.
		sequencePanel.add(getDwellTimePanel(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		sequencePanel.add(getCameraCheckboxList(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return sequencePanel;
	}
	
	/**
	 * Dwell time panel
	 * @return A panel containing label, and spinner.
	 */
	private JComponent getDwellTimePanel() { 
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.add(dwellLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 0), 0, 0));
        jPanel.add(getDwellTimeSpinner(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));
        return jPanel;
    }
	
	/**
	 * Creates a panel containing the Ok and Cancel buttons
	 * @return The bottom panel that contains the controls
	 */
	private JPanel getControlsPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(getOkBtn());
		panel.add(getCancelBtn());
		return panel;
	}
	
	private JButton getOkBtn() {
		if (okBtn == null) {
			okBtn = new JButton(OK_LABEL);
			okBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOk(true);
					dispose();
				}
			});
		}
		return okBtn;
	}
	
	private JButton getCancelBtn() {
		if (cancelBtn == null) {
			cancelBtn = new JButton(CANCEL_LABEL);
			cancelBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOk(false);
					dispose();
				}
			});
		}
		return cancelBtn;
	}
	
	/**
	 * Creates a spinner containing the valid range of dwell times for the sequence
	 * @return A spinner containing the valid range of dwell times for the sequence (DWELL_MIN to DWELL_MAX, default DEFAULT_DWELL_TIME)
	 */
	private JSpinner getDwellTimeSpinner() {
		if (dwellTimeSpinner == null) {
			// Starts at 5, allows 5 to 100 in steps of 1.
			dwellTimeSpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_DWELL_TIME, DWELL_MIN, DWELL_MAX, DWELL_STEP));
		}
		return dwellTimeSpinner;
	}

	/**
	 * Creates the full checkbox list of available cameras
	 * @return A list of the available cameras
	 */
	private JCameraCheckboxList getCameraCheckboxList() {
		// Built lazily on first use, either from the constructor's UI build or from setControlSet.
		if (cameraList.get() == null) {
			cameraList = EDT.create(new JCameraCheckboxList(JLIST_VISIBLE_CAMERAS));
			// The list shares cammask, so ticking updates the same mask getCameraMask reads.
			cameraList.get().setCameraMask(cammask);
			cameraList.get().setBorder(null); 
			cameraList.get().addListSelectionListener(new CameraListHandler());
			cameraList.get().setShowingDisconnectedCameras(false);
			cameraList.get().rebuildCameraFilter();
			// Selects the first row at startup, which triggers the handler for index 0.
			cameraList.get().setSelectedIndex(0);
		}
		return cameraList.get();
	}

	/**
	 * A listener that updates the camera mask when cameras are ticked and unticked
	 */
	private class CameraListHandler implements ListSelectionListener  {

		/** Triggered by the multi select list. */
		public void valueChanged( ListSelectionEvent evt) {
			// Uses the event's index range to decide which bits to set or clear.
			int firstIndex = evt.getFirstIndex();
			int lastIndex = evt.getLastIndex();
			boolean isAdjusting = evt.getValueIsAdjusting();

			// Skips the in-progress events of a drag.
			if( !isAdjusting ) {
				for (int listIndex = firstIndex; listIndex <= lastIndex; listIndex++) {
					if(getCameraCheckboxList().isSelected(listIndex)) {
						// The list index is used as the bit position, so bits follow the filtered list
						// order.
						cammask.set(listIndex);
					}
					else {
						cammask.clear(listIndex);
					}
				}
			}
		}
	}
}
