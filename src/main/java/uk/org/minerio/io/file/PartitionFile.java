/*
 * Defines the shared contract for a recorded partition file. Subclasses supply Record lookup
 * (first, last, next, previous, by time), per-entry Data, metadata, printing and
 * load/unload/close, and the final overloads here forward to those lookups with -1 for channel and
 * index position. Static helpers compute a sampled MD5 watermark, print indented "+-" tree lines,
 * and map single data-type values to codec names. Each instance holds a UTC calendar and two
 * formatters that getDateAndTimeString uses under a lock. It also holds two 64-entry quantisation
 * tables that buildQTables fills from a quality factor and the fixed YVIS/UVVIS bases.
 */
package uk.org.minerio.io.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PartitionFile
{
    protected static final int VIDEO_HEADER_V1 = 0xDECADE10;
    protected static final int VIDEO_HEADER_V2 = 0xDECADE11;
    protected static final int AUDIO_HEADER_V1 = 0x00ABCDEF;

    protected static final int FLAG_ALARM = 0x0001;
    protected static final int FLAG_AUDIO = 0x0002;
    protected static final int FLAG_NEW_TEXT = 0x0008;
    protected static final int FLAG_MPEG4I = 0x0020;
    protected static final int FLAG_MPEG4P = 0x0040;
    protected static final int FLAG_LAYOUT = 0x0080;
    protected static final int FLAG_GOV_MPEG4I = 0x2000;
    protected static final int FLAG_GOV_MPEG4P = 0x4000;

    public final static int DATATYPE_VIDEO_JPEG = 0x0001;
    public final static int DATATYPE_VIDEO_MPEG4I = 0x0002;
    public final static int DATATYPE_VIDEO_MPEG4P = 0x0004;
    /**
     * Composite masks are ORs of the single values, e.g. DATATYPE_VIDEO is 0x0001|0x0002|0x0004 =
     * 0x0007 and DATATYPE_AUDIO is 0x0C00. They suit bitwise (type & mask) tests, while
     * indexCodecName matches exact values only and sends a composite such as 0x0006 to "data".
     */
    public final static int DATATYPE_VIDEO_MPEG4 = DATATYPE_VIDEO_MPEG4I | DATATYPE_VIDEO_MPEG4P;
    public final static int DATATYPE_VIDEO_LOG_JPEG = 0x0008;
    public final static int DATATYPE_VIDEO_LOG_MPEG4I = 0x0010;
    public final static int DATATYPE_VIDEO_LOG_MPEG4P = 0x0020;
    public final static int DATATYPE_VIDEO_LOG_MPEG4 = DATATYPE_VIDEO_LOG_MPEG4I | DATATYPE_VIDEO_LOG_MPEG4P;
    /**
     * The log values 0x0008|0x0010|0x0020 = 0x0038 sit above the plain video bits, so the video
     * and video-log masks do not overlap.
     */
    public final static int DATATYPE_VIDEO_LOG = DATATYPE_VIDEO_LOG_JPEG | DATATYPE_VIDEO_LOG_MPEG4I | DATATYPE_VIDEO_LOG_MPEG4P;
    public final static int DATATYPE_VIDEO = DATATYPE_VIDEO_JPEG | DATATYPE_VIDEO_MPEG4I | DATATYPE_VIDEO_MPEG4P;
    public final static int DATATYPE_AUDIO_ADPCM = 0x0400;
    public final static int DATATYPE_AUDIO_PCM = 0x0800;
    public final static int DATATYPE_AUDIO = DATATYPE_AUDIO_ADPCM | DATATYPE_AUDIO_PCM;
    public final static int DATATYPE_LAYOUT = 0x8000;

    public final static int RECORD_MODE_NORMAL = 0;
    public final static int RECORD_MODE_EVENT = 1;
    public final static int RECORD_MODE_PRETRIGGER = 2;

    public final static int PRETRIGGER_LAST = 2;
                    
    protected final static byte[] JFIF_HEADER =
    {
        (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0, (byte)0x00, (byte)0x10, (byte)0x4A, (byte)0x46, (byte)0x49, (byte)0x46,
        (byte)0x00, (byte)0x01, (byte)0x01, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x01, (byte)0x00, (byte)0x00
    };

    /**
     * These two bytes equal the 0xFFFE marker that VideoData searches for when it rewrites a
     * frame's comment section.
     */
    protected final static byte[] SOC_MARKER =
    {
        (byte)0xFF, (byte)0xFE
    };

    protected final static byte[] YQ_HEADER =
    {
        (byte)0xFF, (byte)0xDB, (byte)0x00, (byte)0x43, (byte)0x00
    };

    protected final static byte[] UVQ_HEADER =
    {
        (byte)0xFF, (byte)0xDB, (byte)0x00, (byte)0x43, (byte)0x01
    };

    protected final static byte[] SOS_HEADER =
    {
        (byte)0xFF, (byte)0xDA, (byte)0x00, (byte)0x0C, (byte)0x03, (byte)0x01, (byte)0x00, (byte)0x02, (byte)0x11,
        (byte)0x03, (byte)0x11, (byte)0x00, (byte)0x3F, (byte)0x00
    };

    protected final static byte[] EOI_MARKER =
    {
        (byte)0xFF, (byte)0xD9
    };

    /**
     * Base tables of 64 entries each, which buildQTables scales; every listed value is below 128,
     * so the signed byte type keeps them positive.
     */
    protected final static byte[] YVIS =
    {
        16, 11, 12, 14, 12, 10, 16, 14, 13, 14, 18, 17, 16, 19, 24, 40, 26, 24, 22, 22, 24, 49, 35,
        37, 29, 40, 58, 51, 61, 60, 57, 51, 56, 55, 64, 72, 92, 78, 64, 68, 87, 69, 55, 56, 80, 109,
        81, 87, 95, 98, 103, 104, 103, 62, 77, 113, 121, 112, 100, 120, 92, 101, 103, 99
    };

    protected final static byte[] UVVIS =
    {
        17, 18, 18, 24, 21, 24, 47, 26, 26, 47, 99, 66, 56, 66, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99
    };

    protected final static char EOL = '\n';

    /**
     * The formatters and calendar are per instance and mutable, which is why getDateAndTimeString
     * moves and reads them only while holding the calendar's lock.
     */
    protected SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    protected SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    protected final GregorianCalendar datetime = new GregorianCalendar();
    /**
     * Filled by buildQTables, and all zeros until then. The byte cast stores factors above 127 as
     * negative values, so readers need to mask with 0xFF to get 128..255 back.
     */
    protected byte[] YQFactors = new byte[64];
    protected byte[] UVQFactors = new byte[64];

    {
        // The calendar and both formatters share UTC, so the epoch arithmetic and the formatted
        // strings agree whatever the JVM's default zone is.
        final TimeZone UTC = TimeZone.getTimeZone("UTC");
        this.datetime.setTimeZone(UTC);
        this.dateFormatter.setTimeZone(UTC);
        this.timeFormatter.setTimeZone(UTC);
    }

    public PartitionFile()
    {
    }

    public abstract String getAbsolutePath();
    public abstract String getRealm();
    public abstract String getName();
    public abstract String getWatermark(final int step);
    public abstract long getFirstDataTime() throws IOException;
    public abstract long getLastDataTime() throws IOException;
    public abstract int getFirstUTCOffset() throws IOException;
    public abstract int getLastUTCOffset() throws IOException;
    public abstract Record get(int channel, long indexPos, long time) throws IOException;

    public final Record get(final long time) throws IOException
    {
        // Passing -1 for both channel and index position leaves their handling to the subclass
        // lookup; the same holds for the overloads below.
        return this.get(-1, -1, time);
    }

    public abstract Record getNext(int channel, long indexPos, Record currentRecord, boolean crossChNegInf) throws IOException;

    public final Record getNext(final Record currentRecord) throws IOException
    {
        // crossChNegInf is fixed at false for this overload.
        return this.getNext(-1, -1, currentRecord, false);
    }

    public abstract Record getPrevious(int channel, long indexPos, Record currentRecord) throws IOException;

    public final Record getPrevious(final Record currentRecord) throws IOException
    {
        return this.getPrevious(-1, -1, currentRecord);
    }

    public abstract Record getFirst(int channel, long indexPos) throws IOException;

    public final Record getFirst() throws IOException
    {
        return this.getFirst(-1, -1);
    }

    public abstract Record getLast(int channel, long indexPos) throws IOException;

    public final Record getLast() throws IOException
    {
        return this.getLast(-1, -1);
    }

    public abstract Record[] getAlarmRecords() throws IOException;
    public abstract int getNumberOfEntries() throws IOException;
    public abstract long getExpiryTime() throws IOException;
    public abstract long getVideoBitmask() throws IOException;
    public abstract long getAudioBitmask() throws IOException;
    /**
     * Implementations must return a non-null Data or throw, either FileCorruptException or
     * IOException.
     */
    @NotNull public abstract Data getEntryData(Record entry) throws
                                                             FileCorruptException, IOException;
    public abstract void print(PrintStream ps);
    public abstract void load() throws IOException;
    public abstract void unload();

    @Nullable
    protected static String getWatermarkFromFile(final File f, final int step)
    {
        StringBuilder ret = new StringBuilder();

        // Step is checked before the buffer is allocated, so a zero or negative size never reaches
        // new byte[step].
        if(step < 1)
            return null;

        byte[] buf = new byte[step];

        if(f == null || !f.exists() || f.isDirectory())
            return null;

        FileInputStream in = null;

        try
        {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(f);
            // Each read fills up to step bytes, but only the buffer's first byte goes into the
            // digest, so one byte per read is sampled. With step 4096 and a 10000-byte file, the
            // bytes typically come from offsets 0, 4096 and 8192.
            while((in.read(buf)) != -1)
                md5.update(buf[0]);
            in.close();
            // buf is reused for the 16-byte digest, and each byte becomes its high nibble then its
            // low nibble in hex, giving 32 digits that are then upper-cased; e.g. 0x0A gives "0",
            // "a", hence "0A".
            buf = md5.digest();
            for(int i = 0; i < 16; i++)
            {
                ret.append(Integer.toHexString((buf[i] & 0xF0) >> 4));
                ret.append(Integer.toHexString(buf[i] & 0x0F));
            }

            return ret.toString().toUpperCase();
        }
        catch(final Exception ex)
        {
            // Any failure, including an unavailable MD5 algorithm or a read error, closes the
            // stream if it was opened, logs, and yields null, the same result as a bad argument.
            if(in != null)
            {
                try { in.close(); }
                catch(final IOException ex2) { Logger.getLogger(PartitionFile.class).error("", ex2); }
            }
            Logger.getLogger(PartitionFile.class).error("", ex);
            return null;
        }
    }

    protected static void printLine(final PrintStream out, final int indent, @Nullable final String name, final String data)
    {
        // With indent 2, name "Size" and data "10", the line printed is "    +-Size: 10".
        for(int count = 0; count < indent; count++)
            out.print("  ");
        out.print("+-");
        if(name != null)
        {
            out.print(name);
            out.print(": ");
        }
        // With null data nothing follows the prefix and no newline is written, so the next output
        // continues on the same line.
        if(data != null)
            out.println(data);
    }

    protected static void printLine(final PrintStream out, final int indent, final String name, final int data)
    {
        printLine(out, indent, name, String.valueOf(data));
    }

    protected static void printLine(final PrintStream out, final int indent, final String name, final long data)
    {
        printLine(out, indent, name, String.valueOf(data));
    }

    protected final String getDateAndTimeString(final int julianSeconds)
    {
        String result = null;
        // A negative value gives null rather than a date before 1970.
        if(julianSeconds >= 0)
        {
            StringBuilder resultBuffer = new StringBuilder();

            resultBuffer.append(String.valueOf(julianSeconds));
            resultBuffer.append("s (Julian UTC), ");

            // The GregorianCalendar must have exclusive access
            // and the Formatters must receive the same time stamp.
            // Movement of the calendar is atomic.
            synchronized(this.datetime)
            {
                // The calendar is reset to the epoch on every call because it still holds the
                // previous call's time. For example, 86400 yields "86400s (Julian UTC), 02/01/1970
                // 00:00:00 (Gregorian UTC)".
                this.datetime.set(1970, 0, 1, 0, 0, 0);
                this.datetime.add(Calendar.SECOND, julianSeconds);

                resultBuffer.append(this.dateFormatter.format(this.datetime.getTime()));
                resultBuffer.append(' ');
                resultBuffer.append(this.timeFormatter.format(this.datetime.getTime()));
            }
            resultBuffer.append(" (Gregorian UTC)");
            result = resultBuffer.toString();
        }
        return result;
    }

    protected final void buildQTables(final int QFactor)
    {
        // An out-of-range factor returns without touching either table, so any earlier contents
        // remain.
        if(QFactor < 1 || QFactor > 255)
        {
            return;
        }

        for(int count = 0; count < YVIS.length; count++)
        {
            // The integer division runs before Math.round, so the +25 is what rounds half-up.
            // YVIS[0]=16 with QFactor 50 gives (800+25)/50 = 16, the base value itself. An entry
            // of 11 with QFactor 1 gives 36/50 = 0, clamped to 1, and a UVVIS entry of 99 with
            // QFactor 255 gives 25270/50 = 505, clamped to 255.
            int factor = Math.round((YVIS[count] * QFactor + 25) / 50);
            if(factor < 1)
                factor = 1;
            else if(factor > 255)
                factor = 255;
            this.YQFactors[count] = (byte)factor;

            factor = Math.round((UVVIS[count] * QFactor + 25) / 50);
            if(factor < 1)
                factor = 1;
            else if(factor > 255)
                factor = 255;
            this.UVQFactors[count] = (byte)factor;
        }
    }

    public abstract void close() throws IOException;
    public abstract long length();

    /**
     * Builds an error message from the given kind and position, naming this file through the
     * subclass's getAbsolutePath.
     */
    String nonPositiveExplanation(String kind, long foundValue)
    {
        return  "Read a non-positive " + kind + " + width from the video frame around " +
                "position " + foundValue + " in the PAR file " + getAbsolutePath();
    }

    public static String indexCodecName(int dtype) {
        String codec;

        switch(dtype) {
            case DATATYPE_VIDEO_JPEG:
            case DATATYPE_VIDEO_LOG_JPEG:
                codec = "mjpeg";
                break;
            case DATATYPE_VIDEO_MPEG4I:
            case DATATYPE_VIDEO_LOG_MPEG4I:
            case DATATYPE_VIDEO_MPEG4P:
            case DATATYPE_VIDEO_LOG_MPEG4P:
                codec = "mpeg4";
                break;
            case DATATYPE_LAYOUT:
                codec = "text";
                break;
            case DATATYPE_AUDIO_ADPCM:
                codec = "adpcm_ima_wav";
                break;
            case DATATYPE_AUDIO_PCM:
                codec = "pcm_s16le";
                break;
            default:
                codec = "data";
        }
        return codec;
    }
}
