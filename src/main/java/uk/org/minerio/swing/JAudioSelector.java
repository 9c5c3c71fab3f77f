package uk.org.minerio.swing;

import fj.Effect;
import fj.data.Option;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import uk.org.minerio.control.AudioControl;
import uk.org.minerio.control.AudioControlSupport;
import uk.org.minerio.control.ControlSet;

/**
 * Provides a control which has two buttons allowing the user to select
 * which of the two audio channels on the current host is required. 
 *
 */
public class JAudioSelector extends JPanel implements AudioControl, ActionListener {
	
	/** max audio channels supported by the user interface. */
	private static final int MAX_AUDIO_CHANNELS = 2;
	/** Resources (strings) localised for current locale. */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(JAudioSelector.class.getName());
	/**
	 * Each button starts with this text as its tooltip; setToolTipText below replaces it on all
	 * buttons.
	 */
	private static final String REQUEST_AUDIO = RESOURCES.getString("RequestAudio");

	/** Handles the receipt and playing of audio on requested channels. */ 
	private final RTPAudioReceiveThread audioReceiver;  
	/** Helper class to signal when the audio channel has changed . */
	private final AudioControlSupport support;
	/** The current no of audio channels available. */
	private int audioChannels = 0;
	/** two buttons to allow user to select audio channel. */
	private final JToggleButton[] channels = new JToggleButton[MAX_AUDIO_CHANNELS];

	/**
	 * Create a new Audio selector.
 	 *
	 * @param audioChannelChanged a function to be called whenever the audio 
	 * 		channel is changed, argument is none if no channel, otherwise the current channel. 
	 */
   	public JAudioSelector(final Effect<Option<Integer>> audioChannelChanged, JSiteTree siteTree) {
   		// One receiver serves both channels. Choosing a channel only starts or flushes it; the
   		// channel number itself goes to support.
   		audioReceiver = new RTPAudioReceiveThread();
   	    this.support = new AudioControlSupport(this, siteTree);
   		
		// Button i is channel i+1, and its label "1" or "2" is what actionPerformed parses back
		// into the channel number. Each button gets this panel as a listener for one-at-a-time
		// selection, plus the callback listener.
		for (int i =0 ; i < MAX_AUDIO_CHANNELS; i++) {
			Speaker speakerIcon = new Speaker(true);
			channels[i] = new JToggleButton(String.valueOf(i+1), speakerIcon);
			channels[i].addActionListener(this);
			channels[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					boolean found = false;
					JToggleButton source = (JToggleButton) e.getSource();
					for (int i = 0; i < channels.length; i++) {
						if (channels[i].isSelected() && (!source.isSelected() || channels[i] == source)) {
							// Reports the 1-based channel of the selected button.
							audioChannelChanged.e(Option.<Integer>some(Integer.valueOf(i+1)));
							found = true;
						}
					}
					// Every button deselected means audio is off, reported as none.
					if (!found) {
						audioChannelChanged.e(Option.<Integer>none());
					}
				}
			});
			channels[i].setToolTipText(REQUEST_AUDIO);
	 		channels[i].setFocusable(false);
		}
		// audioChannels is still 0 here, so every button starts disabled until onHostChange gives
		// a channel count.
		layoutButtons();
	}
	
	/**
	 * Set the tool tip text for this control.
	 * @see JComponent#setToolTipText
	 * @param text the text to display.
	 */
	public void setToolTipText(final String text) {
		super.setToolTipText(text);
		// The buttons cover the panel, so they must carry the tooltip themselves for it to show.
		for (int i =0 ; i < MAX_AUDIO_CHANNELS; i++) {
	 		channels[i].setToolTipText(text);
		}
	}

 	/** tell other parts of the application the audio channel has changed. */
    private void changeAudioChannel(int newChannel) {
    	this.support.changeAudioChannel(newChannel);
	}

	/**
	 * Handle the audio channel change, set icons as enabled/disabled (on/off) and 
	 * start or flush the audio accordingly. 
	 * @param newChannel the new channel 0 -> off 1-> on channel 1, 2-> on channel 2
	 */
	public void onAudioChannelChange(final int newChannel) {
		// newChannel must be 0 to 2. Any value of 0 or below means off, and a value above
		// MAX_AUDIO_CHANNELS indexes past the array and throws.
		if (newChannel > 0) {	// on a channel! 
			this.audioReceiver.startListening(); // start playing audio
			this.channels[newChannel-1].setSelected(true); // update icon
		} 
		else {	//audio off
			this.audioReceiver.flush();
			for (JToggleButton channel : channels) {
				channel.setSelected(false);
			}
		}
	}

	/** 
	 * a host change has occurred - check if the host has less then 2 audio channels, 
	 * if it has 1 then disable audio button 2 if it has 0, disable all buttons and 
	 * stop playing. 
	 * @see uk.org.minerio.control.AudioControl#onHostChange
	 * @param numberAudioChannels the max number of audio channels for the new host
	 */ 
	public void onHostChange(final int numberAudioChannels) {
		// Clamped to 0..MAX_AUDIO_CHANNELS. For example, a host reporting 4 gives 2, and -1 gives
		// 0 and also switches audio off.
		this.audioChannels = numberAudioChannels;
		// disable buttons if no audio or limit access to available channels. 
		if (this.audioChannels > MAX_AUDIO_CHANNELS) {
			this.audioChannels = MAX_AUDIO_CHANNELS;
		} 
		else if (this.audioChannels <= 0) {
			this.audioChannels = 0;
			this.changeAudioChannel(0);
		}
		// Rebuilding the layout enables only the first audioChannels buttons.
		this.layoutButtons();
	}

	/** 
	 * ViewerControl state has changed - flush audio, then start listening again. 
	 * @see uk.org.minerio.control.AudioControl#onViewerControlStateChange
	 * @param state the state of the viewer control
	 */ 
	public void onViewerControlStateChange(final State state){	
		// Flushing first drops audio buffered under the previous state before listening resumes.
		this.audioReceiver.flush();
		this.audioReceiver.startListening();
    }


    /** set the ControlSet associated with this component. @see JConfigurableGUIComponent */
    public void setControlSet(final ControlSet newCS) {
        this.support.setControlSet(newCS);
    }

    /** get the <code>ControlSet</code> associated with this component. 
     * @see JConfigurableGUIComponent */
    public ControlSet getControlSet() { 	
    	return this.support.getControlSet();
    }
    
	/**
	 * Enable/disable this control. Only buttons for available audio channels are enabled.
	 * @see Component#enable
	 * @see Component#disable
	 * @param onoff switch the component on/off
	 */
    public void setEnabled(final boolean onoff) {
    	super.setEnabled(onoff);
    	this.channels[0].setEnabled(onoff);
    	for (int i=0; i < MAX_AUDIO_CHANNELS; i++) {
    		// With audioChannels 1, button 1 follows onoff and button 2 stays disabled.
    		this.channels[i].setEnabled(onoff && i < this.audioChannels);
    	}
    }

	/**
     * Respond to a click by adjusting the state of the button group.
     */
    public void actionPerformed(final ActionEvent ae) {
       	// Only the channel buttons register this listener, so the source is always a
       	// JToggleButton.
       	JToggleButton source = (JToggleButton)ae.getSource();
       	int audioChannel = 0;
       	if (source.isSelected() ) {
       		// The action command defaults to the button text, so renaming the buttons would break
       		// this parse.
       		audioChannel = Integer.parseInt(ae.getActionCommand());
	       	// Unlike a ButtonGroup, this allows deselecting all buttons, which is how audio is
	       	// switched off.
	       	for (int i =0; i < MAX_AUDIO_CHANNELS; i++) {
	       		if (!this.channels[i].equals(source)) {
					this.channels[i].setSelected(false);
				}
	       	}
	       	
       	} 
       	// A click that deselects the button reports channel 0 (off).
       	this.changeAudioChannel(audioChannel);		
	}
    
    /**
     * Set the margins of the buttons
     * @param margins - the margins to use
     */
    public void setButtonMargins(final Insets margins) {
    	for (JToggleButton channel : this.channels) {
    		channel.setMargin(margins);
    	}
    }

	// layout the buttons 
	private void layoutButtons() {
		// Clears the panel so repeated calls rebuild the grid rather than adding to it.
		removeAll();
		setLayout(new GridLayout(1, MAX_AUDIO_CHANNELS));
		for (int i =0 ; i < MAX_AUDIO_CHANNELS; i++) {
			add(this.channels[i]);
			// enable button if <= no of available audio channels
			channels[i].setEnabled(i < audioChannels);
		}
	}

	/**
	 * Simple Icon that looks like a PC speaker, added to audio channel buttons.  
	 */
	public static class Speaker implements Icon {	
		private final boolean enabled;
		private static final int width = 16;
		private static final int height = 16;

		/**
		 * Always constructed with true here, so the darker variant is never drawn.
		 */
		Speaker(final boolean enabled) {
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
		 * Draw the icon. Draws a basic speaker shape with two audio waves, 
		 * darker if the <code>enabled</code> field is not set.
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

			// Worked numbers for 16x16: hHeight 8, hTop y+4 and hWidth 4. The box spans x..x+4,
			// and the cone widens to x+8, spanning y..y+16.
			int cHeight = height;
			int hHeight = cHeight/2;
			int hTop = y + cHeight/4;

			g2d.setStroke(new BasicStroke(1.5f));
			int hWidth = width/4;
			// drawing Box
			g2d.drawRect(x, hTop, hWidth, hHeight);
			// cone
			g2d.drawLine(x + hWidth, hTop, x + (hWidth * 2), hTop - hWidth);
			g2d.drawLine(x + hWidth, hTop + hHeight, x + (hWidth * 2), hTop + hHeight + hWidth);
			g2d.drawLine(x + (hWidth * 2), hTop - hWidth, x + (hWidth * 2), hTop + hHeight + hWidth);
			// now diminishing audio lines, two of them.
			int n=3;
			// First arc: x+9, width 2, height 8. Starting at 90 degrees and sweeping -180 draws
			// the right half.
			g2d.drawArc(1 + x + (hWidth * 2), hTop, n-1, hHeight, 90, -180);
			// Second arc: x+11, top y+2, width 3, height 12, so it is wider and taller than the
			// first.
			g2d.drawArc(n + x + ((hWidth * 2)), hTop -n + 1, n, hHeight + (2*(n-1)), 90, -180);
		}
	}
}
