/*
 * Answers a vparts request on a client socket with a listing of the partition files the master
 * index holds for a time window, either as a JavaScript program that fills a partition_data array
 * or as CSV lines. run parses the ampersand-separated parameters into the instance fields, turns
 * start time, range and list length into a start and finish time, and writes the HTTP header and
 * JavaScript prelude. It then writes one entry per file and, for JS, the closing length and
 * return. Entry times come from a disk-image control file when the replay thread reports a disk
 * image, and otherwise from loading each partition.
 */
package uk.org.minerio.replayserver;

import fj.data.Option;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.util.Integers;
import uk.org.minerio.util.Strings;

class VpartsCGI extends Thread implements HttpHeaders
{
	private Logger log = Logger.getLogger(VpartsCGI.class);

	/**
	 * Prefixes are matched case-insensitively and only when a value follows them; unrecognised
	 * parameters are ignored.
	 */
	private static final String MODE = "MODE=";
	private static final String TIME = "TIME=";
	private static final String RANGE = "RANGE=";
	private static final String WATERMARK = "WATERMARK=";
	private static final String WMARKSTEP = "WMARKSTEP=";
	private static final String FORMAT = "FORMAT=";
	private static final String LISTLENGTH = "LISTLENGTH=";
	private static final String PATHSTYLE = "PATHSTYLE=";

	private static final String MODE_PROTECT = "PROTECT";
	private static final String MODE_REINITIALISE = "REINITIALISE";
	private static final String FORMAT_JS = "JS";
	private static final String FORMAT_CSV = "CSV";

	/**
	 * The raw query string; when it is null, run writes nothing and leaves the socket open.
	 */
	private final String CGI;
	private final Socket client;
	private final MasterIndexFile index;
	/**
	 * Supplies the disk-image flag and control-file path that appendTimes reads.
	 */
	private final ReplayServerThread rsp;

	// the times for which the list should be generated.
	private long startTime = 0;
	/**
	 * Both are milliseconds since the epoch; calculateStartAndFinishTimes sets finishTime and may
	 * also rewrite startTime.
	 */
	private long finishTime = 0;

	// the range parameter supplied with the request. Default is 'forever'.
	private long range = Long.MAX_VALUE;

	// boolean indicating whether or not the watermark field should be
	// included in the listing to the client.
	private boolean watermark = false;

	// requested level of granularity in the calculation and representation
	// of the watermark field.
	private int wmarkstep = 1;

	// requested output format: JS or CSV.
	private String format = FORMAT_JS;

	// maximum number of entries requested by the listlength parameter.
	private int listlength = 100;

	// the path style, specified as long or short with the pathstyle field.
	private boolean longPathStyle = false;

	public VpartsCGI(String CGI, Socket client, MasterIndexFile index, ReplayServerThread rsp)
	{
		this.CGI = CGI;
		this.client = client;
		this.index = index;
		this.rsp = rsp;
	}

	@Override public void run()
	{
		try
		{
			if (CGI != null)
			{
				DataOutputStream out;

				out = new DataOutputStream(new BufferedOutputStream(client.getOutputStream()));

				// Order matters: parsing must finish before the window is computed, and format and
				// longPathStyle must be set before the header is sent.
				parseCGI(CGI);

				calculateStartAndFinishTimes();

				// send HTTP header for a text file.
				sendHTTPHeader(out, this.longPathStyle);

				// retrieve list of matching files;
				PartitionFile[] files = this.index.getFilesCoveringTimePeriod(startTime, finishTime);

				// Example: a listlength of -3 with 10 files gives a count of 3 and sends array
				// indexes 9, 8 and 7 as positions 1 to 3; the long cast keeps Math.abs positive
				// even for Integer.MIN_VALUE.
				int count = (int) Math.min(files.length, Math.abs((long) listlength));
				for (int i = 0; i < count; i++)
				{
					sendIndexEntry(out, listlength < 0 ? files[files.length - 1 - i] : files[i], i + 1);
				}

				if (format.equals(FORMAT_JS))
				{
					out.writeBytes("\tthis.length = ");
					// Both branches write the same number, because count already equals
					// files.length whenever files.length is less than listlength.
					if (files.length < listlength)
					{
						out.writeBytes(String.valueOf(files.length));
					}
					else
					{
						out.writeBytes(String.valueOf(count));
					}

					out.writeBytes("\n\treturn this\n}\n\n");
				}

				// Closing the data stream flushes the buffered output before the socket closes;
				// the finally block closes the socket again whenever CGI is set, including after
				// an IOException.
				out.close();
				client.close();
				log.debug("ReplayServer:status Closed and  Number of files sent: " + files.length + " For Connection :" + CGI);
			}
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass()).error("", ex);

		}
		finally
		{
			try
			{
				if (CGI != null)
				{
					client.close();
				}
			}
			catch (IOException e)
			{
				Logger.getLogger(this.getClass()).error("", e);
			}
		}
	}

	/*
	 * This function sets the startTime and finishTime fields using the startTime, range, and listlength fields.
	 *
	 */
	private void calculateStartAndFinishTimes()
	{
		boolean forwards = listlength >= 0;

		if (forwards)
		{
			// With the default range of Long.MAX_VALUE the difference is zero or negative, so
			// finishTime becomes Long.MAX_VALUE instead of a wrapped sum; a startTime of 1,000,000
			// with a range of 3,600,000 gives 4,600,000.
			if (Long.MAX_VALUE - range - startTime > 0)
			{ // overflow protection
				finishTime = startTime + range;
			}
			else
			{
				finishTime = Long.MAX_VALUE;
			}

		}
		else
		{
			// if listlength is negative, we go backwards from the startTime
			// (or Long.MAX_VALUE if startTime is not set).
			if (startTime == 0)
			{ // non-set
				// A startTime of 0 means no TIME was given, so a backward listing ends at the
				// latest possible time.
				startTime = Long.MAX_VALUE;
			}

			finishTime = startTime;
			// Example: a startTime of 10,000 with a range of 3,600,000 gives -3,590,000, which is
			// clamped to 0; the default range puts the start at 0 for any non-negative startTime.
			startTime -= range;
			if (startTime < 0)
			{
				startTime = 0;
			}
		}
	}

	private void parseCGI(String CGI)
	{
		String param;

		// Splitting is only on '&', with no URL decoding; a repeated parameter overwrites the
		// earlier value.
		StringTokenizer params = new StringTokenizer(CGI, "&");
		param = null;
		while (params.hasMoreTokens())
		{
			param = params.nextToken();
			if (param.length() > MODE.length() && Strings.equalsIgnoreCase(param.substring(0, MODE.length()), MODE))
			{
				// no mode currently changes the response.
				param = param.substring(MODE.length());
				// Mode values are compared case-sensitively, and neither branch changes any state.
				if (param.equals(MODE_PROTECT))
				{
				}
				else if (param.equals(MODE_REINITIALISE))
				{
				}
				continue;
			}

			// takes either absolute time in seconds or a colon-separated time and date.
			if (param.length() > TIME.length() && Strings.equalsIgnoreCase(param.substring(0, TIME.length()), TIME))
			{
				startTime = extractTimeFromParam(param.substring(TIME.length()));
				continue;
			}

			if (param.length() > RANGE.length() && Strings.equalsIgnoreCase(param.substring(0, RANGE.length()), RANGE))
			{
				// RANGE is given in seconds and stored in milliseconds; the product is computed as
				// a long, so large values do not overflow int, while non-numeric text throws
				// NumberFormatException.
				range = Integer.parseInt(param.substring(RANGE.length())) * 1000L;
				continue;
			}

			if (param.length() > WATERMARK.length() && Strings.equalsIgnoreCase(param.substring(0, WATERMARK.length()), WATERMARK))
			{
				// Boolean.valueOf gives true only for "true" in any case; any other value turns
				// the watermark off.
				watermark = Boolean.valueOf(param.substring(WATERMARK.length()));
				continue;
			}

			if (param.length() > WMARKSTEP.length() && Strings.equalsIgnoreCase(param.substring(0, WMARKSTEP.length()), WMARKSTEP))
			{
				wmarkstep = Integer.parseInt(param.substring(WMARKSTEP.length()));
				continue;
			}

			if (param.length() > FORMAT.length() && Strings.equalsIgnoreCase(param.substring(0, FORMAT.length()), FORMAT))
			{
				param = param.substring(FORMAT.length());
				if (Strings.equalsIgnoreCase(param, FORMAT_CSV))
				{
					format = FORMAT_CSV;
				}
				else
				{ // anything other than CSV means JS
					format = FORMAT_JS;
				}
				continue;
			}

			if (param.length() > LISTLENGTH.length() && Strings.equalsIgnoreCase(param.substring(0, LISTLENGTH.length()), LISTLENGTH))
			{
				// A negative value lists files backwards from TIME; zero is mapped to no limit.
				listlength = Integer.parseInt(param.substring(LISTLENGTH.length()));
				if (listlength == 0)
				{ // this is the same as the maximum acceptable limit.
					listlength = Integer.MAX_VALUE;
				}
				continue;
			}

			if (param.length() > PATHSTYLE.length() && Strings.equalsIgnoreCase(param.substring(0, PATHSTYLE.length()), PATHSTYLE))
			{
				// Only LONG, in any case, selects long paths. No continue is needed because this
				// is the last check.
				this.longPathStyle = param.substring(PATHSTYLE.length()).toUpperCase().equals("LONG");
			}
		}
	}

	/*
	 * converts a String containing either seconds or a colon-separated time/date to milliseconds since the epoch
	 */
	private static long extractTimeFromParam(String param)
	{
		// Colon-separated text is read as hour, minute, second, day, month and year; fewer than
		// six fields make nextToken throw NoSuchElementException.
		if (param.contains(":"))
		{ // assume HH:MM:SS:DD:MM:YYYY format
			StringTokenizer values = new StringTokenizer(param, ":");
			int hour = Integer.parseInt(values.nextToken());
			int minute = Integer.parseInt(values.nextToken());
			int second = Integer.parseInt(values.nextToken());
			int day = Integer.parseInt(values.nextToken());
			// GregorianCalendar counts months from 0, so a month field of 1 becomes 0.
			int month = Integer.parseInt(values.nextToken()) - 1;
			int year = Integer.parseInt(values.nextToken());

			// The calendar uses the JVM default time zone, so the same text maps to different
			// epoch values in different zones.
			GregorianCalendar datetime = new GregorianCalendar(year, month, day, hour, minute, second);
			return datetime.getTime().getTime();
		}
		else
		{
			// A plain value is seconds, for example 90 becomes 90,000 ms; it must fit in an int.
			return Integer.parseInt(param) * 1000L;
		}
	}

	/**
	 * Sends the partial HTTP header for a vparts page to the client.
	 */
	private void sendHTTPHeader(DataOutputStream out, boolean longPaths) throws IOException
	{
		out.writeBytes("HTTP/1.0 200 Document follows");
		out.writeBytes("\r\n");
		out.writeBytes("Server: ADH-Web");
		out.writeBytes("\r\n");
		out.writeBytes("Content-type: ");
		out.writeBytes("text/plain");
		out.writeBytes("\r\n");
		out.writeBytes("\r\n");

		// The prelude leaves partition_data_array open; run adds the this[n] entries, this.length
		// and the closing brace.
		if (format.equals(FORMAT_JS))
		{ // send header for JScript player
			out.writeBytes("var partition_data = new partition_data_array();\n\n");
			// Long paths drop the realm_path parameter, matching sendIndexEntry, which then passes
			// one path string instead of a realm and a name.
			out.writeBytes(longPaths ? "function partition_data_entry(filename, start_time, " : "function partition_data_entry(realm_path, filename, start_time, ");
			out.writeBytes("end_time, expiry_time, n_entries, cam_mask, watermark )\n{\n");
			if (!longPaths)
			{
				out.writeBytes("\tthis.realm = realm_path;\n");
			}
			out.writeBytes("\tthis.file = filename;\n");
			out.writeBytes("\tthis.start_time = start_time;\n");
			out.writeBytes("\tthis.end_time = end_time;\n");
			out.writeBytes("\tthis.expiry_time = expiry_time;\n");
			out.writeBytes("\tthis.n_entries = n_entries;\n");
			out.writeBytes("\tthis.cam_mask = cam_mask;\n");
			out.writeBytes("\tthis.watermark = watermark;\n");
			out.writeBytes("\treturn this;\n}\n\n");

			out.writeBytes("function partition_data_array()\n{\n");
			out.writeBytes("\tthis.length = 0;\n");
		}
	}

	private void sendIndexEntry(DataOutputStream out, PartitionFile partition, int position) throws IOException
	{
		StringBuffer sb = new StringBuffer();

		sb.ensureCapacity(512);

		// A CSV line holds the position, then either 0, partition number and absolute path (long
		// style) or realm and name, then times in seconds, entry count, mask and an optional
		// watermark.
		if (format.equals(FORMAT_CSV))
		{
			sb.append(position);
			sb.append(", ");

			if (longPathStyle)
			{
				sb.append("0, ");
				String pName = partition.getName();
				int pNumber = 0;
				// The partition number is taken from characters 3 to 7 of the name, so
				// "abc00042.dat" gives 42; shorter names or non-numeric text give 0.
				if (pName.length() > 8)
				{
					try
					{
						pNumber = Integer.parseInt(pName.substring(3, 8));
					}
					catch (NumberFormatException nfe)
					{
					} // pNumber is already 0
				}
				sb.append(pNumber);
				sb.append(", ");
				sb.append(partition.getAbsolutePath());
			}
			else
			{
				sb.append(partition.getRealm());
				sb.append(", ");
				sb.append(partition.getName());
			}

			sb.append(", ");
			appendTimes(sb, partition, rsp);
			appendBitmask(sb, partition, false);

			if (watermark)
			{
				sb.append(", ");
				sb.append(partition.getWatermark(wmarkstep));
			}
			sb.append("\n");
		}
		else
		{
			// Example with the watermark off: this[1] = new partition_data_entry("realm", "name",
			// 10, 20, 30, 4, 5, ""); the last string stays empty.
			sb.append("\tthis[");
			sb.append(position);
			sb.append("] = new partition_data_entry(");
			sb.append("\"");
			if (longPathStyle)
			{
				sb.append(partition.getAbsolutePath());
			}
			else
			{
				sb.append(partition.getRealm());
				sb.append("\", \"");
				sb.append(partition.getName());
			}

			sb.append("\", ");
			appendTimes(sb, partition, rsp);
			appendBitmask(sb, partition, true);
			sb.append(", \"");

			if (watermark)
			{
				sb.append(partition.getWatermark(wmarkstep)); // no watermark padding is applied here
			}

			sb.append("\");\n");
		}
		out.writeBytes(sb.toString());
	}

	private static void appendTimes(StringBuffer sb, PartitionFile partition, ReplayServerThread rsp) throws IOException
	{
		long fistTimeDate = 0;
		long lastTimeDate = 0;
		long expiryTime = 0;
		int numberOfEntries = 0;

		boolean dikImageReadSuccess = false;

		if (rsp.isDiskImage())
		{
			BufferedReader in = null;
			try
			{
				// The file number is the five characters before a four-character extension, so a
				// name ending in "00002.dat" gives 2.
				Option<Integer> fileNumber = Integers.parseInt(partition.getName().substring(partition.getName().length() - 9, partition.getName().length() - 4));
				int fileCounter = 0;
				in = new BufferedReader(new FileReader(new File(rsp.getDiskImageVidCtrlFile())));
				String firstEntry = in.readLine().trim();
				// The first comma field of the control file's first line is taken as the number of
				// entries.
				Option<Integer> numberOfEntry = Integers.parseInt(firstEntry.split(",")[0].trim());
				// skip lines until the entry for this partition file is reached
				do
				{
					// Trace for file number 2 with 5 entries: three lines after the header are
					// skipped and fileCounter stops at 2, so the entry is the fifth line; file
					// number 0 skips one line and reads the third.
					in.readLine();
				}
				while (fileCounter < fileNumber.some() && fileCounter++ < numberOfEntry.some());
				// A file number above the entry count leaves the counter one past the count (7
				// with 5 entries stops at 6), so the partition is loaded instead.
				if (fileCounter == fileNumber.some())
				{
					String[] stringArray = in.readLine().trim().split(",");
					// Control-file values are divided by 1000 exactly as the values read from the
					// partition below are.
					fistTimeDate = Long.parseLong(stringArray[0].trim()) / 1000;
					lastTimeDate = Long.parseLong(stringArray[1].trim()) / 1000;
					expiryTime = Long.parseLong(stringArray[2].trim()) / 1000;
					numberOfEntries = Integers.parseInt(stringArray[3].trim()).some();
					dikImageReadSuccess = true;
				}

			}
			catch (FileNotFoundException e)
			{
				Logger.getLogger(VpartsCGI.class).error("", e);
			}
			catch (IOException e)
			{
				Logger.getLogger(VpartsCGI.class).error("", e);
			}
			catch (NumberFormatException e)
			{
				Logger.getLogger(VpartsCGI.class).error("", e);
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (IOException e)
				{
					Logger.getLogger(VpartsCGI.class).error("", e);
				}
			}
		}

		// Any failure above, such as a missing control file or a malformed number, is only logged
		// and falls back to this path.
		if (!dikImageReadSuccess)
		{

			try
			{
				// load must come before the getters, and unload runs in finally so the partition
				// is released even if a getter throws; a load failure escapes as an unchecked
				// RuntimeException.
				partition.load();
			}
			catch (IOException e)
			{
				// Don't really know what to do here, can't just ignore
				// this but we don't know what can go wrong
				throw new RuntimeException(e);
			}

			try
			{
				fistTimeDate = partition.getFirstDataTime() / 1000;
				lastTimeDate = partition.getLastDataTime() / 1000;
				expiryTime = partition.getExpiryTime() / 1000;
				numberOfEntries = partition.getNumberOfEntries();
			}
			finally
			{
				partition.unload();
			}
		}
		sb.append(fistTimeDate);
		sb.append(", ");
		sb.append(lastTimeDate);
		sb.append(", ");
		sb.append(expiryTime);
		sb.append(", ");
		// The trailing separator leaves the bitmask as the next field, so appendBitmask must be
		// called right after this.
		sb.append(numberOfEntries);
		sb.append(", ");
	}

	private void appendBitmask(StringBuffer sb, PartitionFile partition, boolean padWithZeros) throws IOException
	{
		if (longPathStyle)
		{
			sb.append("0x");
			// Example: a mask of 5 gives "0x0000000000000005" when padded for JS and "0x5" in CSV;
			// short path style writes the mask in decimal instead.
			final String cameraMask = Long.toHexString(partition.getVideoBitmask());
			if (padWithZeros)
			{
				for (int i = 16; i > cameraMask.length(); i--)
				{
					sb.append("0");
				}
			}
			sb.append(cameraMask);
		}
		else
		{
			sb.append(partition.getVideoBitmask());
		}
	}
}
