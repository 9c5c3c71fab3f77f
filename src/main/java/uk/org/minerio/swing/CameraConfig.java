package uk.org.minerio.swing;

/**
 * The camera and server variables JViewer can read when it connects; each stands for one GetTask.
 * JViewer.insertCameraConfigParam limits a connection to the ones asked for.
 */
public enum CameraConfig {
	CAMERA_TITLE,
	CAMERA_CAPABILITY,
	TIME_OFFSET,
	LIVE_CAM,
	COAX_TELEM,
	RS485TELEM,
	RTC,
	CURRENT_TIME,
	HORIZONTAL_RESOLUTION,
	VERTICAL_RESOLUTION,
	TELEMETRY_PORT,
	AUDIO_FEATURES,
	AUDIO_CHANNELS,
	AUDIO_ASSOCIATION_MAP
}
