/*
 * Converts one key/value parameter row for an alarm source, where alarmSourceId must parse as an
 * Integer and key and value are kept as Strings. All three fields are mandatory and none are
 * optional, so the result either holds exactly these three keys or is null.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmSourceParamsConverter extends MapConverter {

    private static AlarmSourceParamsConverter _instance;
    private AlarmSourceParamsConverter(){
    }

    public static AlarmSourceParamsConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmSourceParamsConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmSourceId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "key");
            mandatoryFieldsPresent &= convertToString(map, retMap, "value");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
