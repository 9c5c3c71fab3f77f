/*
 * Keeps a list of index entries, each holding a partition file and the first and last data times
 * found in it, and presents them as one time-ordered store. Import methods append entries, reject
 * a second entry for the same file, and merge its channel bitmasks into running totals. sort()
 * must be called before the time lookups, because they binary-search the list. The inner Record
 * pairs a position in that list with a record from the partition at that position. The
 * first/last/next/previous searches walk across partitions by moving one Record, loading the
 * partition it points at and the one after it, while progress and duplicate messages go to the
 * optional replay message queue.
 */
package uk.org.minerio.io.file;

import fj.data.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import uk.org.minerio.i18n.Common;

/**
 * Creates an index of a series of {@link PartitionFile}s. The functions are very similar to those found in the partition file class.
 * The aim of this class is to provide a unified view onto multiple partition
 * files.
 */
public final class MasterIndexFile implements IMasterIndexFile
{

	private final Option<LinkedBlockingDeque<String>> replayServerMessageQueue;  // the replay server's message queue
	private final static Logger log = Logger.getLogger(MasterIndexFile.class);
	// Collection to hold the indexes for all the partition files
	private final List<MasterIndexEntry> masterIndex = new ArrayList<>();
	/**
	 * Union of the video channel bits of every accepted partition; a rejected duplicate
	 * contributes nothing.
	 */
	private long videoBitmask;
	private long audioBitmask;
	/**
	 * Assigned by the entry constructor whenever isUnload is false, before the duplicate check, so
	 * a later such import overwrites it and it stays null if none happened.
	 */
	public @Nullable PartitionFile first;

	public MasterIndexFile(Option<LinkedBlockingDeque<String>> replayServerMessageQueue)
	{
		this.replayServerMessageQueue = replayServerMessageQueue;
	}

	public boolean importVideoPartition(PartitionFile f) throws IOException
	{
		// The entry constructor loads the file to read its data times and unloads it again; it
		// either throws or marks the entry OK, so this returns true unless an IOException escapes.
		MasterIndexEntry miEntry = new MasterIndexEntry(f,true);
		boolean isIndexOK = miEntry.isIndexOk();
		if (isIndexOK) {
			addIndexEntry(miEntry,f.getVideoBitmask(),f.getAudioBitmask());
		}
		return isIndexOK;
	}

	public boolean importVideoPartition(PartitionFile f, final boolean isUnload) throws IOException
	{
		MasterIndexEntry miEntry = new MasterIndexEntry(f,isUnload);
		boolean isIndexOK = miEntry.isIndexOk();
		if (isIndexOK) {
			addIndexEntry(miEntry,f.getVideoBitmask(),f.getAudioBitmask());
		}
		return isIndexOK;
	}

	/**
	 * Takes the caller's times and bitmasks without opening the file, so this entry's OK flag
	 * stays false, and nothing here checks it.
	 */
	public void importVideoPartition(PartitionFile f,long firstDataTime,long lastDataTime,long videoBitmask, long audioBitmask) {
		addIndexEntry(new MasterIndexEntry(f,firstDataTime,lastDataTime),videoBitmask,audioBitmask);
	}

	/**
	 * Entries are appended in import order, but get, getFilesCoveringTimePeriod and the first/last
	 * time getters assume ascending first data times, so call this after importing.
	 */
	public void sort()
	{
		Collections.sort(masterIndex);
	}

	/**
	 * Returns 0 for an empty index; otherwise the first entry's start, which is the earliest only
	 * once sorted.
	 */
	public long getFirstDataTime()
	{
		if (!masterIndex.isEmpty())
		{
			MasterIndexEntry entry = masterIndex.get(0);
			return entry.firstDataTime;
		}
		return 0;
	}

	public long getLastDataTime()
	{
		if (!masterIndex.isEmpty())
		{
			MasterIndexEntry entry = masterIndex.get(masterIndex.size() - 1);
			return entry.lastDataTime;
		}
		return 0;
	}

	@Override
	public int getFirstUTCOffset() throws IOException
	{
		if (!masterIndex.isEmpty())
		{
			MasterIndexEntry entry = masterIndex.get(0);
			return entry.file.getFirstUTCOffset();
		}
		return 0;
	}

	public int getLastUTCOffset() throws IOException
	{
		if (!masterIndex.isEmpty())
		{
			MasterIndexEntry entry = masterIndex.get(masterIndex.size() - 1);
			return entry.file.getLastUTCOffset();
		}
		return 0;
	}

	@Override
	public int getNumberOfSystemCameras()
	{
		int highestCamera = 0;

		// Returns the position of the highest set bit plus one, so gaps still count: mask 0b101
		// gives 3 cameras, and 0 gives 0.
		for (int i = 63; i >= 0; i--)
		{
			if ((videoBitmask & (1L << i)) != 0)
			{
				highestCamera = i + 1;

				break;
			}
		}

		return highestCamera;
	}

	@Override
	public int getNumberOfAudioChannels()
	{
		int numberOfAudioChannels = 0;

		for (int i = 63; i >= 0; i--)
		{
			if ((audioBitmask & (1L << i)) != 0)
			{
				numberOfAudioChannels = i + 1;

				break;
			}
		}

		return numberOfAudioChannels;
	}

	@Override
	public String[] getTitles() throws FileCorruptException, IOException
	{
        // One title per camera up to the highest video bit; each getFirst call with a single-bit
        // mask opens partitions in turn until one holds video for that camera.
        int numberOfCameras = getNumberOfSystemCameras();
        String[] cameraTitles = new String[numberOfCameras];

        for (int c = 0; c < numberOfCameras; c++)
        {
            Record record = getFirst(
                  PartitionFile.DATATYPE_VIDEO,
                  1L << c);

            // Falls back to "Camera n", 1-based, when the camera has no video, no comment, or a
            // blank channel name.
            if (record != null)
            {
                VideoData data = (VideoData)getEntryData(record);

                if (data.getComment().isNone())
                {
                    cameraTitles[c] = "Camera " + (c + 1);
                }
                else
                {
                    String channelName = data.getComment().some().getChannelName();

                    if (channelName.trim().isEmpty())
                    {
                        cameraTitles[c] = "Camera " + (c + 1);
                    }
                    else
                    {
                        cameraTitles[c] = channelName;
                    }
                }
            }
            else
            {
                cameraTitles[c] = "Camera " + (c + 1);
            }
        }

        return cameraTitles;
	}

	@Override
	public long getAudioBitmask()
	{
		return audioBitmask;
	}

	@Override
	public long getVideoBitmask()
	{
		return videoBitmask;
	}

	public @Nullable Record getFirst(int dataType, long channelMask)
	{
		// A fresh Record is moved through the entries from the front, each move loading that
		// partition and its successor and unloading the previous one; the first partition with a
		// match wins. An IOException is logged at debug level and reported as null, the same as no
		// match.
		Record record = new Record();

		try
		{
			if (masterIndex.isEmpty())
			{
				return null;
			}

			for (int majorIndexPos = 0; majorIndexPos < masterIndex.size(); majorIndexPos++)
			{
				MasterIndexEntry entry = masterIndex.get(majorIndexPos);
				record.setMajorIndexPos(majorIndexPos);
				uk.org.minerio.io.file.Record minorIndex = entry.file.getFirst(dataType, channelMask);

				if (minorIndex != null)
				{
					record.setMinorIndex(minorIndex);
					return record;
				}
			}
			return null;
		}
		catch (IOException ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug(ex.getMessage());
		}
			return null;
		}
	}

	public @Nullable Record getLast(int dataType, long channelMask)
	{
		Record record = new Record();
		// Mirror of getFirst scanning from the last entry back; an empty index starts at -1, so
		// the loop is skipped and null returned.
		int majorIndexPos = masterIndex.size() - 1;

		try
		{
			for (; majorIndexPos >= 0; majorIndexPos--)
			{
				MasterIndexEntry entry = masterIndex.get(majorIndexPos);
				record.setMajorIndexPos(majorIndexPos);
				uk.org.minerio.io.file.Record minorIndex = entry.file.getLast(dataType, channelMask);

				if (minorIndex != null)
				{
					record.setMinorIndex(minorIndex);
					return record;
				}
			}
			return null;
		}
		catch (IOException ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug(ex.getMessage());
	}
			return null;
		}
	}

	public Record[] getAlarmRecords()
	{
		// Wraps each partition's alarm records in its own Record, whose positioning loads that
		// partition and the next. An IOException stops the scan but keeps what was gathered so
		// far.
		Vector<Record> result = new Vector<Record>();

		try
		{
			for (int i = 0; i < masterIndex.size(); i++)
			{
				MasterIndexEntry indexEntry = masterIndex.get(i);
				uk.org.minerio.io.file.Record[] alarmRecords = indexEntry.file.getAlarmRecords();

				for (uk.org.minerio.io.file.Record alarmRecord : alarmRecords)
				{
					Record record = new Record();
					record.setMajorIndexPos(i);
					record.setMinorIndex(alarmRecord);
					result.add(record);
				}
			}
		}
		catch (IOException ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug(ex.getMessage());
		}
		}
		return result.toArray(new Record[result.size()]);
	}

	/**
	 * Try to use the specified record. If it is not there, the next one
	 * up the time range will be used.
	 * @return The requested record, or the next record, or null if none found
	 */
	public @Nullable Record get(int dataType, long channelMask, long time)
	{
		// binarySearch calls entry.compareTo(time), which is 0 for an entry whose range holds
		// time; a miss returns -(insertion point)-1, turned back into the insertion point here.
		// Entries 10–20 and 30–40 with time 25 give -2, so position 1, the next entry starting
		// after time. A time past every entry gives the list size, and the out-of-range get that
		// follows is caught below as null.
		int majorIndexPos = Collections.binarySearch(masterIndex,time);
		Record record = new Record();

		if (majorIndexPos < 0)
		{
			majorIndexPos = 0 - majorIndexPos - 1;
		}

		try
		{
			record.setMajorIndexPos(majorIndexPos);
			// Locates time inside that partition; getNext with allowCurrent true then keeps that
			// record if it matches type and mask, or moves on to the next match, crossing
			// partitions if needed.
			uk.org.minerio.io.file.Record minorIndex = record.majorIndex.file.get(-1, -1, time);

			if (minorIndex == null)
			{
				return null;
			}
			record.setMinorIndex(minorIndex);
			return getNext(dataType, channelMask, record, true);
		}
		catch (Exception ex)
		{
			if (log.isDebugEnabled())
			{
				log.debug(ex.getMessage());
		}
			return null;
		}
	}

	/**
	 * Moves the given Record in place and returns it; when the current partition has no further
	 * match, each later partition is asked for its first match. On null the Record is left on the
	 * last partition tried. IOException is rethrown unchecked, unlike the other lookups.
	 */
	public @Nullable Record getNext(int dataType, long channelMask, Record record, boolean allowCurrent)
	{
		int majorIndexPos = record.majorIndexPos;

		try
		{
			uk.org.minerio.io.file.Record minorIndex = record.majorIndex.file.getNext(
				dataType,
				channelMask,
				record.minorIndex,
				allowCurrent);

			while (minorIndex == null)
			{
				majorIndexPos++;

				if (majorIndexPos >= masterIndex.size())
				{
					break;
				}
				record.setMajorIndexPos(majorIndexPos);
				minorIndex = record.majorIndex.file.getFirst(dataType, channelMask);
			}
			if (minorIndex != null)
			{
				record.setMinorIndex(minorIndex);
				return record;
			}
			return null;
		}
		catch (IOException ex)
		{
			Logger.getLogger(this.getClass()).error("",ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Mirror of getNext moving backwards and taking each earlier partition's last match; any
	 * exception is logged and reported as null.
	 */
	public @Nullable Record getPrevious(int dataType, long channelMask, Record record)
	{
		int majorIndexPos = record.majorIndexPos;

		try
		{
			uk.org.minerio.io.file.Record minorIndex = record.majorIndex.file.getPrevious(
				dataType,
				channelMask,
				record.minorIndex);

			while (minorIndex == null)
			{
				majorIndexPos--;

				if (majorIndexPos < 0)
				{
					break;
				}
				record.setMajorIndexPos(majorIndexPos);
				minorIndex = record.majorIndex.file.getLast(dataType, channelMask);
			}
			if (minorIndex != null)
			{
				record.setMinorIndex(minorIndex);
				return record;
			}
			return null;
		}
		catch (Exception ex)
		{
			Logger.getLogger(this.getClass()).error("",ex);
			return null;
		}
	}

	public PartitionFile[] getFiles()
	{
		// Bounds of 0 and Long.MAX_VALUE take the clamping or matching branches at both ends, so
		// every entry is returned in list order.
		return getFilesCoveringTimePeriod(0, Long.MAX_VALUE);
	}

	public PartitionFile[] getFilesCoveringTimePeriod(long firstTime, long lastTime)
	{
		int firstIndexPos;
		int lastIndexPos;
		// Reversed bounds are swapped rather than rejected.
		if (firstTime > lastTime)
		{
			long t = lastTime;
			lastTime = firstTime;
			firstTime = t;
		}
		if (masterIndex.isEmpty())
		{
			return new PartitionFile[0];
		}
		if (firstTime < masterIndex.get(0).firstDataTime)
		{
			firstIndexPos = 0;
		}
		else
		{
			firstIndexPos = Collections.binarySearch(masterIndex,firstTime);

			if (firstIndexPos < 0)
			{
				// Turns a miss into the insertion point minus one, the last entry starting before
				// the time: entries 10–20 and 30–40 with time 25 give -2, so entry 0. This can be
				// -1, which is handled below.
				firstIndexPos = -firstIndexPos - 2;
			}
		}
		if (lastTime > masterIndex.get(masterIndex.size() - 1).lastDataTime)
		{
			lastIndexPos = masterIndex.size() - 1;
		}
		else
		{
			lastIndexPos = Collections.binarySearch(masterIndex,lastTime);
			if (lastIndexPos < 0)
			{
				lastIndexPos = -lastIndexPos - 2;
			}
		}
		PartitionFile[] files;
		// Both ends negative gives an empty array and a loop that does not run; a negative start
		// alone is raised to 0.
		if ((firstIndexPos < 0) && (lastIndexPos < 0))
		{
			firstIndexPos = 0;
			files = new PartitionFile[0];
		}
		else
		{
			if (firstIndexPos < 0)
			{
				firstIndexPos = 0;
		}
			files = new PartitionFile[lastIndexPos - firstIndexPos + 1];
		}
		for (int i = firstIndexPos; i <= lastIndexPos; i++)
		{
			MasterIndexEntry entry = masterIndex.get(i);
			files[i - firstIndexPos] = entry.file;
		}
		return files;
	}

	public Data getEntryData(Record record) throws FileCorruptException, IOException
	{
		// Record positions index this list directly, so sorting after Records exist makes them
		// point at other partitions.
		MasterIndexEntry majorIndex = masterIndex.get(record.majorIndexPos);
		return majorIndex.file.getEntryData(record.minorIndex);
	}

	public boolean isEmpty()
	{
		return masterIndex.isEmpty();
	}

	private void addIndexEntry(MasterIndexEntry entry, long videoBitmask, long audioBitmask)
    {
        // contains relies on MasterIndexEntry.equals, so any entry for an already indexed file
        // counts as a duplicate whatever its times, and only a message is posted.
        if (masterIndex.contains(entry))
        {
			// Iterating the Option runs the body once if a queue is present and not at all
			// otherwise.
			for (LinkedBlockingDeque<String> queue : replayServerMessageQueue)
			{
				queue.add("Attempted to add duplicate index");
			}
        }
        else
            {
            masterIndex.add(entry);
            this.videoBitmask |= videoBitmask;
            this.audioBitmask |= audioBitmask;
			for (LinkedBlockingDeque<String> queue : replayServerMessageQueue)
			{
				queue.add(Common.SUCCESSFULLY_IMPORTED_VIDEO_PARTITION_FILE + ' ' + entry.file.getAbsolutePath());
			}
            }
        }

	public final class Record implements Cloneable
	{

		private static final String ERROR_IO_EXCEPTION_WHILST_CLONING =
			"IOException thrown whilst cloning index record";
		private int majorIndexPos;
		private MasterIndexEntry majorIndex;
		private uk.org.minerio.io.file.Record minorIndex;

		@Override
		public Object clone()
		{
			// The copy positions itself, which loads its partition and the next one, and shares
			// the same partition record; an IOException yields null.
			Record retObject = new Record();
			try
			{
				retObject.setMajorIndexPos(majorIndexPos);
				retObject.minorIndex = minorIndex;
			}
			catch (IOException ex)
			{
				log.error(ERROR_IO_EXCEPTION_WHILST_CLONING,ex);
				retObject = null;
			}
			return retObject;
		}

		/**
		 * Moving to a new position unloads the previous partition, loads the new one unless it was
		 * loaded ahead of time as the next one, and loads the next one ahead of time. On the first
		 * call the current partition is loaded. Index must be in range, or
		 * masterIndex.get throws.
		 */
		private void setMajorIndexPos(int majorIndexPos) throws IOException
		{
			int previousPos = this.majorIndexPos;
			this.majorIndexPos = majorIndexPos;
			if (majorIndex != null)
			{
				PartitionFile oldFile = majorIndex.file;
				oldFile.unload();
				majorIndex = masterIndex.get(majorIndexPos);
				// Moving forward by one skips the load because the previous move preloaded this
				// file as the next one: 2 to 3 skips it, while 3 back to 2 loads file 2 again.
				if (majorIndexPos != previousPos + 1)
				{
					majorIndex.file.load();
				}
			}
			else
			{
				majorIndex = masterIndex.get(majorIndexPos);
				if (majorIndex != null)
				{
				majorIndex.file.load();
			}
			}
			if (majorIndexPos + 1 < masterIndex.size())
			{
				MasterIndexEntry next = masterIndex.get(majorIndexPos + 1);
				if (next != null)
				{
					PartitionFile nextFile = next.file;
					nextFile.load();
				}
	}
		}

		private void setMinorIndex(uk.org.minerio.io.file.Record minorIndex)
		{
			this.minorIndex = minorIndex;
		}

		/**
		 * These accessors read the partition record, so calling them before one is set throws
		 * NullPointerException.
		 */
		public long getTimestamp()
		{
			return minorIndex.getTimestamp();
		}

		public int getDataType()
		{
			return minorIndex.getDataType();
		}

		public int getChannel()
		{
			return minorIndex.getChannel();
		}

		public int getRecordMode()
		{
			return minorIndex.getRecordMode();
		}

		public int getPreTriggerMode()
		{
			return minorIndex.getPreTriggerMode();
		}

		public String getAbsolutePath()
		{
			return majorIndex.file.getAbsolutePath();
		}

		@Override
		protected void finalize() throws Throwable
		{
			// When the Record is garbage-collected, the partition it last pointed at is unloaded.
			super.finalize();
			if (majorIndex != null)
			{
				majorIndex.file.unload();
			}
		}
	}

	// holder for details of index for a single partition file
	private final class MasterIndexEntry implements Comparable<Object>
	{

		PartitionFile file;
		long firstDataTime;
		long lastDataTime;
		boolean mIndexEntryOk;

		/**
		 * Loads the file to read its time range; with isUnload false the file stays loaded and
		 * becomes the outer first field. The OK flag is set only after both reads succeed.
		 */
		MasterIndexEntry(PartitionFile f, boolean isUnload) throws IOException
		{
			file = f;
			file.load();
			firstDataTime = file.getFirstDataTime();
			lastDataTime = file.getLastDataTime();
			if (isUnload)
			{
				file.unload();
	} else
			{
				first = file;
		}
			mIndexEntryOk = true;
		}

		MasterIndexEntry(PartitionFile f, long firstDataTime, long lastDataTime)
		{
			file = f;
			this.firstDataTime = firstDataTime;
			this.lastDataTime = lastDataTime;
		}

		boolean isIndexOk()
		{
			return mIndexEntryOk;
	}

		@Override
		public int compareTo(Object object)
		{
			long comparedTime;

			if (object instanceof MasterIndexEntry)
			{
				MasterIndexEntry entry = (MasterIndexEntry)object;
				comparedTime = entry.firstDataTime;
			}
			else if (object instanceof Long)
			{
				comparedTime = (Long)object;
			}
			else
			{
				throw new ClassCastException();
			}
			// Against a time t this returns 1 when t is before the range, -1 when after, and 0
			// when inside: a range of 10–20 gives 1 for 5, -1 for 25 and 0 for 15. Against another
			// entry, that entry's start plays t, so overlapping entries compare equal.
			return ((comparedTime < firstDataTime)
				? 1
				: ((lastDataTime < comparedTime)
				? -1
				: 0));
		}

		@Override
		public boolean equals(Object obj)
		{
			boolean equals = false;
			if (obj != null && obj instanceof MasterIndexEntry)
			{
				MasterIndexEntry other = (MasterIndexEntry)obj;
				// Equality depends on the file alone, not on the stored times.
				equals = file.equals(other.file);
	}
			return equals;
		}
	}

	public void closeAll()
	{
		// Closes each non-null file, logging failures and carrying on; the entries stay in the
		// index.
		for (MasterIndexEntry i : masterIndex)
		{
			if (i.file != null)
			{
				try
				{
					i.file.close();
	}
				catch (IOException e)
				{
					Logger.getLogger(this.getClass()).error("",e);
				}
			}
		}
	}

}
