package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a User object.
 * @note Made a Singleton class.
 */
public class UserValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static UserValidator getInstance()
	{
		// Created on first use; the same instance is returned after that.
		if (_instance == null)
		{
			_instance = new UserValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private UserValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a User.
	 * @return True if map can be used to create a User object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// Both keys must be present; values, including an empty username, are accepted. A null map
		// throws NullPointerException.
		retBoolean &= map.containsKey("userId");
		retBoolean &= map.containsKey("username");
		return retBoolean;
	}

	private static UserValidator _instance;
}
