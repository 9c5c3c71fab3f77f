/*
 * Holds three boolean overlay rendering flags (whether to render, single line only, truncate the
 * comment count), each read and written through its own accessor pair.
 */
package uk.org.minerio.swing;

public class OverlayRenderOptions
{
    private boolean shouldRender;
    private boolean singleLineOnly;
    private boolean truncateCommentCount;

    /**
     * Only shouldRender is given here; the other two flags start false.
     */
    public OverlayRenderOptions(boolean shouldRender)
    {
        this.shouldRender = shouldRender;
    }

    public boolean shouldRender()
    {
        return shouldRender;
    }

    public void setShouldRender(boolean shouldRender)
    {
        this.shouldRender = shouldRender;
    }

    public boolean singleLineOnly()
    {
        return singleLineOnly;
    }

    public void setSingleLineOnly(boolean singleLineOnly)
    {
        this.singleLineOnly = singleLineOnly;
    }


    public boolean truncateCommentCount()
    {
        return truncateCommentCount;
    }


    public void setTruncateCommentCount(boolean truncateCommentCount)
    {
        this.truncateCommentCount = truncateCommentCount;
    }
}
