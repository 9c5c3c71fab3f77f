/*
 * Turns an action record from strings into typed values: actionId becomes an Integer and
 * description stays a String. If either field is absent, or actionId is not a valid integer, the
 * whole result is null.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class ActionConvertor extends MapConvertor {
	
	private static ActionConvertor _instance = null;
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static ActionConvertor getInstance() {
		if(_instance == null) {
			_instance = new ActionConvertor();
		}
		return _instance;
	}
	
	private ActionConvertor(){}

	@Override
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		
		try {
			// Mandatory fields
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "actionId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "description");
		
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
