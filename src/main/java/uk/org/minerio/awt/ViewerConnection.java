/*
 * Value object that pairs an ImageSource with the viewer position it is shown in, plus a
 * per-instance replay id. Host, address, protocol, port and camera queries all delegate to the
 * image source. Instances are built only through createConnection, since the constructor is
 * private.
 */
package uk.org.minerio.awt;

import fj.F;
import fj.data.Option;

import java.net.InetAddress;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

import uk.org.minerio.annotations.DeleteAfter;
import uk.org.minerio.annotations.ReplacedBy;
import uk.org.minerio.control.Host;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.control.ImageSource;
import uk.org.minerio.swing.Protocol;

/**
 * An image source together with the viewer position it is shown in.
 */
public final class ViewerConnection {
	
	public final ImageSource imageSource;
	public final int position;
	
	/** Function returning the camera number of a connection. */
	public static final F<ViewerConnection,Integer> getCamera = new F<ViewerConnection,Integer>() { public Integer f(final ViewerConnection viewerConnection) { return viewerConnection.getCamera(); }};
	/**
	 * Chosen at construction and never changed, so two connections to the same camera and position
	 * still have different ids.
	 */
	private final int replayId;
	
	private ViewerConnection(ImageSource imageSource, int position) {
		this.imageSource = imageSource;
		this.position = position;
		// A random id, so that each connection gets its own replay stream.
		this.replayId = Math.abs(new Random().nextInt());
	}
	
	@NotNull
	public static ViewerConnection createConnection(ImageSource imageSource, int position) {
		return new ViewerConnection(imageSource, position);
	}
	
	@Deprecated @DeleteAfter("2013-05-01") @ReplacedBy("getInetAddressIfKnown")
	public InetAddress getInetAddress() {
		return imageSource.getInetAddress();
	}
	
	public Option<InetAddress> getInetAddressIfKnown() {
		return imageSource.getInetAddressIfKnown();
	}
	
	public Host getHost() {
		return imageSource.getHost();
	}

	public String getHostAsString() {
		// Formats with the Hosts.toString function, whereas toString() below relies on Host's own
		// toString.
		return Hosts.toString.f(getHost());
	}

	public Protocol getProtocol() {
		return imageSource.getProtocol();
	}

	public int getPort() {
		return imageSource.getPort();
	}

	public int getCamera() {
		return imageSource.getCamera();
	}

	public int getPosition() {
		return position;
	}
	
	@Override
	public String toString() {
		// Joins host, camera, position and protocol with commas; because the left operand is
		// already a String, ',' is appended as a character rather than added to the camera number.
		return getHost() + "," + getCamera() + ',' + position + ',' + getProtocol();
	}

	public int getReplayId() {
		return replayId;
	}
}
