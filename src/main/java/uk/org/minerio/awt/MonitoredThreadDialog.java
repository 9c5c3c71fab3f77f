/*
 * Runs a MonitoredThread under a modal wait dialog that has a Cancel button and an optional
 * timeout. monitor() starts a MonitorThread, which starts the task, polls it every 250 ms, cycles
 * the title dots and counts toward the timeout. The dialog is shown only if the task is still
 * running after 250 ms, and setVisible(true) then blocks until the monitor thread hides it from
 * the event queue. cancelPressed and timedOut are shared between the event thread, the monitor
 * thread and the caller.
 */
package uk.org.minerio.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.log4j.Logger;

import uk.org.minerio.util.MonitoredThread;

public class MonitoredThreadDialog extends Dialog {

	private static final String TITLE1 = "Please wait";
	private static final String TITLE2 = "Please wait.";
	private static final String TITLE3 = "Please wait..";
	private static final String TITLE4 = "Please wait...";

	/**
	 * Replaced by each monitor() call; MonitorThread's hide step compares it with its own task.
	 */
	MonitoredThread monitoredThread;
	final Panel cancelPanel = new Panel(new FlowLayout());
	final Button cancelButton = new Button("Cancel");
	final Label messageLabel;

	boolean cancelPressed;
	Dimension size;
	/**
	 * Milliseconds; zero or less disables the timeout, since the monitor only counts while timeout
	 * > 0.
	 */
	int timeout;
	boolean timedOut;

	public MonitoredThreadDialog(Frame owner) {

		super(owner, "Please wait", true);
		setLayout(new BorderLayout());

		cancelPanel.add(cancelButton);
		add(cancelPanel, BorderLayout.SOUTH);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed = true;
			}
		});

		messageLabel = new Label("Please wait", Label.CENTER);
		add(messageLabel, BorderLayout.CENTER);
	}

	public boolean isCancelled() {
	    return cancelPressed;
	}
	
	public void setTimeout(int seconds) {
		timeout = 1000 * seconds;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isTimedOut() {
	    return timedOut;
	}
	
	public boolean monitor(MonitoredThread t) {
		return monitor(t, "attempting to contact server");
	}
	
	public boolean monitor(MonitoredThread t, String message) {

		monitoredThread = t;
		// Reset on every call, so a cancel or timeout from an earlier run does not end this one at
		// once.
		cancelPressed = false;
		timedOut = false;
		messageLabel.setText("Please wait, " + message);

		pack();

		size = getSize();
		if (size.width < 200) {

			size.width = 200;
			setSize(size);
		}

		// Center us relative to parent.
		setLocationRelativeTo(getParent());

		MonitorThread monitor = new MonitorThread(monitoredThread);
		monitor.start();

		try {

		    monitor.join(250);
		} catch(InterruptedException ex) {
			Logger.getLogger(getClass()).error("", ex);
		}
		
		if (monitor.isAlive()) {
			setVisible(true); // This consumes the events until the monitor stops the dialog.
		}

		// True only when the user did not cancel, the timeout did not fire and the task reports
		// completion.
		return !cancelPressed && !timedOut && monitoredThread.isComplete();
	}

	private void rotateTitle() {

		if (getTitle() == TITLE1)
			setTitle(TITLE2);
		else if (getTitle() == TITLE2)
			setTitle(TITLE3);
		else if (getTitle() == TITLE3)
			setTitle(TITLE4);
		else if (getTitle() == TITLE4)
			setTitle(TITLE1);
	}

	class MonitorThread extends Thread {

		final MonitoredThread t;
		/**
		 * Example: setTimeout(2) gives 2000, and after the eighth counted poll timeSlept is 2250,
		 * which is > 2000, so timedOut is set.
		 */
		int timeSlept = 250;

		MonitorThread(MonitoredThread t) {
			this.t = t;
		}

		@Override
		public void run() {

			t.start();

			try {

				// Wait until we're cancelled or the monitored thread is dead.
				while (t.isAlive() && !cancelPressed && !timedOut) {

				    t.join(250);
				    rotateTitle();

					// Time spent while the authentication dialog waits for input is not counted
					// toward the timeout.
					if (timeout > 0 && !HttpAuthenticationDialog.isWaitingForInput()) {

						timeSlept += 250;

						if (timeSlept > timeout)
							timedOut = true;
					}
				}

			} catch(InterruptedException ex) {
				Logger.getLogger(getClass()).error("", ex);
			}

			if (t.isAlive())
				t.interrupt();

			// Hidden on the event thread, so a dialog that monitor() shows just after the task ends
			// is still closed; a hide left queued from an earlier call does not close a later one.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					if (monitoredThread == t)
						setVisible(false); // This stops the monitor thread blocking...
				}
			});
		}
	}
}
