package com.selsara.utils.sitemap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Abstract base class for MapComponent, UnitLeaf, CameraLeaf, and CameraGroupLeaf, which make up a
 * site map hierarchy.
 */
public abstract class SiteMapComponent implements Serializable
{

    private static final Logger logger = Logger.getLogger("com.selsara.utils.sitemap");

    protected String name;
    protected String mapImageFilename;
    protected String iconImageFilename;
    /**
     * This holds the loaded image used by paintIcon. When it is null, nothing is drawn.
     */
    private Image iconImage;
    protected int iconPercentageX;
    protected int iconPercentageY;
    protected int iconPercentageWidth;
    protected int iconPercentageHeight;
    /**
     * This is a Vector with capacity 1 and growth step 1, so every added child grows the storage
     * by exactly one slot.
     */
    protected List<SiteMapComponent> nodeList;
    protected SiteMapComponent parentRef;
    protected String defaultImageFilename;

    /**
     * Construct a SiteMapComponent.
     *
     * MapImageFilename and iconImageFilename are filled with the passed filename strings, which will
     * specifically either be relative or absolute or nonexistent. defaultImageFilename is a
     * filename string  that specifies an image to use for the icon, when a valid iconImageFilename
     * is not available. It is also expected to specify a valid Java resource, therefore it is not
     * expected to be a relative or absolute pathname, rather a simple filename.
     * iconPercentageWidth, iconPercentageHeight, iconPercentageX, and iconPercentageY are the
     * place, width and height of this component's icon over it's parent's map. The sites are
     * percentages so that when the map is rendered in GUIs of different sizes this is still
     * sensible.
     *
     * @param name name for this SiteMapComponent, which is displayed to GUI users.
     * @param mapImageFilename filename for the map above which this icon is placed.
     * @param iconImageFilename filename for the image of this icon.
     * @param iconPercentageX x coordinate, as a percentage.
     * @param iconPercentageY y coordinate, as a percentage.
     * @param iconPercentageWidth width, as a percentage.
     * @param iconPercentageHeight height, as a percentage.
     */
    protected SiteMapComponent(final String name, final String mapImageFilename, final String iconImageFilename, final String defaultImageFilename, final int iconPercentageX, final int iconPercentageY, final int iconPercentageWidth, final int iconPercentageHeight)
    {
        this.name = name;
        this.mapImageFilename = mapImageFilename;
        this.iconImageFilename = iconImageFilename;
        this.defaultImageFilename = defaultImageFilename;

        // This runs after defaultImageFilename is set because setIconImage falls back to it.
        // Moving it earlier would lose the default icon.
        setIconImage(iconImageFilename);

        this.iconPercentageX = iconPercentageX;
        this.iconPercentageY = iconPercentageY;
        this.iconPercentageWidth = iconPercentageWidth;
        this.iconPercentageHeight = iconPercentageHeight;

        // Vector(1, 1) grows one element at a time. That suits the usually small child lists.
        this.nodeList = new Vector<SiteMapComponent>(1, 1);
    }

    /**
     * Construct a SiteMapComponent without a map, which is only to be used for leaf nodes.
     *
     * IconImageFilename is filled with the passed filename string, which will specifically either be
     * relative or absolute or nonexistent. defaultImageFilename is a filename string that specifies
     * an image to use for the icon, when a valid iconImageFilename is not available. It is also
     * expected to specify a valid Java resource, therefore it is not expected to be a relative or
     * absolute pathname, rather a simple filename. iconPercentageWidth, iconPercentageHeight,
     * iconPercentageX, and iconPercentageY are the place, width and height of this component's icon
     * over it's parent's map. The sites are percentages so that when the map is rendered in GUIs of
     * different sizes this is still sensible.
     *
     * @param name name for this SiteMapComponent, which is displayed to GUI users.
     * @param iconImageFilename filename for the image of this icon.
     * @param iconPercentageX x coordinate, as a percentage.
     * @param iconPercentageY y coordinate, as a percentage.
     * @param iconPercentageWidth width, as a percentage.
     * @param iconPercentageHeight height, as a percentage.
     */
    protected SiteMapComponent(final String name, final String iconImageFilename, final String defaultImageFilename, final int iconPercentageX, final int iconPercentageY, final int iconPercentageWidth, final int iconPercentageHeight)
    {
        this.name = name;
        // Leaf nodes have no map. They use "" rather than null, so the null check in setState is
        // not needed for them.
        this.mapImageFilename = "";
        this.iconImageFilename = iconImageFilename;
        this.defaultImageFilename = defaultImageFilename;

        setIconImage(iconImageFilename);

        this.iconPercentageX = iconPercentageX;
        this.iconPercentageY = iconPercentageY;
        this.iconPercentageWidth = iconPercentageWidth;
        this.iconPercentageHeight = iconPercentageHeight;

        // Leaves get an empty child list too, so getChildren and the visitors never see null.
        this.nodeList = new Vector<SiteMapComponent>(1, 1);
    }

    /**
     * @param visitor interface for implementing Wiki:Visitor Pattern.
     */
    public abstract void acceptVisitor(final SiteMapComponentVisitor visitor);

    /**
     * Set the SiteMapComponent's state from the specified memento, excluding the components
     * relationship within the model.
     *
     * @param memento a SiteMapComponent's state without it's relationship within the model.
     */
    public final void setState(final SiteMapComponentMemento memento)
    {
        name = memento.getName();
        // The parent and child links are left alone, so a memento only edits the node's own
        // attributes.
        if (mapImageFilename == null || !mapImageFilename.equals(memento.getImageFilename()))
        {
            mapImageFilename = memento.getImageFilename();
        }
        if (iconImageFilename == null || !iconImageFilename.equals(memento.getIconImageFilename()))
        {
            iconImageFilename = memento.getIconImageFilename();
            // A null icon filename from the memento keeps the previously loaded image, so the icon
            // is not cleared.
            if (iconImageFilename != null)
            {
                setIconImage(iconImageFilename);
            }
        }

        iconPercentageX = memento.getIconPercentageX();
        iconPercentageY = memento.getIconPercentageY();
        iconPercentageWidth = memento.getIconPercentageWidth();
        iconPercentageHeight = memento.getIconPercentageHeight();
    }

    /**
     * Load in the image from the filename. If the file is neither on disk nor a resource the image
     * is set to null; if no filename is given or the image cannot be set up, the default image is
     * used.
     *
     * @param filename name for a file, which is either full pathname or relative to the current
     * working directory, from which the image is to be loaded.
     */
    private void setIconImage(final String filename)
    {

        // if a filename has been provided then check it exists and get a URL to the resource
        // that represents it if found
        if ((filename != null) && (filename.length() != 0))
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Loading image " + filename);
            }

            // First try to load the file from disk, if it is not there
            // try the resource/directory link
            final File f = new File(filename);
            // A file on disk takes priority over a classpath resource with the same name.
            if (f.exists())
            {
                iconImage = Toolkit.getDefaultToolkit().getImage(f.getAbsolutePath());
            }
            else
            {
                final URL imageUrl = this.getClass().getResource(filename);
                if (imageUrl == null)
                {
                    // When a named file cannot be found, the default image is not tried. The icon
                    // stays null and nothing is drawn.
                    logger.debug("Failed to load image " + filename);
                    iconImage = null;
                    return;
                }
                iconImage = Toolkit.getDefaultToolkit().getImage(imageUrl);
            }
        }

        // When the filename is null or empty, iconImage keeps any earlier value. On the first call
        // it is null, so control falls through to the default image.
        if (iconImage != null)
        {
            // got an image from the filename given, it now needs to be set up by a media tracker
            // so that it is ready for drawing onto the screen
            try
            {
                setupImage(iconImage);
                return;
            }
            catch (final InterruptedException e)
            {
                Logger.getLogger(this.getClass()).error("", e);
                logger.warn("Interrupted loading image from filename");
            }
        }

        // could not use the filename given, if a default filename was supplied
        // then try using that instead
        if ((defaultImageFilename != null) && (!defaultImageFilename.isEmpty()))
        {
            // getResource resolves a relative name against this class's package, so the default
            // image must sit beside these classes.
            final URL imageUrl = this.getClass().getResource(defaultImageFilename);
            if (logger.isDebugEnabled())
            {
                logger.debug("URL filename is " + imageUrl);
            }
            iconImage = Toolkit.getDefaultToolkit().getImage(imageUrl);
            try
            {
                setupImage(iconImage);
            }
            catch (final InterruptedException e1)
            {
                Logger.getLogger(this.getClass()).error("", e1);
                if (logger.isDebugEnabled())
                {
                    logger.warn("Interrupted loading default image");
                }
            }
            return;
        }
    }

    /**
     * Ensure that the image is ready to be used for drawing by waiting on a media tracker
     */
    private static void setupImage(final Image img) throws InterruptedException
    {
        // The JLabel only serves as the component MediaTracker needs. waitForID blocks the calling
        // thread until the image has loaded or failed.
        final MediaTracker mediaTracker = new MediaTracker(new JLabel());
        mediaTracker.addImage(img, 1);
        mediaTracker.waitForID(1);
    }

    /**
     * The loaded image is written as null and loaded again from the filename when read back.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException
    {
        final Image image = iconImage;
        iconImage = null;
        try
        {
            out.defaultWriteObject();
        }
        finally
        {
            iconImage = image;
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        setIconImage(iconImageFilename);
    }

    /**
     * Add the specified child and make this SiteMapComponent its parent.
     *
     * @param child the SiteMapComponent to add.
     */
    public void addChild(final SiteMapComponent child)
    {
        nodeList.add(child);
        // Only addChild sets parentRef. removeChild leaves the removed child pointing at its old
        // parent.
        child.parentRef = this;
    }

    public boolean removeChild(final SiteMapComponent child)
    {
        return nodeList.remove(child);
    }

    /**
     *
     * @return indexed state of the SiteMapComponent's children if any.
     */
    public final Vector<SiteMapComponent> getChildren()
    {
        // This returns a copy, so callers may iterate while the tree changes. Changes to the copy
        // do not reach this node.
        return new Vector<SiteMapComponent>(this.nodeList);
    }

    /**
     *
     * @return a reference to the parent SiteMapComponent if any.
     */
    public final SiteMapComponent getParent()
    {
        return this.parentRef;
    }

    /**
     * Simple recursive algorithm that provides the position of the SiteMapComponent within the 0,N
     * model.
     *
     * @return 0 is the root of the model, if the SiteMapComponent's grand parent can be found
     * recursively then this method will return 2, and so on.
     */
    public final int getDepthInHierarchy()
    {
        if (this.parentRef == null)
        {
            return 0;
        }
        return this.parentRef.getDepthInHierarchy() + 1;
    }

    /**
     * Draw the icon for this SiteMapComponent on the specified Graphics object, using the specified
     * size of this SiteMapComponent's parent.
     *
     * @param g the Graphics object on which to draw.
     * @param backgroundPixelWidth width of the background map of this SiteMapComponent's parent.
     * @param backgroundPixelHeight height of the background map of this SiteMapComponent's parent.
     * @param editMode true if edit mode is in force, whereby a bounding rectangle is drawn around
     * the icon image.
     */
    public final void paint(final Graphics g, final int backgroundPixelWidth, final int backgroundPixelHeight, final boolean editMode)
    {
        // For example, 25% of an 800-pixel background gives pixel 200. The cast truncates toward
        // zero.
        final int pixelX = (int) ((double) iconPercentageX * (double) backgroundPixelWidth / (double) 100);
        final int pixelY = (int) ((double) iconPercentageY * (double) backgroundPixelHeight / (double) 100);
        final int pixelWidth = (int) ((double) iconPercentageWidth * (double) backgroundPixelWidth / (double) 100);
        final int pixelHeight = (int) ((double) iconPercentageHeight * (double) backgroundPixelHeight / (double) 100);

        paintIcon(g, pixelX, pixelY, pixelWidth, pixelHeight, editMode);
        paintName(g, pixelX, pixelY, pixelHeight);
    }

    /**
     * Draw the icon for this SiteMapComponent on the specified Graphics at the specified place, and
     * of the specified width and height.
     *
     * @param g the Graphics object on which to draw.
     * @param pixelX x coordinate at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param pixelY y coordinate at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param pixelWidth width at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param pixelHeight height at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param editMode true if edit mode is in force, whereby a bounding rectangle is drawn around
     * the icon image.
     */
    public final void paintIcon(final Graphics g, final int pixelX, final int pixelY, final int pixelWidth, final int pixelHeight, final boolean editMode)
    {
        if (iconImage == null)
        {
            return; // Just draw nothing if we do not have an image.
        }

        if (editMode)
        {
            g.setColor(Color.black);
            g.draw3DRect(pixelX, pixelY, pixelWidth, pixelHeight, true);
            g.setColor(Color.white);
            g.draw3DRect(pixelX - 1, pixelY - 1, pixelWidth + 1, pixelHeight + 1, true);
        }

        // Are we using the default image, if so draw it mostly transparent
        float transparency = 1f;
        // An empty filename means the default icon is in use, so it is drawn at 10% opacity to
        // mark it as a placeholder.
        if ((iconImageFilename == null) || (iconImageFilename.length() == 0))
        {
            transparency = 0.1f;
        }
        final Graphics2D g2d = (Graphics2D) g;
        final Composite oldComp = g2d.getComposite();
        final Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency);
        g2d.setComposite(alphaComp);

        // This method recieves a callback when it is ready to draw the image on the screen. It has been typically updated by the
        // Media tracker but this is the official flag that it is OK to draw it.
        g.drawImage(iconImage, pixelX, pixelY, pixelWidth, pixelHeight, null, new ImageObserver()
        {
            @Override
            public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width, final int height)
            {
                return true;
            }
        });

        // The caller's composite is restored so the alpha does not leak into later drawing on the
        // shared Graphics.
        g2d.setComposite(oldComp);
    }

    /**
     * Draw the name of this SiteMapComponent on the specified Graphics object, in a box just
     * below the icon.
     *
     * @param g the Graphics object on which to draw.
     * @param pixelX x coordinate at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param pixelY y coordinate at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     * @param pixelHeight height at which to place this SiteMapComponent's icon on the specified
     * Graphics object.
     */
    private void paintName(final Graphics g, final int pixelX, final int pixelY, final int pixelHeight)
    {
        if (this.name == null)
        {
            return;
        }

        // The 16-pixel box height and the baseline offset of 14 are sized for this 14-point font.
        // Changing the font means changing those numbers too.
        g.setFont(new Font("Dialog", Font.BOLD, 14));
        final int strLength = g.getFontMetrics().stringWidth(this.name);
        if (this.name.length() > 0)
        {
            g.setColor(Color.black);
            g.drawRect(pixelX, pixelY + pixelHeight, strLength + 2, 16);

            g.setColor(Color.white);
            g.fillRect(pixelX + 1, pixelY + pixelHeight + 1, strLength + 1, 15);

            g.setColor(Color.black);
            g.drawString(this.name, pixelX + 2, pixelY + pixelHeight + 16 - 2);
        }
    }

    final boolean isPointWithinThisIcon(final int percentagePointX, final int percentagePointY)
    {
        // The edges count as inside, so a point exactly on the right or bottom edge hits the icon.
        return ((percentagePointX >= iconPercentageX) && (percentagePointX <= iconPercentageX + iconPercentageWidth) && (percentagePointY >= iconPercentageY) && (percentagePointY <= iconPercentageY + iconPercentageHeight));
    }

    /**
     *
     * @param percentagePointX
     * @param percentagePointY
     * @return 0 if the point is not near an edge of the icon, otherwise the sum of 1 (near the left
     * edge) or 4 (near the right edge) and 2 (near the top edge) or 8 (near the bottom edge).
     */
    final int getResizeModeForThisIcon(final int percentagePointX, final int percentagePointY)
    {
        // The edge tolerance is under 2 percentage points. Left is checked before right, so when
        // the icon is narrower than that, left wins, and likewise top wins over bottom.
        int result = 0;

        if (Math.abs(iconPercentageX - percentagePointX) < 2)
        {
            result++;
        }
        else if (Math.abs(iconPercentageX + iconPercentageWidth - percentagePointX) < 2)
        {
            result = result + 4;
        }

        if (Math.abs(iconPercentageY - percentagePointY) < 2)
        {
            result = result + 2;
        }
        else if (Math.abs(iconPercentageY + iconPercentageHeight - percentagePointY) < 2)
        {
            result = result + 8;
        }

        return result;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's name attribute.
     */
    public final String getName()
    {
        return name;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's mapImageFilename attribute.
     */
    public final String getMapImageFilename()
    {
        return mapImageFilename;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's iconImageFilename attribute.
     */
    public final String getIconImageFilename()
    {
        return iconImageFilename;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's iconPercentageX attribute.
     */
    public final int getIconPercentageX()
    {
        return iconPercentageX;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's iconPercentageY attribute.
     */
    public final int getIconPercentageY()
    {
        return iconPercentageY;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's iconPercentageWidth attribute.
     */
    public final int getIconPercentageWidth()
    {
        return iconPercentageWidth;
    }

    /**
     * @param iconPercentageWidth
     */
    public final void setIconPercentageWidth(final int iconPercentageWidth)
    {
        this.iconPercentageWidth = iconPercentageWidth;
    }

    /**
     *
     * @return utility method for retrieving this SiteMapComponent's iconPercentageHeight attribute.
     */
    public final int getIconPercentageHeight()
    {
        return iconPercentageHeight;
    }

    /**
     * This returns the live list, not a copy. Changes made through it skip addChild and so do not
     * set parentRef.
     */
    public final List<SiteMapComponent> getNodeList() {
		return nodeList;
	}
    
    /**
     *
     * @param iconPercentageHeight
     */
    public final void setIconPercentageHeight(final int iconPercentageHeight)
    {
        this.iconPercentageHeight = iconPercentageHeight;
    }
}
