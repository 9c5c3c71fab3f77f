package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to a UserSession object.
 * @note Made a Singleton class.
 */
public class UserSessionValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static UserSessionValidator getInstance()
	{
		// The single instance is created lazily on the first call.
		if (_instance == null)
		{
			_instance = new UserSessionValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private UserSessionValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a UserSession.
	 * @return True if map can be used to create a UserSession object.
	 */
	@Override
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// All four keys are needed for true. Only presence is checked, so loginTime is not parsed
		// here and may hold any text.
		retBoolean &= map.containsKey("userSessionId");
		retBoolean &= map.containsKey("userId");
		retBoolean &= map.containsKey("alarmSourceId");
		retBoolean &= map.containsKey("loginTime");
		return retBoolean;
	}

	private static UserSessionValidator _instance;
}
