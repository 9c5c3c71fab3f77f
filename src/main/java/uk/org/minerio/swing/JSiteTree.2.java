package uk.org.minerio.swing;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.util.CommonUtils;
import uk.org.minerio.util.ResourceHelper;

public final class JSiteTree extends JTree implements MouseListener, TreeExpansionListener {

    public final DefaultMutableTreeNode root;
    public DefaultMutableTreeNode _monitorNode;

    private int _refImX = 0;
    private int _refImY = 0;
    private int _refImWidth;
    private int _refImHeight;
    private boolean _isRefImOnTop = false;
    private boolean _useBlankingImageOnDisconnect = true;

    private JPopupMenu imageServerMenu;
    private final ClickedNodePopupListener clickedNodePopupListener = new ClickedNodePopupListener();
    
	private boolean _isNodeRefresh = false;
    private DefaultMutableTreeNode lastPressedNode;

    //Variable for storing network service discovery
    private volatile DeviceList deviceList ;	//Defined as volatile for safe publication
    private static final Map<Integer,Boolean> clipPlaying = new HashMap<Integer,Boolean>();

    public void stopDeviceServiceDiscovery() {
        deviceList.stopServiceDiscovery();
    }

    public void openConnection(@NotNull final DefaultMutableTreeNode pressed) {
    	//Forget any earlier cancelled connection to this device
    	try {
    		controlSet.getViewerControl().getHttpManager().
    		removeCancelledConnection((MineRioDevice.class.cast(pressed.getUserObject()).getName()));
    	} catch (Exception e1) {
    		// ignored, the node may not hold a MineRioDevice
    	}
    	//keep record of what we consider the last clicked node
    	try {
    		lastClickedNodeName  = (MineRioDevice.class.cast(pressed.getUserObject()).getName());
    	} catch (Exception e1) {
    		//suppressed, operation only for minerio devices
    	}
		new Worker() {
            public void doInBackground() {
            	if (pressed.getUserObject() instanceof File &&
            			pressed.getChildCount()==0){
            		TreeNode[]fullPath=pressed.getPath();
		        	String path = pressed.getUserObject().toString();
		    		// Only the text after the last backslash is kept, so a stored file named like
		    		// an address becomes the connection target.
		    		String extractedURL = path.substring(path.lastIndexOf("\\")+1, path.length());
		    	
					if(CommonUtils.isValidIPAddress(extractedURL)||CommonUtils.isValidURL(extractedURL))
		    		{
		    			if (extractedURL.contains("_")) {
		    				String IPAddress = extractedURL.substring(0, extractedURL.indexOf("_"));
		    				String portString = extractedURL.substring(extractedURL.indexOf("_") + 1, extractedURL.length());
		    				if (CommonUtils.isValidIPAddress(IPAddress) && CommonUtils.isValidInteger(portString)) { 
		    					extractedURL = IPAddress + ":" + portString;
		    				}
		    			}
						
						try {
							DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(Hosts.fromString(extractedURL), extractedURL));
	            			insertImageServerInto(newNode, getTemporaryImageServers(), true);
	            			_isNodeRefresh = false;
	            			// fullPath[1] is the top-level branch under the root; for a stored
	            			// site the temporary device is moved beside the clicked file and
	            			// becomes the selected node.
	            			if(fullPath[1].toString().equals(STORED_SITES)){
	            				lastPressedNode=newNode;
	            				moveTemporaryImageServer(newNode, (DefaultMutableTreeNode)newNode.getParent(),
	            						(DefaultMutableTreeNode)pressed.getParent());
	            				updateSelectedNode(newNode);
	            			}
            			} catch (IOException e) {
							Logger.getLogger(getClass()).error("", e);
						}
										
		    		}
            	}
            	
                // Devices under the temporary branch are found by service discovery and are
                // resolved first; other nodes are flagged for a refresh instead.
                if (getImageServerNode(pressed) == getTemporaryImageServers() && pressed.getUserObject() instanceof MineRioDevice) {
                    deviceList.resolveService(pressed);
                } else {
                    setRefreshMineRioDevice(true);
                }
                updateSelectedNode(pressed);
                if(pressed.getUserObject() instanceof MineRioDevice){
                	String inputLayoutString = JSiteTree.this.layoutString;

                	// With no layout chosen, the singleres entry of the site information picks the
                	// resolution.
                	if (inputLayoutString == null)
                		inputLayoutString = "singleres";
                	//get the camera resolution from the site info and load the
            		//correct layout
            		String newRes = ((MineRioDevice)pressed.getUserObject()).getParameter("SITEINFO",inputLayoutString);
            		if (newRes != null){

            			changeResolution(newRes,inputLayoutString);
            		}
                }
            }
        }.execute();
    }
    @Nullable
    public DefaultMutableTreeNode getSelectedNode() {
        return (DefaultMutableTreeNode)getLastSelectedPathComponent();
    }

    private DefaultMutableTreeNode lastValidSelectedNode = null;

    @Nullable
    public DefaultMutableTreeNode getLastValidSelectedNode() {
        return lastValidSelectedNode;
    }

    int lastValidIndex = -1;

    public int getLastValidNodeIndex(){
    	return lastValidIndex;
    }
    
    public File getStoredImageServerDirectory() {
        return imageServersRootDir;
    }

    public void setStoredImageServerDirectory(final File directory) throws IOException {
        // Tree rebuilding and the dialog shown below must run on the event dispatch thread.
        if (! SwingUtilities.isEventDispatchThread())
            throw new NullPointerException("must be called from the EDT");
        // Setting the same directory again does nothing, so the stored branch is not rebuilt.
        if (directory.equals(imageServersRootDir))
            return;
        // A directory that is missing and cannot be created leaves the current root directory
        // unchanged and asks the user what to do instead.
        if (! (directory.exists() && directory.isDirectory()) && ! directory.mkdirs()) {
            complainAboutInaccessibleSitesDirectory(directory.getAbsolutePath());
            return;
        }
        setImageServersRootDir(directory);
        buildStoredServerBranch();
        setExpandedState(new TreePath(storedImageServers.getPath()), true);
        updateUI();
    }

    private DefaultMutableTreeNode getDecoderMonitorNode() {
		return _monitorNode;
	}
    private void setDecoderMonitorNode(DefaultMutableTreeNode node) {
    	_monitorNode = node;
	}
	private void complainAboutInaccessibleSitesDirectory(final String directory) {
        switch (JOptionPane.showOptionDialog(
                this,
                Common.SITES_DIRECTORY_UNAVAILABLE, // message
                Common.SITES_DIRECTORY_UNAVAILABLE, // title
                JOptionPane.YES_NO_CANCEL_OPTION, // option type
                JOptionPane.QUESTION_MESSAGE, // message type
                null, // icon
                new Object[]{ // options
                        Common.BROWSE_TO_THE_LOCATION,
                        Common.RETRY,
                        Common.CANCEL_YOU_WILL_NOT_BE_ABLE_TO_SAVE_SITES
                },
                Common.BROWSE_TO_THE_LOCATION // initial value
        )) {
            case 0:
                File name = new File(directory);
                try {
                    boolean found = false;
                    while (name != null && ! found) {
                        if (name.exists()) {
                            found = true;
                            Desktop.getDesktop().browse(name.toURI());
                        } else
                            name = name.getParentFile();
                    }
                    // If no ancestor of the path exists, a file explorer is started as a fallback.
                    if (! found)
                        Runtime.getRuntime().exec("explorer");
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            // case 0 has no break, so after browsing to the folder or its nearest existing parent
            // the retry in case 1 also runs. The retry calls setStoredImageServerDirectory again,
            // which can show this dialog once more if the directory is still unusable.
            case 1:
                try {
                    setStoredImageServerDirectory(new File(directory));
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                break;
        }
    }

    private boolean checkAddressInSiteTree(final Host address, final DefaultMutableTreeNode root) {

        final DefaultMutableTreeNode existingNode = getImageServerNodeFromAddress(address, root);
        boolean retBool = false;
        if (existingNode != null) {
            // The node is already there
            final TreePath path = new TreePath(existingNode.getPath());
            setSelectionPath(path);
            scrollPathToVisible(path);
            updateSelectedNode(existingNode);
            retBool = true;
        }
        return retBool;
    }


    public boolean addAutoDiscoveredServer(final Host address, final String name, String networkInterface){
    	// Discovered servers are grouped under one folder per network interface, created the first
    	// time that interface is seen.
    	DefaultMutableTreeNode node = find(networkInterface,getTemporaryImageServers());
    	if (null==node){
    		node=addSubFolderToSelectedNode(getTemporaryImageServers(), networkInterface) ;
    	}
    	
    	try {
            final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(address, name));
            insertImageServerInto(newNode, node, true);
            _isNodeRefresh = false;
            updateUI();
            return true;
        } catch (final IOException ex) {
        	Logger.getLogger(getClass()).error("", ex);
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_CREATE_TEMP_SERVER, ERROR, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    /**
     * @param address extracted from connecting to a device we do not already know about.
     * @param name device's name
     */
    public boolean addTemporaryImageServer(final Host address, final String name) {
        // If the address is already in the tree, that node is selected and shown instead of adding
        // a duplicate, and the call still counts as success.
        if (checkAddressInSiteTree(address, root))
            return true;
        try {           	
            final DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new MineRioDevice(address, name));
            insertImageServerInto(newNode, getTemporaryImageServers(), true);
            _isNodeRefresh = false;
            updateSelectedNode(newNode);
            updateUI();
            return true;
        } catch (final IOException ex) {
        	Logger.getLogger(getClass()).error("", ex);
            JOptionPane.showMessageDialog(getOwner(), UNABLE_TO_CREATE_TEMP_SERVER, ERROR, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    @Nullable
    public MineRioDevice getImageServerFromAddress(final Host address) {
        return getImageServerFromAddress(address, root);
    }

    public boolean isAddressInSiteTree(final Host address) {
        // Only the stored and temporary branches are searched, not other branches under the root.
        return getImageServerFromAddress(address, storedImageServers) != null
                || getImageServerFromAddress(address, temporaryImageServers) != null;
    }

    public TreeNode getImageServerNodeFromSiteID(final String siteID) {
        return getImageServerNodeFromSiteID(siteID, storedImageServers);
    }

    public int getNumberOfTemporaryImageServers() {
        // Returns 0 while the temporary branch is not yet set up.
        return temporaryImageServers != null ? temporaryImageServers.getChildCount() : 0;
    }
    
    //Sets the bounds of the reference image frame
    public void setRefImageBounds(int x, int y, int w, int h) {
    	_refImX = x;
    	_refImY = y;
    	_refImWidth = w;
    	_refImHeight = h;
    }
    
    public void setRefImAlwaysOnTop(boolean b) {
    	_isRefImOnTop = b;
    }
    
    public void setUseBlankingImageOnDisconnect(boolean bid) {
    	_useBlankingImageOnDisconnect = bid;
    }

    public boolean useBlankingImageOnDisconnect() {
    	return _useBlankingImageOnDisconnect;
    }

	public enum AlarmPlayPolicy {
		INFINITE, ONLYONCE, SECONDS, TIMES;
        @Override
        public String toString() {
            final String s = super.toString();
            // Shows the name with only its first letter in capitals, so ONLYONCE reads as
            // "Onlyonce"; the English locale keeps the lower-casing independent of the user's
            // language.
            return s.substring(0, 1) + s.substring(1).toLowerCase(Locale.ENGLISH);
        }
    }

    private String lastClickedNodeName = null;
    private boolean autoDiscoverNetwork = true;
    private String layoutString = null;
    private static AlarmPlayPolicy alarmPlayPolicy;
    private static int alarmPlayTimeInterval;

	public void resetToDefaultAlarmPlayPolicy() {
		alarmPlayPolicy = AlarmPlayPolicy.ONLYONCE;
		alarmPlayTimeInterval = 0;
	}

	/**Sets how the alarm sound is repeated; for SECONDS the value is
	 * given in seconds and kept in milliseconds.
	 */
	public static void setAlarmPlayPolicy(AlarmPlayPolicy playPolicy, int value) {
		alarmPlayPolicy = playPolicy;
		// SECONDS is stored in milliseconds for Thread.sleep, so 10 becomes 10000; TIMES and the
		// other policies keep the value as given.
		alarmPlayTimeInterval = alarmPlayPolicy == AlarmPlayPolicy.SECONDS ?value * 1000 :
			                                                                value;
	}

	public static void playAlsiteWAV(MineRioDevice mineRioDevice, final int alarmId) { 
		synchronized (clipPlaying) {
			// Each alarm id gets at most one playing worker; an id stays in the map after it is
			// stopped, so a later call with the same id does not play again.
			if (!clipPlaying.containsKey(alarmId)) {
				// false marks the alarm as playing; stopAlsiteWAV flips it to true, and loopAlarm
				// reads it under the same lock.
				clipPlaying.put(alarmId, false);
				loopAlarm(mineRioDevice,alarmId);
			}
		}
	}

	// Plays the alarm sound in the background according to the current play policy
	// until the alarm is stopped.
	private static void loopAlarm(final MineRioDevice mineRioDevice,
			final int alarmId) {
		new Worker() {

			@Override
			public void doInBackground() {
				try {
					int loopCount=0;
					boolean isClipMapFree=false;
					synchronized (clipPlaying) {
						// Only an entry present and still false means the alarm was queued and not
						// yet stopped; if the alarm was stopped before this worker ran, no clip is
						// created and the method just ends.
						if (clipPlaying.containsKey(alarmId) && !clipPlaying.get(alarmId)) {
							isClipMapFree=true;
						}
					}
					Clip clip=null;
					AudioInputStream audioIn=null;
					if (isClipMapFree) {
						BufferedInputStream alsiteWAV;
						
						// With no device the bundled default sound is used; otherwise alsite.wav
						// is read from the device's own directory and a missing file ends in the
						// IOException handler.
						if( mineRioDevice == null ){
							String wavpath = "uk/org/minerio/swing/alsite.wav";
							alsiteWAV=new BufferedInputStream(ResourceHelper.getInputStream(wavpath)); 
						  } 
						 else{
							File f = new File(mineRioDevice.getDirectory(), "alsite.wav");
							 alsiteWAV=new BufferedInputStream(new FileInputStream(f)); 
						}
							audioIn = AudioSystem.getAudioInputStream(alsiteWAV);
						    clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, audioIn.getFormat()));
						    clip.addLineListener(new LineListener() {
								
								@Override
								public void update(LineEvent ev) {
									if (ev.getType().equals(LineEvent.Type.CLOSE)) {
										ev.getLine().close();
										synchronized (this) {
											notifyAll();
										}
									}
									// For TIMES the natural STOP after the last repetition closes
									// the line and marks the alarm stopped, so the play loop does
									// not start it again.
									if (ev.getType().equals(LineEvent.Type.STOP)
											&& alarmPlayPolicy==AlarmPlayPolicy.TIMES) {
										ev.getLine().close();
										stopAlsiteWAV(alarmId);
										synchronized (this) {
											notifyAll();
										}
									}
								}
							});
					}
					// alarmPlayPolicy is static and read without a lock, so a change made while an
					// alarm plays affects how this loop counts and waits but not a clip that is
					// already looping.
					switch (alarmPlayPolicy) {
						case INFINITE:
						case SECONDS:
								loopCount = Clip.LOOP_CONTINUOUSLY;
							break;
						case TIMES:
								// Clip.loop counts extra repetitions after the first play, so for
								// TIMES a value of 3 gives loop(2) and three plays in all; values
								// of 0 or below are clamped to loop(0), a single play.
								loopCount = Math.max(0,
										alarmPlayTimeInterval - 1);
							break;
						case ONLYONCE:
								loopCount = 0;
							break;
					}
					
					if (clip != null) {
						boolean keepPlaying=true;
						while (keepPlaying) {
							synchronized (clipPlaying) {
								// The map value true means stopAlsiteWAV was called for this
								// alarm; it is checked before every open and loop so a stop ends
								// playback at the next pass.
								if(clipPlaying.get(alarmId)) break;
							}
							if (!clip.isOpen()) clip.open(audioIn);
							clip.loop(loopCount);
							switch (alarmPlayPolicy) {
								case SECONDS:
									Thread.sleep(alarmPlayTimeInterval);
									stopAlsiteWAV(alarmId);
									// Under SECONDS the clip loops continuously for the interval
									// in milliseconds, then the alarm is marked stopped so the
									// next pass of the loop breaks out. The interval is kept in
									// milliseconds by setAlarmPlayPolicy, so 5 seconds sleeps 5000
									// ms.
									break;
								case TIMES:
								case ONLYONCE:
									// There is no break after this case, so control falls into
									// default, which only breaks; keepPlaying is already false, so
									// the loop ends after a single pass. The sleep is one clip
									// length, in microseconds divided by 1000 to give
									// milliseconds.
									Thread.sleep(clip.getMicrosecondLength()/1000);	
									keepPlaying=false;
								default:
									//do nothing
									break;
							}
						}
						clip.flush();
						clip.stop();			
						clip.close();
					}
					
				} catch (InterruptedException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (UnsupportedAudioFileException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (LineUnavailableException e) {
					Logger.getLogger(getClass()).error("", e);
				} catch (IOException e) {
					Logger.getLogger(getClass()).error("", e);
				}
			}
		}.execute();
	}

	public static void stopAlsiteWAV(final int alarmId) {
		synchronized (clipPlaying) {
			if (clipPlaying.containsKey(alarmId))
				clipPlaying.put(alarmId, true);
		}
	}
    /**
     * 
     * @param node selected node to be found
     * @return image server node of selected node
     */
    public DefaultMutableTreeNode getImageServerNode(@NotNull final DefaultMutableTreeNode node) {
    	// Walks upward to find the top folder a node belongs to: a device defers to its parent,
    	// and a File or String folder directly under the root is returned. The result is null for
    	// other user objects or for nodes detached from the root.
    	final Object userObject = node.getUserObject();
    	final TreeNode parent = node.getParent();
        
        if (userObject instanceof MineRioDevice)
            if (parent instanceof DefaultMutableTreeNode)
                return getImageServerNode((DefaultMutableTreeNode)parent);
            else
                return null;
        
        if (!(userObject instanceof File) && !(userObject instanceof String))
            return null;

        if (node == root)
            return node;
        if (parent == root)
            return node;
        if ( parent == null)
            return null;

        return getImageServerNode((DefaultMutableTreeNode)parent);
    }

    private void buildImageServerPopupMenu() throws IOException {
        final JMenuItem disconnect = new JMenuItem(DISCONNECT_IMAGE_SERVER);
        final JMenuItem disconnectAll = new JMenuItem(DISCONNECT_ALL);
        final JMenuItem removeImageServer = new JMenuItem(DELETE);
        final JMenuItem exportDatabase = new JMenuItem("Export Database");
        final JMenuItem properties = new JMenuItem(PROPERTIES);
        // The export submenu takes the current autoDiscoverNetwork value when the menu is built.
        final JMenuItem exportJson = new JsonMenu(this, JsonOption.IMAGESERVER_EXPORT, autoDiscoverNetwork);

        disconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null) {
                    new Worker() {
                        public void doInBackground() {
                            disconnectSelectedNode(selected);
                        }
                    }.execute();
                }
            }
        });

        disconnectAll.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final JViewer vc = controlSet == null ? null : controlSet.getViewerControl();
                if (vc != null) {
                    new Worker() {
                        public void doInBackground() {
                            vc.disconnect();
                        }
                    }.execute();
                }
            }
        });

        removeImageServer.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null)
                    removeSelectedImageServer(selected, true, 0);
            }
        });

        properties.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null && selected.getUserObject() instanceof MineRioDevice) {
                    final MineRioDevice mineRioDevice = (MineRioDevice)selected.getUserObject();
                    refreshMineRioDevice(selected, mineRioDevice);
                    new JImageServerPropertiesDialog(getOwner(), mineRioDevice,
                            getTranscodeProfiles(), JSiteTree.this, selected).setVisible(true);
                    // Runs after the dialog closes, since a visible dialog blocks here, so any
                    // camera changes made in it are loaded into the tree.
                    addCamerasToImageServer(EDT.create(selected), mineRioDevice.loadCameras());
                }
            }
        });

        exportDatabase.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ev) {
                final DefaultMutableTreeNode selected = getTreeNodeFromMousePress();
                if (selected != null && selected.getUserObject() instanceof MineRioDevice) {
                    final MineRioDevice mineRioDevice = (MineRioDevice)selected.getUserObject();
                    try {
                        JSiteTree.this.exportDatabase(mineRioDevice);
                    } catch (InvocationTargetException e) {
                        Logger.getLogger(getClass()).error("", e);
                    } catch (InterruptedException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }
                }
            }
        });

        imageServerMenu = new JPopupMenu();
        imageServerMenu.add(disconnect);
        imageServerMenu.add(disconnectAll);
        imageServerMenu.add(exportJson);
        imageServerMenu.add(exportDatabase);
        imageServerMenu.addSeparator();
        imageServerMenu.add(removeImageServer);
        imageServerMenu.addSeparator();
        imageServerMenu.add(properties);
        // The listener tracks the node under the mouse while the popup is open; each action reads
        // it through getTreeNodeFromMousePress.
        imageServerMenu.addPopupMenuListener(clickedNodePopupListener);
    }

    public final ControlSet controlSet;
    private static final String STORED_SITES = resources.getString("StoredImageServers");
    private static final String UNABLE_TO_CREATE_TEMP_SERVER = resources.getString("UnableToCreateTempServer");
    private static final String ERROR = resources.getString("Error");
    private static final String DELETE = resources.getString("Delete");
    private static final String PROPERTIES = resources.getString("Properties");
    private static final String DISCONNECT_IMAGE_SERVER = resources.getString("DisconnectImageServer");
    private static final String DISCONNECT_ALL = resources.getString("DisconnectAll");
    private final DefaultMutableTreeNode storedImageServers;
    private DefaultMutableTreeNode temporaryImageServers;
    private File imageServersRootDir;
	
}
