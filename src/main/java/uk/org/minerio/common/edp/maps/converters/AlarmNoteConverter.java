/*
 * Converts an alarm note's string fields, requiring an Integer alarmNoteId; the note text is
 * copied when present.
 */
package uk.org.minerio.common.edp.maps.converters;

import java.util.HashMap;
import java.util.Map;

public class AlarmNoteConverter extends MapConverter {

    private static AlarmNoteConverter _instance;
    private AlarmNoteConverter(){
    }

    public static AlarmNoteConverter getInstance(){
        if(_instance == null){
            _instance = new AlarmNoteConverter();
        }
        return _instance;
    }

    @Override
    public Map convertToTypedMap(Map<String, String> map){
        Map retMap = new HashMap();

        try{

            boolean mandatoryFieldsPresent = true;
            mandatoryFieldsPresent &= convertToInteger(map, retMap, "alarmNoteId");

            if(mandatoryFieldsPresent == false){
                retMap = null;
            }else{
                // The flag updated here is not checked again, so a missing note still returns a
                // map containing only alarmNoteId.
                mandatoryFieldsPresent &= convertToString(map, retMap, "note");
            }
        }catch(Exception ex){
            // A null input map or an unparseable alarmNoteId lands here.
            retMap = null;
        }

        return retMap;
    }
}
