package uk.org.minerio.data;

import java.awt.Image;

// Abstract base class that underpins the video decoders returned by this package.
// Instances of this class exist on a per-data-stream, per-channel and per-encoding basis and are destroyed when their data stream stops or fails.
abstract /*package*/ class VideoDecoder {

	// Fields used to determine if a decoder can be used for a particular data-buffer.
	private final DataStream stream;
	private final int channel;
	private final DataBuffer.Encoding encoding;


	// Protected constructor
	//

	// Constructs a new VideoDecoder object.
	// This should be used by other classes within this package.
	protected VideoDecoder(final DataStream stream, final int channel, final DataBuffer.Encoding encoding) {
		// Stream, channel and encoding form the key DecoderFactory matches buffers against. They
		// are final, so an instance never changes key.
		this.stream = stream;
		this.channel = channel;
		this.encoding = encoding;
	}


	// Abstract methods
	//

	// Converts the DataBuffer object into a decoded video image.
	// The caller must ensure that the DataBuffer represents data for the correct data stream, channel and encoding format.
	abstract public Image decodeVideo(DataBuffer data);

	// Releases any native resources allocated by this decoder instance.
	abstract public void dispose();


	// Getters
	//

	// Returns the channel that this video decoder is constructed for.
	public final int getChannel() {
		return channel;
	}

	// Returns the encoding type that this video decoder is constructed for.
	public final DataBuffer.Encoding getEncoding() {
		return encoding;
	}

	// Returns the data stream that this video decoder is constructed for.
	public final DataStream getStream() {
		// DecoderFactory compares this by identity, so distinct stream objects always get separate
		// decoders.
		return stream;
	}

}
