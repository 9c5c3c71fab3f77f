/*
 * Drives the running program from outside its own code. The main thread starts it through its main
 * method and polls until its frame shows. It may then wait for one sequence bar to appear and
 * vanish before loading and playing a second sequence. It reads the menu bar and content pane on
 * the event thread, and finally clicks Exit. The helpers choose, waitForSequenceBar and find do
 * all their component work on the event thread through invokeAndWait or invokeLater. Exit status 3
 * means the frame never showed, and 4 means the program was still alive 60 s after Exit.
 */
package uk.org.minerio.observer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import uk.org.minerio.stubs.ViewerWindow;
import uk.org.minerio.swing.JSequenceProgressBar;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewer;

/**
 * Run in its own JVM by MineRioObserVerStartTest: starts the program as its main does, waits for
 * the main frame (and, with harness.sequence2, runs a second sequence after the first has ended),
 * prints what it shows (MENUS=..., SITETREE=...), then chooses File > Exit.
 */
public final class StartHarness {

	public static void main(String[] args) throws Exception {
		String preset = System.getProperty("harness.preset");
		// With harness.preset set, the given arguments are replaced by -dp and the preset, so the
		// program starts running that sequence; otherwise args pass through unchanged.
		MineRioObserVer.main(preset == null ? args : new String[] {"-dp", preset});
		long deadline = System.currentTimeMillis() + 90_000;
		// Polls every 200 ms for up to 90 s from the start of main.
		while (!MineRioObserVer.frame.isShowing()) {
			if (System.currentTimeMillis() > deadline) {
				System.out.println("FRAME=not shown");
				System.exit(3);
			}
			Thread.sleep(200);
		}
		// let the start finish what follows setVisible (native library check, listeners)
		Thread.sleep(3000);
		String sequence2 = System.getProperty("harness.sequence2");
		if (sequence2 != null) {
			// the sequence given with -dp runs to its end, which takes its tool bar away; then the
			// second is loaded and started as File > Load preset sequence and the play button do
			waitForSequenceBar(true);
			// Both waits are needed: waiting only for the bar to vanish could return at once if it
			// had not yet appeared.
			waitForSequenceBar(false);
			// Index 0 is the first menu; choose clicks the item and approves the file chooser it
			// opens with the second sequence file.
			choose(0, "Load preset sequence", new File(sequence2));
			waitForSequenceBar(true);
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// The play button is taken to be the first JToggleButton found depth first
					// below the sequence progress bar.
					ViewerWindow.find(ViewerWindow.find(MineRioObserVer.frame.getContentPane(), JSequenceProgressBar.class), JToggleButton.class).doClick();
				}
			});
			Thread.sleep(3000);
		}
		// Holds the Exit item found on the event thread so the main thread can click it after the
		// prints.
		final AtomicReference<JMenuItem> exit = new AtomicReference<JMenuItem>();
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				StringBuilder menus = new StringBuilder();
				JMenuBar bar = MineRioObserVer.frame.getJMenuBar();
				for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
					JMenu menu = bar.getMenu(i);
					menus.append(menu.getText()).append(',');
					// Only the first menu is searched for Exit, while every menu title goes into
					// MENUS followed by a comma, so menus A and B print as MENUS=A,B,.
					if (i == 0) {
						for (int j = 0; j < menu.getItemCount(); j++) {
							JMenuItem item = menu.getItem(j);
							if (item != null && "Exit".equals(item.getText())) {
								exit.set(item);
							}
						}
					}
				}
				System.out.println("FRAME=" + MineRioObserVer.frame.getTitle());
				System.out.println("MENUS=" + menus);
				// Prints true or false: whether a showing JSiteTree is anywhere in the content
				// pane.
				System.out.println("SITETREE=" + find(MineRioObserVer.frame.getContentPane(), JSiteTree.class));
				JViewer viewer = ViewerWindow.find(MineRioObserVer.frame.getContentPane(), JViewer.class);
				// Unlike the SITETREE check, this lookup does not require the viewer to be
				// showing.
				System.out.println("VIEWERGAP=" + (viewer == null ? "none" : String.valueOf(viewer.getHorizontalGap())));
			}
		});
		// Flushed before Exit is clicked, so the printed lines reach the calling test even if the
		// click ends the JVM.
		System.out.flush();
		String gather = System.getProperty("harness.gather");
		if (gather != null) {
			gatherLogs(new File(gather));
		}
		// The click is queued rather than awaited; if the JVM is still running after 60 s,
		// EXIT=not ended is printed and the status is 4.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				exit.get().doClick();
			}
		});
		Thread.sleep(60_000);
		System.out.println("EXIT=not ended");
		System.exit(4);
	}

	private static void gatherLogs(final File target) throws Exception {
		choose(-1, "Gather log files", target);
		File zip = new File(target.getPath() + ".zip");
		long size = -1;
		// The zip is target plus .zip; size starts at -1, so the loop sleeps at least once and
		// ends when the file exists and its length matches the check 500 ms earlier.
		while (!zip.isFile() || zip.length() != size) {
			size = zip.length();
			Thread.sleep(500);
		}
		System.out.println("ZIP=" + zip);
	}

	/** Chooses the item of menu index (-1: the last menu) and approves its file chooser with target. */
	private static void choose(final int index, final String itemText, final File target) throws Exception {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JMenuBar bar = MineRioObserVer.frame.getJMenuBar();
				// -1 picks the last menu; every item whose text starts with itemText is clicked,
				// not only the first.
				JMenu menu = bar.getMenu(index < 0 ? bar.getMenuCount() - 1 : index);
				for (int j = 0; j < menu.getItemCount(); j++) {
					JMenuItem item = menu.getItem(j);
					if (item != null && item.getText().startsWith(itemText)) {
						item.doClick();
					}
				}
			}
		});
		final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		// Polls every 200 ms with no time limit; the last showing JDialog decides, so a later
		// dialog without a chooser sets the reference back to null.
		while (chooser.get() == null) {
			Thread.sleep(200);
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w instanceof JDialog) {
							chooser.set(ViewerWindow.find(w, JFileChooser.class));
						}
					}
				}
			});
		}
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Sets the file and fires the chooser's approve action, as its approve button
				// would.
				chooser.get().setSelectedFile(target);
				chooser.get().approveSelection();
			}
		});
	}

	private static void waitForSequenceBar(final boolean showing) throws Exception {
		final boolean[] shown = new boolean[1];
		// Sleeps before each check, so it waits at least 200 ms even when the bar is already in
		// the wanted state, and it has no time limit.
		do {
			Thread.sleep(200);
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					shown[0] = find(MineRioObserVer.frame.getContentPane(), JSequenceProgressBar.class);
				}
			});
		} while (shown[0] != showing);
	}

	/**
	 * Counts a match only while it is showing; a hidden match is passed over, but its children are
	 * still searched.
	 */
	private static boolean find(Component c, Class<?> type) {
		if (type.isInstance(c) && c.isShowing()) {
			return true;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				if (find(child, type)) {
					return true;
				}
			}
		}
		return false;
	}
}
