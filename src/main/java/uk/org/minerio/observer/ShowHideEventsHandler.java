/*
 * Adds or removes the events tab when the show/hide events button changes state, and enables the
 * next and previous event buttons only while that button is selected.
 */
package uk.org.minerio.observer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Shows/hides the events tab.
 * 
 */
final class ShowHideEventsHandler implements ItemListener {
	private final MineRioObserVer mineRioObserVer;

	ShowHideEventsHandler(final MineRioObserVer mineRioObserVer) {
		this.mineRioObserVer = mineRioObserVer;
	}

	public void itemStateChanged(final ItemEvent e) {
		if (mineRioObserVer.showHideEventsButton.isSelected()) {
			// Inserted at index 1 and selected, then given the current control set and viewer.
			mineRioObserVer.tabbedPane.get().insertTab(MineRioObserVer.EVENTS_TAB, null, mineRioObserVer.getJEventDBPanel(), null, 1);
			mineRioObserVer.tabbedPane.get().setSelectedComponent(mineRioObserVer.getJEventDBPanel());
			mineRioObserVer.getJEventDBPanel().setControlSet(mineRioObserVer.getControlSet());
			mineRioObserVer.getJEventDBPanel().setJViewer(mineRioObserVer.getJViewer());
		} else {
			// The control set is cleared first, then tab 0 is selected before the panel is
			// removed, so the selection has moved off the events tab when the tab goes.
			mineRioObserVer.getJEventDBPanel().setControlSet(null);
			mineRioObserVer.tabbedPane.get().setSelectedIndex(0);
			mineRioObserVer.tabbedPane.get().remove(mineRioObserVer.getJEventDBPanel());
		}
		mineRioObserVer.gotoNextEventButton.setEnabled(mineRioObserVer.showHideEventsButton.isSelected());
		mineRioObserVer.gotoPreviousEventButton.setEnabled(mineRioObserVer.showHideEventsButton.isSelected());
	}
}
