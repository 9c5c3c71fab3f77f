/*
 * Site node of the alarms tree. Its label is the ARC id, or "Unknown Source" when that is empty,
 * followed by the number of sessionless alarms over the number of children, and the counts are
 * worked out again on each toString call.
 */
package uk.org.minerio.edp2.client;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import uk.org.minerio.common.edp.db.cache.Alarm;

public class ArcTreeNode    extends DefaultMutableTreeNode
{
    /**
     * Result of the last count; only toString updates it.
     */
    private int lastNewAlarmCount = 0;


	public ArcTreeNode(Object userObject)
	{
		super(userObject);
	}


	/**
	 * A site holding five alarms, two of them with the no-session marker, shows as "A1 (2/5)".
	 */
	public String   toString()
	{
		StringBuilder sb = new StringBuilder();
        
        // Calculate our stats.
        final int    childCount = getChildCount();
        final int    newAlarmCount = countNewAlarms();
        final String arcIdName = getUserObject().toString();

        
		// Build our string.        
        sb.append((arcIdName == null || (arcIdName != null && arcIdName.length() == 0)) ? "Unknown Source" : arcIdName);
		sb.append(" (");
		sb.append(newAlarmCount);
		sb.append("/");
		sb.append(childCount);
		sb.append(")");

		return (sb.toString());
	}


    public int  getLastNewAlarmCount()
    {
        return (lastNewAlarmCount);
    }
    
    
    /**
     * Counts children whose Alarm has the no-session marker; a child that throws is logged and
     * skipped, and children that are not alarms are not counted.
     */
    private int countNewAlarms()
    {
        int     retInt = 0;
        
        Enumeration children = children();
        while (children.hasMoreElements())
        {
            try
            {
                DefaultMutableTreeNode child = ((DefaultMutableTreeNode)children.nextElement());

                Object obj = child.getUserObject();
                if (obj instanceof Alarm)
                {
                    Alarm alarm = (Alarm)obj;
                    if (alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-"))
                        retInt++;
                }
            }
            catch (Exception e)
            {
                Logger.getLogger(getClass()).error("", e);
            }
        }
        
        lastNewAlarmCount = retInt;
        
        return (retInt);
    }
}
