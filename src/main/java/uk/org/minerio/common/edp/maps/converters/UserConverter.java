/*
 * Converts a user's string fields into typed values, requiring an Integer userId and String
 * username and copying contact details, billingRate and loginEnabled only when present. Optional
 * strings never fail, but a billingRate or loginEnabled that does not parse makes the whole result
 * null.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class UserConverter extends MapConverter {

    private static UserConverter _instance;
    private UserConverter(){
    }

    public static UserConverter getInstance(){
        if(_instance == null){
            _instance = new UserConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            // Both mandatory lookups run before the check, even when userId is missing.
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "userId");
            mandatoryFieldsPresent &= convertToString(map, retMap, "username");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                convertToString(map, retMap, "password");
                convertToString(map, retMap, "title");
                convertToString(map, retMap, "firstName");
                convertToString(map, retMap, "lastName");
                convertToString(map, retMap, "mobileNumber");
                convertToString(map, retMap, "phoneNumber");
                convertToString(map, retMap, "faxNumber");
                convertToString(map, retMap, "emailAddress");
                convertToString(map, retMap, "address");
                // billingRate becomes a Float, so "12.50" is stored as 12.5f; loginEnabled is kept
                // as an Integer rather than a boolean.
                convertToFloat(map, retMap, "billingRate");
                convertToInteger(map, retMap, "loginEnabled");
            }
        }catch(Exception ex){
            retMap = null;
        }

        return retMap;
    }
}
