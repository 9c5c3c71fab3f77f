/*
 * Computes a file's MD5 digest as lower-case hexadecimal, reading the file in 8 KB blocks.
 * IOException and NoSuchAlgorithmException from the implementation are rethrown unchecked, and the
 * I/O message gets the file appended.
 */
package uk.org.minerio.observer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
  
  public static String sum( File f ) {
    try {
      return sumImplementation( f );
    } catch( IOException ioe ) {
      throw new RuntimeException( ioe.getMessage() + ": " + f, ioe );
    } catch( NoSuchAlgorithmException nsae ) {
      throw new RuntimeException( nsae );
    }
  }
    
  private static String sumImplementation( File f ) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance( "MD5" );
    InputStream in = new BufferedInputStream( new FileInputStream( f ) );
    try {
      int amountRead;
      // Stops as soon as read returns 0 or -1. The finally block closes the stream even when a
      // read throws.
      do {
        byte[] block = new byte[8192];
        amountRead = in.read(block);
        if( amountRead > 0 ) {
          digest.update(block, 0, amountRead);
        }
      } while( amountRead > 0 );
    } finally {
      in.close();
    }
    // MD5 yields 16 bytes, so the hex string is 32 characters long.
    final byte[] raw = digest.digest();
    return getHexString( raw );
  }
  
  static final byte[] HEX_CHAR_TABLE = {
    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
  };    

  public static String getHexString( byte[] raw ) throws UnsupportedEncodingException {
    byte[] hex = new byte[2 * raw.length];
    int index = 0;

    for( byte b : raw ) {
      // Masking stops negative bytes from giving negative indexes. For example, byte -1 becomes
      // 255, which maps to 'f' and 'f'.
      int v = b & 0xFF;
      hex[ index++ ] = HEX_CHAR_TABLE[ v >>> 4 ];
      hex[ index++ ] = HEX_CHAR_TABLE[ v & 0xF ];
    }

    return new String( hex, "ASCII" );
  }
    
}
