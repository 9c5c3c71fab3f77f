/*
 * Swing panel with a scrollable, fully editable three-column table of CamSettingsData rows:
 * address, camera mask and resolution. The table model keeps its own list. The panel's setData,
 * addData, deleteSelectedData and clearAllData change that list and then fire a full data-changed
 * event so the table redraws. Resolution cells show localized labels and are edited with a fixed
 * combo box; static helpers convert between labels and Resolution values, with HIGH as the
 * fallback both ways.
 */
package com.selsara.utils.sitemap;

import com.selsara.utils.common.Resolution;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;

public final class MultiCamSettingsTable extends JPanel {

    static final ResourceBundle res = ResourceBundle.getBundle("com.selsara.utils.sitemap.Res");
    private static final Logger logger = Logger.getLogger(MultiCamSettingsTable.class);
    
    /**
     * These labels are used by the combo box and by both conversion helpers. If two bundle entries
     * were equal, the first matching branch would always win.
     */
    private static final String HI_RES = res.getString("hi");
    private static final String MEDIUM_RES = res.getString("med");
    private static final String LOW_RES = res.getString("lo");
    
    JTable jTable1;
    
    JScrollPane jScrollPane1 = new JScrollPane();
    
    DMTableModel myModel;
    
    BorderLayout borderLayout2 = new BorderLayout();
    
    /**
     * Errors during setup are only logged, so the panel can be returned partly built.
     */
    public MultiCamSettingsTable() {
        try
        {
            jbInit();
        }catch(Exception e)
        {
            Logger.getLogger(getClass()).error("", e);
        }
    }
    
   /**
    * Serves rows straight from a list of CamSettingsData objects, with columns 0, 1 and 2 mapped
    * to ipaddress, cameraMask and resolution.
    */
   static final class DMTableModel extends AbstractTableModel
   {
       private final String[] columnNames = {"IP Address", "Cams", "Res"};
       /**
        * Owned by the model. setData copies the element references into it, so later changes to
        * the caller's list are not seen, but the row objects are shared and edited in place.
        */
       private final List<CamSettingsData> list = new Vector<CamSettingsData>();
       
       /**
        * Fires no table event itself; the outer setData fires one after calling it.
        */
       public void setData(List<CamSettingsData> newList)
       {
           list.clear();
           list.addAll(newList);
       }
       
       /**
        * Returns the live list. Callers that change it must fire a table event, as the outer
        * methods do.
        */
       public List<CamSettingsData> getData()
       {
           return list;
       }
       
       public int getColumnCount()
       {
           if (logger.isDebugEnabled()) logger.debug("column headers " + columnNames.length);
           return columnNames.length;
       }
       public int getRowCount() 
       {
           return list.size();
       }

       
       
       public String getColumnName(int col) 
       {
           if (logger.isDebugEnabled()) logger.debug("get column name " + columnNames[col] + " " + col);
        return columnNames[col];
       }
       /**
        * Every cell is editable, including the address column.
        */
       public boolean isCellEditable(int row, int col) 
       {
           return true;
       }
       
       public Object getValueAt(int row, int col)
       {
           CamSettingsData camSettingsData = list.get(row);
           if (col == 0)
           {
               return camSettingsData.ipaddress;
           }else if (col == 1)
           {
               return camSettingsData.cameraMask;
           }else if (col == 2)
           {
               return resolutionToString(camSettingsData.resolution);           
           }else
           {
               return null;
           }
       }
       
       /**
        * Values arrive as Strings from the default text editors and the resolution combo box. The
        * row object is changed directly, and no update event is fired here.
        */
       public void setValueAt(Object value, int row, int col) 
       {
           CamSettingsData myObject = list.get(row);
           if (col == 0)
           {
               myObject.ipaddress = (String)value;
           }else if (col == 1)
           {
               myObject.cameraMask = (String)value;
           }else if (col == 2)
           {
               myObject.resolution = stringToResolution((String)value);
           }
        }

   }
 
    private void jbInit() throws Exception {
        this.setLayout(borderLayout2);
        jTable1 = new JTable();
        jTable1.setOpaque(true);
        jTable1.setCellSelectionEnabled(true);
        myModel = new DMTableModel();

        jTable1.setModel(myModel);
        jTable1.setRowSelectionAllowed(true);

        add(jScrollPane1, BorderLayout.CENTER);

        jTable1.addFocusListener(new FocusHandler());
        jTable1.addKeyListener(new KeyboardHandler());
        // Commits an in-progress cell edit when the table loses focus, so the typed value reaches
        // setValueAt.
        jTable1.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        jScrollPane1.getViewport().add(jTable1, null);

        // Set up the editor for the resolution cells.
        
        TableColumn resolutionCol = jTable1.getColumnModel().getColumn(2);
        JComboBox comboBox = new JComboBox();
        resolutionCol.setCellEditor(new DefaultCellEditor(comboBox));
        comboBox.setEditable(false);
        comboBox.addItem(HI_RES);
        comboBox.addItem(MEDIUM_RES);
        comboBox.addItem(LOW_RES);
    }

    /**
     * Any text that matches none of the labels, including null, becomes HIGH.
     */
    private static Resolution stringToResolution(final String string)
    {
        if (HI_RES.equals(string))
        {
            return Resolution.HIGH;
        }else if (MEDIUM_RES.equals(string))
        {
            return Resolution.MEDIUM;
        }else if (LOW_RES.equals(string))
        {
            return Resolution.LOW;
        }
        return Resolution.HIGH;
    }

    /**
     * A null resolution, or any value not listed, is shown as the high label.
     */
    private static String resolutionToString(final Resolution resolution)
    {
        if (resolution == Resolution.HIGH)
        {
            return HI_RES;
        }else if (resolution == Resolution.MEDIUM)
        {
            return MEDIUM_RES;
        }else if (resolution == Resolution.LOW)
        {
            return LOW_RES;
        }
        return HI_RES;
    }

    public void setData(List<CamSettingsData> v) {

        myModel.setData(v);
        myModel.fireTableDataChanged();

    }

    public void addData()
    {
        myModel.getData().add(new CamSettingsData());
        myModel.fireTableDataChanged();
    }

    /**
     * View row indices are used directly as model indices, which works because no sorter is
     * installed. An empty selection removes nothing but still fires a refresh.
     */
    public void deleteSelectedData()
    {
        int[] rows = jTable1.getSelectedRows();
        // remove from the highest index down so earlier removals don't shift later ones
        for(int i = rows.length - 1; i >= 0; i--)
        {
            myModel.getData().remove(rows[i]);
        }
        myModel.fireTableDataChanged();
    }

    public void clearAllData()
    {
        myModel.getData().clear();
        myModel.fireTableDataChanged();
    }

    /**
     * Repaints the table on each key press so cell changes show at once.
     */
    private final class KeyboardHandler extends KeyAdapter
    {
        public void keyPressed(KeyEvent keyEvent)
        {
            jTable1.repaint();
        }
    }
    
    private final class FocusHandler implements FocusListener
    {

        public void focusGained(FocusEvent focusEvent) {
            if (logger.isDebugEnabled()) logger.debug("Focus gained");
        }

        /**
         * Repaints on focus loss, after the edit committed by terminateEditOnFocusLost.
         */
        public void focusLost(FocusEvent focusEvent) {
            jTable1.repaint();
            if (logger.isDebugEnabled()) logger.debug("Focus lost");
        }
    }
}
