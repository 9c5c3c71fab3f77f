package uk.org.minerio.io;

import fj.data.Option;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.URLUtility;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.io.file.GenericAudioHeader;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.util.Integers;
import uk.org.minerio.util.MineRioLog;

/**
 * <code>ImageReaderThread</code> reads data from a connection on a
 * thread other than the Viewer main thread.  The type of data to be read,
 * JPEG, MPEG4 or H.264 frames or audio, is first read from the MIME or
 * binary stream separator.  The data is then read into an ImageBuffer,
 * rebuilt according to its type and passed on to the next pipeline stage.
 */
public final class ImageReaderThread extends Thread
{
	/*
	 * constants
	 */
	private static final int DATA_JPEG = 0; // 0x00
	private static final int DATA_JFIF = 1; // 0x01
	private static final int DATA_MPEG4I = 2; // 0x02
	private static final int DATA_MPEG4P = 3; // 0x03
	private static final int DATA_AUDIO_ADPCM = 4; // 0x04
	private static final int DATA_MPEG4_MINIMAL = 6; // 0x06
	private static final int DATA_AUDIO_ADPCM_MINIMAL = 7; // 0x07
	private static final int DATA_INFO_MESSAGE = 9; // 0x09
    private static final int DATA_H264I = 10; // 0x0A
    private static final int DATA_H264P = 11; // 0x0B
	
	private static final String ERROR_DATALENGTH_CANNOT_BE_NEGATIVE =
		"data length cannot be a negative value, possible data stream error";

	private static final String ERROR_DATALENGTH_TOO_BIG_FOR_BUFFER =
		"data length too big for buffer, possible data stream error";

	private static final String INFO_MESSAGE =
		"Message=";

	private static final String INFO_MESSAGE_CHANNEL =
		"Channel=";

	private static final String INFO_MESSAGE_HOST =
		"Host=";

	private static final String INFO_MESSAGE_RECEIVED =
		"Stream information message received: ";

	private static final int INFO_MESSAGE_TYPE_TEXT_LITERAL = 0;
	private static final String INFO_MESSAGE_UNKNOWN_TYPE =
		"Unknown Type: ";

	private static final String LOG_BY_THIS_CLASS =
		") by " + ImageReaderThread.class.getName();

	private static final String LOG_UNRECOGNIZED_DATA_TYPE =
		"Unrecognized data type received (";

	private static final String MIME_ADH_BINARY =
		"video/adhbinary";

	private static final String MIME_CONTENT_LENGTH =
		"Content-length: ";

	private static final String MIME_CONTENT_TYPE =
		"Content-type: ";

	private static final String MIME_MULTIPART =
		"multipart/x-mixed-replace";

	private static final String MIME_TEXT =
		"text/plain";

	private static final String NEWLINE =
		"\n";

	private static final String SITE_ID = "site_id=";

	private static final String UTC_OFFSET = "utc_offset=";

	private static final String IMAGE_SIZE = "IMAGESIZE ";

	private static final String HEADER_TOKEN = ";";


	private static final String SPACE =
		" ";

	private static final String TAB =
		"\t";

	/**
	 * Flag that is set to false if the thread is stopped.
	 */
	private boolean continueProcessing = true;
	/**
	 * Flag that is set to true once the thread finishes.
	 */
	private boolean threadFinished = false;
	/**
	 * Number of bytes of data to read, obtained from the stream separator.
	 */
	private int dataLength;
	/**
	 * Data type to read, obtained from the generic video data stream.
	 */
	private int datatype;
	/**
	 * Connection used to read the stream.
	 */
	private final Connection connection;

	private DataInputStream input;

	private static final Logger log = Logger.getLogger(ImageReaderThread.class);

	private String mimeType;

	/**
	 * The pipeline notified of connection events.
	 */
	private volatile NetworkPipeline pipeline;

	/**
	 * Operation has timed out
	 */
	private volatile boolean timedOut;

	/**
	 * The time reported by the video data for the most recent keyframe of each channel
	 */
	private final Map<Integer, Integer> keyFrameTimestamps = new HashMap<Integer, Integer>();

	/**
	 * The first timestamp seen, used as the origin for presentation timestamps
	 */
	private long presentationOffset;

	private final Option<PipelineStage> nextStage;

	private final Option<Integer> throttleCpu;

	private final boolean dbproxyEnabled;

	/*
	 * Stream headers and per-frame state
	 */
	private GenericVideoHeader videoHeader;
	private GenericAudioHeader audioHeader;
	private boolean binaryStream;
	private int channel;
	private int UTCOffset;
	private String siteID;
	private String comment;

	private long finishTime;

	private boolean continualSkip = false;
	
	private HashMap<Integer, Boolean> skipToIFrameByChannel = new HashMap<Integer, Boolean>();
	
	public void setChannelToIframeSkip(int ch)
	{
		setChannelToIframeSkip(ch, -1);
	}
	
	public void setChannelToIframeSkip(int ch, long finishTime)
	{
		// finishTime is shared by all channels, so the latest call sets it for every flagged
		// channel.
		this.finishTime = finishTime; //or -1 to not have a timeout, and just play forever
		skipToIFrameByChannel.put(ch, true);
	}
	
	public void setContinualSkip(boolean b)
	{
		this.continualSkip = b;
	}

	/**
	 * <code>ImageReaderThread</code> constructor.  Used to obtain input
	 * streams from the HTTP connections.
	 *
	 * @param connection The connection to read from.
	 * @param pipeline The pipeline notified of connection events.
	 * @param nextStage The stage that receives the read buffers.
	 * @param throttleCpu Optional CPU throttling setting.
	 */
	public ImageReaderThread(final Connection connection,
			final NetworkPipeline pipeline,
			Option<PipelineStage> nextStage,
			Option<Integer> throttleCpu)
	{
		this.nextStage = nextStage;
		this.throttleCpu = throttleCpu;
		// ensure we have a connection:
		if (connection == null) { throw new IllegalStateException("connection is null"); }

		this.connection = connection;
		this.pipeline = pipeline;
		audioHeader = null;
		videoHeader = null;
		input = null;
		setName(connection.getURL().toExternalForm());

		this.dbproxyEnabled = parseDbProxy(connection);
	}

	static boolean parseDbProxy(Connection connection)
	{
		return parseDbProxy(connection.getURL().toString());
	}

	public static boolean parseDbProxy(String URLString) {
		try {
			// True only when the dbproxy parameter parses to exactly 1. An absent or non-numeric
			// parameter, or a malformed URL, gives false.
			return URLUtility.getParam(URLString, "dbproxy").bind(Integers.parseInt).orSome(0) == 1;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Stops the ImageReaderThread.
	 */
	public void close()
	{
		// stop loop in user thread:
		continueProcessing = false;
		// Cleared before disconnecting, so run fires no connection event if it reaches its end
		// after this point.
		pipeline = null;

		connection.disconnect();

		// close the input stream:
		try
		{
			if (input != null)
			{
				input.close();
				input = null;
			}
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error("", e);

		}
	}

	public boolean isTimedOut() {
		// Timeout is never reported for URLs containing control=stop or fields=1, compared
		// case-insensitively.
		return timedOut &&
				!getURL().toString().toLowerCase(Locale.ENGLISH).contains("control=stop") &&
				!getURL().toString().toLowerCase(Locale.ENGLISH).contains("fields=1");
				
	}
	
	/**
	 * Obtain URL object for this ImageReaderThread object.
	 *
	 * @return The URL assigned to this ImageReaderThread.
	 */
	public ConnectionFactory getURL()
	{
		return connection.getURL();
	}

	/**
	 * ImageReaderThread run method.  Opens the connection's input stream,
	 * reads separate buffers from it and passes them on to the next
	 * pipeline stage for later processing and display.
	 */
	public void run()
	{
		try
		{
			input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			
			binaryStream = connection.getContentType().startsWith(MIME_ADH_BINARY);
			if (binaryStream)
			{
				NetworkPipeline pipeline2 = pipeline;
				if (pipeline2 != null) {
					pipeline2.fireHttpConnectionEvent(new HttpConnectionEvent(connection.getURL(),
							"MIME ContentType = " + connection.getContentType()));
				}
				videoHeader = new GenericVideoHeader(Option.some(Hosts.fromString(connection.getURL().getHost()).getHostData()));
				audioHeader = new GenericAudioHeader();

				// Parameters after the content type are separated by ';'. For example
				// "utc_offset=60; site_id=abc" sets UTCOffset to 60 and siteID to "Site-Id: abc".
				// A non-numeric utc_offset throws NumberFormatException out of run.
				StringTokenizer st = new StringTokenizer(connection.getContentType(), HEADER_TOKEN);
				while(st.hasMoreTokens())
				{
					String token = st.nextToken().trim();

					if (token.startsWith(UTC_OFFSET))
					{
						UTCOffset = Integer.parseInt(token.substring(UTC_OFFSET.length()));
					}
					else if (token.startsWith(SITE_ID))
					{
						siteID = "Site-Id: " + token.substring(SITE_ID.length());
					}
				}
			}
			// An absent throttleCpu means no throttling. The loop over the Option runs zero or one
			// time.
			final Option<Throttler> throttler = throttleCpu.map(Throttler.newThrottler);
			
			/*****************
			 * MAIN LOOP
			 ***************/
			do {
				
				for (Throttler t : throttler) {
					t.sleepIfNeeded();
				}
				
				try
				{
					// Reuse the single buffer owned by this thread.
					ImageBuffer buffer = grabBuffer(); 
					boolean skipFrame = false;
					buffer.clean();
					buffer.setConnectionFactory(connection.getURL());
					buffer.setImageReaderThread(this);
					
					readSeparator();

					if(readData(buffer))
					{
						rebuildData(buffer);

						// now handle the actual handling of data as required
						switch (datatype)
						{
						case DATA_JPEG:
						case DATA_JFIF:
						case DATA_MPEG4I:
						case DATA_MPEG4P:
						case DATA_AUDIO_ADPCM:
						case DATA_MPEG4_MINIMAL:
						case DATA_AUDIO_ADPCM_MINIMAL:
                        case DATA_H264I:
                        case DATA_H264P:
                            {
							    final Host host = getHost();
								buffer.setHost(host);
								buffer.setMIMEType(mimeType);

								if (dbproxyEnabled) {
									try {
										// With the proxy on, the channel comes from the comment
										// alias. An alias that does not parse falls back to
										// channel 1 so the stream keeps running.
										channel = Integer.parseInt(
												new CommentEvent(this, comment, getHost()).getAlias());
									} catch (NumberFormatException ex) {

										// Make sure process continues.
										channel = 1;

										log.error("No or malformed comment data found for retrieving proxy channel " + ex);
									}
								}

								// Audio features default to 1 when the host reports none. The flag
								// passed on is true only for channel 2.
								if(channel != 0
										&& host.getHostData().getAudioFeatures().orSome(1) == 1
										&& (datatype == DATA_AUDIO_ADPCM || datatype == DATA_AUDIO_ADPCM_MINIMAL))
								{
									Option<Integer> s = physicalToLogical(channel);

									if(s.isSome())
									{
										// Map the logical audio channel back to a physical channel.
										buffer.setChannel(hardcodedLogicalToPhysical(s.some(),channel == 2));
									}
									else
									{
										buffer.setChannel(channel);
									}
								}
								else
								{
									buffer.setChannel(channel);
								}

								if(JViewer.isLive || JViewer.skipFramesDuringPlayback)
								{
									// Handle I Frames and drop P Frames when limited dropping is on.
									if(datatype == DATA_MPEG4P || datatype == DATA_H264P)
									{
										// A channel with no entry counts as flagged, so its
										// P-frames are dropped until its first I-frame clears the
										// flag. isFrameAdvance lets a single P-frame through and
										// is consumed by it.
										if(skipToIFrameByChannel.get(buffer.getChannel()) == null || skipToIFrameByChannel.get(buffer.getChannel()))
										{
											if(JViewer.isFrameAdvance) {
												JViewer.isFrameAdvance = false;
											}
											else {
												skipFrame = true;
												
												// Report frame drop.
												final JStatusBar statusBar =
													JStatusBar.getMainSystemStatusBar();
												statusBar.setMainMessageAndClear(
														"Dropping frames due to rendering limitations",
														1000);
											}
										}
									}
									else if(datatype == DATA_MPEG4I || datatype == DATA_H264I)
									{
										if(!continualSkip) 
										{
											// The flag is cleared only when no finish time is set
											// (-1) or that time has passed, and never while
											// continualSkip is on.
											if (finishTime == -1 || (System.currentTimeMillis() > finishTime)) {
												skipToIFrameByChannel.put(buffer.getChannel(), false);
											}
										}
									}
									else if(datatype == DATA_JPEG)
									{
										if((skipToIFrameByChannel.get(buffer.getChannel()) == null) || skipToIFrameByChannel.get(buffer.getChannel()))
										{
											// Unlike P-frames, a JPEG on a channel with no entry
											// is passed on; only an explicit true drops it.
											if(skipToIFrameByChannel.get(buffer.getChannel()) != null)
											{
												skipFrame = true;

												// Report frame drop.
												final JStatusBar statusBar =
													JStatusBar.getMainSystemStatusBar();
												statusBar.setMainMessageAndClear(
														"Dropping JPEG frame due to rendering limitations",
														1000);
											}
										}
									}
								}

								buffer.setGenericVideoHeader(videoHeader);
								buffer.setDataLength(dataLength);

								// Attach the comment to non-audio data
								if (datatype != DATA_AUDIO_ADPCM && datatype != DATA_AUDIO_ADPCM_MINIMAL)
								{
									if (comment != null)
									{
										buffer.setComment(comment);
									}
									else
									{
										if(log.isDebugEnabled())
										{
											log.debug("Comment has not been extracted for buffer:" + buffer);
										}
									}
								}

								// timestamp the last keyframe.
								checkForKeyFrame(buffer);
							}
							break;

						default:
							break;
						}
					}

					// Pass the buffer on unless the frame is being dropped
					if(!skipFrame && buffer.getMIMEType() != null)
					{
						final Option<PipelineStage> nextStage2 = nextStage;
						for (PipelineStage stage : nextStage2) {
							stage.enqueue(buffer);
						}
					}
				}
				catch(InterruptedException ex)
				{
					continueProcessing = false;
				}
				catch(SocketTimeoutException ex)
				{
					// Socket timed out, set the flag to check whether to reopen
					timedOut = true;
					continueProcessing = false;
				}
				catch(EOFException ex)
				{
					// End of stream, interruption and a stopped pipeline end the loop without
					// setting timedOut, so the connection is reported as ended rather than lost.
					continueProcessing = false;
				}
				catch(IOException ex)
				{
					// Any other read failure is reported as a lost connection.
					timedOut = true;
					continueProcessing = false;
				}
				catch(StopPipelineException e)
				{
					continueProcessing = false;
				}
			} while(continueProcessing);
		}
		catch (final SocketTimeoutException ex)
		{
			timedOut = true;
		}
		catch (final SocketException ex)
		{
			// forcibly disconnected
			timedOut = true;
		}
        catch (SSLException e)
        {
			timedOut = true;
			Logger.getLogger(getClass()).error("", e);

		}
		catch (final IOException ex)
		{
			Logger.getLogger(getClass()).error("", ex);
		}
		finally
		{
			connection.disconnect();
		}

		// close() may null pipeline from another thread, so it is read once into a local before
		// use.
		final NetworkPipeline pipeline2 = pipeline;
		if (pipeline2 != null) {
			// isTimedOut also excludes control=stop and fields=1 URLs, which are always reported
			// as ended.
			int reason = isTimedOut() ? HttpConnectionEvent.CONNECTION_LOST : HttpConnectionEvent.CONNECTION_ENDED;
			pipeline2.fireHttpConnectionEvent(new HttpConnectionEvent(connection.getURL(), reason));
		}

		threadFinished = true;

		try
		{
			// release the input stream:
			if (input != null)
			{
				input.close();
				input = null;
			}
		}
		catch (IOException e)
		{
			Logger.getLogger(getClass()).error("", e);

		}

		// tell the JVM now is a good time to do garbage collection:
		System.gc();
	}

	public static int hardcodedLogicalToPhysical(final int i, final boolean channel) {
		// Logical channel i owns the physical pair 2i-1 and 2i, and the flag picks the second of
		// the pair. For example i = 2 gives 3, or 4 when the flag is true.
		return 1 + (i - 1) * 2 + (channel ? 1 : 0);
	}
  
	public void setTimedOut()
	{
		timedOut = true;
	}
    
	private Option<Integer> physicalToLogical(int chan) {
		for (Map<Integer, Integer> map : HostData.getHostData(connection.getURL().getHostAsHost()).getAudioAssociationMap()) {
			// chan drops by one for each map visited, so the first map is matched against the
			// zero-based channel. The key found is returned one-based.
			chan--;
			for (Map.Entry<Integer, Integer> logicalPhysical : map.entrySet()) {
				if (logicalPhysical.getValue() == chan){
					return Option.some(logicalPhysical.getKey() + 1);
				}
			}
		}
		// None when no map holds the channel; the caller then keeps the physical channel
		// unchanged.
		return Option.none();
	}
    
	private Host getHost() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(connection.getURL().getHost());
		int port = connection.getURL().getPort();
		// Port -1 (unset) and port 80 are left off the key, so port 8080 gives "host:8080" while
		// port 80 gives "host".
		if (port != -1 && port != 80) {
			stringBuilder.append(':');
			stringBuilder.append(String.valueOf(port));
		}
		return Hosts.fromString(stringBuilder.toString());
	}
    
	
	private final ImageBuffer buffer = new ImageBuffer();
	/**
	 * Returns the buffer that is reused for every frame.
	 * @return The buffer.
	 * @throws InterruptedException
	 */
	private ImageBuffer grabBuffer() throws InterruptedException {
		return buffer;
	}

	int getOldestKeyFrameTimestamp() {
		// Returns 0 when no channel has a keyframe yet.
		int oldestTimestamp = 0;
		for (Map.Entry<Integer, Integer> entry : keyFrameTimestamps.entrySet()) {
			if (oldestTimestamp == 0 || entry.getValue() < oldestTimestamp)
			{
				oldestTimestamp = entry.getValue();
			}
		}
		return oldestTimestamp;
	}

	private void checkForKeyFrame(ImageBuffer buffer) {
		// Only JPEG and MPEG-4 I-frames with a comment record a keyframe time; H.264 frames do
		// not.
		if ((buffer.getMIMEType().startsWith("image/jpeg") || buffer.getMIMEType().startsWith("image/admp4i")) && buffer.getComment() != null)
		{
			CommentEvent commentEvent = new CommentEvent(this, buffer.getComment(), getHost());
			for (int time : commentEvent.getJulianTimeAsInt()) {
				keyFrameTimestamps.put(buffer.getChannel(), time);
			}
		}
	}

	/**
	 * Reads a single image from the stream as BMP data.
	 *
	 * @param buffer The BMP image buffer.
	 * @exception IOException if an I/O operation fails.
	 */
	private void readBMPData(ImageBuffer buffer) throws IOException
	{
		int b1 = input.readUnsignedByte();
		int b2 = input.readUnsignedByte();
		byte imageData[] = buffer.getData();

		if(!continueProcessing) return;

		// look for the BMP frame header:
		while (b1 != 0x42 && b2 != 0x4d)
		{
			b1 = b2;
			b2 = input.readUnsignedByte();
		}

		// look for BMP data size from following 4 bytes:
		dataLength = 0;
		imageData[dataLength++] = (byte)b1; // "B", hex 42
		imageData[dataLength++] = (byte)b2; // "M", hex 4d
		int size = 0;
		for (int num = 0; num < 4; num++)
		{
			b2 = input.readUnsignedByte();
			imageData[dataLength++] = (byte)b2;
			// The size is little-endian: bytes 36 00 00 00 give 54. That many bytes then follow
			// the six already stored.
			size += (b2 << (num * 8));
		}
		// read this number of bytes before returning:
		int readBytes = 0;
		for (readBytes = input.read(imageData, 6, size); readBytes < size;
				readBytes += input.read(imageData, 6 + readBytes, size - readBytes)) {}

		// update dataLength:
		dataLength = size + 6;
	}

	private void readCommentText() throws IOException {
		String headerValue;
		do
		{
			// Lines are skipped until a Content-type line or one ending in text/plain. The next
			// line must be Content-length, or no comment is read.
			headerValue = readLine();
		} while (headerValue != null && !headerValue.startsWith(MIME_CONTENT_TYPE) && !headerValue.endsWith(MIME_TEXT));

		headerValue = readLine();

		if (headerValue != null && headerValue.startsWith(MIME_CONTENT_LENGTH))
		{
			int commentLength = Integer.parseInt(headerValue.substring(MIME_CONTENT_LENGTH.length(), headerValue.length()));
			// Consumes the blank line between the headers and the body.
			readLine();

			if (commentLength < 0)
			{
				throw new IOException(ERROR_DATALENGTH_CANNOT_BE_NEGATIVE);
			}

			// Read in chunks so memory grows only with the data actually received.
			byte[] chunk = new byte[8192];
			// Initial capacity is capped at one chunk. Running out of stream raises EOFException,
			// which ends the main loop as an ended connection.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(commentLength, chunk.length));
			int remaining = commentLength;
			while (remaining > 0)
			{
				int read = input.read(chunk, 0, Math.min(chunk.length, remaining));
				if (read < 0)
				{
					throw new EOFException();
				}
				bytes.write(chunk, 0, read);
				remaining -= read;
			}

			// update comments
			comment = new String(bytes.toByteArray(), "UTF-8");
		}
	}

	/**
	 * Reads the data of the current frame into the buffer and extracts
	 * its comment.
	 * @param buffer The buffer to fill.
	 * @return False if the data length is too big for the buffer.
	 */
	private boolean readData(ImageBuffer buffer) throws IOException {
		if(!continueProcessing) return false;

		// Cleared for each frame so a frame without a comment does not inherit the last one.
		comment = null;
		boolean retBool = true;
		try
		{
			// if the data length is negative
			if(dataLength < 0)
			{
				MineRioLog.logError(ImageReaderThread.class,
						ERROR_DATALENGTH_CANNOT_BE_NEGATIVE, Integer.valueOf(dataLength));

				throw new IOException(
						ERROR_DATALENGTH_CANNOT_BE_NEGATIVE);
			}
			else if (dataLength > 0) // read data of specified length:
			{
				// Ensure a sufficiently large buffer is ready.
				buffer.ensureCapacity(dataLength);
			}
			else
			{
				// Length 0 means the length is unknown. The JPEG or BMP readers below scan for
				// markers, so room is reserved for up to two megabytes.
				buffer.ensureCapacity(2 * 1024 * 1024); // two megabytes
			}
		}
		catch(final IllegalArgumentException ex)
		{
			MineRioLog.logError(ImageReaderThread.class,
					ERROR_DATALENGTH_TOO_BIG_FOR_BUFFER, Integer.valueOf(dataLength));
			// The payload is skipped so that the stream moves past this frame.
			retBool = false;
			input.skipBytes(dataLength);
		}

		if (dataLength > 0)
		{
			if (buffer.getData() != null) // read data of specified length:
			{
				if (buffer.getData().length >= dataLength)
				{
					int readbytes = 0;
					int offset = 0;
					readbytes = input.read(buffer.getData(), 0, dataLength);
					offset += readbytes;
					while(readbytes != -1 && offset < dataLength)
					{
						readbytes = input.read(buffer.getData(), offset, dataLength - offset);
						offset += readbytes;
					}
					// End of stream in the middle of a frame stops the main loop and is reported
					// as a lost connection.
					if(readbytes < 0)
					{
						timedOut = true;
						continueProcessing = false;
					}
				}
				else
				{
					Logger.getLogger(getClass()).error("ImageReaderThread: " +
							"buffer size too small for data. [b:" +
							buffer.getData().length + "][d:" + dataLength + ']');
				}
			}
			else // debug message
			{
				Logger.getLogger(getClass()).error("ImageReaderThread: " +
						"buffer.getData() is returning null!");
			}
		}
		else
		{
			// if were reading JPEG;
			if (mimeType.startsWith("image/jpeg"))
			{
				readJPEGData(buffer); // read one image from stream
			}
			else if (mimeType.startsWith("image/bmp"))
			{
				readBMPData(buffer); // read one image from stream
			}
		}

		if (mimeType.startsWith("image/admp4")) {

			// Keep hold of any MIME suffix for later re-assembly.
			String originalMimeType = mimeType;
			String originalMimeSuffix = "";
			int suffixStartPosition = originalMimeType.indexOf(';');

			if (suffixStartPosition > -1) {
				originalMimeSuffix = originalMimeType.substring(suffixStartPosition);
			}

			mimeType = isIFrame(buffer.getData()) ? "image/admp4i" + originalMimeSuffix : "image/admp4p" + originalMimeSuffix;
			readCommentText();

		} else if (mimeType.startsWith("image/adh264")) {
			readCommentText();

		} else if (mimeType.startsWith("image/jpeg")) {
			comment = CommentEvent.extractCommentFromJPEGData(buffer.getData());
		}

		if (comment != null) {
			CommentEvent commentEvent = new CommentEvent(this, comment, getHost());
			// A comment's camera number overrides the channel taken from the separator.
			channel = Integer.parseInt(commentEvent.getNumber());
		}

		return retBool;
	}

	/**
	 * Reads a single image from the stream as JPEG data.
	 *
	 * @param buffer
	 * @exception IOException if an I/O operation fails.
	 */
	private void readJPEGData(ImageBuffer buffer) throws IOException
	{
		int b1 = input.readUnsignedByte();
		int b2 = input.readUnsignedByte();
		byte imageData[] = buffer.getData();

		if(!continueProcessing) return;

		// loop until found the JPEG start of image code FF D8
		while (b1 != 0xff || b2 != 0xd8)
		{
			b1 = b2;
			b2 = input.readUnsignedByte();
		}

		// Bytes before FF D8 are discarded. The stored image runs from FF D8 through FF D9
		// inclusive, and dataLength becomes its size.
		dataLength = 0;
		// start of image reached, loop until end of image code FF D9
		while (b1 != 0xff || b2 != 0xd9)
		{
			imageData[dataLength++] = (byte)b1;

			b1 = b2;
			b2 = input.readUnsignedByte();
		}
		imageData[dataLength++] = (byte)b1;
		imageData[dataLength++] = (byte)b2;
	}

	/**
	 * Reads a single CRLF-terminated line of data from the stream.
	 *
	 * @return The String object containing the bytes read from the stream.
	 * @exception IOException if the connection breaks.
	 */
	private String readLine() throws IOException
	{
		StringBuilder buffer = new StringBuilder(256);
		// Two bytes are read ahead so CR LF can be detected, and the returned text excludes both.
		// readUnsignedByte throws EOFException at end of stream.
		int b1 = input.readUnsignedByte();
		int b2 = input.readUnsignedByte();
		boolean loggedLongLine = false;

		for (;;)
		{
			if (b1 == 13 && b2 == 10)
			{
				// normal finish of line:
				return buffer.toString();
			}
			if (b2 >= 0)
			{
				// Warns only once per line, after it passes 1000 characters.
				if (buffer.length() > 1000 && !loggedLongLine) {
					loggedLongLine = true;
					log.warn("Long line found, usually indicates corrupt data.  " +
							"First 200 characters:" + buffer.substring(0, 200));
				}
				buffer.append((char)b1);
				b1 = b2;
				b2 = input.readUnsignedByte();
			}
			else
			{
				// InputStream closure has gone undetected, cease loop and return:
				throw new IOException(
						"InputStream closure has gone undetected");
			}
		}
		// not reached
	}

	/**
	 * Reads the MIME separator content.  Handles both multi-part and AD-HTTP binary
	 * data stream formats.
	 * @exception IOException if an I/O operation fails.
	 */
	private void readSeparator() throws IOException
	{
		if(!continueProcessing) return;

		if (binaryStream)
		{
			// The binary separator is six bytes: a type byte, a zero-based channel byte, then a
			// big-endian four-byte length. readByte is signed, so bytes of 0x80 and above give
			// negative values.
			datatype = input.readByte();
			// Stored one-based, so a channel byte of 0 becomes channel 1.
			channel = 1 + input.readByte();
			dataLength = input.readInt();
			mimeType = MIME_ADH_BINARY;
		}
		else if (connection.getContentType().startsWith(MIME_MULTIPART))
		{
			String headerValue = readLine();
			boolean validContentTypeFound = false;
			while (!validContentTypeFound)
			{
				// Lines are skipped until a Content-type header. An unrecognised type is logged
				// and the search goes on with the next part.
				while (headerValue == null || !headerValue.startsWith(MIME_CONTENT_TYPE))
				{
					headerValue = readLine();
				}
				headerValue = headerValue.substring(MIME_CONTENT_TYPE.length());

				if (headerValue.startsWith("image/jpeg") ||
						headerValue.startsWith("image/bmp") ||
						headerValue.startsWith("image/admp4") ||
						headerValue.startsWith("audio/adpcm") ||
						headerValue.startsWith("data/layout") ||
						headerValue.startsWith("image/adh264"))
				{
					mimeType = headerValue;
					validContentTypeFound = true;
				}
				else
					log.warn("Unknown MIME type: " + headerValue);

				headerValue = readLine();
				if (headerValue != null && headerValue.startsWith(MIME_CONTENT_LENGTH))
				{
					try
					{
						dataLength = Integer.parseInt(headerValue.substring(
								MIME_CONTENT_LENGTH.length(), headerValue.length()));
						// Consumes the blank line that ends the part headers. A missing or
						// unparseable Content-length leaves dataLength 0, so the reader scans for
						// image markers.
						readLine();
					}
					catch(final java.lang.NumberFormatException ex)
					{
						// this is not good (normally doesn't happen). Carry on without reading data.
						dataLength = 0;

						log.error("Failed to parse Content-length: " +
								headerValue,
								ex);
					}
				}
				else
				{
					dataLength = 0;
				}
			}
		}
		else // content type is not recognized multi-part, therefore set default values:
		{
			mimeType = connection.getContentType();
			// A single non-multipart response uses the connection's own type and length. A length
			// of 0 or less means scanning for markers.
			dataLength = (connection.getContentLength() > 0 ?
					connection.getContentLength() : 0);
		}
	}

	/** 
	 * Given a comment, find and set the Target dimensions of the Buffer
	 * to dimensions specified in comment
	 *  
	 * @param buffer
	 * @param comment
	 */
	private static void setBufferTargetDimensions(ImageBuffer buffer, String comment) {

		final int startImageIndex = comment.indexOf(IMAGE_SIZE);
		final int endImageIndex = comment.indexOf(HEADER_TOKEN, startImageIndex);

		// If found comment associated with current frame, parse and use.
		if (startImageIndex != -1) {

			// String Format: IMAGESIZE[N] VGA:640,480; ;

			final String dimensions =
				comment.substring(startImageIndex + IMAGE_SIZE.length(), endImageIndex).trim();

			// For "IMAGESIZE VGA:640,480;" the text after ':' gives 640 pixels and 480 lines.
			// Without IMAGESIZE the target is the 4:3 ratio.
			final String[] dim1 = dimensions.split(":");
			final String[] dim2 = dim1[1].split(",");

			try {
				buffer.setTargetPixels(Integer.parseInt(dim2[0]));
				buffer.setTargetLines(Integer.parseInt(dim2[1]));
			} catch (NumberFormatException ex) {
				log.error("Image dimension parse error: " + ex);
			}
		} else {

			// Default to 4:3 when no dimensions are provided.
			buffer.setTargetPixels(4);
			buffer.setTargetLines(3);
		}
	}

	/**
	 * Rebuild the data so its grouped into common blocks depending on the data type
	 * received from the connection stream.
	 *
	 */
	private void rebuildData(ImageBuffer buffer) throws IOException
	{
		DataInputStream data;

		StringBuilder sb = new StringBuilder();

		// Other MIME types, such as image/bmp or data/layout, leave datatype as it was after the
		// previous frame.
		if(!binaryStream)
		{
			if(mimeType.startsWith("image/jpeg"))
			{
				datatype = DATA_JPEG;
			}
			else if(mimeType.startsWith("audio/adpcm"))
			{
				datatype = DATA_AUDIO_ADPCM;
			}
			else if(mimeType.startsWith("image/adh264i"))
			{
				datatype = DATA_H264I;
			}
			else if(mimeType.startsWith("image/adh264p"))
			{
				datatype = DATA_H264P;
			}
			else if(mimeType.startsWith("image/adh264"))
			{
				datatype = DATA_H264I;
			}
			else if(mimeType.startsWith("image/admp4i"))
			{
				datatype = DATA_MPEG4I;
			}
			else if(mimeType.startsWith("image/admp4p"))
			{
				datatype = DATA_MPEG4P;
			}
			else if (mimeType.startsWith("image/admp4"))
			{
				// MPEG-4 without a frame type, treated as an I-frame
				datatype = DATA_MPEG4I;

			}
		}
		else
		{
			switch(datatype)
			{
			case DATA_JFIF:
				// JFIF image part of header
				mimeType = "image/jpeg";

				// JFIF frames carry their comment inside the JPEG, so channel, comment and time
				// are all taken from it.
				for (CommentEvent ce : CommentEvent.extractCommentFromJPEGData(this, buffer.getData(), getHost())) {
					channel = Integer.parseInt(ce.getNumber());
					comment = ce.getComment();
					for (long l : ce.getJulianTimeAsLong()) {
						final long time = l;
						updatePresentationTimestamps(buffer, time);
					}
				}
				break;

			case DATA_JPEG:
				// wrap, pull out some more information ...
				data = new DataInputStream(new ByteArrayInputStream(buffer.getData(),
						0, dataLength));

				// The payload is a generic video header wrapping the JPEG. Only the JPEG bytes are
				// copied back into the buffer, and a missing JPEG leaves length 0.
				videoHeader.readFrom(data);

				comment = new String(videoHeader.getComment(), "UTF-8");

				byte[] JFIF = videoHeader.getJPEGData();
				channel = videoHeader.getCamera();
				if(JFIF != null) { dataLength = JFIF.length; } else { dataLength = 0; }
				buffer.copyDataFrom(JFIF, dataLength);

				mimeType = "image/jpeg";

				updatePresentationTimestamps(buffer, videoHeader.getJulianTimeInMillis());

				break;

			case DATA_INFO_MESSAGE:
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(INFO_MESSAGE_RECEIVED);
				stringBuilder.append(INFO_MESSAGE_HOST);
				stringBuilder.append(connection.getURL().getHost());
				stringBuilder.append(SPACE);
				stringBuilder.append(INFO_MESSAGE_CHANNEL);
				stringBuilder.append(channel);
				stringBuilder.append(NEWLINE);
				stringBuilder.append(TAB);

				// The first payload byte is the message type. For text literals, the remaining
				// dataLength - 1 bytes are the message.
				int infoMessageType = buffer.getData()[0];
				switch(infoMessageType)
				{
				case INFO_MESSAGE_TYPE_TEXT_LITERAL:
					stringBuilder.append(INFO_MESSAGE);
					stringBuilder.append(new String(buffer.getData(), 1, dataLength - 1));
					String comment = stringBuilder.toString();
					setBufferTargetDimensions(buffer, comment);
					log.info(comment);
					break;
				default:
					stringBuilder.append(INFO_MESSAGE_UNKNOWN_TYPE);
					stringBuilder.append(infoMessageType);
					log.info(stringBuilder.toString());
					break;
				}

				stringBuilder.setLength(0);
				break;

			case DATA_MPEG4_MINIMAL:

				data = new DataInputStream(new ByteArrayInputStream(buffer.getData(),
						0, dataLength));

				// update the camera index
				videoHeader.setCamera(channel);
				updateCameraTitle(videoHeader);
				videoHeader.setSeconds(data.readInt());
				videoHeader.setMilliSeconds(data.readShort());

				//set some other useful type of information 
				byte[] locale = "UTC\0".getBytes();
				System.arraycopy(locale, 0, videoHeader.getLocale(), 0, locale.length);
				videoHeader.setUTCOffset(UTCOffset);
				if (siteID != null)
				{
					videoHeader.setCommentData(siteID);
				}
				else
				{
					videoHeader.setCommentData("");
				}
				// read raw mpeg data
				byte[] imageData = new byte[dataLength - 6];
				data.readFully(imageData);

				videoHeader.setImageData(imageData);

				//fall through intentional

			case DATA_MPEG4I:
			case DATA_MPEG4P:

                case DATA_H264I:
                case DATA_H264P:

				// read packed video header
				if (datatype != DATA_MPEG4_MINIMAL)
				{
					data = new DataInputStream(new ByteArrayInputStream(buffer.getData(),
							0, dataLength));
					videoHeader.readFrom(data);
				}                            
				
				try {
					comment = new String(videoHeader.getComment(), "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}
				dataLength = videoHeader.getSizeOfImageData();
				if (videoHeader.getImageData().length < dataLength)
				{
					log.error("Image data claims to be larger than the ImageData buffer");
				}
				else
				{
					buffer.copyDataFrom(videoHeader.getImageData(), dataLength);
				}

				updatePresentationTimestamps(buffer, videoHeader.getJulianTimeInMillis());

				Map<Integer, String> mimeTypes = new HashMap<Integer, String>() {{
                                                    put(DATA_MPEG4I, "image/admp4i");
                                                    put(DATA_MPEG4P, "image/admp4p");
                                                    put(DATA_H264I, "image/adh264i");
                                                    put(DATA_H264P, "image/adh264p");
				}};
				// DATA_MPEG4_MINIMAL has no entry, so its frame type is found by scanning the data
				// for the VOP start code.
				mimeType = mimeTypes.get(datatype);
				if (mimeType == null) {
					mimeType = isIFrame(buffer.getData()) ? "image/admp4i" : "image/admp4p";
				}
				break;

			case DATA_AUDIO_ADPCM:
			case DATA_AUDIO_ADPCM_MINIMAL:

				int wavmode = 0;

				// ADPCM audio stream
				if (datatype != DATA_AUDIO_ADPCM_MINIMAL)
				{
					data = new DataInputStream(new ByteArrayInputStream(buffer.getData(),
							0, dataLength));
					audioHeader.readFrom(data);

					dataLength = audioHeader.getSizeOfAudioData();
					if (audioHeader.getAudioData().length < dataLength)
					{
						log.error("Image data claims to be larger than the ImageData buffer");
					}
					else
					{
						buffer.copyDataFrom(audioHeader.getAudioData(), dataLength);
					}

					wavmode = audioHeader.getMode();
					channel = audioHeader.getChannel();
					double rate = getBytesPerMillisecond(wavmode);
					// Moves the header time back by the playback length of the block. With mode 6
					// at 8 bytes per millisecond, 1600 bytes move it back 200 ms.
					final long timeOffset = Math.round(dataLength / rate);
					final long time =
						audioHeader.getJulianTimeInMillis() - timeOffset;
					updatePresentationTimestamps(buffer, time);
				}
				else
				{
					// The minimal audio payload starts with an 8-byte prefix whose last byte is
					// the wave mode. The samples are then shifted to the start of the buffer, so
					// 808 bytes received leave 800 bytes of audio.
					dataLength -= 8;
					wavmode = buffer.getData()[7];
					System.arraycopy(buffer.getData(), 8, buffer.getData(), 0, dataLength);
				}

				// Update the mime type with wave mode audio parameters.
				sb.append("audio/adpcm");
				sb.append("; rate=");
				sb.append(getSampleRate(wavmode));
				mimeType = sb.toString();
				break;

			default:
				StringBuilder logMessage =
				new StringBuilder(LOG_UNRECOGNIZED_DATA_TYPE);
				logMessage.append(datatype);
				logMessage.append(LOG_BY_THIS_CLASS);
				log.warn(logMessage.toString());
				logMessage.setLength(0);

				break;
			}
		}
	}

	/**
	 * Set the title so that viewer knows which camera to draw
	 * @param videoHeader
	 */
	private static void updateCameraTitle(GenericVideoHeader videoHeader) {
		videoHeader.setTitle("Camera " + videoHeader.getCamera());
	}                    
        
	private static final byte MPEG4_VOP_START[] = {(byte) 0, (byte) 0, (byte) 1, (byte) 0xB6};
        
    /**
     * Search to byte buffer for the very specific binary pattern that represents
     * an I-Frame in an MPEG-4 stream.  Do this because an MPEG-4 stream will
     * not explicitly state which frame is being received.
     *
     * @param data The byte array to search.
     * @return True if an I-Frame is found in the byte array. False if the frame
     * is not an I-Frame.
     */
    private static boolean isIFrame(byte[] data) {
    	boolean iFrame = false;

    	if(data != null) {

    		// The start code is four bytes. A picture type is contained in the
    		// current frame and is separated from the initial start code by three bytes.
    		final byte[] startCode = new byte[4];
    		int pos = 0;

    		// Locate the start code for video object presentation sequence, which contains the
    		// picture type information we're after.
    		boolean foundVOP = false;
    		while ((foundVOP == false) && ((pos + startCode.length) < data.length)) {
    			System.arraycopy(data, pos, startCode, 0, startCode.length);
    			if (Arrays.equals(startCode, MPEG4_VOP_START)) {
    				foundVOP = true;
    			}
    			pos++;
    		}
            // The search loop leaves pos one past the start of the code, so three more lands on
            // the byte after the four-byte code. Its top two bits are the picture type, and zero
            // marks an I-frame. Null data or no start code gives false.
            pos += 3; // Advance position into picture type data.

            // Check the contents of the picture type, if it's a vop start code.
            if (foundVOP) {
                // Set result of test according to picture type
                final int pictureType = (data[pos] >> 6) & 0xFF;

                if (pictureType == 0) {
                            iFrame = true;
                    }
            } else {
            	log.error("Unable to locate MPEG4 VOP start code, cannot tell if I-Frame");
            }
        }
        return iFrame;
    }

	private void updatePresentationTimestamps(ImageBuffer buffer, long julianTimeInMillis)
	{
		// The first timestamp becomes the origin and later ones are relative to it, so 1000500
		// then 1000740 give 0 and 240. Zero marks the origin as unset, so a first time of 0 leaves
		// it open.
		if (presentationOffset == 0)
		{
			presentationOffset = julianTimeInMillis;
		}
		buffer.setPresentationTimestamp(julianTimeInMillis - presentationOffset);
	}

	/**
	 * Returns the rate as bytes per millisecond given a wave mode
	 * @param mode - wave mode
	 */
	private static double getBytesPerMillisecond(int mode)
	{
		double rate;

		// Each rate is half the sample rate in kHz, which is half a byte per sample, so 32 kHz
		// gives 16 bytes per millisecond. The modes must stay in step with getSampleRate.
		switch(mode)
		{
		case 96: rate = 16; break;          // 32 kHz
		case 97: rate = 22.05; break;       // 44.1 kHz
		case 98: rate = 24; break;          // 48 kHz
		case 16: rate = 11.025/2.0; break;  // 11.025 kHz
		case 17: rate = 11.025; break;      // 22.05 kHz
		case 6: rate = 8; break;            // 16 kHz
		case 5: // fall through ...
		default: rate = 4; break;
		}

		return rate;
	}

	/**
	 * Returns sample rate given a wave mode
	 */
	private static int getSampleRate(int mode)
	{
		int sr;

		switch(mode)
		{
		case 96: sr = 32000; break;          // 32 kHz
		case 97: sr = 44100; break;       // 44.1 kHz
		case 98: sr = 48000; break;          // 48 kHz
		case 16: sr = 11025; break;  // 11.025 kHz
		case 17: sr = 22050; break;      // 22.05 kHz
		case 6: sr = 16000; break;            // 16 kHz
		case 5: // fall through ...
		default: sr = 8000; break;
		}

		return sr;
	}
}
