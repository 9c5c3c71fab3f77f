package uk.org.minerio.io.file;

import fj.data.Option;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.util.PositiveInt;

/**
 * This class provides methods for accessing and parsing VID and IDX files created by
 * the MineRio Connected VDPro recorder
 */
public class VIDFile extends PartitionFile {

  public static final int MAX_COMMENT_DATA_SIZE = 4096;

  private File videoFile, indexFile;
  private LERandomAccessFile videoFileLE, indexFileLE;

  private final ByteArrayOutputStream JPEGBuffer = new ByteArrayOutputStream();
  private int lastQFactor = 0;

  private final List<IndexEntry> index = new ArrayList<>();
  private boolean cachedHeaderValues = false;

  private long firstDataTime = 0, lastDataTime = 0;
  private int firstUTCOffset = 0, lastUTCOffset = 0;
  // protectionTimestamp is always zero, because VID file doesn't have this field
  private long protectionTimestamp = 0;
  private long videoBitmask = 0, audioBitmask = 0;
  private int numberOfIndexEntries;

  private int loadCount = 0;

  /**
   * Creates a VidFile from the file given in fileName. fileName must have the .VID
   * extension; the index is read from the IDX file of the same name.
   * 
   * @param fileName the full path and name of a MineRio video file
   * @throws IOException if fileName does not have the .VID extension
   */
  public VIDFile(File fileName) throws IOException {
    if (!fileName.getName().toLowerCase(Locale.ENGLISH).endsWith(".vid")) {
      // only the vid file extension is accepted
      throw new IOException("Not a VID file");
    }

    videoFile = fileName;
    String indexName = videoFile.getAbsolutePath();
    indexName = indexName.substring(0, indexName.length() - 3);
    indexName += "IDX";
    indexFile = new File(indexName);
    protectionTimestamp = 0;
  }

  /**
   * Removes problematic entries from the end of the VID file's index. These may have
   * been caused by power failure while the VID file was being written.
   * 
   * @return the number of index entries removed
   */
  private int correctIndex() {
    int remIdx = 0; // remove counter
    if (!index.isEmpty()) {
      int idxSize = index.size() - 1;
      IndexEntry indexEntry;
      boolean idxOk = false;
      // Stops at idxSize 0, so the first entry is never removed even if its header is invalid.
      while (!idxOk && idxSize > 0) {
        indexEntry = index.get(idxSize);
        // Trims from the end only; scanning stops at the first entry whose header is valid and
        // complete.
        if ((indexEntry.isVideoData() && !isValidVideoHeader(indexEntry.offsetInVIDFile))
                || (indexEntry.isAudioData() && !isValidAudioHeader(indexEntry.offsetInVIDFile))) {

          // the header the entry points to is invalid, so drop the entry
          index.remove(idxSize);
          idxSize--;
          remIdx++;
        }
        else {
          idxOk = true;
        }
      }
    }
    return remIdx;
  }

  /**
   * Reads the video file's index.
   * 
   * @throws IOException
   */
  @Override
  public void load() throws IOException {
    // Files are opened and the index read only on the first load; nested loads just bump the
    // counter, and unload must be called the same number of times.
    if (loadCount == 0) {
      Logger.getLogger(getClass()).info("Opening video partition: " + videoFile.getAbsolutePath());
      videoFileLE = new LERandomAccessFile(videoFile);
      if (!isVIDFile()) {
        Logger.getLogger(getClass()).error(videoFile.getAbsolutePath() + " is not a VID file");
        // Counts this load before returning, so the matching unload closes the video file.
        loadCount++;
        return;
      }
      if (indexFile.exists()) {
        indexFileLE = new LERandomAccessFile(indexFile);
        if (isFirstRecordValid()) {
          int lastOffset = 0;
          long pos = 0;
          indexFileLE.seek(pos);
          // Stop once fewer than one whole 12-byte record remains, so the final readFrom never
          // runs past the end.
          long EOF = indexFileLE.length() - (4 * 3); // record size is only 12 bytes
          // Later entries older than this first timestamp are only kept while the video data after
          // the last kept entry still starts with a known header.
          int firstTimestamp = -1; // cannot assume a valid first timestamp
          do {
            IndexEntry indexEntry = new IndexEntry();
            indexEntry.readFrom(indexFileLE, pos);
            // Offsets must never decrease; the first entry pointing backwards ends the scan.
            if (isValidIndexEntry(indexEntry) && indexEntry.offsetInVIDFile >= lastOffset) {
              if (firstTimestamp == -1) {
                // first timestamp to be read
                firstTimestamp = indexEntry.julianTime;
                index.add(indexEntry);
                lastOffset = indexEntry.offsetInVIDFile;
              }
              else if (indexEntry.julianTime >= firstTimestamp || !isEndOfValidRecords()) {
                // timestamp is valid or may miss end of file records
                index.add(indexEntry);
                lastOffset = indexEntry.offsetInVIDFile;
              }
              else {
                // timestamp is invalid and past end of valid records
                break;
              }
            }
            else {
              // index entry is invalid or out of order
              break;
            }
          } while ((pos = indexFileLE.getFilePointer()) <= EOF);
        }
      }

      // With no usable IDX data the index is recovered by walking the VID headers from offset 0.
      if (index.isEmpty()) {
        Logger.getLogger(getClass()).error("Unable to read index of " + videoFile.getName() + ", building index from video data instead");
        rebuildIndexFromVideoData();
      }
      else {
        // Only an index read from the IDX file is trimmed; a rebuilt one is produced from headers
        // already matched.
        int remIdx = correctIndex();
        if (remIdx > 0) {
          Logger.getLogger(getClass()).error("Removed " + remIdx + " potentially corrupt index entries from the end of file " + videoFile.getName());
        }
      }

      if (!index.isEmpty()) {
        // Sorting by time then camera is required for the binary search in get to work.
        Collections.sort(index);
        // cache some values
        cacheHeaderValues();
      }
      else {
        Logger.getLogger(getClass()).error("No valid data found in " + videoFile.getAbsolutePath());
      }
    }
    loadCount++;
  }

  @Override
  public void unload() {
    loadCount--;
    // Index and file handles are released only when the last outstanding load is undone.
    if (loadCount == 0) {
      Logger.getLogger(getClass()).info("Closing video partition: " + videoFile.getAbsolutePath());
      index.clear();
      try {
        videoFileLE.close();
        if (indexFileLE != null) {
          indexFileLE.close();
        }
      }
      catch (IOException ex) {
        Logger.getLogger(getClass()).error("", ex);
      }
    }
  }

  /**
   * Prints some information about this VID file to the given stream
   * 
   * @param out where data is to be sent to
   */
  @Override
  public void print(PrintStream out) {
    for (IndexEntry indexEntry : index) {
      indexEntry.print(out, 0);
      out.println("+");
    }

  }

  @Override
  public String getAbsolutePath() {
    return videoFile.getAbsolutePath();
  }

  @Override
  public String getRealm() {
    File realm = videoFile.getParentFile();
    // until system independent method of getting the realm implemented for VID only systems
    // this is just a temporary solution to determine if realm is set correctly.
    while ((realm != null) && (realm.getName().startsWith("DIR"))) {
      realm = realm.getParentFile();
    }
    if (realm == null) {
      // error in path name
      return (videoFile.getParent());
    }
    else {
      return realm.getAbsolutePath();
    }
  }

  /**
   * @return name of the VID file represented by this object (name only, excluding path)
   */
  @Override
  public String getName() {
    return videoFile.getName();
  }

  /**
   * @return watermark of the video file represented by this object
   */
  @Override
  public String getWatermark(int step) {
    return getWatermarkFromFile(videoFile, step);
  }

  /**
   * Loads the index for this file if it has not already been loaded
   */
  private void loadIndex() {
    // Loads and immediately unloads, so the cached values survive but the index is cleared again
    // afterwards.
    if (!cachedHeaderValues || index.isEmpty()) {
      try {
        load();
        unload();
      }
      catch (IOException ex) {
        Logger.getLogger(getClass()).error("Error reading file", ex);
      }
    }
  }

  /**
   * @return timestamp of officially first data (video or otherwise) in milliseconds
   * 
   */
  @Override
  public long getFirstDataTime() {
    loadIndex();
    return firstDataTime;
  }

  /**
   * @return officially last data (video or otherwise) in milliseconds
   */
  @Override
  public long getLastDataTime() {
    loadIndex();
    return lastDataTime;
  }

  /**
   * @return UTC offset of first (officially) piece of data in miliseconds
   */
  @Override
  public int getFirstUTCOffset() {
    loadIndex();
    return firstUTCOffset;
  }

  /**
   * @return UTC offset of officially last data in milliseconds
   */
  @Override
  public int getLastUTCOffset() {
    loadIndex();
    return lastUTCOffset;
  }

  @Override
  public Record[] getAlarmRecords() {
    List<Record> result = new ArrayList<>(); // use list to make adding easier
    try {
      load(); // have to load the index
      for (int i = 0; i < index.size(); i++) {
        IndexEntry indexEntry = index.get(i);
        if (indexEntry.isAlarmData()) {
          result.add(createRecordFromIndexEntry(i, indexEntry));
        }
      }
      unload();
    }
    catch (IOException ex) {
      Logger.getLogger(getClass()).error("", ex);
    }
    return result.toArray(new Record[result.size()]);
  }

  @Override
  public Record get(int dataType, long channelMask, long time) {
    // find the nearest video frame/audio sequence to time
    // loaded earlier use binary search to find time
    int indexPos = Collections.binarySearch(index, new IndexEntry(time));
    if (indexPos < 0) {
      // A miss returns -(insertion point) - 1; this recovers the insertion point, e.g. -4 becomes
      // 3. When no entry has that time, the backward search starts at the entry before it.
      indexPos = 0 - indexPos - 1;
      if (indexPos > 0 && (indexPos == index.size()
          || index.get(indexPos).julianTime * 1000L + index.get(indexPos).msecs % 1000 != time)) {
        indexPos--;
      }
    }
    while (indexPos > 0) {
      // backtrack through any indexEntries with the same timestamp looking to see if they also have video
      IndexEntry indexEntry = index.get(indexPos - 1);
      // Stop backtracking at the first earlier entry whose millisecond time differs from time, so
      // every entry sharing the exact timestamp is considered by the backward search.
      if (indexEntry.julianTime * 1000L + indexEntry.msecs % 1000 != time) {
        break;
      }
      indexPos--;
    }
    return getPreviousFromPos(dataType, channelMask, indexPos);
  }

  @Override
  public Record getNext(int dataType, long channelMask, Record currentRecord, boolean allowCurrent) {
    // With allowCurrent the current record itself can be returned again; otherwise the search
    // starts after it.
    return getNextFromPos(dataType, channelMask, currentRecord.indexPos + (allowCurrent ? 0 : 1));
  }

  @Override
  public Record getPrevious(int dataType, long channelMask, Record currentRecord) {
    // Start one before the current record so the current one is never returned.
    return getPreviousFromPos(dataType, channelMask, currentRecord.indexPos - 1);
  }

  @Override
  public Record getFirst(int dataType, long channelMask) {
    return getNextFromPos(dataType, channelMask, 0);
  }

  @Override
  public Record getLast(int dataType, long channelMask) {
    // Last index position; on an empty index this is -1 and the search returns null.
    return getPreviousFromPos(dataType, channelMask, index.size() - 1);
  }

  @Override
  public int getNumberOfEntries() {
    loadIndex();
    return numberOfIndexEntries;
  }

  /**
   * @return timestamp until which the data in this file will be kept by MineRio Connected
   */
  @Override
  public long getExpiryTime() {
    loadIndex();
    return protectionTimestamp;
  }

  /**
   * @return bitmask indicating which video channels are present in the recording (channels 0 to 63)
   */
  @Override
  public long getVideoBitmask() {
    loadIndex();
    return videoBitmask;
  }

  /**
   * @return bitmask indicating which audio channels are present in the recording (channels 0 to 63)
   */
  @Override
  public long getAudioBitmask() {
    loadIndex();
    return audioBitmask;
  }

  /**
   * Gets the data associated with the specified record
   * 
   * @param record a record from this file's index
   * @return the data of the specified record
   */
  @Override
  @NotNull
  public synchronized Data getEntryData(Record record) {
    try {
      IndexEntry indexEntry = index.get(record.indexPos);
      int offset = indexEntry.offsetInVIDFile;
      if (record.dataType == DATATYPE_VIDEO_JPEG) { // JPEG video
        VideoHeader videoHeader = new VideoHeader();
        videoHeader.readFrom(videoFileLE, offset);
        return new JPEGVideoData(DATATYPE_VIDEO_JPEG,
                                 videoHeader.getJPEGData(),
                                 record.getChannel(),
                                 record.getTimestamp(),
                                 new PositiveInt(videoHeader.targetPixels, nonPositiveExplanation("width", offset)),
                                 new PositiveInt(videoHeader.targetLines, nonPositiveExplanation("height", offset)),
                                 indexEntry.isNewTextPresent(),
                                 0);
      }
      else if ((record.dataType & DATATYPE_VIDEO_MPEG4) != 0) { // MPEG-4 I or P frame
        VideoHeader videoHeader = new VideoHeader();
        videoHeader.readFrom(videoFileLE, offset);
        return new MPEG4VideoData(record.dataType,
                                  videoHeader.imageData,
                                  record.getChannel(),
                                  record.getTimestamp(),
                                  new PositiveInt(videoHeader.targetPixels, nonPositiveExplanation("width", offset)),
                                  new PositiveInt(videoHeader.targetLines, nonPositiveExplanation("height", offset)),
                                  videoHeader.getJPEGComment(),
                                  indexEntry.isNewTextPresent(),
                                  0,
                                  Option.none());
      }
      else if ((record.dataType & DATATYPE_AUDIO) != 0) { // audio
        AudioHeader audioHeader = new AudioHeader();
        audioHeader.readFrom(videoFileLE, offset);
        int sampleType;
        int sampleRate;
        switch (audioHeader.mode) {
          case 100:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 8000;
            break;
          case 101:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 11025;
            break;
          case 102:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 16000;
            break;
          case 103:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 22050;
            break;
          case 104:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 32000;
            break;
          case 97:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 44100;
            break;
          case 105:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 48000;
            break;
          case 98:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 48000;
            break;
          case 16:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 11025;
            break;
          case 6:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 16000;
            break;
          case 96:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 32000;
            break;
          case 17:
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 22050;
            break;
          case 11:
            sampleType = DATATYPE_AUDIO_PCM;
            sampleRate = 44100;
            break;
          default:
            // unknown modes are treated as 8 kHz audio
            sampleType = DATATYPE_AUDIO_ADPCM;
            sampleRate = 8000;
            break;
        }
        return new AudioData(sampleType,
                             audioHeader.audioData,
                             record.getChannel(),
                             record.getTimestamp(),
                             sampleRate);
      }
      else {
        throw new IllegalStateException("Unknown data encountered, type = " + record.getDataType());
      }
    }
    catch (IOException ex) {
      throw new RuntimeException(ex); // the file is unreadable at this point
    }
  }

  private boolean isValidAudioHeader(long pos) {
    boolean retBoolean = true;
    // check header
    AudioHeader audioHeader = new AudioHeader();
    try {
      audioHeader.readFrom(videoFileLE, pos, false);
      if (audioHeader.version != AUDIO_HEADER_V1) {
        retBoolean = false;
      }
      if (retBoolean) {
        // checks that at present, EOF comes afterwards
        long endOfRecordPos = videoFileLE.getFilePointer()
                + audioHeader.offsetToData
                + audioHeader.sizeOfAudioData;
        if (endOfRecordPos > videoFileLE.length()) {
          retBoolean = false;
        }
      }
    }
    catch (IOException ignored) {
      retBoolean = false;
    }
    return retBoolean;
  }

  private boolean isValidVideoHeader(long pos) {
    boolean retBoolean = true;
    // check header
    VideoHeader videoHeader = new VideoHeader();
    try {
      videoHeader.readFrom(videoFileLE, pos, false);
      if (videoHeader.version != VIDEO_HEADER_V1 && videoHeader.version != VIDEO_HEADER_V2) {
        retBoolean = false;
      }
      if (retBoolean) {
        // checks that at present, EOF comes afterwards
        long endOfRecordPos = videoFileLE.getFilePointer()
                + videoHeader.sizeOfCommentData
                + videoHeader.sizeOfImageData;
        if (endOfRecordPos > videoFileLE.length()) {
          retBoolean = false;
        }
      }
    }
    catch (IOException ignored) {
      retBoolean = false;
    }
    return retBoolean;
  }

  /**
   * test if the open file is a vid file
   * 
   * @return has it got a valid vid header?
   */
  private boolean isVIDFile() {
    // A VID file must start with either a video or an audio header at offset 0.
    return isValidVideoHeader(0) || isValidAudioHeader(0);
  }

  /**
   * check if first record is valid
   * 
   * @return is it valid?
   * @throws IOException
   */
  private boolean isFirstRecordValid() throws IOException {
    IndexEntry indexEntry = new IndexEntry();
    indexEntry.readFrom(indexFileLE, 0);

    if (!isValidIndexEntry(indexEntry)) {
      return (false);
    }

    // check the appropriate header;
    if (indexEntry.isVideoData()) {
      if (!isValidVideoHeader(indexEntry.offsetInVIDFile)) {
        return (false);
      }
      VideoHeader videoHeader = new VideoHeader();
      videoHeader.readFrom(videoFileLE, indexEntry.offsetInVIDFile);
      // The first index entry is trusted only if its seconds match the header it points at.
      if (videoHeader.seconds != indexEntry.julianTime) {
        return (false);
      }
    }
    else if (indexEntry.isAudioData()) {
      AudioHeader audioHeader = new AudioHeader();
      audioHeader.readFrom(videoFileLE, indexEntry.offsetInVIDFile);
      if (audioHeader.seconds != indexEntry.julianTime) {
        return (false);
      }
    }
    else {
      return (false);
    }

    return (true);
  }

  /**
   * test if we are past the end of valid records
   * 
   * @return past the end of valid records?
   * @throws IOException
   */
  private boolean isEndOfValidRecords() throws IOException {
    IndexEntry indexEntry = index.get(index.size() - 1);
    if (indexEntry.isVideoData()) {
      VideoHeader videoHeader = new VideoHeader();
      videoHeader.readFrom(videoFileLE, indexEntry.offsetInVIDFile);
    }
    else if (indexEntry.isAudioData()) {
      AudioHeader audioHeader = new AudioHeader();
      audioHeader.readFrom(videoFileLE, indexEntry.offsetInVIDFile);
    }
    // After reading the full record the pointer sits at the next record; its first int must be a
    // known header version for more records to exist.
    int versionNo = videoFileLE.readInt();
    return ((versionNo != VIDEO_HEADER_V1) &&
            (versionNo != VIDEO_HEADER_V2) &&
            (versionNo != AUDIO_HEADER_V1));
  }

  private boolean isValidIndexEntry(IndexEntry indexEntry) throws IOException {
    // refuse negative timestamps
    if (indexEntry.julianTime < 0) {
      return (false);
    }
    else if (!(0 <= indexEntry.camera && indexEntry.camera <= 63)) {
      return (false);
    }
    else if (!(indexEntry.isAudioData() || indexEntry.isVideoData())) {
      return (false);
    }
    else if (!(0 <= indexEntry.offsetInVIDFile && indexEntry.offsetInVIDFile < videoFileLE.length())) {
      return (false);
    }
    return (true);
  }

  /**
   * Rebuilds the index from the video and audio data
   */
  private void rebuildIndexFromVideoData() throws IOException {
    VideoHeader videoHeader = new VideoHeader();
    AudioHeader audioHeader = new AudioHeader();
    boolean validVersionNo;
    videoFileLE.seek(0);
    do {
      // Walks records back to back; the loop ends at the first unknown version word or at the end
      // of the file.
      long offset = videoFileLE.getFilePointer();
      int versionNo = videoFileLE.readInt();
      IndexEntry indexEntry = new IndexEntry();
      indexEntry.offsetInVIDFile = (int)offset;
      if ((versionNo == VIDEO_HEADER_V1) || (versionNo == VIDEO_HEADER_V2)) {
        validVersionNo = true;
        try {
          videoHeader.readFrom(videoFileLE, offset);
        }
        catch (IOException ex) {
          break;
        }
        indexEntry.julianTime = videoHeader.seconds;
        indexEntry.msecs = (short)(videoHeader.msecs % 1000);
        // Header cameras are one-based, index cameras zero-based; camera 1 becomes 0.
        indexEntry.camera = (byte)((videoHeader.camera - 1) & 0xff);
        // check the flags for MPEG frames
        if (VideoFormat.fromInt(videoHeader.videoFormat) == VideoFormat.MPEG4_P_FRAME) {
          indexEntry.flags = FLAG_MPEG4P;
        }
        else if (VideoFormat.fromInt(videoHeader.videoFormat) == VideoFormat.MPEG4_I_FRAME) {
          indexEntry.flags = FLAG_MPEG4I;
        }
        else {
          indexEntry.flags = 0;
        }
      }
      else if (versionNo == AUDIO_HEADER_V1) {
        validVersionNo = true;
        try {
          audioHeader.readFrom(videoFileLE, offset);
        }
        catch (IOException ex) {
          break;
        }
        indexEntry.julianTime = audioHeader.seconds;
        indexEntry.msecs = (short)(audioHeader.msecs % 1000);
        indexEntry.camera = (byte)((audioHeader.channel - 1) & 0xff);
        // Flag 0x02 marks audio, matching isAudioData.
        indexEntry.flags = FLAG_AUDIO; // audio
      }
      else {
        validVersionNo = false;
      }

      if (validVersionNo) {
        this.index.add(indexEntry);
      }
    } while (validVersionNo && videoFileLE.getFilePointer() < videoFileLE.length());
  }

  /**
   * cache values stored in the index to spead up subsequent calls to querying methods
   * 
   * @throws IOException
   */
  private void cacheHeaderValues() throws IOException {
    if (!cachedHeaderValues) {
      IndexEntry indexEntry;
      numberOfIndexEntries = index.size();
      if (numberOfIndexEntries != 0) {
        VideoHeader vHdr = new VideoHeader();

        // officially !!! first data corresponds to first index entry
        indexEntry = index.get(0);
        firstDataTime = (indexEntry.julianTime * 1000L) + indexEntry.msecs;
        // officially !!! last data corresponds to last index entry
        indexEntry = index.get(numberOfIndexEntries - 1);
        lastDataTime = (indexEntry.julianTime * 1000L) + indexEntry.msecs;
        // protectionTimestamp is not filled because VID files cannot be protected

        ListIterator iterator = index.listIterator();
        while (iterator.hasNext()) {
          indexEntry = (IndexEntry)iterator.next();
          if (indexEntry.isVideoData()) {
            // Camera 5 sets bit 5; cameras are limited to 0..63 by isValidIndexEntry, except in a
            // rebuilt index.
            videoBitmask |= 1L << indexEntry.camera;

            // get firstUTCOffset and leave lastUTCOffset zero for later
            if (firstUTCOffset == 0) {
              firstUTCOffset = extractUTCoffset(indexEntry, vHdr);
            }
          }
          else if (indexEntry.isAudioData()) {
            audioBitmask |= 1L << indexEntry.camera;
          }
        }
        // work back from last index entry to prepare for lastUTCOffset
        while (!indexEntry.isVideoData() && iterator.hasPrevious()) {
          indexEntry = (IndexEntry)iterator.previous();
        }

        // set lastUTCOffset only if found video.
        if (indexEntry.isVideoData()) {
          lastUTCOffset = extractUTCoffset(indexEntry, vHdr);
        }
        else {
          Logger.getLogger(getClass()).error("No video found in file " + videoFile.getName());
        }
        cachedHeaderValues = true;
      }
    }
  }

  private int extractUTCoffset(IndexEntry indexEntry, VideoHeader vHdr) throws IOException {
    // Sentinel -1 means no v4 source yielded an offset; a real offset of -1 ms cannot occur since
    // offsets are whole minutes times 60000.
    int utcoffset = -1; // indicates failure to read utcoffset from a reputable source
    vHdr.readFrom(videoFileLE, indexEntry.offsetInVIDFile);
    // Examine mode if v4
    if (vHdr.version == VIDEO_HEADER_V2) {
      if (vHdr.mode == VideoHeader.PIC_STRUCT_MODE_JFIF) { // JFIF mode
        JPEGCommentData comment = JPEGCommentData.extractFromJFIFData(vHdr.getJPEGData());
        if (comment != null) {
          // The comment holds the offset in minutes; e.g. "60" gives 3600000 ms.
          utcoffset = Integer.parseInt(comment.getOffsetFromUTCInMins()) * (60 * 1000);
        }
      }
      else if (vHdr.mode == VideoHeader.PIC_STRUCT_MODE_AD) { // AD PIC_STRUCT mode
        utcoffset = vHdr.UTCOffset * (60 * 1000);
      }
    }

    // If utcoffset wasn't properly picked up in v4 then fall back to the header field
    if (utcoffset == -1) {
      utcoffset = vHdr.UTCOffset * (60 * 1000);
    }

    return utcoffset;

  }

  /**
   * Creates a Record object from the specified index entry
   * 
   * @param indexPos position of the indexEntry in the index
   * @param indexEntry the index entry from which to create a record
   * @return record corresponding the specified index entry
   */
  private Record createRecordFromIndexEntry(int indexPos, IndexEntry indexEntry) {
    int dataType;
    if (indexEntry.isAudioData()) {
      dataType = DATATYPE_AUDIO;
    }
    else if (indexEntry.isJPEGVideoData()) {
      dataType = DATATYPE_VIDEO_JPEG;
    }
    else if (indexEntry.isMPEG4IFrame()) {
      dataType = DATATYPE_VIDEO_MPEG4I;
    }
    else if (indexEntry.isMPEG4PFrame()) {
      dataType = DATATYPE_VIDEO_MPEG4P;
    }
    else {
      throw new RuntimeException(); // shouldn't get this if clever enough ...
    }
    // Record time is seconds * 1000 plus msecs; channel is reported one-based.
    return new Record(indexEntry.julianTime * 1000L + indexEntry.msecs % 1000,
            dataType,
            indexEntry.camera + 1,
            indexPos,
            0,
            0);
  }

  /**
   * Gets the record associated with the specified position
   * 
   * @param dataType bitfield of VideoData.TYPE_* constants specifying which data types to include in the search
   * @param channelMask bitmask of channel numbers specifying which cameras to include in the search
   * @param indexPos the position to seek from
   * @param direction should be 1 to seek forward in time, or -1 to seek backward in time
   * @return record of the next (or previous) recording associated with the specified position
   */
  @Nullable
  private Record getRecordFromPos(int dataType, long channelMask, int indexPos, int direction) {
    IndexEntry indexEntry = null;
    boolean foundDataType = false;
    boolean foundChannel = false;
    if (index.isEmpty()) { // load index as necessary (rather than keeping it all in memory)
      try {
        load();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    while (!(foundChannel && foundDataType)) {
      // The step happens before the bounds check, which is why getNextFromPos and
      // getPreviousFromPos pre-shift the start position by one against the direction.
      indexPos += direction;
      if (indexPos < 0 || indexPos >= index.size()) {
        // no data in that direction
        return null;
      }
      indexEntry = index.get(indexPos);
      // Channel bit is indexed by the zero-based camera byte; camera 3 tests bit 3 of channelMask.
      foundChannel = (channelMask & 1L << indexEntry.camera) != 0L;
      foundDataType = false;
      if ((dataType & DATATYPE_VIDEO_JPEG) != 0) {
        foundDataType |= indexEntry.isJPEGVideoData();
      }
      if ((dataType & DATATYPE_VIDEO_MPEG4I) != 0) {
        foundDataType |= indexEntry.isMPEG4IFrame();
      }
      if ((dataType & DATATYPE_VIDEO_MPEG4P) != 0) {
        foundDataType |= indexEntry.isMPEG4PFrame();
      }
      if ((dataType & DATATYPE_AUDIO) != 0) {
        foundDataType |= indexEntry.isAudioData();
      }
    }
    return createRecordFromIndexEntry(indexPos, indexEntry);
  }

  /**
   * Returns the next record after the specified index position that contains data of the specified type
   * from the specified channels
   * 
   * @param dataType bitfield of VideoData.TYPE_* constants specifying which data types to include in the search
   * @param channelMask bitmask of channel numbers specifying which cameras to include in the search
   * @param indexPos the position to seek from
   * @return record of the next recording associated with the specified position
   */
  @Nullable
  private Record getNextFromPos(int dataType, long channelMask, int indexPos) {
    // Pre-decrement so the first step of the forward search lands on indexPos itself.
    indexPos--;
    return getRecordFromPos(dataType, channelMask, indexPos, 1);
  }

  /**
   * Returns the previous record before the specified index position that contains data of the specified type
   * from the specified channels
   * 
   * @param dataType bitfield of VideoData.TYPE_* constants specifying which data types to include in the search
   * @param channelMask bitmask of channel numbers specifying which cameras to include in the search
   * @param indexPos the position to seek from
   * @return record of the previous recording associated with the specified position
   */
  @Nullable
  private Record getPreviousFromPos(int dataType, long channelMask, int indexPos) {
    // Pre-increment so the first step of the backward search lands on indexPos itself.
    indexPos++;
    return getRecordFromPos(dataType, channelMask, indexPos, -1);
  }

  /**
   * A MineRio index entry
   */
  private class IndexEntry implements Comparable<IndexEntry> {

    int offsetInVIDFile = -1;
    int julianTime;
    short msecs;
    byte camera;
    byte flags; // 0x01=alarm; 0x02=audio; 0x08=new title text present; 0x20=MPEG-4 I frame; 0x40=MPEG-4 P frame

    public IndexEntry() {
      julianTime = 0;
      msecs = 0;
      camera = 0;
      flags = 0; // video
    }

    /**
     * Creates a temporary index entry containing the specified timestamp for comparison purposes.
     * 
     * @param timestamp
     */
    public IndexEntry(long timestamp) {
      julianTime = (int)(timestamp / 1000);
      msecs = (short)(timestamp % 1000);
      camera = 0;
      flags = 0; // video
    }

    /**
     * Enables IndexEntries to be sorted by timestamp (including milliseconds) and then by channel
     * 
     * @param other the index entry to compare with
     * @return time difference in milliseconds, or camera difference if the times are equal
     */
    @Override
    public int compareTo(@NotNull IndexEntry other) {
      // Sort key is seconds * 1000 + msecs first, then camera; e.g. julianTime 100, msecs 250
      // gives 100250.
      long otherTime = other.julianTime * 1000L + other.msecs;
      long thisTime = julianTime * 1000L + msecs;
      if (thisTime != otherTime) {
        // Narrowing the millisecond difference to int can overflow for entries more than about 24
        // days apart and flip the sign.
        return (int)(thisTime - otherTime);
      }
      else {
        return this.camera - other.camera;
      }
    }

    private void readFrom(LERandomAccessFile file, long offset) throws IOException {
      file.seek(offset);
      offsetInVIDFile = file.readInt();
      julianTime = file.readInt();
      msecs = file.readShort();
      camera = file.readByte();
      flags = file.readByte();
    }

    private void print(PrintStream out, int indent) {
      printLine(out, indent, "Offset From Start Of File", offsetInVIDFile);
      printLine(out, indent, "Timestamp", getDateAndTimeString(julianTime));
      printLine(out, indent, "Milliseconds", msecs);
      printLine(out, indent, "Camera", camera);
      printLine(out, indent, "Flags", "0x" + Integer.toHexString(flags));
    }

    public boolean isVideoData() {
      return isJPEGVideoData() || isMPEG4VideoData();
    }

    public boolean isJPEGVideoData() {
      // JPEG means no bits set other than alarm (0x01) and new-text (0x08); any audio or MPEG-4
      // bit excludes it.
      return (flags & ~FLAG_ALARM & ~FLAG_NEW_TEXT) == 0;
    }

    public boolean isMPEG4IFrame() {
      return (flags & FLAG_MPEG4I) != 0;
    }

    public boolean isMPEG4PFrame() {
      return (flags & FLAG_MPEG4P) != 0;
    }

    public boolean isMPEG4VideoData() {
      return isMPEG4IFrame() || isMPEG4PFrame();
    }

    public boolean isAudioData() {
      return (flags & FLAG_AUDIO) != 0;
    }

    public boolean isNewTextPresent() {
      return (flags & FLAG_NEW_TEXT) != 0;
    }

    public boolean isAlarmData() {
      return (flags & FLAG_ALARM) != 0;
    }

  }

  private class VideoHeader {

    int version; //            + 0  dword
    int mode; //               + 4  dword
    int camera; //             + 8  dword
    int videoFormat; //        + 12 dword
    int sizeOfCommentData; //  + 16 dword
    int sizeOfImageData; //    + 20 dword
    int QFactor; //            + 32 dword
    int seconds; //            + 44 dword
    int msecs; //              + 48 dword
    byte[] res = new byte[4]; // + 52
    byte[] title = new byte[31]; // + 56
    byte[] alarmText = new byte[31]; // + 87
    short targetPixels; //     + 122 word
    short targetLines; //      + 124 word
    byte[] locale = new byte[30]; // + 130
    int UTCOffset; //          + 160 dword
    byte[] commentData;
    byte[] imageData;

    final static int PIC_STRUCT_MODE_AD = 1;
    final static int PIC_STRUCT_MODE_JFIF = 2;

    private void readFrom(LERandomAccessFile file, long offset) throws IOException {
      this.readFrom(file, offset, true);
    }

    public void readFrom(LERandomAccessFile file, long offset, boolean readData) throws IOException {
      file.seek(offset);
      version = file.readInt();
      if (version != VIDEO_HEADER_V1 && version != VIDEO_HEADER_V2) {
        throw new IOException("Error Reading version from index header in file '" + file.getAbsolutePath() + "'");
      }
      mode = file.readInt();
      camera = file.readInt();
      videoFormat = file.readInt();
      sizeOfCommentData = file.readInt();
      sizeOfImageData = file.readInt();
      file.readInt(); // skip width
      file.readInt(); // skip height
      QFactor = file.readInt(); // quantisation factor, steers the builtqtables method
      file.readInt(); // skip alarmHistSize
      file.readInt(); // vSeconds, skipped not used in archives
      seconds = file.readInt();
      msecs = file.readInt();
      file.readFully(res);
      file.readFully(title);
      file.readFully(alarmText);
      file.readShort(); // skip nattr
      file.readShort(); // skip nimage
      // these words are stored big-endian, so swap the bytes
      short word = file.readShort();
      // Byte-swap the word read little-endian back to its stored big-endian value, e.g. a raw read
      // of 0x2001 becomes 0x0120 (288).
      targetPixels = (short)(((word & 0x00FF) << 8) | ((word >> 8) & 0x00FF));
      word = file.readShort();
      targetLines = (short)(((word & 0x00FF) << 8) | ((word >> 8) & 0x00FF));
      file.readShort(); // nnmodpix, vsecssplat
      file.readShort(); // split, vmsecsplat
      file.readFully(locale);
      UTCOffset = file.readInt();
      file.readInt(); // hbin

      if (readData) {
        if (this.sizeOfCommentData > 0) {
          // An oversized comment is only logged, not rejected; the end-of-file check below still
          // applies.
          if (this.sizeOfCommentData > MAX_COMMENT_DATA_SIZE) {
            Logger.getLogger(getClass()).error("VIDFile: Irregular Comment Data Size: " + this.sizeOfCommentData);
          }
          if (this.sizeOfCommentData > file.length() - file.getFilePointer()) {
            throw new IOException("Comment data extends past end of file '" + file.getAbsolutePath() + "'");
          }
          commentData = new byte[this.sizeOfCommentData];
          file.readFully(commentData);
        }

        if (this.sizeOfImageData > 0) {
          // An image over 1000000 bytes is only logged; the end-of-file check below still applies.
          if (this.sizeOfImageData > 1000000) {
            Logger.getLogger(getClass()).error("VIDFile: Irregular Image Data Size: " + this.sizeOfImageData);
          }
          if (this.sizeOfImageData > file.length() - file.getFilePointer()) {
            throw new IOException("Image data extends past end of file '" + file.getAbsolutePath() + "'");
          }
          imageData = new byte[this.sizeOfImageData];
          file.readFully(imageData);
        }
      }
    }

    @Nullable
    public byte[] getJPEGData() {
      // v4 JFIF-mode frames already hold a complete JPEG and are returned unchanged.
      if (this.version == VIDEO_HEADER_V2 && this.mode == PIC_STRUCT_MODE_JFIF) {
        return imageData;
      }
      try {
        byte[] result;
        // JPEGBuffer and the cached quantisation tables are shared by all frames of this file, so
        // the whole build runs under one lock.
        synchronized (JPEGBuffer) {
          JPEGBuffer.reset();
          JPEGBuffer.write(JFIF_HEADER);
          byte[] comment = getJPEGComment();
          JPEGBuffer.write(SOC_MARKER);
          // The segment length counts its own two length bytes, e.g. a 100-byte comment gives 102
          // (0x00, 0x66).
          JPEGBuffer.write(((comment.length + 2) >> 8) & 0xFF);
          JPEGBuffer.write((comment.length + 2) & 0xFF);
          JPEGBuffer.write(comment);
          // Tables are rebuilt only when the quantisation factor changes from the previous frame.
          if (QFactor != lastQFactor) {
            buildQTables(QFactor);
            lastQFactor = QFactor;
          }
          JPEGBuffer.write(YQ_HEADER);
          JPEGBuffer.write(YQFactors);
          JPEGBuffer.write(UVQ_HEADER);
          JPEGBuffer.write(UVQFactors);
          JPEGBuffer.write(getSOF()); // build modified SOF depending on videoFormat and copy it to the output
          JPEGBuffer.write(GenericVideoHeader.HUFFMAN_HEADER);
          JPEGBuffer.write(SOS_HEADER);
          JPEGBuffer.write(imageData);
          JPEGBuffer.write(EOI_MARKER);
          result = JPEGBuffer.toByteArray();
        }
        return result;
      }
      catch (IOException ex) {
        Logger.getLogger(getClass()).error("", ex);
        return null;
      }
    }

    private byte[] getJPEGComment() {
      StringBuilder commentBuffer = new StringBuilder();

      commentBuffer.append("Version: 00.03").append('\n');
      commentBuffer.append("Number: ").append(String.valueOf(this.camera)).append('\n');
      String titleString = new String(this.title);
      // Fixed-size text fields are cut at the first NUL; a field with no NUL makes substring
      // throw.
      commentBuffer.append("Name: ").append(titleString.substring(0, titleString.indexOf((char)0))).append('\n');
      synchronized (datetime) {
        // Adds the header's seconds to the Unix epoch in the shared calendar, which is locked
        // because it is reused.
        datetime.set(1970, 0, 1, 0, 0, 0);
        datetime.add(Calendar.SECOND, this.seconds);
        commentBuffer.append("Date: ").append(dateFormatter.format(datetime.getTime())).append('\n');
        commentBuffer.append("Time: ").append(timeFormatter.format(datetime.getTime())).append('\n');
      }
      // The header msecs may exceed a second, so only the sub-second part is shown.
      commentBuffer.append("MSec: ").append(String.valueOf(this.msecs % 1000)).append('\n');
      String localeString = new String(this.locale);
      commentBuffer.append("Locale: ").append(localeString.substring(0, localeString.indexOf((char)0))).append('\n');
      commentBuffer.append("UTCoffset: ").append(String.valueOf(this.UTCOffset)).append('\n');
      String alarmTextString = new String(this.alarmText);
      alarmTextString = alarmTextString.substring(0, alarmTextString.indexOf((char)0));
      if (!alarmTextString.isEmpty()) {
        commentBuffer.append("Alarm-text: ").append(alarmTextString).append('\n');
      }
      if (this.sizeOfCommentData > 0) {
        commentBuffer.append(new String(this.commentData));
      }
      return commentBuffer.toString().getBytes();
    }

    /**
     * Builds the SOF segment for this frame's size; JPEG 4:1:1 frames get a 2x2 luma sampling factor
     */
    private byte[] getSOF() {
      // Template SOF0 segment: marker, length 17, 8-bit precision, then height and width (patched
      // below), three components; byte 11 is the luma sampling factor.
      final byte[] SOF = {-1, -64, 0, 17, 8, 1, 0, 2, -128, 3, 1, 33, 0, 2, 17, 1, 3, 17, 1};
      SOF[5] = (byte)((this.targetLines >> 8) & 0xFF);
      SOF[6] = (byte)((this.targetLines) & 0xFF);
      SOF[7] = (byte)((this.targetPixels >> 8) & 0xFF);
      SOF[8] = (byte)((this.targetPixels) & 0xFF);
      if (VideoFormat.fromInt(this.videoFormat) == VideoFormat.JPEG_411) {
        // Q4 format
        SOF[11] = 34;
      }
      return SOF;
    }

  }

  private static class AudioHeader {

    int version = 0; //        + 0  dword
    int mode = 0; //           + 4  dword
    int channel = 0; //        + 8  dword
    int offsetToData = 0; //   + 12 dword
    int sizeOfAudioData = 0;// + 16 dword
    int seconds = 0; //        + 20 dword
    int msecs = 0; //          + 24 dword
    byte[] audioData;

    private void readFrom(LERandomAccessFile file, long offset) throws IOException {
      this.readFrom(file, offset, true);
    }

    public void readFrom(LERandomAccessFile file, long offset, boolean dataRead) throws IOException {
      file.seek(offset);
      version = file.readInt();
      mode = file.readInt();
      channel = file.readInt();
      offsetToData = file.readInt();
      sizeOfAudioData = file.readInt();
      seconds = file.readInt();
      msecs = file.readInt();

      // Only the header is read when dataRead is false, which the validity checks rely on to avoid
      // large reads.
      if (dataRead && sizeOfAudioData > 0) {
        if (sizeOfAudioData > file.length() - file.getFilePointer()) {
          throw new IOException("Audio data extends past end of file '" + file.getAbsolutePath() + "'");
        }
        audioData = new byte[sizeOfAudioData];
        int pos = 0;
        switch (mode) {
          case 11:
          case 100:
          case 101:
          case 102:
          case 103:
          case 104:
          case 105:
            // These modes hold 16-bit samples; each is read little-endian and stored high byte
            // first. An odd data size leaves one byte to overflow the array.
            while (pos < audioData.length) {
              short sample = file.readShort();
              audioData[pos++] = (byte)(sample >> 8);
              audioData[pos++] = (byte)(sample & 0x00ff);
            }
            break;
          default:
            // we can read in fully
            file.readFully(audioData);
            break;
        }
      }
    }

  }

  @Override
  public void close() throws IOException {
    try {
      // The index handle stays null when no IDX file existed, and the video handle stays null
      // until load.
      if (indexFileLE != null) {
        indexFileLE.close();
      }
    }
    catch (IOException e) {
      Logger.getLogger(getClass()).error("", e);
    }
    if (videoFileLE != null) {
      videoFileLE.close();
    }
  }

  @Override
  public long length() {
    return videoFile.length();
  }

}
