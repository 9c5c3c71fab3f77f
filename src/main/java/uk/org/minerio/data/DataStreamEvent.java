package uk.org.minerio.data;

// Immutable data stream event and data buffer holding object.
public final class DataStreamEvent {

	// Enumeration of the different reasons for the firing of an event on the DataStream.
	public enum Trigger {
		START_REQUESTED,
		START_COMPLETED,
		START_FAILED,
		DATA_ARRIVED,
		FAILED_WHILST_RUNNING,
		STOP_REQUESTED,
		STOP_COMPLETED
	}

	// Source DataStream of the event, the reason for the firing and any data buffers that arrived with it.
	private final DataStream source;
	private final Trigger trigger;
	private final DataBuffer[] dataBuffers;


	// Constructor
	//

	// Constructs an immutable DataStreamEvent object.
	public DataStreamEvent(final DataStream source, final Trigger trigger, final DataBuffer... buffers) {
		this.source = source;
		this.trigger = trigger;
		// The varargs array is kept as passed. It is empty when no buffers are given, and null for
		// DATA_ARRIVED when the MIME type was neither JPEG nor MPEG4.
		this.dataBuffers = buffers;
	}


	// Getter methods
	//

	// Returns the source DataStream of this event.
	public DataStream getSource() {
		return this.source;
	}

	// Returns the trigger that triggered this event.
	public Trigger getTrigger() {
		return this.trigger;
	}

	// Returns the data buffers carried by this event.
	public DataBuffer[] getDataBuffers() {
		// Returns the stored array itself, which may be null.
		return this.dataBuffers;
	}

}
