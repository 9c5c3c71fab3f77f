/*
 * Round-trips video through PARFile. writePar uses the writer to store three JPEG frames on
 * cameras 1, 2 and 1. assertReadsBack reopens the file and checks the entry count, time range and
 * camera bitmask, then walks the video records with getFirst and getNext, comparing timestamps,
 * channels, bytes and comments. Other tests find the index through the header bytes, corrupt the
 * index's entry count to force a rebuild, write a version 3 log with a layout record, and load a
 * file of zeros. Each reader is loaded before use and unloaded in a finally block.
 */
package uk.org.minerio.io.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.org.minerio.util.PositiveInt;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class PARFileTest {

	/** 02/03/24 10:11:12 UTC */
	private static final long T0 = 1709374272000L;

	/** A JPEG with a COM segment after SOI, as a video server sends it. */
	static byte[] jpegWithComment(int camera, long time, String name) throws Exception {
		java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("dd/MM/yy");
		java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("HH:mm:ss");
		// Both formats use UTC so that the comment fields give back exactly the times in TIMES
		// when read as UTC.
		date.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		clock.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String comment = "Version: 00.03\nNumber: " + camera + "\nName: " + name + "\nDate: "
				+ date.format(new java.util.Date(time)) + "\nTime: " + clock.format(new java.util.Date(time))
				+ "\nMSec: " + (time % 1000) + "\nLocale: UTC\nUTCoffset: 60\n";
		return JPEGCommentDataTest.jpegWithComment(comment);
	}

	/**
	 * The frames are 1.25 s apart, which puts them in seconds T0, T0 + 1000 and T0 + 2000.
	 */
	private static final long[] TIMES = {T0, T0 + 1250, T0 + 2500};
	/**
	 * Cameras 1 and 2 set bits 0 and 1, so the expected video bitmask is 3.
	 */
	private static final int[] CAMERAS = {1, 2, 1};

	/** Writes three JPEG frames with PARFile's writer and returns their bytes. */
	private static List<byte[]> writePar(File file) throws Exception {
		List<byte[]> frames = new ArrayList<byte[]>();
		PARFile par = new PARFile(file, true);
		for (int i = 0; i < TIMES.length; i++) {
			byte[] jpeg = jpegWithComment(CAMERAS[i], TIMES[i], "Cam" + CAMERAS[i]);
			frames.add(jpeg);
			// The two PositiveInt values give the 32x16 size of the image that jpegWithComment
			// builds.
			par.addVideoData(1, jpeg, CAMERAS[i], TIMES[i], new PositiveInt(32, "w"), new PositiveInt(16, "h"), false, 0);
		}
		// The file is read back only after closeOutputFile reports success.
		assertTrue(par.closeOutputFile());
		return frames;
	}

	/** Reads every video record in time order with the frames' data. */
	private static void assertReadsBack(File file, List<byte[]> frames) throws Exception {
		PARFile par = new PARFile(file);
		par.load();
		try {
			assertEquals(3, par.getNumberOfEntries());
			// whole seconds; the last time covers its whole second
			assertEquals(T0, par.getFirstDataTime());
			// The last frame at T0 + 2500 falls in the second starting at T0 + 2000, and the end
			// of that second is T0 + 2999.
			assertEquals(T0 + 2999, par.getLastDataTime());
			assertEquals(3L, par.getVideoBitmask());

			// A mask of -1L has every bit set, so the walk meets the frames of both cameras.
			Record record = par.getFirst(PartitionFile.DATATYPE_VIDEO, -1L);
			for (int i = 0; i < TIMES.length; i++) {
				assertNotNull(record, "record " + i);
				assertEquals(TIMES[i], record.getTimestamp());
				assertEquals(CAMERAS[i], record.getChannel());
				Data data = par.getEntryData(record);
				assertArrayEquals(frames.get(i), data.getData());
				// some() takes the value out of the Option, so this fails if a frame comes back
				// without its comment.
				JPEGCommentData comment = ((VideoData) data).getComment().some();
				assertEquals("Cam" + CAMERAS[i], comment.getChannelName());
				assertEquals(TIMES[i], comment.getJulianTimeAsLong());
				record = par.getNext(PartitionFile.DATATYPE_VIDEO, -1L, record, false);
			}
			assertNull(record);

			// camera 2 only
			Record onTwo = par.get(PartitionFile.DATATYPE_VIDEO, 2L, TIMES[2]);
			assertEquals(TIMES[1], onTwo.getTimestamp());
		} finally {
			par.unload();
		}
	}

	@Test
	void framesWrittenWithTheWriterReadBackWithTheirTimesAndIndex(@TempDir Path dir) throws Exception {
		File file = dir.resolve("video.par").toFile();
		List<byte[]> frames = writePar(file);

		// The partition header's index entry (type, offset, size at byte 40) covers the index up
		// to the end of the file: a 24-byte index header and three 16-byte V1 entries.
		ByteBuffer header = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN);
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.readFully(header.array());
		}
		// The mask reads each field as an unsigned 32-bit value.
		long indexOffset = header.getInt(44) & 0xffffffffL;
		long indexSize = header.getInt(48) & 0xffffffffL;
		// The index is 24 + 3 * 16 = 72 bytes.
		assertEquals(24 + 3 * 16, indexSize);
		// The index must end exactly at the end of the file.
		assertEquals(file.length(), indexOffset + indexSize);

		assertReadsBack(file, frames);
	}

	@Test
	void aTimeBetweenOrAfterTheFramesFindsTheFrameBeforeIt(@TempDir Path dir) throws Exception {
		File file = dir.resolve("video.par").toFile();
		writePar(file);
		PARFile par = new PARFile(file);
		par.load();
		try {
			// TIMES[1] + 100 lies between two frames and finds TIMES[1]; TIMES[2] + 100 lies after
			// the last frame and finds TIMES[2].
			assertEquals(TIMES[1], par.get(PartitionFile.DATATYPE_VIDEO, -1L, TIMES[1] + 100).getTimestamp());
			assertEquals(TIMES[2], par.get(PartitionFile.DATATYPE_VIDEO, -1L, TIMES[2] + 100).getTimestamp());
		} finally {
			par.unload();
		}
	}

	@Test
	void aDamagedIndexIsRebuiltFromTheFrames(@TempDir Path dir) throws Exception {
		File file = dir.resolve("damaged.par").toFile();
		List<byte[]> frames = writePar(file);

		// An entry count that cannot fit in the file marks the index as damaged.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// The index starts at length − 72, and 4 bytes further on is the entry count. Writing
			// 0x7fffffff little-endian asks for far more 16-byte entries than the file holds.
			raf.seek(file.length() - 3 * 16 - 24 + 4);
			raf.write(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, 0x7f});
		}

		// The same checks as for the intact file must pass, so all three frames have to be
		// recovered without the index.
		assertReadsBack(file, frames);
	}

	@Test
	void aVideoLogWithItsLayoutRecordReadsBackWithSegmentsAndLayout(@TempDir Path dir) throws Exception {
		File file = dir.resolve("log.par").toFile();
		byte[] layout = "[Layout]\nViewerLayout=uk.org.minerio.awt.DefaultLayoutPlugin\nViewerLayout.Layout=Four Way\n"
				.getBytes(StandardCharsets.US_ASCII);
		// as VideoLogRecorder writes it: index V3, a layout record, then the frames of each segment
		PARFile log = new PARFile(file, true, 3);
		log.addLayoutData(layout, 1, T0);
		log.addJPEGVideoLogData(jpegWithComment(1, T0 + 100, "Cam1"), 1, 1, T0 + 100, new PositiveInt(32, "w"), new PositiveInt(16, "h"), 0);
		log.addJPEGVideoLogData(jpegWithComment(2, T0 + 1200, "Cam2"), 1, 2, T0 + 1200, new PositiveInt(32, "w"), new PositiveInt(16, "h"), 0);
		assertTrue(log.closeOutputFile());

		PARFile par = new PARFile(file);
		par.load();
		try {
			Record layoutRecord = par.getFirst(PartitionFile.DATATYPE_LAYOUT, -1L);
			assertEquals(T0, layoutRecord.getTimestamp());
			assertArrayEquals(layout, par.getEntryData(layoutRecord).getData());

			Record record = par.getFirst(PartitionFile.DATATYPE_VIDEO_LOG_JPEG, -1L);
			JPEGVideoLogData data = (JPEGVideoLogData) par.getEntryData(record);
			assertEquals(T0 + 100, record.getTimestamp());
			assertEquals(1, data.getSegment());
			// the frame comes back with the recording time added to its comment
			assertEquals("Cam1", data.getComment().some().getChannelName());
			// The recording time is stored as a string of milliseconds, here 1709374272100.
			assertEquals(String.valueOf(T0 + 100), data.getComment().some().getCommentFieldStartingWith("VideoLogRecTime: "));

			record = par.getNext(PartitionFile.DATATYPE_VIDEO_LOG_JPEG, -1L, record, false);
			data = (JPEGVideoLogData) par.getEntryData(record);
			assertEquals(T0 + 1200, record.getTimestamp());
			assertEquals(2, data.getSegment());
			assertEquals("Cam2", data.getComment().some().getChannelName());
			// Only two log frames were written, so there is no third.
			assertNull(par.getNext(PartitionFile.DATATYPE_VIDEO_LOG_JPEG, -1L, record, false));
		} finally {
			par.unload();
		}
	}

	@Test
	void aFileThatIsNoParFileGivesNoRecords(@TempDir Path dir) throws Exception {
		File file = dir.resolve("other.par").toFile();
		// The file is 64 zero bytes. Loading it must not throw, and no video record is found.
		java.nio.file.Files.write(file.toPath(), new byte[64]);
		PARFile par = new PARFile(file);
		par.load();
		try {
			assertNull(par.getFirst(PartitionFile.DATATYPE_VIDEO, -1L));
		} finally {
			par.unload();
		}
	}
}
