/*
 * Describes one media file queued for export: its path, its size including any companion IDX file,
 * the time range, camera list and entry count read from a PARFile or VIDFile, a watermark, an
 * assigned disk number and a copy status. createMediaFile builds instances, and getParFile opens
 * the partition file lazily. A plain constructed instance serves as the Comparator that orders
 * files by start, end and path, and equals follows that order. Many setters notify registered
 * ChangeListeners, which is how the table model learns to redraw.
 */
package uk.org.minerio.export.media;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.VIDFile;

public class MineRioMediaFile implements Comparator
{
    /**
     * Copy status ids, mapped to display text by setCopyStatus; 0 is also the initial id.
     */
    public final static int     COPY_STATUS_AWAITING_BUILD  = 0;
    public final static int     COPY_STATUS_COPYING         = 1;
    public final static int     COPY_STATUS_READY_TO_WRITE  = 2;
    public final static int     COPY_STATUS_WRITING         = 3;
    public final static int     COPY_STATUS_WRITEN          = 4;

    private String          _filename       = null;
    private long            _startdate      = 0;
    private long            _enddate        = 0;
    private long            _filesize       = 0;
    private String          _watermark      = null;
    /**
     * Cached display text built by getCopyProgesss; reset to null whenever the status or disk
     * changes so it is rebuilt.
     */
    private String          _copyProgress   = null;
    private String          _copyStatus     = null;
    private int             _copyStatusId   = 0;

    private File            _file           = null;
    private SimpleDateFormat    _sdf        = null;
    private String          _endDateStr     = null;
    private String          _startDateStr   = null;
    private PartitionFile   _parFile        = null;

    /**
     * -1 means no disk assigned; getCopyProgesss then omits the disk prefix.
     */
    private int             _diskNumber     = -1;
    private String          _cameras        = null;
    private int             _noOfEntries    = 0;

    private EventListenerList   _listenerList = null;

    //--------------------------------------------------------------------------------------------------------------------------------

    public javax.swing.event.EventListenerList getListeners()
    {
        // Created on first use; addChangeListener, removeChangeListener and fireChangeEvent share
        // it.
        if (_listenerList == null)
        {
            _listenerList = new javax.swing.event.EventListenerList();
        }
        return _listenerList;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void addChangeListener(javax.swing.event.ChangeListener cl)
    {
        getListeners().add(javax.swing.event.ChangeListener.class, cl);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void removeChangeListener(javax.swing.event.ChangeListener cl)
    {
        getListeners().remove(javax.swing.event.ChangeListener.class, cl);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private SimpleDateFormat getDateFormat()
    {
        if (_sdf == null)
        {
            // Default-pattern format, used only until one is handed in; createMediaFile sets the
            // dates before any format is given, so they first format with this one.
            _sdf = new SimpleDateFormat();
        }
        return _sdf;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setDateFormat(SimpleDateFormat sdf)
    {
        this._sdf = sdf;
        // Both strings are reformatted at once, since they are cached and not derived on read.
        this._startDateStr = getDateFormat().format(new Date(_startdate));
        this._endDateStr = getDateFormat().format(new Date(_enddate));
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void setFile(File file)
    {
        this._file = file;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public File getFile()
    {
        return this._file;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public PartitionFile getParFile()
    {
        if (_parFile == null && _file != null)
        {
            try
            {
                // Case-insensitive .par check using the English locale; any other name is opened
                // as a VIDFile.
                if (_file.getName().toLowerCase(Locale.ENGLISH).endsWith(".par"))
                {
                    _parFile = new PARFile(_file);
                }
                else
                {
                    _parFile = new VIDFile(_file);
                }
            }
            catch (IOException e)
            {
                // On failure the cache stays null, so each later call tries to open the file
                // again.
                Logger.getLogger(getClass()).error("", e);
            }
        }
        return _parFile;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getDiskNumber()
    {
        return _diskNumber;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setDiscNumber(int dn)
    {
        this._diskNumber = dn;
        // Cleared so the next getCopyProgesss shows the new disk prefix.
        this._copyProgress = null;

        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public static MineRioMediaFile createMediaFile(File file) throws IOException
    {
        MineRioMediaFile mf = null;

        // A null file gives null.
        if (file != null)
        {
            mf = new MineRioMediaFile();
            // _file is set before setFilesize, which reads it to find the companion IDX file.
            mf._file = file;
            mf._filename = file.getAbsolutePath();
            mf.setFilesize(file.length());

            // If the partition file can't be opened, the dates stay 0, cameras null and entries 0.
            if (mf.getParFile() != null)
            {
                // The sort keys are fixed here, before the file goes into any set ordered by
                // compare.
                mf.setStartdate(mf.getParFile().getFirstDataTime());
                mf.setEnddate(mf.getParFile().getLastDataTime());
                // Converted to text by setCameras straight away; the raw mask is not kept.
                long camMask = mf.getParFile().getVideoBitmask();
                mf.setCameras(camMask);
                mf.setNumberOfEntries(mf.getParFile().getNumberOfEntries());
            }
        }
        return mf;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void setNumberOfEntries(int noe)
    {
        this._noOfEntries = noe;
        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getNumberOfEntries()
    {
        return _noOfEntries;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void setCameras(long bitmask)
    {
        this._cameras = getCamsFromBitmask(bitmask);
        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getCameras()
    {
        return this._cameras;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getFilename()
    {
        return _filename;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void setFilename(String filename)
    {
        this._filename = filename;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public long getStartdate()
    {
        return _startdate;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private void setStartdate(long startdate)
    {
        // Formatted with whatever format is current; a later setDateFormat reformats it.
        this._startdate = startdate;
        this._startDateStr = getDateFormat().format(new Date(startdate));
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public long getEnddate()
    {
        return _enddate;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setEnddate(long enddate)
    {
        // Both dates are sort keys in compare, so a file held in a set ordered by compare must be
        // taken out before its end date changes and put back after. No change event is fired here.
        this._enddate = enddate;
        this._endDateStr = getDateFormat().format(new Date(enddate));
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public long getFilesize()
    {
        return _filesize;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private long getVidIdxSize()
    {
        long retLong = 0;

        // Only names ending in .vid, in any case, look for a companion; for other files, or when
        // none exists, the extra size is 0.
        if (_file != null && _file.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid"))
        {
            String vidIdx = _file.getAbsolutePath();
            // Swaps the last three characters for IDX: /d/cam.vid becomes /d/cam.IDX, so on a
            // case-sensitive file system the companion must use uppercase IDX.
            vidIdx = vidIdx.substring(0,
                    vidIdx.length() - 3) + "IDX";
            File vidIdxFile = new File(vidIdx);
            if (vidIdxFile != null && vidIdxFile.exists())
            {
                retLong = vidIdxFile.length();
            }
        }
        return retLong;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setFilesize(long filesize)
    {
        // The stored size includes the companion: a 1000-byte .vid with a 200-byte IDX file gives
        // 1200.
        this._filesize = filesize + getVidIdxSize();
        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getWatermark()
    {
        return _watermark;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setWatermark(String watermark)
    {
        this._watermark = watermark;
        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getStartDateStr()
    {
        return _startDateStr;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getEndDateStr()
    {
        return _endDateStr;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void createWatermark(int step)
    {
        // Does nothing when the partition file can't be opened.
        if (getParFile() != null)
        {
            setWatermark(getParFile().getWatermark(step));
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public void setCopyStatus(int cs)
    {
        _copyStatusId = cs;

        switch (_copyStatusId)
        {
            case COPY_STATUS_AWAITING_BUILD:
                _copyStatus = "Awaiting build";
                break;
            case COPY_STATUS_COPYING:
                _copyStatus = "Copying...";
                break;
            case COPY_STATUS_READY_TO_WRITE:
                _copyStatus = "Ready to write";
                break;
            case COPY_STATUS_WRITING:
                _copyStatus = "Writing...";
                break;
            case COPY_STATUS_WRITEN:
                _copyStatus = "Burned to disc";
                break;
            // An unknown id is stored, but the previous status text is kept.
            default:
                break;
        }
        this._copyProgress = null;
        fireChangeEvent();
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int getCopyStatusId()
    {
        // 0 until setCopyStatus is called, the value getCurrentDiskNumber treats as awaiting
        // build.
        return _copyStatusId;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public String getCopyProgesss()
    {
        if (_copyProgress == null)
        {
            _copyProgress = "";
            // A status never set reads as Awaiting build, matching id 0.
            if (_copyStatus == null)
            {
                _copyStatus = "Awaiting build";
            }

            if (_diskNumber != -1)
            {
                // Disk 2 with a ready status gives [2] Ready to write; with no disk it is just
                // Ready to write.
                _copyProgress = "[" + _diskNumber + "] ";
            }
            _copyProgress += _copyStatus;
        }
        return _copyProgress;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    public int compare(Object o1, Object o2)
    {
        // Both arguments must be MineRioMediaFile instances with a file set, since the path
        // tie-break reads _file.
        MineRioMediaFile mf1 = (MineRioMediaFile) o1;
        MineRioMediaFile mf2 = (MineRioMediaFile) o2;

        // The long difference is clamped to -1, 0 or 1 below before the int cast; casting it
        // directly could overflow and flip the sign for timestamps far apart.
        long res = mf1._startdate - mf2._startdate;
        if (res == 0)
        {
            res = mf1._enddate - mf2._enddate;
            if (res == 0)
            {
                // Path order breaks ties only on both dates, so two different files with equal
                // times still stay distinct in a sorted set.
                res = mf1._file.getAbsolutePath().compareTo(
                        mf2._file.getAbsolutePath());
            }
        }

        if (res > 0)
        {
            res = 1;
        }
        else if (res < 0)
        {
            res = -1;
        }

        // res is -1, 0 or 1 here, so the cast is exact.
        return (int) res;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object obj)
    {
        // Equality follows the comparator, so files with the same start, end and path are equal.
        // An obj that isn't a MineRioMediaFile makes the cast in compare throw.
        int res = compare(this, obj);
        return res == 0;
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    private static String getCamsFromBitmask(long mask)
    {
        // Bit i of the lowest 16 marks camera i+1: mask 10 (bits 1 and 3) gives 2,4, and a mask
        // with none of those bits gives None.
        String strMask = "None";

        for(int i = 0; i < 16; i++)
        {
            if((mask & (long)Math.pow(2.0,i)) != 0)
            {
                if(strMask == "None")
                {
                    strMask = String.valueOf(i + 1);
                }
                else
                {
                    strMask += (","+(i + 1));
                }
            }
        }
        return strMask;
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    protected void fireChangeEvent()
    {
        // The event is built once, only if some ChangeListener is present, and shared by all of
        // them.
        ChangeEvent changeEvent = null;
        // Guaranteed to return a non-null array
        Object[] listeners = getListeners().getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // Entries are (class, listener) pairs; only those added under ChangeListener.class are
            // called.
            if (listeners[i] == ChangeListener.class)
            {
                if (changeEvent == null)
                {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
}
