package uk.org.minerio.edp2.client;

import javax.swing.JFrame;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.event.ConnectionDetails;
import uk.org.minerio.event.ConnectionGrantor;
import uk.org.minerio.swing.JViewer;

/**
 * A simple connection grantor which can be set up to
 * inform the user when they attempt to associate the 
 * client with a server or device need a connection 
 * whilst there is a non-GUI EP2 command currently being
 * executed.
 */
public class EdpConnectionGrantor implements
		ConnectionGrantor {
	/**
	 * Stays null when null is passed, and then every connection is granted.
	 */
	private EventDistributionPoint _edp;
	private boolean _askAgain;
	
	/**
	 * The Constructor.
	 */
	public EdpConnectionGrantor(EventDistributionPoint edp) {
		_askAgain = true;
		if(edp != null) {
			_edp = edp;
		}
	}
	
	private boolean askAgain() {
		return(_askAgain);
	}
	
	private void setAskAgain(boolean askAgain) {
		_askAgain = askAgain;
	}
	
	public EventDistributionPoint getEdp() {
		return(_edp);
	}

	 /* Implementation of ConnectionGrantor interface.
	 *  
	 * @param connectionDetails The ConnectionDetails relating to the requested connection.
	 * 
	 * @return Returns false if this connection is not allowed or true if it is.
	 */
	public boolean grantConnection(ConnectionDetails connectionDetails) {
		// Connections are only intercepted while the EDP has no alarm session; otherwise true is
		// returned unchanged.
		boolean retBool = true;
		if(getEdp() != null) {
			if(getEdp().getAlarmSessionId() == null) {
				getEdp().setUserBusy(true);
				
				ControlSet controlSet = getEdp().getControlSet();
				
				if( controlSet != null) {
					JViewer vc = (JViewer) controlSet.getViewerControl();
					
					if( vc != null ) {
		

						// TODO Use CameraConnection host in preference to viewerControl host
						vc.getCamera();
						String vcHost = vc.getHost();
						// True for any host other than the one the viewer already shows, including
						// when no host is set.
						if((vcHost != null && !vcHost.equals(connectionDetails.getIpAddressAndPort())) || vcHost == null) {
							
							if(askAgain()) {
								// Ask the user for permission
								
								JFrame observer = (JFrame) vc.getTopLevelAncestor();
								// Show the dialog and wait for the response
								EdpConnectionGrantorConfirmationDialog ecgcd = new EdpConnectionGrantorConfirmationDialog(
										observer, vcHost, true);
								
								ecgcd.setLocationRelativeTo(observer);
								// The dialog is modal, so this call blocks until a button is
								// pressed or the window closes.
								ecgcd.setVisible(true);
								
								boolean cancelled = ecgcd.getSelectedButton() == EdpConnectionGrantorConfirmationDialog.CANCEL_BUTTON
										|| ecgcd.getSelectedButton() == -1;
								// Ticking "Don't ask again" and connecting skips the dialog for later
								// requests and creates a patrol directly.
								setAskAgain(cancelled || !ecgcd.shouldRememberConnect());
								
								// Closing the window without a button leaves -1, which is
								// treated the same as Cancel.
								if(cancelled) {
									retBool = false;
									getEdp().setUserBusy(false);
									// TODO: This should probably NOT just accept the oldest alarm.
									getEdp().acceptOldestAlarm();
								} else {
									// Create patrol
									// NOTE: we override the returnedbool value
									//	as we don't want to proceed with the ep command
									//	or retry it unless the user has permitted it.
									retBool = false;
									getEdp().createPatrol(connectionDetails);
									
								}
								
							} else {
								// User has permitted it
								// NOTE: we override the returnedbool value
								//	as we don't want to proceed with the ep command
								//	or retry it unless the user has permitted it.
								retBool = false;
								getEdp().createPatrol(connectionDetails);
							}	
						}
					}
				}
			}
		} else {
			retBool = true;
		}
		return retBool;
	}
}
