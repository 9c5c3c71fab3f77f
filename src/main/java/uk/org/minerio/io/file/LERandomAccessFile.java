/*
 * Reads and writes little-endian numbers on top of CloseDetectingRandomAccessFile, which handles
 * the raw bytes, positioning and closing. Multi-byte reads fetch exactly the bytes they need with
 * readFully and assemble them low byte first. Writes split a value low byte first into a small
 * buffer and write it in one call. Every operation moves the one shared file pointer, so callers
 * seek before a structured read or write.
 */
package uk.org.minerio.io.file;

import java.io.File;
import java.io.IOException;

/**
 * A random-access file whose multi-byte numbers are little-endian (the byte order of PAR, VID and
 * IDX files). Wraps a CloseDetectingRandomAccessFile, so use after close reports who closed it.
 */
public class LERandomAccessFile {

    private final File file;
    private final CloseDetectingRandomAccessFile raf;

    /**
     * Opens file for reading only.
     */
    public LERandomAccessFile(File file) throws IOException {
        this(file, false);
    }

    /**
     * Opens file for reading, and for writing as well when forWrite is true.
     */
    public LERandomAccessFile(File file, boolean forWrite) throws IOException {
        this.file = file;
        // The mode string goes straight to the wrapped file.
        this.raf = new CloseDetectingRandomAccessFile(file, forWrite ? "rw" : "r");
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] buffer = new byte[count];
        raf.readFully(buffer, 0, count);
        return buffer;
    }

    public byte readByte() throws IOException {
        return raf.readByte();
    }

    public short readShort() throws IOException {
        byte[] buffer = readBytes(2);
        // Bytes 0x34 0x12 give 0x1234, and the cast back to short makes 0xFF 0xFF read as -1.
        return (short) ((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
    }

    public int readInt() throws IOException {
        byte[] buffer = readBytes(4);
        // Bytes 78 56 34 12 (hex) give 0x12345678, and the byte at index 3 lands in the sign bit.
        return (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8) | ((buffer[2] & 0xff) << 16)
                | ((buffer[3] & 0xff) << 24);
    }

    public long readUnsignedInt() throws IOException {
        // Masking keeps all 32 bits unsigned, so FF FF FF FF reads as 4294967295 rather than -1.
        return readInt() & 0xffffffffL;
    }

    public long readLong() throws IOException {
        byte[] buffer = readBytes(8);
        long value = 0;
        // Walking from index 7 downward shifts the last byte into the top position, so the byte at
        // index 0 ends up lowest.
        for (int i = 7; i >= 0; i--) {
            value = (value << 8) | (buffer[i] & 0xff);
        }
        return value;
    }

    public void readFully(byte[] bytes) throws IOException {
        raf.readFully(bytes, 0, bytes.length);
    }

    public void readFully(byte[] bytes, int offset, int length) throws IOException {
        raf.readFully(bytes, offset, length);
    }

    /**
     * Unlike readFully, this returns the count the wrapped file reports, which can be less than
     * the array length.
     */
    public int read(byte[] bytes) throws IOException {
        return raf.read(bytes);
    }

    public void write(byte[] bytes) throws IOException {
        raf.write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        raf.write(bytes, offset, length);
    }

    public void writeByte(int b) throws IOException {
        raf.writeByte(b);
    }

    public void writeShort(int v) throws IOException {
        byte[] buffer = new byte[2];
        // Only the low 16 bits of v are written, so 0x12345 writes 0x45 0x23.
        buffer[0] = (byte) v;
        buffer[1] = (byte) (v >> 8);
        raf.write(buffer, 0, 2);
    }

    public void writeInt(int v) throws IOException {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) v;
        buffer[1] = (byte) (v >> 8);
        buffer[2] = (byte) (v >> 16);
        buffer[3] = (byte) (v >> 24);
        raf.write(buffer, 0, 4);
    }

    public void writeLong(long v) throws IOException {
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Shifting by 8 * i puts the lowest byte first, the reverse of the loop in readLong.
            buffer[i] = (byte) (v >> (8 * i));
        }
        raf.write(buffer, 0, 8);
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    public long getFilePointer() throws IOException {
        return raf.getFilePointer();
    }

    public long length() throws IOException {
        return raf.length();
    }

    public int skipBytes(int n) throws IOException {
        return raf.skipBytes(n);
    }

    public void close() throws IOException {
        raf.close();
    }
}
