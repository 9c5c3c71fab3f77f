/*
 * Holds the filters for one events.cgi query (time window, format, list length, free text and five
 * bit masks) and turns them into a query string in getCgiCommand. Callers give a start and end as
 * milliseconds or Dates; the class stores them as seconds and folds them into time (the start) and
 * range (end minus start, or the bare end when no start is set). setForward and setBackward flip
 * the direction by changing the sign of listlength and rebuilding the range from the stored start
 * and end. The constructor keeps a snapshot of the command so hasChanged can tell whether the
 * query needs re-running.
 */
package uk.org.minerio.control;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Parameters for an events.cgi query, built into a cgi command string.
 */
public class EventQueryParams
    {

    public static final String JS = "js";
    public static final String CSV ="csv";
    public static final String HTML = "html";
    /**
     * Both markers are Long.MIN_VALUE, so a value cleared as a time also reads as a cleared range
     * and the reverse; getCgiCommand leaves that parameter out.
     */
    public static final long IGNORE_TIME = Long.MIN_VALUE;
    public static final long IGNORE_RANGE = Long.MIN_VALUE;
    /**
     * A list length equal to this value is left out of the command, so a length of exactly 100
     * produces no listlength parameter.
     */
    public static final int IGNORE_LISTLENGTH = 100;

    /**
     * These starting values are replaced by reset() in the constructor; after construction time
     * and range hold the ignore markers and format is CSV.
     */
    private long time = 0;
    private long range = Integer.MAX_VALUE;
    private String format = JS;
    /**
     * The sign of the list length carries the direction: setBackward makes it negative and
     * setForward positive. A request for zero falls back to this default.
     */
    private int defaultListLength = -30;
    private int listlength = 100;
    private String text = new String("");
    private BitMask cammask = new BitMask(64);
    private BitMask almmask = new BitMask(32);
    private BitMask vmdmask = new BitMask(64);
    private BitMask gpsmask = new BitMask(64);
    private BitMask sysmask = new BitMask(64);

    /**
     * Snapshot that hasChanged compares against; filled by the constructor and emptied by reset.
     */
    private String cgiCommand = "";
    private enum TimeIs {VOID, INCREASING, DECREASING}

    /**
     * Start and end as given by the user, in seconds, kept apart from time and range so the window
     * can be rebuilt when the direction flips.
     */
    private long userEndTime = IGNORE_TIME;
    private long userStartTime = IGNORE_TIME;

    /**
     * Whether a start and an end are in force; a range of zero is only kept as a real value while
     * both are set (see setRange).
     */
    private boolean _isEndTime = false;
    private boolean _isStartTime = false;
    /**
     * Range captured by setMaxRange and restored by resetRange.
     */
    private long _rangeMax = Long.MIN_VALUE;

    /**
     * Directions before and after the last setForward/setBackward; resetRange acts only when they
     * differ.
     */
    private TimeIs _prevTimeDirection = TimeIs.VOID;
    private TimeIs _currTimeDirection = TimeIs.DECREASING;

    public EventQueryParams(int defaultListLength)
        {
        this.defaultListLength = defaultListLength;
        // reset must run first: it fills every field from defaultListLength, so the snapshot taken
        // next describes the reset state, e.g. "events.cgi?format=csv&listlength=-30" for a
        // default of -30 with cleared masks.
        reset();
        cgiCommand = getCgiCommand();
        }


    /**
     * Return a string encoding the state of the object in the form used by the cgi
     */
    public String getCgiCommand()
        {
        // Builds the string in a fixed order (time, range, format, listlength, text, masks), each
        // followed by '&' and skipped when it holds its ignore marker or is empty.
        String retStr = "events.cgi?";
        if(listlength>0)
            {
            if(time!=EventQueryParams.IGNORE_TIME)
                {
                retStr+="time="+time+"&";
                }
            if(range != EventQueryParams.IGNORE_RANGE)
                {
                long rng = range;
                retStr+="range="+rng+"&";
                }
            }
        else
            {
            if (time != EventQueryParams.IGNORE_TIME) {
                retStr += "time=" + time + "&";
            }

            if (range != EventQueryParams.IGNORE_RANGE) {
                long rng = range;
                retStr += "range=" + rng + "&";
            }
        }
        // Format is always sent, so the command never ends at the '?'.
        retStr+="format="+getFormat()+"&";

        if(listlength!=EventQueryParams.IGNORE_LISTLENGTH)
            {
            retStr+="listlength="+listlength+"&";
            }

        if(!text.equals(""))
            {
                // Text is URL-encoded as UTF-8; if encoding fails, the text parameter is dropped
                // and the failure is only logged.
                try
                    { retStr+="text="+URLEncoder.encode(this.text,"UTF-8")+"&";
                    }
                catch (UnsupportedEncodingException ex)
                    { Logger.getLogger(this.getClass()).info("Problem url encoding: '" + this.text + "' exception: " + ex);
                    }
            }

        if(!cammask.isEmpty())
            {
            // The camera mask is sent twice, as cammask and again as textmask with the same hex
            // value.
            retStr+="cammask="+cammask.toHex()+"&";
            retStr+="textmask="+cammask.toHex()+"&";
            }
        if(!almmask.isEmpty())
            {
            retStr+="almmask="+almmask.toHex()+"&";
            }
        if(!vmdmask.isEmpty())
            {
            retStr+="vmdmask="+vmdmask.toHex()+"&";
            }
        if(!gpsmask.isEmpty())
            {
            retStr+="gpsmask="+gpsmask.toHex()+"&";
            }
        if(!sysmask.isEmpty())
            {
            retStr+="sysmask="+sysmask.toHex();
            }

        // Every earlier parameter leaves a trailing '&', so the last one is trimmed; e.g.
        // "events.cgi?time=1000&format=csv&" becomes "events.cgi?time=1000&format=csv".
        if(retStr.endsWith("&"))
            {
            retStr = retStr.substring(0, retStr.length()-1);
            }

        return retStr;
        }


    /**
     * Return true if the current state of the parameter will generate a different cgi command string to the stored one<br/>
     * This is used to decide if the event query should be re-run
     */
    public boolean hasChanged()
        {
        // Compares a freshly built command with the snapshot; after reset the snapshot is empty,
        // so this returns true because every built command starts with "events.cgi?".
        String oldCgi = cgiCommand;
        String newCgi = getCgiCommand();
        cgiCommand = oldCgi;
        return(!newCgi.equals(oldCgi));
        }

    public void setDefaultListLength( int ll)
        {
        this.defaultListLength=ll;
        }

    /**
     * Reset all items to 'as if new' state
     */
    public void reset()
        {

        time = EventQueryParams.IGNORE_TIME;
        range = EventQueryParams.IGNORE_RANGE;

        userEndTime = EventQueryParams.IGNORE_TIME;
        userStartTime = EventQueryParams.IGNORE_TIME;
        _isStartTime = false;
        _isEndTime = false;
        setRangeReset(true);

        // Direction goes back to DECREASING, but _prevTimeDirection keeps its value.
        _currTimeDirection = TimeIs.DECREASING;

        format = EventQueryParams.CSV;

        // listlength takes the default as given, including its sign.
        listlength = defaultListLength;

        text = new String("");
        cammask.clear();
        almmask.clear();
        vmdmask.clear();
        gpsmask.clear();
        sysmask.clear();
        cgiCommand = new String("");

        }

    public void clearCamMask() {cammask.clear();}

    /**
     * Stores the current range as the maximum range; the argument is not used.
     */
    public void setMaxRange(long rangems) {_rangeMax = range;}

    public long getMaxRange() { return _rangeMax;}

// ========= CONTROL METHODS =========

     public long getTime() {return time;}

     public void setTime(long time)
        {
        this.time = time;
        // A real time marks a start as set; clearing the time with IGNORE_TIME instead sends any
        // stored end itself as the range.
        if (time != IGNORE_TIME) {
            _isStartTime = true;
        } else {
            if (userEndTime != IGNORE_TIME) {
                setRange(userEndTime);
            }
        }
    }


    public void setForward() {

        // With no end, the range is dropped, which also forgets any stored end. With both start
        // and end, the range is rebuilt as the span, e.g. start 100 s and end 160 s give 60.
        if (!_isEndTime) {
            setRange(EventQueryParams.IGNORE_RANGE);
        } else { // isEndTime
            if (isRangeSet()) {
                setRange(userEndTime - time);
            }
        }

        setPrevTimeDirection(getCurrTimeDirection());
        setCurrTimeDirection(TimeIs.INCREASING);
        // Forward is expressed as a positive list length, e.g. -30 becomes 30.
        setListlength((Math.abs(listlength)));
    }

    public void setBackward() {

        // Without a start, setStartTime(0) clears time and start. With both ends, range becomes
        // time minus the stored start; that is 0 while time still holds that start, and setRange
        // keeps the 0 because both flags are set.
        if (!_isStartTime) {
            setStartTime((long)0);
        } else { // isStartTime
            if (isRangeSet()) {
                setRange(time - getStartTime());
            }
        }

        setPrevTimeDirection(getCurrTimeDirection());
        setCurrTimeDirection(TimeIs.DECREASING);
        // Backward is expressed as a negative list length, e.g. 30 becomes -30.
        setListlength(-1 * (Math.abs(listlength)));
    }

    public void setStartTime(Date startTime) {

        if (startTime != null) {
            setStartTime(startTime.getTime());
        } else {
            // A null Date clears the start through the zero branch below.
            setStartTime((long) 0);
        }
    }


    /**
     * @param startTime start time in milliseconds; stored in seconds
     */
    public void setStartTime(long startTime)
        {
        // Only positive values count as a start. Milliseconds are cut to whole seconds, e.g. 1500
        // gives 1, so inputs of 1 to 999 become a start of 0 seconds.
        if (startTime > 0)
            {
            long start = (startTime / 1000);
            userStartTime = start;
            setTime(start);
            _isStartTime = true;
            }
        else
            {
            // Clearing goes through setTime with the ignore marker, so a stored end is re-sent as
            // an absolute range.
            setTime(Long.MIN_VALUE);
            _isStartTime = false;
            userStartTime = Long.MIN_VALUE;
            }

    }



    public long getStartTime() { return userStartTime; }

    public long getRange() {return range;}

    /**
     * IGNORE_RANGE also forgets the stored end. A zero span turns into IGNORE_RANGE unless both
     * start and end flags are already set, so an empty window is only kept when both ends are
     * known.
     */
    public void setRange(long range) {

        this.range = range;

        if (range == IGNORE_RANGE) {
            userEndTime = IGNORE_TIME;
        } else {

            if (!(_isStartTime && _isEndTime)) {

                if (range == 0) {
                    this.range = IGNORE_RANGE;
                }
            }
        }
    }



    public void setEndTime(Date endTime) {

        if (endTime != null) {
            setEndTime(endTime.getTime());
            // The end flag is set here even when no start was set, a case that setEndTime(long)
            // leaves unflagged.
            _isEndTime = true;
        } else {
            // A null Date clears the range, which also forgets any stored end.
            setRange(EventQueryParams.IGNORE_RANGE);
        }
    }


    public long getEndTime() { return userEndTime; }

    /**
     * @param endTime end time in milliseconds; stored in seconds
     */
    public void setEndTime(long endTime) {

        // With a start, range is the span in seconds, e.g. time 100 and 160000 ms give range 60.
        // setRange runs before _isEndTime is set, so a zero span on a first end still becomes
        // IGNORE_RANGE. Without a start, range holds the absolute end and the end flag is left as
        // it was.
        if (endTime > 0) {

            long end = (endTime / 1000);

            if (time != IGNORE_TIME) {
                setRange(end - time);
                userEndTime = end;
                _isEndTime = true;
            } else {
                setRange(end);
                userEndTime = end;
            }

        } else {
            _isEndTime = false;
            setRange(EventQueryParams.IGNORE_RANGE);
        }

    }



    public String getFormat() {return format;}


    public void setFormat(String format) {this.format = format;}

    public int getListlength() {return listlength;}

    /**
     * @param listlength the list length; 0 selects the default list length
     */
    public void setListlength(int listlength) {
        // Zero maps to the default length.
        if(listlength==0)
            this.listlength=defaultListLength;
        else
            this.listlength = listlength;
    }

    public void absListlength() {listlength = Math.abs(listlength);}

    public String getText() {return text;}

    public void setText(String text) {this.text = text;}

    public BitMask getCammask() {return cammask;}

    public void setCammask(BitMask cammask) {this.cammask = cammask;}

    public BitMask getAlmmask() {return almmask;}

    public void setAlmmask(BitMask almmask) {this.almmask = almmask;}

    public BitMask getVmdmask() {return vmdmask;}

    public void setVmdmask(BitMask vmdmask) {this.vmdmask = vmdmask;}

    public BitMask getGpsmask() {return gpsmask;}

    public void setGpsmask(BitMask gpsmask) {this.gpsmask = gpsmask;}

    public BitMask getSysmask() {return sysmask;}

    public void setSysmask(BitMask sysmask) {this.sysmask=sysmask;}


    /**
     * Standard equals method
     */
    @Override
    public boolean equals(Object obj)
        {
        // Equality covers only the fields that go into the command. Stored start and end, flags
        // and direction are ignored, so objects differing only in those compare equal.
        if (obj instanceof EventQueryParams)
            {
            EventQueryParams o = (EventQueryParams) obj;
            return this.time == o.time
                    && this.range == o.range
                    && ((this.format == null && o.getFormat() == null) || (this.format != null && this.format.equals(o.getFormat())))
                    && this.listlength == o.listlength
                    && ((this.text == null && o.text == null) || (this.text != null && this.text.equals(o.text)))
                    && ((this.cammask == null && o.cammask == null) || (this.cammask != null && this.cammask.equals(o.cammask)))
                    && ((this.almmask == null && o.almmask == null) || (this.almmask != null && this.almmask.equals(o.almmask)))
                    && ((this.vmdmask == null && o.vmdmask == null) || (this.vmdmask != null && this.vmdmask.equals(o.vmdmask)))
                    && ((this.gpsmask == null && o.gpsmask == null) || (this.gpsmask != null && this.gpsmask.equals(o.gpsmask)))
                    && ((this.sysmask == null && o.sysmask == null) || (this.sysmask != null && this.sysmask.equals(o.sysmask)));
        }
        return false;
        }

    /**
     * Standard hashCode method
     */
    @Override
    public int hashCode()
        {
        // Hashes the same fields that equals compares, using the 31-multiplier pattern and folding
        // each long into an int by xoring its two halves.
        int hash = 1;
        hash = hash *31 + (int)(this.time ^ (this.time >>> 32));
        hash = hash *31 + (int)(this.range ^ (this.range >>> 32));
        hash = hash *31 + (this.format == null? 0: this.format.hashCode());
        hash = hash *31 + (this.listlength ^ (this.listlength >>> 32));
        hash = hash *31 + (this.text == null? 0: this.text.hashCode());
        hash = hash *31 + (this.cammask == null? 0: this.cammask.hashCode());
        hash = hash *31 + (this.almmask == null? 0: this.almmask.hashCode());
        hash = hash *31 + (this.vmdmask == null? 0: this.vmdmask.hashCode());
        hash = hash *31 + (this.gpsmask == null? 0: this.gpsmask.hashCode());
        hash = hash *31 + (this.sysmask == null? 0: this.sysmask.hashCode());
        return hash;
        }

    /**
     * Restores the maximum range when the time direction has changed and the range has run out.
     */
    public void resetRange() {

            StringBuilder s = new StringBuilder();

            // Restores only when the direction changed at the last setForward/setBackward and the
            // range sits at zero with a start or end flagged. If setMaxRange was never called, the
            // stored value is Long.MIN_VALUE, so the range is cleared instead.
            if (_prevTimeDirection != _currTimeDirection & isAtRangeLimit()) {

                s.append("-> range reset");
                setRange(getMaxRange());
                setRangeReset(true);

            } else {
                setRangeReset(false);
            }

           // The log line is empty when no reset happens.
           Logger.getLogger(this.getClass()).info(s.toString());

    }

    private boolean isAtRangeLimit() {
        // True when range is exactly 0 and at least one of start and end is flagged.
        return (_isStartTime | _isEndTime) & range==0;
    }

    private boolean  isRangeSet() {
        return (_isStartTime && _isEndTime);
    }

    private void   setRangeReset(boolean b) {}

    private void   setPrevTimeDirection(TimeIs t){ _prevTimeDirection = t;}

    private TimeIs   getPrevTimeDirection(){ return _prevTimeDirection;}

    private void   setCurrTimeDirection(TimeIs t){ _currTimeDirection = t;}

    private TimeIs   getCurrTimeDirection(){ return _currTimeDirection;}

    private boolean isEndTime() { return _isEndTime; }
    private void   setEndTime(boolean b) { _isEndTime = b; }

    private boolean isStartTime() { return _isStartTime; }
    private void   setStartTime(boolean b) { _isStartTime = b; }


    }
