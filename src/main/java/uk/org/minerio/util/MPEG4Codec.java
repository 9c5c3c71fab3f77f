/*
 * A singleton MPEG-4 decoder hands out Context objects, each owning its own mpeg4 FFMPEGCodec, so
 * separate streams decode independently. Callers create a context, pass it to decodeMPEG4 for each
 * frame, then destroy it; the Vector holds each context until then.
 */
package uk.org.minerio.util;

import java.util.Vector;

import uk.org.minerio.codecs.IMPEG4Decoder;
import uk.org.minerio.graphics.PixMap;

public class MPEG4Codec implements IMPEG4Decoder {

	private static MPEG4Codec _instance;
	private Vector<Context> contexts = new Vector<Context>();
	
	public static MPEG4Codec getInstance() {
		if (_instance == null) {
			_instance = new MPEG4Codec();
		}
		return _instance;
	}
	
	private MPEG4Codec() {
		// Private because this class is used as a Singleton
	}
	
	@Override
	public IMPEG4Decoder.Context createContext() {
		Context retContext = new Context();
		contexts.add(retContext);
		return retContext;
	}

	@Override
	public boolean decodeMPEG4(IMPEG4Decoder.Context context, byte[] mpeg4Data, int length,
			PixMap pixMap) {
		boolean retBoolean = false;
		// The cast needs a context made by createContext; any other implementation throws
		// ClassCastException.
		Context contextImpl = (Context)context;
		int rgbData[] = contextImpl.codec.decode(mpeg4Data, length);
		int width = contextImpl.codec.getFrameWidth();
		int height = contextImpl.codec.getFrameHeight();
		retBoolean = pixMap.setPixels(width, height, rgbData);
		return retBoolean;
	}

	@Override
	public IMPEG4Decoder.Context destroyContext(IMPEG4Decoder.Context context) {
		Context retContext = (Context)context;
		// Returns null once the context is removed; an unregistered context comes back unchanged.
		if (contexts.remove(retContext)) {
			retContext = null;
		}
		return retContext;
	}

	
	private class Context implements IMPEG4Decoder.Context {
		
		FFMPEGCodec codec = new FFMPEGCodec("mpeg4");
		
		public Context() {
			// only allow creation through interface
		}
	}
}
