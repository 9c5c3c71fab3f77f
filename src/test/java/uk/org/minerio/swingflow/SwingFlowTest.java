/*
 * Builds chains of TypedStage steps whose work is a test Body, then starts them through SwingFlow
 * on the Swing thread. The test thread polls the view's label and button texts until the expected
 * ones appear. The tests check ordered runs with interim progress, a failure that holds later
 * stages back until Rerun, a thrown exception shown as an error with no Rerun when DISALLOWED, and
 * Cancel interrupting the running stage. Each test gets a fresh single-thread executor, which is
 * shut down after it.
 */
package uk.org.minerio.swingflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fj.F;
import fj.data.Option;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.monitorablefutures.Monitorable;
import uk.org.minerio.monitorablefutures.MonitorableExecutorService;
import uk.org.minerio.observer.DeleteTemporaryFiles;

/**
 * The export flow as JDownloadDialog runs it: one single-thread executor, each stage a
 * prerequisite of the next, the view shown while it runs.
 */
@Timeout(30)
class SwingFlowTest {

	/**
	 * The raw executor is kept so tearDown can stop it; SwingFlow only sees the monitorable
	 * wrapper.
	 */
	private ExecutorService threads;
	private MonitorableExecutorService executorService;

	@BeforeEach
	void setUp() {
		threads = Executors.newSingleThreadExecutor();
		executorService = MonitorableExecutorService.monitorable(threads);
	}

	@AfterEach
	void tearDown() throws Exception {
		// shutdownNow interrupts a body that is still running, so a stuck stage cannot outlive its
		// test.
		threads.shutdownNow();
		threads.awaitTermination(5, TimeUnit.SECONDS);
	}

	/**
	 * One stage's work: it may offer interim Progress to updates, returns the final Progress, and
	 * may throw.
	 */
	interface Body {
		Progress<String> run(Queue<Progress<String>> updates) throws Exception;
	}

	/**
	 * Wraps a Body as a TypedStage whose states are Working, Done and Error; the component
	 * argument is ignored. Checked exceptions are wrapped because call declares none.
	 */
	private static TypedStage<String> stage(Rerun rerun, String title, final Body body, Option<Stage> next) {
		return TypedStage.stage(rerun, title, new F<Component, Monitorable<Progress<String>>>() {
			@Override
			public Monitorable<Progress<String>> f(Component component) {
				return new Monitorable<Progress<String>>() {
					@Override
					public Progress<String> call(MonitorableExecutorService executorService) {
						try {
							return body.run(updates);
						} catch (RuntimeException e) {
							// Rethrowing unchanged keeps the message, which the view then shows as
							// "Error - no disc".
							throw e;
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				};
			}
		}, Arrays.asList("Working", "Done", "Error"), "Error", next);
	}

	/** Wires the chain as JDownloadDialog.addPrerequisites does. */
	private static Stage chain(Stage head) {
		// For first, second, third this makes first a prerequisite of second and second a
		// prerequisite of third, so each waits for the one before it.
		for (Stage stage : head) {
			for (Stage next : stage.next()) {
				next.addPrerequisite(stage);
			}
		}
		return head;
	}

	/**
	 * The flow and its view are built and started on the event thread, and the view is returned
	 * for polling.
	 */
	private JComponent startFlow(final Stage head) throws Exception {
		return onEdt(new Callable<JComponent>() {
			public JComponent call() {
				SwingFlow flow = new SwingFlow(executorService, chain(head));
				JComponent view = flow.view(500);
				flow.start(view);
				return view;
			}
		});
	}

	/**
	 * An exception is caught inside the Runnable and rethrown here as itself, not wrapped in the
	 * InvocationTargetException that invokeAndWait would throw.
	 */
	private static <T> T onEdt(final Callable<T> c) throws Exception {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.set(c.call());
				} catch (Exception e) {
					error.set(e);
				}
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	private static List<String> texts(final JComponent view) throws Exception {
		return onEdt(new Callable<List<String>>() {
			public List<String> call() {
				List<String> result = new ArrayList<String>();
				collect(view, result);
				return result;
			}
		});
	}

	/**
	 * Walks the tree depth-first. Labels are always added, but buttons only when visible and
	 * enabled, bracketed so "[Rerun]" means a clickable button.
	 */
	private static void collect(Component c, List<String> out) {
		if (c instanceof JLabel) {
			out.add(((JLabel) c).getText());
		}
		if (c instanceof AbstractButton && c.isVisible() && c.isEnabled()) {
			out.add("[" + ((AbstractButton) c).getText() + "]");
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, out);
			}
		}
	}

	/**
	 * Returns the first depth-first match whatever its state, or null.
	 */
	private static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			return (AbstractButton) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton found = button(child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Polls every 20 ms for up to 10 s, reading each time on the event thread, and fails showing
	 * the last texts seen.
	 */
	private static void awaitTexts(JComponent view, String... wanted) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!texts(view).containsAll(Arrays.asList(wanted))) {
			if (System.currentTimeMillis() > end) {
				fail("expected " + Arrays.asList(wanted) + " in " + texts(view));
			}
			Thread.sleep(20);
		}
	}

	@Test
	void runsEachStageAfterItsPrerequisiteAndShowsTheFinalStates() throws Exception {
		// Synchronized because the bodies add on the executor thread while the test thread reads.
		final List<String> order = Collections.synchronizedList(new ArrayList<String>());
		Stage third = stage(Rerun.ALLOWED, "Third", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) {
				order.add("third");
				return Progress._Complete("Done", "three");
			}
		}, Option.<Stage>none());
		Stage second = stage(Rerun.ALLOWED, "Second", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) throws Exception {
				order.add("second");
				updates.offer(Progress._InProgress(50, 100, "Working", "half"));
				// Holds the Working state long enough for a poll to see "Working - half".
				Thread.sleep(300);
				return Progress._Complete("Done", "two");
			}
		}, Option.some(third));
		Stage first = stage(Rerun.ALLOWED, "First", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) throws Exception {
				// Sleeps before recording, so a second stage that did not wait would put "second"
				// first.
				Thread.sleep(200);
				order.add("first");
				return Progress._Complete("Done", "one");
			}
		}, Option.some(second));

		JComponent view = startFlow(first);
		awaitTexts(view, "Working - half");
		awaitTexts(view, "First", "Second", "Third", "Done - one", "Done - two", "Done - three");

		assertEquals(Arrays.asList("first", "second", "third"), order);
		// Once every stage is done there is no enabled Cancel button.
		assertFalse(texts(view).contains("[Cancel]"), "nothing left to cancel");
		assertFalse(texts(view).contains("[Rerun]"));
	}

	@Test
	void aFailedStageStopsTheFlowUntilItIsRerun() throws Exception {
		final AtomicInteger attempts = new AtomicInteger();
		final AtomicInteger nextRuns = new AtomicInteger();
		Stage next = stage(Rerun.ALLOWED, "Next", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) {
				nextRuns.incrementAndGet();
				return Progress._Complete("Done", "next");
			}
		}, Option.<Stage>none());
		Stage flaky = stage(Rerun.ALLOWED, "Flaky", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) {
				// The first call fails and any later call completes.
				return attempts.incrementAndGet() == 1 ? Progress._Failed(100, 100, "Error", "first try") : Progress._Complete("Done", "second try");
			}
		}, Option.some(next));

		final JComponent view = startFlow(flaky);
		awaitTexts(view, "Error - first try", "[Rerun]");
		// Next must not run while Flaky stands failed.
		assertEquals(0, nextRuns.get());

		onEdt(new Callable<Void>() {
			public Void call() {
				button(view, "Rerun").doClick();
				return null;
			}
		});
		// After the rerun both Flaky and Next complete, with two attempts and one run of Next in
		// total.
		awaitTexts(view, "Done - second try", "Done - next");
		assertEquals(2, attempts.get());
		assertEquals(1, nextRuns.get());
	}

	@Test
	void aStageThatThrowsFailsWithItsErrorMessageAndOffersNoRerunWhenDisallowed() throws Exception {
		final AtomicInteger nextRuns = new AtomicInteger();
		Stage next = stage(Rerun.ALLOWED, "Next", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) {
				nextRuns.incrementAndGet();
				return Progress._Complete("Done", "");
			}
		}, Option.<Stage>none());
		Stage broken = stage(Rerun.DISALLOWED, "Broken", new Body() {
			public Progress<String> run(Queue<Progress<String>> updates) {
				throw new IllegalStateException("no disc");
			}
		}, Option.some(next));

		JComponent view = startFlow(broken);
		awaitTexts(view, "Error - no disc");
		// Leaves time for a wrongly started Next or a Rerun button to appear before the checks.
		Thread.sleep(300);
		assertFalse(texts(view).contains("[Rerun]"));
		assertEquals(0, nextRuns.get());
	}

	@Test
	void cancelMidwayInterruptsTheRunningStageAndRunsNoMore() throws Exception {
		File temporary = Files.createTempDirectory("swingflow").toFile();
		try {
			final CountDownLatch running = new CountDownLatch(1);
			final CountDownLatch interrupted = new CountDownLatch(1);
			// The successor deletes the directory, so its existence afterwards shows whether it
			// ran.
			Stage delete = DeleteTemporaryFiles.deleteTemporaryFiles(temporary, Option.<Stage>none());
			Stage slow = stage(Rerun.ALLOWED, "Slow", new Body() {
				public Progress<String> run(Queue<Progress<String>> updates) {
					running.countDown();
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
						// The cancel's interrupt lands here; the body still returns Complete, yet
						// the view must show cancellation.
						interrupted.countDown();
					}
					return Progress._Complete("Done", "");
				}
			}, Option.some(delete));

			final JComponent view = startFlow(slow);
			// Waiting until the body runs makes Cancel hit a running stage rather than a queued
			// one.
			assertTrue(running.await(10, TimeUnit.SECONDS));
			onEdt(new Callable<Void>() {
				public Void call() {
					button(view, "Cancel").doClick();
					return null;
				}
			});
			assertTrue(interrupted.await(10, TimeUnit.SECONDS), "the running stage is interrupted");
			awaitTexts(view, "Error - Cancelled", "Cancelled");
			Thread.sleep(300);
			assertTrue(temporary.exists(), "the stage after the cancelled one never runs");
			assertFalse(texts(view).contains("[Cancel]"));
			assertFalse(texts(view).contains("[Rerun]"));
		} finally {
			// delete succeeds only on an empty directory; it is empty when the deleting stage
			// never ran.
			temporary.delete();
		}
	}
}
