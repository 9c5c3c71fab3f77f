package uk.org.minerio.swing;

import com.jidesoft.swing.JideToggleButton;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.font.FontRenderContext;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.ResolutionControl;
import uk.org.minerio.control.ResolutionControlSupport;

/**
 * A resolution control.  Displays three buttons: "H", "M", "L" (or localised equivalents) for high, medium and low resolutions
 * respectively.  Listens for changes to the selected host's stream.resolution control, and adjusts the state of the buttons
 * accordingly.  Listens for button actions, and changes the stream.resolution control of the selected host accordingly.
 */
public final class JResolutionToggle extends Container implements ResolutionControl, ActionListener {
    /** The resources for this class. */
    private static final ResourceBundle res = ResourceBundle.getBundle(JResolutionToggle.class.getName());
    // Array containing all the text used for the individual toggle buttons indexed by [text length index][resolution].
    // The text length index should range from SHORTEST to LONGEST with each value representing how long the text displayed on
    // the buttons should be.
    private static final String[][] buttonText = {
	{res.getString("H"),res.getString("M"),res.getString("L")},
	{res.getString("Hi"),res.getString("Med"),res.getString("Low")},
	{res.getString("High"),res.getString("Medium"),res.getString("Low")},
	{res.getString("High_Res_"),res.getString("Medium_Res_"),res.getString("Low_Res_")},
	{res.getString("High_Resolution"),res.getString("Medium_Resolution"),res.getString("Low_Resolution")}
    };
    // Resolution indices
    private static final int HIGH_RES = 0, MEDIUM_RES = 1, LOW_RES = 2;
    // The shortest and longest text length indices
    private static final int SHORTEST = 0, LONGEST = 4;
    private final JideToggleButton lowRes = new JideToggleButton( buttonText[SHORTEST][LOW_RES] ), // sets initial length of button
	medRes = new JideToggleButton( buttonText[SHORTEST][MEDIUM_RES] ), // sets initial length of button
	highRes = new JideToggleButton( buttonText[SHORTEST][HIGH_RES] ); // sets initial length of button
    // The control group
    private final ButtonGroup buttons = new ButtonGroup();
    // The resolution control system object
    private final ResolutionControlSupport support = new ResolutionControlSupport( this );

    /**
     * Constructor for the panel.  Creates the buttons and assigns action listeners to them.  Assigns tool tips.  Adds component
     * listener to update diplay text whenever resize's occur.  Creates a GridLayout and adds buttons to this.
     */
    public JResolutionToggle() {
	// Adding the three buttons to one ButtonGroup keeps at most one selected, so a click or a
	// resolution event always leaves a single highlighted resolution.
	buttons.add( highRes );
	buttons.add( medRes );
	buttons.add( lowRes );
	highRes.addActionListener(this);
	highRes.setToolTipText(buttonText[LONGEST][HIGH_RES]);
	// The buttons are made unfocusable, so clicking one does not take keyboard focus from the
	// video view or other controls.
	highRes.setFocusable(false);
	medRes.addActionListener(this);
	medRes.setToolTipText(buttonText[LONGEST][MEDIUM_RES]);
        medRes.setFocusable(false);
	lowRes.addActionListener(this);
	lowRes.setToolTipText(buttonText[LONGEST][LOW_RES]);
        lowRes.setFocusable(false);
	// Labels start at the shortest text, and only a resize picks a longer form, so until the first
	// resize every button shows the single-letter label.
	addComponentListener(new ResizeListener());
	// With a 1x3 grid every button gets the same width, which lets the resize listener measure one
	// button and apply the result to all three.
	setLayout( new GridLayout(1,3));
	add(highRes);
	add(medRes);
	add(lowRes);
    }

    /**
     * Reacts to button events.  Change resolution on current device, either hi, lo or med.
     * @param e  - action event.
     */
    public void actionPerformed( ActionEvent e ) {
	final Object source = e.getSource();
	// Buttons are matched by identity, and each maps to the resolution string that
	// onResolutionChange recognises: "hi", "med" or "lo".
	if (source == highRes) changeResolution( "hi" );
	else if (source == medRes) changeResolution( "med" );
	else if (source == lowRes) changeResolution( "lo" );
    }

    /**
     * This implements the ResolutionControl version of this method by delegating down to the ResolutionControlSupport member
     * of this class.  See that class for more info.  This delegate simply applies the new resolution to all cameras.
     * @param newRes  - new resolution to apply to all cameras (e.g. "hi", "med", "lo").
     */
    public void changeResolution( String newRes ) { support.changeResolution(newRes); }

    /**
     * An implementation of the ResolutionControl interface.  We set the state of the buttons based on this event.
     * @param newRes being told about.
     */
    public void onResolutionChange( String newRes ) {
	// Any value other than "hi", "med" or "lo" leaves the selection unchanged. A null value
	// throws, because equals is called on it.
	if (newRes.equals("hi")) buttons.setSelected( highRes.getModel(), true );
	else if (newRes.equals("med")) buttons.setSelected( medRes.getModel(), true );
	else if (newRes.equals("lo")) buttons.setSelected( lowRes.getModel(), true );
    }

    /**
     * An implementation of the ResolutionControl interface.  This class for now just passes this event down to the usual
     * resolution event alert, so that we get the same behaviour.
     * @param newRes being warned about.
     */
    public void onHostChange( String newRes ) { onResolutionChange(newRes); }

    /**
     * Provides the support class a reference to the control set currently being controlled via this component.
     * @param newCS control set.
     */
    public void setControlSet( ControlSet newCS ) { support.setControlSet( newCS ); }

    /**
     * Returns a reference to the currently controlled control set.
     * @return control set.
     */
    public ControlSet getControlSet() { return support.getControlSet(); }

    /** Subclass of ComponentAdapter that listens for when the toggler is re-sized and re-draws font text to accomodate resize. */
    final class ResizeListener extends ComponentAdapter {
	/**
	 * When this is called, we set the text displayed on this component based upon the width of the component.  We do this by
	 * ensuring that the width of the displayed text is no larger than the inner width of the individual toggle buttons.  We
	 * have an array of different text length options to choose from so we work our way from the largest available text in the
	 * array until we find one that fits the buttons.
	 */
	public void componentResized(ComponentEvent e) {
	    Font font = medRes.getFont();
	    // getGraphics returns null while the button is not displayable, so this resize handler
	    // relies on the component already being shown.
	    Graphics2D gfx = (Graphics2D)medRes.getGraphics();
	    FontRenderContext frc = gfx.getFontRenderContext();
	    Insets border = medRes.getInsets();
	    // This is the width available for text inside the button border. For example, a 60 pixel
	    // button with 5 pixel insets on each side leaves 50.
	    int buttonWidth = medRes.getWidth() - border.left - border.right;
	    // Work downwards through the progressively shorter text length options until we find one that will fit the buttons
	    for (int length = LONGEST; length >= SHORTEST; length--) {
		// Loop through the three resolutions and, for each, check whether their text fits the button size
		boolean textFits = true;
		// A text length is accepted only if all three labels fit, so the buttons never show a mix
		// of long and short forms.
		for (int res = HIGH_RES; res <= LOW_RES; res++) {
		    double stringWidth = font.getStringBounds(buttonText[length][res], frc).getWidth();
		    // The measured width is truncated before it is compared. A 50.9 pixel string therefore
		    // counts as fitting a 50 pixel space.
		    if ((int)stringWidth > buttonWidth) textFits = false; // If any of the texts don't fit then reject this length
		}
		// At this point we have found a text length that fits for all three resolutions and so we can apply it to the discrete buttons
		// and return out
		if (textFits) {
		    // If even the shortest set does not fit, nothing is set here, and the buttons keep
		    // whatever text they last had.
		    highRes.setText(buttonText[length][HIGH_RES]);
		    medRes.setText(buttonText[length][MEDIUM_RES]);
		    lowRes.setText(buttonText[length][LOW_RES]);
		    return;
		}
	    }
	}
    }

    /**
     * Sets the margins around each of the buttons of the toggler.
     * @param i Insets object.
     */
    public void setButtonMargins( Insets i ) { lowRes.setMargin(i); medRes.setMargin(i); highRes.setMargin(i); }

    /** Is the component enabled?
     *  @param b enabled state.*/
    public void setEnabled( boolean b ) { super.setEnabled(b); lowRes.setEnabled(b); medRes.setEnabled(b); highRes.setEnabled(b); }
} // END OF class JResolutionToggle
