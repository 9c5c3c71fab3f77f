/*
 * Converts an alarm's string fields into typed values, with four Integer ids mandatory and nine
 * further fields copied only when present. The returned map holds only keys found in the input;
 * absent optional keys are left out rather than mapped to null.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmConverter extends MapConverter {

    private static AlarmConverter _instance;
    private AlarmConverter(){
    }

    public static AlarmConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmTriggerId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "priorityId");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                // Optional fields still parse strictly: a timeRaised of "abc" throws
                // NumberFormatException, which the catch turns into a null result even though all
                // mandatory fields were valid.
                convertToString(map, retMap, "alarmSessionId");
                convertToLong(map, retMap, "timeRaised");
                convertToLong(map, retMap, "arrivalTime");
                convertToInteger(map, retMap, "channelNumber");
                convertToInteger(map, retMap, "detectorNumber");
                convertToInteger(map, retMap, "activatingPreset");
                convertToString(map, retMap, "raw");
                convertToString(map, retMap, "arcId");
                convertToString(map, retMap, "raisedBy");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
