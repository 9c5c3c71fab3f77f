package uk.org.minerio.filter;

/**
 * A custom image effect a JViewer holds (setImageFilter/getImageFilter) for applying to an image
 * before it is drawn.
 */
public interface ImageFilter {
}
