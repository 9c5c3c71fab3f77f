package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to an AlarmAction object.
 * @note Made a Singleton class.
 */
public class AlarmActionValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmActionValidator getInstance()
	{
		// Built lazily on first use; later calls hand back the one stored instance.
		if (_instance == null)
		{
			_instance = new AlarmActionValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmActionValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmAction.
	 * @return True if map can be used to create an AlarmAction object.
	 */
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// All five keys must be present for true; the &= form evaluates every check rather than
		// stopping early. Values are not inspected, so empty strings pass.
		retBoolean &= map.containsKey("alarmActionId");
		retBoolean &= map.containsKey("actionId");
		retBoolean &= map.containsKey("alarmSessionId");
		retBoolean &= map.containsKey("time");
		retBoolean &= map.containsKey("userSessionId");
		return retBoolean;
	}

	private static AlarmActionValidator _instance;
}
