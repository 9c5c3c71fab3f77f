package uk.org.minerio.control;

import uk.org.minerio.swing.Protocol;

/**
 * A data structure representing a request for a connection to a host.
 */
public class ConnectionRequest {

  private final Host _host;
  private final Protocol _protocol;
  private final int _replayId;
  /**
   * Starts empty with a count of zero; only addCamera changes both, and it keeps them in step.
   */
  private CameraMask _sequence = new CameraMask();
  private int _cameras = 0;
  private int _audio = 0;
  private long _audmask = 0L;

  /**
   * Construct a ConnectionRequest for a host.
   *
   * @param host     destination
   * @param protocol protocol used to convey data
   * @param replayId replay ID
   */
  public ConnectionRequest(Host host, Protocol protocol, int replayId) {
    _host = host;
    _protocol = protocol;
    _replayId = replayId;
  }

  /**
   * Returns the destination Host for this request.
   *
   * @return destination host
   */
  public Host getHost() {
    return _host;
  }

  /**
   * The mask of cameras requested from the host for this connection. In order
   * to determine how many cameras are represented within this mask, see the
   * {@link #getCameraCount()} method.
   *
   * @return sequence mask
   */
  public CameraMask getSequence() {
    return _sequence;
  }

  /**
   * Sets the audio setting associated with this request.
   *
   * @param audio audio mode
   */
  public void setAudio(int audio) {
    _audio = audio;
  }

  public int getAudio() {
    return _audio;
  }

  /**
   * Sets the selected audio mask for this request.
   */
  public void setAudmask(long audmask) {
    _audmask = audmask;
  }

  /**
   * @see #setAudmask(long)
   */
  public long getAudmask() {
    return _audmask;
  }

  /**
   * Adds a camera to be requested from the host.
   *
   * @param camera which camera; 1-based
   */
  public void addCamera(int camera) {
    // The result of set is assigned back, so the mask in use is whatever set returns, not
    // necessarily the original object.
    _sequence = _sequence.set(camera);
    // The count goes up on every call, even when the camera was already in the mask, so adding
    // camera 3 twice leaves one set bit but a count of 2.
    _cameras++;
  }

  /**
   * Returns the number of cameras represented within this request.
   *
   * @return camera count
   */
  public int getCameraCount() {
    return _cameras;
  }

  /**
   * Returns a representative camera for this request.
   * <p>
   * If the request has several cameras, this will return only the lowest
   * numbered one.
   *
   * @return first camera found within the given mask; defaults to 1 if the mask
   *         doesn't indicate any cameras
   */
  public int getCamera() {
    // Scans camera numbers 1 to length() in order, so the lowest set camera wins; a mask with
    // nothing set falls through to camera 1 rather than 0, so callers always get a usable 1-based
    // number.
    for (int c = 0; c < _sequence.length(); c++) {
      if (_sequence.get(c + 1)) {
        return c + 1;
      }
    }
    return 1;
  }

  /**
   * Gets the protocol used to communicate with the host, which determines how
   * such data is formatted.
   *
   * @return the protocol used to communicate with the host
   */
  public Protocol getProtocol() {
    return _protocol;
  }

  /**
   * Gets the ID which can determine which physical AV output on the
   * (compatible) decoder to use for MJPEG replay.
   *
   * @return the replay ID
   */
  public int getReplayId() {
    return _replayId;
  }
}
