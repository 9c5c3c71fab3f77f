package uk.org.minerio.io;

import fj.data.Option;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;

import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.Host;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.ui.swing.SwingTools;

/**
 * <p>
 * Provides a re-useable container for retrieving a single image or frame from
 * a video source. When retrieving images in a loop indefinitely, the memory
 * needed to hold the image (i.e. the raw bytes from the camera, a
 * {@link PixMap PixMap}, or the image as a {@link BufferedImage BufferedImage})
 * is usually declared and allocated within the scope of the loop. At the end of
 * each iteration of the loop, it will have to be scavenged for garbage
 * collection.
 * </p><p>
 * This class provides a way to avoid this. It should be declared outside the
 * loop, and a reference to it used by {@link Host Host} classes when fetching
 * images. The data buffer will be re-allocated internally when the image data
 * is bigger than the current allocation.
 * </p><p>
 * Cameras on a single {@link Host Host} may be on different networks, with some
 * having different resolutions compared to others, which means that the size of
 * the camera (image) does not correspond to a "registered" size for that
 * particular {@link Host Host}.
 * </p>
 *
 * @see Host
 */
public final class ImageBuffer {

	/** Supported MIME type. */
	public static final String MIME_ADPCM = "audio/adpcm";
	/** Supported MIME type. */
	public static final String MIME_BMP = "image/bmp";
	/** Supported MIME type. */
	public static final String MIME_JPEG = "image/jpeg";
	/** Supported MIME type. */
	public static final String MIME_LAYOUT = "data/layout"; 
	/** Supported MIME type. */
	public static final String MIME_MP4 = "image/admp4";
	/**
	 * Variants of MIME_MP4. ImageDecoder matches with startsWith(MIME_MP4), so these decode
	 * through the same MPEG-4 branch.
	 */
	public static final String MIME_MP4I = "image/admp4i";
	public static final String MIME_MP4P = "image/admp4p";
	/** Supported MIME type. */
	public static final String MIME_H264 = "image/adh264";
	/**
	 * Variants of MIME_H264. ImageDecoder matches with startsWith(MIME_H264), so these decode
	 * through the same H264 branch.
	 */
	public static final String MIME_H264I = "image/adh264i";
	public static final String MIME_H264P = "image/adh264p";

	/**
	 * The minimum capacity of the data buffer; this is the default capacity
	 * set when this class is instantiated.
	 */
	public static final int MIN_DATA_BUFFER_SIZE = 65536; // 64K

	/**
	 * The maximum capacity of the data buffer that will be allocated
	 * automatically; if the data fetched exceeds this capacity, an
	 * IllegalArgumentException will be thrown.
	 *
	 * @see #ImageBuffer()
	 */
	public static final int MAX_DATA_BUFFER_SIZE = 2097152; // 2M

	/** {@link #toString() toString} field. */
	private static final String FIELD_CHANNEL = "Channel=";

	/** {@link #toString() toString} field. */
	private static final String FIELD_DATALENGTH = "DataLength=";

	/** {@link #toString() toString} field. */
	private static final String FIELD_HOST = "Host=";

	/** {@link #toString() toString} field. */
	private static final String FIELD_MIMETYPE = "MIMEType=";

	/** {@link #toString() toString} field separator. */
	private static final String FIELD_SEPARATOR = ", ";

	/**
	 * The offset within a Narvu comment, counted from the start of "Time: ",
	 * where the seconds field can be found.
	 *
	 * <pre>
	 * Time: hh:mm:ss
	 *             ^ offset 12
	 * </pre>
	 */
	private static final int OFFSET_CHARS_TO_SECONDS_FIELD = 12;

	/**
	 * The size, in chars, of the seconds field within a Narvu comment.
	 *
	 * <pre>
	 * [ Date: 2009-11-02, Time: 17:58:32
	 *                                 ^^
	 * </pre>
	 */
	private static final int SIZE_OF_SECONDS_FIELD = 2;

	/** Human readable representation of the Narvu comment field beginning. */
	private static final String SQUARE_BRACKET_OPEN = "[";

	/** Human readable representation of the Narvu comment field end. */
	private static final String SQUARE_BRACKET_CLOSE = "]";

	/** The ID of the particular camera from which the image is obtained. */
	private int _channel;

	/** The text comment of the image, if it has one. */
	private String _comment;

	/**
	 * Data buffer for the image retrieved from the Target camera. The capacity
	 * of this buffer is at least the size returned by
	 * {@link #MIN_DATA_BUFFER_SIZE MIN_DATA_BUFFER_SIZE}, but can be bigger and
	 * re-allocated if necessary. The actual size of the data in the buffer may
	 * be smaller than the capacity; the method
	 * {@link #setDataLength(int) setDataLength} sets the actual size.
	 */
	private byte[] _data;

	/** The length of the actual data in the buffer; may be less than its capacity. */
	private int _dataLength;

	/** The host from which the image is obtained. */
	private Host _host;

	/** The image itself; created on demand from the {@link #_pixMap _pixMap}. */
	private Image _image;

	/** MIME type of the image/frame held in {@link #_data _data}. */
	private String _mimeType;

	/** The decoded picture data, or <code>null</code> if there is none. */	
	private PixMap _pixMap;

	/** Associated image data tagged with a presentation timestamp. */
	private long _presentationTimestamp;

	/** Seconds field parsed from the comment; -1 until parsed. */
	private int _secondInMinute;

	/**
	 * Not read or written by any method in this class.
	 */
	private boolean locked = false;

	private int _pixels;
	private int _lines;
	private GenericVideoHeader genericVideoHeader;
	private ConnectionFactory connectionFactory;
	private ImageReaderThread imageReaderThread;

	public ImageBuffer() {
		// Allocated once here; clean() resets the fields but keeps this array, so a reused buffer
		// keeps its grown capacity.
		_data = new byte[MIN_DATA_BUFFER_SIZE];
		// clean() sets _secondInMinute to -1, marking the seconds field as not yet parsed.
		clean();
	}

	/**
	 * Returns the size of the image in the buffer.
	 *
	 * @return the size of the current image in the buffer.
	 *
	 * @throws PixMapNullException
	 */
	public Dimension getSize() throws PixMapNullException, ZeroException {
		// A buffer whose picture was cleared after a failed decode ends up here, so callers should
		// expect this exception in a loop.
		if (_pixMap == null) throw new PixMapNullException();

		// A PixMap can exist with zero size, for example an empty picture passed on for a frame
		// that could not be decrypted.
		if (_pixMap.getWidth() == 0 || _pixMap.getHeight() == 0) {
			throw new ZeroException(
				"width " + _pixMap.getWidth() + ", height " + _pixMap.getHeight());
		}

		return new Dimension(_pixMap.getWidth(), _pixMap.getHeight());
	}

	/**
	 * Sets the target width in pixels.
	 *
	 * @param pixels width in pixels
	 */
	public void setTargetPixels(final int pixels) {
		_pixels = pixels;
	}

	/**
	 * Sets the target height of the image in lines.
	 *
	 * @param lines the number of lines captured by the camera.
	 */
	public void setTargetLines(final int lines) {
		_lines = lines;
	}

	/**
	 * Resets the buffer, clearing all associated data. Should be called prior
	 * to the {@link ImageBuffer ImageBuffer} being released.
	 */
	public void clean() {
		_channel = 0;
		// setComment() already sets _secondInMinute to -1; line 353 sets it again, so the two
		// steps can be reordered.
		setComment(null);		// also resets the seconds field
		_dataLength = 0;
		_host = null;
		_image = null;
		_mimeType = null;
		_pixMap = null;
		_presentationTimestamp = 0;
		_secondInMinute = -1;
		// _data, _pixels, _lines, the connection factory and the reader thread are not reset here;
		// only the per-image fields are.
		genericVideoHeader = null;
	}

	/**
	 * Copies <code>numBytes</code> of data from the supplied byte array into
	 * the buffer. This method will re-allocate the underlying
	 * {@link #_data _data} array within bounds, if <code>numBytes</code> is
	 * greater than the capacity of the {@link #_data _data} array. Once the
	 * copy succeeds, the data length is updated, but the mime-type, pixels,
	 * lines and channel will need to be reset.
	 *
	 * @param src the data the populate the buffer with
	 * @param numBytes the length of data in bytes to copy
	 */
	public void copyDataFrom(final byte[] src, final int numBytes) {
		// May throw IllegalArgumentException before any copy, so on failure the old data and
		// length stay as they were.
		ensureCapacity(numBytes);
		// If the array was reallocated, its previous contents are gone; only the first numBytes
		// are valid afterwards.
		System.arraycopy(src, 0, _data, 0, numBytes);
		_dataLength = numBytes;
	}

	/**
	 * Ensures that the data buffer can hold the amount of data specified. Use
	 * this to force a reallocation of the underlying byte array before writing
	 * into it; {@link #copyDataFrom(byte[], int) copyDataFrom()} calls this
	 * itself. Previous data is not kept when the array is reallocated.
	 *
	 * @param capacity the capacity, in bytes, to ensure the buffer has
	 */
	public void ensureCapacity(final int capacity) {
		// The buffer never shrinks. A negative or zero capacity never reallocates.
		if (getCapacity() < capacity) {
			// The limit is only checked when growth is needed, so a request no larger than the
			// current capacity always succeeds.
			if (capacity > MAX_DATA_BUFFER_SIZE) {
				throw new IllegalArgumentException(
					"Requested buffer capacity exceeds MAX_DATA_BUFFER_SIZE");
			}
			// Rounds up to the next power of two above the request, so repeated small growth does
			// not reallocate each time. Example: 100000 gives highestOneBit 65536, times 2 =
			// 131072. A request of exactly 2097152 allocates 4194304.
			_data = new byte[Integer.highestOneBit(capacity) * 2];
		}
	}

	/**
	 * Returns the capacity of the underlying data array.
	 *
	 * @return the capacity of the underlying data array
	 */
	public int getCapacity() {
		return _data.length;
	}

	/**
	 * Returns the channel being accessed. This should normally be the global
	 * camera ID, but may differ for IVSS cameras providing NVRs access directly
	 * to servers and then to individual cameras.
	 *
	 * @return the port being accessed on the host
	 */
	public int getChannel() {
		return _channel;
	}

	/**
	 * Returns the text comment from the image, if it has one.
	 *
	 * @return the comment from the image, if it has one
	 */
	public String getComment() {
		return _comment;
	}

	/**
	 * Returns the class' data buffer. The buffer may be larger than the actual
	 * data in it; use {@link #getDataLength() getDataLength()} to determine the
	 * size of the data in the buffer to process.
	 *
	 * @return the raw data retrieved from the video source
	 */
	public byte[] getData() {
		// Returns the live array, not a copy. It can be replaced by a later ensureCapacity() or
		// copyDataFrom(), so do not hold on to it across those calls.
		return _data;
	}

	/**
	 * Returns the size of the data in the buffer returned from
	 * {@link #getData() getData()}.
	 *
	 * @return the size of the data in the buffer returned from
	 */
	public int getDataLength() {
		return _dataLength;
	}

	/**
	 * Returns the host address with which this image is associated.
	 *
	 * @return the host address with which this image is associated
	 */
	public Host getHost() {
		return _host;
	}

	/**
	 * Returns an image representing the image passed in the buffer. No
	 * attempt is made by this class to determine if the data array
	 * contains a viewable image.
	 *
	 * @return an image representing the image passed in the buffer
	 */
	public Image getImage() {
		// Cached on first call. setPictureData() and clearPictureData() reset _image, so a later
		// picture is rebuilt on the next call.
		if (_image == null) {
			_image = (Image)
				SwingTools.createBufferedImageFromPixMap(_pixMap).orSome((BufferedImage)null);
		}

		return _image;
	}

	/**
	 * Returns the MIME type the data represents.
	 *
	 * @return the MIME type the data represents
	 */
	public String getMIMEType() {
		return _mimeType;
	}

	/**
	 * Returns the associated picture that has been parsed into a
	 * {@link PixMap PixMap}. If no picture is associated with this buffer, a
	 * NONE will be returned.
	 *
	 * @return the associated picture parsed into a
	 * {@link PixMap PixMap}, or NONE if it does not exist
	 */
	public Option<PixMap> getPictureData() {
		// Read into a local once, so the null test and the wrapped value refer to the same object.
		PixMap cached = _pixMap;

		return (cached == null) ? Option.<PixMap>none() : Option.some(cached);
	}

	/**
	 * Gets the seconds of the current
	 * minute (0-59) from which this image was captured.
	 *
	 * @return the second in the current minute that this image was taken at
	 */
	public int getSecondInMinute() {
		String comment = _comment;

		// -1 means not parsed yet or not parseable. A comment that fails to parse is parsed again
		// on every call.
		if ((comment != null) && (_secondInMinute == -1)) {
			// The seconds field sits at a fixed offset after "Time: ", e.g.
			// [ Date: 2009-11-02, Time: 17:58:32, ...]
			int indexOfSecondHandPos = comment.indexOf("Time: ");

			if (indexOfSecondHandPos != -1) {
				// Example: in "Time: 17:58:32", "Time: " starts at index i, so the seconds "32"
				// sit at i+12 to i+14.
				indexOfSecondHandPos += OFFSET_CHARS_TO_SECONDS_FIELD;

				try {
					String second = comment.substring(indexOfSecondHandPos,
						indexOfSecondHandPos + SIZE_OF_SECONDS_FIELD);

					_secondInMinute = Integer.parseInt(second);
				} catch (NumberFormatException ex) {
					_secondInMinute = -1;
				} catch (IndexOutOfBoundsException ex) {
					_secondInMinute = -1;
				}
			}
		}

		return _secondInMinute;
	}

	/**
	 * Sets the host channel that the data came from. This should normally be
	 * the global camera ID, but may differ for IVSS cameras providing NVRs
	 * access directly to servers and then to individual cameras.
	 *
	 * @param channel the port being accessed on the host
	 */
	public void setChannel(final int channel) {
		_channel = channel;
	}

	/**
	 * Sets the text comment provided by the image, if it has one. Also resets
	 * the seconds field, provided by
	 * {@link #getSecondInMinute() getSecondInMinute}.
	 *
	 * @param comment the camera comment associated with the image to set
	 */
	public void setComment(final String comment) {
		_comment = comment;
		// Resets the cache so the next getSecondInMinute() parses the new comment.
		_secondInMinute = -1;
	}

	/**
	 * Sets the length of the data held in the buffer. The internal data buffer
	 * should have been filled prior to calling this method.
	 *
	 * @param dataLength amount of bytes in the data array used by the buffer
	 * @throws IllegalArgumentException if the length exceeds the buffer capacity
	 */
	public void setDataLength(final int dataLength) {
		// Only the upper bound is checked; a negative length is accepted.
		if (dataLength > _data.length) {
			throw new IllegalArgumentException("Trying to set a data length (" +
				dataLength + ") larger than the buffer size ( " +_data.length + ')');
		}

		_dataLength = dataLength;
	}

	/**
	 * Sets the host address for the image.
	 *
	 * @param host the host address for the image
	 */
	public void setHost(final Host host) {
		_host = host;
	}

	/**
	 * Sets the MIME type for the data in the buffer.
	 *
	 * @param mimeType the MIME (Multi-Purpose Internet Mail Extensions) type
	 * identifier for the image or frame
	 */
	public void setMIMEType(final String mimeType) {
		_mimeType = mimeType;
	}

	/**
	 * Sets the picture data from an Option. A NONE clears the picture data;
	 * a Some stores the PixMap it holds.
	 *
	 * @param pixMap
	 */
	public void setPictureData(final Option<PixMap> pixMap) {
		// orSome(null) turns NONE into null, which getPictureData() maps back to NONE.
		_pixMap = pixMap.orSome((PixMap) null);
		_image = null;
	}

	/**
	 * Clears the pixel data associated with this buffer. This method should be
	 * called if a {@link uk.org.minerio.io.ImageBuffer ImageBuffer} is retrieved
	 * with <b>no image data</b> and will be passed on to other components.
	 */
	public void clearPictureData() {
		_pixMap = null;
		_image = null;
	}

	/**
	 * Sets a presentation timestamp. A presentation timestamp marks the time as
	 * specified by the clock when an unencoded frame should be displayed by the
	 * video renderer. Once encoded, this frame should be tagged with the PTS so
	 * when decoding, the decoder can attempt to reassemble the video stream as
	 * close to the original timing, as possible.
	 *
	 * @param timestamp
	 */
	public void setPresentationTimestamp(final long timestamp) {
		_presentationTimestamp = timestamp;
	}

	/**
	 * Returns a string description of the object, containing info about the
	 * buffer, not the underlying image: its host, channel, MIME type and data
	 * length.
	 *
	 * @return a string description of the object, containing info about the
	 * buffer.
	 */
	@Override
	public String toString() {
		// Lists only buffer metadata, never the data bytes or the picture.
		StringBuffer sb = new StringBuffer();

		sb.append(ImageBuffer.class.getName());
		sb.append(SQUARE_BRACKET_OPEN);
		sb.append(FIELD_HOST);
		sb.append(_host);
		sb.append(FIELD_SEPARATOR);
		sb.append(FIELD_CHANNEL);
		sb.append(_channel);
		sb.append(FIELD_SEPARATOR);
		sb.append(FIELD_MIMETYPE);
		sb.append(_mimeType);
		sb.append(FIELD_SEPARATOR);
		sb.append(FIELD_SEPARATOR);
		sb.append(FIELD_DATALENGTH);
		sb.append(_dataLength);
		sb.append(SQUARE_BRACKET_CLOSE);

		return sb.toString();
	}

	public void setGenericVideoHeader(GenericVideoHeader videoHeader) {
		genericVideoHeader = videoHeader;
	}

	public GenericVideoHeader getGenericVideoHeader() {
		return genericVideoHeader;
	}

	public ConnectionFactory getConnectionFactory() {
		// Throws IllegalStateException instead of returning null if no factory has been set;
		// clean() does not clear it.
		if (connectionFactory == null) {
			throw new IllegalStateException();
		}

		return connectionFactory;
	}

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public ImageReaderThread getImageReaderThread() {
		// Throws IllegalStateException instead of returning null if no reader thread has been set.
		if (imageReaderThread == null) {
			throw new IllegalStateException();
		}

		return imageReaderThread;
	}

	public void setImageReaderThread(ImageReaderThread imageReaderThread) {
		this.imageReaderThread = imageReaderThread;
	}
}
