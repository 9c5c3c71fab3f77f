/*
 * Tests PresetIO by saving a JViewer's settings to an .odp file and loading them into a second,
 * fresh viewer, and by breaking a saved file through IniFile. Viewers are created and changed on
 * the event thread, while saves and loads run on the test thread. A broken file must fail in a set
 * way: a connection count with no connection data gives a set message, and a non-numeric rate
 * throws. After the failed rate load the viewer must not be left mid-update.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.io.IniFile;
import uk.org.minerio.swing.JViewer;

/**
 * File > Save display preset writes the viewer's layout and presentation to an .odp file, and
 * File > Load display preset puts them back into a viewer.
 */
class PresetIOTest {

	@TempDir
	File dir;

	/**
	 * Built on the event thread and handed out through a one-element array.
	 */
	private static JViewer newViewer() throws Exception {
		final JViewer[] viewer = new JViewer[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				viewer[0] = new JViewer();
			}
		});
		return viewer[0];
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void savedPresetLoadsIntoAnotherViewer() throws Exception {
		final JViewer source = newViewer();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// one gap serves both directions (the viewer's border width)
				source.setHorizontalGap(7);
				source.setMaintainAspectRatio(true);
				source.getTitleSettings().setTitlesAreVisible(false);
				source.getTitleSettings().setTitlesUse24HourFormat(true);
			}
		});
		File preset = new File(dir, "preset.odp");
		PresetIO.saveTo(source, preset);
		assertTrue(preset.isFile());

		JViewer target = newViewer();
		// Checked first so that a 7 after loading proves the load set it.
		assertNotEquals(7, target.getHorizontalGap(), "the new viewer starts from other values");
		PresetIO.loadFrom(target, preset, null);

		assertEquals(7, target.getHorizontalGap());
		// Only the horizontal gap was set, yet the vertical gap must come back as 7 too.
		assertEquals(7, target.getVerticalGap());
		assertTrue(target.isMaintainAspectRatio());
		assertFalse(target.getTitleSettings().isTitlesAreVisible());
		assertTrue(target.getTitleSettings().isTitlesUse24HourFormat());
		assertEquals(source.getLayoutPlugin().getClass(), target.getLayoutPlugin().getClass());
		// The layout plugin's class and its layout value must both survive the round trip.
		assertEquals(source.getLayoutPlugin().getLayout().layout, target.getLayoutPlugin().getLayout().layout);
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void presetWithAMissingConnectionIsRejected() throws Exception {
		JViewer viewer = newViewer();
		File preset = new File(dir, "broken.odp");
		PresetIO.saveTo(viewer, preset);
		IniFile ini = new IniFile(preset, false);
		// Claims one connection while the file holds none, so loading must report connection 1's
		// data missing.
		ini.setParameter("CONNECTIONS", "NumberOfConnections", "1");
		ini.save();
		IOException e = assertThrows(IOException.class, () -> PresetIO.loadFrom(viewer, preset, null));
		assertEquals("Connection 1 has missing data.", e.getMessage());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void aPresetThatFailsToLoadLeavesTheViewerOutOfItsUpdate() throws Exception {
		JViewer viewer = newViewer();
		File preset = new File(dir, "badrate.odp");
		PresetIO.saveTo(viewer, preset);
		IniFile ini = new IniFile(preset, false);
		// "fast" is not a number, so parsing the rate throws NumberFormatException, which reaches
		// the caller from loadFrom.
		ini.setParameter("CONNECTION OPTIONS", "Rate", "fast");
		ini.save();
		assertThrows(NumberFormatException.class, () -> PresetIO.loadFrom(viewer, preset, null));
		// The update flag must be cleared even though the load threw.
		assertFalse(viewer.getUpdateInProgress());
	}
}
