package uk.org.minerio.swing;

/**
 * The reason the viewer couldn't connect to the requested camera
 */
public enum NoConnection
{
    /**
     * The viewer refused the camera because the connection limit was reached.
     */
    TOO_MANY_CONNECTIONS,
    CONNECTION_CANCELLED
}
