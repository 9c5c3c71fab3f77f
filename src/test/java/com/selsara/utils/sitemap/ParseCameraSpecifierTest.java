/*
 * Checks how ParseCameraSpecifier converts between specifiers such as "1-4,7", arrays of camera
 * numbers and int masks in which camera n is bit n-1.
 */
package com.selsara.utils.sitemap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, unit = TimeUnit.SECONDS)
class ParseCameraSpecifierTest
{
	@Test
	void specifierWithRangesGivesEachCameraNumber()
	{
		// Ranges include both ends and are expanded in place, so "15-18" gives four numbers.
		assertArrayEquals(new int[] {1, 2, 3, 4, 7, 9, 15, 16, 17, 18}, ParseCameraSpecifier.getCameraList("1-4,7,9,15-18"));
	}

	@Test
	void emptyOrNullSpecifierGivesNullAndMaskZero()
	{
		assertNull(ParseCameraSpecifier.getCameraList(""));
		assertNull(ParseCameraSpecifier.getCameraList((String) null));
		assertEquals(0, ParseCameraSpecifier.getCameraMaskFromString(""));
	}

	@Test
	void reversedRangeAddsNothingAndBadNumberThrows()
	{
		// A range whose start is above its end adds no cameras, but the rest of the list is still
		// read.
		assertArrayEquals(new int[] {2}, ParseCameraSpecifier.getCameraList("5-3,2"));
		assertThrows(NumberFormatException.class, () -> ParseCameraSpecifier.getCameraList("1,x"));
	}

	@Test
	void specifierAndMaskConvertBothWays()
	{
		assertEquals(15, ParseCameraSpecifier.getCameraMaskFromString("1-4"));
		// Cameras 1, 2, 3, 5 and 6 set bits 0, 1, 2, 4 and 5: 1+2+4+16+32 = 55.
		assertEquals(55, ParseCameraSpecifier.getCameraMaskFromCameraList(new int[] {1, 2, 3, 5, 6}));
		// 29 is 16+8+4+1, which is bits 0, 2, 3 and 4, so cameras 1, 3, 4 and 5.
		assertEquals("1,3,4,5", ParseCameraSpecifier.getCameraString(29));
		assertArrayEquals(new int[] {1, 3, 4, 5}, ParseCameraSpecifier.getCameraList(29));
		assertArrayEquals(new int[0], ParseCameraSpecifier.getCameraList(0));
	}

	@Test
	void concatenatedStringJoinsConsecutiveCamerasAsRanges()
	{
		assertEquals("1-3,5", ParseCameraSpecifier.getCameraStringConcat(ParseCameraSpecifier.getCameraMaskFromString("1,2,3,5")));
		assertEquals("4-6", ParseCameraSpecifier.getCameraStringConcat(ParseCameraSpecifier.getCameraMaskFromString("4-6")));
		assertEquals("", ParseCameraSpecifier.getCameraStringConcat(0));
		// Bit 31 is the sign bit of an int, yet it still reads as camera 32.
		assertEquals("32", ParseCameraSpecifier.getCameraStringConcat(1 << 31));
	}
}
