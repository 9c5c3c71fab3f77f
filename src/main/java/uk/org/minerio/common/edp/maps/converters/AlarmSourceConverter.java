/*
 * Converts an alarm source's string fields, requiring an Integer alarmSourceId, a String ipAddress
 * and an Integer port, with an optional description.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmSourceConverter extends MapConverter {

    private static AlarmSourceConverter _instance;
    private AlarmSourceConverter(){
    }

    public static AlarmSourceConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmSourceConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;

            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
            // ipAddress is copied exactly as given without trimming, while port must parse as an
            // int after trimming, so a port of " 8080 " becomes 8080.
            mandatoryFieldsPresent &= convertToString(map, retMap, "ipAddress");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "port");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                convertToString(map, retMap, "description");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
