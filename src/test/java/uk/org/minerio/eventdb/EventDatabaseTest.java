/*
 * Tests the alarm database reader against small version 1 files that the test builds itself.
 * writeV1 lays out a header slot and a ring of fixed-size record slots in a temporary directory,
 * and EventDatabase.open parses the file. Each test then walks the records forward or backward, or
 * runs a query, and checks their order and fields. The header's latest-slot number decides where
 * time order starts, so the tests cover an unwrapped ring and wrapped ones.
 */
package uk.org.minerio.eventdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads a version 1 alarm.dbf (a ring of 92-byte slots after a header slot) written by the test.
 */
@Timeout(10)
class EventDatabaseTest {

	/**
	 * JUnit gives each test a fresh temporary directory, so the alarm.dbf written by writeV1
	 * belongs to that test alone.
	 */
	@TempDir
	Path dir;

	/** Writes a V1 file with the given latest position; record i is camera i, title "Alarm i". */
	private String writeV1(int records, int latest) throws IOException {
		// There is one slot per record plus slot 0 for the header, so 3 records give 4 * 92 = 368
		// bytes. ByteBuffer is big-endian by default, so every int goes in most significant byte
		// first.
		ByteBuffer b = ByteBuffer.allocate((records + 1) * 92);
		// The header holds the record count at offset 0, the latest slot at 8 and the ASCII tag
		// from 12. Absolute puts leave the position alone, which is why position(12) is set before
		// the relative put.
		b.putInt(0, records);
		b.putInt(8, latest);
		b.position(12);
		b.put("INDEX".getBytes(StandardCharsets.US_ASCII));
		for (int i = 1; i <= records; i++) {
			// Record i starts at i * 92, so slot 1 begins at byte 92, the offset that the
			// backward-search test overwrites.
			int o = i * 92;
			b.putInt(o, 1000000 + i);          // julian time
			b.putInt(o + 4, 3600);             // UTC offset
			b.putInt(o + 8, i);                // camera
			b.position(o + 12);
			b.put(("Alarm " + i).getBytes(StandardCharsets.US_ASCII));
			b.position(o + 44);
			b.put(("v" + i + ".vid").getBytes(StandardCharsets.US_ASCII));
			b.putInt(o + 72, i == 2 ? 0x02 : 0x01); // type: VMD for record 2, zone otherwise
			b.putInt(o + 76, 30);              // duration
			b.putInt(o + 80, 5);               // pre-alarm
		}
		File f = dir.resolve("alarm.dbf").toFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(b.array());
		out.close();
		return f.getPath();
	}

	@Test
	void readsTheRecordsOfAVersion1File() throws Exception {
		// Two records with the latest in slot 2 means the ring has not wrapped, so slot 1 is the
		// earliest.
		EventDatabase db = EventDatabase.open(writeV1(2, 2));

		EventDatabase.Record first = db.getEarliestRecord();
		assertEquals(1, first.getCameraNumber());
		assertEquals("Alarm 1", first.getTitle());
		assertEquals("v1.vid", first.getFileName());
		assertEquals(1000001L, first.getJulianTimeInSeconds());
		assertEquals(3600, first.getUTCOffsetInSeconds());
		assertEquals(EventDatabase.EventType.ZONE, first.getEventType());
		assertEquals(30, first.getDurationInSeconds());
		assertEquals(5, first.getPreAlarmDurationInSeconds());

		EventDatabase.Record second = db.getRecordAfter(first);
		assertEquals(2, second.getCameraNumber());
		assertEquals(EventDatabase.EventType.VMD, second.getEventType());
		// The record reached by stepping forward from the earliest must be the one that the header
		// names as latest.
		assertEquals(db.getLatestRecord().getId(), second.getId());
		// Stepping past the latest record gives null rather than wrapping round to slot 1.
		assertNull(db.getRecordAfter(second));
	}

	@Test
	void aWrappedRingIsReadInTimeOrder() throws Exception {
		// Latest in slot 1 of 3: the oldest is slot 2, then 3, then 1.
		EventDatabase db = EventDatabase.open(writeV1(3, 1));

		EventDatabase.Record r = db.getEarliestRecord();
		StringBuilder order = new StringBuilder();
		while (r != null) {
			order.append(r.getCameraNumber());
			r = db.getRecordAfter(r);
		}
		// Each camera number equals its slot number, so the string spells out the slot order
		// directly.
		assertEquals("231", order.toString());
		// getRecordBefore steps against time order, so the record before slot 1 (the latest) is
		// slot 3.
		assertEquals(3, db.getRecordBefore(db.getLatestRecord()).getCameraNumber());
		assertNull(db.getRecordBefore(db.getEarliestRecord()));
	}

	@Test
	void aBackwardSearchOnAWrappedRingIncludesTheLastSlot() throws Exception {
		// Latest in slot 1 of 4, so time runs slot 2, 3, 4, then slot 1.
		String path = writeV1(4, 1);
		// Slot 1's julian time is the first int at byte 92. Moving it to 1000010 leaves only slots
		// 2 to 4 (times 1000002 to 1000004) before the start time of 1000006. The test expects
		// exactly those three, with slot 4, the file's last slot, at index 2.
		RandomAccessFile f = new RandomAccessFile(path, "rw");
		f.seek(92);
		f.writeInt(1000010);
		f.close();
		QueryParameters.Builder b = new QueryParameters.Builder();
		b.setJulianStartTimeInSeconds(1000006);
		List<EventDatabase.Record> found = EventDatabase.open(path).createQuery(b.build()).execute();

		assertEquals(3, found.size());
		assertEquals(4, found.get(2).getCameraNumber());
	}

	@Test
	void aFileOfNeitherFormatGivesNoDatabase() throws Exception {
		File f = dir.resolve("other.dbf").toFile();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[200]);
		out.close();
		// The file is 200 zero bytes. The test expects open to return null for it rather than
		// throw.
		assertTrue(EventDatabase.open(f.getPath()) == null);
	}
}
