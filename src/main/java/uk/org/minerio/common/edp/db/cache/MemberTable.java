package uk.org.minerio.common.edp.db.cache;

import fj.F;

import java.util.Map;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;

/**
 * A read-only list of cluster members
 */
public class MemberTable extends CachedDBTable<Member> {
	/**
	 * Rows are never stored here. Each one is parsed from the last segment of its Fqn.
	 */
	private static final Fqn FQN_TABLE_ROOT = Fqn.fromString("cacheMembers");

	public MemberTable(final TreeCache treeCache)
	{
		super(treeCache, FQN_TABLE_ROOT, null, null, new F<Fqn, Member>()
		{
			@Override
			public Member f(final Fqn fqn)
			{
				String ipAddress;
				int port;
				// the last element of the fqn string looks like <ipAddress>:<port>
				String ipAddressAndPort = fqn.toString();
				ipAddressAndPort = ipAddressAndPort.substring(ipAddressAndPort.lastIndexOf('/') + 1);
				ipAddress = ipAddressAndPort.substring(0, ipAddressAndPort.indexOf(':'));
				port = Integer.parseInt(ipAddressAndPort.substring(ipAddressAndPort.indexOf(':') + 1));

				return new Member(treeCache, FQN_TABLE_ROOT, ipAddress, port);
			}
		});

		// Lists every cluster member. Each toString must take the ip:port form for
		// the row function to parse it.
		for (Object member : treeCache.getMembers()) {
			getFqnList().add(new Fqn(getRootFqn(), member.toString()));
		}
	}

	@Override
	protected void update(Fqn fqn, Map<String, String> map) {
		throw null;
	}

	@Override
	public Fqn getFqn(Map<String, String> map) {
		throw null;
	}

}
