/*
 * Loads preset sequences (.ops files) into Sequencer and runs them, watching its property-change
 * events for each preset shown and for the TERMINATE status. The first line of an .ops file is the
 * looping flag. Each later line names a preset file in the preset directory and gives its dwell in
 * seconds. Sequencer keeps the loaded sequence in class-wide state, reached through static calls
 * such as isLooping and saveSequence, so each test clears it afterwards.
 */
package uk.org.minerio.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A preset sequence (.ops) loaded as File > Load preset sequence does, and run: the sequencer shows
 * each display preset for its dwell time in turn, then terminates.
 */
class SequencerTest {

	@TempDir
	File dir;

	@AfterEach
	void clear() {
		// Without this, the sequence one test loaded would still be there for the next.
		Sequencer.clearSequence();
	}

	private void write(String name, String text) throws IOException {
		FileWriter w = new FileWriter(new File(dir, name));
		w.write(text);
		w.close();
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void sequenceStepsThroughItsPresetsAndTerminates() throws Exception {
		write("a.odp", "[PRESENTATION]\n");
		write("b.odp", "[PRESENTATION]\n");
		write("tour.ops", "false\na.odp 10\nb.odp 10\n");

		// Synchronized lists, since the listener fills them while the sequence runs and the test
		// thread reads them after the await.
		final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
		final List<Long> at = Collections.synchronizedList(new ArrayList<Long>());
		final CountDownLatch terminated = new CountDownLatch(1);
		// Baseline for the times in at, so at.get(1) - at.get(0) is the gap between the two
		// presets being shown.
		final long start = System.currentTimeMillis();
		Sequencer sequencer = new Sequencer();
		sequencer.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				if (SequencerProperties.preset.matches(ev)) {
					shown.add(SequencerProperties.preset.newValue(ev).some().getName());
					at.add(System.currentTimeMillis() - start);
				} else if (SequencerProperties.status.matches(ev)
						&& SequencerProperties.status.newValue(ev).some() == SequencerControl.SequencerStatus.TERMINATE) {
					terminated.countDown();
				}
			}
		});
		// as MineRioObserVer.loadSequence and the progress bar's START do
		sequencer.setPresetDirectoryName(dir.getAbsolutePath());
		sequencer.setSequenceFilename("tour.ops");
		assertEquals(2, sequencer.loadSequence().size());
		sequencer.start();

		// Two 10 s dwells take about 20 s, and 40 s leaves room for a slow machine.
		assertTrue(terminated.await(40, TimeUnit.SECONDS), "TERMINATE after the last dwell");
		assertEquals(List.of("a.odp", "b.odp"), shown);
		// 9000 rather than 10000 leaves a second of slack for timer and event delivery.
		assertTrue(at.get(1) - at.get(0) >= 9000, "b follows a after a's dwell: " + at);
		// After TERMINATE the sequencer stays live until stop is called, and stop then gives STOP.
		assertTrue(Sequencer.isLive());
		sequencer.stop();
		assertEquals(SequencerControl.SequencerStatus.STOP, sequencer.getStatus());
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void aSequenceStartedAgainAfterAStopTerminatesAgain() throws Exception {
		write("a.odp", "[PRESENTATION]\n");
		write("once.ops", "false\na.odp 10\n");

		// A CountDownLatch cannot be reset, so the listener reads the current latch through this
		// reference, and the second run gets a fresh one.
		final AtomicReference<CountDownLatch> terminated = new AtomicReference<CountDownLatch>(new CountDownLatch(1));
		Sequencer sequencer = new Sequencer();
		sequencer.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent ev) {
				if (SequencerProperties.status.matches(ev)
						&& SequencerProperties.status.newValue(ev).some() == SequencerControl.SequencerStatus.TERMINATE) {
					terminated.get().countDown();
				}
			}
		});
		sequencer.setPresetDirectoryName(dir.getAbsolutePath());
		sequencer.setSequenceFilename("once.ops");
		sequencer.loadSequence();
		sequencer.start();
		assertTrue(terminated.get().await(20, TimeUnit.SECONDS), "TERMINATE after the first run");
		// Stopping after TERMINATE leaves the sequencer in a state from which start runs the same
		// loaded sequence again.
		sequencer.stop();

		terminated.set(new CountDownLatch(1));
		sequencer.start();
		assertTrue(terminated.get().await(20, TimeUnit.SECONDS), "TERMINATE after the second run");
		sequencer.stop();
	}

	@Test
	@Timeout(value = 20, unit = TimeUnit.SECONDS)
	void sequenceFileRules() throws Exception {
		write("a.odp", "[PRESENTATION]\n");
		write("b.odp", "[PRESENTATION]\n");
		// the looping flag, a dwell below the 10 s minimum and a line without a dwell
		write("loop.ops", "true\na.odp 3\nnodwell\nb.odp 25\n");
		Sequencer sequencer = new Sequencer();
		sequencer.setPresetDirectoryName(dir.getAbsolutePath());
		sequencer.setSequenceFilename("loop.ops");
		// The nodwell line is skipped, which leaves the two preset lines.
		List<Sequence.Preset> loaded = sequencer.loadSequence();
		assertEquals(2, loaded.size());
		// The preset id is the file name without its .odp extension.
		assertEquals("a", loaded.get(0).getPresetId());
		// A 3 s dwell is raised to the 10 s minimum.
		assertEquals(10, loaded.get(0).getPresetDwellTime());
		// The dwell is kept in seconds and converted for timing, so 25 s gives 25000 ms.
		assertEquals(25000L, loaded.get(1).getDTMilliseconds());
		// true on the first line turns looping on.
		assertTrue(Sequencer.isLooping());

		// saved as File > Save preset sequence does: ".ops" is added and the file reads back
		Sequencer.saveSequence(new File(dir, "copy").getAbsolutePath());
		Sequencer copy = new Sequencer();
		copy.setPresetDirectoryName(dir.getAbsolutePath());
		copy.setSequenceFilename("copy.ops");
		assertEquals(2, copy.loadSequence().size());

		// a sequence naming a preset that is not there, a sequence file or directory that is not there
		// (reading stops at the missing preset, keeping those before it)
		write("gone.ops", "false\na.odp 10\nmissing.odp 10\nb.odp 10\n");
		Sequencer gone = new Sequencer();
		gone.setPresetDirectoryName(dir.getAbsolutePath());
		gone.setSequenceFilename("gone.ops");
		List<Sequence.Preset> kept = gone.loadSequence();
		// Loading stops at missing.odp, so a.odp before it is kept and b.odp after it is dropped.
		assertEquals(1, kept.size());
		assertEquals("a.odp", kept.get(0).getPresetFileName());
		// Both setters check the path at once and throw, rather than failing later at load time.
		assertThrows(FileNotFoundException.class, () -> new Sequencer().setSequenceFilename(new File(dir, "none.ops").getPath()));
		assertThrows(FileNotFoundException.class, () -> new Sequencer().setPresetDirectoryName(new File(dir, "none").getPath()));
	}
}
