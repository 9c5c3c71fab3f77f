package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a AlarmSource object.
 * @note Made a Singleton class.
 */
public class AlarmSourceValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmSourceValidator getInstance()
	{
		// First call builds the instance; all later calls return it unchanged.
		if (_instance == null)
		{
			_instance = new AlarmSourceValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmSourceValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmSource.
	 * @return True if map can be used to create an AlarmSource object.
	 */
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// Requires all three keys. Values such as the port are not parsed or range-checked here,
		// so any text, including empty, is accepted.
		retBoolean &= map.containsKey("alarmSourceId");
		retBoolean &= map.containsKey("ipAddress");
		retBoolean &= map.containsKey("port");
		return retBoolean;
	}

	private static AlarmSourceValidator _instance;
}
