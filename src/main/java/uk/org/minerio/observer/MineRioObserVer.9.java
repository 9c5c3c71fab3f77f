package uk.org.minerio.observer;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.stats.EmbeddedDataDialogWithStats;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.IO;
import uk.org.minerio.swing.JAuxTelemetryButtons;
import uk.org.minerio.swing.JNewSequencePanel;
import uk.org.minerio.swing.JPanAndTiltButtons;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTelemetryPresetButtonGrid;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDeviceDefaults;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.SitelistServer;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.ui.swing.SwingTools;
import uk.org.minerio.util.MineRioLog;

/**
 * Main Observer window controller. It keeps the viewer, the telemetry controls, the tabs and the
 * embedded data and text dialogs in step with ObserverProperties, which is loaded from and saved
 * to a properties file along with the transcode profiles XML.
 */
public final class MineRioObserVer
{
    public static final MineRioBrandingHelper branding;

    static final JFrame frame;

    static final String LIVE;

    @NotNull
    private final JViewer viewer;

    @NotNull
    private final ControlSet controlSet;

    private final JTelemetryPresetButtonGrid telemetryPresetButtonGrid;

    private JAuxTelemetryButtons auxTelemetryButtons;

    private final JPanAndTiltButtons panAndTiltButtons;

    private final EDT<JVideoButtons> videoButtons;

    public ReplayServerThread replayServerThread;

    final JToggleButton showHideEventsButton = makeShowHideEventsButton();

    private final JButton downloadDialogButton;

    final EDT<JTabbedPane> tabbedPane;

    private final Logger log;

    final ObserverProperties properties;

    private MineRioDialog embeddedData;

    private MineRioDialog embeddedText;

    private final ActivityLogDialog activityLog;

    private EDT<Keyboard> keyboard;

    public boolean warnAboutTemporaryImageServerOnExit = false;

    private JObserverEventDBPanel eventDBPanel;

    private final JCheckBoxMenuItem viewRemoteEventList;

    private final DMMapCommentListener dmMapCommentListener;

    final JComboBox transcodeComboBox;

    private final EDT<JCheckBoxMenuItem> viewKeyboard;

    private final JMenuItem configureViaBrowser;

    private final File observerProperties;

    private final File profilesXML;

    private final JSiteTree siteTree;

    private SitelistServer jsonServer;

    /**
     * The replay server is only cleared while its thread is still alive. A thread that has already
     * ended is left in the field unchanged.
     */
    public void stopReplayServer()
    {
        if (replayServerThread != null && replayServerThread.isAlive())
        {
            setReplayServerThread(null);
        }
    }

    /**
     * All three telemetry panels get the same policy, so they show and hide together.
     * auxTelemetryButtons is not final, so it must be set before this is called.
     */
    void setTelemetryAutoHide(boolean b)
    {
        // 3: hide the telemetry controls automatically, 2: keep them available
        final int policy = b ? 3 : 2;
        panAndTiltButtons.setAutoHidePolicy(policy);
        telemetryPresetButtonGrid.setAutoHidePolicy(policy);
        auxTelemetryButtons.setAutoHidePolicy(policy);
    }

    /**
     * On disconnect the live tab is reset to its title and selected, the per-site tabs are
     * removed, and the events toggle and transcode choice go back to defaults. The visibility
     * settings at the end run in both cases and follow the flag.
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

            // Each optional tab is removed only if it was created, since the getters may return
            // null before the first connection.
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
        // The keyboard panel is shown only when connected and the menu item is ticked, so a
        // disconnect hides it without changing the user's choice.
        keyboard.get().panel.setVisible(flag && viewKeyboard.get().isSelected());
        configureViaBrowser.setVisible(flag);
        viewer.getTitleSettings().setTitlesAreVisible(flag);
        viewer.setSelectActivePosition(flag);
    }

    /**
     * Runs when the stats setting may have changed. The dialog is rebuilt only when the kind of
     * dialog that exists no longer matches the setting. If no dialog exists yet, nothing happens,
     * because the next getEmbeddedDataDialog call will pick the right kind.
     */
    private void resetEmbeddedDataDialog()
    {
        if (embeddedData != null)
        {
            final boolean statsEnabled = properties.enableEmbeddedDataWithStats.get().booleanValue();
            final boolean statsInstantiated = getEmbeddedDataDialog() instanceof EmbeddedDataDialogWithStats;

            // This is the "setting differs from instance" check: stats enabled but a plain dialog
            // exists, or stats disabled but a stats dialog exists.
            if ((!statsEnabled && statsInstantiated) || (statsEnabled && !statsInstantiated))
            {
                final boolean isVisible = getEmbeddedDataDialog().isVisible();
                // The old dialog's listener is detached before the field is cleared. After that
                // the old instance cannot be reached, so it would otherwise keep receiving
                // comments.
                viewer.removeCommentListener(getEmbeddedDataCommentListener());

                if (isVisible)
                {
                    getEmbeddedDataDialog().setVisible(false);
                    getEmbeddedDataDialog().dispose();
                }

                // Clearing the field makes the getter build the kind of dialog that matches the
                // current setting.
                embeddedData = null;
                getEmbeddedDataDialog(); // re-initialise

                // The new listener is attached and the dialog shown only if the old one was
                // visible. A hidden dialog is rebuilt but left unattached.
                if (isVisible)
                {
                    viewer.addCommentListener(getEmbeddedDataCommentListener());
                    getEmbeddedDataDialog().setVisible(true);
                }
            }
        }
    }

    /**
     * Lazily builds the embedded data dialog. Whether it has stats depends on the setting at the
     * time of the first call. Position, size, split locations and always-on-top come from the
     * matching set of properties, so the two kinds keep separate geometry.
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
     * Lazily builds the embedded text dialog. It uses the same dialog class as the plain data
     * dialog, but with text drawn in the image and its own geometry properties.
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
     * This relies on both dialog kinds also implementing CommentListener. The cast fails at
     * runtime if a dialog type does not.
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
     * Returns null when the file does not exist yet, for example on first run. loadProperties then
     * leaves the defaults in place.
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
     * A missing file is not an error. Read failures are logged and the properties keep whatever
     * values were loaded before the failure.
     */
    private void loadProperties()
    {
        try
        {
            final File file = getPropertiesFileLocation();

            if (file != null)
            {
                log.info("Using properties file at location: " + file.getAbsolutePath());
                // The stream is not closed if load throws, because close is only reached on
                // success.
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
     * Copies the live state back into properties and then writes the file. Device defaults, dialog
     * geometry and the event view are captured first so that the stored file reflects the session.
     * Dialogs that were never opened keep their earlier stored values.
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
            // The bounds are saved under the key set that matches the kind of dialog that exists
            // now, so switching kinds does not overwrite the other kind's layout.
            final Rectangle rD = getEmbeddedDataDialog().getBounds();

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

        // getSeqDialog(false) only checks whether the dialog exists. Only after that check is
        // getSeqDialog(true) used to read it, so saving never creates the dialog.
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

            // A failure to create the directory is only logged. The write below then raises an
            // IOException, which is handled by the catch.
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
            // The profiles are written after the properties, so an error here still leaves the
            // properties file saved.
            getTranscodeProfiles().storeToXML(new FileOutputStream(profilesXML));
        }
        catch (IOException ex)
        {
            Logger.getLogger(getClass()).error("", ex);
            MineRioLog.logError(MineRioObserVer.class, "Unable to save properties file", ex);
        }
    }

    /**
     * Pushes the loaded properties into the frame, the viewer, the device defaults, the dialogs
     * and the JVM proxy settings. It must run after loadProperties so that stored values, and not
     * defaults, are applied.
     */
    private void applyProperties()
    {
        // Geometry is only restored when the frame is not yet shown, or when it is not meant to be
        // maximized. This stops an explicit size from being applied to a window that is already
        // maximized.
        if (!frame.isVisible() || !properties.maximized.get().booleanValue())
        {
            boolean useSetting = true;

            // All four corners of the stored rectangle must lie on a screen. For example,
            // left=100, width=800, top=50, height=600 tests (100,50), (100,650), (900,50) and
            // (900,650). Any corner off screen rejects the stored position.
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
                // The fallback keeps the stored size but caps it at the screen size, and leaves
                // the location as it is. For example, a stored 2500x1400 on a 1920x1080 screen
                // becomes 1920x1080.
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

        // The sequencer is set later on the event dispatch thread rather than straight away.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                viewer.setSequencer(getSequencer());
            }
        });

        telemetryPresetButtonGrid.setStoreEnabled(properties.showStorePresetButton.get().booleanValue());
        telemetryPresetButtonGrid.setCommandModeButtonVisible(properties.showRawTelemetryCommandButton.get().booleanValue());

        try
        {
            final File siteFolder = properties.serverDatabaseDirectory.get();

            // Only a newly created folder is filled with the bundled demo sites zip. A folder that
            // already exists is never changed.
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

        // Only some of the saved defaults are applied back here. The quad, six-way and N-way
        // resolutions are saved in storeProperties but not restored in this method.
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

        setControlToolbarLocation(properties.commandToolbarLocation.get());

        // The change is passed to the controlSet with this class as the event source, so controls
        // are notified of the current speed units.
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
        // Empty proxy settings remove the JVM system property instead of setting it to an empty
        // string, which turns the proxy off for later connections.
        setOrClearSystemProperty("http.proxyHost", nullIfEmpty(properties.httpProxy.get()));
        // A port of 0 is turned into text and then passed through nullIf0, so 0 clears
        // http.proxyPort.
        setOrClearSystemProperty("http.proxyPort", nullIf0(String.valueOf(properties.httpProxyPort.get().intValue())));
        setOrClearSystemProperty("http.proxyUser", nullIfEmpty(properties.httpProxyUsername.get()));
        setOrClearSystemProperty("http.proxyPassword", nullIfEmpty(properties.httpProxyPassword.get()));

        try
        {
            final File xml = profilesXML;

            // When there is no profiles file, two MPEG4 profiles are added. storeProperties then
            // writes them, so the file exists after the first save.
            if (xml.exists())
            {
                getTranscodeProfiles().loadFromXML(new FileInputStream(xml));
            }
            else
            {
                getTranscodeProfiles().put("MPEG4 Low", "format=mp4&res=low");
                getTranscodeProfiles().put("MPEG4 Medium", "format=mp4&res=med");
            }
        }
        catch (IOException e)
        {
            log.error("Unable to load profiles.xml", e);
        }

        // Resolving the advertising address may do a DNS lookup, so it runs off the event dispatch
        // thread. If resolving fails, the previous address is kept.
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
     * A null value removes the system property, and any other value sets it.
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

    @Nullable
    private static String nullIfEmpty(String s)
    {
        // Both null and zero-length strings become null, so callers can treat "not set" in one
        // way.
        return s == null || s.length() == 0 ? null : s;
    }
}
