/*
 * Converts a priority record: priorityId and order are parsed as Integers and description is kept
 * as a String, all three required. If one is absent or a number fails to parse, the result is
 * null; this record has no optional fields.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class PriorityConvertor extends MapConvertor {

	private static PriorityConvertor _instance = null;
	
	public static PriorityConvertor getInstance() {
		if(_instance == null) {
			_instance = new PriorityConvertor();
		}
		return _instance;
	}
	
	private PriorityConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "priorityId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "description");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "order");
		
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
