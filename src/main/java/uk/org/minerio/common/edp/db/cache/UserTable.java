/*
 * Binds the user table to the shared tree cache. It gives the CachedDBTable base class a root node
 * named user and the singleton user convertor and validator, and wraps any node path as a User.
 */
package uk.org.minerio.common.edp.db.cache;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

import uk.org.minerio.common.edp.maps.convertors.MapConvertor;
import uk.org.minerio.common.edp.maps.convertors.UserConvertor;
import uk.org.minerio.common.edp.maps.validators.MapValidator;
import uk.org.minerio.common.edp.maps.validators.UserValidator;

class UserTable extends CachedDBTable<User> {

	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("user");
	
	public UserTable(TreeCache treeCache) {
		super(treeCache);
	}

	@Override
	public User get(Fqn fqn) {
		// A new User is built on every call; no instance is kept between lookups.
		User retUser = null;
		
		retUser = new User(getTreeCache(), fqn);
		
		return retUser;
	}

	@Override
	protected Fqn getRootFqn() {
		return FQN_TABLE_ROOT;
	}

	@Override
	protected MapConvertor getMapConvertor() {
		return UserConvertor.getInstance();
	}

	@Override
	protected MapValidator getMapValidator() {
		return UserValidator.getInstance();
	}

}
