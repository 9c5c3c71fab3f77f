package uk.org.minerio.data;

import java.awt.Image;
import java.nio.ByteBuffer;
import java.util.Calendar;

/**
 * Holds one block of stream data with its type, encoding, channel and timestamp. The setters are
 * package-private, so code outside this package can only read a buffer.
 */
public final class DataBuffer {

	// Enumeration of data-types that the buffer represents.
	public enum DataType {
		VIDEO,
		AUDIO,
		TEXT
	}

	// Enumeration of possible encoding formats that the data-buffer contents maybe encoded with.
	public enum Encoding {
		JPEG,
		MPEG4,
		BMP,
		ADPCM,
		UTF8
	}

	// DataStream that provided this buffer (may be NULL).
	private DataStream _source;

	// Type of data contained within this buffer.
	private DataType _dataType;

	// Encoding type used within this buffer.
	private Encoding _encoding;

	// Timestamp for this buffer.
	private Calendar _timestamp;

	// Channel this buffer refers to.
	private int _channel;

	// The encoded data for this block.
	private ByteBuffer _data;

	// A decoded image for this buffer (lazy initialised, NULL otherwise).
	private Image _decodedImage;


	// Getters
	//

	// Returns the DataStream that provided this buffer (may be NULL).
	public final DataStream getSource() {
		return _source;
	}

	// Returns the type of data contained within this buffer.
	public DataType getDataType() {
		return _dataType;
	}

	// Returns the type of encoding used within this buffer.
	public Encoding getEncoding() {
		return _encoding;
	}

	// Returns the timestamp for this buffer.
	@SuppressWarnings("unused")
	public Calendar getTimestamp() {
		return _timestamp;
	}

	// Returns the channel this buffer refers to.
	@SuppressWarnings("unused")
	public int getChannel() {
		return _channel;
	}

	// Returns the encoded data for this block.
	public ByteBuffer getData() {
		return _data;
	}

	// Returns a decoded image for this buffer, performing the decoding as necessary (result is cached for this buffer) - returns NULL if none available.
	public synchronized Image decodeVideo() {
		// The image is cached after the first successful decode. Only JPEG and MPEG4 get a
		// decoder, so other encodings leave this null and the lookup is repeated on every call.
		if (_decodedImage == null) {
			// The decoder is shared by every buffer with the same stream, channel and encoding, so
			// decoding here advances that shared decoder's state.
			VideoDecoder decoder = DecoderFactory.createVideoDecoderFor(this);
			if (decoder != null) {
				_decodedImage = decoder.decodeVideo(this);
			}
		}
		return _decodedImage;
	}

	// Returns the text from this DataBuffer as an array of Strings (one string per line of text), or NULL if this is not a text buffer.
	public String[] decodeText() {
		String text[] = null;
		// Used only to confirm the buffer is TEXT. The static decode also requires UTF8 encoding,
		// so a TEXT buffer with another encoding still yields null.
		TextDecoder decoder = DecoderFactory.createTextDecoderFor(this);
		if (decoder != null) {
			text = TextDecoder.decodeText(this);
		}
		return text;
	}


	// Mutators
	//

	void setSource(final DataStream source) {
		_source = source;
	}

	void setDataType(final DataType dataType) {
		_dataType = dataType;
	}

	void setEncoding(final Encoding encoding) {
		_encoding = encoding;
	}

	@SuppressWarnings("unused")
	void setChannel(final int channel) {
		_channel = channel;
	}

	void setData(final ByteBuffer data) {
		_data = data;
	}

	void setTimestamp(final Calendar timestamp) {
		_timestamp = timestamp;
	}


	// Private accessors / mutators
	//

	// Returns the cached decoded image.
	@SuppressWarnings("unused")
	private Image getDecodedImage() {
		return _decodedImage;
	}

	// Sets the cached decoded image.
	@SuppressWarnings("unused")
	private void setDecodedImage(final Image image) {
		_decodedImage = image;
	}


}
