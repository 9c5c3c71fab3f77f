package uk.org.minerio.control;

public final class AccelerometerReading implements Comparable<AccelerometerReading> {

	/**
	 * Constructor. All fields are final so this is the place to initialize
	 * them.
	 * @param timestamp Time data received. Must be greater than or equal to 0.
	 * @param x First value received.
	 * @param y Second value received.
	 * @param z Third value received.
	 */
	public AccelerometerReading( long timestamp, float x, float y, float z )
	{
		// Negative timestamps are rejected; callers clamp to 0 before constructing.
		if( timestamp < 0 )
		{
			throw new IllegalArgumentException( "timestamp < 0" );
		}
		
		this.timestamp = timestamp;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		boolean equals = false;
		
		if( (obj != null) && (obj instanceof AccelerometerReading) )
		{
			AccelerometerReading other = (AccelerometerReading) obj;
			
			// Equality uses only the timestamp, so two readings with equal times but different x,
			// y, z are equal.
			equals = (this.timestamp == other.timestamp );
		}
		
		return equals;
	}

	@Override
	public int hashCode()
	{
		return (int) (timestamp ^ (timestamp >>> 32));
	}

	@Override
	public String toString()
	{
		return String.format( "timestamp: %d, x: %f, y: %f, z: %f", timestamp, x, y, z );
	}

	@Override
	public int compareTo( AccelerometerReading o )
	{
		// Explicit comparisons instead of subtraction avoid overflow when squeezing a long
		// difference into an int.
		int result = 0;
		if( timestamp < o.timestamp )
		{
			result = -1;
		}
		else if ( timestamp > o.timestamp )
		{
			result = 1;
		}
		
		return result;
	}
	
	/** Time the data measurement was received. */
	public final long timestamp;

	/** X axis g force. */
	public final float x;

	/** Y axis g force. */
	public final float y;

	/** Z axis g force. */
	public final float z;
}
