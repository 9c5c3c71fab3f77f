/*
 * Reads and writes one site's settings in the SITEINFO section of an ini file, using IniFile's
 * getParameter and setParameter. It also finds the site's side files (plan image, info text,
 * button folder) in the directory that holds that file. Most getters turn a missing key into an
 * empty string or a fixed default. Several resolution and image-format getters rewrite legacy
 * values in place, so later reads see the current form. The constructor classifies the site once
 * as image server or decoder, and passwords are written only in encrypted form but read back from
 * either key.
 */
package uk.org.minerio.control;

import fj.F;
import fj.data.Option;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.io.IniFile;
import uk.org.minerio.io.file.ControlButtonData;
import uk.org.minerio.io.file.ControlButtonReader;
import uk.org.minerio.swing.JImageServerPropertiesDialog;
import uk.org.minerio.swing.Protocol;
import uk.org.minerio.util.DesEncrypter;
import uk.org.minerio.util.Strings;

/**
 * The purpose of this class is to hide the implementation details of the
 * underlying IniFile.
 * 
 */
public class SiteInfo extends IniFile {

    /**
     * Site kinds returned by getSiteInfoType. TYPE_UNKNOWN is held only until the constructor
     * calls setSiteInfoType, which always picks one of the other two.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_IMAGE_SERVER = 1;
    public static final int TYPE_DECODER = 2;
    
    /**
     * Values of the type key. Only TYPE_VIDEO_CODEC is compared in this class, in setSiteInfoType.
     */
    public static final String TYPE_VIDEO_SERVER = "SERVER";
    public static final String TYPE_VIDEO_CODEC = "CODEC";
    public static final String TYPE_REMOTE_PC = "PC";
    
    /**
     * Only SECTION_SITEINFO is read or written by the methods here.
     */
    public static final String SECTION_SITEINFO = "SITEINFO";
    public static final String SECTION_BACKUP = "BACKUP";
    public static final String SECTION_CACHE = "CACHED DATA";
    
    /**
     * Key names in the SITEINFO section. Each getter below reads one of these and its setter
     * writes the same key, so renaming a constant changes which ini entry is used.
     */
    public static final String KEY_TYPE = "type";
	public static final String KEY_DECODER_COMMAND_TYPE = "DecoderCommandType";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_SITEID = "siteid";
    public static final String KEY_SITEPLAN = "siteplan";
    public static final String KEY_SITETEXT = "sitetext";
    public static final String KEY_USERID = "userid";
    public static final String KEY_PASSWORD = "password";
    /**
     * Holds the password encrypted by mangle. KEY_PASSWORD holds a plain one, which getPassword
     * prefers when it is non-empty.
     */
    public static final String KEY_CYPHERPASSWORD = "epassword";
    public static final String KEY_WANMODE = "wanmode";
    public static final String KEY_CODEC = "codec";
    public static final String KEY_CODECCHAN = "codecchan";
    public static final String KEY_BANDWIDTH = "bandwidth";
    public static final String KEY_STARTCAM = "startcam";
    public static final String KEY_SINGLERES = "singleres";
    public static final String KEY_QUADRES = "quadres";
    public static final String KEY_SIXWAYRES = "sixwayres";
    public static final String KEY_NWAYRES = "nwayres";
    public static final String KEY_MAXPLAYBACKLAYOUT = "maxplaybacklayout";
    public static final String KEY_REPRES = "repres";
    public static final String KEY_MULTIMODE = "multimode";
    public static final String KEY_IMAGEFORMAT = "imageformat";
    public static final String KEY_APPEND_ALWAYS = "appendstring";
    public static final String KEY_APPEND_TO_HI_RES = "hiappendstring";
    public static final String KEY_APPEND_TO_MED_RES = "medappendstring";
    public static final String KEY_APPEND_TO_LOW_RES = "lowappendstring";
    public static final String KEY_SHOW_DISCONNECTED_CAMERAS = "showDisconnectedCameras";
    public static final String KEY_BLOWFISH_KEYFILE = "blowfishKeyfile";
    public static final String KEY_ALWAYS_SHOW_TELEMETRY_CONTROLS = "alwaysShowTelemetryControls";
    public static final String KEY_DATABASE_LOOKUP_OPTION = "databaseLookup";
    public static final String KEY_DEFAULT_TRANSCODE_PROFILE = "defaultTranscodeProfile";
    
    public static final String KEY_CAMERAS = "cameras";
    public static final String KEY_AUDIO_MAPPING = "audioMapping";

    public static final int NUM_CAMERA_TOKENS = 4;
    
    /**
     * Multi-screen layout codes kept as strings. getMultiMode and setMultiMode pass values through
     * without checking them against these.
     */
    public static final String MULTIMODE_FULL = "0";
    public static final String MULTIMODE_QUAD = "1";
    public static final String MULTIMODE_9_WAY = "2";
    public static final String MULTIMODE_16_WAY = "3";
    
    /**
     * Current image-format values. getImageFormat rewrites the legacy names "mjpeg" and "mpeg4" to
     * these.
     */
    public static final String IMAGEFORMAT_MJPEG = "jfif";
    public static final String IMAGEFORMAT_MPEG4 = "mp4";

    /**
     * Resolution values stored by the resolution setters. The getters also map the legacy codes
     * "1", "2" and "3" to hi, med and lo.
     */
    public static final String RESOLUTION_HI = "hi";
    public static final String RESOLUTION_MED = "med";
    public static final String RESOLUTION_LOW = "lo";
    
    /**
     * The dbproxy, telemetry, separate-connection and database-lookup keys store the ordinal of
     * one of these values. Reordering or inserting constants therefore changes what existing files
     * mean: "1" reads as SQL only while SQL is second.
     */
    public enum SystemConfigMethod { AUTO_DETECT, SQL, TRADITIONAL };

    /**
     * Stores an ordinal of SystemConfigMethod, read back by getDBProxy.
     */
    public static final String KEY_DBPROXY = "dbproxy";
    
    public static final String KEY_TELEMETRY = "telemetry";
    
    public static final String KEY_SEPARATE_CONNECTION_PER_SEGMENT = "separateConnectionPerSegment";
    // KEY_SEPARATE_CONNECTION_PER_SEGMENT has three options AUTO_DETECT, SQL & TRADITIONAL

    public static final SystemConfigMethod DEFAULT_DBPROXY = SystemConfigMethod.AUTO_DETECT;
    
    /**
     * Returned when the matching key is absent from the file.
     */
    public static final SystemConfigMethod DEFAULT_DATABASE_LOOKUP_OPTION = SystemConfigMethod.AUTO_DETECT;
    
    public static final SystemConfigMethod DEFAULT_TELEMETRY = SystemConfigMethod.AUTO_DETECT;
    
    public static final SystemConfigMethod DEFAULT_KEY_SEPARATE_CONNECTION_PER_SEGMENT = SystemConfigMethod.AUTO_DETECT;
    

    /**
     * Base name tried for the site text file, as written and in lower case, with .txt tried before
     * .rtf.
     */
    private static final String SITEINFO_DEFAULT_FILE = "Siteinfo";
    private static final String RTF_FILE_EXTENSION = ".rtf";
    private static final String TXT_FILE_EXTENSION = ".txt";

    private static final Logger log = Logger.getLogger(SiteInfo.class);

    private static final String EMPTY_STRING = "";

    /**
     * Adapts a path string to a File so getBlowfishKeyfile can map the optional key value with
     * Option.map.
     */
    private final F<String, File> newFile = new F<String, File>() {
        @Override
        public File f(String s) {
            return new File(s);
        }
    };

    /**
     * Set once by the constructor; later changes to the type, codec or channel keys do not update
     * it.
     */
    private int siteInfoType = TYPE_UNKNOWN;

    /**
     * Creates a new instance of SiteInfo.
     * 
     * @param iniFile
     *            The SiteInfo ini file.
     * @param create
     *            If true, the file will be created if it does not exists.
     */
    public SiteInfo(File iniFile, boolean create) throws IOException {
        // setSiteInfoType reads parameters through the superclass, so it must run after the
        // superclass constructor.
        super(iniFile, create);
        setSiteInfoType();
    }

    public int getSiteInfoType() {
        return siteInfoType;
    }

    public String getType() {
        // Not trimmed, unlike codec and channel, so only an exact "CODEC" matches in
        // setSiteInfoType.
        String name = getParameter(SECTION_SITEINFO, KEY_TYPE);
        return name != null ? name : EMPTY_STRING;
    }

    public String getCodec() {
        String name = getParameter(SECTION_SITEINFO, KEY_CODEC);
        // Codec and channel are trimmed, so a value of spaces alone counts as empty in
        // setSiteInfoType.
        return name != null ? name.trim() : EMPTY_STRING;
    }

    public String getCodecChannel() {
        String name = getParameter(SECTION_SITEINFO, KEY_CODECCHAN);
        return name != null ? name.trim() : EMPTY_STRING;
    }

    public File getDirectory() {
        // Directory of the ini file, or null when the file's path has no parent part.
        return iniFile.getParentFile();
    }

    /**
     * @return the siteInfoFile
     */
    public File getIniFile() {
        return iniFile;
    }

    /**
     * @return The human-readable name of the site, for display purposes.
     */
    public String getFriendlyName() {
        String name = getParameter(SECTION_SITEINFO, KEY_NAME);
        return name != null ? name : EMPTY_STRING;
    }

    /**
     * @return The sanitized name of the site, for use as a directory name.
     */
    public String getName() {
        String name = getFriendlyName();
        // Replaces slash, colon, double quote, angle brackets and vertical bar with underscores,
        // e.g. "North/Gate: A" becomes "North_Gate_ A".
        name = name.replaceAll("[\\/:\"<>|]", "_");
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        setParameter(SECTION_SITEINFO, KEY_NAME, name);
    }

    /**
     * @return the Address
     */
    public Host getAddress() {
        String address = getParameter(SECTION_SITEINFO, KEY_ADDRESS);
        // An absent address is passed to Hosts.fromString as an empty string rather than null.
        return Hosts.fromString(address != null ? address : EMPTY_STRING);
    }

    /**
     * @param address
     *            the Address to set
     */
    public void setAddress(String address) {
        setParameter(SECTION_SITEINFO, KEY_ADDRESS, address);
    }

    public String getAudioMapping() {
        // Clears the in-memory mapping and then calls load(), so a mapping set earlier on this
        // object is returned only if the reload restores it. A missing file is ignored, other read
        // errors are logged, and an absent key yields an empty string.
        setAudioMapping(null);
        try {
            load();
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("", e);
        }

        String audioMapping = getParameter(SECTION_SITEINFO, KEY_AUDIO_MAPPING);
        return audioMapping == null ? "" : audioMapping;
    }

    public void setAudioMapping(String audioMapping) {
        setParameter(SECTION_SITEINFO, KEY_AUDIO_MAPPING, audioMapping);
    }

    public Protocol getProtocol() {

        String protocol = getParameter(SECTION_SITEINFO, KEY_PROTOCOL);
        try {
            // An absent key gives HTTP. A name that Protocol.valueOf does not match exactly (it is
            // case-sensitive) is logged and also gives HTTP.
            return protocol == null ? Protocol.HTTP : Protocol.valueOf(protocol);
        } catch (IllegalArgumentException e) {
            Logger.getLogger(getClass()).error("", e);
            return Protocol.HTTP;
        }
    }

    public void setProtocol(Protocol protocol) {
        setParameter(SECTION_SITEINFO, KEY_PROTOCOL, protocol.toString());
    }

    /**
     * @return the ID
     */
    public String getSiteID() {
        String siteID = getParameter(SECTION_SITEINFO, KEY_SITEID);
        return siteID != null ? siteID : EMPTY_STRING;
    }

    /**
     * @param siteID
     *            the ID to set
     */
    public void setSiteID(String siteID) {
        setParameter(SECTION_SITEINFO, KEY_SITEID, siteID);
    }

    public String getStartCam() {
        String startCam = getParameter(SECTION_SITEINFO, KEY_STARTCAM);
        return startCam != null ? startCam : EMPTY_STRING;
    }

    public int getStartCamAsInt() {
        try {
            // An empty or non-numeric start camera falls back to camera 1, e.g. "" or "cam2" both
            // give 1.
            return Integer.parseInt(getStartCam());
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    public void setStartCam(int startCam) {
        setParameter(SECTION_SITEINFO, KEY_STARTCAM, String.valueOf(startCam));
    }

    public String getSitePlan() {
        String siteplan = getParameter(SECTION_SITEINFO, KEY_SITEPLAN);
        return siteplan != null ? siteplan : EMPTY_STRING;
    }

    @Nullable
    private Image getImage(String filename) {
        // A set siteplan key takes priority over filename, so in that case both calls from
        // getSitePlanAsImage try the same path.
        String siteplan = getParameter(SECTION_SITEINFO, KEY_SITEPLAN);
        if (siteplan == null || siteplan.equals("")) {
            // plan not specified, so try filename
            siteplan = iniFile.getParent() + File.separator + filename;
        }
        File image = new File(siteplan);
        // Tries the path as given first, then resolved against the ini file's directory. For
        // example, "plans/site.jpg" is found beside the ini file when it does not exist relative
        // to the working directory.
        if (!image.exists()) {
            // if setplan has a relative path, assume it is relative to iniFile.getParent
            image = new File(iniFile.getParent(), siteplan);
        }
        if (image.exists()) {
            try {
                // ImageIO.read returns null when no installed reader handles the file, so null
                // here means missing, unreadable or unsupported.
                return ImageIO.read(image);
            } catch (IOException e) {
                log.debug(e.getMessage());
                return null;
            }
        }
        return null;
    }

    public Image getSitePlanAsImage() {
        // Without a siteplan key, siteplan.jpg beside the ini file is tried before siteplan.bmp.
        Image retImage = getImage("siteplan.jpg");

        if (retImage == null) {
            retImage = getImage("siteplan.bmp");
        }

        return retImage;
    }

    public void setSitePlan(String sitePlan) {
        setParameter(SECTION_SITEINFO, KEY_SITEPLAN, sitePlan);
    }

    public String getSiteText() {
        String siteText = getParameter(SECTION_SITEINFO, KEY_SITETEXT);
        return siteText != null ? siteText : EMPTY_STRING;
    }

    /**
     * @return boolean - success/failure
     */
    public boolean getSiteText(JEditorPane editorPane) {
        // Candidates are tried in order: the sitetext key (or sitetext.txt), Siteinfo.txt,
        // siteinfo.txt, then Siteinfo.rtf and siteinfo.rtf. The first that exists is loaded; false
        // is returned when none exists or loading fails. A key ending in .rtf is skipped by the
        // .txt lookups and used by the .rtf ones.
        File text = null;
        boolean retBool = false;

        // looks for .txt first
        if (((text = getSiteFile(KEY_SITETEXT, TXT_FILE_EXTENSION)) == null)
                && ((text = getSiteFile(SITEINFO_DEFAULT_FILE, TXT_FILE_EXTENSION)) == null)
                && ((text = getSiteFile(SITEINFO_DEFAULT_FILE.toLowerCase(Locale.ENGLISH), TXT_FILE_EXTENSION)) == null)) {
            // then looks for rtf
            if (((text = getSiteFile(SITEINFO_DEFAULT_FILE, RTF_FILE_EXTENSION)) != null)
                    || ((text = getSiteFile(SITEINFO_DEFAULT_FILE.toLowerCase(Locale.ENGLISH), RTF_FILE_EXTENSION)) != null)) {
                try {
                    FileInputStream inputStream = new FileInputStream(text);
                    // The RTF kit is installed and the current text removed before reading, so the
                    // pane holds only this file's content.
                    editorPane.setEditorKit(new RTFEditorKit());
                    editorPane.getDocument().remove(0, editorPane.getDocument().getLength());
                    editorPane.getEditorKit().read(inputStream, editorPane.getDocument(), 0);
                    inputStream.close();
                    retBool = true;
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(getClass()).error("SiteInfo - " + text.getName() + " file not found");
                } catch (BadLocationException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
        } else {
            BufferedReader br = null;
            try {
                StyledDocument styleDoc = new DefaultStyledDocument();
                // The plain-text branch switches to a StyledEditorKit, clears the pane, then
                // appends the file line by line.
                editorPane.setEditorKit(new StyledEditorKit());
                editorPane.getDocument().remove(0, editorPane.getDocument().getLength());
                // Decodes as UTF-8. readLine strips line endings, so each line is inserted with
                // "\n" and offset advances by the line's length plus one; e.g. lines "ab" and "c"
                // go in at offsets 0 and 3.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(text), "UTF-8"));
                int offset = 0;
                String line = null;
                final String CR = "\n";
                final String DEFAULT_DOC_STYLE = "regular";
                while ((line = br.readLine()) != null) { // always ends loop with NULL
                    String lineAndCR = line + CR;
                    editorPane.getDocument().insertString(offset, lineAndCR, styleDoc.getStyle(DEFAULT_DOC_STYLE));
                    offset += lineAndCR.length();
                }
                br.close();
                retBool = true;
            } catch (BadLocationException ex) {
                Logger.getLogger(getClass()).error("", ex);
            } catch (FileNotFoundException e) {
                Logger.getLogger(getClass()).error("SiteInfo - " + text.getName() + " file not found");
            } catch (IOException ex) {
                // On a read failure the reader is closed here and false is returned. The pane may
                // already hold the lines inserted before the error.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex1) {
                        Logger.getLogger(getClass()).error("", ex1);
                    }
                }
                retBool = false;
            }
        }
        return retBool;
    }

    /**
     * @return list of control buttons defined for this system
     */
    public ArrayList<ControlButtonData> getControlButtons() {
        // Buttons are read from a "buttons" subdirectory beside the ini file.
        File baseDir = new File(iniFile.getParent(), "buttons");
        return ControlButtonReader.getSiteButtons(baseDir);
    }

    public void setSiteText(String siteText) {
        setParameter(SECTION_SITEINFO, KEY_SITETEXT, siteText);
    }

    public String getUserID() {
        String userID = getParameter(SECTION_SITEINFO, KEY_USERID);
        return userID != null ? userID : EMPTY_STRING;
    }

    /**
     * @param userID
     *            the userID to set
     */
    public void setUserID(String userID) {
        setParameter(SECTION_SITEINFO, KEY_USERID, userID);
    }

    public String getPassword() {
        String retStr = EMPTY_STRING;
        // The plain password wins when non-empty. Otherwise the decrypted epassword value is used,
        // which getEPassword turns into "" when that key is absent.
        String password = getParameter(SECTION_SITEINFO, KEY_PASSWORD);
        String epassword = getEPassword();

        if (password != null && password.length() > 0) {
            retStr = password;
        } else if (epassword != null) {
            retStr = epassword;
        }
        return retStr;
    }

    /**
     * @param password
     *            the password to set
     */
    public void setPassword(String password) {
        // Blanks the plain key and stores only the encrypted form, so after this call getPassword
        // reads the epassword key.
        setParameter(SECTION_SITEINFO, KEY_PASSWORD, EMPTY_STRING);
        setEPassword(password);
    }

    /**
     * @return the bandwidth as an integer, or 0 if it is missing or not a number
     */
    public int getBandwidthAsInt() {
        int bandwidth;
        try {
            // parseInt throws on an absent (null) value as well as on non-numeric text, and both
            // cases give 0.
            bandwidth = Integer.parseInt(getParameter(SECTION_SITEINFO, KEY_BANDWIDTH));
        } catch (Exception ex) {
            bandwidth = 0;
        }
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        setParameter(SECTION_SITEINFO, KEY_BANDWIDTH, bandwidth);
    }

    public String getWanMode() {
        String wanMode = getParameter(SECTION_SITEINFO, KEY_WANMODE);
        return wanMode != null ? wanMode : EMPTY_STRING;
    }

    public boolean getWanModeAsBoolean() {
        // Compares the stored text with "true" through Strings.equalsIgnoreCase; an absent key is
        // compared as an empty string.
        return Strings.equalsIgnoreCase(getWanMode(), Boolean.toString(true));
    }

    public void setWanMode(boolean wanMode) {
        // Writes the text "true" or "false", which getWanModeAsBoolean compares against.
        setParameter(SECTION_SITEINFO, KEY_WANMODE, Boolean.toString(wanMode));
    }

    public String getSingleScreenResolution() {
        String singleScreenRes = getParameter(SECTION_SITEINFO, KEY_SINGLERES);
        // Legacy numeric codes are mapped and written back, e.g. "2" returns "med" and the key
        // then holds "med". Any other stored value is returned unchanged. An absent key is stored
        // and returned as hi.
        if (singleScreenRes != null) {
            if (singleScreenRes.equals("1")) {
                singleScreenRes = RESOLUTION_HI;
                setSingleScreenResolution(RESOLUTION_HI); // so next time round it reads the correct values
            } else if (singleScreenRes.equals("2")) {
                singleScreenRes = RESOLUTION_MED;
                setSingleScreenResolution(RESOLUTION_MED);
            } else if (singleScreenRes.equals("3")) {
                singleScreenRes = RESOLUTION_LOW;
                setSingleScreenResolution(RESOLUTION_LOW);
            }
        } else {
            singleScreenRes = RESOLUTION_HI;
            setSingleScreenResolution(RESOLUTION_HI);
        }
        return singleScreenRes;
    }

    public String getQuadResolution() {
        String quadRes = getParameter(SECTION_SITEINFO, KEY_QUADRES);
        // Same mapping as the single-screen value, but an absent key is stored and returned as
        // med.
        if (quadRes != null) {
            if (quadRes.equals("1")) {
                quadRes = RESOLUTION_HI;
                setQuadResolution(RESOLUTION_HI);
            } else if (quadRes.equals("2")) {
                quadRes = RESOLUTION_MED;
                setQuadResolution(RESOLUTION_MED);
            } else if (quadRes.equals("3")) {
                quadRes = RESOLUTION_LOW;
                setQuadResolution(RESOLUTION_LOW);
            }
        } else {
            quadRes = RESOLUTION_MED;
            setQuadResolution(RESOLUTION_MED);
        }
        return quadRes;
    }

    public String getSixWayResolution() {
        String sixWayRes = getParameter(SECTION_SITEINFO, KEY_SIXWAYRES);
        // Codes "1" to "3" map to hi, med and lo and are written back. An absent key is stored and
        // returned as lo.
        if (sixWayRes != null) {
            if (sixWayRes.equals("1")) {
                sixWayRes = RESOLUTION_HI;
                setSixWayResolution(RESOLUTION_HI);
            } else if (sixWayRes.equals("2")) {
                sixWayRes = RESOLUTION_MED;
                setSixWayResolution(RESOLUTION_MED);
            } else if (sixWayRes.equals("3")) {
                sixWayRes = RESOLUTION_LOW;
                setSixWayResolution(RESOLUTION_LOW);
            }
        } else {
            sixWayRes = RESOLUTION_LOW;
            setSixWayResolution(RESOLUTION_LOW);
        }
        return sixWayRes;
    }

    public String getNWayResolution() {
        String nWayRes = getParameter(SECTION_SITEINFO, KEY_NWAYRES);
        // Same code mapping and write-back as the other resolution getters. An absent key is
        // stored and returned as lo.
        if (nWayRes != null) {
            if (nWayRes.equals("1")) {
                nWayRes = RESOLUTION_HI;
                setNWayResolution(RESOLUTION_HI);
            } else if (nWayRes.equals("2")) {
                nWayRes = RESOLUTION_MED;
                setNWayResolution(RESOLUTION_MED);
            } else if (nWayRes.equals("3")) {
                nWayRes = RESOLUTION_LOW;
                setNWayResolution(RESOLUTION_LOW);
            }
        } else {
            nWayRes = RESOLUTION_LOW;
            setNWayResolution(RESOLUTION_LOW);
        }
        return nWayRes;
    }

    public void setSingleScreenResolution(String singleScreenRes) {
        setParameter(SECTION_SITEINFO, KEY_SINGLERES, singleScreenRes);
    }

    public void setQuadResolution(String quadRes) {
        setParameter(SECTION_SITEINFO, KEY_QUADRES, quadRes);
    }

    public void setSixWayResolution(String sixWayRes) {
        setParameter(SECTION_SITEINFO, KEY_SIXWAYRES, sixWayRes);
    }

    public void setNWayResolution(String nWayRes) {
        setParameter(SECTION_SITEINFO, KEY_NWAYRES, nWayRes);
    }

    /**
     * Like getSingleScreenResolution(), but returns an empty string when no
     * replay resolution is set. Otherwise returns the mapped resolution.
     */
    public String getReplayResolution() {
        String replayRes = getParameter(SECTION_SITEINFO, KEY_REPRES);
        // Codes are written back as in the other resolution getters, but an absent key is not
        // written, so it stays absent.
        if (replayRes != null) {
            if (replayRes.equals("1")) {
                replayRes = RESOLUTION_HI;
                setReplayResolution(RESOLUTION_HI);
            } else if (replayRes.equals("2")) {
                replayRes = RESOLUTION_MED;
                setReplayResolution(RESOLUTION_MED);
            } else if (replayRes.equals("3")) {
                replayRes = RESOLUTION_LOW;
                setReplayResolution(RESOLUTION_LOW);
            }
        } else {
            replayRes = EMPTY_STRING;
        }
        return replayRes;
    }

    public void setReplayResolution(String replayRes) {
        setParameter(SECTION_SITEINFO, KEY_REPRES, replayRes);
    }

    public String getMultiMode() {
        String multiMode = getParameter(SECTION_SITEINFO, KEY_MULTIMODE);
        return multiMode != null ? multiMode : EMPTY_STRING;
    }

    public void setMultiMode(String multiMode) {
        setParameter(SECTION_SITEINFO, KEY_MULTIMODE, multiMode);
    }

    public String getImageFormat() {
        String imageFormat = getParameter(SECTION_SITEINFO, KEY_IMAGEFORMAT);
        // Only the two legacy names are rewritten, and matching ignores case, so "MJPEG" becomes
        // "jfif". Other values pass through, and an absent key returns "" without being written.
        if (imageFormat != null) {
            if (Strings.equalsIgnoreCase(imageFormat, "mjpeg")) {
                // legacy name, stored back in the current form
                imageFormat = IMAGEFORMAT_MJPEG;
                setImageFormat(IMAGEFORMAT_MJPEG);
            } else if (Strings.equalsIgnoreCase(imageFormat, "mpeg4")) {
                // legacy name, stored back in the current form
                imageFormat = IMAGEFORMAT_MPEG4;
                setImageFormat(IMAGEFORMAT_MPEG4);
            }
        } else {
            imageFormat = EMPTY_STRING;
        }
        return imageFormat;
    }

    public void setImageFormat(String imageFormat) {
        setParameter(SECTION_SITEINFO, KEY_IMAGEFORMAT, imageFormat);
    }

    public String getAppendAlways() {
        String appendAlways = getParameter(SECTION_SITEINFO, KEY_APPEND_ALWAYS);
        return appendAlways != null ? appendAlways : EMPTY_STRING;
    }

    public void setAppendAlways(String appendAlways) {
        setParameter(SECTION_SITEINFO, KEY_APPEND_ALWAYS, appendAlways);
    }

    public String getAppendToHiRes() {
        String appendToHiRes = getParameter(SECTION_SITEINFO, KEY_APPEND_TO_HI_RES);
        return appendToHiRes != null ? appendToHiRes : EMPTY_STRING;
    }

    public void setAppendToHiRes(String appendToHiRes) {
        setParameter(SECTION_SITEINFO, KEY_APPEND_TO_HI_RES, appendToHiRes);
    }

    public String getAppendToMedRes() {
        String appendToMedRes = getParameter(SECTION_SITEINFO, KEY_APPEND_TO_MED_RES);
        return appendToMedRes != null ? appendToMedRes : EMPTY_STRING;
    }

    public void setAppendToMedRes(String appendToMedRes) {
        setParameter(SECTION_SITEINFO, KEY_APPEND_TO_MED_RES, appendToMedRes);
    }

    public String getAppendToLowRes() {
        String appendToLowRes = getParameter(SECTION_SITEINFO, KEY_APPEND_TO_LOW_RES);
        return appendToLowRes != null ? appendToLowRes : EMPTY_STRING;
    }

    public void setAppendToLowRes(String appendToLowRes) {
        setParameter(SECTION_SITEINFO, KEY_APPEND_TO_LOW_RES, appendToLowRes);
    }

    public String getShowDisconnectedCameras() {
        String showDisconnectedCameras = getParameter(SECTION_SITEINFO, KEY_SHOW_DISCONNECTED_CAMERAS);
        return showDisconnectedCameras != null ? showDisconnectedCameras : EMPTY_STRING;
    }

    public boolean getShowDisconnectedCamerasAsBoolean() {
        // Compares the stored text with "true" through Strings.equalsIgnoreCase; an absent key is
        // compared as an empty string.
        return Strings.equalsIgnoreCase(getShowDisconnectedCameras(), Boolean.toString(true));
    }

    public void setShowDisconnectedCameras(boolean showDisconnectedCameras) {
        setParameter(SECTION_SITEINFO, KEY_SHOW_DISCONNECTED_CAMERAS, Boolean.toString(showDisconnectedCameras));
    }
    
    public String getAlwaysShowTelemetryControls() {
        String alwaysShowTelemetryControls = getParameter(SECTION_SITEINFO, KEY_ALWAYS_SHOW_TELEMETRY_CONTROLS);
        return alwaysShowTelemetryControls != null ? alwaysShowTelemetryControls : EMPTY_STRING;
    }
    
    public SystemConfigMethod getDBProxy() {
        String dbProxy = getParameter(SECTION_SITEINFO, KEY_DBPROXY);
        // Reads back the ordinal written by setDBProxy, e.g. "0" gives AUTO_DETECT and "2" gives
        // TRADITIONAL. An absent key gives DEFAULT_DBPROXY.
        return dbProxy != null ? SystemConfigMethod.values()[Integer.parseInt(dbProxy)] : DEFAULT_DBPROXY;
    }

    public void setDBProxy(SystemConfigMethod databaseLookupOption) {
        setParameter(SECTION_SITEINFO, KEY_DBPROXY, String.valueOf(databaseLookupOption.ordinal()));
    }
    
    public SystemConfigMethod getDatabaseLookupOption() {
        String databaseLookUpOption = getParameter(SECTION_SITEINFO, KEY_DATABASE_LOOKUP_OPTION);
        // Accepts words as well as ordinals: "autodetect", "yes" and "no", in any case, give
        // AUTO_DETECT, SQL and TRADITIONAL. Any other text is parsed as an ordinal, so "1" also
        // gives SQL, and an absent key gives the default.
        return databaseLookUpOption != null ? databaseLookUpOption.toLowerCase(Locale.ENGLISH).equals("autodetect") ? 
                                                            SystemConfigMethod.AUTO_DETECT : 
                                                                databaseLookUpOption.toLowerCase(Locale.ENGLISH).equals("yes") ? 
                                                                    SystemConfigMethod.SQL : 
                                                                    databaseLookUpOption.toLowerCase(Locale.ENGLISH).equals("no") ? 
                                                                        SystemConfigMethod.TRADITIONAL : 
                                                                            SystemConfigMethod.values()[Integer.parseInt(databaseLookUpOption)] : 
                                                                                DEFAULT_DATABASE_LOOKUP_OPTION;
    }
    
    public void setDatabaseLookupOption(SystemConfigMethod databaseLookupOption) {
        // The setter always writes the ordinal form, never the words the getter also accepts.
        setParameter(SECTION_SITEINFO, KEY_DATABASE_LOOKUP_OPTION, String.valueOf(databaseLookupOption.ordinal()));
    }
    
    public SystemConfigMethod getTelemetry() {
        String telemetry = getParameter(SECTION_SITEINFO, KEY_TELEMETRY);
        // Uses the same ordinal encoding as getDBProxy, e.g. "1" gives SQL.
        return telemetry != null ? SystemConfigMethod.values()[Integer.parseInt(telemetry)] : DEFAULT_TELEMETRY;
    }
    
    public void setTelemetry(SystemConfigMethod telemetry) {
        setParameter(SECTION_SITEINFO, KEY_TELEMETRY, String.valueOf(telemetry.ordinal()));
    }
    
    public SystemConfigMethod getSeparateConnectionPerSegment() {
        String separateConnectionPerSegment = getParameter(SECTION_SITEINFO, KEY_SEPARATE_CONNECTION_PER_SEGMENT);
        // Only an all-digit value is used as an ordinal. An absent key, an empty value or other
        // text such as "auto" gives AUTO_DETECT.
        return separateConnectionPerSegment != null && separateConnectionPerSegment.matches("[\\d]+") ? SystemConfigMethod.values()[Integer.parseInt(separateConnectionPerSegment)] : DEFAULT_KEY_SEPARATE_CONNECTION_PER_SEGMENT;
    }
    
    public void setSeparateConnectionPerSegment(SystemConfigMethod telemetry) {
        setParameter(SECTION_SITEINFO, KEY_SEPARATE_CONNECTION_PER_SEGMENT, String.valueOf(telemetry.ordinal()));
    }
    
    public boolean getAlwaysShowTelemetryControlsAsBoolean() {
        // Compares the stored text with "true" through Strings.equalsIgnoreCase; an absent key is
        // compared as an empty string.
        return Strings.equalsIgnoreCase(getAlwaysShowTelemetryControls(), Boolean.toString(true));
    }

    public void setAlwaysShowTelemetryControls(boolean alwaysShowTelemetryControls) {
        setParameter(SECTION_SITEINFO, KEY_ALWAYS_SHOW_TELEMETRY_CONTROLS, Boolean.toString(alwaysShowTelemetryControls));
    }

    public String getDefaultTranscodeProfile() {
        // Unlike most getters here, returns null when the key is absent.
        return getParameter(SECTION_SITEINFO, KEY_DEFAULT_TRANSCODE_PROFILE);
    }

    public void setDefaultTranscodeProfile(String profile) {
        setParameter(SECTION_SITEINFO, KEY_DEFAULT_TRANSCODE_PROFILE, profile);
    }

    public Option<File> getBlowfishKeyfile() {
        // An absent key gives none; otherwise the stored path is wrapped as a File.
        return Option.fromNull(getParameter(SECTION_SITEINFO, KEY_BLOWFISH_KEYFILE)).map(newFile);
    }

    public void setBlowfishKeyfile(Option<File> blowfishKeyfile) {
        // None is stored as a null value. A present file is turned into text by
        // JImageServerPropertiesDialog.fileToString.
        setParameter(SECTION_SITEINFO, KEY_BLOWFISH_KEYFILE, blowfishKeyfile.map(JImageServerPropertiesDialog.fileToString).orSome((String) null));
    }

    private void setSiteInfoType() {
        // The site is an image server unless the type key is exactly "CODEC" or both codec and
        // channel are non-empty. For example, type "SERVER" with codec "x" and an empty channel
        // stays an image server.
        siteInfoType = TYPE_IMAGE_SERVER;
        if (!getType().equals(TYPE_VIDEO_CODEC)) {
            if (!getCodec().equals(EMPTY_STRING) && !getCodecChannel().equals(EMPTY_STRING)) {
                siteInfoType = TYPE_DECODER;
            }
        } else {
            siteInfoType = TYPE_DECODER;
        }
    }

    @Nullable
    private File getSiteFile(String fileName, String fileExt) {
        String sitetext = getParameter(SECTION_SITEINFO, KEY_SITETEXT);
        // A sitetext key is used only if, trimmed and lower-cased, it ends with fileExt. Otherwise
        // fileName plus fileExt in the ini file's directory is tried; e.g. "sitetext" with ".txt"
        // gives sitetext.txt there.
        if (sitetext == null || sitetext.equals("") || !sitetext.trim().toLowerCase(Locale.ENGLISH).endsWith(fileExt)) {
            // site text not specified, so try filename
            sitetext = iniFile.getParent() + File.separator + fileName + fileExt;
        }

        File text = new File(sitetext); 

        // Falls back to resolving the path against the ini file's directory when it does not exist
        // as given.
        if (!text.exists()) {
            // if site text has a relative path, assume it is relative to iniFile.getParent
            text = new File(iniFile.getParent(), sitetext);
        }

        // Null when neither form of the path exists, which lets getSiteText move on to its next
        // candidate.
        return text.exists() ? text : null;
    }

    private String getEPassword() {
        String password = getParameter(SECTION_SITEINFO, KEY_CYPHERPASSWORD);
        // Decrypts the stored value; an absent key gives "".
        return password != null ? unmangle(password) : EMPTY_STRING;
    }

    private void setEPassword(String password) {
        setParameter(SECTION_SITEINFO, KEY_CYPHERPASSWORD, mangle(password));
    }

    private static String mangle(String string) {
        // mangle and unmangle build DesEncrypter with the same passphrase, so values written by
        // setEPassword can be read back by getEPassword. Changing the passphrase in only one of
        // them would make stored passwords unreadable.
        DesEncrypter encrypter = new DesEncrypter("PLACEHOLDER_PASSPHRASE");
        return encrypter.encrypt(string);
    }

    private static String unmangle(String string) {
        DesEncrypter encrypter = new DesEncrypter("PLACEHOLDER_PASSPHRASE");
        return encrypter.decrypt(string);
    }

}
