/*
 * Exposes reason rows kept in a JBoss TreeCache through the generic CachedDBTable, supplying the
 * table's root node, its map convertor and validator, and a factory that wraps a node path as a
 * Reason.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.convertors.ReasonConvertor;
import uk.org.minerio.common.edp.maps.validators.MapValidator;
import uk.org.minerio.common.edp.maps.validators.ReasonValidator;

class ReasonTable extends CachedDBTable<Reason>
{
	/**
	 * Static and shared, so every ReasonTable roots its rows at this same single-element path,
	 * whatever TreeCache it wraps.
	 */
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("reason");
    
	public ReasonTable(TreeCache tc)
	{
		super(tc);
	}
	
	@Override
    public Reason get(Fqn fqn)
	{
		// Wrap the row at the given FQN.
		Reason retReason = null;
		retReason = new Reason(this.getTreeCache(), fqn);
		return retReason;
	}
	
	@Override
	protected Fqn getRootFqn()
	{
		return FQN_TABLE_ROOT;
	}
	
	@Override
	protected MapConvertor getMapConvertor()
	{
        return ReasonConvertor.getInstance();
	}
	
	@Override
    protected MapValidator getMapValidator()
    {
        return ReasonValidator.getInstance();
    }
}
