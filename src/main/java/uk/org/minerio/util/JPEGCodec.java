/*
 * Turns JPEG bytes from an ImageBuffer into an AWT Image through an mjpeg FFMPEGCodec, wrapping
 * its RGB output in a MemoryImageSource.
 */
package uk.org.minerio.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

import uk.org.minerio.io.ImageBuffer;

public class JPEGCodec {

	FFMPEGCodec codec = new FFMPEGCodec("mjpeg");
	
	public Image decode(ImageBuffer in) {
		int rgbData[] = codec.decode(in.getData(), in.getDataLength());
		
		// The frame size is asked of the codec only after decode has run.
		int width = codec.getFrameWidth();
		int height = codec.getFrameHeight(); 
		
		return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, rgbData, 0, width) );
	}
}
