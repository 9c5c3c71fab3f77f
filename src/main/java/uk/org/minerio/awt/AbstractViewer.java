package uk.org.minerio.awt;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.EventDBEvent;
import uk.org.minerio.control.EventQueryParams;
import uk.org.minerio.control.HttpQueryListener;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.control.ViewerControl;
import uk.org.minerio.control.ViewerPanel;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.event.ConnectionGrantor;
import uk.org.minerio.event.ConnectionListener;
import uk.org.minerio.event.HttpConnectionListener;

/**
 * AWT Viewer.  This is a heavyweight wrapper around a LightweightViewer that
 * forwards all viewer operations to it and paints it through an off-screen buffer.
 *
 * @see uk.org.minerio.control.ViewerControl
 */
public class AbstractViewer extends Panel implements ViewerControl, ViewerConstants {

	private static Logger log = Logger.getLogger(AbstractViewer.class);
	private LightweightViewer vlw = null;

	private Image buffer = null;
	/**
	 * Taken while the object is being built, so it is normally 0x0. paint() replaces it once the
	 * panel has a real size.
	 */
	private Dimension bufferSize = getSize();

	/**
	 * Chosen once in initCommon and then called by createBuffer through reflection, so this class
	 * depends only on the Component method signatures.
	 */
	private Method realCreateImage = null;


	/**
	 * Creates a new AbstractViewer with default constructor parameters.  You must call
	 * {@link #setHost setHost} and related methods before using this AbstractViewer.
	 */
	public AbstractViewer() {

		// Every operation of this class delegates to vlw, so vlw must be assigned before
		// initCommon adds it to the panel.
		vlw = new LightweightViewer();
		initCommon();
	}



	/**
	 * Creates a new AbstractViewer with constructor parameters set to the defaults except for
	 * the idle image.
	 *
	 * @param idleImageFile The path of the file which holds the idle image to be loaded.
	 */
	public AbstractViewer(String idleImageFile) {

		vlw = new LightweightViewer(idleImageFile);
		initCommon();
	}



	/**
	 * Creates a new AbstractViewer with constructor parameters set to the defaults except for
	 * the idle image.
	 *
	 *
	 * @param idleImage A resource which represents the idle image.  This parameter should not be null.
	 */
	public AbstractViewer(Image idleImage) {

		vlw = new LightweightViewer(idleImage);
		initCommon();
	}


	/**
	 * Shared setup for every constructor, which must assign vlw before calling this.
	 */
	private void initCommon() {

		// Parameter types of the (int width, int height) image factory methods on Component.
		Class[] args = { Integer.TYPE, Integer.TYPE };
		try {

			// createImage is looked up first so that realCreateImage holds a usable factory even
			// if the next lookup throws.
			realCreateImage = Component.class.getMethod("createImage", args);

			// Where the runtime has createVolatileImage it replaces createImage. Where it does
			// not, the NoSuchMethodException leaves the createImage method from the line above in
			// place.
			realCreateImage = Component.class.getMethod("createVolatileImage", args);

		} catch (NoSuchMethodException e) {

			// keep whichever image factory method was found
		}

		// The wrapped viewer fills the whole panel, so all mouse and paint activity lands on it.
		setLayout(new BorderLayout());
		// This panel already paints through its own off-screen buffer in paint(). A second buffer
		// inside the wrapped viewer would only add another copy per frame.
		vlw.setDoubleBuffering(false);
		add(vlw, BorderLayout.CENTER);
		setVisible(true);
	}






	/**
	 * Sets the idle image.
	 *
	 * @param newImage The idle image.
	 * @see #getIdleImage
	 */
	public void setIdleImage(Image newImage) {
		vlw.setIdleImage(newImage);
	}



	/**
	 * Sets the idle image.
	 *
	 * @param newImageFile The path of the file which holds the idle image to be loaded.
	 * @see #getIdleImage
	 */
	public void setIdleImage(String newImageFile) {
		vlw.setIdleImage(newImageFile);
	}


	/**
	 * Sets the idle image.
	 *
	 * @param newImageUrl A url pointing to the image.  This should not be null.
	 * @see #getIdleImage
	 */
	public void setIdleImage(URL newImageUrl) {
		vlw.setIdleImage(newImageUrl);
	}



	/**
	 * Gets the idle image.
	 *
	 * @return The idle image.
	 * @see #setIdleImage
	 */
	public Image getIdleImage() {
		return vlw.getIdleImage();
	}


	/**
	 * Sets the blanking image that appears between transitions.
	 *
	 * @param pathToImage The path pointing to the blanking image to display.  Cannot be null.
	 * @see #getBlankingImage
	 */
	public void setBlankingImage(String pathToImage) {
		vlw.setBlankingImage(pathToImage);
	}


	/**
	 * Sets the blanking image that appears between transitions.
	 *
	 * @param image The blanking image to display.  Cannot be null.
	 * @see #getBlankingImage
	 */
	public void setBlankingImage(Image image) {
		vlw.setBlankingImage(image);
	}


	/**
	 * Gets the blanking image that appears between transitions.
	 *
	 * @return the blanking image.
	 * @see #setBlankingImage
	 */
	public Image getBlankingImage() {
		return vlw.getBlankingImage();
	}




	/**
	 * Sets the address of the unit that images will be sought from.
	 *
	 * @param newHost the address that images will be sought from.
	 */
	public void setHost(String newHost) throws UnknownHostException {

		vlw.setHost(newHost);
	}



	/**
	 * Gets the hostname of the unit this AbstractViewer is pointing at.
	 *
	 *
	 * @return The raw host name of the connection.
	 */
	public String getHost() {
		return vlw.getHost();
	}








	/**
	 * Sets whether or not connection dialogs are shown when a connection
	 * times out.
	 *
	 * @param b Whether or not to show connection dialogs.
	 * @see #isShowConnectionDialog
	 */
	public void setShowConnectionDialog(boolean b) {
		vlw.setShowConnectionDialog(b);
	}




	/**
	 * @return Whether or not the AbstractViewer shows connection dialogs.
	 * @see #setShowConnectionDialog
	 */
	public boolean isShowConnectionDialog() {
		return vlw.isShowConnectionDialog();
	}



	/**
	 * Sets the amount of time that the AbstractViewer will wait for a connection
	 * before treating it as failed.
	 *
	 * @param seconds The connection timeout, in seconds.
	 * @see #setTransmissionTimeout
	 * @see #getConnectionTimeout
	 */
	public void setConnectionTimeout(int seconds) {
		vlw.setConnectionTimeout(seconds);
	}




	/**
	 * Gets the current connection timeout, in seconds.
	 *
	 * @return The current timeout time, in seconds.
	 * @see #setConnectionTimeout
	 * @see #getTransmissionTimeout
	 */
	public int getConnectionTimeout() {
		return vlw.getConnectionTimeout();
	}



	/**
	 * Sets the amount of time that the AbstractViewer will wait for a transmission
	 * before treating it as failed.
	 *
	 * @param seconds The transmission timeout, in seconds.
	 * @see #setConnectionTimeout
	 * @see #getTransmissionTimeout
	 */
	public void setTransmissionTimeout(int seconds) {
		vlw.setTransmissionTimeout(seconds);
	}




	/**
	 * Gets the current transmission timeout, in seconds.
	 *
	 * @return The current timeout time, in seconds.
	 * @see #setTransmissionTimeout
	 * @see #getConnectionTimeout
	 */
	public int getTransmissionTimeout() {
		return vlw.getTransmissionTimeout();
	}



	/**
	 * Adds an HttpConnectionListener to this AbstractViewer.
	 *
	 * @param tl The listener.
	 */
	public void addHttpConnectionListener(HttpConnectionListener tl) {
		vlw.addHttpConnectionListener(tl);
	}



	/**
	 * Removes an HttpConnectionListener from this AbstractViewer.
	 *
	 * @param tl The listener.
	 */
	public void removeHttpConnectionListener(HttpConnectionListener tl) {
		vlw.removeHttpConnectionListener(tl);
	}





	/**
	 * Sets the image that gets displayed when the connection times out.  This is loaded from
	 * a file.
	 *
	 * @param timeoutImageFile The path of the file to load the image from.
	 * @see #getTimeoutImage
	 */
	public void setTimeoutImage(String timeoutImageFile) {
		vlw.setTimeoutImage(timeoutImageFile);
	}


	/**
	 * Sets the image that gets displayed when the connection times out.
	 *
	 * @param timeoutImage The image that gets displayed when a timeout happens.
	 * @see #getTimeoutImage
	 */
	public void setTimeoutImage(Image timeoutImage) {
		vlw.setTimeoutImage(timeoutImage);
	}




	/**
	 * Gets the image that gets displayed when the connection times out.
	 *
	 * @return The timeout image.
	 * @see #setTimeoutImage
	 */
	public Image getTimeoutImage() {
		return vlw.getTimeoutImage();
	}




	/**
	 * Sets whether or not the AbstractViewer selects the active position on mouse over.
	 *
	 * @param b Whether to select or not.
	 * @see #isSelectActivePosition
	 */
	public void setSelectActivePosition(boolean b) {
		vlw.setSelectActivePosition(b);
	}



	/**
	 * Gets whether or not the AbstractViewer selects the active position on mouse over.
	 *
	 * @return Whether to select or not.
	 * @see #setSelectActivePosition
	 */
	public boolean isSelectActivePosition() {
		return vlw.isSelectActivePosition();
	}



	/**
	 * Sets whether or not the AbstractViewer unselects its active position when
	 * the mouse exits.
	 *
	 * @param b Whether to unselect or not
	 * @see #isUnselectActivePosition
	 */
	public void setUnselectActivePosition(boolean b) {
		vlw.setUnselectActivePosition(b);
	}



	/**
	 * Gets whether or not the AbstractViewer unselects its active position when
	 * the mouse exits.
	 *
	 * @return Whether to unselect or not
	 * @see #setUnselectActivePosition
	 */
	public boolean isUnselectActivePosition() {
		return vlw.isUnselectActivePosition();
	}




	/**
	 * Gets the active position.
	 *
	 * @return The active position.
	 * @see #setActivePosition
	 */
	public int getActivePosition() {
		return vlw.getActivePosition();
	}



	/**
	 * Sets the active position.
	 *
	 * @param position The active position.
	 * @see #getActivePosition
	 */
	public void setActivePosition(int position) {
		vlw.setActivePosition(position);
	}








	/**
	 * Sets the active position color, used to mark the active position.
	 *
	 * @param c The active position color.
	 * @see #getActivePositionColor
	 * @see #setSelectActivePosition
	 * @see #setActivePosition
	 */
	public void setActivePositionColor(Color c) {
		vlw.setActivePositionColor(c);
	}




	/**
	 * Gets the active position color, used to mark the active position.
	 *
	 * @return The active position color.
	 * @see #setActivePositionColor
	 */
	public Color getActivePositionColor() {
		return vlw.getActivePositionColor();
	}










	/**
	 * Sets whether or not the videolog will be written to a file.
	 *
	 * @param enabled Whether or not the videolog writer should write to a file.
	 * @see #isRecordVideoLogEnabled
	 */
	public void setRecordVideoLogEnabled(boolean enabled) {
		vlw.setRecordVideoLogEnabled(enabled);
	}




	/**
	 * Not implemented.
	 */
	public void setRecordingDirectory(File dir) {}


	/**
	 * Gets the current directory that the videolog will be written to.
	 *
	 * @return The current destination directory.
	 */
	public File getRecordingDirectory() {
		return vlw.getRecordingDirectory();
	}



	/**
	 * Not implemented.
	 */
	public void setRecordingFileName(String fileName) {}

	/**
	 * Not implemented.
	 */
	public void setLocalTimeFileName() {}

	/**
	 * Not implemented.
	 */
	public void setUTCTimeFileName() {

	}

	/**
	 * Not implemented.
	 */
	public void appendParUTCTimeFileName(String file) {

	}


	/**
	 * @return Whether or not the videolog recording is enabled.
	 * @see #setRecordVideoLogEnabled
	 */
	public boolean isRecordVideoLogEnabled() {
		return vlw.isRecordVideoLogEnabled();
	}




	/**
	 * Sets whether or not the AbstractViewer toggles to a single view
	 * when the user double-clicks the viewer panel.
	 *
	 * @param b Whether or not double-clicking toggles a single view.
	 * @see #isSingleViewToggle
	 * @see #setSpotModeOnDoubleClick
	 */
	public void setSingleViewToggle(boolean b) {
		vlw.setSingleViewToggle(b);
	}



	/**
	 * Gets whether or not the AbstractViewer toggles to a single view
	 * when the user double-clicks the viewer panel.
	 *
	 * @return Whether or not double-clicking toggles a single view.
	 * @see #setSingleViewToggle
	 * @see #setSpotModeOnDoubleClick
	 */
	public boolean isSingleViewToggle() {
		return vlw.isSingleViewToggle();
	}









	/**
	 * Sets whether or not a double-click should cause the AbstractViewer to enter Spot Mode.
	 *
	 * @param b Whether or not double-clicks cause the AbstractViewer to enter Spot Mode
	 * @see #startSpotMode
	 * @see #stopSpotMode
	 * @see #cancelSpotMode
	 * @see #setSingleViewToggle
	 * @see #isSpotModeOnDoubleClick
	 */
	public void setSpotModeOnDoubleClick(boolean b) {
		vlw.setSpotModeOnDoubleClick(b);
	}




	/**
	 * Gets whether or not a double-click should cause the AbstractViewer to enter Spot Mode.
	 *
	 * @return Whether or not double-clicks cause the AbstractViewer to enter Spot Mode
	 * @see #isSingleViewToggle
	 * @see #setSpotModeOnDoubleClick
	 * @see #startSpotMode
	 * @see #stopSpotMode
	 * @see #cancelSpotMode
	 */
	public boolean isSpotModeOnDoubleClick() {
		return vlw.isSpotModeOnDoubleClick();
	}




	/**
	 * Sets the AbstractViewer into Spot Mode on the given position.
	 *
	 * @param position The position to enter spot mode on.
	 * @see #stopSpotMode
	 * @see #cancelSpotMode
	 * @see #setSingleViewToggle
	 */
	public void startSpotMode(int position) {
		vlw.startSpotMode(position);
	}



	/**
	 * Takes the AbstractViewer out of Spot Mode.
	 *
	 * @see #startSpotMode
	 * @see #cancelSpotMode
	 */
	public void stopSpotMode() {
		vlw.stopSpotMode();
	}



	/**
	 * Cancels Spot Mode.
	 *
	 * @see #startSpotMode
	 * @see #stopSpotMode
	 */
	public void cancelSpotMode() {
		vlw.cancelSpotMode();
	}






	/**
	 * Gets all the connections of this AbstractViewer.
	 *
	 * @return All the connections of this AbstractViewer.
	 * @see #getConnections(String,int)
	 * @see #addConnection
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String)
	 * @see #removeAllConnectionsTo(String,int)
	 */
	public ViewerConnection[] getConnections() {
		return vlw.getConnections();
	}




	/**
	 * Gets the connections of this AbstractViewer that meet the criteria given.
	 *
	 * @param host The host of the connections to look for.
	 * @param channel The camera of the connections to look for.
	 * @see #getConnections
	 * @see #addConnection
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String)
	 * @see #removeAllConnectionsTo(String,int)
	 */
	public ViewerConnection[] getConnections(String host, int channel) {
		return vlw.getConnections(host, channel);
	}




	/**
	 * @return The number of connections of this viewer.
	 * @see #getConnections
	 * @see #addConnection
	 * @see #getConnectionAtPosition
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String)
	 * @see #removeAllConnectionsTo(String,int)
	 */
	public int getNumberOfConnections() {
		return vlw.getNumberOfConnections();
	}

	/**
	 * A place holder that does nothing.
	 */
	public void setConnectionGrantor(ConnectionGrantor cg) {
	}

	/**
	 * A place holder that always returns null.
	 */
	public ConnectionGrantor getConnectionGrantor() {
		// The ConnectionGrantor passed to setConnectionGrantor is not stored, so this always
		// returns null.
		return null;
	}


	/**
	 * Adds a connection to this AbstractViewer.
	 *
	 * @param host The host you wish to connect to.
	 * @param channel The video channel to connect to.
	 * @param position The position in the receiver to receive the stream.
	 * @return The newly created connection.
	 * @see #getConnections
	 * @see #getNumberOfConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnections
	 * @see #getConnectionAtPosition
	 */
	public ViewerConnection addConnection(String host, int channel, int position) {
		return vlw.addConnection(host, channel, position);
	}






	/**
	 * Removes the connection at the given position from this AbstractViewer.
	 *
	 * @param position The position to look for a connection at.
	 * @see #getConnections
	 * @see #addConnection
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeAllConnectionsTo(String)
	 * @see #removeAllConnectionsTo(String,int)
	 */
	public void removeConnectionAtPosition(int position) {
		vlw.removeConnectionAtPosition(position);
	}




	/**
	 * Removes all connections that match the given criteria.
	 *
	 * @param host The host of the connections to look for.
	 * @param channel The channel of the connections to look for.
	 * @see #getConnections
	 * @see #addConnection
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String)
	 */
	public void removeAllConnectionsTo(String host, int channel) {
		vlw.removeAllConnectionsTo(host, channel);
	}



	/**
	 * Removes all connections to the given host.
	 *
	 * @param host The host of the connections to look for.
	 * @see #getConnections
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String,int)
	 */
	public void removeAllConnectionsTo(String host) {
		vlw.removeAllConnectionsTo(host);
	}



	/**
	 * Removes all connections.
	 *
	 * @see #getConnections
	 * @see #getConnectionAtPosition
	 * @see #getNumberOfConnections
	 * @see #removeAllConnectionsTo(String,int)
	 * @see #removeConnectionAtPosition
	 * @see #removeAllConnectionsTo(String)
	 */
	public void removeAllConnections() {
		vlw.removeAllConnections();
	}




	/**
	 * Begins a batch of updates.  Call in pairs with endUpdate().
	 *
	 * @see #endUpdate
	 */
	public void beginUpdate() {
		// Nesting and pairing rules are those of the wrapped viewer. Each call here is passed on
		// unchanged.
		vlw.beginUpdate();
	}


	/**
	 * Ends a batch of updates begun with beginUpdate().
	 *
	 * @see #beginUpdate()
	 */
	public void endUpdate() {
		vlw.endUpdate();
	}


	/**
	 * Ends a batch of updates begun with beginUpdate(), choosing whether
	 * to restart.
	 *
	 *
	 * @param update Whether or not to restart at the end of the update.
	 * @see #beginUpdate()
	 * @see #endUpdate()
	 */
	public void endUpdate(boolean update) {
		vlw.endUpdate(update);
	}



	/**
	 * Gets the connection at the given position.
	 *
	 * @param position The position to check.
	 * @return The connection at that position.
	 * @see #getConnections
	 * @see #addConnection
	 * @see #getNumberOfConnections
	 * @see #removeAllConnections
	 * @see #removeConnectionAtPosition
	 */
	public ViewerConnection getConnectionAtPosition(int position) {
		return vlw.getConnectionAtPosition(position);
	}



	/**
	 * Sets the username that login will be attempted with later.
	 *
	 * @param newUsername The username to log in with.
	 */
	public void setUsername(String newUsername) {
		vlw.setUsername(newUsername);

	}


	/**
	 * Gets the username that login will be attempted with.
	 *
	 * @return The current username.
	 */
	public String getUsername() {
		return vlw.getUsername();
	}


	/**
	 * Sets the password that login will be attempted with later.
	 *
	 * @param newPassword The password to log in with.
	 */
	public void setPassword(String newPassword) {
		vlw.setPassword(newPassword);
	}


	/**
	 * Gets the user-set password that login will be attempted with.
	 *
	 * @return The current password.
	 */
	public String getPassword() {
		return vlw.getPassword();
	}


	/**
	 * Tell the AbstractViewer which camera to show.
	 *
	 * @param newCamera The camera number to show.
	 */
	public void setCamera(int newCamera) {
		vlw.setCamera(newCamera);
	}


	/**
	 * Gets the current camera number.
	 *
	 * @return The current camera number.
	 */
	public int getCamera() {
		return vlw.getCamera();
	}






	/**
	 * Sets the resolution.
	 *
	 * @param newRes The resolution to display.
	 */
	public void setResolution(String newRes) {
		vlw.setResolution(newRes);
	}



	/**
	 * Gets the current resolution.
	 *
	 * @return A value representing the resolution.
	 */
	public String getResolution() {
		return vlw.getResolution();
	}



	/**
	 * Sets the live mode resolution.
	 *
	 * @param newRes The resolution to display.
	 */
	public void setLiveResolution(String newRes) {
		vlw.setLiveResolution(newRes);
	}



	/**
	 * Gets the live mode resolution.
	 *
	 * @return A value representing the resolution.
	 */
	public String getLiveResolution() {
		return vlw.getLiveResolution();
	}





	/**
	 * Sets the playback mode resolution.
	 *
	 * @param newRes The resolution to display.
	 */
	public void setPlaybackResolution(String newRes) {
		vlw.setPlaybackResolution(newRes);
	}



	/**
	 * Gets the playback mode resolution.
	 *
	 * @return A value representing the resolution.
	 */
	public String getPlaybackResolution() {
		return vlw.getPlaybackResolution();
	}



	/**
	 * Sets the fast forward multiplier for {@link #fastForward()}.
	 *
	 * @param ffmult The integer fast forward multiplier.
	 */
	public void setFastForwardMultiplier(int ffmult) {
		vlw.setFastForwardMultiplier(ffmult);
	}


	/**
	 * Gets the fast forward multiplier used with fastForward().
	 *
	 * @return The fast forward multiplier used.
	 */
	public int getFastForwardMultiplier() {
		return vlw.getFastForwardMultiplier();
	}







	/**
	 * Tell the AbstractViewer the rate to receive images at.
	 *
	 * @param newRate The rate to receive images at.
	 */
	public void setRate(int newRate) {
		vlw.setRate(newRate);
	}





	/**
	 * Gets the rate that the AbstractViewer is set to receive images at.
	 *
	 * @return The frame rate setting.
	 */
	public int getRate() {
		return vlw.getRate();
	}





	/**
	 * Sets the packet size.
	 *
	 * @param newSize The packet size.
	 */
	public void setPacketSize(int newSize) {
		vlw.setPacketSize(newSize);
	}






	/**
	 * Gets the packet size.
	 *
	 * @return The current packet size.
	 */
	public int getPacketSize() {
		return vlw.getPacketSize();
	}






	/**
	 * Sets the number of buffers to request on connect.
	 *
	 * @param newBuffers The number of buffers to request at connect time.
	 */
	public void setNumberOfBuffers(int newBuffers) {
		vlw.setNumberOfBuffers(newBuffers);
	}



	/**
	 * Gets the number of buffers set to request on connect.
	 *
	 * @return The number of buffers set.
	 */
	public int getNumberOfBuffers() {
		return vlw.getNumberOfBuffers();
	}


	/**
	 * Sets the image format to request.
	 *
	 * @param newFormat The image format.
	 * @see #setStreamFormat
	 * @see #getImageFormat
	 * @see #getStreamFormat
	 */
	public void setImageFormat(String newFormat) {
		vlw.setImageFormat(newFormat);
	}


	/**
	 * Gets the image format that the AbstractViewer is asking for.
	 *
	 * @return The image format.
	 */
	public String getImageFormat() {
		return vlw.getImageFormat();
	}


	/**
	 * Sets the stream format to request.
	 *
	 * @param newFormat The stream format.
	 * @see #setImageFormat
	 * @see #getStreamFormat
	 * @see #getImageFormat
	 */
	public void setStreamFormat(String newFormat) {
		vlw.setStreamFormat(newFormat);
	}


	/**
	 * Gets the stream format that the images will be received in.
	 *
	 * @return The stream format.
	 */
	public String getStreamFormat() {
		return vlw.getStreamFormat();
	}









	/**
	 * Sets the camera mask (the cameras to receive from a
	 * multiplexer stream).
	 *
	 * @param newSeq the bitmask representing the viewed video channels.
	 * @param newRows The number of rows in the MultiCam layout.
	 * @param newColumns The number of columns in the MultiCam layout.
	 *
	 * @see #getCameraMask
	 * @see #getNumberOfCamerasInMask
	 */
	public void setCameraMask(long newSeq, int newRows, int newColumns) {
		vlw.setCameraMask(newSeq, newRows, newColumns);
	}




	/**
	 * Sets the camera mask (the cameras to receive from a
	 * multiplexer stream).
	 *
	 * @param newSeq the bitmask representing the viewed video channels.
	 * @see #setCameraMask(long,int,int)
	 * @see #getCameraMask
	 * @see #getNumberOfCamerasInMask
	 */
	public void setCameraMask(long newSeq) {
		vlw.setCameraMask(newSeq);
	}




	/**
	 * Gets the current camera mask.
	 *
	 * @return A long representing the cameras viewed.
	 * @see #getNumberOfCamerasInMask
	 */
	public long getCameraMask() {
		return vlw.getCameraMask();
	}


	/**
	 * Gets the number of cameras set.
	 *
	 * @return The number of cameras set.
	 * @see #getCameraMask
	 */
	public int getNumberOfCamerasInMask() {
		return vlw.getNumberOfCamerasInMask();
	}








	/**
	 * Sets the layout plugin.
	 *
	 * @param vl The layout plugin that will handle the layout.
	 * @see #getLayoutPlugin
	 */
	public void setLayoutPlugin(LayoutPlugin vl) {
		vlw.setLayoutPlugin(vl);
	}



	/**
	 * Gets the layout plugin.
	 *
	 * @return The layout plugin.
	 * @see #setLayoutPlugin
	 */
	public LayoutPlugin getLayoutPlugin() {
		return vlw.getLayoutPlugin();
	}


	/**
	 * Sets the default layout plugin.
	 *
	 * @param lp The default LayoutPlugin.
	 */
	public void setDefaultLayoutPlugin(LayoutPlugin lp) {
		vlw.setDefaultLayoutPlugin(lp);
	}


	/**
	 * Gets the default layout plugin.
	 *
	 * @return The default LayoutPlugin.
	 */
	public LayoutPlugin getDefaultLayoutPlugin() {
		return vlw.getDefaultLayoutPlugin();
	}


	/**
	 * Allocates the requested number of ViewerPanels.
	 *
	 * @param numberOfViewerPanels the number of new ViewerPanels to create.
	 * @return An array acting as a handle to the panels created.
	 * @see #getViewerPanelAtPosition
	 * @see #getNumberOfViewerPanels
	 */
	public ViewerPanel[] allocateViewerPanels(int numberOfViewerPanels) {
		return vlw.allocateViewerPanels(numberOfViewerPanels);
	}



	/**
	 * Gets the number of ViewerPanels attached to this AbstractViewer.
	 *
	 * @return The number of ViewerPanel's attached.
	 * @see #allocateViewerPanels
	 * @see #getViewerPanelAtPosition
	 */
	public int getNumberOfViewerPanels() {
		return vlw.getNumberOfViewerPanels();
	}


	/**
	 * Gets the ViewerPanel at the given position.
	 *
	 * @param p The position.
	 * @return The ViewerPanel at that position.
	 * @see #allocateViewerPanels
	 * @see #getNumberOfViewerPanels
	 */
	public ViewerPanel getViewerPanelAtPosition(int p) {
		return vlw.getViewerPanelAtPosition(p);
	}




	/**
	 * Sets MultiCamMode.  Same as {@link #setCameraMask(long,int,int)}.
	 *
	 * @param newSeq the bitmask representing the viewed video channels.
	 * @param newRows The number of rows in the MultiCam layout.
	 * @param newColumns The number of columns in the MultiCam layout.
	 * @see #setLayoutPlugin
	 * @see #getLayoutPlugin
	 * @see #setCameraMask(long,int,int)
	 * @see #getCameraMask
	 * @see #setCameraMask(long)
	 */
	public void setMultiCamMode(long newSeq, int newRows, int newColumns) {
		// Same call as setCameraMask(long,int,int). Both names stay in place for the ViewerControl
		// interface.
		vlw.setCameraMask(newSeq, newRows, newColumns);
	}






	/**
	 * Sets the horizontal gap to use for MultiCam operations.
	 *
	 * @param gap The horizontal gap to use for MultiCam operations.
	 */
	public final void setHorizontalGap(int gap) {
		vlw.setHorizontalGap(gap);
	}






	/**
	 * Gets the horizontal gap to use for MultiCam operations.
	 *
	 */
	public final int getHorizontalGap() {
		return vlw.getHorizontalGap();
	}







	/**
	 * Sets the vertical gap to use for MultiCam operations.
	 *
	 * @param gap The vertical gap to use for MultiCam operations.
	 */
	public final void setVerticalGap(int gap) {
		vlw.setVerticalGap(gap);
	}






	/**
	 * Gets the vertical gap to use for MultiCam operations.
	 *
	 */
	public final int getVerticalGap() {
		return vlw.getVerticalGap();
	}




	/**
	 * Sets the audio channel to receive from.
	 *
	 * @param newChannel The audio channel.
	 */
	public void setAudioChannel(int newChannel) {
		vlw.setAudioChannel(newChannel);
	}



	/**
	 * Gets the audio channel that the AbstractViewer is set to receive from.
	 *
	 * @return The audio channel.
	 */
	public int getAudioChannel() {
		return vlw.getAudioChannel();
	}


	/**
	 * Sets the audio mode
	 *
	 * @param audmode the mode to set
	 */
	public void setAudioMode(String audmode) {
		vlw.setAudioMode(audmode);
	}


	/**
	 * Gets the audio mode currently set
	 *
	 * @return the current AudioMode
	 */
	public String getAudioMode() {
		return vlw.getAudioMode();
	}



	/**
	 * Gets the number of samples per second
	 * returned from the audio system.
	 *
	 * @return The number of samples per second from this AbstractViewer's host.
	 */
	public int getAudioRecordSampleRate() {
		return vlw.getAudioRecordSampleRate();
	}


	/**
	 * Gets the number of audio channels that the audio system has.
	 *
	 * @return The number of audio channels that this AbstractViewer's host has.
	 */
	public int getNumberOfAudioChannels() {
		return vlw.getNumberOfAudioChannels();
	}



	/**
	 * Gets the available relays bit mask.
	 *
	 * @return The available relays bit mask.
	 * @see #setRelayClosed
	 * @see #getClosedRelayBitmask
	 */
	public long getAvailableRelayBitmask() {
		return vlw.getAvailableRelayBitmask();
	}




	/**
	 * Gets the current state of the relays.
	 *
	 * @return The relay bitmask.
	 * @see #setRelayClosed
	 * @see #setRelayOpen
	 * @see #getAvailableRelayBitmask
	 */
	public long getClosedRelayBitmask() {
		return vlw.getClosedRelayBitmask();
	}



	/**
	 * Closes the specified relay.
	 *
	 * @param relay The relay number to close.
	 * @see #setRelayOpen
	 * @see #getClosedRelayBitmask
	 * @see #getAvailableRelayBitmask
	 */
	public void setRelayClosed(int relay) {
		vlw.setRelayClosed(relay);
	}



	/**
	 * Opens the specified relay.
	 *
	 * @param relay The relay number to open.
	 * @see #setRelayClosed
	 * @see #getClosedRelayBitmask
	 * @see #getAvailableRelayBitmask
	 */
	public void setRelayOpen(int relay) {
		vlw.setRelayOpen(relay);
	}






	/**
	 * Sets whether or not the viewer will attempt to maintain camera aspect ratios.
	 *
	 * @param newMaintain Whether or not to maintain the aspect ratio.
	 *
	 * @see #isMaintainAspectRatio
	 */
	public void setMaintainAspectRatio(boolean newMaintain) {
		vlw.setMaintainAspectRatio(newMaintain);
	}



	/**
	 * Gets whether or not the viewer will attempt to maintain camera aspect ratios.
	 *
	 * @return Whether or not to maintain the aspect ratio.
	 * @see #setMaintainAspectRatio
	 */
	public boolean isMaintainAspectRatio() {
		return vlw.isMaintainAspectRatio();
	}







	/**
	 * Sets the default aspect ratio - that is, the aspect ratio used if no
	 * ratio can be found explicitly.
	 *
	 * @param newAspectRatio The default aspect ratio.
	 * @see #getDefaultAspectRatio()
	 */
	public void setDefaultAspectRatio(Dimension newAspectRatio) {
		vlw.setDefaultAspectRatio(newAspectRatio);
	}





	/**
	 * Gets the default aspect ratio - that is, the aspect ratio used if no
	 * ratio can be found explicitly.
	 *
	 * @return The default aspect ratio.
	 * @see #setDefaultAspectRatio
	 */
	public Dimension getDefaultAspectRatio() {
		return vlw.getDefaultAspectRatio();
	}







	/**
	 * Sets whether or not titles are visible over the images.
	 *
	 * @param visible Whether or not titles are visible over the images.
	 */
	public void setTitlesAreVisible(boolean visible) {
		vlw.setTitlesAreVisible(visible);
	}




	/**
	 * Gets whether or not titles are visible over the images.
	 *
	 * @return Whether or not titles are visible over the images.
	 * @see #setTitlesAreVisible
	 */
	public boolean isTitlesAreVisible() {
		return vlw.isTitlesAreVisible();
	}







	/**
	 * Sets whether or not titles include system names.
	 *
	 * @param visible If false, exclude the system name from the text.
	 */
	public void setTitlesIncludeSystemName(boolean visible) {
		vlw.setTitlesIncludeSystemName(visible);
	}




	/**
	 * Gets whether or not titles include the system name.
	 *
	 * @return If false, the system name is excluded from the text.
	 * @see #setTitlesIncludeSystemName
	 */
	public boolean isTitlesIncludeSystemName() {
		return vlw.isTitlesIncludeSystemName();
	}










	/**
	 * Sets whether or not titles include camera numbers.
	 *
	 * @param visible If false, exclude the camera number from the text.
	 */
	public void setTitlesIncludeCameraNumber(boolean visible) {
		vlw.setTitlesIncludeCameraNumber(visible);
	}





	/**
	 * Gets whether or not titles include camera numbers.
	 *
	 * @return If true, the camera number is included in the text.
	 * @see #setTitlesIncludeCameraNumber
	 */
	public boolean isTitlesIncludeCameraNumber() {
		return vlw.isTitlesIncludeCameraNumber();
	}









	/**
	 * Sets whether or not titles include camera names.
	 *
	 * @param visible If false, exclude the camera name from the text.
	 * @see #setTitlesIncludeCameraNumber
	 * @see #setTitlesIncludeDate
	 * @see #setTitlesIncludeTime
	 */
	public void setTitlesIncludeCameraName(boolean visible) {
		vlw.setTitlesIncludeCameraName(visible);
	}




	/**
	 * Gets whether or not titles include camera names.
	 *
	 * @return If true, the camera name is included in the text.
	 * @see #setTitlesIncludeCameraName
	 */
	public boolean isTitlesIncludeCameraName() {
		return vlw.isTitlesIncludeCameraName();
	}










	/**
	 * Sets whether or not titles include the date.
	 *
	 * @param visible If false, exclude the date from the text.
	 */
	public void setTitlesIncludeDate(boolean visible) {
		vlw.setTitlesIncludeDate(visible);
	}




	/**
	 * Gets whether or not titles include the date.
	 *
	 * @return If false, the date is excluded from the text.
	 * @see #setTitlesIncludeDate
	 */
	public boolean isTitlesIncludeDate() {
		return vlw.isTitlesIncludeDate();
	}










	/**
	 * Sets whether or not titles include the time.
	 *
	 * @param visible If false, exclude the time from the text.
	 */
	public void setTitlesIncludeTime(boolean visible) {
		vlw.setTitlesIncludeTime(visible);
	}





	/**
	 * Gets whether or not titles include the time.
	 *
	 * @return If false, the time is excluded from the text.
	 * @see #setTitlesIncludeTime
	 */
	public boolean isTitlesIncludeTime() {
		return vlw.isTitlesIncludeTime();
	}










	/**
	 * Sets whether to use 24- or 12-hour time format in titles.
	 *
	 * @param newTimeFormat Whether or not to use 24-hour time format in camera titles.
	 * @see #isTitlesUse24HourFormat
	 */
	public void setTitlesUse24HourFormat(boolean newTimeFormat) {
		vlw.setTitlesUse24HourFormat(newTimeFormat);
	}






	/**
	 * Gets whether titles use 24- or 12-hour time format.
	 *
	 * @return Whether or not to use 24-hour time format in camera titles.
	 * @see #setTitlesUse24HourFormat(boolean)
	 */
	public boolean isTitlesUse24HourFormat() {
		return vlw.isTitlesUse24HourFormat();
	}









	/**
	 * Sets whether titles use a GMT offset.
	 *
	 * @param useGMTOffset Whether to use a GMT offset in titles.
	 * @see #isTitlesUseGMTOffset
	 */
	public void setTitlesUseGMTOffset(boolean useGMTOffset) {
		vlw.setTitlesUseGMTOffset(useGMTOffset);
	}



	/**
	 * Gets whether titles use a GMT offset.
	 *
	 * @return Whether to use a GMT offset in titles.
	 * @see #setTitlesUseGMTOffset(boolean)
	 */
	public boolean isTitlesUseGMTOffset() {
		return vlw.isTitlesUseGMTOffset();
	}











	/**
	 * Sets the position of the titles bar.
	 *
	 * @param newPosition The position of the titles bar.
	 * @see #getTitlePosition
	 */
	public void setTitlePosition(int newPosition) {
		vlw.setTitlePosition(newPosition);
	}




	/**
	 * Gets the position of the titles bar.
	 *
	 * @return The position of the titles bar.
	 * @see #setTitlePosition
	 */
	public int getTitlePosition() {
		return vlw.getTitlePosition();
	}





	/**
	 * Sets an integer representing the alignment of the title.
	 *
	 * @param newAlign The alignment.
	 * @see #getTitleAlignment
	 */
	public void setTitleAlignment(int newAlign) {
		vlw.setTitleAlignment(newAlign);
	}




	/**
	 * Gets an integer representing the alignment of the title.
	 *
	 * @return The alignment.
	 * @see #setTitleAlignment
	 */
	public int getTitleAlignment() {
		return vlw.getTitleAlignment();
	}






	/**
	 * Sets whether or not the AbstractViewer converts images to monochrome.
	 *
	 * @param mono Whether or not to convert to monochrome.
	 */
	public void setConvertToMono(boolean mono) {
		vlw.setConvertToMono(mono);
	}




	/**
	 * Gets whether or not the AbstractViewer converts images to monochrome.
	 *
	 * @return Whether or not images are converted to monochrome.
	 */
	public boolean isConvertToMono() {
		return vlw.isConvertToMono();
	}






	/**
	 * Sets whether or not VMD zones that are on
	 * will be drawn over the image on the screen.
	 *
	 * @param b Whether or not VMD zones on are drawn
	 * over the image on the screen.
	 * @see #isDrawActiveVMDZones
	 */
	public void setDrawActiveVMDZones(boolean b) {
		vlw.setDrawActiveVMDZones(b);
	}




	/**
	 * Gets whether or not VMD zones that are on
	 * will be drawn over the image on the screen.
	 *
	 * @return Whether or not VMD zones on are drawn
	 * over the image on the screen.
	 * @see #setDrawActiveVMDZones
	 */
	public boolean isDrawActiveVMDZones() {
		return vlw.isDrawActiveVMDZones();
	}








	/**
	 * Sets the color of the active VMD zone color.
	 *
	 * @param c The color of VMD zones that are on.
	 * @see #getActiveVMDZoneColor
	 * @see #setDrawActiveVMDZones
	 * @see #isDrawActiveVMDZones
	 */
	public void setActiveVMDZoneColor(Color c) {
		vlw.setActiveVMDZoneColor(c);
	}




	/**
	 * Gets the color of the active VMD zone color.
	 *
	 * @return The color of VMD zones that are on.
	 * @see #setActiveVMDZoneColor
	 * @see #setDrawActiveVMDZones
	 * @see #isDrawActiveVMDZones
	 */
	public Color getActiveVMDZoneColor() {
		return vlw.getActiveVMDZoneColor();
	}






	/**
	 * Sets the video resolution that the VMD settings are output in.
	 * These settings are used to scale the VMD zone data so that
	 * it is drawn at the correct place on the screen.
	 *
	 * @param resolution The resolution that VMD zones are defined with.
	 * @see #getVMDResolution
	 */
	public void setVMDResolution(Dimension resolution) {
		vlw.setVMDResolution(resolution);
	}






	/**
	 * Gets the video resolution that the VMD settings are output in.
	 *
	 * @return The resolution that VMD zones are defined with.
	 * @see #setVMDResolution
	 */
	public Dimension getVMDResolution() {
		return vlw.getVMDResolution();
	}









	/**
	* Sets whether the various VSD overlays should be rendered onto the image.
	*
	* @param b - true to display overlays if they exist, otherwise false.
	* @see #isDrawVSDOverlay
	*/
	public void setDrawVSDOverlay(boolean b) {
		vlw.setDrawVSDOverlay(b);
	}







	/**
	* Gets whether the various VSD overlays are currently being rendered onto the image if they exist.
	*
	* @return Whether VSD overlays are rendered or not.
	* @see #setDrawVSDOverlay
	*/
	public boolean isDrawVSDOverlay() {
		return vlw.isDrawVSDOverlay();
	}








	/**
	 * Gets the current state of the AbstractViewer.
	 *
	 * @return The current state.
	 */
	public String getState() {
		return vlw.getState();
	}



	/**
	 * Gets the list of cameras present.
	 *
	 * @return The list of cameras.
	 */
	public Camera[] getCameras() {
		return vlw.getCameras();
	}




	/**
	 * Gets the list of cameras present at the given host.
	 *
	 * @param hostName The host to get camera data from.
	 * @see #refreshCameras
	 * @see #getCameras()
	 */
	public Camera[] getCameras(String hostName) {
		return vlw.getCameras(hostName);
	}


	/**
	 * Gets the current julian time.
	 *
	 * @return The current julian time.
	 */
	public int getCurrentJulianTime() {
		return vlw.getCurrentJulianTime();
	}




	/**
	 * Refreshes the list of cameras.
	 *
	 * @see #getCameras()
	 * @see #getCameras(String)
	 */
	public void refreshCameras() {
		vlw.refreshCameras();
	}




	/**
	 * Disconnects the AbstractViewer.
	 */
	public void disconnect() {
		vlw.disconnect();

	}


	/**
	 * Restarts the AbstractViewer.
	 *
	 * @see #disconnect
	 */
	public void restart() {
		vlw.restart();
	}


	/**
	 * Sets the AbstractViewer into idle mode.
	 */
	public void idle() {
		vlw.idle();

	}

	/**
	 * Sets the AbstractViewer into live mode.
	 */
	public void live() {
		vlw.live();

	}


	/**
	 * Sets whether or not we are playing back.
	 *
	 * @param mode Whether or not we are playing back.
	 * @see #getPlayMode
	 */
	public void setPlayMode(boolean mode) {
		vlw.setPlayMode(mode);

	}


	/**
	 * Gets whether or not we are playing back.
	 *
	 * @return Whether or not we are playing back.
	 * @see #setPlayMode
	 */
	public boolean getPlayMode() {
		return vlw.getPlayMode();

	}


	/**
	 * Starts playback.
	 */
	public void play() {
		vlw.play();

	}


	/**
	 * Pauses the playback.
	 */
	public void pause() {
		vlw.pause();

	}


	/**
	 * Stops the playback.
	 */
	public void stop() {
		vlw.stop();

	}



	/**
	 * Rewinds the playback.
	 *
	 * @see #setFastForwardMultiplier
	 */
	public void rewind() {
		vlw.rewind();

	}

	/**
	 * Fast-forwards the playback using the fast forward multiplier.
	 *
	 * @see #setFastForwardMultiplier
	 */
	public void fastForward() {
		vlw.fastForward();

	}


	/**
	 * Steps the playback backward.
	 */
	public void stepBackward() {
		vlw.stepBackward();

	}

	/**
	 * Steps the playback forward.
	 */
	public void stepForward() {
		vlw.stepForward();

	}


	/**
	 * Tells this AbstractViewer to set the time to a particular julian time.
	 *
	 * @param time The requested julian time.
	 */
	public void setJulianTime(int time) {
		vlw.setJulianTime(time);

	}


	/**
	 * Tells this AbstractViewer to set the time to a particular julian time, using
	 * the user's local time as reference.
	 *
	 * @param time The requested julian time (local).
	 */
	public void setLocalJulianTime(int time) {
		vlw.setLocalJulianTime(time);
	}

	/**
	 * Tells this AbstractViewer to set the duration.
	 *
	 * @param seconds The length of the duration in seconds.
	 */
	public void setDuration(int seconds) {
		vlw.setDuration(seconds);

	}


	/**
	 * Sets the alarm event to show.
	 *
	 * @param newEvent The Event that holds the alarm data we use.
	 */
	public void setAlarmEvent(EventDBEvent newEvent) {
		vlw.setAlarmEvent(newEvent);

	}


	/**
	 * Sets a suffix that is added to image requests.
	 *
	 * @param suffix The image request suffix.
	 */
	public void setImageRequestSuffix(String suffix) {
		vlw.setImageRequestSuffix(suffix);

	}


	/**
	 * Gets the image request suffix set with {@link #setImageRequestSuffix setImageRequestSuffix}.
	 *
	 * @return The image request suffix.
	 */
	public String getImageRequestSuffix() {
		return vlw.getImageRequestSuffix();
	}


	/**
	 * Adds a CommentListener to the listener list.
	 *
	 * @param cl The CommentListener.
	 */
	public void addCommentListener(CommentListener cl) {
		vlw.addCommentListener(cl);
	}


	/**
	 * Removes a CommentListener from the listener list.
	 *
	 * @param cl The CommentListener.
	 */
	public void removeCommentListener(CommentListener cl) {
		vlw.removeCommentListener(cl);
	}



	/**
	 * Adds a ConnectionListener to the listener list.
	 *
	 * @param cl The ConnectionListener.
	 */
	public void addConnectionListener(ConnectionListener cl) {
		vlw.addConnectionListener(cl);
	}


	/**
	 * Removes a ConnectionListener from the listener list.
	 *
	 * @param cl The ConnectionListener.
	 */
	public void removeConnectionListener(ConnectionListener cl) {
		vlw.removeConnectionListener(cl);
	}







	/**
	 * Adds the listener to the wrapped viewer.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Property change listeners are registered on the wrapped viewer, so they see its property
		// changes rather than those of this panel.
		vlw.addPropertyChangeListener(listener);
	}

	/**
	 * Removes the listener from the wrapped viewer.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		vlw.removePropertyChangeListener(listener);
	}



	/**
	 * Adds the listener to the wrapped viewer.
	 */
	public void addMouseListener(MouseListener l) {
		// Mouse listeners go on the wrapped viewer because it covers this panel and receives the
		// mouse events.
		vlw.addMouseListener(l);
	}

	/**
	 * Removes the listener from the wrapped viewer.
	 */
	public void removeMouseListener(MouseListener l) {
		vlw.removeMouseListener(l);
	}



	/**
	 * Skips the default update, which clears the background before painting. Drawing the finished
	 * buffer straight over the old frame avoids flicker.
	 */
	public void update(Graphics g) {
		paint(g);
	}


	/**
	 * The Panel superclass constructor can call this before the constructor body has assigned vlw,
	 * so the null check is needed. The font is stored on both components so getFont reports the
	 * same value either way.
	 */
	public void setFont(Font f) {
		if (vlw != null) {
			vlw.setFont(f);
		}

		super.setFont(f);
	}


	/**
	 * Falls back to the panel's own font while vlw is still null during construction.
	 */
	public Font getFont() {
		if (vlw != null) {
			return vlw.getFont();
		}

		return super.getFont();
	}






	/**
	 * Paints through an off-screen buffer, which is recreated when the size changes.
	 */
	public void paint(Graphics g) {

		// The buffer is rebuilt on the first paint and whenever the panel size changes. For
		// example, a resize from 320x240 to 640x480 gives a new 640x480 image, and the old one is
		// no longer used.
		if ( (buffer == null) || (!bufferSize.equals(getSize()))) {
			bufferSize = getSize();
			createBuffer();
		}

		// The child viewer is painted into the off-screen image, not onto the screen.
		super.paint(buffer.getGraphics());

		// The complete frame is copied to the screen in one operation, so partial drawing is never
		// seen.
		g.drawImage(buffer, 0, 0, this);
	}






	/**
	 * Queries the current host using the given cgi.
	 *
	 * @param cgi The absolute CGI.
	 * @param requester The listener that receives the reply.
	 * @return The result of the query.
	 */
	public boolean doHttpQuery(String cgi, HttpQueryListener requester) {
		return vlw.doHttpQuery(cgi, requester);
	}



	/**
	 * Creates an HTTP connection for the given CGI.
	 *
	 * @param cgi The CGI to connect to.
	 * @return A connection corresponding to the given CGI.
	 * @see #doHttpQuery(String,HttpQueryListener)
	 */
	public HttpURLConnection makeHttpConnection(String cgi) {
		return vlw.makeHttpConnection(cgi);
	}



	/**
	 * Creates an HTTP connection for the given CGI at the given host.
	 *
	 * @param proxy The host to connect to.
	 * @param cgi The CGI to connect to.
	 * @return A connection corresponding to the given CGI at the given host.
	 * @see #doHttpQuery(String,HttpQueryListener)
	 */
	public HttpURLConnection makeHttpConnection(String proxy, String cgi) {
		return vlw.makeHttpConnection(proxy, cgi);
	}



	/**
	 * Gets event database entries.
	 *
	 * @param startTime The time at which to start.
	 * @param listLength The number of events to read.
	 * @return An array of EventDBEvents.
	 */
	public EventDBEvent[] getEventDBEntries(int startTime, int listLength) {
		return vlw.getEventDBEntries(startTime, listLength);
	}



	/**
	 * Gets event database entries matching the given query parameters.
	 *
	 * @param params The query parameters.
	 * @return An array of EventDBEvents.
	 */
	public EventDBEvent[] getEventDBEntries(EventQueryParams params) {
		return vlw.getEventDBEntries(params);
	}


	/**
	 * Forwards the event to the wrapped viewer.
	 *
	 * @param e The event.
	 */
	public void processEvent(AWTEvent e) {
		// Events are handed straight to the wrapped viewer and are not processed by this panel.
		vlw.processEvent(e);
	}










	/**
	 * Helper method to create the off-screen buffer with the image factory
	 * method found in initCommon.
	 */
	private void createBuffer() {

		// Method.invoke takes Object arguments, so the width and height are boxed to match the
		// (int, int) signature found in initCommon.
		Object[] args = { new Integer(bufferSize.width), new Integer(bufferSize.height) };
		try {

			// Runs createVolatileImage or createImage, whichever initCommon kept, on this
			// component at the current buffer size.
			buffer = (Image)realCreateImage.invoke(this, args);

		} catch (Exception e) {

			// A failure is only logged at debug level, and buffer keeps its previous value.
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug(e.getMessage());
			}
		}
	}



	/**
	 * Gets the time of the last downloaded image as a string.
	 *
	 * @see #getLastImageTimeAsJulian
	 * @return The time of the last image.
	 */
	public String getLastImageTimeAsString() {
		return vlw.getLastImageTimeAsString();
	}




	/**
	 * Gets the time of the last downloaded image as a julian date.
	 *
	 * @see #getLastImageTimeAsString
	 * @return The time of the last image in julian format.
	 */
	public int getLastImageTimeAsJulian() {
		return vlw.getLastImageTimeAsJulian();
	}


	/**
	 * Saves settings to a file.  Can be read later with {@link #loadFrom loadFrom}
	 *
	 * @param f The file to save to.
	 * @throws IOException if an error happens trying to save to the file.
	 * @see #loadFrom
	 */
	public void saveTo(File f) throws IOException {
		vlw.saveTo(f);
	}



	/**
	 * Loads settings from a file and applies them to this AbstractViewer.
	 *
	 * @param f The file to load from.
	 * @throws IOException if an error happens trying to load from the file.
	 * @see #saveTo
	 */
	public void loadFrom(File f) throws IOException {
		vlw.loadFrom(f);
	}

	/**
	 * Checks to see if this viewer is currently connected to multiple sites.
	 *
	 * @return Whether or not the viewer is connected to more than one site.
	 */
	public boolean isConnectedToMultipleSites() {
		return vlw.isConnectedToMultipleSites();
	}


	/**
	 * Sets the path to the site database.
	 *
	 * @param dir The path of the site database.
	 */
	public void setSiteDatabasePath(File dir) {
		// The site database path is passed to the wrapped viewer's setDatabasePath.
		vlw.setDatabasePath(dir);
	}


	/**
	 * Sets whether or not the alarm still mode is on.
	 *
	 * @param alarmStillMode Whether or not the alarm still mode is on.
	 * @see #isAlarmStillMode
	 */
	public void setAlarmStillMode(boolean alarmStillMode) {
		vlw.setAlarmStillMode(alarmStillMode);
	}


	/**
	 * Gets whether or not the alarm still mode is on.
	 *
	 * @return Whether or not the alarm still mode is on.
	 * @see #setAlarmStillMode
	 */
	public boolean isAlarmStillMode() {
		return vlw.isAlarmStillMode();
	}


}
