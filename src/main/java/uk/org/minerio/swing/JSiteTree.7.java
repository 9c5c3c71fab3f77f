package uk.org.minerio.swing;
import fj.data.Either;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.util.CommonUtils;
import uk.org.minerio.util.Strings;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {
	private static final Logger log = Logger.getLogger(JSiteTree.class);
	private static final String WARNING = resources.getString("Warning");
    public final ControlSet controlSet;
	private final DefaultMutableTreeNode storedImageServers;
    public final DefaultMutableTreeNode root;
	private final EDT<DefaultTreeModel> model;
	private JFrame owner;

    private DefaultMutableTreeNode lastPressedNode;
    private volatile DeviceList deviceList;

	@Nullable
	public static DefaultMutableTreeNode getImageServerNodeFromAddress(final Host address, final DefaultMutableTreeNode node) {
		final Object userObject = node.getUserObject();
		if (userObject instanceof MineRioDevice) {
			final MineRioDevice mineRioDevice = (MineRioDevice) userObject;
			try {
				return mineRioDevice.getAddress().toString().equals(address.toString())
						? node
						: mineRioDevice.getTemporaryAddress() != null && mineRioDevice.getTemporaryAddress().equals(address)
							? node : null;
			} catch (Exception e) {
				return null;
			}
		} else if (userObject instanceof File || userObject instanceof String) {
			final Enumeration<?> e = node.children();
			while (e.hasMoreElements()) {
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
				final DefaultMutableTreeNode serverNode;
				if ((serverNode = getImageServerNodeFromAddress(address, child)) != null) {
					return serverNode;
				}
			}
		}
		return null;
	}

	@Nullable
    public static DefaultMutableTreeNode find(String address, DefaultMutableTreeNode node) {
		final Object userObject = node.getUserObject();
		if (userObject instanceof MineRioDevice) {
			final MineRioDevice mineRioDevice = (MineRioDevice) userObject;
			return mineRioDevice.getAddress().toString().equals(address)
					? node
					: mineRioDevice.getTemporaryAddress() != null && mineRioDevice.getTemporaryAddress().toString().equals(address)
						? node : null;
		} else if (userObject instanceof File) {
			final File file = (File) userObject;
			if (file.getName().equals(address)) {
				return node;
			} else {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
					final DefaultMutableTreeNode serverNode;
					if ((serverNode = find(address, child)) != null) {
						return serverNode;
					}
				}
			}
		} else if (userObject instanceof String) {
			final String str = (String) userObject;
			if (str.equals(address)) {
				return node;
			} else {
				final Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
					final DefaultMutableTreeNode serverNode;
					if ((serverNode = find(address, child)) != null) {
						return serverNode;
					}
				}
			}
		}
        return null;
    }

    public void addCamerasToImageServer(final EDT<DefaultMutableTreeNode> parent, @Nullable final Camera cameras[]) {
		// A null or empty camera array leaves the existing children untouched instead of clearing
		// them.
		if (cameras == null || cameras.length == 0) {
			return;
		}
        final MineRioDevice mineRioDevice = (MineRioDevice)parent.get().getUserObject();
		final boolean showDisconnectedCameras = mineRioDevice.getShowDisconnectedCamerasAsBoolean();
        final int originalNumberOfChildren = parent.get().getChildCount();
		// Existing child nodes are reused by position and given the new Camera, so open nodes and
		// selection paths survive a refresh. Only the count difference is added or removed. With 3
		// children and 5 cameras, children 0 to 2 are updated and 2 new nodes are appended.
		if (originalNumberOfChildren <= cameras.length) {
			for (int c = 0; c < originalNumberOfChildren; c++) {
				// The child count may drop while this loop runs, so a missing index is logged and
				// skipped instead of aborting the whole update.
				try {
					final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
					child.setUserObject(cameras[c]);
				} catch (ArrayIndexOutOfBoundsException e) {
					log.debug("The children were removed underneath us.", e);
					log.debug(parent.get().getChildCount() + " children, c = " + c + ", cameras.length = " + cameras.length);
				}
			}
			for (int c = originalNumberOfChildren; c < cameras.length; c++) {
				parent.get().add(new DefaultMutableTreeNode(cameras[c]));
			}
		} else {
			for (int c = 0; c < cameras.length; c++) {
				final DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
				child.setUserObject(cameras[c]);
			}
			// do in downward order so we are not affected by the shifting up of subsequent children
			for (int c = originalNumberOfChildren - 1; c >= cameras.length; c--) {
				parent.get().remove(c);
			}
		}
		if (!showDisconnectedCameras) {
			// Remove all cameras flagged as disabled
			final int lastIndex = parent.get().getChildCount() - 1;
			// Walks from the last child to index 0 for the same reason: removing a disabled camera
			// shifts the children after it. With 5 children where index 2 is disabled, removing it
			// leaves indices 0 and 1 still to check, and they have not moved.
			for (int c = lastIndex; c >= 0; c--) {
				DefaultMutableTreeNode child = null;
				try {
					child = (DefaultMutableTreeNode) parent.get().getChildAt(c);
				} catch (ArrayIndexOutOfBoundsException e) {
					Logger.getLogger(getClass()).error("", e);
				}
				if (child != null) {
					Camera camera = (Camera)child.getUserObject();
					if (!camera.isEnabled()) {
						parent.get().remove(c);
					}
				}
			}
		}
        // The model is told after all edits are done, and only once. It is queued with invokeLater
        // so the notification runs on the event dispatch thread even if this method is called from
        // elsewhere.
        SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				model.get().nodeStructureChanged((TreeNode) parent.get());
			}
        });
    }

    private void insertImageServerInto(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode toNode, boolean expand) {
        int insertPos = 0;
        
        MineRioDevice newServer = (MineRioDevice)imageServerNode.getUserObject();
        
        // Scans children from the end toward the front. Site folders come before devices, so the
        // first non-device found marks where the device block starts. Devices are kept sorted by
        // name, ignoring case.
        for (int i=toNode.getChildCount() - 1 ; i>=0 ; i--) {
            DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) toNode.getChildAt(i);

            // Inserting straight after the last folder puts a device that sorts before every
            // existing device at the top of the device block.
            if (!(childNode.getUserObject() instanceof MineRioDevice)) {
                //Site is last item as only MineRioDevice and site dirs are allowed
                insertPos = i + 1;
                break;
            } else {
                MineRioDevice existingServer = (MineRioDevice)childNode.getUserObject();
                if (Strings.compareToIgnoreCase(existingServer.getName(), newServer.getName()) < 0) {
                    insertPos = i + 1;
                    break;
                }
            }
        }
        
        // insertPos stays 0 when no folder or smaller-named device exists, so the new node becomes
        // the first child.
        toNode.insert(imageServerNode, insertPos);
        model.get().nodesWereInserted(toNode, new int[]{insertPos});
        setExpandedState(new TreePath(toNode.getPath()), expand);
    }

    private boolean moveStoredImageServer(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode) {
        // Dropping onto the same parent counts as success and touches neither the disk nor the
        // tree.
        if (fromNode == toNode) {
            return true;
        }
        boolean success = false;
        try {
            if (imageServerNode == null) {
                log.error("Supplied imageServer node is null");
                return success;
            }           
            if (imageServerNode.getUserObject() instanceof MineRioDevice) {
                MineRioDevice mineRioDevice = (MineRioDevice) imageServerNode.getUserObject();
                File oldPath = mineRioDevice.getDirectory();
                File newPath = null;
                // A device coming from the temporary list has no meaningful folder name, so its
                // folder is named after the device when it moves into the stored root. Other
                // devices keep their existing folder name.
                if (toNode == storedImageServers) {
					newPath = new File(getImageServersRootDir(), getTemporaryImageServers() != fromNode ? oldPath.getName() : mineRioDevice.getName());
                } else {
                    if (toNode.getUserObject() instanceof File) {
                        newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                    }
                    // This check comes after the File case, so a target equal to the temporary
                    // node always wins and points at the temporary directory.
                    if (getTemporaryImageServers() == toNode) {
                        newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                    }
                }
                // The file is moved before the tree is changed. If moveFile throws, the node stays
                // where it was. Note that success is never set true here, so a move that works
                // still returns false.
                if (newPath != null) {
                    IO.moveFile(oldPath, newPath);
                    int removalPos = fromNode.getIndex(imageServerNode);
                    fromNode.remove(imageServerNode);
                    model.get().nodesWereRemoved(fromNode, new int[] {removalPos}, new Object[]{imageServerNode});
                    // A new MineRioDevice is built from the moved siteinfo.ini because the old
                    // instance still points at the previous directory.
                    MineRioDevice newServer = new MineRioDevice(new File(newPath, "siteinfo.ini"));
                    imageServerNode.setUserObject(newServer);
                    insertImageServerInto(imageServerNode, toNode ,true);
                    // Devices moved into the temporary list are scheduled for deletion when the
                    // JVM exits.
                    if (getTemporaryImageServers() == toNode) {
						IO.deleteOnExitWithSubFolders(newServer.getDirectory());
                    }
                }
            } else if (imageServerNode.getUserObject() instanceof File) {
                // A folder cannot be dropped into itself or one of its own descendants. That would
                // make the tree cyclic and the folder move impossible.
                if (!imageServerNode.isNodeDescendant(toNode)) {
                    File oldPath = (File) imageServerNode.getUserObject();
                    File newPath = null;
                    if (toNode == storedImageServers) {
						newPath = new File(getImageServersRootDir(), oldPath.getName());
                    } else {
                        if (toNode.getUserObject() instanceof File) {
                            newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                        }
                        if (getTemporaryImageServers() == toNode) {
                            newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                        }
                    }
                    if (newPath != null) {
                        IO.moveFile(oldPath, newPath);
                        fromNode.remove(imageServerNode);
                        if (getTemporaryImageServers() == toNode) {
                            imageServerNode.setUserObject(newPath);
							IO.deleteOnExitWithSubFolders(newPath);
                        }
                        toNode.insert(imageServerNode, toNode.getChildCount());
                        refreshTree(toNode);
                        setSelectionPath(new TreePath(imageServerNode.getPath()));
                    }
                } else {
                    JOptionPane.showMessageDialog(getOwner(),
					                              ((File) imageServerNode.getUserObject()).getName() +
                                                  " Is Ancestor of " +
					                              ((File) toNode.getUserObject()).getName());
                    return false;
                }
            } else {
                log.warn("Drag/Drop attempt made onto a non image server node");
            }
        } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
            success = false;
        }
        return success;
    }

    private static File renameIS(File newPath) {
        newPath.mkdir();
        return new File(newPath, "siteinfo.ini");
    }

    /**
     * The rename target is the file siteinfo.ini inside newPath, and renameIS creates newPath
     * first so the rename has a directory to land in.
     */
    private static boolean isRenameISOk(MineRioDevice is, File newPath) {
        return is.renameTo(renameIS(newPath));
    }
    
    @Nullable
    private static File getISNewPath(File root, MineRioDevice is) {
        File file = new File(root, IO.sanitise(is.getName()));
        if (isRenameISOk(is, file)) {
            renameIS(file);
            return file;
        }
        // Removes the directory made for the failed first attempt, so an empty folder is not left
        // behind. delete only succeeds when the directory is empty.
        if (file.exists()) {
            file.delete();
        }
        file = new File(root, IO.sanitise(Hosts.toString.f(is.getAddress())));
        if (isRenameISOk(is, file)) {
            renameIS(file);
            return file;
        }
        return null;
    }

    private boolean moveTemporaryImageServer(DefaultMutableTreeNode imageServerNode, DefaultMutableTreeNode fromNode, DefaultMutableTreeNode toNode) {
        boolean success = false;
        if (imageServerNode.getUserObject() instanceof MineRioDevice) {
            MineRioDevice mineRioDevice = (MineRioDevice) imageServerNode.getUserObject();
            File oldPath = mineRioDevice.getDirectory();
            File newPath;   //The new IS User Object folder name

            // Either the stored root or any folder under it counts as a stored destination.
            if ((toNode == storedImageServers) || CommonUtils.isDescendantFrom(toNode, storedImageServers)) {
                if (hasImageServersRootDir()) {
                    //If the underlying siteinfo.ini does not exist force refresh of selected IS in device list
                    if ((mineRioDevice instanceof MineRioDevice) && (!mineRioDevice.getIniFile().exists()) ){
                        if ((getImageServerNode(lastPressedNode) == getTemporaryImageServers()) && 
                                (lastPressedNode.getUserObject() instanceof MineRioDevice)) {
                            deviceList.resolveService(lastPressedNode);
                        } else {
                            setRefreshMineRioDevice(true);
                        }
                        mineRioDevice = (MineRioDevice)lastPressedNode.getUserObject();
                        try {
                            mineRioDevice.save();
                        } catch (IOException e) {
                            JOptionPane.showMessageDialog(owner,
                                "Unable to create siteinfo.ini file. Try selecting/viewing image server before attempting to move it.",
                                "Non-Existent siteinfo.ini File",
                                JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                    if (CommonUtils.isDescendantFrom(toNode, storedImageServers)) {
                        // For a sub-folder target, the last path component's toString is used as
                        // the directory. That only works while the node's user object is a File
                        // whose toString is its path.
                        newPath = getISNewPath(new File(
                            toNode.getPath()[toNode.getPath().length - 1].toString()), 
                            mineRioDevice); 
                    } else {
                        newPath = getISNewPath(getImageServersRootDir(), mineRioDevice); 
                    }
                    // Removes the now-empty old device directory once siteinfo.ini has been
                    // renamed out of it.
                    mineRioDevice.getDirectory().delete();
                } else {
                    JOptionPane.showMessageDialog(owner,
						                          "The sites directory is inaccessible.",
						                          "Sites Directory Inaccessible",
						                          JOptionPane.ERROR_MESSAGE);
                    return false;
                }            
            } else if (fromNode.isNodeAncestor(getTemporaryImageServers()) && getTemporaryImageServers() == toNode) {
                newPath = getISNewPath(MineRioDeviceDefaults.getTempMineRioDeviceDir(), mineRioDevice); 
            } else if (getTemporaryImageServers() == fromNode && getTemporaryImageServers() == toNode) {
                newPath = getISNewPath(MineRioDeviceDefaults.getTempMineRioDeviceDir(), mineRioDevice); 
            } else {
                if (toNode.getUserObject() instanceof String 
                    || toNode.getUserObject() instanceof Camera) {
                    //should never occur
                    Logger.getLogger(getClass()).error(
							"Before ClassCastException - toNode.getUserObject() = " + toNode.getUserObject(),
	                        new IllegalStateException());
                    return false;
                }
                newPath = getISNewPath((File)toNode.getUserObject(), mineRioDevice); 
            }
            
            // A null newPath means neither name nor address gave a free folder, which is reported
            // below as an existing server.
            success = (newPath != null);

            if (success) {
                try {
                    if (oldPath.exists()) {
						oldPath.delete();
                    }
                    // The second argument is true only when moving between temporary groups back
                    // into the temporary node itself.
                    mineRioDevice = 
						new MineRioDevice(
							new File(newPath, "siteinfo.ini"),
							fromNode.isNodeAncestor(getTemporaryImageServers()) && getTemporaryImageServers() == toNode);
                    DefaultMutableTreeNode imageServers = getImageServerNode(imageServerNode);
                    TreeNode parentNode = imageServerNode.getParent();
                    int removePos;
                    // The device may sit in a sub-folder rather than directly under the group
                    // node, so it is removed from its real parent in that case.
                    if (imageServers.getIndex(imageServerNode) < 0) {
                        removePos = parentNode.getIndex(imageServerNode);
                        imageServerNode.removeFromParent();
                    } else {
                        removePos = imageServers.getIndex(imageServerNode);
                        imageServers.remove(imageServerNode);
                    }
                    // When the last device leaves the group, the group node itself is removed from
                    // root and the temporary reference is cleared.
                    if (imageServers.getChildCount() > 0) {
                        // This test runs after removal, so getIndex is always below 0 here and
                        // parentNode is always the node that gets reported.
                        model.get().nodesWereRemoved((imageServers.getIndex(imageServerNode) < 0) ? parentNode : imageServers, new int[]{removePos}, new Object[]{imageServerNode});
                        setTemporaryImageServers(imageServers);
                    } else {
                        removePos = root.getIndex(imageServers);
                        //noinspection SuspiciousMethodCalls
                        root.remove(imageServers);
                        model.get().nodesWereRemoved(root, new int[]{removePos}, new Object[]{imageServers});
                        setTemporaryImageServers(null);
                    }
					// Anything that does not end up under the stored tree is deleted on JVM exit.
					if (!toNode.isNodeAncestor(storedImageServers) && toNode != storedImageServers) {
						IO.deleteOnExitWithSubFolders(mineRioDevice.getDirectory());
					} 
                    imageServerNode.setUserObject(mineRioDevice);
                    insertImageServerInto(imageServerNode, toNode, true);
                    refreshTree(toNode);
                }catch (IOException ex) {
					log.debug("Problem encountered moving siteinfo.ini file", ex);
                }
            } else {
                JOptionPane.showMessageDialog(getOwner(),
		            Common.TEMP_SERVER_ALREADY_EXISTS + " - " + '\'' + mineRioDevice.getName() + "'!");
            }
        } else if (imageServerNode.getUserObject() instanceof File) {
            if (!imageServerNode.isNodeDescendant(toNode)) {
                File oldPath = (File) imageServerNode.getUserObject();
                
                File newPath = null;
                if (storedImageServers == toNode) {
					newPath = 
						new File(
							getImageServersRootDir(),
							oldPath.getName());
                } else {
                    if (toNode.getUserObject() instanceof File) {
                        newPath = new File((File) toNode.getUserObject(), oldPath.getName());
                    }
                    if (getTemporaryImageServers() == toNode) {
                        newPath = new File(MineRioDeviceDefaults.getTempMineRioDeviceDir(), oldPath.getName());
                    }
                }
                if (newPath != null) {
                    try {
                        // if source=destination then no need to do anything
                        if (newPath.equals(oldPath)) {
                            return true;
                        }

                        // refuse if a folder of that name already exists at the destination
                        for (File file : storedImageServers == toNode
                                ? getImageServersRootDir().listFiles()
                                : getTemporaryImageServers() == toNode
                                        ? MineRioDeviceDefaults.getTempMineRioDeviceDir().listFiles()
                                        : ((File) toNode.getUserObject()).listFiles()) {
                            if (file.isDirectory() && file.equals(newPath)) {
                                JOptionPane.showMessageDialog(getOwner(),
                                        "Folder '" + file.getName() + "' Already Exist at : " + file.getName(),
                                        WARNING,
                                        JOptionPane.WARNING_MESSAGE);
                                return false;
                            }
                        }
                        IO.moveFile(oldPath, newPath);
                    } catch (IOException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }

                    // remove a leftover folder when moving out of the temporary directory
					if (MineRioDeviceDefaults.getTempMineRioDeviceDir().equals(oldPath.getParentFile()) && oldPath.exists()) {
						oldPath.delete();
                    }
                    
                    // The index returned here is discarded. insertNodeInto below notifies the
                    // model of the insert, but this removal is not reported to it.
                    fromNode.getIndex(imageServerNode);
                    fromNode.remove(imageServerNode);
                    imageServerNode.setUserObject(newPath);
                    model.get().insertNodeInto(imageServerNode, toNode, toNode.getChildCount());
                    refreshTree(toNode);
                    setSelectionPath(new TreePath(imageServerNode.getPath()));                      
                    success = true;
                }
            } else {
                JOptionPane.showMessageDialog(getOwner(),
                        ((File) imageServerNode.getUserObject()).getName() + " Is Ancestor of " + ((File) toNode.getUserObject()).getName());
                return false;
            }
        } else {
            log.warn("Drag/Drop attempt made onto a non image server node");
        }
        return success;
    }

	private JFrame getOwner() {
		// The frame is looked up once, on first use, by walking up the parents, and then cached.
		// It stays null until the tree is inside a JFrame.
		if (owner == null) {
			Container parent = getParent();
			while (parent != null && !(parent instanceof JFrame)) {
				parent = parent.getParent();
			}
			if (parent != null) {
				owner = (JFrame) parent;
			}
		}
		return owner;
	}

    private void updatePosition(MineRioDevice mineRioDevice, Camera camera, int position) { 
        final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
        int channel;
        // With no camera chosen, the device's default camera is used and stored as its start
        // camera.
        if (camera == null) {
            channel = getDefaultCamera(mineRioDevice);
            mineRioDevice.setStartCam(channel);
        } else {
            channel = camera.getChannel();
        }
        // The start camera is still recorded even when there is no viewer.
        if (vc == null) return;

        vc.setAspectRatio(new AspectRatio(new Dimension(4, 3), position));
        // A viewer that already has connections, and is not limited to the selected server, gets
        // just this one position added. Otherwise it is fully reconfigured for this device.
        if (vc.getConnections().length != 0 && !isSetToViewCamerasOnlyFromSelectedServer()) {
            boolean localUseBlankingImageOnDisconnect = useBlankingImageOnDisconnect();
            // beginUpdate and endUpdate bracket the connection change only when blanking on
            // disconnect is on, so the display updates once.
            if (localUseBlankingImageOnDisconnect) {
                vc.beginUpdate();
            }
            if (vc.addConnection(
                    ImageSources.fromHostProtocolAndCamera(
                            mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel), position).isRight()) {
                if (vc.getState().equals(State.IDLE)) {
                    vc.live();
                } else {
                    vc.restart();
                }
            }
            if (localUseBlankingImageOnDisconnect) {
                vc.endUpdate();
            }
            if (vc.getHost().isNone()) {
                vc.disconnect();
            }
        } else {
            vc.setRate(mineRioDevice.getBandwidthAsInt());
            if (mineRioDevice.getWanModeAsBoolean()) {
                // WAN mode uses one buffer and LAN mode uses none.
                vc.setNumberOfBuffers(1);
            } else {
                vc.setNumberOfBuffers(0);
            }

            if (mineRioDevice.getImageFormat().equals("mp4")) {
                vc.setImageFormat("mp4");
            } else {
                vc.setImageFormat("jfif");
            }

            vc.setPlaybackResolution(parseResolution(mineRioDevice.getReplayResolution()));
            vc.setLiveResolution(parseResolution(mineRioDevice.getSingleScreenResolution()));
            vc.setQuadResolution(parseResolution(mineRioDevice.getQuadResolution()));
            vc.setNWayResolution(parseResolution(mineRioDevice.getNWayResolution()));

            // The layout is set on the event dispatch thread and waitFor blocks until it is done.
            // The connections then open on a background Worker so the thread is not blocked.
            new EDT.Task<Void>() { protected Void runOnEdt() {
                final DefaultLayoutPlugin layoutPlugin = new DefaultLayoutPlugin(vc);
                vc.setLayoutPlugin(layoutPlugin);
                if (camera != null) {
                    layoutPlugin.setLayout(Layout.SINGLE);
                } else {
                    if (mineRioDevice.getMultiMode().equals("3")) {
                        layoutPlugin.setLayout(Layout.SIXTEEN_WAY);
                    } else if (mineRioDevice.getMultiMode().equals("2")) {
                        layoutPlugin.setLayout(Layout.NINE_WAY);
                    } else if (mineRioDevice.getMultiMode().equals("1")) {
                        layoutPlugin.setLayout(Layout.QUAD);
                    } else {
                        layoutPlugin.setLayout(Layout.SINGLE);
                    }
                }
                new Worker() {
                    public void doInBackground() {
                        // Positions count from 1 and cameras run on consecutively from the start
                        // channel. Starting at channel 5 on a quad layout, positions 1 to 4 get
                        // channels 5 to 8.
                        for (int p = 1; p <= layoutPlugin.getMaxPosition(); p++) {
                            final Either<NoConnection, ViewerConnection> conn =
                                    vc.addConnection(
                                        ImageSources.fromHostProtocolAndCamera(
                                            mineRioDevice.getAddress(), mineRioDevice.getProtocol(), channel + p - 1), p);
                            // conn.left() holds a value only when the connection failed. In that
                            // case the viewer is reset to a default layout and set idle, and these
                            // UI changes are queued on the event dispatch thread.
                            for (NoConnection ignored : conn.left()) {
                                SwingUtilities.invokeLater(new Runnable() { public void run() {
                                    vc.setLayoutPlugin(new DefaultLayoutPlugin(vc));
                                    new Worker() {
                                        protected void doInBackground() throws Exception {
                                            vc.idle();
                                    }}.execute();
                                }});
                                SwingUtilities.invokeLater(new Runnable() { public void run() {
                                    vc.setActivePosition(0);
                                }});
                            }
                        }
                        vc.live();
                    }
                }.execute();
                return null;
            }}.waitFor();
        }
    }

    public static String parseResolution(String resolution) {
		// Any value other than "lo" or "med", including an unknown one, maps to "hi". A null
		// argument throws.
		return resolution.equals("lo") ? "lo" : resolution.equals("med") ? "med" : "hi";
    }
}
