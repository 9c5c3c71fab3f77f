/*
 * Starts a one-camera server and a viewer window in single layout, waits until the first pane
 * holds a frame, and pauses. It then opens the pane's context menu with a synthetic right-button
 * press and clicks its Print item, which sends a job to the default queue. The test polls the PDF
 * printer's output folder for a PDF modified since the test began and opens it with PdfReader. It
 * checks that the PDF has one page whose resources hold an image XObject. The PDF found is deleted
 * in the outer finally whether or not the checks pass.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import uk.org.minerio.control.Layout;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;

/**
 * Print from a paused pane's context menu goes to the default print queue: with the cups-pdf file
 * printer of .ci/run, a one-page PDF holding the pane's image appears in cups-pdf's output folder.
 */
@Timeout(120)
class PrintImageTest {

	/** cups-pdf's Out folder for this user, as /etc/cups/cups-pdf.conf names it. */
	private static File cupsPdfOutDir() throws Exception {
		// This default is used when the configuration has no Out line.
		String out = "${HOME}/PDF";
		for (String line : Files.readAllLines(new File("/etc/cups/cups-pdf.conf").toPath(), StandardCharsets.UTF_8)) {
			// The last Out line wins. Its value may contain ${HOME} or ${USER}, which are replaced
			// below with this JVM's user.home and user.name.
			if (line.startsWith("Out ")) {
				out = line.substring(4).trim();
			}
		}
		return new File(out.replace("${HOME}", System.getProperty("user.home")).replace("${USER}", System.getProperty("user.name")));
	}

	@Test
	void printFromThePanesMenuWritesAOnePagePdfWithItsImage() throws Exception {
		// Fails at once, with a hint, when no print service is installed.
		assertTrue(PrinterJob.lookupPrintServices().length > 0, "no print queue: start cupsd and add the cups-pdf queue as .ci/run does");
		File outDir = cupsPdfOutDir();
		// One second back, so a file whose modification time is rounded down to the second still
		// counts as new.
		long started = System.currentTimeMillis() - 1000;
		File printed = null;
		try (VideoServerProcess server = new VideoServerProcess(1); ViewerWindow window = new ViewerWindow(640, 480)) {
			final JViewer viewer = window.viewer;
			viewer.getLayoutPlugin().setLayout(Layout.SINGLE);
			assertTrue(window.show(server, 1, 1).isRight());
			viewer.live();
			final AtomicReference<JViewerPanel> firstPane = new AtomicReference<JViewerPanel>();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// viewerPanels is read on the event thread, and invokeAndWait hands the first
					// pane back to the test thread.
					firstPane.set(viewer.viewerPanels.get()[0]);
				}
			});
			final JViewerPanel pane = firstPane.get();
			long end = System.currentTimeMillis() + 20000;
			// Waits up to 20 seconds for a frame, because printing needs an image in the pane.
			while (pane.getBackgroundImage().isNone() && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(pane.getBackgroundImage().isSome(), "no frame in the pane");
			viewer.pause();
			assertEquals(State.PAUSED, viewer.getState());

			// right-click on the pane, then Print in the menu it shows
			final AtomicReference<JMenuItem> print = new AtomicReference<JMenuItem>();
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// The event is marked as a popup trigger for button 3. The menu it opens is
					// then searched for through MenuSelectionManager's selected path.
					pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK,
							pane.getWidth() / 2, pane.getHeight() / 2, 1, true, MouseEvent.BUTTON3));
					for (MenuElement shown : MenuSelectionManager.defaultManager().getSelectedPath()) {
						for (MenuElement item : shown.getSubElements()) {
							if (item instanceof JMenuItem && JViewer.PRINT_IMAGE_MENU_LABEL.equals(((JMenuItem) item).getText())) {
								print.set((JMenuItem) item);
							}
						}
					}
					assertNotNull(print.get(), "no Print item in the pane's menu");
					// doClick(0) fires the item's action without holding the button down.
					print.get().doClick(0);
				}
			});

			end = System.currentTimeMillis() + 60000;
			PdfReader pdf = null;
			while (pdf == null && System.currentTimeMillis() < end) {
				Thread.sleep(200);
				File[] files = outDir.listFiles();
				for (File f : files == null ? new File[0] : files) {
					// Any PDF modified after the start counts. A PdfReader failure is taken as a
					// file still being written, and the loop tries it again on the next pass.
					if (f.getName().endsWith(".pdf") && f.lastModified() >= started) {
						try {
							pdf = new PdfReader(f.getAbsolutePath());
							printed = f;
						} catch (Exception stillBeingWritten) {
							// try again
						}
					}
				}
			}
			assertNotNull(pdf, "no PDF printed in " + outDir);
			try {
				assertEquals(1, pdf.getNumberOfPages());
				// Takes the first XObject in the page's resources and requires its subtype to be
				// Image.
				PdfDictionary images = pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
				assertNotNull(images, "the page holds no image");
				PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(images.get((PdfName) images.getKeys().iterator().next()));
				assertEquals(PdfName.IMAGE, image.getAsName(PdfName.SUBTYPE));
			} finally {
				pdf.close();
			}
		} finally {
			if (printed != null) {
				printed.delete();
			}
		}
	}
}
