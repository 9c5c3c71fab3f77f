package uk.org.minerio.control;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.JViewer;

/**
 * Support for accelerometer recording.
 */
public class AccelerometerControlSupport extends MineRioControlSupport implements AccelerometerControl, CommentListener
{

	/**
	 * Create a new accelerometer control with the given {@link MinimalAccelerometerControl} as a parent.
	 * 
	 * @param creator the parent object
	 */
	public AccelerometerControlSupport(MinimalAccelerometerControl creator)
	{
		supportedClass = creator;
	}
	
    @Override
    public PropertyChangeListener propertyChangeListener()
    {
        return listener;
    }
    
    @Override
    public void setControlSet(ControlSet newCS)
    {
        ControlSet oldCS = getControlSet();
        JViewer vc;
        // Moves the comment listener from the old viewer to the new one so events arrive only from
        // the current control set.
        if(oldCS!=null && (vc = oldCS.getViewerControl())!=null)
        {
            vc.removeCommentListener(this);
        }
        super.setControlSet(newCS);
        if(newCS!=null && (vc = newCS.getViewerControl())!=null)
        {
            vc.addCommentListener(this);
        }
    }


    @Override
    public void processCommentEvent(CommentEvent e) {
      boolean hasVehicleData = e.hasVehicleData();
      String data = e.getAcceleration();
      if (data == null)
      {
        // The error is logged once, then suppressed until vehicle data with acceleration arrives
        // again or the host is cleared.
        if (hasVehicleData && !gForceErrorReported)
        {
          gForceErrorReported = true;
          Logger.getLogger(getClass()).error(GFORCE_ERROR_MESSAGE);
        }
        return;
      }
      else
      {
        if (hasVehicleData && gForceErrorReported)
        {
          gForceErrorReported = false;
        }
      }

      long frameTimestamp;
      try
      {
        // Frame time is the parsed date plus the parsed time plus the milliseconds field.
        frameTimestamp = dateFormatter.parse(e.getData("Date: ")).getTime() + timeFormatter.parse(e.getTime()).getTime() + Integer.parseInt(e.getMillisecs());
      }
      catch (ParseException ex)
      {
        // A frame whose date, time or milliseconds cannot be parsed is dropped without any
        // readings.
        return;
      }
      catch (NumberFormatException ex)
      {
        return;
      }
      // For example, a time ending in 1250 ms becomes 1200 ms.
      frameTimestamp -= (frameTimestamp % 100); // Round down to 100ms resolution
      
      StringTokenizer st = new StringTokenizer(data, ",");
      // Ten tokens means five pairs; fifteen adds five z values. A different count is only logged,
      // and parsing continues with whatever tokens exist.
      if (st.countTokens() != 10 && st.countTokens() != 15)
      {
        Logger log = Logger.getLogger(getClass());
        log.error(String.format(INVALID_NUMBER_OF_TOKENS + " (%d)\n", st.countTokens()));
        log.error(e.getComment());
      }

      List<AccelerometerReading> readings = new ArrayList<AccelerometerReading>();

      long timestamp = frameTimestamp - 400; // Start 400ms before the frame timestamp
      if (timestamp < 0)
      {
        // Clamped to 0 because AccelerometerReading rejects negative timestamps.
        Logger.getLogger(getClass()).error("AccelerometerControlSupport - timestamp < 0, " + e.getData("Date: ") + ", " + e.getTime());
        timestamp = 0;
      }

      class AccelerometerReadingWithoutZ
      {
        final float longitude, latitude;
        AccelerometerReadingWithoutZ(float longitude, float latitude)
        {
          this.longitude = longitude; this.latitude = latitude;
        }
      }
      
      List<AccelerometerReadingWithoutZ> withoutZ = new ArrayList<AccelerometerReadingWithoutZ>();
      
      // Collect as many vectors as we can
      while (st.hasMoreTokens() && withoutZ.size() < 5)
      {
        float longitude = getFloatFromString(st.nextToken().trim());
        if (st.hasMoreTokens())
        {
          float latitude = getFloatFromString(st.nextToken().trim());
          withoutZ.add(new AccelerometerReadingWithoutZ(latitude, longitude));
        }
        else
          break;
      }

      // Run through the vectors and collect the z axis reading from the tokens (if there are any left)
      for (int i = 0; i < withoutZ.size(); ++i)
      {
        float z;
        try
        {
          // The z values follow all the pairs in the token list; once they run out, z is 0. With
          // 10 tokens, all five readings get z = 0.
          z = getFloatFromString(st.nextToken().trim());
        }
        catch (NoSuchElementException ex)
        {
          z = (float) 0.0;
        }
        readings.add(new AccelerometerReading(timestamp, withoutZ.get(i).latitude, withoutZ.get(i).longitude, z));
        timestamp += 100;
      }

      if (!readings.isEmpty())
      {
        // The parent is not called when no readings were produced.
        onNewReadings(readings);
      }
    }

  /**
   * Method called when a new set of readings is collated.
   * 
   * @param readings A list of {@link AccelerometerReading} objects each with an
   * 		associated timestamp.
   */
  public void onNewReadings(List<AccelerometerReading> readings)
  {
  	supportedClass.onNewReadings(readings);
  }

  /**
   * Convert the contents of the given string into a floating point number.
   * @param string String to convert to a float.
   * @return A floating point value from the string or 0.0 if the string
   * 		doesn't represent a float.
   */
	static private float getFloatFromString(String string)
	{
		float f = 0.0f;
		try
		{
			// Unparsable text is logged and gives 0.0, so a bad token becomes a zero reading
			// rather than an error.
			f = Float.valueOf(string);
		}
		catch (NumberFormatException ex)
		{
			Logger log = Logger.getLogger(AccelerometerControlSupport.class);
			log.error(String.format(INVALID_STRING_SUPPLIED + " (\"%s\")\n", string));
		}
	
		return f;
	}

	//
	// Instance variables
	//
	private final PropertyChangeListener listener = new PropertyChangeListener()
    {
        
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Keeps the comment listener attached to whichever viewer the control set currently
            // holds.
            if(ControlSet.viewerControl.matches(evt))
            {
                ///////////////////
                // Remove our 
                // comment listener
                for(JViewer old : ControlSet.viewerControl.oldValue(evt))
                {
                    old.removeCommentListener(AccelerometerControlSupport.this);
                }
                // Add ourselves as a comment listener
                for(JViewer newOne: ControlSet.viewerControl.newValue(evt))
                {
                    newOne.addCommentListener(AccelerometerControlSupport.this);
                }
            }
            else if(ViewerProperties.host.matches(evt))
            {
                // A null host clears the reported flag so that errors are reported again
                if(evt.getNewValue()==null)
                {
                    gForceErrorReported = false;
                }
            }
            
        }
    };
	
  private MinimalAccelerometerControl supportedClass = null;
    
	private boolean gForceErrorReported = false;

  	/**
  	 * SimpleDateFormat instances are not thread-safe; these belong to this object and are shared
  	 * by every event it processes.
  	 */
  	private final DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yy");
    private final DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    /**
     * Loaded at class initialisation; a missing bundle or key makes loading this class fail.
     */
    static final ResourceBundle res = ResourceBundle.getBundle(AccelerometerControlSupport.class.getName());
    
    static final String GFORCE_ERROR_MESSAGE = res.getString("GForceDataErrorMessage");
    static final String INVALID_NUMBER_OF_TOKENS = res.getString("WarningInvalidNumberOfTokensFound");
    static final String INVALID_STRING_SUPPLIED = res.getString("WarningInvalidStringSupplied");
}
