package uk.org.minerio.swing;

import fj.F;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.util.OffEdt;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {
    private static final String CONFIRM_DELETE_IMAGE_SERVER = resources.getString("ConfirmDeleteImageServer");

    private static final String ARE_YOU_SURE = resources.getString("AreYouSure");

    private static final String ENTER_FOLDER_NAME = resources.getString("EnterFolderName");

    public final ControlSet controlSet;

    private final DefaultMutableTreeNode storedImageServers;

    public final DefaultMutableTreeNode root;

    private final EDT<DefaultTreeModel> model;

    private JRefViewDialog _jRefViewDialog;
    private int _refImX, _refImY, _refImWidth, _refImHeight;
    private boolean _isRefImOnTop;

    private final TranscodeProfiles _transcodeProfiles = new TranscodeProfiles();

    // Maps an address to its textual IP form
    final F<InetAddress, String> getHostAddress = new F<InetAddress, String>() {
        @Override
        public String f(InetAddress inetAddress) {
            return inetAddress.getHostAddress();
        }
    };

    private DefaultMutableTreeNode addSubFolderToSelectedNode(DefaultMutableTreeNode selected, String folderName) {
        if (folderName != null) {
            folderName = IO.sanitise(folderName);

            File parent;
            if (selected.getUserObject() instanceof File) {
                parent = (File) selected.getUserObject();
            } else if (hasImageServersRootDir()) {
                parent = getImageServersRootDir();
            } else {
                complainAboutInaccessibleSitesDirectory("");
                return null;
            }

            // Folders whose name contains "dbexport", and any folder created under the temporary
            // servers node, go into the temporary device directory instead of the selected folder.
            parent = new File(folderName.toLowerCase(Locale.ENGLISH).contains("dbexport") || selected == getTemporaryImageServers() ?
                             MineRioDeviceDefaults.getTempMineRioDeviceDir() : parent, folderName);
            parent.mkdir();
            // Export and address-grouping folders are marked for delete on exit. This only takes
            // effect if the folder is empty when the JVM exits.
            if (folderName.toLowerCase(Locale.ENGLISH).contains("dbexport") || folderName.toLowerCase(Locale.ENGLISH).contains("dev_address") || folderName.toLowerCase(Locale.ENGLISH).contains("zero_conf_address")) {
                parent.deleteOnExit();
            }
            DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(parent);
            selected.add(folderNode);
            model.get().nodeStructureChanged(selected);
            scrollPathToVisible(new TreePath(folderNode.getPath()));
            return folderNode;
        }
        return null;
    }

    private void addSubFolderToSelectedNode(DefaultMutableTreeNode selected) {
        String folderName = JOptionPane.showInputDialog(getOwner(), ENTER_FOLDER_NAME);
        addSubFolderToSelectedNode(selected, folderName);
    }

    private void removeSelectedFolder(DefaultMutableTreeNode selected) {
        // The node is removed only when deleting the folder succeeded or it did not exist.
        if (deleteFileAndHandleErrors((File) selected.getUserObject())) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
            parent.remove(selected);
            model.get().nodeStructureChanged(parent);
        }
    }

    public JRefViewDialog getRefViewDialog() {
        // Created lazily and then reused. On-top state and the control set are applied only at
        // creation.
        if (_jRefViewDialog == null) {
            _jRefViewDialog = new JRefViewDialog(getOwner(), this);
            _jRefViewDialog.setOnTop(_isRefImOnTop);
            _jRefViewDialog.setControlSet(controlSet);
        }
        return _jRefViewDialog;
    }

    public TranscodeProfiles getTranscodeProfiles() {
        return _transcodeProfiles;
    }

    public void setTranscodeProfiles(TranscodeProfiles profiles) {
        if (profiles == null) {
            throw new NullPointerException("profiles == null");
        }
        // The contents are copied into the existing map rather than replacing it, so the same
        // instance handed to dialogs earlier sees the update.
        _transcodeProfiles.clear();
        for (String name : profiles.keySet()) {
            _transcodeProfiles.put(name, profiles.get(name));
        }
    }

    private void displayRefImages(final String title, final String dir, final int chan) {
        // Deferred to the Swing thread, so callers may be on any thread. Bounds come from the
        // stored reference-image fields.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JSiteTree.this.getRefViewDialog().setReferenceImages(title, dir, chan);
                JSiteTree.this.getRefViewDialog().setBounds(_refImX, _refImY, _refImWidth, _refImHeight);
                JSiteTree.this.getRefViewDialog().setVisible(true);
            }
        });
    }

    private void renameFolder() {
        DefaultMutableTreeNode folderNode = getTreeNodeFromMousePress();
        File folder = (File) folderNode.getUserObject();
        String folderName = JOptionPane.showInputDialog(getOwner(), ENTER_FOLDER_NAME, folder.getName());
        if (folderName != null) {
            // A failed move is only logged; the node still switches to the new path, so it can
            // point at a folder that does not exist.
            File temp = new File(folder.getParentFile(), IO.sanitise(folderName));
            try {
                IO.moveFile(folder, temp);
            } catch (IOException e) {
                Logger.getLogger(getClass()).error("", e);
            }
            folder = temp;
            folderNode.setUserObject(folder);
            folderNode.removeAllChildren();
            try {
                addStoredServers(folderNode, folder);
            } catch(IOException ex) {
                Logger.getLogger(getClass()).error("", ex);
            }
            model.get().nodeChanged(folderNode);
        }
        // The tree is refreshed even when the rename dialog is cancelled.
        refreshTree(folderNode);
    }

    private void addImageServerToSelectedNode(DefaultMutableTreeNode selected, Camera camera) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        // The folder is named after the camera title; an empty title falls back to the dev address
        // when the parent folder name contains "dev_address", otherwise to the zero-config
        // address.
        File imageServerFolder = new File(parentFolder, !camera.getTitle().isEmpty() ? camera.getTitle() : parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address());
        imageServerFolder.mkdir();

        // Folders and ini files created this way are transient and marked to be removed when the
        // JVM exits.
        imageServerFolder.deleteOnExit();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        siteinfoIni.deleteOnExit();
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        mineRioDevice.setAddress(parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address());
        mineRioDevice.setName(camera.getTitle().isEmpty() ? (parentFolder.getName().contains("dev_address") ? camera.getDev_address() : camera.getZero_Config_address()) : camera.getTitle());

        if (!mineRioDevice.getAddress().getInetAddressIfKnown().map(getHostAddress).orSome("").equals("0.0.0.0")) {
            mineRioDevice.save();
            // The device is reloaded from the saved ini so the tree node holds what was actually
            // written to disk.
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, false);
        }
    }

    private void addImageServerToSelectedNode(DefaultMutableTreeNode selected) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        // The dialog edits a device stored under a numbered temporary folder. The folder is
        // renamed to the device name only once the name is known.
        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        new JImageServerPropertiesDialog(getOwner(), mineRioDevice, _transcodeProfiles, this, selected).setVisible(true);

        DefaultMutableTreeNode existingNode;
        boolean okayToAdd = true;
        // A device with the same address is refused only when it already sits directly under the
        // selected node; elsewhere in the tree it is allowed.
        if ((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            DefaultMutableTreeNode existingParentNode = (DefaultMutableTreeNode) existingNode.getParent();
            if (existingParentNode.equals(selected)) {
                okayToAdd = false;
            }
        }
        if(!okayToAdd) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            // Blanking the name sends the flow into the cleanup branch below. An empty name,
            // whether from a cancelled dialog or a duplicate, deletes the temporary ini and
            // folder.
            mineRioDevice.setName("");
        }
        if (mineRioDevice.getName().isEmpty()) {
            // The ini is deleted before its folder because File.delete fails on a non-empty
            // directory.
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }

    private void quickAddImageServerToSelectedNode(DefaultMutableTreeNode selected) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);
        new QuickImageServerPropertiesDialog(getOwner(), mineRioDevice, this).setVisible(true);

        DefaultMutableTreeNode existingNode;
        // Quick add refuses an address that already exists anywhere under root, not just under the
        // selected node.
        if((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            mineRioDevice.setName("");
        }
        if (mineRioDevice.getName().isEmpty()) {
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }

    private void quickAddImageServerToSelectedNode(DefaultMutableTreeNode selected, JSONObject jsonObject) throws IOException {
        File parentFolder;
        if (selected.getUserObject() instanceof File) {
            parentFolder = (File) selected.getUserObject();
        } else if (hasImageServersRootDir()) {
            parentFolder = getImageServersRootDir();
        } else {
            complainAboutInaccessibleSitesDirectory("");
            return;
        }

        File imageServerFolder = new File(parentFolder, String.valueOf(MineRioDeviceDefaults.getNextTempValue()));
        imageServerFolder.mkdir();

        // siteinfo.ini
        File siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
        MineRioDevice mineRioDevice = new MineRioDevice(siteinfoIni, true);

        // With JSON input the properties are applied and saved without showing a dialog. A null
        // object falls back to the interactive quick dialog.
        if(null != jsonObject) {
            setMineRioDeviceProperty(mineRioDevice, jsonObject);
            mineRioDevice.save();
        } else {
            new QuickImageServerPropertiesDialog(getOwner(), mineRioDevice, this).setVisible(true);
        }

        DefaultMutableTreeNode existingNode;
        if((existingNode = getImageServerNodeFromAddress(mineRioDevice.getAddress(), root)) != null) {
            TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            JOptionPane.showMessageDialog(getOwner(), Common.TEMP_SERVER_ALREADY_EXISTS);
            mineRioDevice.setName("");
        }

        if (mineRioDevice.getName().isEmpty()) {
            siteinfoIni.delete();
            imageServerFolder.delete();
        } else {
            File temp = new File(parentFolder, mineRioDevice.getName());
            IO.moveFile(imageServerFolder, temp);
            imageServerFolder = temp;
            siteinfoIni = new File(imageServerFolder, "siteinfo.ini");
            mineRioDevice = new MineRioDevice(siteinfoIni);
            DefaultMutableTreeNode imageServerNode = new DefaultMutableTreeNode(mineRioDevice);
            insertImageServerInto(imageServerNode, selected, true);
        }
    }

    private void removeSelectedImageServer(final DefaultMutableTreeNode selected, boolean promptUserToDeleteNode, final int counter) {
        final int confirmation = promptUserToDeleteNode ? JOptionPane.showConfirmDialog(getOwner(), CONFIRM_DELETE_IMAGE_SERVER, ARE_YOU_SURE, JOptionPane.YES_NO_OPTION) : JOptionPane.YES_OPTION;
        final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        // Read on the calling thread before the worker runs, because the later tree change would
        // make row 0 read as collapsed.
        final boolean rootExpanded = isExpanded(0);
        if (confirmation == JOptionPane.YES_OPTION) {
            new Worker() {
                @Override
                public void doInBackground() {
                    MineRioDevice mineRioDevice = (MineRioDevice) selected.getUserObject();
                    // The selected device's connections are closed between beginUpdate and
                    // endUpdate before its files go, so the viewer does not keep streams to a
                    // server that is being deleted. The tree and file work then goes back to the
                    // Swing thread through invokeLater.
                    vc.beginUpdate();
                    vc.removeAllConnectionsTo(mineRioDevice.getAddress());
                    vc.endUpdate();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            File imageServerFolder = mineRioDevice.getDirectory();
                            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
                            DefaultMutableTreeNode imageServers = getImageServerNode(selected);
                            final int count = counter;
                            // Inside the temporary servers group only the siteinfo.ini file is
                            // deleted, not its folder; everywhere else the whole device folder is
                            // removed. The node is taken out of the tree only if that delete
                            // succeeds or the file is already gone.
                            if (deleteFileAndHandleErrors(imageServers != null && parent != null && (parent == imageServers || getImageServerNode(parent) == getTemporaryImageServers()) && imageServers == getTemporaryImageServers() ? mineRioDevice.getIniFile() : imageServerFolder)) {
                                if (parent != null) {
                                    parent.remove(selected);
                                }
                                model.get().nodeStructureChanged(parent);
                                // When the last device leaves a top-level group, the group node
                                // itself is dropped from the root, except for the stored servers
                                // group.
                                if (imageServers != null && parent == imageServers && imageServers.getChildCount() == 0) {
                                    if (getTemporaryImageServers() == imageServers) {
                                        // The temporary group reference is cleared first so later
                                        // lookups do not return a node that is no longer in the
                                        // tree.
                                        setTemporaryImageServers(null);
                                    }
                                    if (!storedImageServers.equals(imageServers)) // cannot delete stored servers folder
                                    {
                                        root.remove(imageServers);
                                        model.get().nodeStructureChanged(root);
                                        // Restructuring the root collapses it, so the expansion
                                        // state read before the confirm dialog is restored here.
                                        if (rootExpanded) {
                                            expandRow(0);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }.execute();
        }
    }

    private boolean deleteFileAndHandleErrors(File file) {
        // A missing file counts as deleted. On an IO failure the error is logged and shown to the
        // user, and false is returned so callers keep the node.
        if (!file.exists()) {
            return true;
        }
        try {
            IO.deleteFile(file);
            return true;
        } catch (IOException e) {
            Logger.getLogger(getClass()).error("", e);
            JOptionPane.showMessageDialog(getOwner(), e.getMessage());
            return false;
        }
    }

    private void disconnectSelectedNode(DefaultMutableTreeNode selected) {
        JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        if (vc != null && selected != null) {
            if (selected.getUserObject() instanceof MineRioDevice) {
                MineRioDevice mineRioDevice = (MineRioDevice) selected.getUserObject();
                vc.beginUpdate();
                vc.removeAllConnectionsTo(mineRioDevice.getAddress());
                vc.endUpdate();
            }
            else if (selected.getUserObject() instanceof Camera) {
                DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
                // A camera node's parent is expected to hold the MineRioDevice whose address,
                // together with the camera's channel, selects the connections to drop.
                MineRioDevice mineRioDevice = (MineRioDevice) parent.getUserObject();
                Camera camera = (Camera) selected.getUserObject();
                vc.beginUpdate();
                vc.removeAllConnectionsTo(mineRioDevice.getAddress(),  camera.getChannel());
                vc.endUpdate();
            }
        }
    }

    /**
     * May block on a network request, so it must not run on the Swing thread.
     */
    @OffEdt
    public void addImageServerPropertiesToHostData(MineRioDevice is) {
        if (is != null) {
            HostData imageServerHd = is.getAddress().getHostData();
            // Existing credentials in the host data take precedence; the device values only fill
            // gaps.
            if (imageServerHd.getUsername() == null) {
                imageServerHd.setUsername(is.getUserID());
            }
            if (imageServerHd.getPassword() == null) {
                imageServerHd.setPassword(is.getPassword().toCharArray());
            }
            if (imageServerHd.getHostProperty("HostData.ArcId") == null) // if ArcId already set, using it instead of device's site ID
            {
                imageServerHd.setHostProperty("HostData.ArcId", is.getSiteID());
            }
            if (!is.getName().isEmpty()) {
                imageServerHd.setHostName(is.getName());
            } else {
                // With no name, the host name becomes the textual IP. If the address is not
                // resolved the loop runs zero times and the host name is left as is.
                for (InetAddress address : is.getAddress().getInetAddressIfKnown()) {
                    imageServerHd.setHostName(address.getHostAddress());
                }
            }
            imageServerHd.setUniversalAppendString(is.getAppendAlways());
            final boolean[] isSQLEnabled = new boolean[]{false};
            // The device is queried only if at least one setting is AUTO_DETECT. Any response line
            // equal to "1" marks SQL as enabled.
            if ((is.getDBProxy() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getTelemetry() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getDatabaseLookupOption() == SiteInfo.SystemConfigMethod.AUTO_DETECT) ||
                (is.getSeparateConnectionPerSegment() == SiteInfo.SystemConfigMethod.AUTO_DETECT)) {
                try {
                    GetTask task = new GetVideoProxyTask(controlSet.getViewerControl().getProtocol(), is.getAddress(), controlSet.getViewerControl().getConnectionTimeout(), is.getAddress().getHostData()) {
                        public void onSuccessfulConnection(Connection c) {
                            try {
                                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                                try {
                                    String line;
                                    while ((line = br.readLine()) != null) {
                                        if (line.trim().equals("1")) {
                                            isSQLEnabled[0] = true;
                                            // The return leaves the read loop early; the finally
                                            // block still closes the reader.
                                            return;
                                        }
                                    }
                                } finally {
                                    try {
                                        br.close();
                                    } catch (IOException e) {
                                        Logger.getLogger(getClass()).error("", e);
                                    }
                                }
                            } catch (IOException e) {
                                Logger.getLogger(getClass()).error("", e);
                            }
                        }
                    };
                    controlSet.getViewerControl().getHttpManager().isSuccessful(Arrays.asList(task));
                }
                catch (MalformedURLException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                catch (InterruptedException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
            // "&dbproxy=1" is appended when DB proxy is SQL, or AUTO_DETECT and the probe answered
            // "1". For example, with an append string "x=1" and SQL detected, the result is
            // "x=1&dbproxy=1".
            String appendingString = imageServerHd.getUniversalAppendString() + ((is.getDBProxy() == SiteInfo.SystemConfigMethod.SQL) || ((is.getDBProxy() == SiteInfo.SystemConfigMethod.AUTO_DETECT) && isSQLEnabled[0]) ? "&dbproxy=1" : "");
            // Every AUTO_DETECT setting resolves to the same probe result: SQL if detected,
            // otherwise TRADITIONAL. A failed or skipped probe yields TRADITIONAL.
            SiteInfo.SystemConfigMethod tempValue = isSQLEnabled[0] ? SiteInfo.SystemConfigMethod.SQL : SiteInfo.SystemConfigMethod.TRADITIONAL;
            imageServerHd.setDBProxy(is.getDBProxy() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getDBProxy() : tempValue);
            imageServerHd.setUniversalAppendString(appendingString);
            imageServerHd.setDatabaseLookUpOption(is.getDatabaseLookupOption() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getDatabaseLookupOption() : tempValue);
            imageServerHd.setTelemetry(is.getTelemetry() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getTelemetry() : tempValue);
            imageServerHd.setSeparateConnectionPerSegment(is.getSeparateConnectionPerSegment() != SiteInfo.SystemConfigMethod.AUTO_DETECT ? is.getSeparateConnectionPerSegment() : tempValue);
            imageServerHd.setHighResAppendString(is.getAppendToHiRes());
            imageServerHd.setMediumResAppendString(is.getAppendToMedRes());
            imageServerHd.setLowResAppendString(is.getAppendToLowRes());
            String transcodeParameters = null;
            // The profile is set only if the device names one and that name exists in the
            // transcode profiles; otherwise any existing property is left unchanged.
            if (is.getDefaultTranscodeProfile() != null) {
                transcodeParameters = _transcodeProfiles.get(is.getDefaultTranscodeProfile());
            }
            if (transcodeParameters != null) {
                imageServerHd.setHostProperty("defaultTranscodeProfile", transcodeParameters);
            }
        }
    }

    public void refreshSelectedNode() {
        updateSelectedNode(getSelectedNode());
    }
}
