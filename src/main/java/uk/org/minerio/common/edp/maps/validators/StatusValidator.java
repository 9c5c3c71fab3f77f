package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a Status object.
 * @note Made a Singleton class.
 */
public class StatusValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static StatusValidator getInstance()
	{
		// Made on first call and returned unchanged on every later call.
		if (_instance == null)
		{
			_instance = new StatusValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private StatusValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a Status.
	 * @return True if map can be used to create a Status object.
	 */
	@Override
	public boolean isMapValid(Map<String, String> map)
	{
		boolean retBoolean = true;
		// Each of the three keys must be present; their values are never read, so a non-numeric
		// order still passes. Extra keys are ignored.
		retBoolean &= map.containsKey("statusId");
		retBoolean &= map.containsKey("description");
		retBoolean &= map.containsKey("order");
		return retBoolean;
	}
	
	private static StatusValidator _instance;
}
