package uk.org.minerio.swing;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * A dialog that closes on Escape and on the window's close box. Escape is handled as a close
 * request from the window system, so a subclass's own close operation and window listeners apply
 * to both.
 */
public class CloseableDialog extends JDialog
{
    private static final String CLOSE_ACTION = "CloseableDialog.close";

    public CloseableDialog()
    {
        super();
        init();
    }

    public CloseableDialog(Frame owner)
    {
        super(owner);
        init();
    }

    public CloseableDialog(Frame owner, boolean modal)
    {
        super(owner, modal);
        init();
    }

    public CloseableDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal);
        init();
    }

    private void init()
    {
        // A subclass may change this after construction. Escape follows the setting in force then,
        // because it sends the same close request.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus, unless that child
        // binds Escape itself.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), CLOSE_ACTION);
        getRootPane().getActionMap().put(CLOSE_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                dispatchEvent(new WindowEvent(CloseableDialog.this, WindowEvent.WINDOW_CLOSING));
            }
        });
    }
}
