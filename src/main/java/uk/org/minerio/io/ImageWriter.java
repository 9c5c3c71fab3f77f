package uk.org.minerio.io;

import fj.data.Option;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.io.file.AudioData;
import uk.org.minerio.io.file.GenericVideoHeader;
import uk.org.minerio.io.file.MPEG4VideoData;
import uk.org.minerio.io.file.PARFile;
import uk.org.minerio.io.file.PartitionFile;
import uk.org.minerio.io.file.VideoFormat;
import uk.org.minerio.util.PositiveInt;

/**
 * Pipeline stage that writes each frame it receives either as raw length-prefixed JPEG data to a
 * stream or as indexed video and audio records to a PAR file, depending on which constructor was
 * used.
 */
public class ImageWriter extends PipelineStage
{
  /**
   * The stream to which frame data is written.
   */
  private DataOutputStream output        = null;
  /**
   * <code>true</code> if the writer has been closed.
  */
  private boolean          closed        = false;
  /**
   * A calendar and timezone used to marry CommentEvent times recognised in a JPEG comment field
   * with the time within a video file.
   */
  private final Calendar   julian        = GregorianCalendar.getInstance (new SimpleTimeZone (0, "SDK"));

  /**
   * The file to which data is written.
   */
  private PARFile          outputFile    = null;

  private int              lastLineNumber = -1;

  /**
   * Construct an ImageWriter which will process ImageBuffers and write
   * them to an output stream.
   *
   * @param outputStream the OutputStream to write data to
   */
  public ImageWriter (OutputStream outputStream)
  {
    // Starts the calendar at the epoch so that getLastImageTimeMillis returns 0 until a frame
    // comment has supplied a time.
    this.julian.setTimeInMillis (0);
    this.output = new DataOutputStream (outputStream);
  }

  /**
   * Construct an ImageWriter which will process ImageBuffers and write
   * them to a PAR file.
   *
   * @param outputParfile
   */
  public ImageWriter (PARFile outputParfile)
  {
    this.julian.setTimeInMillis (0);
    this.outputFile = outputParfile;
  }

  /**
   * Returns the time taken from the most recent frame comment, read as UTC because the calendar's
   * zone has zero offset.
   */
  public long getLastImageTimeMillis ()
  {
    return julian.getTime ().getTime ();
  }

  /**
   * Test whether the writer is alive - i.e. not closed.
   *
   * @return status
   */
  public boolean isAlive ()
  {
    return !closed;
  }

  /**
   * Close the writer.
   */
  @Override
  public synchronized void close ()
  {
    // Marks the writer closed even when closing fails, so later frames are dropped instead of
    // written to a half-closed target.
    try
    {
      if (this.output != null)
        this.output.close ();
      if (this.outputFile != null)
        this.outputFile.closeOutputFile ();
    }
    catch (IOException ex)
    {
      Logger.getLogger (this.getClass ()).warn ("Exception while closing", ex);
    }
    this.closed = true;
  }

  /**
   * Enqueue a data buffer.
   *
   * @param buffer the data buffer to add to the write queue
   * @throws StopPipelineException
   */
  @Override
  public synchronized void enqueue (ImageBuffer buffer) throws StopPipelineException
  {
    try
    {
      // Buffers that arrive after close are silently discarded.
      if (this.isAlive ())
        this.writeBufferToFile (buffer);
    }
    catch (IOException ex)
    {
      // Turns an I/O failure into a pipeline stop, so one bad write halts the stage rather than
      // skipping a frame.
      throw new StopPipelineException (ex.getMessage ());
    }
  }



  /**
   * The length of the PAR file, or the bytes written to the stream since it was set.
   */
  public synchronized long getFileLength ()
  {
    return (this.outputFile != null) ? this.outputFile.getPARFileSizeInBytes () : this.output.size ();
  }

  private synchronized void writeBufferToFile (ImageBuffer buffer) throws IOException
  {
    String mtype = buffer.getMIMEType ();
    // Copies the payload because the buffer's backing array may be longer than the data it holds.
    byte[] data = new byte[buffer.getDataLength ()];
    System.arraycopy (buffer.getData (), 0, data, 0, data.length);

    // JPEG frames without a readable comment are skipped entirely, since the time and frame number
    // both come from the comment.
    if (mtype.startsWith ("image/jpeg"))
    {
      Option ce = CommentEvent.extractCommentFromJPEGData (this, data, buffer.getHost ());
      if (ce.isSome ())
      {
        CommentEvent comment = (CommentEvent)ce.some ();

        // The time must be parsed before any write below, since the calendar supplies the
        // timestamp for this frame.
        extractTimeFromComment (comment);

        boolean isNewText = isNewCommentText (comment);

        if (this.output != null)
        {
          // Stream output is a four-byte length followed by the bytes.
          this.output.writeInt (buffer.getDataLength ());
          this.output.write (buffer.getData (), 0, buffer.getDataLength ());
        }
        else if (this.outputFile != null)
        {
          /* Encrypted frames that cannot be decrypted are written from their
           * header alone.
           */
          GenericVideoHeader hdr = buffer.getGenericVideoHeader ();
          if ((hdr != null) &&
              hdr.isEncrypted () &&
              !hdr.canBeDecrypted ())
            this.outputFile.addVideoData (hdr);
          else
          {
            Dimension dimension = getDimensionFromBuffer (buffer);
            this.outputFile.addVideoData (1, data, Integer.parseInt(comment.getNumber()),
                this.julian.getTimeInMillis (), new PositiveInt ((int)dimension.getWidth (),"A non-positive width found from an ImageBuffer: " + buffer + " when writing to the file " + this.outputFile.getAbsolutePath ()),
                new PositiveInt ((int)dimension.getHeight (),"A non-positive height found from an ImageBufer: " + buffer + " when writing to the file " + this.outputFile.getAbsolutePath ()),
                isNewText, 0);
          }
        }
      }
    }
    else if (mtype.startsWith ("image/admp4") || mtype.startsWith ("image/adh264"))
    {
      // The longer "i" subtypes must be tested before their shorter prefixes, because
      // "image/adh264i" also starts with "image/adh264".
      int indexDataType;
      VideoFormat actualDataType;
      if (mtype.startsWith ("image/adh264i"))
      {
        indexDataType = 2;        // ID type for an I frame
        actualDataType = VideoFormat.H264_I_FRAME;
      }
      else if (mtype.startsWith ("image/adh264"))
      {
        indexDataType = 4;        // ID type for a P frame
        actualDataType = VideoFormat.H264_P_FRAME;
      }
      else if (mtype.startsWith ("image/admp4i"))
      {
        indexDataType = 2;        // ID type for MPEG4-encoded I frame
        actualDataType = VideoFormat.MPEG4_I_FRAME;
      }
      else if (mtype.startsWith ("image/admp4"))
      {
        indexDataType = 4;        // ID type for MPEG4-encoded P frame
        actualDataType = VideoFormat.MPEG4_P_FRAME;
      }
      else
        throw new RuntimeException ("Unknown MPEG4/H264 frame type: " + mtype);

      // MPEG4 and H264 frames carry their comment beside the data rather than inside it.
      CommentEvent comment = new CommentEvent (this,buffer.getComment (),buffer.getHost ());
      extractTimeFromComment (comment);
      boolean isNewText = isNewCommentText (comment);

      Dimension dimension = getDimensionFromBuffer (buffer);

      /* Build a header from the buffer if it does not carry one.
       */
      GenericVideoHeader hdr = buffer.getGenericVideoHeader ();
      if (hdr == null)
        hdr = createHeaderFromBuffer (buffer,actualDataType);

      if (this.outputFile == null)
        return;

      // The number field must parse as an integer, otherwise a NumberFormatException escapes to
      // the caller.
      MPEG4VideoData partitionData = new MPEG4VideoData (indexDataType,
                                                         data,
                                                         Integer.parseInt (comment.getNumber ()), this.julian.getTimeInMillis (),
                                                         new PositiveInt ((int)dimension.getWidth (),"Non-positive width found, buffer: " + buffer + " while writing " + this.outputFile.getAbsolutePath ()), new PositiveInt ((int)dimension.getHeight (),"Non-positive height found, buffer: " + buffer + " while writing " + this.outputFile.getAbsolutePath ()),
                                                         buffer.getComment ().getBytes (),
                                                         isNewText, hdr.getStatus (), Option.fromNull (hdr));
      this.outputFile.addVideoData (partitionData);
    }
    else if (mtype.startsWith ("audio/adpcm"))
    {
      // Defaults to 8000 Hz unless the MIME type ends in "=rate"; for example
      // "audio/adpcm;rate=16000" gives 16000.
      int sampleRate = 8000;
      int spos = mtype.lastIndexOf ("=")+1;
      if (spos > 0)
        sampleRate = Integer.parseInt (mtype.substring (spos));

      AudioData audioData = new AudioData (PartitionFile.DATATYPE_AUDIO_ADPCM,data,buffer.getChannel (), this.julian.getTimeInMillis (), sampleRate);
      if (this.outputFile != null)
        this.outputFile.addAudioData (audioData);
    }
  }

  /**
   * Converts the size exceptions into unchecked ones, so a frame without a size fails the whole
   * write.
   */
  private Dimension getDimensionFromBuffer (ImageBuffer buffer)
  {
    try
    {
      return buffer.getSize ();
    }
    catch (PixMapNullException ex)
    {
      throw new RuntimeException (ex);
    }
    catch (ZeroException ex)
    {
      throw new RuntimeException (ex);
    }
  }


  /**
   * Text counts as new when the comment says so, or when its last line number is known and differs
   * from the previous frame's; the first frame (stored -1) with a known number is therefore new.
   */
  private boolean isNewCommentText (CommentEvent comment)
  {
    boolean isNewTextHint = comment.isNewTextHintPresent ();
    boolean isNewText = (isNewTextHint ||
                         ( (comment.getLastLineNumber () != -1) &&
                           (this.lastLineNumber != comment.getLastLineNumber ()) ));
    // Updated on every frame so the comparison is always against the immediately preceding frame.
    this.lastLineNumber = comment.getLastLineNumber (); // Store for use with next frame.
    return isNewText;
  }


  /**
   * Stamps the header with the time just parsed from this frame's comment, so
   * extractTimeFromComment must run first.
   */
  private GenericVideoHeader createHeaderFromBuffer (ImageBuffer buffer, VideoFormat actualDataType)
  {
    GenericVideoHeader header = new GenericVideoHeader (Option.some (buffer.getHost ().getHostData ()));
    header.setVideoFormat (actualDataType);
    header.setCamera (buffer.getChannel ());
    header.setCommentData (buffer.getComment ());
    header.setMilliSeconds (this.julian.getTimeInMillis ());
    header.setSeconds ((int)(this.julian.getTimeInMillis () / 1000));
    return header;
  }


  /**
   * Overwrites the shared calendar field by field; the tokens must appear in the order hour,
   * minute, second, millisecond, day, month, year.
   */
  private void extractTimeFromComment (@NotNull CommentEvent comment)
  {
    StringBuilder sb = new StringBuilder (25);
    sb.append (comment.getTime ());   // Time is HH:MM:SS
    sb.append (':');
    // Appended without a prefix; for example "20:14:38", "0200" and "05/01/2007" combine to
    // "20:14:38:0200:05:01:2007".
    sb.append (comment.getMillisecs ().trim ());
    sb.append (':');
    String datestr = comment.getData ("Date: ");
    // When no date is present only the time fields are set and the calendar keeps its previous
    // date.
    if (datestr != null)
      sb.append (datestr.replace ('/',':'));    // Date is DD:MM:YYYY or DD:MM:YY

    StringTokenizer st = new StringTokenizer (sb.toString (), ":");
    this.julian.set (Calendar.HOUR_OF_DAY, Integer.parseInt (st.nextToken ()));
    this.julian.set (Calendar.MINUTE, Integer.parseInt (st.nextToken ()));
    this.julian.set (Calendar.SECOND, Integer.parseInt (st.nextToken ()));
    this.julian.set (Calendar.MILLISECOND, Integer.parseInt (st.nextToken ()));
    if (!st.hasMoreTokens ())
      return;
    this.julian.set (Calendar.DATE, Integer.parseInt (st.nextToken ()));
    // Calendar months count from zero, so "01" becomes January.
    this.julian.set (Calendar.MONTH, Integer.parseInt (st.nextToken ()) - 1);
    int year = Integer.parseInt (st.nextToken ());
    // Two-digit years pivot at 70: 07 becomes 2007 and 85 becomes 1985, while four-digit years
    // pass through unchanged.
    if (year < 70)
    {
      year += 2000;
    }
    else if (year <= 99)
    {
      year += 1900;
    }
    this.julian.set (Calendar.YEAR, year);
  }

  /**
   * Set a different output file. THIS SHOULD NOT BE USED IN CONJUNCTION WITH
   * DIRECT OUTPUT STREAM, because of the lack of linkage between them - i.e.
   * if I change output stream, the outputFile should also change.
   *
   * @param parFile The new file.
   */
  public synchronized void setOutputFile (PARFile parFile)
  {
    // Closing the old file first means a failure leaves the writer still pointing at it and
    // rethrows unchecked.
    try
    {
      this.outputFile.closeOutputFile ();
    }
    catch (IOException ex)
    {
      throw new RuntimeException (ex);
    }
    this.outputFile = parFile;
  }

  /**
   * Set a different output stream, closing the old one. The stream counterpart of
   * {@link #setOutputFile(PARFile)}.
   *
   * @param outputStream The new stream.
   */
  public synchronized void setOutputStream (OutputStream outputStream) throws IOException
  {
    this.output.close ();
    this.output = new DataOutputStream (outputStream);
  }
}
