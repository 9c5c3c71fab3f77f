/*
 * Streams a fixed fail image for each requested camera to an HTTP client, on its own thread. run
 * writes one multipart response header, then walks the 64-bit camera mask and, for cameras whose
 * bit is set, pushes that camera's fail image from ReplayServerThread as a JPEG part with its own
 * headers and length. The socket is closed when run ends, whether or not writing succeeded.
 */
package uk.org.minerio.replayserver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * This class displays a fail image for each camera that has been requested for
 * download.
 */
class DisplayPicCGI extends Thread {

    private Socket client = null;
    private long cameraMask = 0;

    public DisplayPicCGI(ReplayServerThread aServer, long aCameraMask, Socket aClient) {
        client = aClient;
        cameraMask = aCameraMask;
    }

    @Override
    public void run() {
        try {
            DataOutputStream lOut = new DataOutputStream(client.getOutputStream());
            writeMIMEMultipartHeader(lOut);

            for (int i = 0; i < 64; i++) {
                // Bit i selects camera i+1, so a mask of 0x5 sends the images of cameras 1 and 3,
                // in ascending camera order.
                if ((cameraMask & (((long) 1) << i)) > 0) {
                    pushJPEGImage(lOut, ReplayServerThread.getCameraFailImage(i + 1));
                }
            }

            lOut.close();
            client.close();
        } catch (Exception ex) {
            // Any failure, including a dropped client, is only logged, and the socket is then closed
            // below.
            Logger.getLogger(this.getClass()).error("",ex);
        } finally {
            try {
                client.close();
            } catch (IOException ex) {
                Logger.getLogger(this.getClass()).error("",ex);
            }
        }
    }

    private static void writeMIMEMultipartHeader(DataOutputStream out) throws
            IOException {
        out.writeBytes("HTTP/1.0 200 Document follows");
        out.writeBytes("\r\n");
        out.writeBytes("Server: ADH-Web");
        out.writeBytes("\r\n");
        out.writeBytes("Content-type: ");
        // The parts that follow rely on this multipart/x-mixed-replace content type; the blank
        // lines end the response header block.
        out.writeBytes("multipart/x-mixed-replace;boundary=0plm(Micro-Web:Server-Push:Boundary-String)1qaz");
        out.writeBytes("\r\n");
        out.writeBytes("\r\n");
        out.writeBytes("\r\n");
    }

    private static void pushJPEGImage(DataOutputStream out, byte[] JPEG) throws
            IOException {
        // A null image writes nothing, so a camera without a fail image is passed over; otherwise
        // Content-length is the byte count of the JPEG array.
        if (JPEG != null) {
            out.writeBytes("HTTP/1.0 200 Document follows");
            out.writeBytes("\r\n");
            out.writeBytes("Server: ADH-Web");
            out.writeBytes("\r\n");
            out.writeBytes("Content-type: ");
            out.writeBytes("image/jpeg");
            out.writeBytes("\r\n");
            out.writeBytes("Content-length: ");
            out.writeBytes(Integer.toString(JPEG.length));
            out.writeBytes("\r\n");
            out.writeBytes("\r\n");
            out.write(JPEG);
            out.writeBytes("\r\n");
            out.writeBytes("\r\n");
        }
    }
}
