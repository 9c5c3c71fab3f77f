/*
 * Declares the camera telemetry contract: movement in eight compass directions with an optional
 * speed, zoom, focus, iris, patrol, auto-pan and preset calls, raw command sending, port access,
 * change callbacks and an auto-hide policy. Its constants supply the command fragments and speed
 * letters that implementations join into command strings.
 */
package uk.org.minerio.control;

import uk.org.minerio.swing.State;

public interface TelemetryControl extends MineRioControl {
	public final static String TILT_UP="2";
	public final static String TILT_DOWN="8";
	public final static String TILT_END = "A";

	public final static String PAN_RIGHT="6";
	public final static String PAN_LEFT="4";
	public final static String PAN_END = "B";

	public final static String ZOOM_IN="1";
	public final static String ZOOM_OUT="3";
	public final static String ZOOM_END="C";

	public final static String FOCUS_IN="7";
	/**
	 * FOCUS_NEAR and FOCUS_FAR repeat the values of FOCUS_IN and FOCUS_OUT, so either name yields
	 * the same command.
	 */
	public final static String FOCUS_NEAR="7";
	public final static String FOCUS_OUT="9";
	public final static String FOCUS_FAR="9";
	public final static String FOCUS_END="D";

	public final static String IRIS_OPEN="0";
	public final static String IRIS_CLOSE="5";
	/**
	 * IRIS_END shares the value of FOCUS_END.
	 */
	public final static String IRIS_END="D";
	public final static String ALL_STOP = "#";

	/**
	 * Each table has sixteen letters, one per speed from MIN_SPEED to MAX_SPEED, so a speed is
	 * used directly as the index: speed 0 picks k for pan or K for tilt, and speed 15 picks z or
	 * Z.
	 */
	public final static String [] PAN_SPEEDS  ={"k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z"};
	public final static String [] TILT_SPEEDS ={"K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};

	public final static int MIN_SPEED = 0;
	public final static int MAX_SPEED = 15;

	public final static String AUX1_ON = "*415";
	public final static String AUX1_OFF = "*410";
	public final static String AUX2_ON = "*425";
	public final static String AUX2_OFF = "*420";
	public final static String AUX3_ON = "*435";
	public final static String AUX3_OFF = "*430";
	public final static String AUX4_ON = "*445";
	public final static String AUX4_OFF = "*440";
	public final static String PATROL_ON = "*854001";
	public final static String PATROL_OFF = "*854000";
	public final static String AUTO_PAN_ON = "*858001";
	public final static String AUTO_PAN_OFF = "*858000";
	public final static String CAMERA_SELECT = "*2";
	public final static String CAMERA_EXTENDED_SELECT = "*801";
	public final static String STORE_PRESET = "*7";
	public final static String GO_TO_PRESET = "*9";
	public final static String GO_TO_EXTENDED_PRESET = "*882";
	public final static String CLEAR_PRESET = "*883";


	public final static int DEFAULT_UDP_PORT = 1025;

	/**
	 * ASCII start-of-text and end-of-text control characters, used to frame commands in the SQL
	 * telemetry format.
	 */
	public final static char STX = 2;
	public final static char ETX = 3;

	
	/* Auto hide policies */
	public final static int AUTOHIDE_NEVER = 0;
	/**
	 * Auto-hide policy values run from 0 to 3 and are stored as a plain int.
	 */
	public final static int AUTOHIDE_NON_TELEMETRY_CAMERAS = 1;
	public final static int AUTOHIDE_IN_REPLAY = 2;
	public final static int AUTOHIDE_ALWAYS = 3; 
	
	public void setDefaultSpeed(int speed);
	public int getDefaultSpeed();
	public void moveNorth();
	public void moveNorth(int speed);
	public void moveNorthEast();
	public void moveNorthEast(int speed);
	public void moveEast();
	public void moveEast(int speed);
	public void moveSouthEast();
	public void moveSouthEast(int speed);
	public void moveSouth();
	public void moveSouth(int speed);
	public void moveSouthWest();
	public void moveSouthWest(int speed);
	public void moveWest();
	public void moveWest(int speed);
	public void moveNorthWest();
	public void moveNorthWest(int speed);
	public void allStop();
	
	/**
	 * Only six zoom speed letters exist, so the speed-taking zoom calls accept indexes 0 to 5.
	 */
	public final static String [] ZOOM_SPEEDS = {"E","F","G","H","I","J"};
	public void startZoomIn(int speed);
	public void startZoomIn();
	public void stopZoomIn();
	public void startZoomOut(int speed);
	public void startZoomOut();
	public void stopZoomOut();
	public void startFocusIn();
	public void stopFocusIn();
	public void startFocusOut();
	public void stopFocusOut();
	public void startIrisOpen();
	public void stopIrisOpen();
	public void startIrisClose();
	public void stopIrisClose();
	public void startPatrol();
	public void stopPatrol();
	public void startAutoPan();
	public void stopAutoPan();
	public void setPreset(int preset);
	public void gotoPreset(int preset);
	public void clearPreset(int preset);

	public void sendCommand(String command);

	public void setTelemetryPort(int newPort);
	public int getTelemetryPort();

	public void onCameraChange(Camera camera);
	public void onStateChange(State state);
	
	public void setAutoHidePolicy(int policy);
	
	public int getAutoHidePolicy();
	
	/**
	 * Equals the width of the zero-padded camera number written after CAMERA_EXTENDED_SELECT in
	 * SQL mode.
	 */
	public final static int SQL_BASED_CAMERA_LENGTH = 4;
}
