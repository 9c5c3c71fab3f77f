package uk.org.minerio.observer;

import com.ixvoza.utils.sitemap.swing.SiteMapEditorApp;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import org.jetbrains.annotations.NotNull;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.TranscodeProfiles;
import uk.org.minerio.edp2.client.EDPPanel;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.replayserver.ReplayServerParameters;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.JsonMenu;
import uk.org.minerio.swing.JsonOption;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.State;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.common.ErrorTracker;
import static uk.org.minerio.ui.swing.SwingTools.mnemonic;

/**
 * Main Observer window. It holds the viewer, the site tree and the menus, and keeps window layout
 * and user choices in ObserverProperties so that they persist between uses.
 */
public final class MineRioObserVer
{
    static final String LIVE;
    static final String UNABLE_TO_LOAD_DISPLAY_PRESET;

    private static final String LOAD_DISPLAY_PRESET_PROBLEM;
    private static final String MENU_FILE;
    private static final String MENU_FILE_EXPORT;
    private static final String MENU_FILE_LOAD_DISPLAY_PRESET;
    private static final String MENU_FILE_SAVE_DISPLAY_PRESET;
    private static final String MENU_FILE_EXIT;
    private static final String MENU_VIEW;
    private static final String MENU_VIEW_IMAGE_SERVER_TREE;
    private static final String MENU_VIEW_KEYBOARD;
    private static final String MENU_VIEW_ACTIVITY_LOG;
    private static final String MENU_VIEW_EMBEDDED_DATA;
    private static final String MENU_VIEW_EMBEDDED_TEXT;
    private static final String MENU_VIEW_RELAYS;
    private static final String INTERNAL_ERRORS;

    static final JFrame frame;
    @NotNull private final JViewer viewer;
    private final EDT<JVideoButtons> videoButtons;
    static int replayServerPort;

    final ObserverProperties properties;
    private final ActivityLogDialog activityLog;
    private final EDT<JSplitPane> horizontalSplit;
    private final JPanel leftOfSplit;

    private EDT<Keyboard> keyboard;

    private final DMMapHandler mapHandler;
    private final JDashboardHandler dashHandler;
    private final WindowListener relaysHandler;
    private final JCheckBoxMenuItem viewRemoteEventList;
    final EDPPanel edpPanel;

    private final EDT<JMenuItem> openVideo;
    private final JMenuItem loadPresetSequence, savePresetSequence;
    private JMenuItem export;
    private boolean mapEmbedded, mapVisible;
    private final EDT<JCheckBoxMenuItem> viewKeyboard;

    private final JSiteTree siteTree;

    /**
     * tracker can be used to record (and display) exceptions.
     */
    final ErrorTracker tracker;
    final MineRioDialog dialog;
    private boolean isInReplayServer;

    private JMenuItem getIncidentFinderMenuItem()
    {
        JMenuItem item = mnemonic (new JMenuItem (Common.INCIDENT_FINDER));
        item.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                // The pause runs in the background, so the finder opens without waiting for the
                // viewer to pause.
                new Worker() {
                    @Override protected void doInBackground() throws Exception
                    {
                        getJViewer().pause();
                    }
                }.execute();
                // If no host is set, the finder is given null.
                IncidentFinderDialog finder = new IncidentFinderDialog (frame, viewer,
                        getJViewer().getHost().orSome ((Host)null), HttpManager.getInstance());
                // The finder's bounds are recorded only when its window is closed, and they are
                // restored the next time it is opened.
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
                // A stored width above zero means bounds were saved when the finder was last
                // closed. With no stored width, the finder takes the full screen width, is 250
                // pixels high and is centred on the main frame.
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
     * Returns the same component it was given, so a button can be built and wired in a single
     * expression.
     */
    private static <T extends AbstractButton> T componentWithActionListener (final T component, final ActionListener listener)
    {
        component.addActionListener (listener);
        return component;
    }

    private JMenu createFileMenu() throws IOException
    {
        JMenu jMenu = mnemonic (new JMenu (MENU_FILE));

        // Both JSON items take the automatic discovery setting as read when the menu is built. A
        // later change to the setting does not reach them.
        final JMenuItem importJson = mnemonic (new JsonMenu (siteTree, JsonOption.STOREDSITES_IMPORT, properties.automaticNetworkDiscovery.get()));
        final JMenuItem exportJson = mnemonic (new JsonMenu (siteTree, JsonOption.STOREDSITES_EXPORT, properties.automaticNetworkDiscovery.get()));

        JMenuItem loadDisplayPreset = mnemonic (new JMenuItem (MENU_FILE_LOAD_DISPLAY_PRESET));
        JMenuItem saveDisplayPreset = mnemonic (new JMenuItem (MENU_FILE_SAVE_DISPLAY_PRESET));
        JMenuItem exit = mnemonic (new JMenuItem (MENU_FILE_EXIT));

        openVideo.get().addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                // Showing the dialog is deferred until the menu event has finished being handled.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run()
                    {
                        viewer.setAutoPlayAudio (properties.autoPlayAudio.get());
                        OpenVideoDialog dialog = getOpenVideoDialog().get();
                        dialog.setCurrentDirectory (properties.videoDirectory.get());
                        dialog.setVisible (true);
                        File[] files = dialog.getFiles();
                        // A null or empty file array means nothing was chosen, and nothing
                        // changes.
                        if (files != null && files.length > 0) {
                            ReplayServerParameters rsp = new ReplayServerParameters(files);
                            rsp.setParFileAvoidDuplicateAudioRecord (properties.parFileAvoidDuplicateAudioRecord.get());
                            rsp.setPort(replayServerPort);
                            handleReplayServerConnection(rsp);

                            // The folder of the first chosen file is remembered for the next open.
                            properties.videoDirectory.set (files[0].getParentFile());
                            // Export becomes visible only after a video file has been opened.
                            export.setVisible (true);
                            // This flag is static and shared by every viewer.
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
                fileChooser.setFileFilter (new DisplayPresetFileFilter());
                fileChooser.setCurrentDirectory (properties.displayPresetDirectory.get());
                if (fileChooser.showOpenDialog (frame) == JFileChooser.APPROVE_OPTION) {
                    File displayPresetFile = fileChooser.getSelectedFile();
                    // The chooser can return a typed name that does not exist on disk, so
                    // existence is checked before loading.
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
        saveDisplayPreset.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                final JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle (MENU_FILE_SAVE_DISPLAY_PRESET);
                fileChooser.setFileSelectionMode (JFileChooser.FILES_ONLY);
                fileChooser.setFileFilter (new DisplayPresetFileFilter());
                fileChooser.setCurrentDirectory (properties.displayPresetDirectory.get());
                // A null selection is treated the same as cancelling.
                if (fileChooser.showSaveDialog (frame) == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null) {
                    File displayPresetFile = fileChooser.getSelectedFile();
                    // The check ignores case, so "site" becomes "site.odp" while "SITE.ODP" is
                    // left as it is.
                    if (!displayPresetFile.getName().toLowerCase (Locale.ENGLISH).endsWith (".odp")) {  // Display preset file
                        displayPresetFile = new File (displayPresetFile.getPath() + ".odp");
                    }
                    final File finalDisplayPresetFile = displayPresetFile;
                    // The preset is written in the background so the event thread is not blocked
                    // by file output.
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
                    // The directory is remembered straight away, without waiting for the
                    // background save to finish.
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

        // The export item is created here because the open-video listener above refers to it. Both
        // run only after this method returns.
        export = mnemonic (new JMenuItem (MENU_FILE_EXPORT));
        export.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent e)
            {
                // The viewer is paused only if it is not already paused. The download dialog opens
                // without waiting for the pause to complete.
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
        // Export stays hidden until a video file has been opened.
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

    private JComboBox makeTranscodeComboBox()
    {
        final JComboBox transcodeComboBox = new JComboBox (new TranscodeComboBoxModel (this));
        transcodeComboBox.setRenderer (new BasicComboBoxRenderer() {
            @Override public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                JLabel label = (JLabel)super.getListCellRendererComponent (list, value, index, isSelected, cellHasFocus);
                // Index -1 is the closed combo box's own display of the selected value, not a row
                // in the drop-down list. The "defaults" entry is relabelled with the device's
                // default profile only there, and only when exactly one host is connected. For
                // example, a device default of "Low" shows as "Low" followed by the DEFAULT text.
                if (getJViewer().getHost().isSome() && index == -1 && value.equals(TranscodeProfiles.DEFAULTS) && !getJViewer().isConnectedToMultipleSites()) {
                    MineRioDevice device = getJSiteTree().getImageServerFromAddress (getJViewer().getHost().orSome ((Host)null));
                    String profile = device == null ? null : device.getDefaultTranscodeProfile();
                    // A null device, a null profile or an empty profile all leave the standard
                    // label unchanged.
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
                // Selecting an item also fires a DESELECTED event for the previous item, so only
                // the SELECTED event is acted on. Otherwise the profile would be set twice.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    String key = (String)event.getItem();
                    // The empty string means no transcoding and null means use the defaults. The
                    // two must stay distinct when passed to setTranscodeProfile.
                    String profile = null;
                    if (key.equals (TranscodeProfiles.NO_TRANSCODING)) {
                        profile = "";   // 'No transcoding' selected
                    } else if (!key.equals (TranscodeProfiles.DEFAULTS)) {
                        profile = getTranscodeProfiles().get (key);
                    }
                    getJViewer().setTranscodeProfile (profile);
                    // Only a viewer that is neither idle, live nor paused is restarted to apply
                    // the new profile. The restart runs on its own thread so the event thread is
                    // not held while it happens.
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

    private JCheckBoxMenuItem makeViewKeyboard()
    {
        final JCheckBoxMenuItem viewKeyboard = new JCheckBoxMenuItem (MENU_VIEW_KEYBOARD, properties.keyboardVisible.get());
        viewKeyboard.addActionListener (new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                // This toggles the panel's visibility, and the stored property then records
                // whatever the panel actually shows.
                keyboard.get().panel.setVisible (!keyboard.get().panel.isVisible());
                properties.keyboardVisible.set (keyboard.get().panel.isVisible());
            }
        });
        // The keyboard menu item is kept but hidden.
        viewKeyboard.setVisible (false);
        return viewKeyboard;
    }

    private JMenu createViewMenu()
    {
        JMenu jMenu = mnemonic (new JMenu (MENU_VIEW));

        final JCheckBoxMenuItem viewImageServerTree = mnemonic (new JCheckBoxMenuItem (MENU_VIEW_IMAGE_SERVER_TREE, properties.siteTreeVisible.get()));
        // The shared field is used, so its selected state is the one kept in the remote event list
        // property.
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
                // A null left component means the site tree is currently hidden.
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

        ActionListener dataHandler = new ActionListener()
        {
            @Override public void actionPerformed (ActionEvent ev)
            {
                MineRioDialog nvd = null;
                if (ev.getSource() instanceof JMenuItem) {
                    String action = ((AbstractButton)ev.getSource()).getActionCommand();
                    // Both embedded items share this handler. Action command "text" opens the text
                    // dialog, and any other command opens the data dialog.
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
                mapVisible = true;
                // When the map is not embedded it is shown in its own dialog kept on top.
                // Otherwise a panel is built and placed left of the split, laid out for replay
                // when isInReplayServer is set.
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
                // Closing the window does nothing by itself, so any reaction to the close has to
                // come from relaysHandler, which is added next.
                getRelays().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                getRelays().addWindowListener(relaysHandler);
                getRelays().pack();
                getRelays().setLocationRelativeTo (getJSiteTreePanel());
                // For a modal dialog setVisible returns only once the dialog has been closed, so
                // the relays dialog is cleared here. A modeless one returns at once and stays in
                // place.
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
}
