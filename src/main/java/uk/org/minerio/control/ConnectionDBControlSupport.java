package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.swing.JViewer;

/**
 * Generic utility class to provide MineRioControl objects with support for the ConnectionDBControl
 * interface. A Connection DB is a list of Connection objects that can be loaded from and saved to
 * files.
 * <p>
 * Can be inherited from, or used as a utility class by other MineRioControl classes, by calling the
 * class constructor passing the parent MineRioControl object.
 * <p>
 * When used, monitors any associated ControlSet object for changes in the ControlSet.Viewer
 * property or change in the host of the ViewerControl associated with the ControlSet. When a change
 * is detected, calls the parent class's
 * {@link uk.org.minerio.control.ConnectionDBControl#onHostChange(String) } method specifying
 * the current host of the associated ViewerControl.
 * <p>
 * When the parent class's ConnectionDBControl.addConnection(Connection) method is called, adds the
 * given Connection.
 * <p>
 * When the parent class's deleteConnection(Connection) method is called, deletes the given
 * Connection.
 * <p>
 * When the parent class's getConnectionFromLabel(java.lang.String) method is called, returns the
 * Connection with the specified label assuming there is one.
 * <p>
 * When the parent class's getConnectionFromURL(java.lang.String) method is called, returns the
 * Connection with the specified URL assuming there is one.
 * <p>
 * When the parent class's getConnectionLabels() method is called, returns the label for all of the
 * Connection objects in the connection DB.
 * <p>
 * When the parent class's loadConnectionsFromFile(java.io.File) method is called, loads all the
 * Connection objects from the specified file.
 * <p>
 * When the parent class's loadConnectionsFromFile(java.lang.String) method is called, loads all the
 * Connection objects from the file with the specified name.
 * <p>
 * When the parent class's saveConnectionsToFile(java.io.File) method is called, saves all the
 * Connection objects to the specified file.
 * <p>
 * When the parent class's saveConnectionsToFile(java.lang.String) method is called, saves all the
 * Connection objects to the file with the specified name.
 * 
 * @see ControlSet
 * @see ViewerControl
 */
public class ConnectionDBControlSupport extends MineRioControlSupport implements ConnectionDBControl {

  private static Logger log = Logger.getLogger(ConnectionDBControlSupport.class);

  /** A Vector of Connection objects */
  private Vector connections = new Vector();

  /** The ConnectionDBControl that host changes are passed on to */
  private ConnectionDBControl supportedClass;

  /**
   * Default constructor
   * 
   * @param creator
   *          The ConnectionDBControl that created this ConnectionDBControlSupport object
   */
  public ConnectionDBControlSupport(ConnectionDBControl creator) {
    supportedClass = creator;
  }

  /**
   * Add a connection to the Connection DB.
   * 
   * @param newConn
   *          The new Connection to add.
   */
  public void addConnection(ConnectionDBEntry newConn) {
    // Duplicates are not checked, so the same label or URL can appear twice.
    connections.addElement(newConn);
  }

  /**
   * Delete a connection from the Connection DB.
   * 
   * @param tbd
   *          The Connection to be deleted.
   */
  public void deleteConnection(ConnectionDBEntry tbd) {
    // Removes only the first entry equal to tbd; nothing happens if it is absent.
    connections.removeElement(tbd);
  }

  /**
   * Get a Connection object from a given label.
   * 
   * @param label
   *          The label from the Connection to be returned.
   * @return The Connection object with the given label.
   */
  public ConnectionDBEntry getConnectionFromLabel(String label) {
    ConnectionDBEntry c = null;

    if (label != null) {
      for (int i = 0; i < connections.size(); i++) {
        c = (ConnectionDBEntry) connections.elementAt(i);
        // The first match wins. A null label returns null without searching.
        if (label.equals(c.getLabel())) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Get a Connection from a given URL.
   * 
   * @param url
   *          The URL of the Connection to be returned.
   * @return The Connection object with the given URL.
   */
  public ConnectionDBEntry getConnectionFromURL(String url) {
    if (url != null) {
      for (int i = 0; i < connections.size(); i++) {
        ConnectionDBEntry c = (ConnectionDBEntry) connections.elementAt(i);
        if (url.equals(c.getURL())) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Return a String array of all the labels in the Connection DB.
   * 
   * @return A String array of all the labels in the Connection DB, or null if it is empty.
   */
  public String[] getConnectionLabels() {
    // Callers get null, not an empty array, when there are no connections.
    String[] labels = null;
    ConnectionDBEntry c = null;

    if (connections.size() > 0) {
      labels = new String[connections.size()];
      for (int i = 0; i < labels.length; i++) {
        c = (ConnectionDBEntry) connections.elementAt(i);
        labels[i] = c.getLabel();
      }
      return labels;
    } else {
      return null;
    }
  }

  /**
   * Method should be called when the change of a ViewerControl's Host property is detected. <br>
   * <br>
   * The hostname of the newly connected hosting ViewerControl is passed as the host parameter.
   * 
   * @param newHost
   *          The hostname of the newly connected hosting ViewerControl.
   */
  public void onHostChange(String newHost) {
    supportedClass.onHostChange(newHost);
  }

  /**
   * Load the Connection DB from a specified File.
   * 
   * @param source
   *          The File object to be used to load the Connection DB from
   */
  public void loadConnectionsFromFile(File source) {

    String label = "";
    String url = "";
    String username = "";
    String password = "";

    BufferedReader br = null;
    String line = null;

    // A missing file leaves the current connections untouched.
    if (!source.exists()) {
      // No connection file
      return;
    }

    try {
      br = new BufferedReader(new FileReader(source));

      // Records are four lines: "[label]", "url=...", "username=...", "password=...".
      line = br.readLine();

      // The old list is dropped before parsing, so a read error part-way through leaves only the
      // records read so far.
      connections = new Vector();

      while (line != null) {
        // skip blank lines between records
        if (line.trim().length() == 0) {
          line = br.readLine();
          continue;
        }
        // discard brackets
        label = line.substring("[".length(), line.length() - 1);
        // readLine() returns null at end of file; an incomplete trailing record is dropped.
        line = br.readLine();
        if (line == null) {
          break;
        }
        // discard url=
        url = line.substring("url=".length());
        line = br.readLine();
        if (line == null) {
          break;
        }
        // Only the length is checked, not the prefix. A bare "username=" leaves the value empty.
        if (line.length() > "username=".length()) {
          // discard username=
          username = line.substring("username=".length());
        }
        line = br.readLine();
        if (line == null) {
          break;
        }
        if (line.length() > "password=".length()) {
          // discard password=
          password = line.substring("password=".length());
        }

        connections.addElement(new ConnectionDBEntry(label, url, username, password));
        // Cleared so that a record with an empty username or password does not reuse the previous
        // record's value.
        username = "";
        password = "";

        line = br.readLine();
      }

      br.close();
    } catch (IOException ex) {
      // Failures are logged only at debug level; the caller is not told the load failed.
      if (br != null) {
        try {
          br.close();
        } catch (IOException closeEx) {
          if (log.isEnabledFor(Level.DEBUG)) {
            log.debug(closeEx.getMessage());
          }
        }
      }
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug(ex.getMessage());
      }
    }

  }

  /**
   * Load the Connection DB from a specified filename.
   * 
   * @param source
   *          The String object representing the filename of the file to load the Connection DB from
   */
  public void loadConnectionsFromFile(String source) {
    File f = new File(source);
    // A missing file is skipped here as well as in the File overload.
    if (f.exists()) {
      loadConnectionsFromFile(f);
    }

  }

  /**
   * Save the DB entries in the Connection DB to a specified File object.
   * 
   * @param dest
   *          The File object to be used to save the Connection DB to
   */
  public void saveConnectionsToFile(File dest) {

    PrintWriter pw = null;
    ConnectionDBEntry c = null;

    try {
      // FileWriter replaces any existing file. Each Connection writes its own record, and that
      // record must match the four-line layout read back by loadConnectionsFromFile.
      pw = new PrintWriter(new FileWriter(dest));

      for (int i = 0; i < connections.size(); i++) {
        c = (ConnectionDBEntry) connections.elementAt(i);
        c.saveToFile(pw);
      }

      pw.flush();
      pw.close();
    } catch (IOException ex) {
      if (pw != null)
        pw.close();

      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug(ex.getMessage());
      }
    }
  }

  /**
   * Save the DB entries in the Connection DB to a specified filename.
   * 
   * @param dest
   *          The String object representing the filename of the file to save the Connection DB to
   */
  public void saveConnectionsToFile(String dest) {
    saveConnectionsToFile(new File(dest));
  }

  /**
   * Overrides the propertyChange method specified in MineRioControlSupport. Listens to the
   * ControlSet.Viewer and ViewerControl.Host assigned properties.
   * 
   * @param evt
   *          The propertyChange method parameter.
   */
  public void propertyChange(PropertyChangeEvent evt) {

    ControlSet cs = getControlSet();
    JViewer vc = null;

    if ((ViewerProperties.host.matches(evt) || ControlSet.viewerControl.matches(evt))
        && cs != null) {
      vc = cs.getViewerControl();
      // With no viewer no host change is reported.
      if (vc != null) {
        onHostChange(vc.getHost().map(Hosts.toString).orSome((String) null));
      }
    }
  }

  private final PropertyChangeListener listener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      ConnectionDBControlSupport.this.propertyChange(evt);
    }
  };

  public PropertyChangeListener propertyChangeListener() {
    return listener;
  }

  /**
   * Overrides the setControlSet method specified in MineRioControlSupport. If the new ControlSet
   * has a ViewerControl, calls the ConnectionDBControlSupport.onHostChange method with its host.
   * 
   * @param newCS
   *          The ControlSet passed as the controlSet property.
   */
  public void setControlSet(ControlSet newCS) {
    // Set first so that property events resolve against the new ControlSet.
    super.setControlSet(newCS);

    if (newCS != null && newCS.getViewerControl() != null) {
      onHostChange(newCS.getViewerControl().getHost().map(Hosts.toString).orSome((String) null));
    }
  }
}
