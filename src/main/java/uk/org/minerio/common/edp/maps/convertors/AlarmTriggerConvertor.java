/*
 * Converts an alarm trigger record. alarmTriggerId and order are required Integers, description
 * and eventKey are required strings, and eventValue is optional. A missing required field or a bad
 * number gives null.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class AlarmTriggerConvertor extends MapConvertor {

	private static AlarmTriggerConvertor _instance = null;
	
	public static AlarmTriggerConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmTriggerConvertor();
		}
		return _instance;
	}
	
	private AlarmTriggerConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmTriggerId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "description");
			mandatoryFieldsPresent &= convertToString(map, retMap, "eventKey");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "order");
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				// eventValue is read only for complete records. A map with an eventValue but no
				// order therefore gives null, not a partial map.
				convertToString(map, retMap, "eventValue");
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
