/*
 * Declares time-control callbacks for a new time with an accompanying code and for viewer pause
 * and resume, plus ACTION_ codes: zero for none and 0x10 to 0x13 for the rest.
 */
package uk.org.minerio.control;

import java.util.Calendar;

public interface TimeControl extends MineRioControl{
	
	public final static int ACTION_NONE = 0 ;
	public final static int ACTION_PLAY = 0x10 ;
	public final static int ACTION_PAUSE = 0x11 ;
	public final static int ACTION_RWND = 0x12 ;
	public final static int ACTION_FFWD = 0x13 ;
	
	
	public void onNewTimeReceived(Calendar time,int what);
	public void onViewerPause();
	public void onViewerUnPause();

}
