/*
 * Holds activity-search settings on top of EventQueryParams' time, range and list length: a 64-bit
 * camera mask, per-camera region masks, dwell time, on/off state and output format. getCgiCommand
 * renders them into an activity.cgi query string. The command rendered at construction is kept so
 * hasChanged can tell whether the current settings render differently. reset() clears the
 * inherited settings as well as the camera and region ones.
 */
package uk.org.minerio.control;

import java.util.BitSet;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ActivityQueryParams extends EventQueryParams {

    public static final String ACT_NONE = "Act_NONE";

    private static Logger _log;


    // use Long.MIN_VALUE as default instead of 0
    private static final long IGNORE_TIME = Long.MIN_VALUE;
    private static final long IGNORE_RANGE = Long.MIN_VALUE;

    private static final int ACT_STATE_ON  = 0;

    /**
     * Indexed by actState, so ACT_STATE_ON 0 sends state=on.
     */
    private static final String actStates[] = { "on", "off", "both" };

    /**
     * Bits per hex word in a region mask string.
     */
    private static final int ACT_COLS = 16;
    private static final int MAX_CAMERAS = 64;

    private static final int DEFAULT_DWELL_TIME = 5;

    private Vector<ACTMask> cameraACTMasks;
    private BitMask cameraMask;

    private String format = "csv";

    private final String cgiCommand;

    private int dwellTime = DEFAULT_DWELL_TIME;

    private int actState = ACT_STATE_ON;



    public ActivityQueryParams(int defaultListLength) {
        super(defaultListLength);

        super.reset();

        // Rendered after reset, so it is the baseline hasChanged compares against.
        cgiCommand = getCgiCommand();
    }




    /**
     * Time and range are left out when they equal the Long.MIN_VALUE sentinel. For example, time
     * 1000, unset range, list length -30 and no cameras give
     * activity.cgi?time=1000&format=csv&listlength=-30&cammask=ffff.
     */
    public String getCgiCommand() {
        final StringBuffer retStr = new StringBuffer("activity.cgi?");
        if (super.getListlength() > 0) {
            if (super.getTime() != IGNORE_TIME)
                retStr.append("time=" + super.getTime() + "&");
            if (super.getRange() != IGNORE_RANGE)
                retStr.append("range=" + super.getRange() + "&");
        }
        else {
            if (super.getTime() != IGNORE_TIME)
                retStr.append("time=" + super.getTime() + "&");
            if (super.getRange() != IGNORE_RANGE) {
                final long rng = getRange();
                retStr.append("range=" + rng + "&");
            }
        }

        retStr.append("format=" + format + "&");

        // a list length of 100 is left out of the query
        if (super.getListlength() != 100)
            retStr.append("listlength=" + super.getListlength() + "&");

        // the camera mask is always sent
        if (!(getCamMask().isEmpty())) {
            retStr.append("cammask=" + getCamMask().toHex() + "&");
        }
        else {
            retStr.append("cammask=ffff&");
        }

        // With at least one camera bit set, an actmask list is appended as camN followed by that
        // camera's hex words, for each region mask marked in search.
        if (getNumCameras(getCamMask()) > 0) {
            retStr.append("actmask=");
            for (int i = 0; i < getACTMasks().size(); i++) {
                try {

                    final ACTMask actMask = cameraACTMasks.elementAt(i);

                    // regions not in the search are skipped
                    if (actMask.isInSearch()) {
                        final int cameraNo = actMask.getCameraNo();
                        final BitMask bm = actMask.getACTMask();
                        retStr.append("cam" + cameraNo + "," + getACTMaskString(bm) + ",");
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    getLog().debug("ACT Region - no ACT region masks defined " + ex.getMessage());
                }
            }

            try {
                // Replaces the final comma with '&'. If no mask was appended there is no comma, so
                // lastIndexOf gives -1, deleteCharAt throws, and dwell and state are left out.
                retStr.deleteCharAt(retStr.lastIndexOf(","));
                retStr.append("&");
                retStr.append("dwell=" + dwellTime + "&");
                retStr.append("state=" + actStates[actState]);
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                // An actState outside 0..2 falls back to state=on.
                retStr.append("state=" + actStates[ACT_STATE_ON]);
            }
            catch (StringIndexOutOfBoundsException ex) {
                getLog().debug("ACT Region - no ACT region masks defined " + ex.getMessage());
            }

        }
        else {

            // With no camera bits set, removes the trailing '&'.
            retStr.deleteCharAt(retStr.length() - 1);
        }
        return retStr.toString();
    }



    public void reset() {
        super.reset();
        setClear();
    }




    public String getFormat() {
        return format;
    }




    /**
     * Compares with the command rendered at construction, not with the one last sent.
     */
    public boolean hasChanged() {
        final String newCgi = getCgiCommand();
        return !newCgi.equals(cgiCommand);
    }




    /**
     * True only when both the camera mask and the region mask list are empty; format, time and
     * dwell are not considered.
     */
    public boolean isClear() {
        return isResetACTSEttings();
    }




    public void setDwellTime(int dt) {
        dwellTime = dt;
    }




    /**
     * Integer division, so 5999 gives 5.
     */
    public long getStartTime() {

        return super.getStartTime() / 1000L;
    }




    public void setACTState(int act) {
        actState = act;
    }




    public static int getNumCameras(final BitMask bm) {

        int cardinality = bm.cardinality();

        return cardinality;
    }




    public BitMask getCamMask() {
        if (cameraMask == null)
            cameraMask = new BitMask(MAX_CAMERAS);
        return cameraMask;
    }




    public Vector<ACTMask> getACTMasks() {
        if (cameraACTMasks == null)
            cameraACTMasks = new Vector<ACTMask>();
        return cameraACTMasks;
    }




    /**
     * Splits the mask into 16-bit words rendered as hex and joined by commas, so a 48-bit mask
     * gives three words. Bits past the last whole word are dropped.
     */
    private static String getACTMaskString(final BitMask bm) {

        final StringBuffer retStr = new StringBuffer();

        final int wordLength = ACT_COLS;
        final int words = bm.size() / ACT_COLS;

        for (int i = 0; i < words; i++) {
            final int i0 = i * ACT_COLS;
            final int i1 = i0 + ACT_COLS;
            final BitSet bmWord = bm.get(i0, i1);
            retStr.append(BitMask.bitsToHexString(bmWord, ACT_COLS));
            retStr.append(",");
        }

        final int l = retStr.lastIndexOf(",");
        retStr.deleteCharAt(l);

        return retStr.toString();
    }




    /**
     * Dwell time and state are left as they were.
     */
    private void setClear() {
        format = "csv";
        resetACTSettings();
    }




    private static Logger getLog() {
        if (_log == null)
            _log = Logger.getLogger(ActivityQueryParams.class);
        return _log;
    }




    private boolean isResetACTSEttings() {
        return (getCamMask().isEmpty() && getACTMasks().isEmpty());
    }




    /**
     * The getters create the mask and list when absent, so both are non-null here.
     */
    private void resetACTSettings() {
        if (getCamMask() != null) {
            getCamMask().clear();
        }
        if (getACTMasks() != null) {
            getACTMasks().clear();
        }
    }
}
