/*
 * Shows live vehicle readings from comment events in three dialogs, each shown or hidden from the
 * menu returned as the view: a gauge and lamp panel, a GPS panel with a compass and position, and
 * a g-force line graph. setProperties creates the dialogs and menu items, then restores their
 * bounds, visibility and speed units; getProperties writes the same keys back. setControlSet hooks
 * a unit-change listener and a viewer comment listener. That listener drops events from other
 * hosts, forwards the rest to the component listeners and updates the gauges and labels, then
 * fires a pluggable view event on a background worker.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.awt.AccelerometerLineGraph;
import uk.org.minerio.awt.AccelerometerScatter;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.event.PluggableViewEvent;
import uk.org.minerio.event.PluggableViewListener;
import uk.org.minerio.ui.swing.SwingTools;

/**
 * Contains the dash elements. This class outputs several gui
 * elements to summarise the acceleration, tacho speedometer,
 * lights and sounds.
 */

public final class JDashboard implements PluggableView {


	/**
	 * The bundle is looked up by this class's fully qualified name. Every label below is read from
	 * it when the class loads, so a missing key makes getString throw MissingResourceException and
	 * class initialisation fails.
	 */
	static final ResourceBundle res = ResourceBundle.getBundle(JDashboard.class.getName());
	//	LABELS

	//AccelerometerScatters
	static final String PEAK_LEFT = res.getString("PeakLeft");
	static final String PEAK_RIGHT = res.getString("PeakRight");
	static final String PEAK_BRAKE = res.getString("PeakBrake"); //(g)
	static final String PEAK_ACCEL = res.getString("PeakAccel"); //(g)
	static final String PEAK_UP = res.getString("PeakUp");
	static final String PEAK_DOWN = res.getString("PeakDown");

	static final String LABEL_LEFT = res.getString("LeftLabel");
	static final String LABEL_RIGHT = res.getString("RightLabel");
	static final String LABEL_REAR = res.getString("RearLabel");
	static final String LABEL_FRONT = res.getString("FrontLabel");
	static final String TIME = res.getString("Time");
	static final String RIGHT_LEFT = res.getString("RightNLeft"); //G
	static final String UP_AND_DOWN = res.getString("UpAndDown"); // G
	static final String ACCEL_BRAKE = res.getString("AccelerationNBraking"); //G
	static final String GPS_TIME = res.getString("GPSTimeLabel");

	static final String GFORCE_GRAPH = res.getString("GForce_Graph"); // title for the Graph window
	static final String SPEED = res.getString("Speed");
	/**
	 * The speed caption with a trailing colon, used as the row heading in the GPS dialog.
	 */
	static final String SPEEDTEXT = SPEED+":";
	static final String LONGITUDE = res.getString("Long_");
	static final String LATITUDE = res.getString("Lat_");
	static final String RPM = res.getString("RPM");
	static final String REVS = res.getString("Revs");
	static final String KPH = res.getString("KPH");

	static final String PANIC_ON = res.getString("PanicOnToolTip");
	static final String PANIC_OFF = res.getString("PanicOffToolTip");
	static final String BRAKE_ON = res.getString("BrakeOnToolTip");
	static final String BRAKE_OFF = res.getString("BrakeOffToolTip");
	static final String ACCEL_ON = res.getString("AccelOnToolTip");
	static final String ACCEL_OFF = res.getString("AccelOffToolTip");
	static final String LEFT_OFF = res.getString("LeftIndicatorOff");
	static final String RIGHT_OFF = res.getString("RightIndicatorOff");
	static final String LEFT_ON = res.getString("LeftIndicatorOn");
	static final String RIGHT_ON = res.getString("RightIndicatorOn");
	static final String HAZARDS_ON = res.getString("HazardLightsOn");
	static final String SHOW_DASHBOARD_WINDOW = res.getString("ShowDashboardWindow");
	static final String SHOW_GPS_WINDOW = res.getString("ShowGPSWindow");
	static final String SHOW_GRAPH = res.getString("ShowGraph");
	static final String GPS_COMPONENTS = res.getString("GPSComponents");
	static final String DASHBOARD_COMPONENTS = res.getString("DashboardComponents");
	static final String NO_DATA = res.getString("NoData");
	// END LABELS







	// GP graphs
	private final AccelerometerScatter accel = new AccelerometerScatter(
		LABEL_FRONT,
		LABEL_REAR,
		LABEL_LEFT,
		LABEL_RIGHT
	);

	/**
	 * The revs gauge gets its divider, maximum, units and title once, in constructComponents. The
	 * speed gauge gets its unit text again each time the speed units change.
	 */
	private final GuagePanel revs = new GuagePanel();
	private final GuagePanel speedo = new GuagePanel();

	/**
	 * Coloured lamps for brake and accelerator. Their off and on colours are set in
	 * constructComponents, and DashboardCommentListener switches them from vehicle data tags 2 and
	 * 1.
	 */
	private final JBasicColourIconLabel stopLabel = new JBasicColourIconLabel();
	private final JBasicColourIconLabel accelLabel = new JBasicColourIconLabel();
	/**
	 * The boolean argument picks the side: true for the right indicator, false for the left one.
	 */
	private final JIndicator rightTurn = new JIndicator(true);
	private final JIndicator leftTurn = new JIndicator(false);

	/**
	 * A label animated by a Swing timer that calls repaint every period milliseconds while
	 * flashing. The subclasses below paint only while the timer runs, so the timer state alone
	 * decides whether the animation shows.
	 */
	private static abstract class RepaintingLabel extends JLabel {
		final Timer timer;
		RepaintingLabel(final int period) {
			timer = new Timer(period, new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					repaint();
				}
			});
		}
		/**
		 * The guard keeps a second start request from restarting a timer that is already running.
		 */
		public void startFlashing() {
			if (!timer.isRunning()) {
				timer.start();
			}
		}
		public void stopFlashing() {
			if (timer.isRunning()) {
				timer.stop();
			}
			// A repaint after stopping lets paintComponent see the stopped timer and skip the
			// animation, so the last frame does not stay on screen.
			repaint();
		}
	}
	/**
	 * A pulsing cyan glow. phase moves between 0 and 50 in steps of 6 and reverses at each end:
	 * starting at 1 it runs 7, 13, ... 49, then 55 is clamped to 50 and the direction turns down
	 * through 44 ... 2, and -4 is clamped to 0.
	 */
	private final RepaintingLabel lights = new RepaintingLabel(100){
		{
			setPreferredSize(new Dimension(50,50));
		}
		int phase = 1;
		int direction = 1;
		@Override
		public void paintComponent(final Graphics g) {
			if (!timer.isRunning()) return;
			final Graphics2D g2 = (Graphics2D) g;
			final Color colours [] = {
				Color.white,
				Color.cyan,
				Color.cyan.darker().darker(),
				getBackground()
			};
			for (int a = 0; a < colours.length; a++) {
				// Each colour is blended toward the background with weight phase/50, so phase 50
				// gives the full colour and phase 0 gives plain background. Example: red channel
				// 255, background 200, phase 25 gives 127 + 100 = 227. Because phase stays within
				// 0..50, each channel stays within 0..255 and the Color constructor accepts it.
				colours[a] = new Color(
					(colours[a].getRed() * phase / 50) +
						(getBackground().getRed() * (50 - phase) / 50),
					(colours[a].getGreen() * phase / 50) +
						(getBackground().getGreen() * (50 - phase) / 50),
					(colours[a].getBlue() * phase / 50) +
						(getBackground().getBlue() * (50 - phase) / 50)
				);
			}
			// The gradient is centred at (25,25) with radius 25 to match the fixed 50x50 fill. The
			// four fractions rise from 0.1 to 1 and pair in order with white, cyan, dark cyan and
			// background, as RadialGradientPaint needs equal-length, increasing arrays.
			g2.setPaint (new RadialGradientPaint (
				25, 25, 25,
				new float[] { 0.1f, 0.6f, 0.7f, 1f },
				colours
			));
			g2.fillRect(0,0,50,50);
			// phase advances on every paint, including repaints not caused by the timer, and the
			// checks below keep it within 0..50.
			phase += 6 * direction;
			if (phase >= 50) {
				phase = 50;
				direction = -1;
			}
			if (phase <= 0) {
				phase = 0;
				direction = 1;
			}
		}
	};
	/**
	 * A speaker wedge in the bottom-left corner with four arcs spreading outward. phase steps
	 * through 0, 2, 4, 6 and 8, then 10 exceeds 9 and resets to 0, which makes the arcs pulse.
	 */
	private final RepaintingLabel sounds = new RepaintingLabel(100){
		{
			setPreferredSize(new Dimension(50,50));
		}
		int phase = 0;
		@Override
		public void paintComponent(final Graphics g) {
			if (!timer.isRunning()) return;
			final Graphics2D g2 = (Graphics2D) g;
			g2.setColor(Color.cyan);
			g2.fillPolygon(new int[]{0,0,10}, new int[]{50,40,50}, 3);
			g2.setColor(Color.cyan.darker());
			g2.drawLine(0,49,10,49);
			g2.setColor(Color.red);
			// The gradient is centred on the corner (0,50) with radius 50: red up to half the
			// radius, then fading into the background, so the outer arcs are fainter.
			g2.setPaint (new RadialGradientPaint (
				0, 50, 50,
				new float[] { 0.5f, 1f },
				new Color[] { Color.red, getBackground() }
			));
			for (int a = 1; a < 5; a++) {
				// Arc a has its bounding square centred on (0,50) with radius a*10 + phase, drawn
				// from 20 to 70 degrees. Example: a=1 and phase=0 give a box at (-10,40) of size
				// 20, so the radius is 10 around the corner.
				g2.drawArc(-a*10-phase, 50-a*10-phase, a * 20 + (2*phase), a * 20 + (2*phase), 20, 50);
			}
			phase += 2;
			if (phase > 9) {
				phase = 0;
			}
		}
	};

	/**
	 * Registered as a comment listener in registerComponentListeners, so it is updated from the
	 * same forwarded events.
	 */
	private final JCompass compass = new JCompass();

	/**
	 * Replaced by setControlSet. DashboardCommentListener reads the viewer host from it to filter
	 * events.
	 */
	private ControlSet controlSet;
	private final DashboardPropertyChangeListener dashboardPropertyListener = new DashboardPropertyChangeListener();
	private final DashboardCommentListener dashboardCommentListener = new DashboardCommentListener();

	/**
	 * Holds both CommentListener and PluggableViewListener entries. Dispatch walks the shared
	 * class/listener pair array and picks entries by class.
	 */
	private final EventListenerList listenerList = new EventListenerList();

	/**
	 * Row for the indicators, lights and sounds. gridLayout3 is a default GridLayout, which puts
	 * the components in one row with one column each; gridLayout2 does the same for the brake,
	 * panic and accelerator row.
	 */
	JPanel jPanel2 = new JPanel();
	GridLayout gridLayout2 = new GridLayout();
	GridLayout gridLayout3 = new GridLayout();
	JLabel latTextLabel = new JLabel();
	/**
	 * The GPS value labels show the no-data text until the first accepted comment event replaces
	 * it.
	 */
	JLabel longLabel = new JLabel(NO_DATA);
	JLabel longTextLabel = new JLabel();
	JLabel latLabel = new JLabel(NO_DATA);
	JLabel gpsTimeTextLabel = new JLabel();
	JLabel gpsTimeLabel = new JLabel(NO_DATA);
	JLabel speedTextLabel = new JLabel();

	JLabel speedLabel = new JLabel(NO_DATA);

	/**
	 * Shows a disabled "!" while there is no vehicle data and the warning icon when tag 4 is
	 * present.
	 */
	JLabel panicLabel = new JLabel();
	/**
	 * Settings read by getIntProperty and getBooleanProperty. The constructor stores a snapshot in
	 * which only DashDocked and DashGraphOn are set, because the windows and the other two menu
	 * items do not exist yet; setProperties replaces it.
	 */
	private Properties properties;
	/**
	 * Created in createDashWindows, so it is null until setProperties runs; getProperties checks
	 * for that.
	 */
	private JCheckBoxMenuItem showDashWindow;
	private JCheckBoxMenuItem showGpsWindow;
	/**
	 * Unlike the other two toggles, this one is created with the object. Its action listener is
	 * only attached in createDashWindows.
	 */
	private final JCheckBoxMenuItem showGraphWindow = SwingTools.mnemonic(
		new JCheckBoxMenuItem(
			SHOW_GRAPH
		)
	);
	/**
	 * Shared by all three menu toggles; it tells them apart by event source.
	 */
	JDashboardToggleButtonActionAdapter toggleActionAdapter = new JDashboardToggleButtonActionAdapter();
	/**
	 * Created in constructGraphWindow with an owner chosen from parentFrame.
	 */
	private AccelerometerGraph graph;
	MineRioDialog dashboardWindow;
	MineRioDialog gpsWindow;
	/**
	 * One listener for all three windows. It maps the closing window back to its menu item.
	 */
	GraphWindowListener graphWindowListener = new GraphWindowListener();
	/**
	 * Owner for all three dialogs; it may be null.
	 */
	final Window parentFrame;
	//	the speed units read from the "DashDashSpeedUnits" property.
	private String dashboardWindowUnits;

	/**
	 * The labels come from the util SpeedUnits strings. Stored properties and unit-change events
	 * are matched against these exact strings.
	 */
	private enum SpeedUnits {
		KNOTS {
			@Override String getLabel() {
				return uk.org.minerio.util.SpeedUnits.KNOTS_SPEED_STRING;
			}
		},
		KPH {
			@Override String getLabel() {
				return uk.org.minerio.util.SpeedUnits.KILOMETRE_SPEED_STRING;
			}
		},
		MPH {
			@Override String getLabel() {
				return uk.org.minerio.util.SpeedUnits.MILES_SPEED_STRING;
			}
		},
		;
		abstract String getLabel();
	}

	/**
	 * Stays null until setProperties or a unit-change event sets it. A switch on a null enum
	 * throws NullPointerException, so getSpeed and getCurrentUnits need it set first.
	 */
	private SpeedUnits _speedUnits;
	//	set once the gauges have had their initial values and units.
	private boolean gaugesInitialised;


	/**
	 * Creates the dashboard for the given control set and parent window.
	 */
	public JDashboard(final ControlSet controlSet, final Window parentWindow) {
		this.controlSet = controlSet;
		parentFrame = parentWindow;
		// Construction failures are logged rather than thrown, so the dashboard object still
		// exists if component setup fails.
		try {
			constructComponents();
			properties = getProperties(null);
		} catch (RuntimeException ex) {
			Logger.getLogger(getClass()).error("", ex);
		}
	}




	/**
	 * Creates the three dialogs that hold the dashboard's GUI elements and their menu toggles.
	 */
	private void createDashWindows() {
		// The graph dialog is built first because the window listener and the menu wiring below
		// both use it.
		constructGraphWindow();
		showDashWindow = SwingTools.mnemonic(
			new JCheckBoxMenuItem(
				SHOW_DASHBOARD_WINDOW
			)
		);

		showGpsWindow = SwingTools.mnemonic(
			new JCheckBoxMenuItem(
				SHOW_GPS_WINDOW
			)
		);


		// The action commands name each toggle, although the adapter itself decides by comparing
		// the event source.
		showDashWindow.setActionCommand("dash"); //$NON-NLS-1$
		showGpsWindow.setActionCommand("gps"); //$NON-NLS-1$
		showGraphWindow.setActionCommand("graph"); //$NON-NLS-1$

		// Each dialog's constructor styles the shared labels it owns and sets its parent to
		// parentFrame.
		dashboardWindow = new DashboardDialog();
		gpsWindow = new GPSDialog();

		graph.addWindowListener(graphWindowListener);
		dashboardWindow.addWindowListener(graphWindowListener);
		gpsWindow.addWindowListener(graphWindowListener);

		showGraphWindow.addActionListener(toggleActionAdapter);
		showGpsWindow.addActionListener(toggleActionAdapter);
		showDashWindow.addActionListener(toggleActionAdapter);

		// The toggles are appended to the menu that getView returns, which is how the user reaches
		// the windows.
		dashMenu.add(showDashWindow);
		dashMenu.add(showGpsWindow);
		dashMenu.add(showGraphWindow);


	}

	/**
	 * The owner type decides which dialog constructor is used: a JFrame parent or a JDialog
	 * parent.
	 */
	private void constructGraphWindow() {
		if (parentFrame != null){
			if (parentFrame instanceof JFrame){
				graph = new AccelerometerGraph((JFrame)parentFrame, GFORCE_GRAPH, false);}
			else if (parentFrame instanceof JDialog){
				graph = new AccelerometerGraph((JDialog) parentFrame, GFORCE_GRAPH, false);
			}
		}
		else{

			// With no parent window, a new JFrame is created to serve as the graph dialog's owner.
			graph = new AccelerometerGraph(new JFrame(), GFORCE_GRAPH, false) ;

		}

		graph.addWindowListener(graphWindowListener);


	}

	/**
	 * Common component initialisation code.
	 */
	private void constructComponents() {
		// The flag limits gauge setup to the first call; later calls only reapply the lamp colours
		// and captions.
		if (!gaugesInitialised) {
			revs.setUnitDivider(1000);
			revs.setMaxValue(10000);
			revs.setValue(0);
			revs.setUnitText(RPM);
			revs.setTitle(REVS);

			// This call also runs from the dashboard dialog's panel construction, which leaves the
			// gauges as they are. Before setProperties runs, dashboardWindowUnits is still null.
			speedo.setUnitText(dashboardWindowUnits);
			speedo.setTitle(SPEED);
			speedo.setValue(0);
			gaugesInitialised = true;
		}

		// Off colours are dark red and dark green, and on colours are brightened red and green.
		// Reapplying them on a second call changes nothing.
		stopLabel.setOffColour(new Color(96, 16, 16));
		stopLabel.setOnColour (Color.red.brighter());
		accelLabel.setOffColour(new Color(16, 96, 16));
		accelLabel.setOnColour (Color.green.brighter());

		latTextLabel.setText(LATITUDE);
		longTextLabel.setText(LONGITUDE);
		panicLabel.setHorizontalAlignment(SwingConstants.CENTER);
	}



	/**
	 * Registers the dashboard components as comment listeners.
	*/
	public void registerComponentListeners(){

		// Registration order matters: dispatch walks the list from the end, so the graph,
		// registered last, is notified first. Each call adds new indicator and lights listeners
		// alongside the existing ones.
		listenerList.add(CommentListener.class, accel.getControlSupport());
		listenerList.add(CommentListener.class, compass);
		listenerList.add (
			CommentListener.class,
			new DashboardIndicators(rightTurn, leftTurn)
		);
		listenerList.add (
			CommentListener.class,
			new LightsAndSoundsListener(lights, sounds)
		);
		listenerList.add (
			CommentListener.class,
			graph
		);
	}



	/**
	 * Detaches both listeners from the previous control set and its viewer, then attaches them to
	 * the new ones. The viewer is looked up at this moment, so a set without a viewer control gets
	 * no comment listener.
	 */
	public void setControlSet(final ControlSet cs) {
		final ControlSet oldCS = controlSet;
		controlSet = cs;
		JViewer vc;
		if (oldCS != null) {
			if ((vc = oldCS.getViewerControl()) != null) {
				vc.removeCommentListener (dashboardCommentListener);
			}
		}
		if (oldCS != null) {
			oldCS.removePropertyChangeListener(dashboardPropertyListener);
		}

		if (controlSet != null) {
			controlSet.addPropertyChangeListener(dashboardPropertyListener);
			if ((vc = controlSet.getViewerControl()) != null) {
				vc.addCommentListener(dashboardCommentListener);
			}

			registerComponentListeners();



		}
	}
	/**
	 * Initialised in textual order with the other field initialisers, before the constructor body
	 * runs, so it exists when createDashWindows adds items.
	 */
	JMenu dashMenu = SwingTools.mnemonic(new JMenu(DASHBOARD_COMPONENTS));


	public ControlSet getControlSet() {
		return controlSet;
	}




	/**
	 * The view is the menu of window toggles, not a panel; the dashboards themselves live in
	 * separate dialogs.
	 */
	public JComponent getView() {
		return dashMenu;
	}

	public void addPluggableViewListener(final PluggableViewListener listener) {
		listenerList.add(PluggableViewListener.class, listener);
	}

	public void removePluggableViewListener(final PluggableViewListener listener) {
		listenerList.remove(PluggableViewListener.class, listener);
	}

	/**
	 * A new SwingWorker is used for each event, so PluggableViewListeners are called on a
	 * background thread rather than the event dispatch thread.
	 */
	void firePluggableViewEvent(final PluggableViewEvent pve) {
		final PluggableViewEventWorker worker = new PluggableViewEventWorker();
		worker.setPluggableViewEvent(pve);
		worker.execute();
	}



	/**
	 * Writes into the given object, or into a new one if it is null. Keys are only written for
	 * windows and toggles that already exist, so before setProperties the result holds just
	 * DashDocked and DashGraphOn.
	 */
	public Properties getProperties(final Properties p) {
		final Properties props = p == null ? new Properties() : p;
		props.setProperty("DashDocked", "false");
		if (graph != null){
			final Rectangle rGraph = graph.getBounds();
			if (rGraph != null) {
				props.setProperty("DashGraphH", String.valueOf(rGraph.height));
				props.setProperty("DashGraphW", String.valueOf(rGraph.width));
				props.setProperty("DashGraphX", String.valueOf(rGraph.x));
				props.setProperty("DashGraphY", String.valueOf(rGraph.y));
			}
			props.setProperty("DashGraphAlwaysOnTop", String.valueOf(graph.isAlwaysOnTop()));

		}
		if (dashboardWindow != null){
			final Rectangle dDash = dashboardWindow.getBounds();
			if (dDash != null) {
				props.setProperty("DashDashH", String.valueOf(dDash.height));
				props.setProperty("DashDashW", String.valueOf(dDash.width));
				props.setProperty("DashDashX", String.valueOf(dDash.x));
				props.setProperty("DashDashY", String.valueOf(dDash.y));
			}
			// The units are saved under the same key that setProperties reads back.
			props.setProperty("DashDashSpeedUnits", getCurrentUnits());
			props.setProperty("DashDashAlwaysOnTop", String.valueOf(dashboardWindow.isAlwaysOnTop()));

		}
		if (gpsWindow != null){
			final Rectangle gGraph = gpsWindow.getBounds();
			if (gGraph != null) {
				props.setProperty("DashGPSH", String.valueOf(gGraph.height));
				props.setProperty("DashGPSW", String.valueOf(gGraph.width));
				props.setProperty("DashGPSX", String.valueOf(gGraph.x));
				props.setProperty("DashGPSY", String.valueOf(gGraph.y));
			}
			props.setProperty("DashGPSAlwaysOnTop", String.valueOf(gpsWindow.isAlwaysOnTop()));


		}

		if (showDashWindow != null){
			props.setProperty("DashDashOn", String.valueOf(showDashWindow.isSelected()));
		}
		if (showGpsWindow != null){
			props.setProperty("DashGPSOn", String.valueOf(showGpsWindow.isSelected()));
		}
		if (showGraphWindow != null){
			props.setProperty("DashGraphOn", String.valueOf(showGraphWindow.isSelected()));
		}
		return props;
	}

	/**
	 * Gets the units that the user has selected them
	 * @return String , an abbreviation of the units
	 */
	private String getCurrentUnits() {
		// Each of the three constants maps to its own label; the null result is only reachable for
		// a constant without a case.
		String retStr = null;
		switch (_speedUnits){
			case KNOTS:
				retStr = SpeedUnits.KNOTS.getLabel();

				break;
			case KPH:
				retStr = SpeedUnits.KPH.getLabel();

				break;
			case MPH:
				retStr = SpeedUnits.MPH.getLabel();

				break;
			default:
				break;
		}
		return retStr;
	}

	/**
	 *
	 * @param unitString String , an abbreviation of the units
	 */
	private void setDefaultSpeedUnits(final String unitString) {
		// A string that matches neither the MPH nor the KPH label falls back to knots, so an empty
		// or misspelt stored value selects knots.
		_speedUnits = unitString.equals(SpeedUnits.MPH.getLabel())? SpeedUnits.MPH :
			unitString.equals(SpeedUnits.KPH.getLabel())? SpeedUnits.KPH :
				SpeedUnits.KNOTS;


	}

	/**
		* This is a common method for retrieving intial settings from the config file.
		* @param key A key that is used to retrieve the desired value
		* @param defaultValue value used when the key is not set
		* @return int the results of converting the retrieved value to an int
		*/
	private int getIntProperty(final String key, final String defaultValue) {
		// Returns 0 when the key is null or the value cannot be parsed; for example DashGraphW=abc
		// gives a width of 0 after the error is logged.
		int retInt = 0;
		if(key != null){
			try {
				retInt = new Integer(getProperties().getProperty(key, defaultValue));
			} catch (final NumberFormatException e) {
				Logger.getLogger(getClass()).error("", e);
			}
		}
		return retInt;

	}








	/**
	 * Lazily supplies an empty set, so lookups fall back to the defaults passed in.
	 */
	private Properties getProperties() {
		if (properties == null) {
			properties = new Properties();

		}
		return properties;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case, after trimming. Any other text gives
	 * false, and a failure is logged and also gives false.
	 */
	private boolean getBooleanProperty(final String key, final String defaultValue) {
		boolean retBool = false;
		if (key!= null){
			try{
				final String val = getProperties().getProperty(key , defaultValue);
				retBool = Boolean.valueOf(val.trim()).booleanValue();}
			catch (final RuntimeException e){
				Logger.getLogger(getClass()).error("", e);

			}
		}

		return retBool;
	}


	/**
	 * A null argument is treated as empty, so every window gets its default bounds: for example
	 * the graph at (100,100), 250 wide and 480 high. The windows are created first, so their null
	 * checks below pass.
	 */
	public void setProperties(final Properties p) {
		properties = p != null ? p : new Properties();
		createDashWindows();
		if (graph != null ){
			final Rectangle rGraph = new Rectangle(getIntProperty("DashGraphX", "100"),
				getIntProperty("DashGraphY", "100"),
				getIntProperty("DashGraphW", "250"),
				getIntProperty("DashGraphH", "480")
			);
			graph.setBounds(rGraph);

			final boolean onTop = getBooleanProperty("DashGraphAlwaysOnTop", "false");
			graph.setAlwaysOnTop(onTop);
			graph.setVisible (getBooleanProperty("DashGraphOn", "false"));
		}
		if (dashboardWindow != null){
			dashboardWindow.setBounds(new Rectangle(getIntProperty("DashDashX", "100"),
				getIntProperty("DashDashY", "100"),
				getIntProperty("DashDashW", "260"),
				getIntProperty("DashDashH", "430")
			));

			final boolean onTop = getBooleanProperty("DashDashAlwaysOnTop", "false");
			dashboardWindow.setAlwaysOnTop(onTop);
			// The default is the bundle's KPH text, and it is resolved to an enum constant by
			// setDefaultSpeedUnits.
			dashboardWindowUnits = getProperties().getProperty("DashDashSpeedUnits", KPH);
			setDefaultSpeedUnits(dashboardWindowUnits); //_speedUnits is set here
			speedo.setUnitText(getCurrentUnits());
			dashboardWindow.setVisible(getBooleanProperty("DashDashOn", "false"));

		}
		if ( gpsWindow != null){
			final Rectangle rGps = new Rectangle(getIntProperty("DashGPSX", "100"),
				getIntProperty("DashGPSY", "100"),
				getIntProperty("DashGPSW", "200"),
				getIntProperty("DashGPSH", "270")
			);
			gpsWindow.setBounds(rGps);

			gpsWindow.setAlwaysOnTop(getBooleanProperty("DashGPSAlwaysOnTop", "false"));
			gpsWindow.setVisible(getBooleanProperty("DashGPSOn", "false"));

		}

		// The ticks are read from the same keys as window visibility, so each menu item starts out
		// matching its window.
		showDashWindow.setSelected(getBooleanProperty("DashDashOn", "false"));
		showGpsWindow.setSelected(getBooleanProperty("DashGPSOn", "false"));
		showGraphWindow.setSelected(getBooleanProperty("DashGraphOn", "false"));
	}

	/**
	 * Returns the speed in the unit specified in the config file or preferences dialog.
	 * @param knots double The speed in knts as bought in from the GPS data
	 * @return int The speed in the new unit
	 */
	private int getSpeed(final double knots) {
		// The cast truncates toward zero. The caller adds half a knot before conversion, so in
		// knots mode 12.6 becomes 13.1 and then 13.
		int retInt;
		switch (_speedUnits){
			case KPH:
				retInt = (int)(uk.org.minerio.util.SpeedUnits.knotToKph(knots));
				break;

			case MPH:
				retInt = (int)(uk.org.minerio.util.SpeedUnits.knotToMph(knots));
				break;

			default:
				retInt = (int)knots;
		}
		return retInt;

	}




	/**
	 * Holds the acceleration scatter, the speed and revs gauges, the lamps and the indicators. Its
	 * constructor sets the lamp texts and turns off the text inside the gauges.
	 */
	private class DashboardDialog extends MineRioDialog {

		JLabel frontLabel;
		JLabel rearLabel;
		JPanel rootPanel;

		private DashboardDialog() {
			setParent(parentFrame);
			panicLabel.setFont(new Font("Dialog", 0, 32));
			panicLabel.setText("!");
			stopLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			stopLabel.setOffText(BRAKE_OFF);
			stopLabel.setOnText(BRAKE_ON);
			leftTurn.setHorizontalAlignment(SwingConstants.RIGHT);
			leftTurn.setText(LEFT_OFF);
			accelLabel.setHorizontalAlignment(SwingConstants.LEFT);
			accelLabel.setOnText(ACCEL_ON);
			accelLabel.setOffText(ACCEL_OFF);
			frontLabel = new JLabel(LABEL_FRONT);
			frontLabel.setHorizontalAlignment(SwingConstants.CENTER);
			rearLabel = new JLabel(LABEL_REAR);
			rearLabel.setHorizontalAlignment(SwingConstants.CENTER);
			setTitle(DASHBOARD_COMPONENTS);


			revs.setShowTextInGuage(false);
			speedo.setShowTextInGuage(false);

		}

		/**
		 * Built once and cached in rootPanel. The unit-change listener also calls it, which builds
		 * the panel if it is not built yet.
		 */
		public JPanel getPanel() {
			if (rootPanel == null) {

				rootPanel = new JPanel(new BorderLayout());
				final JPanel mainCenterPanel = new JPanel(new BorderLayout());
				final JPanel southCenterPanel = new JPanel(new BorderLayout());
				final JPanel centerCenterPanel = new JPanel();
				final JPanel northCenterPanel = new JPanel(new BorderLayout());
				final JPanel outerContainer = new JPanel(new GridBagLayout());

				final JPanel jPanel6 = new  JPanel();
				// Three rows stacked vertically: acceleration scatter, speedometer and rev
				// counter.
				final GridLayout dashMainLayout = new GridLayout( 3,1);
				centerCenterPanel.setLayout(dashMainLayout);

				jPanel6.setLayout(gridLayout2);
				jPanel2.setLayout(gridLayout3);


				// This runs the common initialisation again, which leaves the revs and speed
				// gauges with their current values and units when the panel is first built.
				constructComponents();

				mainCenterPanel.add(centerCenterPanel, BorderLayout.CENTER);
				centerCenterPanel.add(accel);
				centerCenterPanel.add(speedo);
				centerCenterPanel.add(revs);

				mainCenterPanel.add(northCenterPanel, BorderLayout.NORTH);

				southCenterPanel.add(jPanel6, BorderLayout.CENTER);
				jPanel6.add(stopLabel);
				jPanel6.add(panicLabel);
				jPanel6.add(accelLabel);

				southCenterPanel.add(jPanel2, BorderLayout.NORTH);
				jPanel2.add(leftTurn);
				jPanel2.add(lights);
				jPanel2.add(sounds);
				jPanel2.add(rightTurn);

				// Only the relative order of grid rows 2 and 4 matters. The main panel takes all
				// spare space (weight 1, fill BOTH), while the lamp panel below keeps its
				// preferred size and stays centred.
				outerContainer.add(
					mainCenterPanel,
					new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0), 0, 0)
				);

				outerContainer.add(
					southCenterPanel,
					new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0), 0, 0)
				);
				rootPanel.add(outerContainer);
				rootPanel.validate();
				rootPanel.repaint();
			}

			return rootPanel;
		}



}



	/**
	 * The compass fills the centre, with a grid of position, time and speed rows below it.
	 */
	private final class GPSDialog extends MineRioDialog {

		JPanel rootPanel;
		private GPSDialog() {
			setParent(parentFrame);

			setTitle(GPS_COMPONENTS);

		}

		public JPanel getPanel() {
			if (rootPanel == null) {
				rootPanel = new JPanel(new BorderLayout());
				final JPanel mainPanel = new JPanel(new BorderLayout());
				final JPanel compassPanel = new JPanel(new BorderLayout());
				final JPanel gridPanel = new JPanel(new GridBagLayout());


				compassPanel.add(compass, BorderLayout.CENTER);
				gpsTimeTextLabel.setText(GPS_TIME);
				speedTextLabel.setText(SPEEDTEXT);
				latLabel.setHorizontalAlignment(SwingConstants.LEFT);
				longLabel.setHorizontalAlignment(SwingConstants.LEFT);
				gpsTimeLabel.setHorizontalAlignment(SwingConstants.LEFT);
				speedLabel.setHorizontalAlignment(SwingConstants.LEFT);

				// Column 0 holds captions that do not stretch and column 1 holds values that take
				// the spare width (weightx 1). Rows 1 to 4 are latitude, longitude, GPS time and
				// speed, each with a 4-pixel left inset.
				gridPanel.add(latLabel,
						new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));

				gridPanel.add(latTextLabel,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 4, 0, 0), 0, 0));
				gridPanel.add(longLabel,
				new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));
				gridPanel.add(longTextLabel,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 4, 0, 0), 0, 0));

				gridPanel.add(gpsTimeLabel,
				new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));
				gridPanel.add(gpsTimeTextLabel,
				new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 4, 0, 0), 0, 0));

				gridPanel.add(speedLabel,
				new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));
				gridPanel.add(speedTextLabel,
				new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
						,GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 4, 0, 0), 0, 0));

				mainPanel.add(gridPanel, BorderLayout.CENTER);
				rootPanel.add(compassPanel, BorderLayout.CENTER);
				rootPanel.add(mainPanel, BorderLayout.SOUTH);
			}

			return rootPanel;
		}


	}



	/**
 * Updates the speed units of the dashboard in response to property change events.
 */
private final class DashboardPropertyChangeListener implements PropertyChangeListener {




	/**
	 * Reacts only to speed-unit changes. An unrecognised string leaves the units as they are. The
	 * gauge value is not converted here, so the number keeps its old unit until the next speed
	 * event.
	 */
	public void propertyChange(final PropertyChangeEvent evt) {

		if (ViewerProperties.dashSpeedUnits.matches(evt) ) {
			final String unitsStr = ViewerProperties.dashSpeedUnits.newValue(evt).some();
			if (unitsStr.equals(SpeedUnits.KNOTS.getLabel())){
				_speedUnits = SpeedUnits.KNOTS;
				speedo.setUnitText(getCurrentUnits());
				// dashboardWindow must exist, so this relies on setProperties having run.
				dashboardWindow.getPanel().repaint();
			}
			else if (unitsStr.equals(SpeedUnits.KPH.getLabel())){
				_speedUnits = SpeedUnits.KPH;
				speedo.setUnitText(getCurrentUnits());
				dashboardWindow.getPanel().repaint();
			}
			else if (unitsStr.equals(SpeedUnits.MPH.getLabel())){
				_speedUnits = SpeedUnits.MPH;
				speedo.setUnitText(getCurrentUnits());
				dashboardWindow.getPanel().repaint();
			}
		}
	}


}


	// ------- Inner class -------

	/*
	 * Drives the left and right turn indicators from the vehicle data tags.
	 */

private static final class DashboardIndicators implements CommentListener {

 /**
  * Static, so it only works with the two indicators passed to its constructor.
  */
 JIndicator right;
	 JIndicator left;
	 boolean testRight;
	 boolean testLeft;




	 private DashboardIndicators(final JIndicator r, final JIndicator l) {
		 right = r;
		 left = l;
	 }
		/**
		 * This is the method that provides the functionality of the class.
		 * @param e The CommentEvent that is used to set the state of this object.

		 */
	public void processCommentEvent(final CommentEvent e) {
		// Both flags are reset on every event, so an event without indicator tags stops both
		// indicators.
		testRight = false;
		testLeft = false;
		if (e.hasVehicleData()){


			//here we test to see which tags are returned from CD
			if (e.hasVehicleDataTag(8))
			{
				testRight =  true;
				testLeft = true;
			}
			else if (e.hasVehicleDataTag(32))
			{
				testRight =  true;
			}
			else if (e.hasVehicleDataTag(16))
			{
				testLeft = true;
			}

		}


		if (testRight) {
			right.startFlashing();
			right.setToolTipText(RIGHT_ON);
		} else {
			right.stopFlashing();
			right.setToolTipText(RIGHT_OFF);
		}
		if (testLeft) {
			left.startFlashing();
			left.setToolTipText(LEFT_ON);
		} else {
			left.stopFlashing();
			left.setToolTipText(LEFT_OFF);
		}

		// When both sides flash, the hazard tooltip replaces the per-side ones set just above.
		if (testLeft && testRight) {
			right.setToolTipText(HAZARDS_ON);
			left.setToolTipText(HAZARDS_ON);
		}
	}
}







/**
 * Adds behaviour to compontents on the document in response to comment events.
 */
private final class DashboardCommentListener implements CommentListener {

	public void processCommentEvent(final CommentEvent e) {
		double speed;
		int rpm;
		//fires a plusgable View Event
		try{

			// Events from any host other than the viewer's current one are dropped. When the
			// viewer has no host, the comparison is against null and the event is dropped as well.
			if (!e.getHost().equals(getControlSet().getViewerControl().getHost().orSome((Host) null))){
				return;
			}
			// The array alternates listener class and listener. Stepping back by two from the end
			// visits the last-registered listener first and skips the pluggable view entries;
			// forwarding happens before the dashboard updates itself.
			final Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length-2; i >= 0 ; i-=2) {
				if (listeners[i].equals(CommentListener.class)) {
					((CommentListener) listeners[i+1]).processCommentEvent(e);
				}
			}


			// Speed and tacho are parsed separately, so a bad speed value is logged without
			// stopping the tacho update. The label shows the gauge value after rounding.
			if (e.getSpeed() != null && !e.getSpeed().isEmpty()) {
				try {
					speed = new Double(e.getSpeed());
					speedo.setValue((getSpeed(speed +0.5))); // 0.5 is added before the value is truncated
					speedLabel.setText(speedo.getValue() + " " + getCurrentUnits());

				} catch (RuntimeException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}

			}
			if (e.getTacho() != null && !e.getTacho().isEmpty()) {
				// Resetting to 0 means an unparseable tacho, such as "abc", shows 0 on the gauge
				// instead of keeping the previous reading.
				rpm = 0;
				try {
					rpm = Integer.parseInt(e.getTacho());
				} catch (final NumberFormatException ex) {
					Logger.getLogger(getClass()).error("", ex);
				}
				revs.setValue(rpm);

			}




			if (e.hasVehicleData()) {


				// The accelerator and brake lamps follow tags 1 and 2 on every event that carries
				// vehicle data.
				accelLabel.setOn(e.hasVehicleDataTag(1));
				stopLabel.setOn(e.hasVehicleDataTag(2));

				stopLabel.repaint();
				accelLabel.repaint();




				// The warning is only set here. A later vehicle-data event without tag 4 leaves it
				// showing; it is cleared only by an event with no vehicle data.
				if (e.hasVehicleDataTag(4)) {
					panicLabel.setEnabled(true);
					panicLabel.setText("");
					panicLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon")); //$NON-NLS-1$
					panicLabel.setToolTipText(PANIC_ON);
					panicLabel.repaint();

				}

			} else {
				panicLabel.setText("!");
				panicLabel.setIcon(null);
				panicLabel.setToolTipText(PANIC_OFF);
				panicLabel.setEnabled(false);
				panicLabel.repaint();
				// Stop and Accel lights turn off without vehicle data
				accelLabel.setOn(false);
				stopLabel.setOn(false);

			}

			// Position labels are only updated when there is no vehicle data
			// or when both coordinates are present.
			final String latitude = e.getLattitude();
			final String longitude = e.getLongitude();
			if (!e.hasVehicleData() || (!latitude.isEmpty() && !longitude.isEmpty())) {
				latLabel.setText(e.getLattitude());
				longLabel.setText(e.getLongitude());
				gpsTimeLabel.setText(e.getGPSTime());
			}

			// One ShowDash event is fired for each accepted comment event, with this listener as
			// the source.
			final PluggableViewEvent pve = new PluggableViewEvent("ShowDash", this);
			firePluggableViewEvent(pve);
		} catch (RuntimeException ex){
			Logger.getLogger(getClass()).error("", ex);

		}


	}
}







	/**
	 * Tag 64 drives the lights animation and tag 128 the sounds animation, each only when
	 * vehicleDataValues is not -1. Otherwise the animation stops.
	 */
	private final class LightsAndSoundsListener implements CommentListener {
		final RepaintingLabel lights;
		final RepaintingLabel sounds;


		LightsAndSoundsListener(final RepaintingLabel lights, final RepaintingLabel sounds) {
			this.lights = lights;
			this.sounds = sounds;
		}


		/** Fired for each comment event.
		 * @param event The <code>CommentEvent</code> that occured.
		 */
		public void processCommentEvent(final CommentEvent event) {

			event.hasVehicleData();

			//here we test to see which tags are returned from CD
			if (event.hasVehicleDataTag (64) &&
			event.vehicleDataValues != -1) {
				lights.startFlashing();
			} else {
				lights.stopFlashing();
			}
			if (
				event.hasVehicleDataTag (128) &&
				event.vehicleDataValues != -1
			) {
				sounds.startFlashing();
			} else {
				sounds.stopFlashing();
			}


		}

	}




	/**
	 * Shows or hides the window that belongs to the toggled menu item, matching the item's
	 * selected state.
	 */
	final class JDashboardToggleButtonActionAdapter implements ActionListener {
		public void actionPerformed(final ActionEvent e) {
			changed(e.getSource());
		}

		public void changed(final Object source){
			if (source.equals(showGraphWindow)) {
				graph.setVisible(showGraphWindow.isSelected());
			}
			else if (source.equals(showDashWindow)){
				if (dashboardWindow != null){
					dashboardWindow.setVisible(showDashWindow.isSelected());
				}
			}
			else if (source.equals(showGpsWindow)){
				if(gpsWindow != null){

					gpsWindow.setVisible(showGpsWindow.isSelected());
				}
			}
		}
	}


	/**
	 * Keeps the menu ticks in step when a window is closed from its title bar.
	 */
	final class GraphWindowListener extends WindowAdapter {

		/**
		 * Executed to act on the close button being pressed.
		 * Unticks the menu item that belongs to the closing window.
		 */
		public void windowClosing(final WindowEvent e) {


			if (e.getSource().equals(graph)){
				showGraphWindow.setSelected(false);
			}
			else if (e.getSource().equals(dashboardWindow)){
				showDashWindow.setSelected(false);
			}
			else if (e.getSource().equals(gpsWindow)){
				showGpsWindow.setSelected(false);
			}
		}

		/**
		 * Called directly after one of the dashboard windows is closed.
		 */
		public void windowClosed(final WindowEvent e) {

			// Delegating here unticks the item whether the window was closed by the user or
			// disposed in code.
			windowClosing(e);
		}
	}









	/**
	 * Three time graphs: acceleration and braking on the Y axis, right and left on X, up and down
	 * on Z. The field initialisers pass the control set current when the dialog is built, so a
	 * later setControlSet does not reach these graphs.
	 */
	public final class AccelerometerGraph extends MineRioDialog implements CommentListener {

		// Graphs
		final AccelerometerLineGraph accelBrakeGraph = new AccelerometerLineGraph(
			controlSet, AccelerometerLineGraph.Axis.Y);
		final AccelerometerLineGraph rightLeftGraph = new AccelerometerLineGraph(
			controlSet, AccelerometerLineGraph.Axis.X);
		final AccelerometerLineGraph upDownGraph = new AccelerometerLineGraph(
			controlSet, AccelerometerLineGraph.Axis.Z);

		// Labels that indicate the maximum g-force values for each graph.
		final JLabel leftPeakLabel = new JLabel(PEAK_LEFT, SwingConstants.LEFT);
		final JLabel rightPeakLabel = new JLabel(PEAK_RIGHT, SwingConstants.RIGHT);
		final JLabel peakAccelLabel = new JLabel(PEAK_ACCEL, SwingConstants.LEFT);
		final JLabel peakBrakeLabel = new JLabel(PEAK_BRAKE, SwingConstants.RIGHT);
		final JLabel peakUpLabel = new JLabel(PEAK_UP, SwingConstants.LEFT);
		final JLabel peakDownLabel = new JLabel(PEAK_DOWN, SwingConstants.RIGHT);

		JPanel mainPanel;


		public AccelerometerGraph(final JFrame owner, final String title, final boolean modal) {
			super(owner, title, modal);
		}

		public AccelerometerGraph(final JDialog owner, final String title, final boolean modal) {
			super(owner, title, modal);
		}


		/**
		 * Built once and cached. The three titled graph panels are stacked in a three-row grid.
		 */
		public JPanel getPanel() {
			if (mainPanel == null){
				mainPanel = new JPanel ( new BorderLayout());
				final JPanel jPanel1 = new JPanel (new GridLayout(3,1));
				jPanel1.add(
					setUpLineGraph(
						ACCEL_BRAKE,
						accelBrakeGraph,
						peakAccelLabel,
						peakBrakeLabel
					)
					,
				null);
				jPanel1.add(
					setUpLineGraph(
						RIGHT_LEFT,
						rightLeftGraph,
						leftPeakLabel,
						rightPeakLabel
					)
					,null
				);
				jPanel1.add(
					setUpLineGraph(
						UP_AND_DOWN,
						upDownGraph,
						peakUpLabel,
						peakDownLabel
					)
					,
				null);

				mainPanel.add(jPanel1, BorderLayout.CENTER);



			}
			return mainPanel;
		}


		/**
		 * Wraps the graph at a 140x100 preferred size inside a titled panel. The two peak labels
		 * sit under a centred time caption, on the left and right.
		 */
		private JPanel setUpLineGraph(
			final String title,
			final AccelerometerLineGraph graph,
			final JLabel leftLabel,
			final JLabel rightLabel
		) {
			graph.setPreferredSize(new Dimension(140, 100));
			final JPanel panel = titledPanel(title);
			panel.add(dummyPanel(graph), BorderLayout.CENTER);
			final JPanel axisPanel = new JPanel(new BorderLayout());
			axisPanel.add(leftLabel, BorderLayout.WEST);
			axisPanel.add(rightLabel, BorderLayout.EAST);
			axisPanel.add(new JLabel(TIME, SwingConstants.CENTER), BorderLayout.NORTH);
			panel.add(axisPanel, BorderLayout.SOUTH);
			return panel;
		}

		private JPanel dummyPanel(final Component component) {
			final JPanel result = new JPanel(new BorderLayout());
			result.add(component, BorderLayout.CENTER);
			return result;
		}

		/**
		 * An etched border with a white highlight and a grey shadow carries the section title.
		 */
		private JPanel titledPanel(final String title) {
			final Border etchedBorder = BorderFactory.createEtchedBorder(
			Color.white,
			new Color(165, 163, 151)
				);
			final JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(new TitledBorder(etchedBorder, title));
			return panel;
		}

		/**
		 * The event content is not used; each event only refreshes the peak labels from the
		 * graphs.
		 */
		public void processCommentEvent(final CommentEvent comment) {
			updateDisplay();
		}

		/**
		 * "0.##" keeps at least one integer digit and up to two decimals, so 1.256 shows as 1.26
		 * and 2.0 as 2. Accel and right read value A while brake and left read value B, and the up
		 * and down labels have no g suffix.
		 */
		private void updateDisplay() {
			final DecimalFormat df = new DecimalFormat("0.##");
			peakAccelLabel.setText(PEAK_ACCEL + ' ' + df.format(accelBrakeGraph.getMaxValueA()) + 'g');
			peakBrakeLabel.setText(PEAK_BRAKE + ' ' + df.format(accelBrakeGraph.getMaxValueB()) + 'g');
			leftPeakLabel.setText(PEAK_LEFT + ' ' + df.format(rightLeftGraph.getMaxValueB()) + 'g');
			rightPeakLabel.setText(PEAK_RIGHT + ' ' + df.format(rightLeftGraph.getMaxValueA()) + 'g');
			peakUpLabel.setText(PEAK_UP + ' ' + df.format(upDownGraph.getMaxValueA()));
			peakDownLabel.setText(PEAK_DOWN + ' ' + df.format(upDownGraph.getMaxValueB()));
		}


	}

	/**
	 * setPluggableViewEvent must be called before execute. doInBackground walks the listener array
	 * from the end, as the comment dispatch does, and delivers only to PluggableViewListener
	 * entries.
	 */
	private class PluggableViewEventWorker extends SwingWorker<Void, Void> {

		private PluggableViewEvent pve;

		public void setPluggableViewEvent(final PluggableViewEvent p) {
			pve = p;
		}

		@Override
		public @Nullable Void doInBackground() {
			final Object[] listeners = listenerList.getListenerList();
			for (int i = listeners.length-2; i >= 0 ; i-=2) {
				if (listeners[i].equals(PluggableViewListener.class)) {
					((PluggableViewListener) listeners[i+1]).processPluggableViewEvent(pve);
				}
			}
			return null;
		}
	}

}
