package uk.org.minerio.swing;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import uk.org.minerio.codecs.ADPCMCodec;

/**
 * Receives RTP audio on a UDP port, drops packets that arrive out of sequence, decodes the ADPCM
 * payload and plays it.
 */
public class RTPAudioReceiveThread implements Runnable {

  private static final Logger   log = Logger.getLogger(RTPAudioReceiveThread.class);
  private static final int      RTP_DATA_SIZE = 8192;
  private DatagramSocket        rtp = null;
  private AudioPlayerThread     audioPlayer = null;
  private final ADPCMCodec      codec = new ADPCMCodec();
  private int                   sequence = 0;
  private Thread                listener = null;
  private boolean               stopped = true;
  private int                   rtpPort = 2074;
  private byte                  payloadType = 0;

  public void startListening() {
    if (listener == null) {
      try {
        rtp = new DatagramSocket(rtpPort);
        // The receive buffer is four packets deep, 4 × 8192 = 32768 bytes.
        rtp.setReceiveBufferSize(RTP_DATA_SIZE * 4);

        stopped = false;
        // Zero means no packet seen yet, so the first packet received is accepted whatever its
        // number.
        sequence = 0;
        listener = new Thread(this);
        listener.start();
      } catch (final Exception ex) {
        log.debug(ex.getMessage());
      }
    }
  }

  public synchronized void flush() {
    if (rtp != null) {
      rtp.close();
      rtp = null;
    }
    if (listener != null) {
      if (listener.isAlive()) {
        stopped = true;
        listener.interrupt();
      }
      listener = null;
    }
    if (audioPlayer != null) {
      audioPlayer.stopRunning();
      audioPlayer = null;
    }
  }

  public synchronized void setRTPPort(final int port) throws SocketException {
    // flush() already closes the socket and stops the listener, so the close and interrupt below
    // find both already cleared.
    flush();
    rtpPort = port;
    if (rtp != null)
      rtp.close();
    if (listener != null && listener.isAlive()) {
      stopped = true;
      listener.interrupt();
    }
    rtp = new DatagramSocket(rtpPort);
    stopped = false;
    listener = new Thread(this);
    listener.start();
  }

  public int getRTPPort() { return rtpPort; }

  public void run() {
    final DatagramPacket packet = new DatagramPacket(new byte[RTP_DATA_SIZE], RTP_DATA_SIZE);
    byte[] pcm, adpcm;

    byte[] data = null;
    try {
      int newSequence = 0;

      pcm = adpcm = null;
      while (!stopped) {
        // Local copy, as flush() may clear the field at any time.
        final DatagramSocket rtpLocal = rtp;
        if (rtpLocal == null)
          break;
        rtpLocal.receive(packet);
        data = packet.getData();

        // Create or re-create audioPlayer as needed.

        if (audioPlayer == null) {
          // The low seven bits of byte 1 of the header are the payload type; the player's sample
          // rate is chosen from it.
          payloadType = (byte) (data[1] & 0x7F);
          createAudioPlayer(payloadType);
        } else if (payloadType != (data[1] & 0x7F)){
          // If the payload type has changed, just re-create the audioPlayer with the new sample rate.
          audioPlayer.stopRunning();
          payloadType = (byte) (data[1] & 0x7F);
          createAudioPlayer(payloadType);
        }

        // Otherwise, packets will always be arriving. Need to handle only
        // those with increasing sequence numbers (in case they get out of
        // order).

        newSequence = (data[2] & 0xFF) * 256 + (data[3] & 0xFF);

        // A packet plays only when it is exactly one after the last, or when either number is
        // zero; zero covers start-up and the wrap past 65535.
        if (sequence == 0 || newSequence == 0 || newSequence == ++sequence) {
          // 16 bytes is the smallest length accepted: a 12-byte header plus at least four bytes of
          // payload.
          if (packet.getLength() < 16) {
            // We carry on regardless, so that we're silently tolerant.
            // Only for a paranoid admin would there be a need to alert the
            // user about persistent malformed packets.

            log.warn("packet.getLength() == " + packet.getLength());
            log.warn(Arrays.toString(packet.getData()));
          } else {
            // The representation of time in the RTP packet is irrelevant.

            adpcm = new byte[packet.getLength() - 12];
            System.arraycopy(packet.getData(), 12, adpcm, 0, adpcm.length);
            pcm = codec.decode(adpcm, adpcm.length);
            audioPlayer.play(pcm);
          }
        }

        // Set even for a skipped packet, so a single gap resynchronises on the next packet instead
        // of muting the stream.
        sequence = newSequence;
      }
    } catch (final IOException ex) {
      // The socket closed by flush() ends the loop with this exception, so that message is not
      // logged.
      if (!ex.getMessage().startsWith("socket closed"))
        log.debug(ex.getMessage());
    }
    if (audioPlayer != null) {
      audioPlayer.stopRunning();
      audioPlayer = null;
    }
  }

  // Creates and starts an AudioPlayerThread with the sample rate matching the payload type.

  private void createAudioPlayer(final byte payload) {
      // Any type other than these four falls back to the player's default rate.
      switch (payload) {
        case 5: audioPlayer = new AudioPlayerThread(8000); break;
        case 6: audioPlayer = new AudioPlayerThread(16000); break;
        case 16: audioPlayer = new AudioPlayerThread(11025); break;
        case 17: audioPlayer = new AudioPlayerThread(22050); break;
        default: audioPlayer = new AudioPlayerThread(); break;
      }
      audioPlayer.start();
  }

}
