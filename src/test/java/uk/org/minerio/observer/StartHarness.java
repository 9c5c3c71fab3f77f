package uk.org.minerio.observer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import uk.org.minerio.swing.JSiteTree;

/**
 * Run in its own JVM by MineRioObserVerStartTest: starts the program as its main does, waits for
 * the main frame, prints what it shows (MENUS=..., SITETREE=...), then chooses File > Exit.
 */
public final class StartHarness {

	public static void main(String[] args) throws Exception {
		MineRioObserVer.main(args);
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
			}
		});
		System.out.flush();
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
