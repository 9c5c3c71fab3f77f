package uk.org.minerio.observer;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.MineRioCallback;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.TimeoutHandler;
import uk.org.minerio.edp2.client.EDPPanel;
import uk.org.minerio.edp2.client.EventDistributionPoint;
import uk.org.minerio.edp2.client.Settings;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.EmbeddedDataCommentAdapter;
import uk.org.minerio.swing.JAudioSelector;
import uk.org.minerio.swing.JAudioTransmitButton;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JCameraList;
import uk.org.minerio.swing.JControlToolBar;
import uk.org.minerio.swing.JDateChooserDropDown;
import uk.org.minerio.swing.JImage;
import uk.org.minerio.swing.JLayoutComboBox;
import uk.org.minerio.swing.JNewSequenceDialog;
import uk.org.minerio.swing.JPanAndTiltButtons;
import uk.org.minerio.swing.JRelaysDialog;
import uk.org.minerio.swing.JResolutionToggle;
import uk.org.minerio.swing.JSequenceProgressBar;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTelemetryPresetButtonGrid;
import uk.org.minerio.swing.JTimeSlider;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.PointAndClickTelemetry;
import uk.org.minerio.swing.SitelistServer;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.swing.common.ErrorTracker;
import uk.org.minerio.swing.common.ScrollableBar;

public final class MineRioObserVer {
	/**
	 * Exposes the current shift state to code that polls through the boolean callback interface.
	 * Setting is a no-op, so the flag can only change inside this class.
	 */
	class ShiftPressedCallback implements MineRioBooleanCallback {
		@Override
		public boolean getBoolean() {
			return shiftPressed;
		}

		@Override
		public void setBoolean(boolean bool) {
		}
	}

	/**
	 * Run when a connection is dropped: the title bar font is restored, and the map is refreshed
	 * only if a map panel has been created.
	 */
	class DisconnectCallback implements MineRioCallback {
		@Override
		public void callback() {
			resetTitleBarFontSize();
			if (mapPanel != null) {
				delayedRefreshMapPanel();
			}
		}
	}

	public static final String APPLICATION_NAME = "ObserVer";

	public static final String VERSION;

	private static final int FULL_KEYBOARD = 1;
	private static final int VIDEO_LOG_KEYBOARD = 2;
	private static final int LOCAL_REPLAY_KEYBOARD = 3;
	private static final String ARG_IMPORT_VIDEO = "-i";
	private static final String ARG_LOG_FLAG = "-l";
	private static final String ARG_STATS_FLAG = "-s";
	private static final String ARG_KEYFILE_FLAG = "-k";
	private static final String ARG_DEBUG_EDP_ACCEPTANCE_FLAG = "--asDebugLevel";
	private static final String ARG_DISPLAY_PRESET_FLAG = "-dp";

	private static final ResourceBundle r;

	private static final String APPLICATION_TITLE;
	static final String LIVE;
	static final String REPLAY;
	static final String EVENTS_TAB;
	private static final String EVENTS_TOGGLE_TOOLTIP;
	private static final String DOWNLOAD_TOOLTIP;
	private static final String GO_TO_NEXT_EVENT_TOOLTIP;
	private static final String GO_TO_PREVIOUS_EVENT_TOOLTIP;
	private static final String IMAGE_FORMAT_TOOLTIP;
	static final String UNABLE_TO_LOAD_DISPLAY_PRESET;
	private static final String LOAD_DISPLAY_PRESET_PROBLEM;
	private static final String UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE;
	private static final String LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM;
	private static final String CLOSE_VIDEO;
	static final String SITE_INFO_TAB;
	static final String SITE_PLAN_TAB;
	private static final String CONFIRM_EXIT;
	private static final String CONFIRM;
	private static final String MENU_FILE;
	private static final String MENU_FILE_OPEN_VIDEO;
	private static final String MENU_FILE_EXPORT;
	private static final String MENU_FILE_LOAD_DISPLAY_PRESET;
	private static final String MENU_FILE_SAVE_DISPLAY_PRESET;
	private static final String MENU_FILE_LOAD_PRESET_SEQUENCE;
	private static final String MENU_FILE_SAVE_PRESET_SEQUENCE;
	private static final String MENU_FILE_EXIT;
	private static final String MENU_VIEW;
	private static final String MENU_VIEW_IMAGE_SERVER_TREE;
	private static final String MENU_VIEW_REMOTE_EVENT_LIST;
	private static final String MENU_VIEW_KEYBOARD;
	private static final String MENU_VIEW_ACTIVITY_LOG;
	private static final String MENU_VIEW_EMBEDDED_DATA;
	private static final String MENU_VIEW_EMBEDDED_TEXT;
	private static final String MENU_VIEW_RELAYS;
	private static final String MENU_TOOLS;
	private static final String MENU_TOOLS_OPTIONS;
	private static final String MENU_TOOLS_CONFIGURE_VIA_BROWSER;
	private static final String MENU_HELP;
	private static final String MENU_HELP_ABOUT;
	private static final String MENU_HELP_TRANSLATE;
	private static final String MENU_HELP_GO_TO_WEBSITE;
	private static final String MENU_HELP_GATHER_LOG_FILES;
	private static final String MENU_HELP_CPU_USAGE;

	private static final String ZIP_FILES;
	private static final String CANNOT_CREATE_THE_SELECTED_FILE_XX;
	private static final String INTERNAL_ERRORS;
	private static final String SEQUENCE_LOAD_MSG;
	private static final String SEQUENCE_START_MSG;
	private static final String SEQUENCE_STOP_MSG;
	private static final String JAVA_ERROR_UPDATE;
	private static final String JAVA_ARCH_MISMATCH_ERROR;
	/**
	 * This message is a literal rather than a bundle entry, so it can still be shown when resource
	 * loading is what failed.
	 */
	private static final String ADFFMPEG_LOAD_FAIL = "Adffmpeg library has failed to load.\nApplication will not function.";
	static final String MJPEG = "MJPEG";
	static final String MPEG4 = "MPEG4";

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
	private EDT<JCameraList> cameraList;
	private final EDT<JVideoButtons> videoButtons;
	public ReplayServerThread replayServerThread;
	static int replayServerPort;
	public static final MineRioBrandingHelper branding;

	final JToggleButton showHideEventsButton = makeShowHideEventsButton();
	final JButton gotoNextEventButton = makeGoToNextEventButton();
	private final JButton downloadDialogButton;
	final JButton gotoPreviousEventButton = makeGoToPreviousEventButton();
	private final JAudioSelector audioSelector;
	private final JAudioTransmitButton audioTransmitButton;
	private final JResolutionToggle resolutionToggle;
	private JDateChooserDropDown dateChooserDropDown;
	private EDT<JTimeSlider> timeSlider;
	private JDownloadDialog downloadDialog;
	private final JLabel corporateLogo = makeLogo();

	final EDT<JTabbedPane> tabbedPane;
	private final Logger log;
	final ObserverProperties properties;

	private final JButton imageFormatButton;
	private MineRioDialog embeddedData;
	private MineRioDialog embeddedText;
	private final ActivityLogDialog activityLog;
	private JTextArea siteInfo;
	private JObserverSiteInfoPanel siteInfoTab;
	private JObserverSitePlanPanel sitePlanTab;
	private final EDT<JSplitPane> horizontalSplit;
	private final JPanel rightOfSplit;
	private final JPanel leftOfSplit;
	private JPanel replayPanel;
	private EDT<Keyboard> keyboard;
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	private final JPanel toolBarMainPanel = new JPanel(new BorderLayout());
	public boolean warnAboutTemporaryImageServerOnExit = false;
	private final JPanel transcodePanel;
	private JObserverEventDBPanel eventDBPanel;
	private JSequenceProgressBar sequenceProgressBar;
	private EDT<OpenVideoDialog> openVideoDialog;
	private Point previousLocation;
	private final DMMapHandler mapHandler;
	private final JDashboardHandler dashHandler;
	private int _keyboardSetting;
	private JRelaysDialog relaysDialog;
	private final WindowListener relaysHandler;
	private JDialog relays;
	private JImage blankingImage;
	private final JCheckBoxMenuItem viewRemoteEventList;
	private final PropertyChangeListener propertyChangeHandler;
	final EDPPanel edpPanel;
	private final EDT<JMenuItem> openVideo;
	private final JMenuItem loadPresetSequence;
	private final JMenuItem savePresetSequence;
	private JPanel _jtbp;
	private JToolBar toolbar;
	private ImageProcessingHelper ipHelper;

	private Settings settings;
	private Settings newSettings;

	private TimeoutHandler t1;
	private boolean edpSettingsSwap;
	private EventDistributionPoint currentEdp;

	private JNewSequenceDialog newSequenceDialog;
	private Sequencer sequencer;
	private static final Host hostAddress;
	private int lastDebugFilter;
	private JControlToolBar controlToolbar;
	private String controlToolBarLocation;
	private ScrollableBar scrollableBar;
	private final EmbeddedDataCommentAdapter embeddedDataCommentAdapter;
	private final DMMapCommentListener dmMapCommentListener;
	private JMenuItem export;
	final JComboBox transcodeComboBox;
	private final AnalyticsDisplay analyticsDisplay;

	private String maxLayoutInPlayback;
	private boolean showLayoutChangeWarning;
	private int lastLiveLayout;

	private boolean mapEmbedded;
	private boolean pinEvent;
	private boolean mapVisible;

	private final JPanel embeddedMapPanel;
	private final ImageIcon iOn;
	private final JButton pinButton, closeMapButton;
	private final JScrollPane embeddedMapPanelScrollPane;
	final JSplitPane pane;
	private int paneDividerLocation;
	private final Dimension zeroDimension;
	private int zoomInTime, zoomOutTime;
	private boolean zoomInInProgress, zoomOutInProgress;
	private long startZoomTime;

	private PointAndClickTelemetry pact;

	final ShiftPressedCallback spcb;
	private boolean shiftPressed;
	private boolean currentlyZoomingIn;
	private boolean currentlyZoomingOut;

	private boolean _logToFile;

	private final EDT<JCheckBoxMenuItem> viewKeyboard;
	private final JMenuItem configureViaBrowser;

	final File settingsDirectory;
	private final File observerProperties;
	private final File profilesXML;
	private final JSiteTree siteTree;
	private static MineRioObserVer referenceJustForErrorHandling;
	final ErrorTracker tracker;
	private MapPanel mapPanel;
	final MineRioDialog dialog;
	private boolean isInReplayServer;
	private SitelistServer jsonServer;
	private static Progress startUpProgress;

	private int selectedOptionsTab;
	static JSONObject metaData;

	final LayoutChangeCallback lccb;
	final ZoomCallback zcb;
	DisconnectCallback dc;

	static {
		// Remove leftover adffmpeg files from the temporary directory in the background
		new Thread() {
			@Override
			public void run() {
				// This runs on its own thread, so deletion can overlap the rest of static
				// initialisation and startup; nothing here waits for it to finish.
				File tempDir = new File(System.getProperty("java.io.tmpdir"));
				File[] files = tempDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Only names with at most one dot are deleted: lastIndexOf equals indexOf
						// when there is exactly one dot or none (both -1). So "adffmpeg123.dll"
						// matches, while "adffmpeg.so.1" or "libadffmpeg.dll.bak" is kept.
						return name.contains("adffmpeg") && name.lastIndexOf('.') == name.indexOf('.');
					}	
				});
				// listFiles returns null if the temporary directory cannot be read or is not a
				// directory, in which case nothing is cleaned up.
				if (files != null) {
					for (File f : files) {
						// A failed delete is ignored, for example when another running instance
						// still has the file open.
						f.delete();
					}
				}
			}
		}.start();

		// Ensure locale-sensitive components/strings (such as file choosers and
		// dialogs) are displayed in an appropriate language.
		MineRioBrandingHelper.setLookAndFeel();
		// This is done after the look and feel is set, so localised file chooser strings apply to
		// the chosen look and feel's components.
		Common.fileChooserI18n();

		// Set up the version as defined in pom.xml
		final InputStream is = MineRioObserVer.class.getResourceAsStream("/META-INF/maven/uk-org-minerio/observer/pom.properties");
		// This fallback is used when the Maven properties resource is absent, for example when
		// running from an IDE build.
		String version = "0.0.0-dev";
		if (is != null) {
			Properties prop = new Properties();
			try {
				prop.load(is);
				// getProperty returns null if the file loads but has no "version" key, so VERSION
				// can end up null rather than the fallback.
				version = prop.getProperty("version");
			} catch (IOException e) {
				Logger.getLogger(MineRioObserVer.class).error("", e);
			}
		}

		// Do not use local proxy if IP address belongs to client.
		ProxySelector.setDefault(new ProxySelector() {
			// The selector installed before this one is captured at construction, so every host
			// not matched below still goes through whatever proxy configuration the JVM had at
			// startup.
			ProxySelector original = ProxySelector.getDefault();
			@Override
			public List<Proxy> select(URI uri) {
				// A URI without a host, such as a file URI, has nothing to match against, so it is
				// sent direct rather than passed on to the previous selector.
				if (uri == null || uri.getHost() == null) {
					return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
				}

				// Check all local IPs
				try {
					Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
					while (networkInterfaces.hasMoreElements()) {
						NetworkInterface networkInterface = networkInterfaces.nextElement();
						Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
						while (inetAddresses.hasMoreElements()) {
							InetAddress inetAddress = inetAddresses.nextElement();
							// The host is compared textually with each local address, so this only
							// matches when the URI names the machine by a literal IP in the same
							// form getHostAddress produces. A hostname that resolves to a local
							// address is not caught here.
							if (inetAddress == null || uri.getHost().equals(inetAddress.getHostAddress())) {
								return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
							}
						}
					}
				} catch (SocketException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}

				// Loopback is checked by name and IPv4 literal only; other loopback spellings fall
				// through to the previous selector unless the interface loop above already matched
				// them.
				if (uri.getHost().equals("localhost") || uri.getHost().equals("127.0.0.1")) {
					return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
				} else {
					return original.select(uri);
				}
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				// Failure reporting is forwarded unchanged so the previous selector can keep its
				// own bookkeeping of unreachable proxies.
				original.connectFailed(uri, sa, ioe);
			}
		});

		// VERSION is assigned only here, after the proxy selector is installed, because a static
		// final must be set exactly once in the initialiser.
		VERSION = version;

		// The bundle is looked up by this class's fully qualified name, so the properties files
		// must sit in the same package path. Every getString below throws MissingResourceException
		// for an absent key, which fails class initialisation.
		r = ResourceBundle.getBundle(
				MineRioObserVer.class.getName(), StaticObserverProperties.getUserLocale());

		APPLICATION_TITLE = r.getString("ApplicationTitle");
		LIVE = r.getString("Live");
		REPLAY = r.getString("Replay");
		EVENTS_TAB = r.getString("EventsTab");
		EVENTS_TOGGLE_TOOLTIP = r.getString("EventsToggleTooltip");
		DOWNLOAD_TOOLTIP = r.getString("DownloadTooltip");
		GO_TO_NEXT_EVENT_TOOLTIP = r.getString("GoToNextEventTooltip");
		GO_TO_PREVIOUS_EVENT_TOOLTIP = r.getString("GoToPreviousEventTooltip");
		IMAGE_FORMAT_TOOLTIP = r.getString("ImageFormatTooltip");
		UNABLE_TO_LOAD_DISPLAY_PRESET = r.getString("UnableToLoadDisplayPreset");
		LOAD_DISPLAY_PRESET_PROBLEM = r.getString("LoadDisplayPresetProblem");
		UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE = r.getString("UnableToLoadDisplayPresetSequence");
		LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM = r.getString("LoadDisplayPresetSequenceProblem");
		CLOSE_VIDEO = r.getString("CloseVideo");
		SITE_INFO_TAB = r.getString("SiteInfoTab");
		SITE_PLAN_TAB = r.getString("SitePlanTab");
		CONFIRM_EXIT = r.getString("ConfirmExit");
		CONFIRM = r.getString("Confirm");
		MENU_FILE = r.getString("File");
		MENU_FILE_OPEN_VIDEO = r.getString("OpenVideo");
		MENU_FILE_EXPORT = r.getString("Export");
		MENU_FILE_LOAD_DISPLAY_PRESET = r.getString("LoadDisplayPreset");
		MENU_FILE_SAVE_DISPLAY_PRESET = r.getString("SaveDisplayPreset");
		MENU_FILE_LOAD_PRESET_SEQUENCE = r.getString("LoadPresetSequence");
		MENU_FILE_SAVE_PRESET_SEQUENCE = r.getString("SavePresetSequence");
		MENU_FILE_EXIT = r.getString("Exit");
		MENU_VIEW = r.getString("View");
		MENU_VIEW_IMAGE_SERVER_TREE = r.getString("ViewImageServerTree");
		MENU_VIEW_REMOTE_EVENT_LIST = r.getString("ViewRemoteEventList");
		MENU_VIEW_KEYBOARD = r.getString("ViewKeyboard");
		MENU_VIEW_ACTIVITY_LOG = r.getString("ViewActivityLog");
		MENU_VIEW_EMBEDDED_DATA = r.getString("ViewEmbeddedData");
		MENU_VIEW_EMBEDDED_TEXT = r.getString("ViewEmbeddedText");
		MENU_VIEW_RELAYS = r.getString("ViewRelays");
		MENU_TOOLS = r.getString("Tools");
		MENU_TOOLS_OPTIONS = r.getString("ToolsOptions");
		MENU_TOOLS_CONFIGURE_VIA_BROWSER = r.getString("ToolsConfigureViaBrowser");
		MENU_HELP = r.getString("Help");
		MENU_HELP_ABOUT = r.getString("HelpAbout");
		MENU_HELP_TRANSLATE = r.getString("HelpTranslate");
		MENU_HELP_GO_TO_WEBSITE = r.getString("HelpGoToWebsite");
		MENU_HELP_GATHER_LOG_FILES = r.getString("HelpGatherLogFiles");
		MENU_HELP_CPU_USAGE = r.getString("HelpCpuUsage");

		ZIP_FILES = r.getString("ZipFiles");
		CANNOT_CREATE_THE_SELECTED_FILE_XX = r.getString("CannotCreateTheSelectedFileXX");
		INTERNAL_ERRORS = r.getString("InternalErrors");
		SEQUENCE_LOAD_MSG = r.getString("SequenceLoad");
		SEQUENCE_START_MSG = r.getString("SequenceStart");
		SEQUENCE_STOP_MSG = r.getString("SequenceStop");
		JAVA_ERROR_UPDATE = r.getString("JavaErrorUpdate");
		JAVA_ARCH_MISMATCH_ERROR = r.getString("JavaArchMisMatchError");

		// The frame is created during class initialisation, so it exists before any instance of
		// this class is constructed.
		frame = new JFrame() {
			{
				// Window events are delivered to this frame's processWindowEvent
				enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			}
		};
		// Default port for the replay server; the field is not final, so it can be changed after
		// startup.
		replayServerPort = 28080;
		branding = MineRioBrandingHelper.getBrandingHelper();
		hostAddress = null;
		metaData = null;
	}
}
