package uk.org.minerio.swing;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Decoder;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.IMineRioDevice;
import uk.org.minerio.control.ImageSource;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Segment;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.SQLite;
import uk.org.minerio.util.Strings;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

  private static final Logger log = Logger.getLogger(JSiteTree.class);

  private static final String UNABLE_TO_RETRIEVE_CAMERA_LIST = resources.getString("UnableToRetrieveCameraList");
  private static final String UNABLE_TO_RETRIEVE_DATABASE = resources.getString("UnabletoRetrieveDatabase");
  private static final String WARNING = resources.getString("Warning");

  public final ControlSet controlSet;

  private final DefaultMutableTreeNode storedImageServers;
  private DefaultMutableTreeNode temporaryImageServers;
  private File imageServersRootDir;
  private final EDT<DefaultTreeModel> model;
  private final SiteInfoFilenameFilter siteInfoFilter;
  private final DirectoryFilter directoryFilter;
  private boolean _isNodeRefresh;
  private final HttpManager httpManager;
  private volatile DeviceList deviceList;
  private Vector<Integer> expandedRowIndexVector;
  private volatile boolean refreshInProgress = false;
  private volatile boolean buildStoredServerBranchInProgress = false;

  public MineRioDevice defaultSite;

  private DefaultMutableTreeNode lastValidSelectedNode = null;
  int lastValidIndex = -1;

  private void updateSelectedNode(final DefaultMutableTreeNode selected) {
    new Worker() {

      @Override
      public void doInBackground() throws InvocationTargetException, InterruptedException {

        final JViewer vc = (controlSet == null) ? null : controlSet.getViewerControl();

        if (vc == null || selected == null) {
          return;
        }

        final boolean viewerDisconnected = vc.getHost().isNone();
        final int oldActivePosition = vc.getActivePosition();
        final boolean activePositionSelected = oldActivePosition > 0;
        MineRioDevice mineRioDevice;
        Camera camera;


        // If selected node is an imageserver (MineRioDevice)...
        if (selected.getUserObject() instanceof MineRioDevice) {

          mineRioDevice = (MineRioDevice) selected.getUserObject();
          // Skip devices whose http connection was cancelled
          if (controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())) {
            camera = null;

          } else {
            if (isRefreshMineRioDevice()) {
              refreshMineRioDevice(selected, mineRioDevice);
            }
            addImageServerPropertiesToHostData(mineRioDevice);

            // Poll for the default camera to pick up its telemetry setting
            new Thread() {

              public void run() {
                Camera camera = null;
                int count = 0;
                // Polls up to 50 times at 100 ms, about 5 seconds, because the camera list in
                // HostData may not be filled yet; the telemetry flag is only updated if the
                // default camera turns up enabled within that time.
                while (camera == null && count < 50) {
                  camera = getActualDefaultCamera(mineRioDevice);
                  count++;
                  try {
                    sleep(100);
                  } catch (Exception e) {
                  }
                }
                if (camera != null) {
                  JViewer.telemetryEnabled = camera.isTelemetryEnabled();
                }
              }
            }.start();
            // Skip devices whose http connection was cancelled
            if (!controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())
                    && !addCamerasToImageServer(selected, mineRioDevice)) {
              // Stop when the camera list could not be retrieved; addCamerasToImageServer has
              // already warned and may have removed the node.
              return;
            }
            camera = null;
          }
        } // Otherwise the selected node is a decoder, a camera or a segment
        else {
          // if decoder
          if (selected instanceof Decoder) {

            Decoder decoder = (Decoder) selected;
            boolean success = decoder.getDecoderQuery().initialiseFromDecoder(decoder.getUrl());
            if (!success) {
              JOptionPane.showMessageDialog(JSiteTree.this, String.format(Common.CANNOT_REACH_XX, decoder.getUrl()));
            }
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                expandPath(new TreePath(selected.getPath()));
                model.get().nodeStructureChanged(selected);
              }
            });
            return;
          }
          // if selected node is a camera
          if (selected.getUserObject() instanceof Camera) {
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) selected.getParent();
            mineRioDevice = (MineRioDevice) parent.getUserObject();
            addImageServerPropertiesToHostData(mineRioDevice);
            camera = (Camera) selected.getUserObject();
            JViewer.telemetryEnabled = camera.isTelemetryEnabled();
            // prevent selection of disabled camera
            if (!camera.isEnabled() && ((vc.getState().equals(uk.org.minerio.swing.State.LIVE)
                    || vc.getState().equals(uk.org.minerio.swing.State.IDLE)))) {
              return;
            }

          } else {
            if (selected instanceof Segment) {
              SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                  Segment s = (Segment) selected;
                  final int pos;
                  //when viewerControl is disconnected and when there is only one viewerPanel...
                  if (viewerDisconnected && vc.getNumberOfViewerPanels() == 1) {
                    pos = 1;
                  } // keep the panel that was active before the selection
                  else if (activePositionSelected) {
                    pos = oldActivePosition;
                  } // no active panel: use the first one
                  else if (vc.getActivePosition() == 0) {
                    // Both branches give position 1.
                    if (vc.getNumberOfViewerPanels() == 1) {
                      pos = 1;

                    } else {
                      pos = 1;
                    }
                  } // otherwise use the currently active panel
                  else {
                    pos = vc.getActivePosition();
                  }
                  new Worker() {

                    protected void doInBackground() {
                      vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                              Hosts.fromString(s.getAddress()),
                              s.getProtocol(),
                              s.getChannel()), pos);

                      vc.live();
                    }
                  }.execute();

                }
              });
              return;
            } else {
              return;
            }
          }
        }

        // When no camera node was selected, the device's start camera is used, or the first
        // enabled camera if that one is disabled.
        final int defaultCamera = getDefaultCamera(mineRioDevice);
        final int channel = (camera == null) ? defaultCamera : camera.getChannel();

        SwingUtilities.invokeLater(new Runnable() {

          public void run() {

            // Do not connect a device whose http connection was cancelled
            if (controlSet.getViewerControl().getHttpManager().getCancelledConnections().contains(mineRioDevice.getName())) {
              log.info("Cancelled Connection Aborted: " + mineRioDevice.getName());
            } else {

              final int position;
              //when viewerControl is disconnected and when there is only one viewerPanel...
              if (viewerDisconnected && vc.getNumberOfViewerPanels() == 1) {
                position = 1;
              } // keep the panel that was active before the selection
              else if (activePositionSelected) {
                position = oldActivePosition;
              } // no active panel
              else if (vc.getActivePosition() == 0) {
                // if there is only one viewer panel, allow replacement for that panel
                if (vc.getNumberOfViewerPanels() == 1) {
                  position = 1;
                } else if (vc.isConnectedToMultipleSites()) {
                  return;
                } else {
                  new Worker() {

                    @Override
                    public void doInBackground() {
                      updateAllPositions(mineRioDevice, channel);
                    }
                  }.execute();
                  return;
                }
              } // otherwise use the currently active panel
              else {
                position = vc.getActivePosition();
              }
              new Worker() {

                @Override
                public void doInBackground() {
                  updatePosition(mineRioDevice, camera, position);
                }
              }.execute();
            }//else !cancelledConnection
          }
        });


        // Remember the last selected image server node and its row
        if (getLastSelectedPathComponent() != null) {
          if (((DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject() != null) {
            if (((DefaultMutableTreeNode) getLastSelectedPathComponent()).getUserObject() instanceof MineRioDevice) {
              if ((DefaultMutableTreeNode) getLastSelectedPathComponent() != null) {
                if (getSelectionRows() != null) {
                  lastValidSelectedNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                  lastValidIndex = getSelectionRows()[0];
                }
              }
            }
          }
        }


      }
    }.execute();
  }

  /**
   * Returns the start camera if it is enabled or if no camera data exists; otherwise the first
   * enabled camera; if none is enabled it stays the start camera.
   */
  private static int getDefaultCamera(MineRioDevice mineRioDevice) {
    int defaultCamera = ((MineRioDevice) mineRioDevice).getStartCamAsInt();

    HostData hostData = HostData.getHostData(mineRioDevice.getAddress());
    Camera[] cameras = hostData.getCameras();
    if (cameras == null) {
      return defaultCamera;  // can't check with no data!
    }

    for (Camera camera : cameras) {
      if ((camera.getChannel() == defaultCamera) && (camera.isEnabled())) {
        return defaultCamera;
      }
    }

    // default camera is disabled, pick the first enabled one in the list
    for (Camera camera : cameras) {
      if (camera.isEnabled()) {
        defaultCamera = camera.getChannel();
        break;
      }
    }
    return defaultCamera;
  }

  /**
   * Unlike getDefaultCamera there is no fallback: null unless the start camera is present and
   * enabled.
   */
  private static Camera getActualDefaultCamera(MineRioDevice mineRioDevice) {

    int defaultCamera = ((MineRioDevice) mineRioDevice).getStartCamAsInt();

    HostData hostData = HostData.getHostData(mineRioDevice.getAddress());
    Camera[] cameras = hostData.getCameras();
    if (cameras == null) {
      return null;  // can't check with no data!
    }

    for (Camera camera : cameras) {
      if ((camera.getChannel() == defaultCamera) && (camera.isEnabled())) {
        return camera;
      }
    }

    return null;
  }

  private void exportDatabase(MineRioDevice mineRioDevice) throws InvocationTargetException, InterruptedException {

    boolean isConnectionSuccessful;

    Camera[] cameras = null;

    ImageSource imageSource = ImageSources.fromHostProtocolAndCamera(
            mineRioDevice.getAddress(),
            mineRioDevice.getProtocol(),
            0);

    Host host = imageSource.getHost();

    HostData hostData = host.getHostData();

    ConnectionFactory factory;
    try {
      // The database is fetched over the device's own protocol from the fixed path
      // /sql/closediptv.sql on the host.
      factory = ConnectionFactories.fromURL(
              new URL(imageSource.getProtocol().prependTo(Hosts.toString.f(host) + "/sql/closediptv.sql")));
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }

    try {
      isConnectionSuccessful = httpManager.isSuccessful(Arrays.asList(new HttpTask[]{
                new SQLite(factory, 10000, hostData)}));
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    if (isConnectionSuccessful) {
      cameras = hostData.getCameras();
    }

    // A failed fetch switches the host to auto-detect for both database lookup and telemetry.
    SiteInfo.SystemConfigMethod status = isConnectionSuccessful ? SiteInfo.SystemConfigMethod.SQL
            : SiteInfo.SystemConfigMethod.AUTO_DETECT;

    hostData.setDatabaseLookUpOption(status);
    hostData.setTelemetry(status);

    if (cameras != null && cameras.length > 0) {
      try {

        DefaultMutableTreeNode dbExport = addSubFolderToSelectedNode(getTemporaryImageServers(), "DBExport");
        DefaultMutableTreeNode zero_conf_address = addSubFolderToSelectedNode(dbExport, "zero_conf_address");
        DefaultMutableTreeNode dev_address = addSubFolderToSelectedNode(dbExport, "dev_address");

        // Every camera is added under both the dev_address and zero_conf_address folders.
        for (Camera c : cameras) {
          addImageServerToSelectedNode(dev_address, c);
          addImageServerToSelectedNode(zero_conf_address, c);
        }
      } catch (IOException e) {
        Logger.getLogger(getClass()).error("", e);
      }
    } else {
      JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_RETRIEVE_DATABASE, WARNING, JOptionPane.WARNING_MESSAGE);
    }


  }

  private boolean isRefreshMineRioDevice() {
    return _isNodeRefresh;
  }

  private static final class DecoderFilenameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
      return Strings.equalsIgnoreCase(name, "decoder.xml");
    }
  }

  private void setRefreshMineRioDevice(boolean refresh) {
    _isNodeRefresh = refresh;
  }

  private void refreshMineRioDevice(DefaultMutableTreeNode selected, MineRioDevice mineRioDevice) {
    try {
      // A missing file is not logged for temporary image servers
      mineRioDevice.load();
    } catch (FileNotFoundException e) {
      // A missing file is expected for temporary servers, so only stored servers log it.
      if (!selected.isNodeAncestor(temporaryImageServers)) {
        Logger.getLogger(JSiteTree.class).error("", e);
      }
    } catch (IOException e) {
      Logger.getLogger(JSiteTree.class).error("", e);
    }
  }

  /**
   *
   * @param node the image server node
   * @param mineRioDevice the image server
   * @return false if the camera list could not be retrieved, true otherwise
   */
  private boolean addCamerasToImageServer(DefaultMutableTreeNode node, MineRioDevice mineRioDevice) {
    final Camera[] finalCameras;

    final JViewer vc = (controlSet == null) ? null : controlSet.getViewerControl();
    // only do this if no children

    if (node.getChildCount() == 0) {

      // Try the stored camera list first, then ask the viewer
      Camera[] cameras;


      // Stored cameras are tried first; otherwise the device is connected at position 0 and the
      // viewer's camera list is read from it.
      if ((cameras = mineRioDevice.loadCameras()) == null) {
        vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                mineRioDevice.getAddress(),
                mineRioDevice.getProtocol(),
                0), 0);

        for (ViewerConnection conn : vc.getConnectionAtPosition(0)) {
          cameras = vc.getCameras();
        }
      }

      // No camera list: warn and drop the node from the temporary image servers
      if (cameras == null) {

        SwingUtilities.invokeLater(new Runnable() {

          @SuppressWarnings ("unused")
          public void run() {

            String address = mineRioDevice.getAddress().toString();
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_RETRIEVE_CAMERA_LIST, WARNING, JOptionPane.WARNING_MESSAGE);


            DefaultMutableTreeNode imageServer = getImageServerNode(node);
            if ((imageServer != null) && imageServer.isNodeDescendant(node)) {
              // Only nodes under the temporary branch are removed, and the temporary branch itself
              // is dropped once it has no children left.
              if ((null != getTemporaryImageServers()) && getTemporaryImageServers().isNodeDescendant(node)) {
                model.get().removeNodeFromParent(node);
                if ((imageServer.getChildCount() == 0) && (imageServer == getTemporaryImageServers())) {
                  model.get().removeNodeFromParent(getTemporaryImageServers());
                  setTemporaryImageServers(null);
                }
              }

            }
          }
        });
        return false;
             }
      else {
        finalCameras = cameras;
      }

      try {
        // invokeAndWait makes the camera nodes exist before the image format and connection below
        // use them; an interrupt skips the wait silently.
        SwingUtilities.invokeAndWait(new Runnable() {

          public void run() {
            addCamerasToImageServer(EDT.create(node), finalCameras);
          }
        });
      } catch (InterruptedException ignored) {
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e);
      }

      // The image format is only changed when no panel is active; any format other than mp4
      // becomes jfif.
      if (vc.getActivePosition() == 0) {
        if (mineRioDevice.getImageFormat().equals("mp4")) {
          vc.setImageFormat("mp4");
        } else {
          vc.setImageFormat("jfif");
        }
      }

      // if the viewer has connections, connect camera 1 at the active position (at least position one)
      if (vc.getNumberOfConnections() != 0) {

        vc.beginUpdate();

        // Camera 1 goes to the active position, or position 1 when none is active.
        vc.addConnection(ImageSources.fromHostProtocolAndCamera(
                mineRioDevice.getAddress(),
                mineRioDevice.getProtocol(),
                1), Math.max(1, vc.getActivePosition()));

        vc.endUpdate();

      }
      // The retrieved list is saved so later selections can skip asking the viewer.
      mineRioDevice.saveCameras(cameras);
    } // end if node has no children
    else {

      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          vc.setSelectActivePosition(true);
        }
      });
    }
    return true;
  }

  private void refreshTreeFully() {
    // Skips the full refresh while a single-branch refresh runs, which would otherwise rebuild the
    // same nodes concurrently.
    if (refreshInProgress == false) {
      refreshTree(storedImageServers);
      refreshTree(temporaryImageServers);
    }
  }

  private void refreshTree() {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) getLastSelectedPathComponent();
    if (node == null) {
      node = storedImageServers;
    } else if ((node == storedImageServers) || (node.getUserObject() instanceof File)) {
    } else {
      node = null;
    }

    if (node != null) {
      refreshTree(node);
    }
  }

  private void refreshTree(final DefaultMutableTreeNode node) {

    // Set before the worker starts so a second full refresh is refused at once; it is cleared at
    // the end of the background work.
    refreshInProgress = true;

    new Worker() {

      @Override
      public void doInBackground() {
        TreePath selectedPath = getSelectionPath();
        if (node == storedImageServers) {
          try {
            buildStoredServerBranch();
          } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
          }
        } else if (node.getUserObject() instanceof File) {
          try {
            node.removeAllChildren();
            addStoredServers((DefaultMutableTreeNode) node, (File) node.getUserObject());
          } catch (IOException ex) {
            Logger.getLogger(getClass()).error("", ex);
          }
        } else if (node == temporaryImageServers) {
          node.removeAllChildren();
          deviceList.refreshDeviceList();
        }
        autoExpandTree();

        // The previous selection is restored after rebuilding, since removing children drops it.
        if (selectedPath != null) {
          if (!isVisible(selectedPath)) {
            makeVisible(selectedPath);
          }
          setSelectionPath(selectedPath);
        }

        refreshInProgress = false;
      }

      @Override
      public void afterDone() {
        updateUI();
      }
    }.execute();
  }

  private void autoExpandTree() {
    int index;

    for (index = 0; index < expandedRowIndexVector.size(); index++) {
      try {
        // Rows may no longer exist; failures are ignored.
        expandRow(expandedRowIndexVector.get(index));
      } catch (Exception e) {
      }
      continue;
    }
  }

  private void buildStoredServerBranch() throws IOException {

    if (buildStoredServerBranchInProgress == false) {

      buildStoredServerBranchInProgress = true;

      storedImageServers.removeAllChildren();

      if (!hasImageServersRootDir()) {
        return;
      }

      addStoredServers(storedImageServers, getImageServersRootDir());

      buildStoredServerBranchInProgress = false;
    }
  }

  private boolean hasImageServersRootDir() {
    return imageServersRootDir != null;
  }

  private static void sortStoredServers(List<IMineRioDevice> childNodes) {

    Collections.sort(childNodes, new Comparator<IMineRioDevice>() {

      @SuppressWarnings ({"AutoUnboxing"})
      public int compare(IMineRioDevice a, IMineRioDevice b) {
        String strA = a.getText().trim();
        String strB = b.getText().trim();
        boolean strAEmpty = strA.isEmpty();
        boolean strBEmpty = strB.isEmpty();

        // Any entry with blank text compares equal to everything, so blank entries keep roughly
        // their input position; this comparison is not transitive when blanks sit between named
        // entries.
        if (strAEmpty || strBEmpty) {
          return 0;
        }

        return Strings.compareToIgnoreCase(strA, strB);
      }
    });
  }

  private static void sortDirectories(List<File> childNodes) {

    Collections.sort(childNodes, new Comparator<File>() {

      @SuppressWarnings ({"AutoUnboxing"})
      public int compare(File a, File b) {
        String strA = a.getName().trim();
        String strB = b.getName().trim();

        return Strings.compareToIgnoreCase(strA, strB);
      }
    });
  }

  private void addStoredServers(DefaultMutableTreeNode parent, File directory) throws IOException {

    File[] directories = directory.listFiles(directoryFilter);

    if (directories == null) {
      directories = new File[0];
      log.warn(directory + " is not readable.");
    }

    List<IMineRioDevice> iServerList = new LinkedList<IMineRioDevice>();  // use list instead of treeNodes
    List<File> dirList = new LinkedList<File>();                      // again, easier to sort with a list

    for (File directory1 : directories) {
      File[] files = directory1.listFiles(siteInfoFilter);
      if (files == null) {
        files = new File[0];
      }
      File[] decoders = directory1.listFiles(new DecoderFilenameFilter());
      if (decoders == null) {
        decoders = new File[0];
      }

      File f;
      Decoder decoder;


      // A directory holding exactly one decoder.xml becomes a decoder; with none (or several) it
      // becomes an image server from its first SiteInfo match, and with neither it is treated as a
      // folder and searched recursively.
      if (decoders.length == 1) {
        f = decoders[0];
        decoder = new Decoder(f);
        iServerList.add(decoder);
      } else if (files.length > 0) {

        MineRioDevice mineRioDevice = new MineRioDevice(files[0]);
        iServerList.add(mineRioDevice);

      } else {
        // directory does not contain a valid SiteInfo.xml file

        DefaultMutableTreeNode child = new DefaultMutableTreeNode(directory1);
        parent.add(child);
        dirList.add(directory1);
        // Folder nodes are added to the parent immediately and before any servers, so folders
        // always precede servers; dirList is sorted but its order is never applied to the tree.
        addStoredServers(child, directory1);
      }
    }

    // sort the image servers and directories and add the appropriate treenodes per sorting algorithm
    sortStoredServers(iServerList);
    sortDirectories(dirList);


    // Servers are appended after all folder nodes, in the sorted order; decoders are themselves
    // tree nodes and are added directly, while image servers are wrapped in a new node.
    for (Object o : iServerList) {

      if (o instanceof MineRioDevice) {
        MineRioDevice is = (MineRioDevice) o;
        parent.add(new DefaultMutableTreeNode(is));
      } else if (o instanceof Decoder) {
        parent.add((MutableTreeNode) o);
      }
    }
  }

  @Nullable
  private MineRioDevice getImageServerFromAddress(Host address, DefaultMutableTreeNode node) {
    MineRioDevice result = getImageServerFromAddress_impl(address, node);
    // Falls back to defaultSite when no node in the branch matches, so the result is null only if
    // defaultSite is null.
    return (result == null) ? defaultSite : result;
  }

  @Nullable
  private MineRioDevice getImageServerFromAddress_impl(Host address, DefaultMutableTreeNode node) {
    MineRioDevice mineRioDevice;

    if (node != null) {
      // The do/while(false) only gives a block that "break" can leave; an image server node that
      // does not match ends the search of this branch without looking at its children.
      do {
        Object userObject = node.getUserObject();
        if (userObject instanceof MineRioDevice) {
          mineRioDevice = (MineRioDevice) userObject;
          if (mineRioDevice.getAddress().equals(address)) {
            return mineRioDevice;
          } else if ((mineRioDevice.getTemporaryAddress() != null) && mineRioDevice.getTemporaryAddress().equals(address)) {
            return mineRioDevice;
          }

          // image server with a different address
          break;
        }
        if ((userObject instanceof File) || (userObject instanceof String)) {
          Enumeration e = node.children();

          // search the folder's children
          while (e.hasMoreElements()) {
            if ((mineRioDevice = getImageServerFromAddress_impl(address, (DefaultMutableTreeNode) e.nextElement())) != null) {
              return mineRioDevice;
            }
          }
        }
      } while (false);
    }

    return null;
  }

  private static DefaultMutableTreeNode getImageServerNodeFromSiteID(String siteID, DefaultMutableTreeNode node) {
    DefaultMutableTreeNode serverNode = null;
    Object userObject = node.getUserObject();
    if (userObject instanceof MineRioDevice) {
      MineRioDevice mineRioDevice = (MineRioDevice) userObject;
      if (Strings.equalsIgnoreCase(mineRioDevice.getSiteID(), siteID)) {
        serverNode = node;
      }
    } else if ((userObject instanceof File) || (userObject instanceof String)) {
      Enumeration e = node.children();
      while (e.hasMoreElements()) {
        node = (DefaultMutableTreeNode) e.nextElement();
        // The first matching descendant wins; siteID comparison ignores case.
        if ((node = getImageServerNodeFromSiteID(siteID, node)) != null) {
          serverNode = node;
          break;
        }
      }
    }
    return serverNode;
  }
}
