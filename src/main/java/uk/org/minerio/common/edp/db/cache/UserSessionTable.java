/*
 * Binds the user session table to the shared tree cache. It gives the CachedDBTable base class a
 * root node named userSession and the singleton user session convertor and validator, and wraps
 * any node path as a UserSession.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.convertors.UserSessionConvertor;
import uk.org.minerio.common.edp.maps.validators.MapValidator;
import uk.org.minerio.common.edp.maps.validators.UserSessionValidator;

class UserSessionTable extends CachedDBTable<UserSession> {
	
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("userSession");
	
	public UserSessionTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public UserSession get(Fqn fqn) {
		// A new UserSession is built over the tree cache and path on every call rather than
		// reused.
		UserSession retUserSession = null;
		
		retUserSession = new UserSession(getTreeCache(), fqn);
		
		return retUserSession;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return UserSessionConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return UserSessionValidator.getInstance();
	}

}
