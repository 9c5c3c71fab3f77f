package uk.org.minerio.swing.common;

import java.util.EventListener;

/**
 * 
 * Listener for MineRioCards -> listens for which Card is currently being shown...
 */
public interface MineRioCardsListener extends EventListener {
    
    /**
     * called when the card is shown...
     */
    public void cardShown(MineRioCard card);
    /**
     * called when the card is hidden...
     */
    public void cardHidden(MineRioCard card);
    
}
