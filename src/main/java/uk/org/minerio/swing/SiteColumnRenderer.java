/*
 * Renders tree cells for arc nodes and alarm nodes, and labels each alarm with the user who holds
 * it. Each render call first lets the default renderer set up the label, and only then restyles
 * it. The user name comes from a chain of cache lookups: alarm, then alarm session, then user
 * session, then user. Each lookup reads from the CacheManager of the EDP held by the highlighter.
 * The highlighter is static, so all instances share it and its EDP.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jboss.cache.CacheException;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.CacheManager;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.User;
import uk.org.minerio.common.edp.db.cache.UserSession;
import uk.org.minerio.edp2.client.AcceptedAlarmConditionalHighlighter;
import uk.org.minerio.edp2.client.ArcTreeNode;
import uk.org.minerio.edp2.client.EventDistributionPoint;

/**
 * TreeCell Column Renderer for arcs and alarm summaries.
 */
public class SiteColumnRenderer extends DefaultTreeCellRenderer {
  
	private static final Icon ICON_NEW = new ImageIcon(SiteColumnRenderer.class.getResource("alarm-new.png"));
	private static final Icon ICON_YOURS = new ImageIcon(SiteColumnRenderer.class.getResource("alarmd.png"));
	private static AcceptedAlarmConditionalHighlighter highlighter;
    @SuppressWarnings("unused")
	private static JPanel panel = new JPanel(new BorderLayout());

    /**
     * Builds a fresh static highlighter, so the EDP passed here also becomes the one used by every
     * other instance.
     */
    public SiteColumnRenderer (EventDistributionPoint edp){
        highlighter = new AcceptedAlarmConditionalHighlighter();
        setEdp(edp);
    }
    
    public void setEdp(EventDistributionPoint edp) {
    	highlighter.setEdp(edp);
    }
    
    /**
     * Returns null while no EDP is set, which makes every lookup below return null instead of
     * reading a table.
     */
    private CacheManager getCacheManager() {
        return (highlighter.getEdp() != null)?highlighter.getEdp().getCacheManager():null;
    }

    /**
     * An alarm whose session id equals the sentinel text has not been accepted, so no table lookup
     * is made and null is returned.
     */
    private AlarmSession getAlarmSessionFromAlarm(Alarm alarm) throws CacheException {
        AlarmSession retAlarmSession = null;
        if (alarm != null && getCacheManager() != null) {
            if (!alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-")) {
                CachedDBTable<AlarmSession> alarmSessionTable =
                        getCacheManager().getTableFor(AlarmSession.class);
                retAlarmSession = alarmSessionTable.getFromKey(alarm.getAlarmSessionId());
            }
        }
        return retAlarmSession;
    }

    /**
     * A null at either step, the user session or the user, gives null.
     */
    private User getUserFromAlarmSession(AlarmSession alarmSession) throws CacheException {
        User retUser = null;
        UserSession userSession = getUserSessionFromAlarmSession(alarmSession);
        if (userSession != null) {
            retUser = getUserFromUserSession(userSession);
        }
        return retUser;
    }

    private User getUserFromUserSession(UserSession userSession) throws CacheException {
        User retUser = null;
        if (userSession != null && getCacheManager() != null) {
            CachedDBTable<User> userTable =
                    getCacheManager().getTableFor(User.class);
            retUser = userTable.getFromKey(userSession.getUserId());
        }
        return retUser;
    }

    private UserSession getUserSessionFromAlarmSession(AlarmSession alarmSession) throws CacheException {
        UserSession retUserSession = null;
        if (alarmSession != null && getCacheManager() != null) {
            CachedDBTable<UserSession> userSessionTable =
                    getCacheManager().getTableFor(UserSession.class);
            retUserSession = userSessionTable.getFromKey(alarmSession.getUserSessionId());
        }
        return retUserSession;
    }

    /**
     * For example, an accepted alarm whose user is "jo" gives " [ jo ] ". A session with no
     * matching user gives " [ User logged out! ] ". No session, or a CacheException before a name
     * is set, gives "".
     */
    public String getUsername(Alarm alarm) {
        String username = "";
        try {
            AlarmSession alarmSession = getAlarmSessionFromAlarm(alarm);
            if (alarmSession != null) {
                User user = getUserFromAlarmSession(alarmSession);
                if (user != null) {
                    username = user.getUsername();
                } else {
                    username = "User logged out!";
                }
            } else {
                username = ""; // This alarm has not been accepted yet.
            }
        } catch (CacheException e) {
            e.printStackTrace();
        }
        // Only non-empty names get brackets, so unaccepted alarms show empty text.
        if(username.length() > 0){
        	username = " [ " + username + " ] ";
        }
        return username;
    }

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Sets the default text, icon and colours first. The branches below overwrite them, and
		// nodes of any other kind keep these defaults.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		DefaultTreeCellRenderer retComponent = (DefaultTreeCellRenderer) this;
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
		
        {
        	if (node instanceof ArcTreeNode) {
        		// Styling comes before the text is set, and both branches follow this order.
        		highlighter.highlight(retComponent, sel, node);
        		retComponent.setText(node.toString());
        	} else if (node.getUserObject() != null && node.getUserObject() instanceof Alarm) {
        		Alarm alarm = (Alarm) node.getUserObject();
        		// The sentinel session id marks a new alarm. Any other id gets the second icon.
        		if (alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-")) {
        			retComponent.setIcon(ICON_NEW);
        		} else {
        			retComponent.setIcon(ICON_YOURS);
        		}
        		highlighter.highlight(retComponent, sel, node);
        		retComponent.setText(getUsername(alarm));
        	}
        }
        return retComponent;
	}
}
