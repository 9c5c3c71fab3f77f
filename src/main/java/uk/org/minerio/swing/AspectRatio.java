package uk.org.minerio.swing;

import java.awt.Dimension;

/**
 * An aspect ratio (as width x height, e.g. 4 x 3) for the connection at one position of the
 * viewer.
 */
public final class AspectRatio
{
    private final Dimension dimension;
    private final int connectionPosition;

    /**
     * The dimension is stored as given and not copied, so later changes to it show through
     * getDimension.
     */
    public AspectRatio(Dimension dimension, int connectionPosition)
    {
        this.dimension = dimension;
        this.connectionPosition = connectionPosition;
    }

    public Dimension getDimension()
    {
        return dimension;
    }

    public int getConnectionPosition()
    {
        return connectionPosition;
    }
}
