/*
 * Stand-in for a site-list source on the network, for runs on this machine only: the peer that
 * File > Import stored sites > Network connects to and reads a site list from. It advertises
 * _minerio-sitelist._tcp.local. by multicast DNS (jmdns) on 127.0.0.1 and sends each client that
 * connects the text of FILE (e.g. one written by File > Export stored sites), framed as the
 * viewer's ProcessSiteListRequest reads it: a 4-byte big-endian length (4 + characters + 1),
 * a 4-byte version 1, the text in the default charset, a NUL; then it closes the connection.
 * File > Export stored sites writes that same frame to the file; its JSON is taken out of it. Any
 * other file is sent as its text, whatever it holds. The file is read anew for each client.
 * Run: java -cp target/lib/jmdns-3.4.1.jar stubs/sitelist/SiteListServer.java FILE [PORT [NAME]]
 *      (PORT 0, the default, takes a free one; NAME is the advertised name, shown in the menu)
 */
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class SiteListServer {

	public static void main(String[] args) throws Exception {
		Path file = Path.of(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		String name = args.length > 2 ? args[2] : "Site list stand-in";
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket server = new ServerSocket(port, 50, loopback);
		JmDNS dns = JmDNS.create(loopback, "sitelist-standin");
		ServiceInfo info = ServiceInfo.create("_minerio-sitelist._tcp.local.", name, server.getLocalPort(), 0, 0, true,
				Map.of("description", name.getBytes()));
		dns.registerService(info);
		// closing sends the goodbye, so that the viewer drops the service when this is stopped
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				dns.close();
			} catch (Exception ignore) {
			}
		}));
		System.out.println("Site list stand-in \"" + info.getName() + "\" on 127.0.0.1:" + server.getLocalPort()
				+ ", sending " + file);
		while (true) {
			try (Socket client = server.accept()) {
				String text = siteList(Files.readAllBytes(file));
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				out.writeInt(4 + text.length() + 1);
				out.writeInt(1);
				out.write((text + '\0').getBytes(Charset.defaultCharset()));
				out.flush();
				System.out.println("SENT " + text.length() + " characters to " + client.getRemoteSocketAddress());
			} catch (Exception e) {
				System.out.println("FAILED " + e);
			}
		}
	}

	/** The text to send: the JSON of an exported frame (less its header and NUL), or the whole file. */
	static String siteList(byte[] data) {
		boolean framed = data.length >= 8 && data[0] != '{' && ByteBuffer.wrap(data).getInt(4) == 1;
		return new String(data, framed ? 8 : 0, data.length - (framed ? 8 : 0), Charset.defaultCharset()).trim();
	}
}
