/*
 * Builds a typed map of a status record from string values: statusId and order become integers and
 * description stays a string.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class StatusConvertor extends MapConvertor{

	private static StatusConvertor _instance;
	
	public static StatusConvertor getInstance() {
		if(_instance == null) {
			_instance = new StatusConvertor();
		}
		return _instance;
	}

	private StatusConvertor() {
	}

	/**
	 * Returns null when any conversion returns false or throws, otherwise the filled map.
	 */
	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		try {
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "statusId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "description");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "order");
			if(mandatoryFieldsPresent == false) {
				retMap = null;
			}
		}
		catch(Exception ex) {
			retMap = null;
		}
		return retMap;
	}
}
