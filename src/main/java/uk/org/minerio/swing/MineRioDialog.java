/*
 * Wraps a JDialog that is built fresh on each show and disposed on each hide, so that toggling the
 * status bar's on-top button can rebuild it under a different owner. Subclasses supply the centre
 * panel through getPanel, and the wrapper adds a shared status bar at the bottom. On each show it
 * restores the last bounds, or packs when none are remembered. Window events from the current
 * JDialog pass through an inner adaptor, which re-sources them to this wrapper and re-fires them
 * later on the event thread to listeners registered with addWindowListener. While an on-top
 * rebuild is under way, a switch flag stops the closing and closed events of the discarded dialog
 * from reaching those listeners or hiding the wrapper again.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.swing.common.JStatusBar;

/**
 * A dialog class which implements 'always on top' behaviour.
 *
 */
public abstract class MineRioDialog {

    /**
     * Null before the first show and replaced on every show; after a hide it still points at the
     * disposed dialog, whose isVisible then reports false.
     */
    private JDialog _myDialog;
    /**
     * Owner used only when the dialog is shown on top; getParent fills it with the unparented
     * frame when it is null.
     */
    private Window _parent;
    private String _title = "";
    private boolean _modal;
    /**
     * Created on first use and reused by every rebuilt dialog, so the selection of its toggle
     * button carries the on-top state from one show to the next.
     */
    private JStatusBar _statusBar;
    private OnTopSelectionListener _onTopSelectionListener;
    /**
     * Bounds saved on hide or given through setBounds; null means the next show packs instead.
     */
    private Rectangle _rectangle;
    /**
     * True from an on-top toggle until the queued reset runs; the window adaptor drops closing and
     * closed events while it is set.
     */
    private boolean _onTopSwitch;
    private MineRioDialogWindowAdaptor _windowAdaptor;
    private EventListenerList _listenerList;
    /**
     * Copied onto each new JDialog at show time, so a change takes effect only on the next show.
     */
    private int _onCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE;

    public MineRioDialog() throws HeadlessException {
    }

    public MineRioDialog(Frame owner) {
        _parent = owner;
    }

    public MineRioDialog(Frame owner, String title) {
        _parent = owner;
        _title = title;
    }

    public MineRioDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        _parent = owner;
        _title = title;
        _modal = modal;
    }

    public MineRioDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        _parent = owner;
        _title = title;
        _modal = modal;
    }

    public abstract JPanel getPanel();

    /**
     * Listeners are kept on the wrapper rather than on the JDialog, so they survive each rebuild;
     * they are reached only through the fire methods.
     */
    public final void addWindowListener(WindowListener l) {
        getListenerList().add(WindowListener.class, l);
    }

    /**
     * The on-top state exists only as the toggle button's selection; reading it creates the status
     * bar if needed.
     */
    public final boolean isAlwaysOnTop() {
        return getStatusBar().getOnTopToggleButton().isSelected();
    }

    /**
     * While a dialog is showing, a change of selection fires the on-top listener, which rebuilds
     * the dialog under the matching owner; while hidden, the value is only read at the next show.
     */
    public final void setAlwaysOnTop(boolean aot) {
        getStatusBar().getOnTopToggleButton().setSelected(aot);
    }

    /**
     * Disposes without saving bounds or detaching the on-top listener; setVisible(false) does both
     * before calling this.
     */
    public final void dispose() {
        if(_myDialog != null) {
            _myDialog.dispose();
        }
    }

    /**
     * False before the first show and after any dispose.
     */
    public final boolean isVisible() {
        boolean retBool = false;
        if(_myDialog != null) {
            retBool = _myDialog.isVisible();
        }
        return retBool;
    }

    public final void setDefaultCloseOperation(int oco) {
        _onCloseOperation = oco;
    }


    /**
     * Showing always builds a new JDialog: the old one is disposed, and a new one is created with
     * the owner chosen by the on-top state, then filled, sized and shown. For a modal dialog the
     * final setVisible(true) blocks until the dialog closes. Hiding detaches the on-top listener,
     * saves the bounds and disposes; hiding while already hidden does nothing.
     */
    public void setVisible(boolean visible) throws HeadlessException {
        if(visible != isVisible()) {//Ignore this if state isn't changing.
            if(visible) {
                if(_myDialog != null) {
                    dispose();
                }

                // Always-on-top dialogs are owned by the parent window. Only a Frame or Dialog
                // parent is handled here.
                if(isAlwaysOnTop()) {//Use JFrame parent
                    if(getParent() instanceof Frame) {
                        _myDialog = new JDialog((Frame)getParent(), _title, _modal, null);
                        _myDialog.addWindowListener(getWindowAdaptor());
                    } else if(getParent() instanceof Dialog) {
                        _myDialog = new JDialog((Dialog)getParent(), _title, _modal, null);
                        _myDialog.addWindowListener(getWindowAdaptor());
                    }

                } else {//Use unparanetd JFrame
                    // Not on top: owned by the frame from getUnParentedFrame rather than by the
                    // stored parent.
                    _myDialog = new JDialog(getUnParentedFrame(), _title, _modal, null);
                    _myDialog.addWindowListener(getWindowAdaptor());
                }
                // Contents are added before sizing, so pack sees the real preferred size.
                createDialogContents(_myDialog);
                // Saved bounds take priority over pack; e.g. a dialog hidden at 400x300 reopens at
                // 400x300 in the same position.
                if(_rectangle != null) {
                    _myDialog.setBounds(_rectangle);
                    _myDialog.setSize(_rectangle.width, _rectangle.height);
                } else {
                    _myDialog.pack();
                }

                _myDialog.setDefaultCloseOperation(_onCloseOperation);
                _myDialog.setVisible(true);
            } else if(_myDialog != null) {
                // Detached before disposal; otherwise a toggle while hidden would still see a
                // non-null dialog and start a rebuild. createDialogContents attaches it again on
                // the next show.
                getStatusBar().getOnTopToggleButton().removeItemListener(getOnTopSelectionListener());
                // Saved so the next show, including an on-top rebuild, reopens with the same
                // position and size.
                _rectangle = _myDialog.getBounds();
                dispose();
            }
        } else if(visible) {//if we're already visible just move us to the front
            // Reached only when the dialog is already showing, so _myDialog is non-null here.
            _myDialog.toFront();
        }
    }

    private static JFrame getUnParentedFrame() {
        return MineRioBrandingHelper.getApplicationIconJFrame();
    }

    /**
     * Never returns null: a missing owner is replaced by the unparented frame and kept.
     */
    public final Window getParent() {
        if(_parent == null) {
            _parent = getUnParentedFrame();
        }
        return _parent;
    }

    public final void setParent(Window parent) {
        _parent = parent;
    }

    public final String getTitle() {
        return _title;
    }

    public final void setTitle(String title) {
        _title = title;
    }

    /**
     * The status bar goes SOUTH and the subclass panel CENTER; a null panel is logged, and the
     * dialog then shows only the status bar. The listener attached here is removed again in
     * setVisible(false).
     */
    private void createDialogContents(JDialog d) {
        JPanel mainPanel = new JPanel(new BorderLayout());
        getStatusBar().getOnTopToggleButton().addItemListener(getOnTopSelectionListener());
        mainPanel.add(getStatusBar(), BorderLayout.SOUTH);
        JPanel delegatePanel = getPanel();
        if(delegatePanel != null) {
            mainPanel.add(delegatePanel, BorderLayout.CENTER);
        } else {
            String error = "Failed to get delegatePanel for dialog: " + this.getClass().getName();
            Logger.getLogger(getClass()).error(error);
        }
        d.setLayout(new BorderLayout());
        d.add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Built once per wrapper; the same instance is added to each new dialog.
     */
    public final JStatusBar getStatusBar() {
        if(_statusBar == null) {
            synchronized (this) {
                _statusBar = new JStatusBar();
            }
        }
        return _statusBar;
    }

    private OnTopSelectionListener getOnTopSelectionListener() {
        if(_onTopSelectionListener == null) {
            _onTopSelectionListener = new OnTopSelectionListener();
        }
        return _onTopSelectionListener;
    }

    /**
     * While a dialog exists, its own bounds are reported; otherwise the saved or set rectangle,
     * which may be null.
     */
    public final Rectangle getBounds() {
        Rectangle retRect = _rectangle;
        if(_myDialog != null) {
            retRect = _myDialog.getBounds();
        }
        return retRect;
    }

    /**
     * Applies at the next show and does not move a dialog that is showing.
     */
    public final void setBounds(Rectangle rectangle) {
        _rectangle = rectangle;
    }

    /**
     * Null until the first show.
     */
    @Nullable
    protected final JDialog getDialog() {
        return _myDialog;
    }

    private void setOnTopSwitch(boolean ots) {
        _onTopSwitch = ots;
    }

    /**
     * Lets subclasses tell a rebuild apart from a user close.
     */
    protected final boolean isOnTopSwitch() {
        return _onTopSwitch;
    }

    private MineRioDialogWindowAdaptor getWindowAdaptor() {
        if(_windowAdaptor == null) {
            _windowAdaptor = new MineRioDialogWindowAdaptor();
        }
        return _windowAdaptor;
    }

    private EventListenerList getListenerList() {
        if(_listenerList == null) {
            _listenerList = new EventListenerList();
        }
        return _listenerList;
    }

    /**
     * Runs on each selection change of the on-top button while it is attached. The work is queued,
     * so it runs after the item event completes: hide, then show again, with the switch held true
     * so that the old dialog's close events are ignored.
     */
    private final class OnTopSelectionListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            if(getDialog() != null) {
                setOnTopSwitch(true);

                // Recreate the dialog so it picks up the new parent
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding saves the bounds, so the rebuilt dialog appears where the old one
                        // was.
                        MineRioDialog.this.setVisible(false);
                        // Cleared by a later event queued behind the close events of the old
                        // dialog, so it also runs while a modal show blocks.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                MineRioDialog.this.setOnTopSwitch(false);
                            }
                        });
                        // Reads isAlwaysOnTop again, which now holds the new selection, to choose
                        // the owner.
                        MineRioDialog.this.setVisible(true);
                    }
                });

            }
        }
    }

    /**
     * Delivery is queued on the event thread, so listeners run after the originating handler
     * returns. The list is a flat array of class and listener pairs, so stepping by two from
     * length-2 visits each class slot; e.g. two listeners give length 4 and indices 2 then 0.
     */
    protected final void fireWindowOpened(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowOpened(e);
                    }
                }
            }
        });
    }

    /**
     * Public, so callers can also push a closing event; uses the same queued walk over pairs as
     * fireWindowOpened.
     */
    public final void fireWindowClosing(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowClosing(e);
                    }
                }
            }
        });
    }

    /**
     * Same queued pair walk; the adaptor calls it only when the switch is not set.
     */
    public final void fireWindowClosed(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowClosed(e);
                    }
                }
            }
        });
    }

    /**
     * Same queued pair walk as the other fire methods.
     */
    public final void fireWindowIconified(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowIconified(e);
                    }
                }
            }
        });
    }

    public final void fireWindowDeiconified(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowDeiconified(e);
                    }
                }
            }
        });
    }

    /**
     * Same queued pair walk as the other fire methods.
     */
    public final void fireWindowActivated(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowActivated(e);
                    }
                }
            }
        });
    }

    public final void fireWindowDeactivated(final WindowEvent e) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Guaranteed to return a non-null array
                Object[] listeners = getListenerList().getListenerList();
                // Process the listeners last to first, notifying
                // those that are interested in this event
                for (int i = listeners.length-2; i>=0; i-=2) {
                    if (listeners[i]==WindowListener.class) {
                        ((WindowListener)listeners[i+1]).windowDeactivated(e);
                    }
                }
            }
        });
    }

    /**
     * Attached to each new JDialog. Each handler overwrites the event's source with the wrapper,
     * so listeners see the MineRioDialog rather than the JDialog it currently uses.
     */
    private final class MineRioDialogWindowAdaptor implements WindowListener {

        @Override
        public void windowOpened(WindowEvent e) {
            e.setSource(MineRioDialog.this);
            MineRioDialog.this.fireWindowOpened(e);
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // During an on-top rebuild the old dialog's closing is not a user close, so it is
            // neither hidden again nor reported.
            if(!isOnTopSwitch()) {
                e.setSource(MineRioDialog.this);
                // A user close hides through the wrapper, which saves the bounds and detaches the
                // listener, before listeners are told.
                MineRioDialog.this.setVisible(false);
                MineRioDialog.this.fireWindowClosing(e);
            }
        }

        @Override
        public void windowClosed(WindowEvent e) {
            // Skipped during a rebuild for the same reason as windowClosing.
            if(!isOnTopSwitch()) {
                e.setSource(MineRioDialog.this);
                MineRioDialog.this.fireWindowClosed(e);
            }
        }

        @Override
        public void windowIconified(WindowEvent e) {
            e.setSource(MineRioDialog.this);
            MineRioDialog.this.fireWindowIconified(e);
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
            e.setSource(MineRioDialog.this);
            MineRioDialog.this.fireWindowDeiconified(e);
        }

        @Override
        public void windowActivated(WindowEvent e) {
            e.setSource(MineRioDialog.this);
            MineRioDialog.this.fireWindowActivated(e);
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            e.setSource(MineRioDialog.this);
            MineRioDialog.this.fireWindowDeactivated(e);
        }

    }

}
