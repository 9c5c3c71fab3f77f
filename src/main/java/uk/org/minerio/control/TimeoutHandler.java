package uk.org.minerio.control;

import java.awt.BorderLayout;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.org.minerio.branding.MineRioBrandingHelper;
import uk.org.minerio.swing.JSiteTreePanel;

/**
 * Custom class that extends Thread, used to handle the timeout functionality
 */
public class TimeoutHandler extends Thread
{
	private long startTime;
	private long timeoutLimitMillis, warningLimitMillis;
	private boolean timeoutWarningIssued, timeoutListeningValid;
	private final JDialog warningDialog;
	private JLabel warningLabel;

	private Point mouseLocation, previousMouseLocation;
	private JSiteTreePanel owner;
	private MineRioBrandingHelper branding;
//==============================================================================
//  This is the constructor for the TimeoutHandler class.
//  @param  owner,  JSiteTreePanel that owns this handler
//  @param  name, name to give this thread
//  @param  timeoutLimitMillis, number of milliseconds to reach until the timeout is executed
//  @param  warningLimitMillis, number of milliseconds before timeout time where warning is shown
//==============================================================================
public
TimeoutHandler(JSiteTreePanel owner, String name, long timeoutLimitMillis, long warningLimitMillis)
{
	super(name);

	branding = MineRioBrandingHelper.getBrandingHelper();

	this.owner = owner;

	resetStartTime();
	this.timeoutLimitMillis = timeoutLimitMillis;
	this.warningLimitMillis = warningLimitMillis;
	this.timeoutWarningIssued = false;
	this.timeoutListeningValid = true;

	this.mouseLocation = MouseInfo.getPointerInfo().getLocation();
	// This is a separate Point from mouseLocation, because the loop copies coordinates into it in
	// place.
	this.previousMouseLocation = MouseInfo.getPointerInfo().getLocation();

	this.warningLabel = new JLabel();
	this.warningLabel.setHorizontalAlignment(SwingConstants.CENTER);

	this.warningDialog = new JDialog();
	// The dialog is non-modal, so showing it blocks neither this thread nor the rest of the UI.
	this.warningDialog.setModal(false);
	this.warningDialog.setSize(400, 140);
	this.warningDialog.setLocationRelativeTo(null);
	this.warningDialog.setLayout(new BorderLayout());
	this.warningDialog.setTitle("Timeout Warning");
	this.warningDialog.add(warningLabel, BorderLayout.CENTER);

	this.warningDialog.setIconImage(branding.getCorporateIconImage());

	// Key presses count as activity only while the warning dialog has focus.
	this.warningDialog.addKeyListener(new KeyAdapter(){
		@Override
		public void keyPressed (KeyEvent event)
		{
			resetStartTime();
		}
	});
}
//------------------------------------------------------------------------------
//  Overridden run function when the thread is started.
//  This counts up to the timeout time. It also detects whether the user moves the
//  mouse cursor - this will cause the timeout timer to restart
//------------------------------------------------------------------------------
@Override
public void run()
{
	// The loop ends when the idle time reaches the limit or when listening is cancelled.
	while(System.currentTimeMillis() - startTime < timeoutLimitMillis && timeoutListeningValid)
	{
		mouseLocation = MouseInfo.getPointerInfo().getLocation();

		// Check to see if the mouse cursor has moved, by checking to see if it's
		// different to the location of it at the last timeout checking
		if(!mouseLocation.equals(previousMouseLocation))
		{
			resetStartTime();
		}

		try
		{
			// time elapsed since the last activity
			long timeDiff = (System.currentTimeMillis() - startTime);

			// show timeout warning dialog if it hasn't been shown already
			if(timeDiff >= timeoutLimitMillis - warningLimitMillis)
			{
				// The flag keeps the dialog from being reopened on every pass. resetStartTime
				// clears it.
				if(!timeoutWarningIssued && owner.getControlSet().getViewerControl().getState().ordinal() != 0)
				{
					timeoutWarningIssued = true;
					showWarningDialog();
				}

				updateWarningText();
			}

			// While the warning is up, the loop polls every 100 ms so mouse moves cancel it
			// quickly and the countdown refreshes. Otherwise it checks every 5 s, so idle time is
			// measured in 5 s steps.
			if(timeoutWarningIssued == true)
			{
				sleep(100);
			}
			else
			{
				// just sleep for 5 seconds before carrying out the next set of checks
				sleep(5000);
			}
		}
		catch(InterruptedException e)
		{
			// An interrupt is only logged. It does not end the loop; cancelTimeoutListening does
			// that at the next check.
			Logger.getLogger(this.getClass()).error("", e);
		}

		// Coordinates are copied rather than sharing the Point, so the next pass compares against
		// a fixed position.
		previousMouseLocation.x = mouseLocation.x;
		previousMouseLocation.y = mouseLocation.y;
	}

	// do nothing if the timeoutListening has been invalidated
	if(timeoutListeningValid)
	{
		executeTimeout();
	}
}
//==============================================================================
//  This function resets the timeout counter. 
//==============================================================================
public
void resetStartTime()
{
	timeoutWarningIssued = false;

	// Hiding the warning also hands focus back to the owner panel. This runs on the Swing thread,
	// as the watching thread calls it too.
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			if(warningDialog != null && warningDialog.isVisible())
			{
				warningDialog.setVisible(false);
				owner.returnFocus();
			}
		}
	});

	startTime = System.currentTimeMillis();
}
//==============================================================================
//  This function shows the timeout warning dialog.
//==============================================================================
private
void showWarningDialog()
{
	updateWarningText();
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			warningDialog.setVisible(true);
		}
	});
}
//==============================================================================
//  This function updates the warning text for the timeout warning dialog.
//==============================================================================
private
void updateWarningText()
{
	// The countdown uses integer division. For example, 59,999 ms left shows as 59 seconds.
	final String text = "<html><p style=\"text-align:center\">Warning! " + this.getName() + " will time out in "
			+ ((startTime + timeoutLimitMillis - System.currentTimeMillis()) / 1000) + " seconds</p><br>"
			+ "<p style=\"text-align:center\">Move mouse or press any key to cancel timed disconnection</p></html>";
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			warningLabel.setText(text);
		}
	});
}
//==============================================================================
//  This function executes the timeout. 
//==============================================================================
private
void executeTimeout()
{
	// Listening is marked invalid before the owner acts, so getTimeoutListeningValid reports false
	// from then on.
	timeoutListeningValid = false;
	SwingUtilities.invokeLater(new Runnable()
	{
		public void run()
		{
			warningDialog.setVisible(false);
			owner.executeTimeout();
		}
	});
}
//==============================================================================
//  This function cancels timeout listening. 
//==============================================================================
public
void cancelTimeoutListening()
{
	if(warningDialog != null && warningDialog.isVisible())
	{
		warningDialog.setVisible(false);
	}
	// The loop only sees this after its current sleep ends, which can be up to 5 s later.
	timeoutListeningValid = false;
}
//==============================================================================
//  This function is a getter function for whether the timeout detector is still listening.
//==============================================================================
public
boolean getTimeoutListeningValid()
{
	return timeoutListeningValid;
}
//==============================================================================
//  This function is a setter function for whether the timeout detector is still listening.
//==============================================================================
public
void setTimeoutListeningValid(boolean value)
{
	timeoutListeningValid = value;
}
//==============================================================================
//  This function is a setter function for the time limit until timeout.
//==============================================================================
public
void setTimeoutTimeLimit(long value)
{
	// A new limit takes effect at the loop's next check.
	timeoutLimitMillis = value;
}
//==============================================================================
//  This function is a setter function for the time limit to show the timeout warning.
//==============================================================================
public
void setTimeoutWarningLimit(long value)
{
	warningLimitMillis = value;
}
//==============================================================================
}
