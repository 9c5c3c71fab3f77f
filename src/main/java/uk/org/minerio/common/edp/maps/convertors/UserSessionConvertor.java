/*
 * Builds a typed map of a user session record: userSessionId stays a string, userId and
 * alarmSourceId become integers and loginTime a long. Null comes back if any of these four
 * mandatory fields fails.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.HashMap;
import java.util.Map;

public class UserSessionConvertor extends MapConvertor {

	private static UserSessionConvertor _instance;
	
	public static UserSessionConvertor getInstance() {
		if(_instance == null) {
			_instance = new UserSessionConvertor();
		}
		return _instance;
	}

	private UserSessionConvertor() {
	}

	public Map convertToTypedMap(Map<String, String> map) {
		Map retMap = new HashMap();
		boolean mandatoryFieldsPresent = true;
		try {
      mandatoryFieldsPresent &= convertToString(map, retMap, "userSessionId");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "userId");
			mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId"); 
			mandatoryFieldsPresent &= convertToLong(map, retMap, "loginTime");
			if(mandatoryFieldsPresent == false) {
				retMap = null;
			}
			else {
				convertToLong(map, retMap, "lastHeartbeatTime");
				convertToLong(map, retMap, "lastUserInteraction");
				convertToLong(map, retMap, "logoutTime");
			}
		}
		catch(Exception ex) {
			retMap = null;
		}
		return retMap;
	}
}
