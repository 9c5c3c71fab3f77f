package uk.org.minerio.event;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Locale;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.Nullable;

/** The DownloadUpdateManager records all details of downloads, the current file
 *  being downloaded and the details of all downloaded files. It acts as a table
 *  model for the download details.
 */
public final class DownloadUpdateManager extends AbstractTableModel {

	/** localisation bundle */
    static final ResourceBundle res = ResourceBundle.getBundle(DownloadUpdateManager.class.getName());
    /** Localisation strings */
    public static final String NAME_COLUMN = res.getString("Name");
    public static final String SIZE_COLUM = res.getString("Size");
    public static final String DOWNLOADED_COLUMN = res.getString("Downloaded");
    public static final String DURATION_COLUMN = res.getString("Duration");
    public static final String ETA_COLUMN = res.getString("ETA");
    public static final String PROGRESS_COLUMN = res.getString("Progress");
    public static final String ALL = res.getString("All");
    public static final String NO_FILE = res.getString("No_file");
    public static final String COMPLETED = res.getString("Completed");

    public static final String[] COLUMN_NAMES = { NAME_COLUMN, SIZE_COLUM, DOWNLOADED_COLUMN, DURATION_COLUMN, ETA_COLUMN, PROGRESS_COLUMN };

    private static final String		UNKNOWN_FILE_SIZE_STRING = "?";
    public static final int			UNKNOWN_FILE_SIZE = -1;

	/**
	 * Once any file is added, row 0 is the aggregate "All" row. The copy-on-write list lets table
	 * reads iterate while rows are added.
	 */
	public final CopyOnWriteArrayList<DownloadFile> files = new CopyOnWriteArrayList<DownloadFile>();
    private int						index = -1;
    private boolean					_unknownFileSize;

	public void addFile(final String filename, long filesize) {
		if (files.isEmpty()) {
			DownloadFile df = new DownloadFile(ALL, 0);
			files.add(df);
		}
		DownloadFile df = new DownloadFile(filename, filesize);
		boolean alreadyAdded = false;
		for (DownloadFile ii : files) {
			// Duplicates are matched on the full path and ignored; a path equal to the All row's
			// label also counts as already added.
			if (ii.getFullPathFilename().equals(filename)) {
				alreadyAdded = true;
				break;
			}
		};
		if (!alreadyAdded) {
			files.add(df);
			// One unknown size (0 or less) zeroes the aggregate size and stops further sums, so
			// the All row shows "?" and byte counts no longer update its percent.
			if (filesize > 0) {
				if (!_unknownFileSize) {
					files.get(0).incFileSize(filesize);
				}
			} else {
				_unknownFileSize = true;
				files.get(0).setFileSize(0);
			}
		}
	}

	/** Accesses the list of files to be downloaded.
	 * @return the full list of files to download. This also contains the 'overall' result as file[0].
	 */
	public List<DownloadFile> getFiles() {
		return files;
	}

	public void incBytesDownload(long bytes) {
		if (!files.isEmpty()) {
			files.get(0).incBytesDownloaded(bytes);
			// Before the first start or after the last file this updates a throwaway placeholder,
			// so only row 0 records the bytes.
			this.getCurrentFile().incBytesDownloaded(bytes);
		}
	}

	/** Gets the percentage of all files downloaded.
	 * @return the percentage of files downloaded
	 */
	public int getTotalPercent() {
		int retInt = 0;
		if (!files.isEmpty()) {
			retInt = files.get(0).getPercent();
		}
		return retInt;
	}

	public boolean startNextFileDownloading() {
		boolean retBool = true;
		if (index < files.size()) {
			long time = System.currentTimeMillis();
			// The first call starts row 0 and row 1 with the same timestamp; later calls end the
			// current row and start the next. Returns false once past the last row, marking row 0
			// at 100%.
			if (index == -1) {
				files.get(0).setStartTime(time);
				index = 0;
			} else {
				files.get(index).setEndTime(time);
			}
			index++;
			if (index < files.size()) {
				files.get(index).setStartTime(time);
			} else {
				retBool = false;
			}
		} else {
			retBool = false;
		};
		if (!retBool && !files.isEmpty()) {
			files.get(0).setPercent(100);
		}

		return retBool;
	}

	/** Clears any file data.
	 */
	public void clear() {
		// Leaves index and the unknown-size flag as they are.
		files.clear();
	}

	public DownloadFile getCurrentFile() {
		return index == -1 ? new DownloadFile(NO_FILE, 0) :
			index >= files.size() ?  new DownloadFile(COMPLETED, 0) : files.get(index);
	}

	@Override
	public int getRowCount() {
		return files.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Nullable @Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Snapshot so the size check and get see the same contents.
		List<DownloadFile> files = new ArrayList<DownloadFile>(this.files);
		if (rowIndex >= files.size()) {
			return null;
		}
		DownloadFile df = files.get(rowIndex);
		Object retObj = null;
		switch (columnIndex) {
		case 0: retObj = df.getFilename();
		break;
		case 1: retObj = df.getFileSize();
		if (df.getFileSize() == 0) {
			retObj = UNKNOWN_FILE_SIZE_STRING;
		}
		break;
		case 2: retObj = df.getBytesDownloaded();
		break;
		case 3: retObj = df.getDurationString();
		break;
		case 4: retObj = df.getTimeEstimateString();
		break;
		case 5:	retObj = df.getPercent();
		// -1 marks a row with nothing known yet.
		if (df.getPercent() == 0 && df.getFileSize() == 0 && df.getBytesDownloaded() == 0) {
			retObj = UNKNOWN_FILE_SIZE;
		}
		break;
		}
		return retObj;
	}


	@Override
	public Class<?> getColumnClass(int columnIndex) {
		Class<?> retClass = String.class;
		switch (columnIndex) {
		case 0: retClass = String.class;
		break;
		case 1: retClass = Long.class;
		break;
		case 2: retClass = Long.class;
		break;
		case 3: retClass = Long.class;
		break;
		case 4: retClass = Long.class;
		break;
		case 5: retClass = Integer.class;
		break;
		}
		return retClass;
	}

	@Override
	public String getColumnName(int column) {
		// Column must be 0 to 5; other values throw ArrayIndexOutOfBoundsException.
		return COLUMN_NAMES[column];
	}

	public static final class DownloadFile {

		private static final SimpleDateFormat	timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
		private String							_fullPath;
		private String				 			_filename;
		private long					 		_fileSize;
		private long							_downloadSize;
		private int								_percent;
		private long				 			_startTime;
		private long				 			_duration;
		private String							_durationString;
		private String							_etaString;
		private long				 			_endTime;

		public DownloadFile(String filename, long filesize) {
			setFullPathFilename(filename);
			_fileSize = filesize;
			// The formatter is shared by all instances; UTC makes it print a millisecond count as
			// elapsed time, e.g. 3,723,000 ms as 01:02:03. HH wraps after 24 hours.
			timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		public String getFilename() {
			return _filename;
		}

		public String getFullPathFilename() {
			return _fullPath;
		}

		public void setFullPathFilename (String path) {
			_fullPath = path;
			if (path != null) {
				// A backslash wins over a slash; a trailing separator leaves the whole path as the
				// filename.
				int lastPos = path.lastIndexOf('\\');
				if (lastPos == -1) {
					lastPos = path.lastIndexOf('/');
				};
				lastPos++;
				if (lastPos < path.length()) {
					_filename = path.substring(lastPos);
				} else {
					_filename = path;
				}
			};
		}

		public long getFileSize() {
			return _fileSize;
		}

		public void setFileSize(long fileSize) {
			_fileSize = fileSize;
		}

		public void incFileSize(long fileSize) {
			_fileSize += fileSize;
		}

		public long getBytesDownloaded() {
			return _downloadSize;
		}

		public void incBytesDownloaded(long bd) {
			_downloadSize += bd;
			if (_fileSize != 0) {
				// Bytes over size as a percent, e.g. 512 of 2048 gives 25; with size 0 the percent is
				// left as it was.
				setPercent((int)(_downloadSize * 100 / _fileSize));
			}
		}

		public int getPercent() {
			return _percent;
		}

		public void setPercent(int percent) {
			_percent = percent < 0 ? 0 : percent > 100 ? 100 : percent;
		}

		public void setStartTime(long startTime) {
			_startTime = startTime;
			_duration = 0;
			this.setEndTime(0);
		}

		public void setEndTime(long endTime) {
			_endTime = endTime;
			// A nonzero end time means finished, so percent is forced to 100.
			if (endTime != 0) {
				this.setPercent(100);
			}
		}

		public long getDuration() {
			long retLong = 0;
			// Start time 0 means not started; once an end time exists the duration is fixed, otherwise
			// it runs from the clock.
			if (_startTime > 0) {
				if (_duration > 0) {
					retLong = _duration;
				} else if (_endTime > 0) {
					_duration = _endTime - _startTime;
					retLong = _duration;
				} else {
					retLong = System.currentTimeMillis() - _startTime;
				}
			}
			return retLong;
		}

		public long getTimeEstimate() {
			long retLong = 0;
			if (_fileSize > 0 && _endTime == 0 && this.getDuration() != 0) {
				// Rate in bytes per millisecond; e.g. 1000 bytes in 2000 ms gives 0.5, so 3000
				// remaining bytes estimate 6000 ms.
				float timeTaken = (float)_downloadSize * 1 / ((float)this.getDuration());
				if (timeTaken != 0) {
					retLong = (long) (((float)(_fileSize - _downloadSize)) / timeTaken);
					if (retLong < 0) {
						retLong = 0;
					}
				}
			}
			return retLong;
		}

		public String getTimeEstimateString() {
			String retStr = "00:00:00";

			if (_fileSize == 0) {
				retStr = "--:--:--";
			} else {
				long eta = this.getTimeEstimate();
				if (eta != 0) {
					if (_endTime == 0) {
						retStr = timeFormat.format(new Date(eta));
					} else {
						if (_etaString == null) {
							_etaString = timeFormat.format(new Date(eta));;
							retStr = _durationString;
						} else {
							retStr = _etaString;
						}
					}
				}

			}
			return retStr;
		}

		public String getDurationString() {
			String retStr = "00:00:00";

			long eta = this.getDuration();
			if (eta != 0) {
				if (_endTime == 0) {
					retStr = timeFormat.format(new Date(eta));
				} else {
					if (_durationString == null) {
						_durationString = timeFormat.format(new Date(eta));
						retStr = _durationString;
					} else {
						retStr = _durationString;
					}
				}
			}
			return retStr;
		}
	}
}
