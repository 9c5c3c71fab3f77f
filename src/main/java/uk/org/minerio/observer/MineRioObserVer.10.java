package uk.org.minerio.observer;
import fj.F;
import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicToolBarUI;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.awt.Desktop;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.PropertyFirer;
import uk.org.minerio.control.Sequencer;
import uk.org.minerio.control.SequencerControl;
import uk.org.minerio.control.SequencerProperties;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.edp2.client.EventDistributionPoint;
import uk.org.minerio.edp2.client.EventDistributionPointFactory;
import uk.org.minerio.edp2.client.Settings;
import uk.org.minerio.io.file.ControlButtonData;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JControlToolBar;
import uk.org.minerio.swing.JImage;
import uk.org.minerio.swing.JNewSequenceDialog;
import uk.org.minerio.swing.JNewSequencePanel;
import uk.org.minerio.swing.JRelaysDialog;
import uk.org.minerio.swing.JSequenceProgressBar;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.SitelistServer;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.swing.common.ScrollableBar;
import uk.org.minerio.util.MineRioLog;

public final class MineRioObserVer {

    // Are you really closing Observer confirm strings
    private static final String CONFIRM_EXIT;
    private static final String CONFIRM;

    // String constants displayed in the status bar
    private static final String SEQUENCE_LOAD_MSG;
    private static final String SEQUENCE_START_MSG;
    private static final String SEQUENCE_STOP_MSG;

    // The main window
    static final JFrame frame;

    @NotNull
    private final JViewer viewer;
    @NotNull
    private final ControlSet controlSet;
    private final EDT<JSiteTreePanel> siteTreePanel;
    public ReplayServerThread replayServerThread;
    private final Logger log;
    final ObserverProperties properties;

    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JPanel toolBarMainPanel = new JPanel(new BorderLayout());

    public boolean warnAboutTemporaryImageServerOnExit = false;

    // sequence related stuff
    private JSequenceProgressBar sequenceProgressBar;
    private Point previousLocation;
    private JRelaysDialog relaysDialog;
    private final WindowListener relaysHandler;
    private JDialog relays;
    private JImage blankingImage;

    private final PropertyChangeListener propertyChangeHandler;
    private final JMenuItem loadPresetSequence;
    private final JMenuItem savePresetSequence;

    private ImageProcessingHelper ipHelper;
    private Settings settings;
    private Settings newSettings;

    @Nullable
    private static String nullIf0(String s) {
        // Treats the text "0" the same as null.
        if (s == null || s.equals("0")) return null;
        return s;
    }

    private boolean edpSettingsSwap;
    private EventDistributionPoint currentEdp;
    private JNewSequenceDialog newSequenceDialog;
    private Sequencer sequencer;
    private int lastDebugFilter;

    private JControlToolBar controlToolbar;
    private String controlToolBarLocation;
    private ScrollableBar scrollableBar;
    private final JSiteTree siteTree;

    private SitelistServer jsonServer;

    /**
     * The flag picks which of two cached Settings objects is refreshed and returned; both are
     * filled from the same current properties.
     */
    Settings getEdpSettings() {
        return edpSettingsSwap ? getNewEdpSettings() : getOrgEdpSettings();
    }
    private void setAcceptanceStrategyFilter(int f) {
        lastDebugFilter = f;
        log.info("Setting debug level on Acceptance strategy to "+f);
    }

    /**
     * Created once and then overwritten from properties on every call, so callers always see the
     * latest address, port, event action and debug filter.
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
     * The factory may hand back a different instance when settings change; the listener is removed
     * before being added so a reused instance never gets it twice, and the control set follows the
     * current instance.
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

    private void shutdownAndExit() {
        // Only warns when logged in to an event distribution point that still holds an alarm
        // session; the user cannot cancel here.
        if (currentEdp != null && !(!currentEdp.isLoggedIn() || currentEdp.getAlarmSessionId() == null)) {
            // Tell the user that open alarms are left behind
            JOptionPane.showMessageDialog(frame, "Exiting Observer despite there being open alarms.",
                    "Exiting Observer", JOptionPane.INFORMATION_MESSAGE);
        }
        // Declining this confirmation returns before properties are stored or any shutdown thread
        // starts, so the application keeps running untouched.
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

        // This watchdog forces exit ten seconds after shutdown begins, whether or not the other
        // threads have finished; an interrupt is only logged, and exit still follows.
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

        // The viewer is disconnected before the site tree and HTTP manager are stopped; the frame
        // is disposed on the EDT even when an IOException cut the sequence short.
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

    private JRelaysDialog getRelaysDialog() {
        if (relaysDialog == null) {
            relaysDialog = new JRelaysDialog(frame, true);
            relaysDialog.setControlSet(controlSet);
        }
        return relaysDialog;
    }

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

    private JDialog getRelays() {
        if (relays == null) {
            relays = getRelaysDialog().getDialog();
        }
        return relays;
    }


    JComponent getBlankingImage() {
        if (blankingImage==null) {
            blankingImage = new JImage(MineRioBrandingHelper.getProperties().getProperty("BLANKING_IMAGE_FILE"));
        }
        return blankingImage;
    }


    private static void openNativeBrowserTo(String url) {
        try {
            Desktop.browse(new URL(url));
        } catch (MalformedURLException ex) {
            MineRioLog.logError(MineRioObserVer.class, "Unable to open browser to "+url, ex);
        }
    }


    private JSequenceProgressBar getSequenceProgressBar() {
        if (sequenceProgressBar == null) {
            sequenceProgressBar = new JSequenceProgressBar();
            sequenceProgressBar.setControlSet(controlSet);
            sequenceProgressBar.addPropertyChangeListener(new PropertyChangeListener() {

                public void propertyChange(PropertyChangeEvent ev) {
                    if (SequencerProperties.status.matches(ev)) {
                        SequencerControl.SequencerStatus e = SequencerProperties.status.newValue(ev).some();
                        // When the sequencer is not live, only START is acted on; every other
                        // status is ignored.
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
                                // After a stop the sequencer is dropped so the next getSequencer
                                // builds a fresh one wired to this progress bar.
                                resetSequencer();
                                // Tells the control set the loaded preset has been unloaded, with
                                // this observer as the event source and null old and new values.
                                ViewerProperties.unloadPreset.changed(new PropertyFirer(){public void firePropertyChange(String name, Object oldValue, Object newValue) {controlSet.propertyChange(new PropertyChangeEvent(MineRioObserVer.this, name, oldValue, newValue));}}, null, null);
                                break;
                            // Terminate only restores the UI; unlike STOP it does not stop or
                            // reset the sequencer.
                            case TERMINATE:
                                removeToolbar();
                                setSequenceMenuOptions(true);// Enable the menu options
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
        SwingUtilities.invokeLater(new Runnable() {
            public void run(){
                // A null device, or one with no control buttons, removes the current control
                // toolbar.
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
        // Start one minute before the last viewed image, end at that image; Julian seconds are
        // scaled to milliseconds, so a last time of 1000 gives 940000 to 1000000.
        long sTime = (viewer.getLastImageTimeAsJulian() - 60) * 1000L;
        long eTime = viewer.getLastImageTimeAsJulian() * 1000L;

        // A local copy is read once, so the null check and both getIndex calls see the same thread
        // even if the field is reassigned meanwhile.
        ReplayServerThread replayServerThread = this.replayServerThread; // Take a reference so we don't need to keep checking for null

        // If the window starts before the replay index's first data, shift both ends forward by
        // the same amount so the one-minute width is kept; e.g. first data at 950000 moves
        // 940000..1000000 to 950000..1010000.
        if ((replayServerThread != null) && (sTime < replayServerThread.getIndex().getFirstDataTime())) {
            long diff = replayServerThread.getIndex().getFirstDataTime() - sTime;
            sTime += diff;
            eTime += diff;
        }

        getJDownloadDialog().startTime = sTime;
        getJDownloadDialog().endTime = eTime;

    }

    private Sequencer getSequencer() {
        if (sequencer == null) {
            sequencer = new Sequencer();
            sequencer.addPropertyChangeListener(getSequenceProgressBar());
        }
        return sequencer;
    }

    private void resetSequencer() {sequencer=null;}

    private void resetSequenceProgressBar() {
        getSequenceProgressBar().resetUI();
    }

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

    private ScrollableBar getScrollableBar() {
        // Returns null until a control toolbar exists; the bar is built once around the first
        // toolbar and later re-pointed by setComponent.
        if (scrollableBar==null && controlToolbar != null) {
            scrollableBar = new ScrollableBar(controlToolbar);
        }
        return scrollableBar;
    }

    // Replaces the control toolbar; the work is done on the EDT
    private void setControlToolBar(JControlToolBar ctb) {
        // All toolbar changes run on the EDT; the caller may be on any thread.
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
                        // The location is compared case-insensitively with a fixed locale so
                        // lower-casing does not change under other default locales.
                        locCi = locCi.toLowerCase(Locale.ENGLISH);
                        if (locCi.equals("west") || locCi.equals("east")) {
                            controlToolbar.setOrientation(SwingConstants.VERTICAL);
                            getScrollableBar().setOrientation(SwingConstants.VERTICAL);
                        } else if (locCi.equals("floating")) {
                            toolBarMainPanel.add(controlToolbar, BorderLayout.NORTH);
                            // Floating is deferred to a later EDT pass, after the toolbar has been
                            // added to the panel.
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
                    // This check is case-sensitive, so a "floating" value in another case is added
                    // to the scroll bar as well.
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

    private void setControlToolbarLocation(String toolbarLocation) {
        String oldControlToolBarLocation = controlToolBarLocation;
        controlToolBarLocation = toolbarLocation;
        // The toolbar is rebuilt only when a location was already set and it changes; the first
        // assignment does nothing else.
        if (oldControlToolBarLocation != null && !oldControlToolBarLocation.equals(toolbarLocation)) {
            setControlToolBar(controlToolbar);
        }
    }

    /**
     * With createIfNeeded false this may return null. The dialog is built once, with bounds,
     * on-top state and preset directory taken from properties.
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

    private void loadAndRunSequence(File seqFile) {
        // The parent directory becomes the preset directory and only the bare file name is passed
        // on.
        loadSequence(seqFile.getParentFile(), new File(seqFile.getName()));
        runSequence();
    }

    /**
     * Handed to the event distribution point settings so a remote event can load and run a
     * sequence file; the work is moved onto the EDT.
     */
    private F<File, Runnable> loadAndRunSequence() {
        return new F<File, Runnable>(){
            public Runnable f(final File seqFile) {
                return new Runnable(){
                    public void run() {
                        // Each call prints a stack trace to standard error before the sequence is
                        // queued on the EDT.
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

    private void loadPreset(File f) {
        try {
            PresetIO.loadFrom(viewer,f,siteTree);
            // An idle viewer is started live; any other state is restarted so the new preset takes
            // effect.
            if (viewer.getState().equals(uk.org.minerio.swing.State.IDLE)) {
                viewer.live();
            } else {
                viewer.restart();
            }
        } catch (IOException ignored){

        }
    }

    /**
     * Loading and saving preset sequences is turned off while a sequence runs and back on when it
     * stops or terminates.
     */
    private void setSequenceMenuOptions(boolean b) {
        loadPresetSequence.setEnabled(b);
        savePresetSequence.setEnabled(b);
    }

    /**
     * Built once; its property changes go to the site tree's reference view dialog.
     */
    ImageProcessingHelper getIPHelper() {
        if (ipHelper==null) {
            ipHelper = new ImageProcessingHelper();
            ipHelper.addPropertyChangeListener(JSiteTreePanel.getJSiteTree().getRefViewDialog());
        }
        return ipHelper;
    }
}
