/*
 * Reads and writes a recording file whose header at offset 0 lists sections: a data section of
 * video, audio and layout records, and an index of time-sorted entries pointing into it. load()
 * parses the header, and each entry seeks to its own section; a bad time range or an empty index
 * makes rebuildIndexFromVideoData scan the records instead. Lookups binary-search the index by
 * time, walk to an entry matching channel and type masks, and getEntryData reads its record. For
 * output, the constructor writes placeholder headers, the add methods append records, and
 * closeOutputFile appends the index and rewrites the headers. Calls to load() and unload() are
 * counted and must pair.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.JFIF;
import uk.org.minerio.util.PositiveInt;

/**
 * Multiple clients are able to access data held in the PAR file via the get*
 * methods once the file is loaded with a call to load(). The clients must
 * unload the PAR file with a call to unload() once the data is no longer
 * needed.
 */
public final class PARFile extends PartitionFile {
    
    /**
     * Absolute file offset of the last audio record that getEntryData returned real data for; it
     * starts at 0 and only the audio branch of IndexEntry.getEntryData reads or updates it.
     */
    private long preOffset = 0;

    /* Partition file */
    private static final int PARTITION_MAGIC_NO = 0x524150;
    /**
     * DataHeader and IndexHeader put these values in their magicNo fields when built, but their
     * readFrom methods do not check them; only PartitionHeader.readFrom rejects a wrong magic
     * number.
     */
    private static final int DATA_MAGIC_NO = 0x544144;
    private static final int INDEX_MAGIC_NO = 0x584449;

    /**
     * Section type codes stored in each PartitionHeaderEntry; when reading, only DATA_SECTION and
     * INDEX_SECTION get a parsed section object, while TEXT_SECTION and unknown codes leave the
     * section null.
     */
    private static final int DATA_SECTION = 1;
    private static final int INDEX_SECTION = 2;
    private static final int TEXT_SECTION = 3;

    /**
     * Data type codes serve both as the bit number in DataHeader.dataTypeMask and as the index
     * into DataHeader.sequenceMasks; for example DATA_AUDIO_RAW sets bit 5, that is 0x20, and its
     * channel mask is sequenceMasks[5].
     */
    private static final int DATA_JPEG = 0x00;
    private static final int DATA_JFIF = 0x01;
    private static final int DATA_MPEG4I = 0x02;
    private static final int DATA_MPEG4P = 0x03;
    private static final int DATA_AUDIO_ADPCM = 0x04;
    private static final int DATA_AUDIO_RAW = 0x05;

    /**
     * The H.264 codes use positions 10 and 11 of the same arrays, which is why loadHeaderValues
     * ORs sequenceMasks 10 and 11 into the video bitmask.
     */
    private static final int DATA_H264I = 0xa;
    private static final int DATA_H264P = 0xb;
   
    /**
     * Length of the sequenceMasks array built by the output constructor, so 11 is the highest data
     * type code an output file can record.
     */
    private static final int MAX_DATA_TYPE = 12;
    /**
     * Prefix of the line that IndexEntryV3.getEntryData appends to a JPEG log frame's comment
     * text, followed by the frame time in milliseconds.
     */
    protected static final String VIDEO_LOG_REC_TIME = "VideoLogRecTime: ";
    /**
     * Parsed partition header for an input file, or the header being built for an output file;
     * unload() sets it back to null, and getIndexHeader treats null as a signal to call load().
     */
    private PartitionHeader header;

    private File file;
    /**
     * Handle shared by all reads and writes; opened by load() for input files and by the
     * constructor for output files, and closed by unload(), close() or closeOutputFile.
     */
    private LERandomAccessFile fileLE;
    /**
     * Number of load() calls not yet matched by unload(); the file is opened when it goes from 0
     * to 1 and closed when it falls back to 0, and only input files change it.
     */
    private int loadCount;
    /**
     * Set only by the output constructor, where it makes loadHeaderValues return at once; for
     * input files each getter that calls loadHeaderValues parses the values again.
     */
    private boolean cachedHeaderValues;
    /**
     * First and last data times in milliseconds, filled in by loadHeaderValues from the header's
     * seconds or, for log index entries, from the entries themselves.
     */
    private long firstDataTime;
    private long lastDataTime;
    /**
     * UTC offsets in milliseconds taken from the first video frame; both hold the same value.
     */
    private int firstUTCOffset;
    private int lastUTCOffset;
    /**
     * Expiry time, Julian time in millis
     */
    private long protectionTime;
    /**
     * ORs of the per-channel masks of the video data types (0 to 3, 10, 11) and the audio data
     * types (4 and 5), as computed in loadHeaderValues.
     */
    private long videoBitmask;
    private long audioBitmask;
    private int numberOfIndexEntries;
    /**
     * Chooses write mode; most read paths return null, false or nothing when it is true, and
     * load() and unload() do nothing.
     */
    private boolean outputFile;
    /**
     * Output-only state: the data header rewritten at close, the index header appended at close,
     * the running byte count of appended records, and the entries collected for the index in the
     * order the records were written.
     */
    private DataHeader outputDataHeader;
    private IndexHeader outputIndexHeader;
    private int sizeOfOutputData;
    private List<IndexEntry> outputIndex;
    /**
     * Static, so the setting is shared by every PARFile in the process; getEntryData consults it
     * before returning audio.
     */
    private static boolean avoidDuplicateAudioRecord = true;
    private Logger log = Logger.getLogger(getClass());
    public static final int INDEX_ENTRY_V1_VERSION_NUMBER = 1;

    public static void setAvoidDuplicateAudioRecord(final boolean avoidDuplicate) {
        avoidDuplicateAudioRecord = avoidDuplicate;
    }

    public static boolean isAvoidDuplicateAudioRecord() {
        return avoidDuplicateAudioRecord;
    }

    /**
     * Common contract of every on-disk structure in this file: read or write itself at the current
     * file position, or seek to an offset first, and report how many bytes it occupies.
     */
    private interface Section {

        void readFrom(final LERandomAccessFile f) throws IOException;

        void readFrom(final LERandomAccessFile f, final long offset) throws IOException;

        void writeTo(final LERandomAccessFile f) throws IOException;

        void writeTo(final LERandomAccessFile f, final long offset) throws IOException;

        void print(final PrintStream out, final int indent);

        int getSizeInBytes();
    }

    /**
     * Closes the shared handle no matter what loadCount holds; output files are normally closed
     * through closeOutputFile instead.
     */
    @Override
    public void close() throws IOException {
        if (fileLE != null) { fileLE.close(); }
    }

    @Override
    public long length() { return file.length(); }

    /**
     * Partition header at file offset 0: seven 32-bit fields, then nSections entries of 12 bytes
     * each, then optional additional data; the times are in seconds and loadHeaderValues
     * multiplies them by 1000.
     */
    private final class PartitionHeader implements Section {

        int magicNo;
        int status;
        int firstDataTime;
        int lastDataTime;
        int protectionTime;
        int sizeOfAdditionalData;
        int nSections;
        PartitionHeaderEntry[] partitionHeaderEntries;
        byte[] additionalData;

        public PartitionHeader() {
            magicNo = PARTITION_MAGIC_NO;
        }

        @Override
        public int getSizeInBytes() {
            // The fixed part is 28 bytes, so the two-section header built by the output
            // constructor takes 28 + 2 × 12 = 52 bytes, and the data section then starts at offset
            // 52.
            int size = 7 * 4; // 7 ints
            if (nSections > 0) {
                size += nSections * partitionHeaderEntries[0].getSizeInBytes();
            }
            return size;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            magicNo = f.readInt();
            // Only the partition magic number is checked; any other value makes load() log the
            // IOException and try to rebuild the index.
            if (magicNo != PARTITION_MAGIC_NO) {
                throw new IOException(file.getName() + " is not a valid PAR file!");
            }
            status = f.readInt();
            firstDataTime = f.readInt();
            lastDataTime = f.readInt();
            protectionTime = f.readInt();
            sizeOfAdditionalData = f.readInt();
            nSections = f.readInt();
            // With more than five sections the entries are not read, so partitionHeaderEntries
            // stays null while nSections keeps the large value; load(), getDataHeader and
            // getIndexHeader each check for this before walking the entries.
            if (nSections > 5) {
                log.error("SKIPPING ERRONEOUS FILE: " + f.getAbsolutePath());
            } else {
                partitionHeaderEntries = new PartitionHeaderEntry[nSections];
                // Each entry's readFrom seeks to its own section to parse it and then returns to
                // the byte after the entry, so the entries can be read one after another.
                for (int i = 0; i < nSections; i++) {
                    partitionHeaderEntries[i] = new PartitionHeaderEntry();
                    partitionHeaderEntries[i].readFrom(f);
                }
                // checkRemaining throws EOFException before the array is allocated when the
                // declared size runs past the end of the file or is negative.
                if (sizeOfAdditionalData > 0) {
                    checkRemaining(f, sizeOfAdditionalData);
                    additionalData = new byte[sizeOfAdditionalData];
                    f.readFully(additionalData);
                }
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            // Writes the fixed fields and the section entries only; the output constructor calls
            // this once with zero offsets to reserve the space, and closeOutputFile calls it again
            // with the final values.
            f.writeInt(magicNo);
            f.writeInt(status);
            f.writeInt(firstDataTime);
            f.writeInt(lastDataTime);
            f.writeInt(protectionTime);
            f.writeInt(sizeOfAdditionalData);
            f.writeInt(nSections);
            for (int i = 0; i < nSections; i++) {
                partitionHeaderEntries[i].writeTo(f);
            }
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Magic No", "0x" + Integer.toHexString(magicNo));
            printLine(out, indent,
                    "Status", "0x" + Integer.toHexString(status));
            printLine(out, indent,
                    "First Data Time", getDateAndTimeString(firstDataTime));
            printLine(out, indent,
                    "Last Data Time", getDateAndTimeString(lastDataTime));
            printLine(out, indent,
                    "Protected Until", getDateAndTimeString(protectionTime));
            printLine(out, indent,
                    "Size Of Additional Data", sizeOfAdditionalData);
            printLine(out, indent,
                    "Number Of Header Entries", nSections);
            // Each section entry is introduced by a line holding "+" and printed one level deeper.
            for (int i = 0; i < nSections; i++) {
                printLine(out, indent,
                        null, "+");
                partitionHeaderEntries[i].print(out, indent + 1);
            }
        }
    }

    /**
     * One 12-byte section descriptor: type, absolute file offset and size; after reading, section
     * holds the parsed header for data and index sections.
     */
    private final class PartitionHeaderEntry implements Section {

        int sectionType;
        long offset;
        long size;
        Section section;

        @Override
        public int getSizeInBytes() {
            return 3 * 4; // 3 ints
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            sectionType = f.readInt();
            // Offset and size are read as unsigned so that values from 2^31 up to 2^32 - 1 stay
            // positive in the long fields; writeTo casts them back to int, which keeps the same 32
            // bits.
            offset = f.readUnsignedInt();
            size = f.readUnsignedInt();
            // Reading the section seeks away from the entry table, so the position after this
            // entry is kept and restored at the end.
            long originalPos = f.getFilePointer();

            switch (sectionType) {
                case DATA_SECTION:
                    section = new DataHeader();
                    section.readFrom(f, offset);
                    break;
                case INDEX_SECTION:
                    section = new IndexHeader();
                    // An index offset of 0 or one at or past the end of the file cannot hold an
                    // index, so the entries are rebuilt by scanning the data section instead.
                    if (offset > 0 && offset < f.length()) {
                        section.readFrom(f, offset);
                    } else {
                        // This runs while the partition header is still being parsed; it depends
                        // on load() having already assigned the header field and on this entry's
                        // section already holding the new IndexHeader, so that getIndexHeader can
                        // find it.
                        rebuildIndexFromVideoData();
                    }
                    break;
                case TEXT_SECTION:
                    // Text and unknown sections are skipped and keep a null section, which print()
                    // and the section lookups tolerate.
                    break;
                default:
                    break;
            }
            // Restores the position saved above so the caller reads the next entry from the right
            // place.
            f.seek(originalPos);
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            f.writeInt(sectionType);
            // Writing the low 32 bits of each long round-trips through readUnsignedInt for any
            // value below 2^32.
            f.writeInt((int) offset);
            f.writeInt((int) size);
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            // Prints the type name, offset and size, then the parsed section one level deeper if
            // there is one.
            switch (sectionType) {
                case DATA_SECTION:
                    printLine(out, indent,
                            "Section Type", "Data");
                    break;
                case INDEX_SECTION:
                    printLine(out, indent,
                            "Section Type", "Index");
                    break;
                case TEXT_SECTION:
                    printLine(out, indent,
                            "Section Type", "Text");
                    break;
                default:
                    printLine(out, indent,
                            "Section Type", "Unknown");
            }
            printLine(out, indent,
                    "Offset", offset);
            printLine(out, indent,
                    "Size", size);
            if (section != null) {
                section.print(out, indent + 1);
            }
        }
    }

    /**
     * Data section header: eight 32-bit fields, then one 64-bit channel mask per data type, then
     * optional additional data; records follow it directly, and index offsets are measured from
     * its first byte.
     */
    private class DataHeader implements Section {

        int magicNo;
        int nEntries;
        int status;
        int firstDataTime;
        int lastDataTime;
        int dataTypeMask;
        int sizeOfAdditionalData;
        int nDataTypes;
        long[] sequenceMasks;
        byte[] additionalData;

        public DataHeader() {
            magicNo = DATA_MAGIC_NO;
        }

        @Override
        public int getSizeInBytes() {
            // With the twelve data types of an output file and no additional data this gives 32 +
            // 12 × 8 = 128 bytes, so the first record written sits 128 bytes into the data
            // section.
            int size = 8 * 4;
            size += nDataTypes * 8;
            size += sizeOfAdditionalData;
            return size;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            magicNo = f.readInt();
            nEntries = f.readInt();
            status = f.readInt();
            firstDataTime = f.readInt();
            lastDataTime = f.readInt();
            dataTypeMask = f.readInt();
            sizeOfAdditionalData = f.readInt();
            nDataTypes = f.readInt();
            // The byte count is computed in long so a large nDataTypes cannot overflow, and a
            // negative or oversized count raises EOFException before any array is allocated.
            checkRemaining(f, nDataTypes * 8L);
            sequenceMasks = new long[nDataTypes];
            for (int i = 0; i < nDataTypes; i++) {
                sequenceMasks[i] = f.readLong();
            }
            if (sizeOfAdditionalData > 0) {
                checkRemaining(f, sizeOfAdditionalData);
                additionalData = new byte[sizeOfAdditionalData];
                f.readFully(additionalData);
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        /**
         * The output constructor writes this header once right after the partition header to
         * reserve its space, and closeOutputFile writes it again at the same place with the final
         * counts, times and masks.
         */
        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            f.writeInt(magicNo);
            f.writeInt(nEntries);
            f.writeInt(status);
            f.writeInt(firstDataTime);
            f.writeInt(lastDataTime);
            f.writeInt(dataTypeMask);
            f.writeInt(sizeOfAdditionalData);
            f.writeInt(nDataTypes);
            for (int i = 0; i < nDataTypes; i++) {
                f.writeLong(sequenceMasks[i]);
            }
            // Additional data is written only when its size is positive, which mirrors readFrom
            // leaving additionalData null for a size of 0.
            if (sizeOfAdditionalData > 0) {
                f.write(additionalData);
            }
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        /**
         * Prints the header fields and then the channel masks of data types 0 to 5.
         */
        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Magic No", "0x" + Integer.toHexString(magicNo));
            printLine(out, indent,
                    "Number Of Entries", nEntries);
            printLine(out, indent,
                    "Status", "0x" + Integer.toHexString(status));
            printLine(out, indent,
                    "First Data Time", getDateAndTimeString(firstDataTime));
            printLine(out, indent,
                    "Last Data Time", getDateAndTimeString(lastDataTime));
            printLine(out, indent,
                    "Datatype Mask", "0x" + Integer.toHexString(dataTypeMask));
            printLine(out, indent,
                    "Number Of Data Types Available", nDataTypes);
            printLine(out, indent + 1,
                    "Channel Mask for JPEG Data", "0x" + Long.toHexString(sequenceMasks[DATA_JPEG]));
            printLine(out, indent + 1,
                    "Channel Mask for JFIF Data", "0x" + Long.toHexString(sequenceMasks[DATA_JFIF]));
            printLine(out, indent + 1,
                    "Channel Mask for MPEG4 I-Frame Data", "0x" + Long.toHexString(sequenceMasks[DATA_MPEG4I]));
            printLine(out, indent + 1,
                    "Channel Mask for MPEG4 P-Frame Data", "0x" + Long.toHexString(sequenceMasks[DATA_MPEG4P]));
            printLine(out, indent + 1,
                    "Channel Mask for ADPCM Data", "0x" + Long.toHexString(sequenceMasks[DATA_AUDIO_ADPCM]));
            printLine(out, indent + 1,
                    "Channel Mask for Raw Audio Data", "0x" + Long.toHexString(sequenceMasks[DATA_AUDIO_RAW]));
            printLine(out, indent,
                    "Size Of Additional Data", sizeOfAdditionalData);
        }
    }

    /**
     * Index section header: six 32-bit fields, optional additional data, then nEntries entries
     * whose layout depends on the type field.
     */
    private final class IndexHeader implements Section {

        int magicNo;
        int nEntries;
        int entrySize;
        int status;
        int type;
        int sizeOfAdditionalData;
        byte[] additionalData;
        IndexEntry[] indexEntries;

        public IndexHeader() {
            this(INDEX_ENTRY_V1_VERSION_NUMBER);
        }

        /**
         * Sets type and entrySize for writing; the entry sizes are 16 bytes for V1, 84 for V2, 20
         * for V3, 88 for V4 and 92 for V5, and an unknown version is logged and treated as V1.
         */
        public IndexHeader(final int indexVersion) {
            magicNo = INDEX_MAGIC_NO;
            switch (indexVersion) {
                case 1:
                    type = 1;
                    entrySize = new IndexEntryV1().getSizeInBytes();
                break;
                case 2:
                    type = 2;
                    entrySize = new IndexEntryV2().getSizeInBytes();
                break;
                case 3:
                    type = 3;
                    entrySize = new IndexEntryV3().getSizeInBytes();
                break;
                case 4:
                    type = 4;
                    entrySize = new IndexEntryV4().getSizeInBytes();
                break;
                case 5:
                    type = 5;
                    entrySize = new IndexEntryV5().getSizeInBytes();
                break;
                default:
                    log.error("Index version V" + indexVersion + " not recognized, using V1 instead");
                    type = 1;
                    entrySize = new IndexEntryV1().getSizeInBytes();
            }
        }

        @Override
        public int getSizeInBytes() { return 6 * 4 + sizeOfAdditionalData; }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            magicNo = f.readInt();
            nEntries = f.readInt();
            entrySize = f.readInt();
            status = f.readInt();
            type = f.readInt();
            sizeOfAdditionalData = f.readInt();
            long dataSize = sizeOfAdditionalData + sizeOfAdditionalData;
            // Only the smallest entry size, 16 bytes, is used for the bound, so for example 100
            // entries need at least 1,600 bytes after the header; a failing check, a negative size
            // or a zero count leaves the index empty.
            if ((sizeOfAdditionalData < 0)
                    || (dataSize >= Runtime.getRuntime().freeMemory())
                    || (nEntries <= 0)
                    || (sizeOfAdditionalData + (long) nEntries * new IndexEntryV1().getSizeInBytes()
                            > f.length() - f.getFilePointer())) {
                // An empty index keeps indexEntries null; load() sees nEntries == 0 and rebuilds
                // the index from the data section.
                nEntries = 0;
                sizeOfAdditionalData = 0;
            } else {
                additionalData = new byte[sizeOfAdditionalData];
                f.readFully(additionalData);
                indexEntries = new IndexEntry[nEntries];
                for (int i = 0; i < nEntries; i++) {
                    // The entry class comes from the type field stored in the file, not from the
                    // constructor argument, and an unknown type aborts reading with an IOException
                    // naming the file.
                    if (type == 1) {
                        indexEntries[i] = new IndexEntryV1();
                    } else if (type == 2) {
                        indexEntries[i] = new IndexEntryV2();
                    } else if (type == 3) {
                        indexEntries[i] = new IndexEntryV3();
                    } else if (type == 4) {
                        indexEntries[i] = new IndexEntryV4();
                    } else if (type == 5) {
                        indexEntries[i] = new IndexEntryV5();
                    } else {
                        throw new IOException("type = " + type + ", filename = " + getName());
                    }
                    indexEntries[i].readFrom(f);
                }
                // Sorting by millisecond time through compareTo is what lets get() use
                // Arrays.binarySearch; sorting an Object array is stable, so entries with the same
                // time keep their file order.
                Arrays.sort(indexEntries);
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            // Entries are written in array order; for output files that is the order of the
            // collected list, which is not sorted here.
            f.writeInt(magicNo);
            f.writeInt(nEntries);
            f.writeInt(entrySize);
            f.writeInt(status);
            f.writeInt(type);
            f.writeInt(sizeOfAdditionalData);
            for (int i = 0; i < nEntries; i++) {
                indexEntries[i].writeTo(f);
            }
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        /**
         * Prints the header fields and then every entry one level deeper, each introduced by a "+"
         * line.
         */
        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Magic No", "0x" + Integer.toHexString(magicNo));
            printLine(out, indent,
                    "Number Of Entries", nEntries);
            printLine(out, indent,
                    "Size Of Single Index Entry", entrySize);
            printLine(out, indent,
                    "Status", "0x" + Integer.toHexString(status));
            printLine(out, indent,
                    "Size Of Additional Data", sizeOfAdditionalData);
            for (int i = 0; i < nEntries; i++) {
                printLine(out, indent + 1, null, "+");
                indexEntries[i].print(out, indent + 1);
            }
        }
    }

    /**
     * Base index entry with the 16-byte V1 layout; the raw Comparable lets compareTo receive
     * either another entry or a Long time, which Arrays.binarySearch passes in get().
     */
    private abstract class IndexEntry implements Section, Comparable {

        /**
         * The mode and channel share one byte: the top two bits are the record mode and the low
         * six bits are the channel minus 1, so a byte of 0x45 gives mode (0x40 >> 6) = 1 and
         * channel 5 + 1 = 6.
         */
        private static final int BITMASK_MODE = 0xc0;
        private static final int BITMASK_CHANNEL = 0x3f;
        private static final int BITS_IN_CHANNEL_BITMASK = 6;
        private static final int SIZE_IN_BYTES = 16;
        /**
         * Offset is relative to the start of the data section, the time is whole seconds plus a 0
         * to 999 millisecond part, and flagsSet records whether flags were ever read or set, which
         * isJPEGVideoData requires.
         */
        private long _offset;
        private long _size;
        private int _julianSeconds;
        private int _milliSecondCount;
        private int _recordMode;
        private int _channel;
        private int _flags;
        private boolean flagsSet;

        @Override
        public int getSizeInBytes() { return SIZE_IN_BYTES; }

        /**
         * Adds the first DATA_SECTION offset to this entry's relative offset, seeks the shared
         * handle there and reads the record by entry kind; if no data section is listed the
         * relative offset is used as it is, and IOExceptions are wrapped in RuntimeException.
         */
        @NotNull
        public Data getEntryData() throws FileCorruptException {
            long realOffset = 0;
            for (int i = 0; i < header.nSections; i++) {
                if (header.partitionHeaderEntries[i].sectionType == DATA_SECTION) {
                    realOffset = header.partitionHeaderEntries[i].offset + _offset;
                    break;
                }
            }


            try {
                // JPEG is tested first because it means no type flag other than alarm and new text
                // is set; any audio or MPEG4 flag fails that test and falls through to the later
                // branches.
                if (isJPEGVideoData()) {
                    VideoHeader videoHeader = new VideoHeader();
                    videoHeader.readFrom(fileLE, realOffset);
                    final byte[] jfif = videoHeader.getJPEGData();
                    int width = videoHeader.getTargetPixels();
                    int height = videoHeader.getTargetLines();
                    // When the header gives no size, the dimensions are read from the JFIF bytes;
                    // if those cannot be found either, width and height stay 0 and go on to
                    // PositiveInt.
                    if (width == 0 || height == 0) {
                        JFIF.ImageDimensions dimensions = JFIF.getDimensions(jfif);
                        if (dimensions != null) {
                            width = dimensions.width;
                            height = dimensions.height;
                        }
                    }
                    // Only a negative width or height reaches the FileCorruptException below.
                    if (width >= 0 && height >= 0) {
                        return new JPEGVideoData(
                                DATATYPE_VIDEO_JPEG,
                                jfif, _channel, getJulianTimeInMillis(), 
                                new PositiveInt(width, nonPositiveExplanation("width", realOffset)),
                                new PositiveInt(height, nonPositiveExplanation("height", realOffset)),
                                isNewTextPresent(), videoHeader.getStatus());
                    }
                    throw new FileCorruptException("A JPEG frame found with width = " + width + " and height = " + height);
                } else if (isAudioData()) {
                    AudioHeader audioHeader = new AudioHeader();
                    audioHeader.readFrom(fileLE, realOffset);
                    // preOffset belongs to this PARFile. When the same audio
                    // record offset is read twice in a row, five zero bytes are returned instead
                    // of the real audio data.
                    if (avoidDuplicateAudioRecord && preOffset == realOffset) {
                        return new AudioData(getAudioDataType(audioHeader),
                            new byte[]{0, 0, 0, 0, 0},
                            _channel,
                            getJulianTimeInMillis(),
                            getAudioSampleRate(audioHeader));
                    }
                    // Set only when real data is returned, so three reads in a row at the same
                    // offset give the real samples, then five zero bytes, then five zero bytes
                    // again.
                    preOffset = realOffset;
                    return new AudioData(getAudioDataType(audioHeader),
                            audioHeader.audioData,
                            _channel,
                            getJulianTimeInMillis(),
                            getAudioSampleRate(audioHeader));
                } else if (isMPEG4VideoData()) {
                    // I-frame flags, plain or GOV, select data type 2; any other MPEG4 entry
                    // selects 4.
                    int dataType = isMPEG4IFrame() ? 2 : 4;
                    VideoHeader videoHeader = new VideoHeader();
                    videoHeader.readFrom(fileLE, realOffset);
                    MPEG4VideoData mpeg4Data = new MPEG4VideoData(dataType,
                            videoHeader.getMPEG4Data(), _channel, getJulianTimeInMillis(),
                            new PositiveInt(videoHeader.getTargetPixels(), nonPositiveExplanation("width", realOffset)),
                            new PositiveInt(videoHeader.getTargetLines(), nonPositiveExplanation("height", realOffset)),
                            videoHeader.getComment(),
                            isNewTextPresent(), videoHeader.getStatus(), Option.some(videoHeader));
                    // A frame counts as a periodic I-frame when either the index entry carries the
                    // GOV I-frame flag or the frame header itself reports the GOV I-frame format.
                    mpeg4Data.setPeriodIFrame(isFlagSet(FLAG_GOV_MPEG4I) || videoHeader.getVideoFormat() == VideoFormat.MPEG4_GOV_I_FRAME);
                    return mpeg4Data;
                } else {
                    // Reached for entries with no recognised type, such as layout entries read
                    // through the base class, and reports the raw flags.
                    throw new IllegalStateException("Unknown data received, flags = " + _flags);
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }


        }

        public final void setOffset(final long offset) { _offset = offset; }

        public final long getOffset() { return _offset; }

        public final void setSize(final long size) { _size = size; }

        public final long getSize() { return _size; }

        public final void setJulianSeconds(final int seconds) { _julianSeconds = seconds; }

        public final int getJulianSeconds() { return _julianSeconds; }

        /**
         * Keeps only the remainder modulo 1000, so 1234 is stored as 234; Java's remainder keeps
         * the sign, so -5 stays -5.
         */
        public final void setMilliSecondCount(final long milliSeconds) { _milliSecondCount = (int) (milliSeconds % 1000L); }

        /**
         * For example 1000 seconds and 250 milliseconds give 1,000,250; the seconds are widened to
         * long first so the multiplication cannot overflow.
         */
        public final long getJulianTimeInMillis() { return ((long) _julianSeconds) * 1000 + _milliSecondCount; }

        public final void setRecordMode(final int recordMode) { _recordMode = recordMode; }

        public final int getRecordMode() { return _recordMode; }

        public final void setChannel(final int channel) { _channel = channel; }

        public final int getChannel() { return _channel; }

        /**
         * Marking flagsSet matters: an entry whose flags were never set or read is not treated as
         * JPEG even though its flags are 0.
         */
        protected final void setFlags(final int flags) { flagsSet = true; _flags = flags; }

        protected final int getFlags() { return _flags; }

        /**
         * Sets or clears only the given bits; clearing also counts as setting flags, so setFlag(x,
         * false) on a fresh entry makes it qualify as JPEG.
         */
        public final void setFlag(final int flag, final boolean on) {
            flagsSet = true;
            if (on) {
                _flags |= flag;
            } else {
                _flags &= ~flag;
            }
        }

        public final boolean isFlagSet(final int flag) {
            return (_flags & flag) != 0;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            readOffsetSizeAndTime(f);
            // The masks pick out the two fields whether the byte comes back sign-extended or not;
            // a byte of 0xFF gives record mode 3 and channel 64.
            int modeAndChannel = f.readByte();
            _recordMode = (modeAndChannel & BITMASK_MODE) >> BITS_IN_CHANNEL_BITMASK;
            _channel = (modeAndChannel & BITMASK_CHANNEL) + 1;
            _flags = f.readByte();
            flagsSet = true;
        }

        @Override
        public final void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            writeOffsetSizeAndTime(f);
            // Only the zero-based channel goes into this byte, so for channels 1 to 64 the record
            // mode bits are written as 0.
            f.writeByte(_channel - 1);
            f.writeByte(_flags);
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        /**
         * Ordering uses the millisecond time alone, so entries on different channels at the same
         * millisecond compare as equal; any argument other than a Long or an IndexEntry throws
         * ClassCastException.
         */
        @Override
        public final int compareTo(@NotNull Object obj) {
            long otherTime;
            if (obj instanceof Long) {
                otherTime = ((Long) obj);
            } else {
                if (!(obj instanceof IndexEntry)) {
                    throw new ClassCastException();
                }
                IndexEntry indexEntry = (IndexEntry) obj;
                otherTime = indexEntry.getJulianTimeInMillis();
            }

            long thisTime = getJulianTimeInMillis();
            return (thisTime < otherTime) ? -1 : ((thisTime > otherTime) ? 1 : 0);
        }

        /**
         * Equality needs the same millisecond time, channel and flags, while offset and size are
         * ignored; the add methods use this through outputIndex.contains to drop duplicate frames.
         */
        @Override
        public final boolean equals(final Object obj) {
            boolean equals = false;
            if (obj instanceof IndexEntry) {
                IndexEntry otherIndexEntry = (IndexEntry) obj;
                equals = getJulianTimeInMillis() == otherIndexEntry.getJulianTimeInMillis();
                equals &= _channel == otherIndexEntry._channel;
                equals &= _flags == otherIndexEntry._flags;
            }
            return equals;
        }

        /**
         * Built from the same three fields as equals, so entries that are equal also hash alike.
         */
        @Override
        public final int hashCode() { return ((int) getJulianTimeInMillis() * 18371) + (_channel * 1373) + _flags; }

        @Override
        public void print(PrintStream out, int indent) {
            printOffsetSizeTimeAndChannel(out, indent);
            printFlags(out, indent);
        }

        public final boolean isVideoData() { return isJPEGVideoData() || isMPEG4VideoData(); }

        /**
         * True only when flags have been set and no bit remains after removing the alarm and
         * new-text bits; a rebuilt video entry with flags set to 0 therefore counts as JPEG.
         */
        public boolean isJPEGVideoData() { return flagsSet && ((_flags & ~FLAG_ALARM & ~FLAG_NEW_TEXT) == 0); }

        /**
         * The plain and GOV variants of each frame flag are treated alike here and in the search
         * filters.
         */
        public final boolean isMPEG4IFrame() { return isFlagSet(FLAG_MPEG4I) || isFlagSet(FLAG_GOV_MPEG4I); }

        public final boolean isMPEG4PFrame() { return isFlagSet(FLAG_MPEG4P) || isFlagSet(FLAG_GOV_MPEG4P); }

        public final boolean isMPEG4VideoData() { return isMPEG4IFrame() || isMPEG4PFrame(); }

        public final boolean isAudioData() { return isFlagSet(FLAG_AUDIO); }

        public final boolean isNewTextPresent() { return isFlagSet(FLAG_NEW_TEXT); }

        public final boolean isAlarmData() { return isFlagSet(FLAG_ALARM); }

        public final boolean isLayoutData() { return isFlagSet(FLAG_LAYOUT); }

        /**
         * Reads the 14 bytes shared by the V1, V3 and V5 layouts: unsigned offset, unsigned size,
         * seconds, and a 16-bit millisecond count reduced modulo 1000.
         */
        protected final void readOffsetSizeAndTime(final LERandomAccessFile f) throws IOException {
            _offset = f.readUnsignedInt();
            _size = f.readUnsignedInt();
            _julianSeconds = f.readInt();
            setMilliSecondCount(f.readShort());
        }

        /**
         * Writes the same 14 bytes, with the millisecond count narrowed to 16 bits.
         */
        protected final void writeOffsetSizeAndTime(final LERandomAccessFile f) throws IOException {
            f.writeInt((int) _offset);
            f.writeInt((int) _size);
            f.writeInt(_julianSeconds);
            f.writeShort(_milliSecondCount);
        }

        protected final void printOffsetSizeTimeAndChannel(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Offset In Data Section", _offset);
            printLine(out, indent,
                    "Size", _size);
            printLine(out, indent,
                    "Timestamp", getDateAndTimeString(_julianSeconds));
            printLine(out, indent,
                    "Milliseconds", _milliSecondCount);
            printLine(out, indent,
                    "Channel", _channel);
        }
        
        protected final void printFlags(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Flags", "0x" + Integer.toHexString(_flags));
        }

        /**
         * The listed mode codes are the ones addAudioData writes for non-ADPCM audio, so they read
         * back as PCM; every other mode, including 5 and 6, is taken as ADPCM.
         */
        protected final int getAudioDataType(AudioHeader audioHeader) {
            final int result;
            switch (audioHeader.mode) {
                case 11:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                    result = DATATYPE_AUDIO_PCM;
                break;
                default:
                    result = DATATYPE_AUDIO_ADPCM;
            }
            return result;
        }

        /**
         * Maps both the ADPCM and the PCM mode codes back to rates; for example ADPCM at 22050 is
         * written as mode 17 and reads back as 22050, and any unlisted mode, such as the default
         * 5, reads as 8000.
         */
        protected final int getAudioSampleRate(AudioHeader audioHeader) {
            final int result;
            switch (audioHeader.mode) {
                case 6:
                case 102: result = 16000; break;
                case 11:
                case 97: result = 44100; break;
                case 16:
                case 101: result = 11025; break;
                case 17:
                case 103: result = 22050; break;
                case 96:
                case 104: result = 32000; break;
                case 98:
                case 105: result = 48000; break;
                default: result = 8000;
            }
            return result;
        }
    }

    /**
     * V1 entries use the base 16-byte layout unchanged.
     */
    private final class IndexEntryV1 extends IndexEntry {

    }

    /**
     * V2 entries read the base 16 bytes and then skip 68 more: a short, sixteen ints and a short,
     * which gives 84 bytes in all.
     */
    private class IndexEntryV2 extends IndexEntry {
        public static final int VERSION_NUMBER = 2;

        private static final int ADDITIONAL_SIZE_IN_BYTES = 68;
        protected static final int ACTIVITY_DATA_SIZE = 16;

        @Override
        public int getSizeInBytes() { return super.getSizeInBytes() + ADDITIONAL_SIZE_IN_BYTES; }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            super.readFrom(f);
            // Activity fields are read and skipped
            f.readShort();
            for (int i = 0; i < ACTIVITY_DATA_SIZE; i++) {
                f.readInt();
            }
            f.readShort();
        }
    }

    /**
     * V4 entries read the V2 layout plus one more int that is skipped, 88 bytes in all.
     */
    private class IndexEntryV4 extends IndexEntryV2 {
        public static final int VERSION_NUMBER = 4;

        private static final int ADDITIONAL_SIZE_IN_BYTES = 4;

        @Override
        public int getSizeInBytes() { return super.getSizeInBytes() + ADDITIONAL_SIZE_IN_BYTES; }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            super.readFrom(f);
            f.readInt();
        }
    }

    /**
     * V3 entries have no mode byte: after the 14 shared bytes come three 16-bit fields for the
     * zero-based channel, the zero-based segment and the flags, 20 bytes in all, and the record
     * mode stays 0.
     */
    private final class IndexEntryV3 extends IndexEntry {
        public static final int VERSION_NUMBER = 3;

        private static final int SIZE_IN_BYTES = 20;
        private int _segment;

        @Override
        public int getSizeInBytes() { return SIZE_IN_BYTES; }

        public void setSegment(final int segment) { _segment = segment; }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            readOffsetSizeAndTime(f);
            setChannel(f.readShort() + 1);
            // The segment is stored minus one, like the channel, and writeTo subtracts one again,
            // so a round trip keeps the value.
            _segment = f.readShort() + 1;
            setFlags(f.readShort());
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            writeOffsetSizeAndTime(f);
            f.writeShort(getChannel() - 1);
            f.writeShort(_segment - 1);
            f.writeShort(getFlags());
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            printOffsetSizeTimeAndChannel(out, indent);
            printLine(out, indent,
                    "Segment", _segment);
            printFlags(out, indent);
        }

        private byte[] appendVideoLogTimeStamp (final byte[] b) {
            return b;
        }

        /**
         * Reads layout and video records itself and adds the segment to the returned data; audio
         * and any other kind go to the base implementation.
         */
        @NotNull
        @Override
        public final Data getEntryData() throws  FileCorruptException {
            if (isLayoutData() || isVideoData()) {
                long realOffset = 0;
                for (int i = 0; i < header.nSections; i++) {
                    if (header.partitionHeaderEntries[i].sectionType == DATA_SECTION) {
                        realOffset = header.partitionHeaderEntries[i].offset + getOffset();
                        break;
                    }
                }

                try {
                    if (isLayoutData()) {
                        LayoutHeader layoutHeader = new LayoutHeader();
                        layoutHeader.readFrom(fileLE, realOffset);
                        return new LayoutData(layoutHeader.layoutData, getChannel(), getJulianTimeInMillis());
                    } else {
                        VideoHeader videoHeader = new VideoHeader();
                        videoHeader.readFrom(fileLE, realOffset);
                        if (isJPEGVideoData()) {
                            // The comment bytes are decoded with the platform charset and trimmed,
                            // then a line with the time is appended; for example "cam1  " at time
                            // 1,000,250 becomes "cam1\nVideoLogRecTime: 1000250\n".
                            byte[] comments = videoHeader.getComment();
                            String s = new String(comments);
                            s = s.trim();
                            s = s + "\n" + VIDEO_LOG_REC_TIME + getJulianTimeInMillis() + "\n";

                            // The new comment text is set on the header before getJPEGData is
                            // called.
                            videoHeader.setCommentData(s);
                            byte[] vh = appendVideoLogTimeStamp(videoHeader.getJPEGData());
                            return new JPEGVideoLogData(
                                    vh, getChannel(), _segment, getJulianTimeInMillis(),
                                    new PositiveInt(videoHeader.getTargetPixels(), nonPositiveExplanation("width", realOffset)),
                                    new PositiveInt(videoHeader.getTargetLines(), nonPositiveExplanation("height", realOffset)),
                                        videoHeader.getStatus());
                        } else {
                            // I-frame entries get data type 16 and all other MPEG4 log frames get
                            // 32.
                            int dataType = isMPEG4IFrame() ? 16 : 32;
                            byte[] vh = videoHeader.getComment();
                            return new MPEG4VideoLogData(dataType,
                                    videoHeader.getMPEG4Data(), getChannel(), _segment, getJulianTimeInMillis(),
                                    new PositiveInt(videoHeader.getTargetPixels(), nonPositiveExplanation("width", realOffset)),
                                    new PositiveInt(videoHeader.getTargetLines(), nonPositiveExplanation("height", realOffset)), vh,
                                    videoHeader.getStatus());
                        }
                    }
                } catch (IOException ex) { throw new RuntimeException(ex); }
            } else {
                // Entries that are neither layout nor video, such as audio, are read by the base
                // class.
                return super.getEntryData();
            }
        }
    }

    /**
     * V5 entries add four more bytes to the V4 size, giving 92, and keep the flags as a full int
     * whose bits 8 to 10 hold the record mode and bits 11 and 12 the pre-trigger mode.
     */
    private final class IndexEntryV5 extends IndexEntryV4 {
        public static final int VERSION_NUMBER = 5;

        /**
         * For example flags of 0x0B00 give record mode (0x0300 >> 8) = 3 and pre-trigger mode
         * (0x0800 >> 11) = 1.
         */
        private static final int BITMASK_REC_MODE = 0x700;
        private static final int BIT_OFFSET_REC_MODE = 8;
        private static final int BITMASK_PRETRIG_MODE = 0x1800;
        private static final int BIT_OFFSET_PRETRIG_MODE = 11;
        private static final int ADDITIONAL_SIZE_IN_BYTES = 4;

        private int preTriggerMode;

        @Override
        public int getSizeInBytes() { return super.getSizeInBytes() + ADDITIONAL_SIZE_IN_BYTES; }

        public int getPreTriggerMode() { return preTriggerMode; }

        @Override
        public boolean isJPEGVideoData() {
            // Unlike the base test, the record mode bits are also ignored here, so a JPEG frame
            // stays JPEG whatever its record mode.
            boolean retBool = ((getFlags() & ~FLAG_ALARM & ~FLAG_NEW_TEXT & ~BITMASK_REC_MODE) == 0);
            if (!retBool) {
                // When that fails, the entry still counts as JPEG if the lowest record mode bit is
                // set, either pre-trigger bit is set and neither plain MPEG4 flag is set.
                retBool = isFlagSet(0x100)
                       && (isFlagSet(0x800) 
                                || isFlagSet(0x1000))
                       && !isFlagSet(FLAG_MPEG4I)
                       && !isFlagSet(FLAG_MPEG4P);
            }
            return retBool;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            // V5 reads its own order instead of the base layout: offset, size, seconds, a 32-bit
            // zero-based channel and 32-bit flags, with the milliseconds coming only after the
            // skipped activity fields.
            setOffset(f.readUnsignedInt());
            setSize(f.readUnsignedInt());
            setJulianSeconds(f.readInt());
            setChannel(f.readInt() + 1);
            setFlags(f.readInt());
            // Record and pre-trigger modes are taken from the flag bits just read, so they must
            // come after setFlags.
            setRecordMode((getFlags() & BITMASK_REC_MODE) >> BIT_OFFSET_REC_MODE);
            preTriggerMode = (getFlags() & BITMASK_PRETRIG_MODE) >> BIT_OFFSET_PRETRIG_MODE;
            // Activity fields are read and skipped
            f.readShort();
            for (int i = 0; i < ACTIVITY_DATA_SIZE; i++) {
                f.readShort();
            }
            f.readShort();
            f.readInt();
            // The millisecond count sits between two skipped fields and goes through the same
            // modulo 1000 reduction as in the other layouts.
            setMilliSecondCount(f.readShort());
            f.readShort();
        }
    }

    /**
     * Opens for reading with a V1 index version, which only matters for output files.
     */
    public PARFile(final File f) throws IOException { this(f, false); }

    public PARFile(final File f, final boolean forOutput) throws IOException { this (f, forOutput, INDEX_ENTRY_V1_VERSION_NUMBER); }

    /**
     * Input files just store the File here, and load() opens them later; output files are opened
     * and given their placeholder headers at once, so records can be appended right away.
     */
    public PARFile(final File f, final boolean forOutput, int indexVersion) throws IOException {
        file = f;
        outputFile = forOutput;
        if (outputFile) {
            fileLE = new LERandomAccessFile(file, true);
            cachedHeaderValues = true;
            // Collects the index entries in the order their records are written; closeOutputFile
            // turns it into the index.
            outputIndex = Collections.synchronizedList(new ArrayList<IndexEntry>());

            outputDataHeader = new DataHeader();
            // All twelve data types get a mask slot, so any code from 0 to 11 can be recorded by
            // the add methods.
            outputDataHeader.nDataTypes = MAX_DATA_TYPE;
            outputDataHeader.sequenceMasks = new long[MAX_DATA_TYPE];

            outputIndexHeader = new IndexHeader(indexVersion);

            header = new PartitionHeader();
            // Output files always have exactly two sections, data first and index second; the add
            // methods and closeOutputFile rely on those positions 0 and 1.
            header.nSections = 2;
            header.partitionHeaderEntries = new PartitionHeaderEntry[2];
            header.partitionHeaderEntries[0] = new PartitionHeaderEntry();
            header.partitionHeaderEntries[0].sectionType = DATA_SECTION;
            header.partitionHeaderEntries[0].section = outputDataHeader;
            header.partitionHeaderEntries[1] = new PartitionHeaderEntry();
            header.partitionHeaderEntries[1].sectionType = INDEX_SECTION;
            header.partitionHeaderEntries[1].section = outputIndexHeader;

            // Written now with zero offsets, sizes and times to reserve the 52 bytes at the start
            // of the file; closeOutputFile rewrites it at offset 0.
            header.writeTo(fileLE, 0);

            // The data section starts right after the partition header, at 52, and the data header
            // written next fills it up to byte 180, where the first record goes.
            header.partitionHeaderEntries[0].offset = fileLE.getFilePointer();

            outputDataHeader.writeTo(fileLE);
        }
    }

    /**
     * Only the first of a run of nested loads opens and parses the file; later calls just raise
     * the count, and output files are left alone.
     */
    @Override
    public synchronized void load() {
        boolean rebuildIndex = false;
        if (!outputFile) {
            if (loadCount == 0) {
                try {
                    fileLE = new LERandomAccessFile(file);
                    header = new PartitionHeader();
                    header.readFrom(fileLE, 0);
                    // A file whose output was never closed still has the 0 and 0 written by the
                    // output constructor, so equal times also lead to a rebuild.
                    if (header.firstDataTime >= header.lastDataTime) {
                        rebuildIndex = true;
                        log.error("First index time greater than last index time from " + file.getName() +
                                ", building index from video data instead");
                        log.error(header.firstDataTime + " >= " + header.lastDataTime);
                    } else if (getIndexHeader() != null && getIndexHeader().nEntries == 0) {
                        log.error("Index data missing from " + file.getName() +
                                ", building index from video data instead");
                        rebuildIndex = true;
                    }
                } catch (IOException ex) {
                    log.error("Error", ex);
                    if(file.length() > 0xEE6B2800L) { // File length greater than 4GB
                    	log.error("The size of the file " + file.getName() + ", " + file.length() + ", " +
                                "may cause problems.  Rebuilding index anyway.");
                    }
                    // A failed parse also tries a rebuild, because header is assigned before
                    // parsing and may hold enough of the section table to find the data section.
                    rebuildIndex = true;
                }
                if (rebuildIndex && header != null) {
                    try {
                        // The section entries are not read when there are more than five, so the
                        // rebuild is skipped rather than run on a missing table.
                        if (header.nSections > 5) {
                            log.error("INVALID NUMBER OF HEADER SECTIONS: " + file.getAbsolutePath());
                        } else {
                            rebuildIndexFromVideoData();
                        }

                    } catch (IOException e) {
                        log.error("Error", e);
                    }
                }

            }
            // The count rises even when opening or parsing failed, so every load() still needs
            // exactly one unload().
            loadCount++;
        }
    }

    /**
     * When the count returns to 0 the handle is closed and header is dropped, so the next lookup
     * calls load() and parses the file again.
     */
    @Override
    public synchronized void unload() {
        if (!outputFile) {
            loadCount--;
            if (loadCount == 0) {
                try {
                    if (fileLE != null) {fileLE.close();}
                } catch (IOException ex) {
                    log.error("Error", ex);
                }
                header = null;
            }
        }
    }

    /**
     * Wraps the arguments in a JPEGVideoData and appends it through addVideoData(VideoData).
     */
    public void addVideoData(int dataType,
                             byte[] data, int channel, long timestamp, PositiveInt width, PositiveInt height,
                             boolean isNewText, int status) throws IOException {
        addVideoData(new JPEGVideoData(dataType, data, channel, timestamp, width, height,
                isNewText, status));
    }

    /**
     * Wraps the arguments in a JPEGVideoLogData and appends it through addVideoData(VideoData).
     */
    public void addJPEGVideoLogData(byte[] data, int channel, int segment, long timestamp, PositiveInt width, PositiveInt height, int status)
            throws IOException {
        addVideoData(new JPEGVideoLogData(data, channel, segment, timestamp, width, height, status));
    }

    /**
     * Wraps the arguments in an MPEG4VideoLogData and appends it through addVideoData(VideoData).
     */
    public void addMPEG4VideoLogData(int dataType, byte[] data, int channel, int segment, long timestamp, 
            PositiveInt width, PositiveInt height,
            @Nullable byte[] comment, int status) throws IOException {
        addVideoData(new MPEG4VideoLogData(dataType,
                data, channel, segment, timestamp, width, height, comment, status));
    }

    /**
     * Builds a frame header and a matching index entry, appends the header at the current end of
     * the data section unless an equal entry already exists, and updates the data header's time
     * range, masks, count and size; it needs a file opened for output.
     */
    public void addVideoData(VideoData video) throws IOException {
        VideoHeader videoHeader = new VideoHeader();
        videoHeader.setStatus(video.getStatus());

        // getVideoFormat returns an fj Option, so the loop body runs once when a format is present
        // and not at all otherwise.
        for (VideoFormat format : video.getVideoFormat()) {
            videoHeader.setVideoFormat(format);
        }

        IndexEntry indexEntry;
        IndexEntryV3 indexEntryV3 = null;

        int segment = 0;
        JPEGCommentData commentData = null;
        int dataType = DATA_JFIF;

        // Frames without the log bit get a V1 index entry; log frames get a V3 entry, which also
        // carries the segment.
        if ((video.getType() & DATATYPE_VIDEO_LOG) == 0) { // Index V1
            indexEntry = new IndexEntryV1();

            if (video.getType() == DATATYPE_VIDEO_JPEG) { // JPEG
                // The loop keeps the comment only when one is present, and commentData stays null
                // otherwise.
                for (JPEGCommentData comment : video.getComment()) { commentData = comment; }
            } else { // MPEG4
                MPEG4VideoData mpeg4VideoData = (MPEG4VideoData) video;
                for (JPEGCommentData comment : mpeg4VideoData.getComment()) { commentData = comment; }

                videoHeader.mode = 0;
                // The format comes from the value copied from the frame above, and a missing or
                // unlisted format is logged and treated as a GOV I-frame.
                VideoFormat actualDataType = videoHeader.getVideoFormat();
                switch (actualDataType) {
                    case MPEG4_P_FRAME:
                    case MPEG4_GOV_P_FRAME:
                        dataType = DATA_MPEG4P;
                    break;
                    case MPEG4_I_FRAME:
                    case MPEG4_GOV_I_FRAME:
                        dataType = DATA_MPEG4I;
                    break;
                    case H264_I_FRAME:
                        dataType = DATA_H264I;
                    break;
                    case H264_P_FRAME:
                        dataType = DATA_H264P;
                    break;
                    default:
                        log.warn("Video data type not specified, guessing MPEG4");
                        dataType = DATA_MPEG4I;
                        actualDataType = VideoFormat.MPEG4_GOV_I_FRAME;
                }
                if (dataType == DATA_MPEG4I || dataType == DATA_H264I) {
                    indexEntry.setFlag(FLAG_MPEG4I, true);
                } else {
                    indexEntry.setFlag(FLAG_MPEG4P, true);
                }
                videoHeader.setVideoFormat(actualDataType);
            }
            // JPEG entries carry no type flag, but this call marks their flags as set even when
            // the new-text value is false, which isJPEGVideoData needs.
            indexEntry.setFlag(FLAG_NEW_TEXT, video.isNewTextPresent());
        } else { // index V3
            indexEntryV3 = new IndexEntryV3();
            indexEntry = indexEntryV3;

            // JPEG log frames only take the segment and comment; MPEG4 log frames also get a GOV
            // flag and format chosen by their type.
            if (video.getType() == DATATYPE_VIDEO_LOG_JPEG) { // JPEG log
                JPEGVideoLogData jpegLogData = (JPEGVideoLogData) video;
                segment = jpegLogData.getSegment();
                for (JPEGCommentData comment : video.getComment()) { commentData = comment; }
            } else {
                MPEG4VideoLogData mpeg4LogData = (MPEG4VideoLogData) video;
                segment = mpeg4LogData.getSegment();
                for (JPEGCommentData comment : video.getComment()) { commentData = comment; }
                videoHeader.mode = 0;
                if (video.getType() == DATATYPE_VIDEO_LOG_MPEG4I) { // MPEG4 log I-frame
                    dataType = DATA_MPEG4I;
                    indexEntry.setFlag(FLAG_GOV_MPEG4I, true);
                    videoHeader.setVideoFormat(VideoFormat.MPEG4_GOV_I_FRAME);
                } else {
                    dataType = DATA_MPEG4P;
                    indexEntry.setFlag(FLAG_GOV_MPEG4P, true);
                    videoHeader.setVideoFormat(VideoFormat.MPEG4_GOV_P_FRAME);
                }
            }
        }

        videoHeader.imageData = video.getData();
        // Width and height are narrowed to 16 bits, so for example a width of 40,000 is stored as
        // -25,536.
        videoHeader.sizeOfImageData = videoHeader.imageData.length;
        videoHeader.setTargetPixels((short) video.getWidth());
        videoHeader.setTargetLines((short) video.getHeight());
        // Without comment data the frame gets camera 1, an empty title, the current system time,
        // the default locale's variant and the default time zone offset; with comment data the
        // channel number and UTC offset must parse as integers or NumberFormatException is thrown.
        videoHeader.setCamera(commentData == null ? 1 : Integer.parseInt(commentData.getChannelNumber()));
        videoHeader.setTitle(commentData == null ? "" : commentData.getChannelName());
        // The header time is split the same way as the index time below, so 1,000,250 ms becomes
        // 1000 seconds and 250 milliseconds.
        long imageTime = (commentData == null) ? System.currentTimeMillis() : commentData.getJulianTimeAsLong();
        videoHeader.setSeconds((int) (imageTime / 1000L));
        videoHeader.setMilliSeconds((int) (imageTime % 1000L));
        videoHeader.setLocale(
                commentData == null ? Locale.getDefault().getDisplayVariant() : commentData.getLocale());
        // The default time zone offset is in milliseconds and is divided by 60,000, so an offset
        // of 3,600,000 is stored as 60 minutes.
        videoHeader.setUTCOffset(commentData == null ?
                TimeZone.getDefault().getOffset(imageTime) / 60000 :
                Integer.parseInt(commentData.getOffsetFromUTCInMins()));
        videoHeader.setCommentData(commentData == null ? "" : commentData.getOptionalFields());
        if ((commentData != null) && (commentData.getAlarmText() != null) ) {
            videoHeader.setAlarmText(commentData.getAlarmText());
        }

        // The offset is measured from the data section start, which works because every write
        // appends, leaving the file pointer just past the last record.
        indexEntry.setOffset(fileLE.getFilePointer() - header.partitionHeaderEntries[0].offset);
        indexEntry.setSize(videoHeader.getSizeInBytes());
        // The index time comes from the frame timestamp, while the header time above comes from
        // the comment data or the current time, so the two can differ.
        indexEntry.setJulianSeconds((int) (video.getTimestamp() / 1000L));
        indexEntry.setMilliSecondCount((int) (video.getTimestamp() % 1000L));
        indexEntry.setChannel(video.getChannel());
        if (indexEntryV3 != null) {
            indexEntryV3.setSegment(segment);
        }

        // A frame with the same millisecond time, channel and flags as an earlier one is logged
        // and not written, and no counters change.
        if (outputIndex.contains(indexEntry)) {
            log.error("Attempting to add duplicate entry to " + file.getName() + ", ignoring duplicate");
        } else {
            outputIndex.add(indexEntry);

            videoHeader.writeTo(fileLE);

            // A value of 0 in either time field counts as unset, so the first record sets both,
            // and later records only widen the range.
            if (outputDataHeader.firstDataTime == 0 ||
                outputDataHeader.firstDataTime > videoHeader.seconds) {
                outputDataHeader.firstDataTime = videoHeader.seconds;
            }
            if (outputDataHeader.lastDataTime == 0 ||
                outputDataHeader.lastDataTime < videoHeader.seconds) {
                outputDataHeader.lastDataTime = videoHeader.seconds;
            }

            // For example a JFIF frame on channel 3 sets bit 1 of dataTypeMask (0x2) and bit 2 of
            // sequenceMasks[1] (0x4).
            outputDataHeader.dataTypeMask |= 1 << dataType;
            outputDataHeader.sequenceMasks[dataType] |= 1L << (indexEntry.getChannel() - 1);

            outputDataHeader.nEntries++;
            // Sums only the record sizes, and closeOutputFile stores this as the data section
            // size.
            sizeOfOutputData += indexEntry.getSize();
        }
    }

    /**
     * Copies an existing generic frame header unchanged and indexes it with a V1 entry whose flags
     * are never set; the data header always records it as JFIF, and when read back from disk the
     * entry counts as JPEG.
     */
    public void addVideoData(GenericVideoHeader genericVideoHeader) throws IOException {
        VideoHeader videoHeader = new VideoHeader(genericVideoHeader);

        IndexEntry indexEntry = new IndexEntryV1();

        indexEntry.setOffset(fileLE.getFilePointer() - header.partitionHeaderEntries[0].offset);
        indexEntry.setSize(videoHeader.getSizeInBytes());
        indexEntry.setJulianSeconds(videoHeader.getSeconds());
        indexEntry.setMilliSecondCount(videoHeader.getMilliSeconds());
        indexEntry.setChannel(videoHeader.getCamera());

        if (outputIndex.contains(indexEntry)) {
            log.error("Attempting to add duplicate entry to " + file.getName() + ", ignoring duplicate");
        } else {
            outputIndex.add(indexEntry);

            videoHeader.writeTo(fileLE);

            if (outputDataHeader.firstDataTime == 0 ||
                outputDataHeader.firstDataTime > videoHeader.getSeconds()) {
                outputDataHeader.firstDataTime = videoHeader.getSeconds();
            }
            if (outputDataHeader.lastDataTime == 0 ||
                outputDataHeader.lastDataTime < videoHeader.getSeconds()) {
                outputDataHeader.lastDataTime = videoHeader.getSeconds();
            }

            outputDataHeader.dataTypeMask |= 1 << DATA_JFIF;
            outputDataHeader.sequenceMasks[DATA_JFIF] |= 1L << (indexEntry.getChannel() - 1);

            outputDataHeader.nEntries++;
            sizeOfOutputData += indexEntry.getSize();
        }
    }

    /**
     * Appends a layout record with a V3 index entry flagged FLAG_LAYOUT and segment 0; unlike the
     * video methods there is no duplicate check, and the data type masks are left unchanged.
     */
    public void addLayoutData(byte[] data, int channel, long timestamp) throws IOException {
        LayoutHeader layoutHeader = new LayoutHeader();
        IndexEntryV3 indexEntry = new IndexEntryV3();

        layoutHeader.setChannel(channel);
        layoutHeader.setJulianSeconds((int) (timestamp / 1000L));
        layoutHeader.setMilliSecondCount((int) (timestamp % 1000L));
        // LayoutHeader.readFrom accepts at most 1,000 bytes of layout data, so longer data is
        // written but fails with an IOException when read back.
        layoutHeader.setSizeOfLayoutData(data.length);
        layoutHeader.setLayoutData(data);

        indexEntry.setOffset(fileLE.getFilePointer() - header.partitionHeaderEntries[0].offset);
        indexEntry.setSize(layoutHeader.getSizeInBytes());
        indexEntry.setJulianSeconds(layoutHeader.getJulianSeconds());
        indexEntry.setMilliSecondCount(layoutHeader.getMilliSecondCount());
        indexEntry.setChannel(layoutHeader.getChannel());
        indexEntry.setSegment(0);
        indexEntry.setFlag(FLAG_LAYOUT, true);

        outputIndex.add(indexEntry);

        layoutHeader.writeTo(fileLE);

        if (outputDataHeader.firstDataTime == 0 ||
            outputDataHeader.firstDataTime > layoutHeader.getJulianSeconds()) {
            outputDataHeader.firstDataTime = layoutHeader.getJulianSeconds();
        }
        if (outputDataHeader.lastDataTime == 0 ||
            outputDataHeader.lastDataTime < layoutHeader.getJulianSeconds()) {
            outputDataHeader.lastDataTime = layoutHeader.getJulianSeconds();
        }

        outputDataHeader.nEntries++;
        sizeOfOutputData += indexEntry.getSize();
    }

    /**
     * Appends an audio record with a V1 entry flagged FLAG_AUDIO; the mode code written encodes
     * both the type and the rate and is decoded by getAudioDataType and getAudioSampleRate, and
     * there is no duplicate check.
     */
    public void addAudioData(AudioData audio) throws IOException {
        AudioHeader audioHeader = new AudioHeader();
        IndexEntry indexEntry = new IndexEntryV1();

        audioHeader.audioData = audio.getData();
        audioHeader.sizeOfAudioData = audioHeader.audioData.length;
        audioHeader.channel = audio.getChannel();
        audioHeader.seconds = (int) (audio.getTimestamp() / 1000L);
        audioHeader.msecs = (int) (audio.getTimestamp() % 1000L);
        // For example ADPCM at 22050 Hz is written as mode 17, and an unlisted ADPCM rate falls
        // back to mode 5, which reads back as ADPCM at 8000 Hz.
        if (audio.getType() == DATATYPE_AUDIO_ADPCM) { // ADPCM
            switch (audio.getSampleRate()) {
                case 11025: audioHeader.mode = 16; break;
                case 16000: audioHeader.mode = 6; break;
                case 22050: audioHeader.mode = 17; break;
                case 32000: audioHeader.mode = 96; break;
                case 44100: audioHeader.mode = 97; break;
                case 48000: audioHeader.mode = 98; break;
                default: audioHeader.mode = 5;
            }
        } else {
            // For example PCM at 44100 Hz is written as mode 11, and an unlisted rate falls back
            // to mode 100, which reads back as PCM at 8000 Hz.
            switch (audio.getSampleRate()) {
                case 11025: audioHeader.mode = 101; break;
                case 16000: audioHeader.mode = 102; break;
                case 22050: audioHeader.mode = 103; break;
                case 32000: audioHeader.mode = 104; break;
                case 44100: audioHeader.mode = 11; break;
                case 48000: audioHeader.mode = 105; break;
                default: audioHeader.mode = 100;
            }
        }

        indexEntry.setOffset(fileLE.getFilePointer() - header.partitionHeaderEntries[0].offset);
        indexEntry.setSize(audioHeader.getSizeInBytes());
        indexEntry.setJulianSeconds(audioHeader.seconds);
        indexEntry.setMilliSecondCount(audioHeader.msecs);
        indexEntry.setChannel(audioHeader.channel);
        indexEntry.setFlag(FLAG_AUDIO, true);

        
        outputIndex.add(indexEntry);

        audioHeader.writeTo(fileLE);

        if (outputDataHeader.firstDataTime == 0 ||
            outputDataHeader.firstDataTime > audioHeader.seconds) {
            outputDataHeader.firstDataTime = audioHeader.seconds;
        }
        if (outputDataHeader.lastDataTime == 0 ||
            outputDataHeader.lastDataTime < audioHeader.seconds) {
            outputDataHeader.lastDataTime = audioHeader.seconds;
        }

        // Audio types other than ADPCM and PCM still get a mode and an index entry but set no mask
        // bits.
        if (audio.getType() == DATATYPE_AUDIO_ADPCM) {
            outputDataHeader.dataTypeMask |= 1 << DATA_AUDIO_ADPCM;
            outputDataHeader.sequenceMasks[DATA_AUDIO_ADPCM] |= 1L << (indexEntry.getChannel() - 1);
        } else if (audio.getType() == DATATYPE_AUDIO_PCM) {
            outputDataHeader.dataTypeMask |= 1 << DATA_AUDIO_RAW;
            outputDataHeader.sequenceMasks[DATA_AUDIO_RAW] |= 1L << (indexEntry.getChannel() - 1);
        }

        outputDataHeader.nEntries++;
        sizeOfOutputData += indexEntry.getSize();
    }

    /**
     * outputIndexHeader.nEntries is only filled in by closeOutputFile, so before that the added
     * index size is 0 and the result is the number of bytes written so far.
     */
    public long getPARFileSizeInBytes() {
        try {
            return getHeaderSizeInBytes() + fileLE.length();
        } catch (IOException ex) {
            throw new RuntimeException(
                ex.getMessage() +
                " (filename: " + fileLE.getAbsolutePath() +
                ", parent exists: " + new File(fileLE.getAbsolutePath()).getParentFile().exists() + ')', ex);
        }
    }

    /**
     * Finishes an output file using the data header's own first and last seconds as the partition
     * header's time range.
     */
    public boolean closeOutputFile() throws IOException {
        return closeOutputFile_impl(outputDataHeader.firstDataTime,
                outputDataHeader.lastDataTime);
    }
    
    /**
     * Must be the last call on an output file: it stores the data size, appends the index at the
     * current end, rewrites the headers and closes the handle, and for an input file it returns
     * false without doing anything.
     */
    private boolean closeOutputFile_impl( final int startTime, final int endTime)
            throws IOException {
        if (!outputFile) { return false; }
        header.partitionHeaderEntries[0].size = sizeOfOutputData;
        outputIndexHeader.nEntries = outputIndex.size();
        outputIndexHeader.indexEntries = new IndexEntry[outputIndexHeader.nEntries];
        outputIndexHeader.indexEntries = outputIndex.toArray(outputIndexHeader.indexEntries);
        header.partitionHeaderEntries[1].offset = fileLE.getFilePointer();
        // For example ten V1 entries give 24 + 10 × 16 = 184 bytes; the multiplication by 1L keeps
        // it in long arithmetic.
        header.partitionHeaderEntries[1].size =
                (outputIndexHeader.getSizeInBytes())
                + (outputIndexHeader.nEntries * 1L * outputIndexHeader.entrySize);
        outputIndexHeader.writeTo(fileLE);

        header.firstDataTime = startTime;
        header.lastDataTime = endTime;
        // Rewriting the partition header at 0 leaves the pointer at 52, which is the data section
        // offset, so the data header written next lands exactly where its placeholder was.
        header.writeTo(fileLE, 0);
        outputDataHeader.writeTo(fileLE);

        fileLE.close();
        return true;
    }

    @Override
    public String getAbsolutePath() { return file.getAbsolutePath(); }
    
    /**
     * Walks up from the file's directory past every ancestor whose name starts with "DIR", so
     * /a/b/DIR1/DIR2/x.par gives /a/b; if no such ancestor exists it returns the file's parent
     * path.
     */
    @Override
    public String getRealm() {
        File realm = file.getParentFile();
        while (realm != null && realm.getName().startsWith("DIR")) {
            realm = realm.getParentFile();
        }
        return realm == null ? file.getParent() : realm.getAbsolutePath();
    }
    
    @Override
    public String getName() { return file.getName(); }

    @Override
    @Nullable
    public String getWatermark(final int step) {
        // Output files have no watermark.
        if (outputFile) { return null; }
        return getWatermarkFromFile(file, step);
    }

    @Override
    public long getFirstDataTime() {
        loadHeaderValues();
        return firstDataTime;
    }

    @Override
    public long getLastDataTime() {
        loadHeaderValues();
        return lastDataTime;
    }

    @Override
    public int getFirstUTCOffset() {
        loadHeaderValues();
        return firstUTCOffset;
    }

    @Override
    public int getLastUTCOffset() {
        loadHeaderValues();
        return lastUTCOffset;
    }

    /**
     * Loads the file, collects every alarm-flagged entry as a Record that keeps its index
     * position, and unloads; an exception is logged and the records found so far are returned.
     */
    @Override
    public Record[] getAlarmRecords() {
        final List<Record> result = new ArrayList<Record>();

        try {
            load();
            IndexHeader indexHeader = getIndexHeader();
            if (indexHeader != null) {
                IndexEntry[] index = indexHeader.indexEntries;
                for (int i = 0; i < index.length; i++) {
                    IndexEntry indexEntry = index[i];
                    if (indexEntry.isAlarmData()) {
                        result.add(createRecordFromIndexEntry(i, indexEntry));
                    }
                }
            }
            unload();
        } catch (Exception ex) {
            log.error("Error", ex);
        }

        return result.toArray(new Record[result.size()]);
    }

    @Override
    @Nullable
    public Record get(final int dataType, final long channelMask, final long time) {
        IndexHeader indexHeader = getIndexHeader();
        if (indexHeader == null) {
            return null;
        }

        // The search compares entries with the Long time through compareTo, and a miss returns
        // -(insertion point) - 1, which the next line turns back into the insertion point.
        int indexPos = Arrays.binarySearch(indexHeader.indexEntries, time);
        final boolean found = indexPos >= 0;
        if(indexPos < 0) { indexPos = -indexPos - 1; }
        // Moves back to the first entry of a run with the searched time; for a miss the entry
        // before the insertion point has a different time, so the loop stops at once.
        for( ; indexPos > 0; indexPos--) {
            IndexEntry indexEntry = indexHeader.indexEntries[indexPos - 1];
            long indexTime = indexEntry.getJulianTimeInMillis();
            if (indexTime != time) { break; }
        }
        // A position of 0 has no earlier entry, so the search goes forward. Any other position
        // searches backwards, starting at indexPos (or the entry before it when the time was not
        // found), for the nearest matching record.
        if (indexPos == 0) {
            // For example with entry times 100, 200, 200 and 300: time 50 searches forwards from
            // 0, time 200 searches backwards from position 1, time 250 from position 2 and time
            // 400 from position 3.
            return getNextFromPos(dataType, channelMask, indexPos);
        } else {
            return getPreviousFromPos(dataType, channelMask, found ? indexPos : indexPos - 1);
        }
    }

    @Override
    public Record getNext(final int dataType, final long channelMask,
                         final Record currentRecord, final boolean allowCurrent) throws IOException {
        // With allowCurrent the search starts at the current record's own position, otherwise at
        // the one after it.
        return getNextFromPos(dataType, channelMask, currentRecord.indexPos + (allowCurrent ? 0 : 1));
    }

    @Override
    public Record getPrevious(final int dataType, final long channelMask, final Record currentRecord)
            throws IOException {
        // Always starts at the position just before the current record.
        return getPreviousFromPos(dataType, channelMask, currentRecord.indexPos - 1);
    }

    @Override
    @Nullable
    public Record getFirst(final int dataType, final long channelMask) {
        final IndexHeader indexHeader = getIndexHeader();
        if (indexHeader == null) { return null; }
        return getNextFromPos(dataType, channelMask, 0);
    }

    @Override
    @Nullable
    public Record getLast(final int dataType, final long channelMask) {
        final IndexHeader indexHeader = getIndexHeader();
        if (indexHeader == null) { return null; }
        // The backward search starts at the last entry of the index.
        return getPreviousFromPos(
                dataType, channelMask, indexHeader.nEntries - 1);
    }

    @Override
    public int getNumberOfEntries() throws IOException {
        loadHeaderValues();
        return numberOfIndexEntries;
    }

    @Override
    public long getExpiryTime() throws IOException {
        loadHeaderValues();
        return protectionTime;
    }

    @Override
    public long getVideoBitmask() throws IOException {
        loadHeaderValues();
        return videoBitmask;
    }

    @Override
    public long getAudioBitmask() throws IOException {
        loadHeaderValues();
        return audioBitmask;
    }

    /**
     * Returns nEntries times the first entry's size, or 0 when there is no output index or it has
     * no entries.
     */
    private int getHeaderSizeInBytes() {
        return outputIndexHeader != null && outputIndexHeader.nEntries > 0
            ? outputIndexHeader.nEntries * outputIndexHeader.indexEntries[0].getSizeInBytes()
            : 0;
    }

    /**
     * The order of the tests decides the type: audio first, then JPEG, I-frame, P-frame and
     * layout; V3 entries map to the log variants, and an entry matching none throws
     * RuntimeException.
     */
    private Record createRecordFromIndexEntry(final int indexPos, final IndexEntry indexEntry) {
        final int dataType;
        if (indexEntry.isAudioData()) {
            dataType = DATATYPE_AUDIO;
        } else if (indexEntry.isJPEGVideoData()) {
            dataType = indexEntry instanceof IndexEntryV3 ?
                DATATYPE_VIDEO_LOG_JPEG : DATATYPE_VIDEO_JPEG;
        } else if (indexEntry.isMPEG4IFrame()) {
            dataType = indexEntry instanceof IndexEntryV3 ?
                DATATYPE_VIDEO_LOG_MPEG4I : DATATYPE_VIDEO_MPEG4I;
        } else if (indexEntry.isMPEG4PFrame()) {
            dataType = indexEntry instanceof IndexEntryV3 ?
                DATATYPE_VIDEO_LOG_MPEG4P : DATATYPE_VIDEO_MPEG4P;
        } else if (indexEntry.isLayoutData()) {
            dataType = DATATYPE_LAYOUT;
        } else {
            throw new RuntimeException();
        }
        // Only V5 entries carry a pre-trigger mode; every other version reports 0.
        return new Record(indexEntry.getJulianTimeInMillis(), dataType,
            indexEntry.getChannel(),
            indexPos, indexEntry.getRecordMode(),
            indexEntry instanceof IndexEntryV5 ? ((IndexEntryV5) indexEntry).getPreTriggerMode() : 0);
    }

    /**
     * Scans forward from indexPos to the end and returns the first matching entry, or null; a null
     * slot is retried up to five times with 5 ms pauses, and a slot still null after that is
     * skipped.
     */
    @Nullable
    private synchronized Record getNextFromPos(final int dataType,
                                        final long channelMask, int indexPos) {
        final IndexHeader indexHeader = getIndexHeader();
        Record result = null;

        if (indexHeader != null) {
            for (; indexPos < indexHeader.nEntries && result == null; indexPos++) {
                IndexEntry localIndexEntry = null;
                int escapeCount = 0;
                while (localIndexEntry == null && escapeCount < 5) {
                    localIndexEntry = indexHeader.indexEntries[indexPos];
                    if (localIndexEntry == null) {
                        try {
                            Thread.sleep(5);
                            escapeCount++;
                        } catch (InterruptedException e) {
                            log.error("Error", e);
                        }
                    }
                }
                if (escapeCount > 0) {
                    log.error("Used escape count " + escapeCount + " time(s) to try to catch up.");
                }
                if (localIndexEntry != null) {
                    final IndexEntry indexEntry = localIndexEntry;
                    if (indexEntryMatchesSearchCriteria(indexEntry, dataType, channelMask)) {
                        result = createRecordFromIndexEntry(indexPos, indexEntry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scans backward from indexPos to 0 and returns the first matching entry, or null; a start of
     * -1 returns null at once.
     */
    @Nullable
    private Record getPreviousFromPos(final int dataType,
                                    final long channelMask, int indexPos) {
        final IndexHeader indexHeader = getIndexHeader();
        Record result = null;

        if (indexHeader != null) {
            for (; indexPos >= 0 && result == null; indexPos--) {
                final IndexEntry indexEntry = indexHeader.indexEntries[indexPos];
                if (indexEntryMatchesSearchCriteria(indexEntry, dataType, channelMask)) {
                    result = createRecordFromIndexEntry(indexPos, indexEntry);
                }
            }
        }
        return result;
    }

    private boolean indexEntryMatchesSearchCriteria(@NotNull final IndexEntry indexEntry,
                                                    final int dataTypeMask,
                                                    final long channelMask) {
        // Channel c matches bit c - 1 of the mask, so a mask of 0x5 matches channels 1 and 3, and
        // -1L matches all 64 channels.
        boolean foundChannel = (channelMask & (1L << (indexEntry.getChannel() - 1))) != 0;
        if (!foundChannel) { return false; }
        if (
                ((dataTypeMask & DATATYPE_VIDEO_JPEG) != 0 && indexEntry.isJPEGVideoData())
            ||  ((dataTypeMask & DATATYPE_VIDEO_MPEG4I) != 0 && indexEntry.isMPEG4IFrame())
            ||  ((dataTypeMask & DATATYPE_VIDEO_MPEG4P) != 0 && indexEntry.isMPEG4PFrame())
            ||  ((dataTypeMask & DATATYPE_AUDIO) != 0 && indexEntry.isAudioData())
            ||  ((dataTypeMask & DATATYPE_LAYOUT) != 0 && indexEntry.isLayoutData())
            ) {
            return true;
        }
        // The log data types match only V3 entries, so a V1 JPEG entry is never returned for a log
        // JPEG search.
        if (indexEntry instanceof IndexEntryV3) {
            if (
                    ((dataTypeMask & DATATYPE_VIDEO_LOG_JPEG) != 0 && indexEntry.isJPEGVideoData())
                ||  ((dataTypeMask & DATATYPE_VIDEO_LOG_MPEG4I) != 0 && indexEntry.isMPEG4IFrame())
                ||  ((dataTypeMask & DATATYPE_VIDEO_LOG_MPEG4P) != 0 && indexEntry.isMPEG4PFrame())
                    ) {
                return true;
            }
        }

        return false;
    }

    @Override
    @NotNull
    public synchronized Data getEntryData(final Record record) throws  FileCorruptException, IOException {
        // Looks up the entry at the record's index position and reads its record; the local
        // variable named header is the index header and hides the partition header field.
        Option<IndexHeader> ihn = getIndexHeaderNew();
        if (ihn.isSome()) {
            IndexHeader header = ihn.some();
            return header.indexEntries[record.indexPos].getEntryData();
        } else {
            throw new FileCorruptException("getIndexHeaderNew gives null.");
        }
    }
    
    /**
     * Prints the parsed header tree, and prints nothing when the file is not loaded.
     */
    @Override
    public void print(final PrintStream out) {
        if (header != null) {
            header.print(out, 0);
        }
    }

    /**
     * Loads the file, converts the header's seconds to milliseconds, ORs the channel masks and
     * reads the UTC offset from the first video frame; the finally block unloads, so the load is
     * balanced even when it returns early.
     */
    private void loadHeaderValues() {
        if (cachedHeaderValues) { return; }
        try {
            load();
            DataHeader dh = getDataHeader();
            if (dh == null) {
                return;
            }
            firstDataTime = header.firstDataTime * 1000L;
            // The last time is stretched to the end of its second, so a last second of 1000
            // becomes 1,000,999 ms.
            lastDataTime = (header.lastDataTime * 1000L) + 999;
            protectionTime = header.protectionTime * 1000L;
            // getOrElse yields 0 for a type the file has no mask slot for, so a file with six
            // types still gets valid masks.
            videoBitmask = (getOrElse(dh.sequenceMasks, 0, 0))
                    | getOrElse(dh.sequenceMasks, 1, 0)
                    | getOrElse(dh.sequenceMasks, 2, 0)
                    | getOrElse(dh.sequenceMasks, 3, 0)
                    | getOrElse(dh.sequenceMasks, 10, 0)
                    | getOrElse(dh.sequenceMasks, 11, 0);
            audioBitmask = getOrElse(dh.sequenceMasks, 4, 0)
                        | getOrElse(dh.sequenceMasks, 5, 0);

            if (getIndexHeader() != null) {
                numberOfIndexEntries = getIndexHeader().nEntries;
            } else {
                numberOfIndexEntries = 0;
            }
            // First and last UTC offsets are taken from the first video frame
            long dataSectionStart = 0;
            // Unlike the other lookups this loop does not stop at the first match, so the last
            // data section entry wins; with one data section they agree.
            for (int i = 0; i < header.nSections; i++) {
                if (header.partitionHeaderEntries[i].sectionType == PARFile.DATA_SECTION) {
                    dataSectionStart = header.partitionHeaderEntries[i].offset;
                }
            }
            Record record;
            if ((record = getFirst(DATATYPE_VIDEO, -1L)) != null) {
                IndexEntry indexEntry = getIndexHeader().indexEntries[record.indexPos];
                
                VideoHeader videoHeader = new VideoHeader();
                videoHeader.readFrom(fileLE, dataSectionStart + indexEntry.getOffset());
                // For mode 2 the offset is read from the JPEG comment inside the image data, and
                // for other modes from the header's own field; both are in minutes, so 60 becomes
                // 3,600,000 ms.
                if (videoHeader.mode == 2) {
                    JPEGCommentData jcom = JPEGCommentData.extractFromJFIFData(videoHeader.getJPEGData());
                    if(jcom != null) {
                        firstUTCOffset = Integer.parseInt(jcom.getOffsetFromUTCInMins()) * 60 * 1000;
                        lastUTCOffset = Integer.parseInt(jcom.getOffsetFromUTCInMins()) * 60 * 1000;
                    }
                } else {
                    firstUTCOffset = videoHeader.UTCOffset * 60 * 1000;
                    lastUTCOffset = videoHeader.UTCOffset * 60 * 1000;
                }
                
                // V3 entries replace the header's whole-second times with their exact millisecond
                // times.
                if(indexEntry instanceof IndexEntryV3) { firstDataTime = indexEntry.getJulianTimeInMillis(); }
                
                if ((record = getLast(7, -1L)) != null) {
                    indexEntry = getIndexHeader().indexEntries[record.indexPos];
                    videoHeader.readFrom(fileLE, dataSectionStart + indexEntry.getOffset());
                    
                    if(indexEntry instanceof IndexEntryV3) { lastDataTime = indexEntry.getJulianTimeInMillis(); }
                }
            } else {
                // A file with no video entry is reported as having no index entries.
                numberOfIndexEntries = 0;
            }
        } catch (IOException ex) {
            log.error("Error", ex);
        } finally {
            unload();
        }
    }
    
    /**
     * For example with an array of length 6, index 10 returns the fallback of 0.
     */
    private static long getOrElse(final long[] array, final int index, final int orElse) {
        return array.length > index ? array[index] : orElse;
    }

    /**
     * For example with a file of 1,000 bytes and the pointer at 900, asking for 200 bytes throws
     * EOFException, and so does any negative size.
     */
    private static void checkRemaining(final LERandomAccessFile f, final long bytes) throws IOException {
        if (bytes < 0 || bytes > f.length() - f.getFilePointer()) {
            throw new EOFException("Section size " + bytes + " exceeds remaining data in " + f.getAbsolutePath());
        }
    }
    
    /**
     * Returns the first data section's parsed header, or null for output files, unloaded files and
     * headers with more than five sections; a data section without a parsed header throws
     * RuntimeException.
     */
    @Nullable
    private DataHeader getDataHeader() {
        if (!outputFile && header != null && header.nSections <= 5) {

            for (int i = 0; i < header.nSections; i++) {
                if (header.partitionHeaderEntries[i].sectionType == DATA_SECTION) {
                    final DataHeader section = (DataHeader) header.partitionHeaderEntries[i].section;
                    if(section == null) {
                        throw new RuntimeException("DataHeader section is null");
                    }
                    return section;
                }
            }
        }
        return null;
    }

    /**
     * Returns an IndexHeader object, if the file is not open for output.
     * The object will have <code>section</code> of <code>PartitionHeaderEntry</code>
     * set at some point only if <code>section.sectionType == INDEX_SECTION</code>.
     * 
     * @return if there's an index.
     */
    @Nullable
    private IndexHeader getIndexHeader() {
        // Returns the first INDEX_SECTION's parsed header, or null for output files or when no
        // index section is listed; when the header was not loaded it calls load() first, and a
        // null section slot is retried up to five times with 100 ms pauses.
        boolean loadCalled = false; // whether load() is called
        if (!outputFile) {
            if (header == null) {
                try {
                    load();
                    loadCalled = true;
                } catch (Exception e) {
                    log.error("Error", e);
                }
            }
            if (header != null && header.partitionHeaderEntries != null) {
                for (int i = 0; i < header.nSections; i++) {
                    PartitionHeaderEntry phe = header.partitionHeaderEntries[i];
                    int escapeCount = 0;
                    while (phe == null && escapeCount < 5) {
                        phe = header.partitionHeaderEntries[i];
                        if (phe == null) {
                            try {
                                Thread.sleep(100);
                                escapeCount++;
                            } catch (InterruptedException e) {
                                log.error("Error", e);
                            }
                        }
                    }
                    if (escapeCount > 0) {
                        log.error("Used escape count " + escapeCount + " time(s) to try to catch up.");
                    }
                    if (phe != null && phe.sectionType == INDEX_SECTION) {
                        return (IndexHeader) header.partitionHeaderEntries[i].section;
                    }
                }
            }
            if (loadCalled) {
                unload();
            }
        }
        return null;
    }

    /**
     * Gets the index header, or none if no index section is found.
     */
    @NotNull
    private Option<IndexHeader> getIndexHeaderNew() throws IOException {
        // Works like getIndexHeader but returns an Option, and an IOException from load()
        // propagates to the caller instead of being logged.
        if (!outputFile) {
                boolean loadCalled = false;
                if (header == null) {
                    load();
                    loadCalled = true;
                }
                if (header != null) {
                    for (int i = 0; i < header.nSections; i++) {
                        PartitionHeaderEntry phe = header.partitionHeaderEntries[i];
                        int escapeCount = 0;
                        while (phe == null && escapeCount < 5) {
                            phe = header.partitionHeaderEntries[i];
                            if (phe == null) {
                                try {
                                    Thread.sleep(100);
                                    escapeCount++;
                                } catch (InterruptedException e) {
                                    log.error("Error", e);
                                }
                            }
                        }
                        if (escapeCount > 0) {
                            log.error("Used escape count " + escapeCount + " time(s) to try to catch up.");
                        }
                        if (phe != null && phe.sectionType == INDEX_SECTION) {
                            return Option.some((IndexHeader) header.partitionHeaderEntries[i].section);
                        }
                    }
                }
            if (loadCalled) {
                    unload();
                }

        }
        return Option.none();
    }

    /**
     * Scans the data section record by record from just past its header, makes a V1 entry for each
     * video or audio header found, and stops at the first other magic number or at a read error;
     * the entries then replace the index header's contents in time order.
     */
    private void rebuildIndexFromVideoData() throws IOException {
        VideoHeader videoHeader = new VideoHeader();
        AudioHeader audioHeader = new AudioHeader();
        long offsetToDataSection = 0;
        List<IndexEntry> indexEntries = new ArrayList<IndexEntry>();
        IndexHeader indexHeader = getIndexHeader();

        for (int i = 0; i < header.nSections; i++) {
            if (header.partitionHeaderEntries[i].sectionType == DATA_SECTION) {
                offsetToDataSection = header.partitionHeaderEntries[i].offset;
                break;
            }
        }
        // An offset of 0 means no data section was found, and nothing is scanned or replaced.
        if (offsetToDataSection != 0) {
            try {
                if (getDataHeader() != null) {
                    fileLE.seek(offsetToDataSection + getDataHeader().getSizeInBytes());
                }
                IndexEntry indexEntry;
                do {
                    indexEntry = null;
                    int magicNo = fileLE.readInt();
                    // Video headers start with one of two magic numbers
                    if (magicNo != VIDEO_HEADER_V1 && magicNo != VIDEO_HEADER_V2) {
                        // Audio records are recognised by AudioHeader.MAGIC_NO in their first
                        // field; layout records match neither check, so the scan ends at the first
                        // one.
                        if (magicNo == AudioHeader.MAGIC_NO) {
                            indexEntry = new IndexEntryV1();
                            // Steps back over the four bytes just read, so the offset is recorded
                            // at the start of the record and the header is read from its first
                            // field.
                            fileLE.seek(fileLE.getFilePointer() - 4);
                            indexEntry.setOffset(fileLE.getFilePointer() - offsetToDataSection);
                            audioHeader.readFrom(fileLE);
                            indexEntry.setChannel(audioHeader.channel);
                            indexEntry.setJulianSeconds(audioHeader.seconds);
                            indexEntry.setMilliSecondCount(audioHeader.msecs);
                            indexEntry.setFlag(FLAG_AUDIO, true);
                            indexEntry.setSize(audioHeader.getSizeInBytes());
                        }
                    } else {
                        indexEntry = new IndexEntryV1();
                        fileLE.seek(fileLE.getFilePointer() - 4);
                        indexEntry.setOffset(fileLE.getFilePointer() - offsetToDataSection);
                        videoHeader.readFrom(fileLE);
                        indexEntry.setChannel(videoHeader.camera);
                        indexEntry.setJulianSeconds(videoHeader.seconds);
                        indexEntry.setMilliSecondCount(videoHeader.msecs);
                        if (GenericVideoHeader.MPEG4_P_FRAMES.contains(videoHeader.getVideoFormat())) {
                            indexEntry.setFlag(FLAG_MPEG4P, true);
                        } else if (GenericVideoHeader.MPEG4_I_FRAMES.contains(videoHeader.getVideoFormat())) {
                            indexEntry.setFlag(FLAG_MPEG4I, true);
                        } else {
                            // Setting the flags to 0 still marks them as set, which is what makes
                            // the entry count as JPEG.
                            indexEntry.setFlags(0); // JPEG: no type flags
                        }

                        indexEntry.setSize(videoHeader.getSizeInBytes());
                    }
                    if (indexEntry != null) {
                        indexEntries.add(indexEntry);

                        // The recovered time range updates the in-memory partition header only,
                        // which is then what loadHeaderValues reports.
                        if (indexEntry.getJulianSeconds() < header.firstDataTime || header.firstDataTime == 0) {
                            header.firstDataTime = indexEntry.getJulianSeconds();
                        } else if (indexEntry.getJulianSeconds() > header.lastDataTime) {
                            header.lastDataTime = indexEntry.getJulianSeconds();
                        }
                    }
                } while (indexEntry != null);
            } catch (EOFException ex) {
                // Running off the end of the file is the usual way the scan ends, and the entries
                // found so far are kept.
                log.error("Error", ex);
            } catch (IOException ex) {
                log.error("Error", ex);
            }
            // Without an index section the recovered entries are dropped.
            if (indexHeader != null) {
                indexHeader.nEntries = indexEntries.size();
                indexHeader.indexEntries = new IndexEntry[indexHeader.nEntries];
                indexHeader.indexEntries = indexEntries.toArray(indexHeader.indexEntries);
                // Sorted by time so that get() can binary-search the rebuilt index.
                Arrays.sort(indexHeader.indexEntries);
                log.error("Recovered " + indexHeader.nEntries
                        + " index entries from video in file " + getAbsolutePath());
            }
        }
    }

    // -------------------------------------------------------------------------
    //  LayoutHeader class
    // -------------------------------------------------------------------------

    private final class LayoutHeader implements Section {
        /**
         * Layout records have a 20-byte fixed part of five ints followed by the layout bytes, so
         * 100 bytes of data take 120 bytes on disk.
         */
        private static final int SIZE_IN_BYTES = 20;

        /**
         * Written as the first int of every layout record; readFrom stores whatever it reads here
         * without checking it.
         */
        private int version = 0x98BADCFE;
        private int channel = 0;
        private int sizeOfLayoutData = 0;
        private int julianSeconds = 0;
        private int milliSecondCount = 0;
        private byte[] layoutData;

        public LayoutHeader() { super(); }

        public void setChannel(final int channel) { this.channel = channel; }
        public int getChannel() { return channel; }

        public void setSizeOfLayoutData(final int size) { sizeOfLayoutData = size; }

        public void setJulianSeconds(final int seconds) { julianSeconds = seconds; }
        public int getJulianSeconds() { return julianSeconds; }
        
        public void setMilliSecondCount(final int milliSeconds) { milliSecondCount = milliSeconds; }
        public int getMilliSecondCount() { return milliSecondCount; }

        public void setLayoutData(final byte[] layoutData) { this.layoutData = layoutData; }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            version = f.readInt();
            channel = f.readInt();
            sizeOfLayoutData = f.readInt();
            julianSeconds = f.readInt();
            // The stored value is reduced modulo 1000, so 1250 reads back as 250.
            milliSecondCount = f.readInt() % 1000;

            // Sizes outside 0 to 1000 throw IOException, which getEntryData wraps in a
            // RuntimeException.
            if ((sizeOfLayoutData < 0) || (sizeOfLayoutData > 1000)) {
                throw new IOException("Layout data size out of acceptable range.  Read size = " +
                        sizeOfLayoutData);
            }
            
            if (sizeOfLayoutData > 0) {
                layoutData = new byte[sizeOfLayoutData];
                f.readFully(layoutData);
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            f.writeInt(version);
            f.writeInt(channel);
            f.writeInt(sizeOfLayoutData);
            f.writeInt(julianSeconds);
            f.writeInt(milliSecondCount);
            f.write(layoutData);
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Version", "0x" + Integer.toHexString(version));
            printLine(out, indent,
                    "Channel", channel);
            printLine(out, indent,
                    "Size Of Layout Data", sizeOfLayoutData);
            printLine(out, indent,
                    "Timestamp of Layout Data", getDateAndTimeString(julianSeconds));
            printLine(out, indent,
                    "Milliseconds", milliSecondCount);
        }

        @Override
        public int getSizeInBytes() { return SIZE_IN_BYTES + sizeOfLayoutData; }
    }

    // -------------------------------------------------------------------------
    //  VideoHeader class
    // -------------------------------------------------------------------------

    private final class VideoHeader extends GenericVideoHeader implements Section {
        /**
         * A header with no host data, used both for reading frames from the file and for building
         * frames to write.
         */
        public VideoHeader() {
            super(Option.none());
        }

        /**
         * Copies every field from the given header; the byte arrays are shared by reference, not
         * copied.
         */
        public VideoHeader(final GenericVideoHeader gvh) {
            super(gvh.getHostData());
            version = gvh.version;
            mode = gvh.mode;
            camera = gvh.camera;
            sizeOfCommentData = gvh.sizeOfCommentData;
            sizeOfImageData = gvh.sizeOfImageData;
            QFactor = gvh.QFactor;
            setSeconds(gvh.seconds);
            msecs = gvh.msecs;
            res = gvh.res;
            title = gvh.title;
            alarmText = gvh.alarmText;
            locale = gvh.locale;
            UTCOffset = gvh.UTCOffset;
            commentData = gvh.commentData;
            imageData = gvh.imageData;
            videoFormat = gvh.videoFormat;
            alarmMaskHi = gvh.alarmMaskHi;
            status = gvh.status;
            sourcePixels = gvh.sourcePixels;
            sourceLines = gvh.sourceLines;
            pixelOffset = gvh.pixelOffset;
            lineOffset = gvh.lineOffset;
            alarmMaskLo = gvh.alarmMaskLo;
            maxSize = gvh.maxSize;
            targetSize = gvh.targetSize;
            targetPixels = gvh.targetPixels;
            targetLines = gvh.targetLines;
        }

        @Override
        public int getSizeInBytes() {
            // 42 four-byte units of fixed fields plus the comment and image data; for example 100
            // comment bytes and 5,000 image bytes give 168 + 100 + 5,000 = 5,268.
            int size = 42 * 4;
            size += sizeOfCommentData;
            size += sizeOfImageData;
            return size;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            version = f.readInt();
            mode = f.readInt();
            camera = f.readInt();
            // The format is read as an int code, while writeTo stores the enum's ordinal.
            setVideoFormat(f.readInt());
            sizeOfCommentData = f.readInt();
            sizeOfImageData = f.readInt();
            setMaxSize(f.readInt());
            setTargetSize(f.readInt());
            QFactor = f.readInt();
            setAlarmMaskHi(f.readInt());
            setStatus(f.readInt());
            seconds = f.readInt();
            // Milliseconds are read as unsigned and written back as a 32-bit int.
            msecs = f.readUnsignedInt();
            f.readFully(res);
            f.readFully(title);
            f.readFully(alarmText);
            setSourcePixels(f.readShort());
            setSourceLines(f.readShort());
            setTargetPixels(f.readShort());
            setTargetLines(f.readShort());
            setPixelOffset(f.readShort());
            setLineOffset(f.readShort());
            f.readFully(locale);
            UTCOffset = f.readInt(); // UTC offset in minutes
            setAlarmMaskLo(f.readInt());
            // Comment sizes from 1 to 999,999 are read; any other value is logged and leaves an
            // empty array, while sizeOfCommentData keeps the value from the file.
            if ((sizeOfCommentData > 0) && (sizeOfCommentData < 1000000)) {
                commentData = new byte[sizeOfCommentData];
                f.readFully(commentData);
            } else {
                log.warn("Invalid comment data size " + sizeOfCommentData);
                commentData = new byte[0];
            }

            // Image sizes from 1 to 9,999,999 are read; any other value is logged and leaves an
            // empty array.
            if ((sizeOfImageData > 0) && (sizeOfImageData < 10000000)) {
                imageData = new byte[sizeOfImageData];
                try {
                    // Read errors are logged and rethrown; rebuildIndexFromVideoData catches them
                    // and keeps the entries found before.
                    f.readFully(imageData);
                } catch (EOFException ex) {
                    log.error("Error", ex);
                    throw ex;
                } catch (IOException ex) {
                    String fileName = "unknown";
                    if (fileLE != null) {
                        fileName = f.getAbsolutePath();
                    }
                    log.error("Caught IOException for file '" + fileName + "'", ex);
                    throw ex;
                }
            } else {
                log.warn("Invalid image data size " + sizeOfImageData);
                imageData = new byte[0];
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            f.writeInt(version);
            f.writeInt(mode);
            f.writeInt(camera);
            f.writeInt(getVideoFormat().ordinal());
            f.writeInt(sizeOfCommentData);
            f.writeInt(sizeOfImageData);
            f.writeInt(getMaxSize());
            f.writeInt(getTargetSize());
            f.writeInt(QFactor);
            f.writeInt(getAlarmMaskHi());
            f.writeInt(getStatus());
            f.writeInt(seconds);
            f.writeInt((int) msecs);
            f.write(res);
            f.write(title);
            f.write(alarmText);
            f.writeShort(getSourcePixels());
            f.writeShort(getSourceLines());
            f.writeShort(getTargetPixels());
            f.writeShort(getTargetLines());
            f.writeShort(getPixelOffset());
            f.writeShort(getLineOffset());
            f.write(locale);
            f.writeInt(UTCOffset); // UTC offset in minutes
            f.writeInt(getAlarmMaskLo());
            // Comment and image bytes are written only when their sizes are positive, matching the
            // sizes written above.
            if (sizeOfCommentData > 0) {
                f.write(commentData);
            }
            if (sizeOfImageData > 0) {
                f.write(imageData);
            }
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Version", "0x" + Integer.toHexString(version));
            printLine(out, indent,
                    "Mode", "0x" + Integer.toHexString(mode));
            printLine(out, indent,
                    "Camera", camera);
            printLine(out, indent,
                    "VideoFormat", "0x" + Integer.toHexString(getVideoFormat().ordinal()));
            printLine(out, indent,
                    "Size Of Comment Data", sizeOfCommentData);
            printLine(out, indent,
                    "Size Of Image Data", sizeOfImageData);
            printLine(out, indent,
                    "Maximum Image Size", getMaxSize());
            printLine(out, indent,
                    "Target Image Size", getTargetSize());
            printLine(out, indent,
                    "Q Factor", QFactor);
            printLine(out, indent,
                    "Alarm Mask (high bits)", getAlarmMaskHi());            
            printLine(out, indent,
                    "Status", "0x" + Integer.toHexString(getStatus()));
            printLine(out, indent,
                    "Image Timestamp", getDateAndTimeString(seconds));
            printLine(out, indent,
                    "Milliseconds", msecs);
            printLine(out, indent,
                    "Resolution", new String(res));
            printLine(out, indent,
                    "Camera Title", new String(title));
            printLine(out, indent,
                    "Alarm Text", new String(alarmText));
            printLine(out, indent,
                    "Source Pixels", getSourcePixels());
            printLine(out, indent,
                    "Source Lines", getSourceLines());
            printLine(out, indent,
                    "Target Pixels", getTargetPixels());
            printLine(out, indent,
                    "Target Lines", getTargetLines());
            printLine(out, indent,
                    "Pixel Offset", getPixelOffset());
            printLine(out, indent,
                    "Line Offset", getLineOffset());
            printLine(out, indent,
                    "Locale", new String(locale));
            printLine(out, indent,
                    "UTC Offset", UTCOffset);
            printLine(out, indent,
                    "Alarm Mask (low bits)", getAlarmMaskLo());
            if (sizeOfCommentData > 0) {
                printLine(out, indent,
                        "Comment Data", new String(commentData));
            }
        }

    }

    // -------------------------------------------------------------------------
    //  AudioHeader class
    // -------------------------------------------------------------------------

    private final class AudioHeader extends GenericAudioHeader implements Section {
        /**
         * rebuildIndexFromVideoData compares the first int of a record with this value to
         * recognise an audio header.
         */
        private static final int MAGIC_NO = 0xabcdef;

        @Override
        public int getSizeInBytes() {
            // For example five bytes of audio give 56 + 5 = 61 bytes.
            return 56 + sizeOfAudioData;
        }

        @Override
        public void readFrom(final LERandomAccessFile f) throws IOException {
            version = f.readInt();
            mode = f.readInt();
            channel = f.readInt();
            sizeOfAdditionalData = f.readInt();
            sizeOfAudioData = f.readInt();
            seconds = f.readInt();
            msecs = f.readInt();
            // Both sizes are checked against the bytes left in the file before their arrays are
            // allocated, so a corrupt size throws EOFException instead of allocating a huge
            // buffer.
            if (sizeOfAdditionalData > 0) {
                checkRemaining(f, sizeOfAdditionalData);
                additionalData = new byte[sizeOfAdditionalData];
                f.readFully(additionalData);
            }
            if (sizeOfAudioData > 0) {
                checkRemaining(f, sizeOfAudioData);
                audioData = new byte[sizeOfAudioData];
                f.readFully(audioData);
            }
        }

        @Override
        public void readFrom(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            readFrom(f);
        }

        /**
         * Writes the seven fields and then the additional and audio bytes, each only when its size
         * is positive.
         */
        @Override
        public void writeTo(final LERandomAccessFile f) throws IOException {
            f.writeInt(version);
            f.writeInt(mode);
            f.writeInt(channel);
            f.writeInt(sizeOfAdditionalData);
            f.writeInt(sizeOfAudioData);
            f.writeInt(seconds);
            f.writeInt(msecs);
            if (sizeOfAdditionalData > 0) {
                f.write(additionalData);
            }
            if (sizeOfAudioData > 0) {
                f.write(audioData);
            }
        }

        @Override
        public void writeTo(final LERandomAccessFile f, final long offset) throws IOException {
            f.seek(offset);
            writeTo(f);
        }

        @Override
        public void print(final PrintStream out, final int indent) {
            printLine(out, indent,
                    "Version", "0x" + Integer.toHexString(version));
            printLine(out, indent,
                    "Mode", "0x" + Integer.toHexString(mode));
            printLine(out, indent,
                    "Channel", channel);
            printLine(out, indent,
                    "Offset To Data", sizeOfAdditionalData);
            printLine(out, indent,
                    "Size Of Data", sizeOfAudioData);
            printLine(out, indent,
                    "Audio Timestamp", getDateAndTimeString(seconds));
            printLine(out, indent,
                    "Milliseconds", msecs);
        }
    }
}
