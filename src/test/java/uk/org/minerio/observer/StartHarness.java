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

import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JViewer;

/**
 * Run in its own JVM by MineRioObserVerStartTest: starts the program as its main does, waits for
 * the main frame, prints what it shows (MENUS=..., SITETREE=...), then chooses File > Exit.
 */
public final class StartHarness {

	public static void main(String[] args) throws Exception {
		String preset = System.getProperty("harness.preset");
		MineRioObserVer.main(preset == null ? args : new String[] {"-dp", preset});
		long deadline = System.currentTimeMillis() + 90_000;
		while (!MineRioObserVer.frame.isShowing()) {
			if (System.currentTimeMillis() > deadline) {
				System.out.println("FRAME=not shown");
				System.exit(3);
			}
			Thread.sleep(200);
		}
		// let the start finish what follows setVisible (native library check, listeners)
		Thread.sleep(3000);
		final AtomicReference<JMenuItem> exit = new AtomicReference<JMenuItem>();
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				StringBuilder menus = new StringBuilder();
				JMenuBar bar = MineRioObserVer.frame.getJMenuBar();
				for (int i = 0; bar != null && i < bar.getMenuCount(); i++) {
					JMenu menu = bar.getMenu(i);
					menus.append(menu.getText()).append(',');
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
				System.out.println("SITETREE=" + find(MineRioObserVer.frame.getContentPane(), JSiteTree.class));
				JViewer viewer = findViewer(MineRioObserVer.frame.getContentPane());
				System.out.println("VIEWERGAP=" + (viewer == null ? "none" : String.valueOf(viewer.getHorizontalGap())));
			}
		});
		System.out.flush();
		String gather = System.getProperty("harness.gather");
		if (gather != null) {
			gatherLogs(new File(gather));
		}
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
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				JMenuBar bar = MineRioObserVer.frame.getJMenuBar();
				JMenu help = bar.getMenu(bar.getMenuCount() - 1);
				for (int j = 0; j < help.getItemCount(); j++) {
					JMenuItem item = help.getItem(j);
					if (item != null && item.getText().startsWith("Gather log files")) {
						item.doClick();
					}
				}
			}
		});
		final AtomicReference<JFileChooser> chooser = new AtomicReference<JFileChooser>();
		while (chooser.get() == null) {
			Thread.sleep(200);
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w instanceof JDialog) {
							chooser.set(findChooser(w));
						}
					}
				}
			});
		}
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				chooser.get().setSelectedFile(target);
				chooser.get().approveSelection();
			}
		});
		File zip = new File(target.getPath() + ".zip");
		long size = -1;
		while (!zip.isFile() || zip.length() != size) {
			size = zip.length();
			Thread.sleep(500);
		}
		System.out.println("ZIP=" + zip);
	}

	private static JViewer findViewer(Component c) {
		if (c instanceof JViewer) {
			return (JViewer) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JViewer found = findViewer(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static JFileChooser findChooser(Component c) {
		if (c instanceof JFileChooser) {
			return (JFileChooser) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JFileChooser found = findChooser(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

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
