/*
 * A Swing panel that shows one level of a site map tree: the current node's map image, stretched
 * to the panel, with that node's child icons painted on top through a visitor. Every mouse handler
 * branches on design mode. In design mode, presses open edit dialogs, show a popup for adding
 * children at the press point, or start a move or resize; mouseDragged applies these in percentage
 * coordinates and mouseReleased saves them. Outside design mode, presses enter child maps, step
 * back up on the right button, fire camera selection or open a unit's camera menu, and a drag
 * after a leaf press starts a copy export through the transfer handler. init must run after
 * construction to give the transfer handler its references and load the current image.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;
import com.ixvoza.utils.sitemap.swing.MapTransferHandler;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

public final class MapDisplay extends JPanel implements MouseListener, MouseMotionListener {

	/**
	 * Bundle for every menu label and dialog title; it is loaded once when the class initialises,
	 * so a missing bundle fails class loading rather than a later call.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");

	/**
	 * Public flag that no code in this class reads.
	 */
	public static final boolean displayNextAvailableMap = true;

	/**
	 * Depth limit for map components, where 0 means unlimited. A map component is painted and can
	 * be entered only when its depth is below this value. For example, with 2, depths 0 and 1 are
	 * shown and depth 2 is hidden.
	 */
	private int maxMapLevel;

	/**
	 * Compile-time switches read by painting, by the press visitor and by the popup builder; with
	 * these values camera leaves are painted and can be added, while camera groups and units are
	 * not offered in the popup.
	 */
	private static final boolean ALLOW_CAMERAS = true;
	private static final boolean ALLOW_CAMERA_GROUPS = false;
	private static final boolean ALLOW_UNITS = false;

	/**
	 * Static, so it is shared by every MapDisplay; each accepted camera add stores its icon here
	 * and the next new camera starts with that icon.
	 */
	private static String storedLastCameraImageUsed = "Dome1.png";

	private static final Logger logger = Logger.getLogger(MapDisplay.class);

	/**
	 * Incremented by each constructor call across all instances and only logged.
	 */
	public static int mapDisplayCount = 0;

	/**
	 * Chooses between edit handling and navigation handling in every mouse handler, and decides
	 * whether paint draws the overlay image.
	 */
	private boolean designMode;

	/**
	 * Set by a design-mode press on an icon's body and cleared on release; while true, drags
	 * reposition moveDataItemRef.
	 */
	private boolean moveMode;
	/**
	 * Bitmask from getResizeModeForThisIcon, where 0 means no resize; it stays non-zero from the
	 * press until mouseReleased.
	 */
	private int resizeMode;

	/**
	 * Icon size and position in percentage units captured at the press, so each drag step is
	 * computed from the original geometry instead of accumulating rounding from earlier steps.
	 */
	private Dimension resizeOriginalSize;
	private Point resizeOriginalLocation;

	/**
	 * Icon being moved or resized, set by processDesignMouseClick and written to by mouseDragged.
	 */
	private SiteMapComponent moveDataItemRef;
	/**
	 * Unit whose camera menu was last opened; the popup action handler passes it with the chosen
	 * camera number.
	 */
	private UnitLeaf unitCamSelectDataItemRef;

	/**
	 * Loaded asynchronously by Toolkit, so until loading finishes getWidth and getHeight return -1
	 * and the centring offsets in paint are slightly off.
	 */
	private final Image editing = Toolkit.getDefaultToolkit().getImage(getClass().getResource("UnderConstruction.gif"));

	// ordered to allow integer mode to define index
	private final int moveCursors[] = { 13, 10, 8, 6, 11, 0, 7, 0, 9, 4, 0, 0, 5 };

	/**
	 * Start directory handed to every edit dialog; an accepted camera, group or unit add replaces
	 * it with the directory the dialog reports.
	 */
	private String defaultMapImagesFolder = "";

	/**
	 * Panel-relative pixel point where the design popup was last opened. The add handlers and
	 * processRootMapEdit turn it into screen and percentage positions. It is changed in place, and
	 * it stays (0,0) until the first popup.
	 */
	private final Point newNodeLocation;
	/**
	 * Notes the first mouse event (in a press-drag-release cycle). Null if none
	 * detected. Used to distinguish between click, dragged (which is a drag) and
	 * click and dragged (which is an interruption in dragging)
	 */
	private MouseEvent firstMouseEvent;

	/**
	 * Backdrop for the current node; while null, paint draws no icons.
	 */
	private Image image = null;

	private final MapControl mc;

	/**
	 * Most recent map edit dialog, replaced on each root or new-map edit.
	 */
	private MapEditDialog ned;

	/**
	 * Rebuilt on every right press over empty space, and null until the first one.
	 */
	private JPopupMenu mnuNewNode;

	/**
	 * Created once; populateUnitCameraSelectMenu replaces its contents before each show.
	 */
	private final JPopupMenu mnuUnitCamSelect;

	private final JMenuItem mnuGoBack;
	private final JMenuItem mnuAddCamera;
	private final JMenuItem mnuAddCameraGroup;
	private final JMenuItem mnuAddUnit;
	private final JMenuItem mnuAddMap;
	private final JMenuItem mnuEditRootNode;

	/**
	 * Index i holds the item for camera i+1, so bit i of a unit's camera mask selects entry i.
	 */
	private final JMenuItem[] mnuCamSelect;
	private final JMenuItem mnuCamSelect01;
	private final JMenuItem mnuCamSelect02;
	private final JMenuItem mnuCamSelect03;
	private final JMenuItem mnuCamSelect04;
	private final JMenuItem mnuCamSelect05;
	private final JMenuItem mnuCamSelect06;
	private final JMenuItem mnuCamSelect07;
	private final JMenuItem mnuCamSelect08;
	private final JMenuItem mnuCamSelect09;
	private final JMenuItem mnuCamSelect10;
	private final JMenuItem mnuCamSelect11;
	private final JMenuItem mnuCamSelect12;
	private final JMenuItem mnuCamSelect13;
	private final JMenuItem mnuCamSelect14;
	private final JMenuItem mnuCamSelect15;
	private final JMenuItem mnuCamSelect16;

	/**
	 * The handler created here is replaced by the constructor argument before anything uses it.
	 */
	private MapTransferHandler mapTransferHandler = new SiteMapTransferHandler();

	/**
	 * Builds the popup items, routes them all to one shared action handler, and listens to its own
	 * mouse events. It installs t as transfer handler, extra motion listener and drop-target
	 * listener, so t must be all three types or a ClassCastException is thrown. It does not load a
	 * map; init does that.
	 */
	public MapDisplay(final MapControl mc, final MapTransferHandler t) {
		this.mc = mc;

		MapDisplay.mapDisplayCount++;
		if(logger.isDebugEnabled())logger.debug("MapDisplay count = " + MapDisplay.mapDisplayCount);

		this.newNodeLocation = new Point(0, 0);
		this.mnuUnitCamSelect = new JPopupMenu();

		final PopupMenuActionHandler popMenuActionHandler = new PopupMenuActionHandler();

		this.mnuGoBack = new JMenuItem(res.getString("Go_back"));
		this.mnuAddCamera = new JMenuItem(res.getString("Add_new_camera"));
		this.mnuAddCameraGroup = new JMenuItem(res.getString("Add_new_camera_group"));
		this.mnuAddUnit = new JMenuItem(res.getString("Add_new_unit"));
		this.mnuAddMap = new JMenuItem(res.getString("Add_new_map"));
		this.mnuEditRootNode = new JMenuItem(res.getString("Edit_top_level_map"));

		this.mnuCamSelect01 = new JMenuItem(" 1");
		this.mnuCamSelect02 = new JMenuItem(" 2");
		this.mnuCamSelect03 = new JMenuItem(" 3");
		this.mnuCamSelect04 = new JMenuItem(" 4");
		this.mnuCamSelect05 = new JMenuItem(" 5");
		this.mnuCamSelect06 = new JMenuItem(" 6");
		this.mnuCamSelect07 = new JMenuItem(" 7");
		this.mnuCamSelect08 = new JMenuItem(" 8");
		this.mnuCamSelect09 = new JMenuItem(" 9");
		this.mnuCamSelect10 = new JMenuItem("10");
		this.mnuCamSelect11 = new JMenuItem("11");
		this.mnuCamSelect12 = new JMenuItem("12");
		this.mnuCamSelect13 = new JMenuItem("13");
		this.mnuCamSelect14 = new JMenuItem("14");
		this.mnuCamSelect15 = new JMenuItem("15");
		this.mnuCamSelect16 = new JMenuItem("16");

		// Array view of the sixteen items, used by the mask loop in populateUnitCameraSelectMenu.
		this.mnuCamSelect = new JMenuItem[16];
		this.mnuCamSelect[0] = this.mnuCamSelect01;
		this.mnuCamSelect[1] = this.mnuCamSelect02;
		this.mnuCamSelect[2] = this.mnuCamSelect03;
		this.mnuCamSelect[3] = this.mnuCamSelect04;
		this.mnuCamSelect[4] = this.mnuCamSelect05;
		this.mnuCamSelect[5] = this.mnuCamSelect06;
		this.mnuCamSelect[6] = this.mnuCamSelect07;
		this.mnuCamSelect[7] = this.mnuCamSelect08;
		this.mnuCamSelect[8] = this.mnuCamSelect09;
		this.mnuCamSelect[9] = this.mnuCamSelect10;
		this.mnuCamSelect[10] = this.mnuCamSelect11;
		this.mnuCamSelect[11] = this.mnuCamSelect12;
		this.mnuCamSelect[12] = this.mnuCamSelect13;
		this.mnuCamSelect[13] = this.mnuCamSelect14;
		this.mnuCamSelect[14] = this.mnuCamSelect15;
		this.mnuCamSelect[15] = this.mnuCamSelect16;

		// A single handler serves every item and tells them apart by comparing the event source
		// with each field.
		this.mnuGoBack.addActionListener(popMenuActionHandler);
		this.mnuAddCamera.addActionListener(popMenuActionHandler);
		this.mnuAddCameraGroup.addActionListener(popMenuActionHandler);
		this.mnuAddUnit.addActionListener(popMenuActionHandler);
		this.mnuAddMap.addActionListener(popMenuActionHandler);
		this.mnuEditRootNode.addActionListener(popMenuActionHandler);
		this.mnuCamSelect01.addActionListener(popMenuActionHandler);
		this.mnuCamSelect02.addActionListener(popMenuActionHandler);
		this.mnuCamSelect03.addActionListener(popMenuActionHandler);
		this.mnuCamSelect04.addActionListener(popMenuActionHandler);
		this.mnuCamSelect05.addActionListener(popMenuActionHandler);
		this.mnuCamSelect06.addActionListener(popMenuActionHandler);
		this.mnuCamSelect07.addActionListener(popMenuActionHandler);
		this.mnuCamSelect08.addActionListener(popMenuActionHandler);
		this.mnuCamSelect09.addActionListener(popMenuActionHandler);
		this.mnuCamSelect10.addActionListener(popMenuActionHandler);
		this.mnuCamSelect11.addActionListener(popMenuActionHandler);
		this.mnuCamSelect12.addActionListener(popMenuActionHandler);
		this.mnuCamSelect13.addActionListener(popMenuActionHandler);
		this.mnuCamSelect14.addActionListener(popMenuActionHandler);
		this.mnuCamSelect15.addActionListener(popMenuActionHandler);
		this.mnuCamSelect16.addActionListener(popMenuActionHandler);

		// The panel handles its own presses, drags and moves; the transfer handler receives motion
		// events through the separate registration below.
		this.addMouseListener(this);
		this.addMouseMotionListener(this);

		this.mapTransferHandler=t;
        // Setting a transfer handler on a JComponent gives it a drop target, which the next call
        // relies on; swapping these steps would leave getDropTarget returning null.
        this.setTransferHandler((TransferHandler)mapTransferHandler);       
        this.addMouseMotionListener((MouseMotionListener)mapTransferHandler);
        try {
            // If the drop target refuses another listener, the failure is only logged and
            // construction completes without it.
            this.getDropTarget().addDropTargetListener((DropTargetListener)t);
        } catch (final TooManyListenersException ex) {
            Logger.getLogger(this.getClass()).error("",ex);
        }
		
	}

	/**
	 * Clears any pending drag start and hands mc and this panel to the transfer handler before
	 * loading anything. It is also called after a root map edit so the new backdrop loads.
	 */
	public void init() {
		this.firstMouseEvent = null;
		this.mapTransferHandler.setMapControl(mc);
        this.mapTransferHandler.setMapDislay(this);
		// Without a current node, the image field keeps whatever it held before.
		if (this.mc.mapData.getCurrentNode() == null)
			return;
		// Loads synchronously through setMap, so this call blocks until the image has finished
		// loading.
		this.setMap(this.mc.mapData.getCurrentNode().mapImageFilename);
	}

	/**
	 * Resolves a filename to a backdrop and blocks until it loads. A null name leaves the current
	 * image unchanged, and a path that does not exist falls back to the bundled map.gif resource.
	 */
	private void setMap(final String filename) {
		if (filename == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Map filename to set as backdrop is null");
			}
			return;
		}
		final File file = new File(filename);
		final Image img;
		// exists() resolves a relative path against the working directory, the same base getImage
		// uses for the name.
		if(file.exists()) img = Toolkit.getDefaultToolkit().getImage(filename);
		else img = Toolkit.getDefaultToolkit().getImage(getClass().getResource("map.gif"));

		// If the wait is interrupted, the image field has already been replaced, so paint may show
		// a partly loaded image.
		try {
			this.setupImage(img);
		} catch (final InterruptedException exception) {
			Logger.getLogger(this.getClass()).error("",exception);
			logger.warn("Interrupted loading image");
		}
	}

	// The Task of all Images is to call this method to ensure that the
	// processing of the image has been completed before proceeding.

	public void setupImage(final Image img) throws InterruptedException {
		// Assigned before waiting, so paint sees the new image even if the wait is interrupted.
		this.image = img;
		// Ensure the image is ready

		final MediaTracker mediaTracker = new MediaTracker(this);

		mediaTracker.addImage(this.image, 1);

		mediaTracker.waitForID(1);
	}

	/**
	 * Pixel size of the panel, the same value as getSize.
	 */
	public Dimension getDisplaySize() {
		return this.getSize();
	}

	@Override
	public void paint(final Graphics graphics) {

		final Graphics2D g2d = (Graphics2D) graphics;
		final Composite oldComp = g2d.getComposite();
		// The opaque composite covers backdrop and icons, and the half-transparent one covers only
		// the design-mode overlay.
		final Composite fullComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f);
		final Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		g2d.setComposite(fullComp);
		if (this.image != null) {
			final Dimension mapDisplaySize = this.getSize();

			// Stretched to the panel's exact size, so the aspect ratio is not kept; transparent
			// pixels show white.
			g2d.drawImage(this.image, 0, 0, mapDisplaySize.width, mapDisplaySize.height, Color.white, this);

			if (this.designMode) {
				g2d.setComposite(alphaComp);
				// Only drawImage follows in this block, but the font stays set on g2d while the
				// icons paint afterwards in design mode.
				g2d.setFont(new Font("Arial", Font.PLAIN, 72));
				// Centred on the panel. For a 800x600 panel and a 200x100 overlay, the top-left
				// corner is 400-100=300 and 300-50=250.
				g2d.drawImage(this.editing, mapDisplaySize.width / 2 - this.editing.getWidth(this) / 2,
						mapDisplaySize.height / 2 - this.editing.getHeight(this) / 2, this);
				g2d.setComposite(fullComp);
			}

			// One visitor serves every child; each kind of component decides whether it is
			// painted.
			final PaintVisitor paintVisitor = new PaintVisitor(g2d);

			// Reached only with a non-null image and assumes a current node exists then; null
			// entries in nodeList are skipped.
			for (int i = 0; i < this.mc.mapData.getCurrentNode().nodeList.size(); i++) {

				final SiteMapComponent siteMapComponent = this.mc.mapData.getCurrentNode().nodeList.get(i);
				if (siteMapComponent != null)
					siteMapComponent.acceptVisitor(paintVisitor);
			}
		} else {
			// With no image, only non-design mode clears to white, and no icons are drawn in
			// either mode.
			final Dimension size = this.getSize();

			final int wc = size.width;
			final int hc = size.height;
			// outside design mode, clear the area to white when there is no map image
			if (!this.designMode) {
				g2d.setColor(Color.white);
				g2d.fillRect(0, 0, wc, hc);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("image is null");
			}
		}
		g2d.setComposite(oldComp);
	}

	/**
	 * Paints a child according to its kind and the switches: map components within maxMapLevel,
	 * and leaf kinds only when their switch is on.
	 */
	private final class PaintVisitor implements SiteMapComponentVisitor {

		Graphics2D g2d;

		PaintVisitor(final Graphics2D g2d) {
			this.g2d = g2d;
		}

		/**
		 * With maxMapLevel 3, a map component at depth 2 is painted and one at depth 3 is not;
		 * with 0 all are painted.
		 */
		public void visitMapComponent(final MapComponent mapComponent) {
			if (mapComponent.getDepthInHierarchy() < MapDisplay.this.maxMapLevel || MapDisplay.this.maxMapLevel == 0)
				this.paintIcon(mapComponent);
		}

		public void visitUnitLeaf(final UnitLeaf unitLeaf) {
			if (MapDisplay.ALLOW_UNITS)
				this.paintIcon(unitLeaf);

		}

		public void visitCameraLeaf(final CameraLeaf cameraLeaf) {
			if (MapDisplay.ALLOW_CAMERAS)
				this.paintIcon(cameraLeaf);
		}

		public void visitCameraGroupLeaf(final CameraGroupLeaf cameraGroupLeaf) {
			if (MapDisplay.ALLOW_CAMERA_GROUPS) {
				this.paintIcon(cameraGroupLeaf);
			}
		}

		/**
		 * Passes the panel's pixel size so each component can scale its percentage geometry, plus
		 * the design flag so it can draw edit decorations.
		 */
		private void paintIcon(final SiteMapComponent siteMapComponent) {
			siteMapComponent.paint(this.g2d, MapDisplay.this.getSize().width, MapDisplay.this.getSize().height,
					MapDisplay.this.designMode);
		}
	}

	public boolean isDesignMode() {
		return this.designMode;
	}

	/**
	 * All click handling happens in mousePressed, so this stays empty.
	 */
	public void mouseClicked(@SuppressWarnings("unused") final MouseEvent mouseEvent) {
	}

	/**
	 * Hit-tests the current node's children first. A right press either edits the icon under the
	 * pointer or toggles the add popup. Any other button navigates on a double click, or on a
	 * single press starts a resize or a move of the icon it hits.
	 */
	private void processDesignMouseClick(final MouseEvent mouseEvent) {

		if (logger.isDebugEnabled()) {
			logger.debug("Design Mouse clicked");
		}

		// Null when the press is on empty map area.
		final SiteMapComponent siteMapComponentClickedOn = this.mc.mapData.getCurrentNode().getReferenceToClickedIcon(this.mc, mouseEvent);

		if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
			// The modifier text is only logged; it does not affect the branch taken.
			final int settings = mouseEvent.getModifiersEx();

			if (logger.isDebugEnabled()) {
				logger.debug(MouseEvent.getMouseModifiersText(settings));
			}

			if (siteMapComponentClickedOn != null) {
				final int mouseX = mouseEvent.getX();
				final int mouseY = mouseEvent.getY();
				// Screen position for the dialog is the panel's screen origin plus the press
				// offset. A panel at (100,50) with a press at (20,30) gives (120,80).
				final Point pointOnScreen = this.getLocationOnScreen();
				pointOnScreen.translate(mouseX, mouseY);
				// The visitor gets the image folder and the depth limit; data is saved only if it
				// reports changes, and the panel repaints either way.
				final EditSiteMapComponentVisitor editSiteMapComponentVisitor = new EditSiteMapComponentVisitor(
						pointOnScreen, this.defaultMapImagesFolder, this.maxMapLevel);
				siteMapComponentClickedOn.acceptVisitor(editSiteMapComponentVisitor);

				if (editSiteMapComponentVisitor.modsMade()) {
					try {
						this.mc.mapData.saveMapData();
					} catch (final IOException exception) {
						Logger.getLogger(this.getClass()).error("",exception);
					}
				}

				this.repaint();
			} else {
				// A right press while the popup is open only closes it. Otherwise the popup is
				// rebuilt, and the press point is stored before it is shown so the add actions use
				// this location.
				final boolean initialMenuVisible = this.mnuNewNode != null && this.mnuNewNode.isVisible();
				if (initialMenuVisible) {
					this.mnuNewNode.setVisible(false);
				} else {
					this.createNewNodeMenu();

					this.newNodeLocation.setLocation(mouseEvent.getX(), mouseEvent.getY());

					this.mnuNewNode.show(this, mouseEvent.getX(), mouseEvent.getY());
				}
			}
		} else {
			// Only a click count of exactly 2 navigates; a third rapid press has count 3 and falls
			// through to move or resize.
			if (mouseEvent.getClickCount() == 2) {
				if (siteMapComponentClickedOn == null)
					return;

				// Only map components within the depth limit are entered; a double click on any
				// other icon kind does nothing.
				if (siteMapComponentClickedOn instanceof MapComponent &&
				(siteMapComponentClickedOn.getDepthInHierarchy() < this.maxMapLevel || this.maxMapLevel == 0)) {
					final MapComponent mapComponent = (MapComponent) siteMapComponentClickedOn;

					if (logger.isDebugEnabled()) {
						logger.debug(mapComponent.name + " clicked (NODE)");
					}

					this.mc.mapData.setCurrentNode(mapComponent);

					this.setMap(mapComponent.mapImageFilename);

					this.repaint();
				}

				return;
			}

			final int mx = mouseEvent.getX();
			final int my = mouseEvent.getY();

			// Integer percentages truncate: x=399 on a width of 800 gives 49. A zero width or
			// height throws ArithmeticException here.
			final int percentageMouseX = mx * 100 / this.mc.getMapDisplaySize().width;
			final int percentageMouseY = my * 100 / this.mc.getMapDisplaySize().height;

			if (siteMapComponentClickedOn == null)
				return;

			// A non-zero mask means the press was near an edge of the icon, so it resizes; zero
			// means the body was hit, so it moves.
			this.resizeMode = siteMapComponentClickedOn.getResizeModeForThisIcon(percentageMouseX, percentageMouseY);

			if (this.resizeMode > 0) {
				// The original geometry is stored in the icon's own percentage units so
				// mouseDragged can measure offsets from the press-time edges.
				this.moveDataItemRef = this.mc.mapData.getCurrentNode().getReferenceToClickedIcon(this.mc, mouseEvent);
				this.resizeOriginalSize = new Dimension(this.moveDataItemRef.iconPercentageWidth,
						this.moveDataItemRef.iconPercentageHeight);
				this.resizeOriginalLocation = new Point(this.moveDataItemRef.iconPercentageX,
						this.moveDataItemRef.iconPercentageY);
			} else {
				this.moveMode = true;
				this.moveDataItemRef = this.mc.mapData.getCurrentNode().getReferenceToClickedIcon(this.mc, mouseEvent);
			}
		}
	}

	/**
	 * Builds a fresh popup on each call and re-adds the shared items, setting enabled state from
	 * the current depth. Go back is enabled only below the root, and top-level edit only at depth
	 * 0. Add map is enabled when child depth is within the limit: with maxMapLevel 2 at depth 1,
	 * 1+1<2 is false, so it is disabled.
	 */
	private void createNewNodeMenu() {
		this.mnuNewNode = new JPopupMenu();
		this.mnuNewNode.add(this.mnuGoBack);
		this.mnuGoBack.setEnabled(!(this.mc.mapData.getCurrentNode().getDepthInHierarchy()==0));
		this.mnuNewNode.addSeparator();

		if (MapDisplay.ALLOW_CAMERAS)
			this.mnuNewNode.add(this.mnuAddCamera);
		if (MapDisplay.ALLOW_CAMERA_GROUPS)
			this.mnuNewNode.add(this.mnuAddCameraGroup);
		if (MapDisplay.ALLOW_UNITS)
			this.mnuNewNode.add(this.mnuAddUnit);

		this.mnuNewNode.add(this.mnuAddMap);
		this.mnuAddMap
		    .setEnabled((this.mc.mapData.getCurrentNode().getDepthInHierarchy()+1) < this.maxMapLevel || this.maxMapLevel == 0);
		this.mnuNewNode.addSeparator();
		this.mnuNewNode.add(this.mnuEditRootNode);
		this.mnuEditRootNode.setEnabled(this.mc.mapData.getCurrentNode().getDepthInHierarchy()==0);
	}

	/**
	 * Moves up one level only when the parent is a MapComponent; a null or other parent leaves
	 * everything unchanged. It is reached by a right press outside design mode and by the Go back
	 * item.
	 */
	public void gotoPreviousNode() {
		if (this.mc.mapData.getCurrentNode().parentRef == null)
			return;
		if (!(this.mc.mapData.getCurrentNode().parentRef instanceof MapComponent))
			return;

		final MapComponent parentMap = (MapComponent) this.mc.mapData.getCurrentNode().parentRef;

		this.mc.mapData.setCurrentNode(parentMap);

		if (logger.isDebugEnabled()) {
			logger.debug("Changing previous node to " + parentMap.name);
		}

		this.setMap(this.mc.mapData.getCurrentNode().mapImageFilename);
		this.repaint();
	}

	/**
	 * A right press is consumed and always moves up a level. Other buttons hand the hit icon to a
	 * visitor, and empty space does nothing.
	 */
	private void processNormalMouseClick(final MouseEvent mouseEvent) {
		if (mouseEvent.getButton() == MouseEvent.BUTTON3) {
			mouseEvent.consume();
			this.gotoPreviousNode();
			return;
		}

		final SiteMapComponent siteMapComponent = this.mc.mapData.getCurrentNode().getReferenceToClickedIcon(this.mc, mouseEvent);

		if (siteMapComponent == null)
			return;

		siteMapComponent.acceptVisitor(new NormalMouseClickVisitor(mouseEvent));

	}

	/**
	 * Navigation-mode behaviour per icon kind. Camera, group and unit presses store the event in
	 * firstMouseEvent so a following drag can export it; map components do not, so dragging a map
	 * icon starts no transfer.
	 */
	private final class NormalMouseClickVisitor implements SiteMapComponentVisitor {

		private final MouseEvent mouseEvent;

		NormalMouseClickVisitor(final MouseEvent mouseEvent) {
			this.mouseEvent = mouseEvent;
		}

		/**
		 * Unlike design mode, a single press is enough to enter a child map here.
		 */
		public void visitMapComponent(final MapComponent mapComponent) {
			if (mapComponent.getDepthInHierarchy() < MapDisplay.this.maxMapLevel || MapDisplay.this.maxMapLevel == 0) {
				if (logger.isDebugEnabled()) {
					logger.debug(mapComponent.name + " clicked (NODE)");
				}
				MapDisplay.this.mc.mapData.setCurrentNode(mapComponent);

				if (logger.isDebugEnabled()) {
					logger.debug("Node " + MapDisplay.this.mc.mapData.getCurrentNode().name + " has "
							+ MapDisplay.this.mc.mapData.getCurrentNode().nodeList.size() + " children");
				}

				MapDisplay.this.setMap(mapComponent.mapImageFilename);

				MapDisplay.this.repaint();
			}
		}

		/**
		 * A press while the unit menu is open only closes it. Otherwise the unit is remembered for
		 * the action handler and the menu is refilled from its mask. This path does not check
		 * ALLOW_UNITS.
		 */
		public void visitUnitLeaf(final UnitLeaf unitLeaf) {
			MapDisplay.this.firstMouseEvent = this.mouseEvent;
			// cameras : mnuUnitCamSelect
			if (MapDisplay.this.mnuUnitCamSelect.isVisible())
				MapDisplay.this.mnuUnitCamSelect.setVisible(false);
			else {
				MapDisplay.this.unitCamSelectDataItemRef = unitLeaf;
				MapDisplay.this.populateUnitCameraSelectMenu(unitLeaf.getCameraMask());
				MapDisplay.this.mnuUnitCamSelect.show(MapDisplay.this, this.mouseEvent.getX(), this.mouseEvent.getY());
			}
		}

		/**
		 * A single press only arms a possible drag; a press with click count above 1 also fires
		 * camera selection.
		 */
		public void visitCameraLeaf(final CameraLeaf cameraLeaf) {
			if (MapDisplay.ALLOW_CAMERAS) {
				MapDisplay.this.firstMouseEvent = this.mouseEvent;
				if (this.mouseEvent.getClickCount() > 1) {
					if (logger.isDebugEnabled()) {
						logger.debug(cameraLeaf.name + " clicked (CAMERA)");
					}

					MapDisplay.this.mc.fireCameraSelectedTriggered(cameraLeaf);
				}
			}
		}

		/**
		 * With groups switched off, this does nothing at all; with them on, a double click is only
		 * logged.
		 */
		public void visitCameraGroupLeaf(final CameraGroupLeaf cameraGroupLeaf) {
			if (MapDisplay.ALLOW_CAMERA_GROUPS) {
				MapDisplay.this.firstMouseEvent = this.mouseEvent;
				if (this.mouseEvent.getClickCount() > 1) {
					if (logger.isDebugEnabled()) {
						logger.debug(cameraGroupLeaf.name + " clicked (CAMERA GROUP)");
					}
				}
			}
		}
	}

	public void mouseEntered(@SuppressWarnings("unused") final MouseEvent mouseEvent) {
	}

	public void mouseExited(@SuppressWarnings("unused") final MouseEvent mouseEvent) {
	}

	/**
	 * When there is no root map, only design mode reacts, by opening the root editor; otherwise
	 * the press goes to design or navigation handling.
	 */
	public void mousePressed(final MouseEvent mouseEvent) {
		if (this.mc.mapData.getRootMap() == null) {
			if (this.designMode)
				this.processRootMapEdit();
		} else if (this.designMode)
			this.processDesignMouseClick(mouseEvent);
		else
			this.processNormalMouseClick(mouseEvent);
	}

	/**
	 * Drags change icons only in memory, so the save happens here at the end of a move or resize.
	 * processDesignMouseClick sets at most one of the two modes per press, and both are reset
	 * afterwards.
	 */
	public void mouseReleased(final MouseEvent mouseEvent) {
		this.firstMouseEvent = null;

		if (this.moveMode) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Writing edit to disk");
				}

				this.mc.mapData.saveMapData();
			} catch (final IOException ioe) {
				Logger.getLogger(this.getClass()).error("",ioe);
				logger.warn("Failed to write edit to disk");
			}
		}

		this.moveMode = false;

		if (this.resizeMode > 0) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("End of resize");
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Original X = " + this.resizeOriginalLocation.x);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Current  X = " + mouseEvent.getX());
				}

				this.mc.mapData.saveMapData();
			} catch (final IOException ex) {
				Logger.getLogger(this.getClass()).error("",ex);
				logger.warn("Failed to write edit to disk");
			}
		}

		this.resizeMode = 0;
	}

	/**
	 * Design mode updates the held icon live in percentage units. Outside design mode, the first
	 * drag after an armed leaf press starts a copy export of that press.
	 */
	public void mouseDragged(final MouseEvent mouseEvent) {
		if (this.designMode) {
			final Dimension size = this.getSize();
			final int relativeMapWidth = size.width;
			final int relativeMapHeight = size.height;
			// percentage of screen
			double sx = mouseEvent.getX() * 100.0 / relativeMapWidth;
			double sy = mouseEvent.getY() * 100.0 / relativeMapHeight;

			if (this.moveMode) {
				if (logger.isDebugEnabled()) {
					logger.debug("mouse dragged in Move mode");
				}

				// Clamps the top-left to 0..96 on both axes; a pointer at 99.0 percent places the
				// icon at 96.
				if (sx < 0)
					sx = 0.0;
				if (sy < 0)
					sy = 0.0;
				if (sx > 96.0)
					sx = 96.0;
				if (sy > 96.0)
					sy = 96.0;

				// The icon's top-left corner follows the pointer, so an icon grabbed near its
				// centre jumps so its corner sits under the pointer.
				this.moveDataItemRef.iconPercentageX = (int) sx;
				this.moveDataItemRef.iconPercentageY = (int) sy;

				this.repaint();
			}

			if (this.resizeMode > 0) {
				// resize mode bits: 1 = left, 2 = top, 4 = right, 8 = bottom
				if (logger.isDebugEnabled()) {
					logger.debug("mouse dragged in Resize mode");
				}

				// The resize range is 0..100, wider than the move clamp, so an edge can reach the
				// panel border.
				if (sx < 0)
					sx = 0.0;
				if (sy < 0)
					sy = 0.0;

				if (sx > 100)
					sx = 100.0;
				if (sy > 100)
					sy = 100.0;

				// The left edge follows the pointer and the width grows by the distance moved
				// left. With original x=20, width=10 and pointer at 15, delta is 5, so x=15 and
				// width=15. At 35, delta is -15 and the width would be -5, so only the width is
				// forced to 2 and x stays as it was.
				if ((this.resizeMode & 1) == 1) {
					if (logger.isDebugEnabled()) {
						logger.debug("resize left allowed");
					}
					final double deltaX = this.resizeOriginalLocation.x - sx;
					if (this.resizeOriginalSize.width + (int) deltaX > 2) {
						this.moveDataItemRef.iconPercentageX = (int) sx;
						this.moveDataItemRef.iconPercentageWidth = this.resizeOriginalSize.width + (int) deltaX;
					} else
						this.moveDataItemRef.iconPercentageWidth = 2;
				}
				// Same rule on the vertical axis: the top follows the pointer and the height
				// absorbs the change, with a floor of 2.
				if ((this.resizeMode & 2) == 2) {
					if (logger.isDebugEnabled()) {
						logger.debug("resize top allowed");
					}
					final double deltaY = this.resizeOriginalLocation.y - sy;
					if (this.resizeOriginalSize.height + (int) deltaY > 2) {
						this.moveDataItemRef.iconPercentageY = (int) sy;
						this.moveDataItemRef.iconPercentageHeight = this.resizeOriginalSize.height + (int) deltaY;
					} else
						this.moveDataItemRef.iconPercentageHeight = 2;
				}
				// The right edge is measured from the original right side. With x=20, width=10 and
				// pointer at 40, delta is 10, so the width becomes 20; results of 2 or less become
				// 2.
				if ((this.resizeMode & 4) == 4) {
					if (logger.isDebugEnabled()) {
						logger.debug("resize right allowed");
					}
					final double deltaX = sx - (this.resizeOriginalLocation.x + this.resizeOriginalSize.width);
					this.moveDataItemRef.iconPercentageWidth = this.resizeOriginalSize.width + (int) deltaX > 2 ? this.resizeOriginalSize.width + (int) deltaX : 2;
				}
				// The bottom edge uses the same rule: original y plus height gives the start edge,
				// with a floor of 2.
				if ((this.resizeMode & 8) == 8) {
					if (logger.isDebugEnabled()) {
						logger.debug("resize bottom allowed");
					}
					final double deltaY = sy - (this.resizeOriginalLocation.y + this.resizeOriginalSize.height);
					this.moveDataItemRef.iconPercentageHeight = this.resizeOriginalSize.height + (int) deltaY > 2 ? this.resizeOriginalSize.height + (int) deltaY : 2;
				}
				this.repaint();
			}
		} else {
			// Each drag event is consumed. The export is built from the stored press event, not
			// the current one, and firstMouseEvent is cleared so one press yields at most one
			// export.
			if (this.firstMouseEvent != null) {
				mouseEvent.consume();
				final int dx = Math.abs(mouseEvent.getX() - this.firstMouseEvent.getX());
				final int dy = Math.abs(mouseEvent.getY() - this.firstMouseEvent.getY());
				// any movement counts as the beginning of a drag
				if (dx > 0 || dy > 0) {
					// This is a drag, not a click.
					final JComponent c = (JComponent) mouseEvent.getSource();
					// Tell the transfer handler to initiate the drag.
					this.getTransferHandler().exportAsDrag(c, this.firstMouseEvent, TransferHandler.COPY);
					this.firstMouseEvent = null;
				}
			}
		}
	}

	/**
	 * Does nothing while there is no current node. Over an icon in design mode, the cursor comes
	 * from moveCursors indexed by the icon's resize mask, so the mask must stay within 0..12. In
	 * navigation mode a hand is shown, and the default cursor is shown over empty space.
	 */
	public void mouseMoved(final MouseEvent mouseEvent) {
		if (this.mc.mapData.getCurrentNode() != null) {
			final SiteMapComponent siteMapComponentMoved = this.mc.mapData.getCurrentNode().getReferenceToClickedIcon(this.mc, mouseEvent);

			if (siteMapComponentMoved != null) {
				if (this.designMode) {
					// Uses the same truncating percentage rule as processDesignMouseClick, so the
					// cursor matches what a press at this spot would do.
					final int percentageMouseX = mouseEvent.getX() * 100 / this.mc.getMapDisplaySize().width;
					final int percentageMouseY = mouseEvent.getY() * 100 / this.mc.getMapDisplaySize().height;

					final int cursorIndex = siteMapComponentMoved.getResizeModeForThisIcon(percentageMouseX, percentageMouseY);

					this.setCursor(new Cursor(this.moveCursors[cursorIndex]));
				} else
					this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			} else
				this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Edits the root map through a memento, creating a blank 800x600 root when none exists. An
	 * accepted result stores the root, reloads via init and saves. A result of 2 asks before
	 * deleting the map data, and any other result only repaints.
	 */
	private void processRootMapEdit() {
		if (logger.isDebugEnabled()) {
			logger.debug("processMapNotInitialised called");
		}

		// The dialog is placed at newNodeLocation, which is (0,0) or the point of the last popup,
		// not the current press.
		final Point pointOnScreen = new Point(this.getLocationOnScreen());
		pointOnScreen.translate((int) this.newNodeLocation.getX(), (int) this.newNodeLocation.getY());

		MapComponent rootMapComponent = this.mc.mapData.getRootMap();

		if (rootMapComponent == null)
			rootMapComponent = new MapComponent("", "",  "", 0, 0, 800, 600);

		// The dialog edits this memento rather than the component; changes reach the component
		// only through setState.
		final MapComponentMemento rootMapMemento = rootMapComponent.getState();

		this.ned = new MapEditDialog(new Frame(), res.getString("Edit_Main_Site_Map"), true, rootMapMemento, true,
				this.defaultMapImagesFolder, true);

		this.ned.setLocation(pointOnScreen);
		this.ned.setVisible(true);

		/* if ok */
		if (this.ned.getDialogResult() == 1) {
			// init runs after the root is stored, so it reloads the backdrop from whatever node
			// mapData now reports as current.
			rootMapComponent.setState(rootMapMemento);
			this.mc.mapData.setRootMap(rootMapComponent);
			this.init();
			this.repaint();

			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Writing edit to disk");
				}

				this.mc.mapData.saveMapData();

				if (logger.isDebugEnabled()) {
					logger.debug("Edit written to disk");
				}
			} catch (final IOException ioe) {
				Logger.getLogger(this.getClass()).error("",ioe);
				logger.warn("Failed to write edit to disk");
			}
		} else if (this.ned.getDialogResult() == 2) {
			// The edited state is applied before asking, so it stays on the component even if
			// deletion is declined; any exception from deleting or clearing is logged.
			rootMapComponent.setState(rootMapMemento);
			if (JOptionPane.showConfirmDialog(null, res.getString("Delete_map_Y_N_"), res.getString("Warning"),
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				try {
					this.mc.mapData.deleteMapData();
					this.mc.clearData("");
				} catch (final Exception ioe) {
					Logger.getLogger(this.getClass()).error("",ioe);
					logger.warn("Failed to remove map file disk");
				}
			}
		} else
			this.repaint();
	}

	/**
	 * Dispatches popup items by comparing the event source with each field. An event has one
	 * source, so at most one branch runs even though the first two tests are not chained with
	 * else.
	 */
	private final class PopupMenuActionHandler implements ActionListener {

		public void actionPerformed(final ActionEvent actionEvent) {

			if (actionEvent.getSource() == MapDisplay.this.mnuGoBack) {
				if (logger.isDebugEnabled()) {
					logger.debug("menu go back action");
				}
				MapDisplay.this.gotoPreviousNode();
			}

			if (actionEvent.getSource() == MapDisplay.this.mnuAddCamera) {
				if (logger.isDebugEnabled()) {
					logger.debug("menu camera action");
				}
				MapDisplay.this.processCameraAdd();
			}

			if (actionEvent.getSource() == MapDisplay.this.mnuAddCameraGroup) {
				if (logger.isDebugEnabled()) {
					logger.debug("menu camera group action");
				}
				MapDisplay.this.processCameraGroupAdd();
			} else if (actionEvent.getSource() == MapDisplay.this.mnuAddUnit) {
				MapDisplay.logger.debug("menu unit action");
				MapDisplay.this.processUnitAdd();
			} else if (actionEvent.getSource() == MapDisplay.this.mnuAddMap) {
				MapDisplay.logger.debug("menu map action");
				MapDisplay.this.processMapAdd();
			} else if (actionEvent.getSource() == MapDisplay.this.mnuEditRootNode) {
				if (logger.isDebugEnabled()) {
					logger.debug("menu edit root node action");
				}
				MapDisplay.this.processRootMapEdit();

			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect01) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 1");
				}
				// Camera numbers are 1-based to match the item labels, while mnuCamSelect is
				// 0-based.
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 1);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect02) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 2");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 2);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect03) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 3");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 3);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect04) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 4");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 4);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect05) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 5");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 5);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect06) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 6");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 6);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect07) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 7");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 7);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect08) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 8");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 8);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect09) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 9");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 9);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect10) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 10");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 10);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect11) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 11");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 11);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect12) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 12");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 12);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect13) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 13");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 13);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect14) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 14");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 14);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect15) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 15");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 15);
			} else if (actionEvent.getSource() == MapDisplay.this.mnuCamSelect16) {
				if (logger.isDebugEnabled()) {
					logger.debug("unit selected : cam 16");
				}
				MapDisplay.this.mc.fireUnitSelectedTriggered(MapDisplay.this.unitCamSelectDataItemRef, 16);
			}
		}
	}

	/**
	 * Creates a camera at the popup point, in percent of the panel, using the last camera icon. It
	 * is added to the current node only after the dialog accepts its memento. The icon name, image
	 * folder and saved data are updated only on acceptance.
	 */
	private void processCameraAdd() {
		// ask for camera fieldvalues and create (mc.mapData.addChild(newChild);
		// quit
		final Point positionOfMapDisplayOnScreen = new Point(this.getLocationOnScreen());
		// Screen position is the panel origin plus the popup point, so the dialog opens where the
		// menu was invoked.
		final Point positionOfMouseClickOnScreen = new Point((int) positionOfMapDisplayOnScreen.getX() + (int) this.newNodeLocation.getX(),(int) positionOfMapDisplayOnScreen.getY() + (int) this.newNodeLocation.getY());

		final Dimension size = this.getSize();
		final int relativeMapWidth = size.width;
		final int relativeMapHeight = size.height;

		// Truncated percentages: a popup at (250,150) on 800x600 gives 31 and 25.
		final int percentageMouseX = (int) (this.newNodeLocation.getX() * 100. / relativeMapWidth);
		final int percentageMouseY = (int) (this.newNodeLocation.getY() * 100. / relativeMapHeight);

		// note should probably check that point is inside display

		final CameraLeaf cameraLeaf = new CameraLeaf("", MapDisplay.storedLastCameraImageUsed, "", 1, Resolution.HIGH, percentageMouseX, percentageMouseY,
				10, 16);

		final CameraLeafMemento cameraLeafMemento = cameraLeaf.getState();

		final CameraEditDialog ced = new CameraEditDialog(new Frame(), res.getString("New_camera"), true, cameraLeafMemento, false, this.defaultMapImagesFolder);

		ced.setLocation(positionOfMouseClickOnScreen);
		ced.setVisible(true);

		/* if ok */
		if (ced.getDialogResult() == 1) {
			this.defaultMapImagesFolder = ced.getImageDirectory();
			cameraLeaf.setState(cameraLeafMemento);
			this.mc.mapData.getCurrentNode().addChild(cameraLeaf);
			MapDisplay.storedLastCameraImageUsed = cameraLeaf.getIconImageFilename();
			this.repaint();

			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Writing edit to disk");
				}

				this.mc.mapData.saveMapData();
			} catch (final IOException ioe) {
				Logger.getLogger(this.getClass()).error("",ioe);
				logger.warn("Failed to write edit to disk");
			}
		}
	}

	/**
	 * The dialog works on a temporary group leaf directly, not a memento. On acceptance its name,
	 * icon and camera list are copied out of the dialog, and a new leaf is built at the popup
	 * point with the dialog's image size. The repaint and save below run whatever the dialog
	 * result.
	 */
	private void processCameraGroupAdd() {
		// ask for camera fieldvalues and create (mc.mapData.addChild(newChild);
		// quit
		// initial iconImageFilename is just a dummy, later removed.
		final CameraGroupLeaf cameraGroupLeaf = new CameraGroupLeaf("", "CameraGroup.gif", new ArrayList<>(),
				0, 0, 10, 16);

		final Point pointOnScreen = new Point(this.getLocationOnScreen());
		pointOnScreen.translate((int) this.newNodeLocation.getX(), (int) this.newNodeLocation.getY());

		final CameraGroupEditDialog cameraGroupEditDialogue = new CameraGroupEditDialog(new Frame(), res.getString("New_camera_group"), true, cameraGroupLeaf,
				false, this.defaultMapImagesFolder);

		cameraGroupEditDialogue.setLocation(pointOnScreen);
		cameraGroupEditDialogue.setVisible(true);

		if (cameraGroupEditDialogue.getDialogResult() == 1) {

			final Dimension mapDisplaySize = this.getSize();

			final double sx = this.newNodeLocation.getX() * 100.0 / mapDisplaySize.width;
			final double sy = this.newNodeLocation.getY() * 100.0 / mapDisplaySize.height;

			// update as camera is leaf is not yet added to parent in tree
			cameraGroupLeaf.name = cameraGroupEditDialogue.getName();
			cameraGroupLeaf.iconImageFilename = cameraGroupEditDialogue.getImageFilename();
			// remove list items : update as needed (below)
			cameraGroupLeaf.removeAllCameras();
			// The temporary leaf's cameras are cleared and then filled from the dialog table's
			// data, so its list holds only the dialog's rows.
			cameraGroupLeaf.getUnitList().addAll(cameraGroupEditDialogue.tblCamSettings.myModel.getData());
			this.defaultMapImagesFolder = cameraGroupEditDialogue.getImageDirectory();

			// Unlike the temporary leaf at (0,0), the leaf added to the tree gets the popup point
			// as truncated percentages.
			final CameraGroupLeaf newCameraGroupLeaf = new CameraGroupLeaf(cameraGroupLeaf.name, cameraGroupLeaf.iconImageFilename, cameraGroupLeaf
					.getUnitList(), (int) sx, (int) sy, cameraGroupEditDialogue.getImageWidth(), cameraGroupEditDialogue.getImageHeight());

			this.mc.mapData.getCurrentNode().addChild(newCameraGroupLeaf);
		}

		this.repaint();

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Writing edit to disk");
			}

			this.mc.mapData.saveMapData();
		} catch (final IOException ioe) {
			Logger.getLogger(this.getClass()).error("",ioe);
			logger.warn("Failed to write edit to disk");
		}
	}

	/**
	 * Follows the same pattern as the group add: the dialog fills a temporary unit and a fresh
	 * unit is built from its fields at the popup point. Saving here happens only when the dialog
	 * is accepted.
	 */
	private void processUnitAdd() {
		// ask for unit fieldvalues and create (mc.mapData.addChild(newChild);
		// quit

		final UnitLeaf unitLeaf = new UnitLeaf("", "unit.gif", "", 1, Resolution.HIGH, 0, 0,
				10, 16);

		final Point pointOnScreen = new Point(this.getLocationOnScreen());
		pointOnScreen.translate((int) this.newNodeLocation.getX(), (int) this.newNodeLocation.getY());

		final UnitEditDialog ued = new UnitEditDialog(new Frame(), res.getString("New_unit"), true, unitLeaf, false,
				this.defaultMapImagesFolder);

		ued.setLocation(pointOnScreen);
		ued.setVisible(true);

		/* if ok */
		if (ued.getDialogResult() == 1) {
			final Dimension size = this.getSize();
			final int wc = size.width;
			final int hc = size.height;

			final double sx = this.newNodeLocation.getX() * 100.0 / wc;
			final double sy = this.newNodeLocation.getY() * 100.0 / hc;

			// update as camera is leaf is not yet added to parent in tree
			unitLeaf.name = ued.getName();
			unitLeaf.iconImageFilename = ued.getImageFilename();
			unitLeaf.setIpAddress(ued.getIPAddress());
			final String camString = ued.getCamera();
			// The parsed mask decides which camera entries populateUnitCameraSelectMenu offers for
			// this unit in navigation mode.
			unitLeaf.setCameraMask(ParseCameraSpecifier.getCameraMaskFromString(camString));
			if (logger.isDebugEnabled()) {
				logger.debug("Setting camera to a mask value of " + unitLeaf.getCameraMask());
			}
			unitLeaf.setCameraResolution(ued.getCameraResolution());

			this.defaultMapImagesFolder = ued.getImageDirectory();

			final UnitLeaf newUnitLeaf = new UnitLeaf(unitLeaf.name, unitLeaf.iconImageFilename,
					unitLeaf.getIpAddress(), unitLeaf.getCameraMask(), unitLeaf.getCameraResolution(), (int) sx,
					(int) sy, ued.getImageWidth(), ued.getImageHeight());

			this.mc.mapData.getCurrentNode().addChild(newUnitLeaf);

			this.repaint();

			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Writing edit to disk");
				}

				this.mc.mapData.saveMapData();
			} catch (final IOException ioe) {
				Logger.getLogger(this.getClass()).error("",ioe);
				logger.warn("Failed to write edit to disk");
			}
		}
	}

	/**
	 * Same flow as processCameraAdd, but for a child map: a memento is edited and the component is
	 * added and saved only on acceptance. The image folder is not updated.
	 */
	private void processMapAdd() {
		final Point positionOfMapDisplayOnScreen = new Point(this.getLocationOnScreen());
		final Point positionOfMouseClickOnScreen = new Point((int) positionOfMapDisplayOnScreen.getX() + (int) this.newNodeLocation.getX(),(int) positionOfMapDisplayOnScreen.getY() + (int) this.newNodeLocation.getY());

		final Dimension size = this.getSize();
		final int relativeMapWidth = size.width;
		final int relativeMapHeight = size.height;

		// For a popup at (400,300) on 800x600, the new map icon starts at 50,50 percent.
		final int percentageMouseX = (int) (this.newNodeLocation.getX() * 100. / relativeMapWidth);
		final int percentageMouseY = (int) (this.newNodeLocation.getY() * 100. / relativeMapHeight);

		final MapComponent mapComponent = new MapComponent("", "", "", percentageMouseX, percentageMouseY,
				10, 16);

		final MapComponentMemento mapComponentMemento = mapComponent.getState();

		this.ned = new MapEditDialog(new Frame(), res.getString("Edit_New_Map"), true, mapComponentMemento, false,
				this.defaultMapImagesFolder, false);
		this.ned.setLocation(positionOfMouseClickOnScreen);
		this.ned.setVisible(true);

		/* if ok */
		if (this.ned.getDialogResult() == 1) {
			mapComponent.setState(mapComponentMemento);
			this.mc.mapData.getCurrentNode().addChild(mapComponent);
			this.repaint();

			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Writing edit to disk");
				}

				this.mc.mapData.saveMapData();
			} catch (final IOException ioe) {
				Logger.getLogger(this.getClass()).error("",ioe);
				logger.warn("Failed to write edit to disk");
			}
		}
	}

	/**
	 * Only drops the reference; nothing repaints here, and the next paint shows no icons.
	 */
	public void blankImage() {
		this.image = null;
	}

	/**
	 * Used as the start directory by the next dialog opened.
	 */
	public void setDefaultMapImagesFolder(final String folder) {
		this.defaultMapImagesFolder = folder;
	}

	/**
	 * Read on each paint, press and popup build, so it takes effect at the next event; no repaint
	 * is triggered.
	 */
	public void setMaxMapLevel(final int maxMapLevel) {
		this.maxMapLevel = maxMapLevel;
	}

	/**
	 * Rebuilds the unit menu as a title item, a separator, then one item per set bit among the low
	 * 16. A mask of 5 (binary 101) lists cameras 1 and 3, and bits above 15 are ignored. The title
	 * item has no listener, so choosing it does nothing.
	 */
	public void populateUnitCameraSelectMenu(final int cameraMask) {
		this.mnuUnitCamSelect.removeAll();
		int tmp;

		final JMenuItem title = new JMenuItem(res.getString("Cams"));
		title.setFont(new Font("Dialog", Font.PLAIN, 10));
		this.mnuUnitCamSelect.add(title);
		this.mnuUnitCamSelect.addSeparator();

		for (int i = 0; i < 16; i++) {
			// Bit i corresponds to mnuCamSelect[i], which is labelled with camera i+1.
			tmp = 1 << i;

			if ((cameraMask & tmp) == tmp) {
				this.mnuCamSelect[i].setFont(new Font("Dialog", Font.PLAIN, 8));
				this.mnuUnitCamSelect.add(this.mnuCamSelect[i]);
			}
		}
	}

	/**
	 * Resets the cursor because mouseMoved may have left a resize cursor set, and repaints so the
	 * overlay appears or disappears. Any move or resize in progress is not cleared here.
	 */
	public void setDesignMode(final boolean designMode) {

		this.designMode = designMode;
		this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		this.repaint();
	}
}
