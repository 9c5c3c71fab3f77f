/*
 * Wraps a discovered DNS-SD service together with its JmDNS instance and leaves the display text
 * to subclasses. It exposes the service's first IPv4 address as an Option and compares two
 * services by address and port. It also tests whether a service is this machine's own site list
 * server by matching its address against every local interface address and its port against the
 * known site list port.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import uk.org.minerio.util.Enumerations;

/**
 * A Wrapper for a {@link ServiceInfo}, that adds a nice toString method.
 */

abstract class ServiceInfoWithNiceToString {

    private ServiceInfo info;
    final private JmDNS dns;

    public ServiceInfoWithNiceToString(ServiceInfo info, JmDNS dns) {
      this.info = info;
      this.dns = dns;
    }

    public abstract String toString();

    public ServiceInfo getInfo() {
      return info;
    }

    public void setInfo(ServiceInfo info) {
      this.info = info;
    }

    public JmDNS getDns() {
      return dns;
    }

    public Option<Inet4Address> getAddress() {
      // Only the first IPv4 address is used. A service with no IPv4 address gives none, which
      // makes both checks below return false.
      if (info.getInet4Addresses().length > 0) {
        return Option.some(info.getInet4Addresses()[0]);
      }
      return Option.none();
    }

    public int getPort() {
      return info.getPort();
    }

    public boolean isEqual(ServiceInfoWithNiceToString serviceInfoWithNiceToString) {
      ServiceInfo serviceinfo = serviceInfoWithNiceToString.getInfo();
      for (InetAddress address: getAddress()) {
        InetAddress[] inetAddresses= serviceinfo.getInetAddresses();
  			  // The other service is compared by its first address of any family, so a service
  			  // listing an IPv6 address first never matches.
  			  if(inetAddresses.length!= 0 && address.equals(inetAddresses[0]) && getPort() == serviceinfo.getPort()) {
  				  return true;
  			  }
  		}
			return false;
    }
    
    /**
     * Also returns false while no site list server port is known. It throws if the local
     * interfaces cannot be listed.
     */
    public boolean isSitelistServerService() throws SocketException {
      if ( getAddress().isSome()){
            
              for (
                   NetworkInterface networkInterface : Enumerations.iterable(NetworkInterface.getNetworkInterfaces()) ) {
                  for (InetAddress address : Enumerations.iterable(networkInterface.getInetAddresses())) {
                      if (address instanceof Inet4Address &&
                      	getAddress().some().equals(address) && 
                        NetworkDiscovery.siteListServerPort.isSome() && getPort() == NetworkDiscovery.siteListServerPort.some()) {                     
                      	return true;
                      }
                  }
              }
      }
      return false;
    }

}
