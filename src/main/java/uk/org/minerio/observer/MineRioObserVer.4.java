package uk.org.minerio.observer;
import fj.P1;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.TimeoutHandler;
import uk.org.minerio.io.FileProcessing;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.EmbeddedDataCommentAdapter;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.PointAndClickTelemetry;
import uk.org.minerio.swing.SiteListProperty;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.analytics.AnalyticsDisplay;
import uk.org.minerio.util.MineRioLog;
import uk.org.minerio.watch.ChangeAction;

public final class MineRioObserVer {
    public static final String VERSION;
    static final JFrame frame;

    private class MyDispatcher implements KeyEventDispatcher {

        public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getID() == KeyEvent.KEY_PRESSED &&
                JViewer.telemetryEnabled) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    shiftPressed = true;
                }
                if (e.getKeyCode() == KeyEvent.VK_X) {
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
                    if (e.getKeyCode() == KeyEvent.VK_X) {
                        currentlyZoomingIn = false;
                        auxTelemetryButtons.getTelemetryControlSupport().zeroDelayStopZoom();
                    } else if (e.getKeyCode() == KeyEvent.VK_Z) {
                        currentlyZoomingOut = false;
                        auxTelemetryButtons.getTelemetryControlSupport().zeroDelayStopZoom();
                    }
                }
                startTimeoutListener();
            }
            return false;
        }
    }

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

    private final @NotNull JViewer viewer;
    private final @NotNull ControlSet controlSet;
    private final EDT<JSiteTreePanel> siteTreePanel;
    private JAuxTelemetryButtons auxTelemetryButtons;
    static int replayServerPort;
    public static final MineRioBrandingHelper branding;
    private JDownloadDialog downloadDialog;
    private final JLabel corporateLogo = makeLogo();
    final EDT<JTabbedPane> tabbedPane;
    private final Logger log;
    final ObserverProperties properties;
    private final EDT<JSplitPane> horizontalSplit;
    private final JPanel rightOfSplit;
    private final JPanel leftOfSplit;
    private EDT<Keyboard> keyboard;
    private int _keyboardSetting;
    private TimeoutHandler t1;
    private static final Host hostAddress;
    private final EmbeddedDataCommentAdapter embeddedDataCommentAdapter;
    private final DMMapCommentListener dmMapCommentListener;
    private boolean mapEmbedded;
    private final JPanel embeddedMapPanel;
    private final JButton closeMapButton;
    private final JScrollPane embeddedMapPanelScrollPane;
    final JSplitPane pane;
    private int paneDividerLocation;
    private final Dimension zeroDimension;
    private PointAndClickTelemetry pact;
    final ShiftPressedCallback spcb;
    private boolean shiftPressed;
    private boolean currentlyZoomingIn;
    private boolean currentlyZoomingOut;
    private boolean _logToFile;
    private final JSiteTree siteTree;
    private MapPanel mapPanel;
    final MineRioDialog dialog;
    private boolean isInReplayServer;
    private static Progress startUpProgress;
    static JSONObject metaData;
    final LayoutChangeCallback lccb;
    final ZoomCallback zcb;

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
                            if (knownDrives.containsAll(newKnownDrives)) {
                                knownDrives.clear();
                                knownDrives.addAll(newKnownDrives);
                            } else {
                                final List<File> currentDrives = new ArrayList<File>(newKnownDrives);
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

    private JPanel makeRightOfSplit() {
        final JPanel rightOfSplit = new JPanel(new BorderLayout());
        rightOfSplit.add(tabbedPane.get(), BorderLayout.CENTER);
        rightOfSplit.add(keyboard.get().panel, BorderLayout.SOUTH);
        return rightOfSplit;
    }

    private JPanel makeLeftOfSplit() {
        final JPanel leftOfSplit = new JPanel(new BorderLayout());
        leftOfSplit.add(corporateLogo, BorderLayout.NORTH);
        leftOfSplit.add(siteTreePanel.get(), BorderLayout.CENTER);
        return leftOfSplit;
    }

    private void addMapToLeftOfSplit(boolean isPARFilePlayback) {
        dialog.setVisible(false);
        mapEmbedded = true;
        leftOfSplit.removeAll();
        addComponentsToPanel(leftOfSplit, isPARFilePlayback);
        leftOfSplit.revalidate();
        leftOfSplit.repaint();
        centerEmbeddedMapScrollbars();
    }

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
        if (embeddedMapPanel.getComponentListeners().length == 0) {
            embeddedMapPanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    paneDividerLocation = pane.getDividerLocation();
                }
            });
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               if (paneDividerLocation == -1) {
                   paneDividerLocation = (int)((double)pane.getHeight()*0.5);
               }
               pane.setDividerLocation(paneDividerLocation);
               centerEmbeddedMapScrollbars();
           }
        });
        pane.setResizeWeight(0.5);
        housingPane.add(corporateLogo, BorderLayout.NORTH);
        housingPane.add(pane, BorderLayout.CENTER);
    }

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

    private JSplitPane makeHorizontalSplit() {
        JPanel leftPanel = null;
        if (properties.siteTreeVisible.get()) {
            leftPanel = leftOfSplit;
        }
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightOfSplit);
    }

    void setKeyboard(int kb) {
        final int oldKeyboard = _keyboardSetting;
        if (oldKeyboard != kb) {
            _keyboardSetting = kb;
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

    private void preInitialiseProcessCommandLineArgs(final Map<String, String> args) {
        if (args != null && !args.isEmpty()) {
            String value = args.get("-l");
            if (value != null) {
                _logToFile = value.trim()
                                  .toLowerCase(Locale.ENGLISH)
                                  .equals("on");
            }

            value = args.get("--asDebugLevel");
            if (value != null) {
                int debugLevel = 0;
                try {
                    debugLevel = Integer.parseInt(value.trim());
                } catch (NumberFormatException e1) {
                    Logger.getLogger(getClass())
                          .error("", e1);
                }
                setAcceptanceStrategyFilter(debugLevel);
            }

            if (args.containsKey("-k")) {
                final String keyfile = args.get("-k");
                final File key = new File(keyfile.trim());
                if (key.exists()) {
                    GenericVideoHeader.cipherKey = FileProcessing.readToByteArray(key);
                }
                else {
                    MineRioLog.logDebug(MineRioObserVer.class, "Unable to load key file - ", key.getPath());
                }
            }
        }
    }

    private void postInitialiseProcessCommandLineArgs(final Map<String, String> args) {
        File displayPreset;
        if (args != null && !args.isEmpty()) {
            String value = args.get("-i");
            if (value != null) {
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
            if (value != null) {
                properties.enableEmbeddedDataWithStats.set(true);
            }

            value = args.get("-dp");
            if (value != null) {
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
    private final AnalyticsDisplay analyticsDisplay;
    JViewer getJViewer() {
        return viewer;
    }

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
        viewer.getContextMenu().setHideRefImage(new P1<Boolean>() {
            public Boolean _1() {
                return isInReplayServer && (JSiteTreePanel.getJSiteTree().isAddressInSiteTree(hostAddress));
            }
        });

        try {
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
}
