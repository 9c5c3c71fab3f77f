/*
 * Converts a status row's string fields into an Integer statusId, a String description and an
 * Integer order, all required.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class StatusConverter extends MapConverter {

    private static StatusConverter _instance;
    private StatusConverter(){
    }

    public static StatusConverter getInstance(){
        if(_instance == null){
            _instance = new StatusConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "statusId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "description");
            // order is trimmed and parsed as an int, so "03" becomes 3; a value beyond the int
            // range, such as "3000000000", throws and the result is null.
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "order");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
