package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to an Action object.
 * @note Made a Singleton class.
 */
public class ActionValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static ActionValidator getInstance()
	{
		// Created on the first call; every later call returns that same instance.
		if (_instance == null)
		{
			_instance = new ActionValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private ActionValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a Action.
	 * @return True if map can be used to create an Action object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// Only the presence of each key is checked, not its value, so an empty value still passes.
		// Extra keys are ignored, and a null map throws NullPointerException.
		retBoolean &= map.containsKey("actionId");
		retBoolean &= map.containsKey("description");
		return retBoolean;
	}

	private static ActionValidator _instance;
}
