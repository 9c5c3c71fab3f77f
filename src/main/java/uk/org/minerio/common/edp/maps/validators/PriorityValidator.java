package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a Priority object.
 * @note Made a Singleton class.
 */
public class PriorityValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static PriorityValidator getInstance()
	{
		// Created the first time it is asked for, then reused.
		if (_instance == null)
		{
			_instance = new PriorityValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private PriorityValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a Priority.
	 * @return True if map can be used to create a Priority object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// All three keys are required; values, including order, are not parsed. Extra keys are
		// ignored, and a null map throws NullPointerException.
		retBoolean &= map.containsKey("priorityId");
		retBoolean &= map.containsKey("description");
		retBoolean &= map.containsKey("order");
		return retBoolean;
	}

	private static PriorityValidator _instance;
}
