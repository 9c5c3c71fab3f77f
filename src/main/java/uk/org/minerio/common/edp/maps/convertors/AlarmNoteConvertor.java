/*
 * Converts an alarm note record: alarmNoteId must be present as an Integer or the result is null,
 * and the note text is copied when present.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class AlarmNoteConvertor extends MapConvertor {

	private static AlarmNoteConvertor _instance = null;
	
	public static AlarmNoteConvertor getInstance() {
		if(_instance == null) {
			_instance = new AlarmNoteConvertor();
		}
		return _instance;
	}
	
	private AlarmNoteConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmNoteId");
		
			// Check for complete record
			if(!mandatoryFieldsPresent) {
				retMap = null;
			} else {
				// A missing note does not null the result; the map then holds only alarmNoteId.
				mandatoryFieldsPresent &= convertToString(map, retMap, "note");
			}
			
		} catch (Exception ex) {
			retMap = null;
		}
		
		return retMap;
	}
	
}
