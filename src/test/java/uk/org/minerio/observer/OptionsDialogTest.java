/*
 * Tests the location-provider choice in Tools > Options, with user.home pointed at a temporary
 * folder for the whole class. The first test picks the Google geocoder in the dialog's combo box
 * and presses OK on the event thread. It then checks the properties, the geocoder MapPanel holds,
 * and a store-and-load round trip. The second gives an unknown stored name and checks that the
 * combo shows OpenStreetMap while the property keeps the name. find, shared with AutoUpdateTest,
 * locates combo boxes and buttons in a component tree.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.geocoding.Geocoder;
import uk.org.minerio.geocoding.google.GoogleGeocoder;
import uk.org.minerio.geocoding.openStreetMap.OpenStreetMapGeocoder;

/**
 * Tools > Options: a choice made in the dialog is set in the properties, saved with them and
 * read back; an unknown stored location provider falls back to OpenStreetMap.
 */
class OptionsDialogTest {

	@TempDir
	static File home;

	private static String userHome;

	@BeforeAll
	static void privateHome() {
		// the settings folder lives under user.home
		userHome = System.getProperty("user.home");
		// Set before any ObserverProperties is made, since the settings folder follows user.home;
		// restoreHome puts the old value back after all tests.
		System.setProperty("user.home", home.getPath());
		// as MineRioObserVer's start does before the properties are made
		MineRioBrandingHelper.getBrandingHelper();
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void chosenLocationProviderIsSavedAndReadBack() throws Exception {
		final ObserverProperties properties = new ObserverProperties();
		final OptionsDialog[] dialog = new OptionsDialog[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Built and clicked on the event thread; checked exceptions are wrapped so the
					// Runnable can throw them.
					dialog[0] = new OptionsDialog(null, properties, null, false, OptionsDialog.BEHAVIOUR);
					JComboBox<?> providers = find(dialog[0].getContentPane(), JComboBox.class, OpenStreetMapGeocoder.class);
					// Compared by equals with a new instance, so geocoders are expected to be
					// equal by kind.
					assertEquals(new OpenStreetMapGeocoder(), providers.getSelectedItem());
					providers.setSelectedItem(new GoogleGeocoder());
					find(dialog[0].getContentPane(), JButton.class, "OK").doClick();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Read after invokeAndWait returns, once the OK click has been handled.
		assertEquals(javax.swing.JOptionPane.OK_OPTION, dialog[0].getReturnCode());
		assertEquals("Google", properties.locationProvider.get());
		assertTrue(MapPanel.getGeoCoder() instanceof GoogleGeocoder);

		// Written into the temporary home; readBack starts from fresh properties, so its values
		// must come from the file.
		File file = new File(home, "observer.properties");
		FileOutputStream out = new FileOutputStream(file);
		properties.store(out, null);
		out.close();
		ObserverProperties readBack = new ObserverProperties();
		FileInputStream in = new FileInputStream(file);
		readBack.load(in);
		in.close();
		assertEquals("Google", readBack.locationProvider.get());
		assertEquals(properties.showStreetAddress.get(), readBack.showStreetAddress.get());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void unknownStoredProviderShowsOpenStreetMapAndKeepsTheProperty() throws Exception {
		final ObserverProperties properties = new ObserverProperties();
		properties.locationProvider.set("NoSuchProvider");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					OptionsDialog dialog = new OptionsDialog(null, properties, null, false, OptionsDialog.BEHAVIOUR);
					JComboBox<?> providers = find(dialog.getContentPane(), JComboBox.class, OpenStreetMapGeocoder.class);
					assertEquals(new OpenStreetMapGeocoder(), providers.getSelectedItem());
					dialog.dispose();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The dialog shows the fallback without writing it back, and Geocoder.forName gives the
		// same fallback for the name.
		assertEquals("NoSuchProvider", properties.locationProvider.get());
		assertTrue(Geocoder.forName("NoSuchProvider") instanceof OpenStreetMapGeocoder);
	}

	/** The first component of the type whose first item is of itemType, or whose text is itemType. */
	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Component c, Class<T> type, Object what) {
		// Depth first, returning the first match in component order. For a JComboBox, what must be
		// a Class, only item 0 is tested, and an empty combo never matches. For a JButton, what is
		// compared with the button's text. Any other component of the type never matches, and null
		// comes back when nothing does.
		if (type.isInstance(c)) {
			if (c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 0
					&& ((Class<?>) what).isInstance(((JComboBox<?>) c).getItemAt(0))) {
				return (T) c;
			}
			if (c instanceof JButton && what.equals(((JButton) c).getText())) {
				return (T) c;
			}
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
