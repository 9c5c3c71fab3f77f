/*
 * Manages JmDNS instances, one per chosen local address, created once on first use and shared by
 * every static method. Device and sitelist listeners are added to or removed from each instance,
 * but the sitelist service is advertised only on the instance bound to the requested IPv4 address.
 * createMineRioSiteListService must run before setDestinationNetworkAddress, because it records
 * the server host and port that the advertisement uses. A read-write lock guards the instance
 * list: creation, advertising and close take the write lock, and listener changes and stop take
 * the read lock. close shuts every instance down in parallel and empties the list.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import org.apache.log4j.Logger;

import uk.org.minerio.util.Enumerations;

/**
 * MDNS Enabled Auto Discovery
 */
class NetworkDiscovery{

    private static final Logger log = Logger.getLogger(NetworkDiscovery.class);

    /**
     * Bundle named after this class; it supplies the localized log and error texts below.
     */
    private static final ResourceBundle resources = ResourceBundle.getBundle(NetworkDiscovery.class.getName());

    private static final String SERVICE_REGISTERED = resources.getString("ServiceRegistered");
    private static final String NO_ACTIVE_CONNECTION_FOUND = resources.getString("NoActiveConnectionFound");
    private static final String NETWORK_DISCOVERY_STARTED = resources.getString("NetworkDiscoveryStarted");
    private static final String NETWORK_DISCOVERY_FAILED = resources.getString("NetworkDiscoveryFailed");
    private static final String PLEASE_ENTER_VALID_IPV4_ADDRESS = resources.getString("PleaseEnterValidIPv4Address");
    private static final String PLEASE_START_SITELIST_SERVER_BEFORE_REGISTERING_ADVERTISINGNETWORKADDRESS = resources.getString("PleaseStartSiteListServerBeforeRegisteringAdvertisingNetworkAddress");
    private static final String ON = resources.getString("On");


    /**
     * Set once and never cleared, so the interface scan runs at most once per class load.
     */
    private static NetworkDiscovery networkDiscovery = null;
    /**
     * Returned to callers as is by getDnsList; changed only under the write lock of lock.
     */
    private static List<JmDNS> dnsList = new ArrayList<JmDNS>();

    public static List<JmDNS> getDnsList() {
        return dnsList;
    }

    /**
     * Client lists MDNS advertised sitelist servers.
     */
    private static final String mineRioSiteListString = "_minerio-sitelist._tcp.local.";


    /**
     * Client lists MDNS advertised MineRio devices
     */
    private static final String mineRioVideoServiceString = "_minerio-video._tcp.local.";

    /**
     * Evaluated at class load; it becomes the description property of the advertised service.
     */
    private static final String ApplicationName = JSiteTree.getMetaData().get(SiteListProperty.application.toString()).toString();

    /**
     * The current advertisement and the JmDNS it was registered on; used to unregister it before a
     * new address is advertised.
     */
    private static Option<SiteListServiceInfo> siteListService = Option.none();
    ;
    private static Option< ServiceInfo> jsonSiteListZConfService = Option.none();

    public static Option<Inet4Address> getDestinationNetworkAddress() {
        return destinationNetworkAddress;
    }

    /**
     * createMineRioSiteListService must have run first. Returns false when the address is already
     * the one advertised or when no JmDNS is bound to it.
     */
    public static boolean setDestinationNetworkAddress(InetAddress advertisingNetworkAddress) throws IOException {
        // A non-IPv4 address, or a call made before siteListServer is set, fails with a
        // RuntimeException carrying a localized message.
        if(advertisingNetworkAddress instanceof Inet4Address) {
            if(siteListServer.isNone()) {
                throw new RuntimeException(PLEASE_START_SITELIST_SERVER_BEFORE_REGISTERING_ADVERTISINGNETWORKADDRESS);
            }
            return advertiseSitelistService((Inet4Address)advertisingNetworkAddress);
        } else {
            throw new RuntimeException(PLEASE_ENTER_VALID_IPV4_ADDRESS);
        }
    }

    /**
     * Set only by a successful advertisement; cleared by stop and at the start of each new
     * advertisement.
     */
    private static Option<Inet4Address> destinationNetworkAddress = Option.none();

    /** The only address discovery runs on where the system property is set; otherwise every usable one. */
    private static final String DISCOVERY_ADDRESS = System.getProperty("uk.org.minerio.discoveryAddress");

    private NetworkDiscovery() throws IOException {
        for (NetworkInterface networkInterface : Enumerations.iterable(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Enumerations.iterable(networkInterface.getInetAddresses())) {
                boolean isIPv4 = address instanceof Inet4Address;
                boolean isLinkLocal = address.isLinkLocalAddress();
                boolean isMulticast = address.isMulticastAddress();
                boolean isLoopback = address.isLoopbackAddress();
                // Exclude non IPv4 and link local and multicast and loop back local addresses
                // So we can run JmDNS on the correct address, or only on the one address set
                // (e.g. 127.0.0.1 keeps discovery on this machine)
                if (DISCOVERY_ADDRESS != null ? DISCOVERY_ADDRESS.equals(address.getHostAddress())
                        : isIPv4 && !isLinkLocal && !isMulticast && !isLoopback) {
                    try {
                        JmDNS dns = JmDNS.create(address);
                        lock.writeLock().lock();
                        try{
                            dnsList.add(dns);
                            // Counts live instances; zero after the scan means no address was
                            // bound, which is only logged.
                            count++;
                        }finally {
                            lock.writeLock().unlock();
                        }
                        log.info(NETWORK_DISCOVERY_STARTED + " " + ON + ": " + address);
                    } catch (IOException e) {
                        String tempStr = NETWORK_DISCOVERY_FAILED + " " + ON + ": " + address;
                        Logger.getLogger(getClass()).error(tempStr, e);
                        log.error(tempStr);
                    }
                }
            }
        }
        if(count==0 )
        {
            String tempStr = NETWORK_DISCOVERY_FAILED + ": " + NO_ACTIVE_CONNECTION_FOUND;
            log.error(tempStr);

        }
        // Fills the shared TXT properties used by each later sitelist registration; getBytes uses
        // the platform default charset.
        properties.put("description", ApplicationName.getBytes());
    }

    /**
     * A separate lock makes creation happen once, even when first calls arrive concurrently.
     */
    private static NetworkDiscovery getMineRioDeviceNetWorkDiscovery() throws IOException {
        createLock.writeLock().lock();
        try{
            if(null == networkDiscovery ) {
                networkDiscovery = new NetworkDiscovery();
            }
        }finally {
            createLock.writeLock().unlock();
        }

        return networkDiscovery;
    }

    public static Option<InetAddress> siteListServer = Option.none();
    public static Option<Integer> siteListServerPort = Option.none();
    public static Option<String> siteListServiceName = Option.none();

    private static ReentrantReadWriteLock createLock = new ReentrantReadWriteLock();
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * <p>createMineRioSiteListService.</p>
     *
     * @param port the port the sitelist server listens on.
     * @param advertisingNetworkAddress a {@link java.net.Inet4Address} object.
     * @throws java.io.IOException if any.
     */
    public static void createMineRioSiteListService(int port, Inet4Address advertisingNetworkAddress) throws IOException {
        // The instances must exist before advertising. The local host name and the port feed the
        // ServiceInfo built in advertiseSitelistService. The boolean result is ignored, so an
        // address that matches no instance leaves the service unadvertised without an error.
        getMineRioDeviceNetWorkDiscovery();
        siteListServer = Option.some(InetAddress.getLocalHost());
        siteListServerPort = Option.some(port);
        advertiseSitelistService(advertisingNetworkAddress);
    }

    /**
     * <p>stopMineRioSiteListService.</p>
     *
     * @throws java.io.IOException if any.
     */
    public static void stopMineRioSiteListService() throws IOException {
        // Unregisters from every JmDNS. The remembered service stays set; the destination is
        // cleared so the same address can be advertised again.
        lock.readLock().lock();
        try{
            for(JmDNS dns:getDnsList()){
                if(jsonSiteListZConfService.isSome()) {
                    dns.unregisterService(jsonSiteListZConfService.some());
                }
            }
            destinationNetworkAddress = Option.none();
        }finally {
            lock.readLock().unlock();
        }
    }

    private static boolean advertiseSitelistService(Inet4Address address) throws IOException {

        boolean success = false;

        if(destinationNetworkAddress.isNone() || !destinationNetworkAddress.some().equals(address)) {
            if(siteListService.isSome() && jsonSiteListZConfService.isSome()) {
                siteListService.some().getDns().unregisterService(jsonSiteListZConfService.some());
            }
            destinationNetworkAddress = Option.none();
            lock.writeLock().lock();
            try{
                for(JmDNS dns:getDnsList()){
                    // The bound address is read through the JmDNSImpl implementation class.
                    InetAddress jmdnsAddress = ((JmDNSImpl) dns).getLocalHost().getInetAddress();
                    if (jmdnsAddress instanceof Inet4Address && jmdnsAddress.equals(address)) {
                        // Arguments are type, name (the server host name), port, weight 0,
                        // priority 0, persistent, and the shared properties.
                        jsonSiteListZConfService = Option.some(ServiceInfo.create(mineRioSiteListString,siteListServer.some().getHostName(),siteListServerPort.some(),0,0,true,properties));
                        dns.registerService(jsonSiteListZConfService.some());
                        siteListServiceName = Option.some(jsonSiteListZConfService.some().getName());
                        siteListService = Option.some(new SiteListServiceInfo(jsonSiteListZConfService.some(), dns));
                        destinationNetworkAddress = Option.some(address);
                        String str = SERVICE_REGISTERED + " " + siteListServiceName.some() + " " + ON + ": " + jmdnsAddress;
                        log.info(str);
                        success = true;
                        // Only the first matching instance is used.
                        break;
                    }
                }
            }finally {
                lock.writeLock().unlock();
            }

        }
        return success;
    }

    /**
     * <p>addMineRioDeviceListener.</p>
     *
     * @param serviceListener a {@link javax.jmdns.ServiceListener} object.
     * @throws java.io.IOException if any.
     */
    public static void addMineRioDeviceListener(ServiceListener serviceListener) throws IOException {
        // Creates the instances on first use, so listeners reach only the addresses found by that
        // single scan.
        getMineRioDeviceNetWorkDiscovery();
        lock.readLock().lock();
        try{
            for(JmDNS dns:getDnsList()) {
                    dns.addServiceListener(mineRioVideoServiceString,serviceListener);
            }
        }finally {
            lock.readLock().unlock();
        }
    }

    private static int count = 0;

    /**
     * <p>removeMineRioDeviceListener.</p>
     *
     * @param serviceListener a {@link javax.jmdns.ServiceListener} object.
     * @throws java.io.IOException if any.
     */
    public static void removeMineRioDeviceListener(ServiceListener serviceListener) throws IOException {
        // Does not create instances; before any add call the list is empty and nothing happens.
        lock.readLock().lock();
        try{
            for(JmDNS dns:getDnsList()) {
                    dns.removeServiceListener(mineRioVideoServiceString,serviceListener);
            }
        }finally {
            lock.readLock().unlock();
        }

    }

    /**
     * <p>addMineRioSiteListListener.</p>
     *
     * @param serviceListener a {@link javax.jmdns.ServiceListener} object.
     * @throws java.io.IOException if any.
     */
    public static void addMineRioSiteListListener(ServiceListener serviceListener) throws IOException {
        // Creates the instances if needed, then watches the sitelist service type on each one.
        getMineRioDeviceNetWorkDiscovery();
        lock.readLock().lock();
        try{
            for(JmDNS dns:getDnsList()) {
                    dns.addServiceListener(mineRioSiteListString,serviceListener);
            }
        }finally {
            lock.readLock().unlock();
        }

    }

    /**
     * <p>removeMineRioSiteListener.</p>
     *
     * @param serviceListener a {@link javax.jmdns.ServiceListener} object.
     * @throws java.io.IOException if any.
     */
    public static void removeMineRioSiteListener(ServiceListener serviceListener) throws IOException {

        lock.readLock().lock();
        try{
            for(JmDNS dns:getDnsList()) {
                    dns.removeServiceListener(mineRioSiteListString,serviceListener);
            }
        }finally {
            lock.readLock().unlock();
        }

    }

    /**
     * <p>close.</p>
     */
    public static void close() {
        // Each instance is closed on its own thread, and all are joined before the list is
        // emptied, so close waits for every shutdown while holding the write lock. Close errors
        // and interrupts are ignored, and count is set to 0 at the end either way.
        ArrayList<Thread> closers = new ArrayList<Thread>();
        lock.writeLock().lock();
        try{
            for(JmDNS dns:getDnsList()) {
                Thread c = new Thread() {
                    @Override
                    public void run() {
                        try {
                            dns.close();
                        } catch (IOException ignore) {}
                        --count;
                    }
                };
                c.start();
                closers.add(c);
            }
            for(Thread c: closers) {
                try {
                    c.join();
                } catch (InterruptedException ignore) {}
            }
            dnsList.clear();
            count=0;
        }finally {
            lock.writeLock().unlock();
        }
    }


    /**
     * TXT properties for the sitelist service, filled by the constructor with the application
     * name.
     */
    final static HashMap<String, byte[]> properties = new HashMap<String, byte[]>();

    private static final String description = "description";


}
