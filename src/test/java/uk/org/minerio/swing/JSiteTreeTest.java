/*
 * Drives JSiteTree as the program does, with each tree built on the event dispatch thread by
 * newTree and pointed at a temporary sites folder of siteinfo.ini files written by storeServer.
 * Export and import finish asynchronously, so the tests poll against one deadline: first for a
 * non-empty JSON file, then for the private jsonSiteObject field read through reflection, then for
 * the imported siteinfo.ini. collect walks folder nodes, whose user objects are Files, and device
 * nodes into path names that the tests compare. The decoder tests serve variable.cgi from a map on
 * a loopback HttpServer and let a decoder, written by the tree's private writeDecoderXml, query
 * it.
 */
package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.Monitor;
import uk.org.minerio.control.Segment;

import com.sun.net.httpserver.HttpServer;

/**
 * The site tree as the program uses it: the stored branch is read from the sites folder, and the
 * stored sites go out to a JSON file (File menu export) and come back in (import) as folders and
 * siteinfo.ini files of another tree.
 */
@Timeout(60)
class JSiteTreeTest {

	@TempDir
	File temp;

	/**
	 * Disposes every window after each test, including frames or dialogs the trees opened, so none
	 * carries into the next test.
	 */
	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
			}
		});
	}

	private static JSiteTree newTree(final File sites) throws Exception {
		final JSiteTree[] tree = new JSiteTree[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Checked exceptions are wrapped because Runnable.run cannot throw them, and
					// invokeAndWait passes the failure back to the test as an
					// InvocationTargetException.
					tree[0] = new JSiteTree(HttpManager.getInstance(), new ControlSet(), false);
					tree[0].setStoredImageServerDirectory(sites);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return tree[0];
	}

	private static void storeServer(File folder, String name, String address) throws Exception {
		// mkdirs also creates parent folders, so nested paths such as sites/North/Gate can be
		// stored.
		folder.mkdirs();
		MineRioDevice device = new MineRioDevice(new File(folder, "siteinfo.ini"), true);
		device.setName(name);
		device.setAddress(address);
		device.save();
	}

	private static DefaultMutableTreeNode storedBranch(JSiteTree tree) {
		// The stored branch is taken to be the root's first child; a root with no children makes
		// this throw.
		return (DefaultMutableTreeNode) ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
	}

	/** Device names found under a node, depth first, as "folder/.../name". */
	private static void collect(DefaultMutableTreeNode node, String prefix, List<String> out) {
		// Example: a File node North holding a device node Gate adds "North/Gate", and a device
		// directly under the node adds just its friendly name. Children with any other user object
		// are skipped along with their subtrees.
		for (int i = 0; i < node.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			if (child.getUserObject() instanceof MineRioDevice) {
				out.add(prefix + ((MineRioDevice) child.getUserObject()).getFriendlyName());
			} else if (child.getUserObject() instanceof File) {
				collect(child, prefix + ((File) child.getUserObject()).getName() + "/", out);
			}
		}
	}

	/**
	 * Flattens, in pre-order, every JSONObject at any depth, the given one included, and ignores
	 * other values; null adds nothing.
	 */
	private static void allObjects(Object json, List<JSONObject> out) {
		if (json instanceof JSONObject) {
			out.add((JSONObject) json);
			for (Object value : ((JSONObject) json).values()) {
				allObjects(value, out);
			}
		} else if (json instanceof JSONArray) {
			for (Object value : (JSONArray) json) {
				allObjects(value, out);
			}
		}
	}

	/**
	 * Exports the source's stored sites to a file and returns the site list that the target
	 * receives on importing it.
	 */
	private JSONObject exportAndImport(JSiteTree source, JSiteTree target, long deadline) throws Exception {
		File json = new File(temp, "sites.json");
		source.exportStoredSitesToFile(json);
		// If the deadline passes with the file still empty, the assertion below fails.
		while (json.length() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue(json.length() > 0);
		target.importSitesFromFile(json);
		// the import hands the list to the tree, which then asks which sites to add
		Field received = JSiteTree.class.getDeclaredField("jsonSiteObject");
		received.setAccessible(true);
		// Can return null once the deadline passes; the callers assert on the result.
		while (received.get(target) == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		return (JSONObject) received.get(target);
	}

	@Test
	void storedBranchIsBuiltFromTheSitesFolder() throws Exception {
		File sites = new File(temp, "sites");
		storeServer(new File(sites, "Depot"), "Depot", "127.0.0.1:8081");
		storeServer(new File(new File(sites, "North"), "Gate"), "Gate", "127.0.0.1:8082");

		JSiteTree tree = newTree(sites);

		List<String> names = new ArrayList<String>();
		collect(storedBranch(tree), "", names);
		assertTrue(names.contains("Depot"), names.toString());
		assertTrue(names.contains("North/Gate"), names.toString());
		assertEquals(sites, tree.getStoredImageServerDirectory());
		assertNotNull(tree.getImageServerFromAddress(uk.org.minerio.control.Hosts.fromString("127.0.0.1:8082")));
	}

	@Test
	void storedSitesRoundTripThroughAJsonFile() throws Exception {
		File sites = new File(temp, "sites");
		storeServer(new File(new File(sites, "North"), "Gate"), "Gate", "127.0.0.1:8083");
		JSiteTree source = newTree(sites);

		File otherSites = new File(temp, "other");
		final JSiteTree target = newTree(otherSites);
		// A single 20-second deadline covers the export, the import and the wait for the written
		// folder.
		long deadline = System.currentTimeMillis() + 20000;
		JSONObject siteList = exportAndImport(source, target, deadline);
		assertNotNull(siteList);

		List<JSONObject> everything = new ArrayList<JSONObject>();
		// Every nested object of the received site list is offered for import, so the tree can
		// recreate the North/Gate folder path under otherSites.
		allObjects(siteList.get(SiteListProperty.sitelist.toString()), everything);
		target.showImportedSites(everything);

		File imported = new File(new File(otherSites, "North"), "Gate");
		// The siteinfo.ini appearing under other/North/Gate shows the folder path was kept on
		// import.
		while (!new File(imported, "siteinfo.ini").exists() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// An empty task run with invokeAndWait returns only after events already queued on the
		// event dispatch thread have run, so tree updates posted by the import are in place before
		// the branch is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		MineRioDevice device = new MineRioDevice(new File(imported, "siteinfo.ini"));
		assertEquals("Gate", device.getFriendlyName());
		// The address is checked as dotted text and the port separately, as read back from the
		// written file.
		assertEquals("127.0.0.1", device.getAddress().getInetAddressIfKnown().some().getHostAddress());
		assertEquals(8083, device.getAddress().getPort());
		List<String> names = new ArrayList<String>();
		collect(storedBranch(target), "", names);
		assertTrue(names.contains("North/Gate"), names.toString());
	}

	@Test
	void storedSitePasswordIsExportedAsItsText() throws Exception {
		File sites = new File(temp, "sites");
		storeServer(new File(sites, "Yard"), "Yard", "127.0.0.1:8085");
		// The password is set for the stored site's address before the tree is built, and exactly
		// one object in the export must carry it, as plain text.
		uk.org.minerio.control.Hosts.fromString("127.0.0.1:8085").getHostData().setPassword("secret".toCharArray());
		JSiteTree source = newTree(sites);
		JSiteTree target = newTree(new File(temp, "other"));
		List<JSONObject> everything = new ArrayList<JSONObject>();
		allObjects(exportAndImport(source, target, System.currentTimeMillis() + 20000), everything);
		List<Object> passwords = new ArrayList<Object>();
		for (JSONObject object : everything) {
			if (object.containsKey(SiteListProperty.password.toString())) {
				passwords.add(object.get(SiteListProperty.password.toString()));
			}
		}
		assertEquals(Collections.singletonList("secret"), passwords);
	}

	@Test
	void storedSitesGoToAnotherViewerOverTheNetwork() throws Exception {
		File sites = new File(temp, "sites");
		storeServer(new File(sites, "Depot"), "Depot", "127.0.0.1:8084");
		JSiteTree source = newTree(sites);
		JSiteTree target = newTree(new File(temp, "other"));

		// the receiving side as SitelistServer serves each client, on loopback only
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			Socket toTarget = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			Socket accepted = server.accept();
			// The receiving side runs on its own thread, so it reads while the source writes on
			// this one.
			new JsonNetworkOperation(target, accepted, new JSONObject(), false).start();
			source.exportStoredSitesToNetwork(toTarget);

			Field received = JSiteTree.class.getDeclaredField("jsonSiteObject");
			received.setAccessible(true);
			long deadline = System.currentTimeMillis() + 20000;
			while (received.get(target) == null && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			JSONObject siteList = (JSONObject) received.get(target);
			assertNotNull(siteList);
			assertTrue(siteList.toJSONString().contains("Depot"), siteList.toJSONString());
		} finally {
			server.close();
		}
	}

	@Test
	void addedDecoderIsReadBackAndTakesItsMonitorsFromTheDevice() throws Exception {
		// two monitors, nothing else set
		Decoder decoder = queriedDecoder(Map.of("ncodecs", "2"));
		assertEquals(2, decoder.getMonitorCount());
		assertEquals(2, decoder.getChildCount());
	}

	@Test
	void decoderWithAnEmptyOrUnknownLayoutNameSetsUpEveryMonitor() throws Exception {
		// monitor 1 has selected the empty name, monitor 2 a name the viewer does not know
		Decoder decoder = queriedDecoder(Map.of("ncodecs", "2", "vo_max_layouts_per_config", "3",
				"vo_layout_name[]", "\"FULL\",\"\",\"BOGUS\"", "vo_selected_config[]", "0,0", "layouts[]", "1,2",
				"connections[]", "", "commands[]", "display_pic.cgi?format=a,display_pic.cgi?format=b"));
		assertEquals(0, ((Monitor) decoder.getChildAt(0)).getLayoutId());
		assertEquals("b", ((Monitor) decoder.getChildAt(1)).getFormat());
		assertEquals(Layout.SINGLE, decoder.getObserverLayout(1, 1));
		assertEquals(Layout.SINGLE, decoder.getObserverLayout(1, 2));
	}

	@Test
	void decoderCommandWithANonNumericValueKeepsItsOtherSettings() throws Exception {
		// The first command has a non-numeric nbuffers, yet its format and the slaveip from its
		// connection must still be read.
		Decoder decoder = queriedDecoder(Map.of("ncodecs", "2", "layouts[]", "0,0",
				"connections[]", "\"cam=x,slaveip=10.1.2.3\"", "commands[]", "display_pic.cgi?nbuffers=x&format=a,display_pic.cgi?format=b"));
		Monitor first = (Monitor) decoder.getChildAt(0);
		assertEquals("a", first.getFormat());
		assertEquals("10.1.2.3", ((Segment) first.getChildAt(0)).getAddress());
		assertEquals("b", ((Monitor) decoder.getChildAt(1)).getFormat());
	}

	/** A decoder on loopback answering variable.cgi from vars ("undefined" for the rest), as read by the tree. */
	private Decoder queriedDecoder(Map<String, String> vars) throws Exception {
		// Port 0 takes any free port, and a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		device.createContext("/variable.cgi", exchange -> {
			// The query is taken to be "variable=<name>", and any name missing from the map is
			// answered "undefined", each reply ending in a newline.
			String name = exchange.getRequestURI().getQuery().substring("variable=".length());
			byte[] body = (vars.getOrDefault(name, "undefined") + "\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		device.start();
		try {
			String address = "127.0.0.1:" + device.getAddress().getPort();
			// the file the tree's "Add new decoder" writes
			File xml = new File(temp, "decoder.xml");
			// Invoked with a null receiver because the method is static, passing the device
			// address for both string arguments.
			Method write = JSiteTree.class.getDeclaredMethod("writeDecoderXml", String.class, String.class, File.class);
			write.setAccessible(true);
			write.invoke(null, address, address, xml);

			Decoder decoder = new Decoder(xml);
			assertEquals(address, decoder.getUrl());
			// The query must succeed while the server is up; the finally block stops the server
			// whether this passes or fails.
			assertTrue(decoder.getDecoderQuery().initialiseFromDecoder(decoder.getUrl()));
			return decoder;
		} finally {
			device.stop(0);
		}
	}
}
