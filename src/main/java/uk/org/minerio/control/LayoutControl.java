/*
 * Control that holds a Layout, reacts to layout and layout-plugin changes, and switches auto-fill
 * on layout change.
 */
package uk.org.minerio.control;

public interface LayoutControl extends MineRioControl {
    void setLayout(Layout layout);
    
    void onLayoutChange(Layout layout);
    
    void onLayoutPluginChange(LayoutPlugin plugin);
    
    void setAutoFillOnChange(boolean countMulti);
    
    boolean isAutoFillOnChange();
}
