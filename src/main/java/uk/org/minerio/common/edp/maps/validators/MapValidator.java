package uk.org.minerio.common.edp.maps.validators;

import java.util.Map;

/**
 * Interface implemented by the map validator objects.
 * Used to abstract the functionality so that simply "isMapValid(...)" is used.
 */
public interface MapValidator
{
	/**
	 * Implementations return true only when every key they require is present.
	 */
	public boolean isMapValid(Map<String,String> map);
}
