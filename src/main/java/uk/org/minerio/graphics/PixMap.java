package uk.org.minerio.graphics;

/**
 * A PixMap holds one decoded picture: its size, its key-frame flag and its pixels.
 * <p>
 * Pixels given as packed ARGB ints (or as 4 bytes per pixel in A, R, G, B order, the
 * ffmpeg "argb" format) are kept as an int array that {@link #getPixels()} hands out for
 * rendering and for changes in place. Pixels in any other format (e.g. "yuv420p" for
 * export) are kept as the raw bytes only, available from {@link #getPixelBytes()}.
 */
public final class PixMap implements Cloneable {

    /** Bytes per pixel of packed ARGB data. */
    private static final int ARGB_BYTES_PER_PIXEL = 4;

    /** Width of the picture in pixels. */
    private int _width;

    /** Height of the picture in pixels. */
    private int _height;

    /** Packed ARGB pixels, row by row, or null if the pixels are not ARGB. */
    private int[] _pixels;

    /** Raw pixel bytes in the decoder's format, or null if the pixels were set as ints. */
    private byte[] _pixelBytes;

    /** Number of valid bytes in _pixelBytes. */
    private int _pixelByteCount;

    /** True if the picture was decoded from a key frame. */
    private boolean _isKeyFrame;

    public PixMap() {
    }

    /**
     * Sets the picture from packed ARGB ints. The array is kept, not copied.
     *
     * @return true if the pixels were set
     */
    public boolean setPixels(final int width, final int height, final int[] argb) {
        // An array longer than width*height is accepted and kept whole, extra ints included.
        if (argb == null || width <= 0 || height <= 0 || argb.length < width * height) {
            return false;
        }
        _width = width;
        _height = height;
        _pixels = argb;
        // Clearing the bytes leaves the ints as the only source, so getPixelBytes builds its bytes
        // from them.
        _pixelBytes = null;
        _pixelByteCount = 0;
        return true;
    }

    /**
     * Sets the picture from the bytes a decoder wrote. The bytes are copied, because decoders
     * reuse their output buffer. Data of 4 bytes per pixel is taken as "argb" and also unpacked
     * into the int pixels.
     *
     * @param avPixFmt the ffmpeg pixel format of the data
     * @param size the number of valid bytes in data
     * @return true if the pixels were set
     */
    public boolean setPixels(final int width, final int height, final int avPixFmt, final byte[] data, final int size) {
        if (data == null || width <= 0 || height <= 0 || size <= 0 || size > data.length) {
            return false;
        }
        _width = width;
        _height = height;
        _pixelBytes = new byte[size];
        System.arraycopy(data, 0, _pixelBytes, 0, size);
        _pixelByteCount = size;
        // The size alone decides ARGB: a 2x2 picture with 16 bytes is unpacked to 4 ints, while
        // 2x2 yuv420p with 6 bytes keeps only the bytes.
        if (size == width * height * ARGB_BYTES_PER_PIXEL) {
            _pixels = convertByteArrayToIntArray(_pixelBytes);
        } else {
            _pixels = null;
        }
        return true;
    }

    public void setIsKeyFrame(final boolean isKeyFrame) {
        _isKeyFrame = isKeyFrame;
    }

    public boolean isKeyFrame() {
        return _isKeyFrame;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Returns the packed ARGB pixels themselves (not a copy), so changes show in this PixMap.
     *
     * @return the pixels, or null if there are none or they are not ARGB
     */
    public int[] getPixels() {
        return _pixels;
    }

    /**
     * @return true if the PixMap holds no picture
     */
    public boolean isEmpty() {
        // Also true for a new PixMap, on which no setPixels call has succeeded.
        return _width == 0 || _height == 0 || (_pixels == null && _pixelBytes == null);
    }

    /**
     * Returns the pixels as bytes: the decoder's bytes as they came, or the ARGB ints as
     * A, R, G, B bytes.
     */
    public byte[] getPixelBytes() {
        // The ints take priority over _pixelBytes, which can be stale after changes in place; each
        // call allocates a new array.
        if (_pixels != null) {
            // Built from the ints, which may have been changed in place
            return convertIntArrayToByteArray(_pixels);
        }
        return _pixelBytes;
    }

    /**
     * @return the number of valid bytes in {@link #getPixelBytes()}
     */
    public int getPixelByteCount() {
        if (_pixels != null) {
            // Counts every int, including any beyond width*height.
            return _pixels.length * ARGB_BYTES_PER_PIXEL;
        }
        return _pixelByteCount;
    }

    /**
     * Returns a copy of this PixMap with its own pixel arrays.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly; the arrays are cloned below so that the copy and
        // the original never share pixels.
        final PixMap copy = (PixMap) super.clone();
        if (_pixels != null) {
            copy._pixels = _pixels.clone();
        }
        if (_pixelBytes != null) {
            copy._pixelBytes = _pixelBytes.clone();
        }
        return copy;
    }

    /**
     * Converts packed ARGB ints to bytes, 4 per int, in A, R, G, B order.
     */
    public static byte[] convertIntArrayToByteArray(final int[] pixels) {
        final byte[] bytes = new byte[pixels.length * ARGB_BYTES_PER_PIXEL];
        int j = 0;
        for (int i = 0; i < pixels.length; i++) {
            final int p = pixels[i];
            // Each shift keeps 8 bits once cast, so 0x80FF0010 becomes 0x80, 0xFF, 0x00, 0x10.
            bytes[j++] = (byte) (p >>> 24);
            bytes[j++] = (byte) (p >>> 16);
            bytes[j++] = (byte) (p >>> 8);
            bytes[j++] = (byte) p;
        }
        return bytes;
    }

    /**
     * Converts bytes in A, R, G, B order to packed ARGB ints, one per 4 bytes; a trailing
     * part of fewer than 4 bytes is ignored.
     */
    public static int[] convertByteArrayToIntArray(final byte[] bytes) {
        // Integer division drops a trailing 1 to 3 bytes, so 10 bytes give 2 ints.
        final int[] pixels = new int[bytes.length / ARGB_BYTES_PER_PIXEL];
        int j = 0;
        for (int i = 0; i < pixels.length; i++) {
            // & 0xFF stops sign extension, which would otherwise fill the upper bits with ones for
            // a byte such as 0x80.
            pixels[i] = ((bytes[j] & 0xFF) << 24) | ((bytes[j + 1] & 0xFF) << 16)
                    | ((bytes[j + 2] & 0xFF) << 8) | (bytes[j + 3] & 0xFF);
            j += ARGB_BYTES_PER_PIXEL;
        }
        return pixels;
    }
}
