package uk.org.minerio.event;

import java.util.EventListener;

/**
 * Every callback receives the manager itself, so listeners read progress and the current file from
 * it rather than from an event object.
 */
public interface DownloadUpdateListener extends EventListener {
	
	/** Notification that the download has started
	 * @param dum	the event calling this method
	 */
	public void downloadStarted(DownloadUpdateManager dum);
	
	/** Notification that the download has progressed
	 * @param dum	the event calling this method
	 */
	public void downloadUpdate(DownloadUpdateManager dum);
	
	/** Notification that the download of all files is complete
	 * @param dum	the event calling this method
	 */
	public void downloadCompleted(DownloadUpdateManager dum);
	
	/** Notification that the download of a file has started
	 * @param dum	the event calling this method
	 */
	public void fileDownloadStarting(DownloadUpdateManager dum);
	
	/** Notification that the download of a file has completed
	 * @param dum	the event calling this method
	 */
	public void fileDownloadEnding(DownloadUpdateManager dum);
}
