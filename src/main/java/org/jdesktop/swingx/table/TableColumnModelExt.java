/*
 * Extends TableColumnModel with a set of TableColumnExt invisible columns, a column list and count
 * each chosen by a boolean flag, and lookup of a TableColumnExt by identifier.
 */
package org.jdesktop.swingx.table;

import java.util.List;
import java.util.Set;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public interface TableColumnModelExt extends TableColumnModel {
    Set<TableColumnExt> getInvisibleColumns();
    List<TableColumn> getColumns(boolean returnVisible);
    TableColumnExt getColumnExt(Object identifier);
    int getColumnCount(boolean includeHidden);

}
