/*
 * Opens a version 2 event database file by mapping it read-only into memory, and answers
 * time-ordered navigation and search requests over its fixed 128-byte records. The constructor
 * finds the byte order from the leading magic number, parses the primary and secondary headers at
 * byte offsets 0 and 0x80, and then splits the circular record area into one to three chunks. Each
 * chunk is a run of consecutive record positions that is treated as ordered by time and by id.
 * EventRecord objects are views that read their fields from the shared mapped buffer at position *
 * 0x80 on each call. Stepping to the next or previous record finds the record's chunk by a binary
 * search on id. A SearchTask finds its starting record by a binary search on time, then walks
 * neighbouring records and applies the filters from the QueryParameters.
 */
package uk.org.minerio.eventdb;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An instance of this class represents an opened version 2 event database file.<br>
 * The attributes of the V2 implementation are immutable as the data is static and cannot be changed once the object has been created.
 */
final class EventDatabaseV2 extends EventDatabase
    {
        /**
         * Instances of this class represent a version 2 implementation Query.<br>
         * @see EventDatabase.Query
         */
        private class QueryV2 implements Query
            {
                /**
                 * @return A list containing the results of this Query, or an empty list if the search failed.
                 */
                public synchronized List<EventDatabase.Record> execute()
                    {
                        // Every path below assigns results before the return, so the null start
                        // value never reaches the caller.
                        List<EventDatabase.Record> results = null;

                        try
                            {
                                // A new SearchTask is built on each call, so no search state
                                // carries over between executions. Because execute is synchronized
                                // on this QueryV2, two threads running the same query take turns.
                                results = ( new SearchTask( getParameters() ) ).call();
                            }
                        catch ( Exception e )
                            {
                                // Any exception from the search is turned into an empty,
                                // modifiable list, so callers see no results rather than an error.
                                // This includes an IllegalArgumentException raised by a record
                                // lookup.
                                results = new LinkedList<EventDatabase.Record>();
                            }

                        return results;
                    }

                /**
                 * @return The QueryParameters instance that specified the attributes of this Query.
                 */
                public QueryParameters getParameters()
                    {
                        // Assigned once by the constructor and never reassigned, so it is never
                        // null once the query exists.
                        return _parameters;
                    }

                /**
                 * Creates a new Query with all of its attributes as defined by the supplied QueryParameters.
                 * @param parameters the QueryParameters object specifying the attributes the new Query.
                 * @throws NullPointerException if parameters is null.
                 */
                private QueryV2( QueryParameters parameters )
                    {
                        // Repeats the null check made in createQuery, so a QueryV2 can never hold
                        // null parameters, whichever code constructs it.
                        if ( parameters == null )
                            {
                                throw new NullPointerException( "parameters == null" );
                            }

                        setParameters( parameters );
                    }

                /**
                 * The QueryParameters instance that specified the attributes of this Query.
                 */
                private QueryParameters _parameters;

                /**
                 * Gives this Query all of the attributes defined by the specified QueryParameters.
                 * @param parameters the QueryParameters object that will specify the attributes of this Query.
                 */
                private void setParameters( QueryParameters parameters )
                    {
                        _parameters = parameters;
                    }
            }

        /***********************************************************************
         ** Predefined Constant(s) 
         **********************************************************************/

        /**
         * The size of a version 2 primary or secondary header record and a version 2 event record.
         */
        static final int RECORD_SIZE = 0x80;

        /***********************************************************************
         ** Predefined Variable(s) (static) 
         **********************************************************************/

        /**
         * First Magic Number to identify version 2 Big Endian databases (DBF00001).
         */
        private static final long MAGIC_NUMBER_1 = 0xDBF00001L;

        /**
         * First Magic Number to identify version 2 Little Endian databases (0100F0DB).
         */
        private static final long MAGIC_NUMBER_1_LITTLE_ENDIAN = 0x0100F0DBL;

        /**
         * Second Magic Number to identify version 2 databases (DBF00002).
         */
        private static final long MAGIC_NUMBER_2 = 0xDBF00002L;

        /***********************************************************************
         ** Overridden Method(s) (public) 
         **********************************************************************/

        /**
         * @param parameters a QueryParameters object specifying the requirements for the new Query.
         * @return A new Query created with attributes as specified by parameters.
         * @throws NullPointerException if parameters is null.
         */
        public Query createQuery( QueryParameters parameters )
            {
                // The null check happens here, when the query is created, rather than later when
                // it is executed.
                if ( parameters == null )
                    {
                        throw new NullPointerException( "parameters == null" );
                    }

                // No search work happens here. The QueryParameters getters are read only when
                // execute runs the SearchTask.
                return new QueryV2( parameters );
            }

        /**
         * @return The Record with the lowest (earliest) timestamp.
         */
        public EventDatabase.Record getEarliestRecord()
            {
                // This relies on the chunks being built in time order, with chunk 0 starting at
                // the header's firstValidRecord. A new EventRecord view is built on every call;
                // none is cached.
                return getFirstChunk().getFirstRecord();
            }

        /**
         * @return The Record with the highest (latest) timestamp.
         */
        public EventDatabase.Record getLatestRecord()
            {
                // The last chunk always ends at the header's latestRecord position, so its last
                // record is the most recent one.
                return getLastChunk().getLastRecord();
            }

        /**
         * @param record a Record object (with this database).
         * @return The Record with the next highest (later) timestamp after record or null if not found.
         * @throws NullPointerException if record is null.
         * @throws IllegalArgumentException if ( ( record instanceof EventRecord ) == false ) or if ( ( ( EventRecord )record ).getDatabase() != EventDatabaseV2.this ).
         */
        public EventDatabase.Record getRecordAfter( EventDatabase.Record record )
            {
                // Stays null when record is the last record of the last chunk, or when no chunk's
                // id search finds it.
                EventRecord result = null;

                if ( record == null )
                    {
                        throw new NullPointerException( "record == null" );
                    }

                // Only EventRecord carries the database reference and buffer offset that the chunk
                // search needs, so any other Record implementation is refused.
                if ( record instanceof EventRecord )
                    {
                        EventRecord eventRecord = ( EventRecord )record;

                        // The comparison is by reference, so a record from another EventDatabaseV2
                        // instance is refused even if both opened the same file.
                        if ( eventRecord.getDatabase() == this )
                            {
                                // There are at most three chunks, so this is a short linear scan.
                                // Each probe inside it is a binary search on record id within one
                                // chunk.
                                for ( int c=0 ; c < getChunks().length ; c++ )
                                    {
                                        Chunk chunk = getChunks()[c];
                                        // The returned position is relative to the chunk's first
                                        // record, or -1 if the id is not in this chunk.
                                        int position = chunk.getPositionOfRecord( eventRecord );

                                        if ( position == -1 )
                                            {
                                                // eventRecord isn't in this chunk... look at the next one.
                                                continue;
                                            }

                                        // Example: a chunk whose first record is at position 10
                                        // holds 5 records, and the record is at relative index 2.
                                        // The next record is then at position 10 + 2 + 1 = 13.
                                        if ( position != ( chunk.getNumberOfRecords() - 1 ) )
                                            {
                                                // eventRecord isn't last in chunk.. just look at the next Record.
                                                result = getRecordAtPosition( chunk.getPositionOfFirstRecord() + position + 1 );
                                            }
                                        else
                                            {
                                                // eventRecord is last in chunk.. look at first Record in next chunk, if there is one.
                                                if ( ( c + 1 ) < getChunks().length )
                                                    {
                                                        // Moving to the next chunk follows the time order
                                                        // set in createChunks, so this steps across a wrap
                                                        // point or a sequence gap.
                                                        result = getChunks()[c+1].getFirstRecord();
                                                    }
                                            }

                                        // Found the chunk, no need to look any further.
                                        break;
                                    }
                            }
                        else
                            {
                                throw new IllegalArgumentException( "eventRecord.getDatabase() != EventDatabaseV2.this" );
                            }
                    }
                else
                    {
                        throw new IllegalArgumentException( "( record instanceof EventRecord ) == false" );
                    }

                // Null here means there is no later record, or the record's id was not found in
                // any chunk.
                return result;
            }

        /**
         * @param record a Record object.
         * @return The Record with the next lowest (earlier) timestamp before record or null if not found.
         * @throws NullPointerException if record is null.
         */
        public EventDatabase.Record getRecordBefore( EventDatabase.Record record )
            {
                // Stays null when record is the first record of the first chunk, or when no
                // chunk's id search finds it.
                EventRecord result = null;

                if ( record == null )
                    {
                        throw new NullPointerException( "record == null" );
                    }

                // Same rules as getRecordAfter: only an EventRecord belonging to this database
                // instance is accepted.
                if ( record instanceof EventRecord )
                    {
                        EventRecord eventRecord = ( EventRecord )record;

                        if ( eventRecord.getDatabase() == this )
                            {
                                // Same short linear scan over at most three chunks, each probed by
                                // a binary search on id.
                                for ( int c=0 ; c < getChunks().length ; c++ )
                                    {
                                        Chunk chunk = getChunks()[c];
                                        int position = chunk.getPositionOfRecord( eventRecord );

                                        if ( position == -1 )
                                            {
                                                // eventRecord isn't in this chunk... look at the next one.
                                                continue;
                                            }

                                        // Example: the chunk starts at position 10 and the record
                                        // is at relative index 3. The previous record is then at
                                        // position 10 + 3 - 1 = 12.
                                        if ( position != 0 )
                                            {
                                                // eventRecord isn't first in chunk.. just look at the previous Record.
                                                result = getRecordAtPosition( chunk.getPositionOfFirstRecord() + position - 1 );
                                            }
                                        else
                                            {
                                                // eventRecord is first in chunk.. look at last Record in previous chunk, if there is one.
                                                if ( c > 0 )
                                                    {
                                                        // Stepping back to the previous chunk's last record
                                                        // crosses a wrap point or gap in time order. For
                                                        // chunk 0 there is nothing earlier, so the result
                                                        // stays null.
                                                        result = getChunks()[c-1].getLastRecord();
                                                    }
                                            }

                                        // Found the chunk, no need to look any further.
                                        break;
                                    }
                            }
                        else
                            {
                                throw new IllegalArgumentException( "eventRecord.getDatabase() != EventDatabaseV2.this" );
                            }
                    }
                else
                    {
                        throw new IllegalArgumentException( "( record instanceof EventRecord ) == false" );
                    }

                // Null here means there is no earlier record, or the record's id was not found in
                // any chunk.
                return result;
            }

        /***********************************************************************
         ** Constructor(s) 
         **********************************************************************/
 
        /**
         * Creates a new instance of this object from the specified FileInputStream.
         * @param inputStream the FileInputStream representing the version 2 event database file.
         * @throws IllegalArgumentException if inputSteam doesn't represent a version 2 event database file.
         * @throws IOException if there is an issue while attempting to read from inputStream. 
         */
        EventDatabaseV2( FileInputStream inputStream )
            throws IOException
            {
                // 0x100 bytes is the size of the two 0x80 header records. available() counts from
                // the stream's current position, while the mapping below always starts at byte 0
                // of the file.
                if ( inputStream.available() < 0x100 )
                    {
                        throw new IllegalArgumentException( "Supplied FileInputStream is not a version 2 event database file" );
                    }

                FileChannel channel = inputStream.getChannel();
                // The whole file is mapped from byte 0, so the buffer's capacity equals the file
                // size. Every later position bound is checked against that capacity.
                ByteBuffer buffer = channel.map( FileChannel.MapMode.READ_ONLY, 0, channel.size() );
                // A relative read at position 0, done before any order is set, so the 4 bytes are
                // read big-endian. The mask turns a negative int, whose top bit is set, into the
                // unsigned value that the long constants hold.
                long magicNumberTest1 = ( long )buffer.getInt() & 0xFFFFFFFFL;

                ByteOrder byteOrder = null;

                // The magic number reads as MAGIC_NUMBER_1 when the file's bytes are stored most
                // significant byte first.
                if ( magicNumberTest1 == MAGIC_NUMBER_1 )
                    {
                        byteOrder = ByteOrder.BIG_ENDIAN;
                    }
                else if ( magicNumberTest1 == MAGIC_NUMBER_1_LITTLE_ENDIAN )
                    {
                        byteOrder = ByteOrder.LITTLE_ENDIAN;
                    }
                else
                    {
                        throw new IllegalArgumentException( "Supplied FileInputStream is not a version 2 event database file" );
                    }

                // The byte order must be set before the headers are parsed. Once it is set,
                // PrimaryHeaderRecord re-reads the magic number and sees MAGIC_NUMBER_1 for either
                // kind of file.
                buffer.order( byteOrder );

                // The buffer must be stored first, because getRecordAtPosition and the Chunk
                // constructor, both used by createChunks, read it through getBuffer.
                setBuffer( buffer );
                // The primary header starts at byte 0 and the secondary header at byte 0x80. Both
                // constructors throw IllegalArgumentException if their own magic number does not
                // match.
                setPrimaryHeader( new PrimaryHeaderRecord( buffer, 0x0 ) );
                setSecondaryHeader( new SecondaryHeaderRecord( buffer, EventDatabaseV2.RECORD_SIZE ) );
                // This must run after both headers are set, because the chunk boundaries come from
                // their record numbers and wrap fields.
                createChunks();
            }

        /***********************************************************************
         ** Package Method(s) 
         **********************************************************************/
 
        /**
         * @param position the position (record index) of the record to retrieve.
         * @return A new EventRecord at position in this EventDatabaseV2.
         * IllegalArgumentException if ( position < 4 ).
         * IllegalArgumentException if ( position > ( getBuffer().capacity() / RECORD_SIZE ) ).
         */
        EventRecord getRecordAtPosition( int position )
            {
                // Positions 0 to 3 cover bytes 0 to 0x1FF, which include both header records, and
                // are never treated as event records.
                if ( position < 4 )
                    {
                        throw new IllegalArgumentException( "position < 4 i.e. " + position + " < 4" );
                    }

                // The EventRecord constructor then applies the tighter bound offset + 0x80 <=
                // capacity on its own.
                if ( position > ( getBuffer().capacity() / EventDatabaseV2.RECORD_SIZE ) )
                    {
                        throw new IllegalArgumentException( "position  > getBuffer().capacity() / RECORD_SIZE i.e. ( " + position + "  > " + getBuffer().capacity() + " / " + EventDatabaseV2.RECORD_SIZE );
                    }

                // The byte offset is position * 0x80; for example, position 10 gives offset 0x500.
                // The product cannot overflow an int, because position is at most capacity / 0x80.
                return new EventRecord( this, getBuffer(), position * EventDatabaseV2.RECORD_SIZE );
            }

        /***********************************************************************
         ** Private Class(es) 
         **********************************************************************/

        /**
         * This class represents a query (search parameters) that may be executed against this EventDatabaseV2.
         */
        private class SearchTask
            implements Callable<List<Record>>
            {
                /**
                 * @return A (possibly empty) List of Records found against this search's parameters; unmodifiable when searching backwards.
                 */
                public List<Record> call()
                    throws Exception
                    {
                        // Assigned in both branches below before it is returned.
                        List<EventDatabase.Record> results = null;

                        // The start time is resolved first, because the stop time is derived from
                        // it.
                        long startTime = getAdjustedStartTime();
                        long stopTime = getAdjustedStopTime( startTime );

                        // Any direction other than BACKWARDS, including null, takes the forward
                        // branch.
                        if ( getParameters().getSearchDirection() == QueryParameters.SearchDirection.BACKWARDS )
                            {
                                // Finds the record nearest to startTime, at or before it, or null
                                // when every record is later than startTime.
                                EventDatabase.Record next = findFirstMatch( startTime, QueryParameters.SearchDirection.BACKWARDS );

                                results = new LinkedList<EventDatabase.Record>();

                                // The maximum counts only the records that are kept. A maximum of
                                // zero or less returns an empty list without checking any record.
                                // Records older than stopTime end the walk.
                                while ( ( next != null ) &&
                                        ( next.getJulianTimeInSeconds() >= stopTime ) &&
                                        ( results.size() < getParameters().getMaximumNumberOfResults() ) )
                                    {
                                        if ( recordPassesFilters( next ) )
                                            {
                                                // Each kept record is inserted at the head of the
                                                // list, so the final list is in ascending time order
                                                // even though the walk goes backwards.
                                                results.add( 0, next );
                                            }

                                        // The walk always advances, whether or not the record was
                                        // kept. getRecordBefore is the enclosing database's
                                        // method, and its null result at the earliest record ends
                                        // the loop.
                                        next = getRecordBefore( next );
                                    }

                                // Only the backward result is wrapped as unmodifiable; the forward
                                // result stays a modifiable LinkedList.
                                results = Collections.<EventDatabase.Record>unmodifiableList( results );
                            }
                        else
                            {
                                // Finds the record nearest to startTime, at or after it, or null
                                // when every record is earlier than startTime.
                                EventDatabase.Record next = findFirstMatch( startTime, QueryParameters.SearchDirection.FORWARDS );

                                results = new LinkedList<EventDatabase.Record>();

                                // The loop runs until there are no more records, a record is later
                                // than stopTime, or the number of kept records reaches the
                                // maximum.
                                while ( ( next != null ) &&
                                        ( next.getJulianTimeInSeconds() <= stopTime ) &&
                                        ( results.size() < getParameters().getMaximumNumberOfResults() ) )
                                    {
                                        if ( recordPassesFilters( next ) )
                                            {
                                                // Appending keeps the list in ascending time order,
                                                // because the walk moves forward.
                                                results.add( next );
                                            }

                                        // Advances even past rejected records. getRecordAfter
                                        // returns null after the latest record, which ends the
                                        // loop.
                                        next = getRecordAfter( next );
                                    }
                            }

                        // The list may be empty but is never null.
                        return results;
                    }

                /**
                 * @param parameters specifies the attributes for this query.
                 * @throws NullPointerException if parameters is null. 
                 */
                private SearchTask( QueryParameters parameters )
                    {
                        // Rejects null here, so getParameters never returns null inside call.
                        if ( parameters == null )
                            {
                                throw new NullPointerException( "parameters == null" );
                            }

                        setParameters( parameters );
                    }

                /**
                 * @param startTime Julian time in seconds.
                 * @param searchDirection where to start searching.
                 * @return A Record with higher or lower timestamp nearest startTime depending on searchDirection or null if not found. 
                 */
                private EventDatabase.Record findFirstMatch( long startTime, QueryParameters.SearchDirection searchDirection )
                    {
                        // Instead of searching the entire database, find the Chunk whose time range contains startTime
                        // and perform a binary search within that Chunk only.
                        EventDatabase.Record result = null;
                        // abort is set when one of the boundary checks below settles the result,
                        // which may be null, so that the chunk scan is skipped.
                        boolean abort = false;

                        if ( searchDirection == QueryParameters.SearchDirection.BACKWARDS )
                            {
                                // search from latest timestamp (or nearest preceding one) 
                                // Find the record with the highest timestamp that is <= startTime
                                if ( startTime >= getLatestRecord().getJulianTimeInSeconds() )
                                    {
                                        // Example: startTime 5000 with the latest record at 4800.
                                        // Nothing is later, so the backward search starts from the
                                        // latest record.
                                        result = getLatestRecord();
                                        // Also covers a startTime exactly equal to the latest
                                        // time, so the chunk scan below never has to handle that
                                        // edge.
                                        abort = true;
                                    }
                                else if ( startTime < getEarliestRecord().getJulianTimeInSeconds() )
                                    {
                                        // all events occur after our start time.  No match.
                                        abort = true;
                                    }
                            }
                        else
                            {
                                // search from earliest timestamp (or nearest succeeding one)
                                // find the event with the lowest timestamp that is >= startTime
                                if ( startTime <= getEarliestRecord().getJulianTimeInSeconds() )
                                    {
                                        // Example: startTime 100 with the earliest record at 300.
                                        // The forward search starts at the earliest record, and an
                                        // equal time is taken here too.
                                        result = getEarliestRecord();
                                        abort = true;
                                    }
                                else if ( startTime > getLatestRecord().getJulianTimeInSeconds() )
                                    {
                                        // all events occur before our start time. No match.
                                        abort = true;
                                    }
                            }

                        // After these checks, the gap branch below always has c > 0, and the
                        // halving never ends at -1 or at the chunk's record count.
                        if ( abort == false )
                            {
                                // At this point the start time must fall strictly within the range of timestamps of the first and last records
                                for ( int c=0 ; c < getChunks().length ; c++ )
                                    {
                                        // This relies on chunk c preceding chunk c + 1 in time, as
                                        // set up in createChunks.
                                        Chunk chunk = getChunks()[c];

                                        // The chunks are tried in time order and the first one
                                        // whose inclusive time range holds startTime wins. If
                                        // startTime falls between the end of one chunk and the
                                        // start of the next, the nearest record beyond that gap in
                                        // the search direction is used.
                                        if ( ( startTime >= chunk.getFirstRecord().getJulianTimeInSeconds() ) &&
                                             ( startTime <= chunk.getLastRecord().getJulianTimeInSeconds() ) )
                                            {
                                                // the time is somewhere in this chunk
                                                int positionOfTimeOrNearest = -1;
                                                // The range [min, max) is half-open over indices
                                                // relative to the chunk's first record.
                                                int min = 0;
                                                // Chunk guarantees at least one record, so the first
                                                // pass of the loop always runs.
                                                int max = chunk.getNumberOfRecords();

                                                // min <= targetPosition <= max
                                                while ( ( min < max ) && ( positionOfTimeOrNearest < 0 ) )
                                                    {
                                                        // min + max cannot overflow, because both are
                                                        // bounded by the record count, which is at most
                                                        // capacity / 0x80.
                                                        int timeIndex = ( min + max ) / 2;
                                                        // Each probe builds a new EventRecord view and reads
                                                        // its time from the buffer.
                                                        EventRecord recordAtTimeIndex = getRecordAtPosition( chunk.getPositionOfFirstRecord() + timeIndex );

                                                        // Every index at or beyond max holds a time greater
                                                        // than startTime.
                                                        if ( startTime < recordAtTimeIndex.getJulianTimeInSeconds() )
                                                            {
                                                                max = timeIndex;
                                                            }
                                                        else if ( startTime > recordAtTimeIndex.getJulianTimeInSeconds() )
                                                            {
                                                                // Every index below min holds a time less than
                                                                // startTime.
                                                                min = timeIndex + 1;
                                                            }
                                                        else
                                                            {
                                                                // Time at timeIndex is equal to startTime, we found it
                                                                positionOfTimeOrNearest = timeIndex;
                                                            }
                                                    }

                                                // With no exact match, min ends equal to max,
                                                // between the last earlier time and the first later
                                                // time. Example: times 100, 200, 300 and startTime
                                                // 250 probe index 1, then index 2, and end with min
                                                // = 2.
                                                if ( positionOfTimeOrNearest < 0 )
                                                    {
                                                        // Forward takes index min, the first later time: 300
                                                        // in the example above. min is never the record
                                                        // count, because startTime is at most the chunk's
                                                        // last time.
                                                        if ( searchDirection == QueryParameters.SearchDirection.FORWARDS )
                                                            {
                                                                // Need to start searching at the event right after startTime
                                                                positionOfTimeOrNearest = min;
                                                            }
                                                        else
                                                            {
                                                                // Need to start searching at the event right before startTime
                                                                positionOfTimeOrNearest = min - 1;
                                                            }
                                                    }

                                                // positionOfTimeOrNearest is relative to the chunk,
                                                // so the chunk's first position is added to it. In
                                                // the backward case of the example above, min - 1 =
                                                // 1, which is the record at time 200.
                                                result = getRecordAtPosition( chunk.getPositionOfFirstRecord() + positionOfTimeOrNearest );

                                                // The first chunk whose range holds startTime is the
                                                // only one searched.
                                                break;
                                            }
                                        else if ( startTime < chunk.getFirstRecord().getJulianTimeInSeconds() )
                                            {
                                                // startTime lies between the previous chunk and this one
                                                if ( searchDirection == QueryParameters.SearchDirection.FORWARDS )
                                                    {
                                                        // Moving forward, the first record beyond the gap is
                                                        // this chunk's opening record.
                                                        result = chunk.getFirstRecord();
                                                    }
                                                else
                                                    {
                                                        // c is at least 1 here, because a startTime earlier
                                                        // than chunk 0's first record was already handled by
                                                        // the boundary checks.
                                                        result = getChunks()[c-1].getLastRecord();
                                                    }

                                                // If startTime is later than this chunk's last
                                                // record, neither branch runs and the loop moves on
                                                // to the next chunk.
                                                break;
                                            }
                                    }
                            }

                        // Null only when a boundary check found every record on the wrong side of
                        // startTime.
                        return result;
                    }

                /**
                 * @return Start time (Julian) using search parameters and database record times.
                 */
                private long getAdjustedStartTime()
                    {
                        // Any negative start time means no start was chosen, and the end of the
                        // database that suits the direction is used instead.
                        long adjustedStartTime = getParameters().getJulianStartTimeInSeconds();

                        // Zero is not negative, so a start time of 0 is taken literally as the
                        // time to search from.
                        if ( adjustedStartTime < 0 )
                            {
                                // Job wants to start from beginning or end of database
                                if ( getParameters().getSearchDirection() == QueryParameters.SearchDirection.BACKWARDS )
                                    {
                                        // use the timestamp of the last record in the database
                                        adjustedStartTime = getLatestRecord().getJulianTimeInSeconds();
                                    }
                                else
                                    {
                                        // use the timestamp of the first record in the database
                                        adjustedStartTime = getEarliestRecord().getJulianTimeInSeconds();
                                    }
                            }

                        // The result is always an actual record time or the caller's non-negative
                        // value.
                        return adjustedStartTime;
                    }

                /**
                 * @return Stop time (Julian) using search parameters and search direction.
                 */
                private long getAdjustedStopTime( long adjustedStartTime )
                    {
                        long stopTime;
                        // A range of zero or less means the walk is limited only by the maximum
                        // result count and the end of the data.
                        final int range = getParameters().getRangeInSeconds();

                        if ( getParameters().getSearchDirection() == QueryParameters.SearchDirection.FORWARDS )
                            {
                                if ( range > 0 )
                                    {
                                        // Example: startTime 1000 with range 60 searching forwards
                                        // gives stopTime 1060, and records at exactly 1060 are
                                        // still included.
                                        stopTime = adjustedStartTime + range;
                                    }
                                else
                                    {
                                        // Integer.MAX_VALUE is used as the forward limit whenever
                                        // no positive range is given.
                                        stopTime = Integer.MAX_VALUE;
                                    }
                            }
                        else
                            {
                                if ( range > 0 )
                                    {
                                        // Example: startTime 1000 with range 60 searching
                                        // backwards gives stopTime 940, and records at exactly 940
                                        // are still included.
                                        stopTime = adjustedStartTime - range;
                                    }
                                else
                                    {
                                        // Record times are read as unsigned values, so a backward
                                        // limit of 0 admits every record.
                                        stopTime = 0;
                                    }
                            }

                        return stopTime;
                    }

                /**
                 * @return QueryParameters object defining the parameters of this search (can never be null).
                 */
                private QueryParameters getParameters()
                    {
                        // Set once in the constructor and never reassigned.
                        return _parameters;
                    }

                /**
                 * @param record the Record to test.
                 * @return true if record matches the parameters of this search, else false.
                 */
                private boolean recordPassesFilters( EventDatabase.Record record )
                    {
                        // Each filter can only clear the result, never set it again, so the
                        // filters combine as a logical AND. All of them are checked even after one
                        // fails.
                        boolean result = true;
                        // A mask of zero switches that filter off.
                        long sourceBitmask = getParameters().getCameraBitmask();
                        long vmdBitmask = getParameters().getVMDBitmask();

                        // Camera filter: camera n maps to bit n - 1 of the mask.
                        if ( sourceBitmask != 0 )
                            {
                                long sourceBit = 0;

                                // Camera 0 leaves sourceBit at zero, so such a record fails any
                                // nonzero camera mask.
                                if ( record.getCameraNumber() > 0 )
                                    {
                                        // Example: camera 3 gives 1L << 2 = 0x4. A mask of 0x5
                                        // keeps the record, while 0x2 rejects it.
                                        sourceBit = 1L << ( record.getCameraNumber() - 1 );
                                    }

                                if ( ( sourceBit & sourceBitmask ) == 0 )
                                    {
                                        result = false;
                                    }
                            }
                        if ( vmdBitmask != 0 )
                            {
                                // With a nonzero VMD mask, the record must be a VMD event and its
                                // camera bit must also be set in the mask.
                                if ( record.getEventType() == EventType.VMD )
                                    {
                                        long sourceBit = 1L << ( record.getCameraNumber() - 1 );

                                        if ( ( sourceBit & vmdBitmask ) == 0 )
                                            {
                                                result = false;
                                            }
                                    }
                                else
                                    {
                                        // Any event type other than VMD is rejected while a VMD
                                        // mask is in force.
                                        result = false;
                                    }
                            }

                        // Only whether the system mask is nonzero matters; its individual bits are
                        // never compared.
                        if ( getParameters().getSystemBitmask() != 0 )
                            {
                                if ( record.getEventType() != EventType.SYSTEM )
                                    {
                                        result = false;
                                    }
                            }
                        // The GPS mask works the same way. Because getEventType returns a single
                        // type, nonzero system and GPS masks together reject every record.
                        if ( getParameters().getGPSBitmask() != 0 )
                            {
                                if ( record.getEventType() != EventType.GPS )
                                    {
                                        result = false;
                                    }
                            }

                        // True only when no active filter rejected the record.
                        return result;
                    }

                /**
                 * Sets the parameters for this search.
                 */
                private void setParameters( QueryParameters queryParameters )
                    {
                        _parameters = queryParameters;
                    }

                /**
                 * QueryParameters object defining the parameters of this search (can never be null).
                 */
                private QueryParameters _parameters;
            }

        /**
         * Decodes an 8-byte timestamp: a 4-byte seconds value followed by a 4-byte word that packs
         * milliseconds, UTC offset and DST into bit fields.
         */
        private static class DatabaseTimestamp
            {
                /**
                 * Requires 8 readable bytes at offset, checked against the buffer's capacity.
                 */
                DatabaseTimestamp( ByteBuffer buffer, int offset )
                    {
                        if ( buffer == null )
                            {
                                throw new NullPointerException( "buffer == null" );
                            }

                        if ( offset < 0 )
                            {
                                throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
                            }

                        if ( ( offset + 0x8 ) > buffer.capacity() )
                            {
                                throw new IllegalArgumentException( "( offset + 8 ) > buffer.capacity() i.e. ( " + offset + " + 8 ) > " + buffer.capacity() );
                            }

                        // This moves the shared buffer's position, and the relative reads below
                        // advance it by 8 more. Any later code that reads the buffer relatively
                        // sees that changed position.
                        buffer.position( offset );
                        // The seconds value is stored as a signed int, without the unsigned
                        // masking used elsewhere.
                        setSeconds( buffer.getInt() );

                        // The packed word is read in the buffer's byte order, and that order
                        // decides where each field sits in it.
                        int compoundData = buffer.getInt();

                        // In big-endian files the milliseconds take the top 10 bits, the UTC
                        // offset bits 11 to 21, and DST the low 11 bits. Little-endian files use
                        // the reverse layout.
                        if ( buffer.order() == ByteOrder.BIG_ENDIAN )
                            {
                                // Masking after the arithmetic shift removes any sign-extended
                                // bits. Example: 0x7D000000 >> 22 = 0x1F4, which is 500
                                // milliseconds.
                                setMilliseconds( ( compoundData >> 0x16 ) & 0x000003FF );
                                // The UTC offset is 11 bits, so it reads as 0 to 2047 with no
                                // sign.
                                setUTCOffsetInMinutes( ( compoundData >> 0xB ) & 0x000007FF );
                                // DST is the low 11 bits, read as 0 to 2047.
                                setDSTInMinutes( compoundData & 0x000007FF );
                            }
                        else
                            {
                                // In little-endian layout the milliseconds are the low 10 bits.
                                setMilliseconds( compoundData & 0x000003FF );
                                // The UTC offset takes bits 10 to 20.
                                setUTCOffsetInMinutes( ( compoundData >> 0xA ) & 0x000007FF );
                                // DST takes bits 21 to 31; the mask clears the bits copied in by
                                // the shift.
                                setDSTInMinutes( ( compoundData >> 0x15 ) & 0x000007FF );
                            }
                    }

                int getDSTInMinutes()
                    {
                        return _dstInMinutes;
                    }

                int getMilliseconds()
                    {
                        return _milliseconds;
                    }

                int getSeconds()
                    {
                        return _seconds;
                    }

                int getUTCOffsetInMinutes()
                    {
                        return _utcOffsetInMinutes;
                    }

                private void setDSTInMinutes( int dstInMinutes )
                    {
                        _dstInMinutes = dstInMinutes;
                    }

                private void setMilliseconds( int milliseconds )
                    {
                        _milliseconds = milliseconds;
                    }

                private void setSeconds( int seconds )
                    {
                        _seconds = seconds;
                    }

                private void setUTCOffsetInMinutes( int utcOffsetInMinutes )
                    {
                        _utcOffsetInMinutes = utcOffsetInMinutes;
                    }

                private int _dstInMinutes;
                private int _milliseconds;
                private int _seconds;
                private int _utcOffsetInMinutes;
            }

        /**
         * A lightweight view of one 128-byte event record. It holds only the buffer, the byte
         * offset and the owning database, and most getters read from the buffer again on each
         * call.
         */
        private static class EventRecord
            implements EventDatabase.Record
            {
                /**
                 * The archive timestamp is the 4 bytes at 0x6C, read through
                 * Utilities.getUnsignedInt.
                 */
                public long getArchiveTimestampInJulianSeconds()
                    {
                        return Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x6C );
                    }

                /**
                 * The camera number is the 4 bytes at 0x1C. Both the camera filters and
                 * isVideoAvailable depend on it.
                 */
                public long getCameraNumber()
                    {
                        return Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x1C );
                    }

                /**
                 * The duration is the 4 bytes at 0x60.
                 */
                public long getDurationInSeconds()
                    {
                        return Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x60 );
                    }

                public String getFileName()
                    {
                        // The file name is decoded once and then cached. The first null check
                        // skips locking on later calls, and the second one, inside the lock, stops
                        // two threads from both decoding it.
                        if ( _fileName == null )
                            {
                                synchronized ( this )
                                    {
                                        if ( _fileName == null )
                                            {
                                                // The file name is a 0x18-byte string field at
                                                // offset 0x40.
                                                _fileName = Utilities.getString( getBuffer(), getOffset() + 0x40, 0x18 );
                                            }
                                    }
                            }
                        return _fileName;
                    }

                public EventType getEventType()
                    {
                        // The event type is the 4 bytes at 0x5C.
                        long rawEventType = Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x5C );
                        EventType eventType;

                        // Only the exact values 1, 2, 4 and 8 are recognised. A combination such
                        // as 3, or any other value, becomes UNKNOWN.
                        if ( rawEventType == EVENT_TYPE_ZONE )
                            {
                                eventType = EventType.ZONE;
                            }
                        else if ( rawEventType == EVENT_TYPE_VMD )
                            {
                                eventType = EventType.VMD;
                            }
                        else if ( rawEventType == EVENT_TYPE_GPS )
                            {
                                eventType = EventType.GPS;
                            }
                        else
                            {
                                if ( rawEventType == EVENT_TYPE_SYSTEM )
                                    {
                                        eventType = EventType.SYSTEM;
                                    }
                                else
                                    {
                                        eventType = EventType.UNKNOWN;
                                    }
                            }

                        return eventType;
                    }

                public long getId()
                    {
                        // The id is 8 bytes at offset 0, read in the buffer's byte order.
                        // Chunk.getPositionOfRecord runs its binary search on this value.
                        return getBuffer().getLong( getOffset() );
                    }

                public long getJulianTimeInSeconds()
                    {
                        // The time is the 4 bytes at 0x14. Every time comparison in SearchTask
                        // uses this value.
                        return Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x14 );
                    }

                public long getPreAlarmDurationInSeconds()
                    {
                        // The pre-alarm duration is the 4 bytes at 0x64.
                        return Utilities.getUnsignedInt( getBuffer(), getOffset() + 0x64 );
                    }

                public String getTitle()
                    {
                        // The title uses the same cache-once locking pattern as getFileName.
                        if ( _title == null )
                            {
                                synchronized ( this )
                                    {
                                        if ( _title == null )
                                            {
                                                // The title is a 0x20-byte string field at offset
                                                // 0x20.
                                                _title = Utilities.getString( getBuffer(), getOffset() + 0x20, 0x20 );
                                            }
                                    }
                            }
                        return _title;
                    }

                public int getUTCOffsetInSeconds()
                    {
                        // Unlike the other numeric fields, this is read as a signed int at 0x18,
                        // so a negative offset keeps its sign.
                        return getBuffer().getInt( getOffset() + 0x18 );
                    }

                public boolean isVideoAvailable()
                    {
                        // Video is treated as available for any nonzero camera number, since the
                        // value is never negative.
                        return ( getCameraNumber() > 0 );
                    }

                /**
                 * Checks that all 0x80 bytes of the record lie within the buffer, so the field
                 * reads that follow stay inside the buffer.
                 */
                private EventRecord( EventDatabaseV2 database, ByteBuffer buffer, int offset )
                    {
                        if ( database == null )
                            {
                                throw new NullPointerException( "database == null" );
                            }
        
                        if ( buffer == null )
                            {
                                throw new NullPointerException( "buffer == null" );
                            }
        
                        if ( buffer.capacity() < EventDatabaseV2.RECORD_SIZE )
                            {
                                throw new IllegalArgumentException( "buffer.capacity() < RECORD_SIZE i.e. " + buffer.capacity() + " < " + EventDatabaseV2.RECORD_SIZE );
                            }
        
                        if ( offset < 0 )
                            {
                                throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
                            }
        
                        // Example: with a capacity of 0x1000, an offset of 0xF80 is accepted,
                        // while 0x1000 is refused because 0x1000 + 0x80 > 0x1000.
                        if ( ( offset + EventDatabaseV2.RECORD_SIZE ) > buffer.capacity() )
                            {
                                throw new IllegalArgumentException( "( offset + RECORD_SIZE ) > buffer.capacity() i.e. ( " + offset + " + " + EventDatabaseV2.RECORD_SIZE + ") > " + buffer.capacity() );
                            }

                        // getRecordAfter and getRecordBefore compare this database reference to
                        // decide whether the record belongs to them.
                        setDatabase( database );
                        setBuffer( buffer );
                        setOffset( offset );
                    }


                private ByteBuffer getBuffer()
                    {
                        return _buffer;
                    }

                private EventDatabaseV2 getDatabase()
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

                private void setDatabase( EventDatabaseV2 database )
                    {
                        _database = database;
                    }

                private void setOffset( int offset )
                    {
                        _offset = offset;
                    }

                private ByteBuffer _buffer;
                private EventDatabaseV2 _database;
                private int _offset;
                /**
                 * Stays null until getFileName first decodes the string.
                 */
                private String _fileName;
                /**
                 * Stays null until getTitle first decodes the string.
                 */
                private String _title;

                /**
                 * These type codes are single distinct bits, but getEventType compares them for
                 * equality, never as masks.
                 */
                private static final long EVENT_TYPE_ZONE = 1;
                private static final long EVENT_TYPE_VMD = 2;
                private static final long EVENT_TYPE_GPS = 4;
                private static final long EVENT_TYPE_SYSTEM = 8;
            }

        /**
         * This class represents a 128 byte Version 2 Primary Header Record.
         */
        private static class PrimaryHeaderRecord
            {
                /**
                 * Parses the 128-byte primary header with absolute reads, so the buffer's position
                 * is not used, except inside DatabaseTimestamp.
                 */
                PrimaryHeaderRecord( ByteBuffer buffer, int offset )
                    {
                        if ( buffer == null )
                            {
                                throw new NullPointerException( "buffer == null" );
                            }

                        if ( buffer.capacity() < EventDatabaseV2.RECORD_SIZE )
                            {
                                throw new IllegalArgumentException( "buffer.capacity() < EventDatabaseV2.RECORD_SIZE i.e. " + buffer.capacity() + " < " + EventDatabaseV2.RECORD_SIZE );
                            }

                        if ( offset < 0 )
                            {
                                throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
                            }

                        if ( ( offset + EventDatabaseV2.RECORD_SIZE ) > buffer.capacity() )
                            {
                                throw new IllegalArgumentException( "( offset + EventDatabaseV2.RECORD_SIZE ) > buffer.capacity() i.e. ( " + offset + " + " + EventDatabaseV2.RECORD_SIZE + " ) > " + buffer.capacity() );
                            }

                        // Read in the order already set on the buffer. Both big- and little-endian
                        // files give MAGIC_NUMBER_1 here, because the order was chosen from these
                        // same bytes.
                        long magicNumberTest1 = ( ( long )buffer.getInt( offset + 0x0 ) ) & 0xFFFFFFFFL;
                        
                        if ( magicNumberTest1 != EventDatabaseV2.MAGIC_NUMBER_1 )
                            {
                                throw new IllegalArgumentException( "magicNumber != EventDatabaseV2.MAGIC_NUMBER_1 i.e. " + Long.toHexString( magicNumberTest1 ) + " != " + Long.toHexString( EventDatabaseV2.MAGIC_NUMBER_1 ) );
                            }

                        setMagicNumber( magicNumberTest1 );
                        // The version is the 4 bytes at offset 4, read as unsigned.
                        setVersion( ( ( long )buffer.getInt( offset + 0x4 ) ) & 0xFFFFFFFFL );
                        // The title is a 0x20-byte string at 0x8 that fills the header up to 0x27.
                        setTitle( Utilities.getString( buffer, offset + 0x8, 0x20 ) );
                        // The creation timestamp is 8 bytes at 0x28, and the reset timestamp
                        // follows at 0x30.
                        setCreationTimestamp( new DatabaseTimestamp( buffer, offset + 0x28 ) );
                        setResetTimestamp( new DatabaseTimestamp( buffer, offset + 0x30 ) );
                        // The reset count at 0x38 and the records-used count at 0x3C are signed
                        // ints.
                        setResetCount( buffer.getInt( offset + 0x38 ) );
                        setRecordsUsed( buffer.getInt( offset + 0x3C ) );
                        // The wrap point at 0x40 is a record position. createChunks uses it as the
                        // exclusive end of the run before the wrap.
                        setWrapPoint( buffer.getInt( offset + 0x40 ) );
                        // The wrap destination at 0x44 is the record position where the run after
                        // the wrap begins.
                        setWrapDestination( buffer.getInt( offset + 0x44 ) );
                        // Each RecordInfo takes 0x14 bytes, so the first-valid entry spans 0x48 to
                        // 0x5B and the latest entry spans 0x5C to 0x6F.
                        setFirstValidRecord( new RecordInfo( buffer, offset + 0x48 ) );
                        setLatestRecord( new RecordInfo( buffer, offset + 0x5C ) );
                        // The id counter is 8 bytes at 0x70, ending at 0x77, within the 0x80-byte
                        // record.
                        setIdCounter( buffer.getLong( offset + 0x70 ) );
                    }

                DatabaseTimestamp getCreationTimestamp()
                    {
                        return _creationTimestamp;
                    }

                RecordInfo getFirstValidRecord()
                    {
                        return _firstValidRecord;
                    }

                long getIdCounter()
                    {
                        return _idCounter;
                    }

                RecordInfo getLatestRecord()
                    {
                        return _latestRecord;
                    }

                long getMagicNumber()
                    {
                        return _magicNumber;
                    }

                int getRecordsUsed()
                    {
                        return _recordsUsed;
                    }

                int getResetCount()
                    {
                        return _resetCount;
                    }

                DatabaseTimestamp getResetTimestamp()
                    {
                        return _resetTimestamp;
                    }
    
                String getTitle()
                    {
                        return _title;
                    }

                long getVersion()
                    {
                        return _version;
                    }

                int getWrapDestination()
                    {
                        return _wrapDestination;
                    }

                int getWrapPoint()
                    {
                        return _wrapPoint;
                    }

                private void setCreationTimestamp( DatabaseTimestamp creationTimestamp )
                    {
                        _creationTimestamp = creationTimestamp;
                    }
    
                private void setFirstValidRecord( RecordInfo firstValidRecord )
                    {
                        _firstValidRecord = firstValidRecord;
                    }

                private void setIdCounter( long idCounter )
                    {
                        _idCounter = idCounter;
                    }

                private void setLatestRecord( RecordInfo latestRecord )
                    {
                        _latestRecord = latestRecord;
                    }
    
                private void setMagicNumber( long magicNumber )
                    {
                        _magicNumber = magicNumber;
                    }
    
                private void setRecordsUsed( int recordsUsed )
                    {
                        _recordsUsed = recordsUsed;
                    }
    
                private void setResetCount( int resetCount )
                    {
                        _resetCount = resetCount;
                    }

                private void setResetTimestamp( DatabaseTimestamp resetTimestamp )
                    {
                        _resetTimestamp = resetTimestamp;
                    }

                private void setTitle( String title )
                    {
                        _title = title;
                    }

                private void setVersion( long version )
                    {
                        _version = version;
                    }

                private void setWrapDestination( int wrapDestination )
                    {
                        _wrapDestination = wrapDestination;
                    }

                private void setWrapPoint( int wrapPoint )
                    {
                        _wrapPoint = wrapPoint;
                    }
    
                private DatabaseTimestamp _creationTimestamp;
                private RecordInfo _firstValidRecord;
                private long _idCounter;
                private RecordInfo _latestRecord;
                private long _magicNumber;
                private int _recordsUsed;
                private int _resetCount;
                private DatabaseTimestamp _resetTimestamp;
                private String _title;
                private long _version;
                private int _wrapDestination;
                private int _wrapPoint;
            }

        /**
         * A 20-byte reference to a record: an 8-byte id, an 8-byte timestamp, and a 4-byte record
         * number, which is a position in units of 0x80 bytes.
         */
        private static class RecordInfo
            {
                RecordInfo( ByteBuffer buffer, int offset )
                    {
                        if ( buffer == null )
                            {
                                throw new NullPointerException( "buffer == null" );
                            }

                        if ( buffer.capacity() < 0x14 )
                            {
                                throw new IllegalArgumentException( "buffer.capacity() < 20 i.e. " + buffer.capacity() + " < 20" );
                            }

                        if ( offset < 0 )
                            {
                                throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
                            }

                        // Example: offset 0x5C + 0x14 = 0x70, which must not exceed the capacity.
                        if ( ( offset + 0x14 ) > buffer.capacity() )
                            {
                                throw new IllegalArgumentException( "( offset + 20 ) > buffer.capacity() i.e. ( " + offset + " + 20 ) > " + buffer.capacity() );
                            }

                        // The id is read at offset, the timestamp at +0x8, and the record number
                        // at +0x10.
                        setRecordId( buffer.getLong( offset ) );
                        setTimestamp( new DatabaseTimestamp( buffer, offset + 0x8 ) );
                        // createChunks uses this record number directly as a position, both for
                        // the chunk bounds and for getRecordAtPosition.
                        setRecordNumber( buffer.getInt( offset + 0x10 ) );
                    }

                long getRecordId()
                    {
                        return _recordId;
                    }

                int getRecordNumber()
                    {
                        return _recordNumber;
                    }

                DatabaseTimestamp getTimestamp()
                    {
                        return _timestamp;
                    }

                private void setRecordId( long recordId )
                    {
                        _recordId = recordId;
                    }
    
                private void setRecordNumber( int recordNumber )
                    {
                        _recordNumber = recordNumber;
                    }

                private void setTimestamp( DatabaseTimestamp timestamp )
                    {
                        _timestamp = timestamp;
                    }

                private long _recordId;
                private int _recordNumber;
                private DatabaseTimestamp _timestamp;
            }

        /**
         * This class represents a 128 byte Version 2 Secondary Header Record.
         */
        private static class SecondaryHeaderRecord
            {
                /**
                 * Parses the 128-byte secondary header at byte 0x80, with the same bound checks as
                 * the primary header.
                 */
                SecondaryHeaderRecord( ByteBuffer buffer, int offset )
                    {
                        if ( buffer == null )
                            {
                                throw new NullPointerException( "buffer == null" );
                            }

                        if ( buffer.capacity() < EventDatabaseV2.RECORD_SIZE )
                            {
                                throw new IllegalArgumentException( "buffer.capacity() < EventDatabaseV2.RECORD_SIZE i.e. " + buffer.capacity() + " < " + EventDatabaseV2.RECORD_SIZE );
                            }

                        if ( offset < 0 )
                            {
                                throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
                            }

                        if ( ( offset + EventDatabaseV2.RECORD_SIZE ) > buffer.capacity() )
                            {
                                throw new IllegalArgumentException( "( offset + EventDatabaseV2.RECORD_SIZE ) > buffer.capacity() i.e. ( " + offset + " + " + EventDatabaseV2.RECORD_SIZE + " ) > " + buffer.capacity() );
                            }

                        // The secondary magic number is checked in the buffer's byte order, like
                        // the primary one.
                        long magicNumberTest2 = ( ( long )buffer.getInt( offset + 0x0 ) ) & 0xFFFFFFFFL;

                        if ( magicNumberTest2 != EventDatabaseV2.MAGIC_NUMBER_2 )
                            {
                                throw new IllegalArgumentException( "magicNumber != EventDatabaseV2.MAGIC_NUMBER_2 i.e. " + Long.toHexString( magicNumberTest2 ) + " != " + Long.toHexString( EventDatabaseV2.MAGIC_NUMBER_2 ) );
                            }

                        setMagicNumber( ( ( long )buffer.getInt( offset + 0x0 ) ) & 0xFFFFFFFFL );
                        setVersion( ( ( long )buffer.getInt( offset + 0x4 ) ) & 0xFFFFFFFFL );
                        // The flag fields count as true only when the stored int is greater than
                        // zero, so zero and negative values read as false.
                        setExtendActive( buffer.getInt( offset + 0x8 ) > 0 );
                        setExtendPhase( buffer.getInt( offset + 0xC ) );
                        setExtendTargetSize( buffer.getInt( offset + 0x10 ) );
                        setCleanupActive( buffer.getInt( offset + 0x14 ) > 0 );
                        // sequenceGap decides whether createChunks builds three chunks instead of
                        // two when the data has wrapped.
                        setSequenceGap( buffer.getInt( offset + 0x18 ) > 0 );
                        // The three RecordInfo fields sit back to back: 0x1C to 0x2F, 0x30 to
                        // 0x43, and 0x44 to 0x57.
                        setFirstAfterGap( new RecordInfo( buffer, offset + 0x1C ) );
                        setLastBeforeGap( new RecordInfo( buffer, offset + 0x30 ) );
                        setCleanupCurrent( new RecordInfo( buffer, offset + 0x44 ) );
                        // latestExpired is 8 bytes at 0x58, ending at 0x5F.
                        setLatestExpired( buffer.getLong( offset + 0x58 ) );
                    }
    
                RecordInfo getCleanupCurrent()
                    {
                        return _cleanupCurrent;
                    }

                int getExtendPhase()
                    {
                        return _extendPhase;
                    }

                int getExtendTargetSize()
                    {
                        return _extendTargetSize;
                    }

                RecordInfo getFirstAfterGap()
                    {
                        return _firstAfterGap;
                    }

                RecordInfo getLastBeforeGap()
                    {
                        return _lastBeforeGap;
                    }

                long getLatestExpired()
                    {
                        return _latestExpired;
                    }
    
                long getMagicNumber()
                    {
                        return _magicNumber;
                    }
    
                long getVersion()
                    {
                        return _version;
                    }
    
                boolean isCleanupActive()
                    {
                        return _cleanupActive;
                    }
    
                boolean isExtendActive()
                    {
                        return _extendActive;
                    }
    
                boolean isSequenceGap()
                    {
                        return _sequenceGap;
                    }
                    
                private void setCleanupActive( boolean cleanupActive )
                    {
                        _cleanupActive = cleanupActive;
                    }

                private void setCleanupCurrent( RecordInfo cleanupCurrent )
                    {
                        _cleanupCurrent = cleanupCurrent;
                    }
    
                private void setExtendActive( boolean extendActive )
                    {
                        _extendActive = extendActive;
                    }
    
                private void setExtendPhase( int extendPhase )
                    {
                        _extendPhase = extendPhase;
                    }

                private void setExtendTargetSize( int extendTargetSize )
                    {
                        _extendTargetSize = extendTargetSize;
                    }

                private void setFirstAfterGap( RecordInfo firstAfterGap )
                    {
                        _firstAfterGap = firstAfterGap;
                    }

                private void setLastBeforeGap( RecordInfo lastBeforeGap )
                    {
                        _lastBeforeGap = lastBeforeGap;
                    }

                private void setLatestExpired( long latestExpired )
                    {
                        _latestExpired = latestExpired;
                    }
    
                private void setMagicNumber( long magicNumber )
                    {
                        _magicNumber = magicNumber;
                    }

                private void setSequenceGap( boolean sequenceGap )
                    {
                        _sequenceGap = sequenceGap;
                    }
    
                private void setVersion( long version )
                    {
                        _version = version;
                    }

                private boolean _cleanupActive;
                private RecordInfo _cleanupCurrent;
                private boolean _extendActive;
                private int _extendPhase;
                private int _extendTargetSize;
                private RecordInfo _firstAfterGap;
                private RecordInfo _lastBeforeGap;
                private long _latestExpired;
                private long _magicNumber;
                private boolean _sequenceGap;
                private long _version;
            }

        /**
         * This inner class represents a chunk of EventRecord records for this EventDatabaseV2 object.
         */
        private class Chunk
            {
                /**
                 * @return The first Record in this Chunk.
                 */
                private EventRecord getFirstRecord()
                    {
                        // The first record is at the chunk's stored position; the constructor
                        // guarantees that position is at least 4.
                        return getRecordAtPosition( getPositionOfFirstRecord() + 0 );
                    }

                /**
                 * @return The last Record in this Chunk.
                 */
                private EventRecord getLastRecord()
                    {
                        // A chunk always holds at least one record, so the last position is never
                        // before the first. Example: first at 10 with 5 records gives last at 14.
                        return getRecordAtPosition( getPositionOfFirstRecord() + getNumberOfRecords() - 1 );
                    }

                /**
                 * @return The number of Records in this Chunk.
                 */
                private int getNumberOfRecords()
                    {
                        return _numberOfRecords;
                    }

                /**
                 * @return The position (record index) of the first Record in this Chunk.
                 */
                private int getPositionOfFirstRecord()
                    {
                        return _positionOfFirstRecord;
                    }

                /**
                 * @param record the Record to define the position of.
                 * @return The position (record index) of the supplied record if it is within this Chunk, else -1.
                 */
                private int getPositionOfRecord( EventRecord record )
                    {
                        // A binary search on record id, which only works if ids rise from the
                        // chunk's first record to its last. The result is a relative index, or -1.
                        int position = -1;
                        int min = 0;
                        int max = getNumberOfRecords();

                        while ( ( min < max ) && ( position < 0 ) )
                            {
                                // The same half-open [min, max) halving that findFirstMatch uses
                                // on times, applied here to ids.
                                int timeIndex = ( min + max ) / 2;
                                EventRecord recordAtTimeIndex = getRecordAtPosition( getPositionOfFirstRecord() + timeIndex );

                                // Ids are compared as signed longs, so the order follows Java's
                                // signed ordering.
                                if ( record.getId() < recordAtTimeIndex.getId() )
                                    {
                                        max = timeIndex;
                                    }
                                else if ( record.getId() > recordAtTimeIndex.getId() )
                                    {
                                        min = timeIndex + 1;
                                    }
                                else
                                    {
                                        // Event id at timeIndex is equal to eventId, we found it
                                        position = timeIndex;
                                    }
                            }

                        // -1 tells getRecordAfter and getRecordBefore to try the next chunk.
                        return position;
                    }

                /**
                 * Creates a new Chunk with the specifed attributes.
                 * @param positionOfFirstRecord this Chunk's positionOfFirstRecord value.
                 * @param numberOfRecords this Chunk's numberOfRecords value.
                 * @throws IllegalArgumentException if ( positionOfFirstRecord < 4 ).
                 * @throws IllegalArgumentException if ( numberOfRecords <= 0 ).
                 * @throws IllegalArgumentException if ( positionOfFirstRecord > ( getBuffer().capacity() / RECORD_SIZE ) ).
                 */
                private Chunk( int positionOfFirstRecord, int numberOfRecords )
                    {
                        // Positions below 4 would overlap the header area that getRecordAtPosition
                        // also refuses.
                        if ( positionOfFirstRecord < 4 )
                            {
                                throw new IllegalArgumentException( "offset < 4 i.e. " + positionOfFirstRecord + " < 4" );
                            }

                        // A chunk with zero or a negative count would break getLastRecord and the
                        // halving loops, so it is refused. If the header fields describe such a
                        // run, construction fails with IllegalArgumentException.
                        if ( numberOfRecords <= 0 )
                            {
                                throw new IllegalArgumentException( "numberOfRecords < = 0 i.e. " + numberOfRecords + " <= 0" );
                            }

                        // Only the first position is checked against the capacity. The end of the
                        // chunk is checked only when a record is actually read.
                        if ( positionOfFirstRecord > ( getBuffer().capacity() / EventDatabaseV2.RECORD_SIZE ) )
                            {
                                throw new IllegalArgumentException( "positionOfFirstRecord  > getBuffer().capacity() / RECORD_SIZE i.e. ( " + positionOfFirstRecord + "  > " + getBuffer().capacity() + " / " + EventDatabaseV2.RECORD_SIZE );
                            }

                        setPositionOfFirstRecord( positionOfFirstRecord );
                        setNumberOfRecords( numberOfRecords );
                    }

                /**
                 * @param numberOfRecords this Chunk's numberOfRecords value.
                 */
                private void setNumberOfRecords( int numberOfRecords )
                    {
                        _numberOfRecords = numberOfRecords;
                    }

                /**
                 * @param positionOfFirstRecord this Chunk's positionOfFirstRecord value.
                 */
                private void setPositionOfFirstRecord( int positionOfFirstRecord )
                    {
                        _positionOfFirstRecord = positionOfFirstRecord;
                    }

                /**
                 * The number of Records in this Chunk.
                 */
                private int _numberOfRecords;

                /**
                 * The position (record index) of the first Record in this Chunk.
                 */
                private int _positionOfFirstRecord;
            }

        /***********************************************************************
         ** Method(s) (private) 
         **********************************************************************/

        /**
         * Divides the records of this EventDatabaseV2 into Chunk(s) using the primary and secondary header records.
         */
        private void createChunks()
            {
                // Record numbers from the header are used directly as positions.
                final int firstValidRecord = getPrimaryHeader().getFirstValidRecord().getRecordNumber();
                final int latestRecord = getPrimaryHeader().getLatestRecord().getRecordNumber();

                // There is no wrap when the first valid record is not after the latest. Example:
                // first 4 and latest 99 give one chunk at 4 holding 99 - 4 + 1 = 96 records.
                if ( firstValidRecord <= latestRecord )
                    {
                        _chunks = new Chunk[1];
                        getChunks()[0] = new Chunk( firstValidRecord, latestRecord - firstValidRecord + 1 );
                    }
                else if ( getSecondaryHeader().isSequenceGap() == false )
                    {
                        // The data has wrapped with no gap, so there are two runs: from
                        // firstValidRecord up to but not including wrapPoint, then from
                        // wrapDestination through latestRecord.
                        final int wrapPoint = getPrimaryHeader().getWrapPoint();
                        final int wrapDestination = getPrimaryHeader().getWrapDestination();

                        _chunks = new Chunk[2];
                        // Example: firstValidRecord 500 and wrapPoint 1000 give 500 records, at
                        // positions 500 to 999.
                        getChunks()[0] = new Chunk( firstValidRecord, wrapPoint - firstValidRecord );
                        // Example: wrapDestination 4 and latestRecord 120 give 117 records, at
                        // positions 4 to 120.
                        getChunks()[1] = new Chunk( wrapDestination, latestRecord - wrapDestination + 1 );
                    }
                else
                    {
                        // The data has wrapped and there is a sequence gap, so there are three
                        // runs in time order. The first runs from firstValidRecord to
                        // lastBeforeGap, the second from firstAfterGap up to, but not including,
                        // wrapPoint, and the third from wrapDestination to latestRecord. The first
                        // and third include both ends.
                        final int wrapPoint = getPrimaryHeader().getWrapPoint();
                        final int wrapDestination = getPrimaryHeader().getWrapDestination();
                        final int lastBeforeGap = getSecondaryHeader().getLastBeforeGap().getRecordNumber();
                        final int firstAfterGap = getSecondaryHeader().getFirstAfterGap().getRecordNumber();

                        _chunks = new Chunk[3];
                        // Example: first 600, lastBeforeGap 700, firstAfterGap 750, wrapPoint
                        // 1000, wrapDestination 4 and latest 120 give chunks (600, 101), (750,
                        // 250) and (4, 117).
                        getChunks()[0] = new Chunk( firstValidRecord, lastBeforeGap - firstValidRecord + 1 );
                        getChunks()[1] = new Chunk( firstAfterGap, wrapPoint - firstAfterGap );
                        getChunks()[2] = new Chunk( wrapDestination, latestRecord - wrapDestination + 1 );
                    }
            }

        /**
         * @return The ByteBuffer (i.e. - mapped array) representing the entire header(s) and event database records.
         */
        private ByteBuffer getBuffer()
            {
                return _buffer;
            }

        /**
         * @return The Chunk(s) representing this EventDatabaseV2.
         */
        private Chunk[] getChunks()
            {
                // Assigned only by createChunks, which always stores one, two or three chunks, so
                // the array is never empty after construction.
                return _chunks;
            }

        /**
         * @return The first Chunk in this EventDatabaseV2.
         */
        private Chunk getFirstChunk()
            {
                // Chunk 0 always begins at the header's firstValidRecord, in every branch of
                // createChunks.
                return getChunks()[0];
            }

        /**
         * @return The last Chunk in this EventDatabaseV2.
         */
        private Chunk getLastChunk()
            {
                // The last chunk always ends at the header's latestRecord position.
                return getChunks()[getChunks().length - 1];
            }

        /**
         * @return An object wrapping the primary header record as described in the database documentation.
         */
        private PrimaryHeaderRecord getPrimaryHeader()
            {
                return _primaryHeader;
            }

        /**
         * @return An object wrapping the secondary header record as described in the database documentation.
         */
        private SecondaryHeaderRecord getSecondaryHeader()
            {
                return _secondaryHeader;
            }

        /**
         * @param buffer the ByteBuffer containing the entire header(s) and event database records of this EventDatabaseV2.
         */
        private void setBuffer( ByteBuffer buffer )
            {
                // Set once in the constructor. The same buffer is shared by the headers, every
                // Chunk and every EventRecord view.
                _buffer = buffer;
            }

        /**
         * @param primaryHeader the PrimaryHeaderRecord object as described in the database documentation. 
         */
        private void setPrimaryHeader( PrimaryHeaderRecord primaryHeader )
            {
                _primaryHeader = primaryHeader;
            }

        /**
         * @param secondaryHeader the SecondaryHeaderRecord object as described in the database documentation. 
         */
        private void setSecondaryHeader( SecondaryHeaderRecord secondaryHeader )
            {
                _secondaryHeader = secondaryHeader;
            }

        /**
         * The ByteBuffer (i.e. - mapped array) representing the entire header(s) and event database records.
         */
        private ByteBuffer _buffer;

        /**
         * The Chunk(s) representing this EventDatabaseV2.
         */
        private Chunk[] _chunks;

        /**
         * The PrimaryHeaderRecord as described in the databse documentation.
         */
        private PrimaryHeaderRecord _primaryHeader;

        /**
         * The SecondaryHeaderRecord as described in the databse documentation.
         */
        private SecondaryHeaderRecord _secondaryHeader;
    }
