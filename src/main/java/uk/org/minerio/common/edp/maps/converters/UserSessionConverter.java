/*
 * Converts a user session's string fields into typed values, requiring String userSessionId,
 * Integer userId and alarmSourceId and Long loginTime. The three later timestamps are optional
 * Long values, each added only when its key is present.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class UserSessionConverter extends MapConverter {

    private static UserSessionConverter _instance;
    private UserSessionConverter(){
    }

    public static UserSessionConverter getInstance(){
        if(_instance == null){
            _instance = new UserSessionConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToString(map, retMap, "userSessionId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "userId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
            // Times are parsed as long after trimming, so a value past the int range such as
            // "5000000000" still fits; a non-numeric time nulls the result.
            mandatoryFieldsPresent &= convertToLong(map, retMap, "loginTime");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                convertToLong(map, retMap, "lastHeartbeatTime");
                convertToLong(map, retMap, "lastUserInteraction");
                convertToLong(map, retMap, "logoutTime");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
