/*
 * Provides the Swing front end for ErrorTracker: an error icon, hidden at first, that opens a
 * modal dialog for the recorded exceptions when clicked. The labels, text area and buttons are
 * created once and held in fields, while showExceptions builds a new dialog around them on each
 * opening and re-wires their listeners. The dialog steps through the tracker's exceptions by
 * index, takes a user comment, and sends the current exception through ErrorTracker.submit on a
 * Worker, marking it as sent on success. Clear empties the tracker's map and closes the dialog.
 * Any edit to the comment text asks the model whether Send should be enabled.
 */
package uk.org.minerio.swing.common;

import fj.data.Option;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.CloseableDialog;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.Worker;

public final class ErrorTrackerUI {

    /**
     * Starts hidden; a click on it opens the error dialog.
     */
    public EDT<JLabel> icon = EDT.create(new JLabel(new ImageIcon(ErrorTrackerUI.class.getResource("fatalError.png"))));

    private final ErrorTracker errorTracker;

    /**
     * These components are shared by every dialog showExceptions builds, and a Swing component has
     * only one parent, so each opening moves them into the new dialog.
     */
    final JLabel xOfY = new JLabel(ErrorTracker.NO_ERRORS_TO_REPORT);
    final JLabel error = new JLabel();
    final JLabel label = new JLabel();
    final JButton send = new JButton(ErrorTracker.SEND);
    final JTextArea textArea = new JTextArea(8, 60);
    final JButton clear = new JButton(ErrorTracker.CLEAR);
    final Model model;
    /**
     * Kept so each opening can remove the previous listener before adding a new one; otherwise
     * every opening would add another, and one click would send the same report several times. On
     * the first opening it is null, which removes nothing.
     */
    private ActionListener sendListener;
    private ActionListener clearListener;

    public ErrorTrackerUI(ErrorTracker errorTracker) {
        this.errorTracker = errorTracker;
        JComponent iconComponent = icon.get();
        iconComponent.setVisible(false);
        iconComponent.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showExceptions();
            }
        });
        error.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.lightGray), BorderFactory.createEmptyBorder(1, 1, 1, 1)));

        model = new Model(errorTracker);

        // Every insert, removal or attribute change in the comment re-checks whether Send should
        // be enabled.
        textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                model.enableOrDisableSend();
            }

            public void removeUpdate(DocumentEvent e) {
                model.enableOrDisableSend();
            }

            public void changedUpdate(DocumentEvent e) {
                model.enableOrDisableSend();
            }
        });
    }

    public void showExceptions() {
        // Wrapped in invokeLater so it can be called from any thread; the arrow buttons are fields
        // of this Runnable, so each opening gets new ones.
        SwingUtilities.invokeLater(new Runnable() {

            final JButton left = new JButton("<-");
            final JButton right = new JButton("->");
            EDT<Void> dummy = EDT.create((Void)null);

            public void run() {
                // Modal, so setVisible(true) at the end blocks until the dialog is closed.
                final JDialog dialog = new CloseableDialog(errorTracker.frame, ErrorTracker.AN_INTERNAL_ERROR_OCCURRED, true);
                dialog.getContentPane().setLayout(new MigLayout(new LC().fillX().fillY()));

                JPanel navigation = new JPanel(new MigLayout(new LC().fill()));
                navigation.add(left);
                navigation.add(xOfY);
                navigation.add(right);
                dialog.getContentPane().add(navigation, "wrap");

                JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
                dialog.getContentPane().add(tabbedPane, "wrap, grow");

                JPanel commentTab = new JPanel(new MigLayout("fill"));
                commentTab.add(new JLabel(Common.ERROR + ":"), "wrap");
                commentTab.add(error, "growx, wrap");
                JLabel what = new JLabel(ErrorTracker.WHAT_WERE_YOU_DOING_AT_THE_TIME_OR_ANY_OTHER_USEFUL_INFORMATION);
                commentTab.add(what, "wrap");
                commentTab.add(new JScrollPane(textArea), "growx, growy");
                // The comment box can be edited only when at least one exception has been
                // recorded.
                textArea.setEditable(!errorTracker.exceptions.isEmpty());
                tabbedPane.add(Common.COMMENTS, commentTab);

                JPanel detailTab = new JPanel(new MigLayout());

                // Each opening starts at the first recorded exception.
                model.setExceptionNumber(0);

                left.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Clamped at the first entry, so pressing left at index 0 stays at 0.
                        model.setExceptionNumber(Math.max(0, model.currentIndex - 1));
                    }
                });
                right.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {

                        // Clamped at the last entry: with three exceptions, pressing right at
                        // index 2 gives min(2, 3) = 2.
                        model.setExceptionNumber(Math.min(errorTracker.exceptions.size() - 1, model.currentIndex + 1));
                    }
                });
                label.setBackground(Color.white);
                label.setOpaque(true);
                JScrollPane scrollPane = new JScrollPane(label);
                scrollPane.setMaximumSize(new Dimension(600, 250));
                scrollPane.setPreferredSize(scrollPane.getMaximumSize());
                detailTab.add(scrollPane);
                tabbedPane.add(Common.DETAILS, detailTab);

        JPanel south = new JPanel(new MigLayout("insets 10, gapx 10"));

        south.add(send);
        south.add(clear, "wrap");

                // Copies the details label's text to the system clipboard with no ownership
                // callback.
                HyperButton copyToClipboard = new HyperButton(ErrorTracker.COPY_TO_CLIPBOARD, new Runnable() {
            public void run() {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(label.getText()), null);
            }
        });
                south.add(copyToClipboard);

                // Iterating the Option adds a Configure link only when an action was supplied.
                for(Runnable action: errorTracker.configureAction) {
                    HyperButton configure = new HyperButton(ErrorTracker.CONFIGURE, action);
                    south.add(configure);
                }

                send.removeActionListener(sendListener);
                sendListener = new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // The post runs on a background Worker so the dialog stays responsive; the
                        // comment is stored in the model's parameters and also passed to submit.
                        new Worker() {
                            @Override
                            protected void doInBackground() throws Exception {
                                model.parameters.put("UserComment", textArea.getText());
                                Throwable t = model.getCurrentException();
                                if (errorTracker.submit(t, Option.some(textArea.getText()))) {
                                    // Marked as sent only when submit returns true, and the model
                                    // refresh is posted back to the event thread.
                                    errorTracker.exceptions.put(t, true);

                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            model.updated();
                                        }
                                    });
                                }

                            }
                        }.execute();
                    }
                };
                send.addActionListener(sendListener);

                clear.removeActionListener(clearListener);
                clearListener = new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        // Forgets every recorded exception, sent or not, and hides the dialog
                        // before the model is refreshed.
                        errorTracker.exceptions.clear();
                        dialog.setVisible(false);
                        model.updated();
                    }
                };
                clear.addActionListener(clearListener);

                dialog.add(south, "South");

                dialog.pack();
                // Height is capped at three quarters of the screen: on a 1080-pixel screen a
                // packed height of 900 becomes 810, while 700 stays 700.
                dialog.setSize(dialog.getWidth(), (int) Math.min(dialog.getHeight(), Toolkit.getDefaultToolkit().getScreenSize().getHeight() * 3. / 4.));
                dialog.setLocationRelativeTo(errorTracker.frame);
                dialog.setVisible(true);
            }
        });
    }
}
