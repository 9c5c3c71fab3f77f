/*
 * Keeps the current Layout for a viewer and applies it. setLayout records the new value on the
 * calling thread. It then runs a task on the EDT that lets the layout arrange this plugin, fires a
 * layout property change to registered listeners, and revalidates the viewer, and it waits on that
 * task. The available layouts and their images are held in two parallel lists, filled from
 * Layout.values() when the plugin is built. refresh replays a resize event to the viewer's
 * component listeners.
 */
package uk.org.minerio.awt;

import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import uk.org.minerio.control.Layout;
import uk.org.minerio.control.LayoutPlugin;
import uk.org.minerio.control.PropertyFirers;
import uk.org.minerio.control.ViewerProperties;
import uk.org.minerio.swing.EDT;
import uk.org.minerio.swing.JViewer;

/**
 *
 * DefaultLayoutPlugin provides a basic LayoutPlugin.
 *
 */
public final class DefaultLayoutPlugin implements LayoutPlugin {

    /**
     * Loaded when the class initialises. A missing bundle makes the class fail to load.
     */
    public static final ResourceBundle resources = ResourceBundle.getBundle("uk.org.minerio.awt.DefaultLayoutPlugin");
    public static final int PIP_INSET = 5;

    public final JViewer vc;

    private Layout layout = Layout.SINGLE;
    /**
     * Public and mutable. getMaxPosition returns it unchanged.
     */
    public int maxPosition = 1;
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    public final JPanel mainPIP = new JPanel();
    public final JPanel insertPIP = new JPanel();

    /**
     * Parallel lists: index i in the images holds the image of layout i, because both lists are
     * filled in Layout.values() order.
     */
    private final ArrayList<Layout> _currentLayouts = new ArrayList<Layout>();
    private final ArrayList<Image> _currentLayoutImages = new ArrayList<Image>();

    /**
     * Ends by applying SINGLE through setLayout, so construction returns only after waitFor on
     * that EDT task.
     */
    public DefaultLayoutPlugin(JViewer vc ) {
        this.vc = vc;
        addAllLayouts();
        setLayout(Layout.SINGLE);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        changeSupport.removePropertyChangeListener(pcl);
    }

    @Override
    public int getMaxPosition() {

        return maxPosition;
    }

    /**
     * Returns a fresh array, so changing it leaves the internal list untouched.
     */
    @Override
    public Layout[] getLayouts() {

        final Layout[] retArr = new Layout[_currentLayouts.size()];
        return _currentLayouts.toArray(retArr);
    }

    /**
     * Public and unconditional, so every extra call appends another full set of layouts and
     * images.
     */
    public void addAllLayouts() {

        final Layout[] allStr = Layout.values();
        _currentLayouts.addAll(Arrays.asList(allStr));

        final Image[] allImg = getAllLayoutImages();
        _currentLayoutImages.addAll(Arrays.asList(allImg));

    }

    @Override
    public Image[] getLayoutImages() {

        final Image[] retArr = new Image[_currentLayoutImages.size()];
        return _currentLayoutImages.toArray(retArr);

    }

    /**
     * One image per Layout constant, in declaration order.
     */
    public static Image[] getAllLayoutImages() {
        final Image[] images = new Image[Layout.values().length];
        for (int i=0; i<Layout.values().length; ++i) {
            images[i] = Layout.values()[i].image;
        }
        return images;
    }

    /**
     * Listeners get the previous and new layout, and the viewer is validated after the layout has
     * run.
     */
    @Override
    public void setLayout(final Layout layout) {
        final Layout oldLayout = this.layout;
        this.layout = layout;
        new EDT.Task<Void>() {
            @Override public Void runOnEdt() {
                layout.doLayout(DefaultLayoutPlugin.this);
                //fire the change event
                ViewerProperties.layout.changed(PropertyFirers.getInstance(changeSupport), oldLayout, layout);
                vc.validate();
                return null;
            }
        }.waitFor();
    }

    @Override
    public Layout getLayout() {
        return layout;
    }

    /**
     * 0 when the viewer panel at position 1 is at exactly scale 100, otherwise 15.
     */
    public int getScrollOffset() {
        return vc.getViewerPanelAtPosition(1).getScaleFactor() == 100 ? 0 : 15;
    }

    /**
     * Sends a synthetic COMPONENT_RESIZED to every listener on the viewer, forcing resize-driven
     * relayout without any real size change. It runs on the caller's thread.
     */
    @Override
    public void refresh() {
        for (final ComponentListener listener : vc.getComponentListeners()) {
            listener.componentResized(new ComponentEvent(vc, java.awt.event.ComponentEvent.COMPONENT_RESIZED));
        }
    }

}
