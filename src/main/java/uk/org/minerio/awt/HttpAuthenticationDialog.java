package uk.org.minerio.awt;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Modal dialog that asks for a user name and password, with the realm shown as its title.
 * getPasswordAuthentication centres it, sets a shared waiting flag, pauses briefly and shows it,
 * blocking until it is disposed. It returns "user:pw" joined with a colon, or null when cancelled.
 * OK, or Enter in either field, clears the cancelled flag before disposing, while Cancel and
 * Escape just dispose. Captions come from static strings set by the setTranslationFor methods and
 * are read when each dialog is built, so they must be set before construction.
 */
public class HttpAuthenticationDialog extends Dialog {
    /**
     * Static captions shared by all dialogs. A change affects only dialogs built afterwards.
     */
    private static String username = "Username";
    private static String password = "Password";
    private static String ok = "OK";
    private static String cancel = "Cancel";

    /**
     * Fixed width. The height comes from pack.
     */
    private static final int width = 240;

    /**
     * Shared by all instances. It is true from the start of getPasswordAuthentication until the
     * dialog closes.
     */
    private static boolean waitingForInput;
    
    private final TextField userField = new TextField();
    private final TextField passField = new TextField();

    /**
     * Starts true, so any close other than OK or Enter returns null.
     */
    private boolean cancelled = true;
    
    public HttpAuthenticationDialog(Frame owner, String realm) {
        // Modal, which is what makes setVisible block until the dialog is disposed.
        super(owner, realm, true);
        
        Panel buttons = new Panel(new FlowLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        setResizable(false);
        setLayout(new GridBagLayout());

        // REMAINDER with horizontal fill puts each label, field and the button row on its own
        // full-width row.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        Label userLabel = new Label(username);
        add(userLabel, gbc);
        add(userField, gbc);

        Label passLabel = new Label(password);
        add(passLabel, gbc);
        add(passField, gbc);
        
        add(buttons, gbc);


        Button okButton = new Button(ok);
        buttons.add(okButton);

        Button cancelButton = new Button(cancel);
        buttons.add(cancelButton);

        passField.setEchoChar('*');

        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = false;
                dispose();
            }
        });

        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Shared by both fields, so Enter or Escape works from either one.
        KeyListener keyListener = new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
                    dispose();
                }
                else if (e.getKeyCode()==KeyEvent.VK_ENTER) {
                    cancelled = false;
                    dispose();
                }
            }
            
        };
        userField.addKeyListener(keyListener);
        passField.addKeyListener(keyListener);

        // Packs for the natural height, then overrides the width.
        pack();

        setSize(width, getSize().height);
    }

    public static void setTranslationForUsername(String translation) {
        username = translation;
    }

    public static void setTranslationForPassword(String translation) {
        password = translation;
    }

    public static void setTranslationForOK(String translation) {
        ok = translation;
    }

    public static void setTranslationForCancel(String translation) {
        cancel = translation;
    }

    static boolean isWaitingForInput() {
        return waitingForInput;
    }

    /**
     * Example: typing "user" and "pw" then OK returns "user:pw".
     */
    @Nullable
    public String getPasswordAuthentication() {
        setLocationRelativeTo(null); // centre on screen

        waitingForInput = true;

        // short pause so that other threads can see the dialog is about to open
        // before it is shown
        try {
            Thread.sleep(260);
        }
        catch (InterruptedException ex) {
            // An interrupt is only logged, and the dialog still opens.
            Logger.getLogger(this.getClass()).error("", ex);
        }

        // Blocks here until one of the handlers disposes the dialog.
        setVisible(true);

        // Cleared only after the modal dialog has closed.
        waitingForInput = false;
        
        return cancelled ? null : userField.getText() + ":" + passField.getText();
    }
}
