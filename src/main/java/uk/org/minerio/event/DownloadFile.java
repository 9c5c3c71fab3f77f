/*
 * Tracks the progress of one download: its size, the bytes received so far, a percentage clamped
 * to 0–100, and start and end timestamps in milliseconds. Elapsed and remaining time are formatted
 * as HH:mm:ss text. Calling setStartTime clears any earlier end time and cached duration. Calling
 * setEndTime with a non-zero value forces the percentage to 100, and after that the duration is
 * fixed at end minus start.
 */
package uk.org.minerio.event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DownloadFile {

	/**
	 * Shared by every instance. The constructor sets it to UTC so that a millisecond count is
	 * shown as a plain clock value, e.g. 3,723,000 ms gives "01:02:03" whatever the local zone.
	 */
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
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public String getFilename() {
		return _filename;
	}

	public String getFullPathFilename() {
		return _fullPath;
	}

	/**
	 * The filename is the text after the last backslash, or after the last slash if there is none:
	 * "C:\logs\a.jpg" gives "a.jpg" and "dir/b.jpg" gives "b.jpg". A path ending in a separator
	 * keeps the whole path. A null path leaves the old filename unchanged.
	 */
	public void setFullPathFilename (String path) {
		_fullPath = path;
		if (path != null) {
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

	/**
	 * The percentage is only recomputed when the size is known, e.g. 250 of 1000 bytes gives 25.
	 * With a zero size the percentage stays as it was.
	 */
	public void incBytesDownloaded(long bd) {
		_downloadSize += bd;
		if (_fileSize != 0) {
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
		if (endTime != 0) {
			this.setPercent(100);
		}
	}

	/**
	 * Returns 0 before a start time is set. Once an end time exists, end minus start is cached and
	 * reused. Until then it returns the live elapsed time.
	 */
	public long getDuration() {
		long retLong = 0;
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

	/**
	 * Rate is bytes per elapsed millisecond. For example, 500 bytes in 1000 ms is a rate of 0.5,
	 * so 1500 bytes still to come gives 3000 ms. The estimate is 0 when the size is unknown, the
	 * file has ended, or no bytes have arrived yet.
	 */
	public long getTimeEstimate() {
		long retLong = 0;
		if (_fileSize > 0 && _endTime == 0 && this.getDuration() != 0) {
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

	/**
	 * While running, this formats the live elapsed time. After the end time is set, the first
	 * formatted value is cached and returned on every later call.
	 */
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
