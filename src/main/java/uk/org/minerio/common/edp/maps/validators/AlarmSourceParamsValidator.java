package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a AlarmSourceParams object.
 * @note Made a Singleton class.
 */
public class AlarmSourceParamsValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmSourceParamsValidator getInstance()
	{
		// Created on first request; the same object is returned from then on.
		if (_instance == null)
		{
			_instance = new AlarmSourceParamsValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmSourceParamsValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmSourceParams.
	 * @return True if map can be used to create an AlarmSourceParams object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// Needs all three keys; the values are never examined, and extra entries are ignored.
		// Passing a null map throws NullPointerException rather than returning false.
		retBoolean &= map.containsKey("alarmSourceId");
		retBoolean &= map.containsKey("key");
		retBoolean &= map.containsKey("value");
		return retBoolean;
	}

	private static AlarmSourceParamsValidator _instance;
}
