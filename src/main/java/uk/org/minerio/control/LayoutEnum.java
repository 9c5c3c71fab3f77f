package uk.org.minerio.control;

import org.apache.log4j.Logger;

/**
 * Enumerator for a view-layout.
 */
public enum LayoutEnum {
    /// Single-page layout
    SINGLE (0, Layout.SINGLE, 1, 0),
    /// Four-way layout
    QUAD (1, Layout.QUAD, 4, 1),
    /// Nine-way layout
    NINE_WAY (2, Layout.NINE_WAY, 9, 4),
    /// Sixteen-way layout
    SIXTEEN_WAY (3, Layout.SIXTEEN_WAY, 16, 7),
    /// Twenty-five-way layout
    TWENTY_FIVE_WAY (4, Layout.TWENTY_FIVE_WAY, 25, 10),
    /// Thirty-six-way layout
    THIRTY_SIX_WAY (5, Layout.THIRTY_SIX_WAY, 36, 10),
    /// Four + Three view, with four segment at top left
    FOUR_TL_PLUS_THREE (6, Layout.FOUR_TL_PLUS_THREE, 7, 3),
    /// Four + Three view, with four segment at top right
    FOUR_TR_PLUS_THREE (7, Layout.FOUR_TR_PLUS_THREE, 7, 3),
    /// Four + Three view, with four segment at bottom right
    FOUR_BR_PLUS_THREE (8, Layout.FOUR_BR_PLUS_THREE, 7, 3),
    /// Four + Three view, with four segment at bottom left
    FOUR_BL_PLUS_THREE (9, Layout.FOUR_BL_PLUS_THREE, 7, 3),
    /// Eight + Two view, with eight segments at the bottom
    EIGHT_PLUS_TWO_B (10, Layout.EIGHT_PLUS_TWO_B, 10, 5),
    /// Eight + Two view, with eight segments at the left
    EIGHT_PLUS_TWO_L (11, Layout.EIGHT_PLUS_TWO_L, 10, 5),
    /// Eight + Two view, with eight segments at the right
    EIGHT_PLUS_TWO_R (12, Layout.EIGHT_PLUS_TWO_R, 10, 5),
    /// Eight + Two view, with eight segments at the top
    EIGHT_PLUS_TWO_T (13, Layout.EIGHT_PLUS_TWO_T, 10, 5),
    /// Twelve + One view, with twelve segment at top left
    TWELVE_PLUS_ONE_TL (14, Layout.TWELVE_PLUS_ONE_TL, 13, 6),
    /// Twelve + One view, with twelve segment at top right
    TWELVE_PLUS_ONE_TR (15, Layout.TWELVE_PLUS_ONE_TR, 13, 6),
    /// Twelve + One view, with twelve segment at bottom left
    TWELVE_PLUS_ONE_BL (16, Layout.TWELVE_PLUS_ONE_BL, 13, 6),
    /// Twelve + One view, with twelve segment at bottom right
    TWELVE_PLUS_ONE_BR (17, Layout.TWELVE_PLUS_ONE_BR, 13, 6),
    /// Picture-in-Picture View, with single image at top left
    SINGLE_PIP_TL (18, Layout.SINGLE_PIP_TL, 2, 8),
    /// Picture-in-Picture View, with single image at top right
    SINGLE_PIP_TR (19, Layout.SINGLE_PIP_TR, 2, 8),
    /// Picture-in-Picture View, with single image at bottom left
    SINGLE_PIP_BL (20, Layout.SINGLE_PIP_BL, 2, 8),
    /// Picture-in-Picture View, with single image at bottom right
    SINGLE_PIP_BR (21, Layout.SINGLE_PIP_BR, 2, 8),
    /// Quad Picture-in-Picture View, with quad image at top left
    QUAD_PIP_TL (22, Layout.QUAD_PIP_TL, 5, 10),
    /// Quad Picture-in-Picture View, with quad image at top right
    QUAD_PIP_TR (23, Layout.QUAD_PIP_TR, 5, 10),
    /// Quad Picture-in-Picture View, with quad image at bottom left
    QUAD_PIP_BL (24, Layout.QUAD_PIP_BL, 5, 10),
    /// Quad Picture-in-Picture View, with quad image at bottom right
    QUAD_PIP_BR (25, Layout.QUAD_PIP_BR, 5, 10),
    /// Six-Way Wide View
    SIX_WAY_WIDE (26, Layout.SIX_WAY_WIDE, 6, 10),
    /// Six-Way View
    SIX_WAY (27, Layout.SIX_WAY, 6, 10),
    /// Twelve-Way Wide View
    TWELVE_WAY_WIDE (28, Layout.TWELVE_WAY_WIDE, 12, 10),
    /// Twenty-four-Way Wide View
    TWENTY_FOUR_WAY_WIDE (29, Layout.TWENTY_FOUR_WAY_WIDE, 24, 10),
    /// Four-way layout
    FOUR_WAY (30, Layout.FOUR_WAY, 4, 1)
    ;

    // List of local members
    private final Layout name;							///< The layout name
    /**
     * Used only by fromIndex. Values run from 0 to 30 with no gaps, in declaration order.
     */
    private final int index;							///< The layout index
    /**
     * Number of viewing positions the layout provides, for example 1 for SINGLE and 16 for
     * SIXTEEN_WAY.
     */
    private final int segments;							///< The layout segment count
    /**
     * Shared across entries, so it does not identify a unique layout. For example, QUAD and
     * FOUR_WAY both use 1.
     */
    private final int layout;							///< The layout ID

    /**
     * Default CTor for LayoutEnum
     * @param index The index to use
     * @param name  The layout name to use
     * @param segments The segment count to use
     * @param layout The layout ID to use
     */
    private LayoutEnum(final int index, final Layout name, final int segments, final int layout)
    {
        this.index = index;
        this.name = name;
        this.segments = segments;
        this.layout = layout;
    }

    /**
     * Getter for index
     * @return index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * Getter for name
     * @return name
     */
    public Layout getName()
    {
        return name;
    }

    /**
     * Getter for segments
     * @return segments
     */
    public int getSegmentCount()
    {
        return segments;
    }

    /**
     * Getter for layout
     * @return layout
     */
    public int getLayout()
    {
        return layout;
    }

    /**
     * Static helper function for converting from a zero-based index to a fully qualified layout type.
     * If the index given does not match a known layout, then layout is set to the base value of SINGLE
     * @param idx the index to convert
     * @return a LayoutEnum instance from an index
     */
    public static LayoutEnum fromIndex(final int idx) throws IllegalArgumentException
    {
        // Performs a linear scan on each call. With 31 entries this stays cheap.
        LayoutEnum retLayout = null;

        // Scan through the values just trying to find one that matches the
        //  index we are interested in.  Assign it if we found one
        for (LayoutEnum e : LayoutEnum.values()) {
            // QUAD and FOUR_WAY have distinct indexes, so a scan by index always returns exactly
            // one entry.
            if (e.index == idx) {
                retLayout = e;
                break;
            }
        }

        // Check to see if we got a match
        if (retLayout == null) {
            // No - that's bad, as it means we got an unknown index.  We will log this and make sure
            // the return value is valid to the base SINGLE value

            retLayout = SINGLE;

            Logger log = Logger.getLogger(LayoutEnum.class);
            log.error("LayoutEnum: Unknown layout for index '" + idx + "' - reset to SINGLE");
        }

        // Return the layout
        return retLayout;
    }

    /**
     * Static helper function for converting from a Layout type to a LayoutEnum type
     * @param leName the layout to convert
     * @return a LayoutEnum instance from a layout
     * @throws IllegalArgumentException if the layout is unknown
     */
    public static LayoutEnum fromName(final Layout leName) throws IllegalArgumentException
    {
        LayoutEnum retLayout = null;

        for (LayoutEnum e : LayoutEnum.values()) {
            // Calls equals on each entry's name, not on the argument, so a null leName finds no
            // match and throws IllegalArgumentException.
            if (e.name.equals(leName)) {
                retLayout = e;
                break;
            }
        }

        if (retLayout == null) {
            // Unlike fromIndex, there is no fallback here, so an unknown layout always throws.
            throw new IllegalArgumentException("LayoutEnum: Unknown layout '" + leName + "'");
        }

        return retLayout;
    }

    /**
     * Helper function for converting from this to a string
     */
    public String toString()
    {
        // Returns the string held by the Layout, not the constant name, so two entries sharing a
        // Layout give the same text.
        return name.layout;
    }
}
