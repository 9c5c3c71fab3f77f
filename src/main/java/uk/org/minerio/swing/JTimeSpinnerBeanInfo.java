/*
 * Supplies JavaBeans metadata for JTimeSpinner: three read/write properties and a single colour
 * 32x32 icon. Builder tools and java.beans.Introspector call getPropertyDescriptors and getIcon on
 * an instance of this class instead of inspecting the bean reflectively.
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
 * {@code JTimeSpinnerBeanInfo} provides property information for the 
 * {@link uk.org.minerio.swing.JTimeSpinner} class.
 * </p>
 */
 
public class JTimeSpinnerBeanInfo extends SimpleBeanInfo
{
	private static Logger log = Logger.getLogger(JTimeSpinnerBeanInfo.class);
	/**
	 * Each descriptor below looks up its getter and setter by name on this class.
	 */
	private Class beanClass = JTimeSpinner.class;

	//--------------------------------------------------------------------------
	
    private String iconColor16x16Filename = null;
    /**
     * This is the only icon kind with a file. loadImage reads it as a resource next to this class
     * and returns null if it cannot be found.
     */
    private String iconColor32x32Filename = "JTimeSpinner.gif";    
    private String iconMono16x16Filename  = null;
    private String iconMono32x32Filename  = null;
    
    //--------------------------------------------------------------------------
    
    public JTimeSpinnerBeanInfo()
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
           
		// A PropertyDescriptor constructor throws IntrospectionException if a named method is
		// missing or its signature does not fit; isUseGMTOffset, for example, must return boolean.
		try
		{
			PropertyDescriptor _actionOnGotoTime = new PropertyDescriptor("actionOnGotoTime", beanClass, "getActionOnGotoTime", "setActionOnGotoTime");
			PropertyDescriptor _controlSet = new PropertyDescriptor("controlSet", beanClass, "getControlSet", "setControlSet");
			PropertyDescriptor _useGMTOffset = new PropertyDescriptor("useGMTOffset", beanClass, "isUseGMTOffset", "setUseGMTOffset");

    	
			// Tools list the properties in this order.
			PropertyDescriptor[] pds = new PropertyDescriptor[] {
	    		_actionOnGotoTime, 
	    		_controlSet, 
	    		_useGMTOffset, 
	    	};
    	
			return pds;
		}
		catch (IntrospectionException ex)
		{
			// The failure is logged only at DEBUG level. Returning null tells the Introspector to
			// find properties by reflection instead of using these descriptors.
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
            // A kind whose filename is null gives null, which means "no icon" to callers, as does
            // any kind not listed here.
            case ICON_COLOR_16x16:  return (iconColor16x16Filename != null) ? loadImage(iconColor16x16Filename) : null;
            case ICON_COLOR_32x32:  return (iconColor32x32Filename != null) ? loadImage(iconColor32x32Filename) : null;
            case ICON_MONO_16x16:   return (iconMono16x16Filename  != null) ? loadImage(iconMono16x16Filename)  : null;
            case ICON_MONO_32x32:   return (iconMono32x32Filename  != null) ? loadImage(iconMono32x32Filename)  : null;
            default: return null;
        }
    } // getIcon()
	
}
