/*
 * Builds the viewer's right-click menu. createPopupMenu creates the items once and sorts them into
 * lists: base items that are always shown, items shown only while the viewer is paused, and
 * reference-image items. getJPopupMenu builds a new popup from those lists on every call, so
 * createPopupMenu must run first or the popup comes out empty.
 */
package uk.org.minerio.swing;

import fj.P1;
import fj.data.Option;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import uk.org.minerio.i18n.Common;

public final class ContextMenu {
    /**
     * Kept as a field, unlike the other items, so that getJPopupMenu can remove it from an
     * assembled popup.
     */
    private JMenuItem saveRefItem;
    private JMenu fullScreen;
    private final JViewer viewer;

	private List<JMenuItem> popupMenuItems;
	private List<JComponent> pausedPopupMenuItems;
	private List<JMenuItem> refImagePopupMenuItems;
    private final SnapshotExporter snapshotExporter = new SnapshotExporter();
	/**
	 * When set, holds a check that runs each time the paused items are shown; while it is none,
	 * the reference-image save item is never removed.
	 */
	private Option<P1<Boolean>> hideRefImage = Option.none();

    public ContextMenu(final JViewer viewer) {
        this.viewer = viewer;
    }

    public JMenu getFullScreenMenu() {
        return fullScreen;
    }

    /**
     * Calling this more than once appends a second set of items to the lists, since nothing here
     * clears them.
     */
    public void createPopupMenu() {
        final JMenuItem saveItem = new JMenuItem(JViewer.SAVE_IMAGE_MENU_LABEL);
		final JMenuItem saveAllSegmentsItem = new JMenuItem(JViewer.SAVE_ALL_SEGMENTS_MENU_LABEL);
		saveRefItem = new JMenuItem(JViewer.SAVE_REF_IMAGE_MENU_LABEL);
        final JMenuItem printItem = new JMenuItem(JViewer.PRINT_IMAGE_MENU_LABEL);
        final JMenuItem printpagesetupItem = new JMenuItem(JViewer.PRINT_IMAGE_PAGE_SETUP_MENU_LABEL);
        final JMenuItem saveRefDaysubItem = new JMenuItem(JViewer.SAVE_REF_IMAGE_DAY_MENU_LABEL);
        final JMenuItem saveRefNightsubItem = new JMenuItem(JViewer.SAVE_REF_IMAGE_NIGHT_MENU_LABEL);
        final JMenuItem copyToClipboardItem = new JMenuItem(JViewer.COPY_IMAGE_TO_CLIPBOARD_MENU_LABEL);

        // Only these four items get an explicit action command; for the others Swing reports the
        // item's text as the command, so the shared handler still receives a label from each.
        saveItem.setActionCommand(JViewer.SAVE_IMAGE_MENU_LABEL);
		saveAllSegmentsItem.setActionCommand(JViewer.SAVE_ALL_SEGMENTS_MENU_LABEL);
		saveRefItem.setActionCommand(JViewer.SAVE_REF_IMAGE_MENU_LABEL);
        printItem.setActionCommand(JViewer.PRINT_IMAGE_MENU_LABEL);

        saveItem.setEnabled(true);  
		saveAllSegmentsItem.setEnabled(true);
		saveRefItem.setEnabled(true);
        printItem.setEnabled(true);  
		copyToClipboardItem.setEnabled(true);
		
		addPopupMenuItem(new JViewerZoomMenu(viewer));

		fullScreen = new JMenu(Common.FULL_SCREEN_DOUBLE_CLICK_TO_EXIT);
		final JMenuItem segment = new JMenuItem(Common.THIS_SEGMENT);
		final JMenuItem all = new JMenuItem(Common.ALL_SEGMENTS);
		segment.addActionListener(new ActionListener(){
				public void actionPerformed(final ActionEvent ae){
					viewer.fullScreen();
				}
		});
		all.addActionListener(new ActionListener(){
				public void actionPerformed(final ActionEvent ae){
					viewer.fullScreenAll();
				}
				});
		fullScreen.add(segment);
		fullScreen.add(all);
		
		addPopupMenuItem(fullScreen);
			
		addPausedPopupMenuItem(saveItem);
		addPausedPopupMenuItem(saveRefItem);
		addPausedPopupMenuItem(copyToClipboardItem);
		addPausedPopupMenuItem(new JSeparator());
		addPausedPopupMenuItem(saveAllSegmentsItem);
		addRefImagePopupMenuItem(saveRefDaysubItem);
		addRefImagePopupMenuItem(saveRefNightsubItem);
		addPausedPopupMenuItem(new JSeparator());
		addPausedPopupMenuItem(printpagesetupItem);
		addPausedPopupMenuItem(printItem);
		
        // One handler serves every item and shares this menu's snapshot exporter.
        final ItemHandler handler = new ItemHandler(viewer, snapshotExporter);
        saveItem.addActionListener(handler);
		saveAllSegmentsItem.addActionListener(handler);
		saveRefItem.addActionListener(handler);
		copyToClipboardItem.addActionListener(handler);
        saveRefDaysubItem.addActionListener(handler);
        saveRefNightsubItem.addActionListener(handler);
        printItem.addActionListener(handler);
        printpagesetupItem.addActionListener(handler);
    }

	public final void addPopupMenuItem(final JMenuItem popupMenuItem) {
		getPopupMenuItems().add(popupMenuItem);
	}

	/**
	 * Created on first use as a synchronized list; the two lists below are built the same way.
	 */
	private List<JMenuItem> getPopupMenuItems() {
		if (popupMenuItems == null)
			popupMenuItems = Collections.synchronizedList(new ArrayList<JMenuItem>());
		return popupMenuItems;
	}

	public final void addPausedPopupMenuItem(final JComponent pausedPopupMenuItem) {
		getPausedPopupMenuItems().add(pausedPopupMenuItem);
	}

	private List<JComponent> getPausedPopupMenuItems() {
		if (pausedPopupMenuItems == null)
			pausedPopupMenuItems = Collections.synchronizedList(new ArrayList<JComponent>());
		return pausedPopupMenuItems;
	}
	
	public final void addRefImagePopupMenuItem(final JMenuItem refImagePopupMenuItem) {
		getRefImagePopupMenuItems().add(refImagePopupMenuItem);
	}

	private List<JMenuItem> getRefImagePopupMenuItems() {
		if (refImagePopupMenuItems == null)
			refImagePopupMenuItems = Collections.synchronizedList(new ArrayList<JMenuItem>());
		return refImagePopupMenuItems;
	}
	
	/**
	 * The same item objects are added to each new popup. A Swing component has only one parent, so
	 * adding them moves them out of any earlier popup.
	 */
	public JPopupMenu getJPopupMenu() {
		final JPopupMenu retJPopupMenu = new JPopupMenu();
		for (final JMenuItem jMenuItem : getPopupMenuItems())
			retJPopupMenu.add(jMenuItem);

		// Paused items are offered only while the viewer is paused and no window is full-screen on
		// the default screen device; otherwise the popup holds just the base items.
		if (viewer.currentState.equals(State.PAUSED)
				&& GraphicsEnvironment
						.getLocalGraphicsEnvironment()
						.getDefaultScreenDevice()
						.getFullScreenWindow() == null) {
			retJPopupMenu.addSeparator();
			for (final JComponent jMenuItem : getPausedPopupMenuItems())
				retJPopupMenu.add(jMenuItem);
			// Iterating the Option runs the body once when a check is set and not at all when none
			// is set. The check is evaluated again on every call, so its answer can change from
			// one popup to the next.
			for(final P1<Boolean> h : hideRefImage) {
				if( h._1() ) retJPopupMenu.remove(saveRefItem);
			}
		}

		return retJPopupMenu;
	}

    public SnapshotExporter getSnapshotExporter() {
        return snapshotExporter;
    }

	public void setHideRefImage(final P1<Boolean> hideRefImage){
		this.hideRefImage = Option.some(hideRefImage);
	}

}
