package uk.org.minerio.awt;

import java.awt.Image;

import uk.org.minerio.swing.JViewer;

/**
 * Extends {@link JViewer} so that it is embedded in applications as a lightweight component.
 */
public class LightweightViewer extends JViewer {
    /**
     * A fixed id keeps serialized instances compatible across recompilations that leave the
     * class's serial form unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Calls the superclass constructor.
     */
    public LightweightViewer() {
        super();
    }
    
    /**
     * Calls the superclass constructor with a {@link JViewer} utilising the class provided to load images.
     * @param clazz The class to use for loading resources (those files included in the JAR file produced including 
     * viewer applet content with this class, for example).
     */
    public LightweightViewer(Class clazz) {
        // Resources such as images are loaded relative to the given class.
        super(clazz);
    }
    
    /**
     * Calls the superclass constructor with a {@link JViewer} utilising the {@code Class} object associated with the 
     * named class to load images. The class must be loaded and accessible - see {@link Class#forName(java.lang.String)}
     * for more information.
     * @param classname The name of the class to use for loading resources (those files included in the JAR file 
     * produced including viewer applet content with this class, for example).
     */
    public LightweightViewer(String classname) {
        // The superclass resolves the name to a class, which must already be loadable by name.
        super(classname);
    }
    
    /**
     * Calls the superclass constructor with a {@link JViewer} using the provided {@code Image} as the default display 
     * for the video viewer component.
     * @param defaultImage The {@code Image} to be used as the default display for the viewer.
     */
    public LightweightViewer(Image defaultImage) {
        // The image is shown until video is displayed.
        super(defaultImage);
    }
}
