/*
 * Drives the image server properties dialog on the Swing event thread, finding its text fields and
 * buttons by walking the component tree. It then checks what OK and Cancel leave behind. After OK,
 * the name, address and login must be written to the siteinfo.ini file, and the login must reach
 * the HostData for the typed address. After Cancel, a new device must still have an empty name.
 * Each test builds its device on a file in a temporary directory.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;

/**
 * The image server properties dialog as the site tree's "Add image server" and "Properties" open
 * it: OK stores the entries in the server's siteinfo.ini and its login in the host data, Cancel
 * leaves a new server without a name, so the tree drops it.
 */
@Timeout(30)
class JImageServerPropertiesDialogTest {

	/**
	 * JUnit makes a fresh directory for each test, so each test starts with no siteinfo.ini.
	 */
	@TempDir
	File temp;

	/**
	 * Walks the tree depth first and adds matches in visit order, so callers can pick fields by
	 * index. A match that is itself a container is added and then searched as well.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type, List<T> out) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Container) {
				find((Container) child, type, out);
			}
		}
		return out;
	}

	/**
	 * Returns the first button in find's order whose text equals the label. If there is none, it
	 * throws an AssertionError naming the label.
	 */
	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class, new ArrayList<AbstractButton>())) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * The dialog is built on the event thread, and invokeAndWait returns only once construction
	 * has run, so the array holds it on return.
	 */
	private JImageServerPropertiesDialog open(final MineRioDevice device) throws Exception {
		final JImageServerPropertiesDialog[] dialog = new JImageServerPropertiesDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0] = new JImageServerPropertiesDialog(new JFrame(), device, null, null, null);
			}
		});
		return dialog[0];
	}

	@Test
	void okSavesTheServerAndItsLogin() throws Exception {
		final File ini = new File(temp, "siteinfo.ini");
		final MineRioDevice device = new MineRioDevice(ini, true);
		final JImageServerPropertiesDialog dialog = open(device);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				List<JTextField> fields = find(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>());
				// The indexes follow the order in which find visits the dialog's text fields.
				// Rearranging the dialog changes which field each index names.
				fields.get(0).setText("Car park");           // name
				fields.get(1).setText("127.0.0.1:8090");     // address
				fields.get(2).setText("operator");           // user ID
				find(dialog.getContentPane(), JPasswordField.class, new ArrayList<JPasswordField>()).get(0).setText("s3cret");
				button(dialog.getContentPane(), JImageServerPropertiesDialog.OK).doClick();
			}
		});

		// Reloads the ini into a new device, so the checks see what reached the disk and not the
		// dialog's in-memory copy.
		MineRioDevice saved = new MineRioDevice(ini);
		assertEquals("Car park", saved.getFriendlyName());
		assertEquals("127.0.0.1", saved.getAddress().getInetAddressIfKnown().some().getHostAddress());
		assertEquals("operator", saved.getUserID());
		assertEquals("s3cret", saved.getPassword());
		// HostData is looked up by the host and port typed into the address field.
		HostData hostData = HostData.getHostData(Hosts.fromString("127.0.0.1:8090"));
		assertEquals("operator", hostData.getUsername());
		assertEquals("s3cret", new String(hostData.getPassword()));
	}

	@Test
	void cancelLeavesANewServerUnnamed() throws Exception {
		final File ini = new File(temp, "siteinfo.ini");
		final MineRioDevice device = new MineRioDevice(ini, true);
		final JImageServerPropertiesDialog dialog = open(device);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				find(dialog.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(0).setText("Car park");
				button(dialog.getContentPane(), JImageServerPropertiesDialog.CANCEL).doClick();
			}
		});
		// Only the in-memory device is checked: text typed into the name field before Cancel must
		// not stick.
		assertEquals("", device.getName());
	}
}
