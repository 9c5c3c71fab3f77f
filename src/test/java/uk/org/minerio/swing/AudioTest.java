package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import fj.Effect;
import fj.data.Option;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.stubs.VideoServerProcess;
import uk.org.minerio.stubs.ViewerWindow;

/**
 * Audio receive and transmit against the video server stand-in. Needs a sound device: on machines
 * without one, run with ALSA_CONFIG_PATH=src/test/resources/alsa/asound.conf and
 * MINERIO_PLAYBACK_FILE naming the file the played samples are written to.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AudioTest {

	/**
	 * Kept in fields so stop() closes them even when a test fails midway; either may be null, as
	 * rtpAudioFromTheServerIsPlayed opens no window.
	 */
	private VideoServerProcess server;
	private ViewerWindow window;

	/** The file the test ALSA configuration writes what is played to, emptied before and after each test. */
	private static File played() {
		String path = System.getenv("MINERIO_PLAYBACK_FILE");
		assertNotNull(path, "set MINERIO_PLAYBACK_FILE and ALSA_CONFIG_PATH (see the class comment)");
		return new File(path);
	}

	@BeforeEach
	void forgetEarlierPlaying() {
		// Removes samples from an earlier test so the counts only see this test's playing; a
		// missing file is fine.
		played().delete();
	}

	@AfterEach
	void stop() throws Exception {
		if (window != null) {
			window.close();
		}
		if (server != null) {
			server.close();
		}
		played().delete();
	}

	/** A viewer showing camera 1 of a new stand-in, in a control set as MineRioObserVer joins them. */
	private ControlSet viewerOf() throws Exception {
		server = new VideoServerProcess(1);
		window = new ViewerWindow(320, 240);
		window.viewer.setDisableAudioMapping(true);
		assertTrue(window.show(server, 1, 1).isRight());
		return window.controlSet();
	}

	private static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Zero crossings a second of the last second played, 0 while quiet. The player asks for 8 kHz
	 * 16-bit big-endian; Java Sound hands ALSA little-endian samples.
	 */
	private static int crossingsPerSecond(File played) throws Exception {
		byte[] b = Files.readAllBytes(played.toPath());
		// At most 8000 samples, one second at 8 kHz, two bytes each. A 20000-byte file holds 10000
		// samples and samples 2000 to 9999 are read.
		int n = Math.min(8000, b.length / 2), crossings = 0, peak = 0, last = 0;
		for (int i = b.length / 2 - n; i < b.length / 2; i++) {
			// Little-endian: the low byte is masked to stop sign extension, the high byte carries
			// the sign.
			int s = (short) ((b[2 * i + 1] << 8) | (b[2 * i] & 0xFF));
			peak = Math.max(peak, Math.abs(s));
			// A crossing is any change of sign; last starts at 0, so a first negative sample
			// counts once.
			if ((s < 0) != (last < 0)) {
				crossings++;
			}
			last = s;
		}
		// Under half a second of samples, or a peak under 2000, counts as quiet. Otherwise scaled
		// to a second: 440 crossings in 4000 samples gives 880.
		return n < 4000 || peak < 2000 ? 0 : crossings * 8000 / n;
	}

	/**
	 * Waits up to 20 s until the last second played crosses zero about as often as expected; returns
	 * the last count.
	 */
	private static float awaitCrossings(int expected) throws Exception {
		File played = played();
		int rate = 0;
		// Stops within 10% of expected (integer division: 880 / 10 = 88) or after 20 s; starting
		// at 0 keeps any positive expectation from ending at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && Math.abs(rate - expected) > expected / 10; ) {
			Thread.sleep(200);
			rate = played.isFile() ? crossingsPerSecond(played) : 0;
		}
		return rate;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free UDP port on loopback; the socket is closed before the
		// server is told to send there.
		DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	/**
	 * Last: once audio is chosen, the selector's RTP receiver listens on port 2074 of this machine
	 * for the rest of the run, the port where the stand-in of microphoneIsSentToTheServer listens.
	 */
	@Test
	@Order(3)
	void liveAudioOfTheChosenChannelIsPlayed() throws Exception {
		ControlSet controlSet = viewerOf();
		JAudioSelector selector = new JAudioSelector(new Effect<Option<Integer>>() {
			public void e(Option<Integer> channel) {
			}
		}, null);
		selector.setControlSet(controlSet);
		window.viewer.live();
		// The first component is the channel 1 button, as the next assertion requires.
		AbstractButton channel1 = (AbstractButton) selector.getComponent(0);
		assertTrue(channel1.isEnabled(), "the stand-in has one audio channel");
		click(channel1);

		// the stand-in's audio parts carry a 440 Hz tone: 880 zero crossings a second
		assertEquals(880, awaitCrossings(880), 88);
		// Second click deselects the channel.
		click(channel1);
	}

	@Test
	@Order(2)
	void rtpAudioFromTheServerIsPlayed() throws Exception {
		int port = freePort();
		// the stand-in sends a 1 kHz tone as RTP DVI4: 2000 zero crossings a second
		server = new VideoServerProcess(1, "vs.rtpTo=" + port);
		RTPAudioReceiveThread receiver = new RTPAudioReceiveThread();
		receiver.setRTPPort(port);
		try {
			assertEquals(2000, awaitCrossings(2000), 200);
		} finally {
			// Flushed in finally so the receiver is flushed even when the count misses.
			receiver.flush();
		}
	}

	/**
	 * Order 1: runs before liveAudioOfTheChosenChannelIsPlayed holds port 2074 for the rest of the
	 * run.
	 */
	@Test
	@Order(1)
	void microphoneIsSentToTheServer() throws Exception {
		// RTPAudioTransmitThread sends to port 2074 of the viewer's host, where the stand-in listens
		ControlSet controlSet = viewerOf();
		// Timeout 0 checks the log without waiting; an "RTP port" line already there means the
		// port is taken.
		assertNull(server.awaitLog("RTP port", 0), "port 2074 is in use on this machine");
		JAudioTransmitButton transmit = new JAudioTransmitButton();
		transmit.setControlSet(controlSet);
		assertTrue(transmit.isEnabled(), "no audio capture line");
		click(transmit);
		assertNotNull(server.awaitLog("RTP from", 10000), "no RTP audio reached the stand-in");
		// RTP payload type 5 is DVI4 at 8 kHz; the trailing space keeps longer numbers such as
		// pt=50 from matching.
		assertNotNull(server.awaitLog("pt=5 ", 1000));
		assertTrue(transmit.isSelected());
		click(transmit);
	}
}
