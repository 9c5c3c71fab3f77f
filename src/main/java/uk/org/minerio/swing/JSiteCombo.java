package uk.org.minerio.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.MineRioControl;
import uk.org.minerio.event.SiteConnectionEvent;
import uk.org.minerio.event.SiteConnectionListener;

/**
 * Component that manages the Site history and connection.
 */
public class JSiteCombo 
        extends JComboBox
        implements MineRioControl{

  /** Instance of Logger for this class */
  private static Logger log = Logger.getLogger(JSiteCombo.class);

  /** Maximum size of the address database */
  private static final int MAX_LIST_SIZE = 10;

  /** Vector containing the addresses for use in model */
  private Vector addresses = new Vector(MAX_LIST_SIZE);
  /** Model for use in the list*/
  private DefaultComboBoxModel model = new DefaultComboBoxModel(addresses);

  /** Class that caches Minerio device controllers and spawns events across them. */
  private ControlSet controlSet = null;

  /** Vector to contain the registered site connection listeners */
  private Vector siteConnectListeners = new Vector();

  /**
   * Constructor.
   */
  public JSiteCombo(){
    // The model wraps the addresses vector, so setHistory and getHistory work on the same list
    // that the combo shows.
    setModel(model);
    setEditable(true);


    // Action listener to see if an entry has been edited or selected from the list.
    // If it has been edited a new entry is added at the top,
    // and the new site is connected to, but if it has been selected
    // then no new entry is added but it is moved to the top
    addActionListener(new ActionListener(){
      // Both an edit and a selection fire this listener. The edited text, not the selected item,
      // is treated as the host.
      public void actionPerformed(ActionEvent ae){
        int index = 0;
        Object selected = null;
        String host = null;

        // Get the text of the item that has been edited, by accessing the edit
        // component directly.
        host = (String)getEditor().getItem();

        // See if this was an edit
        if (ae.getActionCommand().equals("comboBoxEdited")) {
          // If it was an edit see if it already exists in the DB
          // if it doesn't add it in as the first entry
          if (host != null){
            // An empty string is never stored. A duplicate is not stored again and is not moved to
            // the top here.
            if(host.length() > 0){
              if (model.getIndexOf(host) == -1){
                // When the list is full, the oldest (last) entry is dropped before the new one
                // goes on top, keeping at most ten entries.
                if (model.getSize() == MAX_LIST_SIZE){
                  model.removeElementAt(MAX_LIST_SIZE-1);
                }
                model.insertElementAt(host, 0);
              }
            }     
          }
        } else {
          // Was not an edit, i.e. a selection
          if (ae.getActionCommand().equals("comboBoxChanged")){


            // See if the changed item has been selected
            index = model.getIndexOf(host);

            if(index !=-1){ // Found item in list

              // Remove the item from the middle of the list and re-insert it at the
              // top
              selected = model.getElementAt(index);
              // Removing and reinserting the entry fires further model events. Selecting the moved
              // item again keeps the editor showing the same host.
              model.removeElementAt(index);
              model.insertElementAt(selected, 0);
              model.setSelectedItem(selected);
            }    
          }
        }
        // Inside the site database tree, the combo only records history and never connects by
        // itself.
        if (!(getParent() instanceof JSiteDatabaseTree)){
          connectTo(host);
        }
      }
    });

  }


  /**
   * Make a network connection to the specified host.
   * A new site connection event will be created and sent to all registered listeners.
   * 
   * @param host      IP address of host to connect to
   */
  public void connectTo(String host) {
    JViewer vc=null;
    int listeners = 0;
    SiteConnectionListener scl = null;
    SiteConnectionEvent sce = null;


    // If control set available, see if the updated host is different to the one in the 
    // control set, and connect to the new host if it is.
    {
      if(controlSet != null){
	vc = controlSet.getViewerControl();
	if(vc != null){
          // An empty host, or the host already connected, does nothing; a null host throws.
          if(!host.equals("")){
	    if(!host.equals(vc.getHost())){
	      // The viewer is disconnected before the host changes, then listeners are told, then live
	      // streaming starts. Listeners therefore see the new host before video resumes.
	      vc.disconnect();
	      vc.setHost(host);  

              // Generate a site connection event for all listeners
	      sce = new SiteConnectionEvent();
	      listeners = siteConnectListeners.size();
	      for(int i=0; i<listeners; i++){
		scl = (SiteConnectionListener)siteConnectListeners.elementAt(i);
		scl.processSiteConnection(sce);
	      }

	      vc.live();
	    }
          }
	}
      }
    }

  }


  /**
   * Provides a string representation of the list of previous connection attempts.
   * 
   * @return	string representation 
   */
  public String getHistory(){
    StringBuffer  csv = new StringBuffer();

    for (int i=0; i<addresses.size(); i++){
      // A null entry ends the list early, so entries after it are not written.
      if((String)addresses.elementAt(i) == null){
	break;
      }
      
      if (i > 0){ // Not the first history item 
        csv.append(",");
      }
      csv.append((String)addresses.elementAt(i));

    }
    return csv.toString();
  }


  /**
   * Sets the csv string to use when initialising the previous connections box.
   * Silently discards the data if it tokenises to more than the maximum number
   * of entries.
   * 
   * @param history	csv representation of connection attempt history
   */
  public void setHistory(String history){
    StringTokenizer st = null;
    int noOfTokens = 0;

    if(history != null){
      st = new StringTokenizer(history, ",");
      noOfTokens = st.countTokens();
      // A history with more than ten entries is dropped completely, not cut short. Entries are
      // appended to any that already exist, with no check for duplicates.
      if(noOfTokens <= MAX_LIST_SIZE){
	for(int i=0; i<noOfTokens; i++){
	  addresses.addElement(st.nextToken());
	}
      }
    }
  }


  /**
   * Sets the MineRioControl set for the control.
   *
   * @param newCS  MineRioControl set for the control
   */
  public void setControlSet(ControlSet newCS){
    controlSet = newCS;
  }

  /** {@inheritDoc} */
  public ControlSet getControlSet(){
    return controlSet;
  }


  /**
   * Adds the specified site event listener.
   *
   * @param siteListener   listener to notify of site connections
   */
  public void addSiteConnectionListener(SiteConnectionListener siteListener) {
    siteConnectListeners.addElement(siteListener);
  }


  /**
   * Removes the specified site event listener.
   *
   * @param siteListener   listener to remove
   */
  public void removeSiteConnectionListener(SiteConnectionListener siteListener) {
    siteConnectListeners.removeElement(siteListener);
  }

}
