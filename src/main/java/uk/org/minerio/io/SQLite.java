/*
 * Downloads an SQLite database over a connection and builds the host's camera list from it. The
 * static block registers the JDBC driver when the class loads and fails the load with a
 * RuntimeException if the driver is absent. When the inherited task connects, doIt copies the
 * response body to a temporary file. It then reads the devices table into a map and reads
 * top-level cameras in channel order, attaching each camera's device address and telemetry.
 * Finally it hands the finished array to HostData.
 */
package uk.org.minerio.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import uk.org.minerio.control.Camera;
import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactory;
import uk.org.minerio.control.HostData;
import uk.org.minerio.swing.HttpTask;
import uk.org.minerio.swing.IO;

public class SQLite extends HttpTask {

    static {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger log = Logger.getLogger( SQLite.class );

    private final HostData hostData;

    public SQLite(ConnectionFactory url, int timeout, HostData hostData) {
        super(url, timeout);
        this.hostData = hostData;
    }

    @Override
    public void onSuccessfulConnection(Connection httpURLConnection) {
        try {
            doIt(httpURLConnection);
        } catch (SocketTimeoutException e) {
            Logger.getLogger(getClass()).error("", e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    void doIt(Connection httpURLConnection) throws IOException, SQLException {

        Map<Integer, String[]> devTable;
        // Setup an SQLite driver and connection --- write sql file to tempdir

        final File temp = File.createTempFile( "sqlite", "sqlite" );
        // The temporary file is removed when the JVM exits, not when this method ends.
        temp.deleteOnExit();

        final InputStream is = new BufferedInputStream( httpURLConnection.getInputStream() );
        try {
            final OutputStream os = new BufferedOutputStream( new FileOutputStream(temp) );
            try {
                IO.copyStream( is, os );
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }

        // Connect to database file and get device names and addresss
        //
        java.sql.Connection sqLite = DriverManager.getConnection( "jdbc:sqlite:" + temp.getAbsolutePath().replaceAll("\\\\", "/") ); /* convert '\' to 'forward slashes' on windows */
        String[] devInfo;

        // Maps device_id to a pair of trimmed address and zeroconf values; if an id repeats, the
        // last row wins.
        devTable = new HashMap<Integer, String[]>();
        PreparedStatement devStatement = sqLite.prepareStatement( "select device_id, device_address,device_zeroconf from devices" );
        try {
            final ResultSet dev_set = devStatement.executeQuery();
            try {
                while ( dev_set.next() ) {
                    int devId = dev_set.getInt("device_id");
                    devInfo = new String[2];
                    devInfo[0] = dev_set.getString("device_address").trim();
                    devInfo[1] = dev_set.getString("device_zeroconf").trim();
                    devTable.put(devId, devInfo);
                }
            } finally {
                dev_set.close();
            }
        } finally {
            devStatement.close();
        }

        try {
            // Lists only rows whose camera_device_id is -1, ordered by logical channel, so the
            // resulting array follows channel order.
            PreparedStatement statement = sqLite.prepareStatement( "select device_id, camera_title, camera_logical_chan, camera_camconfig, camera_connstatus, camera_telemetry from cameras where camera_device_id == -1 order by camera_logical_chan" );
            try {
                final ResultSet set = statement.executeQuery();
                try {
                    final List<Camera> cameras = new ArrayList<Camera>();
                    while (set.next()) {
                        int devId = set.getInt("device_id");
                        devInfo = devTable.get(devId);
                        String camTitle = set.getString("camera_title").trim();
                        int telemStatus = 1;

                        // Reads the rows whose camera_device_id equals this camera's device_id.
                        // telemStatus ends as the last such row's value and stays 1 when there is
                        // none.
                        PreparedStatement statement2 = sqLite.prepareStatement( "select camera_device_id, camera_logical_chan, camera_telemetry from cameras where camera_device_id="+ devId );
                        try {
                            final ResultSet set2 = statement2.executeQuery();
                            try {
                                while( set2.next() ) {
                                    telemStatus = set2.getInt( "camera_telemetry" );
                                }
                            } finally {
                                set2.close();
                            }
                        } finally {
                            statement2.close();
                        }

                        // Channels are numbered from one, so a stored 0 becomes channel 1. A
                        // connstatus of 1 is the only value that gives true.
                        Camera camera = new Camera( camTitle, set.getInt( "camera_logical_chan") + 1, set.getInt( "camera_connstatus") == 1, devInfo[0].trim(), devInfo[1].trim() );
                        // Each "||" becomes "&"; for example, "a=1||b=2" becomes "a=1&b=2".
                        camera.setCapabilities( set.getString( "camera_camconfig" ).replaceAll( Pattern.quote("||"), Matcher.quoteReplacement("&") ).trim() );
                        // A telemetry value of 0 is stored as 1.
                        camera.setTelemetryStatus( telemStatus != 0 ? telemStatus : 1 );
                        log.debug("Camera "+devId+": "+camTitle+", Telemetry Status: "+camera.getTelemetryStatus() );
                        cameras.add( camera );
                    }
                    // The cameras are set in a single call after all rows are read, so an
                    // exception part way through leaves HostData untouched.
                    hostData.setCameras( cameras.toArray(new Camera[cameras.size()]) );
                } finally {
                    set.close();
                }
            } finally {
                statement.close();
            }
        } finally {
            sqLite.close();
        }
    }
}
