/*
 * Drives the last stages of the evidence-disc export through a real SwingFlow view.
 * WindowsMediaExportHandler maps video files and their companions to disc paths. MkIsoFs builds
 * the image, then UnifiedExport.isoSave saves it, and the tests expect the saved copy at the
 * chosen path plus ".iso". Tests wait until the view's labels read "Export complete" or an "Error
 * - " message, then read the image back with the isoinfo tool, which must be found on the PATH.
 * One test instead checks that the viewer's start jars and the libraries its manifest names are
 * mapped onto the disc.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fj.data.Option;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.dvd.MkIsoFs;
import uk.org.minerio.export.media.WindowsMediaExportHandler;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.swingflow.Stage;
import uk.org.minerio.swingflow.SwingFlow;

/**
 * The evidence-disc export's last stages, as UnifiedExport chains them: the video files and their
 * companions mapped onto the disc, the image made by the real mkisofs, then saved where the user
 * chose.
 */
@Timeout(60)
class EvidenceIsoExportTest {

	/**
	 * JUnit gives each test a fresh folder holding the inputs, the image and the saved copy.
	 */
	@TempDir
	File dir;

	/**
	 * A new single thread per test runs the stages' work, and tearDown shuts it down so a stage
	 * cannot carry on into the next test.
	 */
	private ExecutorService threads;

	@BeforeEach
	void setUp() {
		threads = Executors.newSingleThreadExecutor();
	}

	@AfterEach
	void tearDown() throws Exception {
		threads.shutdownNow();
		// The result of awaitTermination is ignored, so a stage that has not stopped within 5
		// seconds is left running rather than failing the test.
		threads.awaitTermination(5, TimeUnit.SECONDS);
	}

	/** Starts the stages in a flow view, as the export's window does; the view. */
	static JComponent run(final ExecutorService threads, final Stage head) throws Exception {
		final AtomicReference<JComponent> view = new AtomicReference<JComponent>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Built on the event thread, with the executor made monitorable and
				// JDownloadDialog's prerequisite stages placed ahead of head; start is given the
				// view it reports into.
				SwingFlow flow = new SwingFlow(MonitorableExecutorService.monitorable(threads), JDownloadDialog.addPrerequisites(head));
				view.set(flow.view(500));
				flow.start(view.get());
			}
		});
		return view.get();
	}

	/**
	 * Gathers every label text under view on the event thread, so the tree is not read while the
	 * flow changes it; the list is a snapshot.
	 */
	static List<String> labels(final JComponent view) throws Exception {
		final List<String> result = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				collect(view, result);
			}
		});
		return result;
	}

	/**
	 * Depth first; a label's text may be null, which awaitLabel skips.
	 */
	private static void collect(Component c, List<String> out) {
		if (c instanceof JLabel) {
			out.add(((JLabel) c).getText());
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, out);
			}
		}
	}

	/**
	 * Polls every 50 ms for a label starting with prefix and containing part; an empty part
	 * matches any. After 45 seconds it fails and lists the labels then shown. That limit sits
	 * under the class's 60-second timeout, so this message reports the failure rather than the
	 * timeout.
	 */
	private static void awaitLabel(JComponent view, String prefix, String part) throws Exception {
		long end = System.currentTimeMillis() + 45000;
		while (true) {
			for (String label : labels(view)) {
				if (label != null && label.startsWith(prefix) && label.contains(part)) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				fail("no label " + prefix + "..." + part + " in " + labels(view));
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Runs isoinfo with stderr merged into stdout, reads to end of stream, then requires exit code
	 * 0. ISO-8859-1 maps each byte to one char, so getBytes("ISO-8859-1") on the result gives back
	 * an extracted file's exact bytes.
	 */
	private static String isoinfo(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList("isoinfo"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		assertEquals(0, p.waitFor());
		return out.toString("ISO-8859-1");
	}

	/**
	 * Writes UTF-8 text; FileUtils creates missing parent folders, which "lib/library.jar" relies
	 * on.
	 */
	private File file(String name, String content) throws IOException {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(f, content, "UTF-8");
		return f;
	}

	@Test
	void theIsoMadeByMkisofsHoldsTheVideoFilesAndTheirCompanions() throws Exception {
		// Only the .par and .vid are passed to copyVideoFiles; the .properties and .IDX files
		// sharing their base names are expected on the disc as companions.
		File par = file("VID00000.par", "par file contents");
		file("VID00000.properties", "camera=1");
		File vid = file("VID00001.vid", "vid file contents");
		file("VID00001.IDX", "index");
		File iso = new File(dir, "evidence.iso");
		String saveFilePath = new File(dir, "case").getAbsolutePath();

		Map<File, String> locations = new WindowsMediaExportHandler().copyVideoFiles(Arrays.asList(par.getAbsolutePath(), vid.getAbsolutePath()));
		// The chain is the mkisofs stage writing to iso from the mapped locations, then isoSave
		// with no stage after it.
		Stage head = MkIsoFs.mkIsoFs(1, 1, new MkIsoFs.Option[] { MkIsoFs.o(iso), MkIsoFs.r(), MkIsoFs.J(), MkIsoFs.from(locations) },
				UnifiedExport.isoSave(1, 1, iso, saveFilePath, Option.<Stage>none()));

		JComponent view = run(threads, head);
		awaitLabel(view, "Export complete", "");

		File saved = new File(saveFilePath + ".iso");
		assertTrue(saved.isFile());
		// -R -f lists every path with its Rock Ridge name, one per line; the split accepts either
		// line ending.
		List<String> listing = Arrays.asList(isoinfo("-R", "-f", "-i", saved.getAbsolutePath()).split("\\r?\\n"));
		assertTrue(listing.containsAll(Arrays.asList("/video/VID00000.par", "/video/VID00000.properties", "/video/VID00001.vid", "/video/VID00001.IDX")), listing.toString());
		// -x writes one file to stdout; comparing the bytes proves the content reached the image,
		// not just the name.
		assertArrayEquals("par file contents".getBytes("UTF-8"), isoinfo("-R", "-i", saved.getAbsolutePath(), "-x", "/video/VID00000.par").getBytes("ISO-8859-1"));
	}

	@Test
	void theDiscHoldsTheViewersJarsAndTheLibrariesItsManifestNames() throws Exception {
		// As "java -jar observer.jar" starts it: the jar names its libraries in its manifest's Class-Path.
		file("lib/library.jar", "");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, "lib/library.jar");
		File jar = new File(dir, "observer.jar");
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		MineRioBrandingHelper.getBrandingHelper(); // as the viewer's start: the loaders of the disc's start files
		String classPath = System.getProperty("java.class.path");
		// java.class.path is swapped for the jar and a plugin jar so createObserver reads this
		// layout; the finally block restores it, since other tests in the JVM read the same
		// property.
		System.setProperty("java.class.path", jar.getPath() + File.pathSeparator + file("plugin.jar", "").getPath());
		try {
			// Only the map's values, the disc paths, are checked: both class-path jars and the
			// manifest's library must land under /observer/lib/.
			Collection<String> onDisc = new WindowsMediaExportHandler().createObserver().values();
			assertTrue(onDisc.containsAll(Arrays.asList("/observer/lib/observer.jar", "/observer/lib/library.jar", "/observer/lib/plugin.jar")), onDisc.toString());
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}

	@Test
	void aFailingMkisofsFailsItsStageAndSavesNothing() throws Exception {
		File iso = new File(dir, "evidence.iso");
		String saveFilePath = new File(dir, "case").getAbsolutePath();
		// The single input file does not exist, so the test expects mkisofs to exit non-zero.
		Map<File, String> locations = new WindowsMediaExportHandler().copyVideoFiles(Arrays.asList(new File(dir, "missing.par").getAbsolutePath()));
		Stage head = MkIsoFs.mkIsoFs(1, 1, new MkIsoFs.Option[] { MkIsoFs.o(iso), MkIsoFs.r(), MkIsoFs.J(), MkIsoFs.from(locations) },
				UnifiedExport.isoSave(1, 1, iso, saveFilePath, Option.<Stage>none()));

		JComponent view = run(threads, head);
		awaitLabel(view, "Error - ", "mkisofs failed with exit code");
		// The pause gives any later save stage time to act before checking that no .iso was
		// written.
		Thread.sleep(300);
		assertFalse(new File(saveFilePath + ".iso").exists());
	}
}
