/*
 * Holds a single shared set of default display and configuration values, which MineRioDevice
 * copies into each newly created device file. The same class also hands out temp-file names and a
 * temp directory for devices built from bare addresses. Changing a value through a setter affects
 * every device created afterwards, since they all read the one instance. The temp directory falls
 * back to java.io.tmpdir whenever no valid directory has been set.
 */
package uk.org.minerio.swing;

import java.io.File;
import java.io.IOException;

import uk.org.minerio.control.SiteInfo;

public class MineRioDeviceDefaults {

	// image defaults
	private int bandwidth = 0;
	private String imageFormat = "mp4";
	private String singleScreenResolution = "hi";
	private String quadResolution = "med";
	private String sixWayResolution = "lo";
	private String nWayResolution = "lo";
	private String replayResolution = "hi";
	private String multiMode = "0";
	private boolean showDisconnectedCameras = false;
	private boolean alwaysShowTelemetryControls = false;
	private SiteInfo.SystemConfigMethod databaseLookUpOption;
	private int startCam = 1;
	private boolean wanMode = false;
	private static File tempMineRioDeviceDir = new File(System.getProperty("java.io.tmpdir"));

	/**
	 * The constructor is private, so this is the only instance, and every device reads from it.
	 */
	private static final MineRioDeviceDefaults _mineRioDeviceDefaults = new MineRioDeviceDefaults();
	private static int tempNameSequence = (int) (Integer.MAX_VALUE * Math.random());	// random start so temp filenames are unlikely to clash
	private SiteInfo.SystemConfigMethod telemetry;
	/**
	 * This field initialiser runs before the constructor body, which sets the other two
	 * config-method defaults from MineRioDevice constants.
	 */
	private SiteInfo.SystemConfigMethod dbproxy = MineRioDevice.DEFAULT_DBPROXY;

	private MineRioDeviceDefaults() {
		databaseLookUpOption = MineRioDevice.DEFAULT_DATABASE_LOOKUP_OPTION;
		telemetry = MineRioDevice.DEFAULT_TELEMETRY;
	}

	public static MineRioDeviceDefaults getImageServerDefaults() {
		return _mineRioDeviceDefaults;
	}

	/**
	 * Incrementing before returning means the first name uses the random start plus one. Passing
	 * Integer.MAX_VALUE wraps negative and is reset to 1, so the values stay positive.
	 */
	public static int getNextTempValue() {
		tempNameSequence++;
		if (tempNameSequence < 0)
			tempNameSequence = 1;
		return tempNameSequence;		
	}

	/**
	 * The field is null only after an invalid directory was passed to
	 * setTemporaryImageServerDirectory, and it is rebuilt from java.io.tmpdir on the next call.
	 */
	public static File getTempMineRioDeviceDir() {
		if (tempMineRioDeviceDir == null)
			tempMineRioDeviceDir = new File(System.getProperty("java.io.tmpdir"));

		return tempMineRioDeviceDir;
	}

	/**
	 * For example, a sequence value of 42 gives "temp_siteinfo_42.ini".
	 */
	public static String getNextTempFilename() {
		return "temp_siteinfo_" + getNextTempValue() + ".ini";
	}

	public static void setTemporaryImageServerDirectory(File directory) throws IOException {
		// A null, missing or non-directory argument clears the field instead of throwing, and the
		// getter restores the default later.
		if ( directory == null || !directory.exists() || !directory.isDirectory()) // if not actually set then use the tmp directory as default
			tempMineRioDeviceDir = null;
		else
			tempMineRioDeviceDir = directory;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public int getBandwidth() {
		return bandwidth;
	}

	public void setImageFormat(String imageFormat) {
		this.imageFormat = imageFormat;
	}

	public String getImageFormat() {
		return imageFormat;
	}

	public void setSingleScreenResolution(String singleScreenResolution) {
		this.singleScreenResolution = singleScreenResolution;
	}

	public void setQuadResolution(String quadResolution) {
		this.quadResolution = quadResolution;
	}

	public void setNWayResolution(String nWayResolution) {
		this.nWayResolution = nWayResolution;
	}

	public String getSingleScreenResolution() {
		return singleScreenResolution;
	}

	public String getQuadResolution() {
		return quadResolution;
	}

	public String getSixWayResolution() {
		return sixWayResolution;
	}

	public String getNWayResolution() {
		return nWayResolution;
	}

	public void setReplayResolution(String replayResolution) {
		this.replayResolution = replayResolution;
	}

	public String getReplayResolution() {
		return replayResolution;
	}

	public void setMultiMode(String multiMode) {
		this.multiMode = multiMode;
	}

	public String getMultiMode() {
		return multiMode;
	}

	public void setShowDisconnectedCameras(boolean showDisconnectedCameras) {
		this.showDisconnectedCameras = showDisconnectedCameras;
	}

	public boolean getShowDisconnectedCameras() {
		return showDisconnectedCameras;
	}

	public void setAlwaysShowTelemetryControls(boolean alwaysShowTelemetryControls) {
		this.alwaysShowTelemetryControls = alwaysShowTelemetryControls;
	}

	public boolean getAlwaysShowTelemetryControls() {
		return alwaysShowTelemetryControls;
	}

	public SiteInfo.SystemConfigMethod getDBProxy() {
		return dbproxy;
	}

	public void setDatabaseLookUpOption(SiteInfo.SystemConfigMethod databaseLookUpOption) {
		this.databaseLookUpOption = databaseLookUpOption;
	}

	public SiteInfo.SystemConfigMethod getDatabaseLookUpOption() {
		return databaseLookUpOption;
	}

	public void setTelemetry(SiteInfo.SystemConfigMethod telemetry) {
		this.telemetry = telemetry;
	}

	public SiteInfo.SystemConfigMethod getTelemetry() {
		return telemetry;
	}

	public void setStartCam(int startCam) {
		this.startCam = startCam;
	}

	public int getStartCam() {
		return startCam;
	}
	
	public void setWanMode(boolean wanMode) {
		this.wanMode = wanMode;
	}

	public boolean getWanMode() {
		return wanMode;
	}
}
