/*
 * Converts a reason row's string fields into an Integer reasonId plus String tla and description,
 * all three mandatory.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class ReasonConverter extends MapConverter {

    private static ReasonConverter _instance;
    private ReasonConverter(){
    }

    public static ReasonConverter getInstance(){
        if(_instance == null){
            _instance = new ReasonConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            // If reasonId is "7" and tla is absent, reasonId is still stored as 7 before the check
            // below replaces the whole map with null.
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "reasonId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "tla");
            mandatoryFieldsPresent &= convertToString(map, retMap, "description");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }
            
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
