/*
 * Lists the recordable disc formats an export can target, each with a numeric index, a display
 * label, a capacity in bytes and a CD or DVD family code. Static lookups turn an index, an exact
 * label or a required byte count back into constants, and each throws IllegalArgumentException
 * when nothing matches; toString adds a scaled capacity to the label.
 */
package uk.org.minerio.export.media;

import java.util.ArrayList;

public enum RecordMediaTypeEnum {

    /**
     * Indices are not contiguous (1, 2, 5 to 8), capacities are decimal bytes, and the last
     * argument holds one of the CD or DVD codes declared below.
     */
    CD_MODE1_74(1, "CD Mode 1, 74 min", 650000000L, 1),
    CD_MODE1_80(2, "CD Mode 1, 80 min", 700000000L, 1),
    DVD_MINUS_R(5, "DVD-R", 4700000000L, 2),
    DVD_MINUS_RW(6, "DVD-RW", 4700000000L, 2),
    DVD_PLUS_R(7, "DVD+R", 4700000000L, 2),
    DVD_PLUS_RW(8, "DVD+RW", 4700000000L, 2);
    public final static int DVD = 2;
    public final static int CD = 1;
    private final int _index;
    private final String _description;
    private final long _size;
    /**
     * Stored as a short but widened back to int by getType.
     */
    private final short _type;

    RecordMediaTypeEnum(int idx, String desc, long size, int type) {
        _index = idx;
        _description = desc;
        _size = size;
        _type = (short) type;
    }

    @Override
    public String toString() {
        // Scales by the largest unit the size exceeds, e.g. 4700000000 gives 4.7 GB and 650000000
        // gives 650.0 MB.
        float number = _size / 1e3f;
        String tag = "KB";

        if (_size > 1e9f) {
            number = _size / 1e9f;
            tag = "GB";
        } else if (_size > 1e6) {
            number = _size / 1e6f;
            tag = "MB";
        }

        return String.format(_description + " (%01.1f %s)", number, tag);
    }

    public int getType() {
        return _type;
    }

    public int getIndex() {
        return _index;
    }

    public String getDescription() {
        return _description;
    }

    public long getSize() {
        return _size;
    }

    /**
     * Linear scan that returns the first constant with a matching index, e.g. 5 gives DVD_MINUS_R.
     */
    public static RecordMediaTypeEnum fromIndex(int idx) throws IllegalArgumentException {
        RecordMediaTypeEnum retLayout = null;
        for (RecordMediaTypeEnum e : values()) {
            if (e._index == idx) {
                retLayout = e;
                break;
            }
        }
        if (retLayout == null) {
            throw new IllegalArgumentException("RecordMediaTypeEnum: Unknown layout for index '" + idx + "'");
        }
        return retLayout;
    }

    /**
     * Case-sensitive exact match on the label; a null name matches nothing and ends in the
     * exception.
     */
    public static RecordMediaTypeEnum fromDescription(String leName) throws IllegalArgumentException {
        RecordMediaTypeEnum retLayout = null;
        for (RecordMediaTypeEnum e : values()) {
            if (e._description.equals(leName)) {
                retLayout = e;
                break;
            }
        }
        if (retLayout == null) {
            throw new IllegalArgumentException("RecordMediaTypeEnum: Unknown layout '" + leName + "'");
        }
        return retLayout;
    }

    /**
     * Collects, in declaration order, every format holding at least ms bytes, e.g. 680000000 gives
     * CD_MODE1_80 and all four DVD formats; the result is never empty, because no match throws
     * instead.
     */
    public static ArrayList<RecordMediaTypeEnum> fromMediaSize(long ms) throws IllegalArgumentException {
        ArrayList<RecordMediaTypeEnum> retLayout = null;
        for (RecordMediaTypeEnum e : values()) {
            if (e._size >= ms) {
                if (retLayout == null) {
                    retLayout = new ArrayList<RecordMediaTypeEnum>();
                }
                retLayout.add(e);
            }
        }
        if (retLayout == null) {
            throw new IllegalArgumentException("RecordMediaTypeEnum: No definded layouts with at least '" + ms
                    + "' bytes storage size");
        }
        return retLayout;
    }
}
