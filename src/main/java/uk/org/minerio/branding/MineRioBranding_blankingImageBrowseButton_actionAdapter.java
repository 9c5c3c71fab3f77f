/*
 * Forwards each ActionEvent unchanged to one handler method of the MineRioBranding form given at
 * construction.
 */
package uk.org.minerio.branding;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes the blankingImageBrowseButton button's action on to MineRioBranding.blankingImageBrowseButton_actionPerformed.
 */
class MineRioBranding_blankingImageBrowseButton_actionAdapter implements ActionListener {
    /**
     * The form that receives each event; fixed when the adapter is built.
     */
    private final MineRioBranding adaptee;

    MineRioBranding_blankingImageBrowseButton_actionAdapter(MineRioBranding adaptee) {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adaptee.blankingImageBrowseButton_actionPerformed(e);
    }
}
