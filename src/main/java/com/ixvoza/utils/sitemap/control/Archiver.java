package com.ixvoza.utils.sitemap.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class will package a Site Map database to a zipped file, and restore a 
 * backup from a zipped file.
 */
public final class Archiver {
    /** The root of the database files. This should contain the Sites and SiteImages 
     * directories.*/
    private File databaseDirectory;
    

    /**
     * Recursively add the files of a folder to the archive.
     * @param zippedFileStream The destination file stream.
     * @param dirf The directory to add.
     * @param streamPath The path that is removed from the start of each entry name.
     * @return 0 on success, -1 if the folder does not exist.
     * @throws IOException
     */
    private static int add(final ZipOutputStream zippedFileStream, 
			final String dirf, final String streamPath) throws IOException 
            {
    	File[] dir;
    	int i;
    	byte[] buf=new byte[1024];
    	int len;
		
		//Open the directory.
		File d = new File(dirf);		
		// A missing folder returns -1 rather than throwing, so backup can report a missing Sites
		// folder as its own error.
		if (!d.exists()) {
			return -1;  //Folder does not exist.
		}
		// listFiles returns null if the path exists but is not a readable directory, and the loop
		// below would then fail.
		dir = d.listFiles();

		//For each file in the directory...
		for (i=0; i<dir.length; i++) {
			//If it is a directory, recursively process this directory.
			if (dir[i].isDirectory()) {
				
				String f2 = dir[i].getPath();
				// The recursive result is ignored, since a subfolder taken from listFiles exists
				// at that moment.
				add(zippedFileStream, f2, streamPath);
			//If it is a file, write it to the stream.
			} else {
				FileInputStream in = new FileInputStream(dir[i]);
				//The file in the stream will have a name with the database path
				//  removed.
				String entryString = dir[i].getPath();
				// Entry names drop the database path plus one separator, so "/db/sites/a.map"
				// under streamPath "/db" becomes "sites/a.map". This assumes that every path
				// begins with streamPath.
				entryString = entryString.substring((streamPath+File.separatorChar).length());
				ZipEntry entry = new ZipEntry(entryString);
				// Each entry must be opened before its bytes are written, and the next
				// putNextEntry closes it.
				zippedFileStream.putNextEntry(entry);
				// Transfer bytes from the file to the ZIP file
				while ((len = in.read(buf)) != -1) {
					zippedFileStream.write(buf, 0, len);
				}			
				// Close the source file
				in.close();
			}
		}
		return 0;
	}
	
    /**
     * Add the site mapdata to the given zip file.
     * @param filename The file to write to.
     * @throws IOException
     */
    public void backup(final String filename) throws IOException {
		ZipOutputStream zippedFileStream;
		String streamPath;
        int ok; //Zero if successful.
		try {
			zippedFileStream = new ZipOutputStream(new FileOutputStream(filename));
			//The paths for non sites folders will be paths within the database path.
			streamPath = databaseDirectory.getAbsolutePath();
			
			// Sites is required and checked by return code, while SiteImages below is optional and
			// its -1 result is ignored.
			ok = add(zippedFileStream, 
			        databaseDirectory.getAbsolutePath() + File.separator + "sites", streamPath);
		}
		catch (IOException ioe) {
			// IOExceptions become unchecked here, so callers see RuntimeException, not the
			// declared IOException.
			throw new RuntimeException("Could not backup Site database.", ioe);
		}

        if (ok != 0) {
			throw new IllegalStateException("Sites folder does not exist.");
		}

		try {
		    add(zippedFileStream, 
			        databaseDirectory.getAbsolutePath() + File.separator + "siteimages", streamPath);
		}
		catch (IOException ioe) {
			throw new RuntimeException("Could not backup Site database.", ioe);
		}

		//Close the ZIP file
		zippedFileStream.close();
	}

    /**
     * Reads a zipped Site Map backup file into the database.
     * @param filename The zipped file to read from.
     */
	public void restore(final String filename) throws Exception {
			
		try {
			//Open the source zip file.
			ZipFile zf = new ZipFile(filename);
		
		    //Parse entries.
		    Enumeration entryList = zf.entries();
			while (entryList.hasMoreElements()) {

				//Read an entry from the archive.
				ZipEntry ze = (ZipEntry) entryList.nextElement();
				// Entries are named with the platform separator by backup, so the joined path uses
				// the same separator.
				File outputFile = new File(databaseDirectory.getAbsolutePath() + File.separatorChar + ze.getName());
				
				//Entries must resolve to a location inside the database folder.
				String basePath = databaseDirectory.getCanonicalPath();
				// A trailing separator stops a sibling such as "db2" from passing the prefix test
				// for "db".
				if (!basePath.endsWith(File.separator)) {
					basePath = basePath + File.separator;
				}
				// Canonical paths resolve ".." segments, so an entry like "../x" is refused before
				// any file is written.
				if (!outputFile.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Archive entry is outside the database folder: " + ze.getName());
				}
				
				//Make sure that the parent folders exist.
				outputFile.getParentFile().mkdirs();

				//Save it to the destination folder.
				InputStream in = zf.getInputStream(ze);
				// The stream reopens the same path as outputFile, so both must be built the same
				// way or the check above is bypassed.
				FileOutputStream out = new FileOutputStream(databaseDirectory.getAbsolutePath() + File.separatorChar + ze.getName());
				byte[] buf=new byte[1024];
				int len;
				// Transfer the bytes from the ZIP file to the Map Database folder.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				// Complete the file segment.
				out.close();
				// close the stream.
				in.close();
			}
		    
		//Close the zip file.
		    zf.close();
		}
		catch (IOException ioe) {
			throw new RuntimeException("Could not restore from backup.", ioe);
		}
	}
	
	/**
	 * Must be set before backup or restore, or they fail with a NullPointerException.
	 */
	public void setDatabaseDirectory(final File databaseDirectory) {
	    this.databaseDirectory = databaseDirectory;
	}
}
