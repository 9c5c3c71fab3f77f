package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a AlarmTrigger object.
 * @note Made a Singleton class.
 */
public class AlarmTriggerValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmTriggerValidator getInstance()
	{
		// The instance is made on the first call and shared afterwards.
		if (_instance == null)
		{
			_instance = new AlarmTriggerValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmTriggerValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmTrigger.
	 * @return True if map can be used to create an AlarmTrigger object.
	 */
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// All four keys are required; each check runs even after one fails. Values are not
		// examined, so a non-numeric order still passes.
		retBoolean &= map.containsKey("alarmTriggerId");
		retBoolean &= map.containsKey("description");
		retBoolean &= map.containsKey("eventKey");
		retBoolean &= map.containsKey("order");
		return retBoolean;
	}

	private static AlarmTriggerValidator _instance;
}
