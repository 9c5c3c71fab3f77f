package uk.org.minerio.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * HttpQuery is a threaded class that sends an HTTP query and places the answer into a String[].
 *
 */
public class HttpQuery extends Thread {

	static private Logger log = Logger.getLogger(HttpQuery.class);
	private String cgi;
	private HttpQueryListener requester;

	/**
	 * Constructs a query object ready for sending.
	 */
	public HttpQuery(String cgi, HttpQueryListener l) {
		this.cgi = cgi;
		this.requester = l;
	}

	/**
	 * Sends the HTTP query and creates a String[].
	 * If the responder in the constructor is not null, the result is passed on.
	 */
	@Override
	public void run() {
		// This runs on the query's own thread, so processResult is called here rather than on the
		// caller's thread. Each line is stored without its terminator; an empty response gives an
		// empty array.
		URL url = null;
		BufferedReader br = null;
		String result = null;
		String[] results = null;
		Vector temp = new Vector();
		try {
			url = new URL(cgi);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			while ((result = br.readLine()) != null) {
				temp.addElement(result);
			}
			br.close();
			results = new String[temp.size()];
			temp.copyInto(results);
			if (requester != null) {
				requester.processResult(results);
			}
		} catch (IOException ex) {
			// On any IOException, including a malformed URL, the listener is not called and the
			// error is only logged at DEBUG.
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioEx) {
				}
			}

			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(ex.getMessage());
			}
		}
	}
}
