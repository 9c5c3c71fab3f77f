package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Checks if a given map is valid for transforming to an AlarmNote object.
 * @note Made a Singleton class.
 */
public class AlarmNoteValidator implements MapValidator
{
	/**
	 * Returns the instance of the object for Singleton functionality.
	 * @return The instance of this object.
	 */
	public static AlarmNoteValidator getInstance()
	{
		// The instance is created on the first call and reused afterwards.
		if (_instance == null)
		{
			_instance = new AlarmNoteValidator();
		}
		return _instance;
	}

	/**
	 * Constructor declared private for Singleton functionality.
	 */
	private AlarmNoteValidator()
	{
	}

	/**
	 * Used to check if the map used should be used to create an object.
	 * @param map This is the map to be tested if it can be used as a AlarmNote.
	 * @return True if map can be used to create an AlarmNote object.
	 */
	public boolean isMapValid(Map<String,String> map)
	{
		boolean retBoolean = true;
		// True only when both keys exist; their values are not read, and any further keys in the
		// map make no difference. A null map throws NullPointerException.
		retBoolean &= map.containsKey("alarmNoteId");
		retBoolean &= map.containsKey("note");
		return retBoolean;
	}

	private static AlarmNoteValidator _instance;
}
