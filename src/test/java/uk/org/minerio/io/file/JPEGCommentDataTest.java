/*
 * Checks JPEGCommentData parsing of comments in the form a video server sends. jpegWithComment
 * builds a real JPEG with ImageIO and splices a COM segment in right after SOI. The tests read
 * such a file back and check each field and the millisecond time, as well as the null and zero
 * results when the comment or the date is missing. PARFileTest builds its frames with
 * jpegWithComment, which is why it is public and static.
 */
package uk.org.minerio.io.file;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

public class JPEGCommentDataTest {

	/** A 32x16 JPEG written by ImageIO, with a COM segment put in after SOI, as a video server sends it. */
	public static byte[] jpegWithComment(String comment) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] plain = jpeg.toByteArray();
		byte[] text = comment.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first two bytes of the ImageIO output are the SOI marker, and the COM segment goes
		// directly after them.
		out.write(plain, 0, 2);
		// FF FE marks the COM segment. It is followed by a big-endian 16-bit length that counts
		// its own two bytes, so a 10-byte text gives 00 0C; the byte casts keep the low 8 bits.
		out.write(new byte[] {(byte) 0xff, (byte) 0xfe, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2)});
		out.write(text);
		// The rest of the original file follows unchanged after the inserted segment.
		out.write(plain, 2, plain.length - 2);
		return out.toByteArray();
	}

	@Test
	void readsTheCommentFieldsOfAJpegFile(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		File file = dir.resolve("frame.jpg").toFile();
		Files.write(file.toPath(), jpegWithComment("Version: 1\nSite-Id: Depot\nName: Gate\nNumber: 3\n"
				+ "Date: 02/03/24\nTime: 10:11:12\nMSec: 250\nUTCoffset: 60\nAlarm-text: Door\nText: one\nText: two\n"));

		JPEGCommentData data = JPEGCommentData.extractFromJFIFData(Files.readAllBytes(file.toPath()));

		assertNotNull(data);
		assertEquals("Depot", data.getSystemName());
		assertEquals("Gate", data.getChannelName());
		assertEquals("3", data.getChannelNumber());
		// The UTCoffset field comes back as its raw string.
		assertEquals("60", data.getOffsetFromUTCInMins());
		assertEquals("Door", data.getAlarmText());
		assertArrayEquals(new String[] {"one", "two"}, data.getTextInImage());
		// 02/03/24 10:11:12.250, read as UTC
		assertEquals(1709374272250L, data.getJulianTimeAsLong());
	}

	@Test
	void aJpegWithoutACommentOrAMissingDateGivesNothing() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Plain ImageIO output has no COM segment, so extraction gives null.
		assertNull(JPEGCommentData.extractFromJFIFData(jpeg.toByteArray()));
		// A comment with a time but no date gives a time of 0 rather than an exception.
		assertEquals(0L, JPEGCommentData.createFromString("Time: 10:11:12\n").getJulianTimeAsLong());
	}
}
