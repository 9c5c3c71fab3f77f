package uk.org.minerio.swing;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Sequence;

/**
 * Table Model used in the Sequence Preset editor.
 *  
 */

public class NewSequenceTableModel extends AbstractTableModel implements Runnable
    {
        private static final long serialVersionUID = 1L;
        private static final ResourceBundle res = ResourceBundle.getBundle( NewSequenceTableModel.class.getName() );
        private static final String PRESET_COLUMN_HEADER = res.getString( "PresetHeader" );
        private static final String DWELL_TIME_COLUMN_HEADER = res.getString( "DwelltimeHeader" );
        private static final int DWELL_TIME_COLUMN_INDEX = 1;
        private static Logger _log;
        private final String _titles[] = { PRESET_COLUMN_HEADER, DWELL_TIME_COLUMN_HEADER };
        private final Class _types[] ={ String.class, Integer.class };
        private List<Sequence.Preset> _data;
        private List<String> _filenameList;
        private File _pDir;
        private File _sFile;
        private boolean _isEditable = true; // determines whether the dwell time cells can be edited
        private boolean _editSequence = false;

        
        public NewSequenceTableModel() {}
        
        public NewSequenceTableModel( File f ) {
            setSequenceFile( f );
        }
        
        public void setSequenceDirectory( File d ) {
            _pDir = d;
        }
        
        public void setSequenceFile( File f ) {
            _sFile = f;
            _editSequence = true;
            // Loads on the caller's thread. setFiles, by contrast, loads on a new thread.
            run();
        }

        /**
         * @param 
         *            currentDirFile : File[] : All preset files in the current directory 
         */
        public void setFiles( File[] currentDirFile )
        { 
            // This selects the directory branch in getSequence. setSequenceFile sets it back to
            // true.
            _editSequence = false;
            // The names are copied before the thread starts, so run sees the complete list.
            setFileList( currentDirFile );
            new Thread( this, "Preset-Files-Thread" ).start();
        }

        /**
         * Returns the number of rows in the data model.
         * 
         * @return The number of rows in the data model.
         */
        public int getRowCount() {
            return getData().size();
        }

        /**
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount()
        {
            return _titles.length;
        }

        /**
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName( int c )
        {
            return _titles[ c ];
        }

        /**
         * @see javax.swing.table.TableModel#getColumnClass(int)
         */
        public Class<?> getColumnClass( int c )
        {
            return _types[ c ];
        }

        /**
         * Returns true if the cell representing row r, column c, is editable in
         * the data model.
         * 
         * @param r
         *            a row index.
         * @param c
         *            a column index.
         * @return true if the cell is editable.
         */
        public boolean isCellEditable( int r, int c )
        {
            boolean retBool = false;
            // Only the dwell time column can be edited, and only while _isEditable is set. The
            // check compares by column title, not by index.
            if ( _isEditable && getColumnName( c ).compareTo( _titles[ DWELL_TIME_COLUMN_INDEX ] ) == 0 )
                retBool = true;
            return retBool;
        }

        /**
         * Sets the value of the cell at representing row r, column c, to value.
         * Only the dwell time column is updated.
         * 
         * @param value
         *            the new value.
         * @param rowIndex
         *            a row index.
         * @param columnIndex
         *            a column index.
         */
        public void setValueAt( Object value, int rowIndex, int columnIndex )
        {
            if ( columnIndex == DWELL_TIME_COLUMN_INDEX ) {
               
                // getColumnClass reports Integer for this column, so the editor supplies an
                // Integer here.
                Integer d = ( Integer )value;
                getData().get( rowIndex ).setPresetDwellTime( d.intValue() );
                fireTableCellUpdated( rowIndex, columnIndex );
            }
        }

        /**
         * Returns the cell value at the given row and column.
         * 
         * @param rowIndex
         *            a row index.
         * @param columnIndex
         *            a column index.
         * @return the value.
         */
        public Object getValueAt( int rowIndex, int columnIndex )
        {
            Object retObj;
            switch ( columnIndex )
            {
                case 0:
                    retObj = getData().get( rowIndex ).getPresetId();
                    break;
                case 1:
                    retObj = getData().get( rowIndex ).getPresetDwellTime();
                    break;
                default:
                    throw new ArrayIndexOutOfBoundsException();
            }
            return retObj;
        }

        /**
         * Deletes row from the model
         * 
         * @param row
         *            The row index to delete
         */
        public void deleteRow( int row )
        {
            // An index outside 0..size-1 is ignored, and no event is fired.
            if ( ( row >= 0 ) && ( row < getData().size() ) ) {
                getData().remove( row );
                fireTableDataChanged();
            }
        }

        /**
         * Moves Preset row swapping with row above. and updates the preset list
         * 
         * @param row
         *            The row index to move up.
         */
        public void moveRowUp( int row )
        {
            // Row 0 has no row above it, so it is left in place. For example, moveRowUp(2) on
            // [A,B,C] gives [A,C,B].
            if ( row > 0 ) {
                int prev = row - 1;
                Sequence.Preset p = getData().get( prev );
                getData().set( prev, getData().get( row ) );
                getData().set( row, p );

                fireTableDataChanged();
            }
        }

        /**
         * Moves Preset row down swapping with row below. and updates the preset
         * list
         * 
         * @param row
         */
        public void moveRowDown( int row )
        {
            // The last row has no row below it, so it is left in place. For example,
            // moveRowDown(0) on [A,B,C] gives [B,A,C].
            if ( row < getData().size() - 1 ) {
                int next = row + 1;
                Sequence.Preset n = getData().get( next );
                getData().set( next, getData().get( row ) );
                getData().set( row, n );

                fireTableDataChanged();
            }
        }

        /**
         * @return The list of preset items in the model
         */
        public List<Sequence.Preset> getData()
        {
            if ( _data == null ) {
                // The list is created lazily and synchronized, because rows can be added from the
                // preset loading thread.
                _data = Collections.synchronizedList( new ArrayList<Sequence.Preset>() );
            }
            return _data;
        }

        public void run()
        {
            getSequence();
        }

        /**
         * Is the table editable
         * 
         * @param f
         *            boolean
         */
        public void setTableEditable( boolean f )
        {
            _isEditable = f;
        }

        /**
         * Resets the model to initialise row data;
         */
        public void resetModel()
        {
            // The size is read before clearData, because clearData discards the list. An empty
            // model fires no event.
            int lastRow = getData().size() - 1;
            if ( lastRow >= 0 ) {
                clearData();
                fireTableRowsDeleted( 0, lastRow );
            }
        }

        private void getSequence()
        {
            try {
                // The mode comes from whichever of setSequenceFile or setFiles was called last.
                if ( _editSequence ) {
                    loadTable( _sFile );
                } else {
                    addPresets( getFileList() );
                }
            } catch ( FileNotFoundException ex ) {
                getLog().debug( "Sequence preset error - ", ex );
            }
        }

        private File getSequenceDirectory()
        {
            return _pDir;
        }

        private boolean isTableEditable()
        {
            return _isEditable;
        }

        private boolean isEditSequence()
        {
            return _editSequence;
        }

        /**
         * @return List containing the names of the default presets
         */
        private List<String> getFileList()
        {
            if ( _filenameList == null ) {
                _filenameList = new ArrayList<String>();
            }
            return _filenameList;
        }

        /**
         * Sets the preset file list
         * 
         * @param files
         *            The array of default preset files
         */
        private void setFileList( File files[] )
        {
            // The previous names are dropped, so only the latest directory contents are loaded.
            getFileList().clear();

            for ( File f:files )
                getFileList().add( f.getName() );
        }

        /**
         * Adds the presets to the model and notifies listeners.
         */
        private void initTable( final List<Sequence.Preset> pList )
        {
            if ( !SwingUtilities.isEventDispatchThread() ) {
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        initTable( pList );
                    }
                } );
                return;
            }
            for ( Sequence.Preset p : pList ) 
                 getData().add( p );
            fireTableDataChanged();
        }

        /**
         * Resets the data list and doesn't clear the entries.
         */
        private void resetData()
        {
            // Only the reference is dropped. The next getData call creates a fresh empty list.
            _data = null;
        }

        /**
         * Clears the data from the model
         */
        private void clearData()
        {
            getData().clear();
            resetData();
        }

        /**
         * Populates the table with Preset sequence data.
         * 
         * @param seq
         *            The sequence file containing the preset data
         */
        private void loadTable( File seq ) throws FileNotFoundException
        {   
            // Clearing first makes a loaded sequence replace the rows. Directory presets are
            // appended instead.
            clearData();
            initTable( Sequence.getInstance().loadSequence( seq ) );
        }

        /**
         * Adds preset files to the preset table.
         * 
         * @param ids
         *            The list of names of preset files
         */
        private void addToTable( String d, List<String> ids ) throws FileNotFoundException
        {
            // A null list is only logged. An empty list is still passed on to updateSequence.
            if ( ids != null ) {
                List<Sequence.Preset> pList = Sequence.getInstance().updateSequence( d, ids );
                initTable( pList );
            } else
                Logger.getLogger( getClass() ).info( "Preset directory empty!" );
        }
        
        /**
         * Adds the given preset files from the preset directory to the table.
         */
        private void addPresets( List<String> files ) throws FileNotFoundException
        {   
            // setSequenceDirectory must be called before setFiles, or _pDir is null here.
            addToTable(_pDir.getAbsolutePath(),files);
        }
        
        private static Logger getLog() {
            // The logger is created on first use and then reused.
            if ( _log == null) 
                _log = Logger.getLogger( NewSequenceTableModel.class );
          return _log;  
        }
}
