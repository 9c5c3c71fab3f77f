/*
 * Contract for decoding MPEG-4 data into a PixMap, using decoder state kept in an opaque context
 * that the caller creates and destroys.
 */
package uk.org.minerio.codecs;

import uk.org.minerio.graphics.PixMap;

public interface IMPEG4Decoder {

	public interface Context {
		// opaque
	}
	
	public abstract boolean decodeMPEG4(Context ctxt, byte[] data, int length, PixMap output);

	public abstract Context createContext();
	public abstract Context destroyContext(Context x);
}
