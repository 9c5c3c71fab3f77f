package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;

/**
 * This class extends {@link MineRioControlSupport} and implements {@link TimeControl}
 * to forward the appropriate methods to a {@link TimeControl} implementing host class.
 * <P>
 * Be aware that this class also implements {@link CommentListener}. It listens to the comments of the viewer
 * of whatever ControlSet it is placed on, reads the time from them and passes it on to the host class.
 * </p><p>
 * Note that there are methods built into this class that will allow the developer to jump to any time.
 * </p>
 *
 * @see #gotoTime Time jumper method
 */
public
final
class TimeControlSupport extends MineRioControlSupport implements TimeControl, CommentListener
{
	private int action;
	private final TimeControl supportedClass;
	private boolean useGMTOffset;
	private boolean useVideoLogRecordTime;
	private boolean isRunning;
	private Calendar julian;
//==============================================================================
//  This is the constructor for the TimeControlSupport class.
//  @param  creator  the TimeControl that the calls of this class are forwarded to
//==============================================================================
public
TimeControlSupport( TimeControl creator )
{
	// The default action after a jump is 16, which setActionOnGoToTime documents as play.
	action = 16;
	useGMTOffset = true;
	useVideoLogRecordTime = false;
	isRunning = true;
	// The calendar is kept in UTC, so the fields set from a comment's date and time are not
	// shifted by the machine's own zone.
	julian = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
	supportedClass = creator;
}
//==============================================================================
//  This functions sends the new time back to the calling class
//==============================================================================
@Override
public
void onNewTimeReceived (Calendar datetime, int offsetInSeconds)
{
	supportedClass.onNewTimeReceived(datetime, offsetInSeconds);
}
//==============================================================================
//  This functions sends back a call to indicate that the viewer has paused
//==============================================================================
@Override
public
void onViewerPause()
{
	supportedClass.onViewerPause();
}
//==============================================================================
//  This functions sends back a call to indicate that the viewer has restarted
//==============================================================================
@Override
public
void onViewerUnPause()
{
	supportedClass.onViewerUnPause();
}
//==============================================================================
//  This function sets the action for the TimeControl
//  @param  val  the action to carry out after jumping to a time:
//               16 play, 17 stop, 18 rewind, 19 fast forward
//==============================================================================
public
void setActionOnGoToTime(int val)
{
	action = val;
}
//==============================================================================
//  This function gets the action that the TimeControl is instructed to carry out
//==============================================================================
public
int getActionOnGoToTime()
{
	return action;
}
//==============================================================================
//  This method gets the viewer of the ControlSet to jump to the given time on a
//  separate thread, then carries out the action set by setActionOnGoToTime.
//  @param  time  the time in milliseconds the camera should jump to
//  @see    JViewer#setJulianTime
//  @see    JViewer#setLocalJulianTime
//==============================================================================
public
void gotoTime( final long time )
{
	final JViewer vc = ((getControlSet() == null) ? null : getControlSet().getViewerControl());
	// The action is copied before the thread starts, so a later setActionOnGoToTime call cannot
	// change what this jump does.
	final int actionWhenCalled = action;
	if(vc == null){
		return; // no viewer to use
	}
	// The jump runs on its own thread so the caller is not blocked while the viewer seeks.
	new Thread() {
		@Override
		public void run() 
		{
			// beginUpdate is paired with endUpdate in the finally block, so updates are turned
			// back on even if a seek or action call throws.
			vc.beginUpdate();    // disable updates
			try{
				// Milliseconds are cut down to whole seconds. For example, 1,234,567,890,123 ms
				// becomes 1,234,567,890. Values other than 16 to 19 leave the viewer's play mode
				// as it was.
				if(useGMTOffset) vc.setLocalJulianTime((int)(time/1000));
				else vc.setJulianTime((int)(time/1000));
				// now set the action for the viewer
				if(actionWhenCalled == 16) vc.play();
				else if (actionWhenCalled == 18) vc.rewind();
				else if (actionWhenCalled == 19) vc.fastForward();
				else if (actionWhenCalled == 17) vc.stop();
			}
			finally{
				vc.endUpdate(false);
			}
		}
	}.start();
}
//==============================================================================
//  This function moves the comment listener from the viewer of the old
//  ControlSet to the viewer of the new one.
//  @param  newCS  the new ControlSet
//==============================================================================
@Override
public
void setControlSet(ControlSet newCS)
{
	ControlSet oldCS = getControlSet();
	JViewer vc;
	
	// The listener is taken off the old viewer first, so comments from a viewer that is no longer
	// shown stop arriving.
	if(  (oldCS != null)
	  && (vc = oldCS.getViewerControl()) != null
	  )
		vc.removeCommentListener(this);
	
	// The super call comes between the remove and the add, so getControlSet already returns the
	// new set when processCommentEvent next runs.
	super.setControlSet(newCS);
	if(  (newCS != null)
	  && (vc = newCS.getViewerControl()) != null
	  )
		vc.addCommentListener(this);
}
//==============================================================================
//  This function sets whether to apply the GMT offset
//  @param  val  boolean indicating whether the time is GMT+/-HH:MM or whatever the camera gets. A true here means
//               the time is GMT+/-HH:MM, false, what the camera returns
//==============================================================================
public
void setUseGMTOffset(boolean val)
{
	useGMTOffset = val;
}
//==============================================================================
//  This function gets the GMT offset setting, whether it is true or false
//==============================================================================
public
boolean isUseGMTOffset()
{
	return useGMTOffset;
}
//==============================================================================
//  This function sets whether to use the VideoLog Record time.
//  @param  val  a boolean indicating whether or not to use the VideoLog Record time.
//               A true here means to use the VideoLog Record time, false, otherwise.
//==============================================================================
public
void setUseVideoLogRecTime(boolean val)
{
	useVideoLogRecordTime = val;
}
//==============================================================================
//==============================================================================
private final PropertyChangeListener listener =
 new PropertyChangeListener()
 {
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // When the set's viewer is replaced, the comment listener follows it: it is removed from each
    // old viewer and added to each new one.
    if(ControlSet.viewerControl.matches(evt))
    {
      for(JViewer oldVC : ControlSet.viewerControl.oldValue(evt))
      {
        oldVC.removeCommentListener(TimeControlSupport.this);
      }
      for(JViewer newVC : ControlSet.viewerControl.newValue(evt))
      {
        newVC.addCommentListener(TimeControlSupport.this);
      }
    }
    else if(ViewerProperties.state.matches(evt))
    {
      // Leaving PAUSED is checked first. A change into PAUSED is reported only when the old state
      // was not PAUSED.
      if(ViewerProperties.state.oldValue(evt).some().equals(State.PAUSED))
      {
        onViewerUnPause();
      }
      else if(ViewerProperties.state.newValue(evt).some().equals(State.PAUSED))
      {
        onViewerPause();
      }
    }
  }
 };
//------------------------------------------------------------------------------
@Override
public
PropertyChangeListener propertyChangeListener()
{
  return listener;
}
//==============================================================================
//  This function sets whether new times are passed on to the host class.
//  @param  val  true to pass new times on, false otherwise
//==============================================================================
public
void setRunning (boolean val) {
	isRunning = val;
}

//==============================================================================
//  This function reads the time from a comment of the viewer's host and passes it on to the host class.
//  @param  e  a CommentEvent fired by the viewer
//==============================================================================
@Override
public
void processCommentEvent(CommentEvent e)
{
	// Comments from any host other than the one the current viewer shows are ignored. A viewer
	// with no host is compared against null.
	if(!e.getHost().equals(getControlSet().getViewerControl().getHost().orSome((Host)null))) return;
	String date;

	if(useVideoLogRecordTime){
		// This path builds a fresh Calendar for each comment. The date path below reuses and
		// mutates the same object, so a host that keeps that reference sees it change.
		julian = Calendar.getInstance();
		julian.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	
		int offset = Integer.parseInt(e.getUTCOffset());
		long time = e.getVideoLogRecTime() + offset * 60000L;
		julian.setTimeInMillis(time);

		if (isRunning) {
			// The UTC offset is read as minutes and passed on in seconds. For example, 60 minutes
			// becomes 3600.
			onNewTimeReceived(julian, 60*offset);
		}
	} else {
		// Time arrives as HH:MM:SS and the date as DD/MM/YY. For example, "14:05:30" and
		// "07/03/24" are joined as "14:05:30:07:03:24" and read in that order.
		if((date = e.getData("Date: ")) != null){
			date = date.replace('/',':');
			String dateAndTime = e.getTime() + ':' + date;
			StringTokenizer st = new StringTokenizer(dateAndTime, ":");
			julian.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st.nextToken()));
			julian.set(Calendar.MINUTE, Integer.parseInt(st.nextToken()));
			julian.set(Calendar.SECOND, Integer.parseInt(st.nextToken()));
			julian.set(Calendar.DAY_OF_MONTH, Integer.parseInt(st.nextToken()));
			// Calendar months are 0-based, so the month in the comment is reduced by one.
			julian.set(Calendar.MONTH, Integer.parseInt(st.nextToken()) - 1);
			int y = Integer.parseInt(st.nextToken());
			// Two-digit years below 70 map to the 2000s and 70 to 99 map to the 1900s. For
			// example, 24 becomes 2024 and 85 becomes 1985. Four-digit years are kept as they are.
			if(y < 70)	y+=2000;
			else if (y <= 99)	y+=1900;
			julian.set(Calendar.YEAR, y);

			//add the offset if useGMTOffset returns true
			int offset=Integer.parseInt(e.getUTCOffset());
			// The offset is applied to the calendar only when useGMTOffset is set. The host is
			// still told the offset either way.
			if(useGMTOffset){
				julian.add(Calendar.MINUTE, offset);
			}

			// While setRunning(false) is in effect, times are still parsed but not passed on.
			if (isRunning) {
				onNewTimeReceived(julian, 60*offset);
			}
		}
	}
}
//==============================================================================
//==============================================================================
}
