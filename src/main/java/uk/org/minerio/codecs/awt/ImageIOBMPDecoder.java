package uk.org.minerio.codecs.awt;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;

import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.codecs.IBMPDecoder;
import uk.org.minerio.graphics.PixMap;

/**
 * This class implements a decoder for BMP images using the Java ImageIO
 * library.
 *
 */

public final class ImageIOBMPDecoder implements IBMPDecoder {
	/** Log message for IO problem decoding BMP Image */
	private static final String LOG_IO_PROBLEM_DECODING_BMP_IMAGE = "IO problem decoding BMP image";

	/** The log4j logger used instead of System.out. */
	private static final Logger _logger = Logger.getLogger(ImageIOBMPDecoder.class);
	
	/** Function that reads a BufferedImage from an ImageInputStream. */
	private final FThrows<ImageInputStream, BufferedImage, IOException> reader;
	/** The pixel format to use.
	 * It is determined from the string "argb",
	 * as this is the only format being used.
	 */
	private final int pixelFormat;

	/**
	 * The default constructor.
	 */
	public ImageIOBMPDecoder() {
		// The default reader calls ImageIO.read, which returns null when no installed reader
		// recognises the data. decodeBMP treats a null image as a failed decode.
		this(
			new FThrows<ImageInputStream, BufferedImage, IOException>() {
				@Override
				public BufferedImage f(ImageInputStream imageInputStream) throws IOException {
					return ImageIO.read(imageInputStream);
				}
			}
		);
	}

	/**
	 * A constructor that allows the ImageInputStream reading function to be provided.<br>
	 * This is used to force a specific IOException to be thrown, for testing.
	 *
	 * @param reader Function that reads a BufferedImage from an ImageInputStream.
	 */
	public ImageIOBMPDecoder(FThrows<ImageInputStream, BufferedImage, IOException> reader) {
		super();
		this.reader = reader;
		// The format code is looked up once per decoder, so every decodeBMP call reuses it.
		pixelFormat = FFmpegDecoder.av_get_pix_fmt("argb");
	}

    /**
     * This method decodes a BMP image.
     * 
     * @param bmpData The compressed bmp.
     * @param pixMap The PixMap to populate.
     * 
     * @return true if the image was decoded, false otherwise.
     */
	@Override
	public boolean decodeBMP(byte[] bmpData, PixMap pixMap) {
		boolean retBool = false;
		// A null data array or a null PixMap returns false without touching the PixMap.
		if(bmpData != null && pixMap != null) {
			try {
				BufferedImage bufferedImage = reader.f(getImageInputStream(bmpData));
				if ( bufferedImage!= null) {
					int width = bufferedImage.getWidth();
					int height = bufferedImage.getHeight();
					
					// Get the pixels as ARGB ints.
					int[] pixels = new int[width * height];
					// getRGB fills the array row by row with a stride of width, one packed ARGB
					// int per pixel. For example, a 4x3 image gives 12 ints.
					bufferedImage.getRGB(0, 0, width, height, pixels, 0, width);
					
					// Convert the pixels to bytes
					byte[] rawPixels = PixMap.convertIntArrayToByteArray(pixels);
					
					// Populate the PixMap
					pixMap.setIsKeyFrame(true);
					// The result is whatever setPixels reports. An IOException is only logged, so
					// that path also returns false.
					retBool = pixMap.setPixels(width, height, pixelFormat, rawPixels, rawPixels.length);
				}
			} catch (IOException ex) {
				_logger.error(LOG_IO_PROBLEM_DECODING_BMP_IMAGE, ex);
			}
		}
		return retBool;
	}

	/**
	 * Creates an image input stream from the supplied data.
	 * 
	 * @param bmpData The data that holds the BMP.
	 * @return A new image input stream.
	 */
	private static ImageInputStream getImageInputStream(byte[] bmpData) {
		// The stream is cached in memory, so no temporary file is created.
		return new MemoryCacheImageInputStream(new ByteArrayInputStream(bmpData));
	}
}
