package uk.org.minerio.graphics;

import java.io.Serializable;

/**
 * A Dimension is used to hold integral width and height values to
 * represent a Size of an object or view.
 * <p>
 * Can be extended to offer for fractional values.
 * <p>
 * It is not possible to alter the width and height once they have been
 * set.  A new Dimension will need to be created to hold a different representation.
 *
 * @see Point
 */
public final class Dimension implements Serializable {

    /**
     * Serial version Id for the Dimension class.
     */
    private static final long serialVersionUID = 5629165309220351684L;

    /**
     * _height is used to hold the height of the Dimension.
     */
    private int _height;

    /**
     * _width is used to hold the width of the Dimension.
     */
    private int _width;

    /**
     * Prevent other classes from calling the constructors of the Dimension class
     * meaning that they are only able to acquire the instance constructed below.
     *
     * This allows the Dimension to be true immutable and maintain Immutable
     * properties.
     */

    /**
     * Constructor used to create a new Dimension.
     */
    private Dimension() {
    }

    /**
     * Static factory pattern method for the creation of the
     * Dimensions.
     *
     * @param width the integral width value to set.
     * @param height the integral height value to set.
     *
     * @return a new Dimension that reflects the settings of this method
     * or null if one of the width or height values is invalid.
     *
     * The Dimension class validates based upon the
     * following rules.  If any are broken a null will be returned.
     * <ol>
     * <li>Width and Height can be 0 only if both are 0.
     * <li>If either the width or the height is > 0 then
     * both the width and the height must be > 0.
     * </ol>
     */
    public static Dimension createDimension(final int width, final int height) {
        // Stays null unless one of the two rules below holds. For example, (0, 5) and (-1, 2) both
        // give null.
        Dimension retDimension = null;

        // Only both > 0 or both == 0 is accepted. (3, 4) and (0, 0) pass; (0, 4) and (-3, -4) do
        // not.
        if (bothValuesGreaterThanZero(width, height)
                || bothValuesAreEqualToZero(width, height)) {
            // The fields are set only here, through the private setters, so a returned Dimension
            // never changes afterwards.
            retDimension = new Dimension();
            retDimension.setWidth(width);
            retDimension.setHeight(height);
        }

        return retDimension;
    }

    /**
     * Generic private method used to check that two values are both 0.
     *
     * @param value1 the first of the 2 values to be checked.
     * @param value2 the second of the 2 values to be checked.
     *
     * @return true if both the values are 0.
     */
    private static boolean bothValuesAreEqualToZero(final int value1,
            final int value2) {
        return value1 == 0 && value2 == 0;
    }

    /**
     * Generic method used to check that two values are both greater than 0.
     *
     * @param value1 the first of the 2 values to be checked.
     * @param value2 the second of the 2 values to be checked.
     *
     * @return true if both the values are greater than 0.
     */
    private static boolean bothValuesGreaterThanZero(final int value1,
            final int value2) {
        return value1 > 0 && value2 > 0;
    }

    /**
     * Overridden equals for the Dimension class.
     *
     * @param object
     *            The object to be used for reference in the comparison.
     * @return true if the object used for reference is a Dimension whose
     *         height and width match that of _this_ Dimension
     *
     * False if the object used for reference is not a Dimension.
     *
     * Null is catered for in this method although, there is no need to
     * do so, as the instanceof check will return false for null.
     */
    public boolean equals(final Object object) {
        boolean retBoolean = false;
        if (object != null && object instanceof Dimension) {
            final Dimension otherDimension = (Dimension) object;
            retBoolean = getWidth() == otherDimension.getWidth();
            // The &= keeps a width mismatch false, so both width and height must match for true.
            retBoolean &= getHeight() == otherDimension.getHeight();
        }

        return retBoolean;
    }

    /**
     * Get the value of the height for this Dimension.
     *
     * @return the integral value representing the height.
     */
    public int getHeight() {
        return _height;
    }

    /**
     * Get the value of the width for this Dimension.
     *
     * @return the integral value representing the width.
     */
    public int getWidth() {
        return _width;
    }

    /**
     * Overridden hashCode for the Dimension class.
     *
     * The hashCode is derived from the height and width, so two Dimensions
     * with the same height and width have the same hashCode.  It is not
     * necessarily unique for different height and width pairings.
     */
    public int hashCode() {
        // Uses height + height * width. For width 3 and height 4 that is 4 + 12 = 16. Different
        // pairs can collide: width 1, height 2 and width 3, height 1 both give 4. Every Dimension
        // with height 0 hashes to 0. Large values wrap in int arithmetic, which still gives equal
        // Dimensions equal hashes.
        return getHeight() + getHeight() * getWidth();
    }

    /**
     * This method is used to set the height value.
     * <p>
     * The constructor is made private in order that the methods of the
     * class remain protected.
     *
     * @param height
     *            the integer value of the height for the dimension.
     */
    private void setHeight(final int height) {
        _height = height;
    }

    /**
     * This method is used to set the width value.
     * <p>
     * The constructor is made private in order that the methods of the
     * class remain protected.
     *
     * @param width
     *            the integer value of the width for the dimension.
     */
    private void setWidth(final int width) {
        _width = width;
    }
}
