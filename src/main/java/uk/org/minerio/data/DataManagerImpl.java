package uk.org.minerio.data;

import java.net.URI;
import java.net.URISyntaxException;

class DataManagerImpl extends DataManager {

	// Public methods
	//

	// Returns a new data stream for the configuration information specified in the uri parameter and the username/password if necessary.
	// The DataStream is initially created in the IDLE state and should be initialised via addDataStreamListener() and by calling start() to connect and collect the data.
	public DataStream createDataStream(String uri, String username, String password) {

		// Check that the URI is valid (throw exceptions as necessary).
		try {
			if (uri == null) {
				throw new IllegalArgumentException("uri parameter cannot be null");
			}
			URI _uri = new URI(uri);
			if (_uri.isAbsolute() == false) {
				throw new IllegalArgumentException("uri parameter is not absolute: " + uri);
			}
			if (_uri.getAuthority() == null) {
				throw new IllegalArgumentException("uri parameter is missing authority component: " + uri);
			}
		} catch (URISyntaxException e) {
			// Syntax errors become IllegalArgumentException, so every bad uri gives callers one
			// exception type.
			throw new IllegalArgumentException("uri parameter is not a valid URI: " + uri);
		}

		// Return the data-stream object for this URI.
		return new MineRioDataStream(uri, username, password);
	}

}
