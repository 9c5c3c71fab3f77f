/*
 * Supplies JavaBeans metadata for JVideoButtons: four properties and one colour 32x32 icon, loaded
 * from a resource next to this class. The descriptors name accessor methods that must exist on
 * JVideoButtons; if any of them cannot be resolved, no descriptors are returned and introspection
 * falls back to reflection.
 */
package uk.org.minerio.swing;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * <p>
 * {@code JVideoButtonsBeanInfo} provides property information for the {@link uk.org.minerio.swing.JVideoButtons} class.
 * </p>
 */
public class JVideoButtonsBeanInfo extends SimpleBeanInfo 
{
    private static Logger log = Logger.getLogger(JVideoButtonsBeanInfo.class);
    /**
     * Every descriptor below looks up its accessor methods by name on this class.
     */
    private Class beanClass = JVideoButtons.class;

    //--------------------------------------------------------------------------

    private String iconColor16x16Filename = null;
    /**
     * Only the colour 32x32 kind has a file; loadImage returns null if the resource is missing.
     */
    private String iconColor32x32Filename = "JVideoButtons.gif";
    private String iconMono16x16Filename  = null;
    private String iconMono32x32Filename  = null;
    
    //--------------------------------------------------------------------------
    
    public JVideoButtonsBeanInfo()
    {
        super();

    } // constructor()
	
    //--------------------------------------------------------------------------
    
	/**
	 * <p>
	 * Gets the property descriptions describing the properties of the bean
	 * that this {@code BeanInfo} describes.
	 * </p>
	 * 
	 * @return  An array of property descriptors.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
           
		try
		{
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			PropertyDescriptor _defaultFastForwardMultiplier = new PropertyDescriptor("defaultFastForwardMultiplier", beanClass, "getDefaultFastForwardMultiplier", "setDefaultFastForwardMultiplier");
			// With a null getter name the descriptor is write-only. Tools can set enabled through
			// this descriptor but cannot read it.
			PropertyDescriptor _enabled = new PropertyDescriptor("enabled", beanClass, null, "setEnabled");
			PropertyDescriptor _showDisconnectButton = new PropertyDescriptor("showDisconnectButton", beanClass, "isShowDisconnectButton", "setShowDisconnectButton");


    	
			// Built inside the same try block as the descriptors, so if any one descriptor fails,
			// none are returned.
			PropertyDescriptor[] pds = new PropertyDescriptor[] {
	    		_controlSet, 
	    		_defaultFastForwardMultiplier, 
	    		_enabled, 
	    		_showDisconnectButton, 

	    	};
    	
			return pds;
		}
		catch (IntrospectionException ex)
		{
			// Logged only at DEBUG. Returning null makes the Introspector analyse the bean
			// reflectively.
			if (log.isEnabledFor(Level.DEBUG))
				log.debug(ex.getMessage());
			return null;
		}
	} // getPropertyDescriptors()

	//--------------------------------------------------------------------------
	
    public Image getIcon(int iconKind)
    {
        switch (iconKind)
        {
            // Each case loads an image only when a filename is set; otherwise, and for unknown
            // kinds, it returns null.
            case ICON_COLOR_16x16:  return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
            case ICON_COLOR_32x32:  return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
            case ICON_MONO_16x16:   return (iconMono16x16Filename  != null) ? loadImage(iconMono16x16Filename)  : null;
            case ICON_MONO_32x32:   return (iconMono32x32Filename  != null) ? loadImage(iconMono32x32Filename)  : null;
            default: return null;
        }
    } // getIcon()
	
} // class JVideoButtonsBeanInfo
