/*
 * Supplies a downloader for each transfer protocol: each constant's newDownloader builds a fresh
 * anonymous Downloader that holds its own connection state. The HTTP variant only stores protocol
 * and host, builds a URL for each file and reads sizes from response headers. The FTP variant
 * opens an FTPClient on port 21 and asks the user for credentials in a dialog. It lists files into
 * a DownloadUpdateManager from cached whole-directory listings, and falls back to one listing per
 * file when that adds nothing. Files are fetched through retrieveFileStream, which for FTP must be
 * followed by completePendingCommand.
 */
package uk.org.minerio.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

import uk.org.minerio.event.DownloadUpdateManager;
import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.JImageServerPropertiesDialog;
import uk.org.minerio.swing.Protocol;
import uk.org.minerio.util.Strings;

public enum DownloadProtocol {
    HTTP {
        public Downloader newDownloader() {
            return new Downloader() {
                String host;
                Protocol protocol;
                // No network traffic happens here; protocol and host are only stored for getURL,
                // and the method always reports success.
                public boolean connect(Protocol protocol, String host) {
                    this.protocol = protocol;
                    this.host = host;
                    return true;
                }

                public boolean isConnected() {
                    return false;
                }
                
                public void logout() {}
                
                public void disconnect() {}
                
                // Opens one connection per file only to read its Content-Length, which is -1 when
                // the server sends none. The response stream is then closed so the connection is
                // not left open.
                public void list(String[] vidFiles, DownloadUpdateManager dum) throws IOException {
                    for (String file : vidFiles) {
                        URLConnection connection = getURL(file).openConnection();
                        dum.addFile(file, connection.getContentLength());
                        connection.getInputStream().close();
                    }
                }

                public InputStream retrieveFileStream(String fullPathFilename) throws IOException {
                    return getURL(fullPathFilename).openStream();
                }
                
                // Turns backslashes into slashes and strips one leading slash before joining with
                // host, so host "cam" and file "\data\a.vid" give "cam/data/a.vid", which
                // protocol.prependTo then turns into the URL.
                private URL getURL(String fullPathFilename) throws MalformedURLException {
                    return new URL(protocol.prependTo(host + '/' + fullPathFilename.replace('\\', '/').replaceAll("^/", "")));
                }
                
                // HTTP leaves no command pending after a stream, so there is nothing to finish.
                public boolean completePendingCommand() { return true; }
            };
        }
    },
    FTP {
        public Downloader newDownloader() {
            return new Downloader() {
                final FTPClient client = new FTPClient();
                
                public boolean connect(Protocol protocol, String host) throws IOException {
                    client.connect(host, 21);
                    // Login is only attempted if the server's greeting is a positive completion
                    // reply; otherwise false is returned with the socket still connected.
                    if(!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                        return false;
                    }
                    JPanel panel = new JPanel(new MigLayout());
                    panel.add(new JLabel(JImageServerPropertiesDialog.FTP_USERNAME));
                    JTextField username = new JTextField(10);
                    panel.add(username, "wrap");
                    panel.add(new JLabel(JImageServerPropertiesDialog.FTP_PASSWORD));
                    JPasswordField password = new JPasswordField(10);
                    panel.add(password, "wrap");
                    boolean connected = false;
                    // Blocks on a modal Swing dialog. Cancelling returns false without a login and
                    // leaves the control connection open, so isConnected can still report true.
                    int confirmed = JOptionPane.showConfirmDialog(null, panel, Common.FTP_DETAILS_REQUIRED, JOptionPane.OK_CANCEL_OPTION);
                    if(confirmed == JOptionPane.OK_OPTION) {
                        connected = client.login(username.getText(), new String(password.getPassword()));
                        // Binary mode is set only after a successful login, so files are not
                        // altered by ASCII line-ending translation.
                        if(connected) client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                    }
                    return connected;
                }
                
                public boolean isConnected() {
                    return client.isConnected();
                }
                
                public void logout() throws IOException {
                    client.logout();
                }
                
                public void disconnect() throws IOException {
                    client.disconnect();
                }
                
                // Tries cached directory listings first; if dum.files is still empty afterwards,
                // every file is listed individually instead.
                public void list(String[] vidFiles, DownloadUpdateManager dum) throws IOException {
                    newListingStrategy(vidFiles, client, dum);
                    if (dum.files.isEmpty()) {
                        oldListingStrategy(vidFiles, client, dum);
                    }
                }
                
                // Commons Net requires completePendingCommand after the returned stream has been
                // read and closed, before the next command on this client.
                public InputStream retrieveFileStream(String fullPathFilename) throws IOException {
                    return client.retrieveFileStream(fullPathFilename);
                }
                
                public boolean completePendingCommand() throws IOException {
                    return client.completePendingCommand();
                }
            };
        }
    };
    
    /**
     * Each call creates a new, unconnected downloader, so separate downloads do not share a
     * connection.
     */
    public abstract Downloader newDownloader();
    
    /**
     * Size in bytes (131072) recorded for an IDX file when the server lists none.
     */
    private static final int IDX_FILE_SIZE = 128 * 1024;
    
    // Try listing files in whole directory first
    private static void newListingStrategy(String[] vidFiles, FTPClient ftp, DownloadUpdateManager dum) throws IOException {
        // Keyed by directory path, so each directory is listed at most once however many of its
        // files are requested. Directories that look missing are not cached and are listed again
        // for each of their files.
        Map<String, FTPFile[]> listings = new HashMap<String, FTPFile[]>();
        for (String vidFile : vidFiles) {
            String dirPath = dirName(vidFile);
            String dirName = fileName(dirPath);
            if (!listings.containsKey(dirPath)) {
                // The parser is given by class name, so listing entries are built by
                // ADFileListParser.
                FTPListParseEngine parser = ftp.initiateListParsing("uk.org.minerio.control.ADFileListParser", dirPath);
                FTPFile[] ftpfiles = parser.getFiles();
                // Hack to prevent listing files in the parent directory if the one we wanted didn't exist
                if (ftpfiles.length > 1 || (ftpfiles.length == 1 && !ftpfiles[0].getName().equals(dirName))) {
                    listings.put(dirPath, ftpfiles);
                }
            }
            if (listings.containsKey(dirPath)) {
                for (FTPFile file : listings.get(dirPath)) {
                    // Names match without regard to case, but the requested path vidFile is what
                    // gets recorded.
                    if (Strings.equalsIgnoreCase(file.getName(), fileName(vidFile))) {
                        dum.addFile(vidFile, file.getSize());
                    }
                    // Add an IDX file with it
                    if (vidFile.toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
                        // Keeps everything up to and including the last dot, so "rec/a.vid"
                        // becomes "rec/a.IDX".
                        String idxFile = vidFile.substring(0, vidFile.lastIndexOf('.') + 1) + "IDX";
                        FTPFile[] idxFiles = ftp.listFiles(idxFile);
                        if (idxFiles != null && idxFiles.length > 0) dum.addFile(idxFile, idxFiles[0].getSize()); // Add IDX if it exists
                        else dum.addFile(idxFile, IDX_FILE_SIZE); // Add IDX with default size if it doesn't exist
                    }
                }
            }
        }
    }
    
    private static void oldListingStrategy(String[] vidFiles, FTPClient ftp, DownloadUpdateManager dum) throws IOException {
        for (String vidFile : vidFiles) {
            FTPFile[] files = null;
            // Lists the file path itself. Entries are read two at a time and only the last page
            // fetched is kept, and its first entry supplies the size.
            FTPListParseEngine engine = ftp.initiateListParsing("uk.org.minerio.control.ADFileListParser", vidFile);
            while (engine.hasNext()) {
                files = engine.getNext(2);
            }
            if (files != null && files.length > 0) dum.addFile(vidFile, files[0].getSize()); // Add VID file and size
            else dum.addFile(vidFile, 0); // If no file exists, add with length 0
            if (vidFile.toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
                String idxFile = vidFile.substring(0, vidFile.lastIndexOf('.') + 1) + "IDX";
                FTPFile[] idxFiles = ftp.listFiles(idxFile);
                if (idxFiles != null && idxFiles.length > 0) dum.addFile(idxFile, idxFiles[0].getSize()); // Add IDX if it exists
                else dum.addFile(idxFile, IDX_FILE_SIZE); // Add IDX with default size if it doesn't exist
            }
        }
    }
    
    /**
     * With no separator the whole name is returned as the directory, so "a.vid" gives the
     * directory "a.vid".
     */
    private static String dirName(String filename) {
        int lastSlash = lastSlash(filename);
        return lastSlash == -1 ? filename : filename.substring(0, lastSlash);
    }
    
    private static String fileName(String filename) {
        int lastSlash = lastSlash(filename);
        return lastSlash == -1 ? filename : filename.substring(lastSlash + 1);
    }
    
    /**
     * Either separator counts, so "rec\cam/a.vid" splits at the slash into "rec\cam" and "a.vid".
     */
    private static int lastSlash(String filename) {
        return Math.max(filename.lastIndexOf('\\'), filename.lastIndexOf('/'));
    }
}
