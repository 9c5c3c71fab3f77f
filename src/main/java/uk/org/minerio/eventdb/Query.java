/*
 * Runs a fixed set of query parameters and returns the matching event records.
 */
package uk.org.minerio.eventdb;

import java.util.List;

public interface Query
{
	List< EventDatabase.Record > execute();

	QueryParameters getParameters();
}
