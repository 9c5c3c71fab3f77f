/*
 * Forwards each ActionEvent unchanged to one handler method of the MineRioBranding form given at
 * construction.
 */
package uk.org.minerio.branding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the browseButton button's action on to MineRioBranding.browseButton_actionPerformed.
 */
class MineRioBranding_browseButton_actionAdapter implements ActionListener {
    /**
     * The form that receives each event; fixed when built.
     */
    private final MineRioBranding adaptee;

    MineRioBranding_browseButton_actionAdapter(MineRioBranding adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.browseButton_actionPerformed(e);
    }
}
