/*
 * Converts a map of raw string fields into a typed action map holding an Integer actionId and a
 * String description, returning null when either is absent or actionId fails to parse.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class ActionConverter extends MapConverter {

    private static ActionConverter _instance;
    private ActionConverter(){
    }

    /**
     * Creates the one instance on first call and returns the same object afterwards.
     */
    public static ActionConverter getInstance(){
        if(_instance == null){
            _instance = new ActionConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "actionId");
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
