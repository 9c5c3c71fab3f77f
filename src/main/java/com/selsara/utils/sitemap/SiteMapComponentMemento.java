package com.selsara.utils.sitemap;

/**
 * Data bean for storing state of a SiteMapComponent's attributes excluding it's children, which are
 * not an attribute, excluding it's parent, which lives higher up the hierarchy, and excluding it's
 * identifier, which is derived from the hierarchy.
 */
public class SiteMapComponentMemento
{

    private String name;
    private String imageFilename;
    private String iconImageFilename;
    private int iconPercentageX;
    private int iconPercentageY;
    private int iconPercentageWidth;
    /**
     * Like SiteMapComponent, these are percentages of the parent's map rather than pixels, so they
     * stay valid at any display size.
     */
    private int iconPercentageHeight;

    /**
     *
     * @param name name of a SiteMapComponent
     * @param imageFilename filename string for a MapComponent's mapImage
     * @param iconImageFilename filename string for a SiteMapComponent's iconImage
     * @param iconPercentageX x coordinate, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageY y coordinate, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageWidth width, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageHeight height, as a percentage, of a SiteMapComponent's iconImage.
     */
    public SiteMapComponentMemento(final String name, final String imageFilename, final String iconImageFilename, final int iconPercentageX, final int iconPercentageY, final int iconPercentageWidth, final int iconPercentageHeight)
    {
        this.name = name;
        // This value feeds mapImageFilename in setState. For leaves it is "" rather than null.
        this.imageFilename = imageFilename;

        this.iconImageFilename = iconImageFilename;
        this.iconPercentageX = iconPercentageX;
        this.iconPercentageY = iconPercentageY;
        this.iconPercentageWidth = iconPercentageWidth;
        this.iconPercentageHeight = iconPercentageHeight;
    }

    /**
     *
     * @param name name of a SiteMapComponent
     * @param imageFilename filename string for a MapComponent's mapImage
     * @param iconPercentageX x coordinate, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageY y coordinate, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageWidth width, as a percentage, of a SiteMapComponent's iconImage.
     * @param iconPercentageHeight height, as a percentage, of a SiteMapComponent's iconImage.
     */
    public SiteMapComponentMemento(final String name, final String imageFilename, final int iconPercentageX, final int iconPercentageY, final int iconPercentageWidth, final int iconPercentageHeight)
    {
        this.name = name;
        this.imageFilename = imageFilename;

        this.iconPercentageX = iconPercentageX;
        this.iconPercentageY = iconPercentageY;
        this.iconPercentageWidth = iconPercentageWidth;
        this.iconPercentageHeight = iconPercentageHeight;
    }

    /**
     *
     * @return a String representing a SiteMapComponent's name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     *
     * @return a String representing a MapComponent's mapImage filename
     */
    public String getImageFilename()
    {
        return imageFilename;
    }

    /**
     * @param imageFilename
     */
    public void setImageFilename(final String imageFilename)
    {
        this.imageFilename = imageFilename;
    }

    /**
     *
     * @return a String representing a SiteMapComponent's iconImage filename
     */
    public String getIconImageFilename()
    {
        return iconImageFilename;
    }

    /**
     * @param iconImageFilename
     */
    public void setIconImageFilename(final String iconImageFilename)
    {
        this.iconImageFilename = iconImageFilename;
    }

    /**
     *
     * @return an int representing a SiteMapComponent's x coordinate as a percentage of it's parent's
     * map.
     */
    public int getIconPercentageX()
    {
        return iconPercentageX;
    }

    /**
     *
     * @return an int representing a SiteMapComponent's y coordinate as a percentage of it's parent's
     * map.
     */
    public int getIconPercentageY()
    {
        return iconPercentageY;
    }

    /**
     *
     * @return an int representing a SiteMapComponent's width as a percentage of it's parent's map.
     */
    public int getIconPercentageWidth()
    {
        return iconPercentageWidth;
    }

    /**
     * @param iconPercentageWidth
     */
    public void setIconPercentageWidth(final int iconPercentageWidth)
    {
        this.iconPercentageWidth = iconPercentageWidth;
    }

    /**
     *
     * @return an int representing a SiteMapComponent's height as a percentage of it's parent's map.
     */
    public int getIconPercentageHeight()
    {
        return iconPercentageHeight;
    }

    /**
     * @param iconPercentageHeight
     */
    public void setIconPercentageHeight(final int iconPercentageHeight)
    {
        this.iconPercentageHeight = iconPercentageHeight;
    }
}
