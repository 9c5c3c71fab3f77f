/*
 * Shows the alarm tree table above a bottom strip holding the heartbeat indicator and a logout
 * button. setEdpSettings binds the panel to the EventDistributionPoint the factory returns for the
 * settings: it watches that point's alarm session id, hands the point to the site column renderer
 * and starts the heartbeat. Session changes then arrive through changed, which keeps logout
 * enabled only while no session is open. A right-click on an alarm row offers Go To and Close
 * actions, and a left double-click goes to the alarm.
 */
package uk.org.minerio.edp2.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.SiteColumnRenderer;
import uk.org.minerio.swing.TimeRenderer;
import uk.org.minerio.watch.ChangeAction;

/**
 * Implements ChangeAction<String> so the panel can be registered on the EDP's alarmSessionId
 * watch; see changed.
 */
public class AlarmsPanel extends JPanel implements ChangeAction<String>
{
  private JPopupMenu _popupMenu;
  private HeartbeatStatusIndicatorButton _heartbeatButton = null;
  private AlarmTreeTable alarmsTreeTable;
  private JScrollPane jScrollPane;
  private JButton logoutButton;
  private Settings settings = null;
  private SiteColumnRenderer _columnRenderer;
  private Logger _log;

  // Resource bundle
  private final static ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.edp2.client.AlarmsPanel");
  private final static String LOGOUT = resources.getString("Logout");


  /**
   * Creates new form AlarmsPanel
   */
  public AlarmsPanel()
  {
    // initComponents must run first because the calls below use the tree table it creates.
    initComponents();
    alarmsTreeTable.setLeafIcon( null );
    alarmsTreeTable.setShowsRootHandles( false );
    alarmsTreeTable.addMouseListener (new PopupMenuHandler ());
    alarmsTreeTable.addMouseListener (new DoubleClickHandler ());
    alarmsTreeTable.setDefaultRenderer (Calendar.class, new TimeRenderer());
    // Single selection lets the popup and double-click handlers act on getSelectedRow alone.
    alarmsTreeTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
  }


  /** Logout the EDP2 Application, perform any additional actions
      required. */
  public void performLogoutActions ()
  {
    // Assumes the table's model is an AlarmsTreeTableModel; any other model makes this cast throw
    // ClassCastException. The panel's own settings field is not cleared here.
    AlarmsTreeTableModel attm = ((AlarmsTreeTableModel)getTable().getTreeTableModel());
    attm.setEdpSettings( null );
    getHeartbeatButton ().stopHeartbeat();
  }



  public AbstractButton getLogoutButton()
  {
    return logoutButton;
  }


  public JXTreeTable getTable()
  {
    return alarmsTreeTable;
  }


  public Settings getEdpSettings()
  {
    return settings;
  }

  public HeartbeatStatusIndicatorButton getHeartbeatButton()
  {
    if ( _heartbeatButton == null )
    {
      _heartbeatButton = new HeartbeatStatusIndicatorButton( getLogoutButton() );
    }
    return _heartbeatButton;
  }

  public void setEdpSettings(final Settings es )
  {
    // The old EDP is looked up before settings is replaced, since getEDP resolves from the current
    // settings; doing it after would unregister from the new point instead.
    if ( settings != null )
    {
      if ( getEDP() != null )
      {
        getEDP().alarmSessionId.removeAction( this );
        getColoumnRenderer().setEdp( null );
      }
    }
    settings = es;
    // The heartbeat button gets the new settings even when they are null, but it is only started
    // below when an EDP exists.
    getHeartbeatButton().setEdpSettings( settings );
    if ( getEDP() != null )
    {
      getEDP().alarmSessionId.addAction( this );
      // An open alarm session disables logout, and changed keeps this in step afterwards.
      if ( getEDP().getAlarmSessionId() != null )
        getLogoutButton().setEnabled( false );
      else
        getLogoutButton().setEnabled( true );
      // The renderer is created on first use with the EDP current at that moment, then re-pointed
      // with setEdp on each later binding.
      alarmsTreeTable.setTreeCellRenderer( getColoumnRenderer() );
      getColoumnRenderer().setEdp( getEDP() );
      getHeartbeatButton().startHeartbeat();
    }
    else
    {
      getLogoutButton().setEnabled( true );
    }
  }


  public EventDistributionPoint getEDP()
  {
    // Not cached: each call asks the factory, so the result follows whatever settings holds at the
    // time.
    return EventDistributionPointFactory.getEdp(settings);
  }


  private SiteColumnRenderer getColoumnRenderer()
  {
    if ( _columnRenderer == null )
    {
      _columnRenderer = new SiteColumnRenderer( getEDP() );
    }
    return _columnRenderer;
  }


  private Logger getLog()
  {
    if ( _log == null )
    {
      _log = Logger.getLogger( AlarmsPanel.class );
    }
    return _log;
  }


  /** This method is called from within the constructor to
    * initialize the form. */
  private void initComponents()
  {

    logoutButton = new JButton();
    jScrollPane = new JScrollPane();
    alarmsTreeTable = new AlarmTreeTable();

    logoutButton.setText( LOGOUT );

    alarmsTreeTable.setColumnControlVisible( true );

    jScrollPane.setViewportView( alarmsTreeTable );

    setLayout( new BorderLayout() );

    add(jScrollPane, BorderLayout.CENTER);

    JPanel southPanel = new JPanel( new BorderLayout()  );
    add( southPanel, BorderLayout.SOUTH );
    southPanel.add (logoutButton, BorderLayout.EAST);
    // logoutButton is created at the top of this method, so it already exists when
    // getHeartbeatButton first builds the indicator around it.
    southPanel.add( getHeartbeatButton(), BorderLayout.WEST );


  }


  AlarmTreeTable getTreeTable()
  {
    return alarmsTreeTable;
  }


  /** Returns the JPopup menu. Creates the menu if necessary. */
  public JPopupMenu getJPopupMenu()
  {
    if (_popupMenu == null)
    {
      _popupMenu = new JPopupMenu();
      _popupMenu.add(getShowAlarmMenuItem ());
      _popupMenu.add(getCloseAlarmMenuItem());
    }
    return _popupMenu;
  }


  private JMenuItem getCloseAlarmMenuItem()
  {
    JMenuItem retJMenuItem = new JMenuItem( "Close Call To Site" );
    retJMenuItem.addActionListener(new CloseAlarmHandler());
    return retJMenuItem;
  }


  private JMenuItem getShowAlarmMenuItem()
  {
    JMenuItem retJMenuItem = new JMenuItem( "<html><b>Go To Alarm</b></html>" );
    retJMenuItem.addActionListener(new ShowAlarmHandler());
    return retJMenuItem;
  }


  private class PopupMenuHandler extends MouseAdapter
  {
    @Override
    public void mousePressed (MouseEvent evt) { mouseReleased( evt); }

    @Override
    public void mouseReleased (MouseEvent evt)
    {
      if (evt.isPopupTrigger() && isMouseOverAlarm( evt ))
      {
        TreePath path = getTreeTable().getPathForLocation (evt.getX (), evt.getY ());
        if (path != null)
        {
          int row = getTreeTable().getRowForPath(path);
          // Selecting the row under the mouse before showing the menu makes the menu actions,
          // which read getSelectedRow, act on the clicked alarm.
          getTreeTable().setRowSelectionInterval ( row, row );
          getJPopupMenu ().show(evt.getComponent(), evt.getX(), evt.getY());
        }
      }
    }

  }


  private boolean isMouseOverAlarm( MouseEvent evt )
  {
    boolean retBoolean = false;
    TreePath path = alarmsTreeTable.getPathForLocation(evt.getX(), evt.getY());
    if ( path != null )
    {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
      retBoolean = node.getUserObject() instanceof Alarm;
    }

    return retBoolean;
  }


  private class ShowAlarmHandler implements ActionListener
  {
    public void actionPerformed( ActionEvent actionEvent )
    {
      showSelectedAlarm();
    }
  }


  private class CloseAlarmHandler implements ActionListener
  {

    @Override
    public void actionPerformed( ActionEvent actionEvent )
    {

      int row = getTreeTable().getSelectedRow();

      // No selection (-1) yields a null path and node, which fall through to the warning below.
      TreePath path = row != -1 ? getTreeTable().getPathForRow(row) : null;

      DefaultMutableTreeNode node = path != null ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;

      if ( node != null && node.getUserObject() instanceof Alarm )
      {
        node.getUserObject();
        Alarm alarm = (Alarm) node.getUserObject();
        // Alarms whose session id is the no-session marker are skipped without any message.
        if ( !alarm.getAlarmSessionId ().equals( "-=- No Alarm Session -=-" ) )
        {
          // The user is flagged busy before the session close is requested, and the site sound for
          // that alarm is stopped afterwards.
          getEDP().setUserBusy( true );
          CloseAlarmManager.getCloseAlarmManager().closeAlarmSession( alarm );
          JSiteTree.stopAlsiteWAV( alarm.getAlarmId() );

          // Repaint the table so the user sees the change.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              getTreeTable().repaint();
            }

          });
        }

      }
      else {
        getLog().warn( "[AlarmsPanel] Attempt to close a non alarm object." );
      }
    }

  }


  private void showSelectedAlarm()
  {
    // Acts on the selected row rather than the mouse position, so callers must make sure a row is
    // selected first.
    int row = alarmsTreeTable.getSelectedRow();
    TreePath path = alarmsTreeTable.getPathForRow(row);
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
    Object obj = node.getUserObject();
    if ( obj instanceof Alarm )
    {
      Alarm alarm = (Alarm) obj;
      getEDP().showAlarm( alarm );
      JSiteTree.stopAlsiteWAV( alarm.getAlarmId() );
    }
    else
    {
      getLog().warn( "[AlarmsPanel] Attempt to show a non alarm object." );
    }
  }


  private class DoubleClickHandler extends MouseAdapter
  {
    @Override
    public void mouseClicked (MouseEvent e)
    {
      // Only a left-button double-click over a row whose node holds an Alarm triggers navigation;
      // other rows are ignored.
      if (e.getClickCount() == 2  &&
          e.getButton() == MouseEvent.BUTTON1  &&
          isMouseOverAlarm( e ))
      {
        showSelectedAlarm();
      }
    }
  }


  /**
   * Called by the alarmSessionId watch registered in setEdpSettings; logout is enabled only when
   * the new session id is null.
   */
  public void changed(String oldValue, String newValue)
  {
    getLogoutButton().setEnabled( newValue == null );
  }


}
