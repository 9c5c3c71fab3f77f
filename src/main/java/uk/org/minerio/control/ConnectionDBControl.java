package uk.org.minerio.control;

import java.io.File;

/**
 * Implemented by MineRioControl classes that require a list of available ViewerControl host
 * connection details for use in populating combo boxes or the like. <br>
 * <br>
 * Inherit any MineRioControl classes from {@link ConnectionDBControlSupport} when extending
 * this interface.
 * <p>
 * See also: <br>
 *    {@link uk.org.minerio.builder.Construction} class<br>
 * 
 * @see ViewerControl
 * @see Connection
 * @see ConnectionDBControlSupport
 */
public interface ConnectionDBControl extends MineRioControl {

  /**
   * Add a connection to the Connection DB.
   * 
   * @param newConn
   *          The new Connection to add.
   */
  public void addConnection(ConnectionDBEntry newConn);

  /**
   * Delete a connection from the Connection DB.
   * 
   * @param tbd
   *          The Connection to be deleted.
   */
  public void deleteConnection(ConnectionDBEntry tbd);

  /**
   * Get a Connection object from a given label.
   * 
   * @param label
   *          The label from the Connection to be returned.
   * @return The Connection object with the given label.
   */
  public ConnectionDBEntry getConnectionFromLabel(String label);

  /**
   * Get a Connection from a given URL.
   * 
   * @param url
   *          The URL of the Connection to be returned.
   * @return The Connection object with the given URL.
   */
  public ConnectionDBEntry getConnectionFromURL(String url);

  /**
   * Return a String array of all the labels in the Connection DB.
   * 
   * @return A String array of all the labels in the Connection DB, or null if it is empty.
   */
  public String[] getConnectionLabels();

  /**
   * Method should be called when the change of a ViewerControl's Host property is detected. <br>
   * <br>
   * The hostname of the newly connected hosting ViewerControl is passed as the host parameter.
   * 
   * @param host
   *          The hostname of the newly connected hosting ViewerControl.
   */
  public void onHostChange(String host);

  /**
   * Load the Connection DB from a specified File.
   * 
   * @param source
   *          The File object to be used to load the Connection DB from
   */
  public void loadConnectionsFromFile(File source);

  /**
   * Load the Connection DB from a specified filename.
   * 
   * @param source
   *          The String object representing the filename of the file to load the Connection DB from
   */
  public void loadConnectionsFromFile(String source);

  /**
   * Save the DB entries in the Connection DB to a specified File object.
   * 
   * @param dest
   *          The File object to be used to save the Connection DB to
   */
  public void saveConnectionsToFile(File dest);

  /**
   * Save the DB entries in the Connection DB to a specified filename.
   * 
   * @param dest
   *          The String object representing the filename of the file to save the Connection DB to
   */
  public void saveConnectionsToFile(String dest);

}
