package uk.org.minerio.io;

import fj.data.Option;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import uk.org.minerio.codecs.ADPCMCodec;
import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.codecs.IBMPDecoder;
import uk.org.minerio.codecs.awt.ImageIOBMPDecoder;
import uk.org.minerio.control.Host;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.graphics.TransparencyFilter;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.ui.swing.VolatileImageRenderer;

/**
 * Decodes the data in a {@link ImageBuffer buffer} into a PixMap instance.
 *
 * @see PixMap
 */
public final class ImageDecoder extends PipelineStage {

	/** Logger for log4j. */
	private static final Logger log = Logger.getLogger(ImageDecoder.class);

	/** {@link #enqueue(ImageBuffer) Empty data} error message. */
	private static final String UNABLE_TO_DECODE_DATA = "Unable to decode data: ";

	/** {@link #enqueue(ImageBuffer) MPEG4} error message. */
	private static final String UNABLE_TO_DECODE_MPEG4_DATA =
		"Unable to decode MPEG4 data: ";

	/** {@link #enqueue(ImageBuffer) H264} error message. */
	private static final String UNABLE_TO_DECODE_H264_DATA =
		"Unable to decode H264 data: ";

	/** {@link #enqueue(ImageBuffer) Error} logging message field. */
	private static final String HOST_EQUALS = "host=";

	/** {@link #enqueue(ImageBuffer) Error} logging message field separator. */
	private static final String COMMA_SPACE = ", ";

	/** {@link #enqueue(ImageBuffer) Error} logging message field. */
	private static final String CHANNEL_EQUALS = "channel=";

	/** {@link #enqueue(ImageBuffer) Empty data} logging message field. */
	private static final String LENGTH = "length=";

	/** Colour made transparent in decoded BMP images. */
	private static final int COLOR_BLACK = 0x00;

	/**
	 * Used for BMP data only; JPEG, MPEG-4 and H264 go through FFmpegDecoder.
	 */
	private final IBMPDecoder bmpDecoder;

	/** Maps each host (key) to the decoders of its channels (value). */
	private final HostMap hostMap;

	/**
	 * When true, ADPCM data in the buffer is replaced by decoded samples before it is passed on.
	 */
	private boolean decodeAudio = true;
	private String[] pixelFormats;

	public ImageDecoder() {
		// Defaults to the renderer's pixel formats; only element 0 is used when decoding video.
		this(VolatileImageRenderer.pixelFormats);
	}

	public ImageDecoder(final String[] outputPixelFormats) {
		super();
		bmpDecoder = new ImageIOBMPDecoder();
		hostMap = new HostMap();
		setOutputPixelFormats(outputPixelFormats);
	}

	/**
	 * Sets whether audio is decoded. If <code>false</code>,
	 * the input data is passed down the pipeline unchanged and the
	 * ADPCM codec is not used to decode it.
	 *
	 * @param enabled if <code>false</code> the input data is passed down
	 * the pipeline unchanged
	 */
	public void setDecodeAudioEnabled(final boolean enabled) {
		decodeAudio = enabled;
	}

	@Override
	public void close() {
		// Nothing to close
	}

	public final void setOutputPixelFormats(final String[] rendererFormats) {
		int matchCount = 0;

		// Compares element by element; a null or different-length current array counts as a
		// change.
		if (pixelFormats != null && pixelFormats.length == rendererFormats.length) {
			for (int i = 0; i < rendererFormats.length; i++) {
				if (rendererFormats[i].equals(pixelFormats[i])) {
					matchCount++;
				}
			}
		}

        if (matchCount != rendererFormats.length) {
        	// The array is kept by reference, not copied. Decoders already in hostMap keep the
        	// formats they were made with; decodeVideo() updates them per frame from element 0.
        	pixelFormats = rendererFormats;
        }
	}

	@Override
	public void enqueue(final ImageBuffer buffer) throws StopPipelineException {
		PixMap pixMap = new PixMap();
		StringBuilder stringBuilder = new StringBuilder();

		// Must run before isDecodable(), because a key entered here can change canBeDecrypted()
		// for the branches below.
		getKey(buffer);

		// Empty buffers stop here and are not passed to the next stages.
		if (buffer.getDataLength() < 1) {
			stringBuilder.append(UNABLE_TO_DECODE_DATA);
			stringBuilder.append(HOST_EQUALS);
			stringBuilder.append(buffer.getHost());
			stringBuilder.append(COMMA_SPACE);
			stringBuilder.append(CHANNEL_EQUALS);
			stringBuilder.append(buffer.getChannel());
			stringBuilder.append(COMMA_SPACE);
			stringBuilder.append(LENGTH);
			stringBuilder.append(buffer.getDataLength());
			log.error(stringBuilder.toString());
			stringBuilder.setLength(0);
			// Clear any invalid pixel map that may be set
			buffer.clearPictureData();

			return;
		}

		String mimeType = buffer.getMIMEType();

		// startsWith, so MIME types with trailing parameters still match.
		if (mimeType.startsWith(ImageBuffer.MIME_JPEG)) {
			// JPEG goes through FFmpeg's "mjpeg" codec with the first preferred pixel format. A
			// failure here returns without reaching the next stages.
			if (isDecodable(buffer) && decodeVideo(buffer, pixMap, pixelFormats[0], "mjpeg")) {
				buffer.setPictureData(Option.some(pixMap));
			} else {
				log.error("Failed to decode JPEG");
				// Clear any invalid pixel map that may be set
				buffer.clearPictureData();

				return;
			}

			// Extract the comment once only
			if (buffer.getComment() == null) {
				// Parses the whole array, not only the first getDataLength() bytes.
				buffer.setComment(CommentEvent.extractCommentFromJPEGData(buffer.getData()));
			}
		} else if (mimeType.startsWith(ImageBuffer.MIME_BMP)) {
			// Copied to an exact-length array because the shared buffer is usually larger than its
			// data.
			byte[] data = new byte[buffer.getDataLength()];
			System.arraycopy(buffer.getData(), 0, data, 0, buffer.getDataLength());

			if (!bmpDecoder.decodeBMP(data, pixMap)) {
				log.error("Failed to decode BMP");
				buffer.clearPictureData();

				return;
			}
			// Make black pixels transparent
			TransparencyFilter.getInstance().setTransparentColor(pixMap, COLOR_BLACK);
			buffer.setPictureData(Option.some(pixMap));
		} else if (mimeType.startsWith(ImageBuffer.MIME_MP4) ||
				   mimeType.startsWith(ImageBuffer.MIME_H264)) {
			// MPEG-4 and H264 streams both use the FFMPEG codec class.
			String codecName = "mpeg4";
			String errorMsg = UNABLE_TO_DECODE_MPEG4_DATA;

			if (mimeType.startsWith(ImageBuffer.MIME_H264)) {
				codecName = "h264";
				errorMsg = UNABLE_TO_DECODE_H264_DATA;
			}

			if (isDecodable(buffer) && decodeVideo(buffer, pixMap, pixelFormats[0], codecName)) {
				buffer.setPictureData(Option.some(pixMap));
			} else if (isDecodable(buffer)) {
				stringBuilder.append(errorMsg);
				stringBuilder.append(HOST_EQUALS);
				stringBuilder.append(buffer.getHost());
				stringBuilder.append(COMMA_SPACE);
				stringBuilder.append(CHANNEL_EQUALS);
				stringBuilder.append(buffer.getChannel());
				log.error(stringBuilder.toString());
				stringBuilder.setLength(0);
				// Clear any invalid pixel map that may be set
				buffer.clearPictureData();

				return;
			} else {
				// The frame can't be decrypted; pass on an empty picture.
				buffer.setPictureData(Option.some(pixMap));
			}
		} else if (buffer.getMIMEType().startsWith(ImageBuffer.MIME_ADPCM) && decodeAudio) {
			// The decoded samples overwrite the original data in the same buffer; copyDataFrom()
			// may grow it and throws if the result exceeds MAX_DATA_BUFFER_SIZE.
			byte[] data = ADPCMCodec.decode(buffer.getData(), buffer.getDataLength());
			buffer.copyDataFrom(data, data.length);
		}

		// Reached for every MIME type not rejected above, including unknown types, which pass
		// through unchanged.
		for (PipelineStage stage : nextStage()) {
			stage.enqueue(buffer);
		}
	}

	private boolean decodeVideo(final ImageBuffer buffer, final PixMap pixMap, final String pixelFormat, final String codecName) {
		boolean retBoolean = false;

		if ((pixMap != null) && (buffer.getDataLength() > 0)) {
			FFmpegDecoder codec = getDecoder(buffer, codecName);

			// Only element 0 of the codec's formats is compared, so a renderer format change is
			// applied on the next frame.
			if (!pixelFormat.equals(
					codec.getOutputPixelFormats()[0])) {
				codec.setOutputPixelFormats(new String[] { pixelFormat });
			}

			// One decoder per host and channel keeps state between frames, which inter-coded
			// MPEG-4 and H264 need.
			FFmpegDecoder.Frame frame = codec.decode(buffer.getData(), buffer.getDataLength());

			int width = frame.getWidth();
			int height = frame.getHeight();

			// A zero dimension means no picture was decoded.
			if (width == 0 || height == 0) {
				return false;
			} else {
				// The key-frame flag is set only when a picture was decoded.
				pixMap.setIsKeyFrame(frame.isKey());
			}

			retBoolean = pixMap.setPixels(width, height, frame.getFormat(), frame.getData(), frame.getSize());
		}

		return retBoolean;
	}

	private void getKey(ImageBuffer buffer) {
		String title = "Blowfish key";
		int messageType = JOptionPane.QUESTION_MESSAGE;

		prompt:
		while (buffer.getGenericVideoHeader() != null && buffer.getGenericVideoHeader().isEncrypted()
				&& !buffer.getGenericVideoHeader().canBeDecrypted()) {
			final String input = JOptionPane.showInputDialog(null, "Please enter the Blowfish key in hex (32 digits)", title, messageType);

			if (input == null) {
				// On cancel, a 16-byte key of zeros is stored, so the dialog does not appear again
				// for later frames.
				GenericVideoHeader.cipherKey = Option.some(new byte[16]);
				return;
			}

			// 32 hex digits make the 16-byte key, two digits per byte.
			if (input.length() != 32) {
				title = "The key must be 32 digits long!";
				messageType = JOptionPane.ERROR_MESSAGE;
				continue;
			}

			byte[] key = new byte[16];

			for (int i = 0; i < key.length; ++i) {
				try {
					// Example: the digits "ff" parse to 255, which the cast stores as byte -1.
					key[i] = (byte) Integer.parseInt(input.substring(2 * i, 2 * i + 2), 16);
				} catch (final NumberFormatException e) {
					title = "The key must be valid hex!";
					messageType = JOptionPane.ERROR_MESSAGE;
					// Continues the outer loop, so the user is asked again with the error title.
					continue prompt;
				}
			}

			// The entered key replaces any stored one. If it still cannot decrypt this header, the
			// loop prompts again.
			GenericVideoHeader.cipherKey = Option.some(key);
		}
	}

	private static boolean isDecodable(ImageBuffer buffer) {
		// Plain data, unencrypted data and encrypted data that can be decrypted all count as
		// decodable.
		return buffer.getGenericVideoHeader() == null || !buffer.getGenericVideoHeader().isEncrypted() ||
				buffer.getGenericVideoHeader().canBeDecrypted();
	}

	/**
	 * Gets a decoder for a particular channel/camera, creating one if the
	 * channel has none or its decoder uses a different codec.
	 *
	 * @param buffer
	 * @param codecName
	 *
	 * @return the decoder for the channel specified
	 */
	private FFmpegDecoder getDecoder(final ImageBuffer buffer, final String codecName) {
		FFmpegDecoder dec;

		// Held while a codec is created or swapped, so two threads cannot both create a decoder
		// for the same channel.
		synchronized (hostMap) {
			ChannelMap channelMap = hostMap.get(buffer.getHost());

			if (channelMap == null) {
				channelMap = new ChannelMap();
				hostMap.put(buffer.getHost(), channelMap);
			}

			dec = channelMap.get(buffer.getChannel());

			// A channel that switches between MPEG-4 and H264 gets a new decoder, and the old one
			// is closed first.
			if ((dec == null) || !codecName.equals(dec.getCodecName())) {
				// Close the decoder being replaced
				if (dec != null) {
					dec.closeCodec();
				}
				dec = new FFmpegDecoder(codecName, pixelFormats);
				channelMap.put(buffer.getChannel(), dec);
			}
		}

		return dec;
	}

	/**
	 * Clears all decoders held in the map.
	 */
	public void clearDecoders() {
		synchronized (hostMap) {
			Set<Map.Entry<Host, ChannelMap>> hostSet = hostMap.entrySet();

			// Removes through the iterators, so the maps can be emptied while they are walked
			// without a ConcurrentModificationException.
			for(Iterator<Map.Entry<Host, ChannelMap>> hostIterator = hostSet.iterator(); hostIterator.hasNext(); ) {
				Map.Entry<Host, ChannelMap> hostEntry = hostIterator.next();
				ChannelMap channelMap = hostEntry.getValue();
				Set<Map.Entry<Integer, FFmpegDecoder>> channelSet = channelMap.entrySet();

				for(Iterator<Map.Entry<Integer, FFmpegDecoder>> channelIterator = channelSet.iterator(); channelIterator.hasNext(); ) {
					Map.Entry<Integer, FFmpegDecoder> channelEntry = channelIterator.next();
					FFmpegDecoder codec = channelEntry.getValue();

					// Each codec is closed before its entry is removed.
					codec.closeCodec();
					channelIterator.remove();
				}
				hostIterator.remove();
			}
		}
	}

	/**
	 * Maps per-host cameras to individual decoders on each host, mapping the
	 * channel (key) to the decoder (value).
	 */
	private static class ChannelMap extends HashMap<Integer, FFmpegDecoder> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * The list of unique hosts to which decoders can be attached, as a map
	 * between host and channel map.
	 */
    private static class HostMap extends HashMap<Host, ChannelMap> {
		private static final long serialVersionUID = 1L;
    }
}
