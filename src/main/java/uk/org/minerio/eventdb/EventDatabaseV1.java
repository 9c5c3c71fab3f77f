/*
 * Reads a memory-mapped event file laid out as a ring of fixed 92-byte records behind a header
 * slot, and answers time-based queries over it. The constructor maps the file, checks the header
 * marker and reads the record count and the position of the newest record; every later read goes
 * through that shared read-only buffer. Records are addressed by 1-based slot position, the oldest
 * sitting in the slot after the newest, and walks wrap between the last slot and slot 1. QueryV1
 * finds its starting record with a binary search that allows for this wrap, then steps with
 * getRecordAfter or getRecordBefore, filtering each record, until the time range, the result limit
 * or the end of the ring is reached. RecordV1 decodes one record's fields straight from the buffer
 * at its offset.
 */
package uk.org.minerio.eventdb;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import uk.org.minerio.eventdb.QueryParameters.SearchDirection;

class EventDatabaseV1 extends EventDatabase
{
	@Override
	public Query createQuery( QueryParameters parameters )
	{
		// The query is an inner class, so it reads records through this database instance's
		// methods each time it runs.
		return new QueryV1( parameters );
	}

	@Override
	public EventDatabase.Record getEarliestRecord()
	{
		return getRecordAtPosition( getEarliestRecordPosition() );
	}

	@Override
	public EventDatabase.Record getLatestRecord()
	{
		return getRecordAtPosition( getLatestRecordPosition() );
	}

	/**
	 * Returns the next newer record, wrapping from the last slot to slot 1, or null when the given
	 * record is the newest. With 5 slots and the newest at slot 2, the record after slot 5 is slot
	 * 1 and the record after slot 2 is null. Only a RecordV1 made by this same database is
	 * accepted; any other record throws.
	 */
	@Override
	public EventDatabase.Record getRecordAfter( EventDatabase.Record record )
	{
		if ( record == null )
		{
			throw new NullPointerException( "record == null" );
		}

		if ( record instanceof RecordV1 )
		{
			RecordV1 eventRecord = (RecordV1) record;

			if ( eventRecord.getDatabase() == this )
			{
				EventDatabase.Record result = null;
				// A RecordV1 id is its offset divided by RECORD_SIZE, which is its 1-based slot
				// position.
				int position = (int) record.getId();

				if ( position != getLatestRecordPosition() )
				{
					if ( position >= getNumberOfRecords() )
					{
						position = 1;
					}
					else
					{
						++position;
					}

					result = getRecordAtPosition( position );
				}

				return result;
			}
			else
			{
				throw new IllegalArgumentException( "eventRecord.getDatabase() != EventDatabaseV1.this" );
			}
		}
		else
		{
			throw new IllegalArgumentException( "( record instanceof EventRecord ) == false" );
		}
	}

	/**
	 * Mirror of getRecordAfter: steps to the next older record, wrapping from slot 1 to the last
	 * slot, and returns null once the given record is the oldest. With 5 slots and the newest at
	 * slot 2, the oldest is slot 3, so the record before slot 1 is slot 5 and the record before
	 * slot 3 is null.
	 */
	@Override
	public EventDatabase.Record getRecordBefore( EventDatabase.Record record )
	{
		if ( record == null )
		{
			throw new NullPointerException( "record == null" );
		}

		if ( record instanceof RecordV1 )
		{
			RecordV1 eventRecord = (RecordV1) record;

			if ( eventRecord.getDatabase() == this )
			{
				EventDatabase.Record result = null;
				int position = (int) record.getId();

				if ( position != getEarliestRecordPosition() )
				{
					if ( position > 1 )
					{
						--position;
					}
					else
					{
						position = getNumberOfRecords();
					}

					result = getRecordAtPosition( position );
				}

				return result;
			}
			else
			{
				throw new IllegalArgumentException( "eventRecord.getDatabase() != EventDatabaseV1.this" );
			}
		}
		else
		{
			throw new IllegalArgumentException( "( record instanceof EventRecord ) == false" );
		}
	}

	/**
	 * Accepts only a stream with at least one record size of bytes available, enough for the
	 * header slot. The whole file is mapped read-only; the header holds the record count as an int
	 * at byte 0, the newest record's position at byte 8 and the five-byte marker INDEX at byte 12,
	 * and any other marker is refused.
	 */
	EventDatabaseV1( FileInputStream stream ) throws IOException
	{
		if ( stream.available() >= RECORD_SIZE )
		{
			FileChannel channel = stream.getChannel();
			ByteBuffer buffer = channel.map( MapMode.READ_ONLY, 0, channel.size() );
			String indexString = Utilities.getString( buffer, 12, 5 );
			int numberOfRecords = buffer.getInt( 0 );

			if ( indexString.equals( "INDEX" ) )
			{
				setBuffer( buffer );
				// setLatestRecordPosition throws for a value of 0 or less, so a header naming no
				// newest record fails construction here.
				setLatestRecordPosition( buffer.getInt( 8 ) );
				// The count is not compared with the mapped size here; a slot lying past the end
				// of the buffer is refused later by the RecordV1 constructor's bounds check.
				setNumberOfRecords( numberOfRecords );
			}
			else
			{
				throw new IllegalArgumentException( "Supplied FileInputStream is not a version 1 event database file" );
			}
		}
		else
		{
			throw new IllegalArgumentException( "Supplied FileInputStream is not a version 1 event database file" );
		}
	}

	/**
	 * Slot positions run from 1 to the record count, and slot n starts at byte n * RECORD_SIZE, so
	 * slot 1 starts at byte 92, just after the header, and slot 3 at byte 276. Each call builds a
	 * new RecordV1 view over the shared buffer.
	 */
	EventDatabase.Record getRecordAtPosition( int position )
	{
		if ( position > 0 )
		{
			if ( position <= getNumberOfRecords() )
			{
				return new RecordV1( this, getBuffer(), position * RECORD_SIZE );
			}
			else
			{
				throw new IllegalArgumentException( " position > ( getNumberOfRecords() + 1 ) i.e. " + position + " > " + getNumberOfRecords() );
			}
		}
		else
		{
			throw new IllegalArgumentException( "position <= 0 i.e. " + position + " <= 0" );
		}
	}

	/**
	 * Bytes per record; bytes 0 to 91 hold the header, so slot 0 is never a record.
	 */
	static final int RECORD_SIZE = 92;
	private ByteBuffer _buffer;
	/**
	 * 1-based slot of the newest record; the oldest is the slot after it, as
	 * getEarliestRecordPosition works out.
	 */
	private int _latestRecordPosition;
	private int _numberOfRecords;

	/**
	 * Query bound to the enclosing database; execute runs call and turns any exception into an
	 * empty list.
	 */
	private class QueryV1 implements Query, Callable< List< Record > >
	{
		/**
		 * Fixes the start and stop times, finds the first record at or beyond the start in the
		 * search direction, then walks record by record. Records failing the filters are stepped
		 * over but not counted, so only passing records count toward the maximum.
		 */
		@Override
		public List< Record > call() throws Exception
		{
			List< Record > results = null;
			long startTime = getAdjustedStartTime();
			long stopTime = getAdjustedStopTime( startTime );

			if ( getParameters().getSearchDirection() == SearchDirection.BACKWARDS )
			{
				Record record = findFirstMatch( startTime, SearchDirection.BACKWARDS );

				results = new LinkedList< Record >();

				// The walk ends at the first record older than the stop time, at the maximum
				// number of results, or when getRecordBefore has passed the oldest record and
				// returned null.
				while ( ( record != null ) && ( record.getJulianTimeInSeconds() >= stopTime ) && ( results.size() < getParameters().getMaximumNumberOfResults() ) )
				{
					if ( recordPassesFilters( record ) )
					{
						// Inserting at the front keeps the list in ascending time order even
						// though the walk runs backwards.
						results.add( 0, record );
					}

					record = getRecordBefore( record );
				}

				results = Collections.unmodifiableList( results );
			}
			else
			{
				Record record = findFirstMatch( startTime, SearchDirection.FORWARDS );

				results = new LinkedList< Record >();

				// Same as the backwards loop, but it ends at the first record newer than the stop
				// time or once the newest record has been passed.
				while ( ( record != null ) && ( record.getJulianTimeInSeconds() <= stopTime ) && ( results.size() < getParameters().getMaximumNumberOfResults() ) )
				{
					if ( recordPassesFilters( record ) )
					{
						results.add( record );
					}

					record = getRecordAfter( record );
				}
			}

			return results;
		}

		@Override
		public synchronized List< Record > execute()
		{
			List< Record > results;

			try
			{
				results = call();
			}
			catch ( Exception e )
			{
				results = new LinkedList< Record >();
			}

			return results;
		}

		@Override
		public QueryParameters getParameters()
		{
			return _parameters;
		}

		private QueryV1( QueryParameters parameters )
		{
			if ( parameters != null )
			{
				setParameters( parameters );
			}
			else
			{
				throw new NullPointerException( "parameters == null" );
			}
		}

		/**
		 * Returns the record the walk starts from: for FORWARDS the earliest record with a time at
		 * or after startTime, for BACKWARDS the latest record with a time at or before it, or null
		 * when no record lies on that side.
		 */
		private Record findFirstMatch( long startTime, SearchDirection searchDirection )
		{
			Record firstMatch = null;
			boolean startTimeOutOfBounds = false;

			// Starts outside the stored time span need no search: BACKWARDS from at or past the
			// newest time begins at the newest record, FORWARDS from at or before the oldest time
			// begins at the oldest, and a start beyond the far end leaves null.
			if ( searchDirection == SearchDirection.BACKWARDS )
			{
				if ( startTime >= getLatestRecord().getJulianTimeInSeconds() )
				{
					startTimeOutOfBounds = true;
					firstMatch = getLatestRecord();
				}
				else if ( startTime < getEarliestRecord().getJulianTimeInSeconds() )
				{
					startTimeOutOfBounds = true;
				}
			}
			else
			{
				if ( startTime <= getEarliestRecord().getJulianTimeInSeconds() )
				{
					startTimeOutOfBounds = true;
					firstMatch = getEarliestRecord();
				}
				else if ( startTime > getLatestRecord().getJulianTimeInSeconds() )
				{
					startTimeOutOfBounds = true;
				}
			}

			if ( startTimeOutOfBounds == false )
			{
				int position = -1;
				int start;
				int end;

				// The ring is sorted in two runs, slot 1 up to the newest slot and the oldest slot
				// up to the last; a start no earlier than slot 1's time must lie in the first run,
				// otherwise in the second, and end is exclusive in both. With 5 slots holding
				// times 60, 70, 30, 40, 50 and the newest at slot 2, a start of 45 searches slots
				// 3 to 5.
				if ( startTime >= getRecordAtPosition( 1 ).getJulianTimeInSeconds() )
				{
					start = 1;
					end = getLatestRecordPosition();
				}
				else
				{
					start = getEarliestRecordPosition();
					end = getNumberOfRecords() + 1;
				}

				// Perform a binary search on the events present in the database and extract the first match.

				while ( start < end && position < 0 )
				{
					int middle = ( start + end ) / 2;
					Record matchingRecord = getRecordAtPosition( middle );

					if ( startTime < matchingRecord.getJulianTimeInSeconds() )
					{
						end = middle;
					}
					else if ( startTime > matchingRecord.getJulianTimeInSeconds() )
					{
						start = middle + 1;
					}
					else
					{
						// Found a matching position.
						position = middle;
						// No need to check any further as we have found 1 entry which matches the supplied time!
					}
				}

				// Without an exact hit, start is the first slot whose time exceeds startTime.
				// FORWARDS begins there, wrapping to slot 1 when start has run past the last slot;
				// BACKWARDS begins one slot earlier, at the last time below startTime. In the
				// example start ends at 5 (slot 4 holds 40, slot 5 holds 50), so FORWARDS begins
				// at 50 and BACKWARDS at 40.
				if ( position < 0 )
				{
					if ( searchDirection == SearchDirection.FORWARDS )
					{
						position = ( start > getNumberOfRecords() ) ? 1 : start;
					}
					else
					{
						position = start - 1;
					}
				}

				firstMatch = getRecordAtPosition( position );

				// Might be possible to have multiple items present with the supplied timestamp.
				// However, the binary search will only find one of them (by luck).

				if ( firstMatch.getJulianTimeInSeconds() == startTime )
				{
					// Check either side to find the first event with this timestamp.

					if ( searchDirection == SearchDirection.FORWARDS )
					{
						// Steps to lower slots, stopping at slot 1, and keeps the lowest slot
						// still holding startTime as the first record of the walk.
						while ( --position > 0 && getRecordAtPosition( position ).getJulianTimeInSeconds() == startTime )
						{
							firstMatch = getRecordAtPosition( position );
						}
					}
					else
					{
						// Steps to higher slots, stopping at the last slot, so a BACKWARDS walk
						// begins at the highest slot holding this time.
						while ( ++position <= getNumberOfRecords() && getRecordAtPosition( position ).getJulianTimeInSeconds() == startTime )
						{
							firstMatch = getRecordAtPosition( position );
						}
					}
				}
			}

			return firstMatch;
		}

		/**
		 * A negative start time, as the builder default of -1 gives, means begin at the newest
		 * record for BACKWARDS or the oldest for FORWARDS.
		 */
		private long getAdjustedStartTime()
		{
			long startTime = getParameters().getJulianStartTimeInSeconds();

			if ( startTime < 0 )
			{
				if ( getParameters().getSearchDirection() == SearchDirection.BACKWARDS )
				{
					startTime = getLatestRecord().getJulianTimeInSeconds();
				}
				else
				{
					startTime = getEarliestRecord().getJulianTimeInSeconds();
				}
			}

			return startTime;
		}

		/**
		 * A positive range bounds the walk to range seconds beyond the start in the search
		 * direction; a range of zero leaves it open, up to Integer.MAX_VALUE going forwards or
		 * down to 0 going backwards. For example, BACKWARDS from 1000 with a range of 60 stops
		 * before any record older than 940.
		 */
		private long getAdjustedStopTime( long startTime )
		{
			long stopTime;
			int range = getParameters().getRangeInSeconds();

			if ( getParameters().getSearchDirection() == SearchDirection.FORWARDS )
			{
				if ( range > 0 )
				{
					stopTime = startTime + range;
				}
				else
				{
					stopTime = Integer.MAX_VALUE;
				}
			}
			else
			{
				if ( range > 0 )
				{
					stopTime = startTime - range;
				}
				else
				{
					stopTime = 0;
				}
			}

			return stopTime;
		}

		/**
		 * Each non-zero mask is a separate test that must pass, so the tests combine as AND, and a
		 * zero mask leaves its test out. The system and GPS masks only select their event type;
		 * their bit values are not compared with anything.
		 */
		private boolean recordPassesFilters( Record record )
		{
			boolean passesFilters = true;
			long cameraBitmask = getParameters().getCameraBitmask();
			long vmdBitmask = getParameters().getVMDBitmask();

			//====================
			// If the camera bitmask is non-zero, apply camera-based filtering.
			//====================
			if ( cameraBitmask != 0 )
			{
				long bit = 0;

				// Camera n maps to bit n-1, so a mask of 5 passes cameras 1 and 3; camera 0 keeps
				// bit 0, which no mask matches, so records without a camera fail whenever a camera
				// mask is set.
				if ( record.getCameraNumber() > 0 )
				{
					bit = ( 1L << ( record.getCameraNumber() - 1 ) );
				}

				// E.g. cameraBitmask = 3
				// Mask out just the first two cameras (0x00 00 00 00 00 00 00 03)

				if ( ( cameraBitmask & bit ) == 0 )
				{
					passesFilters = false;
				}
			}

			// A non-zero VMD mask rejects every non-VMD event and passes a VMD event only when its
			// camera's bit, numbered as for the camera mask, is set.
			if ( vmdBitmask != 0 )
			{
				if ( record.getEventType() == EventType.VMD )
				{
					long bit = ( 1L << ( record.getCameraNumber() - 1 ) );

					if ( ( vmdBitmask & bit ) == 0 )
					{
						passesFilters = false;
					}
				}
				else
				{
					passesFilters = false;
				}
			}

			//====================
			// If any of the type-specific bitmasks are non-zero, filter the events.
			//====================

			if ( getParameters().getSystemBitmask() != 0 )
			{
				if ( record.getEventType() != EventType.SYSTEM )
				{
					passesFilters = false;
				}
			}

			if ( getParameters().getGPSBitmask() != 0 )
			{
				if ( record.getEventType() != EventType.GPS )
				{
					passesFilters = false;
				}
			}

			//====================
			// All other filters are 'pass alls'.
			//====================

			return passesFilters;
		}

		private void setParameters( QueryParameters parameters )
		{
			_parameters = parameters;
		}

		private QueryParameters _parameters;
	}

	/**
	 * Read-only view of one 92-byte record at a fixed offset in the shared buffer. Unsigned 32-bit
	 * fields sit at byte 0 (time), 8 (camera), 72 (type), 76 (duration), 80 (pre-alarm) and 88
	 * (archive time); byte 4 holds a signed UTC offset, byte 12 a 32-byte title and byte 44 a
	 * 24-byte file name. Only the two strings are cached; the other getters read the buffer on
	 * each call.
	 */
	private static class RecordV1 implements EventDatabase.Record
	{
		@Override
		public long getArchiveTimestampInJulianSeconds()
		{
			return Utilities.getUnsignedInt( getBuffer(), getOffset() + 88 );
		}

		@Override
		public long getCameraNumber()
		{
			return Utilities.getUnsignedInt( getBuffer(), getOffset() + 8 ); 
		}

		@Override
		public long getDurationInSeconds()
		{
			return Utilities.getUnsignedInt( getBuffer(), getOffset() + 76 );
		}

		@Override
		public String getFileName()
		{
			// Decoded on first use and kept; the second check under the lock means only one thread
			// decodes it.
			if ( _fileName == null )
			{
				synchronized ( this )
				{
					if ( _fileName == null )
					{
						_fileName = Utilities.getString( getBuffer(), getOffset() + 44, 24 );
					}
				}
			}

			return _fileName;
		}

		@Override
		public EventType getEventType()
		{
			// Each known type is a single-bit code; any other value, including a combination such
			// as 3, maps to UNKNOWN.
			long type = Utilities.getUnsignedInt( getBuffer(), getOffset() + 72 );
			EventType eventType;

			if ( type == EVENT_TYPE_ZONE )
			{
				eventType = EventType.ZONE;
			}
			else if ( type == EVENT_TYPE_VMD )
			{
				eventType = EventType.VMD;
			}
			else if ( type == EVENT_TYPE_GPS )
			{
				eventType = EventType.GPS;
			}
			else if ( type == EVENT_TYPE_SYSTEM )
			{
				eventType = EventType.SYSTEM;
			}
			else
			{
				eventType = EventType.UNKNOWN;
			}

			return eventType;
		}

		@Override
		public long getId()
		{
			// getRecordAtPosition always passes a whole multiple of RECORD_SIZE, so this gives
			// back the 1-based slot position that getRecordAfter and getRecordBefore step from.
			return ( getOffset() / EventDatabaseV1.RECORD_SIZE );
		}

		@Override
		public long getJulianTimeInSeconds()
		{
			return Utilities.getUnsignedInt( getBuffer(), getOffset() );
		}

		@Override
		public long getPreAlarmDurationInSeconds()
		{
			return Utilities.getUnsignedInt( getBuffer(), getOffset() + 80 );
		}

		@Override
		public String getTitle()
		{
			if ( _title == null )
			{
				synchronized ( this )
				{
					if ( _title == null )
					{
						_title = Utilities.getString( getBuffer(), getOffset() + 12, 32 );
					}
				}
			}

			return _title;
		}

		@Override
		public int getUTCOffsetInSeconds()
		{
			// Read as a signed int, unlike the other numeric fields, so the offset can be
			// negative.
			return getBuffer().getInt( getOffset() + 4 );
		}

		@Override
		public boolean isVideoAvailable()
		{
			// Camera number 0 marks a record with no video.
			return getCameraNumber() > 0;
		}

		/**
		 * Checks that the buffer can hold a full record starting at offset, so a slot past the end
		 * of the file fails here.
		 */
		private RecordV1( EventDatabaseV1 database, ByteBuffer buffer, int offset )
		{
			if ( database != null )
			{
				if ( buffer != null )
				{
					if ( buffer.capacity() >= RECORD_SIZE )
					{
						if ( offset >= 0 )
						{
							if ( ( offset + RECORD_SIZE ) <= buffer.capacity() )
							{
								setDatabase( database );
								setBuffer( buffer );
								setOffset( offset );
							}
							else
							{
								throw new IllegalArgumentException( "( offset + RECORD_SIZE ) > buffer.capacity() i.e. ( " + offset + " + " + RECORD_SIZE + ") > " + buffer.capacity() );
							}
						}
						else
						{
							throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
						}
					}
					else
					{
						throw new IllegalArgumentException( "buffer.capacity() < RECORD_SIZE i.e. " + buffer.capacity() + " < " + RECORD_SIZE );
					}
				}
				else
				{
					throw new NullPointerException( "buffer == null" );
				}
			}
			else
			{
				throw new NullPointerException( "database == null" );
			}
		}

		private ByteBuffer getBuffer()
		{
			return _buffer;
		}

		private EventDatabaseV1 getDatabase()
		{
			return _database;
		}

		private int getOffset()
		{
			return _offset;
		}

		private void setBuffer( ByteBuffer buffer )
		{
			_buffer = buffer;
		}

		private void setDatabase( EventDatabaseV1 database )
		{
			_database = database;
		}

		private void setOffset( int offset )
		{
			_offset = offset;
		}

		private static final long EVENT_TYPE_ZONE = 0x01;
		private static final long EVENT_TYPE_VMD = 0x02;
		private static final long EVENT_TYPE_GPS = 0x04;
		private static final long EVENT_TYPE_SYSTEM = 0x08;

		private ByteBuffer _buffer;
		private EventDatabaseV1 _database;
		private String _fileName;
		private int _offset;
		private String _title;
	}

	private ByteBuffer getBuffer()
	{
		return _buffer;
	}

	/**
	 * The oldest record sits in the slot after the newest, wrapping to slot 1 when the newest is
	 * in the last slot. With 5 slots and the newest at slot 2, the oldest is slot 3.
	 */
	private int getEarliestRecordPosition()
	{
		int earliestRecordPosition;

		if ( getLatestRecordPosition() == getNumberOfRecords() )
		{
			earliestRecordPosition = 1;
		}
		else
		{
			earliestRecordPosition = getLatestRecordPosition() + 1;
		}

		return earliestRecordPosition;
	}

	private int getLatestRecordPosition()
	{
		return _latestRecordPosition;
	}

	private int getNumberOfRecords()
	{
		return _numberOfRecords;
	}

	private void setBuffer( ByteBuffer buffer )
	{
		_buffer = buffer;
	}

	private void setLatestRecordPosition( int position )
	{
		if ( position > 0 )
		{
			_latestRecordPosition = position;
		}
		else
		{
			throw new IllegalArgumentException( "position <= 0 i.e. " + position + " <= 0" );
		}
	}

	private void setNumberOfRecords( int records )
	{
		_numberOfRecords = records;
	}
}
