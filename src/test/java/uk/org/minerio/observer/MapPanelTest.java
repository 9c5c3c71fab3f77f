/*
 * Tests the map panel against one loopback HTTP server in three roles. It serves tiles for zoom 16
 * only, each a solid red 256-pixel square, and two reverse-geocoding endpoints that return fixed
 * addresses. System properties point MapPanel and both geocoders at it before each test, and stop
 * puts them back after. Panels are built and painted on the event thread into an offscreen 500 by
 * 500 image. Tests poll until the centre pixel or the status-bar text changes, relying on @Timeout
 * to end a wait that never succeeds. requests records every path asked for, so tests can check
 * which tile or lookup was made.
 */
package uk.org.minerio.observer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.geocoding.google.GoogleGeocoder;
import uk.org.minerio.geocoding.openStreetMap.OpenStreetMapGeocoder;
import uk.org.minerio.swing.MineRioDialog;

/**
 * View > OpenStreetMap: the map panel draws the tiles around its centre position from the tile
 * server that the setting names; a tile the server cannot give leaves its place empty.
 */
class MapPanelTest {

	private HttpServer server;
	/**
	 * Copy-on-write because the server's handler threads add while the test thread reads.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * The tile server property before the test, so stop can restore it, or clear it if it was
	 * unset.
	 */
	private String previous;

	@BeforeEach
	void tileServer() throws Exception {
		// One red PNG is served for every zoom-16 tile, so a red centre pixel proves a fetched
		// tile was drawn.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		BufferedImage red = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 256, 256);
		g.dispose();
		ImageIO.write(red, "png", png);
		final byte[] tile = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			// /reverse answers with a display_name and /geocode/json with a results list, giving
			// "1 Test Street" or "2 Test Street", so the text shown tells which geocoder served.
			// Any /16/ path gets the red tile; every other path gets 404 with no body (length -1).
			if (path.equals("/reverse") || path.equals("/geocode/json")) {
				byte[] json = (path.equals("/reverse") ? "{\"display_name\": \"1 Test Street\"}"
						: "{\"results\": [{\"formatted_address\": \"2 Test Street\"}]}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, json.length);
				OutputStream out = exchange.getResponseBody();
				out.write(json);
				out.close();
			} else if (path.startsWith("/16/")) {
				exchange.sendResponseHeaders(200, tile.length);
				OutputStream out = exchange.getResponseBody();
				out.write(tile);
				out.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		previous = System.getProperty(MapPanel.TILE_SERVER_PROPERTY);
		// {z}, {x} and {y} are placeholders the panel fills in for each tile.
		System.setProperty(MapPanel.TILE_SERVER_PROPERTY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png");
		System.setProperty(OpenStreetMapGeocoder.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/reverse");
		System.setProperty(GoogleGeocoder.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/geocode/json");
	}

	@AfterEach
	void stop() {
		server.stop(0);
		// The geocoder URL properties are only cleared, not restored.
		System.clearProperty(OpenStreetMapGeocoder.URL_PROPERTY);
		System.clearProperty(GoogleGeocoder.URL_PROPERTY);
		// The geocoder set through the static setGeoCoder outlives a panel, and one test switches
		// it, so it is reset for the tests after.
		MapPanel.setGeoCoder(new OpenStreetMapGeocoder());
		if (previous == null) {
			System.clearProperty(MapPanel.TILE_SERVER_PROPERTY);
		} else {
			System.setProperty(MapPanel.TILE_SERVER_PROPERTY, previous);
		}
	}

	private static MapPanel panel(int zoom, final double longitude, final double latitude) throws Exception {
		return panel(null, false, zoom, longitude, latitude);
	}

	/**
	 * The dialog is an anonymous MineRioDialog with an empty panel, and dialogOut hands it back so
	 * tests can read its status bar. The size of 500 matches centrePixel's image, so pixel (250,
	 * 250) is the panel's centre.
	 */
	private static MapPanel panel(final MineRioDialog[] dialogOut, final boolean showStreetAddress, final int zoom,
			final double longitude, final double latitude) throws Exception {
		final MapPanel[] panel = new MapPanel[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				MineRioDialog dialog = new MineRioDialog() {
					@Override
					public JPanel getPanel() {
						return new JPanel();
					}
				};
				if (dialogOut != null) {
					dialogOut[0] = dialog;
				}
				panel[0] = new MapPanel(dialog, Boolean.valueOf(showStreetAddress), "OpenStreetMap");
				panel[0].setSize(500, 500);
				panel[0].setZoom(zoom);
				panel[0].setCenterPosition(panel[0].computePosition(new Point2D.Double(longitude, latitude)));
			}
		});
		return panel[0];
	}

	private static int centrePixel(final MapPanel panel) throws Exception {
		final BufferedImage image = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Graphics2D g = image.createGraphics();
				panel.paint(g);
				g.dispose();
			}
		});
		// Masks off the alpha byte so the value compares with 0xFF0000 and with lightGray's RGB.
		return image.getRGB(250, 250) & 0xFFFFFF;
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void tilesAroundTheCentreComeFromTheTileServer() throws Exception {
		MapPanel panel = panel(16, -2.641375, 53.332769);
		// Tiles arrive after the first paint, so each pass repaints until the red tile shows.
		while (centrePixel(panel) != 0xFF0000) {
			Thread.sleep(100);
		}
		// the tile holding 53.332769N 2.641375W at zoom 16
		assertTrue(requests.contains("/16/32287/21247.png"), requests.toString());
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void aTileTheServerCannotGiveLeavesTheMapBackground() throws Exception {
		// Zoom 3 asks for /3/ paths, which the server answers with 404. Waiting for the first
		// request and then 500 ms gives the failed fetch time to settle before the centre is
		// expected to stay light grey.
		MapPanel panel = panel(3, 10, 10);
		while (requests.isEmpty()) {
			centrePixel(panel);
			Thread.sleep(100);
		}
		Thread.sleep(500);
		assertEquals(Color.lightGray.getRGB() & 0xFFFFFF, centrePixel(panel));
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void theStreetAddressAtTheCentreIsShownInTheStatusBar() throws Exception {
		MineRioDialog[] dialog = new MineRioDialog[1];
		panel(dialog, true, 16, -2.641375, 53.332769);
		while (!"1 Test Street".equals(dialog[0].getStatusBar().getMainMessage().getText())) {
			Thread.sleep(100);
		}
		assertTrue(requests.contains("/reverse"), requests.toString());
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void aCentreMovedAgainWithinTheIntervalIsStillLookedUp() throws Exception {
		MineRioDialog[] dialog = new MineRioDialog[1];
		final MapPanel panel = panel(dialog, true, 16, -2.641375, 53.332769);
		// A second centre, 0.001 degrees of longitude east of the first, is set straight after it;
		// the test expects two /reverse lookups, one for each centre.
		final Point2D.Double moved = new Point2D.Double(-2.640375, 53.332769);
		EventQueue.invokeAndWait(() -> panel.setCenterPosition(panel.computePosition(moved)));
		while (requests.stream().filter("/reverse"::equals).count() < 2) {
			Thread.sleep(100);
		}
	}

	@Test
	@Timeout(value = 30, unit = TimeUnit.SECONDS)
	void theGeocoderChosenInOptionsServesAMapAlreadyOpen() throws Exception {
		MineRioDialog[] dialog = new MineRioDialog[1];
		final MapPanel panel = panel(dialog, true, 16, -2.641375, 53.332769);
		MapPanel.setGeoCoder(new GoogleGeocoder()); // as Tools > Options does
		// After the switch, the centre moves a further 0.001 degrees every 500 ms so that new
		// lookups happen; the loop ends when the Google-shaped answer "2 Test Street" shows,
		// proving the open panel uses the new geocoder.
		for (int step = 1; !"2 Test Street".equals(dialog[0].getStatusBar().getMainMessage().getText()); step++) {
			Thread.sleep(500);
			final Point2D.Double moved = new Point2D.Double(-2.641375 + step * 0.001, 53.332769);
			EventQueue.invokeAndWait(() -> panel.setCenterPosition(panel.computePosition(moved)));
		}
	}
}
