package uk.org.minerio.data;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// Since the video decoders maintain state between calls, we need a decoder object for each decoding path.
// To manage these we create and return them via a factory method.
final class DecoderFactory {

	// Listener attached to each data stream that has video decoders; it destroys the stream's decoders when the stream stops or fails.
	private static final DataStreamListener dataStreamHandler = new DataStreamHandler();

	// Stores a list of the current video decoders managed by this factory.
	private static final List<VideoDecoder> videoDecoders = new LinkedList<VideoDecoder>();

	// Since the text decoder has no-state, this is a single shared instance.
	private static final TextDecoder textDecoder = new TextDecoder();

	// Prevents instantiation of the factory.
	private DecoderFactory() {
	}

	// Returns a decoder instance for the data represented by this DataBuffer object.
	// This will return either a previously constructed decoder for this data-source or a new one.
	// Returns NULL if the encoding format can't be decoded.
	@SuppressWarnings("Duplicates")
	static VideoDecoder createVideoDecoderFor(DataBuffer buffer) {
		// Decoders are keyed by stream identity, channel and encoding. Lookup and insertion share
		// one lock so two threads cannot create two decoders for one key.
		VideoDecoder returnValue = null;
		synchronized (videoDecoders) {
			// Find a decoder if there is one.
			for (VideoDecoder decoder : videoDecoders) {
				if ((decoder.getStream() == buffer.getSource()) && (decoder.getChannel() == buffer.getChannel()) && (decoder.getEncoding() == buffer.getEncoding())) {
					returnValue = decoder;
					break;
				}
			}
			// Create a new decoder and add it to the list if necessary.
			if (returnValue == null) {
				// Only MPEG4 and JPEG get a decoder; other encodings return null and nothing is
				// registered.
				switch (buffer.getEncoding()) {
					case MPEG4:
						returnValue = new FFmpegVideoDecoder(buffer.getSource(), buffer.getChannel(), DataBuffer.Encoding.MPEG4, "mpeg4");
						break;
					case JPEG:
						returnValue = new FFmpegVideoDecoder(buffer.getSource(), buffer.getChannel(), DataBuffer.Encoding.JPEG, "mjpeg");
						break;
					default:
						break;
				}
				if (returnValue != null) {
					// Lets the stream's decoders be released when it stops or fails. Repeated
					// calls add nothing because the stream skips a listener already registered.
					buffer.getSource().addDataStreamListener(dataStreamHandler);
					videoDecoders.add(returnValue);
				}
			}
		}
		return returnValue;
	}

	// Destroys a video decoder and makes any related cleanup of the decoder factory.
	@SuppressWarnings("Duplicates")
	static void destroyVideoDecoder(VideoDecoder decoder) {
		synchronized (videoDecoders) {
			// dispose() runs after the lock is released, so a slow dispose does not block other
			// lookups.
			if (videoDecoders.contains(decoder)) {
				videoDecoders.remove(decoder);
			}
		}
		decoder.dispose();
	}

	// Returns a decoder instance for the data represented by this DataBuffer object (this returns NULL if the data is not text-related).
	@SuppressWarnings("Duplicates")
	static TextDecoder createTextDecoderFor(DataBuffer buffer) {
		TextDecoder decoder = null;
		if (buffer.getDataType() == DataBuffer.DataType.TEXT) {
			decoder = textDecoder;
		}
		return decoder;
	}

	private static class DataStreamHandler implements DataStreamListener {
		public void processDataStreamEvent(DataStreamEvent event) {
			DataStream source = event.getSource();
			// Events fire on every transition; only the terminal states release decoders.
			if (source.getState() == DataStream.State.FAILED || source.getState() == DataStream.State.STOPPED) {
				synchronized (videoDecoders) {
					Iterator<VideoDecoder> i = videoDecoders.iterator();
					while (i.hasNext()) {
						VideoDecoder decoder = i.next();
						if (decoder.getStream() == source) {
							// Removing through the iterator avoids ConcurrentModificationException
							// and makes the removal in destroyVideoDecoder find nothing. The
							// nested synchronized is reentrant on the same lock.
							i.remove();
							destroyVideoDecoder(decoder);
						}
					}
				}
			}
		}
	}
}
