package uk.org.minerio.swing;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EventListener;

import uk.org.minerio.awt.ViewerConnection;
import uk.org.minerio.control.ImageProcessing;

/**
 * Listener interface for JViewer's popup menus
 * 
 * 
 */
public interface JViewerPopupActionListener extends EventListener {
    
    /**
     * Provides the source conneciton and an image which was exported with an annotation in string format
     * @param connection the ViewerConnection
     * @param annotationImage
     * @param groupedImage
     * @param imagePosition
     */
    public void saveReferenceImage(ViewerConnection connection, BufferedImage annotationImage, BufferedImage groupedImage, int imagePosition);
    
    public void saveImageDirectory(File latestFolder);

    /**
     * annotations is varargs and may be empty.
     */
    public void exportAll(ImageProcessing.PDFOrRTF pdfOrRTF, String note, File imageDirectory, ImageInfo... annotations);
    
    /**
     * Pairs an exported image with its text. The constructor takes the text first, the reverse of
     * the field order.
     */
    final static class ImageInfo {
        public final BufferedImage image;

        public final String iText;

        public ImageInfo(String iText, BufferedImage image) {
            this.iText = iText;
            this.image = image;
        }
    }

}
