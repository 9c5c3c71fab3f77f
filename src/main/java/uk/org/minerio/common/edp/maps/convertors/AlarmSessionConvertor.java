/*
 * Converts an alarm session record using the names in IAlarmSessionFields. Five fields are
 * required: the session id, status, user session id, create time and reason. Status and reason
 * become Integers and the create time a Long, and without any of them the result is null. Close
 * time, total time and note id are optional.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

import uk.org.minerio.common.edp.maps.IAlarmSessionFields;

public class AlarmSessionConvertor extends MapConvertor {

	private static AlarmSessionConvertor _instance = null;
	
	public static AlarmSessionConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmSessionConvertor();
		}
		return _instance;
	}
	
	private AlarmSessionConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToString(map, retMap, IAlarmSessionFields.ALARM_SESSION_ID);
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmSessionFields.STATUS_ID);
			mandatoryFieldsPresent &= convertToString(map, retMap, IAlarmSessionFields.USER_SESSION_ID);
			mandatoryFieldsPresent &= convertToLong(map, retMap, IAlarmSessionFields.CREATE_TIME);
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmSessionFields.REASON_ID);
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				// Optional fields are tried only for a complete record. A map with every field
				// except the close time gives seven entries.
				convertToLong(map, retMap, IAlarmSessionFields.CLOSE_TIME);
				convertToLong(map, retMap, IAlarmSessionFields.TOTAL_TIME);
				convertToInteger(map, retMap, IAlarmSessionFields.ALARM_NOTE_ID);
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
