/*
 * Contract for decoding a JPEG byte array into a PixMap, returning whether it succeeded.
 */
package uk.org.minerio.codecs;

import uk.org.minerio.graphics.PixMap;

public interface IJPEGDecoder {

	public abstract boolean decodeJPEG(byte[] jpegData, PixMap pixMap);

}
