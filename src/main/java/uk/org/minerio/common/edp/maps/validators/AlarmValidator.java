package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a Alarm object.
 * @note Made a Singleton class.
 */
public class AlarmValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmValidator getInstance()
	{
		// Lazily constructed on first call; subsequent calls return the stored object.
		if (_instance == null)
		{
			_instance = new AlarmValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a Alarm.
	 * @return True if map can be used to create an Alarm object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// All four keys must be present for true. Only presence is tested, so the referenced ids
		// are not checked against anything.
		retBoolean &= map.containsKey("alarmId");				//Need for main object.
		retBoolean &= map.containsKey("alarmTriggerId");
		retBoolean &= map.containsKey("alarmSourceId");
		retBoolean &= map.containsKey("priorityId");
		return retBoolean;
	}

	private static AlarmValidator _instance;
}
