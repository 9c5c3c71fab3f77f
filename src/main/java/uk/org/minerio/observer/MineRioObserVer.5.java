package uk.org.minerio.observer;

import fj.Effect;
import fj.data.Option;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.tree.DefaultMutableTreeNode;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Layout;
import uk.org.minerio.control.MineRioCallback;
import uk.org.minerio.control.RefImageControl;
import uk.org.minerio.edp2.client.EDPPanel;
import uk.org.minerio.edp2.client.Settings;
import uk.org.minerio.edp2.client.SettingsProvider;
import uk.org.minerio.swing.EDT;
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
import uk.org.minerio.swing.JTimeSlider;
import uk.org.minerio.swing.JVideoButtons;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.MineRioDevice;

public final class MineRioObserVer {
    private static final String EVENTS_TOGGLE_TOOLTIP;
    private static final String DOWNLOAD_TOOLTIP;
    private static final String IMAGE_FORMAT_TOOLTIP;
    static final JFrame frame;
    @NotNull
    private final JViewer viewer;
    @NotNull
    private final ControlSet controlSet;
    final JButton gotoNextEventButton = makeGoToNextEventButton();
    final JButton gotoPreviousEventButton = makeGoToPreviousEventButton();
    private JDateChooserDropDown dateChooserDropDown;
    private JDownloadDialog downloadDialog;
    final EDT<JTabbedPane> tabbedPane;
    final ObserverProperties properties;
    private final JButton imageFormatButton;
    private JObserverEventDBPanel eventDBPanel;
    final EDPPanel edpPanel;
    final File settingsDirectory;
    private final JSiteTree siteTree;

    DisconnectCallback dc;

    class ResetResolutionCallback implements MineRioCallback {
        public void callback() {
            // Both the node and its user object must be non-null before the cast to MineRioDevice.
            // With no valid selection, "hi" is used as the single-view resolution.
            if ((JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) && (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject() != null)) {
                MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "singleres"), "singleres");
            } else
                JSiteTreePanel.getJSiteTree().changeResolution("hi", "singleres");
            // Setting this to -1 means no live layout is recorded as the last one.
            lastLiveLayout = -1;
        }
    }

    private JSiteTreePanel makeJSiteTreePanel() {
        ResetResolutionCallback rrcb = new ResetResolutionCallback();
        JSiteTreePanel panel = new JSiteTreePanel(siteTree, HttpManager.getInstance(), controlSet, dc, rrcb);
        JSiteTreePanel.getJSiteTree().setToFrontOnAlarm(properties.toFrontOnAlarm.get());
        JSiteTreePanel.getJSiteTree().setRefImageBounds(properties.referenceImageLeft.get(), properties.referenceImageTop.get(), properties.referenceImageWidth.get(), properties.referenceImageHeight.get());
        JSiteTreePanel.getJSiteTree().setRefImAlwaysOnTop(properties.referenceImageAlwaysOnTop.get());
        JSiteTreePanel.getJSiteTree().getRefViewDialog().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the thumbnail-missing event is handled here, and its new value is assumed
                // to be a File. Calling some() on an empty option would throw.
                if (RefImageControl.thumbnailMissing.matches(evt)) {
                    File f = (File) RefImageControl.thumbnailMissing.newValue(evt).some();
                    Logger.getLogger(getClass()).info("Observer - got thumbnail missing event, file = " + f.getAbsolutePath());
                    getIPHelper().saveThumbnailImage(f);
                }
            }
        });
        if (properties.remoteEventListVisible.get())
            panel.addPanel(edpPanel);
        // The provider pushes the current control set into the EDP before each settings request,
        // so the EDP always sees the live control set rather than the one present when the panel
        // was built.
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

    private JLayoutComboBox makeJLayoutComboBox() {
        JLayoutComboBox comboBox = new JLayoutComboBox();
        comboBox.setMinimumSize(new Dimension(48, 24));
        comboBox.setPreferredSize(new Dimension(48, 24));
        comboBox.setControlSet(controlSet);
        comboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                // drop the connection requests the chosen layout has no room for
                Layout l = (Layout) comboBox.getSelectedItem();
                // Layout.NINE_WAY allows 9 connections; any other layout leaves this at 0, so
                // nothing is removed. If the list is already within the limit the count is zero or
                // negative and the loop does not run. Example: 7 connections with QUAD gives 7 - 4
                // = 3 removals.
                int numberOfRemovalsRequired = 0;
                // l is used here before the null check further down, so a null selection fails at
                // this point and the later check never guards it.
                if (l.equals(Layout.SINGLE)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 1;
                } else if (l.equals(Layout.QUAD)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 4;
                } else if (l.equals(Layout.SIX_WAY) || l.equals(Layout.SIX_WAY_WIDE)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 6;
                } else if (l.equals(Layout.NINE_WAY)) {
                    numberOfRemovalsRequired = viewer.getConnectionList().size() - 9;
                }
                for (int index = 0; index < numberOfRemovalsRequired; index++) {
                    // The position passed is always the current list size, so each pass removes
                    // the last entry. This keeps the first connections and drops the ones added
                    // most recently.
                    viewer.removeConnectionAtPosition(viewer.getConnectionList().size());
                }
                if (numberOfRemovalsRequired > 0)
                    Logger.getLogger(getClass()).info("Removing " + numberOfRemovalsRequired + " superflous connection requests");

                if (null != l) {
                    int fontSize;
                    if (l.equals(Layout.SINGLE)) {
                        fontSize = properties.titleBarFontSize.get();
                        // SINGLE and the remaining layouts look up the current selection, while
                        // QUAD and six-way look up the last valid selection. In every branch the
                        // device itself is taken from the last valid selection.
                        DefaultMutableTreeNode selectedNode = JSiteTreePanel.getJSiteTree().getSelectedNode();
                        if (selectedNode != null) {
                            if (selectedNode.isLeaf())
                                selectedNode = (DefaultMutableTreeNode) selectedNode.getParent();
                            if (JSiteTreePanel.getJSiteTree().getLastValidSelectedNode() != null) {
                                final MineRioDevice selectedDevice = (MineRioDevice) JSiteTreePanel.getJSiteTree().getLastValidSelectedNode().getUserObject();
                                // The viewer is told to ignore a restart and to hold off
                                // refreshing the layout before the waiting thread starts. The
                                // thread relies on setOkayToRefreshLayout(false) being in place
                                // first; otherwise it could see a stale true and change the
                                // resolution at once.
                                getViewer().addIgnoreRestart();
                                getViewer().setOkayToRefreshLayout(false);
                                // The resolution change is made on a separate thread that polls
                                // every 5 ms until the viewer reports it may refresh its layout
                                // again. Doing the wait here would block the event thread. Each
                                // layout change starts a new thread of this kind.
                                new Thread() {
                                    public void run() {
                                        while (!getViewer().getOkayToRefreshLayout()) {
                                            try {
                                                Thread.sleep(5);
                                            } catch (Exception ex) {
                                            }
                                        }
                                        // The SITEINFO key used matches the layout: singleres,
                                        // quadres, sixwayres or nwayres.
                                        JSiteTreePanel.getJSiteTree().changeResolution(selectedDevice.getParameter("SITEINFO", "singleres"), "singleres");
                                    }
                                }.start();
                            }
                        }

                    } else if (l.equals(Layout.QUAD)) {
                        // Smaller layouts use a smaller title bar font. QUAD is 2 points below the
                        // setting, six-way is 3 below, and the remaining layouts use 1. The value
                        // is never allowed to go below 1; with a setting of 2, QUAD gives 0, which
                        // is raised to 1.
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
                    // This runs for every non-null layout whether or not a resolution thread was
                    // started.
                    updateAfterLayoutChange(fontSize);
                }
            }
        });
        return comboBox;
    }

    /**
     * This is created lazily once. The next and previous event button handlers are attached only
     * on this first call, so they do nothing until the panel has been requested.
     */
    JObserverEventDBPanel getJEventDBPanel() {
        if (eventDBPanel == null) {
            eventDBPanel = new JObserverEventDBPanel(this, viewer);
            eventDBPanel.setProperties(properties);
            eventDBPanel.getJEventDBTable().getJTable().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent ev) {
                    // A double click switches to the first tab, which is the viewer tab, but only
                    // when a control set is present.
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
        // The audio selection callback deliberately does nothing.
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
     * This is created lazily. Closing the window disposes the dialog and clears the field, so the
     * next call builds a new dialog.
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
     * The control set is detached and all window listeners are removed before disposal. The field
     * is nulled so the next getJDownloadDialog() call creates a fresh instance. Calling this when
     * there is no dialog does nothing.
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

    private JTimeSlider makeTimeSlider() {
        JTimeSlider timeSlider = new JTimeSlider();
        ((JSlider) timeSlider.getSlider().get()).setValue(0);
        timeSlider.setEnabled(true);
        timeSlider.setUseGMTOffset(false);
        timeSlider.setControlSet(controlSet);
        return timeSlider;
    }

    /**
     * This also stores the dropdown in the field. The ObserverTimeControl links the dropdown to
     * the control set and is not otherwise kept here.
     */
    private JDateChooserDropDown makeDateChooserDropDown() {
        dateChooserDropDown = new JDateChooserDropDown(viewer);
        ObserverTimeControl timeController = new ObserverTimeControl(this, dateChooserDropDown);
        timeController.setControlSet(controlSet);

        return dateChooserDropDown;
    }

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

            // This draws a 12x12 outline with horizontal lines every 2 pixels, at y+2, y+4, y+6,
            // y+8 and y+10, inset 2 pixels from each side.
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
        showHideEventsButton.addItemListener(new ShowHideEventsHandler(this));
        showHideEventsButton.setFocusable(false);
        return showHideEventsButton;
    }

    private JButton makeDownloadButton() {
        JButton downloadDialogButton = new JButton();
        downloadDialogButton.setToolTipText(DOWNLOAD_TOOLTIP);
        downloadDialogButton.setIcon(new Icon() {
            private static final int width = 13;
            private static final int height = 12;

            public int getIconHeight() {
                return height;
            }

            public int getIconWidth() {
                return width;
            }

            // The left part is a cylinder outline made from a top oval, two sides and a lower half
            // arc. On the right is a downward arrow whose tip is at (x+10, y+12).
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
        // Download times are prepared before the dialog is fetched or created, and the download
        // location is refreshed from the properties every time the dialog opens.
        downloadDialogButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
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

    private JButton makeImageFormatButton() {
        // The button label shows the current format: "jfif" is shown as MJPEG, and any other
        // format as MPEG4.
        JButton imageFormatButton = new JButton(viewer.getImageFormat().equals("jfif") ? "MJPEG" : "MPEG4");
        imageFormatButton.setToolTipText(IMAGE_FORMAT_TOOLTIP);
        imageFormatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Switching runs off the event thread because restart() may block. The button text
                // is the source of truth for the current format, and it is flipped before the
                // viewer restarts.
                new Thread() {
                    public void run() {
                        // This toggles between two states: MPEG4 switches to jfif, and any other
                        // label switches to mp4.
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

}
