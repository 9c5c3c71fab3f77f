/*
 * Holds one client's EDP address, port and action on event, plus a site tree and an acceptance
 * strategy that are fixed at construction. The strategy is always a LegacyAcceptanceStrategy built
 * from the given loadAndRunSequence function, and setDebugFilter passes straight through to it.
 * Equality covers address, port, action and the strategy's class name but not the site tree. The
 * hash uses only address and port, so equal settings always hash alike.
 */
package uk.org.minerio.edp2.client;

import fj.F;

import java.io.File;

import uk.org.minerio.swing.JSiteTree;
import uk.org.minerio.swing.State;

/**
 * The settings an EventDistributionPoint client uses: the EDP address, the viewer action on a
 * shown alarm, the site tree and the acceptance strategy (the newer form of EdpSettings).
 */
public class Settings {

	private String _ipAddress;
	private int _port;
	private State _actionOnEvent;
	private final AcceptanceStrategy _acceptanceStrategy;
	private final JSiteTree _siteTree;

	public Settings(JSiteTree siteTree, F<File, Runnable> loadAndRunSequence) {
		_siteTree = siteTree;
		// New settings play on event until setActionOnEvent changes it; the address starts null
		// and the port 0.
		_actionOnEvent = State.PLAY;
		_acceptanceStrategy = new LegacyAcceptanceStrategy(loadAndRunSequence);
	}

	public void setIpAddress(String ipAddress) {
		_ipAddress = ipAddress;
	}

	public void setPort(int port) {
		_port = port;
	}

	public void setActionOnEvent(State actionOnEvent) {
		_actionOnEvent = actionOnEvent;
	}

	public void setDebugFilter(int bmp) {
		_acceptanceStrategy.setDebugFilter(bmp);
	}

	public String getIpAddress() {
		return(_ipAddress);
	}

	public int getPort() {
		return(_port);
	}

	public State getActionOnEvent() {
		return(_actionOnEvent);
	}

	public AcceptanceStrategy getAcceptanceStrategy() {
		return(_acceptanceStrategy);
	}

	public JSiteTree getSiteTree() {
		return(_siteTree);
	}

	@Override
	public boolean equals(Object obj) {
		boolean retBool = false;
		if(obj instanceof Settings) {
			Settings e = (Settings) obj;
			// Strategies match by class name alone, so two strategies with different debug filters
			// still compare equal; a null address equals only another null address.
			retBool = (getIpAddress() == null ? e.getIpAddress() == null : getIpAddress().equals(e.getIpAddress())) &&
				getPort() == e.getPort() &&
				getActionOnEvent() == e.getActionOnEvent() &&
				getAcceptanceStrategy().getClass().getName().equals(e.getAcceptanceStrategy().getClass().getName());
		}
		return(retBool);
	}

	@Override
	public int hashCode() {
		// A null address counts as 0, so null with port 80 hashes to 80.
		return((getIpAddress() == null ? 0 : getIpAddress().hashCode()) * 31 + getPort());
	}

	@Override
	public String toString() {
		return(getIpAddress() + ":" + getPort() + " [" + getActionOnEvent() + "] {" + getAcceptanceStrategy() + "}");
	}

}
