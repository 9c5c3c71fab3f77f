package uk.org.minerio.data;

import java.util.List;
import java.util.Vector;

// DataStream represents a data-stream from a device or server - they are created via the DataManager and state-change events are available via the DataStreamListener interfaces.
public abstract class DataStream {

	// Enumeration of states in which a DataStream instance can exist
	public enum State {
		IDLE,
		STARTING,
		RUNNING,
		STOPPING,
		STOPPED,
		FAILED
	}

	// Enumeration of potential return codes that indicate why the the data-stream is in the STOPPED or FAILED states.
	public enum ReturnCode {
		STOPPED_BY_USER,
		FAILED_TO_AUTHENTICATE,
		FAILED_TO_CONNECT
	}

	// Configuration data associated with this data-stream.
	private final String uri;
	private final String username;
	private final String password;

	// Lists of listeners that are registered for DateStreamEvents
	private final List<DataStreamListener> listeners = new Vector<DataStreamListener>();

	// Return code associated with the FAILED or STOPPED states  - may be NULL.
	private ReturnCode returnCode;

	// State that the DataStream is currently in.
	private State state = State.IDLE;


	// Constructor
	//

	// Only to be called from within the particular DataStream implementation.
	protected DataStream(final String uri, final String user, final String pass) {
		this.uri = uri;
		username = user;
		password = pass;
	}


	// Listener methods
	//

	// Adds a listener for the DataStream (a listener already registered is not added again).
	public final void addDataStreamListener(final DataStreamListener listener) {
		// contains() uses equals(), so listeners that compare equal count as duplicates.
		if (listeners.contains(listener) == false) {
			listeners.add(listener);
		}
	}

	// Removes a listener from the DataStream.
	public final void removeDataStreamListener(final DataStreamListener listener) {
		listeners.remove(listener);
	}


	// Getter methods
	//

	// Returns the URI which this DataStream represents.
	@SuppressWarnings("unused")
	public final String getURI() {
		return uri;
	}

	// Returns the current state of the DataStream.
	public final State getState() {
		return state;
	}


	// Start and stop methods
	//

	// Starts the DataStream.
	// Throws an IllegalStateException if not in the IDLE state.
	// Note: The actual execution is asynchronous with this method - state changes are reported via DataStreamEvents.
	public abstract void start();

	// Stops the DataStream.
	// Throws an IllegalStateException if not in the STARTING or RUNNING states.
	// Note: The actual execution is asynchronous with this method - state changes are reported via DataStreamEvents.
	public abstract void stop();

	// Returns the return code attached to the FAILED or STOPPED states (may be NULL).
	// Throws an IllegalStateException if not in the STOPPED or FAILED states.
	@SuppressWarnings("unused")
	public final ReturnCode getReturnCode() {
		// Only the ended states carry a code. A stream that fails while running has no code set,
		// so null is possible here.
		if (state != State.STOPPED && state != State.FAILED) {
			throw new IllegalStateException("getReturnCode() can only be called when state is STOPPED or FAILED");
		}
		return returnCode;
	}


	// Protected methods for the events proper..
	//

	// Fires the specified DataStreamEvent to the registered listeners in the order that they were registered.
	protected final void fireDataStreamEvent(final DataStreamEvent event) {
		// Listeners are copied first so one can add or remove listeners, including itself, during
		// delivery without disturbing this loop. Such changes apply from the next event. An
		// exception thrown by a listener skips the remaining listeners.
		DataStreamListener[] listenerArray = new DataStreamListener[listeners.size()];
		listenerArray = listeners.toArray(listenerArray);
		for (DataStreamListener l : listenerArray) {
			l.processDataStreamEvent(event);
		}
	}

	// Returns the list of data-stream listeners for this specified data-stream.
	protected final List<DataStreamListener> getDataStreamListeners() {
		return listeners;
	}

	// Returns the password for this specific data-stream.
	protected final String getPassword() {
		return password;
	}

	// Returns the username for this specific data-stream.
	protected final String getUsername() {
		return username;
	}

	// Sets the return code for this specified data-stream.
	protected final void setReturnCode(final ReturnCode code) {
		returnCode = code;
	}

	// Sets the state of this specified data-stream.
	// Only permitted transitions change the state; each fires the matching event.
	protected final synchronized void setState(final State newState) {
		// Allowed transitions are IDLE to STARTING; STARTING to RUNNING, FAILED or STOPPING;
		// RUNNING to STOPPING or FAILED; STOPPING to STOPPED. Any other request, including the
		// current state, is ignored and fires nothing. STOPPED and FAILED are final.
		DataStreamEvent event = null;
		switch (state) {
			case IDLE:
				if (newState == State.STARTING) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.START_REQUESTED);
				}
				break;
			case STARTING:
				if (newState == State.RUNNING) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.START_COMPLETED);
				} else if (newState == State.FAILED) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.START_FAILED);
				} else if (newState == State.STOPPING) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.STOP_REQUESTED);
				}
				break;
			case RUNNING:
				if (newState == State.STOPPING) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.STOP_REQUESTED);
				} else if (newState == State.FAILED) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.FAILED_WHILST_RUNNING);
				}
				break;
			case STOPPING:
				if (newState == State.STOPPED) {
					state = newState;
					event = new DataStreamEvent(this, DataStreamEvent.Trigger.STOP_COMPLETED);
				}
				break;
			case STOPPED:
				break;
			case FAILED:
				break;
		}
		if (event != null) {
			// Listeners run on the calling thread while this stream's lock is held, so a blocking
			// listener also delays start(), stop() and other state changes.
			fireDataStreamEvent(event);
		}
	}

}
