/*
 * Builds the stored-sites import menu on the event thread and takes its Network submenu. It then
 * registers a site-list service through a separate JmDNS instance bound to loopback. It polls the
 * submenu until the service name appears, and again until the name is gone after that instance
 * closes.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.control.ControlSet;

/**
 * File > Import stored sites > Network lists the site-list services that multicast DNS finds on
 * loopback (the tests' discovery address) and drops one that leaves.
 */
@Timeout(90)
class JsonMenuTest {

	@Test
	void aSiteListServiceThatLeavesIsDroppedFromTheNetworkMenu() throws Exception {
		final JMenu[] network = new JMenu[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					JsonMenu menu = new JsonMenu(new JSiteTree(HttpManager.getInstance(), new ControlSet(), false),
							JsonOption.STOREDSITES_IMPORT);
					// The Network submenu is taken as item 1 of the menu.
					network[0] = (JMenu) menu.getItem(1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// The process id keeps this name apart from other runs on the same machine.
		String name = "JsonMenuTest " + ProcessHandle.current().pid();
		JmDNS peer = JmDNS.create(InetAddress.getByName("127.0.0.1"), "jsonmenutest");
		peer.registerService(ServiceInfo.create("_minerio-sitelist._tcp.local.", name, 9, ""));
		assertTrue(waitFor(network[0], name, true), "service listed");
		peer.close(); // says goodbye
		assertTrue(waitFor(network[0], name, false), "service dropped");
	}

	/**
	 * Every 200 ms, rescans the menu items on the event thread, stopping once the item's presence
	 * equals listed or 30 seconds pass. It returns whether it ended in the wanted state. found is
	 * reset before each scan so that a match from an earlier scan cannot linger.
	 */
	private static boolean waitFor(final JMenu menu, final String item, boolean listed) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		final AtomicBoolean found = new AtomicBoolean();
		do {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					found.set(false);
					for (int i = 0; i < menu.getItemCount(); i++) {
						found.set(found.get() || item.equals(menu.getItem(i).getText()));
					}
				}
			});
		} while (found.get() != listed && System.currentTimeMillis() < deadline);
		return found.get() == listed;
	}
}
