/*
 * Split button that drives a viewer's fast-forward or rewind speed. Pressing the main button goes
 * through ffwd or rewind. If the viewer is already in that state, these step its multiplier up the
 * SPEED_MODIFIER_VALUES table, and then they pass the command to the VideoControlSupport. Each
 * popup item carries its table index as its action command, and SpeedPopupActionListener sets that
 * exact speed, updates the button's label and tooltip, and sends the command.
 * setVideoControlSupport must be called before ffwd, rewind, advance or backtrack, because those
 * call the support directly.
 */
package uk.org.minerio.swing;

import com.jidesoft.swing.DefaultSplitButtonModel;
import com.jidesoft.swing.JideSplitButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioVideoControl;
import uk.org.minerio.control.VideoControlSupport;

/**
 * A split button that can be connected to a viewer control.
 * Its popup menu lets the user choose the playback speed.
 *
 * 
 */
public class JVideoSpeedSplitButton extends JideSplitButton implements MineRioVideoControl {

	/**
	 * Labels and values are parallel arrays: the label at index i names the multiplier at
	 * SPEED_MODIFIER_VALUES[i], and each popup item uses its index as its action command.
	 */
	public static final String[] SPEED_MODIFIER_LABELS = new String[]{
		"x1/4 ",
		"x1/2 ",
		"N ",
		"x1 ",
		"x2 ",
		"x4 ",
		"x8 ",
		"x16 ",
		"x32 ",
		"x64 "};
	public static final int[] SPEED_MODIFIER_VALUES = new int[]{- 4, - 2, 0, 1, 2, 4, 8, 16, 32, 64};
	/**
	 * An index into the tables, not a multiplier: index 2 is value 0 with label N, which
	 * updateButtonWithSpeed shows as no text.
	 */
	public static final int SPEED_MODIFIER_DEFAULT = 2;
	private VideoControlSupport _videoSupport = null;
	private JVideoButtonEnum _buttonType = JVideoButtonEnum.FAST_FORWARD;
	/**
	 * Multiplier given to the viewer when ffwd or rewind start while the multiplier is 0.
	 */
	private int _defaultFFMult = 8;
	private MyButtonModel _buttonModel = null;
	/**
	 * Base tooltip captured on the first speed update; speed labels are appended to this base
	 * rather than to the current tooltip, so they do not pile up.
	 */
	private String stdTooltip = null;
	private SpeedPopupActionListener _speedPopupActionListener = null;
	private ButtonGroup _buttonGroup = null;
	/**
	 * Set true by a popup choice and never cleared inside this class, so whoever reads it must
	 * reset it through setSpeedChangeFromPopup.
	 */
	private boolean _speedChangeFromPopup = false;

	public JVideoSpeedSplitButton(JVideoButtonEnum buttonType) {

		setButtonType(buttonType);
		// 0 is SwingConstants.CENTER.
		this.setHorizontalAlignment(0);

		this.setModel(getLocalButtonModel());

		addPopupActions();

	}

	public void setButtonGroup(ButtonGroup bg) {
		_buttonGroup = bg;
	}

	public ButtonGroup getButtonGroup() {
		return _buttonGroup;
	}

	public void setDefaultMultiplier(int mult) {
		_defaultFFMult = mult;
	}

	public int getDefaultMultiplier() {
		return _defaultFFMult;
	}

	public ButtonModel getLocalButtonModel() {
		if(_buttonModel == null) {
			_buttonModel = new MyButtonModel();
		}
		return _buttonModel;
	}

	/**
	 * Returns the <code>ControlSet</code> used by this button
	 * @return <code>ControlSet</code> of type control set
	 */
	public ControlSet getControlSet() {
		VideoControlSupport vcs = _videoSupport;
		ControlSet cs = null;
		if(vcs != null) {
			cs = vcs.getControlSet();
		}
		return cs;
	}

	public void setVideoControlSupport(VideoControlSupport vcs) {
		_videoSupport = vcs;
	}

	/**
	 * Routes selection to the button part of the split button through setButtonSelected.
	 */
	public void setSelected(boolean s) {
		setButtonSelected(s);
	}

	public VideoControlSupport getVideoControlSupport() {
		return _videoSupport;
	}

	public void rewind() {
		ControlSet cs = getControlSet();
		if(cs != null) {
			JViewer vc = null;
			if( (vc = cs.getViewerControl()) != null) {
				// Already rewinding, so step to the next larger entry in the speed table.
				if(vc.getState().equals(State.REWIND)) {
					//Need to advance button
					int speedIndex = 0;
					for(speedIndex = 0; speedIndex < SPEED_MODIFIER_VALUES.length; speedIndex++) {
						// Stops at the first entry greater than the current multiplier; for
						// example a multiplier of 2 stops at index 5, value 4.
						if(vc.getFastForwardMultiplier() < SPEED_MODIFIER_VALUES[speedIndex]) {
							break;
						}
					}
					//Stay at the fastest speed
					if(speedIndex == SPEED_MODIFIER_VALUES.length) {
						// For a multiplier of 64 or more the loop ends at 10, and this keeps index
						// 9, so the speed stays at 64.
						speedIndex--;
					}
					vc.setFastForwardMultiplier(SPEED_MODIFIER_VALUES[speedIndex]);
					updateButtonWithSpeed(speedIndex);
				} else {//need to set back to default
					// Starting afresh: the N entry (0) is replaced by the default, while any other
					// existing multiplier is kept.
					if(vc.getFastForwardMultiplier() == 0) {
						//We don't want to start with a N speed
						vc.setFastForwardMultiplier(_defaultFFMult);
					}
				}
			}
		}

		// Runs after the multiplier is set, so the command is sent with the new speed.
		_videoSupport.rewind();
	}

	public void ffwd() {
		ControlSet cs = getControlSet();
		if(cs != null) {
			JViewer vc = null;
			if( (vc = cs.getViewerControl()) != null) {
				// Same stepping as in rewind, applied to the FORWARD state.
				if(vc.getState().equals(State.FORWARD)) {
					//Need to advance button
					int speedIndex = 0;
					for(speedIndex = 0; speedIndex < SPEED_MODIFIER_VALUES.length; speedIndex++) {
						if(vc.getFastForwardMultiplier() < SPEED_MODIFIER_VALUES[speedIndex]) {
							break;
						}
					}
					//Stay at the fastest speed
					if(speedIndex == SPEED_MODIFIER_VALUES.length) {
						speedIndex--;
					}
					vc.setFastForwardMultiplier(SPEED_MODIFIER_VALUES[speedIndex]);
					updateButtonWithSpeed(speedIndex);
				} else {//need to set back to default
					if(vc.getFastForwardMultiplier() == 0) {
						//We don't want to start with N spd
						vc.setFastForwardMultiplier(_defaultFFMult);
					}
				}
			}
		}

		_videoSupport.ffwd();
	}

	/**
	 * Resets the FF multiplier button to the default value
	 */
	public void resetMultiplier() {
		updateButtonWithSpeed(SPEED_MODIFIER_DEFAULT);
	}

	private void updateButtonWithSpeed(int idx) {
		String tooltip = stdTooltip;
		// Caches the tooltip the first time one exists.
		if(stdTooltip == null && getToolTipText() != null) {
			stdTooltip = this.getToolTipText();
			tooltip = stdTooltip;
		}
		// Index 2 (N) clears the label, and with a cached base the tooltip goes back to that base.
		if(idx == 2) {
			// The text is set on the enum constant, which every button of this type shares.
			_buttonType.setButtonText(null);
		} else {
			_buttonType.setButtonText(SPEED_MODIFIER_LABELS[idx]);
			tooltip += " " + SPEED_MODIFIER_LABELS[idx];

		}
		if(tooltip != null) {
			setToolTipText(tooltip);
		}
		// Repaints so the new label text shows.
		repaint();
	}

	public void advance() {
		_videoSupport.advance();
	}

	public void backtrack() {
		_videoSupport.backtrack();
	}

	public JVideoButtonEnum getButtonType() {
		return _buttonType;
	}

	public void setButtonType(JVideoButtonEnum bt) {
		_buttonType = bt;
		setToolTipText(bt.getName());
		setActionCommand(bt.getName());
		setIcon(bt.getIcon());
	}

	public void setControlSet(ControlSet newCS) {
	}

	private SpeedPopupActionListener getSpeedPopupActionListener() {
		if(_speedPopupActionListener == null) {
			_speedPopupActionListener =
					new SpeedPopupActionListener();
		}
		return _speedPopupActionListener;
	}

	private void addPopupActions() {
		JMenuItem mi = null;
		for(int idx = 0; idx < SPEED_MODIFIER_LABELS.length; idx++) {
			mi = new JMenuItem(SPEED_MODIFIER_LABELS[idx]);
			// This index string is parsed back by SpeedPopupActionListener.
			mi.setActionCommand(String.valueOf(idx));
			mi.addActionListener(getSpeedPopupActionListener());
			add(mi);

		}
	}

	public boolean isSpeedChangeFromPopup() {

		return _speedChangeFromPopup;
	}

	public void setSpeedChangeFromPopup(boolean scfp) {
		_speedChangeFromPopup = scfp;
	}

	private class SpeedPopupActionListener implements ActionListener {

		public void actionPerformed(final ActionEvent e) {
			// Runs on the event dispatch thread after the menu event has finished.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					int idx = SPEED_MODIFIER_DEFAULT;
					try {
						// An unparsable command leaves index 2, a multiplier of 0.
						idx = Integer.parseInt(e.getActionCommand());
					} catch(NumberFormatException e1) {
					}
					ControlSet cs = getControlSet();
					if(cs != null) {
						JViewer vc = null;
						if( (vc = cs.getViewerControl()) != null) {
							vc.setFastForwardMultiplier(SPEED_MODIFIER_VALUES[idx]);
							updateButtonWithSpeed(idx);
							// Set before the command is sent, so code reacting to it can tell that
							// the popup chose the speed.
							setSpeedChangeFromPopup(true);
							if(getButtonType() == JVideoButtonEnum.FAST_FORWARD) {
								// Calls the support directly, not this.ffwd, so the chosen speed
								// is not stepped up when the viewer is already fast-forwarding;
								// rewind below works the same way.
								getVideoControlSupport().ffwd();
							} else if(getButtonType() == JVideoButtonEnum.REWIND) {
								getVideoControlSupport().rewind();
							}
						}

					}

				}
			});

		}
	}

	/**
	 * Redirects setSelected to setButtonSelected, matching the outer class's setSelected.
	 */
	private static class MyButtonModel extends DefaultSplitButtonModel {

		public void setSelected(boolean s) {
			setButtonSelected(s);
		}
	}
}
