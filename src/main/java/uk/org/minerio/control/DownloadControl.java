package uk.org.minerio.control;

import java.net.SocketTimeoutException;

import uk.org.minerio.swing.ForbiddenException;

/**
 * Controls downloads from a MineRio server and receives progress callbacks for the GUI. The
 * callbacks follow one download from onDownloadStart, through updates, to completion or failure.
 */
public interface DownloadControl extends MineRioControl {

    /**
     * Initiate a download.
     *
     * @param startTime     Timestamp for the start of the range to download
     * @param endTime       Timestamp for the end of the range to download
     * @param cameraselect  Bit mask of the cameras to download
     * @param outputPath    Path for the resulting file(s).
     *                      If non-empty, it must be slash-terminated.
     * @param filenameStart Start for the name of the resulting files
     */
    void downloadPARData(final long startTime,
                                final long endTime,
                                final BitMask cameraselect,
                                final String outputPath,
                                final String filenameStart);

    /**
     * Initiate a download of raw data
     *
     * @param startTime Timestamp for the start of the range to download
     * @param endTime   Timestamp for the end of the range to download
     * @param filename  File to receive the data.
     */
    void downloadRawDataBetween(final long startTime,
                                       final long endTime,
                                       final String filename);

    /**
     * @param startTime Timestamp for the start of the range
     * @param endTime   Timestamp for the end of the range
     * @return The filenames
     */
    String[] getFilesContainingVideoBetween(
                final long startTime, final long endTime) throws ForbiddenException, SocketTimeoutException;

    /**
     * Stops a download.
     */
    void abortDownload();

    /**
     * Called when a download starts, to allow the implementation to
     * initialise any GUI components.
     */
    void onDownloadStart(final int expectedFileSize);

    /**
     * Called during an ongoing download to update the GUI.
     *
     * @param downloaded   The amount downloaded so far
     * @param blockSize    The block size for this update
     * @param downloadFile Name of the file to be downloaded
     */
    void onDownloadUpdate(final int downloaded, final int blockSize, final String downloadFile);

    /**
     * This overload reports a text status instead of byte counts.
     */
    void onDownloadUpdate(final String status);

    /**
     * Called when a download has completed, to allow the implementation to
     * update any GUI components.
     *
     * @param abort Whether or not the download was aborted by the user (in
     *              which case, it was not complete)
     */
    void onDownloadComplete(final boolean abort);

    /**
     * This is called when a download fails, and it carries a message describing the failure.
     */
    void onDownloadFail(final String message);

    /**
     * This tells whether an interrupted download should resume without asking the user.
     */
    boolean resumeAutomatically();

    /**
     * This tells whether the resulting files are to be split at 50 megabytes.
     */
    boolean splitAt50Megabytes();

    /**
     * This returns the video domain of the server the download comes from.
     */
    VideoDomain getServerDomain();
}
