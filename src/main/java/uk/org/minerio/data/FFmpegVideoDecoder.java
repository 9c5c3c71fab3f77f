package uk.org.minerio.data;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.graphics.PixMap;

// Video decoder for handling the various picture formats supported by FFmpeg.
final class FFmpegVideoDecoder extends VideoDecoder {

	// Codec required for the library.
	private final FFmpegDecoder codec;


	// Constructor
	//

	// Creates a new FFmpegVideoDecoder from the required parameters.
	// This should be used internally from the DecoderFactory class.
	public FFmpegVideoDecoder(final DataStream stream, final int channel, final DataBuffer.Encoding encodingType, String codecName) {
		super(stream, channel, encodingType);
		// The FFmpeg codec name, "mpeg4" or "mjpeg" as chosen by DecoderFactory.
		codec = new FFmpegDecoder(codecName);
	}


	// Decoding methods
	//

	// Converts the DataBuffer object into a decoded video image.
	// The caller must ensure that the DataBuffer represents data for the correct data stream, channel and encoding format.
	public synchronized Image decodeVideo(final DataBuffer buffer) {
		// The codec keeps state between frames, so data from another stream, channel or encoding
		// is refused.
		if ((buffer.getSource() != getStream()) || (buffer.getChannel() != getChannel()) || (buffer.getEncoding() != getEncoding())) {
			throw new DecoderException("Attempting to decode " + codec.getCodecName() + " data with wrong decoder instance");
		}

		Image returnValue = null;
		byte[] enc = buffer.getData().array();
		synchronized (codec) {
			// The backing array is passed with remaining() as its length, so the frame must start
			// at index 0. Buffers wrapped from 0 to len give len.
			FFmpegDecoder.Frame frame = codec.decode(enc, buffer.getData().remaining());
			int[] rgbData = PixMap.convertByteArrayToIntArray(frame.getData());
			// Offset 0 and scan length equal to the width mean rows are read as packed, one int
			// per pixel.
			MemoryImageSource mis = new MemoryImageSource(frame.getWidth(), frame.getHeight(), rgbData, 0, frame.getWidth());
			returnValue = Toolkit.getDefaultToolkit().createImage(mis);
		}

		return returnValue;
	}


	// Cleanup methods
	//

	// Releases any native resources allocated by this decoder instance.
	public synchronized void dispose() {
		// Nothing to release.
	}

}
