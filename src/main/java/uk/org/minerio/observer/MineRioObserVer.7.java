package uk.org.minerio.observer;
import fj.F;
import fj.F2;
import fj.Ord;
import fj.Ordering;
import fj.data.Array;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import swing18n.Swing18n;
import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.replayserver.ReplayServerThread;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JImageServerPropertiesDialog;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.JSiteTreePanel;
import uk.org.minerio.swing.JTop;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;
import uk.org.minerio.swing.MineRioDialog;
import uk.org.minerio.swing.Worker;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.ui.swing.SwingTools;

/**
 * An application for viewing MineRio devices.
 */
public final class MineRioObserVer {
    public static final String VERSION;
    private static final String APPLICATION_TITLE;
    static final String LIVE;
    private static final String GO_TO_NEXT_EVENT_TOOLTIP;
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

    static final JFrame frame;
    @NotNull private final JViewer viewer;
    private final EDT<JVideoButtons> videoButtons;
    public ReplayServerThread replayServerThread;
    public static final MineRioBrandingHelper branding;
    final ObserverProperties properties;
    private JTextArea siteInfo;
    private JObserverSiteInfoPanel siteInfoTab;
    private JObserverSitePlanPanel sitePlanTab;
    private final EDT<JSplitPane> horizontalSplit;
    private final JPanel mainPanel = new JPanel(new BorderLayout());
    private final JPanel toolBarMainPanel = new JPanel(new BorderLayout());
    private EDT<OpenVideoDialog> openVideoDialog;
    private JPanel _jtbp;
    private JToolBar toolbar;
    private boolean edpSettingsSwap;
    private final JMenuItem configureViaBrowser;
    final File settingsDirectory;
    private final JSiteTree siteTree;
    final MineRioDialog dialog;
    private boolean isInReplayServer;
    private int selectedOptionsTab;

    private JMenuItem makeConfigureViaBrowser() {
        JMenuItem configureViaBrowser = SwingTools.mnemonic(new JMenuItem(MENU_TOOLS_CONFIGURE_VIA_BROWSER));
        configureViaBrowser.setVisible(false);
        configureViaBrowser.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent ev) {
                // A viewer with no host gives null here, and the browser is then not opened.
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
                // When browsing a replay file, the options shown belong to that file rather than
                // the application.
                if (isInReplayServer) {
                    parFileOptions();
                    return;
                }

                // Properties are saved before the dialog opens so that Cancel can restore them
                // through loadProperties, undoing any live edits the dialog made.
                storeProperties();
                boolean isEdpLoggedIn = false;
                if (getEDP() != null) {
                    isEdpLoggedIn = getEDP().isLoggedIn();
                }
                try {
                    final OptionsDialog dialog = new OptionsDialog(frame, properties, MineRioObserVer.this,
                            isEdpLoggedIn, OptionsDialog.BEHAVIOUR);
                    dialog.setTranscodeProfiles(getTranscodeProfiles());

                    // The last tab the user chose is reopened, and the listener keeps that index
                    // current while the dialog is open.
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
                            // Each confirmed change to the embedded-data settings flips this flag,
                            // so two changes return it to its earlier value.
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
                // Runs after both OK and Cancel, and also after a socket failure, so the frame
                // always reflects the stored or reloaded settings.
                applyProperties();
            }
        });

        jMenu.add(configureViaBrowser);
        jMenu.add(options);
        return jMenu;
    }

    /**
     * Opens the properties dialog for the first partition file of the current replay index. A
     * missing first partition is raised as IllegalStateException, and I/O failures are rethrown
     * unchecked.
     */
    private void parFileOptions() {
        try {
            MasterIndexFile index = replayServerThread.getIndex();
            PartitionFile first = index.first;
            if (first == null) {
                throw new IllegalStateException("A possible internal error, index.first == null, and index.getFiles() == " + Arrays.toString(index.getFiles()));
            }
            File parFullFile = new File(first.getAbsolutePath());
            // createParFileDevice returns null when the index has no first partition, but this
            // method has already checked that case above.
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
     * Settings for a replay file live in the settings directory under the file name plus its MD5
     * sum, so two files with the same name but different content keep separate settings.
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

                // Centers the about dialog over the main frame, in screen coordinates; for an
                // 800x600 frame at (100,50) and a 400x300 dialog, it goes to (300,200).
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

        gatherLogFiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileNameExtensionFilter(ZIP_FILES, "zip"));
                if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                File raw = chooser.getSelectedFile();
                // Only a missing ".zip" suffix is appended; the check ignores case, so "Logs.ZIP"
                // is kept as chosen.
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
                                    // Matches JVM crash log names such as "hs_err_pid1234.log";
                                    // matches() needs the whole name to fit.
                                    return name.matches("hs_err.*\\.log");
                                }
                            };

                            // listFiles returns null when the directory cannot be read, so a
                            // missing or unreadable temp directory reaches Array.array as null.
                            final Array<File> tempHsFiles = Array.array(new File(System.getProperty("java.io.tmpdir")).listFiles(filter));
                            final Array<File> cwdHsFiles = Array.array(new File(System.getProperty("user.dir")).listFiles(filter));
                            // Orders files by modification time; a file that no longer exists
                            // counts as greater than an existing one when it is the first
                            // argument, and an existing file counts as less when only the second
                            // is missing, so vanished crash logs sort unevenly rather than by
                            // timestamp.
                            F<File, F<File, Ordering>> fileModificationOrdering = new F2<File, File, Ordering>() {
                                @Override public Ordering f(File one, File two) {
                                    return one.exists() ? two.exists() ? Ord.longOrd.compare(one.lastModified(), two.lastModified()) : Ordering.LT : Ordering.GT;
                                }
                            }.curry();

                            // Only the most recently modified crash log is included.
                            for (File lastCrashLog : tempHsFiles.append(cwdHsFiles).toList().sort(Ord.ord(fileModificationOrdering)).reverse().toOption()) {
                                writeZip(zip, "hs_err.log", lastCrashLog);
                            }
                        } catch (final FileNotFoundException e1) {
                            // A file that cannot be opened for writing shows the message and then
                            // reopens the save dialog by rerunning this listener on the event
                            // thread, so the user can pick another location.
                            JOptionPane.showMessageDialog(frame, String.format(CANNOT_CREATE_THE_SELECTED_FILE_XX, e1.getMessage()));
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    actionPerformed(e);
                                }
                            });
                            // The return only skips the rest of the background task; the finally
                            // block still closes the stream when it was opened.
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

        // The translation tool is offered only when the default locale is not plain English.
        if (!Locale.getDefault().equals(Locale.ENGLISH))
            jMenu.add(translate);

        return jMenu;
    }

    /**
     * Copies the whole file into a new zip entry under the given name. The entry is opened before
     * the file, so a missing source file fails after an empty entry has been started.
     */
    private static void writeZip(ZipOutputStream zip, String name, File file) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        zip.putNextEntry(entry);
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of stream; stopping on zero as well is harmless since a
            // blocking stream never returns zero for a non-empty buffer.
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

    private void createMenu() throws IOException {
        JMenuBar jMenuBar = new JMenuBar();

        jMenuBar.add(createFileMenu());
        jMenuBar.add(createViewMenu());

        jMenuBar.add(createToolsMenu());
        jMenuBar.add(createHelpMenu());
        frame.setJMenuBar(jMenuBar);
    }

    private EDT<OpenVideoDialog> getOpenVideoDialog() {
        // Built once on first use and reused afterwards.
        if (openVideoDialog == null)
            openVideoDialog = EDT.create(new OpenVideoDialog(frame, true));
        return openVideoDialog;
    }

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

    private void createFrameContents() {

        frame.getContentPane().setLayout(new BorderLayout());

        // Ctrl+1 to Ctrl+6 drive the video buttons: 1 record, 2 pause, 3 rewind, 4 play, 5 fast
        // forward, 6 live.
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
        // The title and version are shown in the status bar, then cleared after 1000 ms.
        JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(APPLICATION_TITLE + "  V" + VERSION, 1000);

        frame.setIconImage(branding.getCorporateIconImage());
        frame.setTitle(APPLICATION_TITLE);

        frame.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ev) {
                // Size is only recorded in the normal state, so maximizing does not overwrite the
                // remembered restore size.
                if (frame.getExtendedState() == JFrame.NORMAL) {
                    Dimension size = frame.getSize();
                    properties.width.set(size.width);
                    properties.height.set(size.height);
                }
            }

            @Override
            public void componentMoved(ComponentEvent ev) {
                // The stored position is kept as the previous location before it is updated,
                // because maximizing also moves the frame; the state listener then puts the
                // pre-maximize position back.
                setPreviousLocation(new Point(properties.left.get(), properties.top.get()));
                Point l = frame.getLocation();
                properties.top.set(l.y);
                properties.left.set(l.x);
            }
        });

        frame.addWindowStateListener(new WindowAdapter() {
            @Override
            public void windowStateChanged(final WindowEvent ev) {
                if (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                    // When maximizing, the position from before the move is restored to the
                    // properties, and the saved value is cleared so it is used only once.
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
     * Binds Ctrl plus the given key anywhere in the frame. A fresh key object per call means
     * bindings never collide with each other in the action map.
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
        JTabbedPane jTabbedPane = new JTabbedPane();
        jTabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

        JPanel viewerPanel = new JPanel(new BorderLayout());
        viewerPanel.add(viewer, BorderLayout.CENTER);

        jTabbedPane.add(LIVE, viewerPanel);
        jTabbedPane.setSelectedIndex(0);
        jTabbedPane.addChangeListener(new JTabbedPaneChangeHandler(this));

        return jTabbedPane;
    }

    private static JButton makeGoToNextEventButton() {
        JButton gotoNextEventButton = new JButton();
        gotoNextEventButton.setIcon(new NextEventIcon(true));
        gotoNextEventButton.setDisabledIcon(new NextEventIcon(false));
        gotoNextEventButton.setToolTipText(GO_TO_NEXT_EVENT_TOOLTIP);
        // Starts disabled and never takes focus, so clicking it leaves keyboard focus where it
        // was.
        gotoNextEventButton.setEnabled(false);
        gotoNextEventButton.setFocusable(false);
        return gotoNextEventButton;
    }
}
