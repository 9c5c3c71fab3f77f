package uk.org.minerio.swing.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * A button drawn as a hyperlink (underlined blue text, no border) that runs an action when
 * clicked.
 */
public class HyperButton extends JButton {

    public HyperButton(String text, final Runnable action) {
        // The text is wrapped in HTML, so any markup in it is rendered, not shown literally.
        super("<html><u>" + text + "</u></html>");
        setForeground(Color.blue);
        setBorderPainted(false);
        // With no border or background drawn, only the underlined text shows, like a link.
        setContentAreaFilled(false);
        setFocusPainted(false);
        setOpaque(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }
}
