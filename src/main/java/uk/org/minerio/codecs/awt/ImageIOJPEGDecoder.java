/*
 * Decodes JPEG bytes into a PixMap through the Java Image I/O API, using one shared instance. The
 * constructor picks a JPEG reader that can return raw rasters. decodeJPEG wraps the bytes in an
 * in-memory stream and reads the first image's raster. It then converts each Y, Cb, Cr sample
 * triple to a packed RGB int and hands the array to the PixMap. The same reader is reused on every
 * call, and each call replaces its input.
 */
package uk.org.minerio.codecs.awt;

import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;

import uk.org.minerio.codecs.IJPEGDecoder;
import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.graphics.RGBPixelConvertor;

public final class ImageIOJPEGDecoder implements IJPEGDecoder {

	private static final String LOG_IO_PROBLEM_DECODING_JPEG_IMAGE = "IO problem decoding JPEG image";

	private static final String IMAGE_READER_CANNOT_BE_NULL = "imageReader cannot be null";
	
	private static final String JPEG_FORMAT = "jpeg";
	
	// For use with ImageReader.readRaster();
	private static final int BAND_Y = 0;
	private static final int BAND_CB = 1;
	private static final int BAND_CR = 2;

	/**
	 * Created on the first getInstance call and returned to every later caller.
	 */
	private static ImageIOJPEGDecoder _instance = null;
	
	private static Logger _logger = null;

	private ImageReader _imageReader;

	public static IJPEGDecoder getInstance() {
		if(_instance == null) {
			_instance = new ImageIOJPEGDecoder();
		}
		return _instance;
	}
	
	private ImageIOJPEGDecoder() {
		Iterator<ImageReader> imageReaders = ImageIO.getImageReadersByFormatName(JPEG_FORMAT);
		boolean foundSuitableReader = false;
		// Stops at the first reader that supports readRaster; if none does, the reader field stays
		// null.
		while(foundSuitableReader == false && imageReaders.hasNext()) {
			ImageReader imageReader = imageReaders.next();
			if(imageReader.canReadRaster()) {
				setImageReader(imageReader);
				foundSuitableReader = true;
			}
		}
	}

	public boolean decodeJPEG(byte[] jpegData, PixMap pixMap) {
		boolean retBool = false;
		ImageReader imageReader = getImageReader();
		int out = 0;
		if(jpegData != null && pixMap != null) {
			imageReader.setInput(getImageInputStream(jpegData));
			try {
				// readRaster returns stored samples without colour conversion, so bands 0 to 2 are
				// read as Y, Cb and Cr.
				Raster raster = imageReader.readRaster(0, null);
				// Fewer than three bands means there is no Cr band, so the method returns false; a
				// one-band greyscale image gives 1 <= 2.
				if (raster.getNumBands() <= BAND_CR) {
					return retBool;
				}
				
				int width = raster.getWidth();
				int height = raster.getHeight();

				int[] pixels = new int[width * height];

				int y, cb, cr, pixel;
				for (int h = 0; h < height; h++) {
					for (int w = 0; w < width; w++) {
						y = raster.getSample(w, h, BAND_Y);
						cb = raster.getSample(w, h, BAND_CB);
						cr = raster.getSample(w, h, BAND_CR);
						
						pixel = RGBPixelConvertor.fromYCbCr(y, cb, cr);
						// Filled row by row, so the index is h * width + w; in a 4-wide image,
						// w=1, h=2 lands at 9.
						pixels[out++] = pixel;
					}
				}
				// The result is whatever setPixels reports; an IOException is logged instead and
				// leaves the result false.
				retBool = pixMap.setPixels(width, height, pixels);
			} catch (IOException ex) {
				getLogger().error(LOG_IO_PROBLEM_DECODING_JPEG_IMAGE, ex);
			}
		}
		return retBool;
	}

	private ImageInputStream getImageInputStream(byte[] jpegData) {
		ImageInputStream retImageInputStream = null;
		retImageInputStream = new MemoryCacheImageInputStream(new ByteArrayInputStream(jpegData));
		return retImageInputStream;
	}

	private ImageReader getImageReader() {
		return _imageReader;
	}
	
	private Logger getLogger() {
		if (_logger == null) {
			_logger = Logger.getLogger(ImageIOJPEGDecoder.class);
		}
		return _logger;
	}

	private void setImageReader(ImageReader imageReader) {
		if(imageReader == null) {
			throw new NullPointerException(IMAGE_READER_CANNOT_BE_NULL);
		}
		
		_imageReader = imageReader;
	}
}
