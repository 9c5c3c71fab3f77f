package uk.org.minerio.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JToggleButton;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.control.ViewerProperties;

/**
 * A button used to start and stop the transmission of audio to the
 * camera
*
*/
public class JAudioTransmitButton extends JToggleButton implements ActionListener, MineRioControl, PropertyChangeListener {
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(JAudioTransmitButton.class.getName());
	private static final String SEND_AUDIO = RESOURCES.getString("SendAudio");
    /**
     * the <code>ControlSet</code> that this component is based on.
     */
    private ControlSet controlSet = null;
    
    /** Sample rate of recorded audio. */
    private int sampleRate = 8000;
    
    /** Handles the transmission of audio. */
    private final RTPAudioTransmitThread audioTx;
    
    /** Create a new AudioTransmitButton. */
    public JAudioTransmitButton() {
    	Microphone microphone = new Microphone(true);
		this.setIcon(microphone);

    	addActionListener(this);
 		// Built with the default 8000 rate. actionPerformed replaces the rate from the viewer
 		// control before each start.
 		audioTx = new RTPAudioTransmitThread(this.sampleRate);
 		// super.setEnabled bypasses the override below. If initialisation failed, the button stays
 		// disabled for good.
 		if (!audioTx.isInitialised()) {
 			super.setEnabled(false);
 		}
		setToolTipText(SEND_AUDIO);
		// stop keyboard taking focus
 		setFocusable(false);
    }

	/**
	 * Set the <code>ControlSet</code> that is associated with this component.
	 * @param newCS the new control set.
	 * @see JConfigurableGUIComponent
	 * @see ControlSet
	 */
	public void setControlSet(final ControlSet newCS) {
		final ControlSet oldCS = this.controlSet;
		
		/* turn off button */
		this.setSelected(false);
		// The button is deselected before switching, so a selection never carries over to the new
		// control set.
		this.controlSet = newCS;

		/* listen to changes in new controlSet*/
		if (oldCS != null) {
			// The listener moves from the old set to the new one, so only the current set's host
			// and viewer changes reset the button.
			oldCS.removePropertyChangeListener(this);
		}
		if (newCS != null) {
			newCS.addPropertyChangeListener(this);
		}

		// The transmitter follows the same control set as the button.
		this.audioTx.setControlSet(newCS);
	}

    /**
     * Get the <code>ControlSet</code> that is associated with this component.
     * @return the control set.
     * @see JConfigurableGUIComponent
     * @see ControlSet
     */
    public ControlSet getControlSet() { 
    	return this.controlSet;
    }

	/**
	 * Requests are ignored unless the transmitter initialised.
	 */
	public void setEnabled(final boolean enabled) {
		//only enable button if the thread has initialised ok. 
		if (audioTx.isInitialised()) {
			super.setEnabled(enabled);
		}
	}
	/**
	 * Set the payload type required for the audio encoding.
	 */
	public void setPayloadType(final int type) {
		this.audioTx.setPayloadType(type);
	}
	/**
	 *	Return the current payload type. 
	 */
	public int getPayloadType() {
		return this.audioTx.getPayloadType();
	}
	
	/**
	 * Listen for property changes.  
	 */
	public void propertyChange(final PropertyChangeEvent pce) {
		/* Depress button on viewer control or host switch */ 
		if (ControlSet.viewerControl.matches(pce) ||
			ViewerProperties.host.matches(pce)) {
			// A host or viewer change leaves the button released.
			this.setSelected(false);
		}
	}
    
	/**
	 * Switch audio transmission on or off, on a separate thread, according to the button state.
	 * @param ae the action event that triggered this call  
	 */
	public void actionPerformed(final ActionEvent ae) {
		// The thread starts in its own initialiser. Stopping and starting the transmitter runs off
		// the event thread, and the selection is read when the thread runs.
		new Thread() {
			{
				start();
			}
			public void run() {
					if (JAudioTransmitButton.this.isSelected()) {
						// Sending stops before the rate changes, so the new sample rate takes
						// effect on restart.
						JAudioTransmitButton.this.audioTx.stopSending();
						// This needs a control set. With none set, this throws on the worker
						// thread.
						JAudioTransmitButton.this.sampleRate = 
							JAudioTransmitButton.this.controlSet.getViewerControl().getAudioRecordSampleRate();
						JAudioTransmitButton.this.audioTx.setSampleRate(JAudioTransmitButton.this.sampleRate);
						// The button stays selected only if sending actually started.
						JAudioTransmitButton.this.setSelected(JAudioTransmitButton.this.audioTx.startSending());
					} else {
						JAudioTransmitButton.this.audioTx.stopSending();
					}
			}
		};
    }
	
	/**
	 * Simple Icon that looks like a PC Microphone, added to audio transmit button.  
	 */
	private static class Microphone implements Icon {	
		private final boolean enabled;
		private static final int width = 16;
		private static final int height = 16;

		Microphone(final boolean enabled) {
			this.enabled = enabled;
		}
		
		/**
		 * Return the height of the icon.
		 * @return the icon height in pixels
		 */
		public int getIconHeight() {
			return height;
		}

		/**
		 * Return the width of the icon.
		 * @return the icon width in pixels
		 * @see javax.swing.Icon#getIconWidth()
		 */
		public int getIconWidth() {
			return width;
		}
	
		/**
		 * Draw the icon. Draws a basic Microphone shape 
		 * @param c the component the icon will be drawn within.
		 * @param g the graphics context to draw on.
		 * @param x start x coord.
		 * @param y start y coord.
		 */
		public void paintIcon(final Component c, final Graphics g, int x, int y ) {
			Graphics2D g2d = (Graphics2D)g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					RenderingHints.VALUE_ANTIALIAS_ON);
			if (enabled) {
		        g2d.setColor(c.getForeground());
		    }
		    else {
		    	g2d.setColor(c.getForeground().darker());
		    }
	
			// Worked numbers for 16x16: hWidth 4, hHeight 8, oWidth 6, oHeight 6 and centreX x+8.
			// The handle is at x+6, y+7, and the head oval is at x+5, y+1. oCentreY is y+4.
			int cWidth = width;
			int cHeight = height;
			int hWidth = cWidth/4;
			int hHeight = cHeight/2;

			int oWidth= hWidth + 2;
			int oHeight = hHeight - 2;

			int centreX = x + cWidth/2;
			int oTop = y + 1;
			int hTop = oTop + oHeight;

			int hLeft = centreX - (hWidth/2);
			int oLeft = hLeft - 1;
			int oCentreY = oTop + (oWidth/2);

			g2d.setStroke(new BasicStroke(1.5f));

			g2d.drawRect(hLeft, hTop, hWidth, hHeight);
			g2d.drawOval(oLeft , oTop, oWidth, oHeight);

			// Seven single pixels in alternating positions around the oval centre draw the grille.
			g2d.fillRect(centreX - 1, oCentreY - 1, 1, 1);
			g2d.fillRect(centreX + 1, oCentreY - 1, 1, 1);
			g2d.fillRect(centreX - 2, oCentreY, 1, 1);
			g2d.fillRect(centreX, oCentreY, 1, 1);
			g2d.fillRect(centreX + 2, oCentreY, 1, 1);
			g2d.fillRect(centreX - 1, oCentreY + 1, 1, 1);
			g2d.fillRect(centreX + 1, oCentreY + 1, 1, 1);
		}
	}
}
