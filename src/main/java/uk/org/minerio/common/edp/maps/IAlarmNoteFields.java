package uk.org.minerio.common.edp.maps;

/**
 * Column names of the alarmNote table, which holds note text.
 */
public interface IAlarmNoteFields {
	/**
	 * Table name for alarm notes.
	 */
	String TABLE_NAME = "alarmNote";
	
	/** Field - the alarm note Id */
	String ALARM_NOTE_ID = "alarmNoteId";
	/** Field - the note for the alarm */
	String NOTE = "note";
}
