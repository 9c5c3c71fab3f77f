/*
 * Builds a typed alarm-action map from string fields: five mandatory fields are converted first,
 * and only if all are present are the three optional ids added. Any number that fails to parse,
 * mandatory or optional, makes the whole result null.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmActionConverter extends MapConverter {

    private static AlarmActionConverter _instance;
    private AlarmActionConverter(){
    }

    public static AlarmActionConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmActionConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            // The non-short-circuit &= still attempts every mandatory field after one is missing,
            // so a bad value in a later field also throws into the catch.
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmActionId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "actionId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "alarmSessionId");
            mandatoryFieldsPresent &= convertToLong(map, retMap, "time");
            mandatoryFieldsPresent &= convertToString(map, retMap, "userSessionId");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                convertToInteger(map, retMap, "alarmId");
                convertToInteger(map, retMap, "noteId");
                convertToInteger(map, retMap, "reasonId");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
