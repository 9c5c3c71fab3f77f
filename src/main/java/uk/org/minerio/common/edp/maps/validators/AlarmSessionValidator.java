package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to an AlarmSession object.
 * @note Made a Singleton class.
 */
public class AlarmSessionValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmSessionValidator getInstance()
	{
		// Lazily creates the single instance on first call, then always returns it.
		if (_instance == null)
		{
			_instance = new AlarmSessionValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmSessionValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmSession.
	 * @return True if map can be used to create an AlarmSession object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// Every one of the five keys must be present. Only keys are tested, so a map with empty or
		// unparsable values still counts as valid here. A null map throws NullPointerException.
		retBoolean &= map.containsKey("alarmSessionId");
		retBoolean &= map.containsKey("statusId");
		retBoolean &= map.containsKey("userSessionId");
		retBoolean &= map.containsKey("createTime");
		retBoolean &= map.containsKey("reasonId");
		return retBoolean;
	}

	private static AlarmSessionValidator _instance;
}
