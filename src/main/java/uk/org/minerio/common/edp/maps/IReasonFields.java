/*
 * Names the reason table and its id, tla and description columns.
 */
package uk.org.minerio.common.edp.maps;

public interface IReasonFields {
	String TABLE_NAME = "reason";
	String REASON_ID = "reasonId";
	String TLA = "tla";
	String DESCRIPTION = "description";
}
