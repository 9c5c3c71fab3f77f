package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a Reason object.
 * @note Made a Singleton class.
 */
public class ReasonValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static ReasonValidator getInstance()
	{
		// Builds the instance on first call; later calls get the same one.
		if (_instance == null)
		{
			_instance = new ReasonValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private ReasonValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a Reason.
	 * @return True if map can be used to create a Reason object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// True only if all three keys exist. The values are not inspected, so an empty tla still
		// passes. A null map throws NullPointerException.
		retBoolean &= map.containsKey("reasonId");
		retBoolean &= map.containsKey("tla");
		retBoolean &= map.containsKey("description");
		return retBoolean;
	}

	private static ReasonValidator _instance;
}
