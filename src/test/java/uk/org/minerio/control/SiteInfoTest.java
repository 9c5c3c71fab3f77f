/*
 * Checks two things: SiteInfo writes a site password to its ini file in encrypted form under an
 * epassword key and reads it back, and a plain password key is read as it is given.
 */
package uk.org.minerio.control;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiteInfoTest {

	@Test
	void aSitePasswordIsSavedEncryptedAndReadBack(@TempDir Path dir) throws Exception {
		File ini = dir.resolve("siteinfo.ini").toFile();
		SiteInfo site = new SiteInfo(ini, true);
		site.setPassword("s3cret pass");
		site.save();

		String text = new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
		// The file must not hold the password's text, only the epassword entry.
		assertFalse(text.contains("s3cret"), text);
		assertTrue(text.contains("epassword="), text);

		assertEquals("s3cret pass", new SiteInfo(ini, false).getPassword());
	}

	@Test
	void aPlainPasswordInTheFileIsUsedAsItIs(@TempDir Path dir) throws Exception {
		File ini = dir.resolve("siteinfo.ini").toFile();
		Files.write(ini.toPath(), "[SITEINFO]\npassword=plain\n".getBytes(StandardCharsets.UTF_8));

		assertEquals("plain", new SiteInfo(ini, false).getPassword());
	}
}
