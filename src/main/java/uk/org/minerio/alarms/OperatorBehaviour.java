/*
 * Reads the operator's alarm-handling settings from a per-user Java Preferences node and can
 * export that node to a file. Each getter reads one key and falls back to a fixed default. The
 * getters and exportTo share the one node opened when the class loads. No setter is defined here,
 * so values come from whatever else writes this node.
 */
package uk.org.minerio.alarms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Preserves a operator's preference for Automatic/Accept or Manual/Assign mode.
 */
public class OperatorBehaviour
{
    private static final String PATH_TO_PREFS_NODE = "/uk/org/minerio/alarms/OperatorBehaviour";
    private static final String KEY_AUTO_ACCEPT_WHEN_IDLE = "autoAcceptWhenIdle";
    private static final String KEY_AUTO_ACCEPT_WHEN_IDLE_DELAY = "autoAcceptWhenIdleDelay";
    private static final String KEY_AUTO_ACCEPT_SAME_SERVER = "autoAcceptSameServer";
    private static final String KEY_AUTO_ACCEPT_SAME_SERVER_DELAY = "autoAcceptSameServerDelay";
    private static final String KEY_GO_TO_LIVE = "gotoLive";
    /**
     * node() creates the node if it does not exist, so later reads never fail for a missing node.
     */
    private static final Preferences userPrefs = Preferences.userRoot().node(PATH_TO_PREFS_NODE);
    private static final Logger log = Logger.getLogger(OperatorBehaviour.class);

    public static boolean getAutoAcceptAlarmsWhenIdle()
    {
        // getBoolean returns the default when the key is absent or its stored text is not "true"
        // or "false".
        return userPrefs.getBoolean(KEY_AUTO_ACCEPT_WHEN_IDLE, true);
    }

    public static boolean getAutoAcceptAlarmsForConnectedImageServer()
    {
        return userPrefs.getBoolean(KEY_AUTO_ACCEPT_SAME_SERVER, true);
    }

    public static boolean getGoToLiveOnAlarm()
    {
        return userPrefs.getBoolean(KEY_GO_TO_LIVE, false);
    }

    public static long getAutoAcceptAlarmsWhenIdleDelay()
    {
        // Defaults are returned but not stored, so an exported node lacks any key that was never
        // set.
        return userPrefs.getLong(KEY_AUTO_ACCEPT_WHEN_IDLE_DELAY, 500L);
    }

    public static long getAutoAcceptAlarmsForConnectedImageServerDelay()
    {
        return userPrefs.getLong(KEY_AUTO_ACCEPT_SAME_SERVER_DELAY, 0L);
    }

    // export operator behaviour to file
    public static void exportTo(final File f)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            // exportNode writes only this node's keys as a preferences XML document. A failure is
            // reported to the caller as an unchecked exception.
            userPrefs.exportNode(fos);
            fos.close();
        }
        catch (Exception ex)
        {
            // fos stays null when opening the file failed, for example when the parent directory
            // does not exist.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException ex1)
                {
                    Logger.getLogger(OperatorBehaviour.class).error("", ex1);
                }
            }

            if (log.isDebugEnabled())
            {
                log.debug("Unable to export operator behaviour", ex);
            }
            throw new IllegalStateException("Unable to export operator behaviour", ex);
        }
    }
}
