/*
 * Defines the method each typed-map converter implements and the static helpers they share. Each
 * helper looks up one field, converts it and stores it under the same key in the destination,
 * returning whether the field was present; parse failures propagate as exceptions for the caller.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.Map;

public abstract class MapConverter {

    abstract public Map convertToTypedMap(Map<String, String> map);

    static protected boolean convertToFloat(Map<String, String> source, Map destination, String field){
        boolean retBoolean = false;
        String value = source.get(field);
        if(value != null){
            // The value is trimmed before parsing, so " 2.5 " stores 2.5f; an absent key returns
            // false and leaves the destination untouched.
            destination.put(field, Float.parseFloat(value.trim()));
            retBoolean = true;
        }
        return retBoolean;
    }

    static protected boolean convertToInteger(Map<String, String> source, Map destination, String field){
        boolean retBoolean = false;
        String value = source.get(field);
        if(value != null){
            destination.put(field, Integer.parseInt(value.trim()));
            retBoolean = true;
        }
        return retBoolean;
    }

    static protected boolean convertToLong(Map<String, String> source, Map destination, String field){
        boolean retBoolean = false;
        String value = source.get(field);
        if(value != null){
            destination.put(field, Long.parseLong(value.trim()));
            retBoolean = true;
        }
        return retBoolean;
    }

    static protected boolean convertToString(Map<String, String> source, Map destination, String field){
        boolean retBoolean = false;
        String value = source.get(field);
        if(value != null){
            // Strings are stored untrimmed, and an empty string still counts as present.
            destination.put(field, value);
            retBoolean = true;
        }
        return retBoolean;
    }

}
