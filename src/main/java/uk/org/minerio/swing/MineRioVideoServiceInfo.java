/*
 * Shows a discovered service by the trimmed part of its name before the first colon, or by the
 * whole trimmed name; e.g. "Cam 1 : x" shows "Cam 1".
 */
package uk.org.minerio.swing;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class MineRioVideoServiceInfo extends ServiceInfoWithNiceToString {

    public MineRioVideoServiceInfo(ServiceInfo info, JmDNS dns) {
        super(info, dns);
    }

    @Override
    public String toString() {
        return getInfo().getName().contains(":")
                ? getInfo().getName().split(":")[0].trim()
                : getInfo().getName().trim();
    }

}
