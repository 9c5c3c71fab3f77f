/*
 * Converts one key/value parameter row of an alarm source: alarmSourceId as an Integer plus key
 * and value strings, all required. Any missing field or a non-numeric id gives null instead of a
 * partial map.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class AlarmSourceParamsConvertor extends MapConvertor {

	private static AlarmSourceParamsConvertor _instance = null;
	
	public static AlarmSourceParamsConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmSourceParamsConvertor();
		}
		return _instance;
	}

	private AlarmSourceParamsConvertor(){}
	
	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
			// Keys and values are copied untrimmed; only numeric fields are trimmed before
			// parsing.
			mandatoryFieldsPresent &= convertToString(map, retMap, "key");
			mandatoryFieldsPresent &= convertToString(map, retMap, "value");
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}

}
