package uk.org.minerio.data;

// Simple single-method interface for adding listeners to the DataStream.
public interface DataStreamListener {

	// Processes the specified DataStreamEvent as it occurs.
	public void processDataStreamEvent(DataStreamEvent event);

}
