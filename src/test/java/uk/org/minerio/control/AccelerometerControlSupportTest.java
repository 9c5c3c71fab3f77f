/*
 * Checks how the acceleration line of a frame comment is split into timed readings and handed, as
 * one list, to the consumer given to AccelerometerControlSupport.
 */
package uk.org.minerio.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import uk.org.minerio.event.CommentEvent;

/**
 * The acceleration line of a frame's comment, read as the graphs receive it.
 */
class AccelerometerControlSupportTest {

	@Test
	void fivePairsAreReadingsAHundredMillisecondsApartEndingAtTheFrame() {
		final List<AccelerometerReading> got = new ArrayList<AccelerometerReading>();
		// The consumer receives each batch of readings as a list, and addAll collects them.
		AccelerometerControlSupport support = new AccelerometerControlSupport(got::addAll);
		// Ten values make five pairs; the readings are spaced 100 ms apart and the last one falls
		// at the frame time, 12:00:00.500.
		support.processCommentEvent(new CommentEvent(this,
				"Date: 01/02/24\nTime: 12:00:00\nMSec: 500\nAccel: 1,2,3,4,5,6,7,8,9,10\n", Hosts.fromString("127.0.0.1")));
		assertEquals(5, got.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(got.get(4).timestamp - 100 * (4 - i), got.get(i).timestamp);
			// The first value of each pair becomes x: 1, 3, 5, 7, 9 for readings 0 to 4.
			assertEquals(2 * i + 1, got.get(i).x);
		}
		assertEquals(500, got.get(4).timestamp % 1000);
	}
}
