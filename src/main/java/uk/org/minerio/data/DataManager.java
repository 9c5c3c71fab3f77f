package uk.org.minerio.data;

// Factory for DataStream instances.
public abstract class DataManager {

	// The single instance of the data manager.
	// This is created here as an instance of the implementation class that will be used in this library.
	private final static DataManager instance = new DataManagerImpl();

	// Returns the single instance of the DataManager for ths library (there should only be one instance).
	public static DataManager getDataManager() {
		// Always returns the same DataManagerImpl, created when this class loads.
		return instance;
	}

	// Returns a new data stream for the configuration information specified in the uri parameter, without a username/password.
	// The DataStream is initially created in the IDLE state and should be initialised via addDataStreamListener() and by calling start() to connect and collect the data.
	@SuppressWarnings("unused")
	public DataStream createDataStream(String uri) {
		// A null username means the stream stores no credentials for the host before connecting.
		return createDataStream(uri, null, null);
	}

	// Returns a new data stream for the configuration information specified in the uri parameter and the username/password if necessary.
	// The DataStream is initially created in the IDLE state and should be initialised via addDataStreamListener() and by calling start() to connect and collect the data.
	@SuppressWarnings("unused")
	public abstract DataStream createDataStream(String uri, String username, String password);

}
