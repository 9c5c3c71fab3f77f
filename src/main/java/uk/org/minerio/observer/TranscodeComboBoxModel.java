/*
 * Combo box model of transcode profile names that stays in step with the application's profile
 * set. It starts with the two fixed entries and the names present at construction, then follows
 * add, remove and clear notifications.
 */
package uk.org.minerio.observer;

import javax.swing.DefaultComboBoxModel;

import uk.org.minerio.control.TranscodeProfileListener;
import uk.org.minerio.control.TranscodeProfiles;

final class TranscodeComboBoxModel extends DefaultComboBoxModel implements TranscodeProfileListener {
    TranscodeComboBoxModel(MineRioObserVer mineRioObserVer) {
        reset();
        mineRioObserVer.getTranscodeProfiles().addTranscodeProfileListener(this);
        for(String s : mineRioObserVer.getTranscodeProfiles().keySet()) {
            addElement(s);
        }
    }

    /**
     * Leaves only the defaults and no-transcoding entries, in that order; it is used at
     * construction and whenever all profiles are cleared.
     */
    void reset() {
        removeAllElements();
        addElement(TranscodeProfiles.DEFAULTS);
        addElement(TranscodeProfiles.NO_TRANSCODING);
    }

    public void profileAdded(String name, String parameters) {
        addElement(name);
    }

    /**
     * Only names are listed, so a change of parameters needs no update.
     */
    @SuppressWarnings({"RedundantMethodOverride", "UnusedDeclaration"})
    public void profileUpdated(String name, String oldParameters, String newParameters) { }

    public void profileRemoved(String name, String parameters) {
        removeElement(name);
    }

    public void profilesCleared() {
        reset();
    }
}
