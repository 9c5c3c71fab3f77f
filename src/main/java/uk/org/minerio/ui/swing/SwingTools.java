package uk.org.minerio.ui.swing;

import fj.data.Option;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

import uk.org.minerio.graphics.PixMap;

/**
 * A class full of useful Swing methods.
 * 
 */
public final class SwingTools {
    
    private SwingTools() { }
    
    public static Option<BufferedImage> createBufferedImageFromPixMap(final PixMap pixMap) { return createBufferedImageFromPixMap(pixMap, false); }
    
    /**
     * Returns None for a null or empty PixMap; otherwise the result is TYPE_INT_RGB, so any alpha
     * in the pixels is dropped.
     */
    public static Option<BufferedImage> createBufferedImageFromPixMap(final PixMap pixMap, boolean fixAspectRatio) {
        
        // validate the supplied pixmap
        if (pixMap == null) { return Option.none(); }
        if (!pixMap.isEmpty()) {
            
            // get the pixmap dimensions
            int width = pixMap.getWidth();
            int height = pixMap.getHeight();
            
            // create the returned bufferedimage
            BufferedImage retBufferedImage;
            retBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            
            // copy the image
            retBufferedImage.getRaster().setDataElements(0, 0, width, height, pixMap.getPixels());
            
            // add some aspect ratio fix
            if (fixAspectRatio) {
                
                // double the height of wide, half-height frames
                if ((width > 360) &&
                        (width <= 720) &&
                        (height <= 288)) {
                    
                    height *= 2;
                    
                }
                
                // create a new image
                BufferedImage temp = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                
                // and scale the previous to fit the new
                temp.getGraphics().drawImage(retBufferedImage, 0, 0, width, height, null);
                
                // then nominate it as who we return
                retBufferedImage = temp; 
                
            }
            
            return Option.some(retBufferedImage);
        }
        
        // could not be created
        return Option.none();
        
    }
    
    /**
     * Sets the first letter of the supplied menu item's text to be a mnemonic.
     * <p/>
     * Returns the same supplied menu item for convenience.
     */
    public static <T extends JMenuItem> T mnemonic(T item) {
        // Needs non-empty text; an empty string makes charAt throw.
        item.setMnemonic(item.getText().charAt(0));
        return item;
    }
    
    /** Returns {@code true} when the location rests in any of the screen device bounds. */
    public static boolean isLocationInScreenBounds(Point location) {
        
        // Check bounds of all screen devices
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        Rectangle graphicsConfigurationBounds = new Rectangle();
        
        // True as soon as any one device contains the point, so points in gaps between monitors
        // return false.
        for (GraphicsDevice device : gs) {
            graphicsConfigurationBounds.setRect(device.getDefaultConfiguration().getBounds());
            graphicsConfigurationBounds.setRect(graphicsConfigurationBounds.x, graphicsConfigurationBounds.y, 
                    graphicsConfigurationBounds.width, graphicsConfigurationBounds.height);
            if (graphicsConfigurationBounds.contains(location.x, location.y)) { return true; }
        }
        
        return false;

    }
    
}
