/*
 * Runs HTTP connection attempts on a thread pool, keeps track of them, and reports their progress
 * to listeners. Each HttpTask is submitted to a cached executor and stored in a synchronized list
 * together with its Future. A monitor thread clears finished, cancelled and timed-out entries
 * every 100 ms. Each change to that list updates the main status bar and a static boolean callback
 * that shows whether any attempt is still pending. As an Authenticator it answers the JDK's
 * credential requests, first from stored host data and then from a dialog. Hostnames in the
 * cancelled set make isSuccessful stop early and return false.
 */
package uk.org.minerio.swing;

import fj.data.Option;

import java.awt.Frame;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.HostData;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.MineRioBooleanCallback;
import uk.org.minerio.event.HttpConnectionEvent;
import uk.org.minerio.event.HttpConnectionListener;
import uk.org.minerio.swing.common.JStatusBar;

public final class HttpManager extends Authenticator {

	private static final int MONITOR_PERIOD = 100;  //Polling time in milliseconds for cleaning up finished or timed out tasks
	private static final int DEFAULT_HTTP_PORT = 80;

	/**
	 * Shared instance returned by getInstance; the public constructor can still create more
	 * managers, each with its own monitor thread.
	 */
	private static final HttpManager instance = new HttpManager();

	/**
	 * Static because Tasks is a static nested class and reads it in listChanged;
	 * setDisconnectButtonCallback on any instance replaces it for all.
	 */
	static MineRioBooleanCallback nvbcb = null;

	/**
	 * Copy-on-write, so listeners can be added or removed while an event is being delivered; each
	 * delivery loop walks a snapshot.
	 */
	private final List<HttpConnectionListener> httpConnectionListeners = new CopyOnWriteArrayList<HttpConnectionListener>();

	private final Tasks tasks = new Tasks();
	/**
	 * Hostnames whose attempts must not go ahead; getCancelledConnections hands out this set
	 * itself.
	 */
	private final Set<String> cancelledConnections =  new HashSet<String>();

	/**
	 * Not final, because fireAndForget and isSuccessful replace it with a new pool once shutdown()
	 * has stopped it.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	private Frame owner;
	/**
	 * When false, getPasswordAuthentication never opens a dialog and returns only stored
	 * credentials, or null.
	 */
	private boolean authenticationDialogAllowed = true;
	private Monitor monitorThread = null;
	
	private String connectionName = null;

	public HttpManager() {
		 // Each instance starts its own monitor thread; call stop() to end it
		 monitorThread = new Monitor();
		 new Thread(monitorThread, "HttpManager.Monitor").start();
	}

	public static HttpManager getInstance() {
		return instance;
	}
	
	public void stop(){		
		monitorThread.stop();		
	}

	public void addHttpConnectionListener(final HttpConnectionListener listener) {
		if (listener != null) {
			httpConnectionListeners.add(listener);
		}
	}

	/**
	 * Does not wait for the result and fires no completion event; the Monitor removes the entry
	 * after the task finishes or times out.
	 */
	public void fireAndForget(final HttpTask httpTask) {
		fireHttpConnectionEvent(httpTask.getURL(), 5);
		if (executorService.isShutdown()) {
			executorService = Executors.newCachedThreadPool();
		}
		final Future<Boolean> future = executorService.submit(httpTask);
		final TaskStatus taskStatus = new TaskStatus(httpTask, future);
		tasks.add(taskStatus);
	}

	/**
	 * If the given list of {@code HttpTask} objects is empty then the returned
	 * value is {@code true}.
	 * <p>
	 * One {@code HttpConnectionEvent} is fired before each {@code HttpTask}
	 * is submitted, and another once its connection attempt has succeeded
	 * or failed.
	 *
	 * <p>
	 * @param httpTasks The list of {@code HttpTask} objects to be executed.
	 * @return Whether or not all connection attempts were
	 * successful.
	 * @throws InvalidParameterException if {@code httpTasks} is {@code null}.
	 * @throws InterruptedException
	 */
	public boolean isSuccessful(final Collection<? extends HttpTask> httpTasks) throws InterruptedException {
		if (httpTasks == null) {
			throw new InvalidParameterException("httpTasks parameter cannot be null");
		}
		boolean retBoolean = true;
		for (final HttpTask httpTask : httpTasks) {
			final String hostname = httpTask.getURL().getHost();
			
			// Checked before submitting; a cancelled host cancels any live tasks for it and ends
			// the whole batch, so later tasks are neither run nor reported.
			if (cancelledConnections.contains(hostname))
			{
				tasks.cancelTaskAt(hostname); 
				return false;
			}
			fireHttpConnectionEvent(httpTask.getURL(), 5);
			if (executorService.isShutdown()) {
				executorService = Executors.newCachedThreadPool();
			}
			final Future<Boolean> future = executorService.submit(httpTask);
			tasks.add(new TaskStatus(httpTask, future));
			
			try {
				if (!retBoolean) {
					// An earlier task failed, so the remaining ones are reported as failed without waiting
					final int eventType =
						(httpTask.getAuthorisationAttemptCount() > 0) ? 9 : 4;
					fireHttpConnectionEvent(httpTask.getURL(), eventType);
				} else {
					if (!cancelledConnections.contains(hostname)) {
							// Blocks until the task finishes. On failure call() returns the task's
							// isOptional flag, so a failed optional task leaves retBoolean true.
							// Example: a task that got a 401 has an attempt count of 1 and fires
							// 9, whatever the result; otherwise true fires 6 and false fires 3.
							retBoolean = future.get().booleanValue();
							final int eventType =
								(httpTask.getAuthorisationAttemptCount() > 0) ?
									9
									: (retBoolean ? 6 : 3);
							fireHttpConnectionEvent(httpTask.getURL(), eventType);
						} else
					{
						// The host was cancelled while earlier tasks were waited on, so this one
						// is interrupted and the batch ends.
						future.cancel(true);
						return false;
					}
				}
			} catch (final InterruptedException ignore) {
				Logger.getLogger(HttpManager.class).debug("Connection interrupted");
				// The loop goes on; each later task is still submitted but is reported with 4
				// through the !retBoolean branch without waiting.
				retBoolean = false;
				fireHttpConnectionEvent(httpTask.getURL(), 4);
			} catch (final CancellationException ignore) {
				Logger.getLogger(HttpManager.class).debug("Connection cancelled");
				retBoolean = false;
				fireHttpConnectionEvent(httpTask.getURL(), 4);
			} catch (final ExecutionException uhEx) {
				//if the cause of the ExecutionException is a RuntimeException rethrow it
				if (uhEx.getCause() instanceof RuntimeException) {
					// Runtime causes reach the caller unwrapped and later tasks are never
					// submitted. Checked causes, such as an IOException from call(), are logged
					// and the task counts as failed.
					throw (RuntimeException)uhEx.getCause();    
				} else {            
					Logger.getLogger(HttpManager.class).error("ExecutionException on connection", uhEx);
					retBoolean = false; 
					// A task that set its timed-out flag is reported with the same status as a
					// plain failure.
					if (httpTask.isTimedOut()) {
						fireHttpConnectionEvent(httpTask.getURL(), 3);
					} else {
						final int eventType =
							(httpTask.getAuthorisationAttemptCount() > 0) ?
							9
							: 4;
						fireHttpConnectionEvent(httpTask.getURL(), eventType);
					}    
				}
			}
		}
		return retBoolean;
	}

	public void cancelAll() {
		// Cancels every tracked future and task, then removes them at once through cleanup instead
		// of waiting for the Monitor.
		tasks.cancelAll();
	}

	public int getTaskCount() {
		return tasks.getTaskCount();

	}
	public void removeHttpConnectionListener(final HttpConnectionListener listener) {
		if (listener != null) {
			httpConnectionListeners.remove(listener);
		}
	}

	public void setOwner(final Frame owner) {
		this.owner = owner;
	}

	public void shutdown() {
		// Interrupts running tasks; the next submission creates a fresh pool.
		executorService.shutdownNow();

	}

	// The authenticator to use when a URL requires basic-authentication
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {

		String username = null;
		char[] password = null;
		final int port = (getRequestingURL().getPort() == -1) ? DEFAULT_HTTP_PORT : getRequestingURL().getPort();
		String hostname = getRequestingURL().getHost();
		final String host = ((hostname != null) && (port != DEFAULT_HTTP_PORT)) ? (hostname + ':' + port) : hostname;
		// Matches on host alone, ignoring the port, and takes the first tracked task for that
		// host.
		final Option<HttpTask> task = tasks.findTaskWithHostname(hostname);
		final int authCount = (task.isNone()) ?  0 : task.some().getAuthorisationAttemptCount();
		// Stored credentials are offered only while the task's count is 0, or when no task is
		// tracked. A retry after the server rejects them therefore skips host data, so the same
		// stored pair is not sent again.
		if ((authCount == 0) && (hostname != null)) {
			final HostData hostData = HostData.getHostData(Hosts.fromString(host));
			username = hostData.getUsername();
			// An empty stored password counts as none, which leads to the dialog.
			if ((hostData.getPassword() != null) && (hostData.getPassword().length > 0)) {
				password = hostData.getPassword();
			}
		}
		if (task.isSome()) {
			// Raised on every callback, so a second request for the same task finds a count above
			// 0.
			task.some().incAuthorisationAttemptCount();
		}
		PasswordAuthentication retPasswordAuthentication = null;
		// The dialog opens when the username is missing or empty or the password is missing, the
		// host is known, and dialogs are allowed.
		if ((((username == null) || username.isEmpty()) || (password == null)) && (hostname != null) && authenticationDialogAllowed) {

			final JAuthenticatorDialog dialog = new JAuthenticatorDialog(owner, getRequestingHost(), getRequestingPrompt(),getRequestingURL().getFile());
			boolean isCancelled = false;
			try {
				dialog.setVisible(true);
				if (dialog.isCancelled()) {
					isCancelled = true;
				} else {
					username = dialog.getUsername();
					password = dialog.getPassword();
					// Credentials typed in are saved under the same host or host:port key, so a
					// later first attempt can use them without a dialog.
					final HostData hostData = HostData.getHostData(Hosts.fromString(host));
					hostData.setUsername(username);
					hostData.setPassword(password);
					retPasswordAuthentication = new PasswordAuthentication(username, password);
					isCancelled = false;
				}
			} finally {
				// Runs even if the dialog throws. Cancelling stops the tasks for this host.
				// listChanged is called directly here, not through invokeLater.
				dialog.dispose();
				if (isCancelled) {
					tasks.cancelTaskAt(hostname);
				}
				tasks.listChanged();
			}
		}
	
		// Returns null when either part is still missing, which tells the JDK that no credentials
		// are available.
		if ((username != null) && (password != null)) {
			retPasswordAuthentication = new PasswordAuthentication(username,password);        
		}
		return retPasswordAuthentication;
	}

	private void fireHttpConnectionEvent(final ConnectionFactory url, final int status) {
		fireHttpConnectionEvent(new HttpConnectionEvent(url, status));
	}

	/**
	 * Listeners run on the caller's thread; for isSuccessful that is the thread waiting on the
	 * futures.
	 */
	void fireHttpConnectionEvent(final HttpConnectionEvent event) {
		for (final HttpConnectionListener listener : httpConnectionListeners) {
			listener.processHttpConnectionEvent(event);
		}
	}

	public void setAuthenticationDialogAllowed(final boolean authenticationDialogAllowed) {
		this.authenticationDialogAllowed = authenticationDialogAllowed;
	}

	/**
	 * Null is ignored; marking a host also cancels its tasks that are still tracked.
	 */
	public void setCancelledConnection(final String cancelledConnection)
	{
		if (cancelledConnection == null) {
			return;
		}
		if (!(cancelledConnections.contains(cancelledConnection))) {
			cancelledConnections.add(cancelledConnection);
		}
		tasks.cancelTaskAt(cancelledConnection);
	}

	public Collection<String> getCancelledConnections()
	{
		return cancelledConnections;
	}

	public void removeCancelledConnection(final String connectionString)
	{
		setConnectionName(connectionString);
		cancelledConnections.remove(connectionString);
	}

	public void setDisconnectButtonCallback(final MineRioBooleanCallback nvbcb) {
		HttpManager.nvbcb = nvbcb;
	}

    public String getConnectionName() {
    	return connectionName;
  	}

	public void setConnectionName(final String connectionName) {
	    this.connectionName = connectionName;
	}

	/**
	 * Pairs a task with its Future. Cancelling the future interrupts the pool thread, and
	 * cancelling the task disconnects its open connection.
	 */
	private static final class TaskStatus {
		final Future<Boolean> future;
		final HttpTask httpConnectionTask;

		TaskStatus(final HttpTask httpConnectionTask, final Future<Boolean> future) {
			this.httpConnectionTask = httpConnectionTask;
			this.future = future;
		}

		@Override
		public String toString() {
			return httpConnectionTask.toString();
		}

		public void cancelIfAt(final String hostname) {	  
			// An exact host match without the port, the same rule findTaskWithHostname uses.
			if (httpConnectionTask.getURL().getHost().equals(hostname)) {
				future.cancel(true);
				httpConnectionTask.cancel();
			}
		}
	}

	/**
	 * The list locks each single call itself, but every iteration here holds its monitor
	 * explicitly, which synchronizedList requires.
	 */
	private static final class Tasks {
		private final List<TaskStatus> wrapped = Collections.synchronizedList(new LinkedList<TaskStatus>());

		public void cancelAll() {
			synchronized (wrapped) {
				for (final TaskStatus taskStatus : wrapped) { 
					taskStatus.future.cancel(true);
					taskStatus.httpConnectionTask.cancel();
				}
			}
			cleanup();
		}

		public int getTaskCount() {
			return wrapped.size();
		}

		public void add(final TaskStatus taskStatus) {
			wrapped.add(taskStatus);
			// listChanged changes Swing components, so it is posted to the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					listChanged();
				}
			});
		}

		private void cancelTaskAt(final String hostname) {
			synchronized (wrapped) {
				for (final TaskStatus taskStatus : wrapped) {
					taskStatus.cancelIfAt(hostname);
				}
			}
			// Cancelled entries stay in the list until the next cleanup, so the count and status
			// bar drop only after that.
			listChanged();
		}

		public void cleanup() {
			synchronized (wrapped) {
				for (final Iterator<TaskStatus> iterator = wrapped.iterator(); iterator.hasNext();) {
					final TaskStatus taskStatus = iterator.next();
					final Future<Boolean> future = taskStatus.future;
					final HttpTask task = taskStatus.httpConnectionTask;
					// isDone is also true for futures that ended in an exception or were
					// cancelled, so every finished attempt is removed.
					if ((future.isCancelled()) || (future.isDone())) {
						iterator.remove();
					} else {
						// A running attempt is dropped only once its own timed-out flag is set;
						// otherwise it stays until it completes.
						if (task.isTimedOut()) {
							future.cancel(true);
							task.cancel();
							iterator.remove();                                              
						}
					}
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					listChanged();
				}
			});
		}

		/**
		 * Pending-attempt indicator: an empty list clears the status message only if it still
		 * reads the connecting text, and a non-empty list sets that text only on a blank bar, so
		 * other messages are kept. The callback is told only when the state flips.
		 */
		private void listChanged() {
			final boolean connected;
			if (wrapped.isEmpty()) {

				if (JStatusBar.getMainSystemStatusBar().getMainMessage().getText().equals(JProgressDialog.ESTABLISHING_CONNECTION_TO_SERVER)) {
					JStatusBar.getMainSystemStatusBar().setMainMessage("");
				}
				connected = false;
			} else {
				if ("".equals(JStatusBar.getMainSystemStatusBar().getMainMessage().getText())) {
					JStatusBar.getMainSystemStatusBar().setMainMessage(JProgressDialog.ESTABLISHING_CONNECTION_TO_SERVER);
				}
				connected = true;
			}
			//if the connection state changed and there is a MineRioBooleanCallback then
			if ((nvbcb != null) && (nvbcb.getBoolean() != connected)) {
				//inform it of the new state
				nvbcb.setBoolean(connected);
			}
		}
		
		Option<HttpTask> findTaskWithHostname(final String hostname) {
			synchronized (wrapped) {
				for (final Iterator iterator = wrapped.iterator(); iterator.hasNext();) {
					final TaskStatus taskStatus = (TaskStatus)iterator.next();
					final HttpTask task = taskStatus.httpConnectionTask;
					if (task.getURL().getHost().equals(hostname)) {
						return Option.some(task);
					}
				}
			}
			return Option.none();
		}
	}

	/**
	 * Calls cleanup every MONITOR_PERIOD milliseconds until stop() is called.
	 */
	private final class Monitor implements Runnable {

		/**
		 * Once cleared by stop(), the loop ends after its current sleep and one more cleanup.
		 */
		private boolean shouldRun = true;
		@Override
		public void run() {
			while (shouldRun) {
				try {
					Thread.sleep(MONITOR_PERIOD);
				} catch (final InterruptedException ex) {
					// An interrupt is only logged; the loop goes on.
					Logger.getLogger(getClass()).error("", ex);
				}
				tasks.cleanup();
			}
		}
		
		public void stop() {
			 shouldRun = false;
		}
	}

}
