package uk.org.minerio.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file operations the site tree's stored folders rest on: names made safe for folders, moving
 * (rename, drag) and deleting folders with their contents, and unpacking the demo sites zip.
 */
@Timeout(10)
class IOTest {

	@TempDir
	File temp;

	@Test
	void folderNamesLoseCharactersFilesCannotHold() {
		assertEquals("a_b_c_d", IO.sanitise("a/b:c*d"));
		assertEquals("Site 1", IO.sanitise("Site 1"));
	}

	@Test
	void foldersMoveAndDeleteWithTheirContents() throws IOException {
		File from = new File(temp, "from");
		FileUtils.writeStringToFile(new File(from, "sub/siteinfo.ini"), "[SITEINFO]", "UTF-8");
		File to = new File(temp, "to");

		IO.moveFile(from, to);
		assertFalse(from.exists());
		assertTrue(new File(to, "sub/siteinfo.ini").isFile());

		IO.deleteFile(to);
		assertFalse(to.exists());
		// a missing file is no error
		IO.deleteFile(to);
	}

	@Test
	void zipIsExtractedWithItsFolders() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("Demo/"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("Demo/Site/siteinfo.ini"));
		zip.write("[SITEINFO]\nname=Site\n".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();

		IO.extractZip(temp, new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("[SITEINFO]\nname=Site\n", FileUtils.readFileToString(new File(temp, "Demo/Site/siteinfo.ini"), "UTF-8"));
		assertThrows(IOException.class, () -> IO.extractZip(temp, null));
	}
}
