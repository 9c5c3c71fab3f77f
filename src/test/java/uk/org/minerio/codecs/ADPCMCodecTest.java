package uk.org.minerio.codecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, unit = TimeUnit.SECONDS)
class ADPCMCodecTest {

	/** 640 samples (one RTP block of RTPAudioTransmitThread) of a 440 Hz tone at 8 kHz, little-endian. */
	private static byte[] tone(int offset) {
		// 640 samples at two bytes each is 1280 bytes.
		byte[] pcm = new byte[1280];
		for (int i = 0; i < 640; i++) {
			// Passing the running sample offset keeps the tone continuous from block to block. An
			// amplitude of 12000 stays inside the 16-bit range.
			int s = (int) (12000 * Math.sin(2 * Math.PI * 440 * (i + offset) / 8000.0));
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	private static int sampleLE(byte[] b, int i) {
		// The low byte is masked to unsigned while the high byte keeps its sign, so the short cast
		// yields the signed sample.
		return (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
	}

	@Test
	void blocksRoundTripWithinQuantisationError() {
		ADPCMCodec codec = new ADPCMCodec();
		for (int block = 0; block < 3; block++) {
			byte[] pcm = tone(block * 640);
			byte[] adpcm = codec.encode(pcm);

			// 4 header bytes, then two samples per byte, as the RTP timestamp assumes
			assertEquals(4 + 320, adpcm.length);
			byte[] le = ADPCMCodec.decodeLE(adpcm, adpcm.length);
			byte[] be = ADPCMCodec.decode(adpcm, adpcm.length);
			assertEquals(pcm.length, le.length);

			// Each block decodes alone from its header; after the first few samples of the first
			// block the decoder tracks the tone closely.
			for (int i = block == 0 ? 64 : 0; i < 640; i++) {
				int want = sampleLE(pcm, i);
				int got = sampleLE(le, i);
				assertTrue(Math.abs(want - got) < 1200, "block " + block + " sample " + i + ": " + want + " vs " + got);
				// decode gives the same samples as decodeLE with the two bytes of each sample
				// swapped.
				assertEquals(le[2 * i], be[2 * i + 1]);
				assertEquals(le[2 * i + 1], be[2 * i]);
			}
		}
	}

	@Test
	void blockShorterThanItsHeaderDecodesToNothing() {
		assertEquals(0, ADPCMCodec.decode(new byte[] { 1, 2, 3 }, 3).length);
		// The length argument decides, not the array size: 2 bytes is below the 4-byte header.
		assertEquals(0, ADPCMCodec.decodeLE(new byte[8], 2).length);
	}
}
