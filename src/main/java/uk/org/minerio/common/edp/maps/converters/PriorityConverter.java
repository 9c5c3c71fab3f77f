/*
 * Converts a priority row's string fields into an Integer priorityId, a String description and an
 * Integer order, all mandatory. A missing field or a non-numeric id or order yields null instead
 * of a partial map.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class PriorityConverter extends MapConverter {

    private static PriorityConverter _instance;
    private PriorityConverter(){
    }

    public static PriorityConverter getInstance(){
        // Created lazily on first call; later calls return the same instance.
        if(_instance == null){
            _instance = new PriorityConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "priorityId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "description");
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
