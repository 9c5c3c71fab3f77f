/*
 * Converts an alarm trigger's string fields, requiring an Integer alarmTriggerId and order plus
 * String description and eventKey, and adding eventValue when present.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmTriggerConverter extends MapConverter {

    private static AlarmTriggerConverter _instance;
    private AlarmTriggerConverter(){
    }

    public static AlarmTriggerConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmTriggerConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;

            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmTriggerId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "description");
            mandatoryFieldsPresent &= convertToString(map, retMap, "eventKey");
            // A missing order leaves mandatoryFieldsPresent false and discards the partly filled
            // map; an order of "x" instead throws, and the catch gives the same null result.
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "order");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                // eventValue is the only optional field and cannot throw, since string copies do
                // no parsing.
                convertToString(map, retMap, "eventValue");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
