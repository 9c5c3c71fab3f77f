/*
 * A modal dialog with two modes: closing an alarm session with a chosen reason and an optional
 * note, or telling the user that another user's session closed their alarm.
 * closeAlarmSession(AlarmSession) puts the controls into close mode, and
 * closeAlarmSession(AlarmAction) puts them into notice mode, locking the note and reason and
 * filling the note from the cache. The Close button runs the EDP requests on a background thread,
 * then disposes the dialog on the event thread. After that it asks the EDP to accept more alarms
 * unless logout was chosen. The _closedByANOther flag ties the modes together by skipping the
 * reason check and the close requests. setEdp must be called before either close method.
 */
package uk.org.minerio.edp2.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

import uk.org.minerio.common.edp.db.cache.AlarmAction;
import uk.org.minerio.common.edp.db.cache.AlarmNote;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.Reason;
import uk.org.minerio.common.edp.db.cache.User;
import uk.org.minerio.common.edp.db.cache.UserSession;
import uk.org.minerio.swing.CloseableDialog;

public class CloseAlarmPanel extends CloseableDialog
{
    /**
     * Loaded during static initialisation; a missing bundle or key throws MissingResourceException
     * there, so the class fails to load.
     */
    static ResourceBundle res = ResourceBundle.getBundle("uk.org.minerio.edp2.client.CloseAlarmPanel");
    
    
    private static final String WARNING_CLOSING_ANOTHER_CALL = res.getString("warningClosingAnotherCall");
    private static final String WARNING_YOUR_CALL_CLOSED_BY_ANOTHER = res.getString("warningYourCallHasBeenClosed"); 
    private static final String OK = res.getString("OK");
    private static final String CANCEL = res.getString("CANCEL");
    private static final String CLOSE_ALARM = res.getString("CloseAlarm");
    private static final String ADD_NOTE = res.getString("AddNote");
    private static final String SCISSORS = res.getString("Scissors");
    private static final String NO_NOTE = res.getString("NoNote");
    
    private JComboBox _reasonCodeComboBox;
    
    private JCheckBox _logoutOnClose;
    
    private JButton _cancelButton;
    private JButton _closeAlarmButton;
    
    private JTextArea _noteTextArea;
    private EventDistributionPoint _edp;
    private AlarmSession _alarmSession;
    
    private JLabel _warningLabel;
    
    private Logger _log;
    
    private CancelButtonActionAdapter _cancelButtonActionAdapter = null;
    private CloseAlarmButtonActionAdapter _closeAlarmButtonActionAdapter = null;
    
    // Used when another client closes our alarm
    private boolean _closedByANOther = false;
    
    /**
     * Builds the dialog and adds all our components
     */
    public CloseAlarmPanel()
    {
        
        // Layout errors are logged and swallowed, so construction always returns. The reason combo
        // stays empty until setEdp is called.
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            Logger.getLogger(getClass()).error("",e);
        }
    }
    
    /**
     * Fills the reason combo from this EDP's cache, so edp must not be null.
     */
    public void setEdp(EventDistributionPoint edp)
    {
        this._edp = edp;
        
        buildReasonCodeList();
    }
    
    public EventDistributionPoint getEdp()
    {
        return _edp;
    }
    
    /**
     * Another session has closed our alarm, so show who closed it and the
     * note they left.
     */
    public int closeAlarmSession(AlarmAction session)
    {
        // Set first so that the Close button handler skips the reason check and the close requests
        // for this notice.
        setClosedByANOther(true);
        String userSessionId = session.getUserSessionId();
        CachedDBTable<UserSession> userSessions = _edp.getCacheManager().getTableFor(UserSession.class);
        UserSession userSession = userSessions.getFromKey(userSessionId);
        
        CachedDBTable<User> users = _edp.getCacheManager().getTableFor(User.class);
        
        // The user is found through the user session's user id, because the action carries only
        // the session id.
        User user = users.getFromKey(userSession.getUserId());
        
        String note = "";
        CachedDBTable<AlarmNote> ant = _edp.getCacheManager().getTableFor(AlarmNote.class);
        
        // note stays "" when there is no note table or no note for the action's note id, which
        // leads to the NO_NOTE text below.
        if (ant != null)
        {
            AlarmNote an = ant.getFromKey(session.getNoteId());
            
            if (an != null)
            {
                note = an.getNote();
            }
            
        }
        
        
        String message = "User ("+user.getUsername()+") ";
        
        // With user op1 and the note "door forced", message becomes "User (op1) " + ADD_NOTE +
        // "\n" + SCISSORS + "\ndoor forced\n" + SCISSORS + "\n".
        if (note != null && note.length() > 0)
        {
            message += ADD_NOTE + "\n" + SCISSORS +"\n"+note+"\n"+SCISSORS+"\n";
        }else
        {
            message += NO_NOTE;
        }
        
        // Showing the warning also disables the logout checkbox, which is why the checkbox is
        // re-enabled after this call.
        this.setWarningLabelVisible(true, WARNING_YOUR_CALL_CLOSED_BY_ANOTHER);
        this.getNoteTextArea().setEditable(false);
        
        this.getNoteTextArea().setText(message);
        
        this.getReasonCodeCombo().setEnabled(false);
        this.getLogoutOnClose().setEnabled(true);
        
        // In notice mode the button reads OK, but it still runs the same Close handler.
        this.getCloseAlarmButton().setText(OK);
        this.getCloseAlarmButton().repaint();
        
        // Positions and shows the dialog only if it is not already showing. Because it is modal,
        // setVisible(true) blocks until the dialog is hidden, and an IllegalStateException from
        // showing it is ignored.
        if (!this.isVisible())
        {
            this.setLocationRelativeTo(this.getParent());
            
            try
            {
                this.setVisible(true);
            } catch (IllegalStateException e)
            {
                
            }
        }
        
        this.repaint();
        
        // Always returns OK_OPTION, whatever the user did.
        int retInt = JOptionPane.OK_OPTION;
        
        return retInt;
    }
    
    /**
     * Shows this dialog so the user can close the given alarm session.
     */
    public int closeAlarmSession(AlarmSession session)
    {
        // Set the local alarm session (so if we get re-used in the same instance
        // Any information is still valid - e.g. Warning messages based on the
        // application being busy or the alarm being for another alarm session)
        this.setAlarmSession(session);
        
        // Placed relative to the parent before showing, in both modes.
        this.setLocationRelativeTo(getParent());
        
        // Clear any note left from a previous use, and undo what
        // closeAlarmSession(AlarmAction) set for a call closed by another user
        this.getNoteTextArea().setText("");
        this.getNoteTextArea().setEditable(true);
        this.getReasonCodeCombo().setEnabled(true);
        this.getCloseAlarmButton().setText(CLOSE_ALARM);
        // Cleared so the Close button requires a reason and sends the close requests.
        setClosedByANOther(false);
        
        // Modal, so this blocks until the dialog is hidden or disposed. Whether the logout
        // checkbox is enabled was decided by setAlarmSession above.
        this.setVisible(true);
        
        // Always returns OK_OPTION; the outcome of the close is reported by the Close handler's
        // own dialogs.
        int retInt = JOptionPane.OK_OPTION;
        
        return retInt;
    }
    
    /**
     * Marks whether another session has closed our alarm.
     */
    private void setClosedByANOther(boolean cbao)
    {
        _closedByANOther = cbao;
    }
    
    private boolean isClosedByANOther()
    {
        return _closedByANOther;
    }
    
    private Logger getLog()
    {
        if (_log == null)
        {
            _log = Logger.getLogger(CloseAlarmPanel.class);
        }
        
        return _log;
    }
    
    /**
     * This builds the reason code list from the cached reason table
     *  
     */
    private void buildReasonCodeList()
    {
        CachedDBTable<Reason>ctr = _edp.getCacheManager().getTableFor(Reason.class);
        Vector<Reason> reasonList = new Vector<Reason>();
        
        // Reasons are appended to the combo in table order. A null or empty table only logs a
        // warning and leaves the combo as it was.
        if (ctr != null && ctr.size() > 0)
        {
            // Skip the reason with id 0, it is the empty entry
            for (int count=0;count<ctr.size();count++)
            {
                Reason r  = ctr.get(count);
                if (r.getReasonId() != 0)
                {
                    reasonList.add(r);
                    getReasonCodeCombo().addItem(r);
                }
            }
            
        }else if (ctr == null)
        {
            getLog().warn("Warning - reason code list is null!");
        }else
        {
            getLog().warn("Warning - reason code list empty!");
        }
        
    }
    
    private AlarmSession getAlarmSession()
    {
        return _alarmSession;
    }
    
    private void setAlarmSession(AlarmSession sess)
    {
        // Shows the warning only when the session is not null and its id differs from the EDP's
        // current alarm session id, including when the EDP has none. For example, EDP "A" and
        // session "B" show the warning and disable logout, while a null session hides it.
        _alarmSession = sess;
        
        boolean showWarning = false;
        
        if (_alarmSession != null)
        {
            if (this._edp.getAlarmSessionId() != null && this._edp.getAlarmSessionId().equals(this._alarmSession.getAlarmSessionId()))
            {
                showWarning = false;
            }else
            {
                showWarning = true;
            }
        } else
        {
            showWarning = false;
        }
        
        // Always the closing-another-call text on this path, replacing any closed-by-another text
        // left from notice mode.
        String message = WARNING_CLOSING_ANOTHER_CALL;
        
        this.setWarningLabelVisible(showWarning, message);
    }
    
    private JComboBox getReasonCodeCombo()
    {
        if (_reasonCodeComboBox == null)
        {
            _reasonCodeComboBox = new JComboBox();
        }
        return _reasonCodeComboBox;
    }
    
    private CloseAlarmButtonActionAdapter getCloseAlarmButtonActionAdapter()
    {
        if (_closeAlarmButtonActionAdapter == null)
        {
            _closeAlarmButtonActionAdapter = new CloseAlarmButtonActionAdapter();
        }
        return _closeAlarmButtonActionAdapter;
    }
    
    private JButton getCloseAlarmButton()
    {
        if (_closeAlarmButton == null)
        {
            _closeAlarmButton = new JButton();
            _closeAlarmButton.setText(CLOSE_ALARM);
            _closeAlarmButton.addActionListener(getCloseAlarmButtonActionAdapter());
        }
        return _closeAlarmButton;
    }
    
    private CancelButtonActionAdapter getCancelButtonActionAdapter()
    {
        if (_cancelButtonActionAdapter == null)
        {
            _cancelButtonActionAdapter = new CancelButtonActionAdapter();
        }
        return _cancelButtonActionAdapter;
    }
    
    private JButton getCancelButton()
    {
        if (_cancelButton == null)
        {
            _cancelButton = new JButton();
            _cancelButton.setText(CANCEL);
            _cancelButton.addActionListener(getCancelButtonActionAdapter());
        }
        return _cancelButton;
    }
    
    private JTextArea getNoteTextArea()
    {
        if (_noteTextArea == null)
        {
            _noteTextArea = new JTextArea();
            _noteTextArea.setLineWrap(true);
            _noteTextArea.setAutoscrolls(true);
            _noteTextArea.setColumns(40);
            _noteTextArea.setRows(10);
        }
        return _noteTextArea;
    }
    
    private JCheckBox getLogoutOnClose()
    {
        if (_logoutOnClose == null)
        {
            _logoutOnClose = new JCheckBox("Logout on close");
        }
        return _logoutOnClose;
    }
    
    private JLabel getWarningLabel()
    {
        // Double-checked creation of a label that starts hidden, in bold red with the standard
        // option-pane warning icon.
        if (_warningLabel == null)
        {
            synchronized(this)
            {
                if (_warningLabel == null)
                {
                    _warningLabel = new JLabel(WARNING_CLOSING_ANOTHER_CALL);
                    
                    _warningLabel.setForeground(Color.red);
                    _warningLabel.setFont(_warningLabel.getFont().deriveFont(Font.BOLD));
                    
                    _warningLabel.setVisible(false);
                    
                    _warningLabel.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
                }
            }
        }
        return _warningLabel;
    }
    
    /**
     * The logout checkbox is enabled exactly when the warning is hidden. pack() resizes the dialog
     * to fit the label being shown or hidden.
     */
    private void setWarningLabelVisible(boolean visible, String message)
    {
        this.getWarningLabel().setText(message);
        this.getWarningLabel().setVisible(visible);
        this.getLogoutOnClose().setEnabled(!visible);
        pack();
    }
    
    public String getNote()
    {
        return this.getNoteTextArea().getText();
    }
    
    /**
     * Adds all our controls into indervidual JPanels then adds those to 
     * this dialog
     */
    private void jbInit() throws Exception
    {
        // Five outer BorderLayout panels fill the dialog's regions. Only North (warning), Center
        // (reason and note) and South (buttons) receive components.
        JPanel mainCenterPanel = new JPanel(new BorderLayout());
        JPanel mainSouthPanel = new JPanel(new BorderLayout());
        JPanel mainWestPanel = new JPanel(new BorderLayout());
        JPanel mainEastPanel = new JPanel(new BorderLayout());
        JPanel mainNorthPanel = new JPanel(new BorderLayout());
        
        
        JPanel centerCenterPanel = new JPanel(new BorderLayout());
        JPanel centerNorthPanel = new JPanel(new BorderLayout());
        JPanel centerSouthPanel = new JPanel(new BorderLayout());
        
        
        // Uses the default FlowLayout, so the checkbox, Close and Cancel sit in a row in the order
        // they are added.
        JPanel southButtonPanel = new JPanel();
        
        JScrollPane noteScrollPane = new JScrollPane();
        
        // Start the Border Setup
        
        Border etchedNoteBorder = BorderFactory.createEtchedBorder(
                Color.white, new Color(165, 163, 151));
        Border noteBorder = new TitledBorder(
                etchedNoteBorder, "Note [optional]");
        
        Border etchedReasonBorder = BorderFactory.createEtchedBorder(
                Color.white, new Color(165, 163, 151));
        Border reasonBorder = new TitledBorder(
                etchedReasonBorder, "Please select cause of alarm");
        
        // End of Border Setup
        
        this.setLayout(new BorderLayout());
        
        centerCenterPanel.setBorder(noteBorder);
        centerNorthPanel.setBorder(reasonBorder);
        
        mainNorthPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        mainNorthPanel.add(getWarningLabel());
        
        // The dialog collects all sub panels together
        // These Line add each sub panel to the dialog in the position
        // as designated by the Border Layout
        this.add(mainCenterPanel, BorderLayout.CENTER);
        this.add(mainSouthPanel, BorderLayout.SOUTH);
        this.add(mainWestPanel, BorderLayout.WEST);
        this.add(mainEastPanel, BorderLayout.EAST);
        this.add(mainNorthPanel, BorderLayout.NORTH);
        
        // Ok Start to collect all the center panels together
        // this is the actual part of main that will show stuff
        mainCenterPanel.add(centerCenterPanel, BorderLayout.CENTER);
        mainCenterPanel.add(centerNorthPanel, BorderLayout.NORTH);
        mainCenterPanel.add(centerSouthPanel, BorderLayout.SOUTH);
        
        // Add the reason combo
        centerNorthPanel.add(getReasonCodeCombo(), BorderLayout.WEST);
        
        // Put the button panel on the right of the south panel
        mainSouthPanel.add(southButtonPanel, BorderLayout.EAST);
        
        // Add the 'Logout on close' checkbox
        southButtonPanel.add(getLogoutOnClose());
        
        // Add the close and cancel buttons
        southButtonPanel.add(getCloseAlarmButton());
        southButtonPanel.add(getCancelButton());
        
        // Put the panels together
        centerCenterPanel.add(noteScrollPane, BorderLayout.CENTER);
        // The text area becomes the scroll pane's view, so long notes scroll within the 40x10 size
        // set in getNoteTextArea.
        noteScrollPane.getViewport().add(getNoteTextArea());
        
        // Closing the window disposes the dialog without running the Cancel handler, so no busy
        // reset or accept request is sent that way.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setTitle("Close Alarm");
        this.pack();
    }
    
    /**
     * Shows the dialog without calling setEdp, so the reason combo is empty.
     */
    public static void main(String args[])
    {
        CloseAlarmPanel closePanel = new CloseAlarmPanel();
        
        closePanel.setVisible(true);
        
    }
    
    /**
     * On the event thread, marks the user not busy and disposes the dialog, then sends an accept
     * request of type 3 through the EDP.
     */
    class CancelButtonActionAdapter implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            getEdp().setUserBusy(false);
            setVisible(false);
            dispose();
            
            AcceptAlarm eaa = new AcceptAlarm(getEdp());
            eaa.setAcceptType(3);
            // this should send the accept request
            getEdp().performAcceptAttempt(eaa);
        }
    }
    
    class CloseAlarmButtonActionAdapter implements ActionListener
    {
        
        /**
         * Validates on the event thread, then hands the EDP calls to a worker thread so the dialog
         * stays responsive while they run.
         */
        public void actionPerformed(ActionEvent e)
        {
            
            // Null when the combo is empty or nothing is selected; a reason is required to close.
            final Reason r = (Reason)getReasonCodeCombo().getSelectedItem();
            final String note = getNote();
            
            // A reason is required only in close mode; in notice mode the combo is disabled and no
            // reason is sent.
            if (r == null && !isClosedByANOther())
            {
                JOptionPane.showMessageDialog(CloseAlarmPanel.this,
                        "Please select cause of alarm");
                return;
            }
            
            // Disabled so a second click cannot start another worker while this one runs; the last
            // event-thread step re-enables Close and Cancel.
            getCloseAlarmButton().setEnabled(false);
            getCancelButton().setEnabled(false);
            getLogoutOnClose().setEnabled(false);
            
            // Runs the EDP requests off the event thread. Any dialog or window change inside it is
            // posted back with invokeLater.
            Thread worker = new Thread()
            {
                
                public void run()
                {
                    if (!isClosedByANOther())
                    {
                        // Our own alarm session is closed directly, any other
                        // session is closed on its behalf
                        if (getAlarmSession() != null)
                        {
                            if (getEdp() != null)
                            {
                                
                                // Stays true until the end of run(), where it is always reset.
                                getEdp().setClosingAlarms(true);
                                
                                String alarmSessionId = getAlarmSession().getAlarmSessionId();
                                String userSessionId = getAlarmSession().getUserSessionId();
                                HashMap<String,String> edpResponseMap = null;
                                
                                // A session matching the EDP's own is closed with closeAlarm; any
                                // other session is closed by id. The reason id is sent as a
                                // string, so reason 5 becomes "5".
                                if (alarmSessionId != null && alarmSessionId.equals(getEdp().getAlarmSessionId()))
                                {
                                    edpResponseMap = getEdp().closeAlarm(""+r.getReasonId(),note);
                                    
                                }else
                                {
                                    
                                    edpResponseMap = getEdp().closeOtherSessionsAlarm(alarmSessionId,""+r.getReasonId(),note);
                                }
                                
                                if (!getEdp().wasRequestSuccesful(edpResponseMap))
                                {
                                    // A failure caused by a comms error shows no dialog here.
                                    if (!getEdp().isEdpCommsError())
                                    {
                                        SwingUtilities.invokeLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                JOptionPane.showMessageDialog(
                                                        CloseAlarmPanel.this,
                                                        "Unable to close alarm session!");
                                            }
                                        });
                                    }
                                    
                                }else
                                {
                                    // Client activity is recorded only after a successful close,
                                    // with the reason id passed as an int.
                                    edpResponseMap = getEdp().processClientActivity(alarmSessionId,
                                            userSessionId,
                                            r.getReasonId(),
                                            note);
                                    
                                    if (!getEdp().wasRequestSuccesful(edpResponseMap))
                                    {
                                        SwingUtilities.invokeLater(new Runnable()
                                        {
                                            public void run()
                                            {
                                                JOptionPane.showMessageDialog(
                                                        CloseAlarmPanel.this,
                                                        "Unable to update client activty!");
                                            }
                                        });
                                        
                                    }
                                    
                                    // After a successful close in close mode, logout is requested
                                    // here if the box is ticked.
                                    if (getLogoutOnClose().isSelected())
                                    {
                                        getEdp().raiseLogoutRequest();
                                    }
                                }
                            }else
                            {
                                getLog().warn("close Alarm Session attempt when EDP == null");
                            }
                        }else
                        {
                            getLog().warn("close Alarm Session attempt when alarm session == null");
                        }
                    }
                    
                    // Posted whatever the outcome, in either mode, so the dialog is always
                    // disposed and the buttons re-enabled.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            // Dispose of this dialog and re-enable the buttons
                            setVisible(true);
                            dispose();
                            
                            getCloseAlarmButton().setEnabled(true);
                            getCancelButton().setEnabled(true);
                        }
                    });
                    // If logout is not ticked, the user is marked not busy and an accept request
                    // of type 2 is sent. If it is ticked in notice mode, logout is requested here,
                    // because the close block above was skipped.
                    if (!getLogoutOnClose().isSelected())
                    {
                        // Let the user pick up some more alarms
                        getEdp().setUserBusy(false);
                        AcceptAlarm eaa = new AcceptAlarm(getEdp());
                        eaa.setAcceptType(2);
                        // this should send the accept request
                        getEdp().performAcceptAttempt(eaa);
                    }else if (isClosedByANOther())
                    {
                        getEdp().raiseLogoutRequest();
                    }
                    
                    // Reset last, so the EDP reports closing for the whole run and the next use of
                    // the dialog starts in close mode.
                    getEdp().setClosingAlarms(false);
                    setClosedByANOther(false);
                }
            };
            
            worker.start();
            
            
        }
    }
}
