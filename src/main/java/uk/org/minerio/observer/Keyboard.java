/*
 * Bundles a Swing panel with an optional time slider so both can be passed around as one immutable
 * pair.
 */
package uk.org.minerio.observer;

import fj.data.Option;

import javax.swing.JPanel;

import uk.org.minerio.swing.JTimeSlider;

public class Keyboard {

	public final JPanel panel;
	public final Option<JTimeSlider> timeSlider;
	
	public Keyboard(JPanel panel, Option<JTimeSlider> timeSlider) {
		this.panel = panel;
		this.timeSlider = timeSlider;
	}
}
