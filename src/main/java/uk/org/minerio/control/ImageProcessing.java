/*
 * Static image helpers: adding a caption strip above an image, rescaling, reading and writing
 * files through ImageIO, and exporting images with captions to a PDF or RTF document through
 * iText. Font directories are registered once when the class loads. The export then picks a font
 * family from them that loads with the Identity-H encoding. File and export errors are logged
 * rather than thrown, so callers get null, false or an incomplete document instead of an
 * exception. ImageSelection wraps an AWT image as a Transferable in the standard image flavour.
 */
package uk.org.minerio.control;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.rtf.RtfWriter2;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.apache.log4j.Logger;

import uk.org.minerio.swing.JViewerPopupActionListener;

public class ImageProcessing {
    /**
     * Registration runs once at class load. The count of fonts found gates font selection in the
     * export; with zero, no caption text is written.
     */
    private static final int fonts = FontFactory.registerDirectories();
    /**
     * Filled on first use by getLog; the export methods look their logger up directly instead.
     */
    private static Logger _log = null;

    /**
     * Image file types with their informal format names.
     */
    public enum ImageFileTypes {
        /**
         * Each informal name is a format name that ImageIO accepts, e.g. passed to writeImage as
         * JPEG.informalName().
         */
        JPEG {
            @Override
            public String informalName() {
                return "jpg";
            }
        },
        GIF {
            @Override
            public String informalName() {
                return "gif";
            }
        },
        PNG {
            @Override
            public String informalName() {
                return "png";
            }
        },
        BMP {
            @Override
            public String informalName() {
                return "bmp";
            }
        };

        public abstract String informalName();
    }

    /**
     * Private constructor.
     */
    private ImageProcessing() {
    }

    /**
     * Returns a new image with a title at the top.
     *
     * @param String
     *            title
     * @return BufferedImage
     */
    public static BufferedImage addTitleToImage(BufferedImage img, String title) {
        // Font metrics come from the source image's graphics. Their line height h sizes the new
        // strip: with h of 15, a 640x480 image becomes 640x497, being 15 plus 2 pixels taller.
        Graphics g = img.getGraphics();
        FontMetrics fm = g.getFontMetrics();

        int h = fm.getHeight();
        int w = fm.stringWidth(title);

        // Reuses the source's image type; a source of custom type (0) makes this constructor throw
        // IllegalArgumentException.
        BufferedImage retImage = new BufferedImage(img.getWidth(), img.getHeight() + h + 2, img.getType());
        Graphics2D gc = (Graphics2D) retImage.getGraphics();

        // Centres the title; a title wider than the image gives a negative offset and is clipped
        // on both sides.
        int offset = (retImage.getWidth() - w) / 2;

        gc.setBackground(Color.white);
        // A new BufferedImage starts with zeroed pixels, so the whole area is painted white to
        // give the strip behind the title a white background.
        gc.clearRect(0, 0, retImage.getWidth(), retImage.getHeight());

        // Draw the title on the image.
        gc.setColor(Color.black);
        // drawString's y is the text baseline, so h keeps the title inside the top strip, and the
        // image is drawn 2 pixels below it.
        gc.drawString(title, offset, h);

        gc.drawImage(img, 0, h + 2, img.getWidth(), img.getHeight(), null);

        return retImage;
    }

    /**
     * Returns a new image scaled to the given size.
     *
     * @param BufferedImage
     *            img
     * @param int
     *            w
     * @param int
     *            h
     * @return BufferedImage
     */
    public static BufferedImage scaleImage(BufferedImage img, int w, int h) {
        BufferedImage retImage = new BufferedImage(w, h, img.getType());
        Graphics2D gc = (Graphics2D) retImage.getGraphics();
        // Maps the whole source rectangle onto the whole target, so aspect ratio is not kept;
        // 640x480 scaled to 200x200 is squashed horizontally.
        gc.drawImage(img, 0, 0, w, h, 0, 0, img.getWidth(), img.getHeight(), null);
        return retImage;
    }

    /**
     * Returns the image read from the source file.
     *
     * @param File
     *            imageFile
     * @return BufferedImage
     */
    public static BufferedImage readImage(File imageFile) {
        BufferedImage retImage = null;

        try {
            // ImageIO.read returns null when no reader handles the file; read errors are logged at
            // debug level and also leave null.
            retImage = javax.imageio.ImageIO.read(imageFile);
        } catch (IOException ex) {
            getLog().debug(ex.getMessage());
        }

        return retImage;
    }

    /**
     * Writes out the image.
     *
     * @param BufferedImage
     *            image
     * @param File
     *            imageFile
     * @param String
     *            informalName
     * @return boolean
     */
    public static boolean writeImage(BufferedImage image, File imageFile, String informalName) {
        boolean retBool = false;

        try {
            // ImageIO.write returns false when no writer handles the format name; I/O errors are
            // logged and also give false.
            retBool = javax.imageio.ImageIO.write(image, informalName, imageFile);
        } catch (IOException ex) {
            getLog().debug(ex.getMessage());
        }

        return retBool;
    }

    /**
     * Picks the iText writer to attach to the document and the matching file extension, dot
     * included.
     */
    public enum PDFOrRTF {
        PDF {
            @Override
            public void createITextWriter(Document document, FileOutputStream fileOutputStream) throws DocumentException {
                PdfWriter.getInstance(document, fileOutputStream);
            }

            @Override
            public String getInformalName() {
                return ".pdf";
            }
        },
        RTF {
            @Override
            public void createITextWriter(Document document, FileOutputStream fileOutputStream) {
                RtfWriter2.getInstance(document, fileOutputStream);
            }

            @Override
            public String getInformalName() {
                return ".rtf";
            }

        };

        public abstract void createITextWriter(Document document, FileOutputStream fileOutputStream) throws DocumentException;

        public abstract String getInformalName();
    }

    public static void exportImagesWithText(PDFOrRTF pdfOrRtf, String uText, File destination, JViewerPopupActionListener.ImageInfo... imageInfos) {
        // iText measures in points, 72 to the inch, so every margin is one inch.
        float margin = 72; // 1inch

        Document document = new Document(PageSize.A4, margin, margin, 72f, 72f);

        try {

            // The writer has to be attached before document.open() so that the content added
            // afterwards is written to the file.
            pdfOrRtf.createITextWriter(document, new FileOutputStream(destination));

            document.open();

            // prefer arial, courier new or times new roman; otherwise the last registered family is used
            String name = null;

            // With no registered fonts, name stays null and images are exported without any
            // caption text.
            if (fonts > 0) {
                // TreeSet iterates family names in sorted order.
                TreeSet<String> families = new TreeSet<String>(FontFactory.getRegisteredFamilies());
                List<String> fontNames = Arrays.asList(new String[] {
                        "arial", "courier new", "times new roman"
                });

                // Families come sorted, so the first preferred name alphabetically wins. If none
                // is present, the last family in sort order that loads with Identity-H is left in
                // name; iText's built-in Type 1 families (ZapfDingbats sorts last) can't take it.
                for (String family : families) {
                    try {
                        // A family that can't be loaded embedded with Identity-H either has no
                        // base font or throws ExceptionConverter; both cases are skipped.
                        if (FontFactory.getFont(family, "Identity-H", true, 10f).getBaseFont() == null) {
                            continue;
                        }
                    } catch (ExceptionConverter ex) {
                        continue;
                    }
                    name = family;
                    // Lower-casing with an English locale keeps the match against the preferred
                    // names independent of the default locale.
                    if (fontNames.contains(name.toLowerCase(Locale.ENGLISH))) {
                        break;
                    }
                }
            }

            boolean first = true;
            for (JViewerPopupActionListener.ImageInfo imageInfo : imageInfos) {
                if (!first) {
                    // Every image after the first starts on a new page.
                    document.newPage();
                }
                first = false;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageOutputStream ios = new MemoryCacheImageOutputStream(baos);
                // Each image is encoded to JPEG bytes in memory so that iText can build its own
                // Image from them.
                ImageIO.write(imageInfo.image, "JPEG", ios);

                // Create a com.lowagie.text.Image object from the image
                Image img = com.lowagie.text.Image.getInstance(baos.toByteArray());

                float imWidth = img.getWidth();
                float imHeight = img.getHeight();

                // The fit box is 612 x 792 points less two margins, i.e. 468 x 648. A 640x480
                // image gets scale min(468/640, 648/480) = 0.73125 and becomes 468 x 351.
                float upperRightX = 612;
                float upperRightY = 792;

                float pWidth = upperRightX - 2 * margin;
                float pHeight = upperRightY - 2 * margin;
                float scale = Math.min(pWidth / imWidth, pHeight / imHeight);

                // Since the target already has the image's proportions, small images are enlarged
                // too: 200x100 gets scale 2.34 and becomes 468 x 234.
                img.scaleToFit(scale * imWidth, scale * imHeight);

                document.add(img);

                if (name != null) {
                    // The chosen font is looked up for each image. The image's own text comes
                    // first, then the shared uText.
                    Font font = FontFactory.getFont(name, "Identity-H", true, 10f);

                    document.add(new Paragraph(imageInfo.iText, font));
                    document.add(new Paragraph(uText, font));
                }
            }
        } catch (DocumentException ex) {
            Logger.getLogger(ImageProcessing.class).error("", ex);
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(ImageProcessing.class).error("", ex);
        } catch (IOException ex) {
            Logger.getLogger(ImageProcessing.class).error("", ex);
        } finally {
            // Runs after success and after each logged error alike, so the document is always
            // closed.
            document.close();
        }
    }

    /**
     * Looks the logger up on first use and caches it in _log.
     */
    private static Logger getLog() {
        if (_log == null) {
            _log = Logger.getLogger(ImageProcessing.class);
        }

        return _log;
    }

    /**
     * Transferable offering a single AWT image in the image flavour, for clipboard or
     * drag-and-drop transfer.
     */
    private static class ImageSelection implements Transferable {
        // the Image object which will be housed by the ImageSelection
        private final java.awt.Image image;

        // the constructor accepting an java.awt.Image
        ImageSelection(java.awt.Image image) {
            this.image = image;
        }

        // returns the array of flavors in which it can provide the data
        // we use Java's inbuilt ImageFlavor constant
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {
                    DataFlavor.imageFlavor
            };
        }

        // check if requested flavor is available
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

            // Any flavour other than the image flavour is refused with UnsupportedFlavorException.
            if (!DataFlavor.imageFlavor.equals(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }

            // else return the payload
            return image;
        }

    }
}
