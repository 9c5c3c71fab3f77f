/*
 * Read-only view of one user session node, exposing its ids and four time fields read from the
 * cache by name.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class UserSession extends CachedDBObject {

    public UserSession(TreeCache treeCache, Fqn fqn) {
        super(treeCache, fqn);
    }

    /**
     * Read as a String, unlike the int user and alarm source ids, matching the string id that
     * MutableUserSessionTable puts in the node path.
     */
    public String getUserSessionId() {
        return getFieldAsString("userSessionId");
    }

    public int getUserId() {
        return getFieldAsInt("userId");
    }

    public int getAlarmSourceId() {
        return getFieldAsInt("alarmSourceId");
    }

    public long getLoginTime() {
        return getFieldAsLong("loginTime");
    }

    public long getLastHeartbeatTime() {
        return getFieldAsLong("lastHeartbeatTime");
    }

    public long getLastUserInteraction() {
        return getFieldAsLong("lastUserInteraction");
    }

    public long getLogoutTime() {
        return getFieldAsLong("logoutTime");
    }
}
