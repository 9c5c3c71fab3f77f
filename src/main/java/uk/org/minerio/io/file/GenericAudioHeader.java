/*
 * Reads an audio frame from a stream. The frame starts with seven big-endian ints for version,
 * mode, channel, the sizes of two payloads, and a time split into seconds and milliseconds. The
 * additional data and then the audio data follow. Payloads are read in bounded chunks, and a
 * stream that ends early raises EOFException.
 */
package uk.org.minerio.io.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class GenericAudioHeader {

  int version = 0xABCDEF;
  int mode = 0;
  int channel = 0;
  int sizeOfAdditionalData = 0;
  int sizeOfAudioData = 0;
  int seconds = 0;
  int msecs = 0;
  byte[] additionalData;
  byte[] audioData;

  public void readFrom(DataInputStream in) throws IOException {
    version = in.readInt();
    mode = in.readInt();
    channel = in.readInt();
    sizeOfAdditionalData = in.readInt();
    sizeOfAudioData = in.readInt();
    seconds = in.readInt();
    msecs = in.readInt();
    // A size of zero or less skips that payload and leaves the earlier array, or null, in place.
    if (sizeOfAdditionalData > 0) {
      additionalData = readBytes(in, sizeOfAdditionalData);
    }
    if (sizeOfAudioData > 0) {
      audioData = readBytes(in, sizeOfAudioData);
    }
  }

  static byte[] readBytes(DataInputStream in, int size) throws IOException {
    // The buffer is capped at 8192 bytes, so a large size from the header is not allocated up
    // front. A size of 20000 therefore takes at least three reads.
    byte[] buffer = new byte[Math.min(size, 8192)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
    int remaining = size;
    while (remaining > 0) {
      int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  public int getSizeOfAudioData() {
    return sizeOfAudioData;
  }

  public byte[] getAudioData() {
    return audioData;
  }

  public int getChannel() {
    return channel;
  }

  public int getMode() {
    return mode;
  }

  public long getJulianTimeInMillis() {
    // For example, seconds 100 and msecs 1250 give 100250, because msecs is taken modulo 1000.
    return (seconds * 1000L) + (msecs % 1000L);
  }
}
