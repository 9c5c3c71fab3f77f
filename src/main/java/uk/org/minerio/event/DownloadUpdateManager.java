/*
 * A Swing table model over a list of DownloadFile rows, where row 0 is an aggregate "All" entry.
 * That entry is created by the first addFile, and its size is the sum of the known file sizes.
 * Each byte count is added to both the aggregate and the current row. The index field steps
 * through the rows: it is -1 before starting, and each startNextFileDownloading call ends the
 * current row and starts the next. Because the list is copy-on-write, each iteration works over a
 * snapshot of it.
 */
package uk.org.minerio.event;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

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
	 * Row 0 is always the aggregate once any file is added; real files start at row 1.
	 */
	public final CopyOnWriteArrayList<DownloadFile> files = new CopyOnWriteArrayList<DownloadFile>();
    /**
     * Position of the current row: -1 before starting, and equal to files.size() once every file
     * has been passed.
     */
    private int						index = -1;
    /**
     * Set once a file with a size of zero or less is added. From then on the aggregate size stays
     * 0, meaning unknown, until clear.
     */
    private boolean					_unknownFileSize;

	/**
	 * A repeated full path is ignored. Adding files of 100 and 200 bytes gives a total of 300.
	 * Adding a file of size 0 after that sets the total to 0, and later sizes are no longer added.
	 */
	public void addFile(final String filename, long filesize) {
		if (files.isEmpty()) {
			DownloadFile df = new DownloadFile(ALL, 0);
			files.add(df);
		}
		DownloadFile df = new DownloadFile(filename, filesize);
		boolean alreadyAdded = false;
		for (DownloadFile ii : files) {
			if (ii.getFullPathFilename().equals(filename)) {
				alreadyAdded = true;
				break;
			}
		};
		if (!alreadyAdded) {
			files.add(df);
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

	/**
	 * Before the first file starts or after the last one ends, getCurrentFile returns a throwaway
	 * placeholder, so only the aggregate keeps those bytes.
	 */
	public void incBytesDownload(long bytes) {
		if (!files.isEmpty()) {
			files.get(0).incBytesDownloaded(bytes);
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

	/**
	 * The first call starts the aggregate clock and then row 1 (index goes -1, 0, 1). Each later
	 * call stamps the end time on the current row and starts the next. With two files, the first
	 * two calls return true. The third call ends row 2, leaves index at 3 and returns false, and
	 * row 0 is then set to 100%.
	 */
	public boolean startNextFileDownloading() {
		boolean retBool = true;
		if (!files.isEmpty() && index < files.size()) {
			long time = System.currentTimeMillis();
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
		// Also resets index and the unknown-size flag.
		files.clear();
		index = -1;
		_unknownFileSize = false;
	}

	/**
	 * The NO_FILE and COMPLETED placeholders are new objects on every call and are never added to
	 * the list.
	 */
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
		// Works on a snapshot so the bounds check and the get use the same contents.
		List<DownloadFile> files = new ArrayList<DownloadFile>(this.files);
		if (rowIndex >= files.size()) {
			return null;
		}
		DownloadFile df = files.get(rowIndex);
		Object retObj = null;
		switch (columnIndex) {
		case 0: retObj = df.getFilename();
		break;
		// A size of 0 means unknown and is shown as "?".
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
		// Shows -1 when nothing at all is known about the row's size or progress.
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
		return COLUMN_NAMES[column];
	}
}
