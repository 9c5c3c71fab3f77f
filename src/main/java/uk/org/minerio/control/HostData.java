/*
 * Keeps mutable per-host state in one instance per Host: cameras, audio and relay details, clock,
 * credentials, append strings, config methods and a free-form property map. Instances live in a
 * static Hashtable keyed by the Host's equals and hashCode; getHostData creates and resets an
 * entry on first use, so a non-null host never yields null. hostDisconnected resets only the
 * device-reported fields and keeps the property map, host name, credentials, append strings and
 * both audio feature fields; deleteHostData drops the entry entirely. The static lookups are
 * synchronized on the class, while the instance getters and setters are not.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable data kept per {@link Host}.
 */
public class HostData {
    /**
     * Keys for the property map; nothing in this class reads them itself.
     */
    public static final String HOST_PROPERTY_SERVER_TIME_OFFSET = "ServerTimeOffset";
    public static final String HOST_PROPERTY_TELEMETRY_PORT = "TelemetryPort";
    /**
     * One HostData per Host, shared by every caller that asks for an equal Host.
     */
    private final static Map<Host, HostData> _hostDataMap = new Hashtable<Host, HostData>();
    private final HashMap<String, Object> _hostProperties = new HashMap<String, Object>();
    private String _hostName;
    @NotNull
    private Option<Camera[]> _cameras = Option.none();
    private boolean _gotAudioChannelData = false;
    private boolean _gotAudioRecordSampleRate = false;
    private int _numberOfAudioChannels = 0;
    private int _audioRecordSampleRate = 0;
    private boolean _gotRelayData = false;
    private long _availableRelays = 0;
    private long _closedRelays = 0;
    /**
     * Defaults to true, both at creation and after a reset.
     */
    private boolean _hasRealTimeClock = true;
    private long _currentJulian = 0;
    /**
     * Null means no password is stored; see setPassword.
     */
    private char[] _password = null;
    private String _username = null;
    private String _appendAll, _appendHi, _appendLow, _appendMed;
    private Map<Integer, Integer> audioAssociationMap;
    /**
     * All five config methods get AUTO_DETECT from resetHostData, not from their declarations.
     */
    private SiteInfo.SystemConfigMethod _databaseLookUpStatus;
    private SiteInfo.SystemConfigMethod _databaseLookUpOption;
    private SiteInfo.SystemConfigMethod _telemetry;
    private SiteInfo.SystemConfigMethod _dbProxy;
    private SiteInfo.SystemConfigMethod _separateConnectionPerSegment;

    /**
     * HostData - prevent instantiation from outside this class
     */
    private HostData() {
    }

    /**
     * get Host Information, creating it if not present
     *
     * @param ipAddressAndPort
     * @return
     */
    public static synchronized HostData getHostData(Host ipAddressAndPort) {
        // A null host throws NullPointerException through throw null before the map is touched.
        if (ipAddressAndPort == null) {
            throw null;
        }
        HostData retHostData = _hostDataMap.get(ipAddressAndPort);
        if (retHostData == null) {
            // A new entry is reset before it is stored, so its config methods are AUTO_DETECT
            // rather than null.
            retHostData = new HostData();
            retHostData.resetHostData();
            _hostDataMap.put(ipAddressAndPort, retHostData);
        }
        return retHostData;
    }

    /**
     * delete Host Information
     *
     * @param ipAddressAndPort
     * @return true if data was present
     */
    public static synchronized boolean deleteHostData(Host ipAddressAndPort) {
        // A later getHostData for the same host builds a fresh entry with an empty property map.
        HostData deletedHostData = _hostDataMap.remove(ipAddressAndPort);
        return deletedHostData != null;
    }

    /**
     * Reset host data for a host
     *
     * @param ipAddressAndPort
     */
    public static synchronized void hostDisconnected(Host ipAddressAndPort) {
        // Does nothing for a host with no entry; unlike getHostData it does not create one.
        HostData hd = _hostDataMap.get(ipAddressAndPort);
        if (hd != null) {
            hd.resetHostData();
        }
    }

    private void resetHostData() {
        _cameras = Option.none();
        _gotAudioChannelData = false;
        _gotAudioRecordSampleRate = false;
        _numberOfAudioChannels = 0;
        _audioRecordSampleRate = 0;
        _gotRelayData = false;
        _availableRelays = 0;
        _closedRelays = 0;
        _hasRealTimeClock = true;
        _currentJulian = 0;
        _databaseLookUpOption = SiteInfo.SystemConfigMethod.AUTO_DETECT;
        _databaseLookUpStatus = SiteInfo.SystemConfigMethod.AUTO_DETECT;
        _telemetry = SiteInfo.SystemConfigMethod.AUTO_DETECT;
        _dbProxy = SiteInfo.SystemConfigMethod.AUTO_DETECT;
        _separateConnectionPerSegment = SiteInfo.SystemConfigMethod.AUTO_DETECT;
    }

    public void setCameras(@Nullable Camera[] cameras) {
        // A null array is stored as none, so getCameras returns null and the channel lookups find
        // nothing.
        this._cameras = Option.fromNull(cameras);
    }

    /**
     * @return camera info
     */
    @Nullable
    public Camera[] getCameras() {

        // Option is iterable with at most one element, so the loop returns the array when present
        // and falls through otherwise.
        for (Camera[] c : _cameras)
            return c;

        return null;
    }

    public void setGotAudioChannelData(boolean gotAudioChannelData) {
        this._gotAudioChannelData = gotAudioChannelData;
    }

    public boolean gotAudioChannelData() {
        return _gotAudioChannelData;
    }

    public void setGotAudioRecordSampleRate(boolean gotAudioRecordSampleRate) {
        this._gotAudioRecordSampleRate = gotAudioRecordSampleRate;
    }

    public boolean gotAudioRecordSampleRate() {
        return _gotAudioRecordSampleRate;
    }

    public void setNumberOfAudioChannels(int numberOfAudioChannels) {
        this._numberOfAudioChannels = numberOfAudioChannels;
    }

    public int getNumberOfAudioChannels() {
        return _numberOfAudioChannels;
    }

    public void setAudioRecordSampleRate(int audioRecordSampleRate) {
        this._audioRecordSampleRate = audioRecordSampleRate;
    }

    public int getAudioRecordSampleRate() {
        return _audioRecordSampleRate;
    }

    public void setGotRelayData(boolean gotRelayData) {
        this._gotRelayData = gotRelayData;
    }

    public boolean gotRelayData() {
        return _gotRelayData;
    }

    public void setAvailableRelays(long availableRelays) {
        this._availableRelays = availableRelays;
    }

    public long getAvailableRelays() {
        return _availableRelays;
    }

    public void setClosedRelays(long closedRelays) {
        this._closedRelays = closedRelays;
    }

    public long getClosedRelays() {
        return _closedRelays;
    }

    public void setHasRealTimeClock(boolean hasRealTimeClock) {
        this._hasRealTimeClock = hasRealTimeClock;
    }

    public boolean isHasRealTimeClock() {
        return _hasRealTimeClock;
    }

    public void setCurrentJulian(long currentJulian) {
        this._currentJulian = currentJulian;
    }

    public long getCurrentJulian() {
        return _currentJulian;
    }

    /**
     * Static version; looks up the HostData for the given host
     *
     * @param hostName
     * @param propertyName
     * @return the property value, or null
     */
    public static Object getHostProperty(Host hostName, String propertyName) {
        Object retObj = null;
        if (hostName != null) {
            // Goes through getHostData, so asking for a property of an unknown host creates an
            // empty entry for it; a null host returns null instead.
            HostData hostData = HostData.getHostData(hostName);
            if (hostData != null) {
                retObj = hostData._hostProperties.get(propertyName);
            }
        }
        return retObj;
    }

    public void setHostProperty(String propertyName, Object propertyValue) {
        _hostProperties.put(propertyName, propertyValue);
    }

    /**
     * Non-Static Version
     *
     * @param propertyName
     * @return the property value, or null
     */
    public Object getHostProperty(String propertyName) {
        return _hostProperties.get(propertyName);
    }

    public char[] getPassword() {
        return _password;
    }

    /**
     * @param password the password; an empty one is stored as null
     */
    public void setPassword(char[] password) {
        // An empty array is stored as null; a null argument throws NullPointerException on the
        // length check.
        this._password = password.length == 0 ? null : password;
    }

    public String getUsername() {
        return _username;
    }

    /**
     * @param username the user name; an empty one is stored as null
     */
    public void setUsername(String username) {
        // An empty name is stored as null; a null argument throws NullPointerException on isEmpty.
        this._username = username.isEmpty() ? null : username;
    }

    /**
     * get append string
     */
    public String getUniversalAppendString() {
        return _appendAll;
    }

    /**
     * set append string
     *
     * @param string
     */
    public void setUniversalAppendString(String string) {
        _appendAll = string;
    }

    /**
     * get append string
     */
    public String getHighResAppendString() {
        return _appendHi;
    }

    /**
     * set append string
     *
     * @param string
     */
    public void setHighResAppendString(String string) {
        _appendHi = string;
    }

    /**
     * get append string
     *
     * @return the appendMed
     */
    public String getMediumResAppendString() {
        return _appendMed;
    }

    /**
     * set append string
     *
     * @param string
     */
    public void setMediumResAppendString(String string) {
        _appendMed = string;
    }

    /**
     * get append string
     */
    public String getLowResAppendString() {
        return _appendLow;
    }

    /**
     * set append string
     *
     * @param string
     */
    public void setLowResAppendString(String string) {
        _appendLow = string;
    }
    /**
     * Not touched by resetHostData, so it survives a disconnect.
     */
    private Option<Integer> audioFeatures = Option.none();

    public Option<Integer> getAudioFeatures() {
        return audioFeatures;
    }

    public void setAudioFeatures(Option<Integer> audioFeatures) {
        this.audioFeatures = audioFeatures;
    }

    public Option<Map<Integer, Integer>> getAudioAssociationMap() {
        // A null map becomes none; otherwise the stored map itself is wrapped.
        if (audioAssociationMap == null) {
            return Option.none();
        }
        return Option.some(audioAssociationMap);
    }

    public void setAudioAssociationMap(Map<Integer, Integer> map) {
        audioAssociationMap = map;
    }

    /**
     * @return the _databaseLookUpOption
     */
    public SiteInfo.SystemConfigMethod getDatabaseLookUpOption() {
        return _databaseLookUpOption;
    }

    /**
     * @param databaseLookUpOption the _databaseLookUpOption to set
     */
    public void setDatabaseLookUpOption(SiteInfo.SystemConfigMethod databaseLookUpOption) {
        this._databaseLookUpOption = databaseLookUpOption;
    }

    /**
     * @return the _databaseLookUpStatus
     */
    public SiteInfo.SystemConfigMethod getDatabaseLookUpStatus() {
        return _databaseLookUpStatus;
    }

    /**
     * @param status the _databaseLookUpStatus to set
     */
    public void setDatabaseLookUpStatus(SiteInfo.SystemConfigMethod status) {
        this._databaseLookUpStatus = status;
    }

    public SiteInfo.SystemConfigMethod getTelemetry() {
        return _telemetry;
    }

    public void setTelemetry(SiteInfo.SystemConfigMethod status) {
        this._telemetry = status;
    }

    public SiteInfo.SystemConfigMethod getDBProxy() {
        return _dbProxy;
    }

    public void setDBProxy(SiteInfo.SystemConfigMethod status) {
        this._dbProxy = status;
    }

    public boolean isDBProxyEnabled() {
        // Only SQL counts as enabled, so the reset value AUTO_DETECT reads as disabled.
        return getDBProxy() == SiteInfo.SystemConfigMethod.SQL;
    }

    public SiteInfo.SystemConfigMethod getSeparateConnectionPerSegment() {
        return _separateConnectionPerSegment;
    }

    /**
     * @param separateConnectionPerSegmentStatus the _separateConnectionPerSegment
     * to set
     */
    public void setSeparateConnectionPerSegment(SiteInfo.SystemConfigMethod separateConnectionPerSegmentStatus) {
        this._separateConnectionPerSegment = separateConnectionPerSegmentStatus;
    }

    /**
     * @return the aspect ratio of the camera on the given channel, or null
     */
    @Nullable
    public String getCameraAR(int camera) {

        // Scans the cameras in array order and returns the aspect ratio of the first one on the
        // channel; no cameras or no match gives null.
        for (Camera[] c : _cameras) {
            for (Camera cam : c) {
                if (cam.getChannel() == camera) {
                    return cam.getCameraAR();
                }
            }
        }
        return null;
    }

    /**
     * Get the camera on the given channel
     *
     * @param camera the channel
     * @return the camera, or none if not found
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public Option<Camera> getCameraAt(int camera) {


        // Same scan as getCameraAR but returns the camera itself; the raw cast lets the untyped
        // none fit the Option<Camera> return type.
        for (Camera[] cams : _cameras)
            for (Camera c : cams)
                if (c.getChannel() == camera) {
                    return Option.<Camera>some(c);
                }
        return (Option) Option.none();
    }

    public String getHostName() {
        return _hostName;
    }

    /**
     * The host name is kept across hostDisconnected.
     */
    public void setHostName(String _hostName) {
        this._hostName = _hostName;
    }
}
