/*
 * Backs a Swing table of media files queued for export. Files live in a TreeSet ordered by
 * MineRioMediaFile.compare, and after each add, remove or clear the set is copied into an array
 * that row indexes read, before the matching table event fires. Every added file gets one shared
 * change listener, so any change to any file refreshes all rows. The render mode picks four
 * columns while files are being added and six in any other mode, and a lock flag stops add and
 * remove. Disk helpers find the disk to work on and set the copy status of all files on one disk.
 */
package uk.org.minerio.export.media;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

import uk.org.minerio.i18n.Common;

public class MediaFileTableModel extends AbstractTableModel
{
    /**
     * getColumnCount shows 4 columns in RENDER_MODE_ADD_FILES and 6 in any other mode.
     */
    public static final int     RENDER_MODE_ADD_FILES   = 1;
    public static final int     RENDER_MODE_BUILD_DISK  = 2;

    /**
     * Returned by getCurrentDiskNumber when no disk can be chosen; Integer.MIN_VALUE can't clash
     * with the -1 that marks a file without a disk.
     */
    public static final int     NO_CURRENT_DISK         = Integer.MIN_VALUE;

    /**
     * Loaded from a bundle named after this class; a missing key throws MissingResourceException
     * while the class initialises. It is declared above every static field that reads it, since
     * static fields initialise in order.
     */
    private final static ResourceBundle resources   = ResourceBundle.getBundle(MediaFileTableModel.class.getName());
    public static final String  COL_STARTDATE       = resources.getString("startdate");
    public static final String  COL_ENDDATE         = resources.getString("enddate");
    public static final String  COL_SIZE            = resources.getString("size");
    public static final String  COL_WATERMARK       = resources.getString("watermark");
    public static final String  COL_COPY_PROGRESS   = resources.getString("copyProgress");
    public static final String  COL_AVI_EXPORT      =
            MediaFileTableModel.resources.getString("AVIExportProgress");

    /**
     * Order must match the cases in getValueAt. getColumnCount exposes only the first four or six,
     * so the last name is reached only through getColumnIndex or getColumnName.
     */
    private final String[]      COLUMN_NAMES        = { Common.FILENAME,
            COL_STARTDATE,
            COL_ENDDATE,
            COL_SIZE,
            COL_WATERMARK,
            COL_COPY_PROGRESS,
            COL_AVI_EXPORT };

    private final Class[]       COLUMN_CLASS        = { String.class,
            Integer.class,
            Integer.class,
            Integer.class,
            Integer.class,
            String.class,
            Integer.class
    };

    /**
     * One instance is handed to every file added, so all files format with it; setDateFormat
     * affects only files added afterwards.
     */
    private SimpleDateFormat    _sdf                = null;

    /**
     * Sorted by MineRioMediaFile.compare: start date, then end date, then absolute path.
     */
    private TreeSet<MineRioMediaFile>                 _files          = null;
    /**
     * Running total adjusted by addFile and remove; getTotalSize rebuilds it from the set on each
     * call.
     */
    private long                                    _totalSize      = 0;

    private int                 _renderMode         = RENDER_MODE_ADD_FILES;
    /**
     * Snapshot of the set in sort order, read by row index; null until the first add, remove or
     * clear calls createArray.
     */
    private MineRioMediaFile[]    _mediaFiles         = null;
    private MediaFileChangeListener _changeListener = null;
    /**
     * Blocks every addFile and remove overload, but not clear.
     */
    private boolean             _tableLocked        = false;
    /**
     * Only stored and read here, through synchronized accessors so that other threads see the
     * latest value.
     */
    private boolean             _updateInProgress   = false;

    private final static String DATE_FORMAT         = resources.getString("dateFormat");

    //--------------------------------------------------------------------------------------------------------------------------------

    public TreeSet<MineRioMediaFile> getMediaFiles()
    {
        if (_files == null)
        {
            // This MineRioMediaFile instance serves only as the comparator.
            _files = new TreeSet<MineRioMediaFile>(new MineRioMediaFile());
        }
        return _files;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setRenderMode(int mode)
    {
        if (_renderMode != mode)
        {
            _renderMode = mode;
            // Fired only on a real change, so the table rebuilds its columns for the new count.
            fireTableStructureChanged();
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getCurrentDiskNumber()
    {
        int currentDisk = NO_CURRENT_DISK;

        // toArray is null before any file has been added, in which case no disk is current.
        MineRioMediaFile[] files = toArray();
        if (files != null)
        {
            // The first ready-to-write file in sort order decides the disk.
            for (MineRioMediaFile mf : files)
            {
                if (mf.getCopyStatusId() == MineRioMediaFile.COPY_STATUS_READY_TO_WRITE)
                {
                    currentDisk = mf.getDiskNumber();
                    break;
                }
            }

            if (currentDisk == NO_CURRENT_DISK)
            {
                // Otherwise the lowest disk number among files awaiting build wins: awaiting files
                // on disks 3 and 2 give 2. MAX_VALUE left here means none was awaiting.
                currentDisk = Integer.MAX_VALUE;
                for (MineRioMediaFile mf : files)
                {
                    if (mf.getCopyStatusId() == MineRioMediaFile.COPY_STATUS_AWAITING_BUILD)
                    {
                        if (mf.getDiskNumber() < currentDisk)
                        {
                            currentDisk = mf.getDiskNumber();
                        }
                    }
                }
            }
            // -1 marks a file without a disk, so a ready file without one, or any awaiting file
            // without one (its -1 beats every real disk number), also yields NO_CURRENT_DISK.
            if (currentDisk == -1 || currentDisk == Integer.MAX_VALUE)
            {
                currentDisk = NO_CURRENT_DISK;
            }
        }

        return currentDisk;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getRenderMode()
    {
        return _renderMode;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private MediaFileChangeListener getChangeListener()
    {
        if (_changeListener == null)
        {
            _changeListener = new MediaFileChangeListener();
        }
        return _changeListener;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getColumnIndex(String colName)
    {
        // Gives -1 for a null or empty name, 0 for a name that isn't a column, and otherwise the
        // index of the first match, where the loop stops.
        int retInt = -1;
        if (colName != null && colName.length() > 0)
        {
            for (int count = 0; count < COLUMN_NAMES.length && (retInt == -1); count++)
            {
                String name = COLUMN_NAMES[count];
                if (name.equals(colName))
                {
                    retInt = count;
                }
            }
            if (retInt < 0)
            {
                retInt = 0;
            }
        }
        return retInt;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setMediaFileCopyStatus(int statusId, int diskNumber)
    {
        // Each matching setCopyStatus fires its own change event, so the table is told once per
        // file updated.
        for (MineRioMediaFile mf : getMediaFiles())
        {
            if (mf.getDiskNumber() == diskNumber)
            {
                mf.setCopyStatus(statusId);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public SimpleDateFormat getDateFormat()
    {
        if (_sdf == null)
        {
            _sdf = new SimpleDateFormat(DATE_FORMAT);
        }
        return _sdf;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setDateFormat(SimpleDateFormat sdf)
    {
        this._sdf = sdf;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setTableLocked(boolean tl)
    {
        this._tableLocked = tl;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public boolean isTableLocked()
    {
        return _tableLocked;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public synchronized void setTableUpdateInProgress(boolean updateInProgress)
    {
        this._updateInProgress = updateInProgress;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public synchronized boolean isTableUpdateInProgress()
    {
        return _updateInProgress;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void addFile(String filename) throws IOException
    {
        addFile(new File(filename));
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void addFile(File file) throws IOException
    {
        // A locked table or a null file is ignored without notice.
        if (!_tableLocked && file != null)
        {
            MineRioMediaFile mf = MineRioMediaFile.createMediaFile(file);
            // The shared format replaces the default one the file used while createMediaFile set
            // its dates, so date columns match across rows.
            mf.setDateFormat(getDateFormat());
            mf.addChangeListener(getChangeListener());
            // add returns false when a file with the same start, end and path is already held, as
            // the set judges duplicates by compare.
            boolean added = getMediaFiles().add(mf);
            _totalSize += mf.getFilesize();
            // The array is rebuilt before the event so the table reads the new rows.
            createArray();
            if (added)
            {
                // headSet counts the files sorting before mf, which is its row: with start dates
                // 10 and 30 held, a file starting at 20 lands on row 1.
                int row = getMediaFiles().headSet(mf).size();
                fireTableRowsInserted(row, row);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void remove(int rowId)
    {
        if (!_tableLocked)
        {
            MineRioMediaFile mf = toArray()[rowId];
            remove(mf);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void remove(File f)
    {
        if (!_tableLocked)
        {
            for (MineRioMediaFile mf : getMediaFiles())
            {
                // Compares the stored absolute path with f's absolute path, so relative and
                // absolute forms of one file both match; only the first hit is removed.
                if (mf.getFilename().equals(f.getAbsolutePath()))
                {
                    remove(mf);
                    break;
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void remove(MineRioMediaFile mf)
    {
        if (!_tableLocked)
        {
            // contains and remove use compare, not equals, so a file is found by its start, end
            // and path.
            if (getMediaFiles().contains(mf))
            {
                if (!getMediaFiles().remove(mf)) {
                    Logger.getLogger(getClass()).info("Unable to remove: '" + mf.getFilename() + "'");
                }
                _totalSize -= mf.getFilesize();
                createArray();
                // A full data change is fired rather than a row deletion, so every row is re-read.
                fireTableDataChanged();
            } else {
                Logger.getLogger(getClass()).info("2. Unable to remove: '" + mf.getFilename() + "'");
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void clear()
    {
        // Works even while the table is locked; the running size is left as is until getTotalSize
        // recomputes it.
        getMediaFiles().clear();
        createArray();
        fireTableDataChanged();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public String getColumnName(int column)
    {
        return COLUMN_NAMES[column];
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return COLUMN_CLASS[columnIndex];
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getColumnCount()
    {
        int retInt = COLUMN_NAMES.length;

        // Four columns (name, both dates, size) while adding files; six, adding watermark and copy
        // progress, in any other mode.
        if (_renderMode == RENDER_MODE_ADD_FILES)
        {
            retInt = 4;
        }
        else
        {
            retInt = 6;
        }

        return retInt;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public int getRowCount()
    {
        return getMediaFiles().size();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object retObj = null;
        // Null for a row past the end, before the array exists, or for a column outside 0 to 5.
        if (rowIndex < getMediaFiles().size() && toArray() != null)
        {
            MineRioMediaFile mf = toArray()[rowIndex];
            if (mf != null)
            {
                switch (columnIndex)
                {
                    case 0:
                        retObj = mf.getFilename();
                        break;
                    case 1:
                        retObj = mf.getStartDateStr();
                        break;
                    case 2:
                        retObj = mf.getEndDateStr();
                        break;
                    case 3:
                        retObj = mf.getFilesize();
                        break;
                    case 4:
                        retObj = mf.getWatermark();
                        break;
                    case 5:
                        retObj = mf.getCopyProgesss();
                        break;
                }
            }
        }
        return retObj;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public long getTotalSize()
    {
        // Recomputed from the set each call and stored back in the running total.
        _totalSize = 0;

        for (MineRioMediaFile mf : getMediaFiles())
        {
            _totalSize += mf.getFilesize();
        }
        return _totalSize;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public MineRioMediaFile[] toArray()
    {
        // Returns the internal array itself, not a copy, so callers see later changes only after
        // createArray replaces it.
        return _mediaFiles;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void createArray()
    {
        // Sized to the row count so toArray fills this array in the set's sort order instead of
        // allocating another.
        _mediaFiles = new MineRioMediaFile[getRowCount()];
        _mediaFiles = getMediaFiles().toArray(_mediaFiles);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private class MediaFileChangeListener implements ChangeListener
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Any change to any file fires a full data change, not a single-row update.
            fireTableDataChanged();
        }
    }

}
