/*
 * Row object that holds a cluster member's address string and port, and hands the cache and key to
 * CachedDBObject.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

public class Member extends CachedDBObject {

    private static final String IPADDRESS_PARAM_CANNOT_BE_NULL = "ipAddress parameter cannot be null";

    private String _ipAddress;
    private int _port;

    public Member(final TreeCache treeCache, final Fqn fqn, final String ipAddress, final int port)
    {
        super(treeCache, fqn);
        setIpAddress(ipAddress);
        _port = port;
    }

    public String getIpAddress()
    {
        return _ipAddress;
    }

    public int getPort()
    {
        return _port;
    }

    private void setIpAddress(final String ipAddress)
    {
        // A null address makes construction fail with NullPointerException; the port is stored as
        // given, with no range check.
        if (ipAddress == null) {
            throw new NullPointerException(IPADDRESS_PARAM_CANNOT_BE_NULL);
        }
        _ipAddress = ipAddress;
    }

    private void setPort(final int port)
    {
        _port = port;
    }


}
