package uk.org.minerio.swing.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A Card for provide access to the different controllable MineRio systems/services...
 */
public abstract class MineRioCard extends JPanel {

    /**
     * used to define the Title that the JPanel will have on the CardLayout Card.
     * ->also the text of the navigation button...
     */
    public abstract String getTitle();
    /**
     * Used to define the Icon that is either displayed on the button or in the title panel..
     */
    public abstract Icon getIcon();
    

    private JPanel _titlePanel = null;
    private JToggleButton _button = null;
    
    
    /**
     * called when the card is shown..
     */
    public abstract void prepareToShow();
    /**
     * called when the card is hidden...
     */
    public abstract void prepareToHide();

    
    /**
     * Defines if the card can be used when the Controller is starting up...
     */
    public static boolean allowAccessOnStartup() { return true; }
    
    /**
     * Defines if the card can be used when the Controller is shutting down...
     */
    public static boolean allowAccessOnShutdown() { return true; }
    
    
    /**
     * provides the popup title, as a panel, to be shown for the card...
     */
    public JPanel getTitlePanel() {
        // The panel is built once, so the title and icon are read only on the first call.
        if(this._titlePanel == null) {
            this._titlePanel = new JPanel( new BorderLayout() );
            
            // The leading space keeps the text away from the icon.
            JLabel l = new JLabel(" "+this.getCardTitle(), this.getIcon(), JLabel.LEFT );
            Font f = l.getFont().deriveFont( 20f );
            l.setFont( f );
            l.setForeground( Color.WHITE );
            
            this._titlePanel.setBackground( new Color( 20, 20, 192) );
            this._titlePanel.setOpaque( true );
            this._titlePanel.add( BorderLayout.CENTER, l );
        }
        return this._titlePanel;
    }
    
    /**
     * get the Button that will be used to control navigation to this card..
     * If you want to OVERRIDE what the button does when pressed you should do it 
     * on the return value from this call...
     */
    public JToggleButton getToggleButton() {
        // Cached so listeners added to the returned button stay with every later call. The text
        // comes from getTitle, not getCardTitle.
        if(this._button == null ) {
            this._button = new JToggleButton(this.getTitle(), this.getIcon());
        }
        return this._button;
    }
    
    /**
     * gets the title of the card as it is displayed in the card itself.
     */
    public String getCardTitle() {
        // Subclasses can override this so the card's heading differs from its navigation button
        // text.
        return this.getTitle();
    }
    
    
}
