/*
 * A transfer session: connect, list requested files with their sizes into a DownloadUpdateManager,
 * open a stream per file, finish each transfer, then log out and disconnect; DownloadProtocol's
 * constants implement it.
 */
package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import uk.org.minerio.event.DownloadUpdateManager;
import uk.org.minerio.swing.Protocol;

public interface Downloader {
    boolean connect(Protocol protocol, String host) throws SocketException, IOException;
    boolean isConnected();
    void logout() throws IOException;
    void disconnect() throws IOException;
    void list(String[] vidFiles, DownloadUpdateManager dum) throws IOException;
    InputStream retrieveFileStream(String fullPathFilename) throws IOException;
    boolean completePendingCommand() throws IOException;
}
