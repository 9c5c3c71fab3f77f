/*
 * Lets the user pick servers from a site list received as JSON and hands the chosen entries, with
 * all their enclosing directory entries, to the site tree for import. Building the dialog walks
 * the nested directory arrays recursively, adding one checkbox per server entry and recording each
 * entry's parent. On OK, the checked entries and their ancestor chains are appended to the
 * caller's selection list before showImportedSites is called.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import uk.org.minerio.i18n.Common;

public class ReceivedSiteListDialog extends CloseableDialog{
  final Logger log = Logger.getLogger(ReceivedSiteListDialog.class);
  private static final ResourceBundle resources = ResourceBundle.getBundle(ReceivedSiteListDialog.class.getName());
  private static final String NULL_SITELIST_ERROR          = resources.getString("SiteListCannotBeNull");
  private static final String NULL_SITELIST_METADATA_ERROR = resources.getString("SiteListMetadataIsNull");
  final JSiteTree jSiteTree;
  final JSONArray siteList;
  /**
   * Maps each checkbox to the whole list entry that holds the server, not just to the server
   * object.
   */
  final Map<JCheckBox, JSONObject> checkBoxList = new HashMap<JCheckBox, JSONObject>();
  /**
   * Maps each child entry to its enclosing entry; top-level entries map to null, which ends the
   * ancestor walk.
   */
  Map<JSONObject, JSONObject> childParentMap = new HashMap<JSONObject, JSONObject>();
  final JSONObject receivedSites;
  /**
   * The list is supplied by the caller and only appended to, so any earlier contents are passed on
   * as well.
   */
  final List<JSONObject> selectionList;
  final Container contentPane = getContentPane();
  final JPanel siteListPanel = new JPanel(new GridBagLayout());

  public ReceivedSiteListDialog(JFrame parent, JSiteTree jSiteTree, JSONObject siteList, List<JSONObject> selectionList) {
    super(parent);
    this.jSiteTree = jSiteTree;
    this.receivedSites = siteList;
    this.siteList = null == siteList ? null : (JSONArray)receivedSites.get(SiteListProperty.sitelist.toString());
    this.selectionList = selectionList;

    // With a null list, the error is shown and the constructor returns before init and pack,
    // leaving an empty dialog.
    if(null == siteList){
      log.error(NULL_SITELIST_ERROR);
      JOptionPane.showMessageDialog(null, NULL_SITELIST_ERROR, Common.ERROR, JOptionPane.ERROR_MESSAGE);
      return;
    }

    init();
    pack();
    setResizable(false);
  }

  private void init() {
    JSONObject metadata   = (JSONObject)receivedSites.get(SiteListProperty.metadata.toString());
    if(null == metadata) {
      log.error(NULL_SITELIST_METADATA_ERROR);
    }
    String deviceName = null != metadata ? (String)metadata.get(SiteListProperty.devicename.toString()) : "Device";

    JButton okButton = new JButton(Common.OK);
    JButton cancelButton = new JButton(Common.CANCEL);

    okButton.addActionListener(new SelectionFinishButtonListener());
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        dispose();
      }
    });

    Iterator iterator = siteList.iterator();
    // A one-element array serves as a row counter shared across the recursion, so rows keep rising
    // through nested directories. The buttons take the row after the last checkbox, for example
    // row 3 after three servers.
    int[] i = new int[1];
    while( iterator.hasNext() ) {
      JSONObject jsonObject = (JSONObject)iterator.next();
      traversJsonSiteList(jsonObject, null, i);
    }

    setTitle(deviceName);
    siteListPanel.add(okButton,      new GridBagConstraints(0, i[0], 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    siteListPanel.add(cancelButton,  new GridBagConstraints(1, i[0], 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

    contentPane.add(siteListPanel, BorderLayout.CENTER);

    pack();
  }

  @Override public void setVisible(final boolean visible) {
    if (visible) {
      setLocationRelativeTo(getParent());
    }
    super.setVisible(visible);
  }

  /**
   * An entry may hold a server, a directory array, or both. Directory children that carry a
   * directoryname are skipped; only the others are descended into, with this entry as their
   * parent.
   */
  private int[] traversJsonSiteList(JSONObject object, JSONObject parent, int[] i){
    Object serverJsonObject    = object.get(SiteListProperty.server.toString());
    Object directoryJsonObject = object.get(SiteListProperty.directory.toString());

    if(null != serverJsonObject) {
      JSONObject jsonObject = (JSONObject)serverJsonObject;
      String serverName = (String)jsonObject.get(SiteListProperty.servername.toString());
      JCheckBox box = new JCheckBox(serverName);
      box.setActionCommand(String.valueOf(i));
      checkBoxList.put(box, object);
      siteListPanel.add(box, new GridBagConstraints(0, i[0]++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    }

    if (null != directoryJsonObject) {
      JSONArray directory = (JSONArray)directoryJsonObject;
      Object[] array = directory.toArray();
      for(int j = 0; j<array.length; j++){
        JSONObject jsonObject = (JSONObject)array[j];
        if(null == jsonObject.get(SiteListProperty.directoryname.toString())) {
          i = traversJsonSiteList(jsonObject, object, i);
        }
      }
    }

    childParentMap.put(object, parent);

    return i;
  }

  /**
   * Each call climbs one level. An ancestor shared by several checked entries is added once for
   * each of them.
   */
  private void getParent(JSONObject child) {
    if( childParentMap.containsKey(child) && (null != childParentMap.get(child)) ) {
      JSONObject parent = childParentMap.get(child);
      selectionList.add(parent);
      getParent(parent);
    }
  }

  private class SelectionFinishButtonListener implements ActionListener {
    public void actionPerformed(final ActionEvent e) {
      // HashMap iteration order is unspecified, so the selection list does not follow the
      // on-screen order.
      for(Map.Entry entry : checkBoxList.entrySet()){
        JCheckBox box = (JCheckBox)entry.getKey();
        if (box.isSelected()) {
          JSONObject site = (JSONObject)entry.getValue();
          selectionList.add(site);
          getParent(site);
        }
      }
      // Import failures are only logged, and the dialog closes whether or not the import
      // succeeded.
      try {
        jSiteTree.showImportedSites(selectionList);
      } catch (IOException e1) {
        Logger.getLogger(getClass()).error("", e1);
      } catch (InvocationTargetException e1) {
        Logger.getLogger(getClass()).error("", e1);
      } catch (InterruptedException e1) {
        Logger.getLogger(getClass()).error("", e1);
      }
      setVisible(false);
      dispose();
    }
  }

}
