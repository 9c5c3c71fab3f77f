/*
 * Immutable set of query settings, filled in through a mutable Builder whose setters check their
 * values and whose build copies every field into a new QueryParameters. Each build makes an
 * independent object, so the builder can be changed and built again without affecting earlier
 * results. Defaults are a BACKWARDS search, 10 results, no range limit, a start time of -1 and
 * every filter mask at zero.
 */
package uk.org.minerio.eventdb;

public final class QueryParameters
{
	public static class Builder
	{
		public QueryParameters build()
		{
			return new QueryParameters( this );
		}

		public long getCameraBitmask()
		{
			return _cameraBitmask;
		}

		public long getGPSBitmask()
		{
			return _gpsBitmask;
		}

		public int getJulianStartTimeInSeconds()
		{
			return _startTime;
		}

		public int getMaximumNumberOfResults()
		{
			return _maximumNumberOfResults;
		}

		public int getRangeInSeconds()
		{
			return _rangeInSeconds;
		}

		public SearchDirection getSearchDirection()
		{
			return _searchDirection;
		}

		public long getSystemBitmask()
		{
			return _systemBitmask;
		}

		public long getVMDBitmask()
		{
			return _vmdBitmask;
		}

		public void setCameraBitmask( long bitmask )
		{
			_cameraBitmask = bitmask;
		}

		public void setGPSBitmask( long bitmask )
		{
			_gpsBitmask = bitmask;
		}

		public void setJulianStartTimeInSeconds( int seconds )
		{
			_startTime = seconds;
		}

		/**
		 * The result limit must be at least 1; QueryV1 stops its walk once this many records pass
		 * the filters.
		 */
		public void setMaximumNumberOfResults( int maximum )
		{
			if ( maximum > 0 )
			{
				_maximumNumberOfResults = maximum;
			}
			else
			{
				throw new IllegalArgumentException( "maximum <= 0" );
			}
		}

		/**
		 * Zero means no range limit; negative values are refused.
		 */
		public void setRangeInSeconds( int seconds )
		{
			if ( seconds >= 0 )
			{
				_rangeInSeconds = seconds;
			}
			else
			{
				throw new IllegalArgumentException( "seconds < 0" );
			}
		}

		public void setSearchDirection( SearchDirection direction )
		{
			if ( direction != null )
			{
				_searchDirection = direction;
			}
			else
			{
				throw new NullPointerException( "direction == null" );
			}
		}

		public void setSystemBitmask( long bitmask )
		{
			_systemBitmask = bitmask;
		}

		public void setVMDBitmask( long bitmask )
		{
			_vmdBitmask = bitmask;
		}

		/**
		 * A mask of zero turns its filter off; QueryV1.recordPassesFilters applies each non-zero
		 * mask as its own test.
		 */
		private long _cameraBitmask = 0;
		private long _gpsBitmask = 0;
		private int _maximumNumberOfResults = DEFAULT_NUMBER_OF_RESULTS;
		private int _rangeInSeconds = 0;
		private SearchDirection _searchDirection = DEFAULT_SEARCH_DIRECTION;
		/**
		 * A negative start, as this default, makes QueryV1 begin at the newest or the oldest
		 * record depending on the direction.
		 */
		private int _startTime = -1;
		private long _systemBitmask = 0;
		private long _vmdBitmask = 0;
	}

	public enum SearchDirection
	{
		FORWARDS, BACKWARDS
	}

	public static final SearchDirection DEFAULT_SEARCH_DIRECTION = SearchDirection.BACKWARDS;
	public static final int DEFAULT_NUMBER_OF_RESULTS = 10;

	public long getCameraBitmask()
	{
		return _cameraBitmask;
	}

	public long getGPSBitmask()
	{
		return _gpsBitmask;
	}

	public int getJulianStartTimeInSeconds()
	{
		return _startTime;
	}

	public int getMaximumNumberOfResults()
	{
		return _maximumNumberOfResults;
	}

	public int getRangeInSeconds()
	{
		return _rangeInSeconds;
	}

	public SearchDirection getSearchDirection()
	{
		return _searchDirection;
	}

	public long getSystemBitmask()
	{
		return _systemBitmask;
	}

	public long getVMDBitmask()
	{
		return _vmdBitmask;
	}

	/**
	 * Copies every builder value through the private setters, which do no checking because the
	 * builder's setters already did; the initial values of the fields below are therefore always
	 * overwritten.
	 */
	private QueryParameters( Builder builder )
	{
		setCameraBitmask( builder.getCameraBitmask() );
		setGPSBitmask( builder.getGPSBitmask() );
		setJulianStartTimeInSeconds( builder.getJulianStartTimeInSeconds() );
		setMaximumNumberOfResults( builder.getMaximumNumberOfResults() );
		setRangeInSeconds( builder.getRangeInSeconds() );
		setSearchDirection( builder.getSearchDirection() );
		setSystemBitmask( builder.getSystemBitmask() );
		setVMDBitmask( builder.getVMDBitmask() );
	}

	private void setCameraBitmask( long bitmask )
	{
		_cameraBitmask = bitmask;
	}

	private void setGPSBitmask( long bitmask )
	{
		_gpsBitmask = bitmask;
	}

	private void setJulianStartTimeInSeconds( int seconds )
	{
		_startTime = seconds;
	}

	private void setMaximumNumberOfResults( int maximum )
	{
		_maximumNumberOfResults = maximum;
	}

	private void setRangeInSeconds( int seconds )
	{
		_rangeInSeconds = seconds;
	}

	private void setSearchDirection( SearchDirection direction )
	{
		_searchDirection = direction;
	}

	private void setSystemBitmask( long bitmask )
	{
		_systemBitmask = bitmask;
	}

	private void setVMDBitmask( long bitmask )
	{
		_vmdBitmask = bitmask;
	}

	private long _cameraBitmask = -1L;
	private long _gpsBitmask = 0;
	private int _maximumNumberOfResults;
	private int _rangeInSeconds;
	private SearchDirection _searchDirection;
	private int _startTime = 0;
	private long _systemBitmask = 0;
	private long _vmdBitmask = 0;
}
