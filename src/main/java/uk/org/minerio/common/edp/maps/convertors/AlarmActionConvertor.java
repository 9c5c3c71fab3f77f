/*
 * Converts an alarm action record from strings to typed values. Five fields are required:
 * alarmActionId and actionId as Integers, time as a Long, and the alarm and user session ids as
 * strings. If any is missing the result is null. alarmId, noteId and reasonId are added only when
 * present.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class AlarmActionConvertor extends MapConvertor {

	private static AlarmActionConvertor _instance = null;
	
	public static AlarmActionConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmActionConvertor();
		}
		return _instance;
	}
	
	private AlarmActionConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmActionId");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "actionId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "alarmSessionId");
			mandatoryFieldsPresent &= convertToLong(map, retMap, "time");
			mandatoryFieldsPresent &= convertToString(map, retMap, "userSessionId");
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				// Optional fields are read only once the record is complete. A missing one is just
				// left out, but a malformed number still throws and the catch returns null for the
				// whole record.
				convertToInteger(map, retMap, "alarmId");
				convertToInteger(map, retMap, "noteId");
				convertToInteger(map, retMap, "reasonId");
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
