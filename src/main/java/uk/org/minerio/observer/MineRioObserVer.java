/*
 * Builds and runs the main window of a Swing camera viewer for live and recorded video. A static
 * initializer loads localized strings, replaces the default proxy selector and creates the shared
 * frame. main draws start-up progress on any splash screen, then builds the instance on the event
 * dispatch thread, where the constructor creates properties, viewer, control set, site tree,
 * controls, menus and panels in an order that later builders depend on. Nearly every control
 * attaches to the one ControlSet, whose property-change events keep panels in step. Opening local
 * video starts a ReplayServerThread that the viewer connects to as a host, and applyProperties and
 * storeProperties move settings between ObserverProperties, the components and disk.
 */
package uk.org.minerio.observer;

import com.ixvoza.utils.sitemap.swing.SiteMapEditorApp;
import fj.Effect;
import fj.F2;
import fj.F;
import fj.Ord;
import fj.Ordering;
import fj.P1;
import fj.data.Array;
import fj.data.Option;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SplashScreen;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.tree.DefaultMutableTreeNode;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import static uk.org.minerio.ui.swing.SwingTools.mnemonic;
import swing18n.Swing18n;
import uk.org.minerio.awt.Desktop;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.codecs.FFmpegDecoder;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.control.MineRioCallback;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.MineRioLayoutCallback;
import uk.org.minerio.control.MineRioMouseWheelCallback;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.RefImageControl;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SequencerControl;
import uk.org.minerio.control.SequencerProperties;
import uk.org.minerio.control.TimeoutHandler;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.edp2.client.CloseAlarmManager;
import uk.org.minerio.edp2.client.EDPPanel;
import uk.org.minerio.edp2.client.EventDistributionPoint;
import uk.org.minerio.edp2.client.EventDistributionPointFactory;
import uk.org.minerio.edp2.client.Settings;
import uk.org.minerio.edp2.client.SettingsProvider;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.file.ControlButtonData;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.stats.EmbeddedDataDialogWithStats;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.EmbeddedDataCommentAdapter;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.IO;
import uk.org.minerio.swing.JAudioSelector;
import uk.org.minerio.swing.JAudioTransmitButton;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JCameraList;
import uk.org.minerio.swing.JControlToolBar;
import uk.org.minerio.swing.JDateChooserDropDown;
import uk.org.minerio.swing.JImage;
import uk.org.minerio.swing.JImageServerPropertiesDialog;
import uk.org.minerio.swing.JLayoutComboBox;
import uk.org.minerio.swing.JNewSequenceDialog;
import uk.org.minerio.swing.JNewSequencePanel;
import uk.org.minerio.swing.JPanAndTiltButtons;
import uk.org.minerio.swing.JRelaysDialog;
import uk.org.minerio.swing.JResolutionToggle;
import uk.org.minerio.swing.JSequenceProgressBar;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTelemetryPresetButtonGrid;
import uk.org.minerio.swing.JTimeSlider;
import uk.org.minerio.swing.JTop;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.JsonMenu;
import uk.org.minerio.swing.JsonOption;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.MineRioDeviceDefaults;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.PointAndClickTelemetry;
import uk.org.minerio.swing.RadarStrip;
import uk.org.minerio.swing.SiteListProperty;
import uk.org.minerio.swing.SitelistServer;
import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.swing.common.ErrorTracker;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.swing.common.ScrollableBar;
import uk.org.minerio.ui.swing.SwingTools;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.util.PlatformUtilities;
import uk.org.minerio.util.ResourceHelper;
import uk.org.minerio.watch.ChangeAction;

public final class MineRioObserVer {
	/**
	 * Lets point-and-click telemetry, which receives this object in makeJViewer, read the Shift
	 * state that MyDispatcher keeps in shiftPressed; setBoolean ignores writes, so only key events
	 * change the flag.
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
	 * Handed to the JSiteTreePanel in makeJSiteTreePanel and run on disconnect: it puts the
	 * title-bar font back to the configured size, undoing per-layout reductions, and, only if the
	 * map panel has already been built, starts a delayed map refresh.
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

	/**
	 * Set once in the static initializer from the Maven pom.properties resource, or 0.0.0-dev when
	 * that resource is absent or fails to load; makeLog raises console logging to DEBUG for that
	 * value or any SNAPSHOT version, and the splash screen and platform metadata show it.
	 */
	public static final String VERSION;

	/**
	 * Keyboard kinds held in _keyboardSetting: 1 builds the full live keyboard, 2 the video-log
	 * keyboard with a time slider, 3 the local-replay keyboard; createKeyboard and the replay code
	 * use the same numbers as literals.
	 */
	private static final int FULL_KEYBOARD = 1;
	private static final int VIDEO_LOG_KEYBOARD = 2;
	private static final int LOCAL_REPLAY_KEYBOARD = 3;
	/**
	 * Command-line flags; preInitialiseProcessCommandLineArgs reads -l and -k before logging and
	 * the viewer exist, and postInitialiseProcessCommandLineArgs reads the others after the frame
	 * is shown. Both methods use the literal strings rather than these names.
	 */
	private static final String ARG_IMPORT_VIDEO = "-i";
	private static final String ARG_LOG_FLAG = "-l";
	private static final String ARG_STATS_FLAG = "-s";
	private static final String ARG_KEYFILE_FLAG = "-k";
	private static final String ARG_DEBUG_EDP_ACCEPTANCE_FLAG = "--asDebugLevel";
	private static final String ARG_DISPLAY_PRESET_FLAG = "-dp";

	/**
	 * Bundle for this class name in the user's locale from StaticObserverProperties; every
	 * localized constant below is read from it while the class initializes, so a key missing from
	 * the bundle makes getString throw and the class fails to load.
	 */
	private static final ResourceBundle r;

	private static final String APPLICATION_TITLE;
	/**
	 * LIVE titles the viewer tab and, with REPLAY, names the two cards of the transcode panel,
	 * which are switched on viewer state changes.
	 */
	static final String LIVE;
	static final String REPLAY;
	static final String EVENTS_TAB;
	private static final String EVENTS_TOGGLE_TOOLTIP;
	private static final String DOWNLOAD_TOOLTIP;
	private static final String GO_TO_NEXT_EVENT_TOOLTIP;
	private static final String GO_TO_PREVIOUS_EVENT_TOOLTIP;
	private static final String IMAGE_FORMAT_TOOLTIP;
	/**
	 * Title and message shown when a chosen display preset file does not exist; the sequence pair
	 * below does the same for .ops files.
	 */
	static final String UNABLE_TO_LOAD_DISPLAY_PRESET;
	private static final String LOAD_DISPLAY_PRESET_PROBLEM;
	private static final String UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE;
	private static final String LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM;
	private static final String CLOSE_VIDEO;
	static final String SITE_INFO_TAB;
	static final String SITE_PLAN_TAB;
	// Are you really closing Observer confirm strings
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

	static final String ZIP_FILES;
	static final String CANNOT_CREATE_THE_SELECTED_FILE_XX;
	private static final String INTERNAL_ERRORS;
	// String constants displayed in the status bar
	private static final String SEQUENCE_LOAD_MSG;
	private static final String SEQUENCE_START_MSG;
	private static final String SEQUENCE_STOP_MSG;
	/**
	 * Asked by Handler.updateJava after a known JRE fault; answering yes opens a browser and ends
	 * the application.
	 */
	private static final String JAVA_ERROR_UPDATE;
	/**
	 * Warning shown at start-up when the adffmpeg library has no build for the JVM's data model,
	 * 32 or 64 bit.
	 */
	private static final String JAVA_ARCH_MISMATCH_ERROR;
	private static final String ADFFMPEG_LOAD_FAIL = "Adffmpeg library has failed to load.\nApplication will not function.";
	/**
	 * Button labels that makeImageFormatButton shows for the viewer image formats jfif and mp4
	 * respectively.
	 */
	static final String MJPEG = "MJPEG";
	static final String MPEG4 = "MPEG4";

	// The main window
	static final JFrame frame;

	/**
	 * The video display, made by makeJViewer before the control set exists; makeControlSet then
	 * registers it as the viewer control, and most other controls reach it through that set.
	 */
	@NotNull
	private final JViewer viewer;
	/**
	 * Shared hub: each button, slider, dialog and handler built here is given it through
	 * setControlSet, and property-change events fired on it, such as viewer state changes, keep
	 * them in step.
	 */
	@NotNull
	private final ControlSet controlSet;
	/**
	 * Panel around the site tree; it sits on the left of the split in live mode and is swapped out
	 * for the replay panel during local playback.
	 */
	private final EDT<JSiteTreePanel> siteTreePanel;
	private final JLayoutComboBox layoutComboBox;
	private final JTelemetryPresetButtonGrid telemetryPresetButtonGrid;
	/**
	 * Not final because it is assigned late in the constructor; MyDispatcher and ZoomCallback
	 * reach pan, tilt and zoom telemetry through its getTelemetryControlSupport.
	 */
	private JAuxTelemetryButtons auxTelemetryButtons;
	private final JPanAndTiltButtons panAndTiltButtons;
	/**
	 * Camera list for local replay, created on first use by getJCameraList; it is bound to the
	 * control set only while a replay is connected, and disconnectFromReplayServer uses that
	 * binding to tell whether replay was active.
	 */
	private EDT<JCameraList> cameraList;
	private final EDT<JVideoButtons> videoButtons;
	/**
	 * Current local replay server, replaced by setReplayServerThread and null when there is none;
	 * background workers reassign it, so readers such as afterDone and prepareDownloadTimes copy
	 * it to a local variable before use.
	 */
	public ReplayServerThread replayServerThread;
	/**
	 * Port of the local replay server; starts at 28080, takes the port of every
	 * ReplayServerParameters passed to setReplayServerThread, and connectToReplayServer builds the
	 * replay host address from it.
	 */
	static int replayServerPort;
	/**
	 * Source of the logo, window icon and the idle, timeout and blanking images used across the
	 * UI.
	 */
	public static final MineRioBrandingHelper branding;

	/**
	 * Field initializers like these run after the static initializer and before the constructor
	 * body, so the tooltip strings are already loaded; the next and previous buttons get their
	 * listeners only when getJEventDBPanel first builds the event panel.
	 */
	final JToggleButton showHideEventsButton = makeShowHideEventsButton();
	final JButton gotoNextEventButton = makeGoToNextEventButton();
	/**
	 * Opens the download dialog with times from prepareDownloadTimes; applyProperties disables it
	 * when video downloads are turned off.
	 */
	private final JButton downloadDialogButton;
	final JButton gotoPreviousEventButton = makeGoToPreviousEventButton();
	private final JAudioSelector audioSelector;
	private final JAudioTransmitButton audioTransmitButton;
	private final JResolutionToggle resolutionToggle;
	/**
	 * Assigned inside makeDateChooserDropDown and again from its return value; both the full and
	 * the local-replay keyboards place its component.
	 */
	private JDateChooserDropDown dateChooserDropDown;
	/**
	 * Recreated by each video-log or local-replay keyboard, which first unbinds the old slider
	 * from the control set; handleReplayServerConnection starts it over the index time range.
	 */
	private EDT<JTimeSlider> timeSlider;
	/**
	 * Created on demand by getJDownloadDialog and disposed and set to null when its window closes;
	 * startTimeoutListener suspends the inactivity timeout while it is visible.
	 */
	private JDownloadDialog downloadDialog;
	private final JLabel corporateLogo = makeLogo();

	/**
	 * Bottom-tabbed pane whose index 0 holds the viewer; setConnected(false) removes the site
	 * info, site plan and event tabs and selects index 0 again.
	 */
	final EDT<JTabbedPane> tabbedPane;
	private final Logger log;
	final ObserverProperties properties; // so other components can get at it

	/**
	 * Toggles between MJPEG and MPEG4 request formats; it sits on the live card of the transcode
	 * panel.
	 */
	private final JButton imageFormatButton;
	/**
	 * Built lazily by getEmbeddedDataDialog as the plain or statistics variant depending on a
	 * property; resetEmbeddedDataDialog swaps it when that property changes.
	 */
	private MineRioDialog embeddedData;
	private MineRioDialog embeddedText;
	/**
	 * Log window created in the constructor; applyProperties sets its bounds and on-top state and
	 * storeProperties saves them.
	 */
	private final ActivityLogDialog activityLog;
	private JTextArea siteInfo;
	private JObserverSiteInfoPanel siteInfoTab;
	private JObserverSitePlanPanel sitePlanTab;
	/**
	 * Horizontal split with the site-tree side on the left and tabs plus keyboard on the right;
	 * its left side is null while the tree is hidden.
	 */
	private final EDT<JSplitPane> horizontalSplit;
	/**
	 * Holds the tabs in the centre and the keyboard at the south; setKeyboard swaps the south
	 * panel.
	 */
	private final JPanel rightOfSplit;
	/**
	 * Holds the logo at the north and, in the centre, the site tree, the replay panel or the map
	 * split; the map and replay methods rebuild its contents.
	 */
	private final JPanel leftOfSplit;
	/**
	 * Created on first use by getReplayPanel: the camera list with a close-video button below it.
	 */
	private JPanel replayPanel;
	/**
	 * Wrapper for the current keyboard panel; setKeyboard replaces it whenever the keyboard kind
	 * changes.
	 */
	private EDT<Keyboard> keyboard;
	/**
	 * Holds the horizontal split in the centre and, while a sequence is loaded, the sequence
	 * toolbar at the north.
	 */
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	/**
	 * Outer panel around mainPanel whose borders take the camera control toolbar at the location
	 * set in properties.
	 */
	private final JPanel toolBarMainPanel = new JPanel(new BorderLayout());

	{
		// Instance initializer, run with the field initializers in textual order before the
		// constructor body. Nesting mainPanel at the centre leaves the four borders of
		// toolBarMainPanel free for the control toolbar.
		this.toolBarMainPanel.add(mainPanel, BorderLayout.CENTER);
		// Starts on the full live keyboard; the later declaration of _keyboardSetting has no
		// initializer, so this value is not overwritten.
		this._keyboardSetting = 1;
		// When the relays window closes its changes are committed, then both cached dialog
		// references are cleared so the next View > Relays builds a fresh dialog.
		this.relaysHandler = new WindowAdapter() {
			@Override
			public void windowClosed(final WindowEvent e) {
				if (MineRioObserVer.this.getRelaysDialog() != null) {
					MineRioObserVer.this.getRelaysDialog().secureChanges();
					MineRioObserVer.this.clearRelaysDialog();
				}
			}
		};
		// Attached to the event distribution point by getEDP; it reacts to login changes and to
		// record-on events, which start video-log recording named after the archive id.
		this.propertyChangeHandler = new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				if (EventDistributionPoint.loggedIn.matches(evt)) {
					// loggedIn carries an Option, where Some means logged in; while logged in the
					// remote-event-list menu item is disabled and so cannot be toggled.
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
					// The record button's visibility depends on the login state just changed, so
					// it is recomputed and repainted on the event dispatch thread.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							videoButtons.get().setRecordButtonVisible(shouldShowRecordButton()
									&& properties.showVideoRecordButton.get().booleanValue());
							videoButtons.get().repaint();
						}
					});
				} else if (EventDistributionPoint.recordOn.matches(evt)) {
					// A record-on event: its new value is the archive id used to name the
					// recording.
					Option<String> arcId = EventDistributionPoint.recordOn.newValue(evt);

					// without a new value, use the old address as a substitute string
					if (arcId.isNone() || arcId.some().trim().length() == 0) {
						String ipAddress = EventDistributionPoint.recordOn
								.oldValue(evt)
								.some();
						// Dots become underscores, so the substitute id adds no extra dots to the
						// recording file name.
						ipAddress = ipAddress.replace(".", "_");
						arcId = Option.some(ipAddress);
					}

					// Recordings go into the archive PAR log directory from properties.
					File dir = properties.arcParLogDirectory.get();
					// Prefix of the recording file name, the id plus a dash;
					// appendParUTCTimeFileName adds the time part after it.
					String file = arcId.some() + '-';

					// Prepares the displayer with status, directory and file name before recording
					// is switched on below.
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
		// Menu item for opening video; its listener is added in createFileMenu.
		this.openVideo = EDT.create(SwingTools.mnemonic(new JMenuItem(MENU_FILE_OPEN_VIDEO)));
		// Both sequence menu items are disabled while the chooser is open and enabled again on
		// cancel or when the chosen file is missing; after a successful choice they stay disabled
		// until a sequence status event enables them.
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
						// Directories stay listed so the user can navigate; files pass only with
						// an .ops ending in any letter case, so RUN.OPS is accepted.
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
					// A typed name that does not exist still arrives as a File, so the existence
					// check is what rejects it.
					if ((presetSequenceFile == null) || !presetSequenceFile.exists()) {
						setSequenceMenuOptions(true);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								JOptionPane.showMessageDialog(null, LOAD_DISPLAY_PRESET_SEQUENCE_PROBLEM,
										UNABLE_TO_LOAD_DISPLAY_PRESET_SEQUENCE, JOptionPane.ERROR_MESSAGE);
							}
						});
					} else {
						// The chooser's folder becomes the preset directory; loadSequence stores
						// it in properties and gives it to the sequencer, which then reads the
						// sequence file by name inside it.
						final File d = jFileChooser.getCurrentDirectory();
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Loading is queued on the event dispatch thread, after the
								// chooser has closed.
								loadSequence(d, presetSequenceFile);
							}
						});
					}
				} else {
					setSequenceMenuOptions(true);
				}
			}
		}));
		// Opens the sequence editor dialog, creating it on first use with bounds from properties.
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
	/**
	 * Set in applyProperties from the inverse of a no-warn property; when true and temporary image
	 * servers exist, shutdownAndExit asks for confirmation before exiting.
	 */
	public boolean warnAboutTemporaryImageServerOnExit = false;
	private final JPanel transcodePanel;
	/**
	 * Created on first use by getJEventDBPanel; setConnected, storeProperties and applyProperties
	 * test this field directly so they do not force its creation.
	 */
	private JObserverEventDBPanel eventDBPanel;
	// sequence related stuff
	private JSequenceProgressBar sequenceProgressBar;
	/**
	 * Dialog created once and reused by every File > Open Video.
	 */
	private EDT<OpenVideoDialog> openVideoDialog;
	/**
	 * Frame location before the latest move; the window-state listener copies it back into
	 * properties when the frame maximizes, so the stored left and top stay those of the normal
	 * window.
	 */
	private Point previousLocation;
	/**
	 * Follows site tree selection and adds its own item to the View menu.
	 */
	private final DMMapHandler mapHandler;
	private final JDashboardHandler dashHandler;
	/**
	 * Only setKeyboard changes this after start-up; createKeyboard reads it to choose the panel.
	 */
	private int _keyboardSetting;
	/**
	 * Cached by getRelaysDialog and dropped by clearRelaysDialog after each close.
	 */
	private JRelaysDialog relaysDialog;
	private final WindowListener relaysHandler;
	private JDialog relays;
	private JImage blankingImage;
	/**
	 * Checkbox for the remote event list; storeProperties saves its state and the login listener
	 * disables it while logged in.
	 */
	private final JCheckBoxMenuItem viewRemoteEventList;
	private final PropertyChangeListener propertyChangeHandler;
	/**
	 * Remote event panel; it is added to the site tree panel while the remote event list is
	 * visible.
	 */
	final EDPPanel edpPanel;
	private final EDT<JMenuItem> openVideo;
	private final JMenuItem loadPresetSequence;
	private final JMenuItem savePresetSequence;
	/**
	 * Lazy panel holding the sequence toolbar at its east; addToolbar and removeToolbar put it at
	 * and take it from the north of mainPanel.
	 */
	private JPanel _jtbp;
	/**
	 * Floatable sequence toolbar holding the progress bar, built once by getSeqToolBar.
	 */
	private JToolBar toolbar;
	/**
	 * Created on the first thumbnail-missing event; the site tree's reference view dialog listens
	 * to it.
	 */
	private ImageProcessingHelper ipHelper;

	/**
	 * Two EDP settings objects used in turn: getEdpSettings returns settings while edpSettingsSwap
	 * is false and newSettings while it is true, and the options dialog flips the flag whenever it
	 * reports EDP changes, so each change hands out the other object.
	 */
	private Settings settings;
	private Settings newSettings;

	private TimeoutHandler t1;
	private boolean edpSettingsSwap;
	/**
	 * Last event distribution point returned by getEDP; the login listener and shutdownAndExit
	 * read it, and getEDP re-attaches the listener when the factory returns a different point.
	 */
	private EventDistributionPoint currentEdp;

	/**
	 * Sequence editor dialog; getSeqDialog(false) returns null until it has been requested with
	 * creation allowed.
	 */
	private JNewSequenceDialog newSequenceDialog;
	/**
	 * Created lazily by getSequencer; resetSequencer drops it after a stop or terminate so the
	 * next use gets a fresh one.
	 */
	private Sequencer sequencer;
	/**
	 * Left null by the static initializer; the reference-image check in makeJViewer passes it to
	 * the site tree.
	 */
	private static final Host hostAddress;
	/**
	 * Debug filter from --asDebugLevel, copied into whichever EDP settings object the getters
	 * return.
	 */
	private int lastDebugFilter;
	/**
	 * Current camera-specific toolbar, or null when the selected device has no control buttons.
	 */
	private JControlToolBar controlToolbar;
	/**
	 * Where the control toolbar goes: a BorderLayout position name such as North, or Floating;
	 * setControlToolBar chooses orientation and placement from it.
	 */
	private String controlToolBarLocation = BorderLayout.NORTH;
	/**
	 * Scroll wrapper for the control toolbar, created only once a toolbar exists; getScrollableBar
	 * returns null before that.
	 */
	private ScrollableBar scrollableBar;
	/**
	 * Parses embedded data comments; it listens to the viewer for both connections and comments.
	 */
	private final EmbeddedDataCommentAdapter embeddedDataCommentAdapter;
	/**
	 * Map comment listener whose link location and speed units come from properties.
	 */
	private final DMMapCommentListener dmMapCommentListener;
	/**
	 * File > Export; hidden except while local video is open, and kept hidden for video-log files.
	 */
	private JMenuItem export;
	/**
	 * Transcode profile chooser on the replay card; setConnected(false) resets it to the defaults
	 * entry.
	 */
	final JComboBox transcodeComboBox;
	private final AnalyticsDisplay analyticsDisplay = new AnalyticsDisplay();
	/**
	 * Name of the largest layout allowed during playback, refreshed from properties by
	 * LayoutChangeCallback and updateAfterOptionsChanges; null means no limit.
	 */
	private String maxLayoutInPlayback = null;
	/**
	 * When true, enforced and restored layouts are announced in the status bar.
	 */
	private boolean showLayoutChangeWarning = false;
	/**
	 * Layout combo index in use before playback forced a smaller layout; -1 means there is nothing
	 * to restore.
	 */
	private int lastLiveLayout = -1;
	private boolean mapEmbedded = false; // true: split pane exists
	/**
	 * Set by the pin button before embedding, so the floating dialog's close handler, if it runs
	 * after pinning, clears this flag instead of marking the map hidden.
	 */
	private boolean pinEvent = false;
	/**
	 * True while the map should be shown, floating or embedded; disconnectFromReplayServer uses it
	 * to decide whether to re-show or re-embed the map.
	 */
	private boolean mapVisible = false;
	/**
	 * Holds the map scroll pane, the map status bar and the close button while the map is
	 * embedded.
	 */
	private final JPanel embeddedMapPanel = new JPanel(new BorderLayout());
	private final ImageIcon iOn = ResourceHelper
			.getIcon("uk/org/minerio/swing/redpushpin1.png");
	/**
	 * Pins the floating map into the left panel or unpins it; its listener is added once, when the
	 * map panel is first built.
	 */
	private final JButton pinButton = new JButton(iOn);
	/**
	 * Removes the embedded map without re-showing the floating dialog.
	 */
	private final JButton closeMapButton = new JButton("Close Map");
	/**
	 * Scroll pane that centerEmbeddedMapScrollbars scrolls to the middle of the map.
	 */
	private final JScrollPane embeddedMapPanelScrollPane = new JScrollPane(
			embeddedMapPanel);
	// keeps the last non-zero divider location
	final JSplitPane pane = new JSplitPane(JSplitPane.VERTICAL_SPLIT) {
		// Starts at 100; both getters return this remembered value instead of the live one, so a
		// divider dragged to 0 still reports its last real position.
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
			// A request for 0 is ignored outright, so this method never moves the divider to the
			// very top.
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
	/**
	 * -1 until the map is first embedded; it is then set to half the pane height and afterwards
	 * taken from the divider whenever the embedded map is resized, so re-embedding keeps the
	 * user's split.
	 */
	private int paneDividerLocation = -1;
	/**
	 * Minimum size given to the map status bar so the split pane can shrink it to nothing.
	 */
	private final Dimension zeroDimension = new Dimension(0, 0);

	/**
	 * Wheel-zoom bookkeeping shared by ZoomCallback and its threads: each wheel event adds 300 ms
	 * to the length of the running zoom, measured from startZoomTime.
	 */
	private int zoomInTime = 0;
	private int zoomOutTime = 0;

	/**
	 * True while a wheel zoom runs in that direction; a wheel event in the other direction clears
	 * it, which also ends the waiting threads early.
	 */
	private boolean zoomInInProgress = false;
	private boolean zoomOutInProgress = false;
	private long startZoomTime = 0;

	/**
	 * Point-and-click telemetry on the viewer, created in makeJViewer; left null if its
	 * construction throws SocketException.
	 */
	private PointAndClickTelemetry pact;
	final ShiftPressedCallback spcb = new ShiftPressedCallback();

	/**
	 * Whether Shift is held; MyDispatcher updates it only while telemetry is enabled, and spcb
	 * exposes it.
	 */
	private boolean shiftPressed = false;

	/**
	 * Set on the first X or Z press and cleared on release, so key auto-repeat does not start the
	 * same zoom again.
	 */
	private boolean currentlyZoomingIn = false;
	private boolean currentlyZoomingOut = false;

	/**
	 * File logging flag read by makeLog; -l with anything but on turns it off, so it must be set
	 * before makeLog runs.
	 */
	private boolean _logToFile = true;

	/**
	 * View menu item toggling the keyboard panel; hidden at creation and shown by
	 * setConnected(true).
	 */
	private final EDT<JCheckBoxMenuItem> viewKeyboard;
	/**
	 * Tools item that opens a browser on the connected host; setConnected shows it only while
	 * connected.
	 */
	private final JMenuItem configureViaBrowser = makeConfigureViaBrowser();
	/**
	 * Per-user folder named ObserVer holding observer.properties, profiles.xml and the PAR device
	 * files.
	 */
	final File settingsDirectory = PlatformUtilities
			.getUserApplicationDataFolder("ObserVer");
	private final File observerProperties = new File(this.settingsDirectory,
			"observer.properties");
	/**
	 * Transcode profiles file, loaded by applyProperties and rewritten by storeProperties.
	 */
	private final File profilesXML = new File(this.settingsDirectory, "profiles.xml");
	/**
	 * Site tree shared with the viewer, menus, presets and replay code.
	 */
	private final JSiteTree siteTree;
	/**
	 * Static handle so the static Handler can reach the tracker; the initializer below sets it as
	 * each instance is built.
	 */
	private static MineRioObserVer referenceJustForErrorHandling;

	{
		referenceJustForErrorHandling = this;
	}

	/**
	 * tracker can be used to record (and display) exceptions.
	 */
	final ErrorTracker tracker;
	/**
	 * Built once by createMapPanel; null until the map is first requested.
	 */
	private MapPanel mapPanel;
	/**
	 * Floating map dialog; getPanel builds the map panel on first request and returns the same
	 * panel afterwards.
	 */
	final MineRioDialog dialog = new MineRioDialog(frame, "OpenStreetMap") {
		@Override
		public JPanel getPanel() {
			MineRioObserVer.this.createMapPanel();
			return MineRioObserVer.this.mapPanel;
		}
	};
	/**
	 * True while the viewer is on the local replay server; the connect worker sets it and
	 * disconnectFromReplayServer clears it. It picks the replay panel for the map split and sends
	 * Tools > Options to the PAR file dialog.
	 */
	private boolean isInReplayServer;
	/**
	 * Started in the background during construction; applyProperties updates its advertising
	 * address and shutdownAndExit stops it, each only when it is not null.
	 */
	private SitelistServer jsonServer;
	/**
	 * Set by main before the constructor runs, either drawing on the splash screen or doing
	 * nothing, so the constructor can call update unconditionally.
	 */
	private static Progress startUpProgress;
	/**
	 * Last options tab chosen, so the next options dialog opens on it.
	 */
	private int selectedOptionsTab = 0;
	/**
	 * Platform, application, device name and version given to the site tree; null until
	 * getMetaData succeeds.
	 */
	static JSONObject metaData;
	/**
	 * Field initializers run before the constructor body, so these callbacks exist when
	 * makeJViewer passes them to the JViewer constructor.
	 */
	final LayoutChangeCallback lccb = new LayoutChangeCallback();
	final ZoomCallback zcb = new ZoomCallback();

	/**
	 * Disconnect callback handed to the site tree panel in makeJSiteTreePanel.
	 */
	DisconnectCallback dc = new DisconnectCallback();

	static {
		// Remove leftover adffmpeg files from the temporary directory in the background
		new Thread() {
			// Runs on its own thread, in parallel with the rest of class initialization and
			// start-up.
			@Override
			public void run() {
				File tempDir = new File(System.getProperty("java.io.tmpdir"));
				File[] files = tempDir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Matches names containing adffmpeg that have at most one dot: the first
						// and last dot positions are equal, both -1 when there is none. For
						// example adffmpeg123.dll matches and adffmpeg.tar.gz does not.
						return name.contains("adffmpeg") && name.lastIndexOf('.') == name.indexOf('.');
					}	
				});
				// listFiles returns null when the folder cannot be listed; failed deletes are
				// ignored.
				if (files != null) {
					for (File f : files) {
						f.delete();
					}
				}
			}
		}.start();

		// Ensure locale-sensitive components/strings (such as file choosers and
		// dialogs) are displayed in an appropriate language.
		MineRioBrandingHelper.setLookAndFeel();
		// File chooser strings are localized here, before any chooser is created.
		Common.fileChooserI18n();

		// Set up the version as defined in pom.xml
		final InputStream is = MineRioObserVer.class.getResourceAsStream("/META-INF/maven/uk-org-minerio/observer/pom.properties");
		// Kept when the pom resource is absent or loading it throws.
		String version = "0.0.0-dev";
		if (is != null) {
			Properties prop = new Properties();
			try {
				prop.load(is);
				version = prop.getProperty("version");
			} catch (IOException e) {
				Logger.getLogger(MineRioObserVer.class).error("", e);
			}
		}

		// Do not use local proxy if IP address belongs to client.
		ProxySelector.setDefault(new ProxySelector() {
			// Captured while this selector is constructed, before setDefault replaces it, so URIs
			// that are not local are still resolved by the previous default selector.
			ProxySelector original = ProxySelector.getDefault();
			@Override
			public List<Proxy> select(URI uri) {
				// URIs without a host get no proxy.
				if (uri == null || uri.getHost() == null) {
					return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
				}

				// Check all local IPs
				try {
					// Walks every interface address on each call; when the URI host equals the
					// text form of one of this machine's addresses the connection goes direct. A
					// host name that only resolves to a local address does not match here.
					Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
					while (networkInterfaces.hasMoreElements()) {
						NetworkInterface networkInterface = networkInterfaces.nextElement();
						Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
						while (inetAddresses.hasMoreElements()) {
							InetAddress inetAddress = inetAddresses.nextElement();
							if (inetAddress == null || uri.getHost().equals(inetAddress.getHostAddress())) {
								return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
							}
						}
					}
				} catch (SocketException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}

				// localhost and the loopback literal always go direct, even when interface listing
				// failed.
				if (uri.getHost().equals("localhost") || uri.getHost().equals("127.0.0.1")) {
					return Arrays.asList(new Proxy[] {Proxy.NO_PROXY});
				} else {
					return original.select(uri);
				}
			}

			// Failure reports go to the previous selector.
			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
				original.connectFailed(uri, sa, ioe);
			}
		});

		VERSION = version;

		// The locale comes from stored user settings rather than the JVM default.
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

		// Main window shared by all code as a static; window events are enabled so its window
		// listeners receive them.
		frame = new JFrame() {
			{
				// Window events are delivered to this frame's processWindowEvent
				enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			}
		};
		// Default port for local replay, replaced by the port of each replay session.
		replayServerPort = 28080;
		branding = MineRioBrandingHelper.getBrandingHelper();
		hostAddress = null;
		metaData = null;
	}
	
	/**
	 * Builds the map panel on first call: a close handler on the floating dialog, the pin and
	 * close buttons, and a comment listener that feeds positions into the panel; later calls only
	 * re-apply the location provider. The dialog's getPanel and View > OpenStreetMap reach it.
	 */
	private void createMapPanel()
	{
		if ( mapPanel == null )
		{
			dialog.addWindowListener( new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent arg0)
				{
					// Closing the floating dialog marks the map hidden, unless the close follows a
					// pin, in which case it only consumes pinEvent.
					if ( mapEmbedded == false )
					{
						if ( pinEvent ) pinEvent = false;
						else mapVisible = false;
					}
				}
			});
			// The status bar's on-top toggle is removed; the code that shows the dialog sets its
			// on-top state.
			dialog.getStatusBar().removeOnTopToggleButton();
			// add a custom button to pin the map panel into the layout
			pinButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Pins when floating, embedding the map in the left panel; unpins when
					// embedded, restoring the left panel and re-showing the floating dialog.
					if ( mapEmbedded == false )
					{
						pinEvent = true;
						addMapToLeftOfSplit(isInReplayServer);
						pinButton.setToolTipText("Unpin Map");
					}
					else
					{
						removeMapFromLeftOfSplit(isInReplayServer, true);
						pinButton.setToolTipText("Pin Map to Layout");
					}
				}
			});
			pinButton.setFocusable(false);
			dialog.getStatusBar().addCustomButton( pinButton);
			
			// Removes the embedded map and marks it hidden but leaves mapEmbedded set, so View >
			// OpenStreetMap embeds it again instead of floating it.
			closeMapButton.addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					removeMapFromLeftOfSplit(isInReplayServer, false);
					mapVisible = false;
				}
			});
		
			// Shows a status message for 3000 ms while the panel is built.
			JStatusBar.getMainSystemStatusBar().setMainMessage("Creating Map Panel...", 3_000);
			// Anonymous map panel that follows positions carried in video comments and smooths the
			// movement between them.
			mapPanel = new MapPanel( dialog, properties.showStreetAddress.get(), properties.locationProvider.get() )
			{
				{
					// Initial zoom, size and centre before any position arrives; the overlay panel
					// starts hidden.
					setZoom(16);
					setPreferredSize( new Dimension( 600, 500) );
					getOverlayPanel().setVisible(false);
					setSize( 500, 500 );
					// default map centre
					setCenterPosition( computePosition( new Point2D.Double( -2.641375, 53.332769) ));
					// clear the MapPanel initial results
					clearStatusBar();
					
					// register to the JViewer and listen to the lattitude/longitude MineRio comments
					MineRioObserVer.this.getJViewer().addCommentListener( new CommentListener()
					{
						@Override
						public void processCommentEvent(final CommentEvent comment)
						{
							// The update runs on the event dispatch thread, which also runs
							// paintComponent, so the position fields are written and read on one
							// thread.
							SwingUtilities.invokeLater( new Runnable()
							{
								@Override
								public void run()
								{
									// Arrival time in nanoseconds; speed is measured between
									// comment arrivals rather than comment timestamps.
									long newTime = System.nanoTime();
									if ( comment.getLattitude().isEmpty() )
									{
										return; // no position in this comment
									}
									// Both values go through latOrLongToDouble, which throws on
									// text that is not degrees:minutes:seconds.
									double newLatitude = MineRioObserVer.this.latOrLongToDouble( comment.getLattitude() );
									double newLongitude = MineRioObserVer.this.latOrLongToDouble( comment.getLongitude() );
									
									// A repeat of the last position is ignored, keeping the speeds
									// from the last real move.
									if ( newLatitude == latitude && newLongitude == longitude )
									{
										return;
									}
									// dt is 0 for the first fix, which makes both speeds 0. Speeds
									// are degrees per second: a latitude change of 0.0002 over 0.5
									// s (500,000,000 ns) gives 0.0002 × 1e9 / 5e8 = 0.0004 degrees
									// per second.
									long dt = (timeRecorded == 0) ? 0 : (newTime-timeRecorded);
									latSpeed = ( dt == 0 ) ? 0 : ( (newLatitude-latitude)*1_000_000_000/ dt );
									longSpeed = ( dt == 0 ) ? 0 : ( (newLongitude-longitude)*1_000_000_000/ dt );
									
									// if either speed is zero, stop interpolating in both directions
									if ( latSpeed == 0 ) { longSpeed = 0; }
									if ( longSpeed == 0 ) { latSpeed = 0; }
									
									// The new fix is stored only after the speeds were computed
									// from the old one.
									timeRecorded = newTime;
									latitude = newLatitude;
									longitude = newLongitude;
								}
							});
						}
					});
				}
				
				// Last fix and its per-second speeds; a latitude of exactly 0 counts as no fix, so
				// paintComponent leaves the centre alone.
				double latitude;
				double longitude;
				double latSpeed;
				double longSpeed;
				long timeRecorded;
				
				// Dead reckoning: within 2 s of the last fix the centre is advanced by speed ×
				// elapsed seconds, so 0.0004 degrees per second for 1.5 s adds 0.0006; after 2 s
				// the centre sits on the last fix.
				@Override
				public void paintComponent(Graphics g)
				{
					if ( latitude != 0 )
					{
						long newTime = System.nanoTime();
						// within two seconds of the last position you
						// are part way between two events and must interpolate
						if ( newTime - timeRecorded <= 2_000_000_000 )
						{
							// interpolate between two events
							double smoothLatitude =latitude + (latSpeed * (newTime - timeRecorded )/(1_000_000_000L));
							double smoothLongitude = longitude + (longSpeed * (newTime - timeRecorded )/(1_000_000_000L));
							setCenterPosition( computePosition( new Point2D.Double( smoothLongitude, smoothLatitude ) ) );
						}
						else
						{
							// probably a pause/stop at a location so jump to the correct place
							setCenterPosition( computePosition( new Point2D.Double( longitude, latitude ) ) );
						}
					}
					super.paintComponent(g);
					g.setColor(Color.black);
					// A black 10 pixel dot at the panel centre marks the current position, which
					// the map keeps centred.
					g.fillOval( getWidth()/ 2 -5, getHeight()/2 -5, 10, 10);
					
					if ( latitude != 0 )
					{
						repaint(); // keep repainting while a position is known
					}
				}
			};

			// Starts the 2 s delayed refresh for the new panel.
			delayedRefreshMapPanel();
		
		}
		else
		{
			// Picks up a location provider changed in the options since the panel was built.
			mapPanel.setLocationProvider(properties.locationProvider.get()); // apply the current location provider
		}
	}
	
	/**
	 * Converts degrees:minutes:seconds text ending in a hemisphere letter to signed decimal
	 * degrees. Example: 10:30:36.0N splits into 10, 30 and 36.0N, giving 10 + 30/60 + 36.0/3600 =
	 * 10.51; the same text ending in W gives -10.51.
	 */
	private double latOrLongToDouble( final String latOrLong)
	{
		String[] parts = latOrLong.split(":");
		// Anything but exactly three colon-separated parts is rejected; degrees and minutes must
		// be whole numbers or parseInt throws NumberFormatException.
		if ( parts.length != 3 )
		{
			throw new IllegalArgumentException(latOrLong);
		}
		// Only N or E at the very end counts as positive; S, W or no letter at all gives a
		// negative value.
		int sign = ( !latOrLong.endsWith("N") && !latOrLong.endsWith("E") ) ? -1 : 1;
		// Hemisphere letters are stripped from the trimmed seconds part only.
		return sign * ( Integer.parseInt( parts[0] ) + Integer.parseInt( parts[1] )/60.0 + Double.parseDouble( parts[2].trim().replaceAll("[NWES]", "") )/(60 * 60) );
	}
	
	/**
	 * Shows the version and a progress bar on the splash screen if one is open and drawable,
	 * installs a no-op Progress otherwise, then builds the instance on the event dispatch thread.
	 * startUpProgress is set first because the constructor reports every step through it.
	 */
	public static void main(final String[] args) throws InterruptedException
	{
		// Draw splash screen progress, if a splash screen is shown
		final SplashScreen splashScreen = SplashScreen.getSplashScreen();
		if ( splashScreen != null )
		{
			final Graphics2D g = splashScreen.createGraphics();
			if ( g != null )
			{
				// Dark box behind the version text at the top left.
				g.setColor( Color.blue.darker().darker() );
				g.fill3DRect( 5, 10, 100, 20, false);
				g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Color originalColor = g.getColor();
				try
				{
					g.setColor( Color.white );
					g.drawString( VERSION, 20, 23);
					
				}
				finally
				{
					g.setColor( originalColor );
				}
				// Progress squares sit seven eighths of the way down the splash image.
				final int barY = splashScreen.getBounds().height * 7/8 ;
				final int width = splashScreen.getBounds().width;
				// Each update repaints the bar background and draws one square per 2 percent, each
				// step width/50 pixels with a 4 pixel gap, so 100 percent gives 50 squares across
				// the image; 45 percent draws 22, and on a 500 pixel wide splash each step is 10
				// pixels.
				startUpProgress = new Progress()
				{
					@Override
					public void update(int percentage, String info)
					{
						try
						{
							g.setColor( Color.blue.darker().darker() );
							g.fill3DRect( 5, splashScreen.getBounds().height -30, splashScreen.getBounds().width - 10, 20, false);
							
							int numSquares = percentage/2 ; // 2%
							int x = 2;
							for ( int i = 0; i< numSquares ;i++ )
							{
								// shadow
								g.setColor( Color.darkGray );
								g.fill3DRect( x +3, barY + 3, width/50 - 4, width/50 - 4, true);
								// light
								g.setColor( Color.green.brighter() );
								g.fill3DRect( x, barY, width/50 - 4, width/50 - 4, true);
								
								x += width/50;
							}
							
							g.setColor( Color.lightGray );
							Font font = g.getFont();
							Rectangle2D stringBounds = font.getStringBounds(info, g.getFontRenderContext());
							// The step text is centred horizontally, 15 pixels above the bottom
							// edge.
							g.drawString( info, splashScreen.getBounds().width/2 - (int) stringBounds.getWidth()/2, splashScreen.getBounds().height - 15);
							
							// Pushes the drawing to the visible splash; once the splash has closed
							// this throws IllegalStateException, which the catch below ignores.
							splashScreen.update(); // update image
						}
						catch ( IllegalStateException e)
						{
							// splash screen is no longer open
						}
					}
				};
			} // if graphics is available
		} // if splash screen is available
		
		
		// Without a splash screen or its graphics, progress updates do nothing.
		if ( startUpProgress == null )
		{
			startUpProgress = new Progress()
			{
				@Override
				public void update(int p, String s) {} // do nothing
			};
		}
		
		// The window is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				new MineRioObserVer( args );
			}
		});
	}

	/**
	 * Builds the application in a fixed order, reporting each step to startUpProgress: properties
	 * and logging, then the viewer, control set and site tree, then the controls, keyboard and
	 * panels that place them, and finally the frame. Many make methods read fields assigned
	 * earlier here, so moving a step can leave them reading null. An IOException aborts start-up
	 * as a RuntimeException.
	 */
	private MineRioObserVer(final String[] args) {
		startUpProgress.update(2, "Configuring HTTPS");
		ignoreInvalidHttpsCertificates();
		startUpProgress.update(3, "Loading authentication manager");
		// HttpManager becomes the JVM-wide Authenticator, which is asked for credentials when a
		// URL connection needs them.
		Authenticator.setDefault(HttpManager.getInstance());
		try {
			startUpProgress.update(4, "Parsing command-line arguments");
			// Arguments are parsed first because -l and -k must take effect before logging and the
			// viewer are set up.
			final Map<String, String> parsedArgs = processCommandLineArgs(args);
			preInitialiseProcessCommandLineArgs(parsedArgs);
			// Closing goes through the window listener added below, which calls shutdownAndExit;
			// that may ask the user and cancel.
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			startUpProgress.update(6, "Loading user preferences");
			this.properties = new ObserverProperties();
			// Error tracker whose runnable opens the options dialog with Common.UPDATE, passing
			// whether the event distribution point is logged in.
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
			// Made after preInitialiseProcessCommandLineArgs so _logToFile already reflects -l.
			this.log = makeLog();
			this.log.info("Started ObserVer version " + VERSION);
			// Popup menus become heavyweight windows.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
			startUpProgress.update(8, "Loading log viewer");
			this.activityLog = new ActivityLogDialog(frame, this.properties.loggingLevel.get());
			// Loaded after the log exists because loadProperties logs the file it reads.
			loadProperties();
			startUpProgress.update(10, "Loading site map components");
			this.dmMapCommentListener = new DMMapCommentListener();
			this.dmMapCommentListener.setGELinkLocation(this.properties.googleEarthLinkDirectory.get());
			this.dmMapCommentListener.setGESpeedUnitsId(this.properties.speedUnits.get());
			startUpProgress.update(11, "Loading embedded data parsing");
			this.embeddedDataCommentAdapter = new EmbeddedDataCommentAdapter();
			startUpProgress.update(12, "Loading encryption keys");
			// A key file set in properties is read after any -k key, so it replaces the -k key
			// when both are given.
			if (!this.properties.blowfishKeyfile.get().isEmpty()) {
				GenericVideoHeader.cipherKey = FileProcessing.readToByteArray(new File(this.properties.blowfishKeyfile.get()));
			}
			startUpProgress.update(13, "Loading principal views");
			this.viewer = makeJViewer();
			startUpProgress.update(20, "Loading radar");
			// Radar and GPS strips are attached to the viewer with the configured font size;
			// layout changes later shrink it through updateAfterLayoutChange.
			RadarStrip.apply(this.viewer, this.properties.titleBarFontSize.get().intValue());
			startUpProgress.update(21, "Loading GPS");
			GPSStrip.apply(this.viewer, this.properties.speedUnits, this.properties.showRadar, this.properties.showGPSSpeed,
					this.properties.titleBarFontSize.get().intValue());
			startUpProgress.update(22, "Loading platform metadata");
			// Built before the site tree so setMetaData below receives it; it can still be null if
			// the host name lookup failed.
			getMetaData();
			startUpProgress.update(21, "Loading control set");
			this.controlSet = makeControlSet();
			// pact was created in makeJViewer, which therefore has to run before this line.
			this.pact.setControlSet(this.controlSet);
			startUpProgress.update(22, "Loading site tree");
			this.siteTree = new JSiteTree(HttpManager.getInstance(), this.controlSet,
					this.properties.automaticNetworkDiscovery.get().booleanValue());
			this.siteTree.setMetaData(MineRioObserVer.metaData);
			this.viewer.setSiteTree(this.siteTree);
			startUpProgress.update(35, "Initialising analytics");
			initialiseAnalyticsDisplay();
			startUpProgress.update(36, "Starting device discovery");
			// Starts the site list server off the event dispatch thread with the configured
			// advertising address; an IOException is only logged and jsonServer stays null, which
			// applyProperties and shutdownAndExit check.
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
			// Must exist before makeJSiteTreePanel, which may add it to the panel and gives it a
			// settings provider.
			this.edpPanel = new EDPPanel();
			startUpProgress.update(55, "Loading telemetry components");
			this.telemetryPresetButtonGrid = makeJTelemetryPresetButtonGrid();
			startUpProgress.update(56, "Loading remote event list");
			this.viewRemoteEventList = SwingTools.mnemonic(new JCheckBoxMenuItem(MENU_VIEW_REMOTE_EVENT_LIST,
					this.properties.remoteEventListVisible.get().booleanValue()));
			startUpProgress.update(57, "Loading site tree panel");
			// makeJSiteTreePanel reads edpPanel, siteTree and the control set, all assigned above.
			this.siteTreePanel = EDT.create(makeJSiteTreePanel());
			startUpProgress.update(58, "Loading transcode controls");
			this.transcodeComboBox = makeTranscodeComboBox();
			startUpProgress.update(59, "Loading playback buttons");
			// videoButtons and downloadDialogButton must exist before applyProperties, which sets
			// their state.
			this.videoButtons = EDT.create(makeJVideoButtons());
			startUpProgress.update(60, "Creating download button");
			this.downloadDialogButton = makeDownloadButton();
			startUpProgress.update(61, "Applying UI properties");
			// Pushes the loaded properties into the frame, viewer and controls; it runs again
			// after each options dialog.
			applyProperties();
			startUpProgress.update(62, "Creating keyboard");
			// Created before the menus because createViewMenu adds this item.
			this.viewKeyboard = EDT.create(makeViewKeyboard());
			startUpProgress.update(63, "Loading tabbed pane");
			this.tabbedPane = EDT.create(makeJTabbedPane());
			startUpProgress.update(64, "Making map handler");
			// The map handler needs the tabbed pane, and createMenu needs both handlers for their
			// View menu items.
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
			// The image format button and resolution toggle must exist before makeTranscodePanel
			// places them.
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
			// pact gets its telemetry support only once the aux buttons exist.
			this.pact.setTelemetryControlSupport(this.auxTelemetryButtons.getTelemetryControlSupport());
			startUpProgress.update(75, "Creating keyboard");
			// createKeyboard places almost every control made above, so it follows them.
			this.keyboard = EDT.create(createKeyboard());
			startUpProgress.update(76, "Initialising right-hand side of split");
			this.rightOfSplit = makeRightOfSplit();
			startUpProgress.update(77, "Making horizontal split");
			// The split reads leftOfSplit and rightOfSplit, both built above.
			this.horizontalSplit = EDT.create(makeHorizontalSplit());
			startUpProgress.update(78, "Creating frame contents");
			createFrameContents();
			startUpProgress.update(89, "Making frame visible");
			frame.setVisible(true);
			// Arguments that load presets or open video are handled once the frame is showing.
			postInitialiseProcessCommandLineArgs(parsedArgs);
			// Closing calls shutdownAndExit, which may cancel; windowClosed follows frame.dispose
			// and ends the process.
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
			// With -i the drive polling, update check and global exception handlers are all
			// skipped.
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
				// Names Handler for exceptions thrown on the AWT event thread; the default handler
				// above covers other threads.
				System.setProperty("sun.awt.exception.handler", Handler.class.getName());
			}
			HttpManager.getInstance().setOwner(frame);
			try {
				// Checks that the decoder library has a build for the JVM's data model; if
				// FFmpegDecoder fails its static initialization, a message is shown and the
				// program ends with status 1.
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
					// Only MOUSE_CLICKED restarts the timeout; presses and releases alone do not.
					if (event instanceof MouseEvent) {
						MouseEvent evt = (MouseEvent) event;
						if (evt.getID() == MouseEvent.MOUSE_CLICKED) {
							MineRioObserVer.this.startTimeoutListener();
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK);
			KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			// Every key event passes through MyDispatcher before normal dispatch.
			manager.addKeyEventDispatcher(new MyDispatcher());
			// Regaining window focus also restarts the timeout.
			frame.addWindowFocusListener(new WindowAdapter() {
				@Override
				public void windowGainedFocus(final WindowEvent arg0) {
					MineRioObserVer.this.startTimeoutListener();
				}
			});
		} catch (IOException ex) {
			// A start-up failure is logged and rethrown, ending construction.
			Logger.getLogger(this.getClass()).error("Unable to launch ObserVer", ex);
			throw new RuntimeException(ex);
		}
	}

    /**
     * Global key hook that sees every key event: with telemetry enabled, Shift feeds
     * point-and-click telemetry and holding X or Z zooms in or out until release; Enter while the
     * site tree has focus opens the selection; each key release restarts the inactivity timeout.
     * It returns false, so each key still reaches its normal target.
     */
    private class MyDispatcher implements KeyEventDispatcher {

        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED &&
                JViewer.telemetryEnabled) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    shiftPressed = true;
                }
                if (e.getKeyCode() == KeyEvent.VK_X) {
                    // The flags ignore auto-repeated presses, so holding X starts one zoom.
                    if (!currentlyZoomingIn) {
                        currentlyZoomingIn = true;
                        auxTelemetryButtons.getTelemetryControlSupport().startZeroDelayZoomIn();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_Z) {
                    if (!currentlyZoomingOut) {
                        currentlyZoomingOut = true;
                        auxTelemetryButtons.getTelemetryControlSupport().startZeroDelayZoomOut();
                    }
                }
            }
            // Releases are handled even with telemetry disabled, for Enter and for the timeout.
            if (e.getID() == KeyEvent.KEY_RELEASED) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    getJSiteTreePanel();
                    if (JSiteTreePanel.getJSiteTree().hasFocus()) {
                        getJSiteTreePanel().openCurrentSelection();
                    }
                }
                if (JViewer.telemetryEnabled) {
                    if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                        shiftPressed = false;
                    }
                    // Releasing either key clears its flag and stops the zoom.
                    if (e.getKeyCode() == KeyEvent.VK_X) {
                        currentlyZoomingIn = false;
                        auxTelemetryButtons.getTelemetryControlSupport().zeroDelayStopZoom();
                    } else if (e.getKeyCode() == KeyEvent.VK_Z) {
                        currentlyZoomingOut = false;
                        auxTelemetryButtons.getTelemetryControlSupport().zeroDelayStopZoom();
                    }
                }
                // Any key release counts as activity.
                startTimeoutListener();
            }
            return false;
        }
    }

    /**
     * Restarts the inactivity timeout when it is on in properties and no download dialog is
     * visible: a still-valid TimeoutHandler gets the current limits and a fresh start time,
     * otherwise a new one is created and started. When the timeout is off, or a download dialog
     * shows, an existing handler is only marked invalid.
     */
    public void startTimeoutListener() {
        if (properties.timeoutListeningOn.get() && (downloadDialog == null || !downloadDialog.isVisible())) {
            if (t1 != null && t1.getTimeoutListeningValid()) {
                t1.setTimeoutTimeLimit(properties.timeoutTimeLimit.get());
                t1.setTimeoutWarningLimit(properties.timeoutWarningLimit.get());
                t1.setTimeoutListeningValid(true);
                t1.resetStartTime();
            } else {
                t1 = new TimeoutHandler(getJSiteTreePanel(), "Connection(s)", properties.timeoutTimeLimit.get(), properties.timeoutWarningLimit.get());
                t1.start();
            }
        } else if (t1 != null) {
            t1.setTimeoutListeningValid(false);
        }
    }

    /**
     * Builds, once, a JSON object from alternating entries: each even index is a key and the next
     * entry its value, so the eight entries give four pairs. If the local host name cannot be
     * resolved the exception is ignored and metaData stays null, so a later call tries again.
     */
    private static JSONObject getMetaData() {
        if (null == metaData) {
            try {
                final String[] metaString = {
                    SiteListProperty.platform.toString(), System.getProperty("os.name"),
                    SiteListProperty.application.toString(), "ObserVer v " + VERSION,
                    SiteListProperty.devicename.toString(), InetAddress.getLocalHost()
                                                                       .getHostName(),
                    SiteListProperty.version.toString(), "1"
                };
                metaData = new JSONObject();
                for (int i = 0; i < metaString.length; i += 2) {
                    metaData.put(metaString[i], metaString[i + 1]);
                }
            } catch (UnknownHostException ignore) {
            }
        }
        return metaData;
    }

    /**
     * Starts a daemon timer, first after 10 s and then every 10 s, that compares the file system
     * roots with the last seen list. Removals only update the list. When roots appear, the first
     * new root holding video/vidctrl.dat is opened as local video on the event dispatch thread and
     * the rest of that round is skipped.
     */
    private void startPolling() {
        new Worker() {
            @Override
            public void doInBackground() {
                final List<File> knownDrives = new ArrayList<File>();
                knownDrives.addAll(Arrays.asList(File.listRoots()));
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        final List<File> newKnownDrives = new ArrayList<File>(Arrays.asList(File.listRoots()));
                        if (!newKnownDrives.equals(knownDrives)) {
                            // No new root appeared, only removals or a different order: the list
                            // is updated and nothing is opened.
                            if (knownDrives.containsAll(newKnownDrives)) {
                                knownDrives.clear();
                                knownDrives.addAll(newKnownDrives);
                            } else {
                                final List<File> currentDrives = new ArrayList<File>(newKnownDrives);
                                // currentDrives keeps the full list while newKnownDrives shrinks
                                // to just the added roots.
                                newKnownDrives.removeAll(knownDrives);
                                knownDrives.clear();
                                knownDrives.addAll(currentDrives);
                                if (newKnownDrives.isEmpty()) {
                                    return;
                                }
                                for (final File root : newKnownDrives) {
                                    final File video = new File(root, "video");
                                    final File vidctrl = new File(video, "vidctrl.dat");
                                    if (vidctrl.exists()) {
                                        SwingUtilities.invokeLater(new Runnable() {
                                            public void run() {
                                                final ReplayServerParameters rsp = new ReplayServerParameters(root);
                                                rsp.setParFileAvoidDuplicateAudioRecord(properties.parFileAvoidDuplicateAudioRecord.get());
                                                rsp.setPort(replayServerPort);
                                                rsp.setRecurseFolders(true);
                                                rsp.setSimulation(false);
                                                handleReplayServerConnection(rsp);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }
                    }
                };
                // Daemon timer, so it does not keep the JVM running at exit.
                new Timer("Poll for drives", true).schedule(task, 10000, 10000);
            }
        }.execute();
    }

    private static void ignoreInvalidHttpsCertificates() {
        final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
            @Override
            public void checkClientTrusted(final X509Certificate[] certs, final String authenticationType) {
            }
            @Override
            public void checkServerTrusted(final X509Certificate[] certs, final String authenticationType) {
            }
        } };
        try {
            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    return true;
                }
            });
        } catch (final KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tabs in the centre and the keyboard at the south; setKeyboard later replaces the south
     * panel.
     */
    private JPanel makeRightOfSplit() {
        final JPanel rightOfSplit = new JPanel(new BorderLayout());
        rightOfSplit.add(tabbedPane.get(), BorderLayout.CENTER);
        rightOfSplit.add(keyboard.get().panel, BorderLayout.SOUTH);
        return rightOfSplit;
    }

    /**
     * Live layout: the logo above the site tree; the map and replay methods replace the centre
     * later.
     */
    private JPanel makeLeftOfSplit() {
        final JPanel leftOfSplit = new JPanel(new BorderLayout());
        leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
        leftOfSplit.add(siteTreePanel.get(), BorderLayout.CENTER);
        return leftOfSplit;
    }

    /**
     * Embeds the map: hides the floating dialog, marks the map embedded and rebuilds the left
     * panel with the map split under the tree or replay panel.
     */
    private void addMapToLeftOfSplit(boolean isPARFilePlayback) {
        dialog.setVisible(false);
        mapEmbedded = true;
        leftOfSplit.removeAll();
        addComponentsToPanel(leftOfSplit, isPARFilePlayback);
        leftOfSplit.revalidate();
        leftOfSplit.repaint();
        centerEmbeddedMapScrollbars();
    }

    /**
     * Clears housingPane and rebuilds it as the logo above a vertical split whose top holds the
     * replay panel during local playback and the site tree otherwise, and whose bottom holds the
     * map scroll pane, the dialog's status bar and the close button. Adding the status bar here
     * removes it from the dialog, since a component has one parent.
     */
    private void addComponentsToPanel(Container housingPane, boolean isPARFilePlayback) {
        housingPane.removeAll();
        embeddedMapPanel.removeAll();
        embeddedMapPanelScrollPane.setViewportView(mapPanel);
        embeddedMapPanel.add(embeddedMapPanelScrollPane, BorderLayout.CENTER);
        dialog.getStatusBar().setMinimumSize(zeroDimension);
        embeddedMapPanel.add(dialog.getStatusBar(), BorderLayout.SOUTH);
        embeddedMapPanel.add(closeMapButton, BorderLayout.NORTH);
        if (isPARFilePlayback) {
            pane.setTopComponent(getReplayPanel());
        } else {
            pane.setTopComponent(siteTreePanel.get());
        }
        pane.setBottomComponent(embeddedMapPanel);
        // The panel is reused on every embed, so its resize listener is added only once.
        if (embeddedMapPanel.getComponentListeners().length == 0) {
            embeddedMapPanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    paneDividerLocation = pane.getDividerLocation();
                }
            });
        }
        // Runs after layout, when the pane has a height: the first embed puts the divider at half
        // height, 300 for a 600 pixel pane, and later embeds reuse the stored location.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (paneDividerLocation == -1) {
                   paneDividerLocation = (int)((double)pane.getHeight()*0.5);
               }
               pane.setDividerLocation(paneDividerLocation);
               centerEmbeddedMapScrollbars();
           }
        });
        // Extra height is shared equally between the two halves.
        pane.setResizeWeight(0.5);
        housingPane.add(corporateLogo, BorderLayout.NORTH);
        housingPane.add(pane, BorderLayout.CENTER);
    }

    /**
     * Puts the logo and either the replay panel or the site tree back on the left. With
     * reShowDialog the map returns to its floating dialog and is no longer embedded; without it
     * the map is only removed and mapEmbedded stays set.
     */
    private void removeMapFromLeftOfSplit(boolean isPARFilePlayback, boolean reShowDialog) {
        leftOfSplit.removeAll();
        if (isPARFilePlayback) {
            leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
            leftOfSplit.add(getReplayPanel(), BorderLayout.CENTER);
        } else {
            leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
            leftOfSplit.add(siteTreePanel.get(), BorderLayout.CENTER);
        }
        leftOfSplit.revalidate();
        leftOfSplit.repaint();
        if (reShowDialog) {
            mapEmbedded = false;
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
        }
    }

    /**
     * Leaves the left side empty when the site tree is set hidden; View > Image Server Tree puts
     * leftOfSplit back.
     */
    private JSplitPane makeHorizontalSplit() {
        JPanel leftPanel = null;
        if (properties.siteTreeVisible.get()) {
            leftPanel = leftOfSplit;
        }
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightOfSplit);
    }

    /**
     * Replaces the keyboard panel when the kind changes, keeping the old panel's visibility, and
     * tells the control set through a PluggableView.KeyboardChange event holding the old and new
     * kinds. Passing the current kind does nothing.
     */
    void setKeyboard(int kb) {
        final int oldKeyboard = _keyboardSetting;
        if (oldKeyboard != kb) {
            _keyboardSetting = kb;
            // The right component is rightOfSplit; the old keyboard is removed before the new one
            // is built.
            final JPanel panel = (JPanel) horizontalSplit.get().getRightComponent();
            panel.remove(keyboard.get().panel);
            final boolean keyboardVisible = keyboard.get().panel.isVisible();
            keyboard = EDT.create(createKeyboard());
            keyboard.get().panel.setVisible(keyboardVisible);
            panel.add(keyboard.get().panel, BorderLayout.SOUTH);
            final PropertyChangeEvent pce = new PropertyChangeEvent(this, "PluggableView.KeyboardChange", oldKeyboard, kb);
            controlSet.propertyChange(pce);
            panel.revalidate();
            panel.repaint();
        }
    }

    /**
     * Turns arguments into a flag-to-value map. A flag takes the next argument as its value unless
     * that one also starts with a dash, in which case the value is empty and that argument is read
     * as the next flag; loose arguments are skipped and a repeated flag keeps its last value.
     * Example: -l on -s -i a,b gives -l=on, -s empty and -i=a,b; a value such as -1 would be read
     * as a flag.
     */
    private static Map<String, String> processCommandLineArgs(String[] args) {
        final Map<String, String> map = new HashMap<String, String>();
        int count = 0;
        while (count < args.length) {
            if (args[count].startsWith("-")) {
                final String key = args[count];
                final String value;
                if (++count < args.length) {
                    if (args[count].startsWith("-")) {
                        value = "";
                        // the next argument is a flag of its own
                        count--;
                    } else {
                        value = args[count];
                    }
                } else {
                    value = "";
                }
                map.put(key, value);
            }
            count++;
        }
        return map;
    }

    /**
     * Handles -l and -k, which must act before makeLog and the viewer run.
     */
    private void preInitialiseProcessCommandLineArgs(final Map<String, String> args) {
        if (args != null && !args.isEmpty()) {
            String value = args.get("-l");
            if (value != null) {
                // Only on, in any letter case and trimmed, keeps file logging; -l alone or with
                // any other value turns it off.
                _logToFile = value.trim()
                                  .toLowerCase(Locale.ENGLISH)
                                  .equals("on");
            }

            if (args.containsKey("-k")) {
                final String keyfile = args.get("-k");
                final File key = new File(keyfile.trim());
                // A missing key file is only logged at debug level.
                if (key.exists()) {
                    GenericVideoHeader.cipherKey = FileProcessing.readToByteArray(key);
                }
                else {
                    MineRioLog.logDebug(MineRioObserVer.class, "Unable to load key file - ", key.getPath());
                }
            }
        }
    }

    /**
     * Handles the arguments that need the visible frame, --asDebugLevel, -i, -s and -dp, then
     * loads the start-up display preset or sequence unless -i opened video.
     */
    private void postInitialiseProcessCommandLineArgs(final Map<String, String> args) {
        File displayPreset;
        if (args != null && !args.isEmpty()) {
            String value = args.get("--asDebugLevel");
            if (value != null) {
                int debugLevel = 0;
                try {
                    // A non-numeric level is logged and 0 is used.
                    debugLevel = Integer.parseInt(value.trim());
                } catch (NumberFormatException e1) {
                    Logger.getLogger(getClass())
                          .error("", e1);
                }
                setAcceptanceStrategyFilter(debugLevel);
            }

            value = args.get("-i");
            if (value != null) {
                // -i takes comma-separated, trimmed paths; replay starts only when the first one
                // is a directory, and all of them are passed as inputs.
                final StringTokenizer st = new StringTokenizer(value, ",");
                final File[] files = new File[st.countTokens()];
                for (int f = 0; f < files.length; f++) {
                    files[f] = new File(st.nextToken().trim());
                }
                if (files.length > 0 && files[0].isDirectory()) {
                    final ReplayServerParameters rsp = new ReplayServerParameters(files);
                    rsp.setParFileAvoidDuplicateAudioRecord(properties.parFileAvoidDuplicateAudioRecord.get());
                    rsp.setPort(replayServerPort);
                    rsp.setRecurseFolders(true);
                    rsp.setSimulation(false);
                    handleReplayServerConnection(rsp);
                }
            }

            value = args.get("-s");
            // -s turns on the statistics variant of the embedded data dialog, whatever its value.
            if (value != null) {
                properties.enableEmbeddedDataWithStats.set(true);
            }

            value = args.get("-dp");
            if (value != null) {
                // -dp overrides the stored start-up preset for this run only; the property itself
                // is unchanged.
                displayPreset = new File(value);
            } else {
                displayPreset = properties.displayPresetLocation.get();
            }
        } else {
            displayPreset = properties.displayPresetLocation.get();
        }

        if (args != null && args.get("-i") == null) { // Playback given with -i on the command-line overrides the display preset
            if (displayPreset != null && displayPreset.getPath()
                                                      .length() != 0) {
                // Files ending .odp load as display presets on a PresetIO thread and .ops files
                // load and run as sequences on the event dispatch thread; other endings are
                // ignored, and a missing file only warns.
                if (displayPreset.exists()) {
                    if (displayPreset.getName()
                                     .trim()
                                     .endsWith(".odp")) {
                        final PresetIO pio = new PresetIO(frame, viewer, properties, siteTree, displayPreset);
                        pio.start();
                    }
                    else if (displayPreset.getName()
                                          .trim()
                                          .endsWith(".ops")) {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                loadAndRunSequence(displayPreset);
                            }
                        });
                    }
                } else {
                    JOptionPane.showMessageDialog(frame,
                                              "Missing Observer Display Preset file:\n'" + displayPreset.getAbsolutePath() + '\'',
                                              "Missing ODP Start-Up File",
                                              JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }
    JViewer getJViewer() {
        return viewer;
    }

    /**
     * Creates the viewer with settings from properties and the layout and zoom callbacks, then
     * sets images, drag and drop, listeners and snapshot export. A failing static initializer in
     * the viewer ends the process; the throw after System.exit lets the method end without a
     * viewer value.
     */
    private JViewer makeJViewer() {
        JViewer viewer;
        try {
            viewer = new JViewer(
                    properties.titleBarFontSize.get(), properties.autoPlayAudio.get(), properties.skipFramesDuringPlayback.get(),
                            properties.skipDuplicateAudioDuringPlaybackOrLive.get(),
                            properties.enableTelemetryInMultiway.get(), lccb, zcb);
        } catch (ExceptionInInitializerError e) {
            Logger.getLogger(getClass())
                  .error("", e);
            System.exit(1);
            throw new IllegalStateException();
        }
        startUpProgress.update(15, "Loading images");
        // Idle, timeout and blanking images come from branding.
        viewer.setIdleImage(branding.getIdleImageUrl());
        viewer.setTimeoutImage(branding.getTimeoutImage());
        viewer.setBlankingImage(branding.getBlankingImage());
        viewer.setInternalDragAndDropEnabled(true);
        startUpProgress.update(18, "Configuring UI");
        viewer.setDropEnabled(true);
        viewer.setSelectActivePosition(true);
        viewer.setUnselectActivePosition(false);
        viewer.setSpotModeOnDoubleClick(true);
        viewer.setImageDirectory(properties.imageDirectory.get());
        // Listeners for HTTP connections, popup actions and comments; the embedded data adapter
        // listens for both connections and comments.
        viewer.addHttpConnectionListener(new JViewerHttpConnectionHandler(this));
        viewer.addConnectionListener(embeddedDataCommentAdapter);
        viewer.addJViewerPopupActionListener(new ObserverJViewerPopupListener(this));
        viewer.addCommentListener(dmMapCommentListener);
        viewer.addCommentListener(embeddedDataCommentAdapter);

        viewer.getContextMenu()
              .getSnapshotExporter()
              .getJImWTxtChooser()
              .setDimensions();
        viewer.getContextMenu()
              .getSnapshotExporter()
              .getJImWTxtChooser()
              .setSplitLocation(properties.saveImSplitLocation.get());
        // Moving or resizing the snapshot dialog, or moving its split, is written straight to
        // properties.
        viewer.getContextMenu()
              .getSnapshotExporter()
              .getJImWTxtChooser().dialogBounds.addAction(new ChangeAction<Rectangle>() {
                public void changed(final Rectangle oldValue, final Rectangle newValue) {
                    properties.saveImLeft.set(newValue.x);
                    properties.saveImTop.set(newValue.y);
                    properties.saveImWidth.set(newValue.width);
                    properties.saveImHeight.set(newValue.height);
                }});
        viewer.getContextMenu()
              .getSnapshotExporter()
              .getJImWTxtChooser().dialogSplitLocation.addAction(new ChangeAction<Integer>() {
                public void changed(final Integer oldValue, final Integer newValue) {
                    properties.saveImSplitLocation.set(newValue);
                }});

        viewer.getContextMenu().addPopupMenuItem(getIncidentFinderMenuItem());
        // Evaluated on demand: the reference image item is hidden during local replay when
        // hostAddress is in the site tree.
        viewer.getContextMenu().setHideRefImage(new P1<Boolean>() {
            public Boolean _1() {
                return isInReplayServer && (JSiteTreePanel.getJSiteTree().isAddressInSiteTree(hostAddress));
            }
        });

        try {
            // Reads Shift through spcb; its control set and telemetry support are added later in
            // the constructor.
            pact = new PointAndClickTelemetry(viewer, spcb);
        } catch (final SocketException e2) {
            log.error("Unable to initialise point and click telemetry", e2);
        }
        return viewer;
    }

    private void initialiseAnalyticsDisplay() {
        analyticsDisplay.setControlSet(controlSet);
    }

    /**
     * Return the {@link ControlSet}.
     * @return The {@link ControlSet}. Will not return null.
     */
    @NotNull
    ControlSet getControlSet() {
        return controlSet;
    }

    private ControlSet makeControlSet() {
        final ControlSet controlSet = new ControlSet();
        controlSet.setViewerControl(viewer);
        controlSet.addPropertyChangeListener(new ControlSetPropertyChangeHandler(this));
        return controlSet;
    }

    JSiteTreePanel getJSiteTreePanel() {
        return siteTreePanel.get();
    }

    /**
     * Passed to the site tree panel: it resets resolution to the selected device's single-screen
     * setting, or hi when nothing valid is selected, and clears lastLiveLayout so no earlier
     * playback layout is restored.
     */
    class ResetResolutionCallback implements MineRioCallback {
        public void callback() {
            // Both the node and its user object must be non-null before the cast to MineRioDevice.
            // With no valid selection, "hi" is used as the single-view resolution.
            if ((JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) && (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject() != null)) {
                MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "singleres"), "singleres");
            } else
                JSiteTreePanel.getJSiteTree().changeResolution("hi", "singleres");
            lastLiveLayout = -1;
        }
    }

    /**
     * Builds the site tree panel, then configures the tree through JSiteTreePanel's static
     * accessor: alarm behaviour, the reference image dialog, the remote event panel, EDP settings
     * and blanking on disconnect.
     */
    private JSiteTreePanel makeJSiteTreePanel() {
        ResetResolutionCallback rrcb = new ResetResolutionCallback();
        JSiteTreePanel panel = new JSiteTreePanel(siteTree, HttpManager.getInstance(), controlSet, dc, rrcb);
        JSiteTreePanel.getJSiteTree().setToFrontOnAlarm(properties.toFrontOnAlarm.get());
        JSiteTreePanel.getJSiteTree().setRefImageBounds(properties.referenceImageLeft.get(), properties.referenceImageTop.get(), properties.referenceImageWidth.get(), properties.referenceImageHeight.get());
        JSiteTreePanel.getJSiteTree().setRefImAlwaysOnTop(properties.referenceImageAlwaysOnTop.get());
        JSiteTreePanel.getJSiteTree().getRefViewDialog().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // A thumbnail-missing event makes the image helper save a thumbnail for the named
                // file.
                if (RefImageControl.thumbnailMissing.matches(evt)) {
                    File f = RefImageControl.thumbnailMissing.newValue(evt).some();
                    Logger.getLogger(getClass()).info("Observer - got thumbnail missing event, file = " + f.getAbsolutePath());
                    getIPHelper().saveThumbnailImage(f);
                }
            }
        });
        if (properties.remoteEventListVisible.get())
            panel.addPanel(edpPanel);
        // Fetching the point first attaches the login listener and control set when the factory
        // returned a different point.
        edpPanel.setEdpSettingsProvider((new SettingsProvider() {
            public Settings getEdpSettings() {
                getEDP().setControlSet(getControlSet());
                return MineRioObserVer.this.getEdpSettings();
            }
        }));
        JSiteTreePanel.getJSiteTree().setUseBlankingImageOnDisconnect(properties.useBlankingImageOnDisconnect.get());
        return panel;
    }

    JSiteTree getJSiteTree() {
        return siteTree;
    }

    private JVideoButtons makeJVideoButtons() {
        JVideoButtons buttons = new JVideoButtons();
        buttons.setControlSet(controlSet);
        buttons.setDefaultFastForwardMultiplier(0);
        buttons.setRecordingDirectory(properties.parLogDirectory.get());
        buttons.addPropertyChangeListener(new VideoButtonPropertyChangeHandler(this));
        return buttons;
    }

    /**
     * On each item event, trims the viewer's connection requests to the capacity of the selected
     * layout, then sets a title font size for that layout and asks the site tree for the layout's
     * resolution once the viewer allows a layout refresh.
     */
    private JLayoutComboBox makeJLayoutComboBox() {
        JLayoutComboBox comboBox = new JLayoutComboBox();
        comboBox.setMinimumSize(new Dimension(48, 24));
        comboBox.setPreferredSize(new Dimension(48, 24));
        comboBox.setControlSet(controlSet);
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                // drop the connection requests the chosen layout has no room for
                Layout l = (Layout) comboBox.getSelectedItem();
                int numberOfRemovalsRequired = 0;
                if (l.equals(Layout.SINGLE)) {
                    // Capacities are 1, 4, 6 and 9; seven connections switching to QUAD give 3
                    // removals, each passing the list's current size as the position. A negative
                    // count skips the loop.
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 1;
                } else if (l.equals(Layout.QUAD)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 4;
                } else if (l.equals(Layout.SIX_WAY) || l.equals(Layout.SIX_WAY_WIDE)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 6;
                } else if (l.equals(Layout.NINE_WAY)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 9;
                }
                for (int index = 0; index < numberOfRemovalsRequired; index++) {
                    viewer.removeConnectionAtPosition(viewer.getConnectionList().size());
                }
                if (numberOfRemovalsRequired > 0)
                    Logger.getLogger(getClass()).info("Removing " + numberOfRemovalsRequired + " superflous connection requests");

                if (null != l) {
                    int fontSize;
                    // Font sizes: single uses the configured size, quad 2 less, six-way 3 less,
                    // never below 1, and any other layout 1; a configured 12 gives 12, 10, 9 and
                    // 1.
                    if (l.equals(Layout.SINGLE)) {
                        fontSize = properties.titleBarFontSize.get();
                        DefaultMutableTreeNode selectedNode = JSiteTreePanel.getJSiteTree().getSelectedNode();
                        if (selectedNode != null) {
                            if (selectedNode.isLeaf())
                                selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                            if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) {
                                final MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                                // Each branch calls addIgnoreRestart and clears the
                                // okay-to-refresh flag; a thread then polls every 5 ms until the
                                // viewer sets it again and changes the site tree resolution using
                                // the device parameter for this layout.
                                getViewer().addIgnoreRestart();
                                getViewer().setOkayToRefreshLayout(false);
                                new Thread() {
                                    public void run() {
                                        while (!getViewer().getOkayToRefreshLayout()) {
                                            try {
                                                Thread.sleep(5);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "singleres"), "singleres");
                                    }
                                }.start();
                            }
                        }

                    } else if (l.equals(Layout.QUAD)) {
                        fontSize = properties.titleBarFontSize.get() - 2;
                        if (fontSize < 1)
                            fontSize = 1;
                        DefaultMutableTreeNode selectedNode = JSiteTreePanel.getJSiteTree().getLastValidSelectedNode();
                        if (selectedNode != null) {
                            if (selectedNode.isLeaf())
                                selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                            if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) {
                                final MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                                getViewer().addIgnoreRestart();
                                getViewer().setOkayToRefreshLayout(false);
                                new Thread() {
                                    public void run() {
                                        while (!getViewer().getOkayToRefreshLayout()) {
                                            try {
                                                Thread.sleep(5);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "quadres"), "quadres");
                                    }
                                }.start();
                            }
                        }

                    } else if (l.equals(Layout.SIX_WAY) || l.equals(Layout.SIX_WAY_WIDE)) {
                        fontSize = properties.titleBarFontSize.get() - 3;
                        if (fontSize < 1)
                            fontSize = 1;
                        DefaultMutableTreeNode selectedNode = JSiteTreePanel.getJSiteTree().getLastValidSelectedNode();
                        if (selectedNode != null) {
                            if (selectedNode.isLeaf())
                                selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                            if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) {
                                final MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                                getViewer().addIgnoreRestart();
                                getViewer().setOkayToRefreshLayout(false);
                                new Thread() {
                                    public void run() {
                                        while (!getViewer().getOkayToRefreshLayout()) {
                                            try {
                                                Thread.sleep(5);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "sixwayres"), "sixwayres");
                                    }
                                }.start();
                            }
                        }
                    } else {
                        fontSize = 1;
                        DefaultMutableTreeNode selectedNode = JSiteTreePanel.getJSiteTree().getSelectedNode();
                        if (selectedNode != null) {
                            if (selectedNode.isLeaf())
                                selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                            if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) {
                                final MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                                getViewer().addIgnoreRestart();
                                getViewer().setOkayToRefreshLayout(false);
                                new Thread() {
                                    public void run() {
                                        while (!getViewer().getOkayToRefreshLayout()) {
                                            try {
                                                Thread.sleep(5);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "nwayres"), "nwayres");
                                    }
                                }.start();
                            }
                        }
                    }
                    // Applies the chosen font size to the viewer and both strips.
                    updateAfterLayoutChange(fontSize);
                }
            }
        });
        return comboBox;
    }

    /**
     * Built on first use; double-clicking a table row switches back to the viewer tab, and the
     * next and previous event buttons are connected once, here.
     */
    JObserverEventDBPanel getJEventDBPanel() {
        if (eventDBPanel == null) {
            eventDBPanel = new JObserverEventDBPanel(this, viewer);
            eventDBPanel.setProperties(properties);
            eventDBPanel.getJEventDBTable().getJTable().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent ev) {
                    if (ev.getClickCount() > 1 && getControlSet() != null) {
                        tabbedPane.get().setSelectedIndex(0);
                    }
                }
            });
            gotoNextEventButton.addActionListener(eventDBPanel.getNextEventsHandler());
            gotoPreviousEventButton.addActionListener(eventDBPanel.getPreviousEventsHandler());
        }
        return eventDBPanel;
    }

    private JPanAndTiltButtons makeJPanAndTiltButtons() {
        JPanAndTiltButtons buttons = new JPanAndTiltButtons();
        buttons.setControlSet(controlSet);
        buttons.setDefaultSpeed(8);
        return buttons;
    }

    private JAuxTelemetryButtons makeJAuxTelemetryButtons() {
        JAuxTelemetryButtons buttons = new JAuxTelemetryButtons();
        buttons.setButtonArrangement(1);
        buttons.setControlSet(controlSet);
        return buttons;
    }

    private JTelemetryPresetButtonGrid makeJTelemetryPresetButtonGrid() {
        JTelemetryPresetButtonGrid buttons = new JTelemetryPresetButtonGrid();
        buttons.setControlSet(controlSet);
        buttons.setButtonMargins(new Insets(0, 0, 0, 0));
        return buttons;
    }

    private JAudioSelector makeJAudioSelector() {
        // The selection callback passed in does nothing.
        JAudioSelector audioSelector = new JAudioSelector(new Effect<Option<Integer>>() {
            public void e(Option<Integer> integerOption) {
            }
        }, siteTree);
        audioSelector.setControlSet(controlSet);
        audioSelector.setButtonMargins(new Insets(0, 0, 0, 0));
        return audioSelector;
    }

    private JAudioTransmitButton makeJAudioTransmitButton() {
        JAudioTransmitButton audioTransmitButton = new JAudioTransmitButton();
        audioTransmitButton.setControlSet(controlSet);

        return audioTransmitButton;
    }

    private JResolutionToggle makeJResolutionToggle() {
        JResolutionToggle resolutionToggle = new JResolutionToggle();
        resolutionToggle.setControlSet(controlSet);
        resolutionToggle.setButtonMargins(new Insets(0, 4, 0, 4));
        return resolutionToggle;
    }

    /**
     * Created on first use and bound to the control set; closing its window disposes it, so the
     * next call builds a new one.
     */
    public JDownloadDialog getJDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new JDownloadDialog(frame, this, settingsDirectory, HttpManager.getInstance(), properties);
            downloadDialog.setControlSet(controlSet);
            downloadDialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent arg0) {
                    disposeJDownloadDialog();
                }
            });
        }
        return downloadDialog;
    }

    /**
     * Unbinds the dialog, removes all its window listeners including the one that called this,
     * then hides and disposes it.
     */
    private void disposeJDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.setControlSet(null);
            WindowListener[] wl = downloadDialog.getWindowListeners();
            if (wl != null)
                for (WindowListener w : wl)
                    downloadDialog.removeWindowListener(w);

            downloadDialog.setVisible(false);
            downloadDialog.dispose();
            downloadDialog = null;
        }
    }

    /**
     * Slider starting at 0 that uses local time rather than a GMT offset.
     */
    private JTimeSlider makeTimeSlider() {
        JTimeSlider timeSlider = new JTimeSlider();
        timeSlider.getSlider().get().setValue(0);
        timeSlider.setEnabled(true);
        timeSlider.setUseGMTOffset(false);
        timeSlider.setControlSet(controlSet);
        return timeSlider;
    }

    /**
     * The ObserverTimeControl is bound to the control set and not kept in a field.
     */
    private JDateChooserDropDown makeDateChooserDropDown() {
        dateChooserDropDown = new JDateChooserDropDown(viewer);
        ObserverTimeControl timeController = new ObserverTimeControl(this, dateChooserDropDown);
        timeController.setControlSet(controlSet);

        return dateChooserDropDown;
    }

    /**
     * The toggle's icon is a 12 by 12 box with horizontal lines every 2 pixels at offsets 2 to 10,
     * five in all.
     */
    private JToggleButton makeShowHideEventsButton() {
        JToggleButton showHideEventsButton = new JToggleButton();
        showHideEventsButton.setIcon(new Icon() {
            private static final int width = 12;
            private static final int height = 12;

            public int getIconHeight() {
                return height;
            }

            public int getIconWidth() {
                return width;
            }

            public void paintIcon(Component comp, Graphics g, int x, int y) {
                Graphics2D g2d = (Graphics2D) g;

                g2d.setColor(comp.getForeground());
                g2d.drawRect(x, y, width, height);
                for (int i = 2; i < height; i += 2) {
                    g2d.drawLine(x + 2, y + i, x + width - 2, y + i);
                }
            }
        });
        showHideEventsButton.setToolTipText(EVENTS_TOGGLE_TOOLTIP);
        // Its item listener shows or hides the events view.
        showHideEventsButton.addItemListener(new ShowHideEventsHandler(this));
        showHideEventsButton.setFocusable(false);
        return showHideEventsButton;
    }

    private JButton makeDownloadButton() {
        JButton downloadDialogButton = new JButton();
        downloadDialogButton.setToolTipText(DOWNLOAD_TOOLTIP);
        // Icon of a down arrow beside a small cylinder, 13 by 12 pixels.
        downloadDialogButton.setIcon(new Icon() {
            private static final int width = 13;
            private static final int height = 12;

            public int getIconHeight() {
                return height;
            }

            public int getIconWidth() {
                return width;
            }

            public void paintIcon(Component comp, Graphics g, int x, int y) {
                Graphics2D g2d = (Graphics2D) g;
                Polygon arrow = new Polygon();

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setColor(comp.getForeground());
                arrow.addPoint(x + 7, y + 8);
                arrow.addPoint(x + 10, y + 12);
                arrow.addPoint(x + 13, y + 8);
                arrow.addPoint(x + 11, y + 8);
                arrow.addPoint(x + 11, y);
                arrow.addPoint(x + 9, y);
                arrow.addPoint(x + 9, y + 8);
                g2d.drawPolygon(arrow);
                g2d.drawOval(x, y, 6, 4);
                g2d.drawLine(x, y + 2, x, y + 10);
                g2d.drawLine(x + 6, y + 2, x + 6, y + 10);
                g2d.drawArc(x, y + 8, 6, 4, 180, 180);
            }
        });
        downloadDialogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Download times are set from the last image before the dialog opens.
                prepareDownloadTimes();
                getJDownloadDialog().setDownloadLocation(properties.downloadLocation.get());
                getJDownloadDialog().setVisible(true);
            }
        });
        downloadDialogButton.setFocusable(false);
        return downloadDialogButton;
    }

    JButton getImageFormatButton() {
        return imageFormatButton;
    }

    /**
     * The label starts from the viewer format, jfif showing MJPEG and anything else MPEG4.
     * Clicking flips label and format and restarts the viewer on a new thread, off the event
     * dispatch thread.
     */
    private JButton makeImageFormatButton() {
        JButton imageFormatButton = new JButton(viewer.getImageFormat().equals("jfif") ? "MJPEG" : "MPEG4");
        imageFormatButton.setToolTipText(IMAGE_FORMAT_TOOLTIP);
        imageFormatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                new Thread() {
                    public void run() {
                        if (getImageFormatButton().getText().equals("MPEG4")) {
                            getImageFormatButton().setText("MJPEG");
                            getJViewer().setImageFormat("jfif");
                            getJViewer().restart();
                        } else {
                            getImageFormatButton().setText("MPEG4");
                            getJViewer().setImageFormat("mp4");
                            getJViewer().restart();
                        }
                    }
                }.start();
            }
        });

        imageFormatButton.setFocusable(false);
        return imageFormatButton;
    }

    /**
     * Context-menu item: pauses the viewer in the background, then opens the incident finder for
     * the current host, or null when there is none, with bounds from properties or, if no width is
     * stored, full screen width and 250 pixels high; bounds are saved when it closes.
     */
    private JMenuItem getIncidentFinderMenuItem()
    {
        JMenuItem item = mnemonic (new JMenuItem (Common.INCIDENT_FINDER));
        item.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                new Worker() {
                    @Override protected void doInBackground() throws Exception
                    {
                        getJViewer().pause();
                    }
                }.execute();
                IncidentFinderDialog finder = new IncidentFinderDialog (frame, viewer,
                        getJViewer().getHost().orSome ((Host)null), HttpManager.getInstance());
                finder.addWindowListener (new WindowAdapter() {
                    @Override public void windowClosing (WindowEvent windowEvent)
                    {
                        Rectangle bounds = windowEvent.getWindow().getBounds();
                        properties.incidentFinderLeft.set (bounds.x);
                        properties.incidentFinderTop.set (bounds.y);
                        properties.incidentFinderWidth.set (bounds.width);
                        properties.incidentFinderHeight.set (bounds.height);
                    }
                });
                if (properties.incidentFinderWidth.get() > 0) {
                    finder.setBounds (properties.incidentFinderLeft.get(), properties.incidentFinderTop.get(),
                            properties.incidentFinderWidth.get(), properties.incidentFinderHeight.get());
                } else {
                    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                    finder.setSize (screenSize.width, 250);
                    finder.setLocationRelativeTo (frame);
                }
                finder.setVisible (true);
            }
        });
        return item;
    }

    /**
     * Adds the listener and returns the same component, so an item can be built and wired in one
     * expression.
     */
    private static <T extends AbstractButton> T componentWithActionListener (final T component, final ActionListener listener)
    {
        component.addActionListener (listener);
        return component;
    }

    /**
     * Builds File: open video, export, JSON import and export, display presets, preset sequences
     * and exit.
     */
    private JMenu createFileMenu() throws IOException
    {
        JMenu jMenu = mnemonic (new JMenu (MENU_FILE));

        final JMenuItem importJson = mnemonic (new JsonMenu (siteTree, JsonOption.STOREDSITES_IMPORT, properties.automaticNetworkDiscovery.get()));
        final JMenuItem exportJson = mnemonic (new JsonMenu (siteTree, JsonOption.STOREDSITES_EXPORT, properties.automaticNetworkDiscovery.get()));

        JMenuItem loadDisplayPreset = mnemonic (new JMenuItem (MENU_FILE_LOAD_DISPLAY_PRESET));
        JMenuItem saveDisplayPreset = mnemonic (new JMenuItem (MENU_FILE_SAVE_DISPLAY_PRESET));
        JMenuItem exit = mnemonic (new JMenuItem (MENU_FILE_EXIT));

        // Opens the video dialog on the event dispatch thread; chosen files start a local replay
        // server, the folder of the first file is remembered, Export becomes visible and the
        // viewer is marked as playing a PAR file.
        openVideo.get().addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run()
                    {
                        viewer.setAutoPlayAudio (properties.autoPlayAudio.get());
                        OpenVideoDialog dialog = getOpenVideoDialog().get();
                        dialog.setCurrentDirectory (properties.videoDirectory.get());
                        dialog.setVisible (true);
                        File[] files = dialog.getFiles();
                        if (files != null && files.length > 0) {
                            ReplayServerParameters rsp = new ReplayServerParameters(files);
                            rsp.setParFileAvoidDuplicateAudioRecord (properties.parFileAvoidDuplicateAudioRecord.get());
                            rsp.setPort(replayServerPort);
                            handleReplayServerConnection(rsp);

                            properties.videoDirectory.set (files[0].getParentFile());
                            export.setVisible (true);
                            JViewer.isPARFile = true;
                        }
                    }
                });
            }
        });
        loadDisplayPreset.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle (MENU_FILE_LOAD_DISPLAY_PRESET);
                fileChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
                fileChooser.setFileFilter (new OptionsDialog.DisplayPresetFileFilter());
                fileChooser.setCurrentDirectory (properties.displayPresetDirectory.get());
                if (fileChooser.showOpenDialog (frame) == JFileChooser.APPROVE_OPTION) {
                    File displayPresetFile = fileChooser.getSelectedFile();
                    // A typed name that does not exist ends in an error dialog instead of a load.
                    if (displayPresetFile != null && displayPresetFile.exists()) {
                        PresetIO presetIO = new PresetIO (frame, viewer, properties, siteTree, displayPresetFile);
                        presetIO.start();
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override public void run() {
                                JOptionPane.showMessageDialog (null, LOAD_DISPLAY_PRESET_PROBLEM,
                                        UNABLE_TO_LOAD_DISPLAY_PRESET, JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            }
        });
        // Saves the viewer's current display as a preset, adding .odp when the name lacks it, so
        // lobby becomes lobby.odp; the write runs in a background worker while the folder is
        // remembered at once.
        saveDisplayPreset.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle (MENU_FILE_SAVE_DISPLAY_PRESET);
                fileChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
                fileChooser.setFileFilter (new OptionsDialog.DisplayPresetFileFilter());
                fileChooser.setCurrentDirectory (properties.displayPresetDirectory.get());
                if (fileChooser.showSaveDialog (frame) == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
                    File displayPresetFile = fileChooser.getSelectedFile();
                    if (!displayPresetFile.getName().toLowerCase (Locale.ENGLISH).endsWith (".odp")) {  // Display preset file
                        displayPresetFile = new File (displayPresetFile.getPath() + ".odp");
                    }
                    final File finalDisplayPresetFile = displayPresetFile;
                    new Worker() {
                        @Override public void doInBackground()
                        {
                            try {
                                PresetIO.saveTo (getJViewer(), finalDisplayPresetFile);
                            } catch (IOException e) {
                                JOptionPane.showMessageDialog (frame, e.getMessage(),
                                        UNABLE_TO_LOAD_DISPLAY_PRESET, JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    }.execute();
                    properties.displayPresetDirectory.set (displayPresetFile.getParentFile());
                }
            }
        });
        exit.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                shutdownAndExit();
            }
        });

        // Export pauses the viewer unless it is already paused, sets the download times and shows
        // the download dialog with false as second argument.
        export = mnemonic (new JMenuItem (MENU_FILE_EXPORT));
        export.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent e)
            {
                if (!getJViewer().getState().equals (State.PAUSED)) {
                    new Worker() {
                        @Override public void doInBackground()
                        {
                            getJViewer().pause();
                        }
                    }.execute();
                }
                prepareDownloadTimes();
                getJDownloadDialog().setVisible (true, false);
            }
        });
        // Hidden until local video is open.
        export.setVisible (false);

        jMenu.add (openVideo.get());
        jMenu.add (export);
        jMenu.add (importJson);
        jMenu.add (exportJson);
        jMenu.addSeparator();
        jMenu.add (loadDisplayPreset);
        jMenu.add (saveDisplayPreset);
        jMenu.addSeparator();
        jMenu.add (loadPresetSequence);
        jMenu.add (savePresetSequence);
        jMenu.addSeparator();
        jMenu.add (exit);
        return jMenu;
    }

    /**
     * Transcode chooser backed by TranscodeComboBoxModel; its renderer and listener translate
     * between entries and profile strings.
     */
    private JComboBox makeTranscodeComboBox()
    {
        final JComboBox transcodeComboBox = new JComboBox (new TranscodeComboBoxModel (this));
        transcodeComboBox.setRenderer (new BasicComboBoxRenderer() {
            @Override public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
                // Index -1 is the closed box's own cell: when it shows the defaults entry for a
                // single connected site, the label becomes the device's default profile name
                // followed by TranscodeProfiles.DEFAULT.
                if (getJViewer().getHost().isSome() && index == -1 && value.equals(TranscodeProfiles.DEFAULTS) && !getJViewer().isConnectedToMultipleSites()) {
                    MineRioDevice device = getJSiteTree().getImageServerFromAddress (getJViewer().getHost().orSome ((Host)null));
                    String profile = device == null ? null : device.getDefaultTranscodeProfile();
                    if (profile != null && profile.length() != 0) {
                        label.setText (profile + ' ' + TranscodeProfiles.DEFAULT);
                    }
                }
                return label;
            }
        });
        transcodeComboBox.addItemListener (new ItemListener() {
            @Override public void itemStateChanged (ItemEvent event)
            {
                // Only SELECTED events act, so each change is applied once.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    String key = (String)event.getItem();
                    String profile = null;
                    // No transcoding sends an empty profile, the defaults entry sends null, and
                    // other entries send their stored string; MPEG4 Low, with the built-in
                    // profiles, gives format=mp4&res=low.
                    if (key.equals (TranscodeProfiles.NO_TRANSCODING)) {
                        profile = "";   // 'No transcoding' selected
                    } else if (!key.equals (TranscodeProfiles.DEFAULTS)) {
                        profile = getTranscodeProfiles().get (key);
                    }
                    getJViewer().setTranscodeProfile (profile);
                    // The viewer restarts only when it is in a state other than idle, live or
                    // paused; in those three it is left as it is.
                    if (!getJViewer().getState().equals (State.IDLE) && !getJViewer().getState().equals (State.LIVE) && !getJViewer().getState().equals (State.PAUSED)) {
                        new Thread() {
                            @Override public void run()
                            {
                                getJViewer().restart();
                            }
                        }.start();
                    }
                }
            }
        });
        return transcodeComboBox;
    }

    TranscodeProfiles getTranscodeProfiles()
    {
        return siteTree.getTranscodeProfiles();
    }
    private void setTranscodeProfiles (TranscodeProfiles tp) {
        siteTree.setTranscodeProfiles(tp);
    }

    /**
     * Toggles the keyboard panel and saves its new visibility.
     */
    private JCheckBoxMenuItem makeViewKeyboard()
    {
        final JCheckBoxMenuItem viewKeyboard = new JCheckBoxMenuItem (MENU_VIEW_KEYBOARD, properties.keyboardVisible.get());
        viewKeyboard.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                keyboard.get().panel.setVisible (!keyboard.get().panel.isVisible());
                properties.keyboardVisible.set (keyboard.get().panel.isVisible());
            }
        });
        // The keyboard menu item is kept but hidden.
        viewKeyboard.setVisible (false);
        return viewKeyboard;
    }

    /**
     * Builds View: some items toggle panels and save the choice in properties, others open
     * dialogs; the map and dashboard handlers add their own items at the end.
     */
    private JMenu createViewMenu()
    {
        JMenu jMenu = mnemonic (new JMenu (MENU_VIEW));

        final JCheckBoxMenuItem viewImageServerTree = mnemonic (new JCheckBoxMenuItem (MENU_VIEW_IMAGE_SERVER_TREE, properties.siteTreeVisible.get()));
        final JCheckBoxMenuItem viewRemoteEventList = this.viewRemoteEventList;
        final JMenuItem viewActivityLog = mnemonic (new JMenuItem (MENU_VIEW_ACTIVITY_LOG));
        final JMenuItem viewEmbeddedData = mnemonic (new JMenuItem (MENU_VIEW_EMBEDDED_DATA));
        viewEmbeddedData.setActionCommand ("data");
        final JMenuItem viewEmbeddedText = mnemonic (new JMenuItem (MENU_VIEW_EMBEDDED_TEXT));
        viewEmbeddedText.setActionCommand ("text");
        final JMenuItem viewRelays = mnemonic (new JMenuItem (MENU_VIEW_RELAYS));
        final JMenuItem viewOpenStreetMap = mnemonic (new JMenuItem ("OpenStreetMap"));
        final JMenuItem viewInternalErrors = mnemonic (new JMenuItem (INTERNAL_ERRORS));

        viewImageServerTree.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                // A null left component means the tree is hidden; the toggle restores or removes
                // leftOfSplit and records the choice.
                if (horizontalSplit.get().getLeftComponent() == null) {
                    horizontalSplit.get().setLeftComponent (leftOfSplit);
                    properties.siteTreeVisible.set(true);
                } else {
                    horizontalSplit.get().remove (leftOfSplit);
                    properties.siteTreeVisible.set(false);
                }
            }
        });
        viewRemoteEventList.addActionListener (new ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                final JCheckBoxMenuItem mi = (JCheckBoxMenuItem) ev.getSource();
                final boolean state = mi.isSelected();
                // Shows or hides the remote event panel, saves the choice and refreshes the record
                // button.
                if (state) {
                    getJSiteTreePanel().addPanel (edpPanel);
                } else {
                    getJSiteTreePanel().removePanel (edpPanel);
                }

                properties.remoteEventListVisible.set(state);

                // Update the record button visibility
                videoButtons.get().setRecordButtonVisible(shouldShowRecordButton() && properties.showVideoRecordButton.get());
            }
        });
        viewActivityLog.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                activityLog.setVisible (true);
            }
        });

        // One handler for both embedded dialogs: the action command text picks the text dialog and
        // anything else the data dialog.
        ActionListener dataHandler = new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                MineRioDialog nvd = null;
                if (ev.getSource() instanceof JMenuItem) {
                    String action = ((AbstractButton)ev.getSource()).getActionCommand();
                    nvd = (action.equals ("text")) ? getEmbeddedTextDialog() : getEmbeddedDataDialog();
                }
                if (nvd != null) {
                    nvd.setVisible (true);
                }
            }
        };
        viewEmbeddedData.addActionListener (dataHandler);
        viewEmbeddedText.addActionListener (dataHandler);

        viewOpenStreetMap.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Shows the map as a floating, always-on-top dialog, or, when it was left
                // embedded, builds the panel if needed and embeds it again.
                mapVisible = true;
                if (!mapEmbedded) {
                    dialog.setVisible(true);
                    dialog.setAlwaysOnTop(true);
                } else {
                    createMapPanel();
                    addMapToLeftOfSplit(isInReplayServer);
                }
            }
        });

        viewInternalErrors.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tracker.ui.showExceptions();
            }
        });

        viewRelays.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent ev)
            {
                // The relays window closes only through relaysHandler; for a modal dialog
                // setVisible blocks until it closes, and the cached dialogs are then cleared.
                getRelays().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                getRelays().addWindowListener(relaysHandler);
                getRelays().pack();
                getRelays().setLocationRelativeTo (getJSiteTreePanel());
                getRelays().setVisible (true);  // a modal dialog does not return until closed
                if (getRelays().isModal()) {
                    clearRelaysDialog();
                }
            }
        });

        jMenu.add (viewImageServerTree);
        jMenu.add (viewRemoteEventList);
        jMenu.add (viewKeyboard.get());
        jMenu.addSeparator();
        jMenu.add (viewActivityLog);
        jMenu.add (viewEmbeddedData);
        jMenu.add (viewEmbeddedText);
        jMenu.add(viewRelays);
        jMenu.add (viewOpenStreetMap);
        jMenu.add (viewInternalErrors);

        mapHandler.addViewMenuOption (jMenu);
        // Interactive-map editing opens on the server database folder.
        JMenuItem editInteractiveMap = new JMenuItem (Common.EDIT_INTERACTIVE_MAP);
        editInteractiveMap.addActionListener (new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SiteMapEditorApp.start (properties.serverDatabaseDirectory.get());
            }
        });
        jMenu.add (editInteractiveMap);

        dashHandler.addViewMenuOption (jMenu);
        return jMenu;
    }

    private JMenuItem makeConfigureViaBrowser() {
        JMenuItem configureViaBrowser = SwingTools.mnemonic(new JMenuItem(MENU_TOOLS_CONFIGURE_VIA_BROWSER));
        configureViaBrowser.setVisible(false);
        configureViaBrowser.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                // The host's string form becomes an http URL; nothing happens without a host.
                String host = getJViewer().getHost().map(Hosts.toString).orSome((String) null);
                if (host != null) {
                    openNativeBrowserTo("http://" + host);
                }
            }
        });
        return configureViaBrowser;
    }

    private JMenu createToolsMenu() {
        JMenu jMenu = SwingTools.mnemonic(new JMenu(MENU_TOOLS));
        JMenuItem options = SwingTools.mnemonic(new JMenuItem(MENU_TOOLS_OPTIONS));

        options.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // In local replay, Options shows the PAR file's properties instead. Otherwise
                // properties are saved first; OK applies profiles, saves again and rebuilds the
                // embedded data dialog if needed, while cancel reloads the file just written,
                // dropping edits made in the dialog; both end in applyProperties.
                if (isInReplayServer) {
                    parFileOptions();
                    return;
                }

                storeProperties();
                boolean isEdpLoggedIn = false;
                if (getEDP() != null) {
                    isEdpLoggedIn = getEDP().isLoggedIn();
                }
                try {
                    final OptionsDialog dialog = new OptionsDialog(frame, properties, MineRioObserVer.this,
                            isEdpLoggedIn, OptionsDialog.BEHAVIOUR);
                    dialog.setTranscodeProfiles(getTranscodeProfiles());

                    dialog.getJTabbedPane().setSelectedIndex(selectedOptionsTab);
                    dialog.getJTabbedPane().addChangeListener(new ChangeListener() {
                            @Override public void stateChanged(ChangeEvent e) {
                                selectedOptionsTab = dialog.getJTabbedPane().getSelectedIndex();
                            }
                        });

                    dialog.setVisible(true);

                    if (dialog.getReturnCode() == JOptionPane.OK_OPTION) {
                        setTranscodeProfiles(dialog.getTranscodeProfiles());
                        storeProperties();
                        resetEmbeddedDataDialog();
                        if (dialog.getEdpSettingsChanged()) {
                            // Flipping makes getEdpSettings return the other settings object from
                            // now on.
                            edpSettingsSwap = !edpSettingsSwap;
                        }

                        JSiteTreePanel.getJSiteTree().setUseBlankingImageOnDisconnect(
                                properties.useBlankingImageOnDisconnect.get());
                    } else {
                        loadProperties();
                    }
                } catch (java.net.SocketException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                applyProperties();
            }
        });

        jMenu.add(configureViaBrowser);
        jMenu.add(options);
        return jMenu;
    }

    /**
     * Opens the device properties dialog for the first partition file of the current replay index,
     * named and addressed by that file's path.
     */
    private void parFileOptions() {
        try {
            MasterIndexFile index = replayServerThread.getIndex();
            PartitionFile first = index.first;
            if (first == null) {
                throw new IllegalStateException("A possible internal error, index.first == null, and index.getFiles() == " + Arrays.toString(index.getFiles()));
            }
            File parFullFile = new File(first.getAbsolutePath());
            MineRioDevice parFileDevice = createParFileDevice();
            parFileDevice.setName(parFullFile.getName());
            parFileDevice.setAddress(parFullFile.getAbsolutePath());

            final JImageServerPropertiesDialog dialog = new JImageServerPropertiesDialog(frame, parFileDevice, siteTree.getTranscodeProfiles(), siteTree, null);
            dialog.setVisible(true);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Device settings for a PAR file live in an ini file in the settings folder named after the
     * file and its MD5 sum, such as clip.par.<md5>.ini. Returns null, after logging, when the
     * index has no first file.
     */
    private MineRioDevice createParFileDevice() throws IOException {
        MasterIndexFile index = replayServerThread.getIndex();
        PartitionFile first = index.first;
        if (first == null) {
            Logger.getLogger(getClass()).error("A possible internal error, index.first == null, and index.getFiles() == " + Arrays.toString(index.getFiles()));
            return null;
        }
        File parFullFile = new File(first.getAbsolutePath());
        return new MineRioDevice(new File(settingsDirectory, parFullFile.getName() + "." + Md5.sum(parFullFile) + ".ini"), true);
    }

    /**
     * Builds Help: about, website, gather log files, CPU usage and, for non-English locales,
     * translation.
     */
    private static JMenu createHelpMenu() {
        JMenu jMenu = SwingTools.mnemonic(new JMenu(MENU_HELP));
        JMenuItem about = SwingTools.mnemonic(new JMenuItem(MENU_HELP_ABOUT));
        JMenuItem gotoWebsite = SwingTools.mnemonic(new JMenuItem(MENU_HELP_GO_TO_WEBSITE));
        JMenuItem gatherLogFiles = SwingTools.mnemonic(new JMenuItem(MENU_HELP_GATHER_LOG_FILES));

        JMenuItem translate = SwingTools.mnemonic(new JMenuItem(MENU_HELP_TRANSLATE));
        JMenuItem cpuUsage = SwingTools.mnemonic(new JMenuItem(MENU_HELP_CPU_USAGE));

        about.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                Dimension size = frame.getSize();
                Point location = frame.getLocation();

                AboutDialog aboutDialog = new AboutDialog(frame);
                Dimension dialogSize = aboutDialog.getSize();

                // Centres the about box over the frame: a 1000 pixel frame at x 100 with a 400
                // pixel box gives x = 300 + 100 = 400.
                aboutDialog.setLocation((size.width - dialogSize.width) / 2 + location.x, (size.height - dialogSize.height) / 2 + location.y);

                aboutDialog.setVisible(true);
            }
        });
        gotoWebsite.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                openNativeBrowserTo(MineRioBrandingHelper.getWebsiteAddress());
            }
        });

        // Zips the normal log, the error log and the newest JVM crash log into a chosen file,
        // adding .zip when missing; the writing runs in a background worker.
        gatherLogFiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter(ZIP_FILES, "zip"));
                if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File raw = chooser.getSelectedFile();
                final File selected = raw.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip") ? raw : new File(raw.getAbsolutePath() + ".zip");

                new Worker() {
                    @Override public void doInBackground() throws IOException {
                        ZipOutputStream zip = null;
                        try {
                            zip = new ZipOutputStream(new FileOutputStream(selected));

                            writeZip(zip, "observer.log", logLocation());
                            writeZip(zip, "observerErrors.log", errorLogLocation());
                            FilenameFilter filter = new FilenameFilter() {
                                @Override public boolean accept(File dir, String name) {
                                    return name.matches("hs_err.*\\.log");
                                }
                            };

                            final Array<File> tempHsFiles = Array.array(new File(System.getProperty("java.io.tmpdir")).listFiles(filter));
                            final Array<File> cwdHsFiles = Array.array(new File(System.getProperty("user.dir")).listFiles(filter));
                            // Existing files are ordered by last-modified time, and a missing file
                            // sorts after an existing one.
                            F<File, F<File, Ordering>> fileModificationOrdering = new F2<File, File, Ordering>() {
                                @Override public Ordering f(File one, File two) {
                                    return one.exists() ? two.exists() ? Ord.longOrd.compare(one.lastModified(), two.lastModified()) : Ordering.LT : Ordering.GT;
                                }
                            }.curry();

                            // Only the most recently modified crash log is included.
                            for (File lastCrashLog : tempHsFiles.append(cwdHsFiles).toList().sort(Ord.ord(fileModificationOrdering)).reverse().toOption()) {
                                // Sorting ascending, reversing and taking the head yields at most
                                // one file, the last in sort order.
                                writeZip(zip, "hs_err.log", lastCrashLog);
                            }
                        } catch (final FileNotFoundException e1) {
                            JOptionPane.showMessageDialog(frame, String.format(CANNOT_CREATE_THE_SELECTED_FILE_XX, e1.getMessage()));
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    actionPerformed(e);
                                }
                            });
                            return;
                        } finally {
                            if (zip != null)
                                zip.close();
                        }
                    }
                }.execute();
            }
        });

        translate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Gathers classes with property files from these packages for the translation
                // tool.
                List<Class<?>> classes = Swing18n.classesWithPropertyFiles("uk.org.minerio");
                classes.addAll(Swing18n.classesWithPropertyFiles("swing18n"));
                classes.addAll(Swing18n.classesWithPropertyFiles("com.selsara.com"));
                classes.addAll(Swing18n.classesWithPropertyFiles("com.ixvoza"));
                Swing18n i18n = new Swing18n(APPLICATION_TITLE, Locale.getDefault(), "translations@support.example", classes.toArray(new Class[classes.size()]));
                i18n.frame.setVisible(true);
            }
        });

        cpuUsage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    JTop.main();
                } catch (InvocationTargetException e1) {
                    throw new RuntimeException(e1);
                } catch (InterruptedException e1) {
                    throw new RuntimeException(e1);
                }
            }
        });

        jMenu.add(about);
        jMenu.add(gotoWebsite);
        jMenu.addSeparator();

        jMenu.add(gatherLogFiles);
        jMenu.add(cpuUsage);

        // Only plain English is excluded; a default such as en_GB still shows the translate item.
        if (!Locale.getDefault().equals(Locale.ENGLISH))
            jMenu.add(translate);

        return jMenu;
    }

    /**
     * Copies the file into a new entry in 4096-byte chunks; the next putNextEntry or the stream's
     * close ends the entry. A failure to close the input is only logged.
     */
    static void writeZip(ZipOutputStream zip, String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                zip.write(buffer, 0, length);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Logger.getLogger(MineRioObserVer.class).error("", e);
            }
        }
    }

    /**
     * Menus are built in bar order; createFileMenu assigns export, which later replay code shows
     * and hides.
     */
    private void createMenu() throws IOException {
        JMenuBar jMenuBar = new JMenuBar();

        jMenuBar.add(createFileMenu());
        jMenuBar.add(createViewMenu());

        jMenuBar.add(createToolsMenu());
        jMenuBar.add(createHelpMenu());
        frame.setJMenuBar(jMenuBar);
    }

    private EDT<OpenVideoDialog> getOpenVideoDialog() {
        if (openVideoDialog == null)
            openVideoDialog = EDT.create(new OpenVideoDialog(frame, true));
        return openVideoDialog;
    }

    /**
     * Lazy panel with the sequence toolbar at its east.
     */
    private JPanel getToolBarPanel() {
        if (_jtbp == null) {
            _jtbp = new JPanel(new BorderLayout());
            _jtbp.add(getSeqToolBar(), BorderLayout.EAST);
        }
        return _jtbp;
    }

    private JToolBar getSeqToolBar() {
        if (toolbar == null) {
            toolbar = new JToolBar();
            toolbar.setOrientation(JToolBar.HORIZONTAL);

            toolbar.setFloatable(true);
            toolbar.setLayout(new BorderLayout());
            toolbar.setOpaque(true);

            toolbar.add(getSequenceProgressBar(), BorderLayout.EAST);
        }
        return toolbar;
    }

    /**
     * Lays out the frame: Ctrl+1 to Ctrl+6 drive the video buttons, the main panels take the
     * centre and the status bar the south, and listeners keep size, position and maximized state
     * in properties.
     */
    private void createFrameContents() {

        frame.getContentPane().setLayout(new BorderLayout());

        // Ctrl+6 goes live; 5 fast-forwards, 4 plays, 3 rewinds, 2 pauses and 1 records.
        bindKey(KeyEvent.VK_6, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().live();
            }
        });

        bindKey(KeyEvent.VK_5, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().fastForwardOrFrameAdvance();
            }
        });

        bindKey(KeyEvent.VK_4, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().play();
            }
        });

        bindKey(KeyEvent.VK_3, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().rewindOrFrameRewind();
            }
        });

        bindKey(KeyEvent.VK_2, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().pause();
            }
        });

        bindKey(KeyEvent.VK_1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                videoButtons.get().record();
            }
        });

        mainPanel.add(this.horizontalSplit.get(), BorderLayout.CENTER);

        frame.getContentPane().add(JStatusBar.getMainSystemStatusBar(), BorderLayout.SOUTH);
        frame.getContentPane().add(toolBarMainPanel, BorderLayout.CENTER);

        JStatusBar.getMainSystemStatusBar().setParentWindow(frame);
        // Shows the title and version for 1000 ms.
        JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(APPLICATION_TITLE + "  V" + VERSION, 1000);

        frame.setIconImage(branding.getCorporateIconImage());
        frame.setTitle(APPLICATION_TITLE);

        frame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ev) {
                // Only normal-state sizes are stored, so maximizing does not overwrite the saved
                // size.
                if (frame.getExtendedState() == JFrame.NORMAL) {
                    Dimension size = frame.getSize();
                    properties.width.set(size.width);
                    properties.height.set(size.height);
                }
            }

            @Override
            public void componentMoved(ComponentEvent ev) {
                // The old stored position becomes the previous location before the new one is
                // stored.
                setPreviousLocation(new Point(properties.left.get(), properties.top.get()));
                Point l = frame.getLocation();
                properties.top.set(l.y);
                properties.left.set(l.x);
            }
        });

        frame.addWindowStateListener(new WindowAdapter() {
            @Override
            public void windowStateChanged(final WindowEvent ev) {
                // Maximizing moves the frame, so componentMoved has already stored the maximized
                // position; this puts back the one saved just before it.
                if (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                    if (getPreviousLocation() != null) {
                        properties.left.set(getPreviousLocation().x);
                        properties.top.set(getPreviousLocation().y);
                        setPreviousLocation(null);
                    }
                    properties.maximized.set(true);
                } else {
                    properties.maximized.set(false);
                }
            }
        });
    }

    /**
     * Binds Ctrl plus the key, anywhere in the focused window, to the action; a new Object as key
     * keeps each binding separate.
     */
    private static void bindKey(int keyCode, Action action) {
        Object key = new Object();
        frame.getRootPane().getInputMap(
                JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, KeyEvent.CTRL_DOWN_MASK), key);
        frame.getRootPane().getActionMap().put(key, action);
    }

    private JLabel makeLogo() {
        JLabel corporateLogo = new JLabel(branding.getCorporateLogoIcon());
        corporateLogo.setHorizontalAlignment(SwingConstants.LEFT);
        return corporateLogo;
    }

    /**
     * Lazy read-only text area with line wrap; setConnected(false) clears it.
     */
    private JTextArea getSiteInfo() {
        if (siteInfo == null) {
            siteInfo = new JTextArea();
            siteInfo.setEditable(false);
            siteInfo.setLineWrap(true);
            siteInfo.setBackground(Color.white);
            siteInfo.setForeground(Color.black);
        }
        return siteInfo;
    }

    JObserverSiteInfoPanel getSiteInfoTab() {
        if (siteInfoTab == null) {
            siteInfoTab = new JObserverSiteInfoPanel();
        }
        return siteInfoTab;
    }

    JObserverSitePlanPanel getSitePlanTab() {
        if (sitePlanTab == null) {
            sitePlanTab = new JObserverSitePlanPanel();
        }
        return sitePlanTab;
    }

    /**
     * This method initializes jTabbedPane
     * 
     * @return javax.swing.JTabbedPane
     */
    private JTabbedPane makeJTabbedPane() {
        // Only the live viewer tab exists at first, at index 0, which other code selects and
        // keeps.
        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

        JPanel viewerPanel = new JPanel(new BorderLayout());
        viewerPanel.add(viewer, BorderLayout.CENTER);

        jTabbedPane.add(LIVE, viewerPanel);
        jTabbedPane.setSelectedIndex(0);
        // Tab changes are handled by JTabbedPaneChangeHandler.
        jTabbedPane.addChangeListener(new JTabbedPaneChangeHandler(this));

        return jTabbedPane;
    }

    /**
     * Both event buttons start disabled and never take focus.
     */
    private static JButton makeGoToNextEventButton() {
        JButton gotoNextEventButton = new JButton();
        gotoNextEventButton.setIcon(new NextEventIcon(true));
        gotoNextEventButton.setDisabledIcon(new NextEventIcon(false));
        gotoNextEventButton.setToolTipText(GO_TO_NEXT_EVENT_TOOLTIP);
        gotoNextEventButton.setEnabled(false);
        gotoNextEventButton.setFocusable(false);
        return gotoNextEventButton;
    }

	private static JButton makeGoToPreviousEventButton() {
		JButton gotoPreviousEventButton = new JButton();
		gotoPreviousEventButton.setIcon(new PreviousEventIcon(true));
		gotoPreviousEventButton.setDisabledIcon(new PreviousEventIcon(false));
		gotoPreviousEventButton.setToolTipText(GO_TO_PREVIOUS_EVENT_TOOLTIP);
		gotoPreviousEventButton.setEnabled(false);
		gotoPreviousEventButton.setFocusable(false);
		return gotoPreviousEventButton;
	}

	/**
	 * Builds the keyboard for _keyboardSetting; any value other than 1, 2 or 3 throws
	 * IllegalStateException.
	 */
	private Keyboard createKeyboard() {
		switch (_keyboardSetting) {
		case 1:
			return createFullKeyboard(properties.liveKeysVisible.get());
		case 2:
			return createVideoLogKeyboard();
		case 3:
			return createLocalReplayKeyboard();
		default:
			throw new IllegalStateException("Unknown keyboard type: " + _keyboardSetting);
		}
	}

	/**
	 * Recording is offered only when downloads are allowed and no local video is open.
	 */
	private boolean shouldShowRecordButton() {
		return !properties.disableVideoDownloads.get() && !isInReplayServer;
	}

	/**
	 * Two columns: video buttons, layout, transcode cards, audio and, when live keys are shown,
	 * date chooser and event buttons on the left; pan and tilt, aux and preset telemetry on the
	 * right. The panel starts hidden with a preferred height of 100.
	 */
	private Keyboard createFullKeyboard(boolean liveKeysVisible) {
		JPanel keyboardPanel = new JPanelNoMinimumSize(new GridLayout(1, 2, 20, 0));

		JPanel column1 = new JPanel(new GridBagLayout());
		JPanel column2 = new JPanel(new GridLayout(1, 3, 5, 0));

		JPanel audio = new JPanel(new GridBagLayout());
		JPanel time = new JPanel(new GridBagLayout());
		JPanel events = new JPanel(new GridLayout(1, 4));

		videoButtons.get().setShowLiveButton(true);
		videoButtons.get().setRecordButtonVisible(shouldShowRecordButton() && properties.showVideoRecordButton.get());

		videoButtons.get().validate();
		if (!liveKeysVisible) {
			videoButtons.get().onlyShowLiveButton();
		}

		column1.add(videoButtons.get(), new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5),
				0, 0));

		// The full keyboard lifts any playback layout limit.
		layoutComboBox.limitOptions(null);
		column1.add(layoutComboBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0,
				5), 0, 0));

		column1.add(transcodePanel, new GridBagConstraints(0, 2, 1, 2, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));

		audio.add(audioSelector, new GridBagConstraints(0, 0, 2, 1, 2.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		audio
				.add(audioTransmitButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
						0, 0));
		column1.add(audio, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		if (liveKeysVisible) {
			time.add(dateChooserDropDown.component, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
					new Insets(0, 0, 0, 0), 0, 0));
			column1.add(time, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			events.add(gotoNextEventButton);
			events.add(gotoPreviousEventButton);
			events.add(showHideEventsButton);
			events.add(downloadDialogButton);
			column1.add(events, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}

		keyboardPanel.add(column1);

		column2.add(panAndTiltButtons);
		column2.add(auxTelemetryButtons);
		column2.add(telemetryPresetButtonGrid);
		keyboardPanel.add(column2);
		keyboardPanel.setPreferredSize(new Dimension(0, 100));
		keyboardPanel.setVisible(false);
		return new Keyboard(keyboardPanel, Option.none());
	}

	/**
	 * Two cards: live shows resolution and image format, replay the transcode chooser. A viewer
	 * state change into LIVE shows the live card and one out of LIVE the replay card; changes
	 * between other states leave the card alone.
	 */
	private JPanel makeTranscodePanel() {
		final JPanel transcodePanel = new JPanel();
		final CardLayout cards = new CardLayout();
		JPanel live = new JPanel(new GridBagLayout());
		JPanel replay = new JPanel(new GridBagLayout());

		live.add(resolutionToggle, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		live.add(imageFormatButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

		replay.add(transcodeComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0,
				5), 0, 0));
		replay.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
				0));

		transcodePanel.setLayout(cards);
		transcodePanel.add(live, LIVE);
		transcodePanel.add(replay, REPLAY);

		controlSet.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(final PropertyChangeEvent event) {
				if (ViewerProperties.state.matches(event)) {
					if (ViewerProperties.state.newValue(event).some().equals(uk.org.minerio.swing.State.LIVE)) {
						cards.show(transcodePanel, LIVE);
					} else if (ViewerProperties.state.oldValue(event).some().equals(uk.org.minerio.swing.State.LIVE)) {
						cards.show(transcodePanel, REPLAY);
					}
				}
			}
		});

		return transcodePanel;
	}

	/**
	 * Video-log keyboard: video buttons left of a new time slider, without live or record buttons;
	 * the old slider is unbound first.
	 */
	private Keyboard createVideoLogKeyboard() {
		final JPanel keyboardPanel = new JPanelNoMinimumSize(new BorderLayout());

		videoButtons.get().setShowLiveButton(false);
		videoButtons.get().setRecordButtonVisible(false);
		videoButtons.get().validate();
		if (timeSlider != null) {
			timeSlider.get().setControlSet(null);
		}
		timeSlider = EDT.create(makeTimeSlider());

		keyboardPanel.add(timeSlider.get(), BorderLayout.CENTER);
		keyboardPanel.add(videoButtons.get(), BorderLayout.WEST);

		return new Keyboard(keyboardPanel, Option.some(timeSlider.get()));
	}

	/**
	 * Local-replay keyboard: video buttons, event buttons, audio and layout in the top row, time
	 * slider and date chooser below, with the layout combo limited to the playback maximum.
	 */
	private Keyboard createLocalReplayKeyboard() {
		final JPanel retPanel = new JPanelNoMinimumSize(new GridBagLayout());

		final JPanel events = new JPanel(new GridLayout(1, 4));
		// A Swing component has one parent, so adding these buttons here takes them out of the
		// previous keyboard's panel.
		events.add(gotoNextEventButton);
		events.add(gotoPreviousEventButton);
		events.add(showHideEventsButton);
		events.add(downloadDialogButton);

		videoButtons.get().setRecordButtonVisible(false);
		videoButtons.get().setShowLiveButton(false);
		retPanel.add(videoButtons.get(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4),
				0, 0));
		retPanel.add(events, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));
		retPanel.add(audioSelector, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));
		final String maxLayout = properties.maxLayoutInPlayback.get();
		layoutComboBox.limitOptions(maxLayout);
		retPanel.add(layoutComboBox, new GridBagConstraints(3, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 4, 4), 0, 0));

		if (timeSlider != null) {
			timeSlider.get().setControlSet(null);
		}

		timeSlider = EDT.create(makeTimeSlider());
		retPanel.add(timeSlider.get(), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0,
				0));
		retPanel.add(dateChooserDropDown.component, new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 4, 4), 0, 0));

		return new Keyboard(retPanel, Option.some(timeSlider.get()));
	}

	/**
	 * Lazy camera list that allows dragging and hides disconnected cameras.
	 */
	private JCameraList getJCameraList() {
		if (cameraList == null) {
			cameraList = EDT.create(new JCameraList());
			cameraList.get().setDragEnabled(true);
			cameraList.get().setShowDisconnectedCameras(false);
		}
		return cameraList.get();
	}

	/**
	 * Lazy replay panel: the camera list above a Close Video button.
	 */
	private JPanel getReplayPanel() {
		if (replayPanel == null) {
			replayPanel = new JPanel(new BorderLayout());
			replayPanel.add(getJCameraList(), BorderLayout.CENTER);

			JButton endReplaySession = new JButton(CLOSE_VIDEO);
			endReplaySession.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent ev) {
					closeVideo();
				}
			});
			replayPanel.add(endReplaySession, BorderLayout.SOUTH);
		}
		return replayPanel;
	}

	/**
	 * Ends local playback: stops the server, hides Export, restores the title font and forgets the
	 * layout to restore.
	 */
	private void closeVideo() {
		disconnectFromReplayServer();
		export.setVisible(false);
		resetTitleBarFontSize();
		lastLiveLayout = -1;
		JViewer.isPARFile = false;
	}

	/**
	 * Configures the root logger so other libraries' output is captured too: when file logging is
	 * on, two rolling files of up to 2048 KB with 3 backups, about 8 MB each, plus console output.
	 * ERROR messages reach both the stdout and stderr appenders.
	 */
	private Logger makeLog() {
		/*
		 * Using the root logger so that output from other libraries is also captured...
		 */
		final Logger observerLog = Logger.getRootLogger();
		observerLog.setLevel(Level.DEBUG);
		final PatternLayout plc = new PatternLayout("%d{DATE} %p - %m%n");
		final PatternLayout plf = new PatternLayout("%d{DATE} %p [%t] - %m%n");

		if (_logToFile) {
			try {
				// A failure to open a file appender is only logged and the next appender is still
				// tried.
				final RollingFileAppender filelog = new RollingFileAppender(plf, logLocation().toString(), true);
				filelog.setMaxBackupIndex(3);
				filelog.setMaxFileSize("2048KB");
				filelog.setThreshold(Level.DEBUG);
				observerLog.addAppender(filelog);
			} catch (final IllegalArgumentException e) {
				Logger.getLogger(getClass()).error("", e);
			} catch (final IOException e) {
				Logger.getLogger(getClass()).error("", e);
			}
			try {
				final RollingFileAppender errorLog = new RollingFileAppender(plf, errorLogLocation().toString(), true);
				errorLog.setMaxBackupIndex(3);
				errorLog.setMaxFileSize("2048KB");
				errorLog.setThreshold(Level.ERROR);
				observerLog.addAppender(errorLog);
			} catch (final IllegalArgumentException e) {
				Logger.getLogger(getClass()).error("", e);
			} catch (final IOException e) {
				Logger.getLogger(getClass()).error("", e);
			}
		}

		Level consoleLogLevel = Level.INFO;

		// Development and snapshot builds log DEBUG to the console; others log INFO.
		if (VERSION.equals("0.0.0-dev") || VERSION.endsWith("SNAPSHOT")) {
			consoleLogLevel = Level.DEBUG;
		}

		final ConsoleAppender stdoutlog = new ConsoleAppender(plc, "System.out");
		stdoutlog.setThreshold(consoleLogLevel);
		observerLog.addAppender(stdoutlog);

		final ConsoleAppender stderrlog = new ConsoleAppender(plc, "System.err");
		stderrlog.setThreshold(Level.ERROR);
		observerLog.addAppender(stderrlog);

		return observerLog;
	}

	/**
	 * Same folder as settingsDirectory; the gather-log-files item reads these paths.
	 */
	static File logLocation() {
		return new File(PlatformUtilities.getUserApplicationDataFolder("ObserVer"), "observer.log");
	}

	static File errorLogLocation() {
		return new File(PlatformUtilities.getUserApplicationDataFolder("ObserVer"), "observerError.log");
	}

	/**
	 * The map handler follows site tree selection and uses the tabbed pane.
	 */
	private DMMapHandler makeMapHandler() {
		final DMMapHandler mapHandler = new DMMapHandler(frame);
		mapHandler.setControlSet(controlSet);
		mapHandler.setJTabbedPane(tabbedPane.get());
		JSiteTreePanel.getJSiteTree().addTreeSelectionListener(mapHandler);
		return mapHandler;
	}

	private JDashboardHandler makeDashboardHandler() {
		final JDashboardHandler dashHandler = new JDashboardHandler(controlSet, frame, settingsDirectory);
		dashHandler.setControlSet(controlSet);
		return dashHandler;
	}

	/**
	 * Connects the viewer to the local replay server when its thread is alive; otherwise nothing
	 * happens. The host is this machine's address with the replay port, or the loopback address
	 * when that lookup fails. It swaps keyboard and left panel, then in the background points the
	 * viewer at the server and plays the first listed camera, or camera 1 when the list is empty.
	 */
	private void connectToReplayServer(final int keyboard) {
		Host replayServerAddress;
		try {
			replayServerAddress = Hosts.fromString(InetAddress.getLocalHost().getHostAddress() + ':' + replayServerPort);
		} catch (UnknownHostException e1) {
			log.error("Unable to get localhost address", e1);
			replayServerAddress = Hosts.fromString("127.0.0.1:" + replayServerPort);
		}
		final ReplayServerThread cached = replayServerThread;
		if ((cached != null) && cached.isAlive()) {
			setKeyboard(keyboard);
			final Host finalReplayServerAddress = replayServerAddress;

			JSiteTreePanel.getJSiteTree().clearSelection();
			getJCameraList().setControlSet(controlSet);
			// With a visible embedded map, the map split is rebuilt with the replay panel on top
			// instead.
			if (mapEmbedded && mapVisible) {
				addMapToLeftOfSplit(true);
			} else {
				leftOfSplit.remove(getJSiteTreePanel());
				leftOfSplit.add(getReplayPanel(), BorderLayout.CENTER);
				leftOfSplit.repaint();
			}

			// Stored host data for the replay address is deleted before reconnecting.
			HostData.deleteHostData(finalReplayServerAddress);
			new Worker() {
				@Override
				public void doInBackground() {
					getJViewer().disconnect();
					isInReplayServer = true;
					try {
						// The site tree's default site becomes the PAR file device; failures are
						// only logged.
						MineRioObserVer.this.siteTree.defaultSite = MineRioObserVer.this.createParFileDevice();
					} catch (Exception e) {
						Logger.getLogger(MineRioObserVer.class).error("", e);
					}

					getJViewer().setHost(Option.some(finalReplayServerAddress));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							delayedRefreshMapPanel();
							centerEmbeddedMapScrollbars();

							if (getJCameraList().getModel().getSize() > 0) {
								final Camera camera = (Camera) (getJCameraList().getModel().getElementAt(0));
								new Worker() {
									@Override
									public void doInBackground() {
										getJViewer().setCamera(camera.getChannel());
										getJViewer().setJulianTime(1);
										getJViewer().play();
									}
								}.execute();
							} else {
								new Worker() {
									@Override
									public void doInBackground() {
										getJViewer().setCamera(1); // Just try camera 1
										getJViewer().setJulianTime(1);
										getJViewer().play();
									}
								}.execute();
							}
						}
					});
				}
			}.execute();

			// Video-log sessions, keyboard 2, keep Export hidden; others show it unless downloads
			// are disabled.
			if (keyboard != 2) {
				export.setVisible(!properties.disableVideoDownloads.get());
			}
		}
	}

	/**
	 * Disconnects the viewer and stops any existing server, then stores a new thread for the
	 * parameters, or null; the port follows the new parameters.
	 */
	private void setReplayServerThread(final ReplayServerParameters rsp) {
		final ReplayServerThread cached = replayServerThread;
		if (cached != null) {
			viewer.disconnect();
			cached.stopServer();
		}
		replayServerThread = rsp == null ? null : new ReplayServerThread(rsp);
		if (rsp != null)
			replayServerPort = rsp.getPort();
	}

	/**
	 * Stops any current replay, then creates the new server in a worker. Afterwards it shows a
	 * launch dialog, polls every 1 ms while the server is not started or still importing, picks
	 * keyboard 2 for video-log files and 3 otherwise, connects, and starts the time slider over
	 * the index's first to last data time with its UTC offset.
	 */
	void handleReplayServerConnection(final ReplayServerParameters rsp) {
		disconnectFromReplayServer();
		new Worker() {
			@Override
			public void doInBackground() {
				setReplayServerThread(rsp);
			}

			@Override
			public void afterDone() {
				final ReplayServerThread localReplayServerThread = replayServerThread;
				if (localReplayServerThread == null)
					return;

				new LaunchingReplayServerDialog(frame, localReplayServerThread).setVisible(true);

				// Wait while the server is still preparing its index
				while ((localReplayServerThread.getStatus() == ReplayServerThread.STATUS_NOT_STARTED)
						|| (localReplayServerThread.getStatus() == ReplayServerThread.STATUS_IMPORTING_VIDEO)) {
					try {
						Thread.sleep(1);
					} catch (final InterruptedException exception) {
						// Try again
					}
				}
				int keyboard = 3;

				if (localReplayServerThread.isVideoLogFile()) {
					keyboard = 2;
				}

				final long start = localReplayServerThread.getIndex().getFirstDataTime();
				final long end = localReplayServerThread.getIndex().getLastDataTime();
				int offset;

				try {
					// A failure to read the offset becomes a RuntimeException.
					offset = localReplayServerThread.getIndex().getFirstUTCOffset();
				} catch (final IOException e) {
					throw new RuntimeException(e);
				}

				// Double-click spot mode stays on except for video-log files.
				viewer.setSpotModeOnDoubleClick(!localReplayServerThread.isVideoLogFile());
				connectToReplayServer(keyboard);

				if (timeSlider != null) {
					timeSlider.get().start(start, end, offset, localReplayServerThread.isVideoLogFile());
				}

			}
		}.execute();
	}

	/**
	 * Stops the server in the background and, only when the camera list is bound to this control
	 * set, restores the live left panel, re-embeds a visible embedded map and returns to the full
	 * keyboard. Export is hidden and the default site cleared in every case.
	 */
	private void disconnectFromReplayServer() {
		new Worker() {
			@Override
			public void doInBackground() {
				stopReplayServer();
			}
		}.execute();
		viewer.setSpotModeOnDoubleClick(true);
		isInReplayServer = false;
		if ((getJCameraList() != null) && (getJCameraList().getControlSet() == controlSet)) {
			getJCameraList().setControlSet(null);
			// Read before removeMapFromLeftOfSplit, which clears mapEmbedded when it re-shows the
			// dialog.
			final boolean needToReEmbed = mapEmbedded;
			removeMapFromLeftOfSplit(false, mapVisible);
			leftOfSplit.removeAll();
			leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
			leftOfSplit.add(siteTreePanel.get(), BorderLayout.CENTER);
			leftOfSplit.revalidate();
			leftOfSplit.repaint();
			if (mapVisible && needToReEmbed) {
				addMapToLeftOfSplit(false);
			}
			setKeyboard(1);
		}
		export.setVisible(false);
		siteTree.defaultSite = null;
	}

    /**
     * Only a live server thread is stopped.
     */
    public void stopReplayServer()
    {
        if (replayServerThread != null && replayServerThread.isAlive())
        {
            setReplayServerThread(null);
        }
    }

    void setTelemetryAutoHide(boolean b)
    {
        // 3: hide the telemetry controls automatically, 2: keep them available
        final int policy = b ? 3 : 2;
        panAndTiltButtons.setAutoHidePolicy(policy);
        telemetryPresetButtonGrid.setAutoHidePolicy(policy);
        auxTelemetryButtons.setAutoHidePolicy(policy);
    }

    /**
     * Adjusts the UI to the connection state. Disconnecting restores the idle image, clears site
     * info, removes the extra tabs, unselects the events toggle and resets transcoding; in both
     * cases the keyboard menu item, keyboard panel, browser item, titles and active-position
     * selection follow the flag.
     */
    void setConnected(boolean flag)
    {
        if (flag)
        {
            viewer.setIdleImage((Image)null);
        }
        else
        {
            viewer.setIdleImage(branding.getIdleImageUrl());
            getSiteInfo().setText("");
            tabbedPane.get().setTitleAt(0, LIVE);
            tabbedPane.get().setSelectedIndex(0);

            if (getSiteInfoTab() != null)
            {
                tabbedPane.get().remove(getSiteInfoTab());
            }

            if (getSitePlanTab() != null)
            {
                tabbedPane.get().remove(getSitePlanTab());
            }

            if (eventDBPanel != null)
            {
                tabbedPane.get().remove(getJEventDBPanel());
            }

            showHideEventsButton.setSelected(false);
            transcodeComboBox.setSelectedItem(TranscodeProfiles.DEFAULTS);
        }

        viewKeyboard.get().setVisible(flag);
        // The keyboard shows only when connected and its menu item is checked.
        keyboard.get().panel.setVisible(flag && viewKeyboard.get().isSelected());
        configureViaBrowser.setVisible(flag);
        viewer.getTitleSettings().setTitlesAreVisible(flag);
        viewer.setSelectActivePosition(flag);
    }

    /**
     * Replaces the embedded data dialog when its statistics setting no longer matches its class,
     * and does nothing if it was never built. A visible dialog is disposed and its replacement
     * shown with the comment listener added again.
     */
    private void resetEmbeddedDataDialog()
    {
        if (embeddedData != null)
        {
            final boolean statsEnabled = properties.enableEmbeddedDataWithStats.get().booleanValue();
            final boolean statsInstantiated = getEmbeddedDataDialog() instanceof EmbeddedDataDialogWithStats;

            if ((!statsEnabled && statsInstantiated) || (statsEnabled && !statsInstantiated))
            {
                final boolean isVisible = getEmbeddedDataDialog().isVisible();
                viewer.removeCommentListener(getEmbeddedDataCommentListener());

                if (isVisible)
                {
                    getEmbeddedDataDialog().setVisible(false);
                    getEmbeddedDataDialog().dispose();
                }

                embeddedData = null;
                getEmbeddedDataDialog(); // re-initialise

                if (isVisible)
                {
                    viewer.addCommentListener(getEmbeddedDataCommentListener());
                    getEmbeddedDataDialog().setVisible(true);
                }
            }
        }
    }

    /**
     * Builds the embedded data dialog once, as the statistics or plain variant, each with bounds
     * and on-top state from its own set of properties and bound to the control set.
     */
    private MineRioDialog getEmbeddedDataDialog()
    {
        if (embeddedData == null)
        {
            if (properties.enableEmbeddedDataWithStats.get().booleanValue())
            {
                embeddedData = new EmbeddedDataDialogWithStats(frame,
                                                               properties.embeddedDataStatsLeft.get().intValue(),
                                                               properties.embeddedDataStatsTop.get().intValue(),
                                                               properties.embeddedDataStatsWidth.get().intValue(),
                                                               properties.embeddedDataStatsHeight.get().intValue(),
                                                               controlSet);

                ((EmbeddedDataDialogWithStats)embeddedData).setBottomSplitLocation
                    (properties.embeddedDataStatsBottomSplit.get().intValue());

                ((EmbeddedDataDialogWithStats)embeddedData).setTopSplitLocation
                    (properties.embeddedDataStatsTopSplit.get().intValue());

                embeddedData.setAlwaysOnTop(properties.embeddedDataStatsAlwaysOnTop.get().booleanValue());
                ((MineRioControl)embeddedData).setControlSet(controlSet);
            }
            else
            {
                embeddedData = new EmbeddedDataDialog(frame,
                                                      properties.embeddedDataLeft.get().intValue(),
                                                      properties.embeddedDataTop.get().intValue(),
                                                      properties.embeddedDataWidth.get().intValue(),
                                                      properties.embeddedDataHeight.get().intValue());

                embeddedData.setAlwaysOnTop(properties.embeddedDataAlwaysOnTop.get().booleanValue());
                ((EmbeddedDataDialog)embeddedData).setTextInImage(false);
                ((MineRioControl)embeddedData).setControlSet(controlSet);
            }
        }

        return embeddedData;
    }

    /**
     * Embedded text dialog: the plain dialog class with text in the image turned on.
     */
    private MineRioDialog getEmbeddedTextDialog()
    {
        if (embeddedText == null)
        {
            embeddedText = new EmbeddedDataDialog(frame,
                                                  properties.embeddedTextLeft.get().intValue(),
                                                  properties.embeddedTextTop.get().intValue(),
                                                  properties.embeddedTextWidth.get().intValue(),
                                                  properties.embeddedTextHeight.get().intValue());

            embeddedText.setAlwaysOnTop(properties.embeddedTextAlwaysOnTop.get().booleanValue());
            ((EmbeddedDataDialog)embeddedText).setTextInImage(true);
            ((MineRioControl)embeddedText).setControlSet(controlSet);
        }

        return embeddedText;
    }

    /**
     * The data dialog is also its comment listener; it is built first if needed.
     */
    private CommentListener getEmbeddedDataCommentListener()
    {
        if (embeddedData == null)
        {
            getEmbeddedDataDialog();
        }

        return (CommentListener)embeddedData;
    }

    /**
     * Returns the properties file only if it exists, so a first run keeps the defaults.
     */
    @Nullable
    private File getPropertiesFileLocation()
    {
        if (observerProperties.exists())
        {
            return observerProperties;
        }

        return null;
    }

    /**
     * Loads observer.properties when present; a read failure is logged and the current values
     * stay.
     */
    private void loadProperties()
    {
        try
        {
            final File file = getPropertiesFileLocation();

            if (file != null)
            {
                log.info("Using properties file at location: " + file.getAbsolutePath());
                final FileInputStream f = new FileInputStream(file);
                properties.load(f);
                f.close();
            }
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass()).error("", ex);
            MineRioLog.logError(MineRioObserVer.class, "Unable to load properties file", ex);
        }
    }

    /**
     * Copies device defaults and the bounds and on-top state of each dialog already built into
     * properties, then writes observer.properties and profiles.xml, creating their folder if
     * needed. Dialogs never built keep their stored values.
     */
    private void storeProperties()
    {
        final MineRioDeviceDefaults mineRioDeviceDefaults = MineRioDeviceDefaults.getImageServerDefaults();
        properties.defaultBandwidth.set(mineRioDeviceDefaults.getBandwidth());
        properties.defaultImageFormat.set(mineRioDeviceDefaults.getImageFormat());
        properties.defaultSingleScreenResolution.set(mineRioDeviceDefaults.getSingleScreenResolution());
        properties.defaultQuadResolution.set(mineRioDeviceDefaults.getQuadResolution());
        properties.defaultSixWayResolution.set(mineRioDeviceDefaults.getSixWayResolution());
        properties.defaultNwayResolution.set(mineRioDeviceDefaults.getNWayResolution());
        properties.defaultReplayResolution.set(mineRioDeviceDefaults.getReplayResolution());
        properties.defaultMultiMode.set(mineRioDeviceDefaults.getMultiMode());
        properties.defaultShowDisconnectedCameras.set(mineRioDeviceDefaults.getShowDisconnectedCameras());
        properties.defaultAlwaysShowTelemetryControls.set(mineRioDeviceDefaults.getAlwaysShowTelemetryControls());
        properties.defaultStartCamera.set(mineRioDeviceDefaults.getStartCam());
        properties.defaultWanMode.set(mineRioDeviceDefaults.getWanMode());
        properties.remoteEventListVisible.set(viewRemoteEventList.isSelected());

        if (eventDBPanel != null)
        {
            properties.selectedEventsView.set(getJEventDBPanel().getCurrentViewName());
        }

        if (activityLog != null)
        {
            properties.activityLogAlwaysOnTop.set(activityLog.isAlwaysOnTop());
        }

        if (embeddedData != null)
        {
            final Rectangle rD = getEmbeddedDataDialog().getBounds();

            // Bounds go to the plain or statistics property set, matching the dialog's current
            // class.
            if (embeddedData instanceof EmbeddedDataDialog)
            {
                properties.embeddedDataAlwaysOnTop.set(embeddedData.isAlwaysOnTop());
                properties.embeddedDataWidth.set(rD.width);
                properties.embeddedDataHeight.set(rD.height);
                properties.embeddedDataTop.set(rD.y);
                properties.embeddedDataLeft.set(rD.x);
            }
            else
            {
                properties.embeddedDataStatsAlwaysOnTop.set(embeddedData.isAlwaysOnTop());
                properties.embeddedDataStatsWidth.set(rD.width);
                properties.embeddedDataStatsHeight.set(rD.height);
                properties.embeddedDataStatsTop.set(rD.y);
                properties.embeddedDataStatsLeft.set(rD.x);
                properties.embeddedDataStatsTopSplit.set(((EmbeddedDataDialogWithStats)getEmbeddedDataDialog()).getTopSplitLocation());
                properties.embeddedDataStatsBottomSplit.set(((EmbeddedDataDialogWithStats)getEmbeddedDataDialog()).getBottomSplitLocation());
            }
        }

        if (embeddedText != null)
        {
            final Rectangle rT = getEmbeddedTextDialog().getBounds();
            properties.embeddedTextAlwaysOnTop.set(embeddedText.isAlwaysOnTop());
            properties.embeddedTextWidth.set(rT.width);
            properties.embeddedTextHeight.set(rT.height);
            properties.embeddedTextTop.set(rT.y);
            properties.embeddedTextLeft.set(rT.x);
        }

        if (activityLog != null)
        {
            final Rectangle al = activityLog.getBounds();
            properties.activityLogAlwaysOnTop.set(activityLog.isAlwaysOnTop());
            properties.activityLogWidth.set(al.width);
            properties.activityLogHeight.set(al.height);
            properties.activityLogTop.set(al.y);
            properties.activityLogLeft.set(al.x);
        }

        // Checked without creating first, so a never-opened sequence dialog is not built just to
        // save it.
        if (getSeqDialog(false) != null)
        {
            final Rectangle r = getSeqDialog(true).getBounds();
            properties.sequenceDialogTop.set(r.y);
            properties.sequenceDialogLeft.set(r.x);
            properties.sequenceDialogHeight.set(r.height);
            properties.sequenceDialogWidth.set(r.width);
            properties.sequenceDialogAlwaysOnTop.set(getSeqDialog(true).isAlwaysOnTop());
            properties.displayPresetDirectory.set(((JNewSequencePanel)getSeqDialog(true).getMainPanel()).getPresetDirectory());
        }

        try
        {
            final File parentDirectory = observerProperties.getParentFile();

            if (!parentDirectory.exists() && !parentDirectory.mkdirs()) {
                Logger.getLogger(getClass()).error(" Cannot create the directory " + parentDirectory + "; File.mkdirs() failed.");
            }
            final FileOutputStream fos = new FileOutputStream(observerProperties);
            properties.store(fos, null);
            fos.close();

            if (!profilesXML.getParentFile().exists() && !profilesXML.getParentFile().mkdirs())
            {
                log.warn("Could not make " + profilesXML.getParentFile());
            }
            getTranscodeProfiles().storeToXML(new FileOutputStream(profilesXML));
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass()).error("", ex);
            MineRioLog.logError(MineRioObserVer.class, "Unable to save properties file", ex);
        }
    }

    /**
     * Pushes properties into the frame, viewer, controls, device defaults and JVM proxy settings,
     * and loads transcode profiles; runs at start-up and after each options dialog.
     */
    private void applyProperties()
    {
        // Geometry is applied unless the frame is showing and maximized. If any corner of the
        // stored rectangle is off screen, the location is not applied and the size is capped to
        // the screen, so a stored width of 2000 on a 1920 pixel screen becomes 1920.
        if (!frame.isVisible() || !properties.maximized.get().booleanValue())
        {
            boolean useSetting = true;

            for (int x : new int[] {properties.left.get().intValue(), properties.left.get().intValue() + properties.width.get().intValue()})
            {
                for (int y : new int[] {properties.top.get().intValue(), properties.top.get().intValue() + properties.height.get().intValue()})
                {
                    if (!SwingTools.isLocationInScreenBounds(new Point(x, y)))
                    {
                        useSetting = false;
                    }
                }
            }

            if (useSetting)
            {
                frame.setLocation(properties.left.get().intValue(), properties.top.get().intValue());
                frame.setSize(properties.width.get().intValue(), properties.height.get().intValue());
            }
            else
            {
                // its outside the screen bounds so let's use some
                // different defaults
                final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                frame.setSize(Math.min(screenSize.width, properties.width.get().intValue()),
                              Math.min(screenSize.height, properties.height.get().intValue()));
            }
        }

        if (properties.maximized.get().booleanValue())
        {
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
        }

        MapPanel.geocoder = properties.locationProvider.get();
        JSiteTree.setAlarmPlayPolicy(properties.alarmPlayPolicy.get(), properties.alarmPolicyValue.get().intValue());
        siteTree.setViewCamerasOnlyFromSelectedServer(properties.viewCamerasOnlyFromRequestedServer.get().booleanValue());
        warnAboutTemporaryImageServerOnExit = !properties.noWarnAboutTemporaryImageServerOnExit.get().booleanValue();
        viewer.setBackground(properties.backgroundColor.get());
        viewer.setForeground(properties.foregroundColor.get());
        viewer.setBorderWidth(properties.imagePanelBorderWidth.get().intValue());
        viewer.getTitleSettings().setTitlesShowMillisInPause(properties.showMillisecondsInPause.get().booleanValue());
        viewer.getTitleSettings().setTitlesUse24HourFormat(properties.use24HourTimeFormat.get().booleanValue());
        viewer.getTitleSettings().setHideTimezone(properties.hideTimezone.get().booleanValue());
        viewer.setDrawActiveVMDZones(properties.showVmdActivations.get().booleanValue());
        viewer.setDrawVSDOverlay(properties.showVsdOverlay.get().booleanValue());
        viewer.setDrawPrimitiveGraphics(properties.showGraphicsOverlay.get().booleanValue());
        viewer.setMaintainAspectRatio(properties.maintainAspectRatio.get().booleanValue());
        viewer.setConnectionTimeout(properties.connectionTimeout.get().intValue());
        viewer.setTransmissionTimeout(properties.transmissionTimeout.get().intValue());
        viewer.setFastForwardMultiplier(properties.fastForwardMultiplier.get().intValue());
        viewer.setPlayMode(properties.playWithFrameDrop.get().booleanValue());
        viewer.setFastForwardWithPFrames(properties.fastForwardWithFrames.get().booleanValue());
        viewer.setVMDResolution(properties.defaultVmdResolution.get());

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The sequencer is given to the viewer on the event dispatch thread.
                viewer.setSequencer(getSequencer());
            }
        });

        telemetryPresetButtonGrid.setStoreEnabled(properties.showStorePresetButton.get().booleanValue());
        telemetryPresetButtonGrid.setCommandModeButtonVisible(properties.showRawTelemetryCommandButton.get().booleanValue());

        try
        {
            final File siteFolder = properties.serverDatabaseDirectory.get();

            // On first run the site folder is created and filled from the bundled demo sites zip.
            if (!siteFolder.exists())
            {
                if (siteFolder.mkdir())
                {
                    IO.extractZip(siteFolder, MineRioObserVer.class.getResourceAsStream("Demo Sites.zip"));
                }
                else
                {
                    log.warn("Could not create " + siteFolder);
                }
            }

            JSiteTreePanel.getJSiteTree().setStoredImageServerDirectory(siteFolder);
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass()).error("", ex);
            log.debug("Error processing site folder ", ex);
        }

        final MineRioDeviceDefaults mineRioDeviceDefaults = MineRioDeviceDefaults.getImageServerDefaults();
        mineRioDeviceDefaults.setBandwidth(properties.defaultBandwidth.get().intValue());
        mineRioDeviceDefaults.setImageFormat(properties.defaultImageFormat.get());
        mineRioDeviceDefaults.setSingleScreenResolution(properties.defaultSingleScreenResolution.get());
        mineRioDeviceDefaults.setReplayResolution(properties.defaultReplayResolution.get());
        mineRioDeviceDefaults.setMultiMode(properties.defaultMultiMode.get());
        mineRioDeviceDefaults.setShowDisconnectedCameras(properties.defaultShowDisconnectedCameras.get().booleanValue());
        mineRioDeviceDefaults.setAlwaysShowTelemetryControls(properties.defaultAlwaysShowTelemetryControls.get().booleanValue());
        mineRioDeviceDefaults.setStartCam(properties.defaultStartCamera.get().intValue());
        mineRioDeviceDefaults.setWanMode(properties.defaultWanMode.get().booleanValue());

        if (eventDBPanel != null)
        {
            getJEventDBPanel().setProperties(properties);
        }

        // Re-places the control toolbar when the location setting changed.
        setControlToolbarLocation(properties.commandToolbarLocation.get());

        // Tells the control set about speed units by firing a property change from this object.
        ViewerProperties.dashSpeedUnits.changed(new PropertyFirer()
        {
            @Override
            public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
            {
                controlSet.propertyChange(new PropertyChangeEvent(MineRioObserVer.this, propertyName, oldValue, newValue));
            }
        }, null, properties.speedUnits.get());

        dmMapCommentListener.setGESpeedUnitsId(properties.speedUnits.get());

        final Rectangle r = new Rectangle(properties.activityLogLeft.get().intValue(),
                                          properties.activityLogTop.get().intValue(),
                                          properties.activityLogWidth.get().intValue(),
                                          properties.activityLogHeight.get().intValue());

        activityLog.setBounds(r);
        activityLog.setAlwaysOnTop(properties.activityLogAlwaysOnTop.get().booleanValue());
        videoButtons.get().setRecordButtonVisible(shouldShowRecordButton() && properties.showVideoRecordButton.get().booleanValue());
        downloadDialogButton.setEnabled(!properties.disableVideoDownloads.get().booleanValue());
        // Empty proxy fields, and port 0, clear the JVM-wide HTTP proxy properties instead of
        // setting them.
        setOrClearSystemProperty("http.proxyHost", nullIfEmpty(properties.httpProxy.get()));
        setOrClearSystemProperty("http.proxyPort", nullIf0(String.valueOf(properties.httpProxyPort.get().intValue())));
        setOrClearSystemProperty("http.proxyUser", nullIfEmpty(properties.httpProxyUsername.get()));
        setOrClearSystemProperty("http.proxyPassword", nullIfEmpty(properties.httpProxyPassword.get()));

        try
        {
            final File xml = profilesXML;

            if (xml.exists())
            {
                getTranscodeProfiles().loadFromXML(new FileInputStream(xml));
            }
            else
            {
                // Without profiles.xml two MPEG4 profiles are added; storeProperties later writes
                // them out.
                getTranscodeProfiles().put("MPEG4 Low", "format=mp4&res=low");
                getTranscodeProfiles().put("MPEG4 Medium", "format=mp4&res=med");
            }
        }
        catch (IOException e)
        {
            log.error("Unable to load profiles.xml", e);
        }

        // The advertising address is updated in the background; a lookup failure is ignored.
        new Worker()
        {
            @Override
            protected void doInBackground() throws Exception
            {
                try
                {
                    if (null != jsonServer)
                    {
                        jsonServer.setAdvertisingNetworkAddress(InetAddress.getByName(properties.sitelistAdvertisingNetworkAddress.get()));
                    }
                }
                catch (IOException ignored)
                {
                }
            }
        }.execute();

        getJViewer().getOverlayRenderOptions().setShouldRender(properties.showEmbeddedTextOverlay.get().booleanValue());
        getJViewer().getOverlayRenderOptions().setSingleLineOnly(properties.showSingleLineOnly.get().booleanValue());
        getJViewer().getOverlayRenderOptions().setTruncateCommentCount(properties.truncateCommentCount.get().booleanValue());
    }

    /**
     * A null value removes the property.
     */
    private static void setOrClearSystemProperty(String propertyName, String value)
    {
        if (value == null)
        {
            System.clearProperty(propertyName);
        }
        else
        {
            System.setProperty(propertyName, value);
        }
    }

    /**
     * Null or empty becomes null, so setOrClearSystemProperty clears the property.
     */
    @Nullable
    private static String nullIfEmpty(String s)
    {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * Port text 0 means no port.
     */
    @Nullable
    private static String nullIf0(String s) {
        if (s == null || s.equals("0")) return null;
        return s;
    }

    /**
     * edpSettingsSwap picks which of the two settings objects is current.
     */
    Settings getEdpSettings() {
        return edpSettingsSwap ? getNewEdpSettings() : getOrgEdpSettings();
    }
    /**
     * Stored and logged; the settings getters copy it into their object.
     */
    private void setAcceptanceStrategyFilter(int f) {
        lastDebugFilter = f;
        log.info("Setting debug level on Acceptance strategy to "+f);
    }

    /**
     * Creates the settings once with the site tree and a sequence runner, then refreshes address,
     * port, action and debug filter from properties on every call.
     */
    Settings getOrgEdpSettings() {
        if (settings == null) {
            settings = new Settings(siteTree, loadAndRunSequence());
        }
        settings.setIpAddress(properties.edpAddresses.get());
        settings.setPort(properties.edpPort.get());
        settings.setActionOnEvent(properties.actionOnRemoteEvent.get());
        settings.setDebugFilter(lastDebugFilter);
        return settings;
    }

    private Settings getNewEdpSettings() {
        if (newSettings == null) {
            newSettings = new Settings(siteTree, loadAndRunSequence());
        }
        newSettings.setIpAddress(properties.edpAddresses.get());
        newSettings.setPort(properties.edpPort.get());
        newSettings.setActionOnEvent(properties.actionOnRemoteEvent.get());
        newSettings.setDebugFilter(lastDebugFilter);
        return newSettings;
    }

    private EventDistributionPoint getCurrentEdp() {
        return currentEdp;
    }

    /**
     * Gets the point for the current settings; when it differs from the last one, the login
     * listener is removed, the control set given and the listener added, so it is never registered
     * twice, and currentEdp is updated.
     */
    private EventDistributionPoint getEDP() {
        EventDistributionPoint retEDP = EventDistributionPointFactory.getEdp(getEdpSettings());
        if (currentEdp != retEDP) {
            retEDP.removePropertyChangeListener(propertyChangeHandler);
            retEDP.setControlSet(controlSet);
            retEDP.addPropertyChangeListener(propertyChangeHandler);
            currentEdp = retEDP;
        }
        return retEDP;
    }

    /**
     * Warns about open alarms, asks to confirm when temporary image servers exist, saves
     * properties, then shuts down on three threads: one stops the list server and discovery, one
     * disconnects viewer, site tree and HttpManager and disposes the frame, and one calls
     * System.exit after 10 s.
     */
    private void shutdownAndExit() {
        // Alarms count as open when logged in with an alarm session id.
        if (currentEdp != null && !(!currentEdp.isLoggedIn() || currentEdp.getAlarmSessionId() == null)) {
            // Tell the user that open alarms are left behind
            JOptionPane.showMessageDialog(frame, "Exiting Observer despite there being open alarms.",
                    "Exiting Observer", JOptionPane.INFORMATION_MESSAGE);
        }
        if (warnAboutTemporaryImageServerOnExit && JSiteTreePanel.getJSiteTree().getNumberOfTemporaryImageServers()>0) {
            int result = JOptionPane.showConfirmDialog(frame, CONFIRM_EXIT, CONFIRM, JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) {
                // Bale out because they have changed their minds
                return;
            }
        }
        storeProperties();

        // We shutdown in multiple threads to avoid 'stalling' somewhere in the whole shutdown process
        // If it stalls anywhere the still running threads will ensure it does shutdown.
        new Thread() {
            public void run() {
                // Stop the various servers
                if (jsonServer != null) jsonServer.stopSiteListServer();
                siteTree.stopDeviceServiceDiscovery();
            }
        }.start();

        new Thread() {
            public void run() {
                // This thread ensures the whole shutdown process takes a maximum of ten seconds
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Logger.getLogger(getClass()).error("",e);
                }
                System.exit(0);
            }
        }.start();

        new Thread() {
            public void run() {
                try {
                    // We close the Jviewer down first
                    getJViewer().setRecordVideoLogEnabled(false);
                    getJViewer().disconnect();

                    // Disconnect the site tree from all devices on the EDT
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            siteTreePanel.get().disconnectFromAll();
                        }
                    });

                    // Shut down and then stop the Http manager
                    HttpManager.getInstance().shutdown();
                    HttpManager.getInstance().stop();
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        frame.dispose();
                    }
                });

            }
        }.start();
    }

    private Point getPreviousLocation() {
        return previousLocation;
    }

    private void setPreviousLocation(Point pl) {
        previousLocation=pl;
    }

    /**
     * Relays dialog created on demand and bound to the control set.
     */
    private JRelaysDialog getRelaysDialog() {
        if (relaysDialog == null) {
            relaysDialog = new JRelaysDialog(frame, true);
            relaysDialog.setControlSet(controlSet);
        }
        return relaysDialog;
    }

    /**
     * Detaches the close listener and disposes the window.
     */
    private void clearRelays() {

        if (relays != null) {
            relays.removeWindowListener(relaysHandler);
            relays.dispose();
            relays = null;
        }
    }

    private void clearRelaysDialog() {
        if (relaysDialog != null) {
            relaysDialog.setControlSet(null);
            relaysDialog=null;
        }
        clearRelays();
    }

    /**
     * JDialog taken from the relays dialog and cached until cleared.
     */
    private JDialog getRelays() {
        if (relays == null) {
            relays = getRelaysDialog().getDialog();
        }
        return relays;
    }


    /**
     * Blanking image loaded on first use from the file named in branding properties.
     */
    JComponent getBlankingImage() {
        if (blankingImage==null) {
            blankingImage = new JImage(MineRioBrandingHelper.getProperties().getProperty("BLANKING_IMAGE_FILE"));
        }
        return blankingImage;
    }


    /**
     * A malformed address is only logged.
     */
    private static void openNativeBrowserTo(String url) {
        try {
            Desktop.browse(new URL(url));
        } catch (MalformedURLException ex) {
            MineRioLog.logError(MineRioObserVer.class, "Unable to open browser to "+url, ex);
        }
    }


    /**
     * Progress bar created once and bound to the control set. START starts the sequencer and
     * disables the sequence menu items; STOP and TERMINATE remove the toolbar, enable the items
     * and replace the sequencer, STOP also stopping it and unloading the preset. Preset events
     * load the named preset.
     */
    private JSequenceProgressBar getSequenceProgressBar() {
        if (sequenceProgressBar == null) {
            sequenceProgressBar = new JSequenceProgressBar();
            sequenceProgressBar.setControlSet(controlSet);
            sequenceProgressBar.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent ev) {
                    if (SequencerProperties.status.matches(ev)) {
                        SequencerControl.SequencerStatus e = SequencerProperties.status.newValue(ev).some();
                        // While no sequence is live only START is acted on.
                        if (Sequencer.isLive() || e == SequencerControl.SequencerStatus.START)
                        switch(e) {
                            case START:
                                getSequencer().start();
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Sequence starting...", 10000);
                                // disable other sequence options until sequence has finished
                                setSequenceMenuOptions(false);
                                break;
                            case STOP:
                                removeToolbar();
                                getSequencer().stop();
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Sequence stopped", 3000);
                                // Enable the menu options
                                setSequenceMenuOptions(true);
                                resetSequencer();
                                // Fires an unloadPreset change with null values through the
                                // control set.
                                ViewerProperties.unloadPreset.changed(new PropertyFirer(){public void firePropertyChange(String name, Object oldValue, Object newValue) {controlSet.propertyChange(new PropertyChangeEvent(MineRioObserVer.this, name, oldValue, newValue));}}, null, null);
                                break;
                            // Terminate restores the UI and, as STOP does, replaces the spent
                            // sequencer with a fresh one; it does not stop it.
                            case TERMINATE:
                                removeToolbar();
                                setSequenceMenuOptions(true);// Enable the menu options
                                resetSequencer();
                                break;
                            case PAUSE:
                                getSequencer().pause();
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Sequence Paused", 10000);
                                break;
                            case RUN:
                                getSequencer().resume();
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Resuming Sequence...", 10000);
                                break;
                        }
                    } else if (SequencerProperties.preset.matches(ev)) {
                        File f = SequencerProperties.preset.newValue(ev).some();
                        loadPreset(f);
                    }
                }
            });
        }
        return sequenceProgressBar;
    }

    // Hide or show the control tool bar to match what a camera supports
    void handleControlButtonChange(final MineRioDevice mineRioDevice) {
        // Runs on the event dispatch thread: a device with a non-empty button list gets a new
        // non-floatable toolbar bound to the control set, and anything else clears the toolbar.
        SwingUtilities.invokeLater(new Runnable() {
            public void run(){
                if(mineRioDevice != null) {
                    ArrayList<ControlButtonData> buttons = mineRioDevice.getControlButtons();
                    if( buttons != null && !buttons.isEmpty()) {
                        JControlToolBar ctb = new JControlToolBar(mineRioDevice.getFriendlyName(),buttons);
                        ctb.setFloatable(false);
                        ctb.setControlSet(getControlSet());
                        setControlToolBar(ctb);
                    }
                    else {
                        setControlToolBar(null);
                    }
                }
                else {
                    setControlToolBar(null);
                }
            }
        });
    }

    // Prepare the download dialog times
    private void prepareDownloadTimes() {
        // The download window is the minute before the last image: a last time of 1000 gives start
        // 940000 and end 1000000. If the replay index starts later, say at 950000, both move
        // forward by 10000, keeping them 60000 apart.
        long sTime = (viewer.getLastImageTimeAsJulian() - 60) * 1000L;
        long eTime = viewer.getLastImageTimeAsJulian() * 1000L;

        ReplayServerThread replayServerThread = this.replayServerThread; // Take a reference so we don't need to keep checking for null

        if ((replayServerThread != null) && (sTime < replayServerThread.getIndex().getFirstDataTime())) {
            long diff = replayServerThread.getIndex().getFirstDataTime() - sTime;
            sTime += diff;
            eTime += diff;
        }

        getJDownloadDialog().startTime = sTime;
        getJDownloadDialog().endTime = eTime;

    }

    /**
     * Created once and made to feed the progress bar; resetSequencer drops it.
     */
    private Sequencer getSequencer() {
        if (sequencer == null) {
            sequencer = new Sequencer();
            sequencer.addPropertyChangeListener(getSequenceProgressBar());
        }
        return sequencer;
    }

    /**
     * Drops the sequencer and gives the viewer a fresh one at once.
     */
    private void resetSequencer() {sequencer=null; viewer.setSequencer(getSequencer());}

    private void resetSequenceProgressBar() {
        getSequenceProgressBar().resetUI();
    }

    /**
     * Shows the sequence toolbar above the split.
     */
    private void addToolbar() {
        mainPanel.add(getToolBarPanel(), BorderLayout.NORTH);
        mainPanel.validate();
        mainPanel.repaint();
    }

    private void removeToolbar() {
        mainPanel.remove(getToolBarPanel());
        mainPanel.validate();
        mainPanel.repaint();
    }

    /**
     * Created once a control toolbar exists; returns null before that.
     */
    private ScrollableBar getScrollableBar() {
        if (scrollableBar==null && controlToolbar != null) {
            scrollableBar = new ScrollableBar(controlToolbar);
        }
        return scrollableBar;
    }

    // Replaces the control toolbar; the work is done on the EDT
    private void setControlToolBar(JControlToolBar ctb) {
        // Disposes a floating old toolbar's window and destroys the old toolbar when it is being
        // replaced, then places the new one: west or east make it vertical, floating floats it,
        // anything else horizontal; unless the location is Floating it goes into the scroll
        // wrapper at that border.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if(controlToolbar != null) {
                    // have to forcibly dispose of frame in case of floating toolbar
                    if (((BasicToolBarUI)controlToolbar.getUI()).isFloating()) {
                        ((Window)controlToolbar.getTopLevelAncestor()).dispose();
                    }
                    // if the new toolbar is being set due to a change of camera
                    // perform a destroy on the old toolbar to stop any refresh timers
                    // in the Download buttons etc
                    if (ctb == null || !ctb.equals(controlToolbar)) {
                        controlToolbar.destroy();
                    }

                }
                controlToolbar = ctb;

                if (controlToolbar != null) {
                    String locCi = getControlToolbarLocation();
                    if (locCi != null) {
                        locCi = locCi.toLowerCase(Locale.ENGLISH);
                        if (locCi.equals("west") || locCi.equals("east")) {
                            controlToolbar.setOrientation(SwingConstants.VERTICAL);
                            getScrollableBar().setOrientation(SwingConstants.VERTICAL);
                        } else if (locCi.equals("floating")) {
                            toolBarMainPanel.add(controlToolbar, BorderLayout.NORTH);
                            SwingUtilities.invokeLater(new Runnable(){
                                public void run(){
                                    ((BasicToolBarUI)controlToolbar.getUI()).setFloating(true, new Point(800, 800));
                                    ((BasicToolBarUI)controlToolbar.getUI()).setFloatingLocation(400, 400);
                                }
                            });
                        } else {
                            controlToolbar.setOrientation(SwingConstants.HORIZONTAL);
                            getScrollableBar().setOrientation(SwingConstants.HORIZONTAL);
                        }
                    }
                    String loc = getControlToolbarLocation();
                    if (loc != null && !loc.equals("Floating")) {
                        getScrollableBar().setComponent(controlToolbar);
                        toolBarMainPanel.add(getScrollableBar(), getControlToolbarLocation());
                    }
                }
                frame.getContentPane().validate();
                frame.getContentPane().repaint();
            }
        });
    }

    private String getControlToolbarLocation() {
        return controlToolBarLocation;
    }

    /**
     * Re-places the current toolbar only when a previous location existed and differs from the new
     * one.
     */
    private void setControlToolbarLocation(String toolbarLocation) {
        String oldControlToolBarLocation = controlToolBarLocation;
        controlToolBarLocation = toolbarLocation;
        if (oldControlToolBarLocation != null && !oldControlToolBarLocation.equals(toolbarLocation)) {
            setControlToolBar(controlToolbar);
        }
    }

    /**
     * Creates the dialog only when asked, with bounds and on-top state from properties. Its
     * panel's START disables the sequence menu items, STOP enables them and removes the toolbar,
     * and preset events load the preset.
     */
    private JNewSequenceDialog getSeqDialog(boolean createIfNeeded) {
        if (newSequenceDialog==null && createIfNeeded) {
            newSequenceDialog = new JNewSequenceDialog(frame);
            newSequenceDialog.setBounds(properties.sequenceDialogLeft.get(), properties.sequenceDialogTop.get(),
                    properties.sequenceDialogWidth.get(), properties.sequenceDialogHeight.get());
            newSequenceDialog.setOnTop(properties.sequenceDialogAlwaysOnTop.get());
            newSequenceDialog.getMainPanel().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent ev) {
                    if (SequencerProperties.status.matches(ev)) {
                        SequencerControl.SequencerStatus e = SequencerProperties.status.newValue(ev).some();
                        switch(e) {
                            case START:
                                setSequenceMenuOptions(false);
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(SEQUENCE_START_MSG, 3000);
                                break;
                            case STOP:
                                setSequenceMenuOptions(true);
                                removeToolbar();
                                JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(SEQUENCE_STOP_MSG, 3000);
                                break;
                        }
                    } else if (SequencerProperties.preset.matches(ev)) {
                        File f = SequencerProperties.preset.newValue(ev).some();
                        loadPreset(f);
                    }
                }
            });
            ((JNewSequencePanel)newSequenceDialog.getMainPanel()).setPresetDirectory(properties.displayPresetDirectory.get());
        }
        return newSequenceDialog;
    }

    /**
     * Loads from the file's folder using the bare file name, then starts the sequence.
     */
    private void loadAndRunSequence(File seqFile) {
        loadSequence(seqFile.getParentFile(), new File(seqFile.getName()));
        runSequence();
    }

    /**
     * Runner handed to the EDP settings: each file it is given is loaded and run on the event
     * dispatch thread.
     */
    private F<File, Runnable> loadAndRunSequence() {
        return new F<File, Runnable>(){
            public Runnable f(final File seqFile) {
                return new Runnable(){
                    public void run() {
                        Thread.dumpStack();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                loadAndRunSequence(seqFile);
                            }
                        });
                    }
                };
            }
        };
    }

    private void runSequence() {
        getSequenceProgressBar().startSequence();
    }

    /**
     * Shows the loading message, resets the progress bar, adds the toolbar, remembers the folder
     * and hands folder and file name to the sequencer. A missing file and a NullPointerException
     * from loading each become an error dialog.
     */
    private void loadSequence(File presetPath, File seqFile) {
        try {
            JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(SEQUENCE_LOAD_MSG, 3000);
            resetSequenceProgressBar();
            addToolbar();
            properties.displayPresetDirectory.set(presetPath);
            getSequencer().setPresetDirectoryName(presetPath.getAbsolutePath());
            getSequencer().setSequenceFilename(seqFile.getName());
            getSequencer().loadSequence();
        } catch (FileNotFoundException ex){
            JOptionPane.showMessageDialog(frame, ex.getMessage(),
                    SequencerControl.SequencerErrorCodes.SEQ_FILE_NOT_FOUND.getMessage(), JOptionPane.ERROR_MESSAGE);
        } catch (NullPointerException ex){
            JOptionPane.showMessageDialog(frame, ex.getMessage(),
                    SequencerControl.SequencerErrorCodes.INVALID_SEQ.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Loads the preset into the viewer, going live when idle and restarting otherwise; IO failures
     * are ignored.
     */
    private void loadPreset(File f) {
        try {
            PresetIO.loadFrom(viewer,f,siteTree);
            if (viewer.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                viewer.live();
            } else {
                viewer.restart();
            }
        } catch (IOException ignored){

        }
    }

    /**
     * Keeps the load and save sequence items in step.
     */
    private void setSequenceMenuOptions(boolean b) {
        loadPresetSequence.setEnabled(b);
        savePresetSequence.setEnabled(b);
    }

    /**
     * Image helper created once; the reference view dialog listens to it.
     */
    ImageProcessingHelper getIPHelper() {
        if (ipHelper==null) {
            ipHelper = new ImageProcessingHelper();
            ipHelper.addPropertyChangeListener(JSiteTreePanel.getJSiteTree().getRefViewDialog());
        }
        return ipHelper;
    }

	/**
	 * Uncaught exception handler, installed as the default thread handler and through the AWT
	 * property unless -i was given; handle moves the work to the event dispatch thread.
	 */
	public static final class Handler {
		public static void handle(final Throwable e) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					handleEdt(e);
				}
			});
		}

		// Known JRE faults are either ignored or answered with an offer to update Java;
		// everything else is reported.
		private static void handleEdt(Throwable e) {
			// Each call adds the tracker's icon to the east of the status bar and logs the
			// throwable.
			JStatusBar.getMainSystemStatusBar()
					.add(referenceJustForErrorHandling.tracker.ui.icon.get(), "East");
			JStatusBar.getMainSystemStatusBar().revalidate();

			Logger.getLogger(Handler.class).error("", e);

			// Only Exceptions, Errors with the message some on None, and
			// ExceptionInInitializerError go further; other throwables are only logged. Known JRE
			// faults matched by stack frame, message and Java version are ignored or lead to
			// updateJava, and the rest go to the tracker.
			if (e instanceof Exception
					|| (e instanceof Error && "some on None".equals(e.getMessage()))
					|| e instanceof ExceptionInInitializerError) {
				if (e.getStackTrace()[0].getClassName().equals(
						"sun.font.FontDesignMetrics")
						&& e.getStackTrace()[0].getMethodName().equals("charsWidth")) {
					// Each version test asks whether the running Java is older than the named
					// release.
					if (Version.version("1.6.0_18").isLaterThan(Version.version(System.getProperty("java.version")))) {
						updateJava();
					}
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace().length >= 2 &&
						e.getStackTrace()[1].getClassName().equals(
								"sun.swing.FilePane$2") &&
						Version.version("1.7").isLaterThan(Version.version(System.getProperty("java.version")))) {
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace()[0].getMethodName().equals("pidIsEqual") &&
						Version.version("1.6.0_21").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof SecurityException
						&&
						"Cannot locate policy or framework files!"
								.equals(
										e.getMessage())) {
					// A missing policy or framework file is reported with the class path attached.
					referenceJustForErrorHandling.tracker.reportError(new
							RuntimeException("classpath: " + System.getProperty("java.class.path"), e));
					return;
				} else if (e instanceof ClassCastException
						&&
						"sun.awt.Win32GraphicsConfig cannot be cast to sun.java2d.d3d.D3DGraphicsConfig"
								.equals(
										e.getMessage())) {
					return;
				} else if (e.getStackTrace()[0].getClassName().equals(
						"sun.print.Win32PrintService") &&
						e.getStackTrace()[0].getMethodName().equals(
								"getMediaTrays") &&
						Version.version("1.7").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof NullPointerException
						&& e.getStackTrace().length >= 3 &&
						(e
								.getStackTrace()[2]
								.getClassName()
								.equals("sun.awt.shell.Win32ShellFolderManager2")) &&
						e
								.getStackTrace()[2]
								.getMethodName()
								.equals("isFileSystemRoot") &&
						Version.version("1.6.0_21").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				} else if (e instanceof NullPointerException
						&&
						"getColumnSortOrder"
								.equals(e.getStackTrace()[0].getMethodName()) &&
						Version.version("1.6.0_30").isLaterThan(Version.version(System.getProperty("java.version")))) {
					updateJava();
					return;
				}

				referenceJustForErrorHandling.tracker.reportError(e);
			}
		}

		/**
		 * A yes opens a browser and exits; any other answer continues.
		 */
		private static void updateJava() {
			int result = JOptionPane.showConfirmDialog(null, JAVA_ERROR_UPDATE);
			if (result == JOptionPane.YES_OPTION) {
				try {
					Desktop.browse(new URL("http://java.com"));
				} catch (MalformedURLException ignored) {
				}
				System.exit(0);
			}
		}
	}
	
	/**
	 * Passed to the viewer: caps the layout during playback and restores the previous one
	 * afterwards.
	 */
	class LayoutChangeCallback implements MineRioLayoutCallback {
		@Override
		public void enforceMaxLayoutInPlayback() {
			enforceMaxLayoutInPlayback(true);
		}
		
		@Override
		public void enforceMaxLayoutInPlayback(boolean storeLastLiveLayout) {
			// Walks combo items from the top up to the current one and selects the item whose text
			// equals the cap, so the layout only shrinks. With items single, quad, six-way,
			// nine-way, nine-way selected and cap quad: index 0 records lastLiveLayout 3, then
			// index 1 matches and is selected. When the current item comes at or before the cap,
			// nothing changes.
			int currentIndex = layoutComboBox.getSelectedIndex();
			
			maxLayoutInPlayback = properties.maxLayoutInPlayback.get();
			
			if (maxLayoutInPlayback != null) {
				for (int index = 0; index < layoutComboBox.getItemCount(); ++index) {
					if (index == currentIndex)
						break; // don't scale up!
					
					// Only the first shrink records the layout to restore; it stays until
					// restoreLastLiveLayout or a reset clears it.
					if (storeLastLiveLayout && lastLiveLayout == -1)
						lastLiveLayout = layoutComboBox.getSelectedIndex();
						
					final String layoutString = layoutComboBox.getItemAt(index).toString();
					
					if (!layoutString.equals(maxLayoutInPlayback))
						continue;

					layoutComboBox.setSelectedIndex(index);
					
					if (showLayoutChangeWarning)
						showLimitedLayoutMessage();
					
					JViewer.requiresWaitBeforeRequest = true;
					
					break;
				}
				
				// The combo then offers nothing larger than the cap.
				layoutComboBox.limitOptions(maxLayoutInPlayback);
			}
		}
		
		/**
		 * Removes the cap and, if a layout was recorded, selects it again and clears the record.
		 */
		@Override
		public void restoreLastLiveLayout() {
			layoutComboBox.limitOptions(null);
			if (lastLiveLayout != -1) {
				if (showLayoutChangeWarning)
					showRestoredLayoutMessage();
				
				layoutComboBox.setSelectedIndex(lastLiveLayout);
				
				lastLiveLayout = -1;
			}
		}
	}

	/**
	 * Wheel zoom: each wheel event adds 300 ms to the running zoom in that direction, starting it
	 * if needed and stopping the opposite one. Each event also starts a thread that sleeps in 10
	 * ms steps until startZoomTime plus the total, then stops the zoom; three quick events give
	 * 900 ms from the first.
	 */
	class ZoomCallback implements MineRioMouseWheelCallback {
		@Override
		public void wheelMovedUp(int notches, int viewerPanelID) {
			if (zoomOutInProgress) {
				zoomOutInProgress = false;
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.stopZoomOut();
			}
			
			if (!zoomInInProgress) {
				zoomInInProgress = true;
				zoomInTime = 0;
				startZoomTime = System.currentTimeMillis();
				
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.startZoomIn(5);
			}
			zoomInTime += 300;
			new Thread() {
				@Override
				public void run() {
					// All threads of one zoom wait for the same deadline; the zoom also ends early
					// when the other direction clears the flag.
					while (System.currentTimeMillis() < startZoomTime + zoomInTime &&
							zoomInInProgress) {
						try {
							sleep(10);
						}
						catch (Exception e) {
						}
					}
					
					auxTelemetryButtons
							.getTelemetryControlSupport()
							.stopZoomIn();
					
					zoomInInProgress = false;
				}
			}.start();
		}

		@Override
		public void wheelMovedDown(int notches, int viewerPanelID) {
			if (zoomInInProgress) {
				zoomInInProgress = false;
				auxTelemetryButtons
						.getTelemetryControlSupport()
						.stopZoomIn();
			}
			
			if (!zoomOutInProgress) {
				zoomOutInProgress = true;
				zoomOutTime = 0;
				startZoomTime = System.currentTimeMillis();
				auxTelemetryButtons.getTelemetryControlSupport().startZoomOut(5);
			}
			
			zoomOutTime += 300;
			
			new Thread() {
				@Override
				public void run() {
					while (System.currentTimeMillis() <
							startZoomTime + zoomOutTime &&
							zoomOutInProgress)
					{
						try {
							sleep(10);
						}
						catch (Exception ignored) {
						}
					}
					
					auxTelemetryButtons
							.getTelemetryControlSupport()
							.stopZoomOut();
					
					zoomOutInProgress = false;
				}
			}.start();
		}
	}

	/**
	 * On a new thread, waits 2 s, then re-applies the location provider, repaints and recentres
	 * the map; nothing happens before the map exists.
	 */
	private void delayedRefreshMapPanel() {
		if (mapPanel != null) {
			new Thread() {
				@Override
				public void run() {
					leftOfSplit.revalidate();
					leftOfSplit.repaint();
					try {
						sleep(2000);
					}
					catch (Exception ignored) {
					}
					
					mapPanel.setLocationProvider(properties.locationProvider.get());
					
					mapPanel.revalidate();
					mapPanel.repaint();
					
					centerEmbeddedMapScrollbars();
				}
			}.start();
		}
	}

	/**
	 * For an embedded map, scrolls the viewport to the middle of the map on the event dispatch
	 * thread: a 1000 pixel wide view in a 400 pixel viewport gives 300.
	 */
	private void centerEmbeddedMapScrollbars() {
		if (mapEmbedded &&
				mapPanel != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (mapPanel != null) {
						mapPanel.revalidate();
						mapPanel.repaint();
					}
					
					Dimension portSize =
							embeddedMapPanelScrollPane
									.getViewport()
									.getSize();
					Dimension viewSize =
							embeddedMapPanelScrollPane
									.getViewport()
									.getView()
									.getSize();
					
					embeddedMapPanelScrollPane
							.getHorizontalScrollBar()
							.setValue((viewSize.width - portSize.width) /
									2);
					embeddedMapPanelScrollPane
							.getVerticalScrollBar()
							.setValue((viewSize.height - portSize.height) /
									2);
				}
			});
		}
	}

	@NotNull
	public JViewer getViewer() {
		return viewer;
	}

	/**
	 * Re-reads options into the layout cap, warning flag, viewer statics and the GPS and radar
	 * strip settings, which resets the strips' font size to the configured one.
	 */
	public void updateAfterOptionsChanges() {
		maxLayoutInPlayback = properties.maxLayoutInPlayback.get();
		showLayoutChangeWarning = properties.showLayoutChangeWarning.get();

		JViewer.skipFramesDuringPlayback = properties.skipFramesDuringPlayback.get();
		JViewer.skipDuplicateAudioDuringPlaybackOrLive = properties.skipDuplicateAudioDuringPlaybackOrLive.get();

		viewer.setTelemetryEnabledInMultiway(properties.enableTelemetryInMultiway.get());

		GPSStrip.speedUnits = properties.speedUnits;
		GPSStrip.showRadar = properties.showRadar;
		GPSStrip.showGPSSpeed = properties.showGPSSpeed;
		GPSStrip.fontSize = properties.titleBarFontSize.get();
		
		RadarStrip.fontSize = properties.titleBarFontSize.get();
	}
	
	/**
	 * Applies the same size to viewer titles and both strips.
	 */
	private void updateAfterLayoutChange(int fontSize) {
		viewer.setTitleBarFontSize(fontSize);
		GPSStrip.fontSize = fontSize;
		RadarStrip.fontSize = fontSize;
	}

	/**
	 * Back to the configured title size, then the options are re-applied.
	 */
	private void resetTitleBarFontSize() {
		getViewer().setTitleBarFontSize(properties.titleBarFontSize.get());
		
		updateAfterOptionsChanges();
	}

	/**
	 * Status messages used when showLayoutChangeWarning is set.
	 */
	private void showLimitedLayoutMessage() {
		final String message = "Enforced reduction of layout during playback";
		JStatusBar.getMainSystemStatusBar().setMainMessage(message);
	}
	
	private void showRestoredLayoutMessage() {
		final String message = "Restoring live layout";
		JStatusBar.getMainSystemStatusBar().setMainMessage(message);
	}
}
