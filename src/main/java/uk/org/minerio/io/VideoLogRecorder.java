package uk.org.minerio.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.swing.common.JStatusBar;
import uk.org.minerio.util.PositiveInt;
import uk.org.minerio.util.Timing;

/**
 * Provides methods to start, stop and monitor the recording of a VideoLOg file.
 */
public final class VideoLogRecorder
{
    private static final ResourceBundle res = ResourceBundle.getBundle(VideoLogRecorder.class.getName());
    private static final String PARLOGS_DIRECTORY_NOT_EXIST = res.getString("ParLogsDirectoryNotExist");
    private static final String SETTING_TO_DEFAULT_LOCATION = res.getString("SettingToDefaultLocation");
    private static final String RECORDING_TO = res.getString("RecordingTo");
    private static final String RECORDING_COMPLETED_FILE_WRITTEN_TO = res.getString("RecordingCompletedFileWrittenTo");
    private static final String RECORDING_ENDED_WITHOUT_ANY_DATA_RECEIVED = res.getString("RecordingEndedWithoutAnyDataReceived");
    private static final String LAYOUT = res.getString("LAYOUT");
    private static final String VIEWER_LAYOUT = res.getString("ViewerLayout");
    private static final String VEIWERLAYOUT_LAYOUT = res.getString("ViewerLayoutLayout");
    private static final String ATTEMPT_TO_RECORD_NULL_VIDEO_FILE = res.getString("AttemptToRecordNullVideoFile");
    private static final String ATTEMPT_TO_RECORD_TERMINATION_ON_FILE_MAX_SIZE_ERROR = res.getString("AttemptToRecordTerminationOnFileSizeError");
    private static final String PARlOGS_DIRECTORY_SET_TO = res.getString("ParLogsDirectorySetTo");

    private static final SimpleDateFormat filenameFormat =  new SimpleDateFormat("yyMMdd-HHmmss");
    private static final long MONITOR_INTERVAL = 250L;

	private static Logger _log = Logger.getLogger(VideoLogRecorder.class);

    private VLR_FILE_MODE _vlrFilemode;
    private List<File> _vlrFilenames;
    private LayoutPlugin _layoutPlugin;
    private Timer _vlrMonitor;

    private VLRState _internalState;

    private File _pathToRecordFilesTo;             // dest path to store files in
    private File _parFile;                // PAR File
    private String _parFileName;           // Par Filenames
    private String _pFileName;            // Protected user PAR Filename
    private PARFile _videoLogFile;  // output stream

    /**
     * Is the *default* PAR file name set?
     */
    private boolean _fileDefaultDefined;

    private boolean _fileNameDefined;   // Is the PAR file name set?
    private boolean _fileUTCTimeDefined;  // Is the PAR file name (UTC Time) set?
    private boolean _fileLocalTimeDefined; // Is the PAR file name (Local Time) set?
    private boolean _appendUTCToFile;   // Is UTCTime appended to PAR file name set?
    private boolean _newPartition;

    private enum VLR_FILE_MODE
    {
        DEFAULT, USER
    }

    /** PAR file name suffix. */
    private static int _suffix = 1;

    private static AtomicInteger _partition = new AtomicInteger();
    private final Semaphore _semRecording = new Semaphore(1, true);

    private int _startTimeInSeconds;

    public VideoLogRecorder()
    {
        // Default set on creation.
        setDefaultRecordPath();
        setDefaultRecordFile();
    }

	/**
	 * Indicates to the VideoLogRecorder to start recording
	 */
    public synchronized void startRecording(LayoutPlugin initialLayout) throws IOException
    {
        _layoutPlugin = initialLayout;

        // The check and the semaphore acquire happen under this object's monitor; acquire blocks
        // only if a previous session never released the permit, and an interrupt skips recording
        // without throwing.
        if (!isRecording() && acquireRecordingLock())
        {
            try
            {
                // Only reached if a stream exists while isRecording() was false, which cannot hold
                // since isRecording() is just _videoLogFile != null; kept as a guard before
                // opening a new stream.
                if (_videoLogFile != null)
                {
                    // Close the stream.
                    stopRecording();
                }

                // Must run before the path check, since getFilename() recomputes _parFileName from
                // the naming flags and may advance the suffix or partition counter.
                String filename = getFilename();

                // Check the destination to store storeFiles to exists.
                if (!_pathToRecordFilesTo.exists())
                {
                    // Default directory.
                    setDefaultRecordPath();
                    JOptionPane.showMessageDialog(null,
                            PARLOGS_DIRECTORY_NOT_EXIST + "\n" + SETTING_TO_DEFAULT_LOCATION + " " + _pathToRecordFilesTo);
                }

                // The file is listed before the stream is opened, so a failing PARFile constructor
                // still leaves this entry in the list.
                _parFile = new File(_pathToRecordFilesTo, filename);
                getVLRFiles().add(_parFile);

                // Create an output stream for the video log file and set the output filename
                _videoLogFile = new PARFile(_parFile, true, 3);

                JStatusBar.getMainSystemStatusBar().setMainMessage(RECORDING_TO + " " +
                        _pathToRecordFilesTo.toString() + "\\" + filename);
				_log.info(RECORDING_TO + " " + _pathToRecordFilesTo.toString() + "\\" + filename);

                // Whole seconds since the epoch, truncated to int; for example 1700000000123 ms
                // becomes 1700000000.
                _startTimeInSeconds = (int)(System.currentTimeMillis() / 1000);
                // Start the file size monitoring task.
                startVLRMonitor();
                // Set the captured layout.
                changeLayout(initialLayout);
            }
            catch (IOException ex)
            {
                // Allow the VLR to try again.
                releaseRecordingLock();
                // Rethrown after the permit is released so a later call can acquire it again;
                // _videoLogFile stays null, so isRecording() reports false.
                throw ex;
            }
        }
    }

	/**
	 * Used to indicated to the VLR that a new layout has been selected, The
	 * current layout is written to the VLR as text.
	 */
	public void changeLayout(LayoutPlugin newLayout) throws IOException
    {
        // Text block written into the file: a bracketed section header, then the layout class name
        // and the layout value, each on its own line.
        StringBuilder layoutData = new StringBuilder();
        layoutData.append("[" + LAYOUT + "]\n" + VIEWER_LAYOUT);
        layoutData.append(newLayout.getClass().getName());
        layoutData.append("\n" + VEIWERLAYOUT_LAYOUT);
        layoutData.append(newLayout.getLayout());
        layoutData.append("\n");

        // Throws NullPointerException if called while not recording, since _videoLogFile is null
        // then.
        _videoLogFile.addLayoutData(layoutData.toString().getBytes(), 1, System.currentTimeMillis());
    }

	/**
	 * Indicates to the VideoLogRecorder to stop recording
	 */
	public synchronized void stopRecording()
    {
        // Only a live stream is closed and its permit released; a second call does nothing, so the
        // permit is never released twice.
        if (isRecording())
        {
			// Stop monitoring the file size.
			stopVLRMonitor();

            try
            {
				// Do not write incomplete file, nothing to record
				if (_videoLogFile.closeOutputFile() == true)
				{
					JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(
							RECORDING_COMPLETED_FILE_WRITTEN_TO + " " + _videoLogFile.getAbsolutePath(), 30000);
				}
				else
				{
					JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(
							RECORDING_ENDED_WITHOUT_ANY_DATA_RECEIVED, 30000);
				}
            }
            catch (IOException ex)
            {
				// A close failure is only logged; the stream is still dropped and the lock
				// released below so recording can restart.
				_log.info(ex);
            }

			_videoLogFile = null;
            releaseRecordingLock();
        }
    }

	/**
	 * Is the VLR currently anywhere within its record loop?
	 */
	public boolean isRecording()
    {
        return _videoLogFile != null;
    }

	/**
	 * Indicates to the VLR that a new image has been selected and
	 * should be recorded
	 */
    public synchronized void recordImage(int dataType, byte[] imageData, PositiveInt width, PositiveInt height, int segment, @Nullable String comment) throws IOException
    {
		if (_videoLogFile != null)
		{
			// Type 8 is written as JPEG; any type with bit 0x10 or 0x20 set goes to the MPEG-4
			// path; all other types are silently ignored.
			if (dataType == 8)
			{
				_videoLogFile.addJPEGVideoLogData(imageData, 1, segment, Timing.uniqueTimeMillis(), width, height, 0);
			}
			else if ((dataType & 0x30) != 0)
			{
				// A null comment is written as an empty byte array rather than passed through as
				// null.
				_videoLogFile.addMPEG4VideoLogData(dataType, imageData, 1, segment, Timing.uniqueTimeMillis(), width, height, (comment == null) ? new byte[0] : comment.getBytes(), 0);
			}
		}
		else
		{
			_log.warn(ATTEMPT_TO_RECORD_NULL_VIDEO_FILE);
		}
    }

    /**
     * Sets the directory where the viewer should
     * store the PAR files to the working directory.
     */
    public void setDefaultRecordPath()
    {
        _pathToRecordFilesTo = new File(System.getProperty("user.dir"));
    }

    /**
     * Checks if more than one PAR file has been recorded.
     *
     * @return true if more than one PAR file has been recorded, otherwise false
     */
    public boolean isPARFileset()
    {
        // True only after a split or restart has added a second file since the last reset.
        return getVLRFiles().size() > 1;
    }

    public void resetPARFiles()
    {
        getVLRFiles().clear();
    }

    /**
     * Saves the status of the Viewer, particularly
     * the PAR file name settings.
     */
    public void storeVideoLogStatus()
    {
        // Store path to record PAR files.
        getInternalState().setRecordPath(_pathToRecordFilesTo);
        // Store the PAR file.
        getInternalState().setRecordFile(_parFile);
        // Store the PAR file name
        getInternalState().setRecordFileName(_parFileName);
        // Store the user PAR file name
        getInternalState().setRecordFileName1(_pFileName);
        // Store the default file name settings
        getInternalState().setDefaultFileDefined(_fileDefaultDefined);
        // Store the file name settings
        getInternalState().setFileDefined(_fileNameDefined);
        // Store the UTC time file name settings
        getInternalState().setFileUTCDefined(_fileUTCTimeDefined);
        // Store the local time file name settings
        getInternalState().setFileLocalDefined(_fileLocalTimeDefined);
        // Store the append UTC to file name settings
        getInternalState().setAppendUTCToFile(_appendUTCToFile);
    }

    /**
     * Restores the status of the Viewer, particularly
     * the PAR file name settings.
     */
    public void restoreVideoLogStatus()
    {
        // Restore path to record PAR files.
        _pathToRecordFilesTo = getInternalState().getRecordPath();
        // Restore the PAR file.
        _parFile = getInternalState().getRecordFile();
        // Restore the PAR file name
        _parFileName = getInternalState().getRecordFileName();
        // Restore the user PAR file name
        _setParFilename(getInternalState().getRecordFileName1());
        // Restore the PAR file name settings.
        _fileDefaultDefined = getInternalState().getDefaultFileDefined();
        // The naming flags are restored as a set; getFilename() tests them in the order default,
        // name, UTC, local, so an inconsistent set resolves by that priority.
        _fileNameDefined = getInternalState().getFileDefined();
        _fileUTCTimeDefined = getInternalState().getFileUTCDefined();
        _fileLocalTimeDefined = getInternalState().getFileLocalDefined();
        _appendUTCToFile = getInternalState().getAppendUTCToFile();
        _vlrFilemode = (!_fileDefaultDefined && _fileNameDefined && !_appendUTCToFile) ? VLR_FILE_MODE.USER : VLR_FILE_MODE.DEFAULT;
    }

    /**
     * Gets the directory where the PAR files will be recorded.
     *
     * @return the abstract pathname
     */
    public File getRecordPath()
    {
        return _pathToRecordFilesTo;
    }

    /**
     * Sets the record path, creating the directory if it does not exist.
     *
     * @param path the path
     */
    public void setRecordPath(@NotNull File path)
    {
        _pathToRecordFilesTo = path.getAbsoluteFile();
        if(!_pathToRecordFilesTo.exists())
        {
            // A failed mkdirs() is ignored; startRecording() later falls back to the working
            // directory if the path still does not exist.
            if(_pathToRecordFilesTo.mkdirs())
            {
            }
        }
    }

    /**
     * Replaces invalid characters for a hard drive in the specified file name
     * with an underscore.
     *
     * @param fileName the original file name
     * @return the modified file name
     */
    public static String protectFilename(String fileName)
    {
        // A null name yields an empty string, not null.
        String retStr = "";
        if (fileName != null)
        {
			// Check for invalid characters in the filename using Javas built
			// in regular expressions
			retStr = fileName.replaceAll("[^a-zA-Z0-9\\-\\.\\_]+", "_");
        }
        return retStr;
    }

    /**
     * Protects the PAR file name given by the user and saves the name.
     *
     * @param fn the name of the PAR file
     */
    private void _setParFilename(String fn)
    {
        _pFileName = protectFilename(fn);
    }

    /**
     * Sets a user defined PAR file name.
     *
     * @param fileName the name
     */
    public void setParFileName(String fileName)
    {
        _vlrFilemode = VLR_FILE_MODE.USER;
        _fileNameDefined = true;
        _fileLocalTimeDefined = false;
        _fileDefaultDefined = false;
        _fileUTCTimeDefined = false;
        _appendUTCToFile = false;
        // _suffix is static, so resetting it here affects every instance.
        _suffix = 1;
        _setParFilename(fileName);
    }

    public void setParLocalTimeFileName()
    {
        _vlrFilemode = VLR_FILE_MODE.DEFAULT;
        _fileLocalTimeDefined = true;
        _fileDefaultDefined = false;
        _fileUTCTimeDefined = false;
        _fileNameDefined = false;
        _appendUTCToFile = false;
        // filenameFormat is a shared static SimpleDateFormat; its time zone is set just before
        // each format call, and concurrent use from several instances could interleave.
        filenameFormat.setTimeZone(TimeZone.getDefault());

        _parFileName = filenameFormat.format(new Date());
    }

    /**
     * Sets the PAR file name to an UTC Time file name.
     */
    public void setParUTCTimeFileName()
    {
        _vlrFilemode = VLR_FILE_MODE.DEFAULT;
        _fileUTCTimeDefined = true;
        _fileDefaultDefined = false;
        _fileLocalTimeDefined = false;
        _fileNameDefined = false;
        _appendUTCToFile = false;
        setDefaultRecordFile();
    }

    /**
     * Appends the current UTC time to the end of the file name.
     *
     * @param file the name of file to append UTC time to
     */
    public void appendParUTCTimeFileName(String file)
    {
        _vlrFilemode = VLR_FILE_MODE.DEFAULT;
        _fileUTCTimeDefined = false;
        _fileDefaultDefined = false;
        _fileLocalTimeDefined = false;
        _fileNameDefined = true;
        _appendUTCToFile = true;
        _suffix = 1;
        // With this format, a file "cam" at 2:05:09 pm UTC on the 3rd of March of year 24 becomes
        // "cam240303-140509" after protection.
        filenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        _setParFilename(file + filenameFormat.format(new Date()));
    }

    /**
     * Returns the PAR file.
     *
     * @return the PAR file
     */
    public File getPARFile()
    {
        return _parFile;
    }


    public List<File> getPARFiles()
    {
        return getVLRFiles();
    }

    /**
     * Sets the default PAR file name = UTC time.
     */
    public void setDefaultRecordFile()
    {
        _vlrFilemode = VLR_FILE_MODE.DEFAULT;
        _fileDefaultDefined = true;
        filenameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        _parFileName = filenameFormat.format(new Date());
    }

    /**
     * Is default record file set?
     *
     * @return Default record file set?
     */
    public boolean isDefaultRecordFile()
    {
        return _fileDefaultDefined;
    }


	/**
	 * Returns the filename of the log file
	 */
    private String getFilename()
    {
        StringBuilder filename = new StringBuilder();

        // Order matters: the default flag wins over all others, and local time is the fallback
        // when no flag is set.
        if (_fileDefaultDefined)
        {
            setDefaultRecordFile();
        }
        else if (_fileNameDefined)
        {
            if (_appendUTCToFile)
            {
                // Adds "-1", "-2", ... to the protected user name, advancing the static counter on
                // each recording.
                setFileSuffix();
            }
            else
            {
                setFile();
            }
        }
        else if (_fileUTCTimeDefined)
        {
            setParUTCTimeFileName();
        }
        else
        {
            setParLocalTimeFileName();
        }

        filename.append(_parFileName);
        filename.append(getPartitionId());
        filename.append(".PAR");
        return filename.toString();
    }

	/**
	 * Returns the partition suffix if this is a new partition file
	 */
    private String getPartitionId()
    {
        // Once set by a split in USER mode, _newPartition is never cleared here, so every later
        // file gets a further "_n" partition number.
        return _newPartition ? getPartitionCountAsString() : "";
    }

    private static String getPartitionCountAsString()
    {
        // The counter is static and shared by all instances, so numbers keep rising across
        // recorders and never reset.
        return "_" + _partition.incrementAndGet();
    }

    private boolean acquireRecordingLock()
    {
        try
        {
            // Fair semaphore with one permit: at most one recording session holds it between
            // startRecording and stopRecording.
            _semRecording.acquire();
        }
        catch (InterruptedException ex)
        {
            return false;
        }
        return true;
    }

    private void releaseRecordingLock()
    {
        _semRecording.release();
    }

    private void setFileSuffix()
    {
        _parFileName = _pFileName + "-" + Integer.toString(_suffix++);
    }

    private void setFile()
    {
        _parFileName = _pFileName;
    }

    private VLRState getInternalState()
    {
        if (_internalState == null)
        {
            _internalState = new VLRState();
        }
        return _internalState;
    }

	/**
	 * Starts the VideoLog Recorder Monitoring task
	 */
    private void startVLRMonitor()
    {
        // A new Timer thread per session; cancel() in stopVLRMonitor ends it, and the task runs at
        // once, then every 250 ms.
        _vlrMonitor = new Timer();
		_vlrMonitor.schedule(new VideoLogRecordMonitor(), 0, MONITOR_INTERVAL);
    }

	/**
	 * Stops the VideoLog Recorder Monitoring task
	 */
    private void stopVLRMonitor()
    {
        // Only called from stopRecording() while recording, so _vlrMonitor is always set by a
        // prior startVLRMonitor().
        _vlrMonitor.cancel();
    }

    private List<File> getVLRFiles()
    {
        if (_vlrFilenames == null)
        {
            _vlrFilenames = new ArrayList<File>();
        }
        return _vlrFilenames;
    }

    private void startRecordingNextPartition()
            throws IOException
    {
        startRecording(_layoutPlugin);
    }

	/**
	 * Indicates to the VideoLogRecorder that the current log file should be
	 * split. This normally happens when the file size has reached the
	 * limit (50 MB).
	 */
	public void splitRecording()
    {
        if (!isRecording())
        {
            return;
        }
        // Stops on the calling thread, which may be the monitor's timer thread; the restart is
        // moved to a new thread so this timer task can finish after its own Timer is cancelled.
        stopRecording();

        // Only user-named files get a partition number, since time-based names already differ
        // between files.
        if (_vlrFilemode == VLR_FILE_MODE.USER)
        {
            _newPartition = true;
        }
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    startRecordingNextPartition();
                }
                catch (IOException e)
                {
                    Logger.getLogger(getClass()).error("", e);
                }
            }
        }.start();
    }


    /**
     * Monitors the size of the current file being recorded.
     */
    private final class VideoLogRecordMonitor extends TimerTask
    {
        /** The limit size in megabytes of a file. */
        public static final long FILE_SIZE_MEGABYTES = 50L;

        @Override
        public void run()
        {
            try
            {
                // If recording has stopped, _videoLogFile is null and the task does nothing.
                long fileSize;
                synchronized (VideoLogRecorder.this)
                {
                    if (_videoLogFile == null)
                    {
                        return;
                    }
                    fileSize = _videoLogFile.getPARFileSizeInBytes();
                }

                // 50 MB is 50 * 1024 * 1024 = 52428800 bytes; the split happens at or above that
                // size.
                if (fileSize >= FILE_SIZE_MEGABYTES * 1024 * 1024)
                {
					splitRecording();
				}
			}
			catch (RuntimeException e)
			{
				try
				{
					stopRecording();
					if (_vlrFilemode == VLR_FILE_MODE.USER)
					{
						_newPartition = true;
					}
					// After a runtime error the output path falls back to the working directory
					// before the restart.
					setDefaultRecordPath();
					// A RuntimeException with no message falls back to its class name here.
					String errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
					String parLogLocationString = PARlOGS_DIRECTORY_SET_TO.concat(_pathToRecordFilesTo.getCanonicalPath());
					errorMessage = errorMessage.concat("\n").concat(parLogLocationString);
					JOptionPane.showMessageDialog(null, errorMessage);

					new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								startRecordingNextPartition();
							}
							catch (IOException e)
							{
								Logger.getLogger(getClass()).error("", e);
							}
						}
					}.start();
				}
				catch (IOException e2)
				{
					// Reached when getCanonicalPath() fails; the dialog and restart are then
					// skipped, so recording stays stopped.
					_log.warn(ATTEMPT_TO_RECORD_TERMINATION_ON_FILE_MAX_SIZE_ERROR);
				}
			}
		}
    }

    /**
     * Stores the Viewer state, particularly
     * the PAR file name settings.
     */
    private static final class VLRState
    {
        /** The path for PAR files to be recorded. */
        private File pathToRecordFilesTo;
        /** The PAR file. */
        private File parFile;
        /** The PAR file name. */
        private String parFileName;
        /** The user PAR file name. */
        private String pFileName;
        /** Is the default PAR file name set? */
        private boolean fileDefaultDefined;
        /** Is the PAR file name set? */
        private boolean fileNameDefined;
        /** Is the PAR file name (UTC Time) set? */
        private boolean fileUTCTimeDefined;
        /** Is the PAR file name (Local Time) set? */
        private boolean fileLocalTimeDefined;
        /** Is UTCTime appended to PAR file name set? */
        private boolean appendUTCToFile;

        /**
         * Sets the directory where the PAR files will be recorded.
         *
         * @param path the abstract path
         */
        void setRecordPath(File path)
        {
            pathToRecordFilesTo = path;
        }

        /**
         * Gets the directory where the PAR files will be recorded.
         *
         * @return the abstract path
         */
        File getRecordPath()
        {
            return pathToRecordFilesTo;
        }

        /**
         * Sets the PAR file.
         *
         * @param f the PAR file
         */
        void setRecordFile(File f)
        {
            parFile = f;
        }

        /**
         * Gets the PAR file.
         * @return the PAR file
         */
        File getRecordFile()
        {
            return parFile;
        }

        /**
         * Sets the PAR file name.
         *
         * @param fn the file name
         */
        void setRecordFileName(String fn)
        {
            parFileName = fn;
        }

        /**
         * Gets the PAR file name.
         *
         * @return the name of the file
         */
        String getRecordFileName()
        {
            return parFileName;
        }

        /**
         * Sets the user PAR file name.
         *
         * @param fn the PAR file name
         */
        void setRecordFileName1(String fn)
        {
            pFileName = fn;
        }

        /**
         * Gets the user PAR file name.
         *
         * @return the PAR file name
         */
        String getRecordFileName1()
        {
            return pFileName;
        }

        /**
         * Sets the default PAR file name.
         *
         * @param b is the default PAR file name set?
         */
        void setDefaultFileDefined(boolean b)
        {
            fileDefaultDefined = b;
        }

        /**
         * Gets if the default PAR file name has been set.
         *
         * @return true if the default PAR file name has been set
         */
        boolean getDefaultFileDefined()
        {
            return fileDefaultDefined;
        }

        /**
         * Sets the PAR file name.
         *
         * @param b is the PAR file name set?
         */
        void setFileDefined(boolean b)
        {
            fileNameDefined = b;
        }

        /**
         * Gets if the PAR file name has been set.
         *
         * @return true if the PAR file name has been set
         */
        boolean getFileDefined()
        {
            return fileNameDefined;
        }

        /**
         * Sets the UTC time PAR file name.
         *
         * @param b is the PAR file name UTC time set?
         */
        void setFileUTCDefined(boolean b)
        {
            fileUTCTimeDefined = b;
        }

        /**
         * Gets if the UTC time PAR file name has been set.
         *
         * @return true if the UTC time PAR file name has been set
         */
        boolean getFileUTCDefined()
        {
            return fileUTCTimeDefined;
        }

        /**
         * Sets the local time PAR file name.
         *
         * @param b is local time PAR file name set?
         */
        void setFileLocalDefined(boolean b)
        {
            fileLocalTimeDefined = b;
        }

        /**
         * Gets if the local time PAR file name has been set.
         *
         * @return true if the local time PAR file name has been set
         */
        boolean getFileLocalDefined()
        {
            return fileLocalTimeDefined;
        }

        /**
         * Is UTCTime appended to PAR file name set?
         *
         * @param b is UTCTime appended?
         */
        void setAppendUTCToFile(boolean b)
        {
            appendUTCToFile = b;
        }

        /**
         * Gets if UTC time has been appended to the PAR file name.
         *
         * @return true if UTC time has been appended to the PAR file name
         */
        boolean getAppendUTCToFile()
        {
            return appendUTCToFile;
        }
    }
}
