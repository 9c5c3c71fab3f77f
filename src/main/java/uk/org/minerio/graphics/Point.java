package uk.org.minerio.graphics;

/**
 * A Point is used to represent a location in 2D space.
 * <p>
 * Can be extended to offer for fractional values.
 * <p>
 * It is not possible to alter the x and y values once they have been
 * set.  A new point will need to be created to hold a different location.
 *
 * @see Dimension
 */
public final class Point {

    /**
     * _x is used to hold the x position in a 2D space.
     */
    private int _x;

    /**
     * _y is used to hold the y position in a 2D space.
     */
    private int _y;

    /**
     * Prevent other classes from calling the constructors of the Point class
     * meaning that they are only able to acquire the instance constructed below.
     *
     * This allows the Point to be true immutable and maintain Immutable properties.
     */
    private Point() {
    }

    /**
     * Static factory pattern method for the creation of the Points.
     *
     * @param x
     *            the integral x position to set.
     * @param y
     *            the integral y position to set.
     *
     * @return a new point that reflects the settings of this method or null if
     *         one of the x or y values is invalid.
     *
     * The Point class validates based upon the following rules.  If
     * any are broken a null Point will be returned.
     * <ol>x and y can never be negative.
     * </ol>
     */
    public static Point createPoint(final int x, final int y) {
        // The instance is built before validation and is thrown away if either setter rejects its
        // value.
        Point retPoint = new Point();

        // Because of the short-circuit ||, setY is never called when x is negative. Either way the
        // half-set Point is replaced by null. Zero is accepted for both x and y.
        if (!retPoint.setX(x) || !retPoint.setY(y)) {
            retPoint = null;
        }
        return retPoint;
    }

    /**
     * equals method override.
     *
     * @param object
     *            the object used as the point of reference when trying to
     *            decide if they are the same instance or not.
     * @return false if the object is not an instance of Point.
     *         <p>
     *         false if the object is an instance of point and its x and y field
     *         value are not the same as this.
     *
     *         If none of the above apply return true. <p> Passing a null in
     *         this method call is valid, but will always yield false.
     */
    public boolean equals(final Object object) {
        boolean retBoolean = false;
        if (object != null && object instanceof Point) {
            final Point otherPoint = (Point) object;
            retBoolean = getX() == otherPoint.getX();
            retBoolean &= getY() == otherPoint.getY();
        }
        return retBoolean;
    }

    /**
     * Getter method for the x field.
     *
     * @return the value of the x field for this Point.
     */
    public int getX() {
        return _x;
    }

    /**
     * Getter method for the y field.
     *
     * @return the value of the y field for this Point.
     */
    public int getY() {
        return _y;
    }

    /**
     * hashCode method override.
     *
     * @return the hashCode for this point, which is a number that is worked
     *         out using x and y field values, so any two points that have the
     *         same x and y values will have the same hashCode.
     *         <p>
     *         Note - not neccessarily unique for diffent x/y position
     *         combinations.
     */
    public int hashCode() {
        // Uses x + x * y. For (2, 3) that is 2 + 6 = 8. Every point with x of 0 hashes to 0, so
        // (0, 5) and (0, 9) collide. Large values wrap in int arithmetic, which stays consistent
        // with equals.
        return getX() + getX() * getY();
    }

    /**
     * Setter method for the x field for the Point.
     *
     * @param x
     *            the integral value that will be set for x
     *
     * @return true if the x value was set.
     *
     * false if the x value was invalid.
     *
     * The Point class validates based upon the following rules. If any are
     * broken no changes will be made and a false will be returned to the caller.
     *
     * <ol>
     * <li>x value cannot be negative
     * </ol>
     */
    private boolean setX(final int x) {
        boolean retBoolean = true;
        // Only negatives are rejected. On rejection _x keeps its default 0, but createPoint
        // discards that Point.
        if (x < 0) {
            retBoolean = false;
        } else {
            _x = x;
        }
        return retBoolean;
    }

    /**
     * Setter method for the y field for the Point.
     *
     * @param y
     *            the integral value that will be set for y
     * @return true if the y value was set.
     *
     * false if the y value was invalid.
     *
     * The Point class validates based upon the following rules. If any
     * are broken no changes will be made and a false will be returned to the
     * caller.
     *
     * <ol>
     * <li>y value cannot be negative.
     * </ol>
     */
    private boolean setY(final int y) {
        boolean retBoolean = true;
        if (y < 0) {
            retBoolean = false;
        } else {
            _y = y;
        }
        return retBoolean;
    }
}
