package uk.org.minerio.swing;

import com.jidesoft.swing.JideSplitButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ACTMask;
import uk.org.minerio.control.ActivityDBControlSupport;
import uk.org.minerio.control.ActivityQueryParams;
import uk.org.minerio.control.BitMask;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.ConnectionEvent;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.event.SearchEventListener;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.common.JStatusBar;

/**
 * <code>JActiveRegionPanel</code> is a subclass of <code>JAbstractFilterPanel</code>. It limits activity searches to regions defined by 
 * drawing regions on a live camera stream. The search is limited by the cameras selected in the camera checkbox list, the region
 * bitmask of each camera, the start/end date time period, the dwell time and the activity state.
 * 
 */
public class JActiveRegionPanel extends JAbstractFilterPanel implements PropertyChangeListener, ConnectionListener {
	/**
	 * The bundle is looked up by this class's fully qualified name, and every string below is read
	 * while the class initialises, so a missing key fails class loading rather than a later call.
	 */
	private static final ResourceBundle			RESOURCES		= ResourceBundle.getBundle(JActiveRegionPanel.class.getName());
	private static final String					ACT_ON_STATE_STRING			= RESOURCES.getString("ACTOnState"),
												ACT_OFF_STATE_STRING		= RESOURCES.getString("ACTOffState"),
												ACT_BOTH_STATE_STRING		= RESOURCES.getString("ACTBothState"),
												ACT_PARAMETERS_STRING		= RESOURCES.getString("ACTParameters"),
												DWELLTIME_LABEL_STRING		= RESOURCES.getString("DwellTimeLabel"),
												CANCEL_BTN_STRING			= RESOURCES.getString("CancelBtnLabel");
	static final String							RESET_BTN_STRING			= RESOURCES.getString("ResetBtnLabel");
	private static final String					ACT_TLHC_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTTLHCPresetTooltip"),
												ACT_TRHC_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTTRHCPresetTooltip"),
												ACT_BLHC_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTBLHCPresetTooltip"),
												ACT_BRHC_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTBRHCPresetTooltip"),
												ACT_REGION_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTRegionPresetTooltip"),
												ACT_CELL_PRESET_TOOLTIP_STRING = RESOURCES.getString("ACTCellPresetTooltip"),
												ACTVITY_ICON_TEXT_STRING	= RESOURCES.getString("ActivityIconText");
	// Activity search error messages
	private static final String						
												ACTIVITY_SEARCH_FAIL_GENERAL 		= RESOURCES.getString("ActivityFailGeneral"),
												ACTIVITY_SEARCH_FAIL_NO_START_TIME 	= RESOURCES.getString("ActivityFailStartTime"),
												ACTIVITY_SEARCH_FAIL_NO_END_TIME 	= RESOURCES.getString("ActivityFailEndTime"),
												ACTIVITY_SEARCH_FAIL_NO_CAM_SELECTED = RESOURCES.getString("ActivityFailNoCam"),
												ACTIVITY_SEARCH_FAIL_RESET = RESOURCES.getString("ResetError");
	/**
	 * NOT_FOUND is both the result of findACTMaskIndex on a miss and the value the camera list
	 * handler compares selection indexes against when nothing is selected.
	 */
	private static final int						NOT_FOUND			= -1,
													JVIEWER_MIN_WIDTH	= 160,
													JVIEWER_MIN_HEIGHT	= 128,
													JVIEWER_WIDTH		= 320,
													JVIEWER_HEIGHT		= 240,
													JLIST_VISIBLE_CAMERAS = 4;
	/**
	 * Width over height, used in initACTViewer to derive the viewer height from the available
	 * width.
	 */
	private static final double ASPECT_RATIO = 4.0/3.0;
	/**
	 * The dwell spinner runs from DWELL_MIN to DWELL_MAX in steps of DWELL_STEP, so 5 is the
	 * smallest dwell time the Apply handler can ever see.
	 */
	private static final int 					DEFAULT_DWELL_TIME = 5,
												DWELL_MIN = 5,
												DWELL_MAX = 100,
												DWELL_STEP = 1,
												DEFAULT_ACT_COLS = 16,
												DEFAULT_ACT_ROWS = 16;

	/**
	 * Registered with the control support in init; it keeps the Apply/Cancel text in step with
	 * search progress.
	 */
	private final ActivitySearchListener		filterSearchListener = new ActivitySearchListener();
	/**
	 * No action command is set on applyBtn, so its action command is its current text, and the
	 * Apply handler branches on whether that text is the apply or the cancel label.
	 */
	private final JButton						applyBtn = new JButton(Common.APPLY),
												resetBtn = new JButton(RESET_BTN_STRING);
	private final JLabel						dwellLabel = new JLabel(' '+DWELLTIME_LABEL_STRING);
	/**
	 * The viewer and the region overlay are placed in this pane by initACTViewer; these sizes hold
	 * until that first layout.
	 */
	private final JLayeredPane					layeredPane = new JLayeredPane() {
													{
														setMinimumSize(new Dimension(JVIEWER_MIN_WIDTH, JVIEWER_MIN_HEIGHT));
														setPreferredSize(new Dimension(JVIEWER_WIDTH, JVIEWER_HEIGHT));
													}
												};
	private final ActivityMenuItemActionListener 
			menuItemListener = new ActivityMenuItemActionListener();
	private final ActivityActionListener		activityActionListener = new ActivityActionListener();
	/**
	 * The grid has ACT_ROWS times ACT_COLS cells, 256 bits in the overlay mask, and viewer sizes
	 * are rounded down to multiples of 16 so each cell is a whole number of pixels.
	 */
	private final static int					ACT_ROWS = 16,
												ACT_COLS = 16;
	private final JRegionPanel					regionPanel = new JRegionPanel(ACT_ROWS, ACT_COLS);
	/**
	 * The initializer calls regionPanel, so regionPanel must be declared above this field; it also
	 * switches the overlay into drag-to-draw mode so the starting mode matches the "region"
	 * command and icon.
	 */
	private final JideSplitButton				activityButton = new JideSplitButton(new DrawIcon()) {
													{
														addActionListener(activityActionListener);
														setActionCommand("region");
														setButtonStyle(JideSplitButton.TOOLBOX_STYLE);
														regionPanel.setRegionDrawOn();
													}
												};
	/**
	 * The three toggles are made mutually exclusive by a ButtonGroup in getActivityControlsPanel;
	 * "on" starts selected, which getACTState reports as 0.
	 */
	private final JToggleButton					actOnButton = new JToggleButton(ACT_ON_STATE_STRING, true), 
												actOffButton = new JToggleButton(ACT_OFF_STATE_STRING), 
												actBothButton = new JToggleButton(ACT_BOTH_STATE_STRING);
	private ActivityDBControlSupport			adbs;
	/**
	 * Starts empty and is filled on first use by getCameraCheckboxList.
	 */
	private EDT<JCameraCheckboxList>			cameraList = EDT.create(null);
	private JDateTimeRangePicker 				dateTimeRangePicker;
	/**
	 * Stays null until init runs, so the mask helpers below need setActivityDBControlSupport to
	 * have been called first.
	 */
	private Vector<ACTMask>						cameraACTMasks = null;
	/**
	 * List index of the camera last picked in the camera list; setACTMaskStatus stores the overlay
	 * mask under that camera's channel.
	 */
	private int									cameraIndex = 0;
	/**
	 * cameraStatus is whether the picked camera's checkbox is ticked, initialised guards the
	 * one-time UI build in onShow, and origMaintainAspect keeps the viewer's aspect setting from
	 * onShow for onHide.
	 */
	private boolean								cameraStatus = false,
												initialised = false,
												origMaintainAspect = false;
	private int 								panelHeight=0,
	                                            panelWidth=0;
	/**
	 * Set from a type 0 connection event while the panel is showing, and replayed into the viewer
	 * by restoreConnection.
	 */
	private ViewerConnection                    connection;
	private JScrollPane                         settingsScrollPane=null;

	private JSpinner dwellTimeSpinner;

	/**
	 * Set while propertyChange runs, so property events fired by its own changes to the picker or
	 * viewer are ignored instead of re-entering the handler.
	 */
	boolean inPropertyChange;
	
	/**
	 * Only the resize listener is attached here; the components are assembled on the first onShow.
	 */
	public JActiveRegionPanel() {
		addComponentListener( new JLayeredPaneHandler() );
	}

	/**
	 * If the host is cleared, the viewer is disconnected and the search is reset. <p>
	 * If an alarm start or end time is set, it is copied into the date range picker.
	 */
	public void propertyChange(PropertyChangeEvent ev) {
		// Re-entrant call from a change this handler caused: ignore it.
		if(inPropertyChange)
			return;
		inPropertyChange = true;
		try {
			if(ViewerProperties.host.matches(ev)) {
				// A host with no value disconnects the viewer; the reset is deferred with
				// invokeLater so it runs after the current event has finished.
				if(ViewerProperties.host.newValue(ev).isNone()) {
					getJViewer().disconnect();
					SwingUtilities.invokeLater( new Runnable() {
						public void run() {
							resetACTSearch();
						}
					});
				}
			} else if(ViewerProperties.alarmStartTime.matches(ev)) {
				// An alarm start time becomes the search start and clears the end to 0, which the
				// Apply handler treats as unset, so the search runs forward from the alarm; the
				// end-time branch below does the reverse.
				long time = ViewerProperties.alarmStartTime.newValue(ev).some();
				getDateRangePicker().setStartDateInMillis(time);
				getDateRangePicker().setEndDateInMillis(0);
			} else if(ViewerProperties.alarmEndTime.matches(ev)) {
				long time = ViewerProperties.alarmEndTime.newValue(ev).some();
				getDateRangePicker().setStartDateInMillis(0);
				getDateRangePicker().setEndDateInMillis(time);
			}
		} finally {
			inPropertyChange = false;
		}
	}
	
	/**
	 * This resets the filter panel if the connection is lost.
	 */
	public void processConnectionEvent(ConnectionEvent e) {
		// Event type 2 disconnects and resets the search like a cleared host; type 0 only records
		// the connection, and only while this panel is on screen.
		if(e.getEventType() == 2){
			getJViewer().disconnect();
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					resetACTSearch();
				}
			});
		} else if ( e.getEventType() == 0 && isShowing() ) {
			connection = e.getViewerConnection();
		}
	}

	/**
	 * The superclass gets the support first, then init registers the search listener and fetches
	 * the per-camera mask list from it.
	 */
	public void setActivityDBControlSupport( ActivityDBControlSupport s ) {
		super.setActivityDBControlSupport(s);
		adbs = s;
		init();
	}

	public String getText() {
		return ACTVITY_ICON_TEXT_STRING;
	}	

	/**
	 * Captured before onShow turns aspect keeping off, so onHide can put back the viewer's own
	 * setting.
	 */
	private void setMaintainAspect() {
		origMaintainAspect = getJViewer().isMaintainAspectRatio();
	}

	/**
	 * Does nothing while hidden; otherwise it re-lays out the viewer and overlay at once and
	 * repaints the viewer on a later event.
	 */
	private void resizeACTViewer() {
		if (isShowing()) {
			initACTViewer();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getJViewer().repaint();
				}
			});
		}
	}

	/**
	 * Saves the viewer state that onHide restores, builds the UI on the first call, then attaches
	 * this panel to the viewer and lays it out, either at once or after spot mode has been
	 * started.
	 */
	public void onShow() {
		super.onShow();
		//Save position to reset to
		setPreviousActivePostion();
		setMaintainAspect();
		setSpotModeOnDoubleClick();
		setSpotModeActive();

		// Later shows only reset the Apply button text, because the UI and its listeners already
		// exist.
		if (initialised) {
			updateUIStatus(Common.APPLY);
		} else {
			initialise();
		}
		// The viewer position to use, never below 1: a saved position of 0 or -1 becomes 1.
		final int pos = (getPreviousActivePosition() < 1) ? 1 : getPreviousActivePosition();
		// Wrapped in a Runnable so the same steps can run at once or from the worker's afterDone
		// once spot mode is up.
		final Runnable restOfMethod = new Runnable() {
			public void run() {
				// Aspect keeping is turned off so the viewer takes exactly the width and height
				// that initACTViewer sets to match the overlay grid.
				getJViewer().setMaintainAspectRatio(false);
				getJViewer().addPropertyChangeListener(JActiveRegionPanel.this);
				getJViewer().addConnectionListener(JActiveRegionPanel.this);
				getJViewer().setSpotModeOnDoubleClick(false);
				resizeACTViewer();
				initialisePanelDimensions();
			}
		};
		//Handle the frame spot mode
		if ( isSpotModeActive() ) {
			restOfMethod.run();
		} else {
			new Worker() {
				public void doInBackground() {
					getJViewer().startSpotMode(pos);
					restoreConnection(pos);
				}
				
				public void afterDone() {
					restOfMethod.run();
				}
			}.execute();
		}
	}

	/**
	 * Undoes onShow: detaches listeners, restores title visibility, double-click spot mode and
	 * aspect keeping as they were on entry, and stops spot mode only if onShow started it.
	 */
	public void onHide() {
		super.onHide();
		
		if(getJViewer() != null) {
			getJViewer().removePropertyChangeListener(this);
			getJViewer().removeConnectionListener(this);
			getJViewer().getTitleSettings().setTitlesAreVisible(isViewerTitlesAreVisibleOnEntry());
			//Handle whether the viewer was originally in spot mode
			getJViewer().setSpotModeOnDoubleClick(isSpotModeOnDoubleClick());
			getJViewer().setMaintainAspectRatio(origMaintainAspect);
			//Cancel spot mode
			if (!isSpotModeActive()) {
				new Worker() {
					public void doInBackground() {
						getJViewer().stopSpotMode();
					}
				}.execute();
			}
			// Taking the viewer out of the layered pane leaves it free for other parents;
			// initACTViewer adds it back on the next show.
			layeredPane.remove(getJViewer());
		}
	}

	/**
	 * Reads the spinner's Integer value; a NumberFormatException falls back to the minimum of 5.
	 */
	public int getDwellTime() {
		try {
			return ((Integer)getDwellTimeSpinner().getValue()).intValue();
		} catch (NumberFormatException nfe) {
			return DWELL_MIN;
		}
	}
	
	/**
	 * Maps the toggles to a state code: off gives 1, both gives 2 and on (or none) gives 0; the
	 * code is passed unchanged to ActivityQueryParams.setACTState.
	 */
	public int getACTState() {
		return (actOffButton.isSelected()) ? 1 : (actBothButton.isSelected()) ? 2 : 0;
	}
	
	public void setControlSet(ControlSet cs) {
		super.setControlSet(cs);
		// Passing false avoids creating the camera list here, since creating it reads the query
		// parameters and this may run before the panel is set up.
		if( getCameraCheckboxList(false) != null ) {
			getCameraCheckboxList().setControlSet(cs);
		}
	}
	
	/**
	 * Clears the stored per-camera masks, the overlay, every camera checkbox, both picker dates
	 * and the query parameters, then shows the reset message for 5000 ms.
	 */
	public void resetACTSearch() {
		// Clear ActivityQueryParams regions, camera list boolean status and regionPanel
		clearACTMasks();
		regionPanel.clearACTMask();
		getCameraCheckboxList().setStateOnAll(false);
		getDateRangePicker().setStartDateInMillis(0);
		getDateRangePicker().setEndDateInMillis(0);
		getActivityQueryParams().reset();
		JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(ACTIVITY_SEARCH_FAIL_RESET, 5000);
		updateUIStatus(Common.APPLY);
	}
	
	protected void setHostChanged(boolean hostChanged) {
		super.setHostChanged(hostChanged);
		if(hostChanged) {
			// A time of Long.MIN_VALUE in the query parameters means no search time is held, so
			// the picker start is cleared to 0; otherwise the stored start time is shown.
			if(getActivityQueryParams().getTime() == Long.MIN_VALUE) {
				getDateRangePicker().setStartDateInMillis(0);
			} else {
				getDateRangePicker().setStartDateInMillis(getActivityQueryParams().getStartTime());
			}
		}
	}

	/**
	 * Returns the parsed value, or the fallback when the text is not an integer: "12" gives 12 and
	 * "x" gives otherwise.
	 */
	private static int parseIntOr(String toParse, int otherwise) {
		int res;
		try {
			res = Integer.parseInt(toParse);
		} catch (NumberFormatException ex) {
			res = otherwise;
		}
		return res;
	}

	/**
	 * Created on first use with a starting value of DWELL_MIN, so the spinner starts at 5 and
	 * cannot go below it.
	 */
	private JSpinner getDwellTimeSpinner() {
		if (dwellTimeSpinner == null) {
			dwellTimeSpinner = new JSpinner(new SpinnerNumberModel(DWELL_MIN, DWELL_MIN, DWELL_MAX, DWELL_STEP));
		}
		return dwellTimeSpinner;
	}

	private JCameraCheckboxList getCameraCheckboxList() {
		return getCameraCheckboxList( true );
	}

	/**
	 * Creates the list only when asked and when none exists; it takes the control set and the
	 * camera mask from the current query parameters, and the selection handler is added before
	 * index 0 is selected.
	 */
	private JCameraCheckboxList getCameraCheckboxList( boolean instantiate ) {
		if(cameraList.get() == null && instantiate) {
			cameraList.set(new JCameraCheckboxList(JLIST_VISIBLE_CAMERAS));
			cameraList.get().setControlSet(getControlSet());
			cameraList.get().setCameraMask(getActivityQueryParams().getCamMask());
			cameraList.get().setBorder(null);
			cameraList.get().addListSelectionListener(new CameraListHandler());
			cameraList.get().rebuildCameraFilter();
			cameraList.get().setSelectedIndex(0);
		}
		return cameraList.get();
	}
	
	/**
	 * Created on first use and bound to the viewer, so the viewer must exist by the time the UI is
	 * built.
	 */
	private JDateTimeRangePicker getDateRangePicker() {
		if(dateTimeRangePicker == null) {
			dateTimeRangePicker = new JDateTimeRangePicker(getJViewer());
			dateTimeRangePicker.setAlignment(2);
		}
		return dateTimeRangePicker;
	}
	
	private void initialisePanelDimensions() {
		panelHeight = getHeight();
		panelWidth = getWidth();
	}
	
	private void setCameraIndex(int c) {
		cameraIndex = c;
	}

	private void setCameraStatus(boolean status) {
		cameraStatus = status;
	}

	private boolean isCameraStatus() {
		return cameraStatus;
	}

	private void initACTMasks() {
		cameraACTMasks = getActivityQueryParams().getACTMasks();
	}

	/**
	 * Registers the search listener, then on the event thread selects the camera the viewer is
	 * playing: viewer cameras count from 1 and list indexes from 0, so camera 3 selects index 2.
	 */
	private void init() {
		adbs.addSearchEventListener(filterSearchListener);
		//Initially select the currently playing camera in the filter
		SwingUtilities.invokeLater( new Runnable() {
			public void run(){
				getCameraCheckboxList().setSelectedIndex(getJViewer().getCamera()-1);
			}
		});
		// From here on the mask helpers work on the list held by the query parameters.
		initACTMasks();
	}

	/**
	 * Does nothing until a connection event has been recorded; otherwise it rebuilds the image
	 * source from the recorded host and camera with the viewer's protocol, puts it at pos and
	 * restarts the viewer.
	 */
	private void restoreConnection(int pos) {
		//restore connection
		if (connection != null) {
			getJViewer().addConnection(ImageSources.fromHostProtocolAndCamera(connection.getHost(), getJViewer().getProtocol(), connection.getCamera()),pos);
			getJViewer().restart();
		}
	}	
	
	private void updateUIStatus(String btnText) {
		applyBtn.setText(btnText);
	}
	
	private boolean isACTMaskSet() {
		return regionPanel.isMaskDefined();
	}
	
	/**
	 * Builds the components before adding listeners, since the Apply and Reset listeners go onto
	 * buttons placed by initialiseUI; the flag then stops onShow from repeating this.
	 */
	private void initialise() {
		initialiseUI();
		createListeners();
		initialised = true;
	}

	/**
	 * Linear search returning the first entry whose camera number matches, or NOT_FOUND; an empty
	 * list returns NOT_FOUND without reading any element.
	 */
	private int findACTMaskIndex(int camNo) {
		int retIndex = NOT_FOUND;
		if (cameraACTMasks.size() > 0) {
			int i = 0;
			boolean found;
			do {
				found = (cameraACTMasks.elementAt(i).getCameraNo() == camNo);
				if (found) retIndex = i;
				i++;
			} while ((i < cameraACTMasks.size()) && (!found));
		}
		return retIndex;
	}
	
	/**
	 * Rounds down to a multiple of 16 so every cell is a whole number of pixels, for example 330
	 * becomes 320 and 320 stays 320.
	 */
	private static int normaliseWidth(int w) {
		return (w % ACT_ROWS == 0) ? w : w - (w % ACT_ROWS);
	}

	private static int normaliseHeight(int h) {
		return (h % ACT_COLS == 0) ? h : h - (h % ACT_COLS);
	}

	/**
	 * Sizes the viewer to the panel width at a 4:3 ratio, shrinking it when the viewer plus the
	 * settings scroll pane would overflow the panel height. Example with no insets: a 400 by 400
	 * panel gives w 400 and h 300, rounded to 288; with a settings height of 200 the total of 488
	 * is 88 too tall, so h becomes 200 and w 266, rounded to 256 by 192.
	 */
	private void initACTViewer() {
		final int MIN_REGION_HEIGHT = 128;
		if(getJViewer() != null) {
			Insets insets = getJViewer().getInsets();
			int ph = getHeight();
			int pw = getWidth();
			// Needs initialiseUI to have run, since that creates settingsScrollPane.
			int cph = (int) settingsScrollPane.getPreferredSize().getHeight();
			int w = getWidth() - (insets.left + insets.right);
			int h = (int)((w-(insets.top + insets.bottom))/ASPECT_RATIO);
			w = normaliseWidth(w);
			h = normaliseHeight(h);
			int idealHeight = h + cph;
			if (idealHeight > ph) {
				int delta = h - (idealHeight - ph);
				// Less than 128 pixels of viewer would remain, so the fixed minimum of 160 by 128
				// is used and the settings area scrolls instead.
				if (delta < MIN_REGION_HEIGHT) {
					w = JVIEWER_MIN_WIDTH;
					h = JVIEWER_MIN_HEIGHT;
				} else {
					h = delta;
					w = (int) (h*ASPECT_RATIO) + insets.top + insets.bottom;
					w = normaliseWidth(w);
					h = normaliseHeight(h);
				}
			}
			// A zero size means the panel has not been laid out yet, so the recorded dimensions
			// are kept.
			if (ph > 0 && pw > 0) {
				// valid height and width values, set size parameters.
				if (panelHeight > 0 && panelWidth > 0) {
					
				}
				panelHeight = ph;
				panelWidth = pw;
			}
			// Titles are hidden while the viewer sits under the overlay; onHide restores the
			// visibility saved on entry.
			getJViewer().getTitleSettings().setTitlesAreVisible(false);
			getJViewer().setSize(w,h);
			// The overlay takes the same size as the viewer, offset by the viewer's insets, so its
			// grid lies on the picture.
			regionPanel.setBounds(insets.left,insets.top,w,h);
			// Clearing and re-adding keeps exactly one copy of each component; the overlay goes in
			// the drag layer, above the viewer, so it paints over the video and gets the mouse
			// events.
			layeredPane.removeAll();
			layeredPane.setPreferredSize(getJViewer().getSize());
			layeredPane.add(getJViewer(),JLayeredPane.DEFAULT_LAYER);
			layeredPane.add(regionPanel,JLayeredPane.DRAG_LAYER);
			layeredPane.moveToFront(regionPanel);
		} else {
			layeredPane.revalidate();
		}
	}
	
	/**
	 * Returns the largest preferred width and the largest preferred height, taken separately:
	 * buttons of 60x20 and 40x30 give 60x30.
	 */
	private static Dimension maxPreferredSize( AbstractButton... buttons ) {
		Dimension max = new Dimension(0, 0);
		for( AbstractButton b: buttons ) {
			Dimension d = b.getPreferredSize();
			max.width = Math.max( d.width, max.width );
			max.height = Math.max( d.height, max.height );
		}
		return max;
	}
	
	private JPanel getNorthPanel() {
		JPanel retPanel = new JPanel(new BorderLayout());
		retPanel.add(layeredPane,BorderLayout.CENTER);
		return(retPanel);
	}

	/**
	 * Each preset item shares menuItemListener, which forwards the item's command to the split
	 * button.
	 */
	private JMenuItem createMenuItem( Icon icon, String text, String action ) {
		JMenuItem mi = new JMenuItem(text, icon);
		mi.setActionCommand(action);
		mi.addActionListener(menuItemListener);
		return mi;
	}

	private void normaliseACTButtonGroup() {
		final AbstractButton[] buttons = {
			actOnButton,
			actOffButton,
			actBothButton
		};
		Dimension max = maxPreferredSize( buttons );
		Insets margin = actOnButton.getMargin();
		// The horizontal margins are set to the vertical ones and the width shrinks by the
		// difference: margins of 2 top, 14 left, 2 bottom, 14 right take 24 pixels off and leave 2
		// on each side.
		max.width = max.width - (margin.left - margin.top) - (margin.right - margin.bottom);
		margin.left = margin.top;
		margin.right = margin.bottom;
		for(AbstractButton b: buttons) {
			b.setMargin( margin );
			b.setPreferredSize(max);
		}
	}
	
	private JPanel getActivityControlsPanel() {
		JPanel retPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		Border border1 = BorderFactory.createEtchedBorder(Color.white, new Color(165,163,151)),
			   border2 = new TitledBorder(border1,ACT_PARAMETERS_STRING);
		retPanel.setBorder(border2);
		// The six command strings must match those tested in ActivityActionListener.
		activityButton.add( createMenuItem(new TLHQuad(), ACT_TLHC_PRESET_TOOLTIP_STRING, "tlh") );
		activityButton.add( createMenuItem(new TRHQuad(), ACT_TRHC_PRESET_TOOLTIP_STRING, "trh") );
		activityButton.add( createMenuItem(new BLHQuad(), ACT_BLHC_PRESET_TOOLTIP_STRING, "blh") );
		activityButton.add( createMenuItem(new BRHQuad(), ACT_BRHC_PRESET_TOOLTIP_STRING, "brh") );
		activityButton.add( createMenuItem(new DrawIcon(), ACT_REGION_PRESET_TOOLTIP_STRING, "region") );
		activityButton.add( createMenuItem(new CellIcon(), ACT_CELL_PRESET_TOOLTIP_STRING, "cell") );
		normaliseACTButtonGroup();
		retPanel.add(activityButton);
		retPanel.add(actOnButton);
		retPanel.add(actOffButton);
		retPanel.add(actBothButton);
		// Groups the toggles so exactly one activity state stays selected, which getACTState
		// relies on.
		ButtonGroup bg = new ButtonGroup();
		bg.add(actOnButton);
		bg.add(actOffButton);
		bg.add(actBothButton);
		retPanel.add(dwellLabel);
		retPanel.add(getDwellTimeSpinner());
		return(retPanel);
	}
	
	private JPanel getACTCenterPanel() {
		JPanel retPanel = new JPanel(new BorderLayout());
		retPanel.add(getActivityControlsPanel(),BorderLayout.NORTH);
		retPanel.add(getCameraCheckboxList(),BorderLayout.CENTER);
		retPanel.add(getDateRangePicker(), BorderLayout.SOUTH);
		return(retPanel);
	}

	private JPanel getSouthACTPanel() {
		JPanel retPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Make the buttons all the same size.
		Dimension max = maxPreferredSize( resetBtn, applyBtn, new JButton(CANCEL_BTN_STRING) );
		resetBtn.setPreferredSize(max);
		applyBtn.setPreferredSize(max);
		retPanel.add(resetBtn);
		retPanel.add(applyBtn);
		return retPanel;
	}

	private void initialiseUI() {
		setLayout(new BorderLayout());
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.add(getACTCenterPanel(),BorderLayout.CENTER);
		centerPanel.add(getSouthACTPanel(),BorderLayout.SOUTH);
		// Settings scroll as one block under the viewer; initACTViewer reads this pane's preferred
		// height to decide how tall the viewer may be.
		settingsScrollPane = new JScrollPane(centerPanel);
		final JPanel northPanel = getNorthPanel();
		final JPanel mainPanel = new JPanel( new BorderLayout() );
		mainPanel.add(northPanel,BorderLayout.NORTH);
		mainPanel.add(settingsScrollPane,BorderLayout.CENTER);
		add(mainPanel,BorderLayout.CENTER);
	}

	private void createListeners() {
		applyBtn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// The action command is the button text, so this branch runs while the button
				// reads Apply and the later one while it reads Cancel.
				if (e.getActionCommand().equals(Common.APPLY)) {
					applyBtn.setText(CANCEL_BTN_STRING);
					long startTime = getDateRangePicker().getStartDateInMillis();
					long endTime = getDateRangePicker().getEndDateInMillis();
					final int dwellTime = getDwellTime();
					// A search needs at least one ticked camera, at least one date set, a positive
					// dwell time and query parameters that are not clear; otherwise an error
					// message is chosen below.
					if (isValidSearchCriteria() && (startTime > 0 || endTime > 0) && dwellTime > 0 && (!getActivityQueryParams().isClear())) {
						// Both dates or only a start search forward, and only an end searches
						// backward from it.
						if ((startTime > 0) && (endTime > 0)) {
							getActivityQueryParams().setStartTime(startTime);
							getActivityQueryParams().setEndTime(endTime);
							getActivityQueryParams().setForward();
						} else if (startTime > 0) {
							getActivityQueryParams().setStartTime(startTime);
							getActivityQueryParams().setForward();
						} else if (endTime > 0) {
							getActivityQueryParams().setEndTime(endTime);
							getActivityQueryParams().setBackward();
						} else {
							getActivityQueryParams().setBackward();
						}
						getActivityQueryParams().setDwellTime(getDwellTime());
						getActivityQueryParams().setACTState(getACTState());
						// Copies each camera's checkbox state into the inSearch flag of its stored
						// mask before the filter starts.
						checkSelectedCameras();
						actFilter();
					} else {
						// The first failing check picks the message: with a camera ticked and both
						// dates 0 the message is the missing start time; clear query parameters
						// also reset the whole search.
						String errMsg = ACTIVITY_SEARCH_FAIL_GENERAL;
						if (!isValidSearchCriteria()) {
							errMsg = ACTIVITY_SEARCH_FAIL_NO_CAM_SELECTED;
						} else if (startTime <= 0 && endTime <= 0) {
							errMsg = ACTIVITY_SEARCH_FAIL_NO_START_TIME;
						} else if (endTime <= 0 && !getActivityQueryParams().isClear()) {
							errMsg = ACTIVITY_SEARCH_FAIL_NO_END_TIME;
						} else if (getActivityQueryParams().isClear()) {
							errMsg = ACTIVITY_SEARCH_FAIL_RESET;
							resetACTSearch();
						}
						JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Search failed: "+errMsg, 5000);
						updateUIStatus(Common.APPLY);
					}
				} else if (e.getActionCommand().equals(CANCEL_BTN_STRING)) {
					JStatusBar.getMainSystemStatusBar().setMainMessageAndClear("Search cancelled", 5000);
					actAbortFilter();
					applyBtn.setText(Common.APPLY);
				}
			}
		});
		resetBtn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				resetACTSearch();
			}
		});
	}

	/**
	 * The filter built from the ticked checkboxes must contain at least one camera.
	 */
	private boolean isValidSearchCriteria() {
		// At least one camera in the filter
		return !(getCameraCheckboxList().setFilter().isEmpty());
	}

	/**
	 * Records the overlay mask for the camera at cameraIndex: a new entry is added only when the
	 * overlay has bits set, while an existing entry is updated even if the overlay is now empty.
	 */
	private void setACTMaskStatus(boolean status) {
		int cameraNumber = getCameraChannel(cameraIndex);
		getCameraTitle(cameraIndex);
		int camIndex = findACTMaskIndex(cameraNumber);
		if (isACTMaskSet() || (camIndex != NOT_FOUND)) {
			if (camIndex == NOT_FOUND) {
				// Add new camera ACT mask
				cameraACTMasks.add(new ACTMask(cameraNumber,regionPanel.getMask(),status));
			} else {
				// Update existing camera, status &/or ACTMask
				ACTMask actElement = cameraACTMasks.get(camIndex);
				actElement.setInSearch(status);
				actElement.setACTMask(regionPanel.getMask());
			}
		}
	}
	
	/**
	 * Cameras without a stored mask are skipped, so they never enter the mask list through this
	 * loop.
	 */
	private void checkSelectedCameras() {
		for (int i=0; i<getCameraCheckboxList().getNumCameras(); i++) {
			boolean selected = getCameraCheckboxList().isSelected(i);
			int cameraNumber = getCameraChannel(i);
			int camIndex = findACTMaskIndex(cameraNumber);
			if (camIndex != NOT_FOUND) {
				cameraACTMasks.get(camIndex).setInSearch(selected);
			}
		}
	}

	private void clearACTMasks() {
		cameraACTMasks.removeAllElements();
	}
	
	/**
	 * Keeps the camera's mask but marks it out of the search, used when its checkbox is unticked.
	 */
	private void disableACTMask(int listIndex) {
		int cameraNumber = getCameraChannel(listIndex);
		int camIndex = findACTMaskIndex(cameraNumber);
		if (camIndex != NOT_FOUND) {
			cameraACTMasks.get(camIndex).setInSearch(false);
		}	
	}
	
	/**
	 * Loads the camera's stored bits into the overlay; cameras without an entry leave the overlay
	 * as it is.
	 */
	private void showCameraACTMask(int listIndex) {
		int cameraNumber = getCameraChannel(listIndex);
		int camIndex = findACTMaskIndex(cameraNumber);
		if (camIndex != NOT_FOUND) {
			regionPanel.setACTMask(cameraACTMasks.get(camIndex).getACTMask());
		}
	}
	
	private void clearCurrentCameraACTMask() {
		regionPanel.clearACTMask();
	}
	
	private boolean isCameraACTMaskDefined(int listIndex) {
		int cameraNumber = getCameraChannel(listIndex);
		return !(findACTMaskIndex(cameraNumber) == NOT_FOUND);
	}
	
	/**
	 * The current control set is pushed to the support before filtering so the search uses it;
	 * actAbortFilter does the same before stopping.
	 */
	private void actFilter() {
		ControlSet cs=getControlSet();
		adbs.setControlSet(cs);
		adbs.filter();
	}

	private void actAbortFilter() {
		ControlSet cs=getControlSet();
		adbs.setControlSet(cs);
		adbs.stopCurrentSearch();
	}
	
	/**
	 * Shows progress and sets the button to Cancel while a search runs, and sets it back to Apply
	 * when the search finishes.
	 */
	private class ActivitySearchListener implements SearchEventListener {
		
		public void searchStarted() {
			JStatusBar.getMainSystemStatusBar().setShowIndeterminateProgress();
			updateUIStatus(CANCEL_BTN_STRING);
		}

		public void searchUpdateAvailable(List<EventDBEvent> currentList) {
			updateUIStatus(CANCEL_BTN_STRING);
		}

		public void searchFinished(List<EventDBEvent> eventList) {
			JStatusBar.getMainSystemStatusBar().setShowProgress(false);
			updateUIStatus(Common.APPLY);
		}
	}

	private int getCameraChannel(int listIndex) {
		return getCameraCheckboxList().getSelectedCameraChannel(listIndex);
	}

	private String getCameraTitle(int listIndex) {
		return getCameraCheckboxList().getSelectedCameraTitle(listIndex);
	}

	private ActivityQueryParams getActivityQueryParams() {
		return adbs.getActivityQueryParams();
	}
	
	
	
	/**
	 * Transparent grid overlay on the viewer. Paint state is driven by three mode flags: cell mode
	 * toggles single cells on click, region mode turns a dragged rectangle into a block of cells
	 * on release, and the quadrant presets fill a quarter of the grid. Each change is written to
	 * the owner's per-camera list through setACTMaskStatus.
	 */
	private class JRegionPanel extends
	JPanel implements MouseListener, MouseMotionListener {
/**
 * colOff is the background colour at construction, used to paint over a cell that has just been
 * switched off.
 */
private final Color							colOn = Color.green,
									regionColor = Color.blue,
									colOff = getBackground(),
									foreColor = Color.white;
/**
 * rect is the grid area and point the last mouse position, clamped into the grid by adjustPoint.
 */
private Rectangle rect;
private Point point;
private final BitMask mask;
private Rectangle bRect;
/**
 * updateCell selects cell toggling and updateRegion drag drawing; resetDisplay asks paint for the
 * bare grid, and regionDefined marks a region committed on mouse release.
 */
private boolean updateCell=false,
updateRegion=false,
resetDisplay=true,
cellSelected = false,
regionDefined = false;

/**
 * xOrg, yOrg, xDim and yDim give the grid in pixels, xCellRes and yCellRes one cell's size, and
 * xCell, yCell, xCells and yCells the committed region in cells.
 */
private int	x,y,xp,yp,xAnchor,yAnchor,regionWidth,regionHeight,xOrg,yOrg,
xDim,yDim,xCellRes,yCellRes,radius,xCell,yCell,xCells,yCells;
private final int actRows,actCols,actBits;

// Create the Activity Panel map area graphical display panel.
public JRegionPanel(int rows, int cols) {
	// The panel has no size yet, so the first initGrid gives zero sizes; refresh repeats it on
	// every paint once real bounds exist.
	super();
	actRows = rows;
	actCols = cols;
	actBits = actRows*actCols;
	mask = new BitMask(actBits);
	bRect = getBounds(null);
	initGrid();
	point = new Point(0,0);
	// Not opaque, so the video below shows between the grid lines.
	setOpaque(false);
	addMouseListener(this);
	addMouseMotionListener(this);
}

/**
 * Redraws the grid and the set cells every time, then adds the pending edit: a toggled cell, the
 * region outline or the bare grid.
 */
@Override
public void paintComponent( Graphics g ) {
	super.paintComponent(g);
	bRect = getBounds(null);
	refresh(g);
	// Nothing beyond the refresh is drawn unless the last mouse point lies in the grid.
	if( rect.contains( point ) ) {
		if(updateCell && cellSelected) {
			// Toggle the cell mask state
			setACTCell(g,x,y);
			cellSelected = false;
		} else if (updateRegion && regionWidth > 0 && regionHeight > 0) {
			// Update the cell region mask state
			int xc,yc,xcs,ycs;
			// A committed region is drawn from its cell coordinates; while dragging, the top-left
			// corner is snapped down to the cell grid and the size rounded to whole cells.
			if (regionDefined) {
				xc = xCell*xCellRes; yc = yCell*yCellRes;
				xcs = xCells*xCellRes; ycs = yCells*yCellRes;				
			} else {
				xc = (xp-xOrg)/xCellRes*xCellRes; yc = (yp-yOrg)/yCellRes*yCellRes;
				xcs = (regionWidth/xCellRes)*xCellRes; ycs = (regionHeight/yCellRes)*yCellRes;
				xcs = (regionWidth%xCellRes >= xCellRes/2) ? xcs+1 : xcs;
				ycs = (regionHeight%yCellRes >= yCellRes/2) ? ycs+1 : ycs;
			}
			refresh(g);
			drawRegion(g,xc,yc,xcs,ycs);
		} else if (resetDisplay) {
			reset(g);
		} else {
			refresh(g);
		}
	}
}

/**
 * Maximum and preferred sizes are both fixed at 320 by 240; actual bounds come from setBounds in
 * initACTViewer.
 */
@Override
public Dimension getMaximumSize() {
	return getPreferredSize();
}

@Override
public Dimension getMinimumSize() {
	return new Dimension(JVIEWER_MIN_WIDTH,JVIEWER_MIN_HEIGHT);
}

@Override
public Dimension getPreferredSize() {
	return new Dimension(JVIEWER_WIDTH,JVIEWER_HEIGHT);
}
	
public boolean isMaskDefined() {
	return !mask.isEmpty();
}

public void initACTStatus() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = true;
	regionDefined = false;
}

/**
 * The flags end as initACTStatus leaves them, with resetDisplay true, so the next paint shows the
 * empty grid.
 */
public void clearACTMask() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = false;
	regionDefined = false;
	mask.clear();
	initACTStatus();
	repaint();
}

/**
 * Copies the given bits into the panel's own mask through clear and or, so the panel keeps its
 * BitMask object.
 */
public void setACTMask(BitMask actMask) {
	mask.clear();
	mask.or(actMask);
	repaint();
}

/**
 * Fills the top-left quarter: on a 320 by 240 grid the region is 160 by 120 pixels, which is 8 by
 * 8 cells of 20 by 15; the other presets differ only by their half-size offsets.
 */
public void setTLHQuad() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = false;
	defineACTMaskState(xOrg,yOrg,xDim/2,yDim/2);
	setACTMaskState();
	setACTMaskStatus(isCameraStatus());
	repaint();
}

public void setTRHQuad() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = false;
	defineACTMaskState(xOrg+xDim/2,yOrg,xDim/2,yDim/2);
	setACTMaskState();
	setACTMaskStatus(isCameraStatus());
	repaint();
}

public void setBLHQuad() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = false;
	defineACTMaskState(xOrg,yOrg+yDim/2,xDim/2,yDim/2);
	setACTMaskState();
	setACTMaskStatus(isCameraStatus());
	repaint();
}

public void setBRHQuad() {
	updateCell = false;
	updateRegion = false;
	resetDisplay = false;
	defineACTMaskState(xOrg+xDim/2,yOrg+yDim/2,xDim/2,yDim/2);
	setACTMaskState();
	setACTMaskStatus(isCameraStatus());
	repaint();
}

/**
 * Region drawing starts from an empty mask with no rectangle; cell mode below also empties the
 * mask.
 */
public void setRegionDrawOn() {
	mask.clear();
	regionWidth = 0;
	regionHeight = 0;
	updateRegion = true;
	updateCell = false;
	resetDisplay = false;
}

public void setCellDrawOn() {
	mask.clear();
	updateCell = true;
	updateRegion = false;
	resetDisplay = false;
}

public void mouseEntered(MouseEvent e) {
	// Mouse events handler
}

public void mouseExited(MouseEvent e) {
	// Mouse events handler	
}

public void mouseMoved(MouseEvent e) {
	// Mouse events handler
}

/**
 * Each click restarts the selection at the clicked point with a size of one cell; only in cell
 * mode does it toggle the clicked cell and store the mask at once.
 */
public void mouseClicked(MouseEvent e) {
	x = e.getX();
	y = e.getY();
	point = e.getPoint();
	xAnchor = x;
	yAnchor = y;
	xp = x;
	yp = y;
	regionWidth = xCellRes;
	regionHeight = yCellRes;
	xCells = 0;
	yCells = 0;
	cellSelected = true;
	adjustPoint();
	if (updateCell) {
		setACTMaskState(x,y);
		setACTMaskStatus(isCameraStatus());
	}
	repaint();
}

/**
 * In region mode a press starts a new rectangle, anchored at the press point.
 */
public void mousePressed(MouseEvent e) {
	if (updateRegion) {
		regionDefined = false;
		mouseClicked(e);
	}
}

/**
 * Keeps xp and yp at the top-left corner whatever the drag direction: anchor 100 and pointer 60
 * give xp 60 and width 40.
 */
public void mouseDragged(MouseEvent e) {
	if (updateRegion) {
		x = e.getX();
		y = e.getY();
		point = e.getPoint();
		regionWidth = Math.abs(x - xAnchor);
		regionHeight = Math.abs(y - yAnchor);
		xp = (x < xAnchor) ? x : xAnchor;
		yp = (y < yAnchor) ? y : yAnchor;
		adjustPoint();
		repaint();
	}
}

/**
 * Commits the rectangle: it is converted to cells, written into the mask and stored for the
 * current camera.
 */
public void mouseReleased(MouseEvent e) {
	if (updateRegion) {
		x = e.getX();
		y = e.getY();
		point = e.getPoint();
		regionWidth = Math.abs(x - xAnchor);
		regionHeight = Math.abs(y - yAnchor);
		cellSelected = true;
		regionDefined = true;
		adjustPoint();
		defineACTMaskState(xp,yp,regionWidth,regionHeight);
		setACTMaskState();
		setACTMaskStatus(isCameraStatus());
		repaint();
	}
}

/**
 * Returns the panel's own mask object, which later edits keep changing.
 */
public BitMask getMask() {
	return mask;
}

/**
 * Pulls a point lying outside the grid to one pixel inside the nearest edge, so paintComponent
 * still acts on drags that leave the grid.
 */
private void adjustPoint() {
	if( !rect.contains( point ) ) {
		if( point.x < rect.x ) {
			point.x = rect.x + 1;
		} else if( point.x > rect.x + rect.width ) {
			point.x = rect.x + rect.width - 1;
		}
		if( point.y < rect.y ) {
			point.y = rect.y + 1;
		} else if( point.y > rect.y + rect.height ) {
			point.y = rect.y + rect.height - 1;
		}
	}
}

/**
 * Recomputes the grid from the current size: a 320 by 240 panel gives cells of 20 by 15 pixels and
 * a dot radius of min(5, 3) = 3; xOrg and yOrg centre the grid within the bounds.
 */
private void initGrid() {
	int iw = getWidth(), ih = getHeight();
	xDim = iw; yDim = ih;
	xOrg = (bRect.width - xDim)/2;
	yOrg = (bRect.height - yDim)/2;
	xCellRes = iw/actRows;
	yCellRes = ih/actCols;
	radius = Math.min(xCellRes/4, yCellRes/4);
	rect = new Rectangle( xOrg, yOrg, xDim, yDim );
}

private void drawRegion(Graphics g, int x, int y, int w, int h) {
	g.setColor(regionColor);
	g.drawRect(x,y,w,h);
}

/**
 * Draws the outer frame and the vertical and horizontal lines, one cell apart, starting at the
 * grid origin.
 */
private void drawFrame( Graphics g ) {
	final int x=xOrg;
	final int y=yOrg;
	// Draw the base frame
	g.setColor( foreColor );
	g.drawRect(x,y,xDim,yDim);
	// Draw the vertical cell separation lines
	for( int i = 0; i <= actCols + 2; ++i ) {
		final int p = x + i * xCellRes;
		g.drawLine( p, y, p, y + yDim);
	}
	// Draw the horizontal cell separation lines
	for( int i = 0; i <= actRows + 2; ++i ) {
		final int q = y + i * yCellRes;
		g.drawLine( x, q, x + xDim, q );
	}
}

private void reset( Graphics g ) {
	drawFrame( g );
}

/**
 * The grid is recomputed before drawing, so a resize takes effect on the next paint.
 */
private void refresh( Graphics g ) {
	initGrid();
	reset( g );
	drawCurrentState( g );
}

/**
 * Samples the mask at each cell's centre and draws a filled dot for each set bit.
 */
private void drawCurrentState( Graphics g ) {
	final int p = xOrg + xCellRes/2;
	final int q = yOrg + yCellRes/2;
	final int d = 2*radius;
	for(int i = 0; i < actRows; ++i) {
		for(int j = 0; j < actCols; ++j) {
			final int x = p + j*xCellRes;
			final int y = q + i*yCellRes;
			if(getACTMaskState(x,y)) {
				g.setColor(colOn);
				g.fillOval(x - radius,y - radius,d,d);
			}
		}
	}
}
	
/**
 * Paints the clicked cell's dot in the on colour or covers it with the background colour,
 * according to the bit just toggled.
 */
private void setACTCell(Graphics g, int x, int y) {
	int col = (x - xOrg)/xCellRes;
	int row = (y - yOrg)/yCellRes;
	int xc = xOrg + col*xCellRes + xCellRes/2;
	int yc = yOrg + row*yCellRes + yCellRes/2;
	g.setPaintMode();
	if (getACTMaskState(x,y)) {
		g.setColor(colOn);
	} else {
		g.setColor(colOff);
	}
	g.fillOval(xc - radius,yc - radius,2*radius,2*radius);
}

/**
 * Bits count along each row from the right: with 16 columns, cell column 0 of row 0 is bit 15 and
 * column 15 of row 1 is bit 16; a negative bit number reads as unset.
 */
private boolean getACTMaskState( int x, int y ) {
	final int xCell = (x - xOrg)/xCellRes;
	final int yCell = (y - yOrg)/yCellRes;
	final int col = actCols - xCell - 1;
	final int bitNumber = yCell*actCols+col;
	return (bitNumber >= 0) && mask.get( bitNumber );
}

/**
 * A leftover of at least half a cell counts as a whole cell: a 50 pixel width with 20 pixel cells
 * gives 2 cells plus a 10 pixel rest, so 3 cells.
 */
private void defineACTMaskState(int x,int y,int w,int h) {
	xCell = (x - xOrg)/xCellRes;
	yCell = (y - yOrg)/yCellRes;
	xCells = w/xCellRes;
	yCells = h/yCellRes;
	xCells = (w%xCellRes >= xCellRes/2) ? xCells+1 : xCells;
	yCells = (h%yCellRes >= yCellRes/2) ? yCells+1 : yCells;
}

/**
 * Replaces the whole mask with the region's cells, skipping cells whose column or bit number falls
 * outside the grid.
 */
private void setACTMaskState() {
	int row,col,bitNumber;
	mask.clear();
	for(int i = 0; i < yCells; ++i) {
		for(int j = 0; j < xCells; ++j) {
			row = yCell + i;
			col = actCols - xCell - j - 1;
			bitNumber = row*actCols+col;
			if ((col >= 0) && (bitNumber >= 0) && (bitNumber < actBits))
				mask.set( bitNumber );
		}
	}
}

/**
 * Flips the single bit under the point, using the same right-to-left numbering as getACTMaskState.
 */
private void setACTMaskState( int x, int y ) {
	int xCell = (x - xOrg)/xCellRes;
	int yCell = (y - yOrg)/yCellRes;
	int col = actCols - xCell - 1;
	int bitNumber = yCell*actCols + col;
	if (mask.get( bitNumber ) ) {
		mask.clear(bitNumber);
	} else {
		mask.set(bitNumber);
	}
}
}
	
/**
 * On each resize the viewer and overlay are laid out again, and the camera filter is rebuilt once
 * the list exists.
 */
private class JLayeredPaneHandler extends ComponentAdapter {
	@Override
	public void componentResized(ComponentEvent ev) {
		resizeACTViewer();
		// The camera list only exists once the panel has been initialised
		if (cameraList.get() != null) {
			cameraList.get().rebuildCameraFilter();
		}
	}
	
}

/**
 * Base for the preset icons, each a fixed 16 by 16 pixels.
 */
private static abstract class Icon1616 implements Icon {
	public int getIconHeight() {
		return 16;
	}

	public int getIconWidth() {
		return 16;
	}

	public abstract void paintIcon( Component c, Graphics g, int x, int y );
}

/**
 * Outline with the top-left quarter filled; the other quadrant icons fill their own quarter.
 */
private static class TLHQuad extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.fillRect( x, y, getIconWidth()/2, getIconHeight()/2 );
	}
}

private static class TRHQuad extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.setColor( c.getForeground() );
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.fillRect( x + getIconWidth()/2, y, getIconWidth()/2, getIconHeight()/2 );
	}
}

private static class BLHQuad extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.setColor( c.getForeground() );
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.fillRect( x, y + getIconHeight()/2, getIconWidth()/2, getIconHeight()/2 );
	}
}

private static class BRHQuad extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.setColor( c.getForeground() );
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.fillRect( x + getIconWidth()/2, y + getIconHeight()/2, getIconWidth()/2, getIconHeight()/2 );
	}
}

/**
 * Outline with a smaller hollow square, marking free region drawing.
 */
private static class DrawIcon extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.setColor( c.getForeground() );
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.drawRect( x + getIconWidth()/4, y + getIconHeight()/4, getIconWidth()/2, getIconHeight()/2 );
	}
}

/**
 * Outline with a filled dot, marking single-cell toggling.
 */
private static class CellIcon extends Icon1616 {
	public void paintIcon( Component c, Graphics g, int x, int y ) {
		g.setColor( c.getForeground() );
		g.drawRect( x, y, getIconWidth(), getIconHeight() );
		g.fillOval( x + getIconWidth()/4, y + getIconHeight()/4, getIconWidth()/2, getIconHeight()/2 );
	}
}

/**
 * Loads the stored mask of a newly picked camera into the overlay, and keeps that camera's
 * inSearch flag in step with its checkbox.
 */
private class CameraListHandler implements ListSelectionListener {
	/**
	 * NOT_FOUND at first, so the first real selection always counts as a change.
	 */
	private int prevIndex = NOT_FOUND;

	public void valueChanged(ListSelectionEvent evt) {
		int listIndex = getCameraCheckboxList().getSelectedIndex();
		boolean isAdjusting = evt.getValueIsAdjusting();
		// Events with the selection still adjusting, or with no selection, are ignored.
		if (!isAdjusting && listIndex != NOT_FOUND) {
			setCameraIndex(listIndex);
			if(listIndex != prevIndex) {
				getCameraCheckboxList().changeCamera(getCameraChannel(listIndex));
				clearCurrentCameraACTMask();
				if (isCameraACTMaskDefined(listIndex)) {
					showCameraACTMask(listIndex);
				}
			}
			// If we are selecting the camera in the camera list then we also need to set the camera status on.
			if (getCameraCheckboxList().isSelected(listIndex)) {
				setCameraStatus(true);
				setACTMaskStatus(isCameraStatus());
			} else {
				setCameraStatus(false);
				disableACTMask(listIndex);
			}
			prevIndex = listIndex;
		}
	}
}

/**
 * Routes a preset or mode command to the overlay; unknown or null commands do nothing.
 */
private class ActivityActionListener implements ActionListener {
	public void actionPerformed( ActionEvent e ) {
		final String command = e.getActionCommand();
		if( command != null ) {
			if( "tlh".equals(command) ) {
				regionPanel.setTLHQuad();
			} else if( "trh".equals(command) ) {
				regionPanel.setTRHQuad();
			} else if( "blh".equals(command) ) {
				regionPanel.setBLHQuad();
			} else if( "brh".equals(command) ) {
				regionPanel.setBRHQuad();
			} else if( "region".equals(command) ) {
				regionPanel.setRegionDrawOn();
			} else if ("cell".equals(command) ) {
				regionPanel.setCellDrawOn();
			}
		}
	}
}

/**
 * Makes the split button take the chosen item's command and icon, so pressing the button later
 * repeats that choice, then runs the command at once.
 */
private class ActivityMenuItemActionListener implements ActionListener {
	public void actionPerformed( ActionEvent e ) {
		String command = e.getActionCommand();
		JMenuItem mi = (JMenuItem) e.getSource();
		activityButton.setActionCommand(command);
		activityButton.setIcon( mi.getIcon() );
		activityActionListener.actionPerformed(e);
	}
}


}
