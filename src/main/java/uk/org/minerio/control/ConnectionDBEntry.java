package uk.org.minerio.control;

import java.io.PrintWriter;

/**
 * One entry of a connection DB: a label with the URL, username and password to connect with.
 * Saved as the four lines "[label]", "url=", "username=", "password=" that
 * ConnectionDBControlSupport.loadConnectionsFromFile reads.
 */
public class ConnectionDBEntry {

  private final String label;
  private final String url;
  private final String username;
  private final String password;

  public ConnectionDBEntry(String label, String url, String username, String password) {
    this.label = label;
    this.url = url;
    this.username = username;
    this.password = password;
  }

  public String getLabel() {
    return label;
  }

  public String getURL() {
    return url;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  /**
   * The line order and prefixes must match what loadConnectionsFromFile reads.
   */
  public void saveToFile(PrintWriter pw) {
    pw.println("[" + label + "]");
    pw.println("url=" + url);
    // A null username or password is written as an empty value.
    pw.println("username=" + (username == null ? "" : username));
    pw.println("password=" + (password == null ? "" : password));
  }

  @Override
  public String toString() {
    // Returns the label, so lists and combo boxes holding entries show it.
    return label;
  }
}
