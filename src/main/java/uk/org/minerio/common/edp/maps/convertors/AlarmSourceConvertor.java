/*
 * Converts an alarm source record. alarmSourceId and port are parsed as Integers after trimming
 * and ipAddress is kept as text; all three are required, or the result is null. description is
 * optional.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class AlarmSourceConvertor extends MapConvertor {
	
	private static AlarmSourceConvertor _instance = null;
	
	public static AlarmSourceConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmSourceConvertor();
		}
		return _instance;
	}
	
	private AlarmSourceConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
			// The address is copied exactly as given, without trimming or format checks.
			mandatoryFieldsPresent &= convertToString(map, retMap, "ipAddress");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "port");
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				convertToString(map, retMap, "description");
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
