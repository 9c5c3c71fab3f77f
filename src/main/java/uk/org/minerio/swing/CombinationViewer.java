/*
 * Swing viewer that adds camera telemetry control, two-way RTP audio and title settings to the
 * inherited JViewer. One ControlSet is shared by the viewer, the inner telemetry control and the
 * audio transmit thread. setControlSet rewires all three, so replacing the set through it keeps
 * them in step. The telemetry_ methods forward to the inner control, which forwards again to a
 * TelemetryControlSupport. The audio threads are created lazily on first use, and the title
 * setters forward to the inherited title settings.
 */
package uk.org.minerio.swing;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.ControlSet;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.ImageSources;
import uk.org.minerio.control.TelemetryControl;
import uk.org.minerio.control.TelemetryControlSupport;

public class CombinationViewer extends JViewer {
	
	/**
	 * Created once in the constructor and never replaced; setControlSet calls into it, so it must
	 * exist before the first setControlSet call.
	 */
	private final InnerTelemetryControl telemetry;
	
	/**
	 * Created lazily by getAudioTxThread; setControlSet creates it as a side effect, so it exists
	 * as soon as construction finishes.
	 */
	private RTPAudioTransmitThread audioTx;
	/**
	 * Created lazily by getAudioRxThread on the first start or stop of receiving, and null until
	 * then.
	 */
	private RTPAudioReceiveThread audioRx;
	private ControlSet controlSet;
	
	public CombinationViewer(JSiteTree siteTree) {
		super(siteTree);
		// Order matters: the telemetry control is built before setControlSet runs, because
		// setControlSet passes the set to it. The ControlSet made here is only a default that
		// callers can swap later.
		this.controlSet = new ControlSet();
		this.telemetry = new InnerTelemetryControl();
		setControlSet(controlSet);
	}
	
	/**
	 * Replaces the shared control set and registers this viewer on it, then hands it to the
	 * telemetry control and to the audio transmit thread, creating that thread if needed. The new
	 * set must not be null, because setViewerControl is called on it at once.
	 */
	public void setControlSet(ControlSet newCS) {
		this.controlSet = newCS;
		controlSet.setViewerControl(this);
		this.telemetry.setControlSet(controlSet);
		getAudioTxThread().setControlSet(controlSet);
	}

	public ControlSet getControlSet() {
		return controlSet;
	}
	
	/**
	 * Creates the receive thread on the first call, then tells it to start listening.
	 */
	public void audioRx_startReceiving() {
		getAudioRxThread().startListening();
	}
	
	/**
	 * Stopping is done by flushing the receive thread; if receiving never started, this call
	 * creates the thread first.
	 */
	public void audioRx_stopReceiving() {
		getAudioRxThread().flush();
	}
	
	public void telemetry_sendCommand(String command) {
		telemetry.sendCommand(command);
	}
	
	/**
	 * TelemetryControl whose movement, lens, preset, auxiliary and port methods all hand off to
	 * one TelemetryControlSupport built around this instance. The camera and state change
	 * callbacks do nothing, and the auto-hide policy is ignored: setting it has no effect and
	 * reading it always returns 0.
	 */
	static final class InnerTelemetryControl implements TelemetryControl {

		/**
		 * Built with this instance as its owner, so each instance keeps its own support object and
		 * with it its own control set, default speed and port.
		 */
		TelemetryControlSupport tcs = new TelemetryControlSupport(this);  

		public void onCameraChange(final Camera camera) {
		}

		public void onStateChange(final State state) {
		}
		
		public void setAutoHidePolicy(final int autoHideIntervalInSeconds) {
		}

		public int getAutoHidePolicy() {
			return 0;
		}
		
		public void setControlSet(final ControlSet cs) {
			tcs.setControlSet(cs);
		}
		
		public ControlSet getControlSet() {
			return tcs.getControlSet();
		}
		

		public void setDefaultSpeed(final int speed){
			tcs.setDefaultSpeed(speed);
		}
		
		public int getDefaultSpeed(){
			return tcs.getDefaultSpeed();
		}

		public void moveNorth() {
			tcs.moveNorth();	
		}

		public void moveNorth(int speed) {
			tcs.moveNorth(speed);	
		}

		public void moveNorthEast() {
			tcs.moveNorthEast();	
		}

		public void moveNorthEast(int speed) {
			tcs.moveNorthEast(speed);
		}

		public void moveEast() {
			tcs.moveEast();
		}

		public void moveEast(int speed) {
			tcs.moveEast(speed); 
		}

		public void moveSouthEast() {
			tcs.moveSouthEast();	
		}

		public void moveSouthEast(int speed) {
			tcs.moveSouthEast(speed); 	
		}

		public void moveSouth() {
			tcs.moveSouth();	
		}

		public void moveSouth(int speed) {
			tcs.moveSouth(speed); 
		}

		public void moveSouthWest() {
			tcs.moveSouthWest();
		}

		public void moveSouthWest(int speed) {
			tcs.moveSouthWest(speed); 
		}

		public void moveWest() {
			tcs.moveWest();
		}

		public void moveWest(int speed) {
			tcs.moveWest(speed);
		}

		public void moveNorthWest() {
			tcs.moveNorthWest();	
		}

		public void moveNorthWest(int speed) {
			tcs.moveNorthWest(speed);
		}

		public void allStop() {
			tcs.allStop();	
		}
		
		public void startZoomIn() {
			tcs.startZoomIn();	
		}

		public void startZoomIn(int speed) {
			tcs.startZoomIn(speed);	
		}

		public void stopZoomIn() {
			tcs.stopZoomIn();
		}

		public void startZoomOut() {
			tcs.startZoomOut();
		}

		public void startZoomOut(int speed) {
			tcs.startZoomOut(speed);
		}

		public void stopZoomOut() {
			tcs.stopZoomOut();
		}	
		
		public void startFocusIn() {
			tcs.startFocusIn();	
		}

		public void stopFocusIn() {
			tcs.stopFocusIn();	
		}

		public void startFocusOut() {
			tcs.startFocusOut();
		}

		public void stopFocusOut() {
			tcs.stopFocusOut();	
		}

		public void startIrisOpen() {
			tcs.startIrisOpen();	
		}

		public void stopIrisOpen() {
			tcs.stopIrisOpen();
		}

		public void startIrisClose() {
			tcs.startIrisClose();
		}

		public void stopIrisClose() {
			tcs.stopIrisClose();	
		}

		public void startPatrol() {
			tcs.startPatrol();
		}

		public void stopPatrol() {
			tcs.stopPatrol();
		}

		public void startAutoPan() {
			tcs.startAutoPan();
		}

		public void stopAutoPan() {
			tcs.stopAutoPan();	
		}
		
		public void setPreset(int preset) {
			tcs.setPreset(preset);
		}
		
		public void gotoPreset(int preset) {
			tcs.gotoPreset(preset);	
		}

		public void clearPreset(int preset) {
			tcs.clearPreset(preset);	
		}

		public void sendCommand(String command) {
			tcs.sendCommand(command);
		}
		
		public void setTelemetryPort(final int newPort) {
			tcs.setTelemetryPort(newPort);
		}

		public int getTelemetryPort() {
			return tcs.getTelemetryPort();
		}
		
		public void startAux1() {
			tcs.startAux1();	
		}

		public void stopAux1() {
			tcs.stopAux1();
		}

		public void startAux2() {
			tcs.startAux2();
		}

		public void stopAux2() {
			tcs.stopAux2();
		}

		public void startAux3() {
			tcs.startAux3();
		}

		public void stopAux3() {
			tcs.stopAux3();
		}	

	}
	
	/**
	 * Returns the receive thread, building it on the first call and reusing the same thread
	 * afterwards.
	 */
	private RTPAudioReceiveThread getAudioRxThread() {
		if (audioRx == null)
			audioRx = new RTPAudioReceiveThread();
		return audioRx;
	}
	
	/**
	 * Returns the transmit thread, built once with the argument 8000 and reused afterwards.
	 */
	private RTPAudioTransmitThread getAudioTxThread() {
		if (audioTx == null)
			audioTx = new RTPAudioTransmitThread(8000);
		return audioTx;
	}
	
	/**
	 * Each telemetry_ method from here on forwards unchanged to the inner control. Its behaviour,
	 * including how a speed argument or the default speed is used, is therefore that of the shared
	 * TelemetryControlSupport.
	 */
	public void telemetry_moveNorth() {
		telemetry.moveNorth();
	}

	public void telemetry_moveNorth(int speed) {
		telemetry.moveNorth(speed);	
	}

	public void telemetry_moveNorthEast() {
		telemetry.moveNorthEast();
	}

	public void telemetry_moveNorthEast(int speed) {
		telemetry.moveNorthEast(speed);	
	}

	public void telemetry_moveEast() {
		telemetry.moveEast();
	}

	public void telemetry_moveEast(int speed) {
		telemetry.moveEast(speed); 	
	}

	public void telemetry_moveSouthEast() {
		telemetry.moveSouthEast();	 
	}

	public void telemetry_moveSouthEast(int speed) {
		telemetry.moveSouthEast(speed);
	}

	public void telemetry_moveSouth() {
		telemetry.moveSouth();
	}

	public void telemetry_moveSouth(int speed) {
		telemetry.moveSouth(speed);
	}

	public void telemetry_moveSouthWest() {
		telemetry.moveSouthWest();
	}

	public void telemetry_moveSouthWest(int speed) {
		telemetry.moveSouthWest(speed);	
	}

	public void telemetry_moveWest() {
		telemetry.moveWest();
	}

	public void telemetry_moveWest(int speed) {
		telemetry.moveWest(speed);
	}

	public void telemetry_moveNorthWest() {
		telemetry.moveNorthWest();
	}

	public void telemetry_moveNorthWest(int speed) {
		telemetry.moveNorthWest(speed);
	}

	public void telemetry_allStop() {
		telemetry.allStop();
	}
	
	public void telemetry_startZoomIn() {
		telemetry.startZoomIn();
	}

	public void telemetry_stopZoomIn() {
		telemetry.stopZoomIn();
	}

	public void telemetry_startZoomOut() {
		telemetry.startZoomOut();
	}

	public void telemetry_stopZoomOut() {
		telemetry.stopZoomOut();	
	}
	
	public void telemetry_startFocusIn() {
		telemetry.startFocusIn();
	}

	public void telemetry_stopFocusIn() {
		telemetry.stopFocusIn();
	}

	public void telemetry_startFocusOut() {
		telemetry.startFocusOut();	
	}

	public void telemetry_stopFocusOut() {
		telemetry.stopFocusOut();
	}

	public void telemetry_startIrisOpen() {
		telemetry.startIrisOpen();	
	}

	public void telemetry_stopIrisOpen() {
		telemetry.stopIrisOpen();
	}

	public void telemetry_startIrisClose() {
		telemetry.startIrisClose();	
	}

	public void telemetry_stopIrisClose() {
		telemetry.stopIrisClose();	
	}

	public void telemetry_startPatrol() {
		telemetry.startPatrol();
	}

	public void telemetry_stopPatrol() {
		telemetry.stopPatrol();
	}

	public void telemetry_startAutoPan() {
		telemetry.startAutoPan();	
	}

	public void telemetry_stopAutoPan() {
		telemetry.stopAutoPan();	
	}
	
	public void telemetry_startAux1() {
		telemetry.startAux1();
	}

	public void telemetry_stopAux1() {
		telemetry.stopAux1();	
	}

	public void telemetry_startAux2() {
		telemetry.startAux2();
	}

	public void telemetry_stopAux2() {
		telemetry.stopAux2();	
	}

	public void telemetry_startAux3() {
		telemetry.startAux3();
	}

	public void telemetry_stopAux3() {
		telemetry.stopAux3();	
	}	

	/**
	 * Preset numbers pass through unchecked, so any range rule is left to the support object.
	 */
	public void telemetry_gotoPreset(int preset) {
		telemetry.gotoPreset(preset);	
	}
	
	public void telemetry_setPreset(int _preset) {
		telemetry.setPreset(_preset);
	}
	
	public void telemetry_clearPreset(int _preset){
		telemetry.clearPreset(_preset);
	}
	
	/**
	 * Does nothing; the flag is accepted and dropped.
	 */
	public void setShowConnectionDialog(boolean b) {}
	
	/**
	 * Builds an HTTP image source for the given camera number on the host, then adds it to the
	 * given segment through the inherited overload.
	 */
	public void addConnection(Host host, int sourceNumber, int segmentNumber) {
		addConnection(ImageSources.fromHostProtocolAndCamera(host, Protocol.HTTP, sourceNumber), segmentNumber);
	}

    public static final String IMAGE_FORMAT_JFIF = "jfif";
    
	/**
	 * Each title setter writes one flag into the inherited title settings object; how titles are
	 * drawn from those flags is decided there.
	 */
	public void setTitlesIncludeTime(final boolean includeTime){
		getTitleSettings().setTitlesIncludeTime(includeTime);
	}
	
	public void setTitlesIncludeCameraName(final boolean includeCameraName) {
		getTitleSettings().setTitlesIncludeCameraName(includeCameraName);
	}
	public void setTitlesIncludeCameraNumber(final boolean includeCameraNumber) {
		getTitleSettings().setTitlesIncludeCameraNumber(includeCameraNumber);
	}
	
	public void setTitlesIncludeDate(final boolean includeDate) {
		getTitleSettings().setTitlesIncludeDate(includeDate);
	}
	
	public void setTitlesIncludeSystemName(final boolean includeSystemName) {
		getTitleSettings().setTitlesIncludeSystemName(includeSystemName);
	}
	
	public void setTitlesAreVisible(final boolean titlesAreVisible) {
		getTitleSettings().setTitlesAreVisible(titlesAreVisible);
	}
	
}
