/*
 * Names the supported audio sample rates in hertz, from 8000 up to 48000, as integer constants.
 */
package uk.org.minerio.io.file;

public interface IAudioSample
{
  public static final int RATE_8000HZ = 8000;
  public static final int RATE_11025HZ = 11025;
  public static final int RATE_16000HZ = 16000;
  public static final int RATE_22050HZ = 22050;
  public static final int RATE_32000HZ = 32000;
  public static final int RATE_44100HZ = 44100;
  public static final int RATE_48000HZ = 48000;
}
