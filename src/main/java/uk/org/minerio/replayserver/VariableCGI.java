package uk.org.minerio.replayserver;

import fj.data.Either;
import fj.data.Option;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import uk.org.minerio.io.file.FileCorruptException;
import uk.org.minerio.io.file.IMasterIndexFile;

/**
 * Responds to variable.cgi requests. There are two modes; either accepting a variable name, or a "varlist" -- a
 * comma-separated list of variable names (no spaces, else they get included in the name!).
 *
 * A single variable is answered with its value only; a varlist is answered with name=value\n for each name.
 */
class VariableCGI extends Thread implements Callable<String>
{
	private static final String C_TITLE = "c_title[]";
	private static final String LIVE_CAM = "live_cam[]";
	private static final String SYS_CAMS = "sys_cams";
	private static final String RELAY_CLOSE64 = "relay_close64";
	private static final String RELAY_CLOSE64_RESPONSE = "0 ,0";
	private static final String VMD_ENABLE = "vmd_enable[]";
	private static final String VMD_ENABLE_RESPONSE = "0 ,0";
	private static final String VMD_CHANNELS = "vmd_channels";
	private static final String VMD_CHANNELS_RESPONSE = "0";
	private static final String AUD_CHANS = "aud_chans";
	private static final String COAX_TELM_ENABLE_MASK = "coax_telm_enable_mask[]";
	private static final String RS485_TELM_ENABLE_MASK = "rs485_telm_enable_mask[]";
	private static final String CHANNEL_HORIZONTAL_PIXEL_RES = "va_horizontal_resolution[]";
	private static final String CHANNEL_VERTICAL_PIXEL_RES = "va_vertical_resolution[]";
	private static final String RELAY_CONTACTS = "relay_contacts[]";
	private static final String TELM_PORT = "telm_port";
	private static final String COAX_TELM_ENABLE_MASK_RESPONSE = "0 ,0";
	private static final String RS485_TELM_ENABLE_MASK_RESPONSE = "0 ,0";
	private static final String CURRENT_JULIAN = "current_julian";
	private static final String HAS_RTC = "has_rtc";
	private static final String UTC_OFFSET = "utc_offset";
	private static final String UNDEFINED = "Undefined";
	private static final String AUD_FEATURES = "aud_features";

	private String cgi = null;
	private final Option<Either<Variable, Varlist>> toReturn;
	private IMasterIndexFile index = null;
	// The stream to the client
	private final PrintStream client;

	public VariableCGI(String cgi, PrintStream client, IMasterIndexFile index)
	{
		this.cgi = cgi;
		this.client = client;
		this.index = index;
		// The request is parsed once here, so call() can be run repeatedly without parsing again.
		this.toReturn = this.parseCGI();
	}

	@Override public void run()
	{
		DataOutputStream out = new DataOutputStream(client);
		try
		{
			out.writeBytes("HTTP/1.0 200 Document follows");
			out.writeBytes("\r\n");
			out.writeBytes("Server: ADH-Web");
			out.writeBytes("\r\n");
			out.writeBytes("Content-type: ");
			out.writeBytes("text/plain");
			out.writeBytes("\r\n");
			out.writeBytes("\r\n");

			// The headers are already written, so the status stays 200 whatever the body contains.
			String result = this.call();
			out.writeBytes(result);
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass()).error("", ex);

		}
		finally
		{
			try
			{
				out.flush();
			}
			catch (IOException e)
			{
				Logger.getLogger(this.getClass()).error("", e);
			}
			try
			{
				out.close();
			}
			catch (IOException e)
			{
				Logger.getLogger(this.getClass()).error("", e);
			}
			client.close();
		}
	}

	static int getAudFeatures(long audioBitmask)
	{
		// This only logs. The checks below still run, and any mask with low bits set above 0x3
		// gives 1.
		if ((audioBitmask & ~0xffff_ffffL) != 0 && (audioBitmask & 0xffff_ffffL) != 0)
		{
			Logger.getLogger(VariableCGI.class).error("Cannot have audio channels in the low 32 bits and in the high ones, as that makes it undefined whether we have camera-associated audio or not.");
		}

		// 0x1 is mono, and 0x3 is stereo: no camera-associated audio features are reported for these.
		if (audioBitmask <= 0x3)
		{
			// A mask with bit 63 set is negative as a long, so it also returns 0 here.
			return 0;
		}
		else if ((audioBitmask & 0xffff_ffffL) != 0)
		{
			// Audio channels in the low 32 bits are treated as "camera associated audio".
			return 1;
		}
		else
		{
			// Only high-32-bit channels are set, e.g. 0x1_0000_0000 gives 0.
			return 0;
		}
	}

	/**
	 * Parses the CGI for either a single variable request or a list of names.
	 *
	 * @return the requested variable or varlist, or none if the request could not be parsed
	 */
	private Option<Either<Variable, Varlist>> parseCGI()
	{
		// Now process this, handling either list or single variables.
		StringTokenizer st = new StringTokenizer(cgi, "=");
		// StringTokenizer skips empty tokens, so "variable=" gives 1 token and "a=b=c" gives 3;
		// both are rejected.
		if (st.countTokens() != 2)
		{
			// Invalid CGI request.
			return Option.none();
		}

		String leftSide = st.nextToken();
		// This is a substring test, so any key containing "varlist" is treated as a list, even one
		// that also contains "variable".
		if (leftSide.contains("variable") && !leftSide.contains("varlist"))
		{
			// Single variable.
			return Option.some(Either.left(new Variable(st.nextToken().trim().toLowerCase(Locale.ENGLISH))));
		}
		else if (leftSide.contains("varlist"))
		{
			// We have a list
			return Option.some(Either.right(new Varlist(st.nextToken().trim().toLowerCase(Locale.ENGLISH).split(","))));
		}
		else
		{
			// Syntax error in details.
			return Option.none();
		}
	}

	@Override public String call() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		// The Option yields zero or one element, so an unparsed request produces an empty body.
		for (Either<Variable, Varlist> variableOrVarlist : this.toReturn)
		{
			// Only the side present in the Either iterates; the other loop runs zero times.
			for (Variable variable : variableOrVarlist.left())
			{
				// A single variable is answered with its bare value: no name and no trailing
				// newline.
				out.write(this.getVariable(variable.getName()).getBytes("UTF-8"));
			}
			for (Varlist varlist : variableOrVarlist.right())
			{
				for (String var : varlist.getNames())
				{
					// Names are lowercased already, because parseCGI folds them with
					// Locale.ENGLISH to match the constants.
					out.writeBytes(var);
					out.writeBytes("=");
					out.write(this.getVariable(var).getBytes("UTF-8"));
					out.writeBytes("\n");
				}
			}
		}
		return new String(baos.toByteArray(), "UTF-8");
	}

	/**
	 * Retrieves the value (as a String) of the variable requested.
	 */
	private String getVariable(final String variable) throws IOException
	{
		if (variable.equals(C_TITLE))
		{
			final String[] cameraTitles;
			try
			{
				cameraTitles = this.index.getTitles();
			}
			catch (FileCorruptException ex)
			{
				// An unreadable index is answered with "Undefined" rather than failing the
				// request.
				return UNDEFINED;
			}

			// Titles are quoted and comma-joined, e.g. {Front, Back} gives "Front","Back". No
			// titles gives a single default camera.
			if (cameraTitles.length > 0)
			{
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < cameraTitles.length; i++)
				{
					if (i > 0)
					{
						builder.append(",");
					}
					builder.append("\"");
					builder.append(cameraTitles[i]);
					builder.append("\"");
				}
				return builder.toString();
			}
			else
			{
				return "\"Camera 1\"";
			}
		}
		else if (variable.equals(LIVE_CAM))
		{
			StringBuilder liveCamResponse = new StringBuilder();
			// First return value is channels 1-32, second value is channels 33-64, split out according to our
			// bitmask and written as decimal integers.
			long videoBitmask = this.index.getVideoBitmask();
			// Grab bottom 32 bits
			int lsInt = (int) (videoBitmask & ~0x00);
			// Shift down, grab next 32 bits
			int msInt = (int) ((videoBitmask >> 32) & ~0x00);
			if (lsInt == 0)
			{
				// always report camera 1 as live, even if there is only data for higher channels in the index.
				lsInt = 1;
			}
			liveCamResponse.append(lsInt);
			liveCamResponse.append(" ,");
			liveCamResponse.append(msInt);
			return liveCamResponse.toString();
		}
		else if (variable.equals(SYS_CAMS))
		{
			return String.valueOf(this.index.getNumberOfSystemCameras());
		}
		else if (variable.equals(RELAY_CLOSE64))
		{
			return RELAY_CLOSE64_RESPONSE;
		}
		else if (variable.equals(VMD_ENABLE))
		{
			return VMD_ENABLE_RESPONSE;
		}
		else if (variable.equals(VMD_CHANNELS))
		{
			return VMD_CHANNELS_RESPONSE;
		}
		else if (variable.equals(AUD_CHANS))
		{
			// Report the number of audio channels held in the index.
			return String.valueOf(this.index.getNumberOfAudioChannels());
		}
		else if (variable.equals(COAX_TELM_ENABLE_MASK))
		{
			return COAX_TELM_ENABLE_MASK_RESPONSE;
		}
		else if (variable.equals(RS485_TELM_ENABLE_MASK))
		{
			return RS485_TELM_ENABLE_MASK_RESPONSE;
		}
		else if (variable.equals(CURRENT_JULIAN))
		{
			// This is whole seconds since the epoch; integer division truncates.
			return String.valueOf(System.currentTimeMillis() / 1000);
		}
		else if (variable.equals(HAS_RTC))
		{
			return UNDEFINED;
		}
		else if (variable.equals(UTC_OFFSET))
		{
			// Integer division truncates toward zero, e.g. -1500 gives -1.
			int offset = this.index.getFirstUTCOffset() / 1000;
			return String.valueOf(offset);
		}
		else if (variable.equals(CHANNEL_HORIZONTAL_PIXEL_RES))
		{
			return UNDEFINED;
		}
		else if (variable.equals(CHANNEL_VERTICAL_PIXEL_RES))
		{
			return UNDEFINED;
		}
		else if (variable.equals(RELAY_CONTACTS))
		{
			return UNDEFINED;
		}
		else if (variable.equals(TELM_PORT))
		{
			return UNDEFINED;
		}
		// Nonstandard variables afterwards
		else if (variable.equals(AUD_FEATURES))
		{
			return String.valueOf(getAudFeatures(this.index.getAudioBitmask()));
		}
		else
		{
			// Unknown names still get a value, so a varlist answers one line per requested name.
			Logger.getLogger(this.getClass()).error("WARNING: Unable to respond to variable.cgi request for " + variable);
			return UNDEFINED;
		}
	}

}
