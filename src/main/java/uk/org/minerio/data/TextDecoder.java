package uk.org.minerio.data;

import java.io.UnsupportedEncodingException;

// Decodes UTF8 text data buffers into lines of text.
final class TextDecoder {

	// Converts the DataBuffer into an array of trimmed lines, or NULL if it is not UTF8 text.
	public static String[] decodeText(DataBuffer buffer) {
		String[] text = null;
		// Both type and encoding must match; otherwise the result is null, not an empty array.
		if ((buffer.getDataType() == DataBuffer.DataType.TEXT) && (buffer.getEncoding() == DataBuffer.Encoding.UTF8)) {
			try {
				// Decode the UTF8 data and split it into lines.
				byte data[] = buffer.getData().array();
				String allText = new String(data, "UTF-8");
				// Trimming after splitting on \n also removes a trailing \r, so CRLF text yields
				// the same lines. split() drops trailing empty lines.
				text = allText.split("\n");
				for (int t = 0; t < text.length; t++) {
					text[t] = text[t].trim();
				}
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is not supported by the platform.
				throw new DecoderException(e.getMessage());
			}
		}
		return text;
	}

}
