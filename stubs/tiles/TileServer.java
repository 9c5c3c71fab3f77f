/*
 * Stand-in for an OpenStreetMap tile server, for runs and tests on this machine only.
 * Serves plain 256x256 PNG tiles at /{z}/{x}/{y}.png on 127.0.0.1: a light background, a border
 * and the tile's z/x/y written on it. Anything else is 404.
 * Run: java stubs/tiles/TileServer.java PORT   (the viewer's default is
 *      -Dobserver.mapTileServer=http://127.0.0.1:8089/{z}/{x}/{y}.png)
 */
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer {
	private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
			// Any digits are drawn, even an x or y of 2^z or more, which lies outside the tile
			// grid; OpenStreetMap's tile servers refuse those.
			if (!m.matches()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] png = tile(m.group(1) + "/" + m.group(2) + "/" + m.group(3));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
		System.out.println("Tile server on http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png");
	}

	static byte[] tile(String label) throws java.io.IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xF2EFE9));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.darkGray);
		g.drawString(label, 8, 20);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
