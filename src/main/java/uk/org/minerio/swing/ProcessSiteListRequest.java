/*
 * Sends or receives a site list as JSON over streams on its own thread, chosen by the
 * constructor's write flag. The caller sets the output stream before starting a sender or the
 * input stream before starting a receiver; run calls send or receive, then closes whatever was
 * set. Messages carry a 4-byte big-endian length, which counts the version and payload, a 4-byte
 * version, then the JSON in the default charset ending with a NUL. A receiver also takes bare JSON
 * that starts with '{'. Outcomes are shown in dialogs, and a non-empty received list goes to the
 * site tree.
 */
package uk.org.minerio.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import uk.org.minerio.i18n.Common;
import uk.org.minerio.swing.common.JStatusBar;

public class ProcessSiteListRequest extends Thread {

  private static final Logger log = Logger.getLogger(ProcessSiteListRequest.class);
  private static final ResourceBundle resources = ResourceBundle.getBundle(ProcessSiteListRequest.class.getName());
  
  private static final String EXCEPTION_OCCURRED = resources.getString("ExceptionOccurred");
  private static final String INVALID_SITELIST = resources.getString("InvalidSiteList");
  private static final String JSON_SEND_FAILD = resources.getString("JsonSendFailed");
  private static final String SITELIST_SEND_SUCCESSFUL = resources.getString("SiteListSendSuccessful");
  private static final String SITELIST_LENGTH_ZERO_ERROR = resources.getString("SiteListLengthIsZero");
  private static final String NEGATIVE_SITELIST_LENGTH_ERROR = resources.getString("NegativeSiteListLength");
  private static final String RECEIVED_SITELIST = resources.getString("ReceivedSiteList");
  private static final String EMPTY_SITELIST = resources.getString("EmptySiteList");
  private static final String READ_ERROR = resources.getString("ReadError");

  private final JSiteTree jSiteTree;
  private JSONObject jsonSiteList;

  private final boolean send;
  private WritableByteChannel outChannel;
  private ReadableByteChannel inChannel;
  private InputStream inStream;
  private OutputStream outStream;
  
  /**
   * Header fields are 4-byte ints. messageLength and version are overwritten by receive from the
   * header it reads.
   */
  int messageLength = 0;
  int messageLengthSize = 4;
  int version = 1;
  int versionSize = 4;

  /**
   * After a receive, this holds the parsed list; otherwise it holds the object given to the
   * constructor.
   */
  public JSONObject getJsonSiteList() {
    return jsonSiteList;
  }

  protected ProcessSiteListRequest(JSiteTree jSiteTree, JSONObject jsonObject, boolean write) throws IOException {
    this.jSiteTree = jSiteTree;
    this.send = write;
    this.jsonSiteList = jsonObject;
  }

  public void setInputStream(InputStream inputStream) {
    inStream = inputStream;
    // Each stream is also wrapped as a channel; the read and write code uses the channels, and the
    // raw stream is kept so terminateRequest can close it.
    inChannel = Channels.newChannel(inputStream);
  }

  public void setOutputStream(OutputStream outputStream) {
    outStream = outputStream;
    outChannel = Channels.newChannel(outputStream);
  }

  @Override
  public void run() {
    try {
      if (send) {
        send();
      } else {
        receive();
      }
    } catch (IOException e) {
      Logger.getLogger(getClass()).error("", e);
      JOptionPane.showMessageDialog(null, EXCEPTION_OCCURRED + ' ' + e.getMessage(), Common.ERROR, JOptionPane.ERROR_MESSAGE);
    } catch (ParseException e) {
      Logger.getLogger(getClass()).error("", e);
      JOptionPane.showMessageDialog(null, INVALID_SITELIST, Common.ERROR, JOptionPane.ERROR_MESSAGE);
    } finally {
      try {
        close();
      } catch (IOException e) {
        Logger.getLogger(getClass()).error("", e);
      }
    }
  }

  private void send() throws IOException {
    // <message length><version><payload>
    Charset charset = Charset.defaultCharset();
    CharsetEncoder encoder = charset.newEncoder();
    // The NUL marks the payload's end; trimming first removes surrounding whitespace so it is not
    // sent.
    CharBuffer charBuffer = CharBuffer.wrap(jsonSiteList.toString().trim() + '\0');
    ByteBuffer payload = encoder.encode(charBuffer);

    // Worked example: "{}" plus NUL is 3 bytes in an ASCII-compatible charset, so messageLength is
    // 7 and the buffer is 11 bytes: 00 00 00 07, 00 00 00 01, then the payload.
    int messageLength = versionSize + payload.remaining(); // payload includes null terminator
    int bufferLength = messageLength + messageLengthSize ;
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bufferLength);
    byteBuffer.order(ByteOrder.BIG_ENDIAN);

    byteBuffer.putInt(messageLength); // message length
    byteBuffer.putInt(version); // version 1

    byteBuffer.put(payload); // message
                                                                         
    // Flip so the write sends from byte 0 up to the last byte put.
    byteBuffer.flip();
    final int ret = outChannel.write(byteBuffer);

    // The result is captured in a final variable so the dialog can be shown on the event thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {        
        if (ret < 0) {
          JOptionPane.showMessageDialog(null, JSON_SEND_FAILD, Common.ERROR, JOptionPane.ERROR_MESSAGE);
          log.error(JSON_SEND_FAILD);
        } else {
          JOptionPane.showMessageDialog(null, SITELIST_SEND_SUCCESSFUL);
        }
      }
    });
  }

  private void receive() throws IOException, ParseException {
    // <message length><version><payload>

    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(8192);
    byteBuffer.order(ByteOrder.BIG_ENDIAN);
    StringBuffer stringBuffer = new StringBuffer();

    Charset charset = Charset.defaultCharset();
    CharsetDecoder decoder = charset.newDecoder();

    int dataRead;
    // A first read of zero or -1 bytes goes to the read-error branch at the end.
    if ((dataRead = inChannel.read(byteBuffer)) > 0) { // filling up buffer for first read
      byteBuffer.flip();
      // get(0) peeks without moving the position. A header's first byte is the length's top byte,
      // so it equals '{' (0x7B) only for lengths of at least 0x7B000000.
      if (byteBuffer.get(0) == '{') { // JSON sent with no custom header
        // Bare JSON has no length, so reading goes on until a read returns -1 or 0.
        while (inChannel.isOpen() && dataRead > 0) {
          decodeInto(decoder, byteBuffer, stringBuffer); // add to string
          // compact keeps any bytes left undecoded, such as a split multibyte character, at the
          // front for the next read.
          byteBuffer.compact(); // ready buffer for next read

          dataRead = inChannel.read(byteBuffer);   // blocks until data to read or channel closed
          byteBuffer.flip();
        }
      } else { // otherwise expect the length/version header

        byteBuffer.position(0); // reset buffer to get custom header info
        // Worked example: a header of 7 gives 3, the payload bytes including the NUL. A header of
        // 4 (version only) gives 0 and the zero-length error.
        messageLength = byteBuffer.getInt() - messageLengthSize; // get message length, excluding message length field, which is always the same size

        if (messageLength > 0) {
          version = byteBuffer.getInt(); // read version, moving buffer on

          int bufferLength = 0;
          // Reading stops once the payload bytes, less the NUL, are collected, or on end of
          // stream, or when the channel closes. The final trim strips the NUL.
          while (bufferLength < messageLength - 1
                  && dataRead > 0
                  && inChannel.isOpen()) {

            // decodeInto returns bytes consumed, so bufferLength counts payload bytes, not
            // characters.
            bufferLength += decodeInto(decoder, byteBuffer, stringBuffer); // add to string
            byteBuffer.compact(); // ready buffer for next read

            dataRead = inChannel.read(byteBuffer);   // blocks until data to read or channel closed
            byteBuffer.flip();
          }
        } else {
          // Both cases show a dialog and return without parsing, leaving jsonSiteList unchanged.
          if (messageLength == 0) {
            JOptionPane.showMessageDialog(null, SITELIST_LENGTH_ZERO_ERROR, Common.ERROR, JOptionPane.ERROR_MESSAGE);
          } else {
            JOptionPane.showMessageDialog(null, NEGATIVE_SITELIST_LENGTH_ERROR, Common.ERROR, JOptionPane.ERROR_MESSAGE);
          }
          return;
        }
      }

      JSONParser parser = new JSONParser();
      // trim also drops the NUL, since it removes all characters up to and including space. A
      // ParseException goes to run's invalid-list dialog.
      jsonSiteList = (JSONObject) parser.parse(stringBuffer.toString().trim()); // fills in the received SL
      // An empty object is reported as an error and never passed to the site tree.
      if (!jsonSiteList.isEmpty()) {
        try {
          JStatusBar.getMainSystemStatusBar().setMainMessageAndClear(RECEIVED_SITELIST, 10000);
          // The checked exceptions from these two calls are only logged, with no dialog.
          jSiteTree.addImportedSiteList(jsonSiteList);
        } catch (InvocationTargetException e) {
          Logger.getLogger(getClass()).error("", e);
        } catch (InterruptedException e) {
          Logger.getLogger(getClass()).error("", e);
        }
      } else {
        log.debug(EMPTY_SITELIST);
        JOptionPane.showMessageDialog(null, EMPTY_SITELIST, Common.ERROR, JOptionPane.ERROR_MESSAGE);
      }
    } else {
      log.error(READ_ERROR);
      JOptionPane.showMessageDialog(null, READ_ERROR, Common.ERROR, JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Decodes as much of the buffer as forms whole characters and appends them. It returns the
   * number of bytes consumed. Worked example: 10 bytes in a charset with 1.0 chars per byte get an
   * 11-character buffer, so every decoded character fits.
   */
  private static int decodeInto(CharsetDecoder decoder, ByteBuffer byteBuffer, StringBuffer stringBuffer) throws IOException {
    int start = byteBuffer.position();
    CharBuffer charBuffer = CharBuffer.allocate((int) (byteBuffer.remaining() * decoder.maxCharsPerByte()) + 1);
    CoderResult result = decoder.decode(byteBuffer, charBuffer, false); // incomplete bytes stay for the next read
    if (result.isError()) {
      // The exception is a CharacterCodingException, an IOException, so run shows it as a general
      // error.
      result.throwException();
    }
    charBuffer.flip();
    stringBuffer.append(charBuffer);
    return byteBuffer.position() - start;
  }

  public void close() throws IOException {
    terminateRequest();
  }

  /**
   * Each resource is closed only if it was set, so a request that used one direction closes
   * without errors from the other.
   */
  public void terminateRequest() throws IOException {
    if (null != outChannel && outChannel.isOpen()) {
      outChannel.close();
    }
    if (null != inChannel && inChannel.isOpen()) {
      inChannel.close();
    }
    if (null != inStream) {
      inStream.close();
    }
    if (null != outStream) {
      outStream.close();
    }
  }
}
