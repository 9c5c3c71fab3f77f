package uk.org.minerio.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.log4j.Logger;

/**
 * Parses a file list from a whitespace separated, nine field text format.
 */
public class ADFileListParser implements FTPFileEntryParser
{
	/**
	 * Parses a line of an FTP listing.
	 * 
	 * @param line
	 *            A line of text from an FTP file list.
	 * 
	 * @return An FTPFile object containing the actual data.
	 */
	public FTPFile parseFTPEntry(String line)
	{
		FTPFile ftpFile = new FTPFile();
		// Splits on each single whitespace character, so runs of spaces leave empty strings, which
		// the loop below drops.
		String[] components = line.split("\\s");
		List<String> fields = new ArrayList<String>();
		for (String s : components)
		{
			if (!(s.equals(" ") || s.isEmpty()))
			{
				fields.add(s);
			}
		}
		// Any other field count returns an FTPFile with none of these fields set. Fields 0, 1 and
		// 5 to 7 are not used.
		if (fields.size() == 9) // If we have the correct number of fields
		{
			try
			{
				ftpFile.setGroup(fields.get(2));
				ftpFile.setUser(fields.get(3));
				// A non-numeric size stops here: group and user stay set, but raw listing and name
				// are left unset.
				final long fileSize = Long.parseLong(fields.get(4));
				ftpFile.setSize(fileSize);
				ftpFile.setRawListing(line);
				ftpFile.setName(fields.get(8));
			}
			catch (Exception ignored)
			{
				_log.debug("ADFileListParser: Failed to parse FTP line\n'" + line + "'");
			}
		}
		return ftpFile;
	}

	/*
	 * Read the next line from the specified file.
	 */
	public String readNextEntry(BufferedReader bufferedReader) throws IOException
	{
		// Returns null at the end of the stream.
		return bufferedReader.readLine();
	}

	/**
	 * This method allows you to mess with the FTP listing before you attempt to
	 * parse it.
	 * 
	 * @param list
	 *            List of unparsed lines.
	 * 
	 * @return List of lines. It's the same list passed in, which is unmodified
	 *         in this implementation.
	 */
	public List<String> preParse(List<String> list)
	{
		return list;
	}

	private static final Logger _log = Logger.getLogger(ADFileListParser.class);
}
