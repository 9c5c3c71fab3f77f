package uk.org.minerio.util;

/**
 * A thread whose completion and failure reason can be queried.
 */
public abstract class MonitoredThread extends Thread {

    /**
     * Has the monitored process finished?
     */
	public abstract boolean isComplete();
	
	/**
	 * If terminated, record exception / failure reason. Null if no monitored error / exception thrown.
	 */
	public abstract Exception getException();
	
}
