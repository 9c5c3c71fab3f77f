package uk.org.minerio.observer;

import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import uk.org.minerio.event.DownloadFile;
import uk.org.minerio.event.DownloadUpdateListener;
import uk.org.minerio.event.DownloadUpdateManager;

/**
 * Reflects the progress of a download in the table and status bar of a
 * download dialog.
 */
final class DownloadEventListener implements DownloadUpdateListener {
    private final JDownloadDialog jDownloadDialog;

    DownloadEventListener(JDownloadDialog jDownloadDialog) {
	this.jDownloadDialog = jDownloadDialog;
    }

    /**
     * Once the download has started we set the progress in our status bar off
     * and get ready for an update. If the first file has no known size the
     * progress is shown as indeterminate.
     */
    @Override
    public synchronized void downloadStarted(final DownloadUpdateManager dum) {
	// The manager doubles as the table model, so the table rows follow its file list.
	jDownloadDialog.getRawDownloadTable().setModel(dum);
	jDownloadDialog.getRawDownloadTable().getColumn(DownloadUpdateManager.PROGRESS_COLUMN).setCellRenderer((TableCellRenderer) jDownloadDialog.getProgressRenderer().get());
	jDownloadDialog.initColumnSizes(jDownloadDialog.getRawDownloadTable(), dum);
	jDownloadDialog.getRawDownloadTable().repaint();

        // Progress is reset to 0 of 100 before the size check can switch it to indeterminate.
        jDownloadDialog.statusBar.get().setShowProgress(0, 100);

	// A first file of size 0 means no percentage can be worked out, so a moving bar with no text
	// is shown.
	if (dum.files != null && !dum.files.isEmpty()
		&& dum.files.get(0).getFileSize() == 0) {
            jDownloadDialog.statusBar.get().setShowIndeterminateProgress();
            jDownloadDialog.statusBar.get().setProgressStringPainted(false);
	}
    }

    @Override
    public void downloadUpdate(final DownloadUpdateManager dum) {
	/* As the file sizes can be 0 the progress value is only set when
	 * there is a percentage, or reset to 0 when the first file has a
	 * known size.
	 */
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		// A zero total is ambiguous when sizes are unknown, so 0 is only written when the first
		// file has a known size.
		if (dum.getTotalPercent() > 0 ) {
                    jDownloadDialog.statusBar.get().updateProgressValue(dum.getTotalPercent());
		} else if (!(dum.files == null || dum.files.isEmpty())
			&& dum.files.get(0).getFileSize() != 0) {
                    jDownloadDialog.statusBar.get().updateProgressValue(0);
		}
		final DownloadFile currentFile = dum.getCurrentFile();

		if (currentFile != null) {
                    jDownloadDialog.statusBar.get().setMainMessage(JDownloadDialog.DOWNLOADING + ' ' + JDownloadDialog.DOWNLOADING_TO + ' '
			    + currentFile.getFilename());
		}
		jDownloadDialog.getRawDownloadTable().repaint();
	    }
	});
    }

    /**
     * Once the download has completed we can expect the completed versions of
     * the files to be downloaded.
     */
    @Override
    public void downloadCompleted(DownloadUpdateManager dum) {
	// The completed file list replaces any earlier one on the dialog.
	jDownloadDialog.downloadedFiles = dum.files;
	jDownloadDialog.getRawDownloadTable().repaint();
    }

    /**
     * Shows in the status bar that the current file is being opened.
     */
    @Override
    public void fileDownloadStarting(final DownloadUpdateManager dum) {
	// The current file is read on the calling thread, before the hop to the event thread, so the
	// message names the file at the time of the event.
	final DownloadFile currentFile = dum.getCurrentFile();

	SwingUtilities.invokeLater(new Runnable() {
	    @Override
	    public void run() {
		if (currentFile != null) {
                    jDownloadDialog.statusBar.get().setMainMessage(JDownloadDialog.PLEASE_WAIT + ' ' + JDownloadDialog.OPENING + ' '
			    + currentFile.getFilename());
		} else {
                    jDownloadDialog.statusBar.get().setMainMessage(JDownloadDialog.PLEASE_WAIT);
		}
	    }
	});
    }

    /**
     * Shows in the status bar that the current file is being closed.
     */
    @Override
    public void fileDownloadEnding(final DownloadUpdateManager dum) {
        // Captured before invokeLater for the same reason as when a file starts.
        final DownloadFile currentFile = dum.getCurrentFile();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (currentFile != null) {
                    jDownloadDialog.statusBar.get().setMainMessage(JDownloadDialog.PLEASE_WAIT + ' ' + JDownloadDialog.CLOSING + ' '
                            + currentFile.getFilename());
                } else {
                    jDownloadDialog.statusBar.get().setMainMessage(JDownloadDialog.PLEASE_WAIT);
                }
            }
        });
    }
}
