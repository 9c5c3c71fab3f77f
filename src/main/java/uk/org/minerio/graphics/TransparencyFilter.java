package uk.org.minerio.graphics;

/**
 * Makes pixels of one RGB colour fully transparent and all other pixels fully opaque.
 */
public final class TransparencyFilter {

    /** Invalid parameter used for setting the transparent color. */
    private static final String PIXMAP_CANNOT_BE_NULL = "pixMap parameter cannot be null";
    private static final int ARGB_MASK_TRANSPARENT = 0x00FFFFFF;
    private static final int ARGB_MASK_OPAQUE = 0xFF000000;

    /**
     * Private constructor as we are currently running in a singleton pattern.
     */
    private TransparencyFilter() {
    }

    /**
     * Static instance variable used when implementing a singleton.
     */
    private static TransparencyFilter _instance;

    /**
     * Instance of the TransparencyFilter.
     *
     * @return the only instance of the TransparencyFilter.
     */
    public static TransparencyFilter getInstance() {
        if (_instance == null) {
            _instance = new TransparencyFilter();
        }
        return _instance;
    }

    /**
     * Method that handles the logic of setting the color that is to be regarded as transparent.
     *
     * @param pixMap
     *            the PixMap to set the translation color against.
     * @param rgbColor
     *            the 24-bit RGB color code of the color that should be
     *            translated out of the image.
     *
     * @return the value of a predicate variable that is set depending upon how the
     * method has executed.  If the pixMap instance is null a NullPointerException
     * will be thrown, however it is customary to check isEmpty
     * to ensure that data exists on the pixMap instance.
     *
     * @see PixMap#isEmpty()
     */
    public boolean setTransparentColor(final PixMap pixMap, final int rgbColor) {
        boolean retBoolean = false;

        if (pixMap != null) {

            if (!pixMap.isEmpty()) {
                // Only the low 24 bits are compared, so any alpha in rgbColor is ignored.
                final int rgb = rgbColor & ARGB_MASK_TRANSPARENT;
                final int[] pixels = pixMap.getPixels();

                for (int i = 0; i < pixels.length; i++) {
                    // A matching pixel keeps its colour with alpha 0. Every other pixel is forced
                    // opaque, which undoes transparency set by an earlier call with a different
                    // colour.
                    if ((pixels[i] & ARGB_MASK_TRANSPARENT) == rgb) {
                        pixels[i] = pixels[i] & ARGB_MASK_TRANSPARENT;
                    } else {
                        pixels[i] = pixels[i] | ARGB_MASK_OPAQUE;
                    }
                }
                // Returns true even when no pixel matched; false means only that the PixMap was
                // empty.
                retBoolean = true;
            }
        } else {
            throw new NullPointerException(PIXMAP_CANNOT_BE_NULL);
        }

        return retBoolean;
    }
}
