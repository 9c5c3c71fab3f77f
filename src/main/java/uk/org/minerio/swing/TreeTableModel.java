package uk.org.minerio.swing;

import javax.swing.tree.TreeModel;

/**
 * Interface for a tree and table model hybrid.<BR>
 * Extends TreeModel.
 */
public interface TreeTableModel extends TreeModel {
  
  /**
   * Get the number of columns in the model.
   */
  public int getColumnCount(); 
  
  /**
   * Get the name of the specified column.
   * @param column The column to query.
   */
  public String getColumnName(int column);
  
  /**
   * Get the class of the specified column.
   * @param column The column to query.
   */
  public Class getColumnClass(int column);
  
  /**
   * Get the value at the specified column and row index.
   * @param node	The node to query for this value.
   * @param col	The column to query.
   */
  public Object getValueAt(Object node, int col);
  
  /**
   * Determine if the cell at the specified column and 
   * row index is editable.
   * @param node	The node to query for editiability.
   * @param column	The column to query.
   */
  public boolean isCellEditable(Object node, int column);
  
  /**
   * Change the value at the specified column and row index.
   * @param value	The new value.
   * @param node	The node to change this value.
   * @param column	The column to change.
   */
  public void setValueAt(Object value, Object node, int column);
}
