package uk.org.minerio.observer;
import fj.data.Option;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Locale;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.MineRioCallback;
import uk.org.minerio.edp2.client.CloseAlarmManager;
import uk.org.minerio.edp2.client.EDPPanel;
import uk.org.minerio.edp2.client.EventDistributionPoint;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.EmbeddedDataCommentAdapter;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JAudioSelector;
import uk.org.minerio.swing.JAudioTransmitButton;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JDateChooserDropDown;
import uk.org.minerio.swing.JLayoutComboBox;
import uk.org.minerio.swing.JPanAndTiltButtons;
import uk.org.minerio.swing.JResolutionToggle;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTelemetryPresetButtonGrid;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.PointAndClickTelemetry;
import uk.org.minerio.swing.RadarStrip;
import uk.org.minerio.swing.SitelistServer;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.swing.common.ErrorTracker;
import uk.org.minerio.ui.swing.SwingTools;
import uk.org.minerio.util.PlatformUtilities;
import uk.org.minerio.util.ResourceHelper;

public final class MineRioObserVer {
	public static final String VERSION;
	private static final String UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE;
	private static final String LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM;
	private static final String MENU_FILE_OPEN_VIDEO;
	private static final String MENU_FILE_LOAD_DISPLAY_PRESET;
	private static final String MENU_FILE_LOAD_PRESET_SEQUENCE;
	private static final String MENU_FILE_SAVE_PRESET_SEQUENCE;
	private static final String MENU_VIEW_REMOTE_EVENT_LIST;
	private static final String JAVA_ARCH_MISMATCH_ERROR;
	static final JFrame frame;
	@NotNull
	private final JViewer viewer;
	@NotNull
	private final ControlSet controlSet;
	private final EDT<JSiteTreePanel> siteTreePanel;
	private final JLayoutComboBox layoutComboBox;
	private final JTelemetryPresetButtonGrid telemetryPresetButtonGrid;
	private JAuxTelemetryButtons auxTelemetryButtons;
	private final JPanAndTiltButtons panAndTiltButtons;
	private final EDT<JVideoButtons> videoButtons;
	private final JButton downloadDialogButton;
	private final JAudioSelector audioSelector;
	private final JAudioTransmitButton audioTransmitButton;
	private final JResolutionToggle resolutionToggle;
	private JDateChooserDropDown dateChooserDropDown;
	final EDT<JTabbedPane> tabbedPane;
	private final Logger log;
	final ObserverProperties properties;
	private final JButton imageFormatButton;
	private final ActivityLogDialog activityLog;
	private final EDT<JSplitPane> horizontalSplit;
	private final JPanel rightOfSplit;
	private final JPanel leftOfSplit;
	private EDT<Keyboard> keyboard;
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	private final JPanel toolBarMainPanel = new JPanel(new BorderLayout());
	private final JPanel transcodePanel;
	private final DMMapHandler mapHandler;
	private final JDashboardHandler dashHandler;
	private int _keyboardSetting;
	private final WindowListener relaysHandler;
	private final JCheckBoxMenuItem viewRemoteEventList;
	private final PropertyChangeListener propertyChangeHandler;
	final EDPPanel edpPanel;
	private final EDT<JMenuItem> openVideo;
	private final JMenuItem loadPresetSequence;
	private final JMenuItem savePresetSequence;

	{
		this.toolBarMainPanel.add(mainPanel, BorderLayout.CENTER);
		this._keyboardSetting = 1;
		this.relaysHandler = new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent e) {
				if (MineRioObserVer.this.getRelaysDialog() != null) {
					MineRioObserVer.this.getRelaysDialog().secureChanges();
					MineRioObserVer.this.clearRelaysDialog();
				}
			}
		};
		this.propertyChangeHandler = new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (EventDistributionPoint.loggedIn.matches(evt)) {
					boolean loggedIn = EventDistributionPoint.loggedIn.newValue(evt).isSome();
					viewRemoteEventList.setEnabled(!loggedIn);
					if (loggedIn) {
						CloseAlarmManager.getCloseAlarmManager().setParent(MineRioObserVer.frame);
						CloseAlarmManager.getCloseAlarmManager().setEdp(getCurrentEdp());
					} else if (getCurrentEdp() != null) {
						getCurrentEdp().removePropertyChangeListener(propertyChangeHandler);
						getCurrentEdp().setControlSet(getControlSet());
						CloseAlarmManager.getCloseAlarmManager().destroy();
					}
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							videoButtons.get().setRecordButtonVisible(shouldShowRecordButton()
									&& properties.showVideoRecordButton.get().booleanValue());
							videoButtons.get().repaint();
						}
					});
				} else if (EventDistributionPoint.recordOn.matches(evt)) {
					Option<String> arcId = EventDistributionPoint.recordOn.newValue(evt);

					// without a new value, use the old address as a substitute string
					if (arcId.isNone() || arcId.some().trim().length() == 0) {
						String ipAddress = EventDistributionPoint.recordOn
								.oldValue(evt)
								.some();
						ipAddress = ipAddress.replace(".", "_");
						arcId = Option.some(ipAddress);
					}

					File dir = properties.arcParLogDirectory.get();
					String file = arcId.some() + '-';

					if ((MineRioObserVer.this.getControlSet() != null) && (MineRioObserVer.this.getControlSet().getViewerControl() != null)) {
						MineRioObserVer.this.getControlSet().getViewerControl().getDisplayer().storeVideoLogStatus();
						MineRioObserVer.this.getControlSet().getViewerControl().getDisplayer().setRecordingDirectory(dir);
						MineRioObserVer.this.getControlSet().getViewerControl().getDisplayer().appendParUTCTimeFileName(file);
					}

					try {
						MineRioObserVer.this.getControlSet().getViewerControl().setRecordVideoLogEnabled(true);
					} catch (IOException e) {
						Logger.getLogger(this.getClass()).error("", e);
					}
				}
			}
		};
		this.openVideo = EDT.create(SwingTools.mnemonic(new JMenuItem(MENU_FILE_OPEN_VIDEO)));
		this.loadPresetSequence = SwingTools.mnemonic(componentWithActionListener(new JMenuItem(
				MENU_FILE_LOAD_PRESET_SEQUENCE
		), new ActionListener() {
			public void actionPerformed(final ActionEvent ev) {
				final JFileChooser jFileChooser = new JFileChooser();
				setSequenceMenuOptions(false);
				jFileChooser.setDialogTitle(MENU_FILE_LOAD_DISPLAY_PRESET);
				jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				jFileChooser.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(final File f) {
						return f.isDirectory() || f.getName().toLowerCase(Locale.ENGLISH).endsWith(".ops");
					}

					@Override
					public String getDescription() {
                        return "Observer Presets Sequence (*.OPS)";
					}
				});
				jFileChooser.setCurrentDirectory(properties.displayPresetDirectory.get());
				if (jFileChooser.showOpenDialog(MineRioObserVer.frame) == JFileChooser.APPROVE_OPTION) {
					final File presetSequenceFile = jFileChooser.getSelectedFile();
					if ((presetSequenceFile == null) || !presetSequenceFile.exists()) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM,
										UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE, JOptionPane.ERROR_MESSAGE);
							}
						});
					} else {
						final File d = jFileChooser.getCurrentDirectory();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								loadSequence(d, presetSequenceFile);
							}
						});
					}
				} else {
					setSequenceMenuOptions(true);
				}
			}
		}));
		this.savePresetSequence = SwingTools.mnemonic(componentWithActionListener(new JMenuItem(
				MENU_FILE_SAVE_PRESET_SEQUENCE
		), new ActionListener() {
			public void actionPerformed(final ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						getSeqDialog(true).setVisible(true);
					}
				});
			}
		}));
	}

	private EventDistributionPoint currentEdp;
	private String controlToolBarLocation = BorderLayout.NORTH;
	private final EmbeddedDataCommentAdapter embeddedDataCommentAdapter;
	private final DMMapCommentListener dmMapCommentListener;
	final JComboBox transcodeComboBox;
	private final AnalyticsDisplay analyticsDisplay = new AnalyticsDisplay();
	private String maxLayoutInPlayback = null;
	private boolean showLayoutChangeWarning = false;
	private int lastLiveLayout = -1;
	private boolean mapEmbedded = false;
	private boolean pinEvent = false;
	private boolean mapVisible = false;
	private final JPanel embeddedMapPanel = new JPanel(new BorderLayout());
	private final ImageIcon iOn = ResourceHelper
			.getIcon("uk/org/minerio/swing/redpushpin1.png");
	private final JButton pinButton = new JButton(iOn);
	private final JButton closeMapButton = new JButton("Close Map");
	private final JScrollPane embeddedMapPanelScrollPane = new JScrollPane(
			embeddedMapPanel);
	// keeps the last non-zero divider location
	final JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
		private int location = 100;
		{
			this.setDividerSize(3);
		}

		@Override
		public int getDividerLocation() {
			return this.location;
		}

		@Override
		public int getLastDividerLocation() {
			return this.location;
		}

		@Override
		public void setDividerLocation(final int loc) {
			if (loc != 0) {
				super.setDividerLocation(loc);
				this.location = loc;
			}
		}

		@Override
		public void setDividerLocation(double d) {
			super.setDividerLocation(d);
		}
	};
	private int paneDividerLocation = -1;
	private final Dimension zeroDimension = new Dimension(0, 0);

	private int zoomInTime = 0;
	private int zoomOutTime = 0;

	private boolean zoomInInProgress = false;
	private boolean zoomOutInProgress = false;
	private long startZoomTime = 0;

	private PointAndClickTelemetry pact;
	final ShiftPressedCallback spcb = new ShiftPressedCallback();

	class ShiftPressedCallback implements MineRioBooleanCallback {
		@Override
		public boolean getBoolean() {
			return shiftPressed;
		}

		@Override
		public void setBoolean(boolean bool) {
			// do nothing
		}

	}

	private boolean shiftPressed = false;

	private boolean currentlyZoomingIn = false;
	private boolean currentlyZoomingOut = false;

	private boolean _logToFile = true;
	private final EDT<JCheckBoxMenuItem> viewKeyboard;
	private final JMenuItem configureViaBrowser = makeConfigureViaBrowser();
	final File settingsDirectory = PlatformUtilities
			.getUserApplicationDataFolder("ObserVer");
	private final File observerProperties = new File(this.settingsDirectory,
			"observer.properties");
	private final File profilesXML = new File(this.settingsDirectory, "profiles.xml");
	private static MineRioObserVer referenceJustForErrorHandling;

	{
		referenceJustForErrorHandling = this;
	}

	final ErrorTracker tracker;
	private MapPanel mapPanel;
	final MineRioDialog dialog = new MineRioDialog(frame, "OpenStreetMap") {
		@Override
		public JPanel getPanel() {
			MineRioObserVer.this.createMapPanel();
			return MineRioObserVer.this.mapPanel;
		}
	};
	private SitelistServer jsonServer;
	private static Progress startUpProgress;
	private int selectedOptionsTab = 0;
	static JSONObject metaData;
	final LayoutChangeCallback lccb = new LayoutChangeCallback();
	final ZoomCallback zcb = new ZoomCallback();

	DisconnectCallback dc = new DisconnectCallback();

	class DisconnectCallback implements MineRioCallback {
		@Override
		public void callback() {
			resetTitleBarFontSize();
			if (mapPanel != null) {
				delayedRefreshMapPanel();
			}
		}
	}

	private MineRioObserVer(final String[] args) {
		startUpProgress.update(2, "Configuring HTTPS");
		ignoreInvalidHttpsCertificates();
		startUpProgress.update(3, "Loading authentication manager");
		Authenticator.setDefault(HttpManager.getInstance());
		try {
			startUpProgress.update(4, "Parsing command-line arguments");
			final Map<String, String> parsedArgs = processCommandLineArgs(args);
			preInitialiseProcessCommandLineArgs(parsedArgs);
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			startUpProgress.update(6, "Loading user preferences");
			this.properties = new ObserverProperties();
			this.tracker = new ErrorTracker(frame, "Observer", VERSION, Option.some(new Runnable() {
				@Override
				public void run() {
					try {
						OptionsDialog optionsDialog = new OptionsDialog(MineRioObserVer.frame,
								MineRioObserVer.this.properties, MineRioObserVer.this,
								MineRioObserVer.this.currentEdp != null && MineRioObserVer.this.currentEdp.isLoggedIn(),
								Common.UPDATE);
						optionsDialog.setVisible(true);
					} catch (SocketException e) {
						Logger.getLogger(this.getClass()).error("", e);
					}
				}
			}), this.properties.sendErrorReportsAutomatically.getter());
			startUpProgress.update(7, "Configuring logging");
			this.log = makeLog();
			this.log.info("Started ObserVer version " + VERSION);
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			startUpProgress.update(8, "Loading log viewer");
			this.activityLog = new ActivityLogDialog(frame, this.properties.loggingLevel.get());
			loadProperties();
			startUpProgress.update(10, "Loading site map components");
			this.dmMapCommentListener = new DMMapCommentListener();
			this.dmMapCommentListener.setGELinkLocation(this.properties.googleEarthLinkDirectory.get());
			this.dmMapCommentListener.setGESpeedUnitsId(this.properties.speedUnits.get());
			startUpProgress.update(11, "Loading embedded data parsing");
			this.embeddedDataCommentAdapter = new EmbeddedDataCommentAdapter();
			startUpProgress.update(12, "Loading encryption keys");
			if (!this.properties.blowfishKeyfile.get().isEmpty()) {
				GenericVideoHeader.cipherKey = FileProcessing.readToByteArray(new File(this.properties.blowfishKeyfile.get()));
			}
			startUpProgress.update(13, "Loading principal views");
			this.viewer = makeJViewer();
			startUpProgress.update(20, "Loading radar");
			RadarStrip.apply(this.viewer, this.properties.titleBarFontSize.get().intValue());
			startUpProgress.update(21, "Loading GPS");
			GPSStrip.apply(this.viewer, this.properties.speedUnits, this.properties.showRadar, this.properties.showGPSSpeed,
					this.properties.titleBarFontSize.get().intValue());
			startUpProgress.update(22, "Loading platform metadata");
			getMetaData();
			startUpProgress.update(21, "Loading control set");
			this.controlSet = makeControlSet();
			this.pact.setControlSet(this.controlSet);
			startUpProgress.update(22, "Loading site tree");
			this.siteTree = new JSiteTree(HttpManager.getInstance(), this.controlSet,
					this.properties.automaticNetworkDiscovery.get().booleanValue());
			this.siteTree.setMetaData(MineRioObserVer.metaData);
			this.viewer.setSiteTree(this.siteTree);
			startUpProgress.update(35, "Initialising analytics");
			initialiseAnalyticsDisplay();
			startUpProgress.update(36, "Starting device discovery");
			new Worker() {
				@Override
				protected void doInBackground() throws Exception {
					try {
						MineRioObserVer.this.jsonServer = new SitelistServer(0, MineRioObserVer.this.siteTree,
								(Inet4Address) InetAddress.getByName(MineRioObserVer.this.properties.sitelistAdvertisingNetworkAddress.get()));
						MineRioObserVer.this.jsonServer.start();
					} catch (IOException e) {
						Logger.getLogger(this.getClass()).error("", e);
					}
				}
			}.execute();
			startUpProgress.update(45, "Loading EDP components");
			this.edpPanel = new EDPPanel();
			startUpProgress.update(55, "Loading telemetry components");
			this.telemetryPresetButtonGrid = makeJTelemetryPresetButtonGrid();
			startUpProgress.update(56, "Loading remote event list");
			this.viewRemoteEventList = SwingTools.mnemonic(new JCheckBoxMenuItem(MENU_VIEW_REMOTE_EVENT_LIST,
					this.properties.remoteEventListVisible.get().booleanValue()));
			startUpProgress.update(57, "Loading site tree panel");
			this.siteTreePanel = EDT.create(makeJSiteTreePanel());
			startUpProgress.update(58, "Loading transcode controls");
			this.transcodeComboBox = makeTranscodeComboBox();
			startUpProgress.update(59, "Loading playback buttons");
			this.videoButtons = EDT.create(makeJVideoButtons());
			startUpProgress.update(60, "Creating download button");
			this.downloadDialogButton = makeDownloadButton();
			startUpProgress.update(61, "Applying UI properties");
			applyProperties();
			startUpProgress.update(62, "Creating keyboard");
			this.viewKeyboard = EDT.create(makeViewKeyboard());
			startUpProgress.update(63, "Loading tabbed pane");
			this.tabbedPane = EDT.create(makeJTabbedPane());
			startUpProgress.update(64, "Making map handler");
			this.mapHandler = makeMapHandler();
			startUpProgress.update(65, "Making dashboard handler");
			this.dashHandler = makeDashboardHandler();
			startUpProgress.update(66, "Creating menu");
			createMenu();
			startUpProgress.update(67, "Creating split-pane");
			this.leftOfSplit = makeLeftOfSplit();
			startUpProgress.update(68, "Making layout selector");
			this.layoutComboBox = makeJLayoutComboBox();
			startUpProgress.update(69, "Making resolution selector");
			this.resolutionToggle = makeJResolutionToggle();
			startUpProgress.update(70, "Making image format selector");
			this.imageFormatButton = makeImageFormatButton();
			startUpProgress.update(71, "Loading the transcode panel");
			this.transcodePanel = makeTranscodePanel();
			startUpProgress.update(72, "Loading the audio buttons");
			this.audioSelector = makeJAudioSelector();
			this.audioTransmitButton = makeJAudioTransmitButton();
			startUpProgress.update(73, "Loading the date picker");
			this.dateChooserDropDown = makeDateChooserDropDown();
			startUpProgress.update(74, "Loading telemetry buttons");
			this.panAndTiltButtons = makeJPanAndTiltButtons();
			this.auxTelemetryButtons = makeJAuxTelemetryButtons();
			this.pact.setTelemetryControlSupport(this.auxTelemetryButtons.getTelemetryControlSupport());
			startUpProgress.update(75, "Creating keyboard");
			this.keyboard = EDT.create(createKeyboard());
			startUpProgress.update(76, "Initialising right-hand side of split");
			this.rightOfSplit = makeRightOfSplit();
			startUpProgress.update(77, "Making horizontal split");
			this.horizontalSplit = EDT.create(makeHorizontalSplit());
			startUpProgress.update(78, "Creating frame contents");
			createFrameContents();
			startUpProgress.update(89, "Making frame visible");
			frame.setVisible(true);
			postInitialiseProcessCommandLineArgs(parsedArgs);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					MineRioObserVer.this.shutdownAndExit();
				}

				@Override
				public void windowClosed(final WindowEvent e) {
					System.exit(0);
				}
			});
			if (!parsedArgs.containsKey("-i")) {
				if (this.properties.autoPlay.get().booleanValue()) {
					startPolling();
				}
				AutoUpdate.check(frame, VERSION, this.properties.updateSite.get());
				Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(final Thread t, final Throwable e) {
						Handler.handle(e);
					}
				};
				Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
				System.setProperty("sun.awt.exception.handler", Handler.class.getName());
			}
			HttpManager.getInstance().setOwner(frame);
			try {
				int dataModel = Integer.parseInt(System.getProperty("sun.arch.data.model"));
				if (!FFmpegDecoder.AdffmpegLibraryHasArch(dataModel)) {
					this.log.error("Adffmpeg library architecture mismatch detected");
					JOptionPane.showMessageDialog(null, JAVA_ARCH_MISMATCH_ERROR, "Warning", JOptionPane.WARNING_MESSAGE);
				}
			} catch (ExceptionInInitializerError err) {
				this.log.error("Adffmpeg library has failed to load.\nApplication will not function.", err);
				JOptionPane.showMessageDialog(null,
						"Adffmpeg library has failed to load.\nApplication will not function.", "Error",
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
			// restart the timeout listener on every mouse click
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				@Override
				public void eventDispatched(final AWTEvent event) {
					if (event instanceof MouseEvent) {
						MouseEvent evt = (MouseEvent) event;
						if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
							MineRioObserVer.this.startTimeoutListener();
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK);
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			manager.addKeyEventDispatcher(new MyDispatcher());
			frame.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(final WindowEvent arg0) {
					MineRioObserVer.this.startTimeoutListener();
				}
			});
		} catch (IOException ex) {
			Logger.getLogger(this.getClass()).error("Unable to launch ObserVer", ex);
			throw new RuntimeException(ex);
		}
	}
}
