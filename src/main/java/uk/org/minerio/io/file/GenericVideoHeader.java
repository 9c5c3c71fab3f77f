/*
 * Holds one frame's header fields, comment bytes and image bytes, filled either by readFrom from a
 * big-endian stream or field by field through the setters. Callers get the picture through
 * getMPEG4Data or getJPEGData, and both go through getPlainImageData, which undoes encryption with
 * the static cipherKey shared by every instance. For scan-only frames, getJPEGData assembles a
 * whole JPEG from marker constants, a text comment from getJPEGComment, quantisation tables scaled
 * by buildQTable, a frame segment from getSOF and the prebuilt HUFFMAN_HEADER. Text fields are
 * fixed-size NUL-padded byte arrays, written by setText and read back by getText.
 */
package uk.org.minerio.io.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

import org.apache.log4j.Logger;

import fj.data.Option;
import uk.org.minerio.control.HostData;

/**
 * The 168-byte packed header of a video frame, followed by its comment data and image data. PAR
 * files store it little-endian (PARFile.VideoHeader); network streams send it big-endian
 * (readFrom(DataInputStream)).
 * <p>
 * Layout: 13 ints (version, mode, camera, videoFormat, sizeOfCommentData, sizeOfImageData,
 * maxSize, targetSize, QFactor, alarmMaskHi, status, seconds, msecs), res[4], title[31],
 * alarmText[31], 6 shorts (sourcePixels, sourceLines, targetPixels, targetLines, pixelOffset,
 * lineOffset), locale[30], 2 ints (UTCOffset, alarmMaskLo).
 * <p>
 * Mode PIC_STRUCT_MODE_JFIF frames hold a complete JPEG; mode PIC_STRUCT_MODE_AD frames hold only
 * the scan data, from which getJPEGData() rebuilds a JFIF. Frames whose status has
 * STATUS_ENCRYPTED set have their image data Blowfish-encrypted (ECB, whole 8-byte blocks) with
 * cipherKey.
 */
public class GenericVideoHeader {

    private static final Logger log = Logger.getLogger(GenericVideoHeader.class);

    public static final int VERSION = 0xDECADE11;
    public static final int PIC_STRUCT_MODE_AD = 1;
    public static final int PIC_STRUCT_MODE_JFIF = 2;
    public static final int STATUS_ENCRYPTED = 0x00010000;

    /**
     * Key for encrypted frames, set from the Blowfish key file or the key prompt.
     */
    public static Option<byte[]> cipherKey = Option.none();

    /**
     * canBeDecrypted requires decrypted data in these formats, and in the two H.264 formats, to
     * open with a start code.
     */
    public static final Set<VideoFormat> MPEG4_I_FRAMES =
            Collections.unmodifiableSet(EnumSet.of(VideoFormat.MPEG4_I_FRAME, VideoFormat.MPEG4_GOV_I_FRAME));
    public static final Set<VideoFormat> MPEG4_P_FRAMES =
            Collections.unmodifiableSet(EnumSet.of(VideoFormat.MPEG4_P_FRAME, VideoFormat.MPEG4_GOV_P_FRAME));

    /**
     * The DHT segment with the four standard Huffman tables (luminance DC and AC, chrominance DC
     * and AC) that rebuilt JPEGs use.
     */
    public static final byte[] HUFFMAN_HEADER = buildHuffmanHeader();

    /**
     * Stored at construction and only handed back by getHostData.
     */
    private final Option<HostData> hostData;

    /**
     * These defaults describe a JFIF frame in 4:2:2 JPEG format for a header that is built with
     * the setters instead of readFrom.
     */
    int version = VERSION;
    int mode = PIC_STRUCT_MODE_JFIF;
    int camera;
    VideoFormat videoFormat = VideoFormat.JPEG_422;
    int sizeOfCommentData;
    int sizeOfImageData;
    int maxSize;
    int targetSize;
    int QFactor;
    int alarmMaskHi;
    int status;
    int seconds;
    /**
     * Held as a long so readFrom can keep the 32-bit field unsigned, while getMilliSeconds narrows
     * it back to int.
     */
    long msecs;
    /**
     * The array lengths match the packed layout, and readFrom fills each array with readFully, so
     * resizing one would shift every later field.
     */
    byte[] res = new byte[4];
    byte[] title = new byte[31];
    byte[] alarmText = new byte[31];
    short sourcePixels;
    short sourceLines;
    short targetPixels;
    short targetLines;
    short pixelOffset;
    short lineOffset;
    byte[] locale = new byte[30];
    int UTCOffset;
    int alarmMaskLo;
    /**
     * These start empty rather than null, so a new header hands out zero-length arrays.
     */
    byte[] commentData = new byte[0];
    byte[] imageData = new byte[0];

    public GenericVideoHeader(Option<HostData> hostData) {
        this.hostData = hostData;
    }

    public Option<HostData> getHostData() {
        return hostData;
    }

    /**
     * Reads a big-endian header with its comment and image data.
     */
    public void readFrom(DataInputStream in) throws IOException {
        version = in.readInt();
        mode = in.readInt();
        camera = in.readInt();
        // The raw code is mapped through VideoFormat.fromInt, so only the enum value is kept.
        setVideoFormat(in.readInt());
        sizeOfCommentData = in.readInt();
        sizeOfImageData = in.readInt();
        maxSize = in.readInt();
        targetSize = in.readInt();
        QFactor = in.readInt();
        alarmMaskHi = in.readInt();
        status = in.readInt();
        seconds = in.readInt();
        // Masking keeps the value unsigned, so a field of 0xFFFFFFFF is stored as 4294967295, not
        // -1.
        msecs = in.readInt() & 0xffffffffL;
        in.readFully(res);
        in.readFully(title);
        in.readFully(alarmText);
        sourcePixels = in.readShort();
        sourceLines = in.readShort();
        targetPixels = in.readShort();
        targetLines = in.readShort();
        pixelOffset = in.readShort();
        lineOffset = in.readShort();
        in.readFully(locale);
        UTCOffset = in.readInt();
        alarmMaskLo = in.readInt();
        // The two size fields decide how many payload bytes are read after the header, and a zero
        // or negative size reads nothing and stores an empty array.
        commentData = sizeOfCommentData > 0 ? GenericAudioHeader.readBytes(in, sizeOfCommentData) : new byte[0];
        imageData = sizeOfImageData > 0 ? GenericAudioHeader.readBytes(in, sizeOfImageData) : new byte[0];
    }

    public int getVersion() { return version; }

    public int getMode() { return mode; }

    public void setMode(int mode) { this.mode = mode; }

    public int getCamera() { return camera; }

    public void setCamera(int camera) { this.camera = camera; }

    public VideoFormat getVideoFormat() { return videoFormat; }

    public void setVideoFormat(VideoFormat videoFormat) { this.videoFormat = videoFormat; }

    public void setVideoFormat(int code) { this.videoFormat = VideoFormat.fromInt(code); }

    public int getSizeOfCommentData() { return sizeOfCommentData; }

    public int getSizeOfImageData() { return sizeOfImageData; }

    public int getMaxSize() { return maxSize; }

    public void setMaxSize(int maxSize) { this.maxSize = maxSize; }

    public int getTargetSize() { return targetSize; }

    public void setTargetSize(int targetSize) { this.targetSize = targetSize; }

    public int getQFactor() { return QFactor; }

    public void setQFactor(int QFactor) { this.QFactor = QFactor; }

    public int getAlarmMaskHi() { return alarmMaskHi; }

    public void setAlarmMaskHi(int alarmMaskHi) { this.alarmMaskHi = alarmMaskHi; }

    public int getAlarmMaskLo() { return alarmMaskLo; }

    public void setAlarmMaskLo(int alarmMaskLo) { this.alarmMaskLo = alarmMaskLo; }

    public int getStatus() { return status; }

    public void setStatus(int status) { this.status = status; }

    public int getSeconds() { return seconds; }

    public void setSeconds(int seconds) { this.seconds = seconds; }

    /**
     * The narrowing cast makes values above Integer.MAX_VALUE, which an unsigned read can produce,
     * come back negative.
     */
    public int getMilliSeconds() { return (int) msecs; }

    public void setMilliSeconds(long msecs) { this.msecs = msecs; }

    /**
     * The int and short overloads widen with sign extension, so a negative argument stays negative
     * in msecs.
     */
    public void setMilliSeconds(int msecs) { this.msecs = msecs; }

    public void setMilliSeconds(short msecs) { this.msecs = msecs; }

    public short getSourcePixels() { return sourcePixels; }

    public void setSourcePixels(short sourcePixels) { this.sourcePixels = sourcePixels; }

    public short getSourceLines() { return sourceLines; }

    public void setSourceLines(short sourceLines) { this.sourceLines = sourceLines; }

    public short getTargetPixels() { return targetPixels; }

    public void setTargetPixels(short targetPixels) { this.targetPixels = targetPixels; }

    public short getTargetLines() { return targetLines; }

    public void setTargetLines(short targetLines) { this.targetLines = targetLines; }

    public short getPixelOffset() { return pixelOffset; }

    public void setPixelOffset(short pixelOffset) { this.pixelOffset = pixelOffset; }

    public short getLineOffset() { return lineOffset; }

    public void setLineOffset(short lineOffset) { this.lineOffset = lineOffset; }

    public int getUTCOffset() { return UTCOffset; }

    public void setUTCOffset(int UTCOffset) { this.UTCOffset = UTCOffset; }

    public byte[] getRes() { return res; }

    public byte[] getLocale() { return locale; }

    public void setLocale(String text) { setText(locale, text); }

    public String getTitle() { return getText(title); }

    public void setTitle(String text) { setText(title, text); }

    public String getAlarmText() { return getText(alarmText); }

    public void setAlarmText(String text) { setText(alarmText, text); }

    public byte[] getComment() { return commentData; }

    public void setCommentData(String comment) {
        // String.getBytes uses the platform default charset. The size field is updated along with
        // the bytes so header and payload agree.
        commentData = comment == null ? new byte[0] : comment.getBytes();
        sizeOfCommentData = commentData.length;
    }

    public byte[] getImageData() { return imageData; }

    public void setImageData(byte[] imageData) {
        // The array is stored, not copied, so later changes the caller makes to it show in this
        // header.
        this.imageData = imageData;
        sizeOfImageData = imageData.length;
    }

    public long getJulianTimeInMillis() {
        // Only the sub-second part of msecs is added: seconds 10 and msecs 1234 give 10000 + 234 =
        // 10234.
        return (seconds * 1000L) + (msecs % 1000L);
    }

    /**
     * Copies text into the fixed-size NUL-padded field, keeping at least one NUL at its end.
     */
    private static void setText(byte[] field, String text) {
        // Clearing first removes the tail of any longer earlier text. Copying at most field.length
        // - 1 bytes keeps the last byte zero, so a 40-byte title in the 31-byte field keeps its
        // first 30 bytes. Null text leaves the field cleared.
        Arrays.fill(field, (byte) 0);
        if (text != null) {
            byte[] bytes = text.getBytes();
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, field.length - 1));
        }
    }

    private static String getText(byte[] field) {
        // Scanning stops at the first NUL, or at the field end when there is none.
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end);
    }

    public boolean isEncrypted() {
        return (status & STATUS_ENCRYPTED) != 0;
    }

    /**
     * True when the frame is encrypted and cipherKey turns its image data into a JPEG (JFIF
     * mode) or an MPEG-4/H.264 stream (start code first); scan-only frames need only a key.
     */
    public boolean canBeDecrypted() {
        // An unencrypted frame reports false, so true means that decryption is both needed and
        // possible.
        if (!isEncrypted() || cipherKey.isNone()) {
            return false;
        }
        // This decryption only tests the result, and callers decrypt again through
        // getPlainImageData.
        byte[] plain = decrypt(imageData);
        if (plain == null) {
            return false;
        }
        if (MPEG4_I_FRAMES.contains(videoFormat) || MPEG4_P_FRAMES.contains(videoFormat)
                || videoFormat == VideoFormat.H264_I_FRAME || videoFormat == VideoFormat.H264_P_FRAME) {
            // Both the three-byte start code 00 00 01 and the four-byte 00 00 00 01 are accepted,
            // but data shorter than four bytes fails even if it begins with 00 00 01.
            return plain.length >= 4 && plain[0] == 0 && plain[1] == 0
                    && (plain[2] == 1 || (plain[2] == 0 && plain[3] == 1));
        }
        if (mode == PIC_STRUCT_MODE_JFIF) {
            // FF D8 is the JPEG start-of-image marker, and a wrong key garbles it, so the check
            // fails.
            return plain.length >= 2 && (plain[0] & 0xff) == 0xFF && (plain[1] & 0xff) == 0xD8;
        }
        // Scan-only data has no marker to test, so any successful decryption counts.
        return true;
    }

    /**
     * The image data, decrypted when encrypted and a key is set.
     */
    private byte[] getPlainImageData() {
        // The stored bytes are returned when the frame is not encrypted, when no key is set, or
        // when decryption fails.
        if (isEncrypted() && cipherKey.isSome()) {
            byte[] plain = decrypt(imageData);
            if (plain != null) {
                return plain;
            }
        }
        return imageData;
    }

    /**
     * Blowfish/ECB over the whole 8-byte blocks of data; the remaining bytes are kept as they
     * are. Null if the key is not usable.
     */
    private static byte[] decrypt(byte[] data) {
        try {
            // NoPadding works because only whole blocks are passed to the cipher. cipherKey.some()
            // needs a key to be present, which both callers check first.
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cipherKey.some(), "Blowfish"));
            // Starting from a copy keeps a trailing partial block as it was: of 21 bytes, the
            // first 16 are decrypted and the last 5 are left unchanged.
            byte[] plain = data.clone();
            int blocks = data.length - data.length % 8;
            if (blocks > 0) {
                cipher.doFinal(data, 0, blocks, plain, 0);
            }
            return plain;
        } catch (GeneralSecurityException e) {
            log.error("Cannot decrypt video data", e);
            return null;
        }
    }

    public byte[] getMPEG4Data() {
        return getPlainImageData();
    }

    /**
     * A complete JPEG of the frame: JFIF-mode data as it is; otherwise a JFIF rebuilt around the
     * scan data with a comment segment made from the header fields, quantisation tables from
     * QFactor, the frame size and the standard Huffman tables.
     */
    public byte[] getJPEGData() {
        byte[] data = getPlainImageData();
        if (mode == PIC_STRUCT_MODE_JFIF) {
            return data;
        }
        // The buffer is sized for the scan data plus 1024 bytes of segments and grows if more is
        // written.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(data.length + 1024);
        try {
            jpeg.write(PartitionFile.JFIF_HEADER);
            byte[] comment = getJPEGComment();
            // The two length bytes follow the marker big-endian and count themselves, so a
            // 100-byte comment writes 0x00 0x66.
            jpeg.write(PartitionFile.SOC_MARKER);
            jpeg.write(((comment.length + 2) >> 8) & 0xFF);
            jpeg.write((comment.length + 2) & 0xFF);
            jpeg.write(comment);
            // The quantisation tables, frame segment and Huffman tables must all come before the
            // scan header, which is followed by the scan data and then the end marker.
            jpeg.write(PartitionFile.YQ_HEADER);
            jpeg.write(buildQTable(PartitionFile.YVIS));
            jpeg.write(PartitionFile.UVQ_HEADER);
            jpeg.write(buildQTable(PartitionFile.UVVIS));
            jpeg.write(getSOF());
            jpeg.write(HUFFMAN_HEADER);
            jpeg.write(PartitionFile.SOS_HEADER);
            jpeg.write(data);
            jpeg.write(PartitionFile.EOI_MARKER);
        } catch (IOException e) {
            log.error("", e);
            return null;
        }
        return jpeg.toByteArray();
    }

    private byte[] getJPEGComment() {
        StringBuilder comment = new StringBuilder();
        // Each line has the form "Key: value" and ends with a newline. Any stored comment data is
        // appended after the last line exactly as it is.
        comment.append("Version: 00.03").append('\n');
        comment.append("Number: ").append(camera).append('\n');
        comment.append("Name: ").append(getText(title)).append('\n');
        // The calendar is cleared and set to the epoch in UTC before the seconds are added, so the
        // default time zone plays no part. For example, seconds 86400 gives Date 02/01/1970 and
        // Time 00:00:00.
        GregorianCalendar datetime = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        datetime.clear();
        datetime.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        datetime.add(Calendar.SECOND, seconds);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        comment.append("Date: ").append(dateFormatter.format(datetime.getTime())).append('\n');
        comment.append("Time: ").append(timeFormatter.format(datetime.getTime())).append('\n');
        comment.append("MSec: ").append(msecs % 1000).append('\n');
        comment.append("Locale: ").append(getText(locale)).append('\n');
        comment.append("UTCoffset: ").append(UTCOffset).append('\n');
        String alarm = getText(alarmText);
        if (!alarm.isEmpty()) {
            comment.append("Alarm-text: ").append(alarm).append('\n');
        }
        if (sizeOfCommentData > 0) {
            comment.append(new String(commentData));
        }
        // The text is encoded with the platform default charset.
        return comment.toString().getBytes();
    }

    /**
     * The 64 quantisation factors (base * QFactor + 25) / 50, clamped to 1..255; the base table
     * itself when QFactor is outside 1..255.
     */
    private byte[] buildQTable(byte[] base) {
        byte[] table = new byte[base.length];
        for (int i = 0; i < base.length; i++) {
            int factor = base[i];
            if (QFactor >= 1 && QFactor <= 255) {
                // Integer division with +25 rounds to the nearest value. With base 16, QFactor 50
                // gives (800 + 25) / 50 = 16, QFactor 100 gives 32, and QFactor 10 gives (160 +
                // 25) / 50 = 3.
                factor = (base[i] * QFactor + 25) / 50;
            }
            // Clamping keeps every factor non-zero, which JPEG requires, and within one byte. A
            // factor of 255 is stored as the byte -1 and written as 0xFF.
            table[i] = (byte) Math.max(1, Math.min(255, factor));
        }
        return table;
    }

    /**
     * SOF0 for the target size; JPEG 4:1:1 frames get a 2x2 luma sampling factor, others 2x1.
     */
    private byte[] getSOF() {
        // The array is a new one on each call, so the edits below never touch a shared table.
        final byte[] sof = {-1, -64, 0, 17, 8, 1, 0, 2, -128, 3, 1, 33, 0, 2, 17, 1, 3, 17, 1};
        // Bytes 5 to 8 receive the target height and then the width, each big-endian, so 288 lines
        // become 0x01 0x20.
        sof[5] = (byte) ((targetLines >> 8) & 0xFF);
        sof[6] = (byte) (targetLines & 0xFF);
        sof[7] = (byte) ((targetPixels >> 8) & 0xFF);
        sof[8] = (byte) (targetPixels & 0xFF);
        // Byte 11 is the first component's sampling byte, and 34 is 0x22, the 2x2 case.
        if (videoFormat == VideoFormat.JPEG_411) {
            sof[11] = 34;
        }
        return sof;
    }

    private static byte[] buildHuffmanHeader() {
        JPEGHuffmanTable[] tables = {
            JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance,
            JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance
        };
        // In each byte, the high nibble is the table class (0 for DC, 1 for AC) and the low nibble
        // is the table id, in the same order as the tables above.
        int[] classAndId = { 0x00, 0x10, 0x01, 0x11 };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int t = 0; t < tables.length; t++) {
            body.write(classAndId[t]);
            // ByteArrayOutputStream.write(int) keeps only the low byte, so each short from the
            // standard tables becomes one byte.
            for (short length : tables[t].getLengths()) {
                body.write(length);
            }
            for (short value : tables[t].getValues()) {
                body.write(value);
            }
        }
        byte[] segment = body.toByteArray();
        ByteArrayOutputStream dht = new ByteArrayOutputStream(segment.length + 4);
        dht.write(0xFF);
        dht.write(0xC4);
        // The length field counts its own two bytes but not the FF C4 marker, hence segment.length
        // + 2.
        dht.write(((segment.length + 2) >> 8) & 0xFF);
        dht.write((segment.length + 2) & 0xFF);
        dht.write(segment, 0, segment.length);
        return dht.toByteArray();
    }
}
