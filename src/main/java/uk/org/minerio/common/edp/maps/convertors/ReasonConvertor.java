/*
 * Builds a typed map of a reason record from string values, and returns null unless reasonId, tla
 * and description all convert; getInstance lazily creates one shared instance.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class ReasonConvertor extends MapConvertor {

	private static ReasonConvertor _instance;
	
	public static ReasonConvertor getInstance() {
		if(_instance == null) {
			_instance = new ReasonConvertor();
		}
		return _instance;
	}

	private ReasonConvertor() {
	}

	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		try {
			// The non-short-circuit &= still runs every conversion after an earlier one returns
			// false.
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "reasonId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "tla");
			mandatoryFieldsPresent &= convertToString(map, retMap, "description");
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
