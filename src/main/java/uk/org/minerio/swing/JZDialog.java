/*
 * Abstract dialog that places the subclass's main panel in the centre and a status bar below it.
 * The status bar's on-top toggle drives setAlwaysOnTop through OnTopSelectionListener, and closing
 * the window calls tidyOnClose. Layout runs in the constructor, so getMainPanel is called before
 * subclass fields are initialised and must build its panel without them.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.common.JStatusBar;

/**
 * A dialog with a main panel and a status bar whose toggle button keeps
 * the dialog on top of other windows.
 * 
 * 
 */
public abstract class JZDialog extends CloseableDialog {

    private JStatusBar _statusBar;


    private OnTopSelectionListener _onTopSelectionListener;


    public JZDialog(Frame owner) {
        super(owner);
        init();
    }

    public void setOnTop(boolean aot) {
        // The toggle fires its item listener only when its state changes; the direct setToTop call
        // applies the value either way.
        getStatusBar().getOnTopToggleButton().setSelected(aot);
        setToTop(aot);
    }

    public abstract JComponent getMainPanel();
    
    public abstract void tidyOnClose();
    
    private void setToTop(boolean b) {
        try {
            // A SecurityException is logged, and the dialog's on-top state is left as it was.
            setAlwaysOnTop(b);
        } catch (SecurityException ex) {
            Logger.getLogger(getClass()).error("", ex);
        }
    }
    
    private void init() {
        initLayout();

        initListeners();
    }

    private void initListeners() {
        addWindowListener(new DialogWindowListener());
    }

    private void initLayout() {
        getContentPane().add(getMainPanel(), BorderLayout.CENTER);
        getContentPane().add(getStatusBar(), BorderLayout.SOUTH);
    }
    
    private JStatusBar getStatusBar() {
        if(_statusBar == null) {
            synchronized(this) {
                _statusBar = new JStatusBar();
                // The listener is attached once, when the status bar is first created.
                _statusBar.getOnTopToggleButton().addItemListener(getOnTopSelectionListener());
            }
        }
        return _statusBar;
    }

    private OnTopSelectionListener getOnTopSelectionListener() {
        if (_onTopSelectionListener == null) {
            _onTopSelectionListener = new OnTopSelectionListener();
        }
        return _onTopSelectionListener;
    }

    private class OnTopSelectionListener implements ItemListener
	{
        public void itemStateChanged(ItemEvent e) {
            // Deselection passes false, so the dialog stops staying on top.
            setToTop(e.getStateChange() == ItemEvent.SELECTED);
        }
	}

    private class DialogWindowListener extends WindowAdapter {

        public void windowActivated(WindowEvent arg0) {
        }

        public void windowOpened(WindowEvent arg0) {
        }

        public void windowClosing(WindowEvent arg0) {
            // Called when the user asks to close the window, before windowClosed.
            tidyOnClose();
        }

        public void windowClosed(WindowEvent arg0) {
        }
    }
}
