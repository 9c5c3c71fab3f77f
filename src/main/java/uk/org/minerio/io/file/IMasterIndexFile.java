/*
 * Gives read access to a master index: camera titles, camera and audio channel counts, the first
 * UTC offset, and audio and video bitmasks. Reading the titles can also report a corrupt file.
 */
package uk.org.minerio.io.file;

import java.io.IOException;

/**
 * Master index file access
 */
public interface IMasterIndexFile
{
	String[] getTitles() throws FileCorruptException, IOException;

	int getNumberOfSystemCameras();

	int getNumberOfAudioChannels();

	int getFirstUTCOffset() throws IOException;

	long getAudioBitmask();

	long getVideoBitmask();
}
