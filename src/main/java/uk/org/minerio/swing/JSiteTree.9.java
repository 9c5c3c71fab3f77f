package uk.org.minerio.swing;

import fj.F;
import fj.data.Option;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.util.CommonUtils;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

    private static final Logger log = Logger.getLogger(JSiteTree.class);
    public final ControlSet controlSet;
    private final DefaultMutableTreeNode storedImageServers;
    private volatile DeviceList deviceList;
    private final File tempIPAddresses = new File(settingsDirectory, "tempIPAddress.txt");
    private final File hiddenIPAddresses = new File(settingsDirectory, "hiddenIPAddress.txt");
    private JSONObject jsonSiteObject;
    final List<JSONObject> selectionList = new ArrayList<>();
    private boolean autoDiscoverNetwork = true;

    private void addJsonToSiteTree(final JSONObject object, final DefaultMutableTreeNode toNode,
            final List<JSONObject> selectionList)
            throws IOException {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Object nodeObject = object.get(SiteListProperty.server.toString());
                Object folderObject = object.get(SiteListProperty.directory.toString());
                if (selectionList.contains(object)) {
                    if (null != nodeObject) {
                        try {
                            quickAddImageServerToSelectedNode(toNode, (JSONObject) nodeObject);
                        } catch (IOException ex) {
                            Logger.getLogger(getClass()).error("", ex);
                        }
                        return;
                    }
                    if (null != folderObject
                            && selectionList.contains(object)) {
                        JSONArray thisArray = (JSONArray) folderObject;
                        Object[] objectArray = thisArray.toArray();
                        String folderName = getDirectoryName(objectArray);
                        DefaultMutableTreeNode thisNode = addSubFolderToSelectedNode(toNode, folderName);
                        for (int i = 0; i < objectArray.length; i++) {
                            JSONObject newRoot = (JSONObject) objectArray[i];
                            if (null == newRoot.get(SiteListProperty.directoryname.toString())) {
                                try {
                                    addJsonToSiteTree(newRoot, thisNode, selectionList);
                                } catch (IOException ex) {
                                    Logger.getLogger(getClass()).error("", ex);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private String getDirectoryName(Object[] objArray) {
        for (int i = 0; i < objArray.length; i++) {
            JSONObject thisObject1 = (JSONObject) objArray[i];
            if (null != thisObject1.get(SiteListProperty.directoryname.toString())) {
                return (String) thisObject1.get(SiteListProperty.directoryname.toString());
            }
        }
        return "";
    }

    public void addImportedSiteList(final JSONObject jsonObject) throws IOException, InvocationTargetException,
            InterruptedException {

        this.jsonSiteObject = jsonObject;

        final JSiteTree siteTree = this;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new ReceivedSiteListDialog(getOwner(), siteTree, jsonObject,
                        selectionList).setVisible(true);
            }
        });
    }

    public void showImportedSites(List<JSONObject> arrayList) throws IOException,
            InvocationTargetException, InterruptedException {

        if (arrayList.size() > 0) {
            JSONArray array = (JSONArray) jsonSiteObject.get(SiteListProperty.sitelist.toString());
            Object[] objArray = array.toArray();
            for (int arrayIndex = 0; arrayIndex < objArray.length; arrayIndex++) {
                try {
                    addJsonToSiteTree((JSONObject) objArray[arrayIndex], storedImageServers, arrayList);
                } catch (IOException ex) {
                    Logger.getLogger(getClass()).error("", ex);
                }
            }
        }
    }

    private void createJsonSiteTree(DefaultMutableTreeNode thisNode, JSONArray thisArray) {
        if (thisNode.getUserObject() instanceof File) {
            File aFile = (File) thisNode.getUserObject();
            JSONObject jsonSiteDirectoryObject = new JSONObject();
            JSONArray jsonSiteFolder = new JSONArray();
            JSONObject jsonFolderNameObject = new JSONObject();
            jsonFolderNameObject.put(SiteListProperty.directoryname, aFile.getName());
            jsonSiteFolder.add(jsonFolderNameObject);
            for (Enumeration e = thisNode.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                createJsonSiteTree(node, jsonSiteFolder);
            }
            jsonSiteDirectoryObject.put(SiteListProperty.directory.toString(), jsonSiteFolder);
            thisArray.add(jsonSiteDirectoryObject);
        } else if (thisNode.getUserObject() instanceof MineRioDevice) {

            JSONObject jsonSiteObject = new JSONObject();
            jsonSiteObject.put(SiteListProperty.server, getJsonServerProperty(
                    (MineRioDevice)thisNode.getUserObject()));
            thisArray.add(jsonSiteObject);
        }
    }

    private Map getJsonServerProperty(MineRioDevice device) {

        final HostData hostData = device.getAddress().getHostData();

        Map serverProperty = new LinkedHashMap();

        String serverServername;
        if (null != device.getName() && !device.getName().isEmpty()) {
            serverServername = device.getName();
        } else {
            serverServername = device.getAddress().toString();
        }
        serverProperty.put(SiteListProperty.servername.toString(), (serverServername == null || serverServername.isEmpty())
                ? "none" : serverServername);

        for (InetAddress address : device.getAddress().getInetAddressIfKnown()) {
            serverProperty.put(SiteListProperty.address.toString(), address.getHostAddress());
        }
        serverProperty.put(SiteListProperty.videoport.toString(), String.valueOf(device.getAddress().getPort()));
        String serverUsername = hostData.getUsername();
        serverProperty.put(SiteListProperty.username.toString(), (serverUsername == null || serverUsername.isEmpty())
                ? "none" : serverUsername);
        char[] passwordChars = hostData.getPassword();
        serverProperty.put(SiteListProperty.password.toString(),
                (passwordChars == null || passwordChars.length == 0)
                        ? "none" : passwordChars);

        serverProperty.put(SiteListProperty.liveformat.toString(), device.getImageFormat());
        serverProperty.put(SiteListProperty.liveresolution.toString(), device.getSingleScreenResolution());
        serverProperty.put(SiteListProperty.replayresolution.toString(), device.getReplayResolution());

        return serverProperty;
    }

    public JSONObject getJSONSiteList(DefaultMutableTreeNode selectedNode) {
        JSONObject jsonSiteListObject = new JSONObject();
        jsonSiteListObject.put(SiteListProperty.metadata.toString(), getMetaData());

        JSONArray jsonSite = new JSONArray();

        if (0 == selectedNode.getChildCount()
                || selectedNode.getUserObject() instanceof File
                || selectedNode.getUserObject() instanceof MineRioDevice) {
            createJsonSiteTree(selectedNode, jsonSite);
        } else if (selectedNode == storedImageServers) {
            for (Enumeration e = selectedNode.children(); e.hasMoreElements();) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
                createJsonSiteTree(node, jsonSite);
            }
        }
        if (jsonSite.isEmpty()) {
            log.error("Site List is empty");
        }
        jsonSiteListObject.put(SiteListProperty.sitelist.toString(), jsonSite);
        return jsonSiteListObject;
    }

    public JSONObject importSitesFromFile(final File fileToLoad) throws IOException, ParseException,
            InvocationTargetException, InterruptedException {
        JSONObject[] jArray = new JSONObject[1];
        boolean action = false;
        siteListToFileAction(fileToLoad, jArray, action);
        return jArray[0];
    }

    public void exportStoredSitesToFile(File fileToWriteTo) throws IOException, ParseException {
        JSONObject[] jArray = new JSONObject[1];
        jArray[0] = getJSONSiteList(storedImageServers);
        boolean action = true;
        siteListToFileAction(fileToWriteTo, jArray, action);
    }

    public void exportSelectedSiteToFile(File fileToWriteTo) throws IOException, ParseException {
        JSONObject[] jArray = new JSONObject[1];
        jArray[0] = getJSONSiteList(getTreeNodeFromMousePress());
        boolean action = true;
        siteListToFileAction(fileToWriteTo, jArray, action);
    }

    private void siteListToFileAction(File fileToWriteTo, JSONObject[] jArray, boolean action) throws IOException,
            ParseException {
        JsonFileOperation siteListToFile = new JsonFileOperation(this, fileToWriteTo, jArray[0], action);
        siteListToFile.start();
    }

    public JSONObject importSiteListFromNetworkServer(Socket address) throws IOException {
        JSONObject jObject = new JSONObject();
        boolean action = false;
        siteListToNetworkAction(address, jObject, action);
        return jObject;
    }

    public void exportStoredSitesToNetwork(Socket address) throws IOException {
        boolean action = true;
        siteListToNetworkAction(address, getJSONSiteList(storedImageServers), action);
    }

    public void exportSelectedSiteToNetwork(Socket address) throws IOException {
        boolean action = true;
        siteListToNetworkAction(address, getJSONSiteList(getTreeNodeFromMousePress()), action);
    }

    private void siteListToNetworkAction(Socket address, JSONObject jObject, boolean action) throws IOException {
        JsonNetworkOperation siteListToNetwork = new JsonNetworkOperation(this, address, jObject, action);
        siteListToNetwork.start();
    }

    class DeviceServiceListenerClass implements ServiceListener {

        int count = 0;

        public void serviceAdded(ServiceEvent event) {
            final ServiceInfoWithNiceToString service = new MineRioVideoServiceInfo(event.getInfo(), event.getDNS());
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        if (!CommonUtils.containedWithin(service.getDns().getInetAddress().getHostAddress(),
                                FileProcessing.getTextVectorFromFile(tempIPAddresses))) {
                            FileProcessing.appendFile(tempIPAddresses.toString(),
                                    service.getDns().getInetAddress().getHostAddress());
                        }
                        if (!CommonUtils.containedWithin(service.getDns().getInetAddress().getHostAddress(),
                                FileProcessing.getTextVectorFromFile(hiddenIPAddresses))) {
                            if (addAutoDiscoveredServer(Hosts.fromString(service.getInfo().getName()), service.toString(),
                                    service.getDns().getInetAddress().getHostAddress())) {
                                deviceList.addElement(service);
                            }
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    }
                }
            });
        }

        public void serviceRemoved(ServiceEvent event) {
            final JmDNS dns = event.getDNS();
            final ServiceInfoWithNiceToString service = new MineRioVideoServiceInfo(event.getInfo(), dns);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {

                        DefaultMutableTreeNode foundNodeToRemove = find(
                                service.getDns().getInetAddress().getHostAddress(), getTemporaryImageServers());
                        DefaultMutableTreeNode serverName = find(service.getInfo().getName(), foundNodeToRemove);
                        if (null != serverName) {
                            removeSelectedImageServer(serverName, false, count++);
                            deviceList.remove(service);
                        }
                    } catch (InvocationTargetException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    } catch (IOException ex) {
                        Logger.getLogger(getClass()).error("", ex);
                    }
                }
            });
        }

        public void serviceResolved(ServiceEvent event) {
        }
    }

    public class DeviceList {

        private final List<ServiceInfoWithNiceToString> videoServiceList;
        private final ReentrantReadWriteLock videoServiceListLock;
        private DeviceServiceListenerClass deviceServiceListener;

        public DeviceList() {
            FileProcessing.deleteFile(tempIPAddresses);
            videoServiceList = new ArrayList<>();
            videoServiceListLock = new ReentrantReadWriteLock();

            if (autoDiscoverNetwork) {
                launchServiceDiscovery();
            }
        }

        public void refreshDeviceList() {
            videoServiceList.clear();
            if (autoDiscoverNetwork) {
                launchServiceDiscovery();
            }
        }

        private void launchServiceDiscovery() {

            Worker<Void> launchDnsService = new Worker<Void>() {
                @Override
                protected void doInBackground() throws Exception {
                    if (deviceServiceListener != null) {

                        NetworkDiscovery.removeMineRioDeviceListener(deviceServiceListener);
                    }
                    deviceServiceListener = new DeviceServiceListenerClass();
                    NetworkDiscovery.addMineRioDeviceListener(deviceServiceListener);
                }
            };
            launchDnsService.execute();
        }

        private void stopServiceDiscovery() {
            try {
                NetworkDiscovery.removeMineRioDeviceListener(deviceServiceListener);
                NetworkDiscovery.close();
            } catch (IOException ex) {
            }
        }

        public void resolveService(DefaultMutableTreeNode selectedNode) {
            MineRioDevice mineRioDevice = (MineRioDevice) selectedNode.getUserObject();
            Option<ServiceInfoWithNiceToString> service = getServiceFromName(mineRioDevice.getAddress().toString());
            if (service.isSome()) {
                JmDNSImpl dns = (JmDNSImpl) service.some().getDns();
                ServiceInfo info = dns.getServiceInfo(service.some().getInfo().getType(),
                        mineRioDevice.getAddress().toString(), true);
                service.some().setInfo(info);

                // only the first resolved address is used
                for (InetAddress address : service.some().getInfo().getInetAddresses()) {
                    mineRioDevice.setAddress(address.getHostAddress());
                    break;
                }
            }
        }

        public void addElement(ServiceInfoWithNiceToString service) throws InvocationTargetException, InterruptedException {
            videoServiceListLock.writeLock().lock();
            try {
                if (!videoServiceList.contains(service)) {
                    videoServiceList.add(service);
                }
            } finally {
                videoServiceListLock.writeLock().unlock();
            }
        }

        @Nullable
        public Option<ServiceInfoWithNiceToString> getServiceFromName(String targetServiceName) {
            Option<ServiceInfoWithNiceToString> serviceInfoWithNiceToStrings = Option.none();
            videoServiceListLock.readLock().lock();
            try {
                for (ServiceInfoWithNiceToString service : videoServiceList) {
                    if ((service.getInfo().getName().compareTo(targetServiceName) == 0)) {
                        return Option.some(service);
                    }
                }
            } finally {
                videoServiceListLock.readLock().unlock();
            }
            return serviceInfoWithNiceToStrings;
        }

        public void remove(ServiceInfoWithNiceToString serviceInfoWithNiceToString) throws InvocationTargetException, InterruptedException {
            String targetServiceName = serviceInfoWithNiceToString.toString();
            videoServiceListLock.writeLock().lock();
            try {
                for (ServiceInfoWithNiceToString service : videoServiceList) {
                    if (service.toString().equals(targetServiceName)) {

                        videoServiceList.remove(serviceInfoWithNiceToString);
                        Logger.getLogger(getClass()).info(serviceInfoWithNiceToString.getInfo());
                    }

                }
            } finally {
                videoServiceListLock.writeLock().unlock();
            }
        }

        public int getSize() {
            return videoServiceList.size();
        }

        public boolean contains(ServiceInfoWithNiceToString serviceInfoWithNiceToString) {
            boolean contains = false;
            String targetServiceName = serviceInfoWithNiceToString.toString();
            videoServiceListLock.readLock().lock();
            try {
                for (ServiceInfoWithNiceToString service : videoServiceList) {
                    if (service.toString().equals(targetServiceName)) {
                        return true;
                    }
                }
            } finally {
                videoServiceListLock.readLock().unlock();
            }
            return contains;
        }
    }

    private String layoutString = null;

    /**
     * This method changes video resolution for currently displayed video stream
     *
     * @param newRes This specifies the new video resolution
     * @param inputLayoutString This specifies the layout that is stored
     * along with the resolution change.
     */
    public void changeResolution(String newRes, String inputLayoutString) {
        if (controlSet != null) {
            layoutString = inputLayoutString;
            final String res = newRes;
            final JViewer vc;
            if ((vc = controlSet.getViewerControl()) != null) // sanity check
            {
                new Thread() {

                    {
                        start();
                    }

                    @Override
                    public void run() {
                        if (vc.getState().equals(uk.org.minerio.swing.State.LIVE) || vc.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                            vc.setLiveResolution(res);
                        } else {
                            vc.setPlaybackResolution(res);
                        }
                    }
                };
            }
        } // end sanity check
    }

    private String lastClickedNodeName = null;

    final F<InetAddress, String> getHostAddress = new F<InetAddress, String>() {

        @Override
        public String f(InetAddress inetAddress) {
            return inetAddress.getHostAddress();
        }
    };

    public void setLastClickedNodeAsCancelled() {
        if (lastClickedNodeName != null) {
            this.controlSet.getViewerControl().getHttpManager().setCancelledConnection(lastClickedNodeName);
        }
    }

    private void hideAllTempAddressesExcept(String validAddress) {
        Vector<String> hiddenAddresses = new Vector<>();

        final Vector<String> tempIPAddressesVector = FileProcessing.getTextVectorFromFile(tempIPAddresses);
        for (int index = 0; index < tempIPAddressesVector.size(); index++) {
            if (!tempIPAddressesVector.get(index).equals(validAddress)) {
                hiddenAddresses.add(tempIPAddressesVector.get(index));
            }
        }
        FileProcessing.writeFile(hiddenIPAddresses.toString(), hiddenAddresses);
    }

    private void clearHiddenAddressFile() {
        FileProcessing.deleteFile(hiddenIPAddresses);
    }
}
