/*
 * Accepts TCP connections on a port and turns the first line of each connection into a
 * RemoteAlarmEvent for the operator. For each connection it reads one line, answers with one
 * carriage-return byte, closes the socket and then delivers the alarm. Delivery runs on this
 * thread, so a slow receiveRemoteAlarm delays the next accept. The loop checks for interruption
 * only between connections, because accept blocks until a client connects.
 */
package uk.org.minerio.control;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import uk.org.minerio.event.RemoteAlarmEvent;

/** RemoteAlarmReceiverThread */

class RemoteAlarmReceiverThread extends Thread
{
    public RemoteAlarmReceiverThread( final RemoteAlarmControl operator, final int port )
    {
        this.operator = operator;
        this.receivePort = port;
    }

    private final static Logger log = Logger
        .getLogger( RemoteAlarmReceiverThread.class );

    private RemoteAlarmControl operator = null;
    /**
     * The constructor always replaces this value.
     */
    private int receivePort = 1;

    public void run()
    {
        ServerSocket server = null;
        Socket incoming = null;
        BufferedReader br = null;

        // The single byte sent back as the acknowledgement is a carriage return (13).
        byte[] cr =
        { 13 };
        try
        {
            /* Now listen for remote alarm messages... */
            server = new ServerSocket( receivePort );
            String data = null;

            OutputStream os = null;
            while ( !isInterrupted() )
            {
                incoming = server.accept();
                try
                {

                /* Read the string and eat the carriage return and line feed */
                br = new BufferedReader( new InputStreamReader( incoming
                    .getInputStream() ) );
                // readLine drops the line terminator. It returns null if the client closes without
                // sending a line, and then no alarm is delivered.
                data = br.readLine();

                /* Write back a CR */
                os = incoming.getOutputStream();
                // The acknowledgement is written and flushed before the socket is closed, so the
                // client receives it.
                os.write( cr );
                os.flush();

                // The socket is closed before dispatch, so the client is not kept waiting on alarm
                // handling.
                incoming.close();
                }
                catch ( final IOException clientEx )
                {
                    // A failure on one connection is logged and the next connection is accepted.
                    data = null;
                    try
                    {
                        incoming.close();
                    }
                    catch ( IOException ioEx )
                    {
                    }
                    // A failure on one client only clears data. The server socket stays open for
                    // the next client.
                    log.debug( clientEx.getMessage() );
                }

                /* Do something with the received message */
                if ( data != null )
                {
                    // Runs synchronously on this receiver thread.
                    operator.receiveRemoteAlarm( new RemoteAlarmEvent( data ) );
                }
            }
            // Reached only after the thread is interrupted.
            server.close();
            br.close();
        }
        catch ( final IOException ex )
        {
            /* Tidy up */
            if ( br != null )
            {
                try
                {
                    br.close();
                }
                catch ( IOException ioEx )
                {
                }
            }

            if ( server != null )
            {
                try
                {
                    server.close();
                }
                catch ( IOException ioEx )
                {
                }
            }

            if ( incoming != null )
            {
                try
                {
                    incoming.close();
                }
                catch ( IOException ioEx )
                {
                }
            }
            // An IOException binding or accepting on the port ends the thread. It is logged
            // only at debug level.
            log.debug( ex.getMessage() );
        }
    }
}
