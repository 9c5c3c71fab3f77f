package uk.org.minerio.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public final class MineRioBase64 {

	/**
	 * This method uses org.apache.commons.codec.binary.Base64 to encode the provided string
	 * and then exchanges the '=' character with the '~' (tilde) character because
	 * the '=' character is reserved for name value pairs when they are URL encoded.
	 * 
	 * @param raw		String to be encoded
	 * @return			encoded string - it will return the empty string if
	 * 					it is given an empty string or null string.
	 */
	public static String urlEncodeBase64(String raw) {
		String retStr = "";
		// Null or empty input gives "" and never reaches the encoder.
		if(raw != null && raw.length() > 0) {
			try {
				String enc = encodeBase64(raw);
				// The '=' padding becomes '~', so "a" encodes to "YQ==" and then "YQ~~".
				// urlDecodeBase64 reverses this.
				retStr = enc.replace('=', '~');
			}
			catch(UnsupportedEncodingException e) {
				Logger.getLogger(MineRioBase64.class).error("", e);
			}
		}
		return retStr;
	}

	public static String urlDecodeBase64(String base64String) {
		String retStr = "";
		if(base64String != null && base64String.length() > 0) {
			try {
				// Only '~' is mapped back to '='. Other Base64 characters such as '+' and '/' pass
				// through unchanged in both directions.
				String dec = base64String.replace('~', '=');
				retStr = decodeBase64(dec);
			} catch (UnsupportedEncodingException e) {
				Logger.getLogger(MineRioBase64.class).error("", e);
			} catch (IOException e) {
				Logger.getLogger(MineRioBase64.class).error("", e);
			}
		}
		return retStr;
	}

	/**
	 * 
	 * @param raw		String to be encoded
	 * @return			byte array of encoded string
	 * @throws UnsupportedEncodingException 
	 */
	public static byte[] encodeBase64bytes(String raw) throws UnsupportedEncodingException {
		byte [] enc = null;
		if(raw != null && raw.length() > 0) {
			byte [] rawBytes = raw.getBytes("UTF8");
			enc = encodeBase64(rawBytes);
		}
		// Returns null, not an empty array, for null or empty input.
		return enc;
	}

	/**
	 * Encode a string to Base64
	 * @param raw - String to be encoded.
	 * @return Base 64 encoded string
	 * @throws UnsupportedEncodingException - should never happen
	 */
	public static String encodeBase64(String raw) throws UnsupportedEncodingException {
        // encBytes is null for null or empty raw, which is why urlEncodeBase64 checks the length
        // before calling this.
        byte[] encBytes = encodeBase64bytes(raw);
        return new String(encBytes, "UTF8");
	}
	/**
	 * Encode a byte array to Base64
	 * @param b - byte array to be encoded
	 * @return Base64 ASCII encoded bytes
	 */
	public static byte[] encodeBase64(byte[] b) {
		return Base64.encodeBase64(b);
	}

	/**
	 * Decode a Base64 encoded string into a byte array
	 * @param base64String - the string to be decoded
	 * @return the decoded bytes
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] decodeBase64bytes(String base64String) throws UnsupportedEncodingException {
		byte[] dec = null;
		if(base64String != null && base64String.length() > 0) {
			// Returns null for null or empty input.
			dec = decodeBase64(base64String.getBytes("UTF8"));
		}
		return dec;
	}

	/**
	 * Decode a byte array of Base64 bytes into decoded bytes
	 * @param b - bytes to decode
	 * @return the decoded bytes
	 */
	public static byte[] decodeBase64(byte[] b) {
		return Base64.decodeBase64(b);
	}

	/**
	 * Decode a Base64 String into a String.
	 * @param base64String - the string to decode
	 * @return the decoded string
	 * @throws IOException
	 */
	public static String decodeBase64(String base64String) throws IOException {
		String retStr = "";
		if(base64String != null && base64String.length() > 0) {
			// Like encodeBase64, this uses UTF-8 for both the Base64 text
			// and the decoded text.
			byte[] dec = decodeBase64(base64String.getBytes("UTF8"));
			retStr = new String(dec, "UTF8");
		}
		return retStr;
	}

}
