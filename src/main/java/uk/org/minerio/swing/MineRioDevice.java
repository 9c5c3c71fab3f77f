/*
 * Represents a device site backed by an ini file, and can also be used as a drag-and-drop
 * Transferable of itself and as a labelled list item with an icon, text and tooltip. It can be
 * built from an existing file, or from a new file seeded from the shared MineRioDeviceDefaults. It
 * can also be built as a throwaway temp file for a bare host address, with the protocol split off
 * the address. Cameras are cached in the ini under the CACHED DATA section as semicolon-separated
 * comma records. loadCameras parses that record text, and saveCameras writes it and saves the
 * file.
 */
package uk.org.minerio.swing;

import fj.P;
import fj.P2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.IMineRioDevice;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.TranscodeProfiles;

public class MineRioDevice extends SiteInfo implements Transferable, IMineRioDevice {
	/**
	 * isDataFlavorSupported matches requests against this flavor, and getTransferDataFlavors
	 * offers it as the only flavor.
	 */
	public static final DataFlavor IMAGE_SERVER_DATA_FLAVOR = new DataFlavor(MineRioDevice.class, "MineRioDevice");
	/**
	 * Held only in memory, separate from the address kept by the superclass.
	 */
	private Host temporaryAddress;
	private MineRioDeviceDefaults mineRioDeviceDefaults;
	private Logger _log;
	private Icon _icon = null;
	
	public MineRioDevice(File iniFile) throws IOException {
		this(iniFile, false);
	}
	
	public MineRioDevice(File iniFile, boolean create) throws IOException {
		super(iniFile, create);
		// Only a newly created file is seeded from the shared defaults. When opening an existing
		// file, the values come from the file via the superclass.
		if (create) {
			mineRioDeviceDefaults = MineRioDeviceDefaults.getImageServerDefaults();
			setBandwidth(String.valueOf(mineRioDeviceDefaults.getBandwidth()));
			setImageFormat(mineRioDeviceDefaults.getImageFormat());
			setSingleScreenResolution(mineRioDeviceDefaults.getSingleScreenResolution());
			setQuadResolution(mineRioDeviceDefaults.getQuadResolution());
			setNWayResolution(mineRioDeviceDefaults.getNWayResolution());
			setReplayResolution(mineRioDeviceDefaults.getReplayResolution());
			setMultiMode(mineRioDeviceDefaults.getMultiMode());
			setShowDisconnectedCameras(mineRioDeviceDefaults.getShowDisconnectedCameras());
			setAlwaysShowTelemetryControls((mineRioDeviceDefaults.getAlwaysShowTelemetryControls()));			
			setDBProxy(mineRioDeviceDefaults.getDBProxy());
			setDatabaseLookupOption(mineRioDeviceDefaults.getDatabaseLookUpOption());
			setTelemetry(mineRioDeviceDefaults.getTelemetry());
			setStartCam(mineRioDeviceDefaults.getStartCam());
			setWanMode(mineRioDeviceDefaults.getWanMode());
			setDefaultTranscodeProfile(TranscodeProfiles.NO_TRANSCODING);
		}

		// Runs after the superclass has loaded the file, because the icon choice depends on
		// getSiteInfoType.
		setIcon();
	}

	public MineRioDevice(Host address, String name) throws IOException {
		// The file gets a sequence-numbered name in the temp directory, is created fresh, and is
		// deleted when the JVM exits.
		super(new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), MineRioDeviceDefaults.getNextTempFilename()), true);
		iniFile.deleteOnExit();		
		setName(name);		
		// An address without a recognised protocol prefix is stored as-is, with HTTP as its
		// protocol.
		P2<Protocol, String> protocolAndAddress = parseIntoProtocolAndAddress(Hosts.toString.f(address), Protocol.HTTP);
		setAddress(protocolAndAddress._2());
		setProtocol(protocolAndAddress._1());
		mineRioDeviceDefaults = MineRioDeviceDefaults.getImageServerDefaults();
		setBandwidth(String.valueOf(mineRioDeviceDefaults.getBandwidth()));
		setImageFormat(mineRioDeviceDefaults.getImageFormat());
		setSingleScreenResolution(mineRioDeviceDefaults.getSingleScreenResolution());
		setQuadResolution(mineRioDeviceDefaults.getQuadResolution());
		setNWayResolution(mineRioDeviceDefaults.getNWayResolution());
		setReplayResolution(mineRioDeviceDefaults.getReplayResolution());
		setMultiMode(mineRioDeviceDefaults.getMultiMode());
		setShowDisconnectedCameras(mineRioDeviceDefaults.getShowDisconnectedCameras());
		setAlwaysShowTelemetryControls((mineRioDeviceDefaults.getAlwaysShowTelemetryControls()));
		setDBProxy(mineRioDeviceDefaults.getDBProxy());
		setDatabaseLookupOption(mineRioDeviceDefaults.getDatabaseLookUpOption());
		setTelemetry(mineRioDeviceDefaults.getTelemetry());
		setStartCam(mineRioDeviceDefaults.getStartCam());
		setWanMode(mineRioDeviceDefaults.getWanMode());
		setDefaultTranscodeProfile(TranscodeProfiles.NO_TRANSCODING);
		setIcon();
	}
	
	static P2<Protocol, String> parseIntoProtocolAndAddress(String address, Protocol defaultProtocol) {
		for (Protocol protocol: Protocol.values())
			if (address.toUpperCase(Locale.ENGLISH).startsWith(protocol.toString() + ':'))
				return P.p(protocol, address.substring(protocol.toString().length() + 1).replaceAll(Pattern.quote("//"), ""));
		return P.p(defaultProtocol, address);
	}
	
	/**
	 * Returns false, and logs the error, when the move throws IOException.
	 */
	public boolean renameTo(File newName) {
		try {
			IO.moveFile(iniFile, newName);
			return true;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error("", e);
			return false;
		}
	}
	
	/**
	 * Type 1 gets the circle icon and type 2 the square icon. Any other type leaves _icon null, so
	 * getIcon returns null.
	 */
	private void setIcon() {
		if (getSiteInfoType() == 1)
			_icon = new ServerIcon();
		else if (getSiteInfoType() == 2)
			_icon = new DecoderIcon();
	}

	private Logger getLog() {
    	if (_log == null)
    		_log = Logger.getLogger(MineRioDevice.class);
    	
    	return _log;
    }

	@Nullable
	public Camera[] loadCameras() {
		// A missing or empty value makes this method return null rather than an empty array.
		String cachedCameras = getParameter("CACHED DATA", "cameras");
		if (cachedCameras != null && !(cachedCameras.equals(""))) {
			StringTokenizer cameras = new StringTokenizer(cachedCameras, ";");
			Camera[] _cams = new Camera[cameras.countTokens()];
			for (int c = 0; c < _cams.length; c++) {
				String cameraToken = cameras.nextToken();
				StringTokenizer properties = new StringTokenizer(cameraToken, ",");
				String nm = "";
				int cl = c + 1;
				boolean cs;
				int ts = 1;
				int nbrTokens = properties.countTokens();
				// With four fields, the record is name, channel, connected flag and telemetry
				// status. Otherwise the name stays empty and the first field is read as the
				// channel, so "5,false,1" gives channel 5, not connected, telemetry 1.
				if (nbrTokens == 4) {
					nm = properties.nextToken();
				}
				try {
					// An unparsable channel falls back to the 1-based position of the record. A
					// missing channel field throws NoSuchElementException, which is not caught
					// here.
					cl = Integer.parseInt(properties.nextToken());
				} catch (NumberFormatException ex) {
					getLog().debug("Channel number format error : " + ex.getMessage());
				}
				try {
					// Boolean.valueOf returns true only for "true" in any case; any other text
					// reads as false.
					cs = Boolean.valueOf(properties.nextToken());
				}
				catch(NoSuchElementException exception) {
					Logger.getLogger(getClass()).error("", exception);
					// The record text is rethrown so the caller can see which entry was short. A
					// record with fewer than three fields also fails on the telemetry read below
					// with the same exception.
					throw new NoSuchElementException(cameraToken);
				}
				try {
					ts = Integer.parseInt(properties.nextToken());
				} catch (NumberFormatException ex) {
					getLog().debug("Telemetry status format error : " + ex.getMessage());
				}
				_cams[c] = new Camera(nm, cl, cs);
				_cams[c].setTelemetryStatus(ts);
			}
			return _cams;
		}
		return null;
	}

	public void saveCameras(@Nullable Camera[] cameras) {
		// A null or empty array returns without writing, so the previously cached cameras stay in
		// the file.
		if (cameras != null && cameras.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < cameras.length; c++) {
				sb.append(cameras[c].toCSVString());
				if (c < (cameras.length-1)) {
					sb.append(";");
				}
			}
			setParameter("CACHED DATA", "cameras", sb.toString());
			try {
				// A failed save is logged at debug level and not reported to the caller.
				save();
			} catch (IOException ex) {
				getLog().debug(ex.getMessage());
			}
		}
	}

	public Host getTemporaryAddress() {
		return temporaryAddress;
	}
	
	public void setTemporaryAddress(Host temporaryAddress) {
		this.temporaryAddress = temporaryAddress;
	}
	
	@Nullable
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor))
			return this;
		else
			return null;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor != null && flavor.equals(IMAGE_SERVER_DATA_FLAVOR);
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] supportedDataFlavors = new DataFlavor[1];
		supportedDataFlavors[0] = IMAGE_SERVER_DATA_FLAVOR;
		return supportedDataFlavors;
	}

	public Icon getIcon() {
		return _icon;
	}

	public String getText() {
		return getFriendlyName();
	}

	public String getToolTipText() {
		return Hosts.toString.f(getAddress());
	}

	/**
	 * Reports a 6 by 12 icon and draws three 6 by 6 outlines at vertical offsets 0, 3 and 6, so
	 * the outlines overlap.
	 */
	public static class DecoderIcon implements Icon {
		
       	private static final int width = 6;
    	private static final int height = 12;
    	/**
    	 * The colour is copied from a new JLabel when the icon is built, so a later look-and-feel
    	 * change does not alter it.
    	 */
    	private final Color color = new JLabel().getForeground();
    	
    	private static final int halfHeight=height/2;

		public int getIconHeight() {
			return height;
		}

		public int getIconWidth() {		
			return width;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(color);

			g2d.drawRect(x, y, width, width);
			g2d.drawRect(x, y+(halfHeight/2), width, width);
			g2d.drawRect(x, y+halfHeight, width, width);
		}
	}

	/**
	 * Uses the same geometry as DecoderIcon, but draws circles instead of squares.
	 */
	private static class ServerIcon implements Icon {

		private static final int width = 6;
    	private static final int height = 12;
    	private final Color color = new JLabel().getForeground();
    	    	
    	private static final int halfHeight=height/2;

		public ServerIcon() {
		}
    	
		public int getIconHeight() {
			return height;
		}

		public int getIconWidth() {		
			return width;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setColor(color);

			g2d.drawOval(x, y, width, width); 
			g2d.drawOval(x, y+(halfHeight/2), width, width);
			g2d.drawOval(x, y+halfHeight, width, width);
		}
	}
}
