/*
 * Asks the AcceptanceStrategy that Settings gives whether a client should auto-accept an alarm,
 * building each alarm as a row in a local TreeCache. Each test starts with a fresh cache and a
 * client created directly with user session US-me. It then varies the login, the busy flag, the
 * alarm session and the valid site ids.
 */
package uk.org.minerio.edp2.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.common.edp.db.cache.Alarm;

/**
 * The auto-accept rules of the strategy Settings installs, decided on alarms held in a local
 * TreeCache.
 */
@Timeout(30)
class LegacyAcceptanceStrategyTest {

	/**
	 * The alarm session value of an alarm that no operator holds; any other value, such as
	 * AS-other, marks the alarm as already taken.
	 */
	private static final String NO_SESSION = "-=- No Alarm Session -=-";

	private TreeCache cache;
	private EventDistributionPoint edp;
	private AcceptanceStrategy strategy;

	@BeforeEach
	void setUp() throws Exception {
		// Read once by JBoss Cache and jgroups: the program runs with plain Java serialization,
		// bound to loopback, as the EDP stand-in does.
		System.setProperty("serialization.jboss", "false");
		System.setProperty("bind.address", "127.0.0.1");
		cache = new TreeCache();
		// LOCAL mode keeps the cache in this JVM, with no cluster to join.
		cache.setCacheMode("LOCAL");
		cache.startService();
		Settings settings = new Settings(null, null);
		settings.setIpAddress("127.0.0.1");
		settings.setPort(8080);
		strategy = settings.getAcceptanceStrategy();
		edp = new EventDistributionPoint(settings);
		edp.setUserSessionId("US-me");
	}

	@AfterEach
	void tearDown() {
		cache.stopService();
		cache.destroyService();
	}

	/**
	 * Writes the alarm's fields as one node at /alarm/id and wraps that node in an Alarm.
	 * timeRaised is 1000 times the id, so a later id is raised later.
	 */
	private Alarm alarm(int id, String arcId, int triggerId, String raisedBy, String alarmSessionId) throws Exception {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("alarmId", id);
		row.put("alarmTriggerId", triggerId);
		row.put("alarmSourceId", 1);
		row.put("priorityId", 1);
		row.put("alarmSessionId", alarmSessionId);
		row.put("timeRaised", 1000L * id);
		row.put("arcId", arcId);
		row.put("raisedBy", raisedBy);
		row.put("raw", "ACTIVATING-DETECTOR: 1\n");
		Fqn fqn = Fqn.fromString("/alarm/" + id);
		cache.put(fqn, row);
		return new Alarm(cache, fqn);
	}

	private boolean accepts(Alarm alarm) {
		return strategy.clientShouldAutoAcceptAlarm(edp, alarm).accept;
	}

	@Test
	void aFreeOperatorAcceptsANewAlarm() throws Exception {
		assertTrue(accepts(alarm(1, "SITE", 1, "edp", NO_SESSION)));
	}

	@Test
	void nothingIsAcceptedWithoutAnAlarmOrALogin() throws Exception {
		assertFalse(accepts(null));
		edp.setUserSessionId(null);
		assertFalse(accepts(alarm(1, "SITE", 1, "edp", NO_SESSION)));
	}

	@Test
	void aBusyOperatorOrAnAcceptedAlarmIsNotTaken() throws Exception {
		assertFalse(accepts(alarm(1, "SITE", 1, "edp", "AS-other")));
		edp.setUserBusy(true);
		assertFalse(accepts(alarm(2, "SITE", 1, "edp", NO_SESSION)));
	}

	@Test
	void aPatrolIsAcceptedOnlyByTheOperatorWhoAskedForIt() throws Exception {
		edp.setUserBusy(true);
		// A patrol alarm (trigger 6) is accepted only when raisedBy matches this client's own
		// session, even while the client is busy, and accepting it clears the busy flag.
		assertFalse(accepts(alarm(1, "SITE", 6, "US-someone-else", NO_SESSION)));
		assertTrue(accepts(alarm(2, "SITE", 6, "US-me", NO_SESSION)));
		assertFalse(edp.isUserBusy());
	}

	@Test
	void duringACallAnAlarmOfThatSiteIsTaken() throws Exception {
		// With an alarm session in progress and SITE among the valid arc ids, a further alarm of
		// that site is taken.
		edp.setAlarmSessionId("AS-mine");
		edp.addValidArcId("SITE");
		assertTrue(accepts(alarm(1, "SITE", 1, "edp", NO_SESSION)));
	}
}
