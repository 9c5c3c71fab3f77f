/*
 * Runs StartHarness in a separate JVM whose user.home and temp folder point at a per-test
 * temporary folder, so settings and logs land there, and returns what it prints. Extra -Dharness.*
 * options choose what the harness does: gather logs into a zip, load a display preset, or run a
 * second sequence. Each test looks for KEY=value lines in the combined output. Where the harness
 * should end normally, the test also checks exit code 0.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its main does (in its own JVM, on the test's X display), checks that the
 * main frame shows its menus and the site tree, and ends it with File > Exit, which stores the
 * settings.
 */
class MineRioObserVerStartTest {

	@TempDir
	Path home;

	/**
	 * Kept so tests can read exitValue after runHarness returns.
	 */
	private Process p;

	/** Runs StartHarness in its own JVM with the given extra JVM options; returns its output. */
	private String runHarness(String... options) throws Exception {
		List<String> cmd = new ArrayList<String>();
		// The same java and class path as the test runner, so the child finds StartHarness and the
		// program's classes.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Duser.home=" + home);
		cmd.add("-Djava.io.tmpdir=" + home);
		cmd.add("-Duk.org.minerio.discoveryAddress=127.0.0.1");
		// Passed through only when set, so native libraries the test JVM finds are found by the
		// harness too.
		if (System.getProperty("java.library.path") != null) {
			cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		}
		for (String option : options) {
			cmd.add(option);
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(StartHarness.class.getName());
		Path out = home.resolve("out.txt");
		// Output goes to a file rather than a pipe, so a chatty child cannot stall on a full pipe;
		// stderr is merged in.
		p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		// 170 seconds leaves room under the 180-second test timeout; a harness still running is
		// killed, and its output so far is still returned.
		if (!p.waitFor(170, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
	}

	@Test
	@Timeout(value = 180, unit = TimeUnit.SECONDS)
	void startShowsMainWindowAndExitStoresSettings() throws Exception {
		String output = runHarness();

		assertTrue(output.contains("FRAME=MineRio ObserVer"), output);
		assertTrue(output.contains("MENUS=File,View,Tools,Help,"), output);
		assertTrue(output.contains("SITETREE=true"), output);
		assertEquals(0, p.exitValue(), output);
		File settings = home.resolve(".observer").resolve("observer.properties").toFile();
		assertTrue(settings.isFile(), "settings stored on exit");
	}

	@Test
	@Timeout(value = 180, unit = TimeUnit.SECONDS)
	void gatherLogFilesWritesTheLogsIntoAZip() throws Exception {
		File target = home.resolve("logs").toFile();
		String output = runHarness("-Dharness.gather=" + target);

		// The tests expect the harness to add ".zip" to the target it was given.
		File zip = new File(target.getPath() + ".zip");
		assertTrue(output.contains("ZIP=" + zip), output);
		ZipFile z = new ZipFile(zip);
		try {
			assertNotNull(z.getEntry("observer.log"));
			assertNotNull(z.getEntry("observerErrors.log"));
			assertTrue(z.getEntry("observer.log").getSize() > 0, "the log holds the start's messages");
		} finally {
			z.close();
		}
		assertEquals(0, p.exitValue(), output);
	}

	private File write(String name, String text) throws Exception {
		File file = home.resolve(name).toFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A display preset with no connections whose gaps are gap. */
	private static String preset(int gap) {
		// Holds the sections and keys an .odp file uses. Only the gaps vary, so VIEWERGAP in the
		// output shows which preset was loaded.
		return "[PRESENTATION]\nTitlesAreVisible=true\nTitlePosition=16\nTitleAlignment=33\n"
				+ "MaintainAspectRatio=true\nDefaultAspectRatio=4x3\nHorizontalGap=" + gap + "\nVerticalGap=" + gap + "\n"
				+ "[CONNECTION OPTIONS]\nResolution=hi\nFormat=mp4\nRate=0\nNumberOfBuffers=0\nPacketSize=0\n"
				+ "[LAYOUT]\nViewerLayout=uk.org.minerio.awt.DefaultLayoutPlugin\nViewerLayout.Layout=Single\n"
				+ "[CONNECTIONS]\nNumberOfConnections=0\n";
	}

	@Test
	@Timeout(value = 180, unit = TimeUnit.SECONDS)
	void displayPresetGivenWithDpIsLoadedIntoTheViewer() throws Exception {
		File preset = write("start.odp", preset(9));
		String output = runHarness("-Dharness.preset=" + preset);

		assertTrue(output.contains("VIEWERGAP=9"), output);
		assertEquals(0, p.exitValue(), output);
	}

	@Test
	@Timeout(value = 180, unit = TimeUnit.SECONDS)
	void secondSequenceRunsAfterTheFirstHasEndedByItself() throws Exception {
		write("first.odp", preset(3));
		write("second.odp", preset(8));
		// Each sequence file names one preset by file name; gap 3 in the first and 8 in the second
		// let the output show which one ran last.
		File first = write("first.ops", "false\nfirst.odp 10\n");
		File second = write("second.ops", "false\nsecond.odp 10\n");
		String output = runHarness("-Dharness.preset=" + first, "-Dharness.sequence2=" + second);

		// VIEWERGAP=8 can appear only once second.odp is loaded, which shows the second sequence
		// started after the first ended.
		assertTrue(output.contains("VIEWERGAP=8"), output);
	}
}
