/*
 * Converts an alarm record from strings to typed values using the field names in IAlarmFields. The
 * alarm, trigger, source and priority ids are required Integers; if any is absent the result is
 * null. Every other field is optional and copied only when present. The raised and arrival times
 * become Longs, the channel, detector and preset numbers become Integers, and the rest stay text.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

import uk.org.minerio.common.edp.maps.IAlarmFields;

public class AlarmConvertor extends MapConvertor {

	private static AlarmConvertor _instance = null;
	
	public static AlarmConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmConvertor();
		}
		return _instance;
	}
	
	private AlarmConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmFields.ALARM_ID);
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmFields.ALARM_TRIGGER_ID);
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmFields.ALARM_SOURCE_ID);
			mandatoryFieldsPresent &= convertToInteger(map, retMap, IAlarmFields.PRIORITY_ID);
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				// A bad optional number still fails the whole record: for example, a channel
				// number of "x" throws NumberFormatException and the catch returns null instead of
				// a partial alarm.
				convertToString(map, retMap, IAlarmFields.ALARM_SESSION_ID);
				convertToLong(map, retMap, IAlarmFields.TIME_RAISED);
				convertToLong(map, retMap, IAlarmFields.ARRIVAL_TIME);
				convertToInteger(map, retMap, IAlarmFields.CHANNEL_NUMBER);
				convertToInteger(map, retMap, IAlarmFields.DETECTOR_NUMBER);
				convertToInteger(map, retMap, IAlarmFields.ACTIVATING_PRESET);
				convertToString(map, retMap, IAlarmFields.RAW);
				convertToString(map, retMap, IAlarmFields.ARC_ID);
				convertToString(map, retMap, IAlarmFields.RAISED_BY);
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
