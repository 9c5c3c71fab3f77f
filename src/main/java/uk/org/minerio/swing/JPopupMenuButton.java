package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A button that shows its popup menu just below itself when it is pressed.
 */
public class JPopupMenuButton extends JButton {

	private JPopupMenu popupMenu;

	public JPopupMenuButton() {
		super();
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (popupMenu != null) {
					// A y offset of the button's height puts the menu's top at the button's bottom
					// edge. With no menu set, pressing does nothing.
					popupMenu.show(JPopupMenuButton.this, 0, getHeight());
				}
			}
		});
	}

	public void setPopupMenu(JPopupMenu popupMenu) {
		this.popupMenu = popupMenu;
	}
}
