package uk.org.minerio.swing;

import java.util.Properties;

import javax.swing.JComponent;

import uk.org.minerio.control.ControlSet;
import uk.org.minerio.event.PluggableViewListener;

public interface PluggableView
{

    /**
     * These are property names announced when the keyboard or the view menu of a pluggable view
     * changes.
     */
    public static final String KEYBOARD_CHANGE_PROPERTY = "PluggableView.KeyboardChange"; //$NON-NLS-1$
    public static final String VIEW_DASH_MENU_CHANGE_PROPERTY = "PluggableView.ViewMenuChange"; //$NON-NLS-1$

    /**
     * This returns the component that the host places on screen for this view.
     */
    public JComponent getView();

    /**
     * Sets the control set used by this pluggable view.
     */
    public void setControlSet( ControlSet val );

    public ControlSet getControlSet();

    public void addPluggableViewListener( PluggableViewListener l );

    public void removePluggableViewListener( PluggableViewListener l );

    /**
     * Gets the properties relevant to this pluggable view.
     */
    public Properties getProperties( Properties p );

    /**
     * Sets the properties relevant to this pluggable view.
     */
    public void setProperties( Properties p );

}
