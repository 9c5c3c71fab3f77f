/*
 * Exposes priority rows kept in a JBoss TreeCache through the generic CachedDBTable, supplying the
 * table's root node, its map convertor and validator, and a factory that wraps a node path as a
 * Priority.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.convertors.PriorityConvertor;
import uk.org.minerio.common.edp.maps.validators.MapValidator;
import uk.org.minerio.common.edp.maps.validators.PriorityValidator;

class PriorityTable extends CachedDBTable<Priority>
{
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("priority");
	
	public PriorityTable(TreeCache tc)
	{
		super(tc);
	}
	
	@Override
    public Priority get(Fqn fqn)
	{
		// Wrap the row at the given FQN.
		Priority retPriority = null;
		// Each call builds a new Priority; nothing here checks that the node exists.
		retPriority = new Priority( this.getTreeCache(), fqn );
		return retPriority;
	}
	
	@Override
	protected Fqn getRootFqn()
	{
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor()
	{
        return PriorityConvertor.getInstance();
	}
	
	@Override
    protected MapValidator getMapValidator()
    {
        return PriorityValidator.getInstance();
    }
}
