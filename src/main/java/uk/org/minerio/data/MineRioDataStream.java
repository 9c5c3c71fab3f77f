package uk.org.minerio.data;

import fj.data.Option;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.io.ImageBuffer;
import uk.org.minerio.io.ImageReaderThread;
import uk.org.minerio.io.file.JPEGCommentData;
import uk.org.minerio.io.PipelineStage;
import uk.org.minerio.io.StopPipelineException;
import uk.org.minerio.util.JulianDateConverter;

/**
 * start() and stop() only change state and spawn a worker thread. That thread does the network
 * work and requests the final state.
 */
class MineRioDataStream extends DataStream {

	// Connection, reader thread and data-arrival stage for this data stream.
	private Connection _connection;
	private ImageReaderThread _readerThread;
	private DataArrivalThread _dataArrivalThread;


	// Inner class that handles the arrival of data-buffers.
	@SuppressWarnings("ALL")
	private class DataArrivalThread extends PipelineStage {
		/**
		 * Converts the comment's UTC offset in minutes to the milliseconds SimpleTimeZone expects,
		 * e.g. 60 min gives 3,600,000 ms.
		 */
		private static final int MILLIS_PER_MINUTE = 60000;

		// Public method
		//

		// Enqueues an image buffer with this data arrival thread.
		public void enqueue(ImageBuffer imageBuffer) throws StopPipelineException {
			// Invoke the handler.
			fireDataStreamEvent(new DataStreamEvent(MineRioDataStream.this, DataStreamEvent.Trigger.DATA_ARRIVED, extractDataBuffersFrom(imageBuffer)));

			// Pass the buffer to the next pipeline stages.
			boolean passedOn = false;
			for (PipelineStage stage : nextStage()) {
				stage.enqueue(imageBuffer);
				passedOn = true;
			}

			// Release the image buffer so that the reader can reuse it.
			if (!passedOn) {
				imageBuffer.clean();
			}
		}

		// Implement interface to allow for closing this thread.
		// Nothing to be done in the case of the DataArrivalThread.
		public void close() {
		}


		// Private methods
		//

		private DataBuffer[] extractDataBuffersFrom(ImageBuffer imageBuffer) {
			// JPEG variables.
			DataBuffer[] dataBuffers = null;

			// Handle the picture and comment data.
			if (imageBuffer.getMIMEType().startsWith("image/jpeg") || imageBuffer.getMIMEType().startsWith("image/admp4")) {
				// We'll need these for both the received JPEG frame and an MPEG4 frame.
				// It's cheaper to handle everything in one block then.

				// Allocate an array for the video and text data buffers.
				dataBuffers = new DataBuffer[2];

				// We've got us a JPEG or MPEG4 encoded frame.
				// So we'll tell the rest of the world what we know about it.
				dataBuffers[0] = new DataBuffer();
				dataBuffers[0].setSource(MineRioDataStream.this);
				dataBuffers[0].setChannel(imageBuffer.getChannel());
				dataBuffers[0].setDataType(DataBuffer.DataType.VIDEO);
				// The outer test guarantees one of these prefixes matches, so the encoding is
				// always set.
				if (imageBuffer.getMIMEType().startsWith("image/jpeg")) {
					dataBuffers[0].setEncoding(DataBuffer.Encoding.JPEG);
				} else if (imageBuffer.getMIMEType().startsWith("image/admp4")) {
					dataBuffers[0].setEncoding(DataBuffer.Encoding.MPEG4);
				}
				// wrap() shares imageBuffer's array rather than copying it. Limit is the data
				// length, not the array length, and the content is only valid until the reader
				// reuses that buffer.
				dataBuffers[0].setData(ByteBuffer.wrap(imageBuffer.getData(), 0, imageBuffer.getDataLength()));

				// Now we've got us a JPEG comment.
				// So we'll tell rest of the world about that too..
				dataBuffers[1] = new DataBuffer();
				dataBuffers[1].setSource(MineRioDataStream.this);
				dataBuffers[1].setChannel(imageBuffer.getChannel());
				dataBuffers[1].setDataType(DataBuffer.DataType.TEXT);
				dataBuffers[1].setEncoding(DataBuffer.Encoding.UTF8);
				dataBuffers[1].setData(ByteBuffer.wrap(imageBuffer.getComment().getBytes()));

				// Extract the timestamp data.
				JPEGCommentData commentData = JPEGCommentData.createFromString(imageBuffer.getComment());
				Calendar timestamp = Calendar.getInstance();
				// If the conversion yields no value, the timestamp keeps the current time from
				// getInstance(); otherwise the last value wins.
				for (long time : JulianDateConverter.convertFromStrings(commentData.getDate(), commentData.getTime(), commentData.getMilliseconds())) {
					timestamp.setTimeInMillis(time);
				}
				String locale = commentData.getCommentFieldStartingWith("Locale: ");
				// A missing or non-numeric offset throws NumberFormatException out of enqueue.
				int utcOffset = (Integer.parseInt(commentData.getOffsetFromUTCInMins()) * MILLIS_PER_MINUTE);
				timestamp.setTimeZone(new SimpleTimeZone(utcOffset, locale));

				// Set the timestamp.
				dataBuffers[0].setTimestamp(timestamp);
				// Both buffers share one Calendar, so changing one changes the other.
				dataBuffers[1].setTimestamp(timestamp);
			}

			// Return the buffers.
			return dataBuffers;
		}

	}


	// Inner class that handles starting of the data-stream.
	@SuppressWarnings("ALL")
	private class StartThread extends Thread {
		// Constructor method
		//

		StartThread() {
			super("Starting: " + getURI());
		}


		// Thread method
		//

		@SuppressWarnings("ALL")
		@Override
		public void run() {
			try {
				// Connection to the server should be made here - interpret the URI string via a ConnectionFactory.
				ConnectionFactory url = ConnectionFactories.fromURL(new URL(getURI().replace("minerio://", "http://")));
				if (getUsername() != null) {
					String host = url.getHost();
					// The host key includes the port only when it is explicit and not 80, e.g.
					// "cam:8080", but "cam" for port 80 or no port.
					if ((url.getPort() != 80) && (url.getPort() != -1)) {
						host = host + ":" + url.getPort();
					}
					HostData.getHostData(Hosts.fromString(host)).setUsername(getUsername());
					// A username requires a non-null password, since getPassword() is dereferenced
					// here.
					HostData.getHostData(Hosts.fromString(host)).setPassword(getPassword().toCharArray());
				}
				setConnection(url.openConnection());
				getConnection().connect();

				// Inter-thread synchronisation - the reader is only created once the connection is up.
				synchronized (MineRioDataStream.this) {
					// stop() was called while connecting, so close the connection and start no reader.
					if (MineRioDataStream.this.getState() != DataStream.State.STARTING) {
						getConnection().disconnect();
						return;
					}
					setDataArrivalThread(new DataArrivalThread());
					setReaderThread(new ImageReaderThread(getConnection(), null, Option.some(getDataArrivalThread()), Option.none()));
					// If stop() already moved the state to STOPPING, the following RUNNING request
					// is ignored by setState.
					getReaderThread().start();
				}

				// Change the state (this is a one-sided synchronisation : we don't explicitly wait for the data-stream to go up).
				setState(DataStream.State.RUNNING);
			} catch (IOException e) {
				// The code is set before the state change so FAILED listeners can read it. After
				// stop(), STOPPING to FAILED is ignored.
				setReturnCode(DataStream.ReturnCode.FAILED_TO_CONNECT);
				setState(DataStream.State.FAILED);
			}
		}
	}


	// Inner class that handles stopping of the data-stream.
	@SuppressWarnings("ALL")
	private class StopThread extends Thread {
		// Constructor method
		//

		StopThread() {
			super("Stopping: " + getURI());
		}


		// Thread method
		//

		@SuppressWarnings("ALL")
		@Override
		public void run() {
			// Close the associated connection.
			if (getConnection() != null) {
				// Null if stop() ran before StartThread opened the connection.
				getConnection().disconnect();
			}

			// Inter-thread synchronisation.
			synchronized (MineRioDataStream.this) {
				// Close the data-arrival and reader threads.
				if (getDataArrivalThread() != null) {
					// These are null when stop() precedes StartThread creating them.
					getDataArrivalThread().close();
				}
				if (getReaderThread() != null) {
					getReaderThread().close();
				}
			}

			// Change state.
			setReturnCode(ReturnCode.STOPPED_BY_USER);
			// STOPPED is the only transition out of STOPPING, so this always completes the stop.
			setState(DataStream.State.STOPPED);
		}
	}


	// Constructor
	//

	// Creates a new instance of the MineRioDataStream class.
	// Only to be called from within the DataManagerImpl class.
	protected MineRioDataStream(final String uri, final String username, final String password) {
		super(uri, username, password);
	}


	// Public methods
	//

	// Starts the DataStream by connecting on a separate thread.
	// Throws an IllegalStateException if not in the IDLE state.
	// Note: The actual execution is asynchronous with this method - state changes are reported via DataStreamEvents.
	public final synchronized void start() {
		// The check and the transition run under this object's lock, so two concurrent start()
		// calls cannot both pass.
		if (getState() != State.IDLE) {
			throw new IllegalStateException("start() method can only be called in the IDLE state");
		}
		setState(State.STARTING);
		// The thread starts only after the state is STARTING, so its RUNNING or FAILED request is
		// a valid transition.
		new StartThread().start();
	}

	// Stops the DataStream by disconnecting on a separate thread.
	// Throws an IllegalStateException if not in the STARTING or RUNNING states.
	// Note: The actual execution is asynchronous with this method - state changes are reported via DataStreamEvents.
	public final synchronized void stop() {
		// STOPPING is reachable from both STARTING and RUNNING; any other state is rejected here,
		// not ignored.
		if ((getState() != State.STARTING) && (getState() != State.RUNNING)) {
			throw new IllegalStateException("stop() method can only be called in the STARTING or RUNNING states");
		}
		setState(State.STOPPING);
		new StopThread().start();
	}


	// Private methods
	//

	// Access and set the connection for this data-stream.
	private synchronized Connection getConnection() {
		// These accessors are synchronized because the connection is set on StartThread and read
		// on StopThread. The thread fields are instead read and written inside explicit locks.
		return _connection;
	}

	// Access and set the reader thread for this data-stream.
	private ImageReaderThread getReaderThread() {
		return _readerThread;
	}

	// Access and set the connection for this data-stream.
	private synchronized void setConnection(Connection connection) {
		_connection = connection;
	}

	// Access and set the reader thread for this data-stream.
	private void setReaderThread(ImageReaderThread readerThread) {
		_readerThread = readerThread;
	}

	// Gets and sets the DataArrivalThread for this MineRioDataStream.
	private final DataArrivalThread getDataArrivalThread() {
		return _dataArrivalThread;
	}

	// Gets and sets the DataArrivalThread for this MineRioDataStream.
	private final void setDataArrivalThread(DataArrivalThread dataArrivalThread) {
		_dataArrivalThread = dataArrivalThread;
	}


}
