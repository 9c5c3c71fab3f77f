/*
 * Shows the relays of the viewer's current host as a checkbox list and sends the user's open or
 * closed choices back through a relay control helper. Relays are held as two 64-bit masks,
 * available and closed, where bit r stands for relay number r+1. onHostChange rebuilds the list
 * from the available mask, and onClosedRelayBitmaskChange refreshes the ticks; both hand their
 * Swing work to the event thread. secureChanges compares each tick with the current relay state
 * and changes only the relays that differ.
 */
package uk.org.minerio.swing;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.RelayControl;
import uk.org.minerio.control.RelayControlSupport;

public class JRelaysDialog implements RelayControl {
	private final static ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.swing.JRelaysDialog");
	private final static Logger log = Logger.getLogger(JRelaysDialog.class);
	private final static String DIALOG_TITLE = resources.getString("DialogTitle");
	private final static String RELAYS = resources.getString("Relays");
	private final static String RELAY = resources.getString("Relay");
	private final static String NORELAYS = resources.getString("NoAvailableRelays");

	private RelayControlSupport relayControlSupport;
	private final JCheckboxListPanel<String> relays = new JCheckboxListPanel<String>(EDT.create(new JList<String>()));
	private JFrame parent = null;
	private final static boolean modal = false;
	/**
	 * Bit r set means relay r+1 exists on the host; together with closedRelays this decides
	 * whether getDialog shows the list or a message.
	 */
	private long availableRelays = 0;
	private long closedRelays = 0;
	/**
	 * Caches one title per zero-based bit index, so the same string is the list key both when
	 * ticks are set and when they are read back.
	 */
	private final Map<Integer, String> relayTitles = new HashMap<Integer, String>();
	private JComponent centerOn = null;

	public JRelaysDialog(JFrame owner, boolean modal) {
		try {
			this.parent = owner;
			relayControlSupport = new RelayControlSupport(this);
			relays.setVisibleRowCount(18);
			relays.setButtonsVisible(true);
		} catch (Exception ex) {
			log.debug(ex.getMessage());
		}
	}

	public JRelaysDialog() {
		this(new JFrame(), modal);
	}
	
	public JComponent getCenterOn(){
		return centerOn;
	}
	
	public void setCenterOn(JComponent jc){
		centerOn  = jc;
	}
	
	/**
	 * Return a dialog box to show available relay structures.
	 * A message stating no relay structures are available will
	 * show when availableRelays = 0.
	 * @return
	 */
	public JDialog getDialog(){
		JDialog d = null;
		// The list dialog is built if either mask has a bit set; otherwise an information pane
		// carrying the no-relays text is returned instead.
		if(availableRelays > 0 || closedRelays > 0){
			relays.setGroupBoxTitle(RELAYS);
			d = relays.getDialog(parent, DIALOG_TITLE, false, false);
			d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // Scrolling list relative to reported position, or if none supplied
            // then relative to the parent?
			if(centerOn != null){
				d.setLocationRelativeTo(centerOn);
			} else {
				d.setLocationRelativeTo(parent);
			}
		} else {
			final String noRelays = 
				
				NORELAYS;
			final JOptionPane op = 
				new JOptionPane(noRelays, JOptionPane.INFORMATION_MESSAGE);
			d = op.createDialog(parent, DIALOG_TITLE);
		}
		return d;
	}

	private void setRelayClosed(int relay) {
		relayControlSupport.setRelayClosed(relay);
	}

	private void setRelayOpen(int relay) {
		relayControlSupport.setRelayOpen(relay);
	}

	private boolean isRelayClosed(int relay) {
		return relayControlSupport.isRelayClosed(relay);
	}

	private String getRelayTitle(int r) {
		String relayTitle;

		if (relayTitles.get(r) != null) {
			relayTitle = relayTitles.get(r);
		} else {
			// Relays are numbered from 1 in titles, so bit index 2 gives the RELAY text followed
			// by 3.
			relayTitle = " " + RELAY + " " + (r + 1);
			relayTitles.put(r, relayTitle);
		}

		return relayTitle;
	}

	@Override
	public void onClosedRelayBitmaskChange(long closedRelays) {
		this.closedRelays = closedRelays;

		for (int r = 0; r < 64; r++) {
			// Shifting 1L rather than 1 keeps all 64 bits distinct; an int shift would wrap after
			// bit 31 and repeat earlier relays.
			final long mask = 1L << r;

			if ((availableRelays & mask) != 0) {
				final String relayTitle = getRelayTitle(r);
				// mask and relayTitle are final per-iteration copies, so each queued task ticks
				// its own relay; closedRelays here is the parameter, not the field.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						relays.setSelected(relayTitle, (closedRelays & mask) != 0);
					}
				});
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				relays.repaint();
			}
		});
	}

	public void secureChanges() {
		// 1 is the OK button
		if (relays.getSelectedButton() == 1) {
			for (int r = 0; r < 64; r++) {
				long mask = 1L << r;

				if ((availableRelays & mask) != 0) {
					String relayTitle = getRelayTitle(r);
					boolean now = relays.isSelected(relayTitle);
					// The helper takes one-based relay numbers, so bit 0 is checked and switched
					// as relay 1.
					boolean then = isRelayClosed(r + 1);

					if (now != then) {
						if (!now) {
							setRelayOpen(r + 1);
						} else {
							setRelayClosed(r + 1);
						}
					}
				}
			}
		}
	}

	@Override
	public void onHostChange(long availableRelays, long closedRelays) {
		final Vector<String> v = new Vector<String>();
		this.availableRelays = availableRelays;
		this.closedRelays = closedRelays;

		for (int r = 0; r < 64; r++) {
			final long mask = 1L << r;

			if ((this.availableRelays & mask) != 0) {
				final String relayTitle = getRelayTitle(r);
				v.add(relayTitle);
			}
		}

		// The list model is replaced and only then are the ticks set, inside the same task, so
		// every title being ticked is already in the new model.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				relays.setModel(v);

				for (int r = 0; r < 64; r++) {
					final long mask = 1L << r;

					if ((availableRelays & mask) != 0) {
						final String relayTitle = getRelayTitle(r);
						relays.setSelected(relayTitle, (closedRelays & mask) != 0);
					}
				}
			}
		});
	}

	@Override
	public void setControlSet(ControlSet controlSet) {
		relayControlSupport.setControlSet(controlSet);

		if (controlSet != null) {
			JViewer vc = null;

			// getControlSet reads back the control set just given to the helper, so the viewer's
			// current masks fill the list straight away.
			if ((vc = getControlSet().getViewerControl()) != null) {
				onHostChange(vc.getAvailableRelayBitmask(), vc.getClosedRelayBitmask());
			}
		}
	}

	@Override
	public ControlSet getControlSet() {
		return relayControlSupport.getControlSet();
	}
}
