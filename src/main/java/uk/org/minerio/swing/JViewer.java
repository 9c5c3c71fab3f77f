package uk.org.minerio.swing;

import fj.F;
import fj.data.Either;
import fj.data.Option;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;
import uk.org.minerio.awt.DefaultLayoutPlugin;
import uk.org.minerio.awt.SingleLayoutPlugin;
import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.awt.ViewerDisplayer;
import uk.org.minerio.control.Camera;
import uk.org.minerio.control.CgiCommandGenerator;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.ConnectionList;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageProcessing;
import uk.org.minerio.control.ImageSource;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.control.MineRioLayoutCallback;
import uk.org.minerio.control.MineRioMouseWheelCallback;
import uk.org.minerio.control.Property;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SiteInfo;
import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;
import uk.org.minerio.filter.ImageFilter;
import uk.org.minerio.io.NetworkPipeline;
import uk.org.minerio.io.SQLite;
import uk.org.minerio.swing.JViewerPopupActionListener.ImageInfo;
import uk.org.minerio.swing.analytics.AnalyticsObjects;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.util.Integers;
import uk.org.minerio.util.Strings;
import uk.org.minerio.watch.Watch;

/**
 * This class can be used to display the video streams from one or more servers.<br />
 * JViewer supports viewing multiple streams via a layout mechanism based on
 * LayoutPlugins, such as the DefaultLayoutPlugin.<br />
 * <br />
 * JViewer also has many user interface properties such as alarm still mode, select
 * active position and spot mode, see the various set methods for more details.<br />
 *
 * @see DefaultLayoutPlugin
 */
public class JViewer extends JPanel implements PropertyChangeListener, HttpConnectionListener, PropertyFirer {

  private static final ResourceBundle res = ResourceBundle.getBundle("uk.org.minerio.swing.JViewer");
  static final Property<Dimension> aspectRatioProperty = new Property<Dimension>("defaultAspect", Dimension.class);
  static final Property<Boolean> maintainAspectRatioProperty = new Property<Boolean>("maintainAspect", Boolean.class);

  private static final int DEFAULT_BORDER_WIDTH = 2;
  private static final String[] VIEWER_PANEL_PROPERTIES = {
          "font",
          "background",
          "foreground"};
  private static final Property<?>[] VIEWER_PANEL_PROPERTIES2 = {
          ViewerProperties.state,
          aspectRatioProperty,
          maintainAspectRatioProperty,
          TitleSettings.titleAlignmentProperty,
          TitleSettings.titlePositionProperty,
          TitleSettings.showMillisInPause,
          TitleSettings.use24HourFormat,
          TitleSettings.titlesVisibleProperty};
  static final String SAVE_IMAGE_MENU_LABEL = res.getString("Save_");
  static final String SAVE_ALL_SEGMENTS_MENU_LABEL = res.getString("Save_all_segments");
  static final String SAVE_IMAGE_CHOOSER_TITLE = res.getString("Save_current_image_");
  static final String SAVE_IMAGE_CHOOSER_BUTTON = res.getString("Save_Image");
  static final String SAVE_REF_IMAGE_MENU_LABEL = res.getString("Save_as_reference");
  static final String SAVE_REF_IMAGE_DAY_MENU_LABEL = res.getString("Reference_day");
  static final String SAVE_REF_IMAGE_NIGHT_MENU_LABEL = res.getString("Reference_night");
  static final String COPY_IMAGE_TO_CLIPBOARD_MENU_LABEL = res.getString("Copy_to_clipboard");
  static final String PRINT_IMAGE_MENU_LABEL = res.getString("Print_");
  static final String PRINT_IMAGE_PREVIEW_MENU_LABEL = res.getString("Print_Preview_");
  static final String PRINT_IMAGE_PAGE_SETUP_MENU_LABEL = res.getString("Page_Setup_");
  private static final String CANT_CONNECT_HEADING = res.getString("Cant_Connect_to");
  private static final String EXISTS = res.getString("exists");
  static final String JPEG_IMAGE_SAVED = res.getString("JPEG_image_saved_to_");
  static final String FAILED_TO_WRITE_JPEG = res.getString("FAILED_TO_WRITE_JPEG");
  static final String SEE_ACTIVITY_LOG = res.getString("_see_Activity_log_for");
  static final String PRINT_IMAGE_DIALOG_TITLE = res.getString("Print_Preview_Dialog_Title");
  static final String PRINT_IMAGE_KEEP_AR_LABEL = res.getString("Print_Preview_Keep_AR");
  static final String PRINT_IMAGE_SCALE_TO_FIT_LABEL = res.getString("Print_Preview_Scale_TF");
  static final String PRINT_IMAGE_CANCEL_BTN_LABEL = res.getString("Print_Preview_Cancel_Btn_Lbl");
  static final String PRINT_IMAGE_OK_BTN_LABEL = res.getString("Print_Preview_Ok_Btn_Lbl");
  static final String USER_IMAGE_TEXT_ID_LABEL = res.getString("User_Image_Text_Lbl");
  static final String PLEASE_SET_SITETREE_BEFORE_ACCESSING_SITETREE_PROPERTY = res.getString("PleaseSetSiteTreeBeforeAccessingSiteTreeProperty");
  static final String PLEASE_SET_SITETREE_BEFORE_CONFIGURING_TO_SHOW_CAMERAS_FROM_SELECTED_SERVER = res.getString("PleaseSetSiteTreeBeforeConfiguringToShowCamerasFromSelectedServer");
  /**
   * Zero-offset zone, so times parsed from the overlay are treated as GMT, with no local daylight
   * saving applied.
   */
  private static final SimpleTimeZone SDK_TIMEZONE = new SimpleTimeZone(0, "SDK");
  /**
   * 365 days in milliseconds (365 * 86400 * 1000). Server times below this are treated as never
   * set.
   */
  private static final long START_OF_1971 = 31536000000L;
  static final String UNDEFINED_VARIABLE = "undefined";
  private MouseListener activeConnectionListener = new ActiveConnectionHandler(this);
  private int activePosition;
  private final Watch<Integer> activePositionWatch = new Watch<Integer>();
  private Color activePositionColor = Color.red;

  private Color activeVMDZoneColor = Color.YELLOW;
  private final Dimension fourByThree = new Dimension(4, 3);
  private Dimension aspectRatio = fourByThree;
  private Map<Integer, Dimension> aspectRatioMap = new HashMap<Integer, Dimension>();
  private int audio;
  private boolean blankingAllowed = true;
  private boolean blankDisplays;
  private Image blankingImage;

  private int borderWidth = DEFAULT_BORDER_WIDTH;
  MouseEvent popupMouseEvent;
  private List<CommentListener> commentListeners;
  private ConnectionList connections;
  private int connectionTimeout = 30;
  uk.org.minerio.swing.State currentState = uk.org.minerio.swing.State.IDLE;
  private final LayoutPlugin defaultLayoutPlugin;
  private ViewerDisplayer displayer = new ViewerDisplayer(this);
  private boolean drawActiveVMDZones;
  private boolean drawVSDOverlay;
  private boolean drawPrimitiveGraphics;
  private boolean dropEnabled;
  private boolean dragEnabled;
  private int ffmult;
  private String mp4mode; // non-null means record
  private Image idleImage;
  private String imageFormat = "mp4"; // Default imageformat
  private boolean internalDnDEnabled;
  private boolean isPlayWithFrameDrop;
  private boolean fastForwardWithPFrames;
  /**
   * Same hh:mm:ss:dd:MM:yy shape that getLastImageTimeAsJulian parses. Until the first comment
   * event arrives, this default keeps that parse from failing.
   */
  private String lastImageTime = "00:00:00:01:01:70";
  private int lastUTCOffset;
  private LayoutPlugin layoutPlugin;
  private String liveResSingle = "hi";
  private String liveResQuad = "med";
  private String liveResMultiway = "lo";
  private boolean maintainAspectRatio;
  private final MouseHandler mouseHandler = new MouseHandler();
  private final MouseMotionHandler mouseMotionHandler = new MouseMotionHandler();
  private int nbuffers;
  private long nextJulian;
  private int nextLocalJulian;
  private int originalActivePosition;
  private Layout originalLayout;
  private LayoutPlugin originalViewerLayout;
  private final ContextMenu contextMenu = new ContextMenu(this);
  private int packetSize;
  private Option<Integer> throttleLevel = Option.none();
  final NetworkPipeline pipeline = new NetworkPipeline(displayer, throttleLevel);
  private String playbackRes = "hi";
  private int rate;
  private boolean selectActivePosition;
  private boolean spotModeActive;
  private MouseListener spotModeListener = new MouseAdapter() {
    public void mouseReleased(final MouseEvent e) {
      for (final ViewerPanel viewerPanel : getEventViewerPanel(e)) {
        // only a double click with no modifier other than the first button
        if ((e.getModifiers() | InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK && e.getClickCount() >= 2) {
          // Spot mode changes take the viewer lock and wait on the EDT, so they run on a worker
          // instead of the event thread.
          new Worker() {
            public void doInBackground() {
              if (isSpotModeActive()) {
                stopSpotMode();
              } else if (getLayoutPlugin().getMaxPosition() != 1) {
                // Spot mode doesn't make sense in single layout
                startSpotMode(viewerPanel.getPosition());
              }
            }
          }.execute();
        }
        // Only the innermost viewer panel of the event is considered.
        break;
      }
    }
  };
  private boolean spotModeOnDoubleClick;
  private String streamFormat = "binary";
  private String suffix;
  private Image timeoutImage;
  private final TitleSettings titleSettings = new TitleSettings(this);
  private boolean unselectActivePosition = true;
  private boolean updateInProgress;
  private boolean flushStreams;
  EDT<JViewerPanel[]> viewerPanels;
  Printable printerObj;
  File saveDir;
  private String cText;
  private String userText;
  private Dimension vmdResolution = new Dimension(80, 64);
  // Swing support
  private Border inactiveBorder;
  private Border activeBorder;
  private EventListenerList listenerList = new EventListenerList();
  private String textSearch;
  private boolean alarmStillMode;
  private boolean isShowJPopupMenu = true;
  private String cgiCommandType = "LIVE_PLAY";
  private CgiCommandGenerator commandGenerator;
  private boolean evedaDecoderProxy;
  private int videoLogRecTime;
  private String transcodeProfile;
  private final AnalyticsObjects analyticsObjects = new AnalyticsObjects();
  private Option<ImageFilter> imageFilter = Option.none(); // Used to apply a custom image effect to an Image before drawing it
  public final Object lock = new Object();
  private int fps;
  private HttpManager httpManager = HttpManager.getInstance();
  private JSiteTree siteTree;
  private final List<CameraConfig> cameraConfigParemList = new ArrayList<>();
  private Sequencer sequencer = null;
  private final OverlayRenderOptions overlayRenderOptions = new OverlayRenderOptions(false);
  private int titleBarFontSize = -1;
  private int initialTitleBarFontSize;
  private boolean autoPlayAudio;
  public static boolean skipFramesDuringPlayback;
  public static boolean skipDuplicateAudioDuringPlaybackOrLive;
  private boolean telemetryEnabledInMultiway;
  // when set, play() waits (up to 3 seconds) for a pending update to finish before requesting a stream
  public static boolean requiresWaitBeforeRequest = false;

  private MineRioLayoutCallback nvcb;
  private MineRioMouseWheelCallback mwcb;
  private JDialog messageDialog;
  private JLabel messageLabel;

  /**
   * Creates a JViewer with default settings.
   */
  public JViewer() {
    this(-1, false, false, false, false, null, null);
  }

  /**
   * Creates a JViewer with customized settings.
   *
   * @param titleBarSize font size of the JViewerPanel titles
   * @param autoPlayAudio indicates if the audio has to be auto played or not
   * @param skipFramesDuringPlayback if this argument is set to true, the decoder will skip non intra frames
   *                                 if its decoding time exceeds the current frame rate.
   * @param skipDupAudioDuringPlayback If this argument is set to true, one of the consecutive duplicate
   *                                   audio packets will be blocked.
   * @param telemetryInMultiwayEnabled If this argument is set to true, telemetry will also be enabled when the layout is
   *                                 multiway.
   * @param nvcb the layout callback, may be null
   * @param mwcb the mouse wheel callback, may be null
   */
  public JViewer(int titleBarSize,
                 boolean autoPlayAudio,
                 boolean skipFramesDuringPlayback,
                 boolean skipDupAudioDuringPlayback,
                 boolean telemetryInMultiwayEnabled,
                 MineRioLayoutCallback nvcb,
                 MineRioMouseWheelCallback mwcb) {

    this.titleBarFontSize = titleBarSize;
    this.initialTitleBarFontSize = titleBarSize;
    this.autoPlayAudio = autoPlayAudio;
    JViewer.skipFramesDuringPlayback = skipFramesDuringPlayback;
    JViewer.skipDuplicateAudioDuringPlaybackOrLive = skipDupAudioDuringPlayback;
    this.telemetryEnabledInMultiway = telemetryInMultiwayEnabled;
    this.nvcb = nvcb;
    this.mwcb = mwcb;

    this.commentListeners = new CopyOnWriteArrayList<>();
    // An empty mask enables no extra AWT event types.
    enableEvents(0);
    createActiveBorder();
    createInactiveBorder();
    defaultLayoutPlugin = new DefaultLayoutPlugin(this);
    setLayoutPlugin(defaultLayoutPlugin);
    pipeline.addHttpConnectionListener(this);
    contextMenu.createPopupMenu();
    addListeners();
    // Every viewer starts its own watcher of the event thread.
    new DetectGUIDeadlockThread().start();

    setVisible(true);
  }

  /**
   * Creates a JViewer associated with a siteTree.
   *
   * @param siteTree the site tree used by this instance
   */
  public JViewer(JSiteTree siteTree) {
    this();
    this.siteTree = siteTree;
  }

  /**
   * Sets the HttpManager to be used by the JVIewer.
   * @param manager the HttpManager to be used.
   */
  public final void setHttpManager(HttpManager manager) {
    httpManager = manager;
  }

  /**
   * Used to associate a JSiteTree with a JViewer. This is used to get information about devices, cameras and
   * associated audio device/channels.
   * @param siteTree the JSiteTree to be associated with the JViewer.
   */
  public final void setSiteTree(JSiteTree siteTree) {
    this.siteTree = siteTree;
  }

  public static boolean telemetryEnabled = false;

  boolean disableAudioMapping = false;

  /**
   * Used to disable the audio mapping of an image server's internal audio
   * and external audio device being used together.
   * @param value If this argument is set to true the audio association map's contents won't be honoured
   */
  public void setDisableAudioMapping(boolean value) {
    disableAudioMapping = value;
  }

  /**
   * Sets whether only the cameras of the server selected in the site tree are considered by this viewer.
   * @param showCamerasFromSelectedServer true to restrict the cameras to the selected server
   */
  public void setShowCamerasOnlyFromSelectedServer(boolean showCamerasFromSelectedServer) {
    siteTree.setViewCamerasOnlyFromSelectedServer(showCamerasFromSelectedServer);
  }

  /**
   * Allows querying the tree state.
   * @return true if only cameras on the server represented by the selected node in the tree should be considered
   * by this viewer.
   */
  public boolean isSetToShowCamerasOnlyFromSelectedServer() {
    return siteTree.isSetToViewCamerasOnlyFromSelectedServer();
  }

  public void insertCameraConfigParam(CameraConfig cameraConfig) {
    synchronized (cameraConfigParemList) {
      if (!cameraConfigParemList.contains(cameraConfig)) {
        cameraConfigParemList.add(cameraConfig);
      }
    }
  }

  public void removeCameraConfigParam(CameraConfig cameraConfig) {
    synchronized (cameraConfigParemList) {
      if (cameraConfigParemList.contains(cameraConfig)) {
        cameraConfigParemList.remove(cameraConfig);
      }
    }
  }

  /**
   * Used to add a CommentListener that will be notified when video information
   * from the video overlay text is received from the server.
   * @param commentListener the listener to add
   */
  public final void addCommentListener(CommentListener commentListener) {
    commentListeners.add(commentListener);
  }

  /**
   * Removes all comment listeners.
   */
  public final void clearCommentListeners() {
    commentListeners.clear();
  }

  /**
   * @param imageSource specifies the host, protocol and camera
   * @param position the position to add the connection at
   *
   * @return a left on failure, right on success.
   */
  @NotNull
  public final Either<NoConnection, ViewerConnection> addConnection(final ImageSource imageSource, int position) {

    synchronized (lock) {
      // Cancelled hosts are refused before anything is added to the connection list.
      if (httpManager.getCancelledConnections().contains(imageSource.getHost().toString())) {
        return Either.left(NoConnection.CONNECTION_CANCELLED);
      }
      Option<Host> h = getHost();
      final Host oldHost = h.isSome() ? h.some() : null;
      final int oldCamera = getCamera();
      final Either<NoConnection, ViewerConnection> either = getConnectionList().addConnection(imageSource, position);
      final int oldActivePosition = activePosition;
      if (either.isRight()) {
        Host newHost = either.right().value().getHost();
        JStatusBar.getMainSystemStatusBar().setMainMessage("Attempting to connect to "
                + newHost);
        // must set active position temporarily in order to make the get methods work
        activePosition = position;
        final boolean gotCameraDetails = getCameraDetailsFromServer(imageSource.getHost());

        // unset the active position after getting camera information
        activePosition = oldActivePosition;

        if (gotCameraDetails) {
          // The host change is fired only when the host differs ignoring case, or when there was
          // no host before.
          if (oldHost == null || !Strings.equalsIgnoreCase(Hosts.toString.f(oldHost), Hosts.toString.f(newHost))) {
            ViewerProperties.host.changed(this, oldHost, newHost);
          }
          // The camera change is only announced for the position that is active.
          if (position == activePosition) {
            ViewerProperties.camera.changed(this, oldCamera, imageSource.getCamera());
          }
          // The first connection is selected after the current event, but only when selection is
          // on and removals leave the selection unchanged.
          if (selectActivePosition && !unselectActivePosition && getConnectionList().size() == 1) {
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                setActivePosition(position);
              }
            });
          }
        } else {
          // the camera details could not be read: show a blank and an error message
          // JViewerPanel's position is 1-based, the panel array is 0-based
          int pos = position;

          // Connection positions start at 1, while the panel array starts at 0. Position 3
          // therefore blanks panel index 2, and positions 0 or below use the first panel.
          if (position > 0) {
            pos = position - 1;
          } else {
            if (position < 0) {
              pos = 0;
            }
          }
          removeConnectionAtPosition(position);
          // A blank is only shown when the viewer is not idle; the "can't connect" message is
          // always shown.
          showBlankingImageAndConnectDialog(pos, !currentState.equals(uk.org.minerio.swing.State.IDLE));
        }
      } else {
        // A failed add still removes whatever was at that position.
        removeConnectionAtPosition(position);
        showBlankingImageAndConnectDialog(0, false);
      }

      return either;
    }
  }

  /**
   * Adds a ConnectionListener to notify with debug information.
   * @param connectionListener the listener to add
   */
  public final void addConnectionListener(ConnectionListener connectionListener) {
    getConnectionList().addConnectionListener(connectionListener);
  }

  /**
   * Adds a listener to track HTTP connections made by the HttpManager of this JViewer.
   *
   * @param listener the listener to be notified of HTTP connection events
   */
  public final void addHttpConnectionListener(HttpConnectionListener listener) {
    httpManager.addHttpConnectionListener(listener);
  }

  /**
   * Adds MouseListener to each viewer panel. All these MouseListeners will also call the
   * MouseListeners that are added to this method.
   *
   * @param l the MouseListener to add
   */
  @Override
  public final void addMouseListener(MouseListener l) {
    // The shared handler is attached to the panels only when the first listener is added, so
    // panels never hold it twice. Attaching is deferred to the event thread.
    if (mouseHandler.mouseListeners.isEmpty()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          for (JViewerPanel viewerPanel : viewerPanels.get()) {
            viewerPanel.addMouseListener(mouseHandler);
          }
        }
      });
    }
    mouseHandler.mouseListeners.add(l);
  }

  /**
   * Adds MouseMotionListener to each viewer panel. All these MouseMotionListeners will also call
   * the MouseMotionListeners that are added to this method.
   *
   * @param l the MouseMotionListener to add
   */
  @Override
  public final void addMouseMotionListener(MouseMotionListener l) {
    if (mouseMotionHandler.mouseMotionListeners.isEmpty()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          JViewerPanel[] panels = viewerPanels.get();
          for (int index=0, count=panels.length; index<count; ++index) {
            final ViewerPanel viewerPanel = panels[index];
            viewerPanel.addMouseMotionListener(mouseMotionHandler);
          }

        }
      });
    }
    mouseMotionHandler.mouseMotionListeners.add(l);
  }

  private void showBlankingImageAndConnectDialog(final int pos, final boolean showBlank) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (showBlank) {
          JViewerPanel[] copy = viewerPanels.get();
          if (pos < copy.length) {
            copy[pos].showBlankingImage(getBlankingImage());
          }
        }
        JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(CANT_CONNECT_HEADING, 5000);
      }
    });
  }

  /**
   * Adds the specified listener to recieve JViewerPopupMenu Events
   * from this JViewerPopupMenu.
   *
   * @param l the listener to add
   */
  public final void addJViewerPopupActionListener(JViewerPopupActionListener l) {
    listenerList.add(JViewerPopupActionListener.class, l);
  }

  /**
   * Sets the default directory in which to save Reference Images.
   *
   * @param imageDir the directory in which to store saved Reference images
   */
  public final void setImageDirectory(File imageDir) {
    saveDir = imageDir;
  }

  /**
   * Notifies the JViewerPopupActionListeners that a reference image is to be saved.
   * @param vc
   * @param vp
   * @param source
   * @param tn
   * @param camera
   */
  protected final void fireSaveReferenceImage(ViewerConnection vc, ViewerPanel vp,
                                        BufferedImage source, BufferedImage tn, int camera) {
    // Nothing is fired without both a connection and a panel.
    if (vc == null || vp == null) {
      return;
    }
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i-=2) {
      if (listeners[i]==JViewerPopupActionListener.class) {
        ((JViewerPopupActionListener)listeners[i+1]).saveReferenceImage(vc, source, tn, camera);
      }
    }
  }

  protected static void fireCopyImageToClipboard(final BufferedImage image) {
    new Worker() {
      @Override
      public void doInBackground() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new Transferable() {
                  public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[]{DataFlavor.imageFlavor};
                  }

                  public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return DataFlavor.imageFlavor.equals(flavor);
                  }

                  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                    if (!DataFlavor.imageFlavor.equals(flavor)) {
                      throw new UnsupportedFlavorException(flavor);
                    }
                    return image;
                  }
                },
                null
        );
      }
    }.execute();
  }

  protected final void fireExportAll(ImageProcessing.PDFOrRTF pdfOrRtf, String uText, File destination, ImageInfo... imageInfos) {
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if (listeners[i] == JViewerPopupActionListener.class) {
        ((JViewerPopupActionListener) listeners[i + 1]).exportAll(pdfOrRtf, uText, destination, imageInfos);
      }
    }
  }

  protected final void fireSaveImageDirectory(File dir) {
    Object[] listeners = listenerList.getListenerList();
    // Process the listeners last to first, notifying
    // those that are interested in this event
    for (int i = listeners.length -2; i >= 0; i -= 2) {
      if (listeners[i] == JViewerPopupActionListener.class) {
        ((JViewerPopupActionListener) listeners[i + 1]).saveImageDirectory(dir);
      }
    }
  }
  /**
   * Allocates JViewerPanels to be used by the JViewer.
   *
   * @param i the number of panels
   * @return the JViewerPanels
   */
  @NotNull
  public final EDT<JViewerPanel[]> allocateViewerPanels(int i) {
    // At least one panel is required.
    if (i <= 0) {
      throw new IllegalArgumentException("i (" + i + ") should be > 0");
    }
    // The old panels are unregistered before the array is replaced, so they stop receiving this
    // viewer's property and comment events.
    if (viewerPanels != null) {
      for (int p = 0; p < viewerPanels.get().length; ++p) {
        deRegisterViewerPanel(viewerPanels.get()[p]);
        viewerPanels.get()[p] = null;
      }
    }
    viewerPanels = EDT.create(new JViewerPanel[i]);
    try {
      for (int p = 0; p < viewerPanels.get().length; ++p) {
        viewerPanels.get()[p] = new JViewerPanel(this, p + 1, mwcb);
        registerViewerPanel(viewerPanels.get()[p]);
        // New panels show the idle image when idle, and otherwise the blanking image if one is
        // set.
        if (currentState.equals(uk.org.minerio.swing.State.IDLE)) {
          viewerPanels.get()[p].showIdleImage(idleImage);
        } else {
          if (blankingImage != null) {
            viewerPanels.get()[p].showBlankingImage(blankingImage);
          }
        }
        // Shared mouse handlers are only attached while they have listeners, which matches
        // addMouseListener.
        if (!mouseHandler.mouseListeners.isEmpty()) {
          viewerPanels.get()[p].addMouseListener(mouseHandler);
        }
        if (!mouseMotionHandler.mouseMotionListeners.isEmpty()) {
          viewerPanels.get()[p].addMouseMotionListener(mouseMotionHandler);
        }
      }
    } catch (Exception ex) {
      Logger.getLogger(getClass()).error("", ex);
    }
    return viewerPanels;
  }

  /**
   * Used to signal the start of an update to the JViewer which will prevent it from automatically
   * refreshing each time a property is set.
   */
  public final void beginUpdate() {
    synchronized (lock) {
      // Streams stop before the flag is set, so property setters during the update do not restart
      // them.
      stopStreams();
      updateInProgress = true;
    }
  }

  /**
   * Stops spot mode.
   *
   * @see #getConnectionList()
   * @see #isSpotModeOnDoubleClick()
   */
  public final void cancelSpotMode() {
    // Unlike stopSpotMode, this does not restore the saved layout: the default plugin is forced to
    // a single layout.
    if (spotModeActive) {
      LayoutPlugin defaultLP = defaultLayoutPlugin;
      getConnectionList().setSpotMode(false);
      originalActivePosition = 0;
      originalViewerLayout = null;
      originalLayout = null;
      spotModeActive = false;
      setLayoutPlugin(defaultLP);
      defaultLP.setLayout(Layout.SINGLE);
    }
  }

  /**
   * Disconnects from its host doing a restore to the default layout.
   *
   * @see #disconnect(boolean)
   */
  public final void disconnect() {
    disconnect(true);
  }

  /**
   * Disconnects from its host.
   *
   * @param resetLayout if the layout is set to the DefaultLayoutPlugin
   */
  public final void disconnect(boolean resetLayout) {
    // The host is cleared first so that listeners see the change, and then every connection is
    // removed. The command generator is rebuilt on next use.
    setHost(Option.none(), resetLayout);
    removeAllConnections();
    commandGenerator = null;
    if (resetLayout) {
      setTitleBarFontSize(this.initialTitleBarFontSize);
    }
  }

  // Sets the value the titleBarFontSize is reset to on disconnect.
  public void setInitialTitleBarFontSize(int initialTitleBarFontSize) {
    this.initialTitleBarFontSize = initialTitleBarFontSize;
  }

  /**
   * Ends an update context and restarts the network connections.
   *
   * @see #beginUpdate()
   */
  public final void endUpdate() {
    endUpdate(true);
  }

  /**
   * Ends an update context.
   *
   * @param restart if connections are restarted automatically
   */
  public final void endUpdate(boolean restart) {
    synchronized (lock) {
      blankDisplays = true;
      updateInProgress = false;
      if (restart) {
        // A restart is only attempted when the host is not cancelled; blanking is set either way.
        if (getHost().isNone() || !httpManager.getCancelledConnections().contains(getHost().some().toString())) {
          restart();
        }
      }
    }
  }

  /**
   * Sets the mode to fast forward.
   *
   * @see #setFastForwardMultiplier(int)
   * @see #rewind()
   * @see #isFastForwardWithPFrames()
   */
  public final void fastForward() {
    enforceMaxLayoutInPlayback();
    performCGIrequest(uk.org.minerio.swing.State.FORWARD, "FFWD");
  }

  /**
   * Gets the active position. JViewer has this position highlighted if selectActivePosition
   * is set to true.
   *
   * @return the active position
   * @see #setSelectActivePosition(boolean)
   */
  public final int getActivePosition() {
    return activePosition;
  }

  /**
   * Gets the vmd active zone color, i.e. the boxes that are drawn over
   * the image.
   *
   * @return the vmd active zone color
   */
  public final Color getActiveVMDZoneColor() {
    return activeVMDZoneColor;
  }

  /**
   * Gets the AnalyticsObjects used by this JViewer.
   *
   * @return the AnalyticsObjects
   */
  public final AnalyticsObjects getAnalyticsObjects() {
    return analyticsObjects;
  }

  /**
   * Gets the audio channel of the JViewer.
   *
   * @return the audio channel of the JViewer (0, no audio)
   */
  public final int getAudioChannel() {
    return audio;
  }

  public final int getAudioRecordSampleRate() {
    Host host = getHost().isSome() ? getHost().some() : null;
    if (host != null) {
      final HostData hostData = HostData.getHostData(host);
      if (!hostData.gotAudioRecordSampleRate()) {
        Connection url;
        try {
          url = makeHttpConnection(host, "variable.cgi?variable=aud_record_fs");
        } catch (SocketTimeoutException e) {
          return hostData.getAudioRecordSampleRate();
        } catch (ForbiddenException e) {
          return hostData.getAudioRecordSampleRate();
        }
        if (url != null) {
          BufferedReader br = null;
          try {
            br = new BufferedReader(new InputStreamReader(url.getInputStream()));
            hostData.setAudioRecordSampleRate(Integer.parseInt(br.readLine().trim()));
            hostData.setGotAudioRecordSampleRate(true);
            br.close();
          } catch (Exception ex) {
            Logger.getLogger(getClass()).error("", ex);
            if (br != null) {
              try {
                br.close();
              } catch (IOException ioEx) {
                Logger.getLogger(getClass()).error("", ioEx);
              }
            }
          }
          url.disconnect();
        }
      }
      return hostData.getAudioRecordSampleRate();
    }
    return 0;
  }

  /**
   * Gets the relay availability mask.
   *
   * @return the relay availability mask
   */
  public final long getAvailableRelayBitmask() {
    if (getHost().isNone()) {
      return 0;
    }
    HostData hostData = HostData.getHostData(Hosts.fromString(getHost().map(Hosts.toString).orSome((String) null)));
    if (!hostData.gotRelayData()) {
      getRelayData(hostData);
    }
    return hostData.getAvailableRelays();
  }

  /**
   * Returns the image to be used as a background when JViewer is reconnecting to a stream.
   *
   * @return the blanking image
   * @see #setBlankingImage(java.awt.Image)
   */
  public final Image getBlankingImage() {
    return blankingImage;
  }

  /**
   * Gets the camera at the active position.
   *
   * @return the camera number of the JViewer
   */
  public final int getCamera() {
    // Returns the camera at the active position. When nothing is there, the first connection's
    // camera is used, and 0 when the list is empty.
    Option<ViewerConnection> conn = getConnectionList().getConnectionAtPosition(activePosition);
    if (conn.isSome()) {
      return conn.some().getCamera();
    }
    for (ViewerConnection connection : getConnectionList()) {
      return connection.getCamera();
    }
    return 0;
  }

  /**
   * Return the cameras connected to the host specified,
   * or the active connection if no host is specified.
   *
   * @return the cameras or null
   */
  @Nullable
  public final Camera[] getCameras(@Nullable Host hostName) {
    if (hostName == null) {
      hostName = getHost().orSome((Host) null);
    }
    Camera[] retCams = null;
    if (hostName != null) {
      final HostData hostData = HostData.getHostData(hostName);
      if (hostData != null) {
        retCams = hostData.getCameras();
      }
    }
    return retCams;
  }

  /**
   * Return the cameras connected to the active host.
   *
   * @return the cameras or null
   */
  @Nullable
  public final Camera[] getCameras() {
    return getCameras(null);
  }

  /**
   * Gets the closed relay bitmask.
   *
   * @return the closed relay bitmask
   */
  public final long getClosedRelayBitmask() {
    if (getHost().isNone()) {
      return 0;
    }
    HostData hostData = HostData.getHostData(Hosts.fromString(getHost().map(Hosts.toString).orSome((String) null)));
    getRelayData(hostData);
    return hostData.getClosedRelays();
  }

  /**
   * Returns the Connection at the specified position or none.
   *
   * @param position the position of the Connection
   * @return the desired connection
   */
  @NotNull
  public final Option<ViewerConnection> getConnectionAtPosition(int position) {
    return getConnectionList().getConnectionAtPosition(position);
  }

  /**
   * Gets all the connections in the JViewer.
   *
   * @return an array of all connections
   */
  public final ViewerConnection[] getConnections() {
    return getConnectionList().getConnections();
  }

  /**
   * Tries to find all ViewerConnections with the specified information.
   *
   * @param host the host
   * @param camera the camera number
   * @return all relevant ViewerConnections
   */
  public final ViewerConnection[] getConnections(Host host, int camera) {
    return getConnectionList().getConnections(host, camera);
  }

  /**
   * Returns the timeout value for making connections in seconds.
   *
   * @return the timeout value for making connections in seconds
   * @see #setConnectionTimeout(int)
   */
  public final int getConnectionTimeout() {
    return connectionTimeout;
  }

  /**
   * Gets the current Julian time from ImageServer.
   *
   * @return the current Julian time from ImageServer (0 on failure)
   */
  public final int getCurrentJulianTime() {
    Connection url;
    try {
      url = makeHttpConnection(getHost().orSome((Host) null), "variable.cgi?variable=current_julian");
    } catch (SocketTimeoutException e) {
      return 0;
    } catch (ForbiddenException e) {
      return 0;
    }
    if (url != null) {
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(url.getInputStream()));
        int currentJulian = Integer.parseInt(br.readLine().trim());
        br.close();
        return currentJulian;
      } catch (Exception ex) {
        Logger.getLogger(getClass()).error("", ex);
        if (br != null) {
          try {
            br.close();
          } catch (IOException ioEx) {
            Logger.getLogger(getClass()).error("", ioEx);
          }
        }
        url.disconnect();
        return 0;
      }
    }
    return 0;
  }

  public final Dimension getDefaultAspectRatio() {
    return aspectRatio;
  }

  public final Dimension getAspectRatioForPosition(int position) {
    // Positions without their own ratio fall back to the default, which starts at 4:3.
    return aspectRatioMap.get(position) != null ? aspectRatioMap.get(position) : getDefaultAspectRatio();
  }

  /**
   * Gets the default layout plugin used by JViewer.
   *
   * @return the default layout plugin
   */
  public final LayoutPlugin getDefaultLayoutPlugin() {
    return defaultLayoutPlugin;
  }

  /**
   * Get the entries from ImageServer's event list.
   *
   * @param params the desired EventQueryParams
   * @return all relevant EventDBEntries or null
   */
  @Nullable
  public final EventDBEvent[] getEventDBEntries(EventQueryParams params) {
    EventDBEvent[] returnArray = null;
    BufferedReader in = null;
    try {
      final Host host = getHost().isSome() ? getHost().some() : null;
      if (host != null) {
        Connection url = makeHttpConnection(host, params.getCgiCommand());
        in = new BufferedReader(new InputStreamReader(url.getInputStream()));
        // The list length may be negative, so its absolute value is used only as the starting
        // capacity.
        List<EventDBEvent> returnList = new ArrayList<EventDBEvent>(Math.abs(params.getListlength()));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          try {
            StringTokenizer tokens = new StringTokenizer(line, ",", false);
            // Event lines are comma-separated: something skipped, camera, alarm text, julian
            // start, offset, something skipped, the exists flag, something skipped, duration. A
            // short line is logged and skipped, while a non-numeric field throws.
            tokens.nextToken(); // Skip first token
            int camera = Integer.parseInt(tokens.nextToken().trim());
            String alarm = tokens.nextToken();
            int julianStart = Integer.parseInt(tokens.nextToken().trim());
            int offset = Integer.parseInt(tokens.nextToken().trim());
            tokens.nextToken();
            // The exists flag is compared, ignoring case, with the localised "exists" text.
            boolean exists = Strings.equalsIgnoreCase(tokens.nextToken().trim(), EXISTS);
            tokens.nextToken();
            int duration = Integer.parseInt(tokens.nextToken().trim());
            returnList.add(new EventDBEvent(camera, alarm, julianStart, offset, exists, duration));
          } catch (NoSuchElementException ignored) {
            Logger.getLogger(getClass()).error("Failed to parse " + line + " in JViewer.getEventDBEntries.");
          }
        }
        returnArray = returnList.toArray(new EventDBEvent[returnList.size()]);
        url.disconnect();
      }
    } catch (java.io.IOException e) {
      throw new RuntimeException(e);
    } catch (ForbiddenException e) {
      throw new RuntimeException(e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioEx) {
          Logger.getLogger(getClass()).error("", ioEx);
        }
      }
    }
    return returnArray;
  }

  /**
   * Gets the multiplier used when fast forwarding.
   *
   * @return the multiplier used when fast forwarding
   */
  public final int getFastForwardMultiplier() {
    return ffmult;
  }

  public final int getHorizontalGap() {
    return borderWidth;
  }

  @Nullable
  private ViewerConnection getRelevantConnection(int position) {
    ConnectionList l = getConnectionList();
    Option<ViewerConnection> conn = l.getConnectionAtPosition(position);
    if (conn.isSome()) {
      return conn.some();
    }
    // otherwise fall back to the last connection
    conn = l.getLastConnectionIfExists();
    if (conn.isSome()) {
      return conn.some();
    }
    return null;
  }

  public final Watch<Integer> activePosition() { return activePositionWatch; }

  /**
   * Gets the host associated with the default connection.
   *
   * @return the host name of the JViewer
   */
  @NotNull
  public final Option<Host> getHost() {
    // Falls back to the last connection when nothing is at the active position, so a host can
    // exist with no selection.
    ViewerConnection conn = getRelevantConnection(activePosition);
    if (conn == null) {
      return Option.none();
    }
    Host host = conn.getHost();
    if (host == null) {
      return Option.none();
    }
    return Option.some(host);
  }

  /**
   * Get the protocol of the relevant connection.
   * @return the protocol, HTTP if there is no connection
   */
  public final Protocol getProtocol() {
    ViewerConnection conn = getRelevantConnection(activePosition);
    return conn == null ? Protocol.HTTP : conn.getProtocol();
  }

  public final void setQuadResolution(String resolution) {
    liveResQuad = resolution;
  }

  public final void setNWayResolution(String resolution) {
    liveResMultiway = resolution;
  }

  /**
   * Gets the image format that the JViewer uses.
   *
   * @return the image format that the JViewer uses
   */
  public final String getImageFormat() {
    return imageFormat;
  }

  /**
   * Get the image request suffix.
   *
   * @return the image request suffix
   */
  public final String getImageRequestSuffix() {
    return suffix;
  }

  /**
   * Gets the JViewerPanel the JPopupMenu was launched from, or none if no JPopupMenu was
   * launched.
   *
   * @return the JViewerPanel
   */
  public final Option<JViewerPanel> getJViewerPanelForPopupMenu() {
    if (popupMouseEvent != null) {
      for (ViewerPanel viewerPanel : getEventViewerPanel(popupMouseEvent)) {
        if (viewerPanel instanceof JViewerPanel) {
          return Option.some((JViewerPanel) viewerPanel);
        }
      }
      // The stored event is dropped when it no longer leads to a panel.
      popupMouseEvent = null;
    }
    return Option.none();
  }

  /**
   * Gets the last recorded time of the last image in GMT.
   *
   * @return last recorded time of the last image in GMT
   */
  public final long getLastImageTimeAsJulian() {
    // lastImageTime has the form hh:mm:ss:dd:MM:yy
    long retInt = videoLogRecTime;
    // A non-zero recording time from the last comment event takes priority over the parsed overlay
    // time.
    if (retInt == 0) {
      Calendar julian = Calendar.getInstance(SDK_TIMEZONE);
      StringTokenizer st = new StringTokenizer(lastImageTime, ":");
      julian.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
      julian.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));
      julian.set(Calendar.SECOND, Integer.parseInt(st.nextToken()));
      julian.set(Calendar.DATE, Integer.parseInt(st.nextToken()));
      // Calendar months are 0-based, while the overlay text is 1-based.
      julian.set(Calendar.MONTH, Integer.parseInt(st.nextToken()) - 1);
      int year = Integer.parseInt(st.nextToken());
      if (year < 70) {
        year += 2000;
      } else if (year <= 99) {
        year += 1900;
      }
      julian.set(Calendar.YEAR, year);
      // Milliseconds are reduced to whole seconds since the epoch in the zero-offset SDK time
      // zone, and then narrowed to int.
      retInt = (int) (julian.getTime().getTime() / 1000);
    }
    return retInt;
  }

  /**
   * Gets the last used UTC offset.
   * @return the last used UTC offset
   */
  public final int getLastUTCOffset() {
    return lastUTCOffset;
  }

  /**
   * Gets the current LayoutPlugin.
   *
   * @return the layout plugin
   */
  public final LayoutPlugin getLayoutPlugin() {
    return layoutPlugin;
  }

  /**
   * Gets the live resolution for the current layout.
   *
   * @return the live resolution
   */
  public final String getLiveResolution() {
    // A layout with a single position uses the single resolution, even if it is not named SINGLE.
    if (layoutPlugin.getMaxPosition() == 1) {
      return liveResSingle;
    }

    if (layoutPlugin.getLayout().equals(Layout.QUAD)) {
      return liveResQuad;
    }

    return liveResMultiway;
  }

  /**
   * Returns the number of audio channels available from the ImageServer. The value is cached.
   *
   * @param siteTree tree used to look up the audio mapping of the device
   * @return the number of audio channels available from the ImageServer
   */
  public final int getNumberOfAudioChannels(JSiteTree siteTree) {
    Option<Host> cachedHost = getHost();
    if (cachedHost.isNone()) {
      return 0;
    }

    if (!disableAudioMapping) {
      MineRioDevice device = siteTree.getImageServerFromAddress(cachedHost.some());

      // A device audio mapping overrides the server's channel count, and at least 2 channels are
      // reported. The server's answer is cached per host only when it is defined.
      if (device != null && !device.getAudioMapping().isEmpty()) {
        LogicalPhysicalChannelMap map = new LogicalPhysicalChannelMap();
        //returns the total number of channels from the map if all the channels have been set
        map.addFromCommaSeparatedPairs(device.getAudioMapping());

        //assume stereo at least
        return Math.max(2, map.size());
      }
    }

    HostData hostData = HostData.getHostData(Hosts.fromString(cachedHost.map(Hosts.toString).orSome((String) null)));
    if (!hostData.gotAudioChannelData()) {
      Connection url;
      try {
        url = makeHttpConnection(cachedHost.some(), "variable.cgi?variable=aud_chans");
      } catch (SocketTimeoutException e) {
        return hostData.getNumberOfAudioChannels();
      } catch (ForbiddenException e) {
        return hostData.getNumberOfAudioChannels();
      }
      if (url != null) {
        BufferedReader br = null;
        try {
          br = new BufferedReader(new InputStreamReader(url.getInputStream()));
          String response = br.readLine().trim();
          if (!Strings.equalsIgnoreCase(response, UNDEFINED_VARIABLE)) {
            hostData.setNumberOfAudioChannels(Integer.parseInt(response));
            hostData.setGotAudioChannelData(true);
          }
          br.close();
        } catch (Exception ex) {
          Logger.getLogger(getClass()).error("", ex);
          if (br != null) {
            try {
              br.close();
            } catch (IOException ioEx) {
              Logger.getLogger(getClass()).error("", ioEx);
            }
          }
        }
        url.disconnect();
      }
    }
    return hostData.getNumberOfAudioChannels();
  }

  /**
   * Gets the number of buffers that are being utilized.
   *
   * @return the number of buffers that are being utilized
   */
  public final int getNumberOfBuffers() {
    return nbuffers;
  }

  /**
   * Gets the number of connections currently active.
   *
   * @return the number of active streams
   */
  public final int getNumberOfConnections() {
    return getConnectionList().size();
  }

  /**
   * Returns the number of viewer panels available in this JViewer.
   *
   * @return the number of viewer panels
   */
  public final int getNumberOfViewerPanels() {
    if (viewerPanels  != null) {
      return viewerPanels.get().length;
    }

    return 0;
  }

  /**
   * Gets the packet size.
   *
   * @return the packet size
   */
  public final int getPacketSize() {
    return packetSize;
  }

  /**
   * Gets the playback resolution.
   *
   * @return the playback resolution (hi, med, lo)
   */
  public final String getPlaybackResolution() {
    return playbackRes;
  }

  /**
   * Gets the rate.
   *
   * @return the rate
   */
  public final int getRate() {
    return rate;
  }

  /**
   * Gets the current State.
   *
   * @return the current state
   */
  public final uk.org.minerio.swing.State getState() {
    return currentState;
  }

  /**
   * Gets the current stream format of the JViewer.
   *
   * @return the current stream format of the JViewer
   */
  public final String getStreamFormat() {
    return streamFormat;
  }

  /**
   * Gets the MP4 transcode profile.
   *
   * @return the mp4 transcode profile
   */
  public final String getTranscodeProfile() {
    return transcodeProfile;
  }

  /**
   * Gets the TCP transmission timeout.
   *
   * @return the TCP transmission timeout in seconds
   */
  public final int getTransmissionTimeout() {
    return pipeline.getTimeout() / 1000;
  }

  /**
   * Returns the ViewerPanel at the given position from this JViewer.
   *
   * @param p the desired position
   * @return the ViewerPanel if it exists, null otherwise
   */
  @Nullable
  public final JViewerPanel getViewerPanelAtPosition(int p) {
    // Positions start at 1: p = 1 returns index 0, and 0 or past the end gives null.
    if (p <= viewerPanels.get().length && p > 0) {
      return viewerPanels.get()[p - 1];
    }
    return null;
  }

  /**
   * Returns the vmd resolution.
   *
   * @return the vmd resolution
   */
  public final Dimension getVMDResolution() {
    return vmdResolution;
  }

  /**
   * Stops all streams and set the State to IDLE.
   *
   * @see #restartViewer(uk.org.minerio.swing.State)
   */
  public final void idle() {
    synchronized (lock) {
      stopStreams();
      setState(uk.org.minerio.swing.State.IDLE);
    }
  }

  /**
   * Returns true if this JViewer has connections to more than one known address.
   *
   * @return true if attempting to connect to multiple hosts
   */
  public final boolean isConnectedToMultipleSites() {
    Set<InetAddress> set = new HashSet<InetAddress>();
    if (getConnectionList().size() > 1) {
      for (ViewerConnection connection : getConnectionList()) {
        // Only connections whose address is known count, so unresolved hosts never make this true.
        for (InetAddress address : connection.getInetAddressIfKnown()) {
          set.add(address);
        }
      }
    }
    return set.size() > 1;
  }

  /**
   * Check if the ImageServer is drawing active zones.
   *
   * @return true when active zones are being drawn for vmd
   */
  public final boolean isDrawActiveVMDZones() {
    return drawActiveVMDZones;
  }

  /**
   * Check if the ImageServer is drawing the VSD overlay.
   *
   * @return true when the VSD overlay is being drawn
   */
  public final boolean isDrawVSDOverlay() {
    return drawVSDOverlay;
  }

  /**
   * Check if the ImageServer is drawing primitive graphics.
   *
   * @return true when primitive graphics are being drawn
   */
  public final boolean isDrawPrimitiveGraphics() {
    return drawPrimitiveGraphics;
  }

  /**
   * Gets the drop mode.
   *
   * @return the drop mode
   */
  public final boolean isDropEnabled() {
    return dropEnabled;
  }

  /**
   * Returns true, if drag and drop within this JViewer is enabled.
   *
   * @return  true, if drag and drop within this JViewer is enabled, false otherwise
   */
  public final boolean isInternalDragAndDropEnabled() {
    // Telemetry in multiway turns off internal drag and drop, whatever was set.
    if (telemetryEnabledInMultiway) {
      return false;
    }
    return internalDnDEnabled;
  }

  /**
   * Gets the maintain aspect ratio property.
   *
   * @return true if the maintain aspect ratio property is set
   * @see #setMaintainAspectRatio(boolean)
   */
  public final boolean isMaintainAspectRatio() {
    return maintainAspectRatio;
  }

  /**
   * Gets the spot mode on double click property.
   *
   * @return true if the spot mode on double click property is set
   * @see #setSpotModeOnDoubleClick(boolean)
   */
  public final boolean isSpotModeOnDoubleClick() {
    return spotModeOnDoubleClick;
  }

  /**
   * Returns whether removing the active connection unselects the active position.
   * @see #setUnselectActivePosition(boolean)
   * @return whether active position is unselected on removal
   */
  public final boolean isUnselectActivePosition() {
    return unselectActivePosition;
  }

  public final String getCgiCommandType() {
    return cgiCommandType;
  }

  public final CgiCommandGenerator getCgiCommandGenerator() {
    // Built on first use and bound to this viewer as its model.
    if (commandGenerator == null) {
      commandGenerator = new ImageServerCgiGenerator(siteTree);
      commandGenerator.setModel(this);
    }
    return commandGenerator;
  }

  public final void setCgiCommandGenerator(CgiCommandGenerator ccg) {
    commandGenerator = ccg;
  }

  /**
   * Views live from the ImageServer(s).
   */
  public final void live() {
    // Runs before taking the lock, because it can leave spot mode, which takes the lock itself.
    restoreLastLiveLayout();
    synchronized (lock) {
      if (getHost().isSome()) {
        stopStreams();
        pipeline.flushMPEG4Contexts();
        setState(uk.org.minerio.swing.State.LIVE);

        // Default CGI command
        cgiCommandType = "LIVE_PLAY";

        // A start failure shows the "can't connect" message and goes idle.
        if (getHost().isNone() || !httpManager.getCancelledConnections().contains(getHost().some().toString())) {
          if (!startStreams()) {
            JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(CANT_CONNECT_HEADING, 5000);
            idle();
          }
        }
      }
    }
  }

  /**
   * Makes a connection to the current host for the given cgi-command and waits for a proper response.
   *
   * @param cgi specifies CGI sent to host
   *
   * @return the connection made
   */
  public final Connection makeHttpConnection(String cgi) throws SocketTimeoutException, ForbiddenException {
    return makeHttpConnection(getHost().some(), cgi);
  }

  /**
   * Makes a connection to the current host for the given cgi-command and waits for a proper response.
   *
   * @param cgi specifies CGI sent to host
   * @param timeout the connection timeout
   *
   * @return the connection made
   */
  public final Connection makeHttpConnection(String cgi, int timeout) throws SocketTimeoutException, ForbiddenException {
    return makeHttpConnection(getHost().orSome((Host) null), cgi, timeout);
  }

  /**
   * Makes a connection to the given host for the given cgi-command and waits for a proper response.
   *
   * @param host specifies the host name
   * @param cgi specifies CGI sent to host
   *
   * @return the connection made
   */
  public final Connection makeHttpConnection(Host host, String cgi) throws SocketTimeoutException, ForbiddenException {
    return makeHttpConnection(host, cgi, connectionTimeout);
  }

  private Connection makeHttpConnection(Host host, String cgi, int timeout) throws SocketTimeoutException, ForbiddenException {
    // Event searches skip both the wait and the viewer lock, so they can run while streams hold
    // that lock.
    if (cgi.contains("events.cgi")) {
      // event searches are not serialised with the other requests
      return unsynced(host, cgi, timeout);
    } else {
      // waits up to 3 seconds while connectionStatus is 1
      long startTime = System.currentTimeMillis();
      // Non-event requests wait while connectionStatus is 1: for up to 3 seconds, checked once per
      // second, so the real wait can run to about 4 seconds. After that the request goes ahead
      // regardless.
      while (JViewer.connectionStatus == 1 && System.currentTimeMillis() - startTime < 3000) {
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
      }
      synchronized (lock) {
        return unsynced(host, cgi, timeout);
      }
    }
  }

  @NotNull
  private Connection unsynced(Host host, String cgi, int timeout) throws SocketTimeoutException, ForbiddenException {
    // A missing host fails here rather than producing a URL with "null" in it.
    if (host == null) {
      throw new NullPointerException();
    }
    try {
      final URL url = new URL(getProtocol().prependTo(Hosts.toString.f(host) + '/' + cgi));
      // The URL is published statically before the request. This is the most recent URL attempted
      // by any viewer, not only this one.
      JViewer.currentConnectionString = url.toString();

      HttpTask httpTask = new HttpTask(ConnectionFactories.fromURL(url), timeout);
      if (!httpManager.isSuccessful(Arrays.asList(httpTask))) {
        // A timeout is reported as SocketTimeoutException. A non-200 response becomes
        // ForbiddenException, and an I/O error while reading the status is also reported as a
        // timeout.
        if (httpTask.isTimedOut()) {
          throw new SocketTimeoutException("Timed out connecting to " + httpTask.getURL());
        }
        try {
          if (httpTask.getHttpURLConnection() != null
                  && httpTask.getHttpURLConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
            // more of informative exception
            throw new ForbiddenException(
                    "The connection to " + httpTask.getURL() + " was disallowed by the server (error code "
                            + httpTask.getHttpURLConnection().getResponseCode() + ").");
          } else {
            // Reached when the task failed without a readable non-200 status.
            throw new RuntimeException("Response code of 200 but " + httpTask + " failed, url = " + httpTask.getURL());
          }
        } catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
          throw new SocketTimeoutException(e.getMessage());
        }
      }
      return httpTask.getHttpURLConnection();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Pauses this JViewer's streams and set the State to PAUSE.
   */
  public final void pause() {
    pause(false);
  }

  /**
   * Pauses this JViewer's streams and set the State to PAUSE.
   * @param fetchPauseImage if true a STOP request is sent to fetch the current image.
   */
  public final void pause(boolean fetchPauseImage) {
    synchronized (lock) {
      // Only a host that is not cancelled can be paused. Asking for a pause image sends STOP, and
      // otherwise streams are just stopped.
      if (getHost().isSome() && !httpManager.getCancelledConnections().contains(getHost().some().toString())) {
        pipeline.flushMPEG4Contexts();
        if (fetchPauseImage) {
          stop();
        } else {
          stopStreams();
          setState(uk.org.minerio.swing.State.PAUSED);
        }
      }
    }
  }

  /**
   * Sets the mode to play.
   *
   * @see #rewind()
   * @see #fastForward()
   */
  public final void play() {

    enforceMaxLayoutInPlayback();

    if (autoPlayAudio) {
      // Auto-play selects audio channel 1. This may restart the streams before the playback
      // command below.
      this.setAudioChannel(1);
    }

    long startOfWait = System.currentTimeMillis();
    // Waits in 100 ms steps for the pending update to finish. After 3 seconds the static flag is
    // cleared, which ends the loop. The flag is cleared after the loop in every case, so each
    // request waits at most once.
    while (requiresWaitBeforeRequest && updateInProgress) {
      try {
        Logger.getLogger(getClass()).info("Waiting for updateInProgress to be reset to false");
        Thread.sleep(100);
        if (System.currentTimeMillis() - startOfWait > 3000) {
          requiresWaitBeforeRequest = false;
          Logger.getLogger(getClass()).error("Waiting for !updateInProgress exceeded 3 seconds - breaking out of loop");
        }
      } catch (Exception e) {
      }
    }
    requiresWaitBeforeRequest = false;

    synchronized (lock) {
      // Playing "with frame drop" is a fast forward at multiplier 1 that skips to P-frames;
      // restart() builds the same command.
      String playMode = isPlayWithFrameDrop ? "FFWD&ffmult=1&pframes=on" : "PLAY";
      // This code can get called in a LIVE context, when the play button is pressed immediately after switching from
      // playback to Live mode.
      if (currentState.equals(uk.org.minerio.swing.State.LIVE) && nextJulian > getLastImageTimeAsJulian() - 60) {
        setJulianTime(getLastImageTimeAsJulian() - 60);
      }
      performCGIrequest(uk.org.minerio.swing.State.PLAY, playMode);
    }
  }

  /**
   * Processes events on this JViewer. CommentEvents update the last image time and are passed to the
   * CommentListeners, all other events are handled by the superclass.
   *
   * @param e the event to be processed
   */
  @Override
  public final void processEvent(AWTEvent e) {
    if (e instanceof CommentEvent) {
      CommentEvent ce = (CommentEvent)e;

      // A recording time of 0 means the time must come from the overlay text. Otherwise the
      // recording time in milliseconds is stored as seconds.
      if (ce.getVideoLogRecTime() == 0) {
        videoLogRecTime = 0;
        String utcDate;
        utcDate = ce.getData("Date: ");

        if (utcDate != null) {
          utcDate = utcDate.replace('/', ':');
        }

        // The overlay date uses "/" separators. They are turned into ":" so the result matches the
        // hh:mm:ss:dd:MM:yy shape parsed above.
        lastImageTime = ce.getTime() + ':' + utcDate;
        lastUTCOffset = Integer.parseInt(ce.getUTCOffset());
      } else {
        videoLogRecTime = (int)(ce.getVideoLogRecTime() / 1000);
      }

      for (CommentListener commentListener : commentListeners) {
        commentListener.processCommentEvent(ce);
      }
    } else {
      super.processEvent(e);
    }
  }

  @Override
  public final void processHttpConnectionEvent(HttpConnectionEvent te) {
    final String host = te.getURL().getHost();
    // type 1: show the timeout image on every panel of that host
    if (te.getType() == 1) {
      for (final ViewerConnection connection : getConnectionList()) {
        if (Hosts.toString.f(connection.getHost()).startsWith(host)) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              ViewerPanel vp = getViewerPanelAtPosition(connection.getPosition());
              if (vp != null) {
                vp.showTimeoutImage(timeoutImage);
              }
            }
          });
        }
      }
    }
    httpManager.fireHttpConnectionEvent(te);
  }

  @Override
  public final void propertyChange(PropertyChangeEvent e) {
    firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
    if (ViewerProperties.layout.matches(e)) {
      // keep the active position within the new layout
      SwingUtilities.invokeLater(setActivePosition_(Math.min(layoutPlugin.getMaxPosition(), activePosition)));
    }
  }

  public final Option<Boolean> associatedAudio() {
    Option<ViewerConnection> conn = getConnectionList().getLastConnectionIfExists();
    return conn.bind(new F<ViewerConnection, Option<Boolean>>() {
      public Option<Boolean> f(final ViewerConnection viewerConnection) {

        MineRioDevice device = siteTree.getImageServerFromAddress(viewerConnection.getHost());
        if (device != null && !device.getAudioMapping().isEmpty()) {
          // assume one is an IAN device mapping or some other setup where
          // the mapping is the overriding information.
          return Option.some(true);
        }
        return HostData.getHostData(viewerConnection.getHost()).getAudioFeatures().map(new F<Integer, Boolean>() {
          @Override
          public Boolean f(Integer integer) {
            // Bit 0 of the audio feature value means associated audio.
            return (integer & 1) == 1;
          }
        });
      }
    });
  }

  @Deprecated
  @ReplacedBy("associatedAudio")
  @DeleteAfter("2013-05-04")
  public final boolean isAssociatedAudio() {
    ViewerConnection conn = getConnectionList().getLastConnection();

    MineRioDevice device = siteTree.getImageServerFromAddress(conn.getHost());
    if (device != null && !device.getAudioMapping().isEmpty()) {
      // assume one is an IAN device mapping or some other setup where
      // the mapping is the overriding information.
      return true;
    }
    // With no feature value known, 1 is assumed, which gives true.
    return (1 == HostData.getHostData(conn.getHost()).getAudioFeatures().orSome(1));
  }

  /**
   * Removes all connections in this JViewer.
   */
  public final void removeAllConnections() {
    synchronized (lock) {
      ViewerConnection[] connections = getConnectionList().getConnections();
      // Each host is told it was disconnected before the list is emptied.
      for (ViewerConnection connection : connections) {
        HostData.hostDisconnected(connection.getHost());
      }
      getConnectionList().removeAll();
    }
  }

  /**
   * Removes all connections for a specified host, disconnecting if none are left.
   *
   * @param host the host
   */
  public final void removeAllConnectionsTo(Host host) {
    synchronized (lock) {
      getConnectionList().removeAllConnectionsTo(host);
      // When the last connection goes, the viewer disconnects, which also resets the layout.
      if (getConnectionList().connections.isEmpty()) {
        disconnect();
      }
    }
  }

  /**
   * Removes all connections for a specified host and camera.
   *
   * @param host the host
   * @param camera the camera number
   */
  public final void removeAllConnectionsTo(Host host, int camera) {
    synchronized (lock) {
      getConnectionList().removeAllConnectionsTo(host, camera);
    }
  }

  /**
   * Removes a CommentListener from the list of CommentListeners
   */
  public final void removeCommentListener(CommentListener cl) {
    commentListeners.remove(cl);
  }

  /**
   * Removes a Connection located at a given position.
   *
   * @param position the position of the Connection to be removed
   */
  public final void removeConnectionAtPosition(int position) {
    synchronized (lock) {
      // A removed active position is cleared, or set to the layout's last position, depending on
      // unselectActivePosition. This is deferred to the event thread.
      ViewerConnection vc = getConnectionList().getConnectionAtPosition(position).orSome((ViewerConnection) null);
      if (activePosition == position) {
        if (unselectActivePosition) {
          SwingUtilities.invokeLater(setActivePosition_(0));
        } else {
          SwingUtilities.invokeLater(setActivePosition_(layoutPlugin.getMaxPosition()));
        }
      }
      if (vc != null) {
        getConnectionList().removeConnection(vc);
      }
    }
  }

  /**
   * Removes a ConnectionListener from the list
   */
  public final void removeConnectionListener(ConnectionListener cl) {
    getConnectionList().removeConnectionListener(cl);
  }

  /**
   * Removes a MouseListener from the JViewer.
   *
   * @param l the MouseListener to remove
   */
  @Override
  public final void removeMouseListener(MouseListener l) {
    mouseHandler.mouseListeners.remove(l);
    // The shared handler is detached once the last listener is removed; unlike adding, this
    // happens on the calling thread.
    if (mouseHandler.mouseListeners.isEmpty()) {

      JViewerPanel[] panels = viewerPanels.get();
      for (int index=0, count=panels.length; index<count; ++index) {
        final ViewerPanel viewerPanel = panels[index];
        viewerPanel.removeMouseListener(mouseHandler);
      }

    }
  }

  /**
   * Removes a MouseMotionListener from this JViewer.
   * @param l the MouseMotionListener to remove
   */
  @Override
  public final void removeMouseMotionListener(MouseMotionListener l) {
    mouseMotionHandler.mouseMotionListeners.remove(l);
    if (mouseMotionHandler.mouseMotionListeners.isEmpty()) {
      JViewerPanel[] panels = viewerPanels.get();
      for (int index=0, count=panels.length; index<count; ++index) {
        final ViewerPanel viewerPanel = panels[index];
        viewerPanel.removeMouseMotionListener(mouseMotionHandler);
      }
    }
  }

  /**
   * Restarts the streams in the current state, going idle on failure.
   */
  public final void restart() {
    synchronized (lock) {
      // Stopping first also blanks nothing; a resync is asked for so the displayer does not mix
      // old and new frames. Idle and any state not listed fails, and the viewer goes idle.
      stopStreams();
      getDisplayer().setResyncRequired(true);
      boolean success = false;
      if (currentState.equals(uk.org.minerio.swing.State.LIVE)) {
        cgiCommandType = "LIVE_PLAY";
        success = startStreams();
      }
      else if (currentState.equals(uk.org.minerio.swing.State.PAUSED)) {
        cgiCommandType = "STOP";
        success = startStreams();
      }
      else if (currentState.equals(uk.org.minerio.swing.State.PLAY)) {
        cgiCommandType = isPlayWithFrameDrop ? "FFWD&ffmult=1&pframes=on" : "PLAY";
        success = startStreams();
      }
      else if (currentState.equals(uk.org.minerio.swing.State.REWIND)) {
        cgiCommandType = "RWND";
        success = startStreams();
      }
      else if (currentState.equals(uk.org.minerio.swing.State.FORWARD)) {
        cgiCommandType = "FFWD";
        success = startStreams();
      }
      if (!success) {
        idle();
      }
    }
  }

  /**
   * Sets the mode to rewind.
   *
   * @see #fastForward()
   */
  public final void rewind() {
    enforceMaxLayoutInPlayback();
    performCGIrequest(uk.org.minerio.swing.State.REWIND, "RWND");
  }

  /**
   * Selects the viewer panel at the given position.
   * <p/>
   * selectActivePosition must currently be set to true.
   *
   * @param position the position to make active
   * @see #setSelectActivePosition(boolean)
   * @see #setLayoutPlugin(LayoutPlugin)
   */
  public final void setActivePosition(int position) {

    int oldActivePosition = activePosition;

    if (!selectActivePosition) {
      return;
    }
    // Positions run from 0 (no selection) to the panel count; anything outside is ignored. Nothing
    // changes at all while selection is disabled.
    if (position < 0 || position > viewerPanels.get().length) {
      return;
    }

    activePosition = position;

    ConnectionList connList = getConnectionList();

    ViewerConnection oldActiveConnection = oldActivePosition <= 0 ? null :
            getConnectionList().getConnectionAtPosition(oldActivePosition).orSome((ViewerConnection) null);
    ViewerConnection newActiveConnection = position <= 0 ? null :
            getConnectionList().getConnectionAtPosition(position).orSome((ViewerConnection) null);

    final Host prevHost;
    final Host newHost;
    final int prevCam;
    final int newCam;

    // When moving from no selection to a connection, the "previous" values are taken from the last
    // connection in the list. An empty list is treated as an error here.
    if (oldActiveConnection == null && newActiveConnection != null) {

      final Option<ViewerConnection> lastConnection = connList.getLastConnectionIfExists();
      if (lastConnection.isNone()) {
        throw new RuntimeException("lastConnection is None");
      }

      prevHost = lastConnection.some().getHost();
      newHost = getHost().orSome((Host) null);

      prevCam = lastConnection.some().getCamera();
      newCam = getCamera();
    } else if (oldActiveConnection != null) {
      prevHost = oldActiveConnection.getHost();
      prevCam = oldActiveConnection.getCamera();

      // Selecting an empty position reports the last connection as the new host and camera.
      if (newActiveConnection == null) {
        Option<ViewerConnection> lastConnection = getConnectionList().getLastConnectionIfExists();
        newHost = lastConnection.isNone() ? null : lastConnection.some().getHost();
        newCam = lastConnection.isNone() ? 0 : lastConnection.some().getCamera();
      } else {
        newHost = newActiveConnection.getHost();
        newCam = newActiveConnection.getCamera();
      }
    } else {
      newHost = null;
      prevHost = null;
      newCam = 0;
      prevCam = 0;
    }

    // Events fire only when at least one side has a host. The host event is deferred to the event
    // thread, but the camera event fires at once. The host event is skipped when both hosts match
    // ignoring case.
    if (!(prevHost == null && newHost == null)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          if (prevHost == null || !Strings.equalsIgnoreCase(Hosts.toString.f(prevHost), Hosts.toString.f(newHost))) {
            ViewerProperties.host.changed(JViewer.this, prevHost, newHost);
          }
        }
      });

      ViewerProperties.camera.changed(this, prevCam, newCam);
    }

    // The old border is reset only if that panel still exists; after a reallocation the old
    // position can be past the end.
    if (oldActivePosition > 0 && viewerPanels.get().length >= oldActivePosition) {
      viewerPanels.get()[oldActivePosition - 1].setBorder(inactiveBorder);
    }

    if (position > 0) {
      viewerPanels.get()[position - 1].setBorder(activeBorder);
    }

    activePosition().changed(oldActivePosition, position);

  }

  public final Runnable setActivePosition_(final int position_arg) {
    return new Runnable() {
      public void run() {
        setActivePosition(position_arg);
      }
    };
  }

  /**
   * Selects the active window border color.
   *
   * @param c the chosen color
   * @see #setSelectActivePosition(boolean)
   */
  public final void setActivePositionColor(Color c) {
    activePositionColor = c;
    createActiveBorder();
  }

  /**
   * Sets the alarm event: its time, alarm text and camera.
   *
   * @param newEvent the event to restart with
   */
  public final void setAlarmEvent(EventDBEvent newEvent) {
    synchronized (lock) {
      setJulianTime(newEvent.getJulianStartTime());
      setAlarmText(newEvent.getAlarm());
      setCamera(newEvent.getCamera(), false);
      ViewerProperties.alarmEvent.changed(this, null, newEvent);
    }
  }

  public final void setAlarmStillMode(boolean asm) {
    alarmStillMode = asm;
  }

  public final boolean isAlarmStillMode() {
    return alarmStillMode;
  }

  /**
   * Sets the audio channel of the JViewer.
   *
   * @param newChannel 0 for off
   *
   * @see #isAssociatedAudio()
   */
  public final void setAudioChannel(int newChannel) {
    // The value is checked again inside the lock, because a concurrent call can change the channel
    // between the outer check and taking the lock. The change is fired before the field is
    // assigned.
    if (audio != newChannel) {
      synchronized (lock) {
        ViewerProperties.audioChannel.changed(this, audio, newChannel);
        if (audio != newChannel) {
          audio = newChannel;
          if (!updateInProgress) {
            restart();
          }
        }
      }
    }
  }

  /**
   * Sets the image to be displayed when restarting streams.
   *
   * @param image the blanking image
   * @see #getBlankingImage()
   */
  public final void setBlankingImage(Image image) {
    blankingImage = image;
  }

  /**
   * Sets default border width, sets the inactive and active border
   *
   * @param borderWidth the desired border width
   */
  public final void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
    createActiveBorder();
    createInactiveBorder();
  }

  /**
   * Restarts the current state of this JViewer with a new camera.
   *
   * @param camera the new camera
   * @see #restartViewer(uk.org.minerio.swing.State)
   */
  public final void setCamera(int camera) {
    synchronized (lock) {
      setCamera(camera, true);
    }
  }

  /**
   * Changes the camera of this JViewer.
   *
   * @param newCamera the new camera
   * @param restart if connections are restarted immediately
   *
   * @see #restartViewer(uk.org.minerio.swing.State)
   */
  public final void setCamera(int newCamera, boolean restart) {
    synchronized (lock) {
      LayoutPlugin lp = layoutPlugin;
      Camera[] cameras = getCameras();
      if (cameras == null) {
        return;
      }
      if (newCamera <= 0) {
        return;
      }

      beginUpdate();

      // A camera number past the host's camera count wraps to camera 1, while 0 or below is
      // ignored. Nothing changes when the host's cameras are unknown.
      if (newCamera > cameras.length) {
        newCamera = 1;
      }
      int oldCamera;
      // With a selected position, only that position is replaced. Otherwise the viewer is forced
      // to a single default layout with camera at position 1, and connection 0 must exist.
      if (activePosition > 0) {
        Option<ViewerConnection> conn = getConnectionAtPosition(activePosition);
        oldCamera = conn.map(ViewerConnection.getCamera).orSome(getCamera());
        addConnection(
          ImageSources.fromHostProtocolAndCamera(getHost().orSome((Host) null), getProtocol(), newCamera),
          activePosition
        );
      } else {
        if (!lp.equals(defaultLayoutPlugin)) {
          lp = defaultLayoutPlugin;
          setLayoutPlugin(lp);
          lp.setLayout(Layout.SINGLE);
        }
        if (!lp.getLayout().equals(Layout.SINGLE)) {
          lp.setLayout(Layout.SINGLE);
        }

        ViewerConnection conn = getConnectionList().connections.get(0);
        oldCamera = conn.getCamera();

        final Option<Host> h = getHost();
        if (h.isSome()) {
          final Host host = h.some();
          removeAllConnections();
          addConnection(
            ImageSources.fromHostProtocolAndCamera(host, getProtocol(), newCamera),
            1
          );
        }

      }
      // The camera change fires before endUpdate restarts the streams.
      ViewerProperties.camera.changed(this, oldCamera, newCamera);
      endUpdate(restart);
    }
  }

  /**
   * Sets the camera mask on the JViewer, connecting each camera of the mask to its own position.
   *
   * @param newSeq a mask that corresponds to the sequence to be set.
   *
   * @see #setCamera(int)
   * @see #restartViewer(uk.org.minerio.swing.State)
   */
  public final void setCameraMask(long newSeq) {
    synchronized (lock) {
      Camera[] cameras = getCameras();
      // With no known cameras, all 64 bits of the long mask are scanned.
      final int maxCamera = cameras != null ? cameras.length : 64;

      beginUpdate();
      blankDisplays = true;

      final Option<Host> h = getHost();
      Host host = h.isSome() ? h.some() : null;

      removeAllConnections();

      int numOfCamsInSeq = 0;
      for (int x = 0; x < maxCamera; x++) {
        // Bit x selects camera x + 1, and cameras fill positions in mask order. For example,
        // 0b1010 connects camera 2 to position 1 and camera 4 to position 2.
        if ((newSeq & (1L << x)) != 0) {
          numOfCamsInSeq++;
          int position = numOfCamsInSeq;
          addConnection(ImageSources.fromHostProtocolAndCamera(host, getProtocol(), x + 1), position);
        }
      }
      // The active position is cleared directly here, without the border or property updates that
      // setActivePosition makes.
      if (unselectActivePosition) {
        activePosition = 0;
      }
      endUpdate();
    }
  }

  /**
   * Sets the timeout value for making connections in seconds.
   *
   * @param seconds the desired timeout value
   * @see #getConnectionTimeout()
   */
  public final void setConnectionTimeout(int seconds) {
    // Negative timeouts are clamped to 0.
    if (seconds < 0) {
      seconds = 0;
    }
    this.connectionTimeout = seconds;
  }

  /**
   * Sets the default aspectRatio, of the form [width, height].
   *
   * @param newAspectRatio the new aspect ratio
   * @deprecated use {@link #setAspectRatio(AspectRatio)} to support
   *             setting aspect ratios for different connections in multiway.
   */

  @Deprecated
  @DeleteAfter("20130531")
  @ReplacedBy("setAspectRatio(AspectRatio newAspectRatio)")
  public final void setAspectRatio(Dimension newAspectRatio) {
    // This older setter always records the ratio for position 1.
    aspectRatioMap.put(1, newAspectRatio);
    Property<Dimension> aspectRatioProperty = JViewer.aspectRatioProperty;
    Dimension aspectRatio = this.aspectRatio;
    // The field is assigned before the property fires, so listeners that read
    // getDefaultAspectRatio see the new value.
    this.aspectRatio = newAspectRatio; //make sure this is now set so the PropertyChangedListeners get the new value.
    aspectRatioProperty.changed(this, aspectRatio, newAspectRatio);
  }

  /**
   * Sets the aspectRatio of the particular viewerPanel.
   *
   * @param newAspectRatio
   */
  public final void setAspectRatio(AspectRatio newAspectRatio) {
    aspectRatioMap.put(newAspectRatio.getConnectionPosition(), newAspectRatio.getDimension());
    // The old ratio is read as an argument before the assignment inside the call, so the event
    // gets old and new values in that order. The default ratio also becomes this position's ratio.
    aspectRatioProperty.changed(this, aspectRatio, (aspectRatio = newAspectRatio.getDimension()));
  }

  /**
   * Sets the drawing of any active VMD zones.
   *
   * @param b whether to draw active zones
   */
  public final void setDrawActiveVMDZones(boolean b) {
    drawActiveVMDZones = b;
  }

  /**
   * Sets the drawing of the VSD overlay
   *
   * @param b
   */
  public final void setDrawVSDOverlay(boolean b) {
    drawVSDOverlay = b;
  }

  /**
   * Draws the primitive graphics.
   *
   *
   * @param b the truth value whether primitive graphics are drawn or not
   */
  public final void setDrawPrimitiveGraphics(boolean b) {
    drawPrimitiveGraphics = b;
  }

  /**
   * Sets the drop mode.
   *
   * @param b true to enable drop
   */
  public final void setDropEnabled(boolean b) {
    this.dropEnabled = b;
  }

  /**
   * Sets whether a pane's picture can be dragged out of this viewer.
   *
   * @param b true to enable drag
   */
  public final void setDragEnabled(boolean b) {
    this.dragEnabled = b;
  }

  public final boolean getDragEnabled() {
    return dragEnabled;
  }

  public final boolean isDragEnabled() {
    return dragEnabled;
  }

  /**
   * Sets the multiplier used when fast forwarding.
   *
   * @param ffmult the multiplier to use
   * @see #getFastForwardMultiplier()
   */
  public final void setFastForwardMultiplier(int ffmult) {
    this.ffmult = ffmult;
  }

  /**
   * @return  true if the fast forward command uses the "pframes" mode to skip frames,
   *          or false otherwise
   */
  public final boolean isFastForwardWithPFrames() {
    return fastForwardWithPFrames;
  }

  /**
   * @param pframes set to true to use the "pframes" mode to skip frames, false to disable it
   */
  public final void setFastForwardWithPFrames(boolean pframes) {
    fastForwardWithPFrames = pframes;
  }

  public final void setHorizontalGap(int gap) {
    setBorderWidth(gap);
  }

  public final void setHost(String host) {
    if (host == null) {
      setHost(Option.<Host>none());
    }
    else {
      setHost(Option.some(Hosts.fromString(host)));
    }
  }

  /**
   * Sets the host of this JViewer, resetting the layout to a single connection.
   * <p/>
   * The host's cameras are connected from camera 1 on.
   *
   * @param newHost the desired host
   */
  public final void setHost(@NotNull Option<Host> newHost) {
    setHost(newHost, true);
  }

  /**
   * Sets the host of this JViewer.
   * <p/>
   * The host's cameras are connected from camera 1 on.
   *
   * @param newHost the desired host
   * @param resetLayout whether to reset the layout to a single connection
   */
  public final void setHost(@NotNull Option<Host> newHost, boolean resetLayout) {
    synchronized (lock) {
      Host oldHost = null;
      LayoutPlugin lp = layoutPlugin;
      // The old host is captured before the active position is reset, because
      // getRelevantConnection depends on it.
      if (getConnectionList().size() > 0) {
        final ViewerConnection conn = getRelevantConnection(activePosition);
        if (conn != null) {
          oldHost = conn.getHost();
        }
      }
      // Clearing the host also leaves spot mode.
      if (newHost.isNone()) {
        cancelSpotMode();
      }
      activePosition = 0;
      if (!lp.equals(defaultLayoutPlugin)) {
        lp = defaultLayoutPlugin;
        setLayoutPlugin(lp);
      }
      final LayoutPlugin finalLp = lp;
      if (resetLayout) {
        // The layout is set on the event thread, and this call blocks until it is done, so
        // getMaxPosition below sees the new layout.
        new EDT.Task<Void>() {
          @Override
          protected Void runOnEdt() {
            finalLp.setLayout(Layout.SINGLE);
            return null;
          }
        }.waitFor();
      }
      Host nh = newHost.isSome() ? newHost.some() : null;
      // Unlike addConnection, a change to or from no host always fires.
      if (oldHost == null || nh == null || !Strings.equalsIgnoreCase(Hosts.toString.f(oldHost), Hosts.toString.f(nh))) {
        ViewerProperties.host.changed(this, oldHost, nh);
      }
      // Camera 1 goes to position 1. If that fails, the viewer goes idle. Otherwise cameras 2 to
      // the maximum fill their own positions: a 16-way layout requests cameras 1 to 16.
      if (newHost.isNone() ||
              addConnection(ImageSources.fromHostProtocolAndCamera(newHost.some(), getProtocol(), 1), 1).isLeft()) {
        //could not connect at all!
        idle();
      } else {
        for (int p = 2; p <= lp.getMaxPosition(); p++) {
          addConnection(ImageSources.fromHostProtocolAndCamera(newHost.some(), getProtocol(), p), p);
        }
      }
    }
  }

  /**
   * Sets the image to be displayed while JViewer is in idle mode.
   *
   * @param newImage the new image to display
   * @see #restartViewer(uk.org.minerio.swing.State)
   */
  public final void setIdleImage(Image newImage) {
    idleImage = newImage;
    // Waits until the image is loaded, so the panels get a complete image. Panels that are still
    // missing are logged.
    MediaTracker mt= new MediaTracker(this);
    mt.addImage(idleImage, 1);
    try {
      mt.waitForID(1);
    } catch (InterruptedException ignored) {
    }
    if (viewerPanels != null) {
      for (int v = 0; v < viewerPanels.get().length; ++v) {
        if (viewerPanels.get()[v] != null) {
          viewerPanels.get()[v].showIdleImage(idleImage);
        } else {
          Exception e = new RuntimeException("SetIdle image not able to update as viewerPanels["+v+"] == null");
          Logger.getLogger(getClass()).error(e.getMessage(), e);
        }
      }
    } else {
      Exception e = new RuntimeException("SetIdle image not able to update as viewerPanels == null");
      Logger.getLogger(getClass()).error(e.getMessage(), e);
    }
  }

  /**
   * Sets the idle image via an URL.
   *
   * @param newImageUrl the new URL with which to load the image
   */
  public final void setIdleImage(URL newImageUrl) {
    idleImage = Toolkit.getDefaultToolkit().getImage(newImageUrl);
    setIdleImage(idleImage);

  }

  /**
   * Sets the image format that the JViewer uses.
   *
   * @param newFormat the wanted image format, if null no set will occur
   */
  public final void setImageFormat(String newFormat) {
    String oldFormat = imageFormat;
    if (newFormat != null) {
      imageFormat = newFormat;
      ViewerProperties.imageFormat.changed(this, oldFormat, newFormat);
    }
  }

  /**
   * Sets the suffix appended to image requests.
   *
   * @param suffix  when null is supplied, that will disable the suffix.
   */
  public final void setImageRequestSuffix(String suffix) {
    if (suffix != null) {
      suffix = suffix.trim();
    }
    this.suffix = suffix;
  }

  /**
   * Sets whether drag and drop within this JViewer is enabled.
   *
   * @param b set true to enable drag and drop within this JViewer.
   */
  public final void setInternalDragAndDropEnabled(boolean b) {
    internalDnDEnabled = b;
  }

  public final long getJulianTime() {
    return nextJulian;
  }

  /**
   * Sets the JViewer time.
   *
   * @param time the GMT time at the server
   *
   * @see #play()
   * @see #pause()
   * @see #rewind()
   * @see #fastForward()
   */
  public final void setJulianTime(long time) {
    synchronized (lock) {
      long oldValue = nextJulian;
      if (oldValue != time) {
        setLocalJulianTime(0);
        nextJulian = time;
        blankDisplays = true;
        ViewerProperties.julianTime.changed(this, oldValue, time);
      }
    }
  }

  /**
   * Sets the search string.
   *
   * @param search the alarm text, trimmed; may be null
   */
  public final void setAlarmText(String search) {
    textSearch = (search != null) ? search.trim() : null;
  }

  public final String getAlarmText() {
    return textSearch;
  }

  /**
   * Sets a new LayoutPlugin to configure how the streams are laid out in this
   * JViewer. LayoutPlugins configure where each stream will be laid out, the
   * maximum number of streams, etc.<br />
   *
   * Registering a new layout plugin will cause the viewer's active position to be reset.
   *
   * @param lp the desired LayoutPlugin, a new DefaultLayoutPlugin if null
   */
  public final void setLayoutPlugin(LayoutPlugin lp) {
    final LayoutPlugin oldLayout = layoutPlugin;
    // A null plugin is replaced by a new default plugin, not by the stored one.
    layoutPlugin = (lp != null) ? lp : new DefaultLayoutPlugin(this);
    // The viewer stops listening to the old plugin. A worker refreshes the live resolution only
    // when the change crosses the single, quad or multiway groups, since those are the only ones
    // with their own resolution.
    if (oldLayout != null) {
      oldLayout.removePropertyChangeListener(this);
      // the live resolution depends on whether the layout is single, quad or multiway
      if ((oldLayout.getMaxPosition() == 1) != (layoutPlugin.getMaxPosition() == 1)
              || oldLayout.getLayout().equals(Layout.QUAD) != layoutPlugin.getLayout().equals(Layout.QUAD)) {
        new Worker() {
          public void doInBackground() {
            setLiveResolution(getLiveResolution());
          }
        }.execute();
      }
    }
    layoutPlugin.addPropertyChangeListener(this);
    ViewerProperties.viewerLayout.changed(this, oldLayout, layoutPlugin);
    // Every plugin change selects position 1 once the current event has finished.
    SwingUtilities.invokeLater(setActivePosition_(1));
  }


  public final void setLiveResolution(String newRes) {
    setLiveResolution(newRes, true);
  }

  /**
   * Sets the live resolution for the current layout.
   *
   * @param newRes the live resolution (hi, med, lo)
   * @param allowRestart if a restart is allowed (mostly used internally)
   */
  public final void setLiveResolution(String newRes, boolean allowRestart) {

    if (newRes == null) return;

    synchronized (lock) {

      // Values other than "hi", "med" or "lo" are ignored. They can still trigger the restart
      // below.
      if (newRes.equals("hi") || newRes.equals("med") || newRes.equals("lo")) {
        // The layout decides which of the three resolutions is changed: a single position, quad,
        // or anything else counts as multiway.
        if (layoutPlugin.getMaxPosition() == 1) {
          Property liveResolution = ViewerProperties.liveResolution;
          String liveResSingle = this.liveResSingle;
          this.liveResSingle = newRes;
          liveResolution.changed(this, liveResSingle, newRes);
        } else if (layoutPlugin.getLayout().equals(Layout.QUAD)) {
          Property liveResolution = ViewerProperties.liveResolution;
          String liveResQuad = this.liveResQuad;
          this.liveResQuad = newRes;
          liveResolution.changed(this, liveResQuad, newRes);
        } else {
          Property liveResolution = ViewerProperties.liveResolution;
          String liveResMultiway = this.liveResMultiway;
          this.liveResMultiway = newRes;
          liveResolution.changed(this, liveResMultiway, newRes);
        }
      }
      if (currentState.equals(uk.org.minerio.swing.State.LIVE) && !updateInProgress && allowRestart) {
        // One restart is swallowed after addIgnoreRestart, and only when a restart would otherwise
        // happen here: live state, no update in progress and restarts allowed.
        if (ignoreRestartCount > 0) {
          --ignoreRestartCount;
        } else {
          restart();
        }
      }
    }
  }

  private int ignoreRestartCount = 0;

  public void addIgnoreRestart() {
    // The counter never exceeds 1, so repeated calls still skip only the next restart.
    if (ignoreRestartCount  == 0) {
      ++ignoreRestartCount;
    }
  }

  /**
   * Gets the local julian time.
   *
   * @return the local time; see {@link #getLastUTCOffset()}
   */
  public final int getLocalJulianTime() {
    return nextLocalJulian;
  }

  /**
   * Sets the local julian time.
   *
   * @param time the new current local time.
   */
  public final void setLocalJulianTime(int time) {
    synchronized (lock) {
      int oldValue = nextLocalJulian;
      if (oldValue != time) {
        setJulianTime(0);
        nextLocalJulian = time;
        blankDisplays = true;
        ViewerProperties.localJulianTime.changed(this, oldValue, time);
      }
    }
  }

  /**
   * Sets the maintain aspect ratio.
   *
   * @param newValue the desired value
   * @see #setAspectRatio(java.awt.Dimension)
   */
  public final void setMaintainAspectRatio(boolean newValue) {
    boolean oldValue = maintainAspectRatio;
    maintainAspectRatio = newValue;
    maintainAspectRatioProperty.changed(this, oldValue, newValue);
  }

  /**
   * Sets the number of buffers to use
   *
   * @param newBuffers an integer to supply number of buffers
   */
  public final void setNumberOfBuffers(int newBuffers) {
    setNumberOfBuffers(newBuffers, true);
  }

  /**
   * Sets the number of buffers to use
   *
   * @param newBuffers an integer to supply number of buffers
   * @param allowRestart if a restart is allowed
   */
  public final void setNumberOfBuffers(int newBuffers, boolean allowRestart) {
    synchronized (lock) {
      nbuffers = newBuffers;
      if (!updateInProgress && allowRestart) {
        restart();
      }
    }
  }

  /**
   * Sets the packet size.
   *
   * @param newSize the packet size
   */
  public final void setPacketSize(int newSize) {
    synchronized (lock) {
      packetSize = newSize;
      if (!updateInProgress) {
        restart();
      }
    }
  }

  /**
   * Sets the playback resolution.
   *
   * @param newRes the playback resolution (hi, med, lo)
   */
  public final void setPlaybackResolution(String newRes) {
    synchronized (lock) {
      if (newRes.equals("hi") || newRes.equals("med") || newRes.equals("lo")) {
        String oldRes = playbackRes;
        playbackRes = newRes;
        ViewerProperties.playbackResolution.changed(this, oldRes, newRes);
      }
      // Playback resolution changes only restart streams in playback states.
      if (!currentState.equals(uk.org.minerio.swing.State.IDLE) && !currentState.equals(uk.org.minerio.swing.State.LIVE) && !updateInProgress) {
        restart();
      }
    }
  }

  /**
   * Sets the stream playback mode
   * @param mode - if true, play uses fast forward at multiplier 1 with pframes.
   */
  public final void setPlayMode(boolean mode) {
    isPlayWithFrameDrop = mode;
  }

  /**
   * Sets the rate.
   *
   * @param newRate the desired rate
   */
  public final void setRate(int newRate) {
    setRate(newRate, true);
  }

  /**
   * Sets the rate.
   *
   * @param newRate the desired rate
   * @param allowRestart if a restart is allowed
   */
  public final void setRate(int newRate, boolean allowRestart) {
    synchronized (lock) {
      if (rate != newRate) {
        rate = newRate;
        if (!updateInProgress && allowRestart) {
          restart();
        }
      }
    }
  }

  /**
   * Sets whether or not the viewer records a video log.
   *
   * @param enabled true to enable, false otherwise
   * @throws java.io.IOException if the recording could not be started or stopped
   */
  public final void setRecordVideoLogEnabled(boolean enabled) throws IOException {
    synchronized (lock) {
      if (enabled) {
        beginUpdate();
        mp4mode = "gov";
        getDisplayer().startRecording();
        endUpdate();
      } else {
        getDisplayer().stopRecording();
        mp4mode = null;
      }
    }
  }

  public final void splitVideoLog() {
    if (getDisplayer().isRecording()) {
      getDisplayer().splitRecording();
    }
  }

  public final ViewerDisplayer getDisplayer() {
    return displayer;
  }

  /**
   * Make a relay at the given index close.
   *
   * @param relay the relay to close
   */
  public final void setRelayClosed(final int relay) {
    // The request runs on its own thread because makeHttpConnection can wait for the connection
    // timeout. The error dialog is therefore shown from that thread.
    new Thread() {
      @Override
      public void run() {
        if (getHost().isSome()) {
          HostData hostData = HostData.getHostData(Hosts.fromString(getHost().map(Hosts.toString).orSome((String) null)));

          Connection url;
          try {
            url = makeHttpConnection(getHost().orSome((Host) null), "aux.frm?relay_close=" + relay);
          } catch (SocketTimeoutException e) {
            JOptionPane.showMessageDialog(JViewer.this, e.getMessage());
            return;
          } catch (ForbiddenException e) {
            Logger.getLogger(getClass()).error("", e);
            return;
          }

          if (url != null) {
            long oldRelayStates = hostData.getClosedRelays();
            // Relay numbers are 1-based: relay 1 is bit 0, and relay 3 sets bit 2 (value 4). The
            // local mask is only updated after the server accepted the request.
            hostData.setClosedRelays(hostData.getClosedRelays() | (1L << (relay - 1)));
            ViewerProperties.closedRelayBitmask.changed(
                    JViewer.this,
                    oldRelayStates,
                    hostData.getClosedRelays()
            );
            url.disconnect();
          }
        }
      }
    }.start();
  }

  /**
   * Make a relay at the given index open.
   *
   * @param relay the relay to open
   */
  public final void setRelayOpen(final int relay) {
    new Thread() {
      @Override
      public void run() {
        if (getHost().isSome()) {
          HostData hostData = HostData.getHostData(Hosts.fromString(getHost().map(Hosts.toString).orSome((String) null)));
          Connection url;
          try {
            url = makeHttpConnection(getHost().orSome((Host) null), "aux.frm?relay_open=" + relay);
          } catch (SocketTimeoutException e) {
            JOptionPane.showMessageDialog(JViewer.this, e.getMessage());
            return;
          } catch (ForbiddenException e) {
            Logger.getLogger(getClass()).error("", e);
            return;
          }
          if (url != null) {
            long oldRelayStates = hostData.getClosedRelays();
            // Same 1-based bit numbering as closing: opening relay 3 clears bit 2.
            hostData.setClosedRelays(hostData.getClosedRelays() & ~(1L << (relay - 1)));
            ViewerProperties.closedRelayBitmask.changed(
                    JViewer.this,
                    oldRelayStates,
                    hostData.getClosedRelays()
            );
            url.disconnect();
          }
        }
      }
    }.start();
  }

  /**
   * Sets the selectActivePosition variable.
   * <p/>
   * When selectActivePosition is true, a highlighted border is drawn
   * around the selected viewer panel.
   *
   * @param b whether the active position can be selected.
   * @see #setActivePosition(int)
   */
  public final void setSelectActivePosition(boolean b) {
    if (b && !selectActivePosition) {
      addMouseListener(activeConnectionListener);
    } else if (!b && selectActivePosition) {
      removeMouseListener(activeConnectionListener);
    }
    if (!b && activePosition > 0) {
      try {
        viewerPanels.get()[activePosition - 1].repaint();
      } catch (ArrayIndexOutOfBoundsException e) {
        Logger.getLogger(getClass()).error("", e);
      }
      activePosition = 0;
    }
    selectActivePosition = b;
  }

  /**
   * Sets the spot mode on double click property true/false.
   * <p/>
   * When spotModeOnDoubleClick is true, the JViewer is put into single
   * camera mode when a double click occurs on one of the displays.
   *
   * @param b whether or not to enable spot mode on double click
   * @see #cancelSpotMode()
   */
  public final void setSpotModeOnDoubleClick(boolean b) {
    // The listener is added or removed only on a real change, so it is never registered twice.
    if (b != spotModeOnDoubleClick) {
      spotModeOnDoubleClick = b;
      if (spotModeOnDoubleClick) {
        addMouseListener(spotModeListener);
      } else {
        removeMouseListener(spotModeListener);
      }
    }
  }

  /**
   * Sets new stream format, e.g. "binary".
   *
   * @param newFormat the stream format
   * @see #restartViewer(uk.org.minerio.swing.State)
   * @see #pause()
   * @see #live()
   * @see #play()
   * @see #rewind()
   * @see #fastForward()
   */
  public final void setStreamFormat(String newFormat) {
    streamFormat = newFormat;
  }

  /**
   * Sets the image to be shown when a connection has timed out.
   *
   * @param timeoutImage the image to be displayed on connection timeout
   */
  public final void setTimeoutImage(Image timeoutImage) {
    this.timeoutImage = timeoutImage;
    // The timeout image is also loaded before it is stored for later use.
    MediaTracker mt= new MediaTracker(this);
    mt.addImage(timeoutImage, 1);
    try {
      mt.waitForID(1);
    } catch (InterruptedException ex) {
      Logger.getLogger(getClass()).error("", ex);
    }
  }

  /**
   * Sets the MP4 transcode profile.
   *
   * @param profile the transcode profile
   * @see #setImageFormat(String)
   */
  public final void setTranscodeProfile(String profile) {
    transcodeProfile = profile;
  }

  /**
   * Sets the TCP transmission timeout in seconds.
   *
   * @param seconds the desired timeout in seconds
   */
  public final void setTransmissionTimeout(int seconds) {
    // Seconds are stored in milliseconds, so 30 becomes 30000; the getter divides by 1000.
    pipeline.setTimeout(seconds * 1000);
  }

  /**
   * Determines if removing an active connection will unselect the active position.
   *
   * @param b if true removing an active connection leaves the active position unselected
   */
  public final void setUnselectActivePosition(boolean b) {
    unselectActivePosition = b;
  }

  public final void setVerticalGap(int gap) {
    setBorderWidth(gap);
  }

  public final int getVerticalGap() {
    return borderWidth;
  }

  /**
   * Sets the vmd resolution.
   * @param resolution the resolution to use
   */
  public final void setVMDResolution(Dimension resolution) {
    vmdResolution = resolution;
  }

  /**
   * Starts spot mode at the supplied position.
   *
   * @param position the position to display
   * @see #cancelSpotMode()
   */
  public final void startSpotMode(final int position) {
    synchronized (lock) {
      // Spot mode can only start when not idle and not already active.
      if (currentState.equals(uk.org.minerio.swing.State.IDLE) || spotModeActive) {
        return;
      }

      // Runs only if the position has a connection. The original plugin, layout and active
      // position are saved so stopSpotMode can restore them.
      for (ViewerConnection vc : getConnectionAtPosition(position)) {
        beginUpdate();
        getConnectionList().setSpotMode(true);
        originalActivePosition = activePosition;
        SwingUtilities.invokeLater(setActivePosition_(0));
        originalViewerLayout = layoutPlugin;
        originalLayout = originalViewerLayout.getLayout();

        new EDT.Task<Void>() {
          @Override
          protected Void runOnEdt() {
            // The single layout is installed on the event thread, and the caller waits for it
            // before connecting at position 1.
            setLayoutPlugin(new SingleLayoutPlugin(JViewer.this));
            return null;
          }
        }.waitFor();
        ImageSource singleConnection = ImageSources.fromHostProtocolAndCamera(
                vc.getHost(),
                getProtocol(),
                vc.getCamera()
        );
        addConnection(singleConnection, 1);
        spotModeActive = true;

        endUpdate();
      }
    }
  }

  /**
   * Created on first use, with this viewer's connection handler attached.
   */
  public final ConnectionList getConnectionList() {
    if (connections == null) {
      connections = new ConnectionList();
      connections.addConnectionListener(new JViewerConnectionHandler(this));
    }
    return connections;
  }

  /**
   * Steps back one frame and pauses.
   *
   * @see #pause()
   */
  public final void stepBackward() {
    enforceMaxLayoutInPlayback();
    synchronized (lock) {
      isFrameAdvance = true;
      performCGIrequest(uk.org.minerio.swing.State.PAUSED, "FRWND");
    }
  }

  /**
   * Advances one frame and pauses.
   *
   * @see #pause()
   */
  public final void stepForward() {
    enforceMaxLayoutInPlayback();
    synchronized (lock) {
      isFrameAdvance = true;
      performCGIrequest(uk.org.minerio.swing.State.PAUSED, "FADV");
    }
  }

  /**
   * Stops the ImageServer and PAUSE.
   *
   * @see #pause()
   * @see #pause(boolean)
   * @see #stepForward()
   * @see #stepBackward()
   * @see #idle()
   */
  public final void stop() {
    performCGIrequest(uk.org.minerio.swing.State.PAUSED, "STOP");
  }

  /**
   * Checks the command type as well as the state, so only the readers of an earlier frame advance
   * count.
   */
  private boolean isFrameAdvanceInProgress() {
    boolean frameAdvanceInProgress = false;

    // a frame advance is only in progress while readers are still active
    if (currentState.equals(uk.org.minerio.swing.State.PAUSED) && cgiCommandType.equals("FADV") && pipeline.hasActiveReaders()) {
      frameAdvanceInProgress = true;
    }

    return frameAdvanceInProgress;
  }

  private boolean isStopInProgress() {
    boolean stopInProgress = false;

    // a stop is only in progress while readers are still active
    if (currentState.equals(uk.org.minerio.swing.State.PAUSED) && cgiCommandType.equals("STOP") && pipeline.hasActiveReaders()) {
      stopInProgress = true;
    }

    return stopInProgress;
  }

  private void performCGIrequest(uk.org.minerio.swing.State state, String replayCommand) {
    synchronized (lock) {
      // Nothing happens without a host, or when the host's connections were cancelled.
      if (getHost().isSome() && !httpManager.getCancelledConnections().contains(getHost().some().toString())) {
        // a frame advance is ignored while a frame advance or stop is still in progress
        if (!replayCommand.equals("FADV") || !(isFrameAdvanceInProgress() || isStopInProgress())) {
          stopStreams();
          setState(state);
          // MPEG-4 decoding contexts are kept only for a single connection doing a frame advance
          // or fast forward. Every other case starts from a flushed decoder.
          if (getNumberOfConnections() > 1 || !(replayCommand.equals("FADV") ||
                  replayCommand.equals("FFWD"))) {
            pipeline.flushMPEG4Contexts();
          }
          // The command type must be set before startStreams, because the command generator reads
          // it to build each stream request.
          cgiCommandType = replayCommand;
          if (startStreams()) {
            // After a successful start, both start times are cleared, so the next command
            // continues from where the stream is rather than from the old time.
            setJulianTime(0);
            setLocalJulianTime(0);
          } else {
            idle();
          }
        }
      }
    }
  }

  /**
   * Stops spot mode, restoring the original layout.
   *
   * @see #cancelSpotMode()
   * @see #getConnectionList()
   */
  public final void stopSpotMode() {
    synchronized (lock) {
      if (spotModeActive && !currentState.equals(uk.org.minerio.swing.State.IDLE)) {
        beginUpdate();
        getConnectionList().setSpotMode(false);
        // The saved plugin is restored first and its saved layout applied after, because setting
        // the plugin alone leaves its current layout.
        setLayoutPlugin(originalViewerLayout);
        layoutPlugin.setLayout(originalLayout);
        SwingUtilities.invokeLater(setActivePosition_(originalActivePosition));
        originalActivePosition = 0;
        originalViewerLayout = null;
        originalLayout = null;
        spotModeActive = false;
        if (!currentState.equals(uk.org.minerio.swing.State.IDLE) && !currentState.equals(uk.org.minerio.swing.State.LIVE)) {
          // Outside live, the layout callback may again limit the layout, without storing it as
          // the last live layout.
          enforceMaxLayoutInPlayback(false);
        }
        endUpdate();
      }
    }
  }

  @Override
  public final void update(Graphics g) {
    if (blankDisplays) {
      g.clearRect(0, 0, getSize().width, getSize().height);
    }
    paint(g);
  }

  public final boolean isSpotModeActive() {
    return spotModeActive;
  }

  public final boolean isShowPopupMenu() {
    return isShowJPopupMenu;
  }

  public final void setShowPopupMenu(boolean b) {
    this.isShowJPopupMenu = b;
  }

  private void addListeners() {
    this.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        checkForTriggerEvent(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        checkForTriggerEvent(e);
      }

      private void checkForTriggerEvent(MouseEvent e) {
        if (JViewer.this.getState().equals(uk.org.minerio.swing.State.IDLE)) {
          return;
        }
        if (e.isPopupTrigger() && isShowPopupMenu()) {
          popupMouseEvent = e;

          // ensure the component is actually visible before trying to show itself.
          if (e.getComponent().isVisible()) {
            contextMenu.getJPopupMenu().show(e.getComponent(), e.getX(), e.getY());
          }
        }
      }
    });
  }

  private void createActiveBorder() {
    // The active border is never thinner than the default of 2, while the inactive border uses the
    // width as it is.
    int borderWidth = (this.borderWidth > 0) ? this.borderWidth : DEFAULT_BORDER_WIDTH;
    activeBorder = BorderFactory.createLineBorder(activePositionColor, borderWidth);
    int localActivePosition = activePosition;
    if (localActivePosition > 0) {
      // Called from the constructor before any panels exist, so this only runs once a position is
      // selected.
      JViewerPanel[] panels = viewerPanels.get();
      if (localActivePosition <= panels.length) {
        panels[localActivePosition - 1].setBorder(activeBorder);
      }
    }
  }

  private void createInactiveBorder() {
    inactiveBorder = BorderFactory.createEmptyBorder(borderWidth, borderWidth, borderWidth, borderWidth);
    ViewerPanel activePanel = null;
    // A stale active position past the end of the panels is ignored.
    if (activePosition > 0) {
      try {
        activePanel = viewerPanels.get()[activePosition - 1];
      } catch (ArrayIndexOutOfBoundsException ignored) {
      }
    }

    if (viewerPanels != null) {
      JViewerPanel[] panels = viewerPanels.get();
      for (int index=0, count=panels.length; index<count; ++index) {
        final ViewerPanel viewerPanel = panels[index];
        if (viewerPanel != activePanel) {
          viewerPanel.setBorder(inactiveBorder);
        }
      }
    }
  }

  /*
  * Go into full screen with only the active position shown (position 1 if no active position can be selected).
  */
  public final void fullScreen() {

    Components.getRootFrame(this).setVisible(false);

    final JFrame window = new JFrame();
    window.setUndecorated(true);

    final JViewer v = new JViewer();
    v.contextMenu.getFullScreenMenu().setEnabled(false);

    // Shows only the active position in a new viewer (position 1 when selection is off). The new
    // viewer continues from the last image time in the same state. A left double click leaves full
    // screen and restores this viewer's state.
    for (ViewerConnection originalConnection : getConnectionAtPosition(selectActivePosition ? activePosition : 1)) {
      v.addConnection(originalConnection.imageSource, 1);
    }
    window.add(v);

    final uk.org.minerio.swing.State originalState = currentState;
    v.setJulianTime(getLastImageTimeAsJulian());
    v.restartViewer(originalState);

    window.validate();
    window.repaint();

    v.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
          v.idle();
          restartViewer(originalState);
          window.setVisible(false);
          Components.getRootFrame(JViewer.this).setVisible(true);
          window.dispose();
        }

      }
    });

    GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(window);
  }

  public final void fullScreenAll() {
    Components.getRootFrame(this).setVisible(false);

    final JFrame window = new JFrame();
    window.setUndecorated(true);

    final JViewer v = new JViewer();
    v.setLayoutPlugin(new DefaultLayoutPlugin(v));
    v.layoutPlugin.setLayout(layoutPlugin.getLayout());

    // The new viewer copies the layout, so each panel position takes the connection from the same
    // position here. The 'w' key and a left double click both leave full screen.
    for (int a = 0; a < v.getNumberOfViewerPanels(); a++) {
      for (ViewerConnection originalConnection : getConnectionAtPosition(a + 1)) {
        v.addConnection(originalConnection.imageSource, a + 1);
      }
    }
    window.add(v);


    final uk.org.minerio.swing.State originalState = currentState;

    final Runnable exit = new Runnable() {
      public void run() {
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
        v.idle();
        restartViewer(originalState);
        window.setVisible(false);
        Components.getRootFrame(JViewer.this).setVisible(true);
        window.dispose();
      }
    };

    window.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyChar() == 'w') {
          exit.run();
        }
      }
    });

    v.restartViewer(originalState);
    window.validate();
    window.repaint();

    v.addMouseListener(new MouseAdapter() {
      public void mouseClicked(final MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
          exit.run();
        }
      }
    });

    GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(window);
  }

  /**
   * Applies the given state to this JViewer.
   *
   * @param state the state to apply
   * @see #restart()
   * @see #idle()
   */
  public final void restartViewer(final uk.org.minerio.swing.State state) {
    state.applyTo(this);
  }

  private void deRegisterViewerPanel(ViewerPanel viewerPanel) {
    if (viewerPanel instanceof PropertyChangeListener) {
      removeCommentListener(viewerPanel.getTextInImageOverlayRenderer());
      for (String property : VIEWER_PANEL_PROPERTIES) {
        removePropertyChangeListener(property, (PropertyChangeListener) viewerPanel);
      }
      for (Property<?> property : VIEWER_PANEL_PROPERTIES2) {
        property.removeListener(
          this,
          (PropertyChangeListener) viewerPanel
        );
      }
    }
  }

  /**
   * Makes sure the host's camera list is known, fetching it if needed, and returns true when it
   * is. Cached cameras count as success with no request. Otherwise the lookup tries the server's
   * SQL database, then one combined variable request, then one request per variable. On any
   * failure the cached cameras are reset to null, so the next call tries again.
   */
  private boolean getCameraDetailsFromServer(Host host) {
    final HostData hostData = host.getHostData();
    final boolean[] retBoolean = {false};
    lookup:
    if (hostData.getCameras() == null) {
      traditional:
      {
        // AUTO_DETECT first asks whether the SQL database is offered, SQL goes straight to the
        // database, and any other option leaves the labelled block and uses only the variable
        // requests.
        switch (hostData.getDatabaseLookUpOption()) {
          case AUTO_DETECT:
            // check whether the server offers the SQL database
            try {
              final GetVideoProxyTask getVideoProxyTask = new GetVideoProxyTask(this, hostData);
              final HttpTask varlistTask = new HttpTask(
                ConnectionFactories.fromURL(
                  new URL(
                    getProtocol().prependTo(getHost().map(Hosts.toString).orSome((String) null) +
                      "/variable.cgi?varlist=" + getVideoProxyTask.getVariableName()
                    )
                  )
                ),
                getConnectionTimeout()
              ) {
                @Override
                public void onSuccessfulConnection(Connection c) {
                  try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    try {
                      String line;
                      while ((line = br.readLine()) != null) {
                        if (line.contains("=")) {
                          String name = line.substring(0, line.indexOf('='));
                          for (int value : Integers.parseInt(line.substring(line.indexOf('=') + 1).trim())) {
                            // The variable name is lower-cased before comparing, so the server's
                            // reply is expected in lower case; only a value of exactly 1 counts as
                            // "database present".
                            if (getVideoProxyTask.getVariableName().toLowerCase(Locale.ENGLISH).equals(name)) {
                              if (1 == value) {
                                retBoolean[0] = true;
                                break;
                              }
                            }
                          }
                        }
                      }
                    } finally {
                      try {
                        br.close();
                      } catch (IOException ioEx) {
                        Logger.getLogger(getClass()).error("", ioEx);
                      }
                    }
                  } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                  }
                }
              };
              httpManager.isSuccessful(Arrays.asList(varlistTask));
            } catch (MalformedURLException ex) {
              Logger.getLogger(getClass()).error("", ex);
              retBoolean[0] = false;
            } catch (InterruptedException ignored) {
              retBoolean[0] = false;
            }
            break;
          case SQL:
            break;
          default:
            // Breaking out of "traditional" skips the SQL attempt and continues with the variable
            // requests below.
            break traditional;
        }
        // The database is read when the option is SQL, or when auto-detection found the database.
        if (hostData.getDatabaseLookUpOption() != SiteInfo.SystemConfigMethod.AUTO_DETECT ||
          retBoolean[0]) {
          // read the cameras from the server's SQL database
          ConnectionFactory factory;
          try {
            factory = ConnectionFactories.fromURL(
              new URL(getProtocol().prependTo(Hosts.toString.f(host) + "/sql/closediptv.sql"))
            );
          } catch (MalformedURLException e) {
            throw new RuntimeException(e);
          }
          try {
            httpManager.isSuccessful(
              Arrays.asList(
                new SQLite(factory, connectionTimeout, hostData)
              )
            );
            // Success means the SQL reader left a camera list behind. The option is remembered as
            // SQL so later lookups skip detection; on failure it drops back to AUTO_DETECT.
            retBoolean[0] = hostData.getCameras() != null;
            hostData.setDatabaseLookUpOption(
              retBoolean[0] ? SiteInfo.SystemConfigMethod.SQL : SiteInfo.SystemConfigMethod.AUTO_DETECT);
            // Leaving "lookup" skips the variable requests entirely, whether or not the database
            // read found cameras.
            break lookup;
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
        }
      }
      // read the camera details from the server's variables
      try {
        List<GetTask> getTasks = new ArrayList<GetTask>();
        StringBuilder varlist = new StringBuilder();
        final List<CameraConfig> tempConfig;
        // The config list is copied under its own lock, so concurrent insert/remove calls cannot
        // change it while the tasks are built.
        synchronized (cameraConfigParemList) {
          tempConfig = new ArrayList<>(cameraConfigParemList.size());
          tempConfig.addAll(cameraConfigParemList);
        }

        // An empty request list means every known variable is fetched.
        if (0 == tempConfig.size()) {
          // if no specific configuration was asked for then get all
          for (int i = 0; i < CameraConfig.values().length; i++) {
            tempConfig.add(CameraConfig.values()[i]);
          }
        } else if (!tempConfig.contains(CameraConfig.CAMERA_TITLE)) {
          // if there is a very specific configuration asked for then get at least the cameratitle for the cameras
          // otherwise there will be no cameras to connect to.
          tempConfig.add(CameraConfig.CAMERA_TITLE);
        }

        for (CameraConfig config : tempConfig) {
          GetTask task = null;
          switch (config) {
            case CAMERA_TITLE:
              task = new GetCameraTitlesTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case CAMERA_CAPABILITY:
              task = new GetCameraCapabilitiesTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case TIME_OFFSET:
              task = new GetTimeOffsetTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case LIVE_CAM:
              task = new GetLiveCamTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case COAX_TELEM:
              task = new GetCoaxTelemTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case RS485TELEM:
              task = new GetRS485TelemTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case RTC:
              task = new CheckRTCTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case CURRENT_TIME:
              task = new CheckTimeTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case HORIZONTAL_RESOLUTION:
              task = new GetChanHorResTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case VERTICAL_RESOLUTION:
              task = new GetChanVerResTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case TELEMETRY_PORT:
              task = new GetTelemetryPortTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case AUDIO_FEATURES:
              task = new GetAudFeaturesTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case AUDIO_CHANNELS:
              task = new GetAudioChannelsTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
            case AUDIO_ASSOCIATION_MAP:
              task = new GetAudioAssociationMapTask(JViewer.this, hostData);
              getTasks.add(task);
              break;
          }
          // Every config maps to a task in the switch above; the names are collected
          // comma-separated for a single variable request.
          varlist.append(task.getVariableName()).append(',');
        }

        // So delete the last ','
        varlist = varlist.deleteCharAt(varlist.length() - 1);

        // Stays true only if every non-empty reply line named a requested variable. The first line
        // without "=", or with an unrequested name, clears it and stops the parse.
        final boolean[] allVarlistParsed = new boolean[]{true};
        HttpTask varlistTask = new HttpTask(
          ConnectionFactories.fromURL(
            new URL(
              getProtocol().prependTo(getHost().map(Hosts.toString).orSome((String) null) +
                "/variable.cgi?varlist=" + varlist)
            )
          ),
          getConnectionTimeout()
        ) {
          @Override
          public void onSuccessfulConnection(Connection c) {
            try {
              BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
              try {
                boolean empty = true;
                String line;
                parsing:
                while ((line = br.readLine()) != null) {
                  if (line.contains("=")) {
                    empty = false;
                    String name = line.substring(0, line.indexOf('='));
                    for (Iterator<GetTask> iterator = getTasks.iterator();
                         iterator.hasNext(); ) {
                      GetTask getTask = iterator.next();

                      // A matched task is removed, so any tasks left after parsing are those the
                      // server did not answer.
                      if (getTask.getVariableName().equals(name)) {
                        iterator.remove();
                        getTask.handleResponse(line.substring(line.indexOf('=') + 1).trim());
                        continue parsing;
                      }
                    }
                  }
                  // Reached only when the line could not be matched to a pending task.
                  allVarlistParsed[0] = false;
                  break;
                }
                // An empty reply is a failure, not "all undefined". Only a reply with at least one
                // variable hands "Undefined" to the tasks it left out.
                if (empty) {
                  allVarlistParsed[0] = false;
                } else {
                  // variables missing from the response are treated as undefined
                  for (GetTask remainingTask : getTasks) {
                    remainingTask.handleResponse("Undefined");
                  }
                }
              } finally {
                try {
                  br.close();
                } catch (IOException ioEx) {
                  Logger.getLogger(getClass()).error("", ioEx);
                }
              }
            } catch (IOException e) {
              Logger.getLogger(getClass()).error("", e);
            }
          }
        };
        // Set from the listener when an HTTP event of type 3 or 4 is seen during the request. In
        // that case the per-variable fallback below is skipped.
        final boolean[] failedNoPointTryingOtherVariables = new boolean[]{false};
        httpManager.addHttpConnectionListener(new HttpConnectionListener() {
          public void processHttpConnectionEvent(HttpConnectionEvent event) {
            // event types 3 and 4 make further requests pointless
            if (event.getType() == 3 ||
              event.getType() == 4) {
              failedNoPointTryingOtherVariables[0] = true;
            }
          }
        });
        boolean success = httpManager.isSuccessful(Arrays.asList(varlistTask));
        // A successful combined request marks the host as TRADITIONAL so later lookups skip the
        // SQL detection; a failed one leaves it on AUTO_DETECT.
        hostData.setDatabaseLookUpOption(
          success ? SiteInfo.SystemConfigMethod.TRADITIONAL : SiteInfo.SystemConfigMethod.AUTO_DETECT);

        // The fast path returns before any reset below, so the tasks' handlers have already filled
        // in the host data.
        if (success && allVarlistParsed[0]) {
          return true;
        }

        // a failure after an authorisation attempt makes further requests pointless
        if (!success && (varlistTask.getAuthorisationAttemptCount() != 0)) {
          failedNoPointTryingOtherVariables[0] = true;
        }
        if (failedNoPointTryingOtherVariables[0]) {
          return false;
        }
        // fall back to requesting the camera titles first, then the other variables one by one
        for (Iterator<GetTask> taskIterator = getTasks.iterator(); taskIterator.hasNext(); ) {
          if (taskIterator.next() instanceof GetCameraTitlesTask) {
            taskIterator.remove();
          }
        }
        if (httpManager.isSuccessful(Arrays.asList(new GetCameraTitlesTask(this, hostData))) &&
                hostData.getCameras() != null) {
          // The remaining variables are only fetched once a camera list exists.
          retBoolean[0] = httpManager.isSuccessful(getTasks);
          // A host without a real-time clock whose current time is earlier than 365 days after the
          // epoch (31536000000 ms) is treated as having no valid time, so the time is set on it.
          // The lookup then succeeds only if setting the time succeeds.
          if (retBoolean[0] && !hostData.isHasRealTimeClock() && hostData.getCurrentJulian() < START_OF_1971) {
            retBoolean[0] = httpManager.isSuccessful(Arrays.asList(new SetTimeTask(this, hostData)));
          }
        }
      } catch (MalformedURLException ex) {
        Logger.getLogger(getClass()).error("", ex);
        retBoolean[0] = false;
      } catch (InterruptedException ignored) {
        retBoolean[0] = false;
      }
    } else {
      // we have host data, so getting camera data has been a success in the past
      retBoolean[0] = true;
    }
    // A failed lookup clears any partial camera list, so a later call does not mistake it for
    // cached success.
    if (!retBoolean[0]) {
      hostData.setCameras(null);
    }
    return retBoolean[0];
  }

  public final void getRelayData(HostData hostData) {
    BufferedReader br = null;
    Connection url = null;
    try {
      final Host host = getHost().isSome() ? getHost().some() : null;
      if (host != null) {
        url = makeHttpConnection(host, "variable.cgi?variable=relay_contacts[]");
      }
    } catch (SocketTimeoutException ignored) {
    } catch (ForbiddenException ignored) {}
    // A timeout, a refusal or no host leaves the cached relay data untouched.
    if (url == null) return;

    try {
      br = new BufferedReader(new InputStreamReader(url.getInputStream()));
      String response = br.readLine().trim();
      if (!Strings.equalsIgnoreCase(response, UNDEFINED_VARIABLE)) {
        StringTokenizer st = new StringTokenizer(response, ",");
        // The relay reply is "low,high": two 32-bit words combined into one 64-bit mask. For
        // example, "5,1" gives 5 | (1 << 32) = 0x100000005. The low word is masked so a negative
        // 32-bit value does not set the upper bits.
        long lowBits = Long.parseLong(st.nextToken().trim()) & 0xFFFFFFFFL;
        long highBits = 0L;
        // A reply with only one word leaves relays 33 to 64 clear.
        if (st.hasMoreTokens()) {
          highBits = Long.parseLong(st.nextToken().trim()) << 32;
        }
        hostData.setAvailableRelays(lowBits | highBits);
        // Closed relays are only read when the available relays were defined; that read also marks
        // the relay data as fetched.
        readClosedMask(hostData);
      }
      br.close();
    } catch (Exception ex) {
      Logger.getLogger(getClass()).error("", ex);
    }
    if (br != null) {
      try {
        br.close();
      } catch (IOException ioEx) {
        Logger.getLogger(getClass()).error("", ioEx);
      }
    }
    url.disconnect();
  }

  private void readClosedMask(HostData hostData) throws IOException, ForbiddenException {
    Connection url = makeHttpConnection(
            getHost().orSome((Host) null),
            "variable.cgi?variable=relay_close_mask"
    );
    if (url != null) {
      BufferedReader br = new BufferedReader(new InputStreamReader(url.getInputStream()));
      try {
        StringTokenizer st = new StringTokenizer(br.readLine().trim(), ",");
        long lowBits = Long.parseLong(st.nextToken().trim()) & 0xFFFFFFFFL;
        // Unlike the available mask, the closed mask must have both words. A single-word reply
        // throws here, so the relay data is never marked as fetched.
        long highBits = Long.parseLong(st.nextToken().trim()) << 32;
        hostData.setClosedRelays(lowBits | highBits);
      } finally {
        br.close();
      }
    }
    hostData.setGotRelayData(true);
    // Always reported as a change from 0, so listeners receive the full closed mask even when it
    // is the same as before.
    ViewerProperties.closedRelayBitmask.changed(this, 0L, hostData.getClosedRelays());
  }

  public final boolean isEvedaProxying() {
    return evedaDecoderProxy;
  }

  private void registerViewerPanel(ViewerPanel viewerPanel) {
    if (viewerPanel instanceof JComponent) {
      JComponent jComponent = (JComponent) viewerPanel;
      jComponent.setBorder(inactiveBorder);
      jComponent.setFont(getFont());
      jComponent.setForeground(getForeground());
      jComponent.setBackground(getBackground());
      if (viewerPanel instanceof PropertyChangeListener) {
        for (String property : VIEWER_PANEL_PROPERTIES) {
          addPropertyChangeListener(property, (PropertyChangeListener) viewerPanel);
        }
        for (Property<?> property : VIEWER_PANEL_PROPERTIES2) {
          property.addListener(
                  this,
                  (PropertyChangeListener) viewerPanel
          );
        }
      } // end if viewerpanel is a PropertyChangeListener
    } // end if viewerPanel is a JComponent
  }

  private boolean startStreams() {
    synchronized (lock) {
      // Streams are never started for a cancelled host, and a cancelled host returns false.
      if (getHost().isSome() && httpManager.getCancelledConnections().contains(getHost().some().toString())) {
        return false;
      }

      ConnectionFactory[] cgis = getCgiCommandGenerator().getCgiCommands();

      evedaDecoderProxy = "EvedaCgiGenerator".equals(getCgiCommandGenerator().getCgiGeneratorId());

      // Blanking happens once per blank request: the flag is cleared here, and the panels are
      // blanked on the event thread.
      if (blankDisplays && blankingAllowed) {
        repaint();
        blankDisplays = false;
        if (viewerPanels != null) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              for (int v = 0; v < viewerPanels.get().length; ++v) {
                if (viewerPanels.get()[v] != null) {
                  viewerPanels.get()[v].showBlankingImage(blankingImage);
                } else {
                  Exception e = new RuntimeException("startStreams setting blanking image not able to update as viewerPanels[" + v + "] == null");
                  Logger.getLogger(getClass()).error(e.getMessage(), e);
                }
              }
            }
          });
        } else {
          Exception e = new RuntimeException("SetIdle image not able to update as viewerPanels == null");
          Logger.getLogger(getClass()).error(e.getMessage(), e);
        }
      }
      boolean retBoolean = false;
      try {
        // A generator with no commands returns false, and restart then puts the viewer to idle.
        if (cgis != null && cgis.length > 0) {
          List<StartStreamTask> streamTasks = new ArrayList<StartStreamTask>();
          for (ConnectionFactory cgi : cgis) {
            if (cgi != null) {
              streamTasks.add(new StartStreamTask(this, cgi));
            }
          }
          if (httpManager.isSuccessful(streamTasks)) {
            retBoolean = true;
          } else {
            JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(CANT_CONNECT_HEADING, 5000);
          }
        }
      } catch (InterruptedException ignored) {
        retBoolean = false;
      }
      return retBoolean;
    }
  }

  private void stopStreams() {
    synchronized (lock) {
      // The displayer skips frames while the readers shut down, then resumes normally.
      getDisplayer().setContinualSkip(true);
      pipeline.stopAll();
      getDisplayer().setContinualSkip(false);
      // Any stop makes a layout refresh allowed again.
      okayToRefreshLayout = true;
    }
  }
  private boolean okayToRefreshLayout = true;

  public boolean getOkayToRefreshLayout() {
    return okayToRefreshLayout;
  }
  public void setOkayToRefreshLayout(boolean bool) {
    okayToRefreshLayout = bool;
  }

  public static boolean isLive = false;
  public static boolean isPARFile = false;
  public static boolean isFrameAdvance = false;
  public static String currentConnectionString = null;
  public static int connectionStatus = 0;
  public static boolean successfulConnectionMade = false;
  public static boolean isAqua = false;

  private void setState(uk.org.minerio.swing.State newState) {
    final uk.org.minerio.swing.State oldState = currentState;
    currentState = newState;

    if (newState.equals(uk.org.minerio.swing.State.LIVE)) {
      isLive = true;
    } else {
      isLive = false;
    }
    // Fires through the superclass directly, bypassing this class's public firePropertyChange
    // override.
    PropertyFirer firer = new PropertyFirer() {
      public void firePropertyChange(String name, Object oldValue, Object newValue) {
        JViewer.super.firePropertyChange(name, oldValue, newValue);
      }
    };
    ViewerProperties.state.changed(firer, oldState, newState);
    // Idle always puts the idle image on every panel, even if the state did not change.
    if (newState.equals(uk.org.minerio.swing.State.IDLE)) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {

          JViewerPanel[] panels = viewerPanels.get();
          for (int index=0, count=panels.length; index<count; ++index) {
            final ViewerPanel viewerPanel = panels[index];
            if (viewerPanel != null) {
              viewerPanel.showIdleImage(idleImage);
            }
          }

        }
      });
    }
    if (!oldState.equals(newState)) {
      // Displays are blanked when leaving live for any state but idle, or when entering live from
      // any state. Switching between playback states keeps the last frame shown.
      if ((oldState.equals(uk.org.minerio.swing.State.LIVE) && !newState.equals(uk.org.minerio.swing.State.IDLE)) ||
              (!oldState.equals(uk.org.minerio.swing.State.LIVE) && newState.equals(uk.org.minerio.swing.State.LIVE))) {
        blankDisplays = true;
      }
    }
  }

  @NotNull
  static Option<JViewerPanel> getEventViewerPanel(EventObject e) {
    // Walks up from the event source to the nearest viewer panel; none is returned when there is
    // no such ancestor.
    Component source = (Component) e.getSource();
    // Go backwards up the Tree.
    while (source != null) {
      if (source instanceof JViewerPanel) {
        break;
      }
      source = source.getParent();
    }
    return source != null ? Option.some((JViewerPanel) source) : Option.<JViewerPanel>none();
  }

  static int getRefImgCount() {
    // The hash of the current time is used as a reference image number. It changes from one
    // millisecond to the next, but distinct values are not guaranteed.
    return new Date().hashCode();
  }

  final BufferedImage imageWithTitleAndSubtitle(BufferedImage img, String title, JLabel subtitle) {
    int fontSize = -1;
    Graphics g = img.getGraphics();
    // Titles of the form <html><font size="N">text</font></html> are unwrapped and drawn at a
    // matching point size. For example, size "5" with text "Cam 1" draws "Cam 1" at 18 points.
    // Other titles are drawn as they are, in the default font.
    if (title.contains("<html><font size=\"")) {
      title = title.substring(title.indexOf("\"") + 1, title.length());
      fontSize = Integer.parseInt(title.substring(0, title.indexOf("\"")));
      title = title.substring(title.indexOf(">") + 1,
              title.length() - "</font></html>".length());
      fontSize = this.getActualFontSize(fontSize);
      g.setFont(new Font(g.getFont().toString(), Font.PLAIN, fontSize));
    }
    FontMetrics fm = g.getFontMetrics();
    int w1 = fm.stringWidth(title);
    int h1 = fm.getHeight();
    int w2 = subtitle.getPreferredSize().width;
    int h2 = subtitle.getPreferredSize().height;
    // The result is as wide as the widest of image, title and subtitle. It is as tall as the image
    // plus the title and subtitle heights plus 2 pixels: a 640x480 image with a 16 px title and a
    // 20 px subtitle gives 640x518.
    BufferedImage retImage = (BufferedImage) createImage(Math.max(img.getWidth(), Math.max(w1, w2)),
            img.getHeight() + h1 + h2 + 2);
    Graphics2D gc = (Graphics2D) retImage.getGraphics();
    int offset = (retImage.getWidth() - w1) / 2;
    gc.clearRect(0, 0, retImage.getWidth(), retImage.getHeight());
    gc.setColor(Color.black);
    if (fontSize != -1) {
      gc.setFont(new Font(gc.getFont().toString(), Font.PLAIN, fontSize));
    }
    gc.drawString(title, offset, h1);
    // The image sits 2 pixels below the title baseline row and is centred horizontally; the
    // subtitle is painted below it, also centred.
    gc.drawImage(img, (retImage.getWidth() - img.getWidth()) / 2, h1 + 2, img.getWidth(), img.getHeight(), null);
    gc.translate((retImage.getWidth() - w2) / 2, h1 + img.getHeight());
    subtitle.paint(gc);
    return retImage;
  }

  // maps html font sizes to actual font sizes
  private int getActualFontSize(int htmlFontSize) {
    // HTML font sizes 3 to 7 map to 12, 14, 18, 24 and 36 points. Every other size, including 1
    // and 2, maps to 10.
    switch (htmlFontSize) {
      case 7:
        return 36;
      case 6:
        return 24;
      case 5:
        return 18;
      case 4:
        return 14;
      case 3:
        return 12;
      default:
        return 10;
    }
  }

  final String getCommentText() {
    return cText;
  }

  final void setCommentText(String t) {
    cText = t.trim();
  }

  final String getUserText() {
    return userText;
  }

  final void setUserText(String t) {
    userText = t;
  }

  public final String getMp4Mode() {
    return mp4mode;
  }

  public final void shutdown() {
    httpManager.shutdown();
  }

  final void firePDFOrRTFExport(ImageProcessing.PDFOrRTF pdfOrRtf, ViewerPanel viewerPanel, BufferedImage img, String lcFile) {
    String fn;
    int i1;
    // A name that already ends with the export's informal name is cut before its first occurrence,
    // so the suffix is added exactly once.
    if (lcFile.endsWith(pdfOrRtf.getInformalName())) {
      i1 = lcFile.indexOf(pdfOrRtf.getInformalName());
      fn = i1 == -1 ? lcFile : lcFile.substring(0, i1);
    }
    else {
      fn = lcFile;
    }
    File destination = new File(saveDir, fn + pdfOrRtf.getInformalName());
    fireExportAll(pdfOrRtf, userText, destination, new ImageInfo(viewerPanel.getLastCommentText(), img));
  }

  final void firePDFOrRTFExportAll(ImageProcessing.PDFOrRTF pdfOrRtf, String lcFile) {
    String fn;
    int i1;
    if (lcFile.endsWith(pdfOrRtf.getInformalName())) {
      i1 = lcFile.indexOf(pdfOrRtf.getInformalName());
      fn = i1 == -1 ? lcFile : lcFile.substring(0, i1);
    } else {
      fn = lcFile;
    }
    File destination = new File(saveDir, fn + pdfOrRtf.getInformalName());
    List<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
    for (JViewerPanel viewerPanel : viewerPanels.get()) {
      // Only panels showing video that still have a background image are exported. Each image gets
      // its title and subtitle drawn onto it.
      if (viewerPanel.isShowingVideo()) {
        for (BufferedImage backgroundImage : viewerPanel.getBackgroundImage()) {
          BufferedImage image = imageWithTitleAndSubtitle(
                  backgroundImage,
                  viewerPanel.getTitleString(),
                  viewerPanel.subtext
          );
          imageInfos.add(new ImageInfo(viewerPanel.getLastCommentText(), image));
        }
      }
    }
    fireExportAll(pdfOrRtf, userText, destination, imageInfos.toArray(new ImageInfo[imageInfos.size()]));
  }

  /**
   * Returns the custom image effect instance used to apply an effect to a Image before drawing it
   *
   * @return the custom image effect instance used to apply an effect to a Image before drawing it
   */
  public final ImageFilter getImageFilter() {
    return imageFilter.orSome((ImageFilter) null);
  }

  // Used to apply a custom image effect to an Image before drawing it
  public final void setImageFilter(ImageFilter imageFilter) {
    this.imageFilter = imageFilter == null ? Option.<ImageFilter>none() : Option.some(imageFilter);
  }
  /**
   * Returns the telemetry port obtained from HostData, 1025 by default.
   *
   * @return the port obtained from HostData
   */
  public final int getTelemetryPort() {
    int port;
    try {
      // With no stored TelemetryPort, or one that is not a number, port 1025 is used. The method
      // needs a host.
      final Object hostProperty = HostData.getHostProperty(getHost().some(), "TelemetryPort");
      if (hostProperty == null) {
        port = 1025;
      } else {
        port = Integer.parseInt(hostProperty.toString());
      }
    } catch (NumberFormatException ignored) {
      port = 1025;
    }
    return port;
  }  // end getTelemetryPort

  @Override
  public final void firePropertyChange(String name, Object oldValue, Object newValue) {
    super.firePropertyChange(name, oldValue, newValue);
  }

  public final boolean getFlushStreams() {
    return this.flushStreams;
  }

  public final void setFlushStreams(boolean flushStreams) {
    this.flushStreams = flushStreams;
  }
  /**
   * @return  The frames that get decoded and rendered every second.
   */
  public final int getFps() {
    return fps;
  }
  /**
   * @param fps The frames that get decoded and rendered every second.
   */
  public final void setFps(int fps) {
    this.fps = fps;
  }
  public final void setThrottleLevel(Option<Integer> throttleLevel) {
    this.throttleLevel = throttleLevel;
  }
  public final ContextMenu getContextMenu() {
    return contextMenu;
  }

  public final TitleSettings getTitleSettings() {
    return titleSettings;
  }

  /**
   * Used to disable the blanking images from being shown when streams are started.
   * @param blankingAllowed false to disable blanking images from loading.
   */
  public final void setDisplayBlankingAllowed(boolean blankingAllowed) {
    this.blankingAllowed = blankingAllowed;
  }

  /**
   * Gets the manager used to handle HTTP connections.
   * @return the currently associated HttpManager (by default this is the singleton HttpManager)
   */
  public final HttpManager getHttpManager() {
    return httpManager;
  }

  public NetworkPipeline getNetworkPipeline() {
    return pipeline;
  }

  public void setSequencer(Sequencer sequencer){
    this.sequencer = sequencer;
  }

  public Sequencer getSequencer() { return sequencer; }

  public OverlayRenderOptions getOverlayRenderOptions() {
    return overlayRenderOptions;
  }

  public void setAutoPlayAudio(boolean autoPlayAudio){
    this.autoPlayAudio = autoPlayAudio;
  }

  public void setTitleBarFontSize(int titleBarFontSize) {
    this.titleBarFontSize = titleBarFontSize;
  }

  public int getTitleBarFontSize() {
    return titleBarFontSize;
  }

  // lets the layout callback restrict the layout for playback
 private void enforceMaxLayoutInPlayback() {
   enforceMaxLayoutInPlayback(true);
 }
  private void enforceMaxLayoutInPlayback(boolean storeLastLiveLayout) {
    if (nvcb != null) {
      nvcb.enforceMaxLayoutInPlayback(storeLastLiveLayout);
    }
  }
  /**
   * One undecorated dialog is reused. A thread hides it after the given time, polling every 10 ms.
   */
  private void showTimedPopupMessage(String message, final int timeInMillis) {
    if (messageDialog == null) {
      messageDialog = new JDialog();
      messageDialog.setUndecorated(true);
      messageDialog.setSize(500, 250);
      messageLabel = new JLabel("", JLabel.CENTER);
      messageDialog.getContentPane().add(messageLabel, BorderLayout.CENTER);
    }
    messageLabel.setText(message);
    messageDialog.setLocationRelativeTo(null);
    messageDialog.setVisible(true);
    new Thread() {
      public void run() {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < timeInMillis) {
          try {
            sleep(10);
          } catch (Exception e){}
        }
        messageDialog.setVisible(false);
      }
    }.start();
  }

  public void restoreLastLiveLayout() {
    if (nvcb != null) {
      if (isSpotModeActive()) {
        stopSpotMode();
      }
      nvcb.restoreLastLiveLayout();
    }
  }

  public boolean getUpdateInProgress() {
    return updateInProgress;
  }

  public boolean getTelemetryEnabledInMultiway() {
    return telemetryEnabledInMultiway;
  }

  /**
   * Changing the flag refreshes the site tree's selected node, which needs a site tree.
   */
  public void setTelemetryEnabledInMultiway(boolean bool) {
    if (bool != telemetryEnabledInMultiway) {
      telemetryEnabledInMultiway = bool;
      siteTree.refreshSelectedNode();
    }
  }

  /**
   * Watches the Swing event thread. Each JViewer starts one, and none of them ever stops, because
   * endThread is never called here.
   */
  private static class DetectGUIDeadlockThread extends Thread {

    private static final long HEARTBEAT_TIME = 1000;
    private static final long DEADLOCK_TIME = 10000;

    private volatile long heartbeat;
    private volatile boolean doingHeartbeat;
    private volatile boolean shutdown;
    private long lastWarningTime;

    public DetectGUIDeadlockThread() {
      this.heartbeat = 0;
      this.doingHeartbeat = false;
      this.shutdown = false;
      this.lastWarningTime = 0;
    }

    public void endThread() {
      shutdown = true;
    }

    private void deadlockDetected(long timeSinceLastHeartbeat) {
      long now = System.currentTimeMillis();
      // At most one warning and thread dump per 10 seconds, however long the event thread stays
      // blocked.
      if (now - lastWarningTime > DEADLOCK_TIME) {
        Logger log = Logger.getLogger(DetectGUIDeadlockThread.class);
        long seconds = timeSinceLastHeartbeat / 1000;
        log.warn("GUI thread has not updated heartbeat for " + seconds + " seconds.");
        Map<Thread, StackTraceElement[]> dump = Thread.getAllStackTraces();
        for (Thread thread : dump.keySet()) {
          log.debug("Thread: " + thread.getId() + " " + thread.getName());
          for (StackTraceElement line : dump.get(thread)) {
            log.debug("    " + line);
          }
          log.debug("");
        }
        lastWarningTime = now;
      }
    }

    public void run() {
      while (!shutdown) {
        long now = System.currentTimeMillis();
        // A heartbeat task is queued on the event thread about once a second, and only if the last
        // one has run. If it has not run within 10 seconds, the event thread is reported as
        // blocked.
        if (now - heartbeat > HEARTBEAT_TIME) {
          if (!doingHeartbeat) {
            doingHeartbeat = true;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                heartbeat = System.currentTimeMillis();
                doingHeartbeat = false;
              }
            });
          }
          // A heartbeat of 0 means the event thread has not answered even once, so the startup
          // delay is not reported.
          if (heartbeat > 0 && now - heartbeat > DEADLOCK_TIME) {
            deadlockDetected(now - heartbeat);
          }
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
      }
    }
  }
}
