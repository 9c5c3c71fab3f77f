package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.TimeControl;
import uk.org.minerio.control.TimeControlSupport;
import uk.org.minerio.control.ViewerProperties;

/**
 * Panel pairing a seconds-resolution slider with start, end and dragged-time labels. Times are
 * millis outside and whole seconds inside, so they must fit an int once divided by 1000.
 */
public class JTimeSlider extends JPanel implements MineRioControl, TimeControl, PropertyChangeListener {
	/** The master slider object. */
	private EDT<JSlider> slider = null;
	/** The label showing the start time of the selected interval. */
	private final JLabel startLabel = new JLabel(" ");
	/** The label showing the end time of the selected interval. */
	private final JLabel endLabel = new JLabel(" ");
	/** The label showing the selected time. */
	private final JLabel nowLabel = new JLabel(" ");
	/** The date formatter. */
	private SimpleDateFormat dateFormat;
	/** The control interface. */
	private TimeControlSupport controlSupport = null;
	/** The listener for changes to the slider state. */
	private JTimeSliderStateChangeListener sliderListener;
	/** Flag causing changes to be ignored. */
	private boolean ignoreStateChanges = false;

	/** Initialise a slider. */
	public JTimeSlider() {
		buildComponent();
		// Add slider change listener.
		getSlider().get().addChangeListener(getSliderListener());
	}

	/** 
	 * Allow state change to be ignored for a time.
	 * @param ignoreStateChanges 
	 * 			State changes are ignored if this is true
	 */
	public void setIgnoreStateChanges(boolean ignoreStateChanges) {
		this.ignoreStateChanges = ignoreStateChanges;
	}

	/** 
	 * Initialise the control to use an interval with particular properties.
	 * @param start          Start millis
	 * @param end            End millis
	 * @param offset         offset in millis
	 * @param isVideoLogTime uses log time (else beacon time)
	 */
	public void start(long start, long end, int offset, boolean isVideoLogTime) {
		// Set the zone first so both range labels below are formatted in it.
		getDateFormat().setTimeZone(TimeZone.getTimeZone(getTimeZoneID(offset)));
		setStartTime(start);
		setEndTime(end);
		getControlSupport().setUseVideoLogRecTime(isVideoLogTime);
		setValue(intVal(start));
		getControlSupport().setRunning(true);
		getControlSupport().gotoTime(start);
	}

	/** Stop the control. */
	public void stop() {
		getControlSupport().setRunning(false);
	}

	/** 
	 * Use log time if true
	 * @param useVideoLogRecTime 
	 * 			Use log time
	 * */
	public void setUseVideoLogRecTime(boolean useVideoLogRecTime) {
		getControlSupport().setUseVideoLogRecTime(useVideoLogRecTime);
	}

	/** 
	 * Set the UTC offset.
	 * @param offset 
	 *        offset in milliseconds
	 */
  public void setUTCOffset(int offset) {
  	setTimeZone(offset);
  }

  public EDT<JSlider> getSlider() {
		if (slider == null) {
			// Every stock mouse listener is removed, so a press jumps straight to the clicked
			// position instead of paging by the block increment.
			this.slider = EDT.create(new JSlider() {
				{
					// Hack - remove all the mouse listeners and add new ones.
					final MouseListener[] listeners = getMouseListeners();
					for (final MouseListener l : listeners)
						removeMouseListener(l);
					// Throws ClassCastException unless the look and feel's slider UI extends
					// BasicSliderUI.
					final BasicSliderUI ui = (BasicSliderUI) getUI();
					final BasicSliderUI.TrackListener tl = ui.new TrackListener() {
						@Override
						public void mousePressed(MouseEvent e) {
							super.mousePressed(e);
							final Point p = e.getPoint();
							// Reads x only, so this assumes the default horizontal orientation.
							final int value = ui.valueForXPosition(p.x);
							setValue(value);
						}
						
						@Override
						public boolean shouldScroll(int dir) {
							// Stops the track listener's repeat timer from continuing to scroll
							// while the button is held.
							return false;
						}
						
					};
					addMouseListener(tl);
				}});
		}
		return slider;
	}

	/** 
	 * Set the value.
	 * @param v 
	 * 	The new time in millis
	 */
	public void setValue(long v){
		// Incoming times are dropped while the user drags, so the thumb stays under the mouse.
		if (!getSlider().get().getValueIsAdjusting()) {
			// Keeps the change listener from sending gotoTime back to the viewer for a change that
			// did not come from the user.
			ignoreStateChanges = true;
			getSlider().get().setValue(intVal(v));
			ignoreStateChanges = false;
			setNowLabel("");
		}
	}

	/** Return the value in millis. */
	public long getValue(){
		// Sub-second precision is lost, e.g. 1500 ms is stored as 1 and returned as 1000.
		return getSlider().get().getValue() * 1000L;
	}

	/** 
	 * Set the object in this slider is slaved to.
	 * @param newCS The new control object
	 */
	@Override
	public void setControlSet(ControlSet newCS) {
	  // Detach from the old set first, so a replaced set no longer drives this slider.
	  if (getControlSet() != null) {
	  	getControlSet().removePropertyChangeListener(this);
	  }
	  getControlSupport().setControlSet(newCS);
	  if (newCS != null) {
	  	newCS.addPropertyChangeListener(this);
	  	updateActionOnGoToTime();
	  }
	}

	/**
	 * Update the control as to what should happen when the viewer goes to a
	 * particular time.
	 */
	private void updateActionOnGoToTime() {
		// Requires a non-null control set. The state-to-action mapping is skipped during a drag.
		if (!getSlider().get().getValueIsAdjusting()) {
			final ControlSet controlSet = getControlSet();
			final JViewer viewerControl = controlSet.getViewerControl();
			final State viewerState = viewerControl.getState();
			if (viewerState.equals(State.PAUSED)) {
				getControlSupport().setActionOnGoToTime(17);
				
		} else if (viewerState.equals(State.REWIND)) {
					getControlSupport().setActionOnGoToTime(18);
			} else if (viewerState.equals(State.FORWARD)) {
				getControlSupport().setActionOnGoToTime(19);
			} else
				getControlSupport().setActionOnGoToTime(16);
		}
	}

	/** Return the object that this control is slaved to. */
	@Override
	public ControlSet getControlSet() {
		return getControlSupport().getControlSet();
	}

	/** 
	 * Set the end time in millis and update the label.
	 * @param time The time
	 */
	public void setEndTime(long time) {
		setEndLabel(getDateFormat().format(new Date(time)));
		getSlider().get().setMaximum(intVal(time));
	}

	/** 
	 * Set the start label to the given time.
	 * @param time
	 *        the start time in millis
	 */
	public void setStartTime(long time) {
		final int intVal = intVal(time);
		startLabel.setText(getDateFormat().format(new Date(time)));
		getSlider().get().setMinimum(intVal);
	}

	@Override
	public void onNewTimeReceived(final Calendar dateTimeVal,
			final int offsetInSeconds) {
		// Callers may be off the event thread, so the slider update is queued onto it. Zero or
		// negative times and a hidden slider are ignored.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (getSlider().get().isVisible() && (dateTimeVal.getTimeInMillis() > 0)) {
					long time = dateTimeVal.getTimeInMillis();
					final long offsetInMillis = offsetInSeconds * 1000L;
					if (getControlSupport().isUseGMTOffset())
						time -= offsetInMillis;
					// This writes the adjusted time back into the caller's Calendar.
					dateTimeVal.setTimeInMillis(time);
					setValue(dateTimeVal.getTimeInMillis());
				}
			}});
	}
	

	@Override
	public void onViewerPause() {
	}

	@Override
	public void onViewerUnPause() {
	}

	public void setUseGMTOffset(boolean useGMTOffset) {
		getControlSupport().setUseGMTOffset(useGMTOffset);			
	}

	private static int intVal(long l) {
		return (int) (l / 1000);
	}

	private void setEndLabel(String text) {
		endLabel.setText(text);
	}
	
	private void setNowLabel(String text) {
		// An empty label collapses in height, so a space keeps the row in place.
		if (text == null || text.length() == 0)
			text = " ";
		nowLabel.setText(text);
	}
	
	/** Build the component. */
	private void buildComponent() {
		setLayout(new BorderLayout());
		add(getSlider().get(), BorderLayout.CENTER);
		final JPanel northPanel = new JPanel(new BorderLayout());
		final JPanel southPanel = new JPanel(new BorderLayout());
		nowLabel.setHorizontalAlignment(SwingConstants.CENTER);
		northPanel.add(startLabel, BorderLayout.WEST);
		southPanel.add(nowLabel, BorderLayout.CENTER);
		northPanel.add(endLabel, BorderLayout.EAST);
		add(northPanel, BorderLayout.NORTH);
		add(southPanel, BorderLayout.SOUTH);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (ViewerProperties.state.matches(evt)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateActionOnGoToTime();
				}
			});
		}
	}
	
	/**
	 * Class that listens to changes to the underlying JSlider.
	 */
	private class JTimeSliderStateChangeListener implements ChangeListener {
		private long time = 0;
				
		/** 
		 * Hooks for an update timer while the slider is moving; currently
		 * they do nothing.
		 */
		private void cancelTimer() {
		}
		private void createTimer() {
		}
		
		/** 
		 * Come here when the state of the slider changes.
		 * @param e ChangeEvent associated with the change
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			// Only the user's drag release sends gotoTime. Programmatic updates set
			// ignoreStateChanges, and mid-drag changes only update the label.
			final JSlider source = (JSlider) e.getSource();
			if (source.isVisible()) {
				final int time = source.getValue();
				// Record the time of the change in millis.
				this.time = time * 1000L;
				if (!source.getValueIsAdjusting()) {
					// The value is not now adjusting. Go to the stored time.
					cancelTimer();
					if (!ignoreStateChanges) {
						getControlSupport().gotoTime(this.time);
					}
				} else {
					// The value is being adjusted. Show the time below the slider.
					final String tim = getDateFormat().format(new Date(this.time));
					setNowLabel(tim);
					cancelTimer();
					createTimer();
				}
			}
		}
	}
	
	/**
	 * Builds a custom zone ID from millis. For example, 19800000 gives hours 5 and minutes 30, so
	 * the ID is "GMT+5:30". -12600000 gives "GMT-3:30".
	 */
	private static String getTimeZoneID(int offset) {
		StringBuilder sb = new StringBuilder("GMT");
		
		final int minutes_factor = 1000 * 60;
		final int hours_factor = minutes_factor * 60;
		
		int hours = offset/hours_factor;
		int minutes = (offset/minutes_factor)%60;
		
		if (hours>=0)
			sb.append("+");
		
		sb.append(hours);
		if (minutes!=0)
			sb.append(":"+Math.abs(minutes));
		
		return(sb.toString());
	}
	
	private void setTimeZone(int offset) {
		getDateFormat().setTimeZone(TimeZone.getTimeZone(getTimeZoneID(offset)));
	}
	
	/**
	 * Return a formatter we can use for displaying times.
	 */
	private SimpleDateFormat getDateFormat() {
		if (dateFormat == null) {
			// Times display in UTC until start or setUTCOffset supplies an offset.
			dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss Z");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return dateFormat;
	}
	
	private JTimeSliderStateChangeListener getSliderListener() {
		if (sliderListener == null) {
			sliderListener = new JTimeSliderStateChangeListener();
		}
		return sliderListener;
	}
	
	/**
	 * Synchronized so concurrent first calls create only one support object. It defaults to log
	 * time with no GMT offset.
	 */
	private synchronized TimeControlSupport getControlSupport() {
		if (controlSupport == null) {
			controlSupport = new TimeControlSupport(this);
			controlSupport.setUseVideoLogRecTime(true);
			controlSupport.setUseGMTOffset(false);
		}
		return controlSupport;
	}
}
