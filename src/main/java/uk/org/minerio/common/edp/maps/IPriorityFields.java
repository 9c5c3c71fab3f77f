/*
 * Names the priority table and its id, description and order columns.
 */
package uk.org.minerio.common.edp.maps;

public interface IPriorityFields {
	String TABLE_NAME = "priority";

	String PRIORITY_ID = "priorityId";
	String DESCRIPTION = "description";
	String ORDER = "order";
}
