package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

	@Test
	@Timeout(value = 180, unit = TimeUnit.SECONDS)
	void startShowsMainWindowAndExitStoresSettings() throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Duser.home=" + home);
		cmd.add("-Djava.io.tmpdir=" + home);
		if (System.getProperty("java.library.path") != null) {
			cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(StartHarness.class.getName());
		Path out = home.resolve("out.txt");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		if (!p.waitFor(170, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		String output = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);

		assertTrue(output.contains("FRAME=MineRio ObserVer"), output);
		assertTrue(output.contains("MENUS=File,View,Tools,Help,"), output);
		assertTrue(output.contains("SITETREE=true"), output);
		assertEquals(0, p.exitValue(), output);
		File settings = home.resolve(".observer").resolve("observer.properties").toFile();
		assertTrue(settings.isFile(), "settings stored on exit");
	}
}
