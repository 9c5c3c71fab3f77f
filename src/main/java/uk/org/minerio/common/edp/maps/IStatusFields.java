/*
 * Names the status table and its id, description and order columns.
 */
package uk.org.minerio.common.edp.maps;

public interface IStatusFields {
	String TABLE_NAME = "status";

	String STATUS_ID = "statusId";
	String DESCRIPTION = "description";
	String ORDER = "order";
}
