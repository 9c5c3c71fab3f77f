package uk.org.minerio.control;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Camera and action-table masks as the event, activity and replay CGIs get them.
 */
class BitMaskTest {

	@Test
	void activitySearchSendsTheCameraMaskAndOneHexWordPerSixteenActBits() {
		ActivityQueryParams params = new ActivityQueryParams(100);
		// Bits 0 and 5 are 0x1 and 0x20, which appear as the trailing 21 of the cammask.
		params.getCamMask().set(0);
		params.getCamMask().set(5);

		BitMask act = new BitMask(48);
		act.set(0);
		// In the 48-bit mask, bit 0 is 0001 in the first word, bit 17 is 0002 in the second and
		// bit 47 is 8000 in the third. Words are written lowest first.
		act.set(17);
		act.set(47);
		params.getACTMasks().add(new ACTMask(1, act, true));
		params.getACTMasks().add(new ACTMask(6, new BitMask(32), false));

		String cgi = params.getCgiCommand();

		// 64 camera bits give 16 digits, lowest bit rightmost
		assertTrue(cgi.contains("cammask=0000000000000021&"), cgi);
		// the copy keeps the declared 48-bit width: three words; the region not in the search is left out
		assertTrue(cgi.contains("&actmask=cam1,0001,0002,8000&"), cgi);
	}

	@Test
	void eventSearchSendsOnlyTheMasksThatHaveBitsSet() {
		EventQueryParams params = new EventQueryParams(100);
		params.getCammask().set(2);
		params.getAlmmask().setAll();

		String cgi = params.getCgiCommand();

		// textmask carries the same bits as cammask.
		assertTrue(cgi.contains("cammask=0000000000000004&textmask=0000000000000004&"), cgi);
		// setAll on the alarm mask fills its 32 bits, written as eight f digits.
		assertTrue(cgi.contains("almmask=ffffffff"), cgi);
		assertFalse(cgi.contains("vmdmask"), cgi);
	}

	@Test
	void aCameraMaskIsWrittenWithoutLeadingZerosAndIsNotChangedBySet() {
		CameraMask none = new CameraMask();
		// set returns a new mask, so none keeps no bits.
		CameraMask some = none.set(3).set(10);

		assertEquals("0", none.toHexString());
		// Camera n is bit n-1 here: 3 and 10 give 0x4 and 0x200, written "204" without leading
		// zeros.
		assertEquals("204", some.toHexString());
		assertTrue(some.get(10));
		assertFalse(none.get(3));
	}

	@Test
	void theAudioMaskIsTheLowSixtyFourBits() {
		BitMask mask = new BitMask(64);
		mask.set(0);
		mask.set(63);
		// Bit 63 is the sign bit of the long.
		assertEquals(0x8000000000000001L, mask.toLong());
		assertEquals(64, mask.size());
	}
}
