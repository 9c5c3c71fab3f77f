/*
 * Holds an EDP's address, port, action on event and acceptance strategy. A null strategy is
 * replaced by DefaultAcceptanceStrategy. Each setter rebuilds the cached string that toString
 * returns. Ordering compares the fields in turn and stops at the first difference.
 */
package uk.org.minerio.edp2.client;

import java.util.Comparator;

public class EdpSettings implements Comparator, Comparable {

	private String _ipAddress;
	private int _port;
	private String _actionOnEvent;
	private AcceptanceStrategy _acceptanceStategy;
	/**
	 * Example: host h and port 80 give "h:80 [ViewerControl.PLAYBACK] {…}", with the strategy's
	 * toString inside the braces.
	 */
	private String _toString;

	public EdpSettings() {
		_actionOnEvent = "ViewerControl.PLAYBACK";
		// Installs the default strategy and builds _toString at once, so a fresh object prints
		// "null:0 [ViewerControl.PLAYBACK] {…}".
		this.setAcceptanceStrategy(null);
	}
	
	public void setIpAddress(String ipAddress) {
		_ipAddress = ipAddress; redoToString();
	}
	
	public void setPort(int port) {
		_port = port; redoToString();
	}
	
	public void setActionOnEvent(String actionOnEvent) {
		_actionOnEvent = actionOnEvent;  redoToString();
	}
	
	public void setAcceptanceStrategy(AcceptanceStrategy acceptanceStrategy) {
		if(acceptanceStrategy == null){
			acceptanceStrategy = new DefaultAcceptanceStrategy();
		}
		_acceptanceStategy = acceptanceStrategy; redoToString();
	}

	public String getIpAddress() {
		return(_ipAddress);
	}
	
	public int getPort() {
		return(_port);
	}
	
	public String getActionOnEvent() {
		return(_actionOnEvent);
	}
	
	public AcceptanceStrategy getAcceptanceStrategy() {
		return(_acceptanceStategy);
	}
	

	@Override
	public int compareTo(Object o) {
		return(compare(this, o));
	}

	@Override
	public int compare(Object o1, Object o2) {
		// Stays -1 when either argument is not an EdpSettings.
		int retInt = -1;
		if(o1 instanceof EdpSettings && o2 instanceof EdpSettings) {
			EdpSettings e1 = (EdpSettings) o1;
			EdpSettings e2 = (EdpSettings) o2;
			
			if(e1 != null && e2 != null) {
				retInt = 0;
				// Compares address, port, action, then strategy class name, stopping at the first
				// nonzero result. Example: ports 80 and 8080 give -8000.
				for(int count = 0; retInt == 0 && count < 4; count++) {
					switch(count) {
					case 0:
						// A null address on the left leaves this field counted as equal.
						if(e1.getIpAddress() != null) {
							retInt = e1.getIpAddress().compareTo(e2.getIpAddress());
						}
						break;
					case 1:
						retInt = e1.getPort() - e2.getPort();
						break;
					case 2:
						if(e1.getActionOnEvent() != null) {
							retInt = e1.getActionOnEvent().compareTo(e2.getActionOnEvent());
						}
						break;
					case 3:
						if(e1.getAcceptanceStrategy() != null) {
							if(e2.getAcceptanceStrategy() != null) {
								// Strategies compare by class name only, so two instances of one
								// class are equal here.
								retInt = e1.getAcceptanceStrategy().getClass().getName().compareTo(e2.getAcceptanceStrategy().getClass().getName());
								break;								
							} else {
								retInt = -1;
							}
						}
						break;
					}
				}
			}
		}
		return(retInt);
	}

	@Override
	public boolean equals(Object obj) {
		boolean retBool = false;
		if(obj != null && obj instanceof EdpSettings) {
			EdpSettings e = (EdpSettings) obj;
			
			retBool = getIpAddress().equals(e.getIpAddress()) &&
				getPort() == e.getPort() && 
				getActionOnEvent().equals(e.getActionOnEvent())
				&& getAcceptanceStrategy().getClass().getName().equals(e.getAcceptanceStrategy().getClass().getName());
		}
		
		return(retBool);
	}

	@Override
	public String toString() {
		return(_toString);
	}
	
	private void redoToString() {
		_toString = this.getIpAddress() + ":" + this.getPort() + " [" + this.getActionOnEvent() + "] {" + 
			this.getAcceptanceStrategy().toString() + "}";
	}

}
