/*
 * A lazily created singleton decodes JPEG byte arrays with one shared mjpeg FFMPEGCodec and stores
 * the RGB result and frame size in the caller's PixMap.
 */
package uk.org.minerio.util;

import uk.org.minerio.codecs.IJPEGDecoder;
import uk.org.minerio.graphics.PixMap;

public class MJPEGDecoder implements IJPEGDecoder {

	private static MJPEGDecoder _instance;
	private FFMPEGCodec codec = new FFMPEGCodec("mjpeg");
	
	private MJPEGDecoder() {
		// private to make this singleton
	}
	
	public static MJPEGDecoder getInstance() {
		if (_instance == null) {
			_instance = new MJPEGDecoder();
		}
		return _instance;		
	}

	/**
	 * Synchronized because every caller shares the one codec; returns false for null data or a
	 * null PixMap, otherwise whatever setPixels reports.
	 */
	@Override
	public synchronized boolean decodeJPEG(byte[] jpegData, PixMap pixMap) {
		boolean retBoolean = false;
		if (jpegData != null) {
			if (pixMap!=null){
				int rgbData[] = codec.decode(jpegData, jpegData.length);
				int width = codec.getFrameWidth();
				int height = codec.getFrameHeight();
				retBoolean = pixMap.setPixels(width, height, rgbData);
			}
		}
		return retBoolean;
	}
	
	
}
