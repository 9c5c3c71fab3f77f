/*
 * Converts an alarm session's string fields into typed values, requiring five fields including the
 * Long createTime and Integer reasonId, and adding closeTime, totalTime and alarmNoteId only when
 * present. Mandatory conversions all run before the check, so values are put into retMap even when
 * that map is then discarded.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmSessionConverter extends MapConverter {

    private static AlarmSessionConverter _instance;
    private AlarmSessionConverter(){
    }

    public static AlarmSessionConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmSessionConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToString(map, retMap, "alarmSessionId");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "statusId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "userSessionId");
            mandatoryFieldsPresent &= convertToLong(map, retMap, "createTime");
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "reasonId");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                // Times are parsed with Long.parseLong after trimming, so " 1700 " becomes 1700L
                // while "17.5" throws and nulls the result.
                convertToLong(map, retMap, "closeTime");
                convertToLong(map, retMap, "totalTime");
                convertToInteger(map, retMap, "alarmNoteId");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
