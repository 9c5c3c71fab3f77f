package uk.org.minerio.swing;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.jetbrains.annotations.Nullable;

/**
 * A special button group with the ability to set a given button to be selected.
 */
public final class JButtonGroup extends ButtonGroup {
	/**
	 * Kept alongside ButtonGroup's model selection so callers get the button, not just its model.
	 */
	private AbstractButton _selectedButton;
	private EventListenerList _listenerList;
	private ButtonChangeListener _localChangeListener;

	private ButtonChangeListener getLocalChangeListener() {
		if (_localChangeListener == null) {
			_localChangeListener = new ButtonChangeListener();
		}
		return _localChangeListener;
	}

	/**
	 * Adds the button to the group, if not already in the group.
	 * 
	 * @param button
	 *            the Button to be added
	 */
	public void add(@SuppressWarnings("hiding") final AbstractButton button) {
		// Skips null and duplicates, so the change listener is never attached twice.
		if (button == null || buttons.contains(button)) {
			return;
		}
		super.add(button);
		// A button already selected when added can become the group selection, so it is recorded
		// and announced.
		if (getSelection() == button.getModel()) {
			_selectedButton = button;
			fireChangeEvent();
		}
		button.addChangeListener(getLocalChangeListener());
	}

	public void add(final AbstractButton[] buttons) {
		if (buttons == null) {
			return;
		}
		for (AbstractButton button : buttons) {
			add(button);
		}
	}

	/**
	 * Removes the button from the group.
	 * 
	 * @param button
	 *            the Button to be removed.
	 */
	public void remove(@SuppressWarnings("hiding") final AbstractButton button) {
		if (button == null) {
			return;
		}
		// Cleared first so getSelected never returns a button outside the group.
		if (_selectedButton == button) {
			_selectedButton = null;
		}
		super.remove(button);
		button.removeChangeListener(getLocalChangeListener());
	}

	public void remove(final AbstractButton[] buttons) {
		if (buttons == null) {
			return;
		}
		for (AbstractButton button : buttons) {
			remove(button);
		}

	}

	/**
	 * Sets the selected value for the button. Only one button in the group may be selected at a time.
	 * 
	 * @param aButton
	 *            the button
	 * @param selected
	 *            true if this button is to be selected, otherwise false
	 */
	public void setSelected(final AbstractButton aButton, final boolean selected) {
		if (aButton == null) {
			return;
		}
		setSelected(aButton.getModel(), selected);
	}

	/**
	 * Sets the selected value for the ButtonModel. Only one button in the group may be selected at a time.
	 */
	@Override
	public void setSelected(final ButtonModel aModel, final boolean selected) {
		// An unknown model gives null, which contains rejects, so foreign models are ignored.
		AbstractButton button = getButton(aModel);
		if (buttons.contains(button)) {
			super.setSelected(aModel, selected);
			// Records the button only when its model is now the group's selection.
			if (getSelection() == button.getModel()) {
				_selectedButton = button;
			}
		}
	}

	/**
	 * Returns the button with the specified <code>ButtonModel</code>.
	 */
	@Nullable
	public AbstractButton getButton(final ButtonModel aModel) {
		for (AbstractButton button : buttons) {
			if (button.getModel() == aModel) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Returns the selected button.
	 * 
	 * @return the selected button
	 */
	public AbstractButton getSelected() {
		return _selectedButton;
	}

	/**
	 * Clears the selection, so no button in the group is selected.
	 */
	@Override
	public void clearSelection() {
		super.clearSelection();
		_selectedButton = null;
		getLocalChangeListener().lastSelectedButton = null;
	}

	/**
	 * Returns whether a button is selected.
	 * 
	 * @param aButton
	 *            button
	 * @return true if the button is selected
	 */
	public boolean isSelected(final AbstractButton aButton) {
		return aButton == _selectedButton;
	}

	/**
	 * Returns whether a button is contained in the group.
	 * 
	 * @param aButton
	 *            button
	 * @return true if this group contains the button
	 */
	public boolean contains(final AbstractButton aButton) {
		return buttons.contains(aButton);
	}

	private EventListenerList getEventListenerList() {
		if (_listenerList == null) {
			_listenerList = new EventListenerList();
		}
		return _listenerList;
	}

	/**
	 * Adds the specified listener in the button group.
	 * 
	 * @param l
	 *            the ChangeListener that will be added
	 */
	public void addChangeListener(final ChangeListener l) {
		getEventListenerList().add(ChangeListener.class, l);
	}

	/**
	 * Sends a ChangeEvent, whose source is the selected button. This method is called every time the state of the group
	 * is changed.
	 */
	protected void fireChangeEvent() {
		Object[] listeners = getEventListenerList().getListenerList();
		ChangeEvent changeEvent = null;
		// The array holds pairs of class and listener. Walking backwards notifies the most
		// recently added listener first, and the event is built only if a listener exists.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(_selectedButton);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}

	// Only to handle ChangeEvents from buttons in this group.
	private final class ButtonChangeListener implements ChangeListener {
		/**
		 * Remembers the last reported button, so repeated change events (pressed, armed, rollover)
		 * from an already selected button fire only once.
		 */
		AbstractButton lastSelectedButton;

		public void stateChanged(final ChangeEvent e) {
			if (e.getSource() != lastSelectedButton && ((AbstractButton) e.getSource()).isSelected()) {
				fireChangeEvent();
				lastSelectedButton = (AbstractButton) e.getSource();
			}
		}
	}
}
