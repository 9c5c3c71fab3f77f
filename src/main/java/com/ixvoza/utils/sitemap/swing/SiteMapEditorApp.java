/*
 * Builds the site map editor window, with a site tree on the left and a map panel on the right
 * under a bar holding a prompt label and an Edit toggle. The constructor lays out the frame and
 * wires the menu items through jbInit. It then registers a selection listener that passes tree
 * selections into the shared DMMapFactory, and turns design mode off on the map panel. The Edit
 * toggle reads the factory's last clicked folder to decide whether editing may start. start builds
 * the frame on the calling thread and leaves showing and sizing to the event queue.
 */
package com.ixvoza.utils.sitemap.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.HttpManager;
import uk.org.minerio.swing.JSiteTree;

public final class SiteMapEditorApp
        extends JFrame {
    /**
     * Supplies the localized title, menu, Edit and prompt strings; the Backup and Restore labels
     * are literals and do not come from this bundle.
     */
    static final ResourceBundle res =
            ResourceBundle.getBundle("com.ixvoza.utils.sitemap.swing.Res");
    private final File siteDatabaseRoot;
    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu fileMenu = new JMenu();
    private final JMenuItem backupMenuItem = new JMenuItem();
    private final JMenuItem restoreMenuItem = new JMenuItem();
    private final JMenuItem exitMenuItem = new JMenuItem();
    private final JPanel rightPanel = new JPanel();
    private final JPanel buttonPanel = new JPanel();
    private final BorderLayout borderLayout1 = new BorderLayout();
    private final JPanel mapJPanel = new JPanel();
    private final JToggleButton editToggleButton = new JToggleButton();
    private final BorderLayout borderLayout2 = new BorderLayout();
    private final BorderLayout borderLayout3 = new BorderLayout();
    private final ControlSet controlSet = new ControlSet();
    /**
     * The tree is returned by runOnEdt and handed over through waitFor; it uses controlSet, which
     * works only because that field is declared and initialized above this one.
     */
    private final JSiteTree jSiteTree = new EDT.Task<JSiteTree>() {
        protected JSiteTree runOnEdt() {
            return new JSiteTree(new HttpManager(), controlSet);
        }
    }.waitFor();
    private final DMMapFactory dmMapFactory =
            new DMMapFactory(new SiteMapTransferHandler());
    /**
     * The same factory component is fetched and cast to MapPanel again in the constructor and the
     * toggle handler, so the factory must keep returning a MapPanel.
     */
    private final MapPanel mapPanel = (MapPanel) dmMapFactory.getJComponent();
    private final JPanel pnlHolder = new JPanel(new BorderLayout());
    /**
     * Stays null until jbInit runs; it is then used both for the bar label and for the message
     * shown when Edit is pressed without a selected folder.
     */
    public String SELECT_A_SITE_FOLDER;

    public SiteMapEditorApp(File databaseRoot) {
        siteDatabaseRoot = databaseRoot;
        // A failure in jbInit is only logged, so the constructor still sets the title and attaches
        // the listener to a frame that may be only partly built.
        try {
            jbInit();
        } catch (Exception ex) {
            Logger.getLogger(this.getClass()).error("", ex);
        }
        setTitle(res.getString("Map_Editor"));
        // The listener reads design mode from the same factory's map panel, so tree clicks are
        // ignored while the Edit toggle has design mode on.
        SiteMapJSiteTreeSelectionListener selectionListener =
                new SiteMapJSiteTreeSelectionListener(dmMapFactory, jSiteTree);
        jSiteTree.addTreeSelectionListener(selectionListener);
        ((MapPanel) dmMapFactory.getJComponent()).setDesignMode(false);
    }

    private void jbInit() throws Exception {
        this.setJMenuBar(menuBar);
        fileMenu.setText(res.getString("File"));
        menuBar.add(fileMenu);
        backupMenuItem.setText("Backup");
        fileMenu.add(backupMenuItem);
        backupMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                backupMenuItem_actionPerformed();
            }
        });
        restoreMenuItem.setText("Restore");
        fileMenu.add(restoreMenuItem);
        restoreMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                restoreMenuItem_actionPerformed();
            }
        });
        exitMenuItem.setText(res.getString("Exit"));
        fileMenu.add(exitMenuItem);
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exitMenuItem_actionPerformed();
            }
        });
        rightPanel.setLayout(borderLayout1);
        buttonPanel.setLayout(borderLayout2);
        mapJPanel.setLayout(borderLayout3);
        editToggleButton.setText(res.getString("Edit"));
        editToggleButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editToggleButton_actionPerformed();
            }
        });
        rightPanel.add(mapJPanel, BorderLayout.CENTER);
        rightPanel.add(buttonPanel, BorderLayout.NORTH);
        SELECT_A_SITE_FOLDER = res.getString("Select_a_site_folder");
        buttonPanel.add(new JLabel(SELECT_A_SITE_FOLDER), BorderLayout.CENTER);
        buttonPanel.add(editToggleButton, BorderLayout.EAST);
        buttonPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        jSiteTree.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        mapJPanel.add(mapPanel, BorderLayout.CENTER);
        getContentPane().add(pnlHolder, BorderLayout.CENTER);
        // Gives the tree its stored directory; the selection listener resolves String nodes, such
        // as the root label, to this directory.
        jSiteTree.setStoredImageServerDirectory(siteDatabaseRoot);
        rightPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        pnlHolder.add(jSiteTree, BorderLayout.WEST);
        pnlHolder.add(rightPanel, BorderLayout.CENTER);
        pnlHolder.validate();
    }

    /**
     * Makes the frame visible, sizes it to 800 by 600 and revalidates it, running on the event
     * queue when scheduled by start.
     */
    private static final class FrameShower
            implements Runnable {
        private final JFrame frame;

        FrameShower(JFrame frame) {
            this.frame = frame;
        }

        public void run() {
            frame.setVisible(true);
            frame.setSize(new java.awt.Dimension(800, 600));
            frame.validate();
        }
    }

    /**
     * Turning Edit on with no clicked folder shows the prompt and switches the toggle back off, so
     * design mode is never entered without a folder.
     */
    void editToggleButton_actionPerformed() {
        if (dmMapFactory.getLastClickedFolder() == null &&
                editToggleButton.isSelected()) {
            JOptionPane.showMessageDialog(this, SELECT_A_SITE_FOLDER);
            editToggleButton.setSelected(false);
            return;
        }
        File siteMapFile = new File(dmMapFactory.getLastClickedFolder(), "Site.map");
        // When Site.map is absent in the clicked folder and Edit is being turned on, design mode
        // is set before loadData is tried on that path; if the load reports false, the toggle and
        // design mode go back off and setEditFolder is still called before returning.
        if (!siteMapFile.exists() && editToggleButton.isSelected()) {
            ((MapPanel) dmMapFactory.getJComponent()).setDesignMode(editToggleButton.isSelected());
            if (!((MapPanel) dmMapFactory.getJComponent()).getMapControl().loadData(siteMapFile.getAbsolutePath())) {
                editToggleButton.setSelected(false);
                ((MapPanel) dmMapFactory.getJComponent()).setDesignMode(
                        editToggleButton.isSelected());
                dmMapFactory.setEditFolder();
                return;
            }
        }
        ((MapPanel) dmMapFactory.getJComponent()).setDesignMode(editToggleButton.isSelected());
        // Turning the toggle off only clears design mode; setEditFolder runs only when editing is
        // switched on.
        if (editToggleButton.isSelected()) {
            dmMapFactory.setEditFolder();
        }
    }

    void backupMenuItem_actionPerformed() {
        // The dialog works on the parent of the database root, and because it is modal, setVisible
        // does not return until it is closed.
        SiteMapBackupDialog dialog =
                new SiteMapBackupDialog(siteDatabaseRoot.getParentFile(),
                        this, true);
        dialog.setLocationRelativeTo(this);
        dialog.pack();
        dialog.setVisible(true);
    }

    void restoreMenuItem_actionPerformed() {
        // Mirrors the backup handler with the restore dialog, on the same parent directory of the
        // database root.
        SiteMapRestoreDialog dialog =
                new SiteMapRestoreDialog(siteDatabaseRoot.getParentFile(),
                        this, true);
        dialog.setLocationRelativeTo(this);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Only hides and disposes this frame; it does not end the process.
     */
    void exitMenuItem_actionPerformed() {
        setVisible(false);
        dispose();
    }

    /**
     * The frame is constructed on the calling thread; only making it visible and sizing it are
     * deferred to the event queue.
     */
    public static void start(File siteDatabase) {
        JFrame siteMapEditorApp = new SiteMapEditorApp(siteDatabase);
        FrameShower frameShower = new FrameShower(siteMapEditorApp);
        EventQueue.invokeLater(frameShower);
    }
}
