/*
 * Shows PixMap frames in a Swing component through two accelerated VolatileImages. renderImage
 * turns the pixels into an AWT Image and requests a repaint. paintComponent then copies that image
 * into an intermediate buffer at source size, scales the buffer into a back buffer at component
 * size, draws any overlays on top, and blits the back buffer to the screen. Each stage repeats
 * while its VolatileImage reports lost contents. A buffer is reallocated when its size no longer
 * matches, or when validation reports it is incompatible with the current graphics configuration.
 */
package uk.org.minerio.ui.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import uk.org.minerio.graphics.PixMap;
import uk.org.minerio.ui.IImageRenderer;
import uk.org.minerio.ui.OverlayRenderer;

public final class VolatileImageRenderer extends javax.swing.JComponent implements IImageRenderer {
    
    public static String[] pixelFormats = { "argb" };
    
    private final Logger _log;
    private VolatileImage _backBuffer;
    private VolatileImage _intermediateBuffer;
    /**
     * Null means nothing to display: renderImage sets it, clearDisplaySurface clears it, and
     * paintComponent reads it to choose between drawing the buffers and clearing the area.
     */
    private Image _sourceImage;
    /**
     * Insertion-ordered, so overlays draw in the order they were added, and adding the same
     * renderer twice has no effect.
     */
    private Set<OverlayRenderer> overlayRenderers;
    
    public VolatileImageRenderer() {
        
        _log = Logger.getLogger(VolatileImageRenderer.class);
        overlayRenderers = new LinkedHashSet<OverlayRenderer>();
        
    }
    
    @Override
    public void addOverlayRenderer(final OverlayRenderer overlayRenderer) {
        
        overlayRenderers.add(overlayRenderer);
        
    }
    
    @Override
    public Component getComponent() { return this; }
    
    @Override
    public String[] getInputPixelFormats() { return pixelFormats; }

    @Override
    public void clearDisplaySurface() {
        // With the source gone, the next paint takes the clearRect branch instead of the buffer
        // pipeline.
        _sourceImage = null;
        repaint();
    }
    
    /* Paints the back buffer to the screen, retrying while its contents are lost. */
    @Override
    protected void paintComponent(final Graphics g) {
        
        // paint the back buffer to the screen
        if (_sourceImage != null) {
            
            VolatileImage backBuffer;
            int loopCount;
            
            // The whole pipeline is rebuilt if the back buffer loses its contents during the blit,
            // so the screen never shows a half-lost surface; loopCount only feeds the debug
            // message.
            loopCount = 0;
            do {
                if (loopCount > 0) {
                    _log.debug("Back buffer lost contents whilst drawing to screen (" + loopCount + ')');
                }
                backBuffer = renderBackBuffer();
                g.drawImage(backBuffer, 0, 0, this);
                loopCount++;
            } while (backBuffer.contentsLost());
            
        } else {
            
            // clear the component's area
            _log.debug("Source image is null, clearing screen");
            g.clearRect(0, 0, getWidth(), getHeight());
            
        }
        
    }

    private VolatileImage renderBackBuffer() {
        
        VolatileImage intermediateBuffer;
        VolatileImage backBuffer;
        Image sourceImage;
        Graphics2D g2d;
        int i;
        
        // take a copy of the source image to avoid troublesome corner cases
        sourceImage = _sourceImage;
        
        // render the intermediate buffer
        i = 0;
        // Repeated until the intermediate buffer keeps its contents through a full draw, because a
        // lost VolatileImage must be redrawn from scratch.
        do {
            
            if (i > 0) {
                _log.debug("Intermediate image lost contents (" + i + ')');
            }
            
            // render the source image into the intermediate buffer
            intermediateBuffer = getIntermediateBuffer();
            // Each pass takes fresh graphics and disposes them at the end, since the buffer may be
            // a new object after reallocation.
            g2d = intermediateBuffer.createGraphics();
            if (sourceImage != null) {
                g2d.drawImage(sourceImage, 0, 0, this);
            }
            
            g2d.dispose();
            i++;
            
        } while (intermediateBuffer.contentsLost());

        // render the back buffer
        i = 0;
        do {
            
            if (i > 0) {
                _log.debug("Back buffer lost contents (" + i + ')');
            }
            
            // scale the intermediate buffer into the back buffer and draw the overlays on top
            backBuffer = getBackBuffer();
            g2d = backBuffer.createGraphics();
            if (sourceImage != null) {
                // One drawImage call scales from the source size to the current component size;
                // e.g. a 360x288 intermediate in a 720x576 component is stretched by two on each
                // axis.
                g2d.drawImage(intermediateBuffer, 0, 0, getWidth(), getHeight(), this);
            }
            
            // Overlays draw after scaling, so they work in component coordinates and receive the
            // component's size, not the source size.
            for (OverlayRenderer overlay : overlayRenderers) {
                overlay.renderOverlay(g2d, getWidth(), getHeight());
            }
            
            g2d.dispose();
            i++;
            
        } while (backBuffer.contentsLost());
        
        // Can still lose its contents before the caller blits it, which is why paintComponent
        // loops on contentsLost.
        return backBuffer;
        
    }
    
    @Override
    public int renderImage(final PixMap image) {
        
        int ret = -1;
        if (null != image && !image.isEmpty())
            ret = 0;
            
        if (0 == ret) {
            
            // convert the PixMap to an image
            final MemoryImageSource mis = new MemoryImageSource(image.getWidth(), image.getHeight(), image
                    .getPixels(), 0, image.getWidth());
            _sourceImage = createImage(mis);
            repaint();
            
        }
        
        return ret;
        
    }
    
    private VolatileImage createAcceleratedImage(final int width, final int height) {
        
        final GraphicsConfiguration gc = getGraphicsConfiguration();
        
        return gc.createCompatibleVolatileImage(width, height);
        
    }
    
    private VolatileImage getBackBuffer() {
        
        GraphicsConfiguration gc;
        int valCode;
        
        // The buffer is allocated on first use, reallocated on a size change, and otherwise
        // validated.
        if (_backBuffer == null) {
            
            // create the initial back buffer
            _log.debug("Allocating back buffer");
            _backBuffer = createAcceleratedImage(getWidth(), getHeight());
            
        } else if ((getWidth() != _backBuffer.getWidth())
                || (getHeight() != _backBuffer.getHeight())) {
            
            // dimensions have changed -- create a new back buffer
            _log.debug("Dimensions changed, reallocating back buffer");
            _backBuffer = createAcceleratedImage(getWidth(), getHeight());
            
        } else {
            
            // validate the existing back buffer
            gc = getGraphicsConfiguration();
            // Only IMAGE_INCOMPATIBLE forces a new buffer; a restored surface can be reused,
            // because the caller redraws it fully each pass.
            valCode = _backBuffer.validate(gc);
            if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {
                _log.debug("Graphics mode changed, reallocating back buffer");
                _backBuffer = createAcceleratedImage(getWidth(), getHeight());
            }
            
        }
        
        return _backBuffer;
        
    }
    
    private VolatileImage getIntermediateBuffer() {
        
        
        // check if we need to (re)allocate the intermediate image
        final Image sourceImage = _sourceImage;
        VolatileImage intermediateBuffer = _intermediateBuffer;
        
        if (intermediateBuffer == null) {
            
            _log.debug("Allocating intermediate image");
            // Sized to the source image rather than the component; scaling to the screen happens
            // only in the back-buffer step.
            _intermediateBuffer = createAcceleratedImage(sourceImage.getWidth(this), sourceImage.getHeight(this));
            
        } else if ((sourceImage.getWidth(this) != intermediateBuffer.getWidth())
                || (sourceImage.getHeight(this) != intermediateBuffer.getHeight())) {
            
            // dimensions have changed -- reallocate the image
            _log.debug("Dimensions changed, reallocating intermediate image");
            _intermediateBuffer = createAcceleratedImage(sourceImage.getWidth(this), sourceImage.getHeight(this));
            
        } else {
            
            // validate the existing image
            final GraphicsConfiguration gc = getGraphicsConfiguration();
            final int valCode = intermediateBuffer.validate(gc);
            if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {
                _log.debug("Graphics mode changed, reallocating intermediate image");
                _intermediateBuffer = createAcceleratedImage(sourceImage.getWidth(this), sourceImage.getHeight(this));
            }
            
        }
        
        return _intermediateBuffer;
        
    }
    
}
