/*
 * Exposes status rows kept in a JBoss TreeCache through the generic CachedDBTable, supplying the
 * table's root node, its map convertor and validator, and a factory that wraps a node path as a
 * Status.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.convertors.StatusConvertor;
import uk.org.minerio.common.edp.maps.validators.MapValidator;
import uk.org.minerio.common.edp.maps.validators.StatusValidator;

class StatusTable extends CachedDBTable<Status>
{
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("status");
	
	public StatusTable(TreeCache tc)
	{
		super(tc);
	}
	
	@Override
    public Status get(Fqn fqn)
	{
		// Wrap the row at the given FQN.
		Status retStatus = null;
		// A new Status is built on every call, with no lookup or existence check here.
		retStatus = new Status( this.getTreeCache(), fqn );
		return retStatus;
	}
	
	@Override
	protected Fqn getRootFqn()
	{
		return FQN_TABLE_ROOT;
	}
	
	@Override
	protected MapConvertor getMapConvertor()
	{
        return StatusConvertor.getInstance();
	}
	
	@Override
    protected MapValidator getMapValidator()
    {
        return StatusValidator.getInstance();
    }
}
