/*
 * Turns each movement, lens, preset and auxiliary call into a command string and sends it as a UDP
 * datagram to the viewer's current host. Every command passes through getCommand, which prefixes
 * the camera selection from getCamera and, for hosts using SQL telemetry, frames the result in STX
 * and ETX. When the telemetry type is set to auto-detect, it is probed once over HTTP and then
 * stored on the host data. The address and camera fields are kept current by setControlSet and by
 * the property listener, which also forwards camera and state changes to the wrapped control. All
 * instances share a single static socket.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.GetVideoProxyTask;
import uk.org.minerio.swing.HttpTask;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.State;
import uk.org.minerio.util.MineRioLog;

public class TelemetryControlSupport extends MineRioControlSupport implements TelemetryControl {

    private final static Logger log = Logger.getLogger(TelemetryControlSupport.class);

    private final static String ERROR_UNABLE_TO_CREATE_UDP_SEND_SOCKET = "unable to create UDP send socket for telemetry";

    /**
     * Prefix added to almost every command; only the zero-delay zoom calls omit it.
     */
    public final static String DELAY="~~";
    /**
     * Shared by every instance and created lazily by getSocket.
     */
    private static DatagramSocket socket;

    /**
     * Receives the onCameraChange and onStateChange callbacks that this class forwards.
     */
    private TelemetryControl supported = null;
    private int defaultSpeed=0;
    /**
     * Destination of commands; while it is null, sendCommand sends nothing.
     */
    private Host address =null;
    /**
     * Camera number written with at least two digits, so 7 becomes "07"; it is reset to "01" when
     * no viewer is attached.
     */
    private String camera = "01";
    /**
     * Starts as AUTOHIDE_ALWAYS.
     */
    private int autohidePolicy = 3;

    public TelemetryControlSupport(TelemetryControl creator) {
        this.supported = creator;
    }

    public void setDefaultSpeed(int speed) {
        // Speeds outside 0 to 15 are ignored, and the previous default stays in place.
        if(speed>=MIN_SPEED && speed<=MAX_SPEED){
            defaultSpeed=speed;
        }
    }

    public int getDefaultSpeed(){
        return defaultSpeed;
    }

    private SiteInfo.SystemConfigMethod getTelemetryType() {
        // A one-element array lets the anonymous task record its result, because it can only
        // capture effectively final locals.
        final boolean[] isSQLEnabled = {false};
        // Requires the viewer to have a host present.
        HostData hostData = getControlSet().getViewerControl().getHost().some().getHostData();
        SiteInfo.SystemConfigMethod telemetrySystemConfigMethod = hostData.getTelemetry();
        // Detection runs only while the stored type is AUTO_DETECT; after that the stored value is
        // returned directly.
        if (telemetrySystemConfigMethod == SiteInfo.SystemConfigMethod.AUTO_DETECT) {
            try {
                HttpTask task = new GetVideoProxyTask(getControlSet().getViewerControl().getProtocol(), getControlSet().getViewerControl().getHost().some(), getControlSet().getViewerControl().getConnectionTimeout(), hostData) {

                    public void onSuccessfulConnection(Connection c) {
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                            String line;
                            try {
                                while ((line = br.readLine()) != null) {
                                    // Any response line equal to "1" after trimming marks the host
                                    // as SQL, and the rest of the response is not read.
                                    if (line.trim().equals("1")) {
                                        isSQLEnabled[0] = true;
                                        break;
                                    }
                                }
                            } finally {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    Logger.getLogger(this.getClass()).error("", e);
                                }
                            }
                        } catch (IOException e) {
                            Logger.getLogger(this.getClass()).error("", e);
                        }
                    }
                };
                getControlSet().getViewerControl().getHttpManager().isSuccessful(Arrays.asList(task));
            } catch (MalformedURLException e) {
                Logger.getLogger(this.getClass()).error("", e);
            } catch (InterruptedException e) {
                Logger.getLogger(this.getClass()).error("", e);
            }

            // If the request failed or no line was "1", the host is recorded as TRADITIONAL.
            // Because the result is stored, the host is not probed again.
            telemetrySystemConfigMethod = isSQLEnabled[0] ? SiteInfo.SystemConfigMethod.SQL : SiteInfo.SystemConfigMethod.TRADITIONAL;
            hostData.setTelemetry(telemetrySystemConfigMethod);

        }
        //this will have now been set auto determined, so send that information
        return getControlSet().getViewerControl().getHost().some().getHostData().getTelemetry();
    }

    private String getCamera() {
        String cameraString;
        switch (getTelemetryType()) {
            case SQL:
                // The camera string is left-padded with zeros to four characters, so "07" becomes
                // "0007", giving "*8010007".
                cameraString = CAMERA_EXTENDED_SELECT + String.format("%4s", camera).replace(' ', '0');
                break;
            default:
                // Traditional mode appends the two-digit camera directly, for example "*207".
                cameraString = CAMERA_SELECT + camera;
                break;
        }
        return cameraString;
    }

    /**
     * The type is read here and again inside getCamera, so any pending auto-detection happens
     * during the first command sent.
     */
    public String getCommand(String command) {
        String commandString;
        switch (getTelemetryType()) {
            case SQL:
                // STX is a char, but adding the camera String produces a String. For example,
                // moveNorth at speed 3 in SQL mode with camera "07" sends STX + "*8010007~~N2" +
                // ETX.
                commandString = STX + getCamera() + command + ETX;
                break;
            default:
                // The same call in traditional mode sends "*207~~N2".
                commandString = getCamera() + command;
                break;
        }
        return commandString;
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorth()
     */
    public void moveNorth(){
        moveNorth(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorth(int)
     */
    public void moveNorth(int speed){
        // Math.min caps only the upper end, so speed 20 sends Z just as 15 does; speed must not be
        // negative.
        sendCommand(getCommand(DELAY+TILT_SPEEDS[Math.min(speed,TILT_SPEEDS.length-1)]+TILT_UP));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorthEast()
     */
    public void moveNorthEast(){
        moveNorthEast(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorthEast(int)
     */
    public void moveNorthEast(int speed){
        // Diagonals combine a tilt part and a pan part in one command, so speed 2 gives "~~M2m6".
        sendCommand(getCommand(DELAY+TILT_SPEEDS[Math.min(speed,TILT_SPEEDS.length-1)]+TILT_UP+PAN_SPEEDS[Math.min(speed,PAN_SPEEDS.length-1)]+PAN_RIGHT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveEast()
     */
    public void moveEast(){
        moveEast(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveEast(int)
     */
    public void moveEast(int speed){
        sendCommand(getCommand(DELAY+PAN_SPEEDS[Math.min(speed,PAN_SPEEDS.length-1)]+PAN_RIGHT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouthEast()
     */
    public void moveSouthEast(){
        moveSouthEast(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouthEast(int)
     */
    public void moveSouthEast(int speed){
        sendCommand(getCommand(DELAY+TILT_SPEEDS[Math.min(speed,TILT_SPEEDS.length-1)]+TILT_DOWN+PAN_SPEEDS[Math.min(speed,PAN_SPEEDS.length-1)]+PAN_RIGHT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouth()
     */
    public void moveSouth(){
        moveSouth(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouth(int)
     */
    public void moveSouth(int speed){
        sendCommand(getCommand(DELAY+TILT_SPEEDS[Math.min(speed,TILT_SPEEDS.length-1)]+TILT_DOWN));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouthWest()
     */
    public void moveSouthWest(){
        moveSouthWest(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveSouthWest(int)
     */
    public void moveSouthWest(int speed){
        // Here speed indexes the tables directly, so it must lie in 0 to 15.
        sendCommand(getCommand(DELAY+TILT_SPEEDS[speed]+TILT_DOWN+PAN_SPEEDS[speed]+PAN_LEFT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveWest()
     */
    public void moveWest(){
        moveWest(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveWest(int)
     */
    public void moveWest(int speed){
        sendCommand(getCommand(DELAY+PAN_SPEEDS[Math.min(speed,PAN_SPEEDS.length-1)]+PAN_LEFT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorthWest()
     */
    public void moveNorthWest(){
        moveNorthWest(defaultSpeed);
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#moveNorthWest(int)
     */
    public void moveNorthWest(int speed){
        // As in moveSouthWest, speed is not capped and must lie in 0 to 15.
        sendCommand(getCommand(DELAY+TILT_SPEEDS[speed]+TILT_UP+PAN_SPEEDS[speed]+PAN_LEFT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startZoomIn()
     */
    public void startZoomIn(){
        sendCommand(getCommand(DELAY+ZOOM_IN));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startZoomIn(int)
     */
    public void startZoomIn(int speed){
        // Speed must lie in 0 to 5, the range of ZOOM_SPEEDS.
        sendCommand(getCommand(DELAY+ZOOM_SPEEDS[speed]+ZOOM_IN));
    }

    /**
     * start a zoom in operation with no delay
     */
    public void startZeroDelayZoomIn() {
        // Sends the same zoom code without the DELAY prefix.
        sendCommand(getCommand(ZOOM_IN));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopZoomIn()
     */
    public void stopZoomIn(){
        sendCommand(getCommand(DELAY+ZOOM_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startZoomOut()
     */
    public void startZoomOut(){
        sendCommand(getCommand(DELAY+ZOOM_OUT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startZoomOut(int)
     */
    public void startZoomOut(int speed){
        sendCommand(getCommand(DELAY+ZOOM_SPEEDS[speed]+ZOOM_OUT));
    }

    /**
     * start a zoom out operation with no delay
     */
    public void startZeroDelayZoomOut() {
        sendCommand(getCommand(ZOOM_OUT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopZoomOut()
     */
    public void stopZoomOut(){
        // Zoom in and zoom out both end with ZOOM_END, so one stop command serves both.
        stopZoomIn();
    }

    /**
     * stop the zoom operation with no delay
     */
    public void zeroDelayStopZoom() {
        sendCommand(getCommand(ZOOM_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startFocusIn()
     */
    public void startFocusIn(){
        sendCommand(getCommand(DELAY+FOCUS_IN));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopFocusIn()
     */
    public void stopFocusIn(){
        sendCommand(getCommand(DELAY+FOCUS_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startFocusOut()
     */
    public void startFocusOut(){
        sendCommand(getCommand(DELAY+FOCUS_OUT));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopFocusOut()
     */
    public void stopFocusOut(){
        // Same command as stopFocusIn, because both directions end with FOCUS_END.
        sendCommand(getCommand(DELAY+FOCUS_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startIrisOpen()
     */
    public void startIrisOpen(){
        sendCommand(getCommand(DELAY+IRIS_OPEN));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopIrisOpen()
     */
    public void stopIrisOpen(){
        sendCommand(getCommand(DELAY+IRIS_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startIrisClose()
     */
    public void startIrisClose(){
        sendCommand(getCommand(DELAY+IRIS_CLOSE));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopIrisClose()
     */
    public void stopIrisClose(){
        // Same command as stopIrisOpen, because IRIS_END serves both directions.
        sendCommand(getCommand(DELAY+IRIS_END));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startPatrol()
     */
    public void startPatrol() {
        sendCommand(getCommand(DELAY+PATROL_ON));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopPatrol()
     */
    public void stopPatrol() {
        sendCommand(getCommand(DELAY+PATROL_OFF));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#startAutoPan()
     */
    public void startAutoPan(){
        sendCommand(getCommand(DELAY+AUTO_PAN_ON));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#stopAutoPan()
     */
    public void stopAutoPan(){
        sendCommand(getCommand(DELAY+AUTO_PAN_OFF));
    }

    /**
     * The auxiliary calls are not declared in TelemetryControl, so callers need this class type to
     * reach them.
     */
    public void startAux1() {
        sendCommand(getCommand(DELAY+AUX1_ON));
    }

    public void stopAux1() {
        sendCommand(getCommand(DELAY+AUX1_OFF));
    }

    public void startAux2(){
        sendCommand(getCommand(DELAY+AUX2_ON));
    }

    public void stopAux2() {
        sendCommand(getCommand(DELAY+AUX2_OFF));
    }

    public void startAux3(){
        sendCommand(getCommand(DELAY+AUX3_ON));
    }

    public void stopAux3() {
        sendCommand(getCommand(DELAY+AUX3_OFF));
    }

    public void startAux4(){
        sendCommand(getCommand(DELAY+AUX4_ON));
    }

    public void stopAux4() {
        sendCommand(getCommand(DELAY+AUX4_OFF));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#setPreset(int)
     */
    public void setPreset(int preset){
        String presetStr;
        // Presets below 10 are padded to two digits, so 5 gives "~~*705"; larger numbers are
        // written as they are.
        if (preset<10) {
            presetStr = "0"+preset;
        } else {
            presetStr = String.valueOf(preset);
        }
        sendCommand(getCommand(DELAY+STORE_PRESET+presetStr));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#gotoPreset(int)
     */
    public void gotoPreset(int preset){
        String presetStr;
        if (preset<10) {
            presetStr = "0"+preset;
        } else {
            presetStr = String.valueOf(preset);
        }
        // Presets above 99 use the extended prefix, so 150 sends "~~*882150" while 42 sends
        // "~~*942".
        sendCommand(getCommand(DELAY+(preset>99?GO_TO_EXTENDED_PRESET:GO_TO_PRESET)+presetStr));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#clearPreset(int)
     */
    public void clearPreset(int preset){
        // Presets outside 0 to 999 are dropped without sending anything.
        if (preset>999 || preset<0) {
            return;
        }
        String presetStr;
        if (preset>99) {
            presetStr = String.valueOf(preset);
        } else if (preset>9) {
            presetStr = "0"+preset;
        } else {
            // Pads to three digits, so 7 gives "007" and 42 gives "042", and 42 sends "~~*883042".
            presetStr = "00"+preset;
        }
        sendCommand(getCommand(DELAY+CLEAR_PRESET+presetStr));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#allStop()
     */
    public void allStop(){
        // ALL_STOP is sent twice, giving "~~##".
        sendCommand(getCommand(DELAY+ALL_STOP+ALL_STOP));
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#sendCommand(java.lang.String)
     */
    public void sendCommand(String command){
        try{
            if (address!=null) {
                log.debug("Telemetry Command: " + command);
                // The host decides whether it can build a packet for the telemetry port. An empty
                // result raises IllegalStateException, which the IOException handler does not
                // catch, so it reaches the caller.
                Option<DatagramPacket> packet = address.createDatagramPacket(command.getBytes(),
                        command.length(), getTelemetryPort());
                if (packet.isSome()) {
                    getSocket().send(packet.some());
                } else {
                    throw new IllegalStateException(address + " is unable to handle telemetry commands.");
                }
            }
        }catch(IOException ex){
            Logger.getLogger(getClass()).error("Unable to send telemetry command:");
            log.debug(ex.getMessage());
        }
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#setTelemetryPort(int)
     */
    public void setTelemetryPort(int newPort) {
        // The port cannot be set here, because getTelemetryPort always reads it from the viewer
        // control; this call only logs an UnsupportedOperationException.
        Logger.getLogger(getClass()).error("", new UnsupportedOperationException());
    }

    /**
     * @see uk.org.minerio.control.TelemetryControl#getTelemetryPort()
     */
    public int getTelemetryPort() {
        return this.getControlSet().getViewerControl().getTelemetryPort();
    }

    /**
     * Keeps address and camera in step with viewer events and forwards state and camera changes to
     * the wrapped control. Host and viewer-control events are handled together, then camera
     * events, then state events.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
            JViewer vc = null;
            if (ViewerProperties.host.matches(evt) || ControlSet.viewerControl.matches(evt)) {
                if (ControlSet.viewerControl.matches(evt)) {
                    // For a viewer-control event the new viewer comes from the event itself, and
                    // it is null when the event carries none.
                    vc = ControlSet.viewerControl.newValue(evt).isSome() ? ControlSet.viewerControl.newValue(evt).some() : null;
                } else {
                    ControlSet cs = getControlSet();
                    if (cs != null) {
                        vc = cs.getViewerControl();
                    }
                }
                if (vc != null && (ViewerProperties.host.matches(evt) || ControlSet.viewerControl.matches(evt))) {
                    Option<Host> h;
                    if (ViewerProperties.host.matches(evt)) {
                        // A host event supplies the new host in the event; a viewer-control event
                        // takes the host from the new viewer.
                        h = ViewerProperties.host.newValue(evt);
                    } else {
                        h = vc.getHost();
                    }
                    if (h.isSome()) {
                        address = h.some();
                        if (vc.getCamera()<10) {
                            camera = "0"+vc.getCamera();
                        } else {
                            camera = String.valueOf(vc.getCamera());
                        }
                        onStateChange(vc.getState());
                        Camera cam = null;
                        // Camera numbers are 1-based. The camera object is passed only when the
                        // number falls within the viewer's camera array; otherwise null is
                        // reported.
                        if (vc.getCamera()>0&&vc.getCameras()!=null&&vc.getCamera()-1<vc.getCameras().length) {
                            cam = vc.getCameras()[vc.getCamera()-1];
                        }
                        onCameraChange(cam);
                        return;
                    }
                }
                // Reached when there is no viewer or no host: telemetry is disabled and the
                // wrapped control is told the state is IDLE.
                address=null;
                onStateChange(State.IDLE);
            } else if (ViewerProperties.camera.matches(evt)) {
                // A camera event without a value counts as camera 0.
                int newCamera = ViewerProperties.camera.newValue(evt).orSome(0);
                vc = getControlSet().getViewerControl();
                if (vc==null) {
                    log.warn("vc == null");
                } else {
                    // The camera string used in commands takes the event's number itself, before
                    // it is mapped to an array position below.
                    if (newCamera<10) {
                        camera = "0"+newCamera;
                    } else {
                        camera = String.valueOf(newCamera);
                    }
                    Camera[] cameras = vc.getCameras();
                    if (cameras!=null) {
                        int idx = 0;
                        for(idx=0;idx<cameras.length;idx++) {
                            // When a camera's channel matches, the number is replaced by that
                            // camera's 1-based position, so channel 12 found at index 2 becomes 3
                            // and cameras[2] is reported. With no match, the number is used as a
                            // position unchanged.
                            if (cameras[idx].getChannel() == newCamera) {
                                newCamera = idx + 1;
                                break;
                            }
                        }

                        // A number of 0 or past the end of the array reports no camera.
                        if (newCamera <= 0 || newCamera > cameras.length) {
                            onCameraChange(null);
                        } else {
                            onCameraChange(cameras[newCamera - 1]);
                        }
                    } else {
                        log.warn("cameras == null");
                    }
                }
            } else if (ViewerProperties.state.matches(evt)) {
                // State events only forward the viewer's current state; address and camera are
                // left unchanged.
                JViewer viewerControl = getControlSet().getViewerControl();
                if (viewerControl==null) {
                    log.warn("viewerControl == null");
                } else {
                    onStateChange(viewerControl.getState());
                }
            }
        }
    };

    public PropertyChangeListener propertyChangeListener() {
        return listener;
    }

    public void setControlSet(ControlSet newCS) {
        // After the base class stores the set, address and camera are taken from its viewer. With
        // no viewer or no host they fall back to null and "01".
        super.setControlSet(newCS);
        JViewer vc;
        if (newCS!=null && (vc=newCS.getViewerControl())!=null) {
            if (vc.getCamera()<10) {
                camera = "0"+vc.getCamera();
            } else {
                camera = String.valueOf(vc.getCamera());
            }
            if (vc.getHost().isSome()) {
                address = vc.getHost().some();
                return;
            }
        }
        camera = "01";
        address = null;
    }

    public void onCameraChange(Camera camera) {
        this.supported.onCameraChange(camera);
    }
    public void onStateChange(State state) {
        // Both callbacks are forwarded to the control given to the constructor, which must not be
        // null.
        this.supported.onStateChange(state);
    }

    public void setAutoHidePolicy(int policy) {
        // The policy is stored without being checked against the AUTOHIDE values.
        autohidePolicy = policy;
    }
    public int getAutoHidePolicy() {
        return autohidePolicy;
    }

    /**
     * Synchronized so that concurrent first sends create only one socket. If creation fails, null
     * is returned and the next call tries again.
     */
    private synchronized static DatagramSocket getSocket() {
        if (socket==null) {
            try {
                socket = new DatagramSocket();
            } catch (SocketException ex) {
                MineRioLog.logError(TelemetryControlSupport.class, ERROR_UNABLE_TO_CREATE_UDP_SEND_SOCKET, ex);
                socket=null;
            }
        }
        return socket;
    }
}
