/*
 * Static helpers that read fixed-width zero-terminated strings and unsigned 32-bit integers from a
 * ByteBuffer at absolute offsets, checking the bounds first.
 */
package uk.org.minerio.eventdb;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

final class Utilities
{
	/**
	 * Decodes at most length bytes from offset as UTF-8, stopping before the first zero byte, so a
	 * field with no zero byte uses all length bytes. It moves the buffer's position and leaves it
	 * just after the decoded bytes.
	 */
	static String getString( ByteBuffer buffer, int offset, int length )
	{
		int realLength = 0;
		String result;

		if ( buffer == null )
		{
			throw new NullPointerException( "buffer == null" );
		}

		if ( offset < 0 )
		{
			throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
		}

		if ( offset >= buffer.capacity() )
		{
			throw new IllegalArgumentException( "offset >= buffer.capacity i.e. " + offset + " >= " + buffer.capacity() );
		}

		if ( length < 0 )
		{
			throw new IllegalArgumentException( "length < 0 i.e. " + length + " < 0" );
		}

		if ( ( offset + length ) > buffer.capacity() )
		{
			throw new IllegalArgumentException( "( offset + length ) > buffer.capacity() i.e. (" + offset + " + " + length + ") > " + buffer.capacity() );
		}

		buffer.position( offset );

		// Count bytes up to the first NUL terminator, capped at the field length.
		while ( realLength < length && buffer.get() != 0 )
		{
			++realLength;
		}

		byte[] bytes = new byte[ realLength ];

		buffer.position( offset );
		buffer.get( bytes );

		try
		{
			result = new String( bytes, "UTF-8" );
		}
		catch ( UnsupportedEncodingException ex )
		{
			ex.printStackTrace();
			result = "";
		}

		return result;
	}

	/**
	 * Reads the four bytes at offset as an int in the buffer's byte order and masks it into a
	 * long, so a stored -1 comes back as 4294967295 instead of a negative value. The buffer's
	 * position is not changed.
	 */
	static long getUnsignedInt( ByteBuffer buffer, int offset )
	{
		long value;

		if ( buffer == null )
		{
			throw new NullPointerException( "buffer == null" );
		}

		if ( offset < 0 )
		{
			throw new IllegalArgumentException( "offset < 0 i.e. " + offset + " < 0" );
		}

		// offset may be at most capacity minus 4 so that all four bytes lie inside the buffer.
		if ( offset <= ( buffer.capacity() - 4 ) )
		{
			value = buffer.getInt( offset ) & 0xFFFFFFFFL;
		}
		else
		{
			throw new IllegalArgumentException( "offset > ( buffer.capacity() - 4 ) i.e. " + offset + " > ( " + buffer.capacity() + " - 4 )" );
		}

		return value;
	}

	private Utilities()
	{
	}
}
