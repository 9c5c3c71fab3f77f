/*
 * Shows the cached alarm rows as a two-level tree table. Under a hidden root there is one site
 * node per ARC id, and under each site the alarm nodes are kept in order of time raised. The
 * constructor picks the event distribution point from the settings, registers as its session
 * listener and calls refresh. Getting the alarm and session tables for the first time attaches
 * listeners whose callbacks queue addAlarm, updateAlarm and removeAlarm on the Swing event thread.
 * A map from Fqn to node, shared by all three, stops duplicate nodes and finds existing ones. An
 * alarm removal that leaves a site empty queues a later removal of that site node.
 */
package uk.org.minerio.edp2.client;

import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;
import org.jboss.cache.Fqn;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.AbstractTreeTableModel;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.common.edp.db.cache.Alarm;
import uk.org.minerio.common.edp.db.cache.AlarmSession;
import uk.org.minerio.common.edp.db.cache.AlarmTrigger;
import uk.org.minerio.common.edp.db.cache.CacheManager;
import uk.org.minerio.common.edp.db.cache.CachedDBTable;
import uk.org.minerio.common.edp.db.cache.CachedDBTableListener;
import uk.org.minerio.common.edp.db.cache.Priority;

public class AlarmsTreeTableModel extends AbstractTreeTableModel implements SessionListener
{
    /**
     * Tree table this model feeds; it is used to find rows, expand and scroll to an alarm's site,
     * and collapse a site when an alarm of the last closed session goes.
     */
    private JXTreeTable _treeTable;
    /**
     * Every alarm node now in the tree, keyed by its cache Fqn; always reached through
     * getAlarmFqnMap, which creates it on first use.
     */
    private Map<Fqn, DefaultMutableTreeNode> alarmMap;
    /**
     * Selects the EventDistributionPoint that getEDP returns and so the cache manager; changed
     * only through setEdpSettings so the listener registration follows it.
     */
    private Settings settings;
    private Logger                          _log = null;
    /**
     * These four tables are fetched lazily from the cache manager and stay null while none is
     * available, so every getter retries on the next call.
     */
    private CachedDBTable<AlarmSession>     _alarmSessionTable    = null;
    private CachedDBTable<Alarm>            _alarmsTable          = null;
    private CachedDBTable<Priority>         _priorityTable        = null;
    private CachedDBTable<AlarmTrigger>     _alarmTriggerTable    = null;
    /**
     * Adapters are created once so the same listener instance is the one registered on its table.
     */
    private AlarmSessionAdapter _alarmSessionAdapter = null;
    private AlarmAdapter _alarmAdapter = null;

    public AlarmsTreeTableModel(Settings edpSettings, JXTreeTable treeTable)
    {
        // The root holds no user object; its children are the site nodes, and getValueAt returns
        // null for it.
        super( new DefaultMutableTreeNode());

        _treeTable = treeTable;

        // Settings must be set before refresh, because the cache manager is reached through
        // getEDP(settings).
        setEdpSettings(edpSettings);
        refresh();

    }


    public void refresh()
    {
        // With no cache manager nothing is loaded; the first successful getAlarmsTable also
        // attaches the alarm listener, so later rows arrive by callback.
        if (getAlarmsTable() != null)
        {
            List<Fqn> fqnList = getAlarmsTable().getFqnList();
            for(Fqn fqn : fqnList)
            {
                // addAlarm skips an Fqn already in the map, so calling refresh again adds only the
                // rows not yet shown.
                addAlarm(fqn);
            }
        }
    }

    private Logger  getLog()
    {
        if (_log == null)
            _log = Logger.getLogger(AlarmsTreeTableModel.class);

        return (_log);
    }


    private AlarmTrigger    getAlarmTrigger(Alarm alarm)
    {
        // Until a cache manager exists this returns null and the Trigger column shows nothing.
        if (_alarmTriggerTable == null && getCacheManager() != null)
        {
            _alarmTriggerTable = getCacheManager().getTableFor(AlarmTrigger.class);
        }

        AlarmTrigger retA = null;

        if (_alarmTriggerTable != null)
            retA = _alarmTriggerTable.getFromKey(alarm.getAlarmTriggerId());

        return (retA);
    }

    private Priority    getPriority(Alarm alarm)
    {
        if (_priorityTable == null && getCacheManager() != null)
        {
            // Same lazy lookup as the trigger table; a null table or a missing key gives null,
            // which the Priority column shows as empty.
            _priorityTable = getCacheManager().getTableFor(Priority.class);
        }

        Priority retP = null;

        if (_priorityTable != null)
           retP = _priorityTable.getFromKey(alarm.getPriorityId());

        return (retP);
    }
 
    /**
     * Site nodes answer only column 0, with the node itself, so the cell shows
     * ArcTreeNode.toString (the ARC id with its counts); other columns of a site row are null.
     */
    public Object getValueAt(Object node, int column)
    {
        Object retObject      = null;
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)node;

        // Are we getting the value for an ARC (uk.org.minerio.edp2.client.ArcTreeNode)?
        if (treeNode instanceof ArcTreeNode)
        {
            // We're only concerned with the hierarchical column.
            if (column == 0)
                retObject = treeNode;
        }
        else
        {
            // Alarm nodes carry the Alarm as user object; the root has none, so it falls through
            // with null.
            Alarm alarm = (Alarm)treeNode.getUserObject();

            if (alarm != null)
            {
                // Ensure that we aren't allowing any alarms for expired alarm session to be displayed in the GUI.
                if (isAlarmSessionValid(alarm) == false || alarm.getAlarmId() == 0 )
                {
                    // The alarm is still returned for this paint; its removal is queued for a
                    // later event-thread pass, so the tree is not changed while a cell value is
                    // being read.
                    SwingUtilities.invokeLater(new RemoveAlarmTask(alarm.getFqn()));
                }

                switch (column)
                {
                    case 0:     // Column displaying: Alarm (ARC Id).
                        retObject = alarm;
                        break;
                    
                    case 1:     // Column displaying: Time Raised
                        // Time raised is read as epoch milliseconds and wrapped in a UTC Calendar,
                        // which matches the Calendar class given for column 1.
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.setTimeInMillis(alarm.getTimeRaised());
                        retObject = c;
                        break;
                    
                    case 2:     // Column displaying: Trigger Description
                        AlarmTrigger alarmTrigger = getAlarmTrigger(alarm);                   
                        // A missing trigger row shows as an empty cell instead of failing.
                        retObject = (alarmTrigger != null) ? alarmTrigger.getDescription() : null;
                        break;
                    
                    case 3:     // Column displaying: Priority Description
                        Priority priority = getPriority(alarm);                   
                        retObject = (priority != null) ? priority.getDescription() : null;
                        break;
                }
            }
        }

        return (retObject);
    }


    public int getColumnCount()
    {
        // Must agree with the cases 0 to 3 in getValueAt, getColumnName and getColumnClass.
        return (4);
    }


    public String getColumnName( int column )
    {
        String retString = null;

        switch (column)
        {
            case 0:
                // The header says Site, but the column holds both site nodes and alarms.
                retString = "Site";
                break;

            case 1:
                retString = "Time Raised";
                break;

            case 2:
                retString = "Trigger";
                break;

            case 3:
                retString = "Priority";
                break;

        }

        return (retString);
    }


    public Class getColumnClass( int column )
    {
        Class retClass = null;

        switch (column)
        {
            // Because we have a hierarchical column, the cell renderer for it needs to be a class that supports trees.
            case 0:
                retClass = super.getColumnClass(column);
                break;

            case 1:
                retClass = java.util.Calendar.class;
                break;

            // Trigger and Priority descriptions, and any index past 3, are typed as String.
            default:
                retClass = String.class;
                break;
        }

        return (retClass);
    }
    
    
    @Nullable
    CacheManager    getCacheManager()
    {
        // Null when the current settings give no distribution point; callers take null to mean
        // that the cache is not yet available.
        return (getEDP() != null ? getEDP().getCacheManager() : null);
    }


    /**
     * Keeps a site's children in ascending time raised. The new node goes in front of the first
     * child whose time is equal or later. With children at 10, 20 and 30, a new 20 goes to index
     * 1, ahead of the old 20, and a new 40 matches nothing and is appended. Every child must hold
     * an Alarm user object.
     */
    private static void insertAlarm(DefaultMutableTreeNode root, DefaultMutableTreeNode alarmNode)
    {
        final long timeRaised = ((Alarm)alarmNode.getUserObject()).getTimeRaised();
        final int numChildren = root.getChildCount();

        if (numChildren != 0)
        {
            boolean inserted = false;
            int i = 0;

            do
            {
                DefaultMutableTreeNode child = ((DefaultMutableTreeNode)root.getChildAt(i));
                Alarm childAlarm = ((Alarm)child.getUserObject());

                if (timeRaised <= childAlarm.getTimeRaised())
                {
                    root.insert(alarmNode, i);
                    inserted = true;
                }
            }
            while ((++i < numChildren) && (inserted == false));

            // Reached when every child is earlier, or on a tie-free pass to the end.
            if (inserted == false)
                root.add(alarmNode);
        }
        else
            root.add(alarmNode);
    }


    public Object getChild(Object parent, int index)
    {
        return (((TreeNode)parent).getChildAt(index));
    }


    public int getChildCount(Object parent)
    {
        return (((TreeNode)parent).getChildCount());
    }


    public int getIndexOfChild(Object parent, Object child)
    {
        return (((TreeNode)parent).getIndex((TreeNode)child));
    }


    private void fireTreeNodesChanged(Object source, TreeNode[] path, int[] idxs, Object[] objs)
    {
        // The source argument is not used; the event carries only the parent path, indices and
        // nodes.
        modelSupport.fireChildrenChanged(new TreePath(path), idxs, objs);
    }


    /**
     * Turns indices into the nodes now at those places, so it must run after an insert and before
     * a removal.
     */
    private static Object[] childrenAt(TreeNode parent, int[] idxs)
    {
        Object[] children = new Object[idxs.length];
        for (int i = 0; i < idxs.length; i++)
            children[i] = parent.getChildAt(idxs[i]);
        return (children);
    }


    private void nodesWereInserted(DefaultMutableTreeNode parent, int[] idxs)
    {
        // Called after the node is attached, so childrenAt can resolve the index.
        modelSupport.fireChildrenAdded(new TreePath(parent.getPath()), idxs, childrenAt(parent, idxs));
    }


    private void nodesChanged(TreeNode parent, int[] idxs)
    {
        modelSupport.fireChildrenChanged(new TreePath(((DefaultMutableTreeNode)parent).getPath()), idxs, childrenAt(parent, idxs));
    }


    private void nodesWereRemoved(TreeNode parent, int[] idxs, Object[] objs)
    {
        // Callers pass the removed nodes themselves, because once detached they can no longer be
        // found by index.
        modelSupport.fireChildrenRemoved(new TreePath(((DefaultMutableTreeNode)parent).getPath()), idxs, objs);
    }


    private void reload()
    {
        // Used when the last site goes, so views rebuild from an empty root.
        modelSupport.fireNewRoot();
    }


    private void reload(DefaultMutableTreeNode node)
    {
        // Tells views that everything below the node changed; getSiteNode uses it for the first
        // site under the root.
        modelSupport.fireTreeStructureChanged(new TreePath(node.getPath()));
    }


    /**
     * Reports the site node as a changed child of the root, so its label, which holds the alarm
     * counts, is redrawn after alarms are added, updated or removed.
     */
    protected void notifyNodeChanged(DefaultMutableTreeNode siteNode)
    {
        if (siteNode != null)
        {
            DefaultMutableTreeNode root   = (DefaultMutableTreeNode)siteNode.getRoot();
            TreeNode[]             path   = root.getPath();
            int[]                  idxs   = { root.getIndex(siteNode) };
            DefaultMutableTreeNode[] objs = { siteNode };
            fireTreeNodesChanged(root, path, idxs, objs);
        }
    }


    /*****************************************************
    addAlarm

    This method finds the TreeNode for the alarm's site.

    If no such node exists, a node is created for
    the site, and is added to the main tree.

    The alarm node is then added to the site node.
    *****************************************************/
    protected void addAlarm(Fqn fqn)
    {
        DefaultMutableTreeNode alarmNode;

        if (fqn != null)
        {
            // The lookup may give null; getSiteNode then logs and returns null, so the warning
            // branch below covers a missing alarm.
            Alarm alarm = getAlarmFromFqn(fqn);

            // Find the site for this alarm.
            DefaultMutableTreeNode siteNode = getSiteNode(alarm);

            if (siteNode != null)
            {
                // A known Fqn is not inserted again, but the site is still notified so its counts
                // refresh.
                if (!getAlarmFqnMap().containsKey(fqn))
                {
                    // Create a new node for the alarm.
                    alarmNode = new DefaultMutableTreeNode(alarm);

                    // Add the new alarm to the list.
                    insertAlarm(siteNode, alarmNode);

                    // Registered after insertion so that later update and remove tasks can find
                    // the node.
                    getAlarmFqnMap().put(fqn, alarmNode);

                    // The index is read back after insertion, because insertAlarm chooses the
                    // place from time raised.
                    nodesWereInserted(siteNode, new int[]{siteNode.getIndex(alarmNode)});

                    // Alarms of this client's own alarm session are brought into view on a later
                    // event-thread pass, after views have handled the insert event.
                    if (alarm.getAlarmSessionId().equals(getEDP().getAlarmSessionId()))
                        SwingUtilities.invokeLater(new MakeAlarmNodeVisibleTask(alarmNode));
                }

                // Notify of changes.
                notifyNodeChanged(siteNode);
            }
            else
            {
                getLog().warn("GOT A NULL SITENODE!");
            }
        }
        else
        {
            getLog().error("[ATTM] Attempted to add a null alarm");
        }
    }


    /*****************************************************
    updateAlarm
    *****************************************************/
    protected void updateAlarm(Fqn fqn)
    {
        // Null if the add has not run yet or the node was already removed.
        DefaultMutableTreeNode alarmNode = getAlarmFqnMap().get(fqn);

        // Null when the alarm row is missing, when there is no cache manager, or when the alarm
        // carries the no-session marker, so an update to a sessionless alarm takes the removal
        // branch below.
        AlarmSession alarmSession = getAlarmSessionFromAlarm(fqn);

        if (alarmSession != null)
        {
            // Only status 1 keeps the alarm; any other status queues its removal.
            if (alarmSession.getStatusId() == 1)
            {
                // Find the old alarm node and get its index.
                if (alarmNode != null)
                {
                    // Get the index of this alarm.
                    int[] index = { alarmNode.getParent().getIndex(alarmNode) };

                    // Update the userobject of the old alarmNode
                    Alarm alarm = getAlarmFromFqn(fqn);
                    if (alarm != null)
                    {
                        // The user object is replaced in place, so the node keeps its place even
                        // if time raised changed.
                        alarmNode.setUserObject(alarm);

                        nodesChanged(alarmNode.getParent(), index);

                        if (alarm.getAlarmSessionId().equals(getEDP().getAlarmSessionId()))
                            SwingUtilities.invokeLater(new MakeAlarmNodeVisibleTask(alarmNode));


                        // Notify those that need to know that siteNode has changed.
                        notifyNodeChanged((DefaultMutableTreeNode) alarmNode.getParent());
                    }
                    else 
                    {
                        String fqnStr = "{null FQN}";

                        if (fqn != null)
                            fqnStr = fqn.toString();

                        getLog().error("[ATTM - UA] 1. Attempt to update null alarm for fqn: " + fqnStr);
                    }
                }
                else
                {
                    String fqnStr = "{null FQN}";

                    if (fqn != null)
                        fqnStr = fqn.toString();

                    getLog().error("[ATTM - UA] 2. Attempt to update null alarmNode for fqn: " + fqnStr);
                }
            }
            else
            {
                // Queued, not done at once, so the site notification below can still reach the
                // node's parent.
                SwingUtilities.invokeLater(new RemoveAlarmTask(fqn));

                String fqnStr = "{null FQN}";

                if (fqn != null)
                    fqnStr = fqn.toString();

                getLog().error("[ATTM - UA] 3. Removed alarm becuase alarmSession state != 1 for fqn: " + fqnStr);

                if (alarmNode != null)
                {
                    // Notify those that need to know that siteNode has changed.
                    notifyNodeChanged((DefaultMutableTreeNode) alarmNode.getParent());
                }
            }
        }
        else
        {
            // Removal is queued the same way when no session row is found.
            SwingUtilities.invokeLater(new RemoveAlarmTask(fqn));

            String fqnStr = "{null FQN}";

            if (fqn != null)
                fqnStr = fqn.toString();

            getLog().error("[ATTM - UA] 4. Removed alarm because alarmSession == null for fqn: " + fqnStr);

            if (alarmNode != null)
            {
                // Notify those that need to know that siteNode has changed.
                notifyNodeChanged((DefaultMutableTreeNode) alarmNode.getParent());
            }
        }
    }
    
    
    /**
     * Runs on the event thread through MakeAlarmNodeVisibleTask, so the node may already be
     * detached when it runs.
     */
    private void    makeAlarmNodeVisible(DefaultMutableTreeNode alarmNode)
    {
        DefaultMutableTreeNode siteNode  = (DefaultMutableTreeNode)alarmNode.getParent();

        int row = _treeTable.getRowForPath(new TreePath(alarmNode.getPath()));


        // setParent only sets this node's parent reference; it does not add the node to the site's
        // children.
        if (siteNode == null) // The alarmNode's siteNode (AKA parent) may be null.
        {
            // Get the siteNode for this alarm.
            siteNode = getSiteNode((Alarm) alarmNode.getUserObject());
            alarmNode.setParent(siteNode);
        }

        // Expanding the site makes its alarm rows part of the visible rows before the scroll.
        _treeTable.expandPath(new TreePath(siteNode.getPath()));

        // Specifiy the row and column to make visible.
        _treeTable.scrollRectToVisible(_treeTable.getCellRect(row, 1, true));
    }
    
    
    /**
     * Holds only the last session id reported closed, so after a newer one arrives alarms of the
     * older session no longer cause a collapse.
     */
    private String  _sessionIdClosed = null;
    
    
    private void    setSessionIdClosed(String sessionIdClosed)
    {
        _sessionIdClosed = sessionIdClosed;
    }
    
    
    /**
     * False when either id is null; otherwise a plain string match.
     */
    private boolean hasSessionIdClosed(String alarmSession)
    {
        boolean retBool = false;
        
        // Determine if the LAST alarmSession that was closed, matches the alarm we're about to check.
        // we need to include NULL checks becuase, well, you don't want to crash at this point now do ya ????? 
        if (_sessionIdClosed != null && alarmSession != null)
        {        
            retBool =  _sessionIdClosed.equals(alarmSession);
        }
        
        return (retBool);
    }


    /*****************************************************
    removeAlarm
    *****************************************************/
    protected void removeAlarm(Fqn fqn)
    {
        // An unknown Fqn does nothing, so duplicate removal tasks (getValueAt can queue one on
        // every paint) are harmless.
        DefaultMutableTreeNode alarmNode = getAlarmFqnMap().get(fqn);

        if (alarmNode != null)
        {                                           
            // Get the originating site node and its index.
            DefaultMutableTreeNode siteNode  = (DefaultMutableTreeNode)alarmNode.getParent();
            // Now detach the node from the tree.
            int[] index = { siteNode.getIndex(alarmNode) };
            // The index was taken before detaching, since a detached node has no index in its old
            // parent.
            alarmNode.removeFromParent();
            getAlarmFqnMap().remove(fqn);

            // The node and map entry are gone before views are told, so a repaint during the event
            // cannot find the alarm again.
            getLog().debug("Removed " + fqn.toString() + " from Map");

            // Notify those that display our model that the child node has been removed.
            nodesWereRemoved(siteNode, index, new Object[]{alarmNode});

            // Get the alarm that was removed.
            Alarm alarm = (Alarm)alarmNode.getUserObject();
            
            // If the alarm belongs to the last closed alarm session, collapse its site.
            if ((siteNode != null) && (alarm != null) && (hasSessionIdClosed(alarm.getAlarmSessionId()) == true))
            {
                // Close the parent (site node) that the alarm belongs to.
                int row = _treeTable.getRowForPath(new TreePath(siteNode.getPath()));
                // The row is looked up after the removal event, so it is the site's current row.
                _treeTable.collapseRow(row);
            }
            
            // Deferred; RemoveSiteTask checks again, so an alarm added to the site in the meantime
            // keeps it.
            if (siteNode.getChildCount() == 0)
                SwingUtilities.invokeLater(new RemoveSiteTask(siteNode));
        }
    }


    /*****************************************************
    removeSite
    *****************************************************/
    protected void removeSite(DefaultMutableTreeNode siteNode)
    {
        TreeNode root = (TreeNode)this.getRoot();

        // The index is -1 if the site is no longer under the root, and no removal event is sent
        // then.
        int[] index = { root.getIndex(siteNode) };

        siteNode.removeFromParent();

        // When the last site is removed, views get a new-root event instead of a removal event.
        if (root.getChildCount() == 0)
            reload();
        else
            if (index[0] != -1)
                nodesWereRemoved(root, index, new Object[]{siteNode});
    }
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Start: EDP related
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public EventDistributionPoint getEDP()
    {
        // Looked up from the factory on every call by the current settings, so the model always
        // follows whatever settings were set last.
        return (EventDistributionPointFactory.getEdp(settings));
    }


    public Settings getEdpSettings()
    {
        return (settings);
    }
    
    
    public void setEdpSettings(Settings edpSettings)
    {
        // The old distribution point is given a null listener before the settings change, and the
        // new one gets this model; no call is made when settings or the point is null.
        if (settings != null && getEDP() != null)
        {
            getEDP().addSessionListener(null);
        }

        settings = edpSettings;

        if (settings != null && getEDP() != null)
        {
            getEDP().addSessionListener(this);
        }
    }

    

    private Map<Fqn, DefaultMutableTreeNode> getAlarmFqnMap()
    {
        if (alarmMap == null)
        {
            // Each single call on the wrapped map is synchronized.
            alarmMap = Collections.synchronizedMap(new HashMap<Fqn, DefaultMutableTreeNode>());
        }

        return (alarmMap);
    }


    private AlarmSession getAlarmSessionFromAlarm(Fqn fqn)
    {
        AlarmSession retAlarmSession = null;
        Alarm alarm = getAlarmFromFqn(fqn);

        // The no-session marker means the alarm belongs to no session, and null is returned
        // without a lookup.
        if (alarm != null && getCacheManager() != null && !alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-"))
        {
            retAlarmSession = getAlarmSessionTable().getFromKey(alarm.getAlarmSessionId());
        }

        return (retAlarmSession);
    }


    /**
     * True for a sessionless alarm, or one whose session row exists with a status other than 2.
     * With status 1 it is true; with status 2 or no row it is false; a null alarm also gives
     * false.
     */
    private boolean isAlarmSessionValid(Alarm alarm)
    {
        boolean retBool = false;

        if (alarm != null)
        {
            if (!alarm.getAlarmSessionId().equals("-=- No Alarm Session -=-"))
            {
                AlarmSession alarmSession = getAlarmSessionTable().getFromKey(alarm.getAlarmSessionId());
                if ((alarmSession != null) && (alarmSession.getStatusId() != 2))
                                retBool = true;
                else
                    retBool = false;
            }
            else
                retBool = true;
            
        }

        return (retBool);
    }


    private AlarmSessionAdapter getAlarmSessionAdapter()
    {
        if (_alarmSessionAdapter == null)
            _alarmSessionAdapter = new AlarmSessionAdapter();

        return (_alarmSessionAdapter);
    }


    private CachedDBTable<AlarmSession> getAlarmSessionTable()
    {
        if (_alarmSessionTable == null && getCacheManager() != null)
        {
            _alarmSessionTable = getCacheManager().getTableFor(AlarmSession.class);
            // The session listener is attached once, in the same step that first gets the table.
            _alarmSessionTable.addCachedDBTableListener(getAlarmSessionAdapter());
        }

        return (_alarmSessionTable);
    }


    private AlarmAdapter getAlarmAdapter()
    {
        if (_alarmAdapter == null)
            _alarmAdapter = new AlarmAdapter();

        return (_alarmAdapter);
    }


    private CachedDBTable<Alarm> getAlarmsTable()
    {
        if (_alarmsTable == null && getCacheManager() != null)
        {
            _alarmsTable = getCacheManager().getTableFor(Alarm.class);
            // The alarm listener is attached once, in the same step that first gets the table.
            _alarmsTable.addCachedDBTableListener(getAlarmAdapter());
        }

        return (_alarmsTable);
    }
    
    
    /**
     * A null Fqn returns null with no log; a missing row returns null with a warning.
     */
    private  Alarm  getAlarmFromFqn(Fqn fqn)
    {
        Alarm retAlarm = null;
        
        if (fqn != null)
        {
            CachedDBTable<Alarm> at = getAlarmsTable();
            retAlarm = at.get(fqn);
            
            if (retAlarm == null)
            {
                String fqnStr = "{null FQN}";

                if (fqn != null)
                    fqnStr = fqn.toString();

                getLog().warn("Failed to get alarm from FQN. NULL alarm being returned for FQN: '" + fqnStr + "'");
            }
        }
        
        return (retAlarm);
    }
       
    
    /**
     * Finds the site by a linear scan that compares the alarm's ARC id with each root child's user
     * object, and creates an ArcTreeNode when none matches. New sites are appended in arrival
     * order, not sorted.
     */
    private DefaultMutableTreeNode getSiteNode(Alarm alarm)
    {
        DefaultMutableTreeNode retNode = null;
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        
        
        if (alarm == null)
        {
            getLog().error("Attempted to get site node from a null alarm");
        }
        else
        if (alarm != null)
        {
            String arcId = alarm.getArcId();

            // Find the node that represents the site.
            Enumeration<DefaultMutableTreeNode> e = (Enumeration) root.children();
            while (e.hasMoreElements())
            {
                DefaultMutableTreeNode node = e.nextElement();

                if (arcId.equals(node.getUserObject()))
                {
                    retNode = node;
                    break;
                }
            }

            // If not found, create a new node for the site and add it to the tree model.
            if (retNode == null)
            {
                retNode = new ArcTreeNode(arcId);
                root.add(retNode);

                // The first site under an empty root sends a structure-changed event instead of an
                // insert event and returns at once.
                if (root.getChildCount() == 1)
                {
                    reload(root);

                    return (retNode);
                }
                else
                {
                    nodesWereInserted(root, new int[]{root.getIndex(retNode)});
                }
            }
        }

        return (retNode);
    }


    private JXTreeTable getTreeTable()
    {
        return (_treeTable);
    }


    private void setTreeTable(JXTreeTable treeTable)
    {
        // Replaces the table that scrolling and collapsing act on; the model's listeners are not
        // changed.
        this._treeTable = treeTable;
    }
    

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // End: EDP related
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Start: SessionListener interface implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void	notifyNewAlarmSession(Alarm alarm)
    {
        // Find the site for this alarm.
        DefaultMutableTreeNode siteNode = getSiteNode(alarm);

        // getSiteNode may create an empty site here even when the alarm has no node yet.
        if (siteNode != null)
        {
            // Only alarms that already have a node are scrolled to; any other alarm is left for
            // addAlarm, which scrolls when its session matches.
            if (getAlarmFqnMap().containsKey(alarm.getFqn()))
            {
                DefaultMutableTreeNode alarmNode = getAlarmFqnMap().get(alarm.getFqn());

                if (alarmNode != null)
                    SwingUtilities.invokeLater(new MakeAlarmNodeVisibleTask(alarmNode));
            }
        }
        else
        {
            getLog().warn("GOT A NULL SITENODE!");
        }
    }

    /**
     * Only records the id; removeAlarm checks it later to decide whether to collapse a site.
     */
    @Override
    public void	notifyAlarmSessionClosed(String alarmSessionId)
    {
        // Remember the last alarm session that was closed.
        _sessionIdClosed = alarmSessionId;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // End: SessionListener interface implementation
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private class   MakeAlarmNodeVisibleTask implements Runnable
    {
        /**
         * Node to show when the task runs; its parent may have changed since it was queued.
         */
        private DefaultMutableTreeNode _alarmNode;

        private MakeAlarmNodeVisibleTask(DefaultMutableTreeNode alarmNode)
        {
            _alarmNode = alarmNode;
        }

        public void run()
        {
            makeAlarmNodeVisible(_alarmNode);
        }

        private DefaultMutableTreeNode getAlarmNode()
        {
            return (_alarmNode);
        }

        private void setAlarmNode(DefaultMutableTreeNode alarmNode)
        {
            this._alarmNode = alarmNode;
        }
    }


    /**
     * Carries an Fqn to addAlarm on the event thread; AlarmAdapter queues it for each added row.
     */
    private class   AddAlarmTask implements Runnable
    {
        private Fqn    _fqn;

        private AddAlarmTask(Fqn fqn)
        {
            _fqn = fqn;
        }

        public void run()
        {
            addAlarm(_fqn);
        }

        private Fqn getAlarmFqn()
        {
            return (_fqn);
        }

        private void setAlarmFqn(Fqn fqn)
        {
            this._fqn = fqn;
        }
    }


    /**
     * Carries an Fqn to updateAlarm on the event thread; the row is read again when it runs, not
     * when it was queued.
     */
    private class   UpdateAlarmTask implements Runnable
    {
        private Fqn _fqn;

        private UpdateAlarmTask(Fqn fqn)
        {
            _fqn = fqn;
        }

        public void run()
        {
            updateAlarm(_fqn);
        }

        private Fqn getAlarmFqn()
        {
            return (_fqn);
        }

        private void setAlarm(Fqn fqn)
        {
            this._fqn = fqn;
        }
    }


    /**
     * Queued from several places (cell reads, updates, deletions and session closure); removeAlarm
     * ignores Fqns no longer mapped.
     */
    private class   RemoveAlarmTask implements Runnable
    {
        private Fqn _fqn;

        private RemoveAlarmTask(Fqn fqn)
        {
            _fqn = fqn;
        }

        public void run()
        {
            removeAlarm(_fqn);
        }

        private Fqn getAlarmFqn()
        {
            return (_fqn);
        }

        private void setAlarm(Fqn fqn)
        {
            this._fqn = fqn;
        }
    }


    /**
     * Removes a site on a later event-thread pass, once the alarm removal events have gone out.
     */
    private class   RemoveSiteTask implements Runnable
    {
        private DefaultMutableTreeNode _siteNode;

        private RemoveSiteTask(DefaultMutableTreeNode siteNode)
        {
            _siteNode = siteNode;
        }

        public void run()
        {
            // Checked again when run, because alarms may have been added to the site since the
            // task was queued.
            if (_siteNode.getChildCount() == 0)
                removeSite(_siteNode);
        }

        private DefaultMutableTreeNode getSiteNode()
        {
            return (_siteNode);
        }

        private void setSiteNode(DefaultMutableTreeNode siteNode)
        {
            this._siteNode = siteNode;
        }
    }
    
    
    /**
     * Watches session rows. When a session reaches status 2, all of its alarms are queued for
     * removal on the event thread.
     */
    private class   AlarmSessionAdapter implements CachedDBTableListener
    {
        /**
         * New sessions need no tree change, so only status changes are acted on.
         */
        public void rowAdded(CachedDBTable alarmSessions, Fqn index)
        {
        }
    
    
        public void rowChanged(CachedDBTable alarmSessions, Fqn fqn)
        {
            // A null row and a row whose status is not 2 both reach the warning branch below.
            final AlarmSession alarmSession = (AlarmSession)alarmSessions.get(fqn);

            try
            {
                if ((alarmSession != null) && (alarmSession.getStatusId() == 2))
                {
                    getLog().debug("[CLOSE ALARM SESSION] " + fqn);
                    
                    // Cleanup by cycling through the alarms that match the alarmSession id and remove them from the UI.                      
                    Alarm[] alarms = new Alarm[] {};
                    // Works on an array copy of the whole alarm table, so the scan does not hold
                    // up or see changes to the cache while it runs.
                    alarms = getAlarmsTable().toArray(alarms);
                    
                    for (Alarm alarm : alarms)
                    {
                        // Each matching alarm is queued for its own removal on the event thread;
                        // the scan itself changes no tree node.
                        if (alarm.getAlarmSessionId().equals(alarmSession.getAlarmSessionId()))
                            SwingUtilities.invokeLater(new RemoveAlarmTask(alarm.getFqn()));
                    }
                }
                else
                {
                    String fqnStr = "{null FQN}";

                    if (fqn != null)
                        fqnStr = fqn.toString();

                    // Logged for every change to a session whose status is not 2, not only for
                    // missing rows.
                    getLog().warn("Unable to find alarm session for FQN: '" + fqn + "'");
                }
            }
            catch (Exception e)
            {
                // Any exception is logged here, so it does not leave rowChanged and reach the
                // cache that called the listener.
                getLog().warn("Exception caught rowChanged", e);
            }
        }
    
    
        /**
         * Deleted session rows are ignored; their alarms go through the alarm table's own
         * callbacks.
         */
        public void rowDeleted(CachedDBTable alarmSessions, Fqn index)
        {
        }
    }

    
    /**
     * Turns each alarm-table callback into a task queued on the event thread. Only the Fqn is
     * passed, so the row is read when the task runs.
     */
    private class   AlarmAdapter implements CachedDBTableListener
    {
        public void rowAdded(CachedDBTable source, Fqn index)
        {
            SwingUtilities.invokeLater(new AddAlarmTask(index));
        }


        public void rowChanged(CachedDBTable source, Fqn index)
        {
            SwingUtilities.invokeLater(new UpdateAlarmTask(index));
        }


        public void rowDeleted(CachedDBTable source, Fqn index)
        {
            SwingUtilities.invokeLater(new RemoveAlarmTask(index));
        }
    }
}
