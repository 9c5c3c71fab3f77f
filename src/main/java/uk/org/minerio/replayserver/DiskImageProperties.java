package uk.org.minerio.replayserver;

import java.text.DecimalFormat;

/**
 * DiskImage properties class holding file paths of .dat and .ini
 *
 */
public class DiskImageProperties {


    DiskImageProperties(){}

    /**
     * @return the vidcfgIniFIlePath
     */
    public String getVidcfgIniFIlePath() {
        return vidcfgIniFIlePath;
    }

    /**
     * @param aVidcfgIniFIlePath the vidcfgIniFIlePath to set
     */
    public void setVidcfgIniFIlePath(String aVidcfgIniFIlePath) {
        vidcfgIniFIlePath = aVidcfgIniFIlePath;
    }

    /**
     * @return the path of vidctrl.dat file
     */
    public String getVidCtrlFilePath() {
        return vidCtrlFilePath;
    }

    /**
     * @param aVidCtrlFilePath the Vidctrl.dat file path to set
     */
    public void setVidCtrlFilePath(String aVidCtrlFilePath) {
        vidCtrlFilePath = aVidCtrlFilePath;
    }

    /**
     * @return the isDiskImageDetected
     */
    public boolean isDiskImageDetected() {
        return isDiskImageDetected;
    }

    /**
     * @param aIsDiskImageDetected the isDiskImageDetected to set
     */
    public void setDiskImageDetected(boolean aIsDiskImageDetected) {
        isDiskImageDetected = aIsDiskImageDetected;
    }

    // String constants for Disk Image data
    public static final DecimalFormat fileNumberFormat = new DecimalFormat("00000");
    public static final String PAR_EXTENSION    = ".par";
    public static final String VID_EXTENSION    = ".vid";
    public static final String VIDCTRL_DOT_DAT  = "vidctrl.dat";
    public static final String DIRECTORY_NAME = "DIR";
    public static final String FILE_NAME      = "VID";


    /** VIDCFG.INI Document Location on disk image. */
    private String vidcfgIniFIlePath;
    private String vidCtrlFilePath;
    /**
     * Stays false until set explicitly; the two paths are null until set.
     */
    private boolean isDiskImageDetected = false;
}
