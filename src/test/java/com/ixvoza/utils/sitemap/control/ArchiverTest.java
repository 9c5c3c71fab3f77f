/*
 * Tests Archiver. The first test backs up a database folder to a zip, checks the entry names, then
 * restores the zip into an empty folder and checks the bytes come back unchanged. The other two
 * tests check that backup fails without a sites folder and that restore refuses an entry whose
 * name leads outside the target folder.
 */
package com.ixvoza.utils.sitemap.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, unit = TimeUnit.SECONDS)
class ArchiverTest
{
	/**
	 * JUnit gives each test its own new temporary directory.
	 */
	@TempDir
	Path dir;

	@Test
	void backupThenRestoreGivesBackSitesAndSiteImages() throws Exception
	{
		Path db = dir.resolve("db");
		Files.createDirectories(db.resolve("sites/Depot"));
		Files.createDirectories(db.resolve("siteimages"));
		byte[] map = "<SiteMap/>".getBytes(StandardCharsets.UTF_8);
		byte[] image = new byte[] {1, 2, 3, 4};
		Files.write(db.resolve("sites/Depot/Site.map"), map);
		Files.write(db.resolve("siteimages/plan.gif"), image);

		Archiver archiver = new Archiver();
		archiver.setDatabaseDirectory(db.toFile());
		File zip = dir.resolve("backup.zip").toFile();
		// Writes the zip at this path from the folder set above.
		archiver.backup(zip.getPath());

		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip))
		{
			for (ZipEntry e : Collections.list(zf.entries()))
			{
				names.add(e.getName());
			}
		}
		// Sorting makes the check independent of the order of zip entries; the expected list shows
		// entries are relative to the database folder and include no directory entries.
		Collections.sort(names);
		assertEquals(List.of("siteimages/plan.gif", "sites/Depot/Site.map"), names);

		Path restored = dir.resolve("restored");
		// An empty target shows that restore recreates the sites and siteimages subfolders itself.
		Files.createDirectories(restored);
		Archiver restorer = new Archiver();
		restorer.setDatabaseDirectory(restored.toFile());
		restorer.restore(zip.getPath());

		assertArrayEquals(map, Files.readAllBytes(restored.resolve("sites/Depot/Site.map")));
		assertArrayEquals(image, Files.readAllBytes(restored.resolve("siteimages/plan.gif")));
	}

	@Test
	void backupWithoutSitesFolderFails()
	{
		Archiver archiver = new Archiver();
		archiver.setDatabaseDirectory(dir.toFile());
		// The temporary directory has no sites folder.
		assertThrows(IllegalStateException.class, () -> archiver.backup(dir.resolve("b.zip").toString()));
	}

	@Test
	void restoreRefusesAnEntryOutsideTheDatabaseFolder() throws Exception
	{
		File zip = dir.resolve("evil.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath())))
		{
			// The name resolves to the temporary directory, which is the parent of the db folder
			// used as the target.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write(1);
			out.closeEntry();
		}
		Path db = dir.resolve("db");
		Files.createDirectories(db);
		Archiver archiver = new Archiver();
		archiver.setDatabaseDirectory(db.toFile());

		assertThrows(RuntimeException.class, () -> archiver.restore(zip.getPath()));
		// Checks that nothing was written outside the folder before the exception was thrown.
		assertEquals(false, Files.exists(dir.resolve("outside.txt")));
	}
}
