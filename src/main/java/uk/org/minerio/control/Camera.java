/*
 * Holds one camera's title, channel, enabled flag, telemetry status, channel pixel size and a raw
 * capabilities string, and can render itself as text or CSV. getCameraAR reads the capabilities
 * string, set beforehand through setCapabilities, as &-separated key=value pairs and reduces the
 * resolution and pixel aspect it finds to either 16:9 or 4:3. Only the telemetry status accessors
 * are synchronized; the other fields are read and written without locking.
 */
package uk.org.minerio.control;

import java.io.Serializable;

/**
 * A simple object for handling and passing camera information
 */
public final class Camera implements Serializable
{
	/**
	 * Telemetry codes kept in telemetryStatus and written as plain numbers into the CSV form; a
	 * new camera starts at UNKNOWN.
	 */
	public static final int TELEMETRY_STATUS_UNKNOWN = 0;
	public static final int TELEMETRY_STATUS_DISABLED = 1;
	public static final int TELEMETRY_STATUS_ENABLED_COAX = 2;
	public static final int TELEMETRY_STATUS_ENABLED_SERIAL = 3;

	private static final int DEFAULT_CHAN_PIXEL_WIDTH = 320;
	private static final int DEFAULT_CHAN_PIXEL_HEIGHT = 256;

	/**
	 * Candidate width and height terms for getCameraAR, tried in array order, so 16 is tried
	 * before 4 and 9 before 3.
	 */
	private static final int[] ARW = { 16, 4 };
	private static final int[] ARH = { 9, 3 };

	private String dev_address;
	private String zero_Config_Address;
	private final String title;
	private String capabilities;
	private final int channel;
	private boolean enabled;
	private int telemetryStatus = TELEMETRY_STATUS_UNKNOWN;
	private int _chanPixelHeight = DEFAULT_CHAN_PIXEL_HEIGHT;
	private int _chanPixelWidth = DEFAULT_CHAN_PIXEL_WIDTH;


	public Camera(String title, int channel, boolean enabled)
	{
		this.title = title;
		this.channel = channel;
		this.enabled = enabled;
	}

	public Camera(String title, int channel, boolean enabled, String dev_address, String zero_config_address)
	{
		this(title, channel, enabled);
		this.dev_address = dev_address;
		this.zero_Config_Address = zero_config_address;
	}

	public String getDev_address()
	{
		return dev_address;
	}

	public String getZero_Config_address()
	{
		return zero_Config_Address;
	}

	public String getTitle()
	{
		return title;
	}

	public int getChannel()
	{
		return channel;
	}

	public void setEnabled(boolean onoff)
	{
		enabled = onoff;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setCapabilities(String capabilities)
	{
		this.capabilities = capabilities;
	}

	public synchronized void setTelemetryStatus(int telemetryStatus)
	{
		this.telemetryStatus = telemetryStatus;
	}

	public synchronized int getTelemetryStatus()
	{
		return telemetryStatus;
	}

	/**
	 * True for every status except DISABLED, including UNKNOWN, so a camera whose status was never
	 * set counts as enabled.
	 */
	public boolean isTelemetryEnabled()
	{
		return telemetryStatus != TELEMETRY_STATUS_DISABLED;
	}

	public void setChannelPixelWidth(int w)
	{
		_chanPixelWidth = w;
	}

	public int getChannelPixelWidth()
	{
		return _chanPixelWidth;
	}

	public void setChannelPixelHeight(int h)
	{
		_chanPixelHeight = h;
	}

	public int getChannelPixelHeight()
	{
		return _chanPixelHeight;
	}

	@Override
    public String toString()
	{
		return channel + "-" + title;
	}

	/**
	 * Fields in the order title, channel, enabled, telemetryStatus, for example "Gate,3,true,2"
	 * for a coax telemetry camera.
	 */
	public String toCSVString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(title);
		sb.append(',');
		sb.append(channel);
		sb.append(',');
		sb.append(enabled);
		sb.append(',');
		sb.append(telemetryStatus);
		return sb.toString();
	}

	public String getCameraAR()
	{
		final String hres = "hres=";
		final String vres = "vres=";
		final String ar = "pixel_aspect=";
		final String default_ar = "4:3";
		String[] pixAR;
		String result;
		int start;
		int end=0;
		int pixelARW=4;
		int pixelARH=3;
		int height=1;

		// Without a capabilities string, or without an hres value, the result is the default 4:3.
		if(this.capabilities==null)
			return default_ar;

		// Each value runs from just after its key to the next '&', or to the end of the string
		// when no '&' follows; a non-numeric value makes parseInt throw.
		start = this.capabilities.indexOf(hres);
		end = this.capabilities.indexOf("&",start+hres.length());

		if(start<0)
			return default_ar;
		else
			if(end>-1)
				result = this.capabilities.substring(start+hres.length(), end);
			else
				result = this.capabilities.substring(start+hres.length());

		int width = Integer.parseInt(result);

		start = this.capabilities.indexOf(vres);
		end = this.capabilities.indexOf("&",start+vres.length());

		if(start>-1)
		{
			if(end>-1)
				result = this.capabilities.substring(start+vres.length(), end);
			else
				result = this.capabilities.substring(start+vres.length());

			height = Integer.parseInt(result);
		}

		// A missing vres leaves height at 1, and a missing pixel_aspect leaves the pixel ratio at
		// 4:3; when present it is read as two integers around a colon.
		start = this.capabilities.indexOf(ar);
		end = this.capabilities.indexOf("&",start+ar.length());

		if(start>-1)
		{
			if(end>-1)
				result = this.capabilities.substring(start+ar.length(), end);
			else
				result = this.capabilities.substring(start+ar.length());

			pixAR = result.split(":");
			pixelARW = Integer.parseInt(pixAR[0]);
			pixelARH = Integer.parseInt(pixAR[1]);
		}

		// The resolution is scaled by the pixel ratio; with hres=1920, vres=1080 and
		// pixel_aspect=1:1, crudeAR is 1, arW is 1920 and arH is 1080.
		int crudeAR = width/height;
		int arW = width * pixelARW;
		int arH = height * pixelARH * crudeAR;
		int arHdiv = 3;
		int arWdiv = 4;

		// Takes the first height term that divides arH exactly; 1080 % 9 is 0, so arHdiv becomes
		// 9, and if neither term divides it, it stays 3.
		for(int arh: ARH)
			if(arH % arh == 0)
			{
				arHdiv = arh;
				break;
			}

		boolean widthMatched = false;
		// The width term must equal arW divided by arH / arHdiv in integer arithmetic; 1920 /
		// (1080 / 9) = 16 matches, giving 16:9, while the same resolution at the default 4:3 pixel
		// ratio gives 7680 / 360 = 21, matches nothing, and falls back to 4:3.
		if(arH / arHdiv != 0)
			for(int arw: ARW)
				if(arW / (arH / arHdiv) == arw)
				{
					arWdiv = arw;
					widthMatched = true;
					break;
				}

		// A height term with no matching width term falls back to 4:3.
		if(!widthMatched)
			arHdiv = 3;

		return String.valueOf(arWdiv)+":"+String.valueOf(arHdiv);
	}
}
