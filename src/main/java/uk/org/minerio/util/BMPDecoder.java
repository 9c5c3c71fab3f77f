package uk.org.minerio.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.RGBImageFilter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BMPDecoder {
    private static Logger log = Logger.getLogger(BMPDecoder.class);

    /**
     * Decodes run-length encoded pixel data as one byte per pixel. Parsing state lives in fields,
     * so one instance decodes one image at a time.
     */
    public Image decode(byte[] rawData) {
	data = rawData;
	dpos = 0;
	// Order matters: the header sets the sizes and colour count that the later steps use, and the
	// colour map is read from where the header ends.
	readHeader();
	readColorMap();
	readPixels();
	return generateImage();
    }

    // Read the bitmap header.
    private void readHeader() {
	readShort(); // magic number 'BM', not checked
	readInt(); // size of the BMP file in bytes (unreliable)
	readShort(); // reserved #1
	readShort(); // reserved #2
	offset = readInt(); // starting address, of the bitmap data
	readInt(); // size of the BMP header, 40 bytes
	width = readInt(); // width of the bitmap in pixels
	height = readInt(); // height of the bitmap in pixels
	// Only bottom-up BMPs are interesting for us
	if (width <= 0 || height <= 0
		|| (long) width * (long) height > Integer.MAX_VALUE) {
	    throw new IllegalArgumentException("Invalid BMP dimensions: "
		    + width + "x" + height);
	}
	// Fits an int because of the check above. For example, 640x480 gives 307200 one-byte pixel
	// indices.
	noOfPixels = width * height;
	pixels = new byte[noOfPixels];
	// Rows are filled from the bottom of the image upwards, starting at the last row.
	row = height - 1;
	col = 0;
	planes = readShort(); // no. of planes
	bitsPerPixel = readShort(); // no. of bits per pixel
	// Rows are padded to a multiple of four bytes. Width 10 at 8 bits gives (80+31)/32 = 3 words,
	// which is 12 bytes.
	scanLineSize = ((width * bitsPerPixel + 31) / 32) * 4;
	compression = readInt(); // 0 (compression type)
	sizeOfBitmap = readInt();
	hRes = readInt();
	vRes = readInt();
	colorsUsed = readInt();
	if (colorsUsed == 0 && bitsPerPixel <= 8) {
	    // Zero means the full default palette for this bit depth follows
	    colorsUsed = 1 << bitsPerPixel;
	}
	colorsImportant = readInt();
    }

    /**
     * Reads colorsUsed four-byte entries, stored as blue, green, red and one unused byte. The
     * count is bounded by the bytes left, so a bad header cannot force a huge allocation.
     */
    private void readColorMap() {
	// Each colour map entry takes four bytes of the input
	if (colorsUsed < 0 || colorsUsed > (data.length - dpos) / 4) {
	    throw new IllegalArgumentException("Invalid BMP colour count: "
		    + colorsUsed);
	}
	red = new byte[colorsUsed];
	green = new byte[colorsUsed];
	blue = new byte[colorsUsed];
	for (int i = 0; i < colorsUsed; i++) {
	    blue[i] = (byte) readByte();
	    green[i] = (byte) readByte();
	    red[i] = (byte) readByte();
	    readByte();
	}
    }

    private void readPixels() {
	// 0 = escape
	// ESC 0 = end of line
	// ESC 1 = end of pixel data
	// ESC 2 = not supported, reported and skipped
	// ESC n = no of bytes uncompressed data following
	while (true) {
	    int byte1 = readByte();
	    int byte2 = readByte();
	    if (byte1 == 0) {
		if (byte2 == 0) {
		    // end of line -> move on
		    if (col > 0) {
			// Skipped when col is 0, because writeByte already moved down after a row that filled
			// exactly to the width.
			row--;
			col = 0;
		    }
		} else if (byte2 == 1) {
		    return;
		} else if (byte2 == 2) {
		    System.err.println("unknown unencoded data found: "
			    + byte2);
		    // skip the two offset bytes that follow this command
		    readByte();
		    readByte();
		} else {
		    // unencoded data
		    for (int i = 0; i < byte2; i++) {
			writeByte(readByte());
		    }
		    if ((byte2 & 1) != 0) {
			// read byte to ensure the next value starts a 16-bit
			// boundary
			readByte();
		    }
		}
	    } else {
		// encoded data
		for (int i = 0; i < byte1; i++) {
		    // A run writes byte1 copies of the index byte2. For example, 03 05 writes three pixels
		    // of index 5.
		    writeByte(byte2);
		}
	    }
	}
    }

    private Image generateImage() {
	// Pixels are one byte each, so bitsPerPixel only sizes the colour model. The palette has
	// colorsUsed entries.
	IndexColorModel colorModel = new IndexColorModel(bitsPerPixel,
		colorsUsed, red, green, blue);
	MemoryImageSource mis = new MemoryImageSource(width, height,
		colorModel, pixels, 0, width);
	FilteredImageSource fis = new FilteredImageSource(mis,
		transparencyFilter);
	return tk.createImage(fis);
    }

    // Read in 4-byte little-endian integer
    private int readInt() {
	// Example: the bytes 28 00 00 00 read as 40.
	return readByte() + (readByte() << 8) + (readByte() << 16)
		+ (readByte() << 24);
    }

    // Read in a 2-byte little-endian short
    private int readShort() {
	return readByte() + (readByte() << 8);
    }

    // Read in a single byte
    private int readByte() {
	// Widens the signed byte to 0..255. Reading past the end of data throws
	// ArrayIndexOutOfBoundsException.
	int retval = data[dpos++];
	if (retval < 0) {
	    retval += 256;
	}
	return retval;
    }

    private void writeByte(int b) {
	try {
	    // Check horizontally first in case we fall off the right hand
	    // edge.
	    // Then error will be reported.
	    pixels[row * width + col] = (byte) b;
	    col++;
	    if (col == width) {
		col = 0;
		row--;
		// TODO check for vertical falls.
	    }
	} catch (Exception ex) {
	    // The pixel is dropped and col is not advanced. Decoding carries on with the next byte.
	    System.err.println("Error decoding BMP data:");
	    if (log.isEnabledFor(Level.DEBUG)) {
		log.debug(ex.getMessage());
	    }
	}
    }

    // The input byte array and an index into it
    private int dpos = 0;
    private byte[] data = null;

    // The BMP file header information
    private int offset = 0; // starting address, of the bitmap data
    private int width; // width of the bitmap in pixels
    private int height; // height of the bitmap in pixels
    private int planes; // no. of planes
    private int bitsPerPixel; // no. of bits per pixel
    private int compression;
    private int sizeOfBitmap;
    private int hRes;
    private int vRes;
    private int colorsUsed;
    private int colorsImportant;
    private int noOfPixels;
    private int scanLineSize;

    // The color map, read from the BMP header
    private byte[] red;
    private byte[] green;
    private byte[] blue;

    // The decoded image data
    private byte[] pixels;
    private int row;
    private int col;

    // The toolkit needed to convert the data into an image
    private Toolkit tk = Toolkit.getDefaultToolkit();

    private TransparencyFilter transparencyFilter = new TransparencyFilter();

    class TransparencyFilter extends RGBImageFilter {
	public TransparencyFilter() {
	    // The filter's operation does not depend on the
	    // pixel's location, so IndexColorModels can be
	    // filtered directly.
	    canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int rgb) {
	    // Black pixels (the three low bytes all zero) become transparent
	    if ((rgb & 0x00ffffff) == 0) {
		// Clearing the top byte sets alpha to zero. Every other colour passes through unchanged.
		rgb = rgb & 0x00ffffff;
	    }

	    return rgb;
	}
    }
}
