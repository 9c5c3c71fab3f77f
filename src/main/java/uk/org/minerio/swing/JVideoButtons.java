package uk.org.minerio.swing;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.swing.JideButton;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.MineRioVideoControl;
import uk.org.minerio.control.VideoControl;
import uk.org.minerio.control.VideoControlSupport;

/**
 * A button panel that drives playback through a VideoControlSupport and mirrors viewer state
 * changes back into button selection and visibility. Which buttons show depends on whether the
 * viewer is paused.
 */
public final class JVideoButtons extends JPanel 
implements ActionListener, VideoControl 
{

	private static final long serialVersionUID = -5190858182883409825L;

	private final PropertyChangeSupport _changes = new PropertyChangeSupport(this);
	private HashMap<JVideoButtonEnum, AbstractButton> _buttonsMap;
	private ButtonGroup _buttonGroup;
	
	private final VideoControlSupport _videoSupport = new VideoControlSupport(this);
	
	private State _previousViewerState = State.IDLE;
	private State _currentState = State.IDLE;
	
	private boolean _showLive = true;
	private boolean onlyShowLiveButton;

	/**
	 * Constructor
	 */
	public JVideoButtons() {
		super();
		// This is called before initialise() so that the JIDE button classes have their
		// look-and-feel extension when they are created.
		LookAndFeelFactory.installJideExtension(0);
		initialise();
	}

	/**
	 * This method initialises buttonGroup
	 * 
	 * @return javax.swing.ButtonGroup
	 */
	private ButtonGroup getButtonGroup() {
		if (_buttonGroup == null) {
			_buttonGroup = new ButtonGroup();
		}
		return _buttonGroup;
	}

	/**
	 * This method initialises buttonsMap
	 * 
	 * @return java.util.HashMap
	 */
	private HashMap<JVideoButtonEnum, AbstractButton> getButtonMap() {
		if (_buttonsMap == null) {
			_buttonsMap = new HashMap<JVideoButtonEnum, AbstractButton>();
		}
		return _buttonsMap;
	}

	/**
	 * Sets the standard settings for most of the buttons
	 * 
	 * @param b the button
	 * @param toolTip the tool tip to apply
	 */
	private void setStandardButtonSettings(final AbstractButton b, 
            				   			   final String toolTip) {
		b.setToolTipText(toolTip);
		b.addActionListener(this);
		b.setFocusable(false);		
		// The tooltip text doubles as the action command.
		b.setActionCommand(toolTip);
	}

	/**
	 * This method adds a button to the control panel
	 * 
	 * @param vbEnum				the button and tooltip to add
	 * @see uk.org.minerio.swing.JVideoButtonEnum
	 */
	private void addButton(final JVideoButtonEnum vbEnum) {
		// A null or already-registered enum is ignored, so each enum maps to at most one button.
		if (vbEnum != null && !getButtonMap().containsKey(vbEnum)) {
			AbstractButton b = null;
			// A type id of 0 gives a plain JideButton and 1 gives a split button. The id is
			// checked before any button is built.
			if (vbEnum.getButtonTypeId() == 0) {
				b = new JideButton(vbEnum.getIcon());
			} else if (vbEnum.getButtonTypeId() == 1) {
				b = JVideoSplitButton.createSplitButton(vbEnum);
				if (b instanceof JVideoSpeedSplitButton) {
					((JVideoSpeedSplitButton)b).setButtonGroup(getButtonGroup());
				}
			}
			// Buttons that control video share this panel's VideoControlSupport, so they act on
			// the same ControlSet.
			if (b instanceof MineRioVideoControl) {
				((MineRioVideoControl)b).setVideoControlSupport(_videoSupport);
			}
			setStandardButtonSettings(b, vbEnum.getName());
			// Only group-1 buttons are mutually exclusive in selection.
			if (vbEnum.getButtonGroupId() == 1) {
				getButtonGroup().add(b);
			}
			getButtonMap().put(vbEnum, b);
		}
	}

	/**
	 * This method looks up a button in the button map and returns it
	 * 
	 * @param vbEnum the button to lookup
	 * @return javax.swing.AbstractButton
	 */
	private AbstractButton getButton(final JVideoButtonEnum vbEnum) {
		AbstractButton retButton = null;
		if (vbEnum != null) {
			retButton = getButtonMap().get(vbEnum);
		}
		return retButton;
	}
	
	/**
	 * This method initialises the control buttons
	 */
	private void initialise() {
		setLayout(new GridBagLayout());
		addButton(JVideoButtonEnum.PAUSE);
		addButton(JVideoButtonEnum.LIVE);
		addButton(JVideoButtonEnum.REWIND);
		addButton(JVideoButtonEnum.FRAME_REWIND);
		addButton(JVideoButtonEnum.FAST_FORWARD);
		addButton(JVideoButtonEnum.FRAME_ADVANCE);
		addButton(JVideoButtonEnum.PLAY);
		addButton(JVideoButtonEnum.DISCONNECT);
		addButton(JVideoButtonEnum.RECORD);
		
		add(getButton(JVideoButtonEnum.RECORD), new GridBagConstraints(1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		add(getButton(JVideoButtonEnum.PAUSE), new GridBagConstraints(2, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		add(getButton(JVideoButtonEnum.REWIND), new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		// FRAME_REWIND shares cell 3 with REWIND. Only one of the two is visible at a time,
		// according to pause state.
		add(getButton(JVideoButtonEnum.FRAME_REWIND), new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		add(getButton(JVideoButtonEnum.PLAY), new GridBagConstraints(4, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 4), 0, 0));
		add(getButton(JVideoButtonEnum.FAST_FORWARD), new GridBagConstraints(5, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		// FRAME_ADVANCE shares cell 5 with FAST_FORWARD for the same reason.
		add(getButton(JVideoButtonEnum.FRAME_ADVANCE), new GridBagConstraints(5, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 4, 0), 0, 0));
		add(getButton(JVideoButtonEnum.LIVE), new GridBagConstraints(6, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 4, 4, 0), 0, 0));
		add(getButton(JVideoButtonEnum.DISCONNECT), new GridBagConstraints(7, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 4, 4, 4), 0, 0));
		// The panel starts in the non-paused layout, matching _currentState being IDLE.
		showPlayButtons();
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
		super.addPropertyChangeListener(l);	
		// Overrides run even when called during the superclass constructor, before field
		// initialisers have set _changes. The null checks here cover that case.
		if (_changes != null) {
			_changes.addPropertyChangeListener(l);
		}
		// add the listener to the Record button too:
		AbstractButton button = getButton(JVideoButtonEnum.RECORD);
		// RECORD listeners are added here so that callers observe the record button's own property
		// changes through this panel.
		if (button != null) {
			button.addPropertyChangeListener(l);
		}
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
		super.removePropertyChangeListener(l);
		_changes.removePropertyChangeListener(l);
		// remove the listener from the Record button too:
		getButton(JVideoButtonEnum.RECORD).removePropertyChangeListener(l);
	}
	
	/**
	 * This method is bound to record button visibility
	 * 
	 * @param visible true or false
	 */
	public void setRecordButtonVisible(final boolean visible) {
		getButton(JVideoButtonEnum.RECORD).setVisible(visible);
	}
	
	/**
	 * This method returns whether the record button is visible or not
	 * 
	 * @return boolean true or false
	 */
	public boolean isRecordButtonVisible() {
		return getButton(JVideoButtonEnum.RECORD).isVisible();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#live()
	 */
	public void live() {
		_videoSupport.live();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#play()
	 */
	public void play() {
		_videoSupport.play();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#pause()
	 */
	public void pause() {
		_videoSupport.pause();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#advance()
	 */
	public void advance() {
		_videoSupport.advance();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#backtrack()
	 */
	public void backtrack() {
		_videoSupport.backtrack();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#disconnect()
	 */
	public void disconnect() {
		_videoSupport.disconnect();
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#ffwd()
	 */
	public void ffwd() {
		// no action; fast forward is handled by the split button
	}
	
	/* (non-Javadoc)
	 * @see uk.org.minerio.control.VideoControl#rewind()
	 */
	public void rewind() {
		// no action; rewind is handled by the split button
	}
	
	/**
	 * Sets whether to display the 'Back To Live' button
	 * 
	 * @param b true or false
	 */
	public void setShowLiveButton(final boolean b) {
		_showLive = b;
		// Visibility is refreshed for the current state straight away, so the change shows without
		// waiting for a state event.
		if (_currentState == State.PAUSED) {
			showPauseButtons();
		} else {
			showPlayButtons();
		}
		// LIVE takes part in exclusive selection only while it is shown.
		if (b) {
			getButtonGroup().add(getButton(JVideoButtonEnum.LIVE)); 
		} else {
			getButtonGroup().remove(getButton(JVideoButtonEnum.LIVE)); 
		}
	}
	
	// for Javadoc please see the Interface: uk.org.minerio.control.VideoControl
	public void setControlSet(final ControlSet newCS) {
		_videoSupport.setControlSet(newCS);
		// Split buttons hold their own ControlSet reference and must receive the new one too.
		for (AbstractButton b : getButtonMap().values()) {
			if (b instanceof MineRioControl) {
				((MineRioControl)b).setControlSet(newCS);
			}
		}
	}
	
	// for Javadoc please see the Interface: uk.org.minerio.control.VideoControl
	public ControlSet getControlSet() {
		return _videoSupport.getControlSet();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// The change is propagated to every button, because disabling a JPanel does not disable
		// its children.
		for (AbstractButton button : getButtonMap().values()) {
			button.setEnabled(b);
		}
	}
	
	/**
	 * Hides every button except the live button and lays it out on its own
	 */
	public void onlyShowLiveButton() {
		onlyShowLiveButton = true;
		// 60 by 35 is the preferred size used in the live-only layout.
		getButton(JVideoButtonEnum.LIVE).setPreferredSize(new Dimension(60, 35));
		for (AbstractButton button : getButtonMap().values()) {
			button.setVisible(button.equals(getButton(JVideoButtonEnum.LIVE)));
		}
		
		
		// The GridBagLayout is replaced by a right-aligned FlowLayout holding only LIVE. The flag
		// set above makes the later show*Buttons calls leave visibility alone.
		this.removeAll();
		this.setLayout(new FlowLayout(FlowLayout.RIGHT));
		this.add(getButton(JVideoButtonEnum.LIVE));
	}
	
	/**
	 * @param ffmult the default multiplier for the fast forward button
	 */
	public void setDefaultFastForwardMultiplier(final int ffmult) {
		((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD)).setDefaultMultiplier(ffmult);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent evt) {
		ControlSet cs = getControlSet();
		// Clicks are ignored until a ControlSet with a viewer control is present.
		if (cs != null && cs.getViewerControl() != null) {
			if (evt.getSource() == getButton(JVideoButtonEnum.DISCONNECT)) {
				disconnect();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.LIVE)) {
				live();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.REWIND)) {
				((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.REWIND)).rewind();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.FRAME_ADVANCE)) {
				advance();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.FRAME_REWIND)) {
				backtrack();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.PAUSE)) {
				// Pressing PAUSE while paused resumes the saved mode. If the saved mode is IDLE or
				// PAUSED, nothing is sent.
				if (_currentState == State.PAUSED) {
					// unpause
					if (_previousViewerState == State.LIVE) {
						live();
					} else if (_previousViewerState == State.PLAY) {
						play();
					} else if (_previousViewerState == State.REWIND) {
						((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.REWIND)).rewind();
					} else if (_previousViewerState == State.FORWARD) {
						((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD)).ffwd();
					}
				} else {
					pause();
				}
			} else if (evt.getSource() == getButton(JVideoButtonEnum.PLAY)) {
				play();
			} else if (evt.getSource() == getButton(JVideoButtonEnum.FAST_FORWARD)) {
				((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD)).ffwd();
			} 
		}
	}
	
	private void resetMultipliers() {
		if (getControlSet() != null && getControlSet().getViewerControl() != null) {
			// The viewer is set back to a multiplier of 1 along with both split buttons' own
			// multipliers. All three are skipped when there is no viewer control.
			getControlSet().getViewerControl().setFastForwardMultiplier(1);
			((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD)).resetMultiplier();
			((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.REWIND)).resetMultiplier();
		}
	}
	
	// for Javadoc please see: uk.org.minerio.control.ViewerControlListener
	public void onViewerControlStateChange(final State newState) {
		// Entering PAUSED selects PAUSE in the group and swaps in the frame-step buttons.
		if (newState == State.PAUSED) {
			// This must run before _currentState is overwritten below, so that unpausing can
			// resume the mode that was active before the pause.
			_previousViewerState = _currentState;
			// update ButtonGroup
			getButtonGroup().setSelected(getButton(JVideoButtonEnum.PAUSE).getModel(), true);
			showPauseButtons();
		} else if (_currentState == State.PAUSED) {
			// coming out of pause
			showPlayButtons();
		}
		// This is updated only after the pause branch above has read the old value. Moving it
		// earlier would make _previousViewerState always PAUSED.
		_currentState = newState;
		// handle other states
		if (newState  == State.LIVE) {
			getButtonGroup().setSelected(getButton(JVideoButtonEnum.LIVE).getModel(), true);
			resetMultipliers();
		} else if (newState == State.PLAY) {
			getButtonGroup().setSelected(getButton(JVideoButtonEnum.PLAY).getModel(), true);
			resetMultipliers();
		} else if (newState == State.REWIND) {
			JVideoSpeedSplitButton b = (JVideoSpeedSplitButton)getButton(JVideoButtonEnum.REWIND);
			getButtonGroup().setSelected(b.getModel(), true);
			// A popup speed choice keeps its multiplier once. The flag is cleared so the next
			// plain rewind resets to 1.
			if (b.isSpeedChangeFromPopup()) {
				// user has picked a different speed
				b.setSpeedChangeFromPopup(false);
			} else {
				// no speed change so reset multiplier
				resetMultipliers();
			}
			((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD)).resetMultiplier();
		} else if (newState == State.FORWARD) {
			JVideoSpeedSplitButton b = (JVideoSpeedSplitButton)getButton(JVideoButtonEnum.FAST_FORWARD);
			getButtonGroup().setSelected(b.getModel(), true);
			// Same one-shot rule as REWIND. A popup speed survives one FORWARD transition only.
			if (b.isSpeedChangeFromPopup()) {
				// user has picked a different speed
				b.setSpeedChangeFromPopup(false);
			} else {
				// no speed change so reset multiplier
				resetMultipliers();
			}
			((JVideoSpeedSplitButton)getButton(JVideoButtonEnum.REWIND)).resetMultiplier();
		} else if (newState == State.IDLE) {
			// IDLE is shown by selecting DISCONNECT in the group.
			getButtonGroup().setSelected(getButton(JVideoButtonEnum.DISCONNECT).getModel(), true);
			resetMultipliers();
		} 
		repaint();
	}

	// for Javadoc please see: uk.org.minerio.control.ViewerControlListener
	public void onHostChange(final State newState) {
		// Resetting to IDLE means pressing PAUSE on the new host, while paused, resumes nothing
		// until a fresh state has been recorded.
		_previousViewerState = State.IDLE;
		showPlayButtons();
		// fire a ViewerControlState change event to update button state
		onViewerControlStateChange(newState); 
	}

	/**
	 * Set the record directory for recording
	 * 
	 * @param dir The directory to save recordings to
	 */
	public void setRecordingDirectory(@NotNull File dir) {
		// This assumes a ControlSet with a viewer control and displayer is already set.
		getControlSet().getViewerControl().getDisplayer().setRecordingDirectory(dir);
	}

	/**
	 * This method shows the play buttons ...
	 */
	protected void showPlayButtons() {
		// After onlyShowLiveButton, visibility is fixed and state changes must not re-show other
		// buttons.
		if (onlyShowLiveButton) {
			return;
		}
		getButton(JVideoButtonEnum.FAST_FORWARD).setVisible(true);
		getButton(JVideoButtonEnum.REWIND).setVisible(true);
		getButton(JVideoButtonEnum.FRAME_REWIND).setVisible(false);
		getButton(JVideoButtonEnum.FRAME_ADVANCE).setVisible(false);
		// RECORD keeps whatever visibility it already has; only setRecordButtonVisible changes it.
		getButton(JVideoButtonEnum.RECORD).setVisible(isRecordButtonVisible());
		getButton(JVideoButtonEnum.LIVE).setVisible(_showLive);
		getButton(JVideoButtonEnum.DISCONNECT).setVisible(false);
	}

	/**
	 * This method shows the pause buttons ...
	 */
	protected void showPauseButtons() {
		if (onlyShowLiveButton) {
			return;
		}
		getButton(JVideoButtonEnum.FAST_FORWARD).setVisible(false);
		getButton(JVideoButtonEnum.REWIND).setVisible(false);
		getButton(JVideoButtonEnum.FRAME_REWIND).setVisible(true);
		getButton(JVideoButtonEnum.FRAME_ADVANCE).setVisible(true);
		getButton(JVideoButtonEnum.RECORD).setVisible(isRecordButtonVisible());
		getButton(JVideoButtonEnum.LIVE).setVisible(_showLive);
		getButton(JVideoButtonEnum.DISCONNECT).setVisible(false);
	}
	
	/**
	 * This calls the listeners directly with an id of 0 and a null command, rather than through
	 * doClick. This avoids the press animation and does not depend on the button's enabled state
	 * or model.
	 */
	private static void fireListeners(AbstractButton button) {
		for (ActionListener listener : button.getActionListeners()) {
			listener.actionPerformed(new ActionEvent(button, 0, null));
		}
	}

	public void record() {
		final AbstractButton recordButton = getButton(JVideoButtonEnum.RECORD);
		// A hidden record button ignores the request.
		if (recordButton.isVisible()) {
			for (ActionListener listener : recordButton.getActionListeners()) {
				listener.actionPerformed(new ActionEvent(recordButton, 0, null));
			}
		}
	}

	public void fastForwardOrFrameAdvance() {
		AbstractButton fastForwardButton = getButton(JVideoButtonEnum.FAST_FORWARD);
		// The visible button decides which action runs: fast forward when not paused, frame
		// advance when paused.
		if (fastForwardButton.isVisible()) {
			fireListeners(fastForwardButton);
		} else  {
			getButton(JVideoButtonEnum.FRAME_ADVANCE).doClick();
		}

	}

	public void rewindOrFrameRewind() {
		AbstractButton rewindButton = getButton(JVideoButtonEnum.REWIND);
		// Rewind runs when not paused and frame rewind when paused, following the same visibility
		// rule.
		if (rewindButton.isVisible()) {
			fireListeners(rewindButton);
		} else  {
			getButton(JVideoButtonEnum.FRAME_REWIND).doClick();
		}
	}
}
