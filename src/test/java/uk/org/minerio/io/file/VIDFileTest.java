/*
 * Tests VIDFile on files of little-endian 168-byte video headers, each followed by comment and
 * scan data, with an optional IDX file as index. writeVidAndIdx writes three records on cameras 1,
 * 2 and 2 and, if asked, their 12-byte index entries. assertFramesAreJpegsWithTheirComments checks
 * each frame comes back as a JPEG whose comment holds the header fields and whose frame header
 * gives the target size, with and without the IDX. Further tests seek by millisecond time, step
 * back through a MasterIndexFile filtered to camera 2, and expect a .PAR name to be refused.
 */
package uk.org.minerio.io.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class VIDFileTest {

	/** 02/03/24 10:11:12 UTC */
	private static final int SECONDS = 1709374272;

	/** Scan data stand-in: the reader wraps it in a JFIF without looking at it. */
	private static final byte[] SCAN = {1, 2, 3, 4, 5, 6, 7, 8};

	/**
	 * One video record as a VID file holds it: the 168-byte little-endian header (scan data only,
	 * mode 1), the comment data, then the image data.
	 */
	private static byte[] videoRecord(int camera, int seconds, int msecs, String title, String alarm, String extraComment) {
		byte[] comment = extraComment.getBytes(StandardCharsets.US_ASCII);
		// The record is the header, the comment and the 8 scan bytes. The first record's 15-byte
		// comment makes it 168 + 15 + 8 = 191 bytes.
		ByteBuffer b = ByteBuffer.allocate(168 + comment.length + SCAN.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xDECADE10).putInt(1).putInt(camera).putInt(VideoFormat.JPEG_422.ordinal());
		b.putInt(comment.length).putInt(SCAN.length);
		b.putInt(0).putInt(0).putInt(50).putInt(0).putInt(0);
		// The record time is seconds * 1000 + msecs, so the first record is at 1709374272250.
		b.putInt(seconds).putInt(msecs);
		// The title becomes the comment's Name and the alarm its Alarm-text; an empty alarm reads
		// back as null.
		b.put(fixed("HI", 4)).put(fixed(title, 31)).put(fixed(alarm, 31));
		b.putShort((short) 0).putShort((short) 0);
		// target size words are stored big-endian
		b.order(ByteOrder.BIG_ENDIAN).putShort((short) 352).putShort((short) 288).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0).putShort((short) 0);
		b.put(fixed("GMT", 30));
		// 60 reads back as the comment's UTCoffset of "60".
		b.putInt(60).putInt(0);
		b.put(comment).put(SCAN);
		return b.array();
	}

	private static byte[] fixed(String s, int length) {
		// new byte[] starts zero-filled, so a shorter string is zero-padded; a string longer than
		// length would make arraycopy throw.
		byte[] field = new byte[length];
		byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, field, 0, bytes.length);
		return field;
	}

	/** A 12-byte IDX record: offset, seconds, milliseconds, zero-based camera, flags. */
	private static byte[] indexRecord(int offset, int seconds, int msecs, int camera) {
		// The camera number is stored zero-based in one byte and the milliseconds as a short.
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(offset).putInt(seconds).putShort((short) msecs).put((byte) (camera - 1)).put((byte) 0).array();
	}

	private static File writeVidAndIdx(Path dir, boolean withIndex) throws Exception {
		byte[] first = videoRecord(1, SECONDS, 250, "Gate", "Door", "Site-Id: Depot\n");
		byte[] second = videoRecord(2, SECONDS + 1, 500, "Yard", "", "");
		// The second and third records are both on camera 2, four seconds apart, which the
		// step-back test relies on.
		byte[] third = videoRecord(2, SECONDS + 5, 500, "Yard", "", "");
		File vid = dir.resolve("REC0001.VID").toFile();
		try (FileOutputStream out = new FileOutputStream(vid)) {
			out.write(first);
			out.write(second);
			out.write(third);
		}
		if (withIndex) {
			try (FileOutputStream out = new FileOutputStream(dir.resolve("REC0001.IDX").toFile())) {
				out.write(indexRecord(0, SECONDS, 250, 1));
				// Offsets are the byte positions of the records: 0, then 191, then 191 + 176 =
				// 367, since an empty comment makes a 176-byte record.
				out.write(indexRecord(first.length, SECONDS + 1, 500, 2));
				out.write(indexRecord(first.length + second.length, SECONDS + 5, 500, 2));
			}
		}
		return vid;
	}

	private static void assertFramesAreJpegsWithTheirComments(File vid) throws Exception {
		VIDFile file = new VIDFile(vid);
		file.load();
		try {
			Record record = file.getFirst(PartitionFile.DATATYPE_VIDEO, -1L);
			assertNotNull(record);
			assertEquals(SECONDS * 1000L + 250, record.getTimestamp());
			assertEquals(1, record.getChannel());
			byte[] jpeg = file.getEntryData(record).getData();

			JPEGCommentData comment = JPEGCommentData.extractFromJFIFData(jpeg);
			assertNotNull(comment);
			assertEquals("1", comment.getChannelNumber());
			assertEquals("Gate", comment.getChannelName());
			// The comment shows a four-digit year, derived from the header's seconds.
			assertEquals("02/03/2024", comment.getDate());
			assertEquals("10:11:12", comment.getTime());
			assertEquals("250", comment.getMilliseconds());
			assertEquals("GMT", comment.getLocale());
			assertEquals("60", comment.getOffsetFromUTCInMins());
			assertEquals("Door", comment.getAlarmText());
			assertEquals("Depot", comment.getSystemName());
			assertEquals(SECONDS * 1000L + 250, comment.getJulianTimeAsLong());

			// The rebuilt JFIF's tables and frame header are well formed and give the target size.
			ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
			try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpeg))) {
				reader.setInput(in);
				assertEquals(352, reader.getWidth(0));
				assertEquals(288, reader.getHeight(0));
			} finally {
				reader.dispose();
			}

			record = file.getNext(PartitionFile.DATATYPE_VIDEO, -1L, record, false);
			assertNotNull(record);
			assertEquals(2, record.getChannel());
			// SECONDS + 1 and 500 ms give SECONDS * 1000 + 1500.
			assertEquals(SECONDS * 1000L + 1500, record.getTimestamp());
			comment = JPEGCommentData.extractFromJFIFData(file.getEntryData(record).getData());
			assertEquals("Yard", comment.getChannelName());
			// The empty alarm field gives no Alarm-text line, so the value is null.
			assertNull(comment.getAlarmText());
		} finally {
			file.unload();
		}
	}

	@Test
	void vidAndIdxFramesReadAsJpegsWithTheirCommentFields(@TempDir Path dir) throws Exception {
		assertFramesAreJpegsWithTheirComments(writeVidAndIdx(dir, true));
	}

	@Test
	void withoutAnIdxFileTheIndexIsBuiltFromTheVideoHeaders(@TempDir Path dir) throws Exception {
		assertFramesAreJpegsWithTheirComments(writeVidAndIdx(dir, false));
	}

	@Test
	void aTimeInMillisecondsFindsTheFrameRecordedAtIt(@TempDir Path dir) throws Exception {
		VIDFile file = new VIDFile(writeVidAndIdx(dir, true));
		file.load();
		try {
			// the replay server seeks with the time in milliseconds
			Record record = file.get(-1, -1L, SECONDS * 1000L + 1500);
			assertNotNull(record);
			assertEquals(2, record.getChannel());
			assertEquals(SECONDS * 1000L + 1500, record.getTimestamp());
		} finally {
			file.unload();
		}
	}

	@Test
	void aStepBackOnALaterCameraFindsThatCamerasPreviousFrame(@TempDir Path dir) throws Exception {
		// as the replay server seeks and steps: through the master index, camera 2 is channel bit 1
		MasterIndexFile index = new MasterIndexFile(fj.data.Option.none());
		index.importVideoPartition(new VIDFile(writeVidAndIdx(dir, true)));
		// Bit 1 selects camera 2, and SECONDS * 1000 + 5500 is the third record's exact time.
		MasterIndexFile.Record record = index.get(1, 1L << 1, SECONDS * 1000L + 5500);
		assertEquals(SECONDS * 1000L + 5500, record.getTimestamp());
		// Stepping back on camera 2 from the third record must land on the second record at +1500,
		// not on camera 1's frame.
		assertEquals(SECONDS * 1000L + 1500, index.getPrevious(1, 1L << 1, record).getTimestamp());
	}

	@Test
	void onlyVidFilesAreAccepted(@TempDir Path dir) {
		// The file is never created; the test needs only that the constructor throws IOException
		// for this name.
		assertThrows(java.io.IOException.class, () -> new VIDFile(dir.resolve("REC0001.PAR").toFile()));
	}
}
