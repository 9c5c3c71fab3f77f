/*
 * Base for the record convertors. Subclasses implement convertToTypedMap using four helpers, each
 * copying one named field from the string map into the typed map. Each helper returns true only
 * when the field was present, and subclasses combine these results into their required-field
 * check.
 */
package uk.org.minerio.common.edp.maps.convertors;

import java.util.Map;

public abstract class MapConvertor {
	
	public abstract Map convertToTypedMap(Map<String, String> map);
	
	protected boolean convertToFloat(Map<String, String> source, Map destination, String field) {
		boolean retBoolean = false;
		
		String value = source.get(field);
		if(value != null) {
			destination.put(field, Float.parseFloat(value.trim()));
			retBoolean = true;
		}
		
		return retBoolean;
	}
	
	/**
	 * Trims before parsing, so " 42 " is stored as 42. A non-numeric or out-of-range value throws
	 * NumberFormatException, and the shown convertors turn that into a null result.
	 */
	protected boolean convertToInteger(Map<String, String> source, Map destination, String field) {
		boolean retBoolean = false;
		
		String value = source.get(field);
		if(value != null) {
			destination.put(field, Integer.parseInt(value.trim()));
			retBoolean = true;
		}
		
		return retBoolean;
	}
	
	protected boolean convertToLong(Map<String, String> source, Map destination, String field) {
		boolean retBoolean = false;
		
		String value = source.get(field);
		if(value != null) {
			destination.put(field, Long.parseLong(value.trim()));
			retBoolean = true;
		}
		
		return retBoolean;
	}
	
	/**
	 * Strings are stored as given, with no trimming.
	 */
	protected boolean convertToString(Map<String, String> source, Map destination, String field) {
		boolean retBoolean = false;
		
		String value = source.get(field);
		if(value != null) {
			destination.put(field, value);
			retBoolean = true;
		}
		
		return retBoolean;
	}
}
