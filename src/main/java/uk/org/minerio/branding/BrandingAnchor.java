package uk.org.minerio.branding;

/**
 * Anchor class.  Used to anchor a branding files which support rebranding to files
 * within the minerio branding package.
 */
public class BrandingAnchor
{
}
