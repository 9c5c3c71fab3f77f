/*
 * Captures microphone audio, ADPCM-encodes it and sends it as RTP datagrams to the host of the
 * viewer held by the attached ControlSet. Property events from that ControlSet keep the
 * destination address current and stop transmission whenever the viewer or host changes.
 * startSending spawns a sender thread that runs run and loops until the volatile stopped flag is
 * set. Changing the sample rate or payload type pauses that thread, reopens the capture line and
 * restarts sending if it had been active. Payload type and sample rate are kept as a matching
 * pair: 5/8000, 6/16000, 16/11025 or 17/22050.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.codecs.ADPCMCodec;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.ViewerProperties;

public class RTPAudioTransmitThread implements Runnable, MineRioControl, PropertyChangeListener {

  private static final Logger log = Logger.getLogger(RTPAudioTransmitThread.class);

  private static final String COLON = ":";
  
  @NotNull
  private Option<TargetDataLine> lineIn = Option.none();
  private ControlSet controlSet = null;
  private volatile boolean stopped = true;
  private Thread sender = null;
  private final ADPCMCodec codec = new ADPCMCodec();
  private short sequence = 0;
  private int timestamp = 0;
  private DatagramSocket rtp = null;
  private InetAddress address = null;
  private boolean initialised = false;
  private int payloadType = 5;
  private int sampleRate = 8000;

  /**
   * setSampleRate opens the capture line, so initialised records whether that succeeded for the
   * requested rate. The datagram socket is bound to a port the system picks; if it cannot be
   * created, rtp stays null.
   */
  public RTPAudioTransmitThread(final int sampleRate) {
    setSampleRate(sampleRate);
    if (lineIn.isNone() || !lineIn.some().isOpen()) {
      log.warn("Unable to initialise audio system for audio capture");
    } else {
      initialised = true;
      sequence = 0;
      timestamp = 0;
    }
    try {
      rtp = new DatagramSocket();
    } catch (final Exception ex) {
      log.debug(ex.getMessage());
    }
  }

  /**
   * Stops any transmission before the swap, then moves this listener from the old ControlSet to
   * the new one and takes the destination from the new set's viewer. With a null set or no viewer,
   * the previous address is kept.
   */
  public void setControlSet(ControlSet newCS) {
    ControlSet oldCS = controlSet;
    
    stopSending();
    controlSet = newCS;
    if (oldCS != null)
      oldCS.removePropertyChangeListener(this);
      
    if (newCS != null) {
      newCS.addPropertyChangeListener(this);

      JViewer vc;
      if ((vc = newCS.getViewerControl()) != null) {
        address = addressOf(vc);
      }
    }
  }
  
  public ControlSet getControlSet() { return controlSet; }
  
  public void propertyChange(PropertyChangeEvent pce) {
    final JViewer vc = controlSet.getViewerControl();
    
    if (ControlSet.viewerControl.matches(pce) || ViewerProperties.host.matches(pce)) {
      stopSending();
      if (vc != null) {
        address = addressOf(vc);
      }
    }
  }

  /** The address of the viewer's host, without its port, or null when it can't be resolved. */
  private static InetAddress addressOf(JViewer vc) {
    String host = vc.getHost().map(Hosts.toString).orSome((String)null);
    // Strip any port suffix from the host.
    if ((host != null) && (host.lastIndexOf(COLON) != -1))
      host = host.substring(0, host.lastIndexOf(COLON));
    try {
      return InetAddress.getByName(host);
    } catch (final UnknownHostException ex) {
      return null;
    }
  }

  public boolean isInitialised() {
    return initialised;
  }

  /**
   * Returns true without creating a thread when a sender is already running. Otherwise it first
   * joins any previous sender, so two threads never read the line at once. A null address or an
   * interrupted wait gives false.
   */
  public synchronized boolean startSending() {
    if (address != null) {
      if (!stopped && (sender != null) && sender.isAlive()) {
        return true;
      }
      if (!awaitSender()) {
        return false;
      }
      stopped = false;
      sender = new Thread(this);
      sender.start();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only raises the flag; the sender leaves its loop after finishing the read and send in
   * progress. Callers that need the thread gone must join it, as reopenAudioSystem does.
   */
  public void stopSending() {
    stopped = true;
  }

  /** Waits for any sender thread to finish; false if interrupted while waiting. */
  private boolean awaitSender() {
    if (sender != null) {
      try {
        sender.join();
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return true;
  }

  /** Reopens capture at the given rate, pausing any transmission while the line is replaced. */
  private synchronized void reopenAudioSystem(final int aSampleRate) {
    // The sending state is captured before stopping, so transmission resumes only if it was
    // active. If the wait is interrupted, the old line is kept and nothing restarts.
    final boolean wasSending = !stopped;
    stopSending();
    if (!awaitSender()) {
      return;
    }
    initAudioSystem(aSampleRate);
    if (wasSending) {
      startSending();
    }
  }

  /**
   * Any type other than 6, 16 or 17 falls back to 5 at 8000 Hz, so setPayloadType(99) leaves
   * payloadType at 5.
   */
  public void setPayloadType(int type) {
    payloadType = type;
    switch (type) {
      case 6: sampleRate = 16000; break;
      case 16: sampleRate = 11025; break;
      case 17: sampleRate = 22050; break;
      default: payloadType = 5; sampleRate = 8000; break;
    }
    reopenAudioSystem(sampleRate);
  }

  public int getPayloadType() { return payloadType; }

  public void run() {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final DataOutputStream dos = new DataOutputStream(baos);

    // The loop body runs once when lineIn holds a line and not at all when it is none; in that
    // case the thread ends at once.
    for (TargetDataLine line : lineIn) {
      line.start();
      {
        byte[] adpcm, pcm = new byte[1280];
        while (!stopped) {
          // Each read blocks until 1280 bytes arrive, which is 640 mono 16-bit samples, and this
          // sets the pace of sending.
          line.read(pcm, 0, 1280);
          adpcm = codec.encode(pcm);
          try {
            // RTP header followed by the encoded audio
            baos.reset();
            // Builds the twelve-byte RTP header: version byte, payload type, a 16-bit sequence
            // that wraps through the short, the timestamp, then the fixed SSRC word. The timestamp
            // grows by twice the encoded length less four, so a 324-byte block adds 640.
            dos.writeByte(0x80);
            dos.writeByte(payloadType);
            dos.writeShort(sequence++);
            dos.writeInt(timestamp += (adpcm.length - 4) * 2);
            dos.writeInt(0xDECADE10);
            dos.write(adpcm);
            adpcm = baos.toByteArray();
            // Each datagram goes to port 2074 on the resolved viewer host; send failures are only
            // logged and the loop carries on.
            final DatagramPacket packet = new DatagramPacket(adpcm, adpcm.length, address, 2074);
            rtp.send(packet);
          } catch (IOException ex) {
            log.debug(ex.getMessage());
          }
        }
      }
      line.stop();
      line.flush();
    }
  }

  /**
   * Any existing line is closed first. The new line captures signed 16-bit little-endian mono at
   * the given rate, with a 5120-byte buffer that holds four reads. On failure false is returned,
   * and lineIn may be none or may hold a line that never opened.
   */
  private boolean initAudioSystem(final int aSampleRate) {
    final AudioFormat format = new AudioFormat(aSampleRate, 16, 1, true, false);
    DataLine.Info tdl = new DataLine.Info(TargetDataLine.class, format);
    for (TargetDataLine line : lineIn) {
      line.close();
      lineIn = Option.none();
    }

    if (AudioSystem.isLineSupported(tdl)) {
      try {
        lineIn = Option.some((TargetDataLine)AudioSystem.getLine(tdl));
        lineIn.some().open(format, 5120);
      } catch (LineUnavailableException lue) {
        log.warn("No audio inputs available matching the required format: " + format);
        return false;
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * Unknown rates fall back to 8000 Hz with payload type 5, so 44100 becomes 8000.
   */
  public void setSampleRate(final int aSampleRate) {
    sampleRate = aSampleRate;
    switch (sampleRate) {
      case 11025: payloadType = 16; break;
      case 16000: payloadType = 6; break;
      case 22050: payloadType = 17; break;
      default: payloadType = 5; sampleRate = 8000; break;
    }
    reopenAudioSystem(sampleRate);
  }

}
