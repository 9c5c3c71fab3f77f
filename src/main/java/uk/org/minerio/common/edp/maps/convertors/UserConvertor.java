/*
 * Builds a typed map of a user record from string values. userId and username decide whether any
 * map is returned at all. The contact, billing and login fields are added only when those two
 * succeed.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class UserConvertor extends MapConvertor {

	private static UserConvertor _instance;
	
	public static UserConvertor getInstance() {
		if(_instance == null) {
			_instance = new UserConvertor();
		}
		return _instance;
	}

	private UserConvertor() {
	}

	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		try {
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "userId");
			mandatoryFieldsPresent &= convertToString(map, retMap, "username");
			if(mandatoryFieldsPresent == false) {
				retMap = null;
			}
			else {
				convertToString(map, retMap, "password");
				convertToString(map, retMap, "title");
				convertToString(map, retMap, "firstName");
				convertToString(map, retMap, "lastName");
				convertToString(map, retMap, "mobileNumber");
				convertToString(map, retMap, "phoneNumber");
				convertToString(map, retMap, "faxNumber");
				convertToString(map, retMap, "emailAddress");
				convertToString(map, retMap, "address");
				convertToFloat(map, retMap, "billingRate");
				convertToInteger(map, retMap, "loginEnabled");
			}
		}
		catch(Exception ex) {
			retMap = null;
		}
		return retMap;
	}
}
